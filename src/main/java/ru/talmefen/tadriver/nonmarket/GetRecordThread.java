/*
 * Downloads one record by trying each address from a private copy of the list until one yields a
 * non-empty body. For each address, run builds the URL and streams the body into the single cache
 * file in 8 KB chunks while counting bytes, and it stops at the first success. Failures and empty
 * bodies fall through to the next address. myHandler delivers the results on the main looper as
 * RESULT_OK with the size in arg1, RESULT_PROGRESS with the message text, or RESULT_ERROR, which
 * is sent once after every address has been tried without success.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads an order's voice record into cacheDir/speech.wav from
 * http://host:port/get_record.php?id=ID, trying the server addresses in order (port 8000 when the
 * address has none), and reports on the main thread; onProgress tells when the next address is
 * tried.
 */
class GetRecordThread extends Thread {

    interface GetRecordThreadCallback {
        /**
         * @param size the record's size in bytes
         */
        void onRecordDownloaded(int size);

        void onProgress(String msg);

        void onError();
    }

    private static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = 1;
    private static final int RESULT_PROGRESS = 2;

    private final long recordId;
    private final File file;
    private final String nextServerMessage;
    private final ArrayList<String> IP;
    private final myHandler handler;

    GetRecordThread(long recordId, Context context, ArrayList<String> IP, GetRecordThreadCallback cb) {
        this.recordId = recordId;
        this.file = new File(context.getCacheDir(), "speech.wav");
        this.nextServerMessage = context.getString(R.string.record_next_server);
        // Copied, so later changes to the caller's list do not alter the addresses that run walks
        // through.
        this.IP = new ArrayList<>(IP);
        handler = new myHandler(cb);
    }

    @Override
    public void run() {
        for (int i = 0; i < IP.size(); i++) {
            String address = IP.get(i);
            // Blank entries are skipped with continue, so no progress message is sent for them.
            if (address.equals("")) {
                continue;
            }
            // Splits host from port: "host:8080" gives port 8080, and "host" alone gives 8000.
            // Anything after a second colon is dropped.
            String[] addr = address.split(":");
            String port = (addr.length > 1) ? addr[1] : "8000";
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://" + addr[0] + ":" + port
                        + "/get_record.php?id=" + recordId).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(20000);
                int size = 0;
                // Every attempt writes the same file, so the next address overwrites bytes left by
                // a failed attempt. Both streams close before disconnect runs in finally.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    // size stays 0 when the body is empty, and an empty body is then treated like
                    // a failure.
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                        size += read;
                    }
                } finally {
                    connection.disconnect();
                }
                if (size > 0) {
                    handler.sendMessage(handler.obtainMessage(RESULT_OK, size, 0));
                    return;
                }
            } catch (IOException ignored) {
            }
            // Progress is sent only when another entry follows, so the last address ends with
            // RESULT_ERROR alone.
            if (i < IP.size() - 1) {
                handler.sendMessage(handler.obtainMessage(RESULT_PROGRESS, nextServerMessage));
            }
        }
        // Reached when no address succeeded, including when the list is empty.
        handler.sendEmptyMessage(RESULT_ERROR);
    }

    private static class myHandler extends Handler {
        final GetRecordThreadCallback cb;

        myHandler(GetRecordThreadCallback cb) {
            super(Looper.getMainLooper());
            this.cb = cb;
        }

        @Override
        public void handleMessage(Message msg) {
            // arg1 carries the byte count set in run.
            if (msg.what == RESULT_OK) {
                cb.onRecordDownloaded(msg.arg1);
            } else if (msg.what == RESULT_PROGRESS) {
                cb.onProgress((String) msg.obj);
            } else {
                cb.onError();
            }
        }
    }
}
