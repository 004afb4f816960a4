/*
 * Callbacks for a received deep link, answered with a boolean, and for a received referrer string.
 */
package com.lorredex.push;

import android.net.Uri;

public interface DeferredDataListener {
    boolean launchReceivedDeeplink(Uri deepLink);
    void onReferralReceived(String referrer);
}
