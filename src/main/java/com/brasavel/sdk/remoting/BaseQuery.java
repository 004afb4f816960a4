package com.brasavel.sdk.remoting;

import android.net.Uri;

import com.brasavel.sdk.remoting.http.BaseClient;
import com.brasavel.sdk.remoting.http.NetworkRequest;
import com.brasavel.sdk.remoting.http.Query;

import java.util.Map;

/**
 * A REST collection at {@code root} below the client's base URL: "create" is POST root, "save" is
 * PUT root/{id}, "remove" is DELETE root/{id} and any other method is POST root/{method}.
 */
public class BaseQuery<T extends Record> {
    private final String root;
    private BaseClient client;

    /**
     * @param modelClass the record type; it only fixes T.
     */
    public BaseQuery(String root, Class<T> modelClass) {
        this.root = root;
    }

    public void setClient(BaseClient client) {
        this.client = client;
    }

    /**
     * Sends {@code params} as the JSON body; save and remove take the id from {@code params}.
     */
    public void send(String method, Map<String, ? extends Object> params, NetworkRequest.StringCallback callback) {
        String verb = "POST";
        String path = root;
        if ("save".equals(method) || "remove".equals(method)) {
            verb = "save".equals(method) ? "PUT" : "DELETE";
            // The id is encoded as a single path segment, e.g. "a/b" becomes "a%2Fb"; a missing id
            // becomes "null".
            path = root + "/" + Uri.encode(String.valueOf(params.get("id")));
        } else if (!"create".equals(method)) {
            // The method name is appended without encoding.
            path = root + "/" + method;
        }
        // setClient must have been called before the first send.
        client.getHandler().execute(new Query(verb, path, params, callback));
    }

    /**
     * Binds {@code record} to this query, so its requests go through it.
     */
    protected final T bind(T record) {
        // record.query is package-private, so binding is possible only from this package.
        record.query = this;
        return record;
    }
}
