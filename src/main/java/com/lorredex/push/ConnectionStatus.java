package com.lorredex.push;

/**
 * State of the realtime connection, posted on the event bus whenever it changes.
 */
public enum ConnectionStatus {
    NOT_INITIALIZED,
    CONNECTING,
    CONNECTED,
    DISCONNECTED
}
