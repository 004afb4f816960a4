package com.brasavel.sdk.remoting.http;

import java.util.Map;

/**
 * One REST call: HTTP verb, path below the client's base URL, params and callback. An empty query
 * holds no call.
 */
public class Query {
    final String verb;
    final String path;
    final Map<String, ? extends Object> params;
    final NetworkRequest.StringCallback callback;

    public Query() {
        // With a null verb, BaseClient's handler drops it and nothing is sent.
        this(null, null, null, null);
    }

    /**
     * params may be null; NetworkRequest sends an empty JSON object instead.
     */
    public Query(String verb, String path, Map<String, ? extends Object> params, NetworkRequest.StringCallback callback) {
        this.verb = verb;
        this.path = path;
        this.params = params;
        this.callback = callback;
    }
}
