package com.lorredex.push;

/**
 * Result of an asynchronous call: exactly one of the two methods is invoked.
 */
public interface Callback<T> {

    void onSuccess(T value);

    void onFailure(Throwable exception);
}
