/*
 * Makes one POST on its own thread, sending server_id and id as form parameters plus the session
 * cookie when there is one. It parses the JSON reply and delivers the outcome through a Handler on
 * the main looper. Success carries an AccountInfo, any other result code reaches onError
 * unchanged, and IO, JSON or number-format failures all become RESULT_INET_ERROR.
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
 * Asks the auth server for the login, password and dispatch server addresses of one account of the
 * restore-password session and reports on the main thread. The answer is JSON: "result" 0 with
 * "login", "password", "ip1" and "ip2", or an error code.
 */
class GetAccountInfoThread extends Thread {

    static final int RESULT_INET_ERROR = 100;
    private static final int RESULT_OK = 0;

    private final myHandler handler;
    private final String cookie;
    private final int serverId;
    private final int id;

    GetAccountInfoThread(String cookie_, int serverId_, int id_, GetAccountInfoThreadCallback cb) {
        cookie = cookie_;
        serverId = serverId_;
        id = id_;
        handler = new myHandler(cb);
    }

    @Override
    public void run() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(TalmefenApplication.authServerUrl("get_account_info.php")).openConnection();
            // Connecting and reading each have a 20 s limit, and a timeout ends as
            // RESULT_INET_ERROR.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            // A null or empty cookie sends no Cookie header.
            if (cookie != null && cookie.length() > 0)
                conn.setRequestProperty("Cookie", cookie);
            conn.setDoOutput(true);
            conn.setDoInput(true);

            HashMap<String, String> params = new HashMap<>();
            params.put("server_id", String.valueOf(serverId));
            params.put("id", String.valueOf(id));
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(HttpFunctions.getQuery(params));
            wr.close();

            InputStream inputStream = new BufferedInputStream(conn.getInputStream());
            String result = HttpFunctions.convertStreamToString(inputStream);
            inputStream.close();

            JSONObject answer = new JSONObject(result);
            // The result is parsed from a string, so a non-numeric value throws
            // NumberFormatException and is reported as RESULT_INET_ERROR.
            int resultCode = Integer.parseInt(answer.getString("result"));
            if (resultCode == RESULT_OK) {
                AccountInfo info = new AccountInfo();
                // login and password are required and throw JSONException when missing, while ip1
                // and ip2 fall back to an empty string.
                info.login = answer.getString("login");
                info.password = answer.getString("password");
                info.ip1 = answer.optString("ip1");
                info.ip2 = answer.optString("ip2");
                handler.sendMessage(handler.obtainMessage(RESULT_OK, info));
            } else {
                // Any nonzero code from the server, including one equal to RESULT_INET_ERROR, is
                // passed on as it is.
                handler.sendEmptyMessage(resultCode);
            }
        } catch (IOException | JSONException | NumberFormatException e) {
            handler.sendEmptyMessage(RESULT_INET_ERROR);
        }
    }

    static class AccountInfo {
        String login = "";
        String password = "";
        String ip1 = "";
        String ip2 = "";
    }

    static class myHandler extends Handler {
        GetAccountInfoThreadCallback cb;

        myHandler(GetAccountInfoThreadCallback cb) {
            super(Looper.getMainLooper());
            this.cb = cb;
        }

        @Override
        public void handleMessage(Message msg) {
            // This runs on the main thread because the handler is bound to the main looper; what 0
            // carries an AccountInfo in obj.
            if (msg.what == RESULT_OK)
                cb.onOk((AccountInfo) msg.obj);
            else
                cb.onError(msg.what);
        }
    }

    interface GetAccountInfoThreadCallback {
        void onOk(AccountInfo info);

        void onError(int error);
    }
}
