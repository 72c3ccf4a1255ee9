/*
 * Sends phone, captcha answer and package name as a form body, along with the session cookie, then
 * reads the JSON reply and reports on the main thread through myHandler. Any non-empty set-cookie
 * header replaces the cookie field before the reply is parsed. On success the cookie travels with
 * the phone and message type in a three-element String array, so onOk receives the latest cookie.
 * A non-zero result is sent unchanged as the message what, so onError sees the server's code
 * directly. Transport, JSON and number-parsing failures all become RESULT_INET_ERROR.
 */
package ru.talmefen.tadriver.nonmarket;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the auth server to send the restore-password code to a phone, with the captcha's answer,
 * and reports on the main thread. The answer is JSON: "result" 0 with "phone" (as shown to the
 * user) and "message_type" ("sms" or "voice_message"), or an error: 1 session lost, 2 wrong
 * captcha, 3 wrong phone number, 4 the code could not be sent.
 */
class GetSMSCodeThread extends Thread {

    /**
     * Sent through onError for I/O, JSON and number-parsing failures alike.
     */
    static final int RESULT_INET_ERROR = 100;
    private static final int RESULT_OK = 0;

    private final myHandler handler;
    private final String phone;
    private final String capcha;
    private final String packageName;
    /**
     * Not final, because run replaces it with the server's cookie, which onOk hands back.
     */
    private String cookie;

    GetSMSCodeThread(String cookie_, String phone_, String capcha_, String packageName_, GetSMSCodeThreadCallback cb) {
        cookie = cookie_;
        phone = phone_;
        capcha = capcha_;
        packageName = packageName_;
        handler = new myHandler(cb);
    }

    @Override
    public void run() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(TalmefenApplication.authServerUrl("get_sms_code.php")).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            if (cookie != null && cookie.length() > 0)
                conn.setRequestProperty("Cookie", cookie);
            // With doOutput set, HttpURLConnection sends a POST that carries the form body written
            // below.
            conn.setDoOutput(true);
            conn.setDoInput(true);

            HashMap<String, String> params = new HashMap<>();
            params.put("phone", phone);
            params.put("capcha", capcha);
            params.put("package", packageName);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(HttpFunctions.getQuery(params));
            wr.close();

            InputStream inputStream = new BufferedInputStream(conn.getInputStream());
            String result = HttpFunctions.convertStreamToString(inputStream);
            inputStream.close();

            String newCookie = conn.getHeaderField("set-cookie");
            if (newCookie != null && newCookie.length() > 0)
                cookie = newCookie;

            JSONObject obj = new JSONObject(result);
            // result is read as a string and then parsed. A missing key raises JSONException and a
            // non-numeric value raises NumberFormatException, and both end as RESULT_INET_ERROR.
            int res = Integer.parseInt(obj.getString("result"));
            if (res == RESULT_OK) {
                // phone falls back to the number the user entered when the reply has none.
                // message_type is required, so a reply without it also ends as RESULT_INET_ERROR.
                String[] sent = {obj.optString("phone", phone), obj.getString("message_type"), cookie};
                handler.sendMessage(handler.obtainMessage(RESULT_OK, sent));
            } else {
                // The code goes through unchanged: a result of 2 reaches onError(2).
                handler.sendEmptyMessage(res);
            }
        } catch (IOException | JSONException | NumberFormatException e) {
            handler.sendEmptyMessage(RESULT_INET_ERROR);
        }
    }

    static class myHandler extends Handler {
        GetSMSCodeThreadCallback cb;

        myHandler(GetSMSCodeThreadCallback cb) {
            super(Looper.getMainLooper());
            this.cb = cb;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == RESULT_OK) {
                // The array order matches the one built in run: phone, message type, cookie.
                String[] sent = (String[]) msg.obj;
                cb.onOk(sent[0], sent[1], sent[2]);
            } else {
                cb.onError(msg.what);
            }
        }
    }

    interface GetSMSCodeThreadCallback {
        void onOk(String phone, String message_type, String cookie);

        void onError(int error);
    }
}
