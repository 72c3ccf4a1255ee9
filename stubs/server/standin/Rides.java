// Part of the dispatch stand-in (not part of the app): the rides of the drivers' current orders from their
// lines (arrival, boarding, waiting, finish, cancel, curb orders, calls to the client), each line acked, and
// the finished and cancelled orders recorded in the Ledger with the driver's balance change and receipt.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongFunction;

public class Rides {
    private static final int TAKEN = 1, ARRIVED = 2, BOARDED = 3, DONE = 4, CANCELED = 5;
    private static final int COMMISSION = 201, FINE = 203;

    /** One order's ride as the driver's lines tell it; times are the app's (server) unix seconds. */
    public static final class Ride {
        public final long id;
        public final String login;
        public String driverOrderId = "";
        public int status = TAKEN, clientCalls;
        public long arrived, boarded, finished, waited;
        public double total;

        Ride(long id, String login) {
            this.id = id;
            this.login = login;
        }
    }

    private final Map<Long, Ride> rides = new HashMap<>();
    private final Ledger ledger;
    private final JsonArray units, zoneGeometries;
    private final LongFunction<JsonObject> orders;
    private final double commissionPercent;
    private long lastCurbId = 800000;

    /** orders: the order JSON by id (null for an order the stand-in doesn't offer). */
    Rides(Ledger ledger, JsonArray units, JsonArray zoneGeometries, LongFunction<JsonObject> orders, double commissionPercent) {
        this.ledger = ledger;
        this.units = units;
        this.zoneGeometries = zoneGeometries;
        this.orders = orders;
        this.commissionPercent = commissionPercent;
    }

    public synchronized Ride ride(long id) {
        return rides.get(id);
    }

    private Ride ride(DispatchServer.Account account, long id) {
        return rides.computeIfAbsent(id, k -> new Ride(id, account.login));
    }

    /** The answers to one line of the driver's current order, the ack first (Orders acks cancel_order). */
    synchronized List<String> handle(DispatchServer.Account account, String text) {
        String[] a = text.split(" ");
        List<String> answers = new ArrayList<>();
        if (!a[0].equals("call2client") && !a[0].equals("cancel_order"))
            answers.add("ack " + text.trim());
        switch (a[0]) {
            case "arrived_at_the_boarding":
                arrive(ride(account, Long.parseLong(a[1])), Long.parseLong(a[4]));
                break;
            case "boarding":
                board(ride(account, Long.parseLong(a[1])), Long.parseLong(a[2]));
                break;
            case "waiting":
                if (a[2].equals("0"))
                    ride(account, Long.parseLong(a[1])).waited += Long.parseLong(a[4]);
                break;
            case "busy":
                // busy <unit> <tariff> <zones> <time> <driver_order_id>: a curb order the server accounts for.
                if (a.length > 5) {
                    Ride curb = byDriverOrderId(a[5]);
                    if (curb == null) {
                        curb = ride(account, ++lastCurbId);
                        curb.driverOrderId = a[5];
                        board(curb, Long.parseLong(a[4]));
                    }
                    answers.add("set_order_id " + curb.id + " " + curb.driverOrderId);
                }
                break;
            case "finish_order":
                finish(account, a, answers);
                break;
            case "cancel_order":
                cancel(account, ride(account, Long.parseLong(a[1])), Integer.parseInt(a[2]), answers);
                break;
            case "call2client":
                ride(account, Long.parseLong(a[1])).clientCalls++;
                break;
        }
        return answers;
    }

    /**
     * The zone geometries the app asks for (get_zones <page> <id:last_update;…>, -1 when it has none)
     * that it has not stored in their last version.
     */
    JsonArray zones(String check) {
        JsonArray result = new JsonArray();
        for (String item : check.split(";")) {
            String[] idTime = item.split(":");
            for (JsonElement g : zoneGeometries)
                if (idTime.length == 2 && g.getAsJsonObject().get("id").getAsString().equals(idTime[0])
                        && !g.getAsJsonObject().get("last_update").getAsString().equals(idTime[1]))
                    result.add(g);
        }
        return result;
    }

