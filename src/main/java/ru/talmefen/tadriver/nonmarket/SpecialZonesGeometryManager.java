/*
 * Caches special-zone geometries on local storage and tells the caller which ones need refreshing.
 * getZoneGeometries loads the cached zones for the requested ids, builds an id:timestamp check
 * string for the server and returns what loaded. zoneGeometriesReceived applies the server's reply
 * by writing new geometries and deleting removed ones. The in-memory index serves both steps and
 * is rewritten to preferences after changes, so it has to stay in step with the files.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Этот класс управляет информацией о геометрии специальных зон.
// Геометрии лежат в файлах "zone_geometry_<id>", а в availableZoneGeometries (и в настройках
// "zone_geometries") - id зон и timestamp последнего обновления их геометрий.
class SpecialZonesGeometryManager {

    /**
     * A key here means a file is expected. getZoneGeometries drops the key when that file cannot
     * be read.
     */
    private final HashMap<Integer, Long> availableZoneGeometries; // id, last_update
    private final SharedPreferences sPref;
    private final Callbacks callbacks;
    private final Context context;

    /**
     * Parses "id,timestamp;" pairs, so "3,1700;5,1800;" gives {3=1700, 5=1800}. Entries with fewer
     * than two parts are skipped, and a non-numeric part makes the parse throw out of the
     * constructor.
     */
    SpecialZonesGeometryManager(SharedPreferences sPref, Callbacks callbacks, Context context) {
        this.sPref = sPref;
        this.callbacks = callbacks;
        this.context = context;
        availableZoneGeometries = new HashMap<>();

        String savedZonesInfo = sPref.getString("zone_geometries", "");
        if (savedZonesInfo != null && (!savedZonesInfo.isEmpty())) {
            String[] zgeoms = savedZonesInfo.split(";");
            for (String geom : zgeoms) {
                String[] g = geom.split(",");
                if (g.length >= 2)
                    availableZoneGeometries.put(Integer.parseInt(g[0]), Long.parseLong(g[1]));
            }
        }
    }

    /**
     * Each id yields "id:timestamp" when its file loads and "id:-1" otherwise. For example, ids
     * [3,7] with only 3 cached at 1700 give "3:1700;7:-1".
     */
    void getZoneGeometries(String page, ArrayList<Integer> ids) {
        SparseArray<SpecialZoneGeometry> geometries = new SparseArray<>();
        StringBuilder check = new StringBuilder();
        boolean allAvailable = true;

        for (int i : ids) {
            check.append(i).append(":");
            if (!availableZoneGeometries.containsKey(i)) {
                check.append("-1");
                allAvailable = false;
            } else {
                SpecialZoneGeometry loadedGeom = loadGeometry(i);
                if (loadedGeom != null) {
                    geometries.append(i, loadedGeom);
                    check.append(loadedGeom.timestamp);
                }
                else {
                    // по каким-то причинам зона не была найдена локально
                    availableZoneGeometries.remove(i);
                    // An unreadable entry is removed and saved at once, so later calls report -1
                    // for it without trying the file again.
                    saveAvailableInfo();
                    check.append("-1");
                    allAvailable = false;
                }
            }
            check.append(";");
        }

        // Drops the trailing ';'. With an empty id list, onZonesCheckUpdates still fires with "".
        if (check.length() > 0)
            check.deleteCharAt(check.length() - 1);
        callbacks.onZonesCheckUpdates(page, check.toString());

        // allAvailable is false whenever any requested id was reported as -1.
        if (geometries.size() > 0)
            callbacks.onZonesInfo(page, geometries, allAvailable);
    }

    /**
     * An entry with status and id is a deletion marker, and only "deleted" removes both the file
     * and the index key. Any other entry must carry id, title, geometry and last_update to be
     * stored.
     */
    void zoneGeometriesReceived(String page, JSONArray result_arr_zones) {
        SparseArray<SpecialZoneGeometry> newGeoms = new SparseArray<>();

        try {
            for (int i = 0; i < result_arr_zones.length(); i++) {
                JSONObject obj = result_arr_zones.getJSONObject(i);
                if (obj.has("status") && obj.has("id")) // удалённая зона
                {
                    String status = obj.getString("status");
                    int id = Integer.parseInt(obj.getString("id"));
                    if (status.equals("deleted")) {
                        deleteGeometry(id);
                        availableZoneGeometries.remove(id);
                    }
                } else if (obj.has("id") && obj.has("title") && obj.has("geometry")) {
                    int id = Integer.parseInt(obj.getString("id"));
                    // last_update is not in the has() check above, so its absence throws
                    // JSONException and ends the whole loop.
                    long last_update = Long.parseLong(obj.getString("last_update"));
                    String title = obj.getString("title");
                    String geometry = obj.getString("geometry");
                    SpecialZoneGeometry newGeom = new SpecialZoneGeometry(id, last_update, title, geometry);
                    // A failed write is only logged while the index still records the zone. The
                    // next getZoneGeometries call then drops it when the load fails.
                    saveGeometry(newGeom);
                    availableZoneGeometries.put(id, last_update);
                    newGeoms.append(id, newGeom);
                }
            }
            // Saved once after all entries. A JSONException jumps past this save, but zones
            // already parsed still reach onZonesUpdated.
            saveAvailableInfo();
        }
        catch (JSONException ignored) {}

        if (newGeoms.size() > 0)
            callbacks.onZonesUpdated(page, newGeoms);
    }

    /**
     * Uses the same "id,timestamp;" form the constructor parses. apply() writes asynchronously.
     */
    private void saveAvailableInfo() {
        StringBuilder saveString = new StringBuilder();
        for (int id : availableZoneGeometries.keySet())
            saveString.append(id).append(",").append(availableZoneGeometries.get(id)).append(";");

        SharedPreferences.Editor editor = sPref.edit();
        editor.putString("zone_geometries", saveString.toString());
        editor.apply();
    }

    private void saveGeometry(SpecialZoneGeometry geometry) {
        if (context != null) {
            String fname = "zone_geometry_" + geometry.id;
            try (FileOutputStream outputStream = context.openFileOutput(fname, Context.MODE_PRIVATE)) {
                // Three lines: timestamp, title and geometry string, read back in this order by
                // loadGeometry.
                String text = geometry.timestamp + "\n" + geometry.title + "\n" + geometry.zone_geometry.toString();
                outputStream.write(text.getBytes(StandardCharsets.UTF_8));
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private SpecialZoneGeometry loadGeometry(int id) {
        if (context != null) {
            String fname = "zone_geometry_" + id;
            try {
                FileInputStream inputStream = context.openFileInput(fname);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                try (BufferedReader reader = new BufferedReader(inputStreamReader)) {
                    // A missing or non-numeric first line throws NumberFormatException, an
                    // IllegalArgumentException, so null is returned.
                    long timestamp = Long.parseLong(reader.readLine());
                    String title = reader.readLine();
                    String geom = reader.readLine();
                    return new SpecialZoneGeometry(id, timestamp, title, geom);
                }
                catch (IOException | IllegalArgumentException e) {return null;}
            }
            catch (FileNotFoundException fnf) {fnf.printStackTrace(); return null;}
        }
        // A null context also yields null, which getZoneGeometries treats like a missing file.
        return null;
    }

    private void deleteGeometry(int id) {
        String fname = "zone_geometry_" + id;
        context.deleteFile(fname);
    }

    /**
     * page is passed through unchanged from the call that triggers each callback.
     */
    interface Callbacks {
        void onZonesCheckUpdates(String page, String check_zone_geometries);

        void onZonesInfo(String page, SparseArray<SpecialZoneGeometry> availableZoneGeometries, boolean allgeoms);

        void onZonesUpdated(String page, SparseArray<SpecialZoneGeometry> newGeoms);
    }

}
