/*
 * Drives the orders screens from the app's start against a local DispatchServer. Each test starts
 * with driver1 logged in, a fixed GPS position, and the first two orders' rows shown. From there
 * the tests click through the list, the status cards, the time dialog, the new-order window and
 * the voice-record player. They push more orders from the server and check what the service, the
 * server's reservations, the saved preferences and the media players report. Robolectric only
 * records started activities, so the new-order window is built by hand from the recorded Intent.
 * Every step waits through pump or click so that the service's threads can answer first.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.AppLauncher;
import standin.DispatchServer;

/**
 * The orders from the app's start, logged in as driver1 against the dispatch stand-in, with the
 * driver standing at Тверская ул., 1: the stand-in offers orders 501 (unit 1, near, with a quick-take
 * button), 502 (unit 2, far, rush increase) and 503 (deferred) at login, and holds 504 (near), 505
 * (reserved by driver 102, 2500) and 506 (1.8 km, voice record) until a test pushes them.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** What the media players were given to play; the speech record lasts as its WAV data says. */
    private final List<DataSource> played = new ArrayList<>();
    private DispatchServer server;
    private MainMaterialActivity activity;
    /**
     * The service of the launched activity, taken once login has finished.
     */
    private TalmefenService service;

    @Before
    public void setUp() throws Exception {
        // The voice record is downloaded into the cache as speech.wav; this DataSource is what a
        // player of that file is given.
        DataSource speech = DataSource.toDataSource(app, Uri.parse(app.getCacheDir() + "/speech.wav"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // The WAV data follows a 44-byte header. At 8 kHz and 16-bit mono, 16 bytes make one
            // millisecond, so a 3-second record of 48044 bytes lasts 48000 / 16 = 3000 ms. Every
            // other source lasts 300 ms.
            long wavBytes = new File(app.getCacheDir(), "speech.wav").length() - 44;
            return new ShadowMediaPlayer.MediaInfo(source.equals(speech) ? (int) (wavBytes / 16) : 300, 0);
        });
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        server = new DispatchServer(0).start();
        activity = (MainMaterialActivity) AppLauncher.launch();
        AppLauncher.acceptAgreement();
        ((CheckBox) activity.findViewById(R.id.savePassword)).setChecked(true);
        AppLauncher.logIn(activity, "127.0.0.1:" + server.getPort(), "driver1", "secret1");
        // Three orders (501, 502 and 503) arrive at login.
        assertTrue(pump(() -> activity.talmefenService != null && activity.talmefenService.getCurrentOrders().size() == 3));
        service = activity.talmefenService;
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.7585);
        here.setLongitude(37.6140);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        // A single accurate fix places the driver, so the distances to the orders can be worked
        // out.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // Both rows of the new orders have to be bound. The loop that follows then discards every
        // activity started so far, so later checks only see new starts.
        assertTrue(pump(() -> row(501) != null && row(502) != null));
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }

    @After
    public void tearDown() throws Exception {
        AppLauncher.close();
        server.stop();
    }

    private static boolean pump(BooleanSupplier done) {
        return AppLauncher.pump(done, 20000);
    }

    private static void click(View v) {
        v.performClick();
        // Runs the looper for 400 ms after the click, so the work it posts gets done.
        AppLauncher.pump(() -> false, 400);
    }

    private Order order(long id) {
        // Looks the order up in the service, with 0 for the other two arguments; it returns null
        // until the order has arrived.
        return service.getOrderById(id, 0, 0);
    }

    /**
     * Reads the ids from the adapter in its current order, whether or not their rows are bound.
     */
    private ArrayList<Long> shownIds() {
        RecyclerView list = activity.findViewById(R.id.ordersList);
        ArrayList<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            ids.add(list.getAdapter().getItemId(i));
        return ids;
    }

    private View row(long id) {
        RecyclerView list = activity.findViewById(R.id.ordersList);
        RecyclerView.ViewHolder holder = list == null || !list.isShown() ? null : list.findViewHolderForItemId(id);
        return holder != null ? holder.itemView : null;
    }

    /**
     * Returns an empty string for a view that is invisible or gone, so hidden fields compare as
     * empty.
     */
    private static String text(View parent, int id) {
        View v = parent.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
    }

    /**
     * The count shown on a filter button is a private field of its CountDrawable icon, so it is
     * read by reflection.
     */
    private static String badge(View button) throws Exception {
        Field text = CountDrawable.class.getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(((MaterialButton) button).getIcon());
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Flattens the table row by row, left to right; every child of every row is taken to be a
     * Button.
     */
    private static ArrayList<Button> timeButtons(ViewGroup table) {
        ArrayList<Button> buttons = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow r = (TableRow) table.getChildAt(i);
            for (int j = 0; j < r.getChildCount(); j++)
                buttons.add((Button) r.getChildAt(j));
        }
        return buttons;
    }

    private Fragment timeDialogFragment() {
        // The dialog fragment is looked up by its tag in the main fragment's child manager; it is
        // null once the dialog is closed.
        return activity.mainFragment.getChildFragmentManager().findFragmentByTag("TimeToArriveDialog");
    }

    private String price(String amount) {
        // Formats an amount the way the price fields show it, with the currency string from
        // resources.
        return amount + " " + activity.getString(R.string.rub2);
    }

    /** The new-order window the service opens, created as the system would. */
    private ActivityController<NewOrderNotificationActivity> newOrderWindow() {
        Intent[] started = new Intent[1];
        // Reads through every recorded start and keeps the last one for
        // NewOrderNotificationActivity, polling until there is one.
        assertTrue(pump(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
                if (i.getComponent().getClassName().equals(NewOrderNotificationActivity.class.getName()))
                    started[0] = i;
            return started[0] != null;
        }));
        ActivityController<NewOrderNotificationActivity> window = Robolectric.buildActivity(NewOrderNotificationActivity.class, started[0]).setup();
        // Gives the window 500 ms to bind the service before it is used.
        AppLauncher.pump(() -> false, 500);
        return window;
    }

    private DataSource raw(int id) {
        // An android.resource URI for a raw sound, in the form a player of that resource is given.
        return DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + id));
    }

    @Test
    public void offeredOrdersShowSortedWithTheirFieldsCountsAndViewModes() throws Exception {
        // Among new orders the rush increase comes before the distance.
        assertEquals(List.of(502L, 501L), shownIds());
        View near = row(501);
        assertEquals(price("350"), text(near, R.id.fixPriceStr));
        float distance = order(501).distance_to_get;
        // The driver stands within 50 to 150 m of order 501's pickup.
        assertTrue(distance > 50 && distance < 150);
        // The distance is shown in kilometres, formatted by the order_distance_approx string.
        assertEquals(activity.getString(R.string.order_distance_approx, distance / 1000f), text(near, R.id.tvDistance));
        assertEquals("Второй подъезд", text(near, R.id.commentStr));
        assertEquals("Эконом, Детское кресло", text(near, R.id.optionsTextRow));
        assertTrue(((TextView) ((ViewGroup) near.findViewById(R.id.llAddresses)).getChildAt(0).findViewById(R.id.tvAddress))
                .getText().toString().contains("Тверская ул., 1"));
        // Order 502's price is shown with a leading tilde.
        assertEquals("~" + price("1300"), text(row(502), R.id.fixPriceStr));
        // The badges read 2 new orders, 1 deferred order and none of the driver's own.
        assertEquals("2", badge(activity.findViewById(R.id.filterNew)));
        assertEquals("1", badge(activity.findViewById(R.id.filterDeferred)));
        assertEquals("0", badge(activity.findViewById(R.id.filterMine)));

        click(activity.findViewById(R.id.filterDeferred));
        // The DEFERRED filter leaves only 503; its row has to be bound before its fields are read.
        assertTrue(pump(() -> shownIds().equals(List.of(503L)) && row(503) != null));
        Order deferred = order(503);
        // The deferred time is formatted with the configuration's locale.
        assertEquals(CommonFunctions.getOrderTimeStr(deferred.order_time, 0, activity.getResources().getConfiguration().locale),
                text(row(503), R.id.tvDefferedTime));

        click(activity.findViewById(R.id.bViewMode));
        RecyclerView modes = activity.findViewById(R.id.viewModesList);
        // Waits until the view-mode chooser has bound its holders.
        assertTrue(pump(() -> modes.findViewHolderForAdapterPosition(1) != null));
        click(modes.findViewHolderForAdapterPosition(ViewMode.MAP.getRaw()).itemView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mvMain).getVisibility());
        // The MAP view mode shows mvMain and hides the list.
        assertEquals(View.GONE, activity.findViewById(R.id.ordersList).getVisibility());
        click(activity.findViewById(R.id.bViewMode));
        click(modes.findViewHolderForAdapterPosition(ViewMode.LIST.getRaw()).itemView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ordersList).getVisibility());
    }

    @Test
    public void statusCardsSendTheStatusAndTheAutotakeDialogSavesItsSettings() throws Exception {
        View rest = activity.findViewById(R.id.cvStatusRest);
        // The fab opens the status cards; the test waits until the rest card shows.
        click(activity.findViewById(R.id.fabBusyAndCurb));
        assertTrue(pump(rest::isShown));
        click(activity.findViewById(R.id.tvStatusRest));
        assertEquals(WorkingStatus.REST, service.getWorkingStatus());
        assertEquals(activity.getString(R.string.break_label), text(activity.getWindow().getDecorView(), R.id.tvStatusTitle));
        // At rest the stand-in adds a new order to the list without the new-order window.
        AppLauncher.pump(() -> false, 500);
        server.orders.push(504);
        assertTrue(pump(() -> order(504) != null));
        // No recorded start may be the new-order window.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            assertFalse(i.getComponent().getClassName().equals(NewOrderNotificationActivity.class.getName()));

        // Without the overlay permission, the robot card says so and tapping it leaves the status
        // at REST.
        ShadowSettings.setCanDrawOverlays(false);
        // The cards close by themselves after a status is chosen, so they are opened again.
        assertTrue(pump(() -> !rest.isShown()));
        click(activity.findViewById(R.id.fabBusyAndCurb));
        assertTrue(pump(rest::isShown));
        TextView robot = activity.findViewById(R.id.tvStatusRobot);
        assertTrue(robot.getText().toString().endsWith(activity.getString(R.string.no_permission)));
        click(robot);
        assertEquals(WorkingStatus.REST, service.getWorkingStatus());
        ShadowSettings.setCanDrawOverlays(true);
        click(robot);
        assertEquals(WorkingStatus.ROBOT, service.getWorkingStatus());
        // In ROBOT status the title shows the default radius of 500 m.
        assertEquals(activity.getString(R.string.status_robot_title, "500 м"), text(activity.getWindow().getDecorView(), R.id.tvStatusTitle));

        click(activity.findViewById(R.id.bConfigAutotake));
        AlertDialog settings = dialog();
        RecyclerView bonuses = settings.findViewById(R.id.rvAutotakeBonuses);
        assertTrue(pump(() -> bonuses.findViewHolderForAdapterPosition(0) != null));
        // The first bonus entry sets the radius to 2500 m; the seek bar shows the closest step at
        // or above that distance.
        click(bonuses.findViewHolderForAdapterPosition(0).itemView);
        assertEquals(DistanceMatcher.getClosestHigherDistance(2500), ((SeekBar) settings.findViewById(R.id.sbAutotakeRadius)).getProgress());
        ((SwitchCompat) settings.findViewById(R.id.swAutotakeMinPrice)).setChecked(true);
        ((TextView) settings.findViewById(R.id.tvAutotakeMinPriceValue)).setText("700");
        // Saving writes the radius and the minimum price to the preferences and passes them to the
        // service.
        click(settings.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(2500, activity.sPref.getInt("AutotakeDistance", 0));
        assertEquals(700f, activity.sPref.getFloat("AutotakeMinPriceValue", 0), 0);
        assertEquals(2500, service.getAutotakeParameters().getDistance());
        assertTrue(service.getAutotakeParameters().getHighPrice());
        // With the minimum price on, the title shows both the radius and the price.
        assertEquals(activity.getString(R.string.status_robot_title_with_expensive, "2,5 км", price("700")),
                text(activity.getWindow().getDecorView(), R.id.tvStatusTitle));
    }

    @Test
    public void aTapReservesTheTimeDialogTakesAndClosingUnreserves() throws Exception {
        click(row(501).findViewById(R.id.clParent));
        // The tap alone makes the server reserve order 501 for this driver.
        assertTrue(pump(() -> server.orders.reservedBy(501) == TalmefenService.driver_id));
        AlertDialog time = dialog();
        // The time dialog fills the window's height.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, time.getWindow().getAttributes().height);
        assertNotNull(timeDialogFragment());
        ArrayList<String> minutes = new ArrayList<>();
        for (Button b : timeButtons(time.findViewById(R.id.timeVariantsTable)))
            minutes.add(b.getText().toString());
        String min = activity.getString(R.string.min);
        // A new order offers four time choices: 5, 10, 15 and 20 minutes.
        assertEquals(List.of("5" + min, "10" + min, "15" + min, "20" + min), minutes);
        // under the map, in the dialog's window, scrolled to
        View table = time.findViewById(R.id.timeVariantsTable);
        Button five = timeButtons((ViewGroup) table).get(0);
        // Scrolls again on each poll until the first button is actually on screen.
        assertTrue(pump(() -> {
            time.findViewById(R.id.svMain).scrollTo(0, table.getBottom());
            return five.getGlobalVisibleRect(new android.graphics.Rect());
        }));
        // The neutral button closes the dialog, releases the reservation on the server and removes
        // the fragment.
        click(time.getButton(AlertDialog.BUTTON_NEUTRAL));
        assertTrue(pump(() -> server.orders.reservedBy(501) == 0));
        assertNull(timeDialogFragment());

        click(activity.findViewById(R.id.filterDeferred));
        assertTrue(pump(() -> row(503) != null));
        click(row(503).findViewById(R.id.clParent));
        AlertDialog deferred = dialog();
        // A deferred order's dialog has no time choices, and its positive button takes it
        // directly.
        assertEquals(View.GONE, deferred.findViewById(R.id.timeVariantsTable).getVisibility());
        click(deferred.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(pump(() -> order(503).status == CommonFunctions.STATUS_TAKEN));
        // Taking a deferred order does not make it the current order.
        assertNull(service.getCurrentOrder());

        click(activity.findViewById(R.id.filterNew));
        assertTrue(pump(() -> row(501) != null));
        click(row(501).findViewById(R.id.clParent));
        // The second choice is 10 minutes, and it opens a confirmation dialog.
        click(timeButtons(dialog().findViewById(R.id.timeVariantsTable)).get(1));
        AlertDialog confirm = dialog();
        assertTrue(confirm.isShowing());
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(pump(() -> service.getCurrentOrder() != null));
        assertEquals(501, service.getCurrentOrder().id);
        // The chosen minutes become boarding_time, and the server's reservation is cleared once
        // the take succeeds.
        assertEquals(10, service.getCurrentOrder().boarding_time);
        assertEquals(0, server.orders.reservedBy(501));
    }

    @Test
    public void confirmOrderRefusesATakePastTheUnitsLimits() throws Exception {
        // The quick-take button of 501 confirms through MainFragment.confirmOrder.
        click(row(501).findViewById(R.id.default_btn));
        // The quick-take button asks for confirmation; the positive button makes 501 the current
        // order.
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(pump(() -> service.getCurrentOrder() != null && service.getCurrentOrder().id == 501));
        // Returns from the current order's screen to the orders list.
        activity.mainFragment.showOrdersList();
        AppLauncher.pump(() -> false, 500);
        click(activity.findViewById(R.id.filterNew));
        assertTrue(pump(() -> row(502) != null));
        // 502's unit allows one current order: both its quick-take button and a tap are refused.
        click(row(502).findViewById(R.id.default_btn));
        AlertDialog refused = dialog();
        assertEquals(activity.getString(R.string.forbidden), ((TextView) refused.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(R.string.unfinished_order_str), ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        refused.dismiss();
        // A tap is refused too: the taken order counts though the New filter does not show it.
        click(row(502).findViewById(R.id.clParent));
        // The tap opens a new refusal dialog instead of the time dialog.
        assertTrue(dialog() != refused && dialog().isShowing());
        assertEquals(activity.getString(R.string.unfinished_order_str), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // After one second, 502 has still not been taken or reserved, so nothing was sent to the
        // server.
        AppLauncher.pump(() -> false, 1000);
        assertEquals(0, order(502).status);
        assertEquals(0, server.orders.reservedBy(502));
    }

    @Test
    public void confirmOrderCountsDeferredAndCurrentOrdersApartAndIgnoresUnknownOrders() throws Exception {
        TAUnit unit = order(501).unit;
        // Allows one current order and one deferred order per driver on 501's unit.
        unit.max_current_orders_per_driver = 1;
        unit.max_deferred_orders_per_driver = 1;
        // Marking 503 as taken uses up the single deferred slot.
        order(503).status = CommonFunctions.STATUS_TAKEN;
        Order deferred = new Order();
        deferred.id = 599;
        deferred.unit = unit;
        deferred.order_time = order(503).order_time;
        // Order 599 shares the unit and 503's order_time, so it is deferred; it is added to the
        // service's list without being taken.
        service.addCurrentOrder(deferred);

        // Refused, because the deferred limit is already reached by 503.
        activity.mainFragment.confirmOrder(deferred, 0, false);
        AlertDialog refused = dialog();
        assertEquals(activity.getString(R.string.forbidden), ((TextView) refused.findViewById(R.id.alertTitle)).getText().toString());
        refused.dismiss();
        // Allowed, because the only taken order, 503, is deferred, so the current limit is still
        // free.
        activity.mainFragment.confirmOrder(order(501), 10, false);
        AlertDialog confirm = dialog();
        assertEquals(activity.getString(R.string.take_order_quest), ((TextView) confirm.findViewById(R.id.alertTitle)).getText().toString());
        confirm.dismiss();
        Order unknown = new Order();
        unknown.id = 598;
        unknown.unit = unit;
        // Order 598 is not in the service's list, so no dialog opens and the latest dialog is
        // still the dismissed confirmation.
        activity.mainFragment.confirmOrder(unknown, 10, false);
        assertTrue(dialog() == confirm && !confirm.isShowing());
    }

    @Test
    public void theNewOrderWindowTakesCancelsToTheNextAndClosesAll() throws Exception {
        server.orders.push(504);
        ActivityController<NewOrderNotificationActivity> controller = newOrderWindow();
        NewOrderNotificationActivity window = controller.get();
        server.orders.push(505);
        assertTrue(pump(() -> order(505) != null));
        // Later starts reach the open window as new intents, the way a window that is already
        // running receives them.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            controller.newIntent(i);
        AppLauncher.pump(() -> false, 500);
        View card = window.findViewById(R.id.clNewOrderDialog);
        // The window now queues 504 and 505, and shows 504 first.
        assertEquals(window.getString(R.string.total_new_orders, 2), text(card, R.id.tvTotalNewOrders));
        assertEquals(price("250"), text(card, R.id.tvPrice));
        assertEquals("Позвонить за 5 минут", text(card, R.id.commentStr));
        int countdown = Integer.parseInt(text(card, R.id.tvTimer));
        // The take countdown is shown in seconds and starts at no more than 60.
        assertTrue(countdown > 40 && countdown <= 60);

        // Cancel shows the next queued order: 505, reserved by another driver.
        click(window.findViewById(R.id.bCancel));
        assertEquals(price("2500"), text(card, R.id.tvPrice));
        click(window.findViewById(R.id.bTakeOrder));
        // Taking an order reserved by another driver only shows the reserved toast.
        assertEquals(window.getString(R.string.reserved_str), ShadowToast.getTextOfLatestToast());
        click(window.findViewById(R.id.bClose));
        // Close finishes the window, including the orders still queued.
        assertTrue(window.isFinishing());

        // Take with minutes: the panel reserves, a minute button (unit 2's) takes.
        server.orders.push(506);
        window = newOrderWindow().get();
        // The first tap on take only reserves the order and shows the minute buttons.
        click(window.findViewById(R.id.bTakeOrder));
        assertTrue(pump(() -> server.orders.reservedBy(506) == TalmefenService.driver_id));
        ArrayList<Button> buttons = timeButtons(window.findViewById(R.id.tlTakeOrderButtons));
        // Order 506's unit offers 20 minutes as the second button.
        assertEquals("20" + window.getString(R.string.min), buttons.get(1).getText().toString());
        click(buttons.get(1));
        assertTrue(window.isFinishing());
        assertTrue(pump(() -> service.getCurrentOrder() != null));
        assertEquals(506, service.getCurrentOrder().id);
        // The chosen 20 minutes become the order's boarding_time.
        assertEquals(20, service.getCurrentOrder().boarding_time);
    }

    @Test
    public void theVoiceRecordIsDownloadedFromTheDispatchHostAndPlaysWithItsTimeLeft() throws Exception {
        server.orders.push(506);
        NewOrderNotificationActivity window = newOrderWindow().get();
        View listen = window.findViewById(R.id.ibListen);
        // The listen button only shows for an order that has a voice record.
        assertEquals(View.VISIBLE, listen.getVisibility());
        // The click downloads the record from the dispatch host into the cache as speech.wav and
        // plays it.
        click(listen);
        TextView timer = window.findViewById(R.id.tvRecordTimer);
        // It plays at once, the timer counting down the time left.
        assertTrue(pump(() -> timer.isShown() && timer.getText().toString().matches("0:0[0-2]")));
        // The stand-in's record 9001 is three seconds of 8 kHz 16-bit sound.
        assertEquals(44 + 3 * 16000, new File(app.getCacheDir(), "speech.wav").length());
    }

    @Test
    public void newOrdersSoundAsTheNotificationSettingsSay() throws Exception {
        // apply writes the preferences asynchronously, but the sounds are only checked after the
        // pushes that follow.
        activity.sPref.edit().putBoolean("NotifyHighPrice", true).putFloat("NotifyHighPriceValue", 2000).apply();
        // notify1 is the common sound and notify2 the near-order sound.
        DataSource common = raw(R.raw.notify1);
        DataSource near = raw(R.raw.notify2);
        // 506 is 1.8 km away: the common sound.
        server.orders.push(506);
        assertTrue(pump(() -> played.contains(common)));
        assertFalse(played.contains(near));
        // 504 is within the default 1000 m: the near sound; so is 505 at 2500, above the 2000 set.
        server.orders.push(504);
        // Polls until the near sound has played, then clears the list to check the next push on
        // its own.
        assertTrue(pump(() -> played.contains(near)));
        played.clear();
        activity.sPref.edit().putBoolean("NotifyAllOrders", false).putBoolean("NotifyHighPrice", false).apply();
        server.orders.push(505);
        AppLauncher.pump(() -> false, 2000);
        // With both notify options off, the push of 505 plays nothing within 2 seconds.
        assertTrue(played.isEmpty());
    }

    @Test
    public void inRobotStatusTheStandInGivesAnAutotakeOrderWithItsOwnSound() throws Exception {
        // The overlay permission is needed before ROBOT can be chosen.
        ShadowSettings.setCanDrawOverlays(true);
        click(activity.findViewById(R.id.fabBusyAndCurb));
        click(activity.findViewById(R.id.tvStatusRobot));
        assertEquals(WorkingStatus.ROBOT, service.getWorkingStatus());
        // Gives the status change 500 ms before the order is pushed.
        AppLauncher.pump(() -> false, 500);
        server.orders.push(504);
        NewOrderNotificationActivity window = newOrderWindow().get();
        assertEquals(window.getString(R.string.autotake_order_title), text(window.findViewById(R.id.clNewOrderDialog), R.id.tvTitle));
        assertTrue(pump(() -> played.contains(raw(R.raw.autotake))));
        // In ROBOT status the order is already current before any button in the window is tapped.
        assertEquals(504, service.getCurrentOrder().id);
        // The first button's 5 minutes become the order's driver_time.
        click(timeButtons(window.findViewById(R.id.tlTakeOrderButtons)).get(0));
        assertTrue(pump(window::isFinishing));
        assertEquals(5, service.getCurrentOrder().driver_time);
        // The window hands the order over to the main screen, which is started anew and opens it.
        Intent main = shadowOf(window).getNextStartedActivityForResult().intent;
        // Building the main screen from the recorded Intent shows whether that Intent opens order
        // 504 there.
        MainMaterialActivity reopened = Robolectric.buildActivity(MainMaterialActivity.class, main).setup().get();
        assertTrue(pump(() -> reopened.mainFragment.getChildFragmentManager().findFragmentById(R.id.frameMain) instanceof CurrentOrder_Fragment));
        assertEquals(504, ((CurrentOrder_Fragment) reopened.mainFragment.getChildFragmentManager().findFragmentById(R.id.frameMain)).getOrderId());
    }

    @Test
    public void closeTappedBeforeTheServiceIsBoundAgainClosesOnceItIs() throws Exception {
        server.orders.push(504);
        ActivityController<NewOrderNotificationActivity> controller = newOrderWindow();
        NewOrderNotificationActivity window = controller.get();
        // Back from a pause the window binds the service again; taps before it is bound wait for it.
        controller.pause().resume();
        // This click happens right after a resume, possibly before the service is bound again.
        click(window.findViewById(R.id.bShowMap));
        controller.pause().resume();
        click(window.findViewById(R.id.bClose));
        // Close is tapped twice, and the window has to finish.
        click(window.findViewById(R.id.bClose));
        assertTrue(window.isFinishing());
    }

    @Test
    public void theTimeDialogReleasesTheVoiceRecordPlayerWhenATimeIsChosen() throws Exception {
        ArrayList<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer created from here on, so their states can be
        // checked later.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        DataSource speech = DataSource.toDataSource(app, Uri.parse(app.getCacheDir() + "/speech.wav"));
        server.orders.push(506);
        assertTrue(pump(() -> order(506) != null));
        RecyclerView list = activity.findViewById(R.id.ordersList);
        ((BoxAdapter) list.getAdapter()).chooseOrder(506L);
        AlertDialog time = dialog();
        // The dialog starts playing 506's voice record by itself.
        assertTrue(pump(() -> players.stream().anyMatch(p -> speech.equals(p.getDataSource()) && p.getState() == ShadowMediaPlayer.State.STARTED)));
        click(timeButtons(time.findViewById(R.id.timeVariantsTable)).get(0));
        assertFalse(time.isShowing());
        // Choosing a time closes the dialog, and every player of the record ends up in the END
        // state, meaning it has been released.
        assertTrue(players.stream().filter(p -> speech.equals(p.getDataSource())).allMatch(p -> p.getState() == ShadowMediaPlayer.State.END));
    }

    @Test
    public void withGpsOffTheListShowsItsNoticeAndTheButtonOpensLocationSettings() throws Exception {
        // Turning the GPS provider off replaces the list with the notice.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        View notice = activity.findViewById(R.id.gpsDisabledLayout);
        assertTrue(pump(notice::isShown));
        assertEquals(activity.getString(R.string.gps_disabled_error), text(notice, R.id.tvGPSDisabled));
        assertFalse(activity.findViewById(R.id.ordersList).isShown());
        click(activity.findViewById(R.id.bEnableGPS));
        // The notice's button opens the system's location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
