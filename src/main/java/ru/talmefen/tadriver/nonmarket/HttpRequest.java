/*
 * Performs one request per thread and routes the outcome by RequestType. check looks only at the
 * status code. json and string read the body unless the status is 400 or above. Every callback is
 * posted to a Handler on the main looper, so results and errors are delivered on the main thread.
 * A Thread can be started only once, so each request needs a new instance.
 */
package ru.talmefen.tadriver.nonmarket;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * One HTTP request on its own thread; the result reaches the callbacks on the main thread. params,
 * when not null, go as a form body. A json request delivers the parsed body, a string request the
 * body, a check request whether the server answered 2xx. Failures and bad JSON reach onError.
 */
class HttpRequest extends Thread {
    enum RequestType {
        json,
        string,
        check
    }

    interface Callbacks {
        void onJSONResult(JSONObject response);

        void onStringResult(String response);

        void onCheck(boolean isActionApplied);

        void onError(String error);
    }

    private final String url;
    private final String method;
    private final Map<String, String> params;
    private final RequestType type;
    private final Callbacks callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());

    HttpRequest(String url, String method, Map<String, String> params, RequestType type, Callbacks callbacks) {
        this.url = url;
        this.method = method;
        this.params = params;
        this.type = type;
        this.callbacks = callbacks;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // The body must be written before getResponseCode, because that call sends the
            // request.
            if (params != null) {
                connection.setDoOutput(true);
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(HttpFunctions.getQuery(params));
                writer.close();
            }
            // getResponseCode sends the request and reads the status line. For check, nothing more
            // is read.
            int code = connection.getResponseCode();
            if (type == RequestType.check) {
                // code is effectively final, which lets the lambda capture it.
                handler.post(() -> callbacks.onCheck(code >= 200 && code < 300));
            } else if (code >= 400) {
                // The body is not read here. Status 404, for example, gives onError("HTTP 404").
                handler.post(() -> callbacks.onError("HTTP " + code));
            } else {
                String body = HttpFunctions.convertStreamToString(connection.getInputStream());
                if (type == RequestType.json) {
                    // A body that is not JSON throws JSONException here, and the catch below
                    // reports it through onError.
                    JSONObject json = new JSONObject(body);
                    handler.post(() -> callbacks.onJSONResult(json));
                } else {
                    handler.post(() -> callbacks.onStringResult(body));
                }
            }
            connection.disconnect();
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null" instead of
            // passing null to onError.
            handler.post(() -> callbacks.onError(String.valueOf(e.getMessage())));
        }
    }
}
