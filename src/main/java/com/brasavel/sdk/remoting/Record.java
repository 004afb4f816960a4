package com.brasavel.sdk.remoting;

import com.brasavel.sdk.remoting.http.NetworkRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * A record of a remote collection. Its requests go through the query (repository) it is bound to.
 */
public class Record {
    /** Set by the constructor or later by {@link BaseQuery#bind}. */
    BaseQuery<?> query;
    private final Map<String, Object> creationParameters = new HashMap<>();

    public Record(BaseQuery<?> query, Map<String, ? extends Object> creationParameters) {
        this.query = query;
        // A null map gives no parameters; the copy keeps later changes to the caller's map out of
        // the record.
        if (creationParameters != null) this.creationParameters.putAll(creationParameters);
    }

    /**
     * The parameters the record was created with.
     */
    public Map<String, ? extends Object> toParams() {
        // A copy, so callers cannot change the record's own parameters.
        return new HashMap<>(creationParameters);
    }

    /**
     * Sends {@code method} with {@code params} through the bound query; an unbound record fails.
     */
    public void send(String method, Map<String, ? extends Object> params, NetworkRequest.StringCallback callback) {
        if (query == null) {
            // Reported synchronously on the caller's thread, not posted to the main thread like
            // network answers.
            callback.onFailure(new IllegalStateException("record is not bound to a repository"));
            return;
        }
        query.send(method, params, callback);
    }
}
