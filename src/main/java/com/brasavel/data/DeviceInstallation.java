/*
 * Keeps this device's push installation record and syncs it with the remote "installation"
 * repository: app id and version, user id, device token, subscriptions, time zone, status and
 * advertising id. The constructor restores the installation id and the device token from shared
 * preferences. toMap flattens the non-null fields, and saveInstallation sends them together with
 * the caller's properties, then stores the returned id encrypted so a later constructor can read
 * it back. The device token and ad id setters also write to preferences as soon as they are
 * called. The other remote methods each send one named method on a new repository and pass the
 * outcome to an optional callback.
 */
package com.brasavel.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.brasavel.sdk.remoting.Hidden;
import com.brasavel.sdk.data.callbacks.ModelCallback;
import com.brasavel.sdk.data.callbacks.ParamsFilter;
import com.brasavel.sdk.data.callbacks.ResponseCallback;
import com.brasavel.sdk.data.callbacks.ResponseHandler;
import com.lorredex.push.SecureString;
import com.lorredex.push.Callback;
import com.lorredex.push.DeferredData;
import com.lorredex.push.DeviceEvents;
import com.lorredex.push.InstallationCallback;
import com.lorredex.push.Logger;
import com.lorredex.push.ValueCipher;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInstallation {

    private final Context context;

    /**
     * Source of the "installation" repositories; each getRepository call builds a new repository
     * bound to this client.
     */
    private final NoBackupPreferences adapter;

    /**
     * Server-assigned id, typed as Object because it keeps whatever JSON type the server returned,
     * for example an Integer or a String. It is null until restored from preferences or set by a
     * successful save, and is cleared again when a save gets a 404.
     */
    Object installationId;
    private String appId;
    private String appVersion;
    private SecureString userId;
    /**
     * Restored by the constructor only when the stored version code matches the running build.
     */
    private SecureString deviceToken;
    private String[] subscriptions;
    private String timeZone;
    /**
     * Set to "Active" by the constructor and sent unchanged by toMap.
     */
    private String status;


    private String adId;
    /**
     * A primitive, unlike the other fields, so toMap sends it even when it was never set, as
     * false.
     */
    private boolean adIdEnabled;

    private String tokenStatus;
    /**
     * Built by setTokenError with "code" and "message" entries; toMap sends it under the key
     * "tokenErr".
     */
    private HashMap<String, Object> tokenError;

    public final Object getInstallationId() {
        return installationId;
    }

    public final void setAppId(String appId) {
        this.appId = appId;
    }

    public final void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public final void setUserId(SecureString userId) {
        this.userId = userId;
    }

    public final SecureString getDeviceToken() {
        return deviceToken;
    }

    public final void setDeviceToken(SecureString deviceToken) {
        this.deviceToken = deviceToken;
        // The version code is saved next to the token so the constructor can drop a token written
        // by a different build; apply() writes asynchronously.
        SharedPreferences sharedPrefs = InstallationCallback.getSharedPrefs(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("deviceToken", this.deviceToken.reveal());
        editor.putInt("appVersion", getVersionCode());
        editor.apply();
    }

    public final void setTokenStatus(String tokenStatus) {
        this.tokenStatus = tokenStatus;
    }

    public final String getTokenStatus() {
        return tokenStatus;
    }

    public final void setTokenError(String errorMessage, int errorCode) {
        // A null message returns early and leaves any earlier tokenError in place rather than
        // clearing it.
        if (errorMessage == null) {
            Logger.debug(Logger.logTag,"errorMessage in tokenError is null....");
            return;
        }
        HashMap<String, Object> tokenError = new HashMap<String, Object>();
        tokenError.put("code", errorCode);
        tokenError.put("message", errorMessage);
        this.tokenError = tokenError;
    }

    public final void setSubscriptions(String[] subscriptions) {
        this.subscriptions = subscriptions;
    }

    public final void setAdId(String adId) {
        this.adId = adId;
        // Written to preferences as well as to the field, and getAdId reads preferences first.
        InstallationCallback.getSharedPrefs(context).edit().putString("CHK_AD_ID", adId).apply();
    }

    public final String getAdId() {
        // The stored preference wins and the field is only the fallback when the key is absent, so
        // an ad id saved in an earlier run is returned even before setAdId is called in this one.
        return InstallationCallback.getSharedPrefs(context).getString("CHK_AD_ID", adId);
    }

    public final void setAdIdEnabled(boolean adIdEnabled) {
        this.adIdEnabled = adIdEnabled;
    }

    /**
     * deviceType and adIdEnabled are always present; every other key appears only when non-null.
     */
    @Hidden
    public final HashMap<String, Object> toMap() {
        HashMap<String,Object> updatedPropsMap = new HashMap<>();
        if (installationId != null) updatedPropsMap.put("id", installationId);
        if (appId != null) updatedPropsMap.put("appId", appId);
        // getAdId reads preferences on each of its two calls here.
        if (getAdId() != null) updatedPropsMap.put("adId", getAdId());
        if (appVersion != null) updatedPropsMap.put("appVersion", appVersion);
        // A SecureString whose revealed value is null is left out, the same as userId below.
        if (deviceToken != null && deviceToken.reveal() != null) updatedPropsMap.put("deviceToken", deviceToken.reveal());
        if (tokenError != null) updatedPropsMap.put("tokenErr", tokenError);
        if (tokenStatus != null) updatedPropsMap.put("tokenStatus",tokenStatus);
        updatedPropsMap.put("deviceType", "android");
        if (userId != null && userId.reveal() != null) updatedPropsMap.put("userId", userId.reveal());
        if (subscriptions != null) updatedPropsMap.put("subscriptions", subscriptions);
        if (timeZone != null) updatedPropsMap.put("timeZone", timeZone);
        if (status != null) updatedPropsMap.put("status", status);
        updatedPropsMap.put("adIdEnabled", adIdEnabled);
        return updatedPropsMap;
    }

    public DeviceInstallation(Context context, final NoBackupPreferences adapter) {
        this.context = context;
        this.adapter = adapter;

        String versionName = null;
        try {
            // If the package lookup fails, appVersion stays null and toMap omits it.
            versionName = getPackageInfo().versionName;
        } catch (PackageManager.NameNotFoundException ignored) {}
        this.appVersion = versionName;
        this.status = "Active";
        // The default zone ID, for example "Europe/Paris", is read once here and is not refreshed
        // if the zone changes later.
        this.timeZone  = TimeZone.getDefault().getID();

        SharedPreferences preferences = InstallationCallback.getSharedPrefs(this.context);
        // The id is stored encrypted as a one-element JSON array, the form that saveInstallation's
        // success path writes.
        String storedId = ValueCipher.decrypt(this.context, preferences.getString("installationId", null));
        if (storedId != null) {
            try {
                // Element 0 keeps the original JSON type: a stored "[42]" yields Integer 42 and
                // "["abc"]" yields the String abc. A parse failure is only logged and leaves
                // installationId null, so toMap sends no id.
                this.installationId = new JSONArray(storedId).get(0);
            } catch (JSONException e) {
                Logger.errorWithCause("LoopBack", "Cannot parse installation id '" + storedId + "'", e);
            }
        }

        // A missing key defaults to Integer.MIN_VALUE, the same value getVersionCode returns when
        // the lookup fails. With a stored 12 and a running versionCode of 13 the check fails, and
        // deviceToken stays null until setDeviceToken is called again.
        int versionCode = preferences.getInt("appVersion", Integer.MIN_VALUE);
        if (versionCode == this.getVersionCode()) {
            this.deviceToken = SecureString.wrap(preferences.getString("deviceToken", null));
        }
    }

    public final void saveInstallation(final Map<String, ?> properties, final InstallationCallback callback, final ParamsFilter beforeSend) {
        Repository<RemoteModel> repository = adapter.getRepository("installation");

        // Attributes are layered with putAll, so each later layer overrides the one before it: the
        // bean map first, then toMap, then the caller's properties, which win on any shared key.
        final RemoteModel model = repository.create(InstallationCallback.beanToMap(this, false, false));
        model.putAttributes(this.toMap());
        model.putAttributes(properties);


        // RemoteModel.save sends "create" when the filtered params carry no id and "save"
        // otherwise, and it calls beforeSend.apply, so beforeSend must be non-null.
        model.save(new ModelCallback() {

            @Override
            public final void onSuccess() {
                // Read from the model, which stores any id returned in the save response.
                installationId = model.getRemoteId();
                // the id is stored wrapped in a JSON array and encrypted
                SharedPreferences.Editor editor = InstallationCallback.getSharedPrefs(context).edit();
                // For example, id 42 is serialized as "[42]" before encryption, which is the form
                // the constructor parses.
                String serializedId = new JSONArray().put(installationId).toString();
                editor.putString("installationId", ValueCipher.encrypt(context, serializedId));
                editor.apply();

                if (callback != null) callback.onSuccess();
            }

            @Override
            public final void onFailure(Throwable throwable) {
                // Recovery runs only for a 404 on a known id, meaning the server no longer has
                // that record.
                if (throwable instanceof HttpResponseException &&
                        ((HttpResponseException) throwable).getStatusCode() == 404) {

                    if (installationId != null) {
                        installationId = null;
                        // Posted before the retry so subscribers learn that the old id is gone.
                        EventBus.getDefault().post(DeviceEvents.DeviceIdChange);
                        // saves a new installation
                        saveInstallation(properties, callback, beforeSend);
                        return;
                    }
                }

                if (callback != null) callback.onFailure(throwable);
            }
        }, beforeSend);
    }

    /**
     * params are forwarded exactly as given; nothing is added to them here.
     */
    public final void updateDeviceToken(Map<String, Object> params, final Callback callback) {
        Repository<RemoteModel> repository = adapter.getRepository("installation");

        repository.send("updateDeviceToken", params, new ResponseHandler<>(repository, new ResponseCallback<RemoteModel>() {
            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) callback.onFailure(throwable);
            }

            @Override
            public void onSuccess(RemoteModel response) {
                if (callback != null) callback.onSuccess(response);
            }
        }));
    }

    public final void addTags(String[] tags, final Callback callback) {
        Repository<RemoteModel> repository = adapter.getRepository("installation");

        Map<String, Object> params = new HashMap<>();
        // Tags are sent with the current user id, so userId must be set before this call.
        params.put("userId", userId.reveal());
        params.put("tags", tags);
        repository.send("addTags", params, new ResponseHandler<>(repository, new ResponseCallback<RemoteModel>() {
            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) callback.onFailure(throwable);
            }

            @Override
            public void onSuccess(RemoteModel response) {
                if (callback != null) callback.onSuccess(response);
            }
        }));
    }

    public final void removeTags(String[] tags, final Callback callback) {
        Repository<RemoteModel> repository = adapter.getRepository("installation");

        Map<String, Object> params = new HashMap<>();
        // Same precondition as addTags: userId must already be set.
        params.put("userId", userId.reveal());
        params.put("tags", tags);
        repository.send("removeTags", params, new ResponseHandler<>(repository, new ResponseCallback<RemoteModel>() {
            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) callback.onFailure(throwable);
            }

            @Override
            public void onSuccess(RemoteModel response) {
                if (callback != null) callback.onSuccess(response);
            }
        }));
    }

    /**
     * The installationId parameter shadows the field, so the caller chooses which id is sent;
     * metadata is sent under "__meta".
     */
    public final void setUserInfo(final String installationId, final Map<String, Object>updatedProperties, final JSONObject metadata, final Callback callback) {
        Repository<RemoteModel> repository = adapter.getRepository("installation");

        Map<String, Object> params = new HashMap<>();
        params.put("installationId", installationId);
        params.put("data", updatedProperties);
        params.put("__meta", metadata);
        repository.send("userInfo", params, new ResponseHandler<>(repository, new ResponseCallback<RemoteModel>() {
            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) callback.onFailure(throwable);
            }

            @Override
            public void onSuccess(RemoteModel response) {
                if (callback != null) callback.onSuccess(response);
            }
        }));
    }

    /**
     * As in setUserInfo, the id comes from the parameter and not from the field; the JSON array is
     * sent under "attributes".
     */
    public final void incrementAttributes(final String installationId, final JSONArray array, final Callback callback) {
        Repository<RemoteModel> repository = adapter.getRepository("installation");

        Map<String, Object> params = new HashMap<>();
        params.put("attributes", array);
        params.put("installationId", installationId);
        repository.send("incrementAttribute", params, new ResponseHandler<>(repository, new ResponseCallback<RemoteModel>() {
            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) callback.onFailure(throwable);
            }

            @Override
            public void onSuccess(RemoteModel response) {
                if (callback != null) callback.onSuccess(response);
            }
        }));
    }

    public final void getDeferredDeepLink(final String id, final Callback<DeferredData> callback) {
        Repository<RemoteModel> repository = adapter.getRepository("installation");

        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        repository.send("deferredDeepLink", params, new ResponseHandler<>(repository, new ResponseCallback<RemoteModel>() {
            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) callback.onFailure(throwable);
            }

            @Override
            public void onSuccess(RemoteModel response) {
                Uri deepLink = null;
                String label = null;

                // Each missing or null key leaves its value null. A response with only "label"
                // yields DeferredData(null, label), and a null response yields DeferredData(null,
                // null); a non-null callback is called on success in each of these cases.
                if (response != null) {
                    final Map<String, ?> responseDetails = response.toParams();
                    if(responseDetails != null && responseDetails.containsKey("deepLink") && responseDetails.get("deepLink") != null){
                        // The value goes through toString before parsing, so a non-string value is
                        // also accepted.
                        deepLink = Uri.parse(responseDetails.get("deepLink").toString());
                    }

                    if(responseDetails != null && responseDetails.containsKey("label") && responseDetails.get("label") != null){
                        label = responseDetails.get("label").toString();
                    }

                }

                if (callback != null) callback.onSuccess( new DeferredData(deepLink,label));
            }
        }));
    }

    /**
     * properties become the request params directly.
     */
    public final void sendEvents(Map<String, Object> properties, final Callback callback) {
        Repository<RemoteModel> repository = adapter.getRepository("installation");
        Logger.debug(Logger.logTag,"$$$$$$$$$$$$$ before SEND EVENTS $$$$$$$$$$$$$");
        repository.send("events", properties, new ResponseHandler<>(repository, new ResponseCallback<RemoteModel>() {
            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) callback.onFailure(throwable);
            }

            @Override
            public void onSuccess(RemoteModel response) {
                if (callback != null) callback.onSuccess(response);
            }
        }));
    }

    /**
     * Returning Integer.MIN_VALUE on failure matches the constructor's default for a missing
     * stored version.
     */
    private int getVersionCode() {
        try {
            return getPackageInfo().versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return Integer.MIN_VALUE;
        }
    }

    @Hidden
    private PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
        // Flags 0 request the basic PackageInfo, which is enough for versionName and versionCode.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }
}
