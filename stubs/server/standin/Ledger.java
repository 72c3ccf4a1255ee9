// Part of the dispatch stand-in (not part of the app): each driver's record of order outcomes and balance
// operations, shared by the order, account and history answers, and the history,
// statistics and receipt answers computed from it.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Ledger {
    public static class Operation {
        public long time, order_id, receipt_id;
        public int type;
        public double amount, balance;
        public String comment = "";
    }

    public static class OrderRecord {
        public long id, time;
        public String status, currency;
        public double total, get_dist, order_dist;
        public int cashless;
        public List<String> addresses = new ArrayList<>();
    }

    private static class Book {
        final List<Operation> operations = new ArrayList<>();
        final List<OrderRecord> orders = new ArrayList<>();
    }

    static final int ROWS = 20;
    private static final DateTimeFormatter ROW_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    private static final DateTimeFormatter RECEIPT_TIME = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmm");
    private static final Set<Integer> BUY_SHIFT = Set.of(202, 205, 207, 211), COMMISSIONS = Set.of(201, 206, 210),
            PENALTIES = Set.of(203, 204), AWARDS = Set.of(107, 111, 112, 113), PARTNERS = Set.of(109);

    private final Map<String, DispatchServer.Account> accounts = new HashMap<>();
    private final Map<String, Book> books = new HashMap<>();
    private final JsonObject fiscal;
    private final ZoneId zone = ZoneId.systemDefault();

    Ledger(List<DispatchServer.Account> accountList, JsonObject seed, JsonObject fiscal) {
        this.fiscal = fiscal;
        Gson gson = new Gson();
        for (DispatchServer.Account a : accountList) {
            accounts.put(a.login, a);
            Book book = new Book();
            books.put(a.login, book);
            JsonObject s = seed != null && seed.has(a.login) ? seed.getAsJsonObject(a.login) : new JsonObject();
            for (JsonElement e : s.has("orders") ? s.getAsJsonArray("orders") : new JsonArray()) {
                OrderRecord o = gson.fromJson(e, OrderRecord.class);
                o.time = seedTime(e.getAsJsonObject());
                book.orders.add(o);
            }
            for (JsonElement e : s.has("operations") ? s.getAsJsonArray("operations") : new JsonArray()) {
                Operation op = gson.fromJson(e, Operation.class);
                op.time = seedTime(e.getAsJsonObject());
                book.operations.add(op);
            }
            book.operations.sort((x, y) -> Long.compare(x.time, y.time));
            double balance = a.balance;
            for (int i = book.operations.size() - 1; i >= 0; i--) {
                book.operations.get(i).balance = balance;
                balance -= book.operations.get(i).amount;
            }
        }
    }

    private long seedTime(JsonObject e) {
        return LocalDate.now(zone).minusDays(e.get("days_ago").getAsLong()).atTime(LocalTime.parse(e.get("hm").getAsString()))
                .atZone(zone).toEpochSecond();
    }

    /** Adds amount to the driver's balance and records the operation with the balance after it. */
    public synchronized Operation operation(String login, long time, int type, double amount, long orderId, String comment, long receiptId) {
        DispatchServer.Account a = accounts.get(login);
        a.balance += amount;
        Operation op = new Operation();
        op.time = time;
        op.type = type;
        op.amount = amount;
        op.balance = a.balance;
        op.order_id = orderId;
        op.comment = comment;
        op.receipt_id = receiptId;
        books.get(login).operations.add(op);
        return op;
    }

    public synchronized OrderRecord order(String login, long time, long id, String status, double total, String currency,
                                          double getDist, double orderDist, int cashless, List<String> addresses) {
        OrderRecord o = new OrderRecord();
        o.time = time;
        o.id = id;
        o.status = status;
        o.total = total;
        o.currency = currency;
        o.get_dist = getDist;
        o.order_dist = orderDist;
        o.cashless = cashless;
        o.addresses.addAll(addresses);
        books.get(login).orders.add(o);
        return o;
    }

    /** The receipt_info JSON of the operation with this receipt id, from its order; null when there is none. */
    public synchronized JsonObject receipt(String login, long receiptId) {
        Book book = books.get(login);
        for (Operation op : book.operations) {
            if (receiptId == 0 || op.receipt_id != receiptId) continue;
            OrderRecord o = findOrder(book, op.order_id);
            if (o == null) return null;
            JsonObject r = fiscal.deepCopy();
            r.addProperty("receipt_type", "sell");
            r.addProperty("cash_sum", money(o.cashless == 0 ? o.total : 0));
            r.addProperty("cashless_sum", money(o.cashless != 0 ? o.total : 0));
            r.addProperty("document_number", String.valueOf(receiptId));
            r.addProperty("fiscal_sign", String.valueOf(Integer.toUnsignedLong((receiptId + ":" + o.total).hashCode())));
            r.addProperty("date", RECEIPT_TIME.format(Instant.ofEpochSecond(o.time).atZone(zone)));
            return r;
        }
        return null;
    }

    /** One page of the period's operations, newest first, with the orders they belong to. */
    synchronized JsonObject history(String login, String from, String to, int page) {
        Book book = books.get(login);
        List<Operation> period = new ArrayList<>();
        for (Operation op : book.operations)
            if (inPeriod(op.time, from, to)) period.add(0, op);
        JsonArray history = new JsonArray(), orders = new JsonArray();
        Set<Long> listed = new HashSet<>();
        for (Operation op : period.subList(Math.min(page * ROWS, period.size()), Math.min((page + 1) * ROWS, period.size()))) {
            JsonObject h = new JsonObject();
            h.addProperty("time", ROW_TIME.format(Instant.ofEpochSecond(op.time).atZone(zone)));
            h.addProperty("operation", op.type);
            h.addProperty("comment", op.comment);
            h.addProperty("profit", String.format(Locale.US, "%+.2f", op.amount));
            h.addProperty("balanceEnd", money(op.balance));
            h.addProperty("receiptId", String.valueOf(op.receipt_id));
            h.addProperty("order_id", op.order_id);
            history.add(h);
            OrderRecord o = findOrder(book, op.order_id);
            if (o == null || !listed.add(o.id)) continue;
            JsonObject j = new JsonObject();
            j.addProperty("id", o.id);
            j.addProperty("total", money(o.total));
            j.addProperty("currency", o.currency);
            j.addProperty("get_dist", o.get_dist);
            j.addProperty("order_dist", o.order_dist);
            j.add("addresses", new Gson().toJsonTree(o.addresses));
            orders.add(j);
        }
        JsonObject answer = new JsonObject();
        answer.add("history", history);
        answer.add("orders", orders);
        answer.addProperty("page", page);
        answer.addProperty("rows", ROWS);
        return answer;
    }

    /** The statistics answer for what = money|distance|orders + _total|_days over the period. */
    synchronized JsonObject statistics(String login, String what, String from, String to) {
        Book book = books.get(login);
        String kind = what.substring(0, what.indexOf('_'));
        JsonObject answer = new JsonObject();
        answer.addProperty("what", what);
        if (!what.endsWith("_days")) return merge(answer, sums(book, kind, false, from, to));
        JsonArray stats = new JsonArray();
        for (LocalDate d = LocalDate.parse(from); !d.isAfter(LocalDate.parse(to)); d = d.plusDays(1)) {
            JsonObject item = sums(book, kind, true, d.toString(), d.toString());
            item.addProperty("ts", d.toEpochDay() * 86400);
            stats.add(item);
        }
        if (kind.equals("money")) {
            JsonArray hasFields = new JsonArray();
            String[][] fields = {{"s", "buy_shift"}, {"c", "commissions"}, {"p", "penalties"}, {"a", "awards"}, {"b", "partners"}};
            for (String[] f : fields)
                for (JsonElement item : stats)
                    if (item.getAsJsonObject().get(f[1]).getAsDouble() != 0) {
                        hasFields.add(f[0]);
                        break;
                    }
            answer.add("has_fields", hasFields);
        }
        answer.add("stats", stats);
        return answer;
    }

    private JsonObject sums(Book book, String kind, boolean day, String from, String to) {
        double[] count = new double[4];
        double revenue = 0, pickup = 0, distance = 0;
        for (OrderRecord o : book.orders) {
            if (!inPeriod(o.time, from, to)) continue;
            int k = List.of("complete", "canceled", "offered", "available").indexOf(o.status);
            if (k >= 0) count[k]++;
            if (k == 0) {
                revenue += o.total;
                pickup += o.get_dist;
                distance += o.order_dist;
            }
        }
        double plus = 0, minus = 0, buyShift = 0, commissions = 0, penalties = 0, awards = 0, partners = 0;
        for (Operation op : book.operations) {
            if (!inPeriod(op.time, from, to)) continue;
            if (op.amount > 0) plus += op.amount;
            else minus -= op.amount;
            if (BUY_SHIFT.contains(op.type)) buyShift -= op.amount;
            if (COMMISSIONS.contains(op.type)) commissions -= op.amount;
            if (PENALTIES.contains(op.type)) penalties -= op.amount;
            if (AWARDS.contains(op.type)) awards += op.amount;
            if (PARTNERS.contains(op.type)) partners += op.amount;
        }
        JsonObject j = new JsonObject();
        switch (kind) {
            case "money":
                if (!day) {
                    j.addProperty("total_plus", plus);
                    j.addProperty("total_minus", minus);
                }
                j.addProperty("revenue", revenue);
                j.addProperty("buy_shift", buyShift);
                j.addProperty("commissions", commissions);
                j.addProperty("penalties", penalties);
                j.addProperty("awards", awards);
                j.addProperty("partners", partners);
                break;
            case "distance":
                j.addProperty(day ? "pickup" : "distance_pick_up", pickup);
                j.addProperty("distance", distance);
                break;
            default:
                j.addProperty("complete", count[0]);
                j.addProperty("canceled", count[1]);
                j.addProperty("offered", count[2]);
                j.addProperty("available", count[3]);
        }
        return j;
    }

    private static JsonObject merge(JsonObject into, JsonObject from) {
        from.entrySet().forEach(e -> into.add(e.getKey(), e.getValue()));
        return into;
    }

    private boolean inPeriod(long time, String from, String to) {
        String day = Instant.ofEpochSecond(time).atZone(zone).toLocalDate().toString();
        return day.compareTo(from) >= 0 && day.compareTo(to) <= 0;
    }

    private static OrderRecord findOrder(Book book, long id) {
        if (id == 0) return null;
        for (OrderRecord o : book.orders)
            if (o.id == id) return o;
        return null;
    }

    private static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }
}
