/*
 * Receives notification broadcasts: it hands every intent to
 * ChabokFirebaseMessaging.handleClickNotification. Then, only when the intent carries
 * action_button set to true, it cancels the notification whose id is in the notificationId extra.
 */
package com.lorredex.push.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.lorredex.push.ChabokFirebaseMessaging;
import com.lorredex.push.Logger;

public class ChabokNotificationOpenedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.debug(Logger.logTag, "----> Broadcast received a notification action with " + intent);
        ChabokFirebaseMessaging.handleClickNotification(context, intent);

        // The false default means intents without this extra, such as plain taps, leave the
        // notification alone here.
        if (intent.getBooleanExtra("action_button", false)) {
            NotificationManagerCompat nm = NotificationManagerCompat.from(context);
            // If the id extra is missing, the notification with id 1 is cancelled.
            nm.cancel(intent.getIntExtra("notificationId", 1));
        }

    }

}
