/*
 * Lists the configurations that fromEnvironment can pick; a null value there picks development.
 */
package com.lorredex.push.config;

public enum Environment {
    SANDBOX, PRODUCTION
}
