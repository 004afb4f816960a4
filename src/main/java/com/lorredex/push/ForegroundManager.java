package com.lorredex.push;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the application's activities: the first resume after being in the background makes the
 * app foreground; when no activity is resumed for BACKGROUND_DELAY_MILLIS after a pause (so moving
 * between activities does not count) it is background again.
 */
final class ForegroundManager implements Application.ActivityLifecycleCallbacks {
    /**
     * Activity A pausing and B resuming within 500 ms keeps the app in the foreground.
     */
    private static final long BACKGROUND_DELAY_MILLIS = 500;
    /**
     * Created and registered only through the synchronized get().
     */
    private static ForegroundManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so listeners can be added or cleared while a notification loop is running.
     */
    private final List<AppListener> listeners = new CopyOnWriteArrayList<AppListener>();
    /**
     * Volatile because isForeground may be read off the main thread, while the lifecycle callbacks
     * write it on the main thread.
     */
    private volatile boolean foreground = false;
    private volatile String activeActivityClassName;

    private final Runnable backgroundCheck = new Runnable() {
        @Override
        public void run() {
            // Goes background only if no activity has resumed since the pause that scheduled this
            // check.
            if (foreground && activeActivityClassName == null) {
                foreground = false;
                for (AppListener listener : listeners) {
                    listener.onBecameBackground();
                }
            }
        }
    };

    /**
     * Registers the callbacks on the Application the first time.
     */
    static synchronized ForegroundManager get(Context context) {
        if (instance == null) {
            instance = new ForegroundManager();
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    void addListener(AppListener listener) {
        listeners.add(listener);
    }

    void removeListeners() {
        // Only the listeners are cleared; the lifecycle callbacks stay registered.
        listeners.clear();
    }

    boolean isForeground() {
        return foreground;
    }

    boolean isBackground() {
        return !foreground;
    }

    /**
     * @return the class name of the resumed activity, or null when none is resumed
     */
    String getActiveActivityClassName() {
        return activeActivityClassName;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Cancels a pending check, so a quick pause and resume never reports background.
        handler.removeCallbacks(backgroundCheck);
        activeActivityClassName = activity.getClass().getName();
        // Listeners hear only the background-to-foreground change, not every resume.
        if (!foreground) {
            foreground = true;
            for (AppListener listener : listeners) {
                listener.onBecameForeground(activity.getClass());
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        activeActivityClassName = null;
        // Removed before posting, so only one check is pending and each pause restarts the 500 ms.
        handler.removeCallbacks(backgroundCheck);
        handler.postDelayed(backgroundCheck, BACKGROUND_DELAY_MILLIS);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
