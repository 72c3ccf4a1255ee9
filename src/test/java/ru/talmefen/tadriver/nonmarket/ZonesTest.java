package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Special zones: their polygons kept by SpecialZonesGeometryManager.
 */
@RunWith(RobolectricTestRunner.class)
public class ZonesTest {
    private final ArrayList<String> sent = new ArrayList<>();
    private final ArrayList<SparseArray<SpecialZoneGeometry>> loaded = new ArrayList<>();

    private SpecialZonesGeometryManager manager() {
        Context context = RuntimeEnvironment.getApplication();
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

        assertEquals(Arrays.asList("12:-1;15:-1", "12:1700;15:-1", "", "12:-1;15:-1"), sent);
        assertEquals(1, loaded.size());
        SpecialZoneGeometry reloaded = loaded.get(0).get(12);
        assertEquals("Вокзал", reloaded.title);
        assertEquals(3, reloaded.zone_geometry.geometry.size());
    }
}
