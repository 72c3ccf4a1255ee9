/*
 * Runs one captcha request off the main thread. run opens the connection, sends the stored cookie
 * when it is non-empty, decodes the response body as a bitmap, and then adopts any non-empty
 * set-cookie header into the volatile cookie field before posting the result. myHandler is bound
 * to the main looper and turns message what codes into callback calls, so the callback runs on the
 * main thread. The cookie is updated before the message is sent, so a caller that reads it inside
 * onCapcha sees the server's newest cookie.
 */
package ru.talmefen.tadriver.nonmarket;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the captcha image of the restore-password session from the auth server and reports it
 * on the main thread. The session cookie answered by the server replaces the one sent.
 */
class GetCapchaThread extends Thread {

    /**
     * Reported through onError both for I/O failures and for a body that does not decode to a
     * bitmap.
     */
    static final int RESULT_INET_ERROR = 100;
    private static final int RESULT_OK = 0;

    private final myHandler handler;
    /**
     * Read by the caller after onCapcha.
     */
    volatile String cookie;

    GetCapchaThread(String cookie_, GetCapchaThreadCallback cb) {
        cookie = cookie_;
        handler = new myHandler(cb);
    }

    @Override
    public void run() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(TalmefenApplication.authServerUrl("get_capcha.php")).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            if (cookie != null && cookie.length() > 0)
                conn.setRequestProperty("Cookie", cookie);

            InputStream inputStream = new BufferedInputStream(conn.getInputStream());
            // decodeStream returns null rather than throwing when the bytes are not an image, and
            // that null is reported below as RESULT_INET_ERROR instead of reaching onCapcha.
            Bitmap capcha = BitmapFactory.decodeStream(inputStream);
            inputStream.close();

            String newCookie = conn.getHeaderField("set-cookie");
            if (newCookie != null && newCookie.length() > 0)
                cookie = newCookie;

            if (capcha != null)
                handler.sendMessage(handler.obtainMessage(RESULT_OK, capcha));
            else
                handler.sendEmptyMessage(RESULT_INET_ERROR);
        } catch (IOException e) {
            handler.sendEmptyMessage(RESULT_INET_ERROR);
        }
    }

    static class myHandler extends Handler {
        GetCapchaThreadCallback cb;

        myHandler(GetCapchaThreadCallback cb) {
            super(Looper.getMainLooper());
            this.cb = cb;
        }

        @Override
        public void handleMessage(Message msg) {
            // Any what other than RESULT_OK is passed on as the error code, and here that can only
            // be RESULT_INET_ERROR.
            if (msg.what == RESULT_OK)
                cb.onCapcha((Bitmap) msg.obj);
            else
                cb.onError(msg.what);
        }
    }

    interface GetCapchaThreadCallback {
        void onError(int error);

        void onCapcha(Bitmap capcha);
    }
}
