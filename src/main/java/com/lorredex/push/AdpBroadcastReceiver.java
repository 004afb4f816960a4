/*
 * Restarts the push service when the device finishes booting or when a restart broadcast arrives,
 * but only if the client reports it should stay sticky.
 */
package com.lorredex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdpBroadcastReceiver extends BroadcastReceiver {

    private static String logTag = AdpBroadcastReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")
                || intent.getAction().equalsIgnoreCase("com.lorredex.push.service.RESTART")) {
            Logger.info(logTag, "AdpBroadcastReceiver is starting push service for " + intent.getAction());
            // Both matching actions reach this check; when shouldBeSticky is false the broadcast
            // is logged and nothing starts.
            if (AdpPushClient.get().shouldBeSticky()) {
                PushService.startWithAction(context, "START");
            }
        }
    }
}
