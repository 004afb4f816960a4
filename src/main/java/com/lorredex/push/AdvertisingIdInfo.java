/*
 * Immutable holder pairing an advertising identifier with a tracking flag. The package-private
 * constructor sets both values once, and they are only read afterwards.
 */
package com.lorredex.push;

public final class AdvertisingIdInfo {

    private final String id;
    /**
     * A boxed Boolean, so null is a possible value alongside true and false.
     */
    private final Boolean trackingEnabled;

    AdvertisingIdInfo(String advertisingId, Boolean trackingEnabled) {
        this.id = advertisingId;
        this.trackingEnabled = trackingEnabled;
    }

    public final String getAdvertisingId() {
        return this.id;
    }

    public final Boolean getTrackingEnabled() {
        return this.trackingEnabled;
    }
}
