package com.brasavel.sdk.remoting.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * REST client for the API at {@code baseUrl}: its handler sends queries one at a time, in the
 * order they were made, on a background thread, with the client's headers; each answer reaches
 * its callback on the app's main thread.
 */
public class BaseClient {
    /**
     * Static, so requests from every BaseClient share this one thread and queue.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Context context;
    private final String baseUrl;
    private final Headers headers = new Headers();
    private final RequestHandler handler = new RequestHandler();

    public BaseClient(Context context, String baseUrl) {
        this.context = context;
        this.baseUrl = baseUrl;
    }

    public Headers getHeaders() {
        return headers;
    }

    public RequestHandler getHandler() {
        return handler;
    }

    /**
     * Whether the active network is connected.
     */
    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as not connected.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Headers sent with every later request.
     */
    public static final class Headers {
        private final Map<String, String> values = new ConcurrentHashMap<>();

        /**
         * A null value removes the header.
         */
        public void set(String name, String value) {
            // ConcurrentHashMap rejects null values, so a null value becomes a removal.
            if (value == null) values.remove(name);
            else values.put(name, value);
        }
    }

    /**
     * Queues queries for the background thread; their callbacks are called on the main thread.
     */
    public final class RequestHandler {
        public void execute(Query query) {
            // A query without a verb is dropped, and its callback is never called.
            if (query.verb == null) return;
            // Headers are copied when the query is queued, so a later set() does not change queued
            // requests.
            executor.execute(new NetworkRequest(query.verb, baseUrl + query.path,
                    new HashMap<>(headers.values), query.params, query.callback));
        }
    }
}
