/*
 * Tests special-zone polygons at two levels: SpecialZonesGeometryManager alone, and the whole app
 * logged in to a local DispatchServer. The manager test records what the manager passes to its
 * callbacks, building a new manager for each step over the same shared preferences, so each step
 * sees what the previous one stored. The app tests log in with location permission granted, wait
 * for zone 7's polygon and then check the command log. They also feed GPS fixes through at and
 * check how a curb order on the zonal grid builds its transfers and total.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.AppLauncher;
import standin.DispatchServer;

/**
 * Special zones against the stand-in (zone 7, Внуково, in the special-zone table 1 of tariffs 2 and 3), the
 * zonal grid of unit 2's curb tariff, and the polygons kept by SpecialZonesGeometryManager.
 */
@RunWith(RobolectricTestRunner.class)
public class ZonesTest {
    /**
     * Latitude and longitude in degrees. TAMapPoint takes them the other way round, longitude
     * first.
     */
    private static final double CITY_LAT = 55.7558, CITY_LON = 37.6173, VNUKOVO_LAT = 55.595, VNUKOVO_LON = 37.265;
    private DispatchServer server;
    private MainMaterialActivity activity;
    /**
     * sent collects the check strings given to onZonesCheckUpdates, and loaded collects the
     * geometries given to onZonesInfo.
     */
    private final ArrayList<String> sent = new ArrayList<>();
    private final ArrayList<SparseArray<SpecialZoneGeometry>> loaded = new ArrayList<>();

    private SpecialZonesGeometryManager manager() {
        Context context = RuntimeEnvironment.getApplication();
        // A new manager reads the same "TADRIVER" preferences each time, which is how the test
        // shows that received polygons survive beyond one manager.
        return new SpecialZonesGeometryManager(context.getSharedPreferences("TADRIVER", Context.MODE_PRIVATE),
                new SpecialZonesGeometryManager.Callbacks() {
                    @Override
                    public void onZonesCheckUpdates(String page, String check) {
                        sent.add(check);
                    }

                    @Override
                    public void onZonesInfo(String page, SparseArray<SpecialZoneGeometry> geometries, boolean allgeoms) {
                        loaded.add(geometries);
                    }

                    @Override
                    public void onZonesUpdated(String page, SparseArray<SpecialZoneGeometry> geometries) {
                    }
                }, context);
    }

    @Test
    public void theUpdateCheckNamesEachStoredVersionOrMinusOneAndStoredZonesReload() throws Exception {
        ArrayList<Integer> ids = new ArrayList<>(Arrays.asList(12, 15));
        manager().getZoneGeometries("taximeter", ids);
        manager().zoneGeometriesReceived("taximeter", new JSONArray(
                "[{\"id\":\"12\",\"title\":\"Вокзал\",\"geometry\":\"37.1,55.1;37.2,55.1;37.2,55.2\",\"last_update\":\"1700\"}]"));
        manager().getZoneGeometries("taximeter", ids);
        manager().getZoneGeometries("taximeter", new ArrayList<>());
        manager().zoneGeometriesReceived("taximeter", new JSONArray("[{\"id\":\"12\",\"status\":\"deleted\"}]"));
        manager().getZoneGeometries("taximeter", ids);

        // Each stored zone is named with its last_update and each unknown zone with -1, so zone 12
        // goes from -1 to 1700 once it is received and back to -1 once it is deleted. An empty id
        // list gives an empty check.
        assertEquals(Arrays.asList("12:-1;15:-1", "12:1700;15:-1", "", "12:-1;15:-1"), sent);
        // Only one report of stored polygons arrives, and it holds zone 12 with its three points.
        assertEquals(1, loaded.size());
        SpecialZoneGeometry reloaded = loaded.get(0).get(12);
        assertEquals("Вокзал", reloaded.title);
        assertEquals(3, reloaded.zone_geometry.geometry.size());
    }

    @After
    public void tearDown() throws Exception {
        AppLauncher.close();
        if (server != null)
            server.stop();
    }

