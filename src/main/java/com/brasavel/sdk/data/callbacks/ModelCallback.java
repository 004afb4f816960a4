package com.brasavel.sdk.data.callbacks;

/**
 * Outcome of a request on a model.
 */
public interface ModelCallback {
    /**
     * Carries no value; ResponseCallback is used when the answer is needed.
     */
    void onSuccess();

    void onFailure(Throwable t);
}
