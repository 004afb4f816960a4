/*
 * Enumerates the three payload kinds the package distinguishes.
 */
package com.lorredex.push;

enum PayloadType {

    message,
    event,
    track
}
