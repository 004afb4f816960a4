package com.lorredex.push;

/**
 * Device-level events posted on the event bus.
 */
public enum DeviceEvents {
    /** The server dropped the installation id and a new one is being created. */
    DeviceIdChange
}
