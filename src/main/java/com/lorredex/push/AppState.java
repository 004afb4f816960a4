package com.lorredex.push;

/**
 * Application life-cycle states posted on the event bus.
 */
public enum AppState {
    INITIALIZED,
    LAUNCH,
    INSTALL,
    FOREGROUND,
    BACKGROUND,
    REGISTERING,
    REGISTERED,
    PROTECTED_GRANT_NEEDED
}
