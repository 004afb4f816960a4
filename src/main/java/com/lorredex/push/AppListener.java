package com.lorredex.push;

/**
 * Told when the application as a whole comes to the foreground or goes to the background.
 */
public interface AppListener {

    /**
     * @param activityClass the class of the activity whose resume brought the app to the foreground
     */
    void onBecameForeground(Class activityClass);

    /**
     * Called only when no activity has resumed within the delay after the last pause.
     */
    void onBecameBackground();
}
