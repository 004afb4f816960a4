package com.lorredex.push;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

/**
 * CharSequence wrapper for secure data like passwords and tokens.
 *
 * <p>The characters are not kept in plain form: each one is stored XOR'ed with a
 * randomly generated int, and the random ints are kept in a separate array.
 */
public final class SecureString implements CharSequence {
    /**
     * Random per-character ints; charAt recovers a character as keyMask[i] ^ maskedChars[i], so
     * both arrays must always have the same length.
     */
    private final int[] keyMask;
    private final int[] maskedChars;

    /**
     * True only for a wrapped null String, which makes reveal() and toString() return null instead
     * of an empty string.
     */
    private boolean nullable = false;

    /**
     * Null is kept apart from empty: wrap(null) reveals null, wrap("") reveals "".
     */
    public static SecureString wrap(@Nullable String string) {
        if (string == null) {
            return new SecureString(true);
        }

        return new SecureString(string);

    }


    private SecureString(boolean nullable) {
        this(0, 0, null);
        this.nullable=nullable;
    }

    public SecureString(@NonNull CharSequence original) {
        this(0, original.length(), original);

    }

    /**
     * A copy of the range start to end, with a fresh mask; with a null copyFrom both arrays stay
     * zero-filled with the given length.
     */
    private SecureString(int start, int end, CharSequence copyFrom) {
        int length = end - start;
        keyMask = new int[length];
        maskedChars = new int[length];
        maskChars(start, length, copyFrom);

    }

    @Override
    public final char charAt(int i) {
        return (char) (keyMask[i] ^ maskedChars[i]);
    }

    @Override
    public final int length() {
        return maskedChars.length;
    }

    @Override
    public final CharSequence subSequence(int start, int end) {
        // Reads through this object's charAt, so the new range is masked again with new random
        // ints.
        return new SecureString(start, end, this);
    }

    /**
     * @return The unmasked String, or null if this wraps a null String.
     */
    public final String reveal() {
        if (nullable) {
            return null;
        }

        char[] chars = new char[maskedChars.length];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = charAt(i);
        }

        return new String(chars);
    }

    /**
     * Calling toString defeats the purpose of masking. Use length() and charAt() methods instead.
     *
     * @return null for a wrapped null String, the plain value at verbose log level,
     * otherwise "Secure:" followed by a random UUID.
     */
    @Override
    @Nullable
    public final String toString() {
        if (nullable) {
            return null;
        }

        if(Logger.logLevel == LogLevel.VERBOSE)
            return reveal();

        return "Secure:"+ UUID.randomUUID();
    }

    /**
     * Overwrites both arrays once the object is collected, so no masked pair stays in memory after
     * that.
     */
    @Override
    public final void finalize() throws Throwable {
        Arrays.fill(maskedChars, '0');
        Arrays.fill(keyMask, 0);
        super.finalize();
    }

    /**
     * Masks the characters of a part of the given sequence.
     *
     * @param offset The beginning of the substring.
     * @param length The length of the substring.
     * @param s  The String. Mask nothing if you pass null for this parameter.
     */
    private void maskChars(int offset, int length, CharSequence s) {
        if (s == null) {
            return;
        }

        // A new random int is drawn per character, so two wraps of the same text hold different
        // arrays.
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < length; i++) {
            char c = s.charAt(offset + i);
            keyMask[i] = random.nextInt();
            maskedChars[i] = keyMask[i] ^ c;
        }
    }
}
