/*
 * Background service that reports a read message to the server and then stops. onStartCommand
 * collects the server list, the login and the message id from the intent extras and starts a
 * ConnectionThread with this service as its callback. On connecting it sends "message_read" with
 * the id. When the matching ack arrives, it drops every stored unread id up to the acked one from
 * shared preferences and stops itself. A disconnect also stops it, and onDestroy ends the thread.
 */
package ru.talmefen.tadriver.nonmarket;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

public class SendMsgAckService extends Service implements ConnectionThread.ConnectionCallback
{
    /**
     * Id from the latest start command; read again when the connection comes up.
     */
    private long  msgId;
    ConnectionThread connectionThread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d("TADRIVER", "starting msg_ack_service");
        if(null != intent)
        {
            ArrayList<String> servers = new ArrayList<>();
            String ip = intent.getStringExtra("ip1");
            // Reads ip1, ip2 and so on until the first missing or empty extra. If only ip1 and ip2
            // are set, two servers are used.
            for(int i = 1; null != ip && !ip.isEmpty(); i++)
            {
                servers.add(ip);
                ip = intent.getStringExtra("ip" + (i + 1));
            }
            String talmefenId = intent.getStringExtra("Login");
            String driverPassword = intent.getStringExtra("Password");
            msgId = intent.getLongExtra("id", 0);
            // An absent or zero id means there is nothing to acknowledge, so the service is not
            // restarted.
            if(0 != msgId)
            {
                // A connection still running from an earlier start sends this id: at once when it
                // is connected, else on connecting, where the MSG_SERVER_CONNECTED case reads msgId. A
                // second connection would run on unstopped after onDestroy.
                if(null != connectionThread && connectionThread.isAlive())
                {
                    connectionThread.resendMessageOnConnection("message_read " + msgId);
                    return START_REDELIVER_INTENT;
                }
                // Stays empty if the package lookup fails.
                String appVersion = "";
                try {
                    appVersion = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
                } catch (PackageManager.NameNotFoundException ignored) { }

                connectionThread = new ConnectionThread(appVersion, talmefenId, driverPassword, servers, this, true, null, this);
                connectionThread.start();
                // START_REDELIVER_INTENT means the same intent is delivered again if the process
                // is killed before the service stops.
                return START_REDELIVER_INTENT;
            }
        }
        Log.d("TADRIVER", "msg_ack_service return 0");
        return START_NOT_STICKY;
    }

    @Override
    public void onIncomingMessage(int what, Object obj)
    {
        Log.d("TADRIVER", "send ack service msg: " + String.valueOf(what));
        switch(what)
        {
            case ConnectionThread.MSG_DISCONNECTED:
                stopSelf();
            break;
            case ConnectionThread.MSG_SERVER_CONNECTED:
                // Only the send depends on the null check; the log line below always runs.
                if(null != connectionThread)
                    connectionThread.resendMessageOnConnection("message_read " + msgId);
                    Log.d("TADRIVER", "send ack stop self");
            break;
            case ConnectionThread.MSG_ACK:
                String message = (String)obj;
                // The acked command is expected at token 2 and the id at token 3. For example, "a
                // b message_read 42" acks id 42.
                String tokens[] = message.split(" ");
                if(tokens.length > 3 && tokens[2].equals("message_read"))
                {
                    try
                    {
                        long messageId = Long.parseLong(tokens[3]);
                        SharedPreferences preferences = getSharedPreferences("TADRIVER", MODE_PRIVATE);
                        ArrayList<Long> unreadIds = CommonFunctions.loadUnreadIds(preferences);
                        //все сообщения с id не больше переданного дропаем из настроек
                        for(int i = 0; i < unreadIds.size(); i++)
                        {
                            if(unreadIds.get(i) <= messageId)
                            {
                                unreadIds.remove(i);
                                --i;
                            }
                        }
                        CommonFunctions.saveUnreadIds(preferences, unreadIds);
                    } catch(NumberFormatException ignored) { }
                    stopSelf();
                }
            break;
        }
    }

    @Override
    public void onDestroy()
    {
        Log.d("TADRIVER", "stopping msg_ack_service");
        if(null != connectionThread && connectionThread.isAlive())
        {
            // Clearing keepalive and interrupting ends the connection thread instead of leaving it
            // running after the service stops.
            connectionThread.keepalive = false;
            connectionThread.interrupt();
        }
        connectionThread = null;
        super.onDestroy();
    }
}
