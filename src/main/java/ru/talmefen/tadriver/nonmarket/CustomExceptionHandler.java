/*
 * Acts as an uncaught exception handler. It writes the throwable's stack trace to text, sends it
 * with the saved login, the app version and a device description, and then passes the exception to
 * the handler that was the default when this one was built. sendToServer is static and can be
 * called on its own, with or without waiting.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Sends uncaught exceptions to the dispatch server before the previous handler ends the app.
 * Reports go by POST to http://<first server address>/ta_driver_report.php.
 */
class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler previousHandler;

    CustomExceptionHandler(Context context) {
        // The application context is kept, so the handler does not hold on to an activity.
        this.context = context.getApplicationContext();
        // The previous default is captured at construction, and it is the handler that receives
        // the exception after the report.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(@NonNull Thread thread, @NonNull Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        // The report is sent with waiting, because the process may end once the previous handler
        // runs.
        sendToServer(context, trace.toString(), true);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, e);
        }
    }

    /**
     * Sends the report on its own thread; wait blocks the caller until it is sent or 5 s pass.
     * Without a saved server address nothing is sent.
     */
    static void sendToServer(Context context, String report, boolean wait) {
        SharedPreferences sPref = context.getSharedPreferences("TADRIVER", Context.MODE_PRIVATE);
        String server = sPref.getString("ip0", "").trim();
        if (server.isEmpty()) return;
        HashMap<String, String> params = new HashMap<>();
        params.put("report", report);
        params.put("login", sPref.getString("login", ""));
        params.put("version", BuildConfig.VERSION_NAME);
        params.put("device", Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
        Thread sender = new Thread(() -> {
            try {
                // A stored server without a colon gets port 8000 appended, while one that contains
                // a colon is used as it is.
                HttpURLConnection connection = (HttpURLConnection) new URL("http://" + (server.contains(":") ? server : server + ":8000") + "/ta_driver_report.php").openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setDoOutput(true);
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(HttpFunctions.getQuery(params));
                writer.close();
                // The code waits for the server's reply status; the response body is never read,
                // and any failure is swallowed.
                connection.getResponseCode();
                connection.disconnect();
            } catch (Exception ignored) {
            }
        });
        sender.start();
        if (wait) {
            try {
                // join returns after 5 s even if the sender is still running, and an interrupt
                // only stops the waiting.
                sender.join(5000);
            } catch (InterruptedException ignored) {
            }
        }
    }
}
