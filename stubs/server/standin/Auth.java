// Restore-password host of the dispatch stand-in (not part of the app): the app's setting auth_server points at
// http://127.0.0.1:<port>/authserver/. A session (cookie) gets a captcha image, then a code "sent" to a phone (printed
// on the console), then the accounts data.json's "auth_phones" give that phone, then one account's login, password
// and this stand-in's address.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class Auth {
    static final String PATH = "/authserver/";
    private static final Pattern COOKIE = Pattern.compile("SESSION=([0-9a-f]+)");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int MAX_ATTEMPTS = 3;
    // The seven segments a..g of each digit drawn in the captcha: x, y, width, height.
    private static final int[][] SEGMENTS = {{2, 0, 12, 3}, {14, 2, 3, 14}, {14, 18, 3, 14}, {2, 31, 12, 3},
            {0, 18, 3, 14}, {0, 2, 3, 14}, {2, 15, 12, 3}};
    private static final int[] DIGITS = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};

    private static class Session {
        String captcha, phone, code;
        int attempts;
        boolean confirmed;
    }

    private final Map<String, Session> sessions = new HashMap<>();
    private final JsonArray phones;
    private final List<DispatchServer.Account> accounts;
    private final int port;
    private String lastCaptcha;
    private final Map<String, String> sentCodes = new HashMap<>();

    Auth(JsonArray phones, List<DispatchServer.Account> accounts, int port) {
        this.phones = phones;
        this.accounts = accounts;
        this.port = port;
    }

    /** The digits of the captcha issued last (what a person reads off the image). */
    public synchronized String lastCaptcha() {
        return lastCaptcha;
    }

    /** The code last sent to the phone (E.164), or null. */
    public synchronized String sentCode(String phone) {
        return sentCodes.get(phone);
    }

    synchronized void serve(String script, String cookie, byte[] body, OutputStream out) throws IOException {
        Matcher m = COOKIE.matcher(cookie);
        Session s = m.find() ? sessions.get(m.group(1)) : null;
        Map<String, String> form = form(body);
        JsonObject answer;
        switch (script) {
            case "get_capcha.php":
                String setCookie = "";
                if (s == null) {
                    String id = DispatchServer.randomHex();
                    sessions.put(id, s = new Session());
                    setCookie = "Set-Cookie: SESSION=" + id + "; path=/\r\n";
                }
                s.captcha = lastCaptcha = String.format("%04d", RANDOM.nextInt(10000));
                respond(out, "200 OK", setCookie + "Content-Type: image/png", png(s.captcha));
                return;
            case "get_sms_code.php":
                answer = smsCode(s, form.getOrDefault("phone", ""), form.getOrDefault("capcha", ""));
                break;
            case "get_login.php":
                answer = login(s, form.getOrDefault("sms_code", ""));
                break;
            case "get_account_info.php":
                answer = accountInfo(s, form.getOrDefault("server_id", ""), form.getOrDefault("id", ""));
                break;
            default:
                respond(out, "404 Not Found", "Content-Type: text/plain", new byte[0]);
                return;
        }
        respond(out, "200 OK", "Content-Type: application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** result 1 no session, 2 wrong captcha (spent either way), 3 not an E.164 number; else the code is sent. */
    private JsonObject smsCode(Session s, String phone, String captcha) {
        if (s == null) return result(1);
        boolean captchaOk = captcha.equals(s.captcha);
        s.captcha = null;
        if (!captchaOk) return result(2);
        if (!phone.matches("\\+\\d{11,15}")) return result(3);
        s.phone = phone;
        s.code = String.format("%05d", RANDOM.nextInt(100000));
        s.attempts = 0;
        s.confirmed = false;
        sentCodes.put(phone, s.code);
        JsonObject entry = phone(phone);
        String type = entry != null && entry.has("message_type") ? entry.get("message_type").getAsString() : "sms";
        System.out.println("stand-in: " + type + " code " + s.code + " to " + phone);
        JsonObject r = result(0);
        r.addProperty("phone", phone);
        r.addProperty("message_type", type);
        return r;
    }

    /** result 1 no session, 2 no code asked, 5 wrong code, 4 too many wrong codes; else the phone's accounts. */
    private JsonObject login(Session s, String code) {
        if (s == null) return result(1);
        if (s.code == null) return result(2);
        if (!code.equals(s.code)) {
            if (++s.attempts < MAX_ATTEMPTS) return result(5);
            s.code = null;
            return result(4);
        }
        s.confirmed = true;
        JsonObject entry = phone(s.phone);
        JsonArray list = new JsonArray();
        if (entry != null)
            for (JsonElement e : entry.getAsJsonArray("accounts")) {
                DispatchServer.Account a = account(e.getAsJsonObject().get("login").getAsString());
                JsonObject item = new JsonObject();
                item.addProperty("server_id", "1");
                item.addProperty("id", String.valueOf(a.driver_id));
                item.addProperty("login", a.login);
                item.add("units", e.getAsJsonObject().get("units"));
                list.add(item);
            }
        list.add("");
        JsonObject r = result(0);
        r.addProperty("notice", entry != null && entry.has("notice") ? entry.get("notice").getAsString() : "");
        r.add("driver_accounts", list);
        return r;
    }

    /** result 1 no session, 2 code not confirmed, 3 not an account of the session's phone; else its credentials. */
    private JsonObject accountInfo(Session s, String serverId, String id) {
        if (s == null) return result(1);
        if (!s.confirmed) return result(2);
        JsonObject entry = phone(s.phone);
        if (entry != null && serverId.equals("1"))
            for (JsonElement e : entry.getAsJsonArray("accounts")) {
                DispatchServer.Account a = account(e.getAsJsonObject().get("login").getAsString());
                if (String.valueOf(a.driver_id).equals(id)) {
                    JsonObject r = result(0);
                    r.addProperty("login", a.login);
                    r.addProperty("password", a.password);
                    r.addProperty("ip1", "127.0.0.1:" + port);
                    r.addProperty("ip2", "");
                    return r;
                }
            }
        return result(3);
    }

    private JsonObject phone(String phone) {
        for (JsonElement e : phones)
            if (e.getAsJsonObject().get("phone").getAsString().equals(phone)) return e.getAsJsonObject();
        return null;
    }

    private DispatchServer.Account account(String login) {
        for (DispatchServer.Account a : accounts)
            if (a.login.equals(login)) return a;
        throw new IllegalStateException("auth_phones names an unknown login " + login);
    }

    /** A form body "name=value&…" decoded. */
    static Map<String, String> form(byte[] body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&"))
            if (pair.contains("="))
                form.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
        return form;
    }

    private static JsonObject result(int code) {
        JsonObject r = new JsonObject();
        r.addProperty("result", String.valueOf(code));
        return r;
    }

    private static byte[] png(String digits) throws IOException {
        BufferedImage image = new BufferedImage(24 * digits.length() + 8, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        for (int i = 0; i < digits.length(); i++)
            for (int seg = 0; seg < 7; seg++)
                if ((DIGITS[digits.charAt(i) - '0'] >> seg & 1) != 0)
                    g.fillRect(6 + 24 * i + SEGMENTS[seg][0], 3 + SEGMENTS[seg][1], SEGMENTS[seg][2], SEGMENTS[seg][3]);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void respond(OutputStream out, String status, String headers, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\n" + headers + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }
}
