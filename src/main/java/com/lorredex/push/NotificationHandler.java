package com.lorredex.push;

import android.support.v4.app.NotificationCompat;

/**
 * Apps subclass this to take part in showing and opening notifications; the defaults keep the
 * library's own behaviour.
 */
public class NotificationHandler {

    /**
     * @return the activity to open for this notification, or null for the default one
     */
    public Class getActivityClass(ChabokNotification notification) {
        // Null falls back to the library's default activity.
        return null;
    }

    /**
     * Lets the app change the notification before it is shown.
     *
     * @return false to keep the library from showing it
     */
    public boolean buildNotification(ChabokNotification notification, NotificationCompat.Builder builder) {
        // The builder can be changed in place here; returning false means the notification is not
        // shown.
        return true;
    }

    /**
     * @return false to keep the library from starting an activity or opening a link
     */
    public boolean notificationOpened(ChabokNotification notification, ChabokNotificationAction action) {
        // Returning true keeps the library's default handling of the open or action.
        return true;
    }
}
