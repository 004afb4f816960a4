/*
 * A query base for Record types that builds each request as a plain Query.
 */
package com.brasavel.data;

import com.brasavel.sdk.remoting.BaseQuery;
import com.brasavel.sdk.remoting.http.Query;
import com.brasavel.sdk.remoting.Record;

public class ModelQuery<T extends Record> extends BaseQuery<T> {
    public ModelQuery(String root, Class<T> modelClass) {
        super(root, modelClass);
    }

    /**
     * Returns a new Query on every call, so calls share no state.
     */
    public Query newQuery() {
        return new Query();
    }
}
