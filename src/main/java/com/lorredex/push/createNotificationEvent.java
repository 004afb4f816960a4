/*
 * A value holder with no setters that passes one notification's intent, the push client and two
 * flags to whoever handles it; the dismiss argument becomes the canceled flag.
 */
package com.lorredex.push;

import android.content.Intent;

/**
 * Carries the intent and client for one notification; the canNotify argument becomes the enabled
 * flag.
 */
public class createNotificationEvent {
    private Intent intent;
    private boolean enabled;
    private boolean canceled;
    private AdpPushClient client;

    /**
     * No argument is checked, so a null intent or client is returned as given.
     */
    public createNotificationEvent(AdpPushClient client, Intent intent, boolean canNotify, boolean dismiss) {
        this.intent = intent;
        this.client = client;
        this.enabled = canNotify;
        this.canceled = dismiss;
    }

    public final Intent getIntent() {
        return intent;
    }

    public final AdpPushClient getClient() {
        return client;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final boolean isCanceled() {
        return canceled;
    }
}
