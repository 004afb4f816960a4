package com.brasavel.sdk.data.callbacks;

import java.util.Map;

/**
 * Adds or removes params before a model is sent; returns the params to send.
 */
public interface ParamsFilter {
    /**
     * The returned map is what gets sent; it may be params itself, changed in place.
     */
    Map<String, ? extends Object> apply(Map<String, Object> params);
}
