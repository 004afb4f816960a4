/*
 * Base for the per-environment settings: the constructor calls the subclass's loadValues to fill
 * the package-private fields, which the final getters then return. A missing resource during
 * loading becomes an IllegalStateException. decodeValue undoes two layers, Base64 and then hex
 * pairs, and fromEnvironment picks the subclass.
 */
package com.lorredex.push.config;

import android.content.res.Resources;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public abstract class EnvironmentConfig {
    String appKey = "";
    String adHost = "";
    String uploadEndpoint = "";
    String pushDomain = "";
    boolean reportErrors = false;
    boolean pushNotifications = false;

    /**
     * loadValues runs in this constructor, before any subclass field initializers, so overrides
     * must not rely on subclass fields.
     */
    EnvironmentConfig() {
        try {
            loadValues();
        } catch (Resources.NotFoundException e) {
            String errorMessage = "AdpPushClient not initialized, Make sure to put the json files in root of your project. Please see http://docs.push.example/setup";
            throw new IllegalStateException(errorMessage);
        }
    }


    protected abstract void loadValues();

    public abstract String getEnvironmentName();

    final public String getAppKey() {
        return this.appKey;
    }

    final public String getAdHost() {
        return this.adHost;
    }

    final public String getUploadEndpoint() {
        return this.uploadEndpoint;
    }

    final public String getPushDomain() {
        return this.pushDomain;
    }

    final public boolean isReportErrors() {
        return this.reportErrors;
    }

    final public boolean isPushNotifications() {
        return this.pushNotifications;
    }

    // Decodes the stored value, then turns its hex pairs into characters
    static String decodeValue(String encodedValue) {
        String str;
        // Example: Base64 text that decodes to "4869" yields "Hi", as 0x48 is 'H' and 0x69 is 'i'.
        // Bad Base64 or bad hex throws, since only UnsupportedEncodingException is caught.
        try {
            str = new String(Base64.decode(encodedValue.getBytes("UTF-8"), Base64.NO_WRAP));
            str = hexToString(str);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            str = encodedValue;
        }
        return str;
    }

    /**
     * Takes two characters at a time, so odd-length input makes substring throw on the last
     * character.
     */
    private static String hexToString(String hexStr) {
        StringBuilder sb = new StringBuilder();

        //split the string into pairs of two
        for (int i = 0; i < hexStr.length(); i += 2) {
            //extract two characters from hex string
            String output = hexStr.substring(i, i + 2);
            //change it into base 16 and typecast as the character
            int decimal = Integer.parseInt(output, 16);
            sb.append((char) decimal);
        }
        return sb.toString();
    }

    public static EnvironmentConfig fromEnvironment(Environment environment) {
        // Null selects DevelopmentConfig; both enum constants have cases, so the trailing null is
        // reached only for a constant without one.
        if (environment == null) {
            return new DevelopmentConfig();
        }
        switch (environment) {
            case PRODUCTION:
                return new ProductionConfig();
            case SANDBOX:
                return new SandboxConfig();
        }
        return null;
    }
}
