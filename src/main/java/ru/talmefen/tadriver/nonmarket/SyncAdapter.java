/*
 * Runs a background connection using the login, password and server addresses saved in
 * preferences, and handles what the connection reports through onIncomingMessage. A chat message,
 * or an unread list with new ids, raises a notification dialog. A new address set is written both
 * to preferences and to the in-memory list used for later dialogs. The looper created in
 * onPerformSync is shared state: quitting it from the disconnect callback ends the sync.
 */
package ru.talmefen.tadriver.nonmarket;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background sync that connects only while the main service is not running, then waits on a looper
 * until the connection signals MSG_DISCONNECTED.
 */
class SyncAdapter extends AbstractThreadedSyncAdapter implements ConnectionThread.ConnectionCallback {

    /**
     * Filled in onPerformSync and read by onIncomingMessage, so the callbacks rely on a sync
     * having loaded them first.
     */
    String login;
    String password;
    ArrayList<String> IP;

    Context ctx;
    SharedPreferences sPref;
    /**
     * The sync thread's own looper, kept so onIncomingMessage can quit it.
     */
    Looper looper;

    SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        ctx = context;
    }

    public
    SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        ctx = context;
    }

    @Override
    public void
    onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // Nothing is done while TalmefenService is running.
        if (CommonFunctions.isMyServiceRunning(ctx, TalmefenService.class)) {
            Log.d("TADRIVER", "app already running. do nothing");
        } else {
            Log.d("TADRIVER", "do update");
            sPref = ctx.getSharedPreferences("TADRIVER", Context.MODE_PRIVATE);
            login = sPref.getString("login", "");
            // A missing login, password or address list ends the sync without connecting.
            if (login.equals("")) {
                Log.d("TADRIVER", "no login");
                return;
            }
            password = sPref.getString("password", "");
            if (password.equals("")) {
                Log.d("TADRIVER", "no password");
                return;
            }
            IP = CommonFunctions.LoadIPFromSPrefs(sPref);
            if (IP.size() == 0) {
                Log.d("TADRIVER", "no ip");
                return;
            } else {
                Log.d("TADRIVER", "connecting to: " + IP.get(0));
                String app_version = "";

                try {
                    // versionCode is sent as the app version. If the package lookup fails, it
                    // stays empty.
                    app_version = String.valueOf(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode);
                } catch (PackageManager.NameNotFoundException ignored) {
                }

                // Looper.loop blocks this sync thread until onIncomingMessage(MSG_DISCONNECTED) quits its looper.
                Looper.prepare();
                looper = Looper.myLooper();
                ConnectionThread cThread = new ConnectionThread(app_version, login, password, IP, this,
                        true, null, ctx);
                cThread.start();
                Looper.loop();

                Log.d("TADRIVER", "end update");
            }
        }
    }

    @Override
    public void
    onIncomingMessage(int messageType, Object message) {

        String[] param;
        JSONObject msg;

        switch (messageType) {
            case ConnectionThread.MSG_DISCONNECTED: // quit looper
                // ConnectionThread calls back on the main thread, so the sync thread's own looper is
                // quit. This ends the wait in onPerformSync.
                if (looper != null)
                    looper.quit();
                break;
            case ConnectionThread.MSG_MESSAGE: // chat message
                // The second space-separated token is URL-decoded and parsed as JSON carrying msg
                // and id. A JSON failure is only logged.
                param = ((String) message).split(" ");
                try {
                    msg = new JSONObject(URLDecoder.decode(param[1], "UTF-8"));
                    CommonFunctions.showNewChatMessageDialog(msg.optString("msg"), Long.parseLong(msg.getString("id")), ctx, login, password, IP);
                } catch (JSONException
                        | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case ConnectionThread.MSG_IP_ADDR: // new set of IP (ip1 and ip2 port1 and port2)
                // Here the third token carries the JSON. A port is appended only when host and
                // port are both non-empty, so ip1 "h" with port1 "5" becomes "h:5".
                param = ((String) message).split(" ");
                try {
                    msg = new JSONObject(URLDecoder.decode(param[2], "UTF-8"));
                    String _ip1 = msg.optString("ip1").trim();
                    String _ip2 = msg.optString("ip2").trim();
                    String _port1 = msg.optString("port1").trim();
                    String _port2 = msg.optString("port2").trim();

                    if (!_ip1.equals("") && !_port1.equals("")) _ip1 += ":" + _port1;
                    if (!_ip2.equals("") && !_port2.equals("")) _ip2 += ":" + _port2;

                    SharedPreferences.Editor editor = sPref.edit();

                    // Preference keys ip0 and ip1 hold the first and second address. An empty
                    // value leaves the stored one unchanged.
                    if (!_ip1.equals("")) editor.putString("ip0", _ip1);
                    if (!_ip2.equals("")) editor.putString("ip1", _ip2);

                    editor.apply();

                    // Index 0 takes ip1 and index 1 takes ip2, appending when the list is shorter.
                    // If the list is empty and only ip2 is present, ip2 lands at index 0.
                    if (!_ip1.equals("")) {
                        if (IP.size() < 1)
                            IP.add(_ip1);
                        else
                            IP.set(0, _ip1);
                    }
                    if (!_ip2.equals("")) {
                        if (IP.size() < 2)
                            IP.add(_ip2);
                        else
                            IP.set(1, _ip2);
                    }
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case ConnectionThread.MSG_NEW_MESSAGES: // new messages
                try {
                    // The whole message is URL-encoded JSON whose msgs array lists unread message
                    // ids.
                    msg = new JSONObject(URLDecoder.decode((String) message, "UTF-8"));
                    Log.d("TADRIVER", "new_msgs: " + URLDecoder.decode((String) message, "UTF-8"));

                    // Ids absent from the saved list count as new. The saved list is then
                    // replaced, so a repeated report with the same ids raises no dialog.
                    ArrayList<Long> oldIds = CommonFunctions.loadUnreadIds(sPref);
                    ArrayList<Long> ids = new ArrayList<>();

                    int new_msgs_count = 0;

                    JSONArray msgs = msg.getJSONArray("msgs");
                    for (int i = 0; i < msgs.length() - 1; i++) {
                        Long id = Long.parseLong(msgs.getString(i));
                        if (!oldIds.contains(id))
                            new_msgs_count++;
                        ids.add(id);
                    }
                    CommonFunctions.saveUnreadIds(sPref, ids);
                    // The dialog text shows the unread total in parentheses, and it appears only
                    // when at least one id is new.
                    if (new_msgs_count > 0)
                        CommonFunctions.showNewChatMessageDialog(ctx.getResources().getString(R.string.you_have_unread_messages) + "(" + ids.size() + ")"
                                , 0L, ctx, login, password, IP);
                } catch (UnsupportedEncodingException | JSONException ignore) {
                }

                break;
        }
    }
}
