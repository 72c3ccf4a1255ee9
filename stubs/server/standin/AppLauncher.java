// Starts the app from its launcher activity under Robolectric, its host here (not part of the app):
// runs the dispatch stand-in on a free loopback port, types the login, the password and the stand-in's
// address into the login screen, logs in and saves a screenshot of the window. README "Start":
// mvn -B test -Dtest=AppLauncher -Dlogin=driver1 -Dpassword=secret1 [-Dscreenshot=target/start.png]
// Its static methods are the Robolectric host the login test uses too: the service the activities bind,
// and the service starts they ask for.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ru.talmefen.tadriver.nonmarket.Feedback_Fragment;
import ru.talmefen.tadriver.nonmarket.R;
import ru.talmefen.tadriver.nonmarket.TalmefenApplication;
import ru.talmefen.tadriver.nonmarket.TalmefenService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    private static ServiceController<TalmefenService> service;
    private static int startId;
    private static ActivityController<? extends Activity> launched;

    @Test
    public void start() throws Exception {
        DispatchServer server = new DispatchServer(0).start();
        try {
            pointMapsAt(server.getPort());
            Activity activity = launch();
            activity.getSharedPreferences("TADRIVER", Context.MODE_PRIVATE).edit()
                    .putString("auth_server", "http://127.0.0.1:" + server.getPort() + "/authserver/").apply();
            acceptAgreement();
            logIn(activity, "127.0.0.1:" + server.getPort(), System.getProperty("login", ""), System.getProperty("password", ""));
            pump(() -> text(activity, R.id.ConnectionStatusText).startsWith("Online")
                    || !text(activity, R.id.LoginStatus).isEmpty(), 20000);
            pump(() -> false, 1000);
            System.out.println("status: " + (text(activity, R.id.ConnectionStatusText) + " " + text(activity, R.id.LoginStatus)).trim());
            File file = new File(System.getProperty("screenshot", "target/start.png"));
            saveScreenshot(activity, file);
            System.out.println("screenshot: " + file.getAbsolutePath());
        } finally {
            close();
            server.stop();
        }
    }

    /**
     * Points the map tile and route host settings at the stand-in on port (before launch: the service
     * checks the tile host when it starts).
     */
    public static void pointMapsAt(int port) {
        RuntimeEnvironment.getApplication().getSharedPreferences("TADRIVER", 0).edit()
                .putString(TalmefenApplication.TILE_SERVER, "http://127.0.0.1:" + port + "/1/osm-map/")
                .putString(TalmefenApplication.ROUTE_SERVER, "http://127.0.0.1:" + port + "/").commit();
    }

    /**
     * Creates the service the activities bind and starts the app's launcher activity.
     */
    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // A device has an id; Robolectric's settings start without one.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        createService(app);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(app, launcher.activityInfo.name);
        launched = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main)
                .setup();
        pump(() -> false, 500);
        return launched.get();
    }

    /**
     * Recreates the launched activity, as turning the device does, and returns the new one.
     */
    public static Activity recreate() {
        Activity activity = launched.recreate().get();
        pump(() -> false, 500);
        return activity;
    }

    /**
     * The launched activity leaves the screen for ms of real time, as for another app, and comes back.
     */
    public static void leaveAndReturn(long ms) {
        launched.pause().stop();
        pump(() -> false, ms);
        launched.restart().resume();
        pump(() -> false, 100);
    }

    private static void createService(Application app) {
        service = Robolectric.buildService(TalmefenService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TalmefenService.class),
                service.get().onBind(null));
    }

    public static void acceptAgreement() {
        AlertDialog agreement = (AlertDialog) ShadowDialog.getLatestDialog();
        if (agreement != null && agreement.isShowing())
            agreement.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pump(() -> false, 100);
    }

    /**
     * Points the feedback host setting at the stand-in at address, then logs in there.
     */
    public static void logIn(Activity activity, String address, String login, String password) {
        activity.getSharedPreferences("TADRIVER", Context.MODE_PRIVATE).edit()
                .putString(Feedback_Fragment.FEEDBACK_SERVER, "http://" + address + "/server/").apply();
        ((TextView) activity.findViewById(R.id.ip1Str)).setText(address);
        ((TextView) activity.findViewById(R.id.Login)).setText(login);
        ((TextView) activity.findViewById(R.id.Password)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
    }

    /**
     * Runs the main looper, and the service starts the app asked for, until done or timeout ms of
     * real time (java.time and TimeUnit: Robolectric fakes the clock of the code it loads).
     */
    public static boolean pump(BooleanSupplier done, long timeout) {
        Application app = RuntimeEnvironment.getApplication();
        for (Instant end = Instant.now().plusMillis(timeout); Instant.now().isBefore(end); ) {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
                if (service != null && i.getComponent() != null && i.getComponent().getClassName().equals(TalmefenService.class.getName()))
                    service.withIntent(i).startCommand(0, ++startId);
            // A stopped service that nothing binds any more ends; the next bind creates a new one.
            for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(TalmefenService.class.getName())
                        && shadowOf(app).getBoundServiceConnections().isEmpty()) {
                    service.destroy();
                    createService(app);
                }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean())
                return true;
            try {
                TimeUnit.MILLISECONDS.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return done.getAsBoolean();
    }

    /**
     * Destroys the service and lets its threads end while the Robolectric environment still lives.
     */
    public static void close() {
        if (service != null)
            service.destroy();
        service = null;
        pump(() -> false, 500);
    }

    public static String text(Activity activity, int id) {
        View v = activity.findViewById(id);
        return v instanceof TextView && v.isShown() ? ((TextView) v).getText().toString() : "";
    }

    static void saveScreenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
