/*
 * Tests how ServiceDialogActivity handles a new request that arrives while a dialog is already up,
 * with no server involved: setUp creates TalmefenService and makes binding to it return that
 * service's binder. Each test opens the activity with a typed intent and then delivers more
 * intents to the same instance with newIntent. The main looper is idled after each step, so posted
 * work runs before the asserts read dialog, current_dialog_type and the chat views. tearDown
 * destroys the activity, if one was opened, before the service.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * ServiceDialogActivity's rules for a dialog that comes while another is open: the same type waits, another
 * replaces it, the boarding question keeps off the reminder, a chat message keeps the driver's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceDialogActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<TalmefenService> service;
    private ActivityController<ServiceDialogActivity> controller;

    @Before
    public void setUp() {
        service = Robolectric.buildService(TalmefenService.class).create();
        // Without this the activity's bindService would find no service. With it, the activity
        // receives the binder of the instance created above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TalmefenService.class),
                service.get().onBind(null));
    }

    @After
    public void tearDown() {
        // controller stays null in a test that opens no activity.
        if (controller != null)
            controller.pause().stop().destroy();
        service.destroy();
    }

    /**
     * Every dialog intent carries the login, the dialog type constant and the message text, which
     * may be null.
     */
    private static Intent dialog(int type, String message) {
        return new Intent(RuntimeEnvironment.getApplication(), ServiceDialogActivity.class)
                .putExtra("Login", "driver1").putExtra("Type", type).putExtra("message", message);
    }

    /**
     * Builds a chat message as URL-encoded UTF-8 JSON with the id as a string, the form passed in
     * the message extra.
     */
    private static String chatMessage(long id, String text) {
        return URLEncoder.encode("{\"id\":\"" + id + "\",\"msg\":\"" + text + "\",\"send_time\":\"2025-03-05 07:30:00\","
                + "\"operator_title\":\"Диспетчер\"}", StandardCharsets.UTF_8);
    }

    private ServiceDialogActivity open(Intent intent) {
        controller = Robolectric.buildActivity(ServiceDialogActivity.class, intent).setup();
        // Idling the main looper runs anything posted during setup before the activity is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private void deliver(Intent intent) {
        controller.newIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void sameTypeWaitsAndAnotherTypeReplaces() {
        ServiceDialogActivity activity = open(dialog(ServiceDialogActivity.D_NOTICE, "Смена начинается в 9:00"));
        AlertDialog notice = activity.dialog;

        // A second notice that arrives while the first is showing does not show over it; the
        // dialog and its text stay those of the first.
        deliver(dialog(ServiceDialogActivity.D_NOTICE, "Второе сообщение"));
        assertTrue(activity.dialog.isShowing());
        assertEquals("Смена начинается в 9:00", message(activity.dialog));

        // A request of another type dismisses the old AlertDialog object, puts a new one in its
        // place and updates current_dialog_type.
        deliver(dialog(ServiceDialogActivity.D_GOTO, "Вышла новая версия"));
        assertFalse(notice.isShowing());
        assertEquals(ServiceDialogActivity.D_GOTO, activity.current_dialog_type);
        assertEquals("Вышла новая версия", message(activity.dialog));
    }

    @Test
    public void screenOffAndOnKeepsTheOpenDialog() {
        ServiceDialogActivity activity = open(dialog(ServiceDialogActivity.D_NOTICE, "Смена начинается в 9:00"));
        AlertDialog notice = activity.dialog;

        // Pause, stop, restart and resume mimic the screen going off and on. Afterwards the
        // service must be bound and the very same dialog object must still be showing.
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.talmefenService != null);
        assertTrue(notice.isShowing());
        assertTrue(notice == activity.dialog);
    }

    @Test
    public void shiftVariantsComeWhileStopped() {
        ServiceDialogActivity activity = open(dialog(ServiceDialogActivity.D_NOTICE, "Смена начинается в 9:00"));
        // The activity is stopped when the shifts request arrives, so its dialog has to appear
        // once the activity is restarted and resumed.
        controller.pause().stop();

        String json = "[{\"id\":1,\"title\":\"Смены\",\"shifts\":[{\"id\":7,\"title\":\"12 часов\","
                + "\"display_title_for_driver\":1,\"shift_type\":0,\"shift_hours\":12,\"shift_price\":300,"
                + "\"shift_price_fix\":0,\"shift_price_percent\":0}]}]";
        // The shifts list travels URL-encoded in the json extra. It holds one group with one
        // shift, and the list view ends up with one entry.
        controller.newIntent(new Intent(app, ServiceDialogActivity.class).putExtra("Type", ServiceDialogActivity.D_SHIFTS_VARIANTS)
                .putExtra("json", URLEncoder.encode(json, StandardCharsets.UTF_8)));
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ServiceDialogActivity.D_SHIFTS_VARIANTS, activity.current_dialog_type);
        assertTrue(activity.dialog.isShowing());
        assertEquals(1, ((android.widget.ListView) activity.dialog.findViewById(R.id.unitsListView)).getAdapter().getCount());
    }

    @Test
    public void boardingQuestionKeepsOffTheRideReminder() {
        ServiceDialogActivity activity = open(dialog(ServiceDialogActivity.D_BOARDING_CONFIRM, null));

        // The ride-without-boarding reminder does not replace the open boarding question: the type
        // stays D_BOARDING_CONFIRM and the text stays lets_go.
        deliver(dialog(ServiceDialogActivity.D_RIDE_WITHOUT_BOARDING, null));
        assertEquals(ServiceDialogActivity.D_BOARDING_CONFIRM, activity.current_dialog_type);
        assertEquals(app.getString(R.string.lets_go), message(activity.dialog));
    }

    @Test
    public void chatMessageKeepsTheAnswerOrTurnsIntoTheUnreadPrompt() {
        ServiceDialogActivity activity = open(dialog(ServiceDialogActivity.D_MESSAGE, chatMessage(12, "Где вы?")));
        // Typing an answer first is what makes the next message keep the chat window instead of
        // turning it into the unread prompt.
        activity.etAnswer.setText("Подъезжаю");

        // Message 13 leaves message 12's text and the typed answer in place and shows the
        // new-message counter at 1.
        deliver(dialog(ServiceDialogActivity.D_MESSAGE, chatMessage(13, "Ответьте")));
        assertTrue(activity.dialog.isShowing());
        assertEquals("Где вы?", activity.tvMessage.getText().toString());
        assertEquals("Подъезжаю", activity.etAnswer.getText().toString());
        assertEquals(View.VISIBLE, activity.tvNewMessageCount.getVisibility());
        assertEquals(app.getString(R.string.new_messages_count, 1), activity.tvNewMessageCount.getText().toString());

        // Another kind of request leaves the answer being typed on screen too.
        AlertDialog chat = activity.dialog;
        // With an answer typed, even a notice of another type does not replace the chat dialog.
        deliver(dialog(ServiceDialogActivity.D_NOTICE, "Смена начинается в 9:00"));
        assertTrue(chat.isShowing());
        assertEquals(ServiceDialogActivity.D_MESSAGE, activity.current_dialog_type);
        assertEquals("Подъезжаю", activity.etAnswer.getText().toString());

        // The ack of a message sent elsewhere carries no temp_id; the window stays.
        activity.onServerMessage(40, "send_message_ack "
                + URLEncoder.encode("{\"id\":\"15\",\"msg\":\"Принято\"}", StandardCharsets.UTF_8));
        assertTrue(chat.isShowing());
        controller.pause().stop().destroy();

        // In a fresh window with nothing typed, the second message turns the dialog into the
        // unread-messages prompt, and a third message keeps that prompt as a D_MESSAGE dialog.
        activity = open(dialog(ServiceDialogActivity.D_MESSAGE, chatMessage(12, "Где вы?")));
        deliver(dialog(ServiceDialogActivity.D_MESSAGE, chatMessage(13, "Ответьте")));
        assertEquals(app.getString(R.string.you_have_unread_messages), message(activity.dialog));

        deliver(dialog(ServiceDialogActivity.D_MESSAGE, chatMessage(14, "Срочно")));
        assertTrue(activity.dialog.isShowing());
        assertEquals(ServiceDialogActivity.D_MESSAGE, activity.current_dialog_type);
        assertEquals(app.getString(R.string.you_have_unread_messages), message(activity.dialog));
    }
}
