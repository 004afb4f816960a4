/*
 * Android service that hosts the push connection: startWithAction turns an action name into a
 * start intent, and onStartCommand dispatches that action to the PushServiceManager singleton.
 * Creation starts the manager, while destruction, task removal and low memory shut it down.
 * Whether the system restarts the service after killing it depends on
 * AdpPushClient.shouldBeSticky.
 */
package com.lorredex.push;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class PushService extends Service {

    private static final String logTag = PushService.class.getName();

    public static void startWithAction(Context context, String action) {
        if (AdpPushClient.isDisabledSdk()) return;
        Intent actionIntent = new Intent(context, PushService.class);
        actionIntent.setAction(action);
        Logger.debug(logTag, "PushService action " + action);
        try {
            // From Android O, background apps may not start services, so the start is skipped
            // unless the client reports foreground; other start failures are logged and ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !AdpPushClient.get().isForeground()) return;
            context.startService(actionIntent);
        } catch (Exception e) {
            Logger.warn(logTag, "Couldn't start service in foreground (" + AdpPushClient.get().isForeground() + ") with action " + action);
            e.printStackTrace();
            return;
        }
    }

    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches a running service by class name against this class.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (PushService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.debug(logTag, "Creating Chabok PushService");
        PushServiceManager.getInstance(this).start();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Logger.info(logTag, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ onStartCommand " + flags + ", " + startId);

        // The system restarts a sticky service with a null intent, so a missing action is handled
        // like START and connects.
        if (intent == null || intent.getAction() == null) {
            Logger.info(logTag, "Start PushService with empty action");
            PushServiceManager.getInstance(this).connect();
        } else {
            Logger.info(logTag, "PushService action " + intent.getAction() + ", foreground:" + AdpPushClient.get().isForeground() + ", screenOn:" + PushServiceManager.isScreenOn());

            switch (intent.getAction()) {
                case "START":
                    PushServiceManager.getInstance(this).connect();
                    break;
                case "RESTART":
                    PushServiceManager.getInstance(this).restartConnection();
                    break;
                case "KEEP_ALIVE":
                    PushServiceManager.getInstance(this).sendKeepAlive();
                    break;
                case "RECONNECT":
                    PushServiceManager.getInstance(this).reconnect();
                    break;
                case "DISCONNECT":
                    // Reconnect and keep-alive are cancelled first so neither reopens the
                    // connection after it is closed.
                    PushServiceManager.getInstance(this).cancelReconnect();
                    PushServiceManager.getInstance(this).cancelKeepAlive();
                    if (PushServiceManager.connection != null) {
                        PushServiceManager.connection.disconnect();
                    }
                    break;
                case "BackgroundTimeExceeded":
                    PushServiceManager.getInstance(this).shutdown();
                    break;
                default:
                    Logger.warn(logTag, "Unrecognized action " + intent.getAction());
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed;
        // START_NOT_STICKY lets it stay stopped.
        if (AdpPushClient.get().shouldBeSticky()) {
            Logger.debug(logTag, "service is sticky");
            return START_STICKY;
        } else {
            Logger.debug(logTag, "service is not sticky");
            return START_NOT_STICKY;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start intents.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.warn(logTag, "PushService removed: " + rootIntent.getAction() + rootIntent);
        // Removing the app's task shuts down the manager and dismisses the client, as low memory
        // does below.
        PushServiceManager.getInstance(this).shutdown();
        AdpPushClient.get().dismiss();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        Logger.warn(logTag, "push service low memory...");
        PushServiceManager.getInstance(this).shutdown();
        AdpPushClient.get().dismiss();
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        Logger.warn(logTag, "push service trim memory " + level);
        // Trim-memory levels are only logged; nothing is released here.
        super.onTrimMemory(level);
    }

    @Override
    public void onDestroy() {
        Logger.info(logTag, "destroying push service");
        PushServiceManager.getInstance(this).shutdown();
        super.onDestroy();
    }
}
