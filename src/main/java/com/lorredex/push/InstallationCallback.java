/*
 * Handles the result of saving a device installation and carries a set of static helpers used
 * elsewhere in the push client. On success or failure, the callback updates the registration flags
 * on the client reached through the save task. It reports once to the register callback and posts
 * state to the event bus, then starts or restarts the push service on success or schedules a retry
 * on failure. Both paths end by counting down the latch, so a waiting thread is released. Every
 * static preference helper goes through getSharedPrefs, so the store it settles on is used for the
 * rest of the process. The other helpers convert Bundle, JSON and plain Java values, build an
 * encoded device fingerprint from packed flags, read the Google Play advertising id, build
 * notification buttons, get and set bean properties by reflection, and do small string checks.
 */
package com.lorredex.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.widget.RemoteViews;

import com.brasavel.sdk.data.callbacks.ModelCallback;
import com.brasavel.sdk.remoting.Hidden;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Bidi;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallationCallback implements ModelCallback {
    /**
     * Gives both callbacks access to the client whose registration flags they change, the
     * installation being saved, and the registering object that holds registerCallback and userId.
     */
    private SaveInstallationTask saveTask;
    /**
     * Counted down once at the end of each callback, so a thread waiting on installation is
     * released whether the save succeeds or fails.
     */
    private CountDownLatch installationLatch;
    /**
     * Process-wide cache filled lazily by getSharedPrefs and never cleared here; it is not
     * synchronized, so two first calls at the same time may each run the lookup.
     */
    private static SharedPreferences sharedPrefs = null;

    InstallationCallback(SaveInstallationTask saveTask, CountDownLatch installationLatch) {
        this.saveTask = saveTask;
        this.installationLatch = installationLatch;
    }

    @Override
    public final void onSuccess() {
        // Runs when the save succeeds: marks the client registered, notifies listeners, clears
        // one-shot state and starts the push service.
        Logger.debug(AdpPushClient.TAG, "installation.save().onSuccess()");
        Logger.debug(AdpPushClient.TAG, String.format(Locale.getDefault(), "installation onSuccess called in `%s` Thread (%d)", new Object[]{Thread.currentThread().getName(), Long.valueOf(Thread.currentThread().getId())}));
        // Clearing registering lets a later registration attempt begin; registeredOnce records
        // that at least one save has succeeded.
        this.saveTask.client.registering = false;
        this.saveTask.client.registeredOnce = true;
        // Resets the shared static retry count, so a later failure starts counting again from
        // zero.
        AdpPushClient.installationRetries = 0;
        Logger.info("PushLibrary", "Device saved: " + this.saveTask.installation.getInstallationId());
        this.saveTask.client.eventBus.post(AppState.REGISTERED);
        // The callback is nulled after use, so a later save result does not report to the same
        // caller a second time.
        if (this.saveTask.finalThis.registerCallback != null) {
            this.saveTask.finalThis.registerCallback.onSuccess(this.saveTask.finalThis.userId.reveal());
            this.saveTask.finalThis.registerCallback = null;
        }
        // The deferred deep link is fetched only on a first install and only when a listener
        // exists to receive it; this check must run before isNewInstall is cleared below.
        if (this.saveTask.client.isNewInstall && (this.saveTask.client.onDeeplinkResponseListener != null || this.saveTask.client.deferredDataListener != null)) {
            this.saveTask.client.getDeferredDeepLink();
        }
        this.saveTask.client._isLoggedInNow = false;
        this.saveTask.client.isNewInstall = false;
        this.saveTask.client.userHash = "";
        this.saveTask.client.isLaunched = false;
        // Persists the installation flag, which is one of the six keys isChabokPrefs requires
        // before it will recognise a preference store.
        this.saveTask.client.getSharedPreferences().edit().putBoolean("chabokInstallation", true).apply();
        // With restartService set, subscriptions are marked dirty before the service restarts, so
        // they are sent again; otherwise the service is only started.
        if (this.saveTask.restartService) {
            AdpPushClient.get().makeSubsDirty();
            PushService.startWithAction(this.saveTask.client.getApplicationContext(), "RESTART");
        } else {
            PushService.startWithAction(this.saveTask.client.getApplicationContext(), "START");
        }
        Logger.debug(AdpPushClient.TAG, "_installationLatch countdown");
        // Counting down last means a thread returning from await sees every field update made
        // above.
        this.installationLatch.countDown();
    }

    @Override
    public final void onFailure(Throwable error) {
        // Runs when the save fails: clears the registration flags, reports the error, announces
        // disconnection and schedules another attempt.
        Logger.debug(AdpPushClient.TAG, "installation.save().onError()");
        Logger.debug(AdpPushClient.TAG, String.format(Locale.getDefault(), "installation onError called in `%s` Thread (%d)", new Object[]{Thread.currentThread().getName(), Long.valueOf(Thread.currentThread().getId())}));
        this.saveTask.client.registering = false;
        this.saveTask.client.registeredOnce = false;
        // As on success, the register callback gets the error at most once and is then dropped.
        if (this.saveTask.finalThis.registerCallback != null) {
            this.saveTask.finalThis.registerCallback.onFailure(error);
            this.saveTask.finalThis.registerCallback = null;
        }
        Logger.errorWithCause(AdpPushClient.TAG, "Cannot save device, Reason: " + error.getMessage(), error);
        this.saveTask.client.eventBus.post(ConnectionStatus.DISCONNECTED);
        this.saveTask.client.eventBus.post(ChabokCommunicateStatus.FailInstallationReq);
        // The retry is scheduled before the latch is released, so a waiting thread resumes after
        // the next attempt is already arranged.
        this.saveTask.client.retryRegistrationBackoff();
        Logger.debug(AdpPushClient.TAG, "_installationLatch countdown");
        this.installationLatch.countDown();
    }

    @Nullable
    private static SharedPreferences findChabokPrefs(File[] sharedPrefsFile, File sharedPrefDirPath, Context context) {
        if (sharedPrefsFile == null) {
            return null;
        }
        for (File file : sharedPrefsFile) {
            String prefsName = file.getName();
            int lastDotPos = prefsName.lastIndexOf(".");
            if (lastDotPos > 0) {
                prefsName = prefsName.substring(0, lastDotPos);
            }
            Logger.debug(Logger.logTag, "=======> getSharedPref: " + prefsName + ". filename = " + file.getName());
            SharedPreferences tmpSharedPref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            if (isChabokPrefs(tmpSharedPref)) {
                Logger.debug(Logger.logTag, "=======> isChabokPref");
                // Tries to rename the matched file. A failed rename is ignored, and the store
                // already opened is returned either way.
                File xmlChabokPrefFile = new File(sharedPrefDirPath.getPath() + "" + ".xml");
                if (file.renameTo(xmlChabokPrefFile)) {
                    Logger.debug(Logger.logTag, "=======> Renamed to " + xmlChabokPrefFile.getName());
                }
                return tmpSharedPref;
            }
        }
        return null;
    }

    private static boolean isChabokPrefs(SharedPreferences prefs) {
        // A store counts as the library's only if it holds all six keys; a null store or one
        // missing any key gives false.
        if (prefs == null) {
            return false;
        }
        if (!prefs.contains("host") || !prefs.contains("applicationId") || !prefs.contains("AppLaunched") || !prefs.contains("userId") || !prefs.contains("port") || !prefs.contains("chabokInstallation")) {
            return false;
        }
        return true;
    }

    public static SharedPreferences getSharedPrefs(Context context) {
        // Returns the cached store when present; otherwise a fixed store is tried first and,
        // failing that, the preference files on disk are scanned.
        if (sharedPrefs != null) {
            return sharedPrefs;
        }
        SharedPreferences tmpSharedPref = context.getSharedPreferences("", Context.MODE_PRIVATE);
        if (isChabokPrefs(tmpSharedPref)) {
            Logger.debug(Logger.logTag, "=======> Open last pref file.");
            sharedPrefs = tmpSharedPref;
            return tmpSharedPref;
        } else {
            // Otherwise look through the stored preference files for one holding the library's keys
            File[] sharedPrefsFile;
            // Android keeps preference XML files in the shared_prefs folder under the app's data
            // directory.
            File sharedPrefDirPath = new File(context.getApplicationInfo().dataDir, "shared_prefs");
            // With no such folder the array stays null, and findChabokPrefs then returns null.
            if (!sharedPrefDirPath.exists() || !sharedPrefDirPath.isDirectory()) {
                sharedPrefsFile = null;
            } else {
                sharedPrefsFile = sharedPrefDirPath.listFiles();
                Arrays.sort(sharedPrefsFile, new FileModifiedComparator());
            }
            sharedPrefs = findChabokPrefs(sharedPrefsFile, sharedPrefDirPath, context);
            // If no file matches, the fixed store is used even though it lacks the keys. Since the
            // cache is then non-null, later calls skip the scan.
            if (sharedPrefs == null) {
                Logger.debug(Logger.logTag, "sharedPreferencesInstance is null");
                sharedPrefs = context.getSharedPreferences("", Context.MODE_PRIVATE);
            }
            Logger.debug(Logger.logTag, "sharedPreferencesInstance keys = " + sharedPrefs.getAll().size());
            return sharedPrefs;
        }
    }

    public static void saveCredential(Context context, SecureString value, String key) {
        // The key argument is converted by ValueCipher.hexToString before use. The revealed value
        // goes through ValueCipher.encrypt and is stored as a string; apply() writes to disk
        // asynchronously.
        String realKey = ValueCipher.hexToString(key);
        getSharedPrefs(context).edit().putString(realKey, ValueCipher.encrypt(context, value.reveal())).apply();
    }

    @Nullable
    public static SecureString getCredential(Context context, String key) {
        String realKey = ValueCipher.hexToString(key);
        // A missing key yields null, which is still passed to ValueCipher.decrypt and wrapped.
        String value = getSharedPrefs(context).getString(realKey, null);
        return SecureString.wrap(ValueCipher.decrypt(context, value));
    }

    public static void setPlayServicesMissing(Context context, boolean value) {
        // Stores the flag under a key converted from a fixed hex constant, the same way credential
        // keys are.
        String realKey = ValueCipher.hexToString("6e6f47434d");
        getSharedPrefs(context).edit().putBoolean(realKey, value).apply();
    }

    public static String getStoredUsername(Context context) {
        // Reads the credential stored under a fixed hex key and returns its revealed text.
        return getCredential(context, "750e9a04a3a1e5c6").reveal();
    }

    public static String getStoredPassword(Context context) {
        return getCredential(context, "70617373776f7264").reveal();
    }

    public static SecureString getStoredUserId(Context context) {
        // Returns the wrapped value without revealing it, leaving that to the caller.
        return getCredential(context, "757365724964");
    }

    public static void clearStoredUserId(Context context) {
        // Uses the same key constant as getStoredUserId, so it removes exactly the entry that
        // method reads.
        String realKey = ValueCipher.hexToString("757365724964");
        getSharedPrefs(context).edit().remove(realKey).apply();
    }

    public static String getStoredAppId(Context context) {
        return getCredential(context, "61018258783df1290e77fe5c9d").reveal();
    }

    public static void clearSubscriptionDirty(Context context, boolean isDirty) {
        // Writes false, so isSubscriptionDirty reports clean until the flag is set again.
        getSharedPrefs(context).edit().putBoolean("subscriptionDirty", false).apply();
    }

    public static boolean isSubscriptionDirty(Context context) {
        // An absent flag reads as true, so a fresh store reports subscriptions as dirty until they
        // are cleared.
        return getSharedPrefs(context).getBoolean("subscriptionDirty", true);
    }

    public static void setTopics(Context context, Set<String> topics) {
        getSharedPrefs(context).edit().putStringSet("topics", topics).apply();
    }

    public static Set<String> getTopics(Context context) {
        // Returns a new empty set when no topics are stored, never null.
        return getSharedPrefs(context).getStringSet("topics", new HashSet());
    }

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        // The active network may be null when the device has no connection.
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo activeInfo = getActiveNetworkInfo(context);
        // True only when there is an active network, it is connected, and its type is mobile;
        // Wi-Fi or no network both give false.
        if (activeInfo == null || !activeInfo.isConnected() || activeInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        return true;
    }

    static Map<String, Object> bundleToMap(Bundle bundle) {
        // Copies the bundle's entries into a new map, replacing each Datetime with its getTime()
        // long; other values are kept as they are, not deep-copied. A null bundle gives null.
        if (bundle == null) {
            return null;
        }
        Map<String, Object> result = new HashMap();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Datetime) {
                result.put(key, Long.valueOf(((Datetime) value).getTime()));
            } else {
                result.put(key, value);
            }
        }
        return result;
    }

    static JSONObject bundleToJson(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        // Each value is converted by toJsonValue. If put throws for one key, the trace is printed,
        // that key is skipped and the loop goes on. A null from toJsonValue makes put remove the
        // key, so unsupported values are left out.
        JSONObject jsonBundle = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                jsonBundle.put(key, toJsonValue(bundle.get(key)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonBundle;
    }

    private static Object toJsonValue(Object o) {
        // Tests run in order: null becomes JSONObject.NULL, and existing JSON values pass through.
        // Collections become arrays, arrays go to primitiveArrayToJson, maps become objects, and
        // boxed primitives and strings pass through. Any other java.* type becomes its toString(),
        // a Datetime becomes its getTime() long, and anything else becomes null. For example,
        // int[]{1,2} gives [1,2].
        if (o == null) {
            return JSONObject.NULL;
        }
        if (!(o instanceof JSONArray) && !(o instanceof JSONObject)) {
            if (o.equals(JSONObject.NULL)) {
                return o;
            }
            try {
                if (o instanceof Collection) {
                    return new JSONArray((Collection) o);
                }
                if (o.getClass().isArray()) {
                    return primitiveArrayToJson(o);
                }
                if (o instanceof Map) {
                    return new JSONObject((Map) o);
                }
                if ((o instanceof Boolean) || (o instanceof Byte) || (o instanceof Character) || (o instanceof Double) || (o instanceof Float) || (o instanceof Integer) || (o instanceof Long) || (o instanceof Short) || (o instanceof String)) {
                    return o;
                }
                // getPackage() can return null for some classes; the resulting exception is caught
                // below and yields null.
                if (o.getClass().getPackage().getName().startsWith("java.")) {
                    return o.toString();
                }
                if (!(o instanceof Datetime)) {
                    return null;
                }
                return Long.valueOf(((Datetime) o).getTime());
            } catch (Exception e) {
                return null;
            }
        }
        return o;
    }

    static Object toPlainValue(Object o) {
        // Follows the same order as toJsonValue, except that a Datetime passes through unchanged
        // and any other unknown type gives null. Elements inside arrays still go through
        // toJsonValue, so a Datetime nested in an array becomes a long.
        if (o == null) {
            return JSONObject.NULL;
        }
        if (!(o instanceof JSONArray) && !(o instanceof JSONObject)) {
            if (o.equals(JSONObject.NULL)) {
                return o;
            }
            try {
                if (o instanceof Collection) {
                    return new JSONArray((Collection) o);
                }
                if (o.getClass().isArray()) {
                    return primitiveArrayToJson(o);
                }
                if (o instanceof Map) {
                    return new JSONObject((Map) o);
                }
                if ((o instanceof Boolean) || (o instanceof Byte) || (o instanceof Character) || (o instanceof Double) || (o instanceof Float) || (o instanceof Integer) || (o instanceof Long) || (o instanceof Short) || (o instanceof String) || (o instanceof Datetime)) {
                    return o;
                }
                if (o.getClass().getPackage().getName().startsWith("java.")) {
                    return o.toString();
                }
                return null;
            } catch (Exception e) {
                return null;
            }
        }
        return o;
    }

    static JSONArray primitiveArrayToJson(Object object) throws JSONException {
        // Accepts any array, not only primitive ones. Array.get boxes each element, and each is
        // converted by toJsonValue, so nested arrays become nested JSONArrays. A non-array
        // argument raises JSONException.
        JSONArray jsonArray = new JSONArray();
        if (!object.getClass().isArray()) {
            throw new JSONException("Not a primitive array: " + object.getClass());
        }
        int length = Array.getLength(object);
        for (int i = 0; i < length; i++) {
            jsonArray.put(toJsonValue(Array.get(object, i)));
        }
        return jsonArray;
    }

    static Object jsonToJava(Object value) throws JSONException {
        // Recursively turns JSON values into Java ones: JSONObject.NULL becomes null, objects
        // become HashMaps and arrays become Lists; other values are returned as they are. For
        // example, {"a":[1,null]} gives {a=[1, null]}.
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            Map<String, Object> result = new HashMap();
            JSONObject json = (JSONObject) value;
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                result.put(key, jsonToJava(json.get(key)));
            }
            return result;
        }
        if (value instanceof JSONArray) {
            return jsonArrayToList((JSONArray) value);
        }
        return value;
    }

    private static List jsonArrayToList(JSONArray array) throws JSONException {
        // Each element is converted through jsonToJava, so nested objects and arrays become maps
        // and lists too.
        List<Object> result = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            result.add(jsonToJava(array.get(i)));
        }
        return result;
    }

    private static String bytesToString(byte[] bytes) {
        // Decodes with the platform default charset, which is UTF-8 on Android.
        return new String(bytes);
    }

    private static boolean isBinaryPresent(String binaryName) {
        // Appends the name to up to eight directory prefixes and returns true at the first path
        // that exists. Any exception is printed and leaves the result false.
        String[] paths = new String[]{};
        boolean result = false;
        try {
            for (int i = 0; i < 8; i++) {
                if (new File(paths[i] + binaryName).exists()) {
                    result = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static boolean isRooted() {
        // Converts a fixed byte pair to hex with toHexString and checks for a file of that name.
        return isBinaryPresent(toHexString(new byte[]{115, 117}));
    }

    public static String getNetworkOperatorName(Context context) {
        // Returns an empty string when no TelephonyManager is available.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "";
        }
        return tm.getNetworkOperatorName();
    }

    private static String getSystemProperty(String property) throws Exception {
        // Loads a class whose name is built from bytes and calls its static get(String)
        // reflectively; any failure propagates to the caller.
        Class<?> propertyClass = Class.forName(bytesToString(new byte[]{}));
        return (String) propertyClass.getMethod("get", new Class[]{String.class}).invoke(propertyClass, new Object[]{property});
    }

    private static boolean isEmulator() {
        // Combines three system-property checks, and the result is true when any of them holds. If
        // one lookup throws, the remaining checks are skipped and stay false.
        boolean result = false;
        String[] items = new String[]{};
        boolean option1 = false;
        boolean option2 = false;
        boolean option3 = false;
        try {
            option1 = getSystemProperty(items[0]).contains(items[1]);
            option2 = getSystemProperty(items[2]).length() > 0;
            option3 = getSystemProperty(items[3]).equals(items[4]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (option1 || option2 || option3) {
            result = true;
        }
        return result;
    }

    @Nullable
    public static String getAppSignature(Context context) throws PackageManager.NameNotFoundException {
        // Hashes the first signing certificate and returns it as hex; gives null when there is no
        // signature. An unknown package name raises NameNotFoundException.
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        if (info.signatures != null && info.signatures.length > 0) {
            return hashSignature(info.signatures[0].toByteArray());
        }
        return null;
    }

    @Nullable
    private static String hashSignature(byte[] signature) {
        // The digest algorithm name is built from bytes. An unknown algorithm or any other failure
        // prints the trace and returns null.
        String algorithm = bytesToString(new byte[]{});
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(signature);
            return toHexString(md.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e2) {
            e2.printStackTrace();
            return null;
        }
    }

    private static String toHexString(byte[] value) {
        // Writes each byte as two uppercase hex digits, high nibble first. Masking with 0xff turns
        // a signed byte into 0..255, e.g. -1 gives 255, which becomes "FF", and 10 becomes "0A".
        char[] hexArray = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] hexChars = new char[(value.length << 1)];
        for (int j = 0; j < value.length; j++) {
            int v = value[j] & 0xff;
            hexChars[j << 1] = hexArray[v >>> 4];
            hexChars[(j << 1) + 1] = hexArray[v & 15];
        }
        return new String(hexChars);
    }

    // Packs the flags into an int, the first element becoming the highest bit
    private static int packBooleans(Boolean[] bs) {
        int i = 0;
        List booleans = Arrays.asList(bs);
        // Reversing makes the last flag bit 0, so {true, false} becomes [false, true] and packs to
        // 2. Arrays.asList is a view of the array, so the caller's array is reversed as well.
        Collections.reverse(booleans);
        int result = 0;
        while (i < booleans.size()) {
            if (((Boolean) booleans.get(i)).booleanValue()) {
                result |= 1 << i;
            }
            i++;
        }
        return result;
    }

    @NonNull
    public static String getDeviceFingerprint(Context context) {
        try {
            Bundle fields = new Bundle();
            // Packs two flags, a match on Build.TAGS and the isRooted result, so both true gives
            // 3.
            fields.putInt("", packBooleans(new Boolean[]{Boolean.valueOf(Build.TAGS != null && Build.TAGS.contains(bytesToString(new byte[]{}))), Boolean.valueOf(isRooted())}));
            String test = bytesToString(new byte[]{});
            // True when the network operator name equals a fixed string built from bytes.
            boolean check = test.equals(getNetworkOperatorName(context));
            String[] buildHints = new String[]{};
            // True when any listed Build field starts with or contains one of the hint strings.
            boolean buildMatch = (Build.BRAND.startsWith(buildHints[0]) && Build.DEVICE.startsWith(buildHints[0]))
                    || Build.FINGERPRINT.startsWith(buildHints[0]) || Build.FINGERPRINT.startsWith(buildHints[1])
                    || Build.HARDWARE.contains(buildHints[2]) || Build.HARDWARE.contains(buildHints[3]) || Build.MODEL.contains(buildHints[4])
                    || Build.MODEL.contains(buildHints[5]) || Build.MODEL.contains(buildHints[6]) || Build.MANUFACTURER.contains(buildHints[7])
                    || Build.PRODUCT.contains(buildHints[8]) || Build.PRODUCT.contains(buildHints[4]) || Build.PRODUCT.contains(buildHints[9])
                    || Build.PRODUCT.contains(buildHints[10]) || Build.PRODUCT.contains(buildHints[11])
                    || Build.PRODUCT.contains(buildHints[12]) || Build.PRODUCT.contains(buildHints[13]);
            String[] buildValues = new String[]{};
            // Counts how many of seven Build field groups equal one of the listed values; each
            // group adds at most one.
            int matches = 0;
            if (Build.PRODUCT.equals(buildValues[0]) || Build.PRODUCT.equals(buildValues[1]) || Build.PRODUCT.equals(buildValues[2])
                    || Build.PRODUCT.equals(buildValues[3])) {
                matches++;
            }
            if (Build.MANUFACTURER.equals(buildValues[4]) || Build.MANUFACTURER.equals(buildValues[5])) {
                matches++;
            }
            if (Build.BRAND.equals(buildValues[6]) || Build.BRAND.equals(buildValues[7])) {
                matches++;
            }
            if (Build.DEVICE.equals(buildValues[6]) || Build.DEVICE.equals(buildValues[7]) || Build.DEVICE.equals(buildValues[3])) {
                matches++;
            }
            if (Build.MODEL.equals(buildValues[0]) || Build.MODEL.equals(buildValues[1]) || Build.MODEL.equals(buildValues[8])) {
                matches++;
            }
            if (Build.HARDWARE.equals(buildValues[10]) || Build.HARDWARE.equals(buildValues[9])) {
                matches++;
            }
            if (Build.FINGERPRINT.contains(buildValues[11]) || Build.FINGERPRINT.contains(buildValues[12])
                    || Build.FINGERPRINT.contains(buildValues[13]) || Build.FINGERPRINT.contains(buildValues[14])) {
                matches++;
            }
            // Packs four flags with check in the highest bit. For example, only check true gives
            // 8, and all four true gives 15. The third flag needs at least five of the seven
            // groups to match.
            fields.putInt("", packBooleans(new Boolean[]{Boolean.valueOf(check), Boolean.valueOf(buildMatch), Boolean.valueOf(matches > 4), Boolean.valueOf(isEmulator())}));
            if (fields.size() == 0) {
                return "INVALID";
            }
            JSONObject fieldsJson = bundleToJson(fields);
            // NO_WRAP keeps the output on one line with no newline characters.
            return Base64.encodeToString(fieldsJson.toString().getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "INVALID";
        }
    }

    public static boolean hasResource(String name, String type, Context context) {
        // getIdentifier returns 0 when no resource has that name and type in this package.
        if (context.getResources().getIdentifier(name, type, context.getPackageName()) != 0) {
            return true;
        }
        return false;
    }

    public static AdvertisingIdInfo getGooglePlayInfo(Context context, long timeoutInMillis) throws Exception {
        // The lookup below blocks while waiting for the service binder, so calls on the main
        // thread are refused.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Google Play Services info can't be accessed from the main thread");
        }
        try {
            // Throws NameNotFoundException when the Play Store package is not installed; that
            // exception and every other failure are rethrown unchanged.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            BlockingServiceConnection gServiceConn = new BlockingServiceConnection(timeoutInMillis);
            Intent gServiceIntent = new Intent("com.google.android.gms.ads.identifier.service.START");
            gServiceIntent.setPackage("com.google.android.gms");
            // The intent is restricted to the Play services package. A false return from
            // bindService means no binding was made, so this path skips unbinding.
            if (!context.bindService(gServiceIntent, gServiceConn, Context.BIND_AUTO_CREATE)) {
                throw new IOException("Google Play connection failed");
            }
            try {
                // Waits for the binder using the timeout given to the connection, then reads the
                // id and the limit-ad-tracking flag through it.
                AdvertisingIdInterface serviceInterface = new AdvertisingIdInterface(gServiceConn.awaitBinder());
                return new AdvertisingIdInfo(serviceInterface.getId(), serviceInterface.isLimitAdTrackingEnabled(true));
            } catch (Exception exception) {
                throw exception;
            } finally {
                // Unbinds on both the success and the failure path once binding has succeeded.
                context.unbindService(gServiceConn);
            }
        } catch (Exception exception2) {
            throw exception2;
        }
    }

    private static Object getAdvertisingIdInfo(Context c) throws Exception {
        Class[] clsArgs = new Class[]{Context.class};
        Object[] objArgs = new Object[]{c};
        // Calls the static getAdvertisingIdInfo(Context) by reflection with a null instance, so
        // the code compiles without the ads library. A missing class raises
        // ClassNotFoundException.
        return invokeMethodOn(Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient"), "getAdvertisingIdInfo", null, clsArgs, objArgs);
    }

    static String getAdvertisingId(Context context) {
        try {
            // Any Throwable, including a missing library, gives null instead of an error.
            return (String) invokeMethod(getAdvertisingIdInfo(context), "getId", null, new Object[0]);
        } catch (Throwable th) {
            return null;
        }
    }

    static Boolean getAdTrackingEnabled(Context context) {
        try {
            Boolean isLimited = (Boolean) invokeMethod(getAdvertisingIdInfo(context), "isLimitAdTrackingEnabled", null, new Object[0]);
            if (isLimited == null) {
                return null;
            }
            // Inverts the limit flag, so limited tracking gives false; a null flag or any failure
            // gives null.
            return Boolean.valueOf(!isLimited.booleanValue());
        } catch (Throwable th) {
            return null;
        }
    }

    static Object invokeMethod(Object instance, String methodName, Class[] parameterTypes, Object... args) throws Exception {
        // Looks up the method on the instance's runtime class with null parameter types, which
        // getMethod treats as none, so only public no-argument methods match.
        return invokeMethodOn(instance.getClass(), methodName, instance, null, args);
    }

    private static Object invokeMethodOn(Class classObject, String methodName, Object instance, Class[] parameterTypes, Object... args) throws Exception {
        // getMethod finds public methods, inherited ones included; a null instance is used for
        // static methods.
        Method method = classObject.getMethod(methodName, parameterTypes);
        if (method == null) {
            return null;
        }
        return method.invoke(instance, args);
    }

    public static RemoteViews buildNotificationButton(NotificationCompat.Action action, int buttonColor, Context context) {
        // An action without a PendingIntent gets no click handler, so its button shows but does
        // nothing when tapped.
        boolean dummy = action.actionIntent == null;
        RemoteViews button = new RemoteViews(context.getPackageName(), R.layout.action_button);
        // The button colour is also the icon tint, and a tint of 0 leaves the icon untinted.
        Bitmap buttonIcon = loadTintedBitmap(action.getIcon(), buttonColor, 0, context);
        if (buttonIcon != null) {
            button.setImageViewBitmap(R.id.action_icon, buttonIcon);
            button.setViewVisibility(R.id.action_icon, View.VISIBLE);
        } else {
            // With no icon, the title gets 20dp horizontal and 5dp vertical padding instead; this
            // is applied only from API 16, where setViewPadding exists.
            button.setViewVisibility(R.id.action_icon, View.GONE);
            int smallPadding = dpToPx(5, context);
            int mediumPadding = dpToPx(20, context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                button.setViewPadding(R.id.action_title, mediumPadding, smallPadding, mediumPadding, smallPadding);
            }
        }
        // A colour of -1 leaves the layout's default text colour.
        if (buttonColor != -1) {
            button.setTextColor(R.id.action_title, buttonColor);
        }
        button.setTextViewText(R.id.action_title, action.title);
        if (!dummy) {
            button.setOnClickPendingIntent(R.id.action_container, action.actionIntent);
        }
        // Content descriptions on remote views need API 15, so older devices skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            button.setContentDescription(R.id.action_container, action.title);
        }
        return button;
    }

    @Nullable
    private static Bitmap loadTintedBitmap(int drawableRes, int tint, int dummy, Context context) {
        try {
            Drawable d;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                d = context.getResources().getDrawable(drawableRes, context.getTheme());
            } else {
                d = context.getResources().getDrawable(drawableRes);
            }
            int width = d.getIntrinsicWidth();
            int height = d.getIntrinsicHeight();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            d.setBounds(0, 0, width, height);
            if (tint != 0) {
                d.mutate().setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN));
            }
            d.draw(new Canvas(bitmap));
            return bitmap;
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int dpToPx(int dp, Context context) {
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 5dp at density
        // 1.5 gives 7.5 + 0.5 = 8, and 20dp gives 30.5, which becomes 30.
        return (int) ((((float) dp) * context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    public static boolean isLtrText(String text) {
        // Null counts as left-to-right. Otherwise the text is true only if it is entirely
        // left-to-right, so any right-to-left run gives false.
        if (text == null) {
            return true;
        }
        return new Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).isLeftToRight();
    }

    public static void setProperties(Object object, Map<String, ? extends Object> properties, boolean includeSuperClasses) {
        // For each non-empty key, builds a setter name, e.g. "name" becomes setName, and calls
        // that setter with the value. Hidden setters are skipped, and a failing call is logged
        // without stopping the remaining keys. A null value is only given to setters whose
        // parameter is a reference type.
        if (object != null && properties != null) {
            Class<? extends Object> clazz = object.getClass();
            for (Map.Entry<String, ? extends Object> entry : properties.entrySet()) {
                String name = entry.getKey();
                Object genericValue = entry.getValue();
                if (name != null && name.length() != 0) {
                    String accessorName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                    Method method = null;
                    if (genericValue != null) {
                        try {
                            // Tries an exact match on the value's runtime class first. This fails
                            // when the parameter is a primitive or a supertype, and the exception
                            // is swallowed so the scan below runs.
                            method = clazz.getMethod(accessorName, new Class[]{genericValue.getClass()});
                        } catch (Exception e) {
                        }
                    }
                    if (method == null) {
                        // Takes the first public one-argument setter that fits, in getMethods
                        // order. A reference parameter must accept the value's class.
                        for (Method setterMethod : clazz.getMethods()) {
                            if (setterMethod.getName().equals(accessorName)) {
                                Class<?>[] paramType = setterMethod.getParameterTypes();
                                if (paramType.length == 1) {
                                    Class wrapped;
                                    Class primitive = paramType[0];
                                    if (!primitive.isPrimitive()) {
                                        if (genericValue == null || primitive.isAssignableFrom(genericValue.getClass())) {
                                            method = setterMethod;
                                            break;
                                        }
                                    } else if (genericValue != null) {
                                        // A primitive parameter accepts its own wrapper or a narrower numeric one
                                        wrapped = genericValue.getClass();
                                        // A primitive parameter takes the matching wrapper or a
                                        // narrower numeric one, so an Integer can reach an int,
                                        // long, float or double setter, but a Long cannot reach an
                                        // int.
                                        if (primitive == Boolean.TYPE) {
                                            if (wrapped != Boolean.class) {
                                                continue;
                                            }
                                            method = setterMethod;
                                            break;
                                        } else if (primitive == Byte.TYPE) {
                                            if (wrapped != Byte.class) {
                                                continue;
                                            }
                                            method = setterMethod;
                                            break;
                                        } else if (primitive == Character.TYPE) {
                                            if (wrapped != Character.class) {
                                                continue;
                                            }
                                            method = setterMethod;
                                            break;
                                        } else if (primitive == Short.TYPE) {
                                            if (!(wrapped == Short.class || wrapped == Byte.class)) {
                                                continue;
                                            }
                                            method = setterMethod;
                                            break;
                                        } else if (primitive == Integer.TYPE) {
                                            if (!(wrapped == Integer.class || wrapped == Character.class || wrapped == Short.class || wrapped == Byte.class)) {
                                                continue;
                                            }
                                            method = setterMethod;
                                            break;
                                        } else if (primitive == Long.TYPE) {
                                            if (!(wrapped == Long.class || wrapped == Integer.class || wrapped == Character.class || wrapped == Short.class || wrapped == Byte.class)) {
                                                continue;
                                            }
                                            method = setterMethod;
                                            break;
                                        } else if (primitive == Float.TYPE) {
                                            if (!(wrapped == Float.class || wrapped == Long.class || wrapped == Integer.class || wrapped == Character.class || wrapped == Short.class || wrapped == Byte.class)) {
                                                continue;
                                            }
                                            method = setterMethod;
                                            break;
                                        } else if (primitive != Double.TYPE) {
                                            continue;
                                        } else if (wrapped == Double.class || wrapped == Float.class || wrapped == Long.class || wrapped == Integer.class || wrapped == Character.class || wrapped == Short.class || wrapped == Byte.class) {
                                            method = setterMethod;
                                            break;
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                            }
                        }
                    }
                    // Setters marked Hidden are never called, even when they match.
                    if (method != null && method.getAnnotation(Hidden.class) == null) {
                        try {
                            method.invoke(object, new Object[]{genericValue});
                        } catch (Exception e2) {
                            Logger.errorWithCause("BeanUtil", accessorName + "() failed", e2);
                        }
                    }
                }
            }
        }
    }

    public static Map<String, Object> beanToMap(Object bean, boolean recursive, boolean deep) {
        // Collects public no-argument, non-void getters not declared by Object and not marked
        // Hidden. Each property name drops "get" and lowers the first letter, e.g. getUserName
        // gives userName. Names that do not then start with an uppercase letter are skipped.
        // recursive picks getMethods, public and inherited, over getDeclaredMethods. A null bean
        // gives an empty map.
        Map<String, Object> result = new HashMap();
        if (bean == null) {
            return result;
        }
        Class<?> clazz = bean.getClass();
        for (Method method : recursive ? clazz.getMethods() : clazz.getDeclaredMethods()) {
            if (method.getDeclaringClass() != Object.class && method.getParameterTypes().length <= 0 && !method.getReturnType().equals(Void.TYPE)) {
                if (method.getAnnotation(Hidden.class) != null) {
                    continue;
                } else {
                    String prop = "";
                    String methodName = method.getName();
                    if (methodName.startsWith("get")) {
                        prop = methodName.substring(3);
                    } else if (methodName.startsWith("")) {
                        prop = methodName.substring(2);
                    }
                    if (prop.length() > 0 && Character.isUpperCase(prop.charAt(0))) {
                        prop = Character.toLowerCase(prop.charAt(0)) + prop.substring(1);
                        Object value = null;
                        try {
                            // If the getter throws, the error is logged and the property is stored
                            // as null.
                            value = method.invoke(bean, new Object[0]);
                        } catch (Exception e) {
                            Logger.errorWithCause("BeanUtil", method.getName() + "() failed", e);
                        }
                        // In deep mode, simple values are stored as they are. Maps get String
                        // keys, iterables and arrays become lists, and any other object becomes a
                        // nested map. A null value counts as simple, so the later getClass() call
                        // never sees null.
                        if (deep) {
                            if (isSimpleValue(value)) {
                                result.put(prop, value);
                            } else if (value instanceof Map) {
                                Map<String, Object> subMap = new HashMap();
                                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                                    subMap.put(String.valueOf(entry.getKey()), toMapOrSimple(entry.getValue(), recursive));
                                }
                                result.put(prop, subMap);
                            } else if (value instanceof Iterable) {
                                List<Object> subList = new ArrayList();
                                for (Object v : (Iterable) value) {
                                    subList.add(toMapOrSimple(v, recursive));
                                }
                                result.put(prop, subList);
                            } else if (value.getClass().isArray()) {
                                List<Object> subList2 = new ArrayList();
                                int n = Array.getLength(value);
                                for (int i = 0; i < n; i++) {
                                    subList2.add(toMapOrSimple(Array.get(value, i), recursive));
                                }
                                result.put(prop, subList2);
                            } else {
                                result.put(prop, beanToMap(value, recursive, deep));
                            }
                        } else {
                            result.put(prop, value);
                        }
                    }
                }
            } else {
                continue;
            }
        }
        return result;
    }

    private static boolean isSimpleValue(Object o) {
        // Null counts as simple, so it is stored as a plain value rather than expanded.
        if (o == null || isSimpleType(o.getClass())) {
            return true;
        }
        return false;
    }

    private static boolean isSimpleType(Class<?> clazz) {
        // Array dimensions are stripped first, so int[][] and String[] count as simple and are
        // stored without conversion.
        while (clazz.isArray()) {
            clazz = clazz.getComponentType();
        }
        if (clazz.isPrimitive() || CharSequence.class.isAssignableFrom(clazz) || Character.class.isAssignableFrom(clazz) || Boolean.class.isAssignableFrom(clazz) || Number.class.isAssignableFrom(clazz)) {
            return true;
        }
        return false;
    }

    private static Object toMapOrSimple(Object o, boolean recursive) {
        if (isSimpleValue(o)) {
            return o;
        }
        // Nested objects are always expanded deeply, whatever the caller's deep flag.
        return beanToMap(o, recursive, true);
    }

    public static MqttException createMqttException(int reasonCode) {
        // Failed-authentication and not-authorized codes produce MqttSecurityException, a
        // subclass, so callers can catch those separately; every other code produces a plain
        // MqttException.
        switch (reasonCode) {
            case MqttException.REASON_CODE_FAILED_AUTHENTICATION:
            case MqttException.REASON_CODE_NOT_AUTHORIZED:
                return new MqttSecurityException(reasonCode);
            default:
                return new MqttException(reasonCode);
        }
    }

    public static boolean isClassAvailable(String fullQualifiedName) {
        boolean result = false;
        try {
            // Class.forName also initialises the class. Only ClassNotFoundException is caught, so
            // other linkage errors propagate.
            Class.forName(fullQualifiedName);
            result = true;
        } catch (ClassNotFoundException e) {
        }
        return result;
    }

    public static boolean equalsAny(CharSequence string, CharSequence[] searchStrings) {
        boolean ans = false;
        if (string == null) {
            ans = false;
        }
        for (int i = 0; i < searchStrings.length; i++) {
            // Each entry's own equals decides the match, so a String entry matches only a String
            // with the same characters, not a StringBuilder. A null input never matches.
            ans = ans || searchStrings[i].equals(string);
        }
        return ans;
    }

    public static boolean containsAnyChar(CharSequence seq, CharSequence searchChars) {
        // True when any character of seq appears in searchChars. A null or empty seq, or an empty
        // search set, gives false.
        char[] chars = searchChars instanceof String ? ((String) searchChars).toCharArray() : toCharArray(searchChars);
        if (isEmpty(seq) || chars == null || chars.length == 0) {
            return false;
        }
        int strLen = seq.length();
        int searchLen = chars.length;
        int strLastIndex = strLen - 1;
        int searchLastIndex = searchLen - 1;
        for (int i = 0; i < strLen; i++) {
            char ch = seq.charAt(i);
            for (int j = 0; j < searchLen; j++) {
                if (chars[j] == ch) {
                    // A high surrogate counts only when the following character also matches the
                    // next search character, so half of a surrogate pair does not match. The
                    // exception is when the surrogate is the last search character.
                    if (!Character.isHighSurrogate(ch)) {
                        return true;
                    }
                    if (j == searchLastIndex) {
                        return true;
                    }
                    if (i < strLastIndex && chars[j + 1] == seq.charAt(i + 1)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean isEmpty(CharSequence cs) {
        if (cs == null || cs.length() == 0) {
            return true;
        }
        return false;
    }

    private static char[] toCharArray(CharSequence seq) {
        char[] buffer = new char[seq.length()];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = seq.charAt(i);
        }
        return buffer;
    }

    public static int countOccurrences(CharSequence str, CharSequence sub) {
        // Counts non-overlapping matches by jumping past each one. For example, "aaaa" with "aa"
        // finds index 0, then index 2, then nothing at 4, giving 2. Empty or null input gives 0.
        if (isEmpty(str) || isEmpty(sub)) {
            return 0;
        }
        int count = 0;
        int idx = 0;
        while (true) {
            idx = str.toString().indexOf(sub.toString(), idx);
            if (idx == -1) {
                return count;
            }
            count++;
            idx += sub.length();
        }
    }
}
