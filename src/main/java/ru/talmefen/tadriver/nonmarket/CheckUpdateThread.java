/*
 * Background thread that asks each address in turn for the app version over HTTP and reports to
 * the callback on the main thread. An address whose URL cannot be built or whose connection cannot
 * be opened gets onAddressError with its index. The first address whose body is read ends the
 * loop. onNewVersion follows in every case, with the value in the static field, null if no run has
 * read one.
 */
package ru.talmefen.tadriver.nonmarket;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

class CheckUpdateThread extends Thread {

    interface CheckUpdateThreadCallback {
        void onAddressError(int errorFromServerNumber);
        void onNewVersion(String version);
    }

    /**
     * Copied so later changes to the caller's list do not affect the running thread.
     */
    private final ArrayList<String> IP;
    private final myHandler handler;
    /**
     * Static, so it keeps the last version read by any run of this class.
     */
    private static String newapp_version;

    CheckUpdateThread(ArrayList<String> IP, CheckUpdateThreadCallback cb) {
        this.IP = new ArrayList<>(IP);
        handler = new myHandler(cb);
    }

    @Override
    public void run() {
        for(int i = 0; i < IP.size(); i++) {
            if(IP.get(i).equals("")) {
                continue;
            }

            String[] addr = IP.get(i).split(":");
            String ip = addr[0];
            String port = (addr.length > 1) ? addr[1] : "8000";

            URL url;
            try {
                // A random number is appended as the query string, so each request URL differs.
                url = new URL("http://" + ip + ":" + port
                        + "/get_ta_driver_version.php?" + Math.random());
            } catch (MalformedURLException e) {
                handler.sendMessage(handler.obtainMessage(1, i));
                continue;
            }

            HttpURLConnection c;
            try {
                c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(2000);              // Таймаут для установки соединения 2000 мс.
                c.setReadTimeout(5000);                 // Таймаут на чтение 5000 мс.
                c.setRequestProperty("Connection", "close");
            } catch (IOException e) {
                handler.sendMessage(handler.obtainMessage(1, i));
                continue;
            }

            // Read failures are swallowed without onAddressError, and the loop moves to the next
            // address.
            try {
                InputStream in = new BufferedInputStream(c.getInputStream());
                String data = HttpFunctions.convertStreamToString(in);

                newapp_version = data.trim();
                in.close();

                // Stops at the first address that answered.
                break;

            } catch (Exception e) {
            } finally {
                c.disconnect();
            }
        }

        handler.sendEmptyMessage(0);
    }

    /**
     * Bound to the main looper so callbacks run on the UI thread; what 1 carries an address index,
     * what 0 means the loop is done.
     */
    private static class myHandler extends Handler {

        CheckUpdateThreadCallback cb;

        myHandler(CheckUpdateThreadCallback cb) {
            super(Looper.getMainLooper());
            this.cb = cb;
        }

        @Override
        public void handleMessage(Message msg) {
            if (cb == null) {
                return;
            }

            if (msg.what == 1) {
                cb.onAddressError((int) msg.obj);
            } else if (msg.what == 0) {
                cb.onNewVersion(newapp_version);
            }
        }
    }

}
