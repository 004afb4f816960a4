/*
 * Runs on BaseClient's single background executor. It opens a connection to url, applies the
 * copied headers, writes params as a JSON body unless the verb is DELETE, then reads the status
 * and body. The outcome is posted to the main looper. StringCallback gets the raw text, while
 * JsonCallback parses it first and forwards it to onSuccess(JSONObject), which is the step
 * ResponseHandler builds on. IO and runtime errors post onFailure with the exception itself.
 */
package com.brasavel.sdk.remoting.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HTTP exchange with a JSON body. A 2xx answer goes to onSuccess, any other status fails with
 * an {@link HttpResponseException} holding the status and the body; either is called on the main
 * thread.
 */
public class NetworkRequest implements Runnable {
    /**
     * Timeouts in milliseconds: 15 s to connect and 30 s of waiting for data while reading.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    private final String verb;
    private final String url;
    private final Map<String, String> headers;
    private final Map<String, ? extends Object> params;
    private final StringCallback callback;
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    NetworkRequest(String verb, String url, Map<String, String> headers,
                   Map<String, ? extends Object> params, StringCallback callback) {
        this.verb = verb;
        this.url = url;
        this.headers = headers;
        // Null params become an empty map, so the body sent is "{}".
        this.params = params == null ? new HashMap<String, Object>() : params;
        this.callback = callback;
    }

    @Override
    public void run() {
        int status;
        String body;
        HttpURLConnection connection = null;
        try {
            // an HttpsURLConnection for https URLs
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setRequestMethod(verb);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Set after the client's headers, so it replaces any Content-Type among them.
            connection.setRequestProperty("Content-Type", "application/json");
            if (!"DELETE".equals(verb)) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(new JSONObject(params).toString().getBytes("UTF-8"));
                out.close();
            }
            status = connection.getResponseCode();
            // Below 400 the input stream is read, otherwise the error stream. For a 404, the error
            // body ends up in an HttpResponseException(404, body).
            body = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
        } catch (IOException | RuntimeException e) {
            // The post keeps callbacks on the main thread even when the exchange fails.
            mainThread.post(() -> callback.onFailure(e));
            return;
        } finally {
            // Runs on both paths, after the body has already been copied into a string.
            if (connection != null) connection.disconnect();
        }
        mainThread.post(() -> {
            // Integer division maps 200 to 299 to 2; for example, 204 / 100 = 2.
            if (status / 100 == 2) callback.onSuccess(body);
            else callback.onFailure(new HttpResponseException(status, body));
        });
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null when there is no error body; that case is treated as an
        // empty body.
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * Receives the answer body as text.
     */
    public abstract static class StringCallback {
        public abstract void onSuccess(String response);

        public abstract void onFailure(Throwable e);
    }

    /**
     * Receives the answer body parsed as a JSON object; an empty body is an empty object.
     */
    public abstract static class JsonCallback extends StringCallback {
        @Override
        public final void onSuccess(String response) {
            JSONObject json;
            try {
                // An empty body, such as the one sent with a 204, is parsed as "{}".
                json = new JSONObject(response.isEmpty() ? "{}" : response);
            } catch (JSONException e) {
                // A parse error is reported through onFailure, so subclasses treat it as a failed
                // request.
                onFailure(e);
                return;
            }
            onSuccess(json);
        }

        public abstract void onSuccess(JSONObject response);
    }
}
