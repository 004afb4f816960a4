/*
 * Holds the default push host and a default timeout of 1000 ms.
 */
package com.lorredex.push;

public final class PushDefaults {

    static String host = "push.service.example";
    public static int timeoutMillis = 1000;
}
