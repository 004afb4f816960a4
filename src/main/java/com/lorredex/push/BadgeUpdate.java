package com.lorredex.push;

/**
 * Posted on the event bus when the badge count is set.
 */
public class BadgeUpdate {
    /**
     * Set once by the constructor and never changed.
     */
    private final int badge;

    public BadgeUpdate(int badge) {
        this.badge = badge;
    }

    public int getBadge() {
        return badge;
    }
}