    private static void arrive(Ride ride, long time) {
        if (ride.status < ARRIVED) {
            ride.status = ARRIVED;
            ride.arrived = time;
        }
    }

    private static void board(Ride ride, long time) {
        if (ride.status < BOARDED) {
            ride.status = BOARDED;
            ride.boarded = time;
        }
    }

    /**
     * finish_order <id> <waiting> <suburb> <distances> <total> <time> <driver_order_id> <transfers>: the
     * order's outcome and the commission, then the receipt; a line resent after a reconnect is only acked.
     */
    private void finish(DispatchServer.Account account, String[] a, List<String> answers) {
        long id = Long.parseLong(a[1]);
        Ride curb = id == 0 && a.length > 7 ? byDriverOrderId(a[7]) : null;
        if (curb != null)
            id = curb.id;
        Ride ride = ride(account, id);
        if (ride.status == DONE)
            return;
        ride.status = DONE;
        ride.total = Double.parseDouble(a[5]);
        ride.finished = Long.parseLong(a[6]);
        double km = 0;
        for (String zone : a[4].split(";"))
            km += Double.parseDouble(zone.split(":")[2]);
        JsonObject order = orders.apply(id);
        ledger.order(account.login, ride.finished, id, "complete", ride.total, currency(order), 0, km,
                order != null && order.has("max_cashless") && order.get("max_cashless").getAsDouble() > 0 ? 1 : 0, addresses(order));
        if (ride.total > 0) {
            ledger.operation(account.login, ride.finished, COMMISSION, -Math.round(ride.total * commissionPercent) / 100.0, id, "", id);
            answers.add("balance_driver " + (float) account.balance);
        }
        // The fiscal register is asked for the receipt; it issues none for a sum of zero.
        answers.add("wait_for_receipt");
        JsonObject receipt = ledger.receipt(account.login, id);
        answers.add(receipt != null ? "receipt_info " + DispatchServer.enc(receipt.toString()) : "no_receipt_info");
    }

    /**
     * The driver who refuses (reason 0) before the unit's free waiting has passed at the pickup is fined
     * the unit's driver_fine, as the app's cancel dialog warns.
     */
    private void cancel(DispatchServer.Account account, Ride ride, int reason, List<String> answers) {
        if (ride.status >= DONE)
            return;
        long now = System.currentTimeMillis() / 1000;
        JsonObject unit = unit(orders.apply(ride.id));
        long freeWaiting = unit != null && unit.has("free_waiting") ? unit.get("free_waiting").getAsLong() * 60 : 0;
        boolean fined = reason == 0 && (ride.status < ARRIVED
                || (ride.status == ARRIVED ? now : ride.boarded) - ride.arrived + ride.waited < freeWaiting);
        ride.status = CANCELED;
        ledger.order(account.login, now, ride.id, "canceled", 0, currency(orders.apply(ride.id)), 0, 0, 0, addresses(orders.apply(ride.id)));
        double fine = unit != null && unit.has("driver_fine") ? unit.get("driver_fine").getAsDouble() : 0;
        if (fined && fine > 0) {
            ledger.operation(account.login, now, FINE, -fine, ride.id, "", 0);
            answers.add("balance_driver " + (float) account.balance);
        }
    }

    private Ride byDriverOrderId(String driverOrderId) {
        for (Ride r : rides.values())
            if (!driverOrderId.isEmpty() && r.driverOrderId.equals(driverOrderId))
                return r;
        return null;
    }

    private JsonObject unit(JsonObject order) {
        if (order == null || !order.has("unit"))
            return null;
        long id = order.getAsJsonObject("unit").get("id").getAsLong();
        for (JsonElement u : units)
            if (u.getAsJsonObject().get("id").getAsLong() == id)
                return u.getAsJsonObject();
        return null;
    }

    private String currency(JsonObject order) {
        JsonObject unit = unit(order);
        return unit != null ? unit.get("currency").getAsString() : "RUR";
    }

    private static List<String> addresses(JsonObject order) {
        List<String> result = new ArrayList<>();
        if (order != null && order.has("addresses"))
            for (JsonElement e : order.getAsJsonArray("addresses"))
                result.add(e.getAsJsonObject().get("address").getAsString());
        return result;
    }
}
