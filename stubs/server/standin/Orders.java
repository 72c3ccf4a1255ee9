// The dispatch stand-in's orders (test sources, not part of the app): the orders of data.json offered to
// the drivers online, who reserved or took each, the drivers' working statuses, and the voice records of
// addresses that need a correction (served as WAV over HTTP).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Orders {
    private static final int STATUS_TAKEN = 1;
    private static final int STATUS_CANCELED = 5;
    private static final int REST = 0;
    private static final int ROBOT = 2;
    private static final String TAKEN_BY_OTHER = "Заказ уже взят другим водителем";

    interface Sender {
        void send(String line) throws IOException;
    }

    /** A driver online: his id, his working status and his link. */
    static final class Driver {
        final long id;
        final Sender link;
        int status = 1;

        Driver(long id, Sender link) {
            this.id = id;
            this.link = link;
        }
    }

    /** An order of the data file and who holds it. */
    private static final class Entry {
        final JsonObject order;
        final int reserveSeconds;
        boolean offered;
        boolean autotake;
        long reservedBy, takenBy, takenAt;
        int minutes;

        Entry(JsonObject order, int reserveSeconds) {
            this.order = order;
            this.reserveSeconds = reserveSeconds;
        }
    }

    private final Map<Long, Entry> orders = new LinkedHashMap<>();
    private final Map<Long, JsonObject> records = new LinkedHashMap<>();
    private final List<Driver> online = new ArrayList<>();

    /**
     * orders: {"offer": "login"|"push", "defer_minutes": n, "reserved_by": driver_id, "order": {Order fields,
     * "unit": {"id"}, "tarif": {"id"}}}; the unit's tariff and the times are filled in here.
     */
    Orders(JsonArray data, JsonArray units, JsonArray recordData) {
        long now = System.currentTimeMillis() / 1000;
        for (JsonElement e : data) {
            JsonObject d = e.getAsJsonObject();
            JsonObject order = d.getAsJsonObject("order").deepCopy();
            JsonObject unit = find(units, order.getAsJsonObject("unit").get("id").getAsLong());
            order.add("tarif", find(unit.getAsJsonArray("tarifs"), order.getAsJsonObject("tarif").get("id").getAsLong()));
            if (d.has("defer_minutes"))
                order.addProperty("order_time", now + d.get("defer_minutes").getAsLong() * 60);
            Entry entry = new Entry(order, unit.get("secs_close_order_dialog").getAsInt());
            entry.offered = d.get("offer").getAsString().equals("login");
            if (entry.offered)
                order.addProperty("receive_time", now);
            if (d.has("reserved_by"))
                entry.reservedBy = d.get("reserved_by").getAsLong();
            orders.put(order.get("id").getAsLong(), entry);
        }
        for (JsonElement e : recordData)
            records.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
    }

    private static JsonObject find(JsonArray items, long id) {
        for (JsonElement e : items)
            if (e.getAsJsonObject().get("id").getAsLong() == id)
                return e.getAsJsonObject();
        throw new IllegalArgumentException("no id " + id);
    }

    synchronized Driver online(long driverId, Sender link) {
        Driver d = new Driver(driverId, link);
        online.add(d);
        return d;
    }

    synchronized void offline(Driver d) {
        online.remove(d);
    }

    /** The offered orders the driver may see, and those he holds, as `order` lines. */
    synchronized void sendOrders(Driver d) throws IOException {
        for (Entry e : orders.values())
            if (e.offered && (e.takenBy == 0 || e.takenBy == d.id))
                d.link.send("order " + json(e, d));
    }

    /** The new orders offered and not taken, counted by the stop they were created at (create_stop_zone_id, 0 none). */
    synchronized Map<Long, Integer> waitingByStop() {
        Map<Long, Integer> result = new LinkedHashMap<>();
        for (Entry e : orders.values())
            if (e.offered && e.takenBy == 0 && !e.order.has("order_time"))
                result.merge(e.order.has("create_stop_zone_id") ? e.order.get("create_stop_zone_id").getAsLong() : 0, 1, Integer::sum);
        return result;
    }

    /** The order as the driver sees it: reserved by another, or taken by him. */
    private static String json(Entry e, Driver d) {
        JsonObject o = e.order.deepCopy();
        o.addProperty("reserved", e.reservedBy != 0 && e.reservedBy != d.id ? 1 : 0);
        if (e.takenBy == d.id) {
            o.addProperty("status", STATUS_TAKEN);
            o.addProperty("isAutotake", e.autotake);
            o.addProperty("driver_receive_time", e.takenAt);
            o.addProperty("boarding_time", e.minutes);
        }
        return DispatchServer.enc(o.toString());
    }

    private static String ids(Entry e) {
        return e.order.get("id").getAsLong() + " " + e.order.get("exchange_provider").getAsInt() + " "
                + e.order.get("member_id").getAsLong();
    }

    private void toOthers(Driver d, String line) throws IOException {
        for (Driver other : new ArrayList<>(online))
            if (other != d)
                other.link.send(line);
    }

    synchronized void setStatus(Driver d, int status) {
        d.status = status;
    }

    /**
     * Offers a held order now: a driver in robot status who holds no order gets it as his autotake order,
     * otherwise it goes to every driver online, as a new order to those at work.
     */
    public synchronized void push(long id) throws IOException {
        Entry e = orders.get(id);
        e.offered = true;
        e.order.addProperty("receive_time", System.currentTimeMillis() / 1000);
        if (!e.order.has("order_time") && e.reservedBy == 0)
            for (Driver d : online)
                if (d.status == ROBOT && !holdsOrder(d)) {
                    e.autotake = true;
                    takenBy(e, d, 0);
                    d.link.send("new_order " + json(e, d));
                    return;
                }
        for (Driver d : online)
            d.link.send((d.status == REST ? "order " : "new_order ") + json(e, d));
    }

    private boolean holdsOrder(Driver d) {
        for (Entry e : orders.values())
            if (e.takenBy == d.id)
                return true;
        return false;
    }

    private void takenBy(Entry e, Driver d, int minutes) {
        e.takenBy = d.id;
        e.takenAt = System.currentTimeMillis() / 1000;
        e.minutes = minutes;
        e.reservedBy = 0;
    }

    /**
     * order_reserved <ids> 1 <seconds> to the driver (the unit's seconds to choose, his to keep until he
     * takes or unreserves it) and reserve_order_status <ids> 1 to the others, or order_reserved <ids> 0 0
     * when another driver holds it.
     */
    synchronized void reserve(Driver d, long id) throws IOException {
        Entry e = orders.get(id);
        if (e == null)
            return;
        if ((e.takenBy != 0 && e.takenBy != d.id) || (e.reservedBy != 0 && e.reservedBy != d.id)) {
            d.link.send("order_reserved " + ids(e) + " 0 0");
            return;
        }
        e.reservedBy = d.id;
        d.link.send("order_reserved " + ids(e) + " 1 " + e.reserveSeconds);
        toOthers(d, "reserve_order_status " + ids(e) + " 1");
    }

    synchronized void unreserve(Driver d, long id) throws IOException {
        Entry e = orders.get(id);
        if (e == null || e.reservedBy != d.id)
            return;
        e.reservedBy = 0;
        toOthers(d, "reserve_order_status " + ids(e) + " 0");
    }

    /**
     * take_order <id> <minutes> <taken at> to the driver, and the order withdrawn from the others'
     * lists; err_msg when another driver holds it.
     */
    synchronized void take(Driver d, long id, int minutes) throws IOException {
        Entry e = orders.get(id);
        if (e == null || (e.takenBy != 0 && e.takenBy != d.id) || (e.reservedBy != 0 && e.reservedBy != d.id)) {
            d.link.send("err_msg " + DispatchServer.enc(TAKEN_BY_OTHER));
            return;
        }
        takenBy(e, d, minutes);
        d.link.send("take_order " + id + " " + minutes + " " + e.takenAt);
        toOthers(d, "order_status " + id + " " + STATUS_CANCELED + " " + e.order.get("exchange_provider").getAsInt()
                + " " + e.order.get("member_id").getAsLong());
    }

    synchronized void specifyArriveTime(Driver d, long id, int minutes) throws IOException {
        Entry e = orders.get(id);
        if (e != null && e.takenBy == d.id)
            e.minutes = minutes;
        d.link.send("ack specify_arrive_time " + id);
    }

    /** The driver gives the order up: it is offered to the others again. */
    synchronized void cancel(Driver d, long id) throws IOException {
        Entry e = orders.get(id);
        if (e != null && e.takenBy == d.id) {
            e.takenBy = 0;
            e.autotake = false;
            for (Driver other : online)
                if (other != d)
                    other.link.send("order " + json(e, other));
        }
        d.link.send("ack cancel_order " + id);
    }

    /** The driver holding the order's reservation, 0 for none. */
    public synchronized long reservedBy(long id) {
        return orders.get(id).reservedBy;
    }

    /** The order's JSON as kept here; null for an order the stand-in doesn't offer. */
    public synchronized JsonObject get(long id) {
        Entry e = orders.get(id);
        return e != null ? e.order : null;
    }

    /** Puts the order as taken by the driver, as if he had taken it earlier (a test's starting state). */
    public synchronized void give(long id, long driverId, int minutes) {
        Entry e = orders.get(id);
        e.offered = true;
        e.takenBy = driverId;
        e.takenAt = System.currentTimeMillis() / 1000;
        e.minutes = minutes;
    }

    /** The voice record as a WAV: a tone of the record's seconds and frequency, 8 kHz mono 16 bit. */
    synchronized byte[] record(long id) {
        JsonObject r = records.get(id);
        if (r == null)
            return null;
        int rate = 8000;
        int samples = rate * r.get("seconds").getAsInt();
        double hz = r.get("hz").getAsDouble();
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++)
            b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000));
        return b.array();
    }
}
