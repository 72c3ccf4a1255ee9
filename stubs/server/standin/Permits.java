// Photo permits of the dispatch stand-in (not part of the app): the permits an account must photograph (its
// "permits" in data.json, each with its photos and the error of the photos refused before), sent after "ready";
// the snapshots the app uploads, each acked and kept; once every photo of them has come, the permits wait for the
// dispatcher, who confirms them CONFIRM_AFTER_MS later.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Permits {
    interface Line {
        void send(String line) throws IOException;
    }

    private static final long CONFIRM_AFTER_MS = 2000;

    /** login → the permits still to photograph. */
    private final Map<String, JsonArray> pending = new HashMap<>();
    /** photo id → the JPEG photo and its thumbnail. */
    private final Map<Long, byte[][]> snapshots = new HashMap<>();

    Permits(List<DispatchServer.Account> accounts) {
        for (DispatchServer.Account a : accounts)
            if (a.permits != null && a.permits.size() > 0) pending.put(a.login, a.permits.deepCopy());
    }

    /** The photo and thumbnail received for this photo id, or null. */
    public synchronized byte[][] getSnapshot(long photoId) {
        return snapshots.get(photoId);
    }

    synchronized void request(String login, Line line) throws IOException {
        JsonArray permits = pending.get(login);
        if (permits != null) line.send("permits_request " + DispatchServer.enc(permits.toString()));
    }

    /** snapshot photo_id base64_jpeg base64_thumbnail */
    synchronized void snapshot(String login, String[] args, Line line) throws IOException {
        long photoId = Long.parseLong(args[1]);
        snapshots.put(photoId, new byte[][]{Base64.getDecoder().decode(args[2]), Base64.getDecoder().decode(args[3])});
        line.send("ack snapshot " + photoId);
        JsonArray permits = pending.get(login);
        if (permits == null) return;
        for (JsonElement permit : permits)
            for (JsonElement photo : permit.getAsJsonObject().getAsJsonArray("photos"))
                if (!snapshots.containsKey(photo.getAsJsonObject().get("id").getAsLong())) return;
        pending.remove(login);
        line.send("permits_waiting");
        Thread dispatcher = new Thread(() -> {
            try {
                Thread.sleep(CONFIRM_AFTER_MS);
                line.send("permits_confirmed");
            } catch (InterruptedException | IOException ignored) {
            }
        }, "standin-permits");
        dispatcher.setDaemon(true);
        dispatcher.start();
    }
}
