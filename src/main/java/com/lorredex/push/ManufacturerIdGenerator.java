package com.lorredex.push;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for AdpPushClient.getManufacturerId: the digit list, the separator of the joined
 * values and the hex SHA-256 digest of the result.
 */
final class ManufacturerIdGenerator {

    enum Separator {
        COLON(":");

        private final String value;

        Separator(String value) {
            this.value = value;
        }

        String getValue() {
            return value;
        }
    }

    /**
     * Always COLON.
     */
    Separator getSeparator() {
        return Separator.COLON;
    }

    /**
     * @return a mutable list of the digits, in order
     */
    static List<Long> toDigitList(long[] digits) {
        // An independent copy, so changing the list does not touch the array.
        List<Long> list = new ArrayList<Long>(digits.length);
        for (long digit : digits) {
            list.add(digit);
        }
        return list;
    }

    /**
     * @return the lower-case hex SHA-256 digest of the UTF-8 bytes of the input
     */
    static String hash(String input) throws NoSuchAlgorithmException {
        // SHA-256 always gives 32 bytes, so the result is always 64 hex characters.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Two digits per byte with zero padding, and negative bytes print unsigned: 0x0A gives
            // "0a", -1 gives "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
