package com.brasavel.sdk.data.callbacks;

import com.brasavel.sdk.remoting.Record;

/**
 * Receives the record built from an answer.
 */
public interface ResponseCallback<T extends Record> {
    /**
     * From ResponseHandler, a model bound to its repository.
     */
    void onSuccess(T response);

    void onFailure(Throwable t);
}
