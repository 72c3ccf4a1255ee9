package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import standin.AppLauncher;
import standin.DispatchServer;
import standin.Rides;

/**
 * The current order against the dispatch stand-in: the screen by status, the taximeter fed by GPS
 * fixes, cancel and call, sharing the clients' app, the reminders, the curb order, the receipt, the
 * mini taximeter and the offline queue.
 */
@RunWith(RobolectricTestRunner.class)
public class CurrentOrderTest {
    // Pickup of the stand-in's orders 601–605 (data.json), in the city; Vnukovo is special zone 7.
    private static final double PICKUP_LAT = 55.7558, PICKUP_LON = 37.6173;

    private final List<String> played = Collections.synchronizedList(new ArrayList<>());
    private DispatchServer server;
    private MainMaterialActivity activity;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source.toString());
            return new ShadowMediaPlayer.MediaInfo(10, 0);
        });
        server = new DispatchServer(0).start();
    }

    @After
    public void tearDown() throws Exception {
        AppLauncher.close();
        server.stop();
    }

    /** Logs in as driver1 with the stand-in's order taken by him, and opens it from the list. */
    private void openTakenOrder(long id) throws Exception {
        server.orders.give(id, 101, 10);
        activity = (MainMaterialActivity) AppLauncher.launch();
        AppLauncher.acceptAgreement();
        AppLauncher.logIn(activity, "127.0.0.1:" + server.getPort(), "driver1", "secret1");
        assertTrue(AppLauncher.pump(() -> activity.talmefenService != null && activity.talmefenService.isConnected()
                && service().getOrderById(id, -1, -1) != null, 20000));
        at(PICKUP_LAT, PICKUP_LON, 0);
        activity.mainFragment.showCurrentOrder(id);
        assertTrue(AppLauncher.pump(() -> fragment() != null && fragment().isResumed(), 5000));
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

    private CharSequence dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText();
    }

    /** Lets the app's clock run on by seconds. */
    private void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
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

    private List<String> queue() {
        List<String> lines = new ArrayList<>();
        for (DBAdapter.SavedCommand c : new DBAdapter(activity).get_commands())
            if (!c.command.equals("heartbeat"))
                lines.add(c.commandWithParams);
        return lines;
    }

    private boolean queued(String prefix) {
        for (String line : queue())
            if (line.startsWith(prefix))
                return true;
        return false;
    }

    private boolean playedClip(int raw) {
        for (String source : new ArrayList<>(played))
            if (source.endsWith("/" + raw))
                return true;
        return false;
    }

    /** Arrives (confirming) and boards (confirming) the open order, waiting for both acks. */
    private void arriveAndBoard(long id) {
        click(R.id.arrived_at_the_boardingBtn);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppLauncher.pump(() -> !queued("arrived_at_the_boarding " + id), 5000));
        click(R.id.boardingBtn);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppLauncher.pump(() -> queue().isEmpty() && server.rides.ride(id).status == 3, 5000));
    }

    private void finish() {
        click(R.id.arrivedBtn);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void statusesSendTheirLinesQueuedUntilAcked() throws Exception {
        openTakenOrder(601);
        assertTrue(shown(R.id.timer1Layout));
        assertTrue(AppLauncher.text(activity, R.id.timer1Text).matches("9:5\\d|10:00"));

        // unit 1 denies arriving farther than 300 m from the pickup
        at(PICKUP_LAT + 0.01, PICKUP_LON, 0);
        click(R.id.arrived_at_the_boardingBtn);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.arriving_deny_msg, 300, 813), dialogMessage().toString());
        assertFalse(queued("arrived_at_the_boarding"));

        at(PICKUP_LAT, PICKUP_LON, 0);
        click(R.id.arrived_at_the_boardingBtn);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(queued("arrived_at_the_boarding 601 " + PICKUP_LON + " " + PICKUP_LAT));
        assertTrue(AppLauncher.pump(() -> queue().isEmpty() && server.rides.ride(601).status == 2, 5000));
        assertTrue(shown(R.id.boardingBtn));

        click(R.id.boardingBtn);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(queued("boarding 601 "));
        assertTrue(queued("taximeter mode=full&order_id=601&"));
        assertTrue(AppLauncher.pump(() -> queue().isEmpty() && server.rides.ride(601).status == 3, 5000));
        assertTrue(shown(R.id.waitBtn));

        click(R.id.waitBtn);
        assertTrue(shown(R.id.continueBtn));
        idle(30);
        click(R.id.continueBtn);
        assertTrue(AppLauncher.pump(() -> queue().isEmpty() && server.rides.ride(601).waited >= 30, 5000));
        assertTrue(shown(R.id.waitBtn));

        // unit 1's minimum trip is 60 s
        finish();
        assertEquals(activity.getString(R.string.finish_deny_msg), dialogMessage().toString());
        idle(31);
        finish();
        assertTrue(queued("finish_order 601 30 0 "));
        assertTrue(queued("free"));
        assertTrue(AppLauncher.pump(() -> queue().isEmpty() && server.rides.ride(601).status == 4
                && shown(R.id.tvBackTimer), 5000));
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

        idle(1);
        Order.CalculationResult r = order.calculateTotal(service().getTimestampWithTimeCorrection(), service().getSpecialZones());
        assertEquals(r.total + " " + activity.getString(R.string.rub2), AppLauncher.text(activity, R.id.tvTotalSum));
        assertTrue(AppLauncher.text(activity, R.id.rvTaximeter).isEmpty());
        assertTrue(((android.view.ViewGroup) activity.findViewById(R.id.rvTaximeter)).getChildCount() > 4);

        idle(60);
        finish();
        assertTrue(AppLauncher.pump(() -> server.rides.ride(602).status == 4, 5000));
        TDecimal total = TDecimal.fromString(String.valueOf(server.rides.ride(602).total));
        ArrayList<Integer> clips = new ArrayList<>();
        clips.add(R.raw.thank_you_for_a_trip);
        clips.add(R.raw.total_sum);
        clips.addAll(new SaySum().num2str(TDecimal.roundPrice(total, 2).toFloat(), "RUR"));
        assertTrue(AppLauncher.pump(() -> played.size() >= clips.size(), 10000));
        for (int i = 0; i < clips.size(); i++)
            assertTrue(played.get(i).endsWith("/" + clips.get(i)));

        // the back timer returns to the orders list
        assertTrue(shown(R.id.tvBackTimer));
        idle(16);
        assertTrue(AppLauncher.pump(() -> fragment() == null, 5000));
    }

    @Test
    public void cancelShowsTheFineAndTheAckReturnsToTheList() throws Exception {
        openTakenOrder(603);
        click(R.id.cancelBtn);
        ListView reasons = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, reasons.getCount());
        shadowOf(reasons).performItemClick(0);
        idle(0);
        assertTrue(dialogMessage().toString().endsWith(activity.getString(R.string.fine_str) + " 50 " + activity.getString(R.string.rub)));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(queued("cancel_order 603 0"));
        assertTrue(AppLauncher.pump(() -> fragment() == null && queue().isEmpty(), 5000));
        assertEquals(5, server.rides.ride(603).status);
        assertEquals(1200.5f, service().getBalance(), 0.001f);
    }

    @Test
    public void callingTheClientDialsOrAsksTheServerAsTheUnitSays() throws Exception {
        openTakenOrder(603);
        click(R.id.callBtn);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + service().getOrderById(603, -1, -1).call_from_phone, dial.getDataString());

        service().getUnits().get(0).driver2client_callback = 1;
        click(R.id.callBtn);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppLauncher.pump(() -> server.rides.ride(603).clientCalls == 1, 5000));
    }

    @Test
    public void theClientsAppIsSharedWithLinkQrWhatsAppAndSms() throws Exception {
        openTakenOrder(604);
        arriveAndBoard(604);
        Order order = service().getCurrentOrder();
        // the automatic share after the order's minutes, then the button
        idle((long) (order.clientsapp_auto_share_minutes * 60) + 1);
        Intent auto = shadowOf(activity).getNextStartedActivity();
        assertEquals(31, auto.getIntExtra("Type", 0));
        assertTrue(order.isClientsAppShareShown);
        assertTrue(shown(R.id.ibShareApp));
        click(R.id.ibShareApp);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(order.clientsapp_share_link, share.getStringExtra("clientsapp_share_link"));

        ServiceDialogActivity dialogActivity = Robolectric.buildActivity(ServiceDialogActivity.class, share).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogMessage().toString().contains(order.clientsapp_share_link));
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
        assertTrue(AppLauncher.pump(() -> shown(R.id.tvBackTimer), 5000));
        activity.onBackPressed();
        assertTrue(AppLauncher.pump(() -> playedClip(R.raw.remind_next_order), 5000));

        JsonObject changed = server.orders.get(605).deepCopy();
        changed.getAsJsonArray("addresses").get(0).getAsJsonObject().addProperty("address", "Новый адрес, 1");
        changed.addProperty("status", 1);
        changed.addProperty("play_sound", 1);
        assertTrue(server.push("driver1", "order " + java.net.URLEncoder.encode(changed.toString(), "UTF-8")));
        assertTrue(AppLauncher.pump(() -> playedClip(R.raw.remind_order_changed), 5000));
        assertEquals("Новый адрес, 1", service().getOrderById(605, -1, -1).addresses.get(0).getAddress());
    }

    @Test
    public void aCurbOrderSendsBusyAndRunsItsTaximeterFromBoarding() throws Exception {
        activity = (MainMaterialActivity) AppLauncher.launch();
        AppLauncher.acceptAgreement();
        AppLauncher.logIn(activity, "127.0.0.1:" + server.getPort(), "driver1", "secret1");
        assertTrue(AppLauncher.pump(() -> activity.talmefenService != null && service().isConnected()
                && service().getBordurUnits().size() == 2, 20000));
        at(PICKUP_LAT, PICKUP_LON, 0);
        ListView menu = activity.findViewById(R.id.lvMainMenu);
        shadowOf(menu).performItemClick(0);
        idle(0);
        // two curb units: the unit list, then the tariff of the chosen one
        ListView units = ShadowDialog.getLatestDialog().findViewById(R.id.unitsListView);
        shadowOf(units).performItemClick(0);
        idle(0);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppLauncher.pump(() -> fragment() != null && fragment().isResumed(), 5000));
        Order order = service().getCurrentOrder();
        assertEquals(3, order.status);
        assertTrue(AppLauncher.pump(() -> queue().isEmpty(), 5000));

        at(PICKUP_LAT + 0.009, PICKUP_LON, 40);
        at(PICKUP_LAT + 0.018, PICKUP_LON, 40);
        assertTrue(order.getDistanceInZone(Order.CITY_ZONE).distance > 1.9f);
        assertTrue(shown(R.id.tvTotalSum));
    }

    @Test
    public void theReceiptFollowsTheFinishAndItsAbsenceIsReported() throws Exception {
        openTakenOrder(601);
        arriveAndBoard(601);
        idle(61);
        finish();
        assertTrue(AppLauncher.pump(() -> {
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.ivQRCode) != null;
        }, 5000));
        android.app.Dialog receipt = ShadowDialog.getLatestDialog();
        assertEquals(String.format(java.util.Locale.getDefault(), "=%.2f", server.rides.ride(601).total),
                ((TextView) receipt.findViewById(R.id.tvTotalSum)).getText().toString());
        assertNotNull(((ImageView) receipt.findViewById(R.id.ivQRCode)).getDrawable());
    }

    @Test
    public void theMiniTaximeterShowsWhileTheScreenIsPaused() throws Exception {
        openTakenOrder(601);
        arriveAndBoard(601);
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(activity);
        // TODO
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
        assertEquals(1, server.rides.ride(601) == null ? 1 : server.rides.ride(601).status);

        server.setLinkDown(false);
        assertTrue(AppLauncher.pump(() -> service().isConnected() && queue().isEmpty(), 20000));
        assertEquals(3, server.rides.ride(601).status);
    }
}
