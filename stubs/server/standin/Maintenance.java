// Upkeep paths of the dispatch stand-in (not part of the app): the version check (GET /get_ta_driver_version.php
// answers data.json's app_update.version_code), the new version's package (GET /ta_driver.apk: a placeholder zip
// naming that version), the app's error reports and command logs (POST /ta_driver_report.php) and the taximeter
// screenshots the app sends as "taximeter_image <order_id> <base64 png>".
package standin;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Maintenance {
    private final JsonObject update;
    private final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    private final Map<Long, byte[]> images = new ConcurrentHashMap<>();

    Maintenance(JsonObject update) {
        this.update = update;
    }

    /** The reports received, each its form fields (report, login, version, device). */
    public List<Map<String, String>> getReports() {
        return reports;
    }

    /** The last taximeter image sent for the order (PNG bytes), or null. */
    public byte[] getTaximeterImage(long orderId) {
        return images.get(orderId);
    }

    /** Publishes a new version. */
    public void release(int versionCode) {
        update.addProperty("version_code", versionCode);
    }

    /** The package UpdateService downloads. */
    public byte[] apk() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry entry = new ZipEntry("version.txt");
            entry.setTime(0); // the same bytes on every request
            zip.putNextEntry(entry);
            zip.write(update.get("version_code").getAsString().getBytes(StandardCharsets.US_ASCII));
        }
        return bytes.toByteArray();
    }

    /** Answers its paths; false for any other. */
    boolean serve(String method, String path, byte[] body, OutputStream out) throws IOException {
        if (path.equals("/get_ta_driver_version.php"))
            Auth.respond(out, "200 OK", "Content-Type: text/plain", update.get("version_code").getAsString().getBytes(StandardCharsets.US_ASCII));
        else if (path.equals("/ta_driver.apk"))
            Auth.respond(out, "200 OK", "Content-Type: application/vnd.android.package-archive", apk());
        else if (method.equals("POST") && path.equals("/ta_driver_report.php")) {
            Map<String, String> report = Auth.form(body);
            reports.add(report);
            System.err.println("stand-in: report from " + report.get("login") + ":\n" + report.get("report"));
            Auth.respond(out, "200 OK", "Content-Type: text/plain", "OK".getBytes(StandardCharsets.US_ASCII));
        } else
            return false;
        return true;
    }

    /** taximeter_image <order_id> <base64 png> */
    void taximeterImage(String[] args) {
        images.put(Long.parseLong(args[1]), Base64.getDecoder().decode(args[2]));
    }
}
