// Stand-in for the taxi service's dispatch server, for runs and tests on this machine (not part of the app).
// Speaks the line protocol of the app's ConnectionThread on a loopback port, with the accounts, units,
// cars and driver data of standin/data.json.
// Run: mvn -q -B -o test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.DispatchServer -Dexec.arguments=8000
// Lines typed on its standard input push to a driver (see input).
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DispatchServer {
    static class Account {
        String login, password, title, queue;
        long driver_id, shift_left, current_car;
        int connect_friend, show_queue;
        int obd2_locked;
        double balance;
        JsonArray cars;
        JsonArray permits;
        // Accounts: top-up, alarm and demo flags, invoices issued, shift end, rating events
        int alarm_enabled, demo_mode, invoices;
        long shift_end;
        String qiwi;
        JsonObject sberbank;
        JsonArray rating_events = new JsonArray();
    }

    static class Data {
        List<String> dispatcher_numbers;
        List<Account> accounts;
        JsonArray units;
        Chat.Data chat;
        List<String> servers;
        JsonArray shift_groups, connect_friend_groups;
        String sberbank_pay_url;
        double invoice_limit;
        JsonObject ledger, fiscal;
        double commission_percent;
        JsonArray zones_tables, zone_geometries;
        JsonArray orders, records;
        JsonObject stops;
        JsonArray zonal_grids;
        JsonArray auth_phones;
        JsonObject app_update;
    }

    private static final Set<String> ACKED = Set.of("heartbeat", "taximeter", "program_on", "program_off", "message_read");
    private static final int MESSENGER_IDLE_MS = 2000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Data data;
    private final ServerSocket serverSocket;
    private final Chat chat;
    private final Map<String, Connection> online = new ConcurrentHashMap<>();
    public final Ledger ledger;
    public final Rides rides;
    private final Set<Socket> links = ConcurrentHashMap.newKeySet();
    private volatile boolean linkDown;
    public final Orders orders;
    public final Stops stops;
    public final Permits permits;
    public final Feedback feedback = new Feedback();
    public final Auth auth;
    public final Maintenance maintenance;
    private final Http http;

    public DispatchServer(int port) throws IOException {
        try (InputStream in = DispatchServer.class.getResourceAsStream("data.json")) {
            data = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Data.class);
        }
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        chat = new Chat(data.chat);
        ledger = new Ledger(data.accounts, data.ledger, data.fiscal);
        orders = new Orders(data.orders, data.units, data.records);
        rides = new Rides(ledger, data.units, data.zone_geometries, orders::get, data.commission_percent);
        stops = new Stops(data.stops, orders);
        permits = new Permits(data.accounts);
        auth = new Auth(data.auth_phones, data.accounts, serverSocket.getLocalPort());
        maintenance = new Maintenance(data.app_update);
        http = new Http(feedback, orders, auth, maintenance);
    }

    public DispatchServer start() {
        Thread t = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket s = serverSocket.accept();
                    if (linkDown) {
                        s.close();
                        continue;
                    }
                    links.add(s);
                    Thread c = new Thread(() -> new Connection(s).run(), "standin-conn");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "standin-accept");
        t.setDaemon(true);
        t.start();
        return this;
    }

    /** Cuts the apps' links and refuses new ones while down, as a lost network would. */
    public void setLinkDown(boolean down) throws IOException {
        linkDown = down;
        if (down)
            for (Socket s : links)
                s.close();
        links.clear();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    public static void main(String[] args) throws Exception {
        DispatchServer server = new DispatchServer(args.length > 0 ? Integer.parseInt(args[0]) : 8000).start();
        System.out.println("dispatch stand-in on 127.0.0.1:" + server.getPort());
        // "new_order <id>" typed on the console offers the held order <id> of data.json, "release <versionCode>"
        // publishes a new app version; other lines go to input.
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; )
            if (line.startsWith("new_order "))
                server.orders.push(Long.parseLong(line.substring(10).trim()));
            else if (line.startsWith("release "))
                server.maintenance.release(Integer.parseInt(line.substring(8).trim()));
            else if (!line.isBlank())
                System.out.println(server.input(line) ? "sent" : "not sent: driver offline or unknown line");
        Thread.currentThread().join();
    }

    /** Sends a line to the driver's open connection; false when he is not online. */
    public boolean push(String login, String line) {
        Connection c = online.get(login);
        try {
            if (c == null) return false;
            c.send(line);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A dispatcher's line for a driver, typed on standard input or called by tests: {@code message <login> <text>}
     * (a chat message, kept for the driver until delivered), {@code notice <login> <text>}, {@code error <login> <text>},
     * {@code goto <login> <title>|<message>|<button title>|<url>}, {@code line <login> <line>} (any line as it is, e.g.
     * make_screenshot). True when the driver got it online.
     */
    public boolean input(String line) {
        String[] w = line.trim().split(" ", 3);
        if (w.length < 3) return false;
        switch (w[0]) {
            case "message": {
                boolean sent = online.containsKey(w[1]);
                for (String l : chat.reply(w[1], w[2], sent)) sent &= push(w[1], l);
                return sent;
            }
            case "notice":
                return push(w[1], "notice_msg " + enc(w[2]));
            case "error":
                return push(w[1], "err_msg " + enc(w[2]));
            case "goto": {
                String[] f = w[2].split("\\|", -1);
                JsonObject o = new JsonObject();
                String[] keys = {"title", "message", "button_title", "url"};
                for (int i = 0; i < keys.length; i++) o.addProperty(keys[i], i < f.length ? f[i] : "");
                return push(w[1], "goto_msg " + enc(o.toString()));
            }
            case "line":
                return push(w[1], w[2]);
            default:
                return false;
        }
    }

    static String hash(String algorithm, String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String randomHex() {
        return String.format("%016x", RANDOM.nextLong());
    }

    /** One app connection: the handshake, then the app's lines until it closes. */
    private class Connection {
        private final Socket socket;
        private InputStream in;
        private OutputStream out;
        private int seq;
        private boolean secure;
        private byte[] key1, key2;
        private long inCount, outCount;
        private Account account;
        private boolean messenger;
        private Orders.Driver driver;

        Connection(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (socket) {
                in = new BufferedInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                if (!handshake()) return;
                Thread hb = new Thread(() -> {
                    try {
                        while (true) {
                            Thread.sleep(3000);
                            send("hb");
                        }
                    } catch (InterruptedException | IOException ignored) {
                    }
                }, "standin-hb");
                hb.setDaemon(true);
                hb.start();
                if (messenger) socket.setSoTimeout(MESSENGER_IDLE_MS);
                else {
                    online.put(account.login, this);
                    driver = orders.online(account.driver_id, this::send);
                }
                try {
                    for (String l : chat.atLogin(account.login)) send(l);
                    if (messenger) send("ip_addr " + enc(addresses()));
                    for (String line; (line = readLine()) != null; ) handle(line);
                } catch (SocketTimeoutException e) {
                    send("bye");
                } finally {
                    hb.interrupt();
                    online.remove(account.login, this);
                    orders.offline(driver);
                }
            } catch (IOException ignored) {
            }
        }

        private boolean handshake() throws IOException {
            String first = readLine();
            if (Http.isRequest(first)) {
                http.serve(first, in, out);
                return false;
            }
            String key = randomHex();
            send("random_key " + key);
            String authLine = readLine();
            if (authLine == null) return false;
            String[] auth = authLine.split(" ");
            for (Account a : data.accounts) {
                String login = enc(a.login);
                if (auth.length > 3 && auth[2].equals(hash("SHA-1", login))
                        && auth[3].equals(hash("SHA-1", login + hash("MD5", a.password) + key))) account = a;
            }
            if (account == null) {
                send("auth_error");
                return false;
            }
            messenger = auth[1].equals("messenger");
            send("secure_start");
            secure = true;
            key1 = hash("MD5", hash("MD5", account.password)).getBytes(StandardCharsets.US_ASCII);
            String k2 = randomHex();
            write(k2);
            key2 = k2.getBytes(StandardCharsets.US_ASCII);
            StringBuilder numbers = new StringBuilder();
            for (String n : data.dispatcher_numbers) numbers.append(numbers.length() > 0 ? "&" : "").append(enc(n));
            send("hello " + enc(account.login) + " " + account.driver_id + " " + System.currentTimeMillis() / 1000
                    + " " + numbers + " " + account.connect_friend + " " + enc(account.title));
            if (account.obd2_locked == 1) send("disallow_obd2_reconfiguring");
            if (!messenger) {
                send("ready");
                Accounts.afterReady(account, this::send);
                permits.request(account.login, this::send);
            }
            return true;
        }

        /** One app line "seq verb args": answers it from the data. */
        private void handle(String line) throws IOException {
            String[] args = line.substring(line.indexOf(' ') + 1).split(" ");
            String verb = args[0];
            if (ACKED.contains(verb)) send("ack " + verb + (args.length > 1 ? " " + args[1] : ""));
            switch (verb) {
                case "get_units":
                    send("units " + enc(data.units.toString()));
                    send("zones_opts_tables " + enc(data.zones_tables.toString()));
                    orders.sendOrders(driver);
                    stops.login(account, this::send);
                    break;
                case "get_cars":
                    send("cars " + account.current_car + " " + enc(account.cars.toString()));
                    break;
                case "get_balance":
                    send("balance_driver " + account.balance);
                    send("rating " + Accounts.rating(account));
                    break;
                case "get_shift_left":
                    send("shift_left " + Accounts.shiftLeft(account));
                    break;
                case "get_queue":
                    send(("queue " + enc(account.queue)).trim());
                    send("show_queue " + account.show_queue);
                    break;
                case "set_working_status":
                    orders.setStatus(driver, Integer.parseInt(args[1]));
                    break;
                case "snapshot":
                    permits.snapshot(account.login, args, this::send);
                    break;
                case "reserve_order":
                    orders.reserve(driver, Long.parseLong(args[1]));
                    break;
                case "unreserve_order":
                    orders.unreserve(driver, Long.parseLong(args[1]));
                    break;
                case "take_order":
                    orders.take(driver, Long.parseLong(args[1]), Integer.parseInt(args[2]));
                    break;
                case "specify_arrive_time":
                    orders.specifyArriveTime(driver, Long.parseLong(args[1]), Integer.parseInt(args[2]));
                    break;
                case "cancel_order":
                    for (String answer : rides.handle(account, line.substring(line.indexOf(' ') + 1)))
                        send(answer);
                    orders.cancel(driver, Long.parseLong(args[1]));
                    break;
                case "get_zonal_tariffs": {
                    String grid = ZonalGrids.answer(data.zonal_grids, args);
                    if (grid != null) send(grid);
                    break;
                }
                case "register_at_stop":
                case "unregister_at_stop":
                    stops.handle(account, args, this::send);
                    break;
                case "get_sberbank_announce":
                case "create_sberbank_invoice":
                case "create_qiwi_invoice":
                case "get_shifts_variants":
                case "buy_shift":
                case "choose_car":
                case "get_connect_friend_variants":
                case "get_rating_stat":
                case "alarm":
                    Accounts.handle(data, ledger, account, args, this::send);
                    break;
                case "get_history_new":
                    send("history_new " + enc(ledger.history(account.login, args[1], args[2], Integer.parseInt(args[3])).toString()));
                    break;
                case "get_statistics":
                    send("statistics " + enc(ledger.statistics(account.login, args[1], args[2], args[3]).toString()));
                    break;
                case "taximeter_image":
                    maintenance.taximeterImage(args);
                    break;
                case "get_receipt": {
                    JsonObject receipt = ledger.receipt(account.login, Long.parseLong(args[1]));
                    send(receipt != null ? "receipt_info " + enc(receipt.toString()) : "no_receipt_info");
                    break;
                }
                case "get_messages":
                    send("messages " + enc(chat.page(account.login, Long.parseLong(args[1]))));
                    break;
                case "send_message":
                    // The text is percent-encoded (spaces as %20); a '+' in it stays a plus sign.
                    send("send_message_ack " + enc(chat.send(account.login, args[1], args.length > 2 ? dec(args[2].replace("+", "%2B")) : "")));
                    break;
                case "message_read":
                    chat.read(account.login, Long.parseLong(args[1]));
                    break;
                case "get_zones":
                    send("zones " + args[1] + " " + enc(rides.zones(args.length > 2 ? args[2] : "").toString()));
                    break;
                case "arrived_at_the_boarding":
                case "boarding":
                case "waiting":
                case "finish_order":
                case "free":
                case "busy":
                case "call2client":
                    for (String answer : rides.handle(account, line.substring(line.indexOf(' ') + 1)))
                        send(answer);
                    break;
                default:
                    if (!ACKED.contains(verb)) System.err.println("stand-in: unhandled line: " + line);
            }
        }

        /** The server addresses of the ip_addr line: data.json's hosts, this server's port. */
        private String addresses() {
            JsonObject o = new JsonObject();
            for (int i = 0; i < data.servers.size(); i++) {
                o.addProperty("ip" + (i + 1), data.servers.get(i));
                o.addProperty("port" + (i + 1), String.valueOf(getPort()));
            }
            return o.toString();
        }

        private synchronized void send(String line) throws IOException {
            write(++seq + " " + line);
        }

        /** Writes a line, XORed as ConnectionThread reads it once secure_start is sent. */
        private synchronized void write(String line) throws IOException {
            byte[] b = (line + "\n").getBytes(StandardCharsets.UTF_8);
            if (secure)
                for (int i = 0; i < b.length; i++, outCount++) {
                    b[i] ^= key1[(int) (outCount % key1.length)];
                    if (key2 != null) b[i] ^= key2[(int) (outCount % key2.length)];
                }
            out.write(b);
            out.flush();
        }

        /** Reads a line, undoing the XOR that ConnectionThread's encodeMessage applies; null at the end. */
        private String readLine() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int c; (c = in.read()) >= 0; ) {
                if (secure) {
                    c ^= key2[(int) (inCount % key2.length)] ^ key1[(int) (inCount % key1.length)];
                    inCount++;
                }
                if (c == '\n') return line.toString(StandardCharsets.UTF_8);
                line.write(c);
            }
            return null;
        }
    }
}
