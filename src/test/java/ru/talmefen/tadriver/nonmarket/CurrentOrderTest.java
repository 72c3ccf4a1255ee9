package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import standin.AppLauncher;
import standin.DispatchServer;

/**
 * The current order against the dispatch stand-in: the screen by status, the taximeter fed by GPS
 * fixes, cancel and call, sharing the clients' app, the reminders, the curb order, the receipt, the
 * mini taximeter and the offline queue. The app's package is instrumented so that its wall clock
 * follows the main looper's: idle(s) lets the app's time run on, and so do each frame (15 ms) and
 * each step of the pump (50 ms, as many as the machine's load takes). Checks of a count of time
 * therefore compare with the app's own clock where the app read it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ru.talmefen.tadriver.nonmarket")
public class CurrentOrderTest {
    // Pickup of the stand-in's orders 601–605 (data.json), in the city; Vnukovo is special zone 7.
    private static final double PICKUP_LAT = 55.7558, PICKUP_LON = 37.6173;

    private final List<DataSource> played = Collections.synchronizedList(new ArrayList<>());
    private DispatchServer server;
    private MainMaterialActivity activity;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(10, 0);
        });
        server = new DispatchServer(0).start();
    }

    @After
    public void tearDown() throws Exception {
        AppLauncher.close();
        server.stop();
    }

    private void logIn() throws Exception {
        activity = (MainMaterialActivity) AppLauncher.launch();
        AppLauncher.acceptAgreement();
        AppLauncher.logIn(activity, "127.0.0.1:" + server.getPort(), "driver1", "secret1");
    }

    /** Logs in as driver1 with the stand-in's order taken by him, and opens it from the list. */
    private void openTakenOrder(long id) throws Exception {
        server.orders.give(id, 101, 10);
        logIn();
        assertTrue(AppLauncher.pump(() -> service() != null && service().isConnected() && service().getOrderById(id, -1, -1) != null, 20000));
        at(PICKUP_LAT, PICKUP_LON, 0);
        activity.mainFragment.showCurrentOrder(id);
        waitFor(() -> fragment() != null && fragment().isResumed());
    }

    private TalmefenService service() {
        return activity.talmefenService;
    }

    private CurrentOrder_Fragment fragment() {
        for (Fragment f : activity.mainFragment.getChildFragmentManager().getFragments())
            if (f instanceof CurrentOrder_Fragment)
                return (CurrentOrder_Fragment) f;
        return null;
    }

    private boolean shown(int id) {
        View v = activity.findViewById(id);
        return v != null && v.isShown();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    /** Answers the latest dialog with its button. */
    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle(0);
    }

    private String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Lets the app's clock run on by seconds. */
    private void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs the app until done (at most 5 s), failing with the lines the app sent and got. */
    private void waitFor(BooleanSupplier done) {
        assertTrue(service() != null ? service().command_log.toString() : "", AppLauncher.pump(done, 5000));
    }

    /** A GPS fix at the position, moving at km/h. */
    private void at(double lat, double lon, float kmh) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setSpeed(kmh / 3.6f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle(1);
    }

    /** The next activity the app starts, waiting for it. */
    private Intent started() {
        Intent[] next = new Intent[1];
        AppLauncher.pump(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 5000);
        return next[0];
    }

    /** The lines waiting in the app's queue for their acks. */
    private List<String> queue() {
        List<String> lines = new ArrayList<>();
        for (DBAdapter.SavedCommand c : new DBAdapter(activity).get_commands())
            if (!c.command.equals("heartbeat"))
                lines.add(c.commandWithParams);
        return lines;
    }

    private static DataSource clip(int raw) {
        return DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + raw);
    }

    /** Arrives (confirming) and boards (confirming) the open order, waiting for both acks. */
    private void arriveAndBoard(long id) {
        click(R.id.arrived_at_the_boardingBtn);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> queue().isEmpty() && server.rides.ride(id).status == 2 && shown(R.id.boardingBtn));
        click(R.id.boardingBtn);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> queue().isEmpty() && server.rides.ride(id).status == 3 && shown(R.id.arrivedBtn));
    }

    /** Whether the screen's total is the order's total at the app's time. */
    private boolean totalShown(Order order) {
        return AppLauncher.text(activity, R.id.tvTotalSum).equals(order.calculateTotal(service().getTimestampWithTimeCorrection(),
                service().getSpecialZones()).total + " " + activity.getString(R.string.rub2));
    }

    private void finish() {
        click(R.id.arrivedBtn);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void statusesSendTheirLinesQueuedUntilAcked() throws Exception {
        openTakenOrder(601);
        // the 10 boarding minutes counted down from the take, on the app's clock
        Order order = service().getCurrentOrder();
        waitFor(() -> AppLauncher.text(activity, R.id.timer1Text).equals(
                Order.timeToStr(order.driver_receive_time + 10 * 60 - service().getTimestampWithTimeCorrection())));

        // unit 1 denies arriving farther than 300 m from the pickup
        at(PICKUP_LAT + 0.01, PICKUP_LON, 0);
        click(R.id.arrived_at_the_boardingBtn);
        answer(DialogInterface.BUTTON_POSITIVE);
        float[] distance = new float[1];
        Location.distanceBetween(PICKUP_LAT + 0.01, PICKUP_LON, PICKUP_LAT, PICKUP_LON, distance);
        assertEquals(activity.getString(R.string.arriving_deny_msg, 300, (int) distance[0] - 300), dialogMessage());
        assertTrue(queue().isEmpty());

        at(PICKUP_LAT, PICKUP_LON, 0);
        arriveAndBoard(601);
        // the wait counts whole seconds of the app's clock, which the clicks' frames move on too
        long start = service().getTimestampWithTimeCorrection();
        click(R.id.waitBtn);
        assertTrue(shown(R.id.continueBtn));
        idle(30);
        long stop = service().getTimestampWithTimeCorrection();
        click(R.id.continueBtn);
        waitFor(() -> queue().isEmpty() && server.rides.ride(601).waited == stop - start && shown(R.id.waitBtn));

        // unit 1's minimum trip is 60 s
        finish();
        assertEquals(activity.getString(R.string.finish_deny_msg), dialogMessage());
        // the refused finish leaves the fare on screen counting as the ride goes on
        answer(DialogInterface.BUTTON_NEGATIVE);
        at(PICKUP_LAT + 0.018, PICKUP_LON, 40);
        waitFor(() -> totalShown(service().getCurrentOrder()));
        idle(31);
        finish();
        waitFor(() -> queue().isEmpty() && server.rides.ride(601).status == 4 && shown(R.id.tvBackTimer));
        // back to the list, which stops the back timer (its thread would outlive the test)
        activity.onBackPressed();
        waitFor(() -> fragment() == null);
    }

    @Test
    public void taximeterFollowsTheRideAndTheFinalSumIsSpoken() throws Exception {
        openTakenOrder(602);
        arriveAndBoard(602);
        // north through the city, out beyond its border, then west into the Vnukovo zone
        double lat = PICKUP_LAT;
        for (int i = 0; i < 5; i++)
            at(lat += 0.009, PICKUP_LON, 40);
        at(55.92, PICKUP_LON, 60);
        at(55.60, 37.26, 60);
        at(55.59, 37.26, 60);
        Order order = service().getCurrentOrder();
        assertTrue(order.getDistanceInZone(Order.CITY_ZONE).distance > 4.9f);
        assertTrue(order.getDistanceInZone(Order.SUBURB_ZONE).distance > 0);
        assertEquals(1, order.getDistanceInZone(7).entrance_count);
        assertTrue(order.getDistanceInZone(7).distance > 1.1f);
        waitFor(() -> totalShown(order));
        assertTrue(((android.view.ViewGroup) activity.findViewById(R.id.rvTaximeter)).getChildCount() > 4);

        // tariff 2 waits on its own below 5 km/h for 30 s, and drives on above it for 30 s
        at(55.59, 37.26, 0);
        idle(30);
        at(55.59, 37.26, 0);
        waitFor(() -> shown(R.id.continueBtn) && queue().isEmpty());
        at(55.59, 37.27, 40);
        idle(30);
        at(55.58, 37.27, 40);
        waitFor(() -> shown(R.id.waitBtn) && queue().isEmpty() && server.rides.ride(602).waited >= 30);
        // so the wait button only tells of it
        click(R.id.waitBtn);
        assertEquals(activity.getString(R.string.waiting_disabled_message, 5f, 30), dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);

        order.unit.secs_close_order_dialog = 2;
        finish();
        waitFor(() -> server.rides.ride(602).status == 4);
        TDecimal total = TDecimal.fromString(String.valueOf(server.rides.ride(602).total));
        ArrayList<DataSource> clips = new ArrayList<>();
        clips.add(clip(R.raw.thank_you_for_a_trip));
        clips.add(clip(R.raw.total_sum));
        for (int raw : new SaySum().num2str(TDecimal.roundPrice(total, 2).toFloat(), "RUR"))
            clips.add(clip(raw));
        waitFor(() -> played.size() >= clips.size());
        assertEquals(clips, played.subList(0, clips.size()));
        // the back timer of the unit's seconds returns to the orders list
        waitFor(() -> fragment() == null);
    }

    @Test
    public void cancelShowsTheFineAndTheAckReturnsToTheList() throws Exception {
        openTakenOrder(603);
        click(R.id.cancelBtn);
        ListView reasons = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, reasons.getCount());
        shadowOf(reasons).performItemClick(0);
        idle(0);
        assertTrue(dialogMessage().endsWith(activity.getString(R.string.fine_str) + " 50 " + activity.getString(R.string.rub)));
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> fragment() == null && queue().isEmpty());
        assertEquals(5, server.rides.ride(603).status);
        assertEquals(1200.5f, service().getBalance(), 0.001f);
        assertNull(service().getOrderById(603, -1, -1));
    }

    @Test
    public void callingTheClientDialsOrAsksTheServerAsTheUnitSays() throws Exception {
        openTakenOrder(603);
        click(R.id.callBtn);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + service().getOrderById(603, -1, -1).call_from_phone, dial.getDataString());

        service().getUnits().get(0).driver2client_callback = 1;
        click(R.id.callBtn);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> server.rides.ride(603) != null && server.rides.ride(603).clientCalls == 1);
    }

    @Test
    public void theClientsAppIsSharedWithLinkQrWhatsAppAndSms() throws Exception {
        openTakenOrder(604);
        arriveAndBoard(604);
        Order order = service().getCurrentOrder();
        // the automatic share after the order's minutes, then the button
        idle((long) (order.clientsapp_auto_share_minutes * 60) + 1);
        assertEquals(31, started().getIntExtra("Type", 0));
        click(R.id.ibShareApp);
        Intent share = started();
        assertEquals(order.clientsapp_share_link, share.getStringExtra("clientsapp_share_link"));

        ServiceDialogActivity dialogActivity = Robolectric.buildActivity(ServiceDialogActivity.class, share).setup().get();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialogMessage().contains(order.clientsapp_share_link));
        assertNotNull(((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.clientsapp_share_qrcode)).getDrawable()).getBitmap());
        dialog.findViewById(R.id.ic_whatsapp).performClick();
        assertTrue(shadowOf(dialogActivity).getNextStartedActivity().getDataString().startsWith("whatsapp://send?phone=" + order.call_from_phone));

        dialogActivity = Robolectric.buildActivity(ServiceDialogActivity.class, share).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.ic_sms).performClick();
        Intent sms = shadowOf(dialogActivity).getNextStartedActivity();
        assertEquals("smsto:" + order.call_from_phone, sms.getDataString());
        assertEquals(order.clientsapp_share_text + "\n" + order.clientsapp_share_link, sms.getStringExtra("sms_body"));
    }

    @Test
    public void theNextOrderIsRemindedAfterAFinishAndAChangedOrderAnnounced() throws Exception {
        server.orders.give(605, 101, 20);
        openTakenOrder(601);
        arriveAndBoard(601);
        idle(61);
        finish();
        waitFor(() -> shown(R.id.tvBackTimer));
        activity.onBackPressed();
        waitFor(() -> played.contains(clip(R.raw.remind_next_order)));

        JsonObject changed = server.orders.get(605).deepCopy();
        changed.getAsJsonArray("addresses").get(0).getAsJsonObject().addProperty("address", "Новый адрес, 1");
        changed.addProperty("status", 1);
        changed.addProperty("play_sound", 1);
        assertTrue(server.push("driver1", "order " + java.net.URLEncoder.encode(changed.toString(), "UTF-8")));
        waitFor(() -> played.contains(clip(R.raw.remind_order_changed)));
        assertEquals("Новый адрес, 1", service().getOrderById(605, -1, -1).addresses.get(0).getAddress());
    }

    @Test
    public void aCurbOrderStoresBusyGetsItsIdRunsItsTaximeterAndFinishes() throws Exception {
        logIn();
        assertTrue(AppLauncher.pump(() -> service() != null && service().isConnected() && service().getBordurUnits().size() == 2, 20000));
        at(PICKUP_LAT, PICKUP_LON, 0);
        // the unit accounts for its curb orders
        service().getBordurUnits().get(0).bordur_accounting = true;
        shadowOf((ListView) activity.findViewById(R.id.lvMainMenu)).performItemClick(0);
        idle(0);
        // two curb units: the unit list, then the tariff of the chosen one
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.unitsListView)).performItemClick(0);
        idle(0);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> fragment() != null && fragment().isResumed());
        // sent, stored, and removed by its ack
        waitFor(() -> service().command_log.toString().contains("] busy 1 1 0 ") && queue().isEmpty());
        // with its driver_order_id, which the server answers with the order's id
        Order order = service().getCurrentOrder();
        assertTrue(service().command_log.toString().matches("(?s).*\\] busy 1 1 0 \\d+ " + order.driver_order_id + "\\s.*"));
        waitFor(() -> order.id > 0);
        assertEquals(3, order.status);
        at(PICKUP_LAT + 0.009, PICKUP_LON, 40);
        at(PICKUP_LAT + 0.018, PICKUP_LON, 40);
        assertTrue(order.getDistanceInZone(Order.CITY_ZONE).distance > 1.9f);
        waitFor(() -> shown(R.id.tvTotalSum));

        idle(60);
        finish();
        waitFor(() -> server.rides.ride(order.id).status == 4 && ShadowDialog.getLatestDialog().findViewById(R.id.ivQRCode) != null);
        activity.onBackPressed();
        waitFor(() -> fragment() == null);
    }

    @Test
    public void theReceiptFollowsTheFinish() throws Exception {
        openTakenOrder(601);
        arriveAndBoard(601);
        idle(61);
        finish();
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.ivQRCode) != null);
        android.app.Dialog receipt = ShadowDialog.getLatestDialog();
        assertEquals(String.format(java.util.Locale.getDefault(), "=%.2f", server.rides.ride(601).total),
                ((TextView) receipt.findViewById(R.id.tvTotalSum)).getText().toString());
        assertNotNull(((ImageView) receipt.findViewById(R.id.ivQRCode)).getDrawable());
        activity.onBackPressed();
    }

    /** The window the service puts over other apps, or null. */
    private TextView miniTaximeter() {
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews())
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                return (TextView) v;
        return null;
    }

    @Test
    public void theMiniTaximeterShowsWhileTheScreenIsPaused() throws Exception {
        openTakenOrder(601);
        arriveAndBoard(601);
        TalmefenService service = service();
        // the screen pauses (the activity lets the service go) and resumes, as the platform does it
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performPause");
        idle(0);
        TextView mini = miniTaximeter();
        // the app's clock when the fix sets the sum: the fix's idle second may start a new minute
        long[] setAt = new long[1];
        mini.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                setAt[0] = service.getTimestampWithTimeCorrection();
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            public void afterTextChanged(Editable s) {
            }
        });
        at(PICKUP_LAT + 0.009, PICKUP_LON, 40);
        assertEquals(service.getCurrentOrder().calculateTotal(setAt[0], service.getSpecialZones()).total
                + " " + activity.getString(R.string.rub2), mini.getText().toString());

        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "test"));
        waitFor(() -> miniTaximeter() == null);
    }

    @Test
    public void linesMadeOfflineGoOutAfterTheReconnect() throws Exception {
        openTakenOrder(601);
        server.setLinkDown(true);
        assertTrue(AppLauncher.pump(() -> !service().isConnected(), 15000));
        click(R.id.arrived_at_the_boardingBtn);
        answer(DialogInterface.BUTTON_POSITIVE);
        click(R.id.boardingBtn);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, queue().size());
        assertNull(server.rides.ride(601));

        server.setLinkDown(false);
        assertTrue(AppLauncher.pump(() -> service().isConnected() && queue().isEmpty(), 20000));
        assertEquals(3, server.rides.ride(601).status);
    }
}
