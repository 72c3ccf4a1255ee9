// Feedback endpoint of the dispatch stand-in (not part of the app): the app's feedback screen posts the message, the
// app's version, the dispatch address, the login and up to five attachments as one multipart/form-data request to
// <feedback_server setting>drivers_feedback.php; the stand-in keeps each request it gets.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Feedback {
    static final String PATH = "/server/drivers_feedback.php";
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");

    /** One feedback request: its form fields as sent, and its files by name in the order sent. */
    public static class Received {
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final Map<String, byte[]> attachments = new LinkedHashMap<>();
    }

    private final List<Received> received = new CopyOnWriteArrayList<>();

    public List<Received> getReceived() {
        return received;
    }

    /** Keeps a multipart/form-data body; false when it is none. */
    boolean receive(String contentType, byte[] body) {
        int b = contentType.indexOf("boundary=");
        if (!contentType.startsWith("multipart/form-data") || b < 0) return false;
        byte[] delimiter = ("--" + contentType.substring(b + 9).split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
        Received r = new Received();
        List<Integer> starts = new ArrayList<>();
        for (int i = indexOf(body, delimiter, 0); i >= 0; i = indexOf(body, delimiter, i + delimiter.length)) starts.add(i);
        for (int p = 0; p + 1 < starts.size(); p++) {
            int from = starts.get(p) + delimiter.length + 2, to = starts.get(p + 1) - 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
            if (headersEnd < 0 || headersEnd > to) continue;
            String headers = new String(body, from, headersEnd - from, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, to));
            Matcher name = NAME.matcher(headers), file = FILENAME.matcher(headers);
            if (file.find()) r.attachments.put(file.group(1), content);
            else if (name.find()) r.fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
        }
        received.add(r);
        System.err.println("stand-in: feedback from " + r.fields.get("login") + ", " + r.attachments.size() + " attachment(s)");
        return true;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
