/*
 * Drives MainMaterialActivity under Robolectric against a local DispatchServer. Each test logs in
 * as driver1 or driver2, whose server accounts differ: driver1 gets the alarm and invite-a-friend
 * rows, while driver2 gets QIWI top-up, a low balance, demo mode and no alarm. The test then
 * clicks drawer rows, header views and dialogs and checks the texts, the started intents and the
 * service state that follow. AppLauncher.pump runs the looper until a condition holds or a timeout
 * passes, and every asynchronous step relies on it. Dialogs that the service requests arrive as
 * ServiceDialogActivity intents, which serviceDialog finds and launches itself.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.AppLauncher;
import standin.DispatchServer;

/**
 * The driver's account from the drawer and the header, against the dispatch stand-in: driver info,
 * dispatcher call, top-up, shifts, car, invite a friend, rating, about, queue, low-balance and
 * low-shift notices, the alarm and demo mode.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverAccountTest {
    /**
     * Created with port 0 and queried through getPort, because logIn and the registration URL are
     * built from the port it reports.
     */
    private DispatchServer server;
    private MainMaterialActivity activity;
    /**
     * serviceDialog sets this to the last activity it built. Multi-step flows such as buying a
     * shift or inviting a friend then read the follow-up dialog that the same activity shows after
     * an item click.
     */
    private ServiceDialogActivity dialogActivity;

    @Before
    public void setUp() throws Exception {
        // The server is started before the app is launched. The agreement is accepted here so no
        // test has to go through it.
        server = new DispatchServer(0).start();
        activity = (MainMaterialActivity) AppLauncher.launch();
        AppLauncher.acceptAgreement();
    }

    @After
    public void tearDown() throws Exception {
        AppLauncher.close();
        server.stop();
    }

    @Test
    public void drawerShowsDriverInfo() {
        logIn("driver1");

        // The shift timer starts counting down once the session is up, so the check accepts
        // 1:30:00 or any second of the following minute.
        assertTrue(AppLauncher.pump(() -> text(R.id.tvShift).matches("1:(30:00|29:\\d\\d)"), 5000));
        // Balance is shown with a decimal comma and the currency string from resources.
        assertEquals("1250,50 " + activity.getString(R.string.rub), text(R.id.tvBalance));
        assertEquals("Иван Петров", text(R.id.tvDriverLogin));
        assertEquals("А123ВС77", text(R.id.tvCarNumber));
        assertEquals("Lada Vesta", text(R.id.tvCarInfo));
        // The rating gets its own pump because logIn does not wait for it.
        assertTrue(AppLauncher.pump(() -> text(R.id.tvRating).equals("4"), 5000));
        // Default thresholds: no notices; not in demo mode.
        assertEquals(View.GONE, activity.findViewById(R.id.vBalanceNotify).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.vShiftNotifiy).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tvDemoMode).getVisibility());
    }

    @Test
    public void callDispatcherDialsTheChosenNumber() {
        logIn("driver1");
        // Installing the package that viber() builds is what makes the bViber button visible on
        // the number rows.
        shadowOf(activity.getPackageManager()).installPackage(viber());

        // Drawer row 1 opens the list of dispatcher numbers, and the server gives driver1 two of
        // them.
        menuClick(1);
        ListView numbers = latestDialog().getListView();
        assertEquals(2, numbers.getAdapter().getCount());
        View row = numbers.getAdapter().getView(1, null, numbers);
        assertEquals(View.VISIBLE, row.findViewById(R.id.bViber).getVisibility());
        // Clicking the row itself starts a dial intent with the number in tel: form, while the
        // bViber button on the same row starts a view intent with a call link instead.
        row.performClick();
        Intent dial = started(i -> Intent.ACTION_DIAL.equals(i.getAction()));
        assertEquals("tel:+7 900 000-00-02", dial.getDataString());
        row.findViewById(R.id.bViber).performClick();
        assertTrue(started(i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString().startsWith("viber://call?number="));
    }

    @Test
    public void rechargeViaSberbankOpensThePayUrl() {
        logIn("driver1");

        // sberbankAnnounce opens top-up (row 3) and picks its first method, which is Sberbank for
        // driver1.
        android.app.AlertDialog announce = sberbankAnnounce();
        assertTrue(((TextView) announce.findViewById(R.id.note1)).getText().toString().contains("40702810000000000001"));
        ((TextView) announce.findViewById(R.id.summText)).setText("500");
        announce.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        android.app.AlertDialog invoice = serviceDialog(ServiceDialogActivity.D_SBER_INVOICE_OK);
        assertEquals(activity.getString(R.string.sberbank_invoice_message, "500.00", activity.getString(R.string.rub)),
                shadowOf(invoice).getMessage().toString());
        invoice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("https://pay.example/invoice/101-1", started(i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());
    }

    @Test
    public void rechargeWithWrongAmountIsRefused() {
        logIn("driver1");

        android.app.AlertDialog announce = sberbankAnnounce();
        ((TextView) announce.findViewById(R.id.summText)).setText("0");
        announce.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        android.app.AlertDialog error = serviceDialog(ServiceDialogActivity.D_SBER_INVOICE_ERROR);
        assertEquals(activity.getString(R.string.sberbank_invoice_error_other, 1), shadowOf(error).getMessage().toString());
    }

    @Test
    public void rechargeViaQiwiWhereTheServerAnnouncesIt() {
        logIn("driver2");

        // For driver2 the first top-up method opens the QIWI announcement instead of Sberbank, and
        // it shows the wallet number sent by the server.
        menuClick(3);
        latestDialog().getListView().performItemClick(null, 0, 0);
        android.app.AlertDialog announce = serviceDialog(ServiceDialogActivity.D_QIWI_ANNONUNCE);
        assertTrue(((TextView) announce.findViewById(R.id.qiwiText)).getText().toString().contains("+79000000102"));
        ((TextView) announce.findViewById(R.id.summText)).setText("300");
        announce.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        android.app.AlertDialog notice = serviceDialog(ServiceDialogActivity.D_NOTICE);
        // The notice repeats the amount with two decimals and the wallet number.
        assertEquals("Счёт на 300.00 руб. выставлен на QIWI-кошелёк +79000000102", shadowOf(notice).getMessage().toString());
    }

    @Test
    public void buyShiftTakesThePriceAndExtendsTheShift() {
        logIn("driver1");

        // Row 4 opens the shift groups. Picking a group replaces the same activity's dialog with a
        // ShiftsAdapter list, and picking a shift replaces it again with a confirmation that names
        // the shift length.
        menuClick(4);
        ListView groups = serviceDialog(ServiceDialogActivity.D_SHIFTS_VARIANTS).findViewById(R.id.unitsListView);
        assertEquals(2, groups.getAdapter().getCount());
        groups.performItemClick(null, 0, 0);
        ListView shifts = dialogActivity.dialog.findViewById(R.id.unitsListView);
        assertTrue(shifts.getAdapter() instanceof ShiftsAdapter);
        shifts.performItemClick(null, 0, 0);
        assertTrue(shadowOf(dialogActivity.dialog).getMessage().toString().contains("4 ч. 30 мин."));
        dialogActivity.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The bought shift still runs: the stand-in asks to confirm.
        android.app.AlertDialog confirm = serviceDialog(ServiceDialogActivity.D_CONFIRM_BUY_SHIFT);
        assertEquals(activity.getString(R.string.shift_confirm_5), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The balance drops by 150, from 1250,50 to 1100,50, and the timer rises to 6:00:00, which
        // is 1:30 plus the bought 4:30. The pattern allows for the timer having ticked since.
        assertTrue(AppLauncher.pump(() -> text(R.id.tvBalance).equals("1100,50 " + activity.getString(R.string.rub))
                && text(R.id.tvShift).matches("(6:00:00|5:5\\d:\\d\\d)"), 10000));
        // The service's own balance agrees with the header text.
        assertEquals(1100.5f, activity.talmefenService.getBalance(), 0.001f);
    }

    @Test
    public void chosenCarShows() {
        logIn("driver1");

        // Clicking the car number opens the car list, and choosing row 1 switches to the second
        // car. The header then shows that car and the service holds its id, 12.
        activity.findViewById(R.id.tvCarNumber).performClick();
        ListView cars = latestDialog().findViewById(R.id.lvCars);
        assertEquals(2, cars.getAdapter().getCount());
        cars.performItemClick(null, 1, 1);

        assertTrue(AppLauncher.pump(() -> text(R.id.tvCarNumber).equals("К456МН77") && text(R.id.tvCarInfo).equals("Kia Rio"), 10000));
        assertEquals(12, activity.talmefenService.currentCarId);
    }

    @Test
    public void inviteFriendSharesTheRegistrationLink() {
        // The registration prefix is stored before login, and the invite card builds its link from
        // it plus the path segments supplied by the server.
        String registration = "http://127.0.0.1:" + server.getPort() + "/registration/";
        activity.sPref.edit().putString(ServiceDialogActivity.REGISTRATION_SERVER, registration).apply();
        logIn("driver1");

        menuClick(8);
        ListView groups = serviceDialog(ServiceDialogActivity.D_CONNECT_FRIEND_VARIANTS).findViewById(R.id.unitsListView);
        assertEquals(2, groups.getAdapter().getCount());
        groups.performItemClick(null, 0, 0);
        android.app.AlertDialog card = dialogActivity.dialog;
        assertEquals("Водитель без автомобиля", shadowOf(card).getTitle().toString());
        // The shared text is the card title, a colon, and the same link.
        assertEquals(registration + "f7a1/d101/", ((TextView) card.findViewById(R.id.partner_url)).getText().toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id.note2).getVisibility());
        card.findViewById(R.id.share_link).performClick();
        Intent share = started(i -> Intent.ACTION_SEND.equals(i.getAction()));
        assertEquals("Водитель без автомобиля: " + registration + "f7a1/d101/", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ratingScreenShowsRatingAndHistory() {
        logIn("driver1");

        // lvRatingHistory can be absent right after the click, which is why the pump checks it for
        // null before counting its three entries.
        activity.findViewById(R.id.llRating).performClick();
        assertTrue(AppLauncher.pump(() -> {
            ListView history = activity.findViewById(R.id.lvRatingHistory);
            return history != null && history.getAdapter().getCount() == 3;
        }, 10000));
        // The screen shows the rating with two decimals, whereas the header showed it as 4.
        assertEquals("4.00", text(R.id.tvRatingValue));
        assertEquals(View.GONE, activity.findViewById(R.id.pbRating).getVisibility());
    }

    @Test
    public void aboutShowsTheVersion() {
        logIn("driver2");

        // No invite-a-friend and no alarm rows: about is the tenth row.
        menuClick(9);
        // The about message puts the build's version code, marked with a beta sign, between two
        // resource strings.
        assertEquals(activity.getString(R.string.about_str1) + " " + BuildConfig.VERSION_CODE + "β " + activity.getString(R.string.about_str2),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void queueDialogShowsThePosition() {
        logIn("driver1");

        View queue = activity.findViewById(R.id.llQueueLayout);
        // The queue block is only shown after a pump has seen it become visible. Its dialog then
        // embeds the 3/7 text received for driver1.
        assertTrue(AppLauncher.pump(() -> queue.getVisibility() == View.VISIBLE, 5000));
        queue.performClick();
        assertEquals(activity.getString(R.string.queue_dialog_text, "3/7"),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void lowBalanceNoticeOffersRechargeAndSilence() {
        logIn("driver2");

        View notice = activity.findViewById(R.id.vBalanceNotify);
        assertTrue(AppLauncher.pump(() -> notice.getVisibility() == View.VISIBLE, 5000));
        // The negative button leads to the top-up method list, whose first item is Sberbank. The
        // neutral button stores the silenced flag in preferences and hides the notice. Each short
        // pump lets the work posted by the click run.
        notice.performClick();
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppLauncher.pump(() -> false, 100);
        assertEquals(activity.getString(R.string.via_sberbank), latestDialog().getListView().getAdapter().getItem(0).toString());

        notice.performClick();
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppLauncher.pump(() -> false, 100);
        assertTrue(activity.sPref.getBoolean(MainMaterialActivity.NOTIFY_LOW_BALANCE_SILENCED, false));
        assertEquals(View.GONE, notice.getVisibility());
    }

    @Test
    public void lowShiftNoticeFollowsThresholdAndOffersShifts() {
        // Raising the threshold to 120 before login puts driver1's shift under it, so the notice
        // appears, unlike with the default threshold in drawerShowsDriverInfo.
        activity.sPref.edit().putInt(MainMaterialActivity.NOTIFY_LOW_SHIFT_THRESHOLD, 120).apply();
        logIn("driver1");

        View notice = activity.findViewById(R.id.vShiftNotifiy);
        assertTrue(AppLauncher.pump(() -> notice.getVisibility() == View.VISIBLE, 5000));
        notice.performClick();
        // The notice's negative button leads straight to the shift variants dialog.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(serviceDialog(ServiceDialogActivity.D_SHIFTS_VARIANTS));
    }

    @Test
    public void alarmManualPagesAndPracticeCountdown() {
        logIn("driver1");

        // Invite a friend and alarm help both shown: the alarm help is the eleventh row.
        menuClick(10);
        // The manual activity is built from the intent that the drawer click started, then paged
        // four times from slide 1 to slide 5. On the last slide the next button reads close.
        AlarmManualActivity manual = Robolectric.buildActivity(AlarmManualActivity.class,
                started(i -> AlarmManualActivity.class.getName().equals(i.getComponent().getClassName()))).setup().get();
        for (int page = 2; page <= 5; page++)
            manual.binding.bNext.performClick();
        assertEquals(activity.getString(R.string.photo_count, 5, 5), manual.binding.tvSlideNumber.getText().toString());
        assertEquals(activity.getString(R.string.alarm_hint_5), manual.binding.tvInfo.getText().toString());
        assertEquals(activity.getString(R.string.close), manual.binding.bNext.getText().toString());

        ImageView illustration = manual.binding.ivIllustration;
        // A press on the illustration with no release starts a practice countdown in tvTimer.
        // Within six seconds the picture turns to alarm_hint6 and the timer hides.
        illustration.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        assertTrue(AppLauncher.pump(() -> manual.binding.tvTimer.getVisibility() == View.VISIBLE, 2000));
        assertTrue(AppLauncher.pump(() -> shadowOf(illustration.getDrawable()).getCreatedFromResId() == R.drawable.alarm_hint6, 6000));
        assertEquals(View.GONE, manual.binding.tvTimer.getVisibility());

        // Close on the last slide stores alarm_manual_shown3 and finishes the activity.
        manual.binding.bNext.performClick();
        assertTrue(activity.sPref.getBoolean("alarm_manual_shown3", false));
        assertTrue(manual.isFinishing());
    }

    @Test
    public void holdingTheScreenSendsTheAlarm() {
        logIn("driver1");
        // The hold is only tried once the service reports that the alarm is enabled for driver1.
        assertTrue(AppLauncher.pump(() -> activity.talmefenService.getAlarmEnabled(), 5000));

        // A press at the screen centre is held with no release until the command log shows the ack
        // alarm line, within eight seconds. The up event afterwards ends the hold.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, activity.screenWidth / 2f, activity.screenHeight / 2f));
        assertTrue(AppLauncher.pump(() -> activity.talmefenService.command_log.toString().contains("] ack alarm "), 8000));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, activity.screenWidth / 2f, activity.screenHeight / 2f));
    }

    @Test
    public void holdingTheScreenSendsNothingWhenTheServerDisabledTheAlarm() {
        logIn("driver2");

        // For driver2 the same hold, pumped for 4.5 s, must leave no alarm line in the log.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, activity.screenWidth / 2f, activity.screenHeight / 2f));
        AppLauncher.pump(() -> false, 4500);
        assertFalse(activity.talmefenService.command_log.toString().contains("] alarm "));
    }

    @Test
    public void demoModeShowsBannerAndDialog() {
        logIn("driver2");

        View banner = activity.findViewById(R.id.tvDemoMode);
        assertTrue(AppLauncher.pump(() -> banner.getVisibility() == View.VISIBLE, 5000));
        banner.performClick();
        assertTrue(latestDialog().isShowing());
        // The demo-mode dialog's negative button carries the understood label.
        assertEquals(activity.getString(R.string.understood), latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    // ---- helpers ----

    private void logIn(String login) {
        // The password comes from the login, so driver1 uses secret1. The method then waits up to
        // 20 s for a connected service and a filled balance and car number, which the tests read
        // right after logging in.
        AppLauncher.logIn(activity, "127.0.0.1:" + server.getPort(), login, login.replace("driver", "secret"));
        assertTrue(AppLauncher.pump(() -> activity.talmefenService != null && activity.talmefenService.isConnected()
                && !text(R.id.tvBalance).isEmpty() && !text(R.id.tvCarNumber).isEmpty(), 20000));
    }

    private String text(int id) {
        TextView v = activity.findViewById(id);
        // Returns an empty string for a missing view, so pump conditions can poll before the
        // layout holds it.
        return v == null ? "" : v.getText().toString();
    }

    private void menuClick(int position) {
        ListView menu = activity.findViewById(R.id.lvMainMenu);
        // The position doubles as the row id. The short pump lets the click's posted work open its
        // dialog.
        menu.performItemClick(null, position, position);
        AppLauncher.pump(() -> false, 100);
    }

    private static AlertDialog latestDialog() {
        // Casts to the AndroidX AlertDialog used by the activity's own dialogs. Service dialogs
        // use the platform class instead and come from serviceDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private android.app.AlertDialog sberbankAnnounce() {
        menuClick(3);
        latestDialog().getListView().performItemClick(null, 0, 0);
        return serviceDialog(ServiceDialogActivity.D_SBER_ANNOUNCE);
    }

    /**
     * The next activity the app started that matches, skipping the others.
     */
    private static Intent started(Predicate<Intent> match) {
        // A one-slot array lets the lambda hand back the match. Every intent checked is taken off
        // Robolectric's queue, matching or not, so skipped intents are lost to later calls. Each
        // pump round drains the queue and the search retries for up to 10 s.
        Intent[] found = new Intent[1];
        AppLauncher.pump(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (match.test(i)) {
                    found[0] = i;
                    return true;
                }
            return false;
        }, 10000);
        assertNotNull(found[0]);
        return found[0];
    }

    /**
     * Opens the service dialog of this type that the service asked for, and returns its dialog.
     */
    private android.app.AlertDialog serviceDialog(int type) {
        // Matches on the component class and on the Type extra, which counts as -1 when it is
        // absent.
        Intent intent = started(i -> i.getComponent() != null
                && ServiceDialogActivity.class.getName().equals(i.getComponent().getClassName())
                && i.getIntExtra("Type", -1) == type);
        // The activity is built by hand because Robolectric only records started activities and
        // does not launch them.
        ServiceDialogActivity a = Robolectric.buildActivity(ServiceDialogActivity.class, intent).setup().get();
        assertTrue(AppLauncher.pump(() -> a.dialog != null && a.dialog.isShowing(), 5000));
        dialogActivity = a;
        return a.dialog;
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event with both down time and event time set to now and a meta state of
        // 0.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    private static PackageInfo viber() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.viber.voip";
        return info;
    }
}
