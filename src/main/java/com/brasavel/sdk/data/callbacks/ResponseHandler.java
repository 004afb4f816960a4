/*
 * Converts an answer into a model for a ResponseCallback. The JSON object that JsonCallback passes
 * on is turned recursively into plain Java values, made into a model by the repository, given its
 * id, and handed to the callback. Failures, including parse errors raised in JsonCallback, go
 * straight to the same callback.
 */
package com.brasavel.sdk.data.callbacks;

import com.brasavel.data.RemoteModel;
import com.brasavel.data.Repository;
import com.brasavel.sdk.remoting.http.NetworkRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns a JSON object answer into a model of the repository, with the answer's "id" as its remote
 * id. Nested objects become HashMaps and arrays lists.
 */
public class ResponseHandler<T extends RemoteModel> extends NetworkRequest.JsonCallback {
    private final Repository<T> repository;
    private final ResponseCallback<T> callback;

    public ResponseHandler(Repository<T> repository, ResponseCallback<T> callback) {
        this.repository = repository;
        this.callback = callback;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onSuccess(JSONObject response) {
        // toJava turns a JSONObject into a HashMap, so the cast holds.
        Map<String, Object> attributes = (Map<String, Object>) toJava(response);
        T model = repository.create(attributes);
        // An answer without "id" gets a null remote id. For example, {"id":7,"tags":["a"]} gives
        // the attributes {id=7, tags=[a]} and the remote id 7.
        model.setRemoteId(attributes.get("id"));
        callback.onSuccess(model);
    }

    @Override
    public void onFailure(Throwable e) {
        callback.onFailure(e);
    }

    private static Object toJava(Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(toJava(array.opt(i)));
            return list;
        }
        // The JSONObject.NULL sentinel becomes Java null; strings, numbers and booleans pass
        // through unchanged.
        return value == JSONObject.NULL ? null : value;
    }
}
