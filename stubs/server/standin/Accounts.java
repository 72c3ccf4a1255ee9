// The dispatch stand-in's answers to the driver's account lines (not part of the app): top-up announces
// and invoices, shifts, cars, the invite-a-friend programme, the rating, the alarm. Each answer comes
// from the driver's Account (balance, shift end, cars, rating events, alarm flag) and
// the shift and programme variants of data.json; a bought shift is an operation in the Ledger.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import standin.DispatchServer.Account;

class Accounts {
    interface Out {
        void send(String line) throws IOException;
    }

    /** Driver state the server pushes after ready. */
    static void afterReady(Account account, Out out) throws IOException {
        out.send("alarm_enabled " + account.alarm_enabled);
        out.send("demo_mode " + account.demo_mode);
    }

    static synchronized long shiftLeft(Account account) {
        long now = System.currentTimeMillis() / 1000;
        if (account.shift_end == 0)
            account.shift_end = now + account.shift_left;
        return Math.max(0, account.shift_end - now);
    }

    /** One line "verb args…" of the driver's account. */
    static void handle(DispatchServer.Data data, Ledger ledger, Account account, String[] args, Out out) throws IOException {
        switch (args[0]) {
            case "get_sberbank_announce":
                if (account.sberbank != null)
                    out.send("sberbank_announce " + DispatchServer.enc(account.sberbank.toString()));
                else if (account.qiwi != null)
                    out.send("qiwi_announce " + DispatchServer.enc(account.qiwi));
                else
                    out.send("sberbank_announce");
                break;
            case "create_sberbank_invoice": {
                Double amount = amount(data, args, 1);
                if (account.sberbank == null)
                    out.send("sberbank_invoice_error 1 0");
                else if (amount == null)
                    out.send("sberbank_invoice_error 2 1");
                else {
                    JsonObject invoice = new JsonObject();
                    invoice.addProperty("url", data.sberbank_pay_url + account.driver_id + "-" + ++account.invoices);
                    invoice.addProperty("total", String.format(Locale.ROOT, "%.2f", amount));
                    invoice.addProperty("currency", account.sberbank.get("currency").getAsString());
                    out.send("sberbank_invoice_ok " + DispatchServer.enc(invoice.toString()));
                }
                break;
            }
            case "create_qiwi_invoice": {
                Double amount = amount(data, args, 2);
                if (account.qiwi == null || amount == null)
                    out.send("err_msg " + DispatchServer.enc("Неверная сумма счёта"));
                else {
                    account.invoices++;
                    out.send("notice_msg " + DispatchServer.enc(String.format(Locale.ROOT,
                            "Счёт на %.2f руб. выставлен на QIWI-кошелёк %s", amount, URLDecoder.decode(args[1], StandardCharsets.UTF_8))));
                }
                break;
            }
            case "get_shifts_variants":
                out.send("shifts_variants " + DispatchServer.enc(data.shift_groups.toString()));
                break;
            case "buy_shift":
                buyShift(data, ledger, account, args, out);
                break;
            case "choose_car":
                for (JsonElement car : account.cars)
                    if (car.getAsJsonObject().get("id").getAsString().equals(args[1]))
                        account.current_car = car.getAsJsonObject().get("id").getAsLong();
                out.send("cars " + account.current_car + " " + DispatchServer.enc(account.cars.toString()));
                break;
            case "get_connect_friend_variants":
                out.send("connect_friend_variants " + DispatchServer.enc(
                        (account.connect_friend == 1 ? data.connect_friend_groups : new JsonArray()).toString()));
                break;
            case "get_rating_stat":
                out.send("rating_stat " + rating(account) + " " + DispatchServer.enc(account.rating_events.toString()));
                break;
            case "alarm":
                out.send("ack alarm " + args[1]);
                break;
        }
    }

    /**
     * buy_shift id confirmed: a running shift is bought again only once confirmed (code 5). The price is a
     * ledger operation: 205 for an unlimited shift, 202 for the others.
     */
    private static void buyShift(DispatchServer.Data data, Ledger ledger, Account account, String[] args, Out out) throws IOException {
        JsonObject shift = null;
        for (JsonElement group : data.shift_groups)
            for (JsonElement s : group.getAsJsonObject().getAsJsonArray("shifts"))
                if (s.getAsJsonObject().get("id").getAsString().equals(args[1]))
                    shift = s.getAsJsonObject();
        double price = shift == null ? 0 : shift.get("shift_price").getAsDouble();
        if (shift == null)
            out.send("err_msg " + DispatchServer.enc("Нет такой смены"));
        else if (shiftLeft(account) > 0 && !"1".equals(args[2]))
            out.send("confirm_buy_shift " + args[1] + " 5");
        else if (price > account.balance)
            out.send("err_msg " + DispatchServer.enc("Недостаточно средств на балансе"));
        else {
            long now = System.currentTimeMillis() / 1000;
            ledger.operation(account.login, now, shift.get("shift_type").getAsInt() == 3 ? 205 : 202, -price, 0,
                    shift.get("title").getAsString(), 0);
            synchronized (Accounts.class) {
                account.shift_end = Math.max(account.shift_end, now) + (long) (shift.get("shift_hours").getAsDouble() * 3600);
            }
            out.send("balance_driver " + account.balance);
            out.send("shift_left " + shiftLeft(account));
        }
    }

    /** The invoice amount in args[i]: a number above zero and within the data's limit, else null. */
    private static Double amount(DispatchServer.Data data, String[] args, int i) {
        try {
            double amount = Double.parseDouble(args[i]);
            return amount > 0 && amount <= data.invoice_limit ? amount : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The sum of the rating events' points. */
    static String rating(Account account) {
        int points = 0;
        for (JsonElement e : account.rating_events)
            points += e.getAsJsonObject().get("points").getAsInt();
        return String.format(Locale.ROOT, "%.2f", (double) points);
    }
}
