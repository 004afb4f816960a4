package com.lorredex.push;

import android.util.Log;

/**
 * Library log levels; a message is logged when its android.util.Log priority is at least the
 * current level's.
 */
public enum LogLevel {
    VERBOSE(Log.VERBOSE),
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR);

    /**
     * Compared with android.util.Log priorities: a WARN (5) message passes a DEBUG (3) level.
     */
    final int androidLogLevel;

    LogLevel(int androidLogLevel) {
        this.androidLogLevel = androidLogLevel;
    }
}
