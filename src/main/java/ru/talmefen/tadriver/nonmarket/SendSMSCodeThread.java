/*
 * Posts an SMS confirmation code to the auth server on a background thread and reports the outcome
 * on the main thread. run() sends the code with the stored session cookie, reads the JSON reply
 * and keeps any new cookie from the response. A result of 0 becomes a list of driver accounts.
 * myHandler then calls onOk when 'what' is zero and onError with the code otherwise. Network,
 * parse and empty-reply failures are reported as RESULT_INET_ERROR.
 */
package ru.talmefen.tadriver.nonmarket;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SendSMSCodeThread extends Thread {

    /**
     * These codes equal the server's numeric result field, so run() forwards a result between 1
     * and 8 unchanged as the message 'what'.
     */
    static final int ERROR_SESSION_LOST = 1;
    static final int ERROR_NO_DATABASE_INFO = 2;
    // result=2 : no database info
    static final int ERROR_ALREADY_ACTIVATED = 3;   // result=3 : already activated device;
    static final int ERROR_TOO_MANY_ATTEMPTS = 4;   // result=4 : too many wrong sms attempts
    static final int ERROR_WRONG_SMS_CODE = 5;      // result=5 : wrong sms code
    static final int ERROR_UNKNOWN_CODE_1 = 8;      // result=8 : unknown error
    static final int ERROR_UNKNOWN_CODE_2 = 7;      // result=7 : unknown error
    static final int ERROR_UNKNOWN_CODE_3 = 6;      // result=6 : unknown error

    /**
     * Lies outside the server's 1..8 range, so the callback can tell a local transport or parse
     * failure from a server-reported error.
     */
    static final int RESULT_INET_ERROR = 100;
    /**
     * Also serves as the handler's 'what' for success, the only case in which msg.obj carries a
     * SendSMSCodeResult.
     */
    private static final int RESULT_OK = 0;

    private final myHandler handler;
    private final String code;
    /**
     * Not final because run() replaces it with a non-empty set-cookie header, and the updated
     * value is what onOk hands back.
     */
    private String cookie;

    /**
     * The handler is bound to the main looper, so callbacks run on the UI thread whichever thread
     * constructs or starts this one.
     */
    SendSMSCodeThread(String cookie_, String code_, SendSMSCodeThreadCallback cb) {
        cookie = cookie_;
        code = code_;
        handler = new myHandler(cb);
    }

    @Override
    public void
    run() {
        URL url;
        try {
            // A malformed URL, or a failure to open the connection below, reports
            // RESULT_INET_ERROR and returns before any request is sent.
            url = new URL(TalmefenApplication.authServerUrl("get_login.php"));
        } catch (MalformedURLException e) {
            handler.sendEmptyMessage(RESULT_INET_ERROR);
            return;
        }

        HttpURLConnection conn;
        try {
            conn = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            handler.sendEmptyMessage(RESULT_INET_ERROR);
            return;
        }
        // 20 second limits make a stalled server end in an IOException, which is reported as
        // RESULT_INET_ERROR, instead of blocking the thread.
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);

        // A null or empty cookie sends no Cookie header at all.
        if (cookie != null && cookie.length() > 0)
            conn.setRequestProperty("Cookie", cookie);

        HashMap<String, String> params = new HashMap<>();
        params.put("sms_code", code);
        // Output must be enabled before getOutputStream, which turns the request into a POST
        // carrying the form-encoded sms_code body.
        conn.setDoOutput(true);
        conn.setDoInput(true);

        try {
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(HttpFunctions.getQuery(params));
            // Closing the writer flushes the body. getInputStream then sends the request and waits
            // for the reply.
            wr.close();

            InputStream inputStream = new BufferedInputStream(conn.getInputStream());
            String result = HttpFunctions.convertStreamToString(inputStream);
            inputStream.close();

            String newCookie = conn.getHeaderField("set-cookie");
            if (newCookie != null && newCookie.length() > 0)
                cookie = newCookie;

            // An empty body counts as a transport failure, not as a server error.
            if (!result.equals("")) {
                JSONObject obj = new JSONObject(result);
                try {
                    // The result arrives as a string. For example "5" is parsed to 5 and forwarded
                    // as ERROR_WRONG_SMS_CODE, while a non-numeric value is reported as
                    // RESULT_INET_ERROR.
                    int res = Integer.parseInt(obj.getString("result"));
                    if (res == RESULT_OK) {
                        String notice = obj.getString("notice");
                        // Takes the cookie as it stands after the header check above, so the
                        // caller gets the newest session.
                        SendSMSCodeResult scResult = new SendSMSCodeResult(notice, cookie);
                        JSONArray array = obj.getJSONArray("driver_accounts");
                        for (int i = 0; i < array.length() - 1; i++) {
                            JSONObject account = array.getJSONObject(i);
                            DriverAccount acc = new DriverAccount();
                            // A missing or non-numeric field aborts the whole reply with
                            // RESULT_INET_ERROR, so no partial account list is delivered.
                            acc.server_id = Integer.parseInt(account.getString("server_id"));
                            acc.id = Integer.parseInt(account.getString("id"));
                            acc.login = account.getString("login");
                            JSONArray units = account.getJSONArray("units");
                            StringBuilder s = new StringBuilder();
                            // A separator goes before every non-empty unit after the first. So
                            // ["A","","B"] gives "A, B", and ["","B"] gives ", B".
                            for (int j = 0; j < units.length(); j++) {
                                String unit = units.getString(j);
                                if (j > 0 && !unit.equals(""))
                                    s.append(", ");
                                s.append(unit);
                            }
                            acc.units = s.toString();
                            scResult.accounts.add(acc);
                        }
                        // what is RESULT_OK and obj is the result, which myHandler casts back to
                        // SendSMSCodeResult.
                        handler.sendMessage(handler.obtainMessage(RESULT_OK, scResult));
                    } else if (res > 0 && res <= 8) {
                        handler.sendEmptyMessage(res);
                    }
                } catch (JSONException | NumberFormatException e) {
                    handler.sendEmptyMessage(RESULT_INET_ERROR);
                }
            } else
                handler.sendEmptyMessage(RESULT_INET_ERROR);
        } catch (IOException | JSONException e) {
            handler.sendEmptyMessage(RESULT_INET_ERROR);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Parcelable, so accounts can travel in Bundles or Intents. writeToParcel and the Parcel
     * constructor must keep the same order: server_id, id, login, units.
     */
    static class DriverAccount implements Parcelable {
        int server_id;
        int id;
        String login = "";
        String units = "";

        private DriverAccount() {
        }

        private DriverAccount(Parcel in) {
            server_id = in.readInt();
            id = in.readInt();
            login = in.readString();
            units = in.readString();
        }

        @Override
        public
        String toString() {
            // For example, login "ab" with units "A, B" gives "ab@A, B".
            return login + "@" + units;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(server_id);
            dest.writeInt(id);
            dest.writeString(login);
            dest.writeString(units);
        }

        public static final Creator<DriverAccount> CREATOR = new Creator<DriverAccount>() {
            @Override
            public DriverAccount createFromParcel(Parcel in) {
                return new DriverAccount(in);
            }

            @Override
            public DriverAccount[] newArray(int size) {
                return new DriverAccount[size];
            }
        };
    }

    static class myHandler extends Handler {
        SendSMSCodeThreadCallback cb;

        @Override
        public
        void handleMessage(Message msg) {
            if (msg.what == RESULT_OK) {
                SendSMSCodeResult result = (SendSMSCodeResult) msg.obj;
                cb.onOk(result.accounts, result.notice, result.cookie);
            } else {
                cb.onError(msg.what);
            }
        }

        public myHandler(SendSMSCodeThreadCallback cb) {
            super(Looper.getMainLooper());
            this.cb = cb;
        }
    }

    /**
     * Carries the parsed reply from the worker thread to the main thread as msg.obj.
     */
    private static class SendSMSCodeResult {
        String notice;
        String cookie;
        ArrayList<DriverAccount> accounts;

        SendSMSCodeResult(String notice, String cookie) {
            this.notice = notice;
            this.cookie = cookie;
            this.accounts = new ArrayList<>();
        }
    }

    /**
     * Both methods are called on the main thread. onError receives either a server code from 1 to
     * 8 or RESULT_INET_ERROR.
     */
    interface SendSMSCodeThreadCallback {
        void onOk(ArrayList<DriverAccount> accounts, String notice, String cookie);

        void onError(int result);
    }
}
