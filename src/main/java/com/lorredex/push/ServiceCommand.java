package com.lorredex.push;

/**
 * Commands for the push service over the event bus; PushServiceManager subscribes to them, nothing
 * posts one yet.
 */
enum ServiceCommand {
}