    private void logIn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = (MainMaterialActivity) AppLauncher.launch();
        AppLauncher.acceptAgreement();
        AppLauncher.logIn(activity, "127.0.0.1:" + server.getPort(), "driver1", "secret1");
        // Location permission is granted before the launch. Waiting for zone 7's polygon makes
        // sure the zone exchange has finished before the test goes on.
        assertTrue(AppLauncher.pump(() -> activity.talmefenService != null && activity.talmefenService.isConnected()
                && activity.talmefenService.getSpecialZoneGeometry().get(7) != null, 20000));
    }

    /** A GPS fix at the position, moving at 40 km/h, a second after the last. */
    private void at(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        // 40 km/h divided by 3.6 is about 11.1 m/s, the unit setSpeed takes.
        l.setSpeed(40 / 3.6f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // Advancing the looper by one second also moves the clock, which puts each fix a second
        // after the last.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void zonePolygonsAreStoredAndOnlyChangedOnesAskedForAgain() throws Exception {
        server = new DispatchServer(0).start();
        logIn();
        // With nothing stored, the first login asks for zone 7 with version -1. After the app is
        // closed, the second login names the stored version 1700000000.
        assertTrue(activity.talmefenService.command_log.toString().contains("get_zones taximeter 7:-1"));
        AppLauncher.close();

        logIn();
        String log = activity.talmefenService.command_log.toString();
        assertTrue(log.contains("get_zones taximeter 7:1700000000"));
        // %5B%5D is the percent-encoded "[]", an empty zone list answered back, and zone 7's
        // polygon still comes from storage.
        assertTrue(log.contains("zones taximeter %5B%5D"));
        SpecialZoneGeometry vnukovo = activity.talmefenService.getSpecialZoneGeometry().get(7);
        assertEquals("Внуково", vnukovo.title);
        assertTrue(vnukovo.zone_geometry.inContour(new TAMapPoint(VNUKOVO_LON, VNUKOVO_LAT)));
    }

    @Test
    public void aCurbOrderOnAZonalGridIsPricedByTheTransfersBetweenZones() throws Exception {
        server = new DispatchServer(0).start();
        logIn();
        at(CITY_LAT, CITY_LON);
        // The first main-menu item opens the unit list, and its second entry starts the curb order
        // once the dialog is confirmed.
        shadowOf((ListView) activity.findViewById(R.id.lvMainMenu)).performItemClick(0);
        AppLauncher.pump(() -> false, 200);
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.unitsListView)).performItemClick(1);
        AppLauncher.pump(() -> false, 200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppLauncher.pump(() -> activity.talmefenService.getCurrentOrder() != null, 5000));
        Order order = activity.talmefenService.getCurrentOrder();
        assertTrue(AppLauncher.pump(() -> order.gridTariff != null, 5000));

        // Into Внуково: the transfer from outside the zones to zone 7 replaces the tariff's price.
        at(VNUKOVO_LAT - 0.002, VNUKOVO_LON);
        // The three fixes step north 0.002 degrees of latitude at a time, about 222 m each, which
        // is enough for more than 0.2 km inside zone 7.
        at(VNUKOVO_LAT, VNUKOVO_LON);
        at(VNUKOVO_LAT + 0.002, VNUKOVO_LON);
        assertEquals(7, order.currentZoneId);
        assertTrue(order.getDistanceInZone(7).distance > 0.2f);
        // Each transfer is written as from zone, to zone, price, so 0,7,1500 is the move from
        // outside the zones into zone 7.
        assertEquals("0,7,1500;", order.getTransfersInfo(false));
        // The transfer is fixed there; the way back is the next transfer, less grid_deduct_from_second_trip.
        activity.findViewById(R.id.raceBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        at(CITY_LAT, CITY_LON);
        assertEquals("0,7,1500;7,0,1300;", order.getTransfersInfo(false));
        // The total is the two transfers added up, 1500 + 1300 = 2800.
        assertEquals("2800", order.calculateTotal(activity.talmefenService.getTimestampWithTimeCorrection(),
                activity.talmefenService.getSpecialZones()).total.toString());
    }
}
