/*
 * Checks the four maps the app draws when its tile and route hosts point at the local
 * DispatchServer: the orders list's map, the new-order window's map, the time dialog's map and the
 * current order's map. The test grants location, launches, logs in, and feeds a GPS fix through
 * the shadow LocationManager. It then drives the real views with clicks and counts marker items
 * and three-point route lines among each MapView's overlays. Every step waits through
 * AppLauncher.pump, so the app's threads and the server can answer before anything is asserted.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.AppLauncher;
import standin.DispatchServer;

/**
 * The maps from the app's start, driver1 standing at Тверская ул., 1, the tile and route host settings pointing
 * at the stand-in: the orders list's, the new-order window's, the time dialog's and the current order's.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {
    /**
     * The Robolectric application, used both for system services and for the shadow that records
     * started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private DispatchServer server;
    private MainMaterialActivity activity;

    @After
    public void tearDown() throws Exception {
        AppLauncher.close();
        server.stop();
    }

    /**
     * Wraps AppLauncher.pump with a 20000 ms limit, returning false when the condition never
     * holds.
     */
    private static boolean pump(BooleanSupplier done) {
        return AppLauncher.pump(done, 20000);
    }

    /**
     * After the click, the looper runs for 400 ms with a condition that never holds, so handlers
     * and posted work triggered by the click get to run.
     */
    private static void click(View v) {
        v.performClick();
        AppLauncher.pump(() -> false, 400);
    }

    /**
     * Returns null when the list is missing or hidden, or when no view holder is bound for that
     * order id yet, so callers can poll until the row appears.
     */
    private View row(long id) {
        RecyclerView list = activity.findViewById(R.id.ordersList);
        RecyclerView.ViewHolder holder = list == null || !list.isShown() ? null : list.findViewHolderForItemId(id);
        return holder != null ? holder.itemView : null;
    }

    /**
     * Adds up the items of every ItemizedIconOverlay on the map; other overlay types, such as the
     * route Polyline, are not counted.
     */
    private static int markers(MapView map) {
        int n = 0;
        for (Overlay o : map.getOverlays())
            if (o instanceof ItemizedIconOverlay)
                n += ((ItemizedIconOverlay<?>) o).size();
        return n;
    }

    /** The route line's points: the stand-in's route runs along the longitude, then the latitude. */
    private static boolean routeOf(MapView map, Order order) {
        // Only the first Polyline with exactly three points is checked. Its middle point has to
        // carry the first address's latitude and the second address's longitude; any other result,
        // or no such line, gives false.
        for (Overlay o : map.getOverlays())
            if (o instanceof Polyline && ((Polyline) o).getActualPoints().size() == 3) {
                GeoPoint corner = ((Polyline) o).getActualPoints().get(1);
                return corner.getLatitude() == order.addresses.get(0).lat && corner.getLongitude() == order.addresses.get(1).lon;
            }
        return false;
    }

    @Test
    public void mapsShowTheDriverThePickupsAndTheRouteOnTheStandInsTiles() throws Exception {
        // Every media source reports a 300 ms duration, so the notification sounds can be prepared
        // under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        server = new DispatchServer(0).start();
        // The map hosts are set before launch so that the app starts with the server's address.
        AppLauncher.pointMapsAt(server.getPort());
        // Location permission is granted before launch, so the service can take the simulated fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = (MainMaterialActivity) AppLauncher.launch();
        AppLauncher.acceptAgreement();
        AppLauncher.logIn(activity, "127.0.0.1:" + server.getPort(), "driver1", "secret1");
        // The server offers three orders at login; waiting for all of them keeps later lookups
        // from returning null.
        assertTrue(pump(() -> activity.talmefenService != null && activity.talmefenService.getCurrentOrders().size() == 3));
        TalmefenService service = activity.talmefenService;
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.7585);
        here.setLongitude(37.6140);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        // One accurate GPS fix with the current time becomes the driver's position on every map.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // After this point the loop below throws away the activities started so far, so the next
        // getNextStartedActivity call returns only the new-order window.
        assertTrue(pump(() -> row(501) != null && service.lastOKlocation != null));
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // The tile host has to count as reachable, or the maps would not use it.
        assertTrue(service.isOurTileServerAvailable());

        // The orders list's map: the stand-in's tiles, the two new orders' pickups and the driver.
        click(activity.findViewById(R.id.bViewMode));
        RecyclerView modes = activity.findViewById(R.id.viewModesList);
        // The chooser's view holders are bound asynchronously, so the test waits for the MAP entry
        // before clicking it.
        assertTrue(pump(() -> modes.findViewHolderForAdapterPosition(ViewMode.MAP.getRaw()) != null));
        click(modes.findViewHolderForAdapterPosition(ViewMode.MAP.getRaw()).itemView);
        MapView listMap = activity.findViewById(R.id.mvMain);
        // The tile source's base URL is built from the port the server chose.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/1/osm-map/",
                ((OnlineTileSourceBase) listMap.getTileProvider().getTileSource()).getBaseUrl());
        assertTrue(pump(() -> markers(listMap) == 3));
        click(activity.findViewById(R.id.bViewMode));
        // Switching back to the list view leaves the main screen as the later steps expect it.
        click(modes.findViewHolderForAdapterPosition(ViewMode.LIST.getRaw()).itemView);

        // The new-order window's map: the route and the markers of its two addresses and the driver.
        server.orders.push(504);
        Intent[] started = new Intent[1];
        assertTrue(pump(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null));
        NewOrderNotificationActivity window = Robolectric.buildActivity(NewOrderNotificationActivity.class, started[0]).setup().get();
        // Gives the window 500 ms to bind the service before the map button is used.
        AppLauncher.pump(() -> false, 500);
        click(window.findViewById(R.id.bShowMap));
        MapView windowMap = window.findViewById(R.id.mvMap);
        // The route check and the marker count are polled together, since the route and the
        // markers can arrive at different times.
        assertTrue(pump(() -> routeOf(windowMap, service.getOrderById(504, 0, 0)) && markers(windowMap) == 3));
        click(window.findViewById(R.id.bClose));

        // The time dialog's map, then the current order's once the order is taken.
        Order order = service.getOrderById(501, 0, 0);
        // Tapping an order's row opens the time dialog, which has its own small map.
        click(row(501).findViewById(R.id.clParent));
        AlertDialog time = (AlertDialog) ShadowDialog.getLatestDialog();
        MapView timeMap = time.findViewById(R.id.miniMap);
        assertTrue(pump(() -> routeOf(timeMap, order) && markers(timeMap) == 3));
        // Clicks the second button of the first row of time choices; the next dialog's positive
        // button confirms the take.
        click(((TableRow) ((ViewGroup) time.findViewById(R.id.timeVariantsTable)).getChildAt(0)).getChildAt(1));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(pump(() -> service.getCurrentOrder() != null));
        // Once the order is current, its screen shows the mvOrder map.
        MapView orderMap = activity.findViewById(R.id.mvOrder);
        assertTrue(pump(() -> routeOf(orderMap, order) && markers(orderMap) == 3));
    }
}
