/*
 * Drives server-pushed dialogs end to end: a DispatchServer on a free local port sends lines to
 * the logged-in app, whose service starts ServiceDialogActivity, and the test builds each started
 * activity itself from the captured intent. Each step waits with AppLauncher.pump until the dialog
 * shows or the stored unread ids change. It then checks the text, the buttons, the browser and
 * chat intents and the played sound. setUp must finish logging in and connecting before any line
 * is pushed.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.AppLauncher;
import standin.DispatchServer;

/**
 * Server dialogs: lines the stand-in pushes to a driver open ServiceDialogActivity through the service.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DispatchServer server;
    private MainMaterialActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, and getPort then gives the real one for the
        // login address.
        server = new DispatchServer(0).start();
        activity = (MainMaterialActivity) AppLauncher.launch();
        AppLauncher.acceptAgreement();
        AppLauncher.logIn(activity, "127.0.0.1:" + server.getPort(), "driver1", "secret1");
        // Waits up to 20 seconds for the bound service to report a connection, since pushed lines
        // need a connected receiver.
        assertTrue(AppLauncher.pump(() -> activity.talmefenService != null && activity.talmefenService.isConnected(), 20000));
    }

    @After
    public void tearDown() throws Exception {
        AppLauncher.close();
        server.stop();
    }

    /** The next window the app started of that class; others started before it are passed over. */
    private Intent started(Class<?> cls) {
        // A one-slot array lets the lambda store the match. Intents of other classes are read off
        // the queue and dropped, so a later call will not see them.
        Intent[] found = new Intent[1];
        AppLauncher.pump(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
                    found[0] = i;
            return found[0] != null;
        }, 10000);
        assertNotNull(cls.getSimpleName() + " not started", found[0]);
        return found[0];
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void pushedLinesOpenTheirDialogs() {
        assertTrue(server.input("notice driver1 Смена начинается в 9:00"));
        ActivityController<ServiceDialogActivity> controller =
                Robolectric.buildActivity(ServiceDialogActivity.class, started(ServiceDialogActivity.class)).setup();
        ServiceDialogActivity dialogs = controller.get();
        assertTrue(AppLauncher.pump(() -> dialogs.dialog != null && dialogs.dialog.isShowing(), 5000));
        assertEquals("Смена начинается в 9:00", message(dialogs.dialog));

        // The test checks the pipe-separated fields after the login as the message, the positive
        // button text and the URL the button opens.
        assertTrue(server.input("goto driver1 Обновление|Вышла новая версия|Скачать|https://app.example/driver"));
        // newIntent hands the second line to the same activity instance. Pumping with a condition
        // that is never true just runs queued work for 200 ms.
        controller.newIntent(started(ServiceDialogActivity.class));
        AppLauncher.pump(() -> false, 200);
        assertEquals("Вышла новая версия", message(dialogs.dialog));
        assertEquals("Скачать", dialogs.dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialogs.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppLauncher.pump(() -> false, 100);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://app.example/driver", browser.getDataString());
        // Opening the link also finishes the dialog activity.
        assertTrue(dialogs.isFinishing());
        controller.pause().stop().destroy();

        // A dispatcher's message with the chat closed: the driver answers in the dialog.
        assertTrue(server.input("message driver1 Где вы сейчас?"));
        ServiceDialogActivity chat = Robolectric.buildActivity(ServiceDialogActivity.class,
                started(ServiceDialogActivity.class)).setup().get();
        // Also waits until three unread ids are stored, so the later check that they are cleared
        // starts from a known count.
        assertTrue(AppLauncher.pump(() -> chat.dialog != null && chat.dialog.isShowing()
                && CommonFunctions.loadUnreadIds(activity.sPref).size() == 3, 5000));
        assertEquals("Где вы сейчас?", chat.tvMessage.getText().toString());
        chat.etAnswer.setText("Подъезжаю к вокзалу");
        chat.bSend.performClick();
        // Sending the answer finishes the window, and after that the stored unread ids are
        // emptied.
        assertTrue(AppLauncher.pump(chat::isFinishing, 10000));
        assertTrue(AppLauncher.pump(() -> CommonFunctions.loadUnreadIds(activity.sPref).isEmpty(), 10000));

        // "Go to chat" reports the next one read and opens the main screen on the chat.
        assertTrue(server.input("message driver1 Зайдите в чат"));
        ServiceDialogActivity next = Robolectric.buildActivity(ServiceDialogActivity.class,
                started(ServiceDialogActivity.class)).setup().get();
        assertTrue(AppLauncher.pump(() -> next.dialog != null && next.dialog.isShowing(), 5000));
        assertEquals(1, CommonFunctions.loadUnreadIds(activity.sPref).size());
        next.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button starts the main activity with showFragment set to "Chat".
        assertEquals("Chat", started(MainMaterialActivity.class).getStringExtra("showFragment"));
        assertTrue(AppLauncher.pump(() -> CommonFunctions.loadUnreadIds(activity.sPref).isEmpty(), 10000));

        // An error line: its dialog, with the error sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        assertTrue(server.input("error driver1 Нет связи с таксометром"));
        ServiceDialogActivity error = Robolectric.buildActivity(ServiceDialogActivity.class,
                started(ServiceDialogActivity.class)).setup().get();
        assertEquals("Нет связи с таксометром", message(error.dialog));
        assertEquals(R.raw.error, error.sound_playing);
    }
}
