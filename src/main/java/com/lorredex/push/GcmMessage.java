package com.lorredex.push;

import android.content.Intent;

/**
 * Carries the intent of one received GCM message.
 */
public class GcmMessage {
    final Intent intent;

    public GcmMessage(Intent intent) {
        this.intent = intent;
    }
}
