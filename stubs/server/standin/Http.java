// HTTP on the dispatch stand-in's port (not part of the app): a connection whose first line starts with "GET " or
// "POST " is one HTTP request, answered by path and closed. Paths: POST /server/drivers_feedback.php (Feedback),
// GET /get_record.php?id=N (an address's voice record, Orders), /authserver/* (Auth), the version check, the package,
// the error reports (Maintenance), GET /1/osm-map/z/x/y.png and /route/v1/driving/… (Maps).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

class Http {
    private final Feedback feedback;
    private final Orders orders;
    private final Auth auth;
    private final Maintenance maintenance;

    Http(Feedback feedback, Orders orders, Auth auth, Maintenance maintenance) {
        this.feedback = feedback;
        this.orders = orders;
        this.auth = auth;
        this.maintenance = maintenance;
    }

    static boolean isRequest(String firstLine) {
        return firstLine != null && (firstLine.startsWith("GET ") || firstLine.startsWith("POST "));
    }

    void serve(String requestLine, InputStream in, OutputStream out) throws IOException {
        String[] request = requestLine.trim().split(" ");
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String h; !(h = line(in)).isEmpty(); ) {
            int colon = h.indexOf(':');
            if (colon > 0) headers.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
        }
        byte[] body = body(in, headers);
        String path = request[1].split("\\?")[0];
        byte[] record = request[1].startsWith("/get_record.php?id=")
                ? orders.record(Long.parseLong(request[1].substring(request[1].indexOf('=') + 1))) : null;
        Maps.Answer map = Maps.get(request[1]);
        if (record != null)
            respond(out, "200 OK", "audio/wav", record);
        else if (map != null)
            respond(out, map.status(), map.type(), map.body());
        else if (request[0].equals("POST") && path.equals(Feedback.PATH)
                && feedback.receive(headers.getOrDefault("Content-Type", ""), body))
            respond(out, "200 OK", "text/plain", "OK".getBytes(StandardCharsets.US_ASCII));
        else if (path.equals(Feedback.PATH))
            respond(out, "400 Bad Request", "text/plain", "not a multipart form".getBytes(StandardCharsets.US_ASCII));
        else if (path.startsWith(Auth.PATH))
            auth.serve(path.substring(Auth.PATH.length()), headers.getOrDefault("Cookie", ""), body, out);
        else if (!maintenance.serve(request[0], path, body, out))
            respond(out, "404 Not Found", "text/plain", new byte[0]);
    }

    private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /** The body as Content-Length or chunked transfer coding gives it. */
    private static byte[] body(InputStream in, Map<String, String> headers) throws IOException {
        if (headers.getOrDefault("Transfer-Encoding", "").toLowerCase(Locale.ROOT).contains("chunked")) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int size; (size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in))
                body.write(in.readNBytes(size));
            while (!line(in).isEmpty()) ;
            return body.toByteArray();
        }
        return in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0")));
    }

    /** One header line without its CR LF; "" at the end of the stream. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0 && c != '\n'; )
            if (c != '\r') line.write(c);
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
