package com.brasavel.data;

import com.brasavel.sdk.remoting.BaseQuery;
import com.brasavel.sdk.remoting.Record;
import com.brasavel.sdk.remoting.http.NetworkRequest;
import com.brasavel.sdk.data.callbacks.ModelCallback;
import com.brasavel.sdk.data.callbacks.ParamsFilter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A record whose attributes live in a local map, while the server id is kept apart from them in
 * remoteId.
 */
public class RemoteModel extends Record {
    private Object remoteId;
    private Map<String, Object> attributes = new HashMap<>();

    private RemoteModel(BaseQuery repository, Map<String, ? extends Object> creationParameters) {
        super(null, null);
    }

    public RemoteModel() {
        this(null, null);
    }

    public final Object getRemoteId() {
        return remoteId;
    }

    public final void setRemoteId(Object id) {
        remoteId = id;
    }

    public final Object getAttribute(String key) {
        return attributes.get(key);
    }

    public final void putAttributes(Map<String, ? extends Object> params) {
        attributes.putAll(params);
    }

    /**
     * Later puts win: the attributes go in first, then remoteId under "id" when set, then the
     * superclass params. A key from super.toParams() therefore overrides both.
     */
    @Override
    public final Map<String, ? extends Object> toParams() {
        Map<String, Object> params = new HashMap<>();
        params.putAll(attributes);
        if (remoteId != null) params.put("id", remoteId);
        params.putAll(super.toParams());
        return params;
    }

    /**
     * Saves the model. The attributes are passed through {@code beforeSend} first; the request
     * is sent as "create" when the resulting params have no id and as "save" otherwise.
     * An id returned in the response is stored on the model.
     *
     * @param beforeSend Add or remove params from request.
     * @param callback {@code ModelCallback} listener to call with the success or failure status.
     */
    public final void save(ModelCallback callback,
                           ParamsFilter beforeSend) {

        // A known remoteId goes out as "id", so the request is sent as "save". Both callback and
        // beforeSend must be non-null.
        if (remoteId != null) attributes.put("id", remoteId);
        Map<String, ? extends Object> params = beforeSend.apply(attributes);
        send(params.get("id") == null ? "create" : "save", params, new NetworkRequest.JsonCallback() {
            @Override
            public final void onFailure(Throwable e) {
                callback.onFailure(e);
            }

            @Override
            public final void onSuccess(JSONObject response) {
                Object savedId = response.opt("id");
                // A response without an id keeps the previous remoteId.
                if (savedId != null) setRemoteId(savedId);
                callback.onSuccess();
            }
        });
    }

    /**
     * Sends a remove request for the record.
     * @param callback  {@code ModelCallback} listener to call with the success or failure status.
     */
    public final void remove(final ModelCallback callback) {
        // This uses toParams(), so remoteId travels with the remove request as "id".
        send("remove", toParams(), new NetworkRequest.StringCallback() {
            @Override
            public void onFailure(Throwable e) {
                callback.onFailure(e);
            }

            @Override
            public void onSuccess(String response) {
                callback.onSuccess();
            }
        });
    }
}
