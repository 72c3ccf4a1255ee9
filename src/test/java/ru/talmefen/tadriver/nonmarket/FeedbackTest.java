/*
 * Drives the real main activity under Robolectric against a local DispatchServer on a free port,
 * logged in as driver1, and waits for the "Online" status before each test. The three feedback
 * tests open the drawer item, attach files by answering the picker intent with a faked ClipData
 * result, press send, and then check both the screen and what the server's feedback endpoint
 * recorded. The prompt test sets up finished orders, returns to the main screen and checks the
 * buttons and the LeaveFeedback preferences. tearDown closes the app before stopping the server,
 * the reverse of setUp.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AppLauncher;
import standin.DispatchServer;
import standin.Feedback;

/**
 * Feedback: the feedback screen posting to the feedback host (the stand-in), and the
 * prompt to leave feedback that the main screen opens after enough finished orders.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    /**
     * Seconds, not milliseconds: LeaveFeedbackUntil is compared with System.currentTimeMillis() /
     * 1000, so one day is 86400.
     */
    private static final long DAY = 24 * 3600;

    /**
     * Holds every attachment file; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DispatchServer server;
    private MainMaterialActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port; getPort() reads it back to build the login address
        // and the expected "ip" field.
        server = new DispatchServer(0).start();
        activity = (MainMaterialActivity) AppLauncher.launch();
        AppLauncher.acceptAgreement();
        AppLauncher.logIn(activity, "127.0.0.1:" + server.getPort(), "driver1", "secret1");
        // pump polls the condition for up to 20000 ms; the sends below need the connection up.
        assertTrue(AppLauncher.pump(() -> AppLauncher.text(activity, R.id.ConnectionStatusText).startsWith("Online"), 20000));
    }

    @After
    public void tearDown() throws Exception {
        AppLauncher.close();
        server.stop();
    }

    @Test
    public void feedbackGoesAsOneMultipartPostWithAtMostFiveAttachments() throws Exception {
        // With an empty message the send only shows a toast and posts nothing, which the single
        // received post checked later confirms.
        openMenuItem(R.string.send_feedback_menu);
        activity.findViewById(R.id.bSend).performClick();
        assertEquals(activity.getString(R.string.no_feedback_message), ShadowToast.getTextOfLatestToast());

        // Six small files, one more than the five-attachment limit asserted below.
        File[] files = new File[6];
        for (int i = 0; i < files.length; i++)
            Files.write((files[i] = folder.newFile("shot" + i + ".jpg")).toPath(), ("attachment " + i).getBytes(StandardCharsets.UTF_8));
        // setLength makes a file of MAX_TOTAL_SIZE + 1 bytes without writing data, just over the
        // total-size limit.
        File large = folder.newFile("large.mp4");
        try (RandomAccessFile f = new RandomAccessFile(large, "rw")) {
            f.setLength(ImagePreviewsAdapter.MAX_TOTAL_SIZE + 1);
        }
        // The oversized file is refused with the size error while files[0] is kept; it is the
        // first of the five names received later.
        attach(large, files[0]);
        assertEquals(activity.getString(R.string.maximum_attachment_size_error, 50f), latestDialogMessage());
        // files[1]..files[4] fill the list to five and files[5] is refused with the count error,
        // so shot5 never reaches the server.
        attach(files[1], files[2], files[3], files[4], files[5]);
        assertEquals(activity.getString(R.string.maximum_attachment_error, 5), latestDialogMessage());
        RecyclerView attachments = activity.findViewById(R.id.rvAttachments);
        assertEquals(5, attachments.getAdapter().getItemCount());

        ((TextView) activity.findViewById(R.id.etMessage)).setText("Карта не грузится + тормозит");
        activity.findViewById(R.id.bSend).performClick();
        // The progress layout shows right after the click, before the answer arrives, so the send
        // does not block the click.
        assertTrue(activity.findViewById(R.id.layoutProgress).isShown());
        // Success clears the form: the message is emptied and the attachment list drops to zero,
        // as checked next.
        assertTrue(AppLauncher.pump(() -> activity.getString(R.string.feedback_sent).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(activity.findViewById(R.id.layoutProgress).isShown());
        assertEquals("", AppLauncher.text(activity, R.id.etMessage));
        assertEquals(0, attachments.getAdapter().getItemCount());

        // Exactly one post: the attachments went with the message in a single multipart request.
        List<Feedback.Received> received = server.feedback.getReceived();
        assertEquals(1, received.size());
        Feedback.Received feedback = received.get(0);
        // The message field arrives URL-encoded, so it is decoded to compare the Cyrillic text and
        // the '+'.
        assertEquals("Карта не грузится + тормозит", URLDecoder.decode(feedback.fields.get("message"), "UTF-8"));
        assertEquals("driver1", feedback.fields.get("login"));
        assertEquals("127.0.0.1:" + server.getPort(), feedback.fields.get("ip"));
        // The key order must match the attach order, shot0 to shot4, and shot3's bytes must arrive
        // unchanged.
        assertEquals(Arrays.asList("shot0.jpg", "shot1.jpg", "shot2.jpg", "shot3.jpg", "shot4.jpg"),
                List.copyOf(feedback.attachments.keySet()));
        assertArrayEquals(Files.readAllBytes(files[3].toPath()), feedback.attachments.get("shot3.jpg"));
    }

    @Test
    public void postWithoutAnAnswerOrWithAnErrorStatusKeepsTheForm() throws Exception {
        openMenuItem(R.string.send_feedback_menu);
        File shot = folder.newFile("shot.jpg");
        Files.write(shot.toPath(), "attachment".getBytes(StandardCharsets.UTF_8));
        attach(shot);
        ((TextView) activity.findViewById(R.id.etMessage)).setText("Карта не грузится");
        RecyclerView attachments = activity.findViewById(R.id.rvAttachments);

        // A host path the stand-in doesn't serve answers 404; a closed port gives no answer.
        for (String host : List.of("127.0.0.1:" + server.getPort() + "/elsewhere/", "127.0.0.1:1/server/")) {
            // Points FEEDBACK_SERVER in the TADRIVER preferences at the next host; commit() writes
            // synchronously, so the click below reads the new value.
            activity.getSharedPreferences("TADRIVER", Context.MODE_PRIVATE).edit()
                    .putString(Feedback_Fragment.FEEDBACK_SERVER, "http://" + host).commit();
            // Clears toasts so the previous loop's error toast can't satisfy this wait.
            ShadowToast.reset();
            activity.findViewById(R.id.bSend).performClick();
            // The error toast carries the HTTP status, 404 here, or -1 when no answer came at all.
            int status = host.endsWith("/elsewhere/") ? 404 : -1;
            assertTrue(host, AppLauncher.pump(() -> activity.getString(R.string.feedback_send_error, status).equals(ShadowToast.getTextOfLatestToast()), 10000));
            assertFalse(activity.findViewById(R.id.layoutProgress).isShown());
            assertEquals("Карта не грузится", AppLauncher.text(activity, R.id.etMessage));
            assertEquals(1, attachments.getAdapter().getItemCount());
        }
        // Neither failing attempt reached the feedback endpoint, and the form kept its message and
        // single attachment each time.
        assertTrue(server.feedback.getReceived().isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the image as a device does
    public void undecodableImagesAndStreamsWithoutAvailableBytesGoWhole() throws Exception {
        openMenuItem(R.string.send_feedback_menu);
        // The provider serves files from the temporary folder; dir must be set before any openFile
        // call.
        Images.dir = folder.getRoot();
        Robolectric.buildContentProvider(Images.class).create("feedback.test.images");
        // Bytes that don't decode as an image; the test expects them posted unchanged.
        byte[] broken = "not an image".getBytes(StandardCharsets.UTF_8);
        Files.write(folder.newFile("broken.jpg").toPath(), broken);
        byte[] data = "attachment from a provider".getBytes(StandardCharsets.UTF_8);
        Uri stream = Uri.parse("content://feedback.test.streams/stream.jpg");
        // available() reports 0 although the stream holds data, so the full bytes asserted below
        // only arrive if the stream is read to its end.
        shadowOf(activity.getContentResolver()).registerInputStream(stream, new ByteArrayInputStream(data) {
            @Override
            public synchronized int available() {
                return 0;
            }
        });

        // Both URIs go in one ClipData, as a multi-select pick would return them.
        attach(Uri.parse("content://feedback.test.images/broken.jpg"), stream);
        RecyclerView attachments = activity.findViewById(R.id.rvAttachments);
        assertEquals(2, attachments.getAdapter().getItemCount());
        ((TextView) activity.findViewById(R.id.etMessage)).setText("Вложения");
        activity.findViewById(R.id.bSend).performClick();
        assertTrue(AppLauncher.pump(() -> activity.getString(R.string.feedback_sent).equals(ShadowToast.getTextOfLatestToast()), 10000));

        // Posted attachments are keyed by the URI's last path segment, "broken.jpg" and
        // "stream.jpg".
        Feedback.Received feedback = server.feedback.getReceived().get(0);
        assertArrayEquals(broken, feedback.attachments.get("broken.jpg"));
        assertArrayEquals(data, feedback.attachments.get("stream.jpg"));
        // The app's crash handler reported nothing.
        assertTrue(server.maintenance.getReports().isEmpty());
    }

    @Test
    public void leaveFeedbackPromptOpensAfterFifteenFinishedOrdersAndPutsOffTheNext() {
        // Moves the recorded service start 61000 back in the field's own units, as if the service
        // had been running longer.
        TalmefenService.serviceStartedTime -= 61000;
        activity.talmefenService.getCurrentOrders().clear(); // the prompt waits for a list with no orders but deferred ones
        // Fourteen finished orders, one short of the fifteen that open the prompt.
        for (int i = 0; i < 14; i++)
            activity.talmefenService.setFinishedOrder(new Order());
        // Opening the feedback screen and pressing back brings the main screen back, which is
        // where the prompt is looked for.
        openMenuItem(R.string.send_feedback_menu);
        pressBack();
        // pump returns false after waiting the full 1500 ms without the prompt's button appearing.
        assertFalse(AppLauncher.pump(() -> activity.findViewById(R.id.bWriteFeedback) != null, 1500));

        activity.talmefenService.setFinishedOrder(new Order());
        openMenuItem(R.string.send_feedback_menu);
        pressBack();
        assertTrue(AppLauncher.pump(() -> activity.findViewById(R.id.bWriteFeedback) != null, 3000));
        // Epoch seconds, to compare with the stored deadline within a 5-second delta.
        long now = System.currentTimeMillis() / 1000;
        assertTrue(activity.sPref.getBoolean("LeaveFeedbackShown", false));
        assertEquals(1, activity.sPref.getInt("LeaveFeedbackCount", 0));
        // Showing the prompt marks it shown, counts one showing and puts the next off by 34 days.
        assertEquals(now + 34 * DAY, activity.sPref.getLong("LeaveFeedbackUntil", 0), 5);

        // Choosing to write opens the feedback form and pushes the deadline out to 200 days from
        // now.
        activity.findViewById(R.id.bWriteFeedback).performClick();
        assertTrue(AppLauncher.pump(() -> activity.findViewById(R.id.etMessage) != null, 3000));
        assertEquals(now + 200 * DAY, activity.sPref.getLong("LeaveFeedbackUntil", 0), 5);
        pressBack();
        assertFalse(AppLauncher.pump(() -> activity.findViewById(R.id.bWriteFeedback) != null, 1500));
    }

    /**
     * Finds the drawer entry by its title text, not its position; getView(i, null, menu) builds a
     * fresh row only to read that text, and every match is clicked.
     */
    private void openMenuItem(int title) {
        ListView menu = activity.findViewById(R.id.lvMainMenu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View item = menu.getAdapter().getView(i, null, menu);
            if (((TextView) item).getText().toString().equals(activity.getString(title)))
                menu.performItemClick(item, i, i);
        }
        // A condition that is never true makes pump wait the full 300 ms, which lets the fragment
        // change settle.
        AppLauncher.pump(() -> false, 300);
    }

    /**
     * Goes through the OnBackPressedDispatcher, which is how the activity's back handlers receive
     * the press, then waits 100 ms.
     */
    private void pressBack() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        AppLauncher.pump(() -> false, 100);
    }

    private void attach(File... picked) {
        attach(Arrays.stream(picked).map(Uri::fromFile).toArray(Uri[]::new));
    }

    /**
     * Needs at least one URI: picked[0] seeds the ClipData with an empty label, and the rest are
     * added as further items. The reply is matched to the exact intent the add-photo button
     * started for a result.
     */
    private void attach(Uri... picked) {
        activity.findViewById(R.id.bAddPhoto).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        ClipData clip = ClipData.newRawUri("", picked[0]);
        for (int i = 1; i < picked.length; i++)
            clip.addItem(new ClipData.Item(picked[i]));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        AppLauncher.pump(() -> false, 200);
    }

    /** Serves the files of dir by name as JPEG images. */
    public static class Images extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; the test sets it
         * beforehand and every instance shares it.
         */
        static File dir;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as JPEG whatever the file holds, which is how broken.jpg
            // reaches the image path.
            return "image/jpeg";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The last path segment names the file inside dir; a missing file makes open throw
            // FileNotFoundException.
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Reads the alert's message view and dismisses the dialog before the next attach.
     */
    private String latestDialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }
}
