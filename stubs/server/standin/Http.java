// HTTP on the dispatch stand-in's port (not part of the app): a connection whose first line starts with "GET " or
// "POST " is one HTTP request, answered by path and closed. Paths: POST /server/drivers_feedback.php (Feedback).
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

    Http(Feedback feedback) {
        this.feedback = feedback;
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
        if (request[0].equals("POST") && path.equals(Feedback.PATH)
                && feedback.receive(headers.getOrDefault("Content-Type", ""), body))
            respond(out, "200 OK", "OK");
        else if (path.equals(Feedback.PATH))
            respond(out, "400 Bad Request", "not a multipart form");
        else
            respond(out, "404 Not Found", "no such path");
    }

    private static void respond(OutputStream out, String status, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + b.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(b);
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
