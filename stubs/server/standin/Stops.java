// Part of the dispatch stand-in (not part of the app): the stops (queue zones) of data.json's "stops", the
// drivers checked in at each (the service's other drivers of the data file plus the accounts online that
// checked in here) and the new orders waiting at each; sent to the accounts the data file names.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Stops {
    private final JsonArray lists;
    private final List<String> logins = new ArrayList<>();
    private final Orders orders;
    /** login → zone_id the driver checked in at. */
    private final Map<String, Long> registered = new HashMap<>();
    private final Map<String, Orders.Sender> links = new LinkedHashMap<>();
    private Map<Long, Integer> lastOrders = new HashMap<>();

    /** data: {"logins": [...], "lists": [{"id","title","zones":[{"id","parent_id","zone_id","title","drivers"}…]}…]}. */
    Stops(JsonObject data, Orders orders) {
        this.lists = data.getAsJsonArray("lists");
        for (JsonElement e : data.getAsJsonArray("logins"))
            logins.add(e.getAsString());
        this.orders = orders;
        // The order counts change with any driver's line or a pushed order: checked every half second.
        new Timer("standin-stops", true).schedule(new TimerTask() {
            @Override
            public void run() {
                refresh();
            }
        }, 500, 500);
    }

    /** After the units: the stops, and where the driver is checked in. */
    synchronized void login(DispatchServer.Account account, Orders.Sender link) throws IOException {
        if (!logins.contains(account.login))
            return;
        links.put(account.login, link);
        lastOrders = orders.waitingByStop();
        link.send("stops " + DispatchServer.enc(json(lastOrders).toString()));
        Long zone = registered.get(account.login);
        if (zone != null)
            link.send("driver_registered_at_stop " + zone + " success 0");
    }

    /** register_at_stop <zone_id> / unregister_at_stop; a zone that is no stop can't be checked in at. */
    synchronized void handle(DispatchServer.Account account, String[] args, Orders.Sender link) throws IOException {
        Long old = registered.get(account.login);
        if (args[0].equals("register_at_stop")) {
            long zone = Long.parseLong(args[1]);
            if (zone == 0 || zone(zone) == null) {
                link.send("driver_registered_at_stop " + zone + " disabled 0");
                return;
            }
            registered.put(account.login, zone);
            link.send("driver_registered_at_stop " + zone + " success 0");
            stopInfo(zone);
        } else {
            registered.remove(account.login);
            link.send("driver_registered_at_stop " + (old != null ? old : 0) + " unregistered 0");
        }
        if (old != null && !old.equals(registered.get(account.login)))
            stopInfo(old);
    }

    private JsonObject zone(long zoneId) {
        for (JsonElement l : lists)
            for (JsonElement z : l.getAsJsonObject().getAsJsonArray("zones"))
                if (z.getAsJsonObject().get("zone_id").getAsLong() == zoneId)
                    return z.getAsJsonObject();
        return null;
    }

    private int drivers(long zoneId) {
        int n = zone(zoneId).get("drivers").getAsInt();
        for (long z : registered.values())
            if (z == zoneId)
                n++;
        return n;
    }

    /** stop_info {"id": zone_id, "drivers": n} to the stop drivers online. */
    private void stopInfo(long zoneId) {
        JsonObject info = new JsonObject();
        info.addProperty("id", zoneId);
        info.addProperty("drivers", drivers(zoneId));
        sendAll("stop_info " + DispatchServer.enc(info.toString()));
    }

    private JsonArray json(Map<Long, Integer> waiting) {
        JsonArray result = new JsonArray();
        for (JsonElement l : lists) {
            JsonObject list = l.getAsJsonObject().deepCopy();
            for (JsonElement z : list.getAsJsonArray("zones")) {
                JsonObject zone = z.getAsJsonObject();
                long zoneId = zone.get("zone_id").getAsLong();
                zone.addProperty("driversCount", drivers(zoneId));
                zone.addProperty("ordersCount", waiting.getOrDefault(zoneId, 0));
                zone.remove("drivers");
            }
            result.add(list);
        }
        return result;
    }

    /** The stops again to the stop drivers online when the orders waiting at a stop changed. */
    private synchronized void refresh() {
        Map<Long, Integer> waiting = orders.waitingByStop();
        if (waiting.equals(lastOrders))
            return;
        lastOrders = waiting;
        sendAll("stops " + DispatchServer.enc(json(waiting).toString()));
    }

    private void sendAll(String line) {
        for (Map.Entry<String, Orders.Sender> l : new ArrayList<>(links.entrySet()))
            try {
                l.getValue().send(line);
            } catch (IOException e) {
                links.remove(l.getKey());
            }
    }
}
