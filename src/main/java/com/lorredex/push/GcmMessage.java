package com.lorredex.push;

/**
 * No fields or methods; it carries only its type.
 */
public class GcmMessage {
}
