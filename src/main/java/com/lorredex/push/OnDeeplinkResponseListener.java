package com.lorredex.push;

import android.net.Uri;

/**
 * Receives the deferred deep link; returning true lets the library open it.
 */
public interface OnDeeplinkResponseListener {
    /**
     * Return false to keep the library from opening the link itself.
     */
    boolean launchReceivedDeeplink(Uri deepLink);
}
