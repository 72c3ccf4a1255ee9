/*
 * Runs the app under Robolectric against a local DispatchServer and logs in as driver3, after
 * which the photo screen opens with two permits. setUp registers a back and a front camera, grants
 * the camera permission, launches the app and accepts the agreement. Each test drives the screen
 * with clicks, pumping the looper between them, then checks titles, counters, which camera was
 * opened and the snapshots the server stored. PictureCamera replaces the shot, and its static
 * failing flag lets a test make one upcoming takePicture call throw. tearDown clears the static
 * camera registry so that one test's cameras do not carry into the next.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import standin.AppLauncher;
import standin.DispatchServer;

/**
 * Photo permits: the stand-in's permits_request opens the photo screen, which steps through
 * the permits and their photos, takes each with the camera and uploads it; the stand-in acks them,
 * lets the permits wait and confirms them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoPermitsTest.PictureCamera.class)
public class PhotoPermitsTest {
    /**
     * Robolectric's camera, whose shot is a grey JPEG of the camera's picture size; with failing set,
     * the next shot throws as a camera whose preview has stopped does.
     */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /**
         * Static so a test can set it with no handle on the shadow. It is reset before throwing,
         * so only one shot fails.
         */
        static boolean failing;
        /**
         * Robolectric injects the shadowed Camera here; it supplies the picture size and is passed
         * back to the callback.
         */
        @RealObject
        private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            if (failing) {
                failing = false;
                throw new RuntimeException();
            }
            // The JPEG's dimensions follow whatever picture size the app set on the camera
            // parameters.
            Camera.Size size = camera.getParameters().getPictureSize();
            Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.GRAY);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // Only the jpeg callback is called; shutter and raw are never used.
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    private DispatchServer server;
    private MainMaterialActivity activity;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both features must be on for the app to see two cameras; the front-only test turns
        // FEATURE_CAMERA off again.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        // Each info is registered under its facing constant as the id, so back is id 0 and front
        // is id 1. The front-camera assertion in the first test relies on this.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Port 0 lets the OS choose a free port, which the tests read back through getPort.
        server = new DispatchServer(0).start();
        activity = (MainMaterialActivity) AppLauncher.launch();
        AppLauncher.acceptAgreement();
    }

    @After
    public void tearDown() throws Exception {
        AppLauncher.close();
        ShadowCamera.clearCameraInfo();
        server.stop();
    }

    @Test
    public void permitsRequestOpensPhotoScreenThatUploadsEachPhotoUntilConfirmed() {
        AppLauncher.logIn(activity, "127.0.0.1:" + server.getPort(), "driver3", "secret3");

        assertTrue(AppLauncher.pump(() -> text(R.id.tvPhotoNum).equals("1 из 2"), 20000));
        assertEquals("Осмотр автомобиля", text(R.id.tvPermitTitle));
        assertEquals("Автомобиль спереди", text(R.id.tvPhotoTitle));
        // A condition that never holds makes pump run for the full 600 ms, letting the screen
        // settle before the first shot.
        AppLauncher.pump(() -> false, 600);
        click(R.id.bTakePhoto);
        // A taken shot shows the preview and the retry button; retry drops it without sending.
        assertTrue(activity.findViewById(R.id.ivPhoto).isShown() && activity.findViewById(R.id.bRetry).isShown());
        click(R.id.bRetry);
        assertTrue(!activity.findViewById(R.id.bRetry).isShown() && activity.findViewById(R.id.bTakePhoto).isShown());
        PictureCamera.failing = true;
        // The shot throws, and the screen must stay ready for another try on the same photo, with
        // the counter unchanged.
        click(R.id.bTakePhoto);
        assertTrue(activity.findViewById(R.id.bTakePhoto).isShown() && activity.findViewById(R.id.ibChangeCamera).isShown());
        assertEquals("1 из 2", text(R.id.tvPhotoNum));
        takeAndSend();
        assertEquals("Салон", text(R.id.tvPhotoTitle));
        assertEquals("2 из 2", text(R.id.tvPhotoNum));
        takeAndSend();

        // On reaching the second permit an alert shows the error text. It is dismissed so the
        // following clicks reach the photo screen.
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ошибка: Лицо не видно, переснимите", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.dismiss();
        assertEquals("Фото водителя", text(R.id.tvPermitTitle));
        assertEquals("Лицо водителя", text(R.id.tvPhotoTitle));
        // The face photo is taken with the front camera, which is id 1 as registered in setUp.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        takeAndSend();

        // Two stages: first the photo screen closes and the waiting text appears, then the
        // service's flag clears and the text empties.
        assertTrue(AppLauncher.pump(() -> activity.findViewById(R.id.tvPhotoTitle) == null
                && !text(R.id.tvPermitsWaiting).isEmpty(), 10000));
        assertTrue(AppLauncher.pump(() -> !activity.talmefenService.isPermitsWaitingForConfirmation
                && text(R.id.tvPermitsWaiting).isEmpty(), 10000));
        assertNotNull(server.permits.getSnapshot(11));
        assertNotNull(server.permits.getSnapshot(12));
        // Each snapshot holds the full photo at index 0 and its thumbnail at index 1.
        byte[][] face = server.permits.getSnapshot(21);
        Bitmap photo = BitmapFactory.decodeByteArray(face[0], 0, face[0].length);
        Bitmap thumb = BitmapFactory.decodeByteArray(face[1], 0, face[1].length);
        assertEquals(800, photo.getWidth());
        assertEquals(200, thumb.getWidth());
        assertEquals(150, thumb.getHeight());
    }

    @Test
    public void deviceWithOnlyAFrontCameraTakesThePhotosWithIt() {
        // Only a front camera remains, and it is registered under id 0, so the app has to pick it
        // by its facing, not by id 1.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        AppLauncher.logIn(activity, "127.0.0.1:" + server.getPort(), "driver3", "secret3");

        assertTrue(AppLauncher.pump(() -> text(R.id.tvPhotoNum).equals("1 из 2"), 20000));
        AppLauncher.pump(() -> false, 600);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The camera opened with no error shown, so photos can be taken.
        assertTrue(activity.findViewById(R.id.bTakePhoto).isShown() && !activity.findViewById(R.id.tvCameraError).isShown());
        takeAndSend();
        assertEquals("2 из 2", text(R.id.tvPhotoNum));
    }

    /**
     * The last photo sent, the screen counts the uploads still unacknowledged, keeps that it is sending,
     * and closes only when none is left, though the dispatcher withdrew the permits meanwhile.
     */
    @Test
    public void afterTheLastPhotoTheScreenWaitsForEveryUpload() throws Exception {
        AppLauncher.logIn(activity, "127.0.0.1:" + server.getPort(), "driver3", "secret3");
        assertTrue(AppLauncher.pump(() -> text(R.id.tvPhotoNum).equals("1 из 2"), 20000));
        AppLauncher.pump(() -> false, 600);
        // The first photo is sent and the second is taken but held unsent when the server
        // withdraws every permit with an empty list.
        takeAndSend();
        click(R.id.bTakePhoto);
        server.input("line driver3 permits_request []");
        // The service's list empties while the photo screen stays open with its pending photo.
        assertTrue(AppLauncher.pump(() -> activity.talmefenService.permitRequests.isEmpty(), 5000));

        // The upload runs off the test thread, so the loop sleeps up to 250 × 20 ms = 5 s for
        // snapshot 12 to arrive.
        activity.findViewById(R.id.bSend).performClick();
        for (int i = 0; i < 250 && server.permits.getSnapshot(12) == null; i++)
            Thread.sleep(20);
        assertNotNull(server.permits.getSnapshot(12));
        // The stand-in acks no snapshot while the test holds its permits: photo 21 stays unacknowledged.
        synchronized (server.permits) {
            activity.findViewById(R.id.bTakePhoto).performClick();
            // The face photo is taken and sent, and the alert this raises is dismissed so the
            // title can be read.
            activity.findViewById(R.id.bSend).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();
            // Right after sending, two uploads are counted. After 300 ms one is acknowledged,
            // which leaves only the blocked face photo.
            assertEquals(activity.getString(R.string.photos_left_to_load, 2), text(R.id.tvPermitTitle));
            AppLauncher.pump(() -> false, 300);
            assertEquals(activity.getString(R.string.photos_left_to_load, 1), text(R.id.tvPermitTitle));

            // kept for a screen made anew meanwhile
            assertEquals(Photo_Fragment.ActivityState.sending.id(), activity.sPref.getInt("photoFragmentState", -1));
        }
        // Leaving the synchronized block lets the remaining acknowledgement through, and only then
        // does the screen close.
        assertTrue(AppLauncher.pump(() -> activity.findViewById(R.id.tvPhotoTitle) == null, 10000));
        assertNotNull(server.permits.getSnapshot(21));
    }

    /**
     * After taking and sending, 300 ms of pumping lets the upload start and the next photo or
     * permit appear.
     */
    private void takeAndSend() {
        click(R.id.bTakePhoto);
        click(R.id.bSend);
        AppLauncher.pump(() -> false, 300);
    }

    /**
     * Each click is followed by 100 ms of pumping, so the work it posts runs before the next
     * assertion.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        AppLauncher.pump(() -> false, 100);
    }

    private String text(int id) {
        return AppLauncher.text(activity, id);
    }
}
