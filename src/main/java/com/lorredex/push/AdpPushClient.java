/*
 * Runs a push and analytics SDK through one instance, created by init and reached through get(),
 * that holds app identity, user id, channels and notification handlers. It hands work to
 * PushServiceManager, PushService, DeviceInstallation and background tasks. setApplicationContext
 * must run first; configureEnvironment then creates the instance and registers either the stored
 * user or a guest. Registration runs through _register, then doRegister on a single-thread
 * scheduler, then updateRegistration and getToken. The token comes back as a DeviceToken on the
 * default EventBus, and onEvent passes it to DeviceTokenTask. Persistent state lives in the
 * preference file from InstallationCallback.getSharedPrefs, partly encrypted with ValueCipher.
 */
package com.lorredex.push;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.brasavel.data.RemoteModel;
import com.brasavel.data.NoBackupPreferences;
import com.brasavel.sdk.data.callbacks.ResponseCallback;
import com.brasavel.data.DeviceInstallation;
import com.brasavel.data.Repository;
import com.lorredex.push.config.Environment;
import com.lorredex.push.config.EnvironmentConfig;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main class of Chabok SDK
 */
public class AdpPushClient {
    /**
     * Package name of the host app. init fills it from the static context when it first creates
     * the instance, so it stays null until then.
     */
    public static String packageName;
    /**
     * Registration retry counter read and bumped by retryRegistrationBackoff. _register resets it
     * to 0, so a new registration gets the full budget of TOTAL_RETRIES scheduled retries. It is
     * static, so every registration shares it.
     */
    static int installationRetries = 0;
    /**
     * Optional tracker label set through setDefaultTracker at any time. saveInstallation sends it
     * as "defaultTracker" when it is non-null and not blank after trimming.
     */
    private static String defaultTracker;
    // SDK version.
    public static final String SDK_VERSION = "3.5.0";


    /**
     * Intent action and extra names are fixed strings. Changing one breaks any receiver, manifest
     * filter or caller that matches on the old text.
     */
    public static final String PUSH_DELIVERY_RECEIVED_INTENT = "com.lorredex.push.client.DLVRECEIVE";
    public static final String PUSH_MSG_RECEIVED_INTENT = "com.lorredex.push.client.MSGRECEIVE";
    public static final String PUSH_MSG_RECEIVED_TOPIC = "com.lorredex.push.client.MSGRECVD_TOPIC";
    public static final String PUSH_MSG_RECEIVED_MSG = "com.lorredex.push.client.MSGRECVD_MSGBODY";

    /**
     * Manifest meta-data keys read with PackageManager.GET_META_DATA. The badge and advertising id
     * switches are turned off by the value "disable" in any letter case. The icon and color keys
     * hold resource ids, and the Firebase keys are checked before the SDK's own ones.
     */
    public static final String USE_BADGE_COUNT = "com.lorredex.push.client.BadgeCount";
    public static final String ADVERTISING_ID_ENABLED = "com.lorredex.push.client.ADVERTISING_ID_ENABLED";
    public static final String FB_DEFAULT_NOTIFICATION_ICON = "com.google.firebase.messaging.default_notification_icon";
    public static final String CHABOK_DEFAULT_NOTIFICATION_ICON = "com.lorredex.push.client.default_notification_icon";
    public static final String FB_DEFAULT_NOTIFICATION_COLOR = "com.google.firebase.messaging.default_notification_color";
    public static final String CHABOK_DEFAULT_NOTIFICATION_COLOR = "com.lorredex.push.client.default_notification_color";
    public static final String SHOW_ONLY_CHABOK_NOTIFICATIONS = "com.lorredex.push.client.SHOW_ONLY_CHABOK_NOTIFICATIONS";
    /**
     * isEnabledRealtime looks at this meta-data key but only logs that it is no longer honoured;
     * its presence or absence does not change the returned value.
     */
    public final static String DISABLE_REALTIME = "com.lorredex.push.client.DISABLE_REALTIME";

    // Tag used on log messages.
    public static final String TAG = AdpPushClient.class.getName();

    public final static int PUSH_NOTIFICATION_UPDATE = 2;

    /**
     * tracker tracking constants
     */
    public final static String APPLICATION_LAUNCH = "AppLaunched";
    /**
     * Preference keys for the launch counter (int) and last launch timestamp (long), written by
     * updateLaunchStats and read by getAppLaunchCount and getAppLaunchTime.
     */
    public final static String APPLICATION_LAUNCH_TS = "AppLaunchTs";
    public final static String ACTIVITY_KEY = "MainActivityClassName";

    public static final String PURCHASE_EVENT_NAME = "purchase";

    // Services and networking
    private static final int TOTAL_RETRIES = 10;
    /**
     * Single-thread scheduler for the 250 ms registration delay and the registration backoff
     * retries. With one thread, a delayed doRegister task and a retry never run at the same time.
     */
    private static final ScheduledExecutorService worker = Executors
            .newSingleThreadScheduledExecutor();

    // Tracks messageIds received already, so that they don't get delivered more
    // than once.
    private static Collection<String> notifs = new CircularBuffer<String>(200);

    // Use this variable to provide local instance to every method on this
    // library (singleton)
    private static AdpPushClient pushClientInstance = null;

    /**
     * Process-wide kill switch read by isDisabledSdk. It is static and not persisted, so it has to
     * be set again after each process start, ideally before configureEnvironment.
     */
    private static boolean disableSdk;

    // Application context and the activity class that handles the notifications.
    private static Context context;
    /**
     * Activity opened from notifications when no NotificationHandler supplies one.
     * setApplicationContext sets it from the launcher intent, and setActivityClass can replace it
     * at any time.
     */
    private static Class activityClass;

    // Holds a reference to the current activity, if any.
    private WeakReference<Activity> currentActivity;

    /**
     * Handlers added by addNotificationHandler. It is a HashSet, so iteration order is
     * unspecified. That matters in notifyNewMessage, getNotifActivityClass and notificationOpened,
     * where the last handler to answer wins.
     */
    private Set<NotificationHandler> handlers = new HashSet<NotificationHandler>();
    /**
     * Copy of the restartService argument of updateRegistration, parked on the instance so that
     * later steps of the asynchronous registration chain can read it.
     */
    boolean restartServiceState = false;

    // Holds a reference to the data adapter instance.
    private NoBackupPreferences adapter;
    /**
     * True from construction until the first onBecameForeground. That callback uses it to run
     * launch statistics, the LAUNCH and INSTALL posts and doRegister once for this instance.
     */
    private boolean isFreshStart = false;
    /**
     * registeredOnce makes a pending doRegister task stop early. registering turns away
     * overlapping doRegister calls and makes _register wait for AppState.REGISTERED. isNewInstall
     * is true while the stored installation flag preference is not yet true.
     */
    boolean registeredOnce = false, registering = false, isNewInstall = false;
    /**
     * lastLaunchTime is the timestamp of the previous launch, or -1, captured by updateLaunchStats
     * before it overwrites the stored value. installDate is written on the first run and read back
     * unchanged afterwards.
     */
    private long lastLaunchTime, installDate;
    /**
     * Set by updateLaunchStats on the first foreground, then sent as "launched" by
     * saveInstallation and updateInstallation.
     */
    boolean isLaunched = false;

    /**
     * The process-wide default bus, the same object EventBus.getDefault() returns elsewhere in
     * this class. DeviceToken, AppState and ConnectionStatus posts made there reach this
     * instance's onEvent methods and the one-shot subscribers registered here.
     */
    EventBus eventBus = EventBus.getDefault();

    OnDeeplinkResponseListener onDeeplinkResponseListener;
    DeferredDataListener deferredDataListener;
    /**
     * Environment configuration stored by configureEnvironment. While it is non-null, it alone
     * decides isEnabledRealtime and can disable push notifications in isEnabledPushNotification.
     */
    private EnvironmentConfig config;
    /**
     * Optional hash sent as "userHash" by saveInstallation when non-empty. login(userId, userHash)
     * sets it before registering, and guest registration resets it to "".
     */
    String userHash;

    /**
     * Set when a stored guest registers as a different real user, and cleared by guest
     * registration. saveInstallation sends "isLoggedIn" only while it is true.
     */
    boolean _isLoggedInNow = false;

    /**
     * Separate single-thread scheduler for getToken retries, so token retries do not queue behind
     * registration work on worker.
     */
    private static final ScheduledExecutorService tokenWorker = Executors
            .newSingleThreadScheduledExecutor();
    final Object _installationLock = new Object();
    final Object _tokenLock = new Object();
    /**
     * Counts getToken retries for the whole process. This class never resets it, so once
     * TOKEN_MAX_RETRIES retries have been scheduled, retryGetTokenBackoff stops scheduling more.
     */
    private static int tokenRetries = 0;
    private static final int TOKEN_MAX_RETRIES = 5;

    // Forces the service to stay sticky.
    private static boolean forceSticky = false;

    // Holds Events listener
    private ForegroundManager foreground;

    /**
     * Static, so registerOnActivityLifeCycle registers one callback object even if
     * setApplicationContext is called several times with the same Application.
     */
    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    /* Data */
    private static final String GUEST_TAG = "CHABOK_GUEST";
    private static final String META_DATA = "__meta";

    /* Strings set with push account data */
    SecureString userId;
    /**
     * appId is stored without any "/senderId" suffix by validateAndPopulate; initializeAdapter
     * derives the tenant host prefix from it. apiKey becomes the adapter's access token.
     */
    private String appId, apiKey;
    /**
     * Last known user attributes. saveUserAttributes replaces the map, and saveInstallation and
     * updateInstallation attach it as "userInfo" when it is not empty.
     */
    private HashMap<String, Object> userInfo = new HashMap<>();
    /**
     * Subscribed topics in the stored naming form: private names without a prefix, public names
     * with "public/". It starts as {"default"}, is replaced from preferences by
     * validateAndPopulate and is reset to {"default"} by unregister.
     */
    private String[] channels = {"default"};
    /**
     * Per-channel notification settings shaped as {channel: {"sound": ..., "alert": ...}}. They
     * are loaded from and saved to the "notificationSettings" preference.
     */
    private JSONObject notificationSettings;

    /**
     * Inputs to the host choice in initializeAdapter. useSecure changes only through setSecure.
     * useDev is reloaded from the "useDev" preference (default true) each time initializeAdapter
     * runs, so setDevelopment persists it first.
     */
    private boolean useSecure = true, useDev = true;
    /**
     * -1 means "not set". getNotificationIcon then falls back to manifest meta-data and the app
     * icon, and getNotificationIconSilhouette falls back to getNotificationIcon.
     */
    private int notificationIcon = -1;
    private int notificationIconSilhouette = -1;

    private EventDataSender eventDataSender = EventDataSender.getInstance();

    /**
     * Static and independent of the instance, so it can be called before setApplicationContext to
     * capture early log output.
     */
    public static void setLogLevel(LogLevel logLevel) {
        Logger.setLogLevel(logLevel);
    }

    /**
     * Set the application context to the library
     *
     * @param appContext the application context.
     * @warning YOU MUST call this method in onCreate() method of your {@link Application}
     * class <b>before</b> calling Chabok init method.
     */
    public static void setApplicationContext(Context appContext) {
        Logger.debug(TAG, "setApplicationContext is called with context = " + appContext);
        // Stores the application context rather than the passed one, so an Activity passed in is
        // not held statically. A context whose getApplicationContext() returns null is kept as
        // given.
        if (appContext.getApplicationContext() == null) {
            context = appContext;
        } else {
            context = appContext.getApplicationContext();
        }

        // Lifecycle tracking needs an Application. With another context type, currentActivity is
        // only set through setCurrentActivity.
        if (context instanceof Application) {
            registerOnActivityLifeCycle((Application) context);
        }

        // Resolved from the package's launcher intent. It is null when there is no launcher
        // activity, and setActivityClass can override it afterwards.
        activityClass = getActivityClass(context);
    }

    /**
     * Uses only the resume callback, which points currentActivity at the activity now on screen;
     * checkPlayServices and getDeviceScreenResolution read it. The static field guard keeps this
     * to one registration per process.
     */
    private static void registerOnActivityLifeCycle(Application application) {
        try {
            if (lifecycleCallbacks == null) {
                lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                    }

                    @Override
                    public void onActivityStarted(Activity activity) {

                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                       // Requires the instance to exist by the time any activity resumes: get()
                       // throws IllegalStateException otherwise. This callback runs later, outside
                       // the try that guards the registration call.
                       AdpPushClient.get().currentActivity = new WeakReference<>(activity);
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {

                    }

                    @Override
                    public void onActivityStopped(Activity activity) {

                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {

                    }
                };
                application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
        } catch (Exception e) {
            Logger.errorWithCause(TAG, "can not register activity life cycle listener", e);
        }
    }

    /**
     * Asks PackageManager for the package's launch intent and loads its component class by name.
     * Any failure, including a null launch intent when the app has no launcher activity, is
     * caught, logged as a warning and returns null.
     */
    static Class getActivityClass(Context context) {
        try {
            String packageName = context.getPackageName();
            Intent launchIntent =
                    context.getPackageManager().getLaunchIntentForPackage(packageName);

            String className = launchIntent.getComponent().getClassName();

            return Class.forName(className);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.warn(TAG, "Could not find main activity class. Please before calling Chabok init method call" +
                    " AdpPushClient.setActivityClass(MainActivity.getClass())");
        }

        return null;
    }

    /**
     * Runs once, from init. The order matters. validateAndPopulate throws before anything is
     * registered when context or credentials are missing. Bus registration lets the onEvent
     * methods receive GcmMessage and DeviceToken posts. The Play Services flag is stored before
     * shouldBeSticky reads it.
     */
    private AdpPushClient(String appId,
                          String apiKey,
                          String username,
                          String password) {

        Logger.info(TAG, "Creating a new AdpPushClient instance");
        // Make sure the AsyncTask class is loaded.
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignored) {
        }

        // Flag the app as a fresh start when applicable.
        isFreshStart = true;

        // Validate the parameters passed in order to prevent failures if they
        // are malformed or null.
        validateAndPopulate(appId, apiKey, username, password);

        // This registration is what routes GcmMessage and DeviceToken posts on the default bus to
        // this object's onEvent methods. dismiss undoes it.
        eventBus.register(this);

        // The result is stored as a flag so that isPlayServicesSupported and shouldBeSticky can
        // answer later without querying Play Services again.
        if (!checkPlayServices()) {
            InstallationCallback.setPlayServicesMissing(getApplicationContext(), true);
            Logger.warn(TAG, "No valid Google Play Services found.");
        } else {
            InstallationCallback.setPlayServicesMissing(getApplicationContext(), false);
        }
        // On the two manufacturers matched by hasProtectedAppSupport, sticky mode posts
        // PROTECTED_GRANT_NEEDED. A listener can then call showProtectedAppSettings to guide the
        // user.
        if (shouldBeSticky() && hasProtectedAppSupport()) {
            eventBus.post(AppState.PROTECTED_GRANT_NEEDED);
        }

        // Initialize the foreground manager and register the listener to handle
        // the library's state.
        foreground = ForegroundManager.get(getApplicationContext());
        // This listener drives the connection lifecycle. On foreground it starts the service and
        // cancels the disconnect alarm. On background it arms that alarm, unless the service
        // should stay sticky.
        foreground.addListener(new AppListener() {
            @Override
            public void onBecameForeground(Class clsActivity) {
                // First foreground of this instance: launch statistics, LAUNCH and, for a new
                // install, INSTALL are posted before doRegister. isFreshStart is then cleared, so
                // later returns to the foreground skip this block.
                if (isFreshStart) {
                    Logger.info(TAG, "Application Launch");
                    updateLaunchStats();
                    eventBus.post(AppState.LAUNCH);
                    if (isNewInstall)
                        eventBus.post(AppState.INSTALL);
                    doRegister();
                    isFreshStart = false;
                }
                // Auto reset defaults to true, so by default bringing the app forward cancels all
                // its notifications and sets the badge to 0.
                if (isAutoResetBadge())
                    resetBadge();

                PushService.startWithAction(getApplicationContext(), "START");

                if (!shouldBeSticky())
                    resetBackgroundTimer();

                eventBus.post(AppState.FOREGROUND);
            }

            @Override
            public void onBecameBackground() {
                if (!shouldBeSticky())
                    startBackgroundTimer();

                eventBus.post(AppState.BACKGROUND);
            }
        });
        // Must come after validateAndPopulate: it reads appId and apiKey set there.
        initializeAdapter();
        // Seeds the in-memory user id from stored credentials. Its reveal() can be null here,
        // which doRegister and the tag methods treat as not initialized.
        userId = getSecureUserId();
    }

    /**
     * Creates the single instance with double-checked locking. Later calls return the existing
     * instance and their arguments have no effect. Only the call that creates the instance posts
     * INITIALIZED.
     */
    @Deprecated
    public static AdpPushClient init(Context context,
                                     Class handlerActivity,
                                     String appId,
                                     String apiKey,
                                     String username,
                                     String password) {
        if (pushClientInstance == null) {
            synchronized (AdpPushClient.class) {
                if (pushClientInstance == null) {
                    // Reads the static context before the constructor validates it, so
                    // setApplicationContext must already have run when this line is reached.
                    packageName = AdpPushClient.context.getPackageName();
                    pushClientInstance = new AdpPushClient(appId, apiKey, username, password);
                    EventBus.getDefault().post(AppState.INITIALIZED);
                }
            }
        }
        return pushClientInstance;
    }

    /**
     * Uses the static context and activityClass captured by setApplicationContext;
     * configureEnvironment is its caller.
     */
    private static AdpPushClient init(String appId,
                                      String apiKey,
                                      String username,
                                      String password) {

        return init(context, activityClass, appId, apiKey, username, password);
    }

    /**
     * Disables or re-enables the SDK.
     *
     * @param disable Use this boolean param to disable Chabok SDK when needed
     */
    public static void setDisableSdk(boolean disable) {
        // Nothing is stopped or cleared here. Guarded methods check the flag through isDisabledSdk
        // when they start, so the change applies from the next call.
        disableSdk = disable;
        if (disable)
            Logger.warn(TAG, "Chabok has been disabled.");
    }

    /**
     * Logs a warning on each call while disabled, so code paths that check it repeatedly also log
     * repeatedly.
     */
    public static boolean isDisabledSdk() {
        if (disableSdk) {
            Logger.warn(TAG, "Chabok has been disabled by calling setDisableSdk(boolean) method.");
            return true;
        }
        return false;
    }


    /**
     * Get the current AdpPushClient instance.
     *
     * @return the current instance of AdpPushClient client
     */
    public static synchronized AdpPushClient get() {
        // get() never creates the instance. It requires configureEnvironment, or init, to have run
        // earlier in this process.
        if (pushClientInstance == null) {
            throw new IllegalStateException("AdpPushClient not initialized, Make sure to " +
                    "call AdpPushClient.configureEnvironment(Environment) in onCreate() method of your " +
                    "Application class. Please see http://docs.push.example/setup");
        }
        return pushClientInstance;
    }

    /**
     * Application context
     */
    public static Context getContext() {
        return context;
    }

    /**
     * Indicates whether the message has been notified before or not.
     */
    static boolean hasNotified(String messageId) {
        // Looks only at the in-memory buffer, constructed with capacity 200, which
        // validateAndPopulate seeds from the "notifs" preference.
        return notifs.contains(messageId);
    }

    /**
     * Initializes a new instance of the adapter to be used by the library to
     * make calls to the backend.
     */
    private void initializeAdapter() {
        // Chooses the REST base URL, realtime host and port, stores host, port and useSecure in
        // preferences and rebuilds the adapter with apiKey as its access token. Later rules win:
        // plain defaults, then the secure tenant host, then the sandbox host when useDev is set,
        // then the dev or sandbox host on port 4443 when both flags are set.
        String restApi = "https://" + PushDefaults.host + ":80/api/";
        String host = PushDefaults.host;
        String port = ":1880";
        useDev = getSharedPreferences().getBoolean("useDev", true);


        if (useSecure) {
            String tenantId = "";
            // The tenant prefix is the part of appId before "-demo" plus a dot. For example
            // "acme-demo" and "acme" both put "acme." in front of the base host. The listed demo
            // and internal ids get no prefix.
            if (!appId.equalsIgnoreCase("example-demo")
                    && !appId.equalsIgnoreCase("example-internal")
                    && !appId.equalsIgnoreCase("example-demo")) {
                tenantId = appId.split("-demo")[0] + ".";
            }
            restApi = "https://" + tenantId + PushDefaults.host + ":443/api/";
            host = tenantId + PushDefaults.host;
            port = ":4443";
        }

        // useDev defaults to true when the preference was never written. The sandbox branch
        // therefore applies until setDevelopment(false) stores false.
        if (useDev) {
            restApi = "https://sandbox.push.example:80/api/";
            host = "sandbox.push.example";
            port = ":1880";
        }

        // For development over TLS, the dev host is used when no environment was configured
        // through setEnvironment or configureEnvironment, and the sandbox host otherwise. In both
        // cases port 4443 replaces the sandbox's 1880.
        if (useDev && useSecure) {
            if (chabokEnvironment == null) {
                restApi = "https://dev.push.example:443/api/";
                host = "dev.push.example";
            } else {
                restApi = "https://sandbox.push.example:443/api/";
                host = "sandbox.push.example";
            }
            port = ":4443";
        }

        // Written before the adapter is rebuilt, so readers of these preference keys see the same
        // host and port as the new adapter.
        getSharedPreferences().edit().putString("host", host).putString("port", port).putBoolean("useSecure", useSecure).apply();

        // A new adapter is created on every call, so setDevelopment, setSecure and each doRegister
        // replace the previous one.
        adapter = new NoBackupPreferences(getApplicationContext(), restApi);
        adapter.saveAccessToken(apiKey);
    }

    /**
     * Validates the parameters passed and loads them in local properties.
     */
    private void validateAndPopulate(String appId,
                                     String apiKey,
                                     String username,
                                     String password) {

        // The context from setApplicationContext is needed for all the credential and preference
        // writes below; without it construction stops here.
        if (context == null) {
            throw new IllegalArgumentException("No Context passed, Please call " +
                    "AdpPushClient.setApplicationContext(getApplicationContext()) method before Chabok init method.");
        }


        // Each credential is checked and then saved under its own hex key with saveCredential. A
        // null password therefore throws after the username has already been saved.
        if (username == null) {
            throw new IllegalArgumentException("Please provide your username");
        }
        InstallationCallback.saveCredential(getApplicationContext(), SecureString.wrap(username),
                "757365726e616d65");

        if (password == null) {
            throw new IllegalArgumentException("Please provide your password");
        }
        InstallationCallback.saveCredential(getApplicationContext(), SecureString.wrap(password),
                "70617373776f7264");

        if (appId == null) {
            throw new IllegalArgumentException("Pleas provide your application ID");
        }

        String parsedAppId = appId;

        // An appId in the old "appId/senderId" form keeps only the part before the first slash:
        // "myapp/12345" becomes "myapp". With more than one slash the extra parts are dropped
        // without the log line.
        final String[] split = appId.split("/");
        if (split.length > 1) {
            parsedAppId = split[0];
            if (split.length == 2)
                Logger.info(Logger.logTag, "SenderId is removed from Chabok SDK v3.0.0. Remove it from appId.");
        }

        // Alright, looks like the parameters are valid. Populate the local
        // properties.
        this.apiKey = apiKey;
        this.appId = parsedAppId;
        InstallationCallback.saveCredential(getApplicationContext(), SecureString.wrap(this.appId),
                "6170706c69636174696f6e4964");

        // Topics persisted by earlier subscribe, unsubscribe or register calls replace the
        // {"default"} initial value. When none are stored, the default array itself is used.
        Set<String> topics = InstallationCallback.getSharedPrefs(getApplicationContext()).getStringSet("topics", new HashSet<>(Arrays.asList(channels)));
        channels = topics.toArray(new String[topics.size()]);

        // Load any cached notification settings.
        String settings = getSharedPreferences().getString("notificationSettings", null);
        // Corrupt cached JSON is logged and notificationSettings stays null, so
        // getNotificationSettings returns null and no settings are sent.
        if (settings != null) {
            try {
                notificationSettings = new JSONObject(settings);
            } catch (JSONException e) {
                Logger.errorWithCause(TAG, e.getMessage(), e);
            }
        }

        // Load any cached list of notifications.
        Set<String> notifsCached = getSharedPreferences().getStringSet("notifs", null);
        // Restores the ids saved by addNotifiedMessage, so a message already shown before a
        // process restart is still recognised by hasNotified.
        if (notifsCached != null)
            notifs.addAll(notifsCached);

        // See if we already have a chabok installation.

        isNewInstall = !getSharedPreferences().getBoolean("chabokInstallation", false);
        // installDate is written once, with the current time, when the preference is absent, then
        // read back on later starts. cleanData, which clears the whole file, makes it start over.
        installDate = getSharedPreferences().getLong("installDate", -1);

        if (installDate == -1) {
            long now = System.currentTimeMillis();
            getSharedPreferences().edit().putLong("installDate", now).apply();
            installDate = now;
        }
    }

    // Cancels the alarm to dispatch the next disconnect service operation.
    private void resetBackgroundTimer() {
        AlarmManager am;

        if ((am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE)) == null)
            return;

        // Cancelling works because getBackgroundIntent builds a matching PendingIntent: same
        // component, same action and request code 0.
        am.cancel(getBackgroundIntent());
    }

    // Starts the background timer. It will disconnect the service once it
    // fires.
    private void startBackgroundTimer() {
        AlarmManager am;

        if ((am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE)) == null)
            return;

        PendingIntent pi = getBackgroundIntent();

        // 170000 ms is 2 minutes 50 seconds of elapsed time. From KitKat on, set() may be deferred
        // by the system, so setExact keeps the disconnect close to that delay.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 170000, pi);
        } else {
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 170000, pi);
        }
    }

    // Gets the background disconnect intent ready to call the service and
    // dispatch the disconnect operation.
    private PendingIntent getBackgroundIntent() {
        Intent i = new Intent();
        i.setClass(getApplicationContext(), PushService.class);
        i.setAction("BackgroundTimeExceeded");
        // Flags 0 reuses one PendingIntent for this component and action. That is what lets
        // resetBackgroundTimer cancel the alarm armed by startBackgroundTimer.
        return PendingIntent.getService(getApplicationContext(), 0, i, 0);
    }

    /**
     * GCM message received.
     */
    public void onEvent(GcmMessage message) {
        // Process the message.
        Intent gcmIntent = message.intent;
        Logger.warn(TAG, "New GCM message (foreground:" + isForeground() + "): " + gcmIntent.getExtras());

        // This path posts createNotificationEvent only while the app is in the background. In the
        // foreground the message is logged and dropped.
        if (isForeground()) {
            Logger.warn(TAG, "How is this happening...!? we are in foreground, so ignore GCM message");
            return;
        }

        // isReceivedMessage calls back synchronously. The seen flag travels in
        // createNotificationEvent so its subscriber can decide whether to show the notification
        // again.
        isReceivedMessage(gcmIntent.getExtras().getString("messageId"), new Callback() {
            @Override
            public void onSuccess(Object response) {
                boolean received = (Boolean) response;
                eventBus.post(new createNotificationEvent(AdpPushClient.this, gcmIntent, true, received));
            }

            @Override
            public void onFailure(Throwable exception) {

            }
        });
    }

    /*-********************** PUBLISHING **************************-*/

    /**
     * Publishes a message to ADP.
     */
    public void publish(PushMessage message, final Callback clbk) {
        // When the SDK is disabled or realtime is off, the call returns without invoking clbk, so
        // callers cannot count on a callback in those cases.
        if (isDisabledSdk()) {
            return;
        }
        if (!isEnabledRealtime()) {
            return;
        }
        // User and channel names may not contain "/". For example the channel "news/sports" fails
        // at once through clbk, before anything reaches PushServiceManager.
        if (message.getUser().contains("/") || message.getChannel().contains("/")) {
            if (clbk != null) {
                clbk.onFailure(new Throwable("Channel or user should not contain slashes"));
            }
            return;
        }
        PushServiceManager.getInstance(getApplicationContext()).publish(message, clbk);
    }

    /**
     * Builds a PushMessage with a random UUID id and the current time as createdAt. Unlike the
     * four-argument overload, no user is set.
     */
    public void publish(String topic, String content, Callback clbk) {
        if (isDisabledSdk()) {
            return;
        }
        if (!isEnabledRealtime()) {
            return;
        }
        if (topic.contains("/")) {
            if (clbk != null) {
                clbk.onFailure(new Throwable("Channel should not contain slashes"));
            }
            return;
        }
        PushMessage msg = new PushMessage();
        msg.setId(UUID.randomUUID().toString());
        msg.setCreatedAt(System.currentTimeMillis());
        msg.setBody(content);
        msg.setChannel(topic);

        PushServiceManager.getInstance(getApplicationContext()).publish(msg, clbk);
    }

    /**
     * Same as the topic overload plus a target user. Both the topic and the user are checked for
     * slashes before the message is built.
     */
    public void publish(String user, String topic, String content, Callback clbk) {
        if (isDisabledSdk()) {
            return;
        }
        if (!isEnabledRealtime()) {
            return;
        }
        if (topic.contains("/") || user.contains("/")) {
            if (clbk != null) {
                clbk.onFailure(new Throwable("Channel or user should not contain slashes"));
            }
            return;
        }
        PushMessage msg = new PushMessage();
        msg.setId(UUID.randomUUID().toString());
        msg.setCreatedAt(System.currentTimeMillis());
        msg.setBody(content);
        msg.setChannel(topic);
        msg.setUser(user);

        PushServiceManager.getInstance(getApplicationContext()).publish(msg, clbk);
    }

    /**
     * Reports a message status: messageStatus is the event name, and the event is addressed to
     * messageID instead of the installation id. The payload holds only a "ts" field and persist is
     * true. Any exception, including one from emit, is logged and swallowed.
     */
    void publishMessageEvent(String messageStatus, String messageID) {
        if (isDisabledSdk()) {
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("ts", System.currentTimeMillis());
            emit(PayloadType.event, messageStatus, messageID, data, true, false);
        } catch (Exception e) {
            Logger.errorWithCause(TAG, "Couldnt publish message event " + messageID, e);
        }
    }

    /**
     * Defaults persist to true and userInfoUpdate to false.
     */
    public void publishEvent(String eventName, JSONObject data) {
        publishEvent(eventName, data, true, false);
    }

    public void publishEvent(String eventName, JSONObject data, boolean persist) {
        publishEvent(eventName, data, persist, false);
    }

    /**
     * Validates, wraps and emits the event to the current installation id. If no installation id
     * is stored yet, the send waits for the connection to report CONNECTED.
     */
    public void publishEvent(final String eventName, JSONObject data, boolean persist, boolean userInfoUpdate) {
        if (isDisabledSdk()) {
            return;
        }

        if (eventName == null || eventName.isEmpty()) {
            Logger.error(TAG, "eventName parameter is null. Please, provide an eventName");
            return;
        }

        if (data == null) {
            Logger.error(TAG, "data parameter is null. Please, provide a data");
            return;
        }

        JSONObject eventData = new JSONObject();
        try {
            // The flat layout applies to "geo" events, and to "matchUserFeedback" only for two
            // specific appIds. In those cases the caller's data object itself receives "id" and
            // "createdAt" and is sent as it is.
            boolean isMatchFeedback = eventName.contentEquals("matchUserFeedback") &&
                    (get().getAppId().contentEquals("example-customer-dev") || get().getAppId().contentEquals("example-customer-demo"));

            if (eventName.contentEquals("geo") || isMatchFeedback) {
                data.put("id", UUID.randomUUID().toString());
                data.put("createdAt", System.currentTimeMillis());
                eventData = data;
            } else {
                eventData.put("id", UUID.randomUUID().toString());
                eventData.put("createdAt", System.currentTimeMillis());
                eventData.put("data", data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final JSONObject finalEventData = eventData;
        // Without an installation id there is no target yet. A one-shot subscriber waits for
        // ConnectionStatus.CONNECTED, reads the id at that moment and unregisters itself. Each
        // deferred call adds its own subscriber.
        if (getInstallationId() == null) {
            eventBus.register(new Object() {
                public void onEvent(ConnectionStatus status) {
                    if (status == ConnectionStatus.CONNECTED) {
                        emit(PayloadType.event, eventName, getInstallationId(), finalEventData, persist, userInfoUpdate);
                        eventBus.unregister(this);
                    }
                }
            });
        } else {
            Logger.debug(TAG, "publishEvent: sending data, event: " + eventName);
            emit(PayloadType.event, eventName, getInstallationId(), eventData, persist, userInfoUpdate);
        }
    }

    public void publishEvent(final String eventName, Bundle bundle) {
        publishEvent(eventName, bundle, true, false);
    }

    public void publishEvent(final String eventName, Bundle bundle, boolean persist) {
        publishEvent(eventName, bundle, persist, false);
    }

    public void publishEvent(final String eventName, Bundle bundle, boolean persist, boolean userInfoUpdate) {
        if (isDisabledSdk()) {
            return;
        }

        if (eventName == null || eventName.isEmpty()) {
            Logger.error(TAG, "eventName parameter is null. Please, provide an eventName");
            return;
        }

        if (bundle == null) {
            Logger.error(TAG, "data parameter is null. Please, provide a data");
            return;
        }

        // Datetime values in the bundle are listed in a "__meta" object so they can be handled as
        // dates. The JSON form of the bundle itself comes from bundleToJson.
        JSONObject metaData = prepareMetaData(bundle);
        JSONObject data = InstallationCallback.bundleToJson(bundle);

        JSONObject eventData = new JSONObject();
        try {
            boolean isMatchFeedback = eventName.contentEquals("matchUserFeedback") &&
                    (get().getAppId().contentEquals("example-customer-dev") || get().getAppId().contentEquals("example-customer-demo"));
            // Same two layouts as the JSONObject overload. "__meta" is added to whichever object
            // is sent, but only when date keys were found.
            if (eventName.contentEquals("geo") || isMatchFeedback) {
                data.put("id", UUID.randomUUID().toString());
                data.put("createdAt", System.currentTimeMillis());

                if (metaData != null) {
                    data.put("__meta", metaData);
                }
                eventData = data;
            } else {
                eventData.put("id", UUID.randomUUID().toString());
                eventData.put("createdAt", System.currentTimeMillis());
                eventData.put("data", data);

                if (metaData != null) {
                    eventData.put("__meta", metaData);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final JSONObject finalEventData = eventData;
        if (getInstallationId() == null) {
            eventBus.register(new Object() {
                public void onEvent(ConnectionStatus status) {
                    if (status == ConnectionStatus.CONNECTED) {
                        emit(PayloadType.event, eventName, getInstallationId(), finalEventData, persist, userInfoUpdate);
                        eventBus.unregister(this);
                    }
                }
            });
        } else {
            Logger.debug(TAG, "publishEvent: sending data, event: " + eventName);
            emit(PayloadType.event, eventName, getInstallationId(), eventData, persist, userInfoUpdate);
        }
    }

    /**
     * Publishes event in background
     *
     * @param eventName Name of topic
     * @param json      Event object should be stringify
     */
    @Deprecated
    public void publishBackground(String eventName, final JSONObject json) {
        if (isDisabledSdk()) {
            return;
        }

        if (eventName == null || eventName.isEmpty()) {
            Logger.error(TAG, "eventName parameter is null. Please, provide an eventName");
            return;
        }

        if (json == null) {
            Logger.error(TAG, "data parameter is null. Please, provide a data");
            return;
        }
        // Builds {"type": 3, "data": {...}} and posts it on the bus with status
        // PublishInBackground instead of emitting it, so the subscriber for that status does the
        // sending.
        final JSONObject toSend = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            // For "geo" the caller's object is used and receives the extra fields. Other events
            // are nested under "data", and "eventName" is added in both cases.
            if (eventName.equals("geo"))
                data = json;
            else
                data.put("data", json);
            data.put("eventName", eventName);
            data.put("id", UUID.randomUUID().toString());
            data.put("createdAt", System.currentTimeMillis());
            toSend.put("type", 3);
            toSend.put("data", data);
            ChabokCommunicateEvent event = new ChabokCommunicateEvent(toSend, ChabokCommunicateStatus.PublishInBackground);
            eventBus.post(event);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set by configureEnvironment or setEnvironment. initializeAdapter only checks it against
     * null, to choose between the dev and sandbox hosts.
     */
    private static Environment chabokEnvironment;

    // Sends and event to the ADP server using the current push connection.
    // Notice that action can be handled by the same client, so this could also
    // be used as a way to dispatch local events.
    private void emit(PayloadType type, String eventName, String to, JSONObject data, boolean persist, boolean userInfoEvent) {
        // Null data becomes a null payload. Otherwise the JSON text is wrapped in SecureString and
        // handed to publishReliably with the persist and userInfoEvent flags unchanged.
        SecureString strData = null;
        if (data != null) {
            strData = SecureString.wrap(data.toString());
            Logger.debug(TAG, "emit: data: " + strData + " , subject: " + to);
        }
        PushServiceManager.getInstance(getApplicationContext()).publishReliably(type, eventName, to, strData, persist, userInfoEvent);
    }

    // Asks whether a message has been already delivered or not.
    private void isReceivedMessage(String messageId, Callback clbk) {
        // The callback runs synchronously on the caller's thread with the Boolean returned by
        // isSeenMessage.
        PushServiceManager.getInstance(getApplicationContext());
        clbk.onSuccess(PushServiceManager.isSeenMessage(messageId));
    }

    /**
     * Get the connection status with the ADP server.
     *
     * @param callback that handles the response from the backend.
     */
    public void getStatus(Callback<ConnectionStatus> callback) {
        // A stopped service is reported as DISCONNECTED without asking the manager. Otherwise the
        // manager's current status is returned, also synchronously.
        if (!PushService.isServiceRunning(getApplicationContext())) {
            callback.onSuccess(ConnectionStatus.DISCONNECTED);
        } else {
            PushServiceManager.getInstance(getApplicationContext());
            callback.onSuccess(PushServiceManager.getConnectionStatus());
        }
    }

    /**
     * Enables or disables an alert dialog informing the user that the device does not support GCM.
     *
     * @param enable when is true the alert dialog may be shown.
     */
    public void setEnableAlertForNotSupportingGcm(boolean enable) {
        // checkPlayServices reads this flag before showing the Play Services error dialog; it
        // defaults to true when never set.
        getSharedPreferences().edit().putBoolean("CHK_SHOW_DIALOG_FOR_NOT_SUPPORT_GCM", enable).apply();
    }


    private boolean isEnabledAlertForNotSupportingGcm() {
        return getSharedPreferences().getBoolean("CHK_SHOW_DIALOG_FOR_NOT_SUPPORT_GCM", true);
    }

    /**
     * Defaults p2p to false, so the topic is persisted and added to the installation.
     */
    public void subscribe(String topic, final Callback clbk) {
        subscribe(topic, false, clbk);
    }


    /**
     * Subscribes the client to a channel.
     *
     * @param channel channel to subscribe to
     * @param p2p     whether the subscription is live only
     * @param clbk    that handles the response from the backend.
     */
    public void subscribe(String channel, boolean p2p, final Callback clbk) {
        if (isDisabledSdk()) {
            return;
        }
        if (!isEnabledRealtime()) {
            return;
        }
        // Non-p2p subscriptions are persisted. The name is converted to the old convention, saved
        // to preferences, copied into channels and sent with an otherwise empty installation
        // update. For example "news" is stored as "public/news", while "private/team" is stored as
        // "team".
        if (!p2p) {
            Set<String> newTopics = new HashSet<>(Arrays.asList(channels));
            String convertedName = convertChannelName2OldConvention(channel);
            newTopics.add(convertedName);
            // instantly update channels
            InstallationCallback.setTopics(getApplicationContext(), newTopics);
            channels = newTopics.toArray(new String[newTopics.size()]);
            updateInstallation(new HashMap<String, Object>());
            // Public and unprefixed channels are also subscribed as Firebase topics with "public/"
            // stripped, so "public/news" and "news" both become "news". Private channels get no
            // Firebase topic.
            if (channel.startsWith("public/") || (!channel.startsWith("private/"))) {
                ChabokFirebaseMessaging.subscribe(channel.replace("public/", ""));
            }
        }

        // A notification channel is created or renamed for every subscription that passes the
        // guards, p2p included, before the realtime subscribe request is sent.
        String channelName = ChabokFirebaseMessaging.getChannelName(channel);
        createOrUpdateNotificationChannel(channel, channelName);
        PushServiceManager.getInstance(getApplicationContext()).subscribe(channel, p2p, clbk);
    }

    /**
     * Old convention: "private/x" becomes "x", "public/x" stays as it is, and any other name gains
     * "public/". Prefixes are matched case-sensitively. convertChannelName2newConvention reverses
     * the mapping for getSubscriptions.
     */
    private String convertChannelName2OldConvention(String name) {
        if (name.startsWith("private/")) {
            return name.substring((name.indexOf("/")) + 1);
        }
        if (name.startsWith("public/")) {
            return name;
        } else {
            return "public/" + name;
        }
    }

    public void unsubscribe(String channel, final Callback clbk) {
        if (isDisabledSdk()) {
            return;
        }

        if (!isEnabledRealtime()) {
            return;
        }

        // Removes the old-convention name, so unsubscribe("news") and unsubscribe("public/news")
        // both remove the stored entry "public/news".
        Set<String> newTopics = new HashSet<>(Arrays.asList(channels));
        newTopics.remove(convertChannelName2OldConvention(channel));
        // instantly update channels
        InstallationCallback.setTopics(getApplicationContext(), newTopics);
        channels = newTopics.toArray(new String[newTopics.size()]);
        updateInstallation(new HashMap<String, Object>());
        if (channel.startsWith("public/") || (!channel.startsWith("private/"))) {
            ChabokFirebaseMessaging.unsubscribe(channel.replace("public/", ""));
        }

        // The Android notification channel is deleted only if it exists, which
        // hasNotificationChannel can report only on API 26 and later.
        if (hasNotificationChannel(channel)) {
            deleteNotificationChannel(channel);
        }

        PushServiceManager.getInstance(getApplicationContext()).unsubscribe(channel, clbk);
    }

    /**
     * Changes the notification settings of a channel.
     *
     * @param channel Channel name on which to change the settings.
     * @param sound   Name of the sound file in the app's assets (e.g. sound.mp3), or empty for no sound.
     * @param alert   Enabled, disabled notification.
     */
    public void updateNotificationSettings(String channel, String sound, boolean alert) {
        // Replaces the whole entry for the channel and caches the full settings object. The full
        // set is then sent as "notificationSettings" in an installation update. Sound is stored as
        // given, and alert as a JSON boolean that getNotificationSettings later reads back as
        // text.
        if (notificationSettings == null)
            notificationSettings = new JSONObject();

        JSONObject setting = new JSONObject();

        notificationSettings.remove(channel);

        try {
            setting.put("sound", sound);
            setting.put("alert", alert);

            notificationSettings.put(channel, setting);

            // Cache the settings.
            getSharedPreferences().edit().putString("notificationSettings", notificationSettings.toString()).apply();

            // Update the installation.
            HashMap<String, Object> info = new HashMap<String, Object>();
            HashMap<String, HashMap> nf = getNotificationSettings();
            if (nf != null)
                info.put("notificationSettings", nf);
            updateInstallation(info);
        } catch (JSONException jsone) {
            Logger.errorWithCause(TAG, jsone.getMessage(), jsone);
        }
    }

    /**
     * Registering an object twice makes EventBus throw, so objects that are already registered are
     * skipped. The instance is returned for chaining.
     */
    public AdpPushClient addListener(Object activity) {
        if (!eventBus.isRegistered(activity))
            eventBus.register(activity);

        return this;
    }

    /**
     * Posts any object on the shared bus. It reaches this SDK's own subscribers as well as
     * listeners added through addListener.
     */
    public AdpPushClient notify(Object object) {
        if (eventBus != null) eventBus.post(object);

        return this;
    }

    public AdpPushClient removeListener(Object activity) {
        if (eventBus.isRegistered(activity)) {
            eventBus.unregister(activity);
        }

        return this;
    }

    /**
     * Same as addListener.
     */
    public AdpPushClient setPushListener(Object activity) {
        return addListener(activity);
    }

    /**
     * Same as removeListener.
     */
    public AdpPushClient removePushListener(Object activity) {
        return removeListener(activity);
    }

    private AdpPushClient register(String userId) {
        return register(userId, new String[0], null);
    }

    private AdpPushClient register(String userId, Callback<String> registerCallback) {
        return register(userId, new String[0], registerCallback);
    }

    /**
     * Checks the id here and again in _register, then handles the guest-to-user switch before
     * delegating. When the SDK is disabled it returns without calling registerCallback.
     */
    private AdpPushClient register(String userId, String[] topics, Callback<String> registerCallback) {
        if (isDisabledSdk()) {
            return pushClientInstance;
        }

        // Rejects null, blank and the literal "null" after trimming, so " null " fails. isValid
        // then enforces the length and character rules.
        if ((userId == null) || userId.trim().equals("") || userId.trim().equals("null")) {
            Logger.error(TAG, "Please provide a user ID to register with ADP server: " + userId);
            if (registerCallback != null) {
                registerCallback.onFailure(new IllegalArgumentException("Please provide a user ID to register with ADP server: " + userId));
            }
            return pushClientInstance;
        }

        if (!isValid(userId)) {
            Logger.error(TAG, "User ID is not valid: " + userId);
            if (registerCallback != null) {
                registerCallback.onFailure(new IllegalArgumentException("User ID is not valid: " + userId));
            }
            return pushClientInstance;
        }

        String guestUserId;
        // A stored guest id that differs from the new user id means a guest is logging in.
        // _isLoggedInNow is set for the next saveInstallation, and the guest id is removed so
        // isGuestUser turns false.
        if ((guestUserId = getGuestUserId()) != null && !userId.contentEquals(guestUserId)) {
            _isLoggedInNow = true;
            setGuestUserId(null);
        }

        return _register(userId, topics, registerCallback);
    }

    private AdpPushClient registerAsGuest() {
        return _registerAsGuest(null, null);
    }

    private AdpPushClient registerAsGuest(Callback<String> registerCallback) {
        return _registerAsGuest(null, registerCallback);
    }

    private AdpPushClient registerAsGuest(String guestId) {
        return _registerAsGuest(guestId, null);
    }

    private AdpPushClient registerAsGuest(String guestId, Callback<String> registerCallback) {
        return _registerAsGuest(guestId, registerCallback);
    }

    private AdpPushClient _registerAsGuest(String guestId, Callback<String> registerCallback) {
        if (isDisabledSdk()) {
            return pushClientInstance;
        }

        // Guest id precedence: an explicit guestId that differs from the stored one replaces it;
        // otherwise the stored id is reused; with neither, a random UUID without dashes (32 hex
        // characters) is generated and stored encrypted.
        String generatedGuestId = getGuestUserId();
        if ((guestId != null && generatedGuestId == null) || (guestId != null && !guestId.contentEquals(generatedGuestId))) {
            generatedGuestId = guestId;
            setGuestUserId(generatedGuestId);
        }

        if (generatedGuestId == null) {
            generatedGuestId = UUID.randomUUID().toString().replace("-", "");
            setGuestUserId(generatedGuestId);
        }

        // Guest registration clears the logged-in flag and userHash, so neither is sent for the
        // guest.
        _isLoggedInNow = false;
        userHash = "";
        return _register(generatedGuestId, new String[0], registerCallback);
    }

    private AdpPushClient reRegister(String userId) {
        return reRegister(userId, new String[0]);
    }

    private AdpPushClient reRegister(String userId, String[] topics) {
        if (isDisabledSdk()) {
            return pushClientInstance;
        }

        // Saves the current user id under the key that getReregisteredFrom reads. The next
        // saveInstallation then reports which user this device was registered to before.
        InstallationCallback.saveCredential(getApplicationContext(), this.userId,
                "72657265676973746572656446726f6d");

        // The internal unregister keeps installationId and deviceToken but clears the stored user
        // id, topics and caches, and sends DISCONNECT to the service.
        unregister(true);
        // Uses the registerCallback field, which _register set just before calling here, so the
        // caller's callback carries over to the new registration.
        _register(userId, topics, registerCallback);

        return this;
    }

    /**
     * Callback of the registration in progress. _register overwrites it on each call that gets
     * past the validity and in-flight checks.
     */
    Callback<String> registerCallback;

    /**
     * Core registration step. It rejects invalid ids, waits behind a registration already in
     * flight, switches users through reRegister when the stored id differs, and otherwise saves
     * the id, merges topics and starts doRegister.
     */
    private AdpPushClient _register(String userId, String[] topics, Callback<String> registerCallback) {
        if (isDisabledSdk()) {
            return pushClientInstance;
        }

        if ((userId == null) || userId.trim().equals("") || userId.trim().equals("null")) {
            Logger.error(TAG, "Please provide a user ID to register with ADP server: " + userId);
            if (registerCallback != null) {
                registerCallback.onFailure(new IllegalArgumentException("Please provide a user ID to register with ADP server: " + userId));
            }
            return pushClientInstance;
        }

        if (!isValid(userId)) {
            Logger.error(TAG, "User ID is not valid: " + userId);
            if (registerCallback != null) {
                registerCallback.onFailure(new IllegalArgumentException("User ID is not valid: " + userId));
            }
            return pushClientInstance;
        }

        // While a registration is running, the call is replayed once AppState.REGISTERED is
        // posted. The waiting subscriber unregisters itself before replaying, so it fires once.
        if (registering) {
            Logger.warn(TAG, "Already in registering...");
            eventBus.register(new Object() {
                public void onEvent(AppState state) {
                    if (state == AppState.REGISTERED) {
                        eventBus.unregister(this);
                        _register(userId, topics, registerCallback);
                    }
                }
            });
            return this;
        }

        this.registerCallback = registerCallback;

        if (hasNotificationChannel(getInstallationId())) {
            deleteNotificationChannel(getInstallationId());
        }
        // The comparison ignores case. A first registration, where the stored id's reveal() is
        // null, also records a new register timestamp, because equalsIgnoreCase(null) returns
        // false.
        SecureString original = getSecureUserId();
        if (!userId.equalsIgnoreCase(original.reveal()))
            setRegisterTs(System.currentTimeMillis());

        // A different non-null stored id means a user switch, handled by reRegister. Otherwise,
        // for the same id or no stored id, registeredOnce is cleared so the doRegister below is
        // not skipped because of it.
        if ((original.reveal() != null) && (!userId.equalsIgnoreCase(original.reveal()))) {
            return reRegister(userId, topics);
        } else {
            registeredOnce = false;
        }

        this.userId = SecureString.wrap(userId);
        InstallationCallback.saveCredential(AdpPushClient.context, this.userId, "757365724964");

        // Merges the requested topics, converted to the old convention, into channels. If any of
        // them is new, subscriptions are marked dirty. For example channels {"default"} with
        // topics {"news"} becomes {"default", "public/news"} and sets the flag.
        boolean newChannelsFound = false;
        Set<String> newTopics = new HashSet<>(Arrays.asList(this.channels));
        List<String> tmpTopics = new ArrayList<>();

        for (String channel : topics) {
            String convertedTopic = convertChannelName2OldConvention(channel);
            tmpTopics.add(convertedTopic);
            if (!newTopics.contains(convertedTopic)) {
                newChannelsFound = true;
            }
        }
        newTopics.addAll(tmpTopics);

        if (newChannelsFound) {
            makeSubsDirty();
        }
        InstallationCallback.setTopics(getApplicationContext(), newTopics);
        this.channels = newTopics.toArray(new String[newTopics.size()]);
        // A fresh retry budget for this registration; retryRegistrationBackoff counts up from
        // here.
        installationRetries = 0;

        if (!checkPlayServices()) {
            InstallationCallback.setPlayServicesMissing(getApplicationContext(), true);
            Logger.warn(TAG, "No valid Google Play Services found.");
        } else {
            InstallationCallback.setPlayServicesMissing(getApplicationContext(), false);
        }
        // Starts the install referrer read. Its listener stores the referrer data for a later
        // saveInstallation to send.
        getApplicationInstallReferrer();
        doRegister();

        return this;
    }

    /**
     * Accepts 1 to 64 characters with no whitespace, '#', '+', '/', '*' or backslash. "user_42"
     * passes; "a b", "a/b" and a 65-character id fail.
     */
    private boolean isValid(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return false;
        }
        if (userId.length() <= 0 || userId.length() > 64) {
            return false;
        }
        final String REGEX = ".*(\\s|#|\\+|/|\\*|\\\\).*";
        if (!userId.matches(REGEX)) {
            return true;
        }
        return false;
    }

    private void doRegister() {
        doRegister(false);
    }

    /**
     * Guards against a missing user id and overlapping runs, posts REGISTERING and rebuilds the
     * adapter. After 250 ms on worker it calls updateRegistration if the app is still in the
     * foreground and not yet registered once.
     */
    private void doRegister(final boolean restartService) {
        if (isDisabledSdk()) {
            return;
        }
        if (userId.reveal() == null) {
            Logger.error(TAG, "userId not initialized yet");
            return;
        }
        // Check if we're already registering
        if (registering) {
            Logger.debug(TAG, "Register already in progress for " + userId);
            return;
        }

        // Set before posting REGISTERING, so a second call that arrives during the 250 ms delay is
        // turned away.
        registering = true;
        Logger.debug(TAG, "-- Post Event REGISTERING");
        eventBus.post(AppState.REGISTERING);

        // Validate the adapter, just to make sure we have everything in place
        // before register the client.
        initializeAdapter();

        // Register after a short delay.
        worker.schedule(new Runnable() {
            public void run() {
                if (registeredOnce) {
                    Logger.warn(TAG, "Already Registered Once!");
                    registering = false;
                    return;
                }
                // No registration is started from the background. registering is cleared, so a
                // later doRegister, for example from a retry or a new register call, can try
                // again.
                if (!foreground.isForeground()) {
                    Logger.warn(TAG, "Don't register in non-foreground mode!");
                    registering = false;
                    return;
                }
                Logger.info(TAG, "Registering to Chabok, foreground:" + isForeground());
                updateRegistration(restartService);
            }
        }, 250, TimeUnit.MILLISECONDS);
    }

    /**
     * Gets whether the client is connected to ADP or not.
     *
     * @return true if the client is connected to ADP.
     */
    public boolean isConnected() {
        // False while the SDK is disabled or before the constructor has built the adapter;
        // otherwise the adapter answers.
        if (isDisabledSdk()) {
            return false;
        }
        if (adapter == null) {
            return false;
        }

        return adapter.isConnected();
    }

    /**
     * Dismiss AdpPushClient instance when you currently don't need it.
     * This method also clears every listener on AdpPushClient instance,
     * so if you need them next time, then register them again.
     */
    @Deprecated
    public void dismiss() {
        // Detaches this instance from the bus and clears the app listeners and both deep-link
        // listeners, but keeps the singleton. The onEvent methods stop receiving GcmMessage and
        // DeviceToken posts.
        if (isDisabledSdk()) {
            return;
        }
        Logger.info(TAG, "Dismiss AdpPushClient");
        eventBus.unregister(this);
        getForegroundManager().removeListeners();
        deferredDataListener = null;
        onDeeplinkResponseListener = null;
    }

    /* internal data management methods */

    private void cleanData() {
        // Clears every key in the SDK preference file, including installDate, installationId, the
        // guest id and the cached user attributes.
        getSharedPreferences().edit().clear().apply();
    }

    void makeSubsDirty() {
        // Set when a registration adds topics that were not yet in channels; unregister removes
        // it.
        getSharedPreferences().edit().putBoolean("subscriptionDirty", true).apply();
    }

    // Check the device to make sure it has the Google Play Services APK. If it
    // does not, then return false.
    private boolean checkPlayServices() {
        // Returns true for SUCCESS and for an outdated Play Services version. For other codes it
        // may show the resolvable-error dialog on the resumed activity and returns false.
        // NoClassDefFoundError covers apps running without the Play Services classes.
        GoogleApiAvailability googleAPI;

        int resID;
        try {
            googleAPI = GoogleApiAvailability.getInstance();
            resID = googleAPI.isGooglePlayServicesAvailable(getApplicationContext());
            if (resID == ConnectionResult.SUCCESS) {
                return true;
            } else if (resID == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                // google play services outDated
                return true;
            } else {
                if (googleAPI.isUserResolvableError(resID)) {
                    if (currentActivity != null && currentActivity.get() != null) {
                        try {
                            if (isEnabledAlertForNotSupportingGcm()) {
                                if (!isDisabledSdk()) {
                                    // 9000 is the request code the activity receives in
                                    // onActivityResult. Exceptions from showing the dialog are
                                    // printed and ignored.
                                    googleAPI.getErrorDialog(currentActivity.get(), resID, 9000).show();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
                Logger.info(TAG, "This device is not supported, but google api is available");
                return false;
            }
        } catch (NoClassDefFoundError e) {
            Logger.info(TAG, "This device is not supported and google api is not available");
            return false;
        }
    }

    // Updates the client registration.
    private AdpPushClient updateRegistration(boolean restartService) {
        // Builds a fresh DeviceInstallation with appId, SDK version, stored user id and current
        // channels. restartService is parked in restartServiceState for later steps of the chain.
        if (isDisabledSdk()) {
            return pushClientInstance;
        }

        DeviceInstallation installation;
        // Create the installation object that will represent this client.
        installation = new DeviceInstallation(getApplicationContext(), adapter);
        installation.setAppId(getAppId());
        installation.setAppVersion(SDK_VERSION);
        installation.setUserId(getSecureUserId());
        installation.setSubscriptions(channels);


        restartServiceState = restartService;
        registerInBackground(installation);

        return this;
    }

    /**
     * This method should always be run on a thread other than the main thread.
     */
    private void fetchAndSetAdId(DeviceInstallation installation) {

        // Skipped when the manifest disables the advertising id or Play Services is unusable. The
        // ad id is set only when found, while the tracking flag is set either way, false when it
        // cannot be read.
        if (isAdvertisingIdEnabled() && checkPlayServices()) {

            Logger.debug(Logger.logTag,
                    "\n\n ==================================== \n\n" +
                            "Start getting AdvertisingId at "
                            + System.currentTimeMillis()
                            + "\n\n ==================================== \n\n");
            try {
                String adId = getPlayAdId(context);
                if (adId != null)
                    installation.setAdId(adId);

                Boolean adTrackingEnabled = isPlayTrackingEnabled(context);

                installation.setAdIdEnabled(adTrackingEnabled.booleanValue());

            } catch (Exception ex) {
                Logger.errorWithCause(TAG,
                        "Exception happen for get advertisingId doInBackground: -----> ",
                        ex);
                ex.printStackTrace();
            }

            Logger.debug(Logger.logTag,
                    "\n\n ==================================== \n\n" +
                            "Get AdvertisingId = "
                            + installation.getAdId() + " at "
                            + System.currentTimeMillis()
                            + "\n\n ==================================== \n\n");

        }
    }

    // Registers the client to run on the background, so that it can receive
    // upcoming messages.
    private synchronized void registerInBackground(final DeviceInstallation installation) {
        // Synchronized on the instance together with getToken, so the blocking ad id lookup for
        // one call finishes before another caller enters either method.
        Logger.debug(TAG, String.format(Locale.getDefault(),
                "registerInBackground called in `%s` Thread (%d)",
                Thread.currentThread().getName(),
                Thread.currentThread().getId()));
        fetchAndSetAdId(installation);

        // With push disabled by configuration no token is requested. A DeviceToken holding
        // "disabled" is posted instead, so onEvent still moves the installation flow forward.
        if (!isEnabledPushNotification()) {
            DeviceToken token = new DeviceToken(SecureString.wrap("disabled"));
            token.setCallerId(AdpPushClient.class.getCanonicalName());

            EventBus.getDefault().post(token);
            return;
        }

        Logger.debug(TAG, "registerInBackground...");

        // installationRequired true marks the first request. Retries from retryGetTokenBackoff
        // pass false, which sets forceUpdate on the posted DeviceToken.
        getToken(true);
    }


    /**
     * Requests the Firebase instance id and answers on the default bus with a DeviceToken. On
     * success it carries the real token; otherwise it carries the "---" placeholder with code 201
     * (task failed), 200 (null result) or 202 (cancelled) and an error text.
     */
    private synchronized void getToken(final boolean installationRequired) {
        Logger.debug(TAG, String.format(Locale.getDefault(),
                "getToken called in `%s` Thread (%d)",
                Thread.currentThread().getName(),
                Thread.currentThread().getId()));

        FirebaseInstanceId.getInstance().getInstanceId()
                          .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                              @Override
                              public void onComplete(@NonNull Task<InstanceIdResult> task) {
                                  DeviceToken deviceToken;

                                  if (!task.isSuccessful()) {
                                      if (task.getException() != null) {
                                          String error = task.getException().getMessage();
                                          deviceToken = new DeviceToken(SecureString.wrap("---"), error, 201);
                                      } else {
                                          String error = "";
                                          deviceToken = new DeviceToken(SecureString.wrap("---"), error, 201);
                                      }

                                      deviceToken.setCallerId(AdpPushClient.class.getCanonicalName());
                                      // forceUpdate is the inverse of installationRequired: the
                                      // first request passes true and so posts false, and retries
                                      // pass false and so post true.
                                      deviceToken.setForceUpdate(!installationRequired);

                                      EventBus.getDefault().post(deviceToken);
                                      Logger.errorWithCause(TAG, "ERROR DeviceToken ", task.getException());
                                      return;
                                  }


                                  // Get new device token
                                  if (task.getResult() == null) {
                                      deviceToken = new DeviceToken(SecureString.wrap("---"), "Token is null for unknown reason.", 200);
                                      deviceToken.setCallerId(AdpPushClient.class.getCanonicalName());
                                      deviceToken.setForceUpdate(!installationRequired);

                                      EventBus.getDefault().post(deviceToken);
                                      return;
                                  }

                                  SecureString token = SecureString.wrap(task.getResult().getToken());

                                  deviceToken = new DeviceToken(token);
                                  deviceToken.setCallerId(AdpPushClient.class.getCanonicalName());
                                  deviceToken.setForceUpdate(!installationRequired);

                                  EventBus.getDefault().post(deviceToken);

                                  Logger.debug(TAG, "DeviceToken task is successful ~> " + token);
                              }
                          })
                          .addOnCanceledListener(new OnCanceledListener() {
                              @Override
                              public void onCanceled() {
                                  DeviceToken deviceToken = new DeviceToken(SecureString.wrap("---"), "CANCELED", 202);
                                  deviceToken.setCallerId(AdpPushClient.class.getCanonicalName());
                                  deviceToken.setForceUpdate(!installationRequired);

                                  EventBus.getDefault().post(deviceToken);
                                  Logger.warn(TAG, "Canceled get DeviceToken ");
                              }
                          });
    }

    /**
     * Receives DeviceTokens posted on the default bus, from getToken, registerInBackground or
     * other posters. It hands each one, with a snapshot of the local installation, to
     * DeviceTokenTask on the shared AsyncTask pool.
     */
    public void onEvent(final DeviceToken deviceToken) {

        Logger.debug(TAG, String.format(Locale.getDefault(),
                "DeviceToken onEvent called in `%s` Thread (%d)",
                Thread.currentThread().getName(),
                Thread.currentThread().getId()));

        final DeviceInstallation installation = getLocalInstallation();
        Logger.debug(TAG, "on event DeviceToken " + deviceToken.getToken() + " ?== " + installation.getDeviceToken());

        new DeviceTokenTask(this, deviceToken, installation).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }


    // Saves the installation.
    final void saveInstallation(final DeviceInstallation installation, boolean restartService) {
        // Collects launch, referrer, tracker, cached event, device, network, Play Services, user
        // and notification data into the attribute map that SaveInstallationTask sends with the
        // installation.
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put("launchCount", getAppLaunchCount());
        info.put("launchTime", getAppLaunchTime());
        info.put("realtime", isEnabledRealtime());

        // lastLaunchTime is -1 on the first launch and 0 before updateLaunchStats has run, so only
        // a real previous launch time is sent.
        if (getLastAppLaunchTime() > 0) {
            info.put("lastLaunchTime", getLastAppLaunchTime());
        }

        // The store referrer is sent only when all three preference keys exist and the decrypted
        // value is non-null. The raw referrer stored by sendInstallReferrer is checked and sent
        // separately.
        if (hasInstallReferrerData()) {
            String referrerValue = getInstallReferrer();
            if (referrerValue != null) {
                info.put("referrer", referrerValue);
                info.put("refClickTs", getInstallReferrerClickTs());
                info.put("refBeginTs", getInstallReferrerInstallBeginTs());
            }
        }

        if (getRawInstallReferrer() != null) {
            info.put("rawReferrer", getRawInstallReferrer());
            info.put("rawRefClickTs", getRawInstallReferrerClickTs());
        }

        if (defaultTracker != null && !defaultTracker.trim().isEmpty()) {
            info.put("defaultTracker", defaultTracker);
        }


        // Offline events cached by EventDataSender are sent along with the installation when
        // present.
        final JSONArray offlineEventData = EventDataSender.getCachedEventData();
        if (offlineEventData != null) {
            info.put("eventData", offlineEventData);
        }

        info.put("deviceId", getDeviceId());

        String androidId = getUniqueID();

        if (androidId != null && !androidId.trim().isEmpty()) {
            info.put("uniqueId", androidId);
        }
        // add device info
        try {
            // appSessionId carries the app signature, or "INVALID" when none is found. A
            // NameNotFoundException leaves the key out entirely.
            String appSignature = InstallationCallback.getAppSignature(context);
            if (appSignature != null) {
                info.put("appSessionId", appSignature);
            } else {
                info.put("appSessionId", "INVALID");
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        info.put("appTokenId", InstallationCallback.getDeviceFingerprint(context));
        info.put("mobileOperator", InstallationCallback.getNetworkOperatorName(context));

        // gpsVersionFound is -1 when Play Services is unusable and otherwise the installed
        // package's versionCode; if that lookup throws, the key is left out. gpsVersionRequired is
        // the client library's version constant.
        boolean isAvailable = checkPlayServices();
        if (!isAvailable) {
            info.put("gpsVersionFound", -1);
        } else {
            try {
                if (context != null && context.getPackageManager() != null) {
                    PackageManager pm = context.getPackageManager();
                    PackageInfo gmsPackageInfo = pm.getPackageInfo("com.google.android.gms", 0);
                    int versionCodeAvailable = gmsPackageInfo.versionCode;
                    info.put("gpsVersionFound", versionCodeAvailable);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int versionCodeRequired = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
        info.put("gpsVersionRequired", versionCodeRequired);

        ConnectivityManager conMan = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = conMan.getActiveNetworkInfo();
        String dataType = "-";

        // Connection label: "WiFi"; "2G", "3G" or "4G" for the listed mobile subtypes; "N:" plus
        // the subtype number for other mobile subtypes; "T:" plus the type number for other
        // networks; "-" when offline.
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                dataType = "WiFi";
            } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                switch (activeNetworkInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        dataType = "2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        dataType = "3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE: {
                        dataType = "4G";
                        break;
                    }
                    default:
                        dataType = "N:" + activeNetworkInfo.getSubtype();
                }
            } else {
                dataType = "T:" + activeNetworkInfo.getType();
            }
        }

        info.put("connection", dataType);
        info.put("osVersion", Build.VERSION.RELEASE);
        info.put("deviceManufacturer", Build.MANUFACTURER); // Mobile device
        info.put("deviceModel", Build.MODEL); // Mobile device

        info.put("osBuild", Build.ID);
        info.put("locale", Locale.getDefault());
        info.put("clientVersion", getClientVersion());
        info.put("launched", isLaunched);
        info.put("newInstall", isNewInstall);

        if (this._isLoggedInNow) {
            info.put("isLoggedIn", _isLoggedInNow);
        }
        if (userHash != null && !userHash.isEmpty()) {
            info.put("userHash", userHash);
        }
        if (userInfo != null && !userInfo.isEmpty()) {
            info.put("userInfo", userInfo);
        }

        HashMap<String, HashMap> nf = getNotificationSettings();
        if (nf != null) {
            info.put("notificationSettings", nf);
        }
        info.put("installSource", getInstallSource());
        info.put("installDate", installDate);

        String deviceScreenResolution = getDeviceScreenResolution();
        if (deviceScreenResolution != null) {
            info.put("screenResolution", deviceScreenResolution);
        }
        // Present only after a user switch through reRegister saved the previous user id.
        SecureString reregisteredFrom = getReregisteredFrom();
        if (reregisteredFrom.reveal() != null) {
            info.put("reregisteredFrom", reregisteredFrom.reveal());
        }

        if (context != null && context.getPackageName() != null) {
            info.put("appBundleId", context.getPackageName());
        }

        // When the installation carries no token status yet, it is derived from whether the user
        // allows notifications for the app: "ALLOWED" or "DENIED". A failure leaves the status
        // unset.
        if (installation.getTokenStatus() == null) {
            try {
                boolean isNotifyEnable = NotificationManagerCompat.from(context).areNotificationsEnabled();
                if (isNotifyEnable) {
                    installation.setTokenStatus("ALLOWED");
                } else {
                    installation.setTokenStatus("DENIED");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        info.put("isProduction", true);

        // Sending happens on the AsyncTask thread pool, so this method returns before the request
        // completes.
        new SaveInstallationTask(this, installation, info, this, restartService).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }


    /**
     * Returns a filter that adds guest state, the register timestamp and a derived
     * "manufacturerId" to outgoing request params. The filter changes and returns the same map.
     */
    final com.brasavel.sdk.data.callbacks.ParamsFilter beforeSend() {
        return new com.brasavel.sdk.data.callbacks.ParamsFilter() {

            @Override
            public Map<String, ? extends Object> apply(Map<String, Object> params) {

                try {

                    params.put("isGuest", isGuestUser());
                    params.put("registerTs", getRegisterTs());

                    long sessionCreatedAt = getAppLaunchTime();
                    // Length of the JSON form of params, counting each backslash escape pair as
                    // one character: the 4-character text a\/b is measured as a/b, length 3. The
                    // length is taken before manufacturerId is added.
                    Integer serializedLength = String.valueOf(NotificationChannelBuilder.toJsonValue(params))
                            .replaceAll("(\\\\.)", "/")
                            .length();
                    // params must contain "deviceType". Otherwise the NullPointerException is
                    // caught below, and params go out without manufacturerId.
                    String deviceType = params.get("deviceType").toString();
                    // ANDROID_ID serves as the serial argument. null becomes "", which
                    // getManufacturerId does not treat as missing.
                    String uid = getUniqueID();
                    if (uid == null) {
                        uid = "";
                    }

                    String manId = getManufacturerId(
                            getSecureUserId(),
                            uid,
                            deviceType,
                            sessionCreatedAt,
                            serializedLength);

                    if (manId != null) {
                        params.put("manufacturerId", manId);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return params;
            }

        };
    }

    /**
     * Up to three rounds. Each round tries the Play Services lookup with a timeout of 11 times
     * PushDefaults.timeoutMillis, then the fallback getAdvertisingId. The first non-null id ends
     * the loop, and null is returned if all three rounds fail.
     */
    private String getPlayAdId(Context context) {
        String adId = null;

        long timeout = PushDefaults.timeoutMillis * 11;
        for (int i = 0; i < 3; i++) {

            try {
                AdvertisingIdInfo advertisingInfo = InstallationCallback.getGooglePlayInfo(
                        context,
                        timeout);

                adId = advertisingInfo.getAdvertisingId();
                if (adId != null) {
                    break;
                }

            } catch (Exception ignore) {
            }

            adId = InstallationCallback.getAdvertisingId(context);
            if (adId != null) {
                break;
            }

        }
        return adId;
    }

    /**
     * Same three-round pattern for the tracking flag. If no round yields a value the result is
     * false.
     */
    private boolean isPlayTrackingEnabled(Context context) {
        Boolean trackingEnabled = null;

        long timeout = PushDefaults.timeoutMillis * 11;
        for (int i = 0; i < 3; i++) {

            try {
                AdvertisingIdInfo advertisingInfo = InstallationCallback.getGooglePlayInfo(
                        context,
                        timeout);

                trackingEnabled = advertisingInfo.getTrackingEnabled();
                if (trackingEnabled != null) {
                    break;
                }

            } catch (Exception ignore) {
            }

            trackingEnabled = InstallationCallback.getAdTrackingEnabled(context);
            if (trackingEnabled != null) {
                break;
            }

        }

        return trackingEnabled == null ? false : trackingEnabled;
    }

    /**
     * Installer package name reported by PackageManager. It is "notSet" when the context, package
     * manager, package name or installer is missing, or when the lookup throws.
     */
    private String getInstallSource() {
        try {
            if (context == null || context.getPackageManager() == null)
                return "notSet";

            PackageManager pm = context.getPackageManager();
            String installer;


            if (context.getPackageName() == null || (installer = pm.getInstallerPackageName(context.getPackageName())) == null) {
                return "notSet";
            } else {
                return installer;
            }


        } catch (Exception e) {
            e.printStackTrace();
            return "notSet";
        }
    }

    @Nullable
    private String getDeviceScreenResolution() {
        if (currentActivity != null && currentActivity.get() != null) {
            Display display = currentActivity.get().getWindowManager().getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            int realWidth = displayMetrics.widthPixels;
            int realHeight = displayMetrics.heightPixels;

            // Reflection failures are ignored and leave the DisplayMetrics size in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    realWidth = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                    realHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
                } catch (Exception ignored) {
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    Point realSize = new Point();
                    Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                    realWidth = realSize.x;
                    realHeight = realSize.y;
                } catch (Exception ignored) {
                }
            }

            return realWidth + "x" + realHeight;
        }

        return null;
    }

    // Gets the cached notification settings.
    HashMap<String, HashMap> getNotificationSettings() {
        if (notificationSettings != null) {
            HashMap<String, HashMap> settings = new HashMap<String, HashMap>();
            Iterator<String> iterator = notificationSettings.keys();

            while (iterator.hasNext()) {
                String item = iterator.next();
                JSONObject obj = notificationSettings.optJSONObject(item);
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("alert", obj.optString("alert", null));
                data.put("sound", obj.optString("sound", null));

                settings.put(item, data);
            }

            return settings;
        }

        return null;
    }

    /**
     * Schedules doRegister on worker after max(2^n, 32) seconds for retry n, up to TOTAL_RETRIES
     * (10). Retries 1 to 5 wait 32 s, then 64, 128, 256, 512 and 1024 s. The 11th call schedules
     * nothing until _register resets the counter.
     */
    final void retryRegistrationBackoff() {
        if (++installationRetries <= TOTAL_RETRIES) {
            Runnable task = new Runnable() {
                public void run() {
                    Logger.debug(TAG, "retryRegistration started");
                    Logger.debug(TAG, String.format(Locale.getDefault(),
                            "retryRegistration called in `%s` Thread (%d)",
                            Thread.currentThread().getName(),
                            Thread.currentThread().getId()));

                    doRegister();
                }
            };

            long nextTry = (long) Math.max(Math.pow(2.0, installationRetries), 32.0);
            Logger.debug(TAG, String.format(Locale.getDefault(),
                    "retryRegistration with `%d` seconds Backoff", nextTry));
            worker.schedule(task, nextTry, TimeUnit.SECONDS);
        }
    }

    /**
     * Same pattern for tokens on tokenWorker with max(2^n, 10) seconds. Retries 1 to 3 wait 10 s,
     * retry 4 waits 16 s and retry 5 waits 32 s. Later calls schedule nothing.
     */
    final void retryGetTokenBackoff() {
        if (++tokenRetries <= TOKEN_MAX_RETRIES) {
            Runnable task = new Runnable() {
                public void run() {
                    Logger.debug(TAG, "retryGetToken started");
                    Logger.debug(TAG, String.format(Locale.getDefault(),
                            "retryGetToken called in `%s` Thread (%d)",
                            Thread.currentThread().getName(),
                            Thread.currentThread().getId()));

                    getToken(false);
                }
            };

            long nextTry = (long) Math.max(Math.pow(2.0, tokenRetries), 10.0);
            Logger.debug(TAG, String.format(Locale.getDefault(),
                    "retryGetToken with `%d` seconds Backoff", nextTry));
            tokenWorker.schedule(task, nextTry, TimeUnit.SECONDS);
        }
    }

    @Deprecated
    private String getDeviceId() {
        return Build.SERIAL;
    }

    /**
     * ANDROID_ID from Settings.Secure. It is reported as "uniqueId" and used as the serial
     * argument of getManufacturerId in beforeSend.
     */
    private String getUniqueID() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Get a client version, if it was set originally during client initialization
     * otherwise - return version specified as android:versionName in AndroidManifest.xml
     *
     * @return client version, if it was set during client initialization,
     * otherwise, the versionName of the application
     */
    public String getClientVersion() {

        // A version stored by setClientVersion, encrypted, takes precedence. Otherwise the app's
        // versionName is read, and null is returned if the package lookup fails.
        String clientVersion = ValueCipher.decrypt(context, getSharedPreferences().getString("clientVersion", null));

        if (clientVersion == null) {
            try {
                PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0);
                clientVersion = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return clientVersion;
    }

    public void setClientVersion(String version) {
        getSharedPreferences().edit().putString("clientVersion", ValueCipher.encrypt(context, version)).apply();
    }

    /**
     * Increase current badge counter.
     */
    public void incBadge() {
        // Counts only while the app is in the background. The stored counter goes up by one, for
        // example from 3 to 4, and setBadge applies it.
        if (get().isForeground()) return;

        int badge = getSharedPreferences().getInt("androidBadge", 0);

        setBadge(++badge);
    }

    // Verify whether the user has disabled badge support by adding a
    // corresponding entry to the manifest of the app.
    boolean isBadgeEnabled() {
        // The manifest value "disable", in any case, turns badges off. Otherwise the result is
        // whether ShortcutBadger supports the launcher. A missing context or a failed lookup
        // yields true.
        try {

            if (context == null) {
                return true;
            }

            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;

            if (bundle != null) {
                String badge = bundle.getString(USE_BADGE_COUNT);
                if (badge != null && badge.toLowerCase().equals("disable")) {
                    return false;
                }
            }

            if (ShortcutBadger.isBadgeCounterSupported(context)) {
                return true;
            } else {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorWithCause(TAG, "isBadgeEnabled: NameNotFoundException -->", e);
        } catch (NullPointerException e) {
            Logger.errorWithCause(TAG, "isBadgeEnabled: NullPointerException -->", e);
        }
        return true;
    }

    // Checks if realtime has been disabled by the configuration or by the preferences.
    boolean isEnabledRealtime() {
        // A configured environment decides alone, through config.isReportErrors(). Without one, a
        // stored "CHK_DISABLE_REALTIME" flag decides, where true means disabled. With neither,
        // realtime is enabled. The legacy meta-data key is only logged about.
        try {
            if (config != null) {
                if (!config.isReportErrors()) {
                    Logger.info(TAG, String.format(Locale.getDefault(),
                            "Chabok realtime is disabled. To enable set realtime in Chabok.%s.json file to true.",
                            config.getEnvironmentName()));
                    return false;
                } else {
                    return true;
                }
            }

            if (getSharedPreferences().contains("CHK_DISABLE_REALTIME")) {
                if (getSharedPreferences().getBoolean("CHK_DISABLE_REALTIME", true)) {
                    return false;
                } else {
                    return true;
                }
            }
            if (context != null) {
                ApplicationInfo appInfo = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA);
                Bundle bundle = appInfo.metaData;


                if (bundle != null) {
                    if (bundle.containsKey(DISABLE_REALTIME)) {

                        Logger.info(Logger.logTag, "com.lorredex.push.client.DISABLE_REALTIME meta-data does not support anymore.");
                        if (config != null) {
                            Logger.info(Logger.logTag, String.format(Locale.getDefault(),
                                    "For config realtime change it from Chabok.%s.json file.", config.getEnvironmentName()));
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorWithCause(TAG, "isEnabledRealtime: NameNotFoundException -->", e);
        } catch (NullPointerException e) {
            Logger.errorWithCause(TAG, "isEnabledRealtime: NullPointerException -->", e);
        }
        return true;
    }

    boolean isEnabledPushNotification() {
        // This check consults only the configuration. Without one, push notifications count as
        // enabled.
        if (config != null && !config.isPushNotifications()) {
            Logger.warn(TAG, "Chabok push notification has been disabled in configuration.");
            return false;
        }
        return true;
    }

    /**
     * Allow or disallow realtime for the application. (Default: allowed)
     *
     * @param enable a boolean indicates whether chabok realtime is enabled or not.
     */
    @Deprecated
    public void setEnableRealtime(boolean enable) {
        // Stores the inverse flag read by isEnabledRealtime, which consults it only when no
        // configuration is set. configureEnvironment also writes it from the configuration.
        getSharedPreferences().edit().putBoolean("CHK_DISABLE_REALTIME", !enable).apply();
    }

    /**
     * @param data Bundle object, received from firebase push notification
     * @return a boolean indicates whether the push notification is sent by Chabok or not.
     */
    @Deprecated
    public boolean isChabokPushNotification(Bundle data) {
        // A message counts as the SDK's own when its data contains the "fromChabok" key, whatever
        // its value.
        if (data != null && data.containsKey("fromChabok")) {
            return true;
        }
        return false;
    }

    /**
     * @param data Map object, received from firebase push notification
     * @return a boolean indicates whether the push notification is sent by Chabok or not.
     */
    @Deprecated
    public boolean isChabokPushNotification(Map<String, String> data) {
        if (data != null && data.containsKey("fromChabok")) {
            return true;
        }
        return false;
    }

    // Verify whether the user has disabled AdvertisingId support by adding a
    // corresponding entry to the manifest of the app.
    boolean isAdvertisingIdEnabled() {
        // Same pattern as isBadgeEnabled without the launcher check: only the value "disable"
        // turns it off, and failures yield true.
        try {

            if (context == null) {
                return true;
            }

            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;

            if (bundle != null) {
                String advertisingIdSetting = bundle.getString(ADVERTISING_ID_ENABLED);
                if (advertisingIdSetting != null && advertisingIdSetting.toLowerCase().equals("disable")) {
                    return false;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorWithCause(TAG, "isAdvertisingIdEnabled: NameNotFoundException -->", e);
        } catch (NullPointerException e) {
            Logger.errorWithCause(TAG, "isAdvertisingIdEnabled: NullPointerException -->", e);
        }
        return true;
    }

    /**
     * Check user application metadata values to get default notification icon.
     *
     * @return if value not found or something wrong happen return -1
     */
    int getDefaultNotificationIconIdFromMetadata() {
        // The Firebase default icon key wins when its value is non-negative. Otherwise the SDK
        // key's value is used, and -1 means neither gave an id. Bundle.getInt returns 0 for a
        // value of another type, which passes the non-negative check.
        try {
            if (context == null) {
                return -1;
            }

            int icon = -1;
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;

            if (bundle != null) {
                if (bundle.containsKey(FB_DEFAULT_NOTIFICATION_ICON)) {
                    icon = bundle.getInt(FB_DEFAULT_NOTIFICATION_ICON);


                    if (icon >= 0) return icon;
                }

                if (bundle.containsKey(CHABOK_DEFAULT_NOTIFICATION_ICON)) {
                    icon = bundle.getInt(CHABOK_DEFAULT_NOTIFICATION_ICON);
                }
            }

            return icon;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorWithCause(TAG, "getDefaultNotificationIconFromMetadata: NameNotFoundException -->", e);
        } catch (NullPointerException e) {
            Logger.errorWithCause(TAG, "getDefaultNotificationIconFromMetadata: NullPointerException -->", e);
        }
        return -1;
    }

    /**
     * Check user application metadata values to get default notification color.
     *
     * @return if value not found or something wrong happen return -1
     */
    int getDefaultNotificationColorFromMetadata() {
        // Resolves a color resource id from meta-data to an ARGB int, Firebase key first. With
        // neither key, the lookup of id -1 throws, and the broad catch returns -1. Note that
        // opaque white is also -1 as an int.
        try {
            if (context == null) {
                return -1;
            }

            int color = -1;
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;

            if (bundle == null) {
                return -1;
            }

            if (bundle.containsKey(FB_DEFAULT_NOTIFICATION_COLOR)) {
                color = bundle.getInt(FB_DEFAULT_NOTIFICATION_COLOR);

                if (color >= 0) return context.getResources().getColor(color);
            }

            if (bundle.containsKey(CHABOK_DEFAULT_NOTIFICATION_COLOR)) {
                color = bundle.getInt(CHABOK_DEFAULT_NOTIFICATION_COLOR);
            }

            return context.getResources().getColor(color);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorWithCause(TAG, "getDefaultNotificationColorFromMetadata: " +
                    "NameNotFoundException -->", e);
        } catch (NullPointerException e) {
            Logger.errorWithCause(TAG, "getDefaultNotificationColorFromMetadata: " +
                    "NullPointerException -->", e);
        } catch (Exception e) {
            Logger.errorWithCause(TAG, "getDefaultNotificationColorFromMetadata: " +
                    "Exception -->", e);
        }
        return -1;
    }

    /**
     * Update launch stats like launch time ans increase time of launches
     */
    private void updateLaunchStats() {
        // Reads the previous timestamp, or -1, into lastLaunchTime before overwriting it with now,
        // and increments the counter, so a stored count of 4 becomes 5.
        lastLaunchTime = getSharedPreferences().getLong(APPLICATION_LAUNCH_TS, -1);
        int launchCnt = getSharedPreferences().getInt(APPLICATION_LAUNCH, 0);

        getSharedPreferences().edit().putInt(APPLICATION_LAUNCH, ++launchCnt).apply();

        getSharedPreferences().edit().putLong(APPLICATION_LAUNCH_TS, System.currentTimeMillis()).apply();
        isLaunched = true;

    }

    /**
     * Gets app launch count
     *
     * @return number of application launches
     */
    public int getAppLaunchCount() {
        return getSharedPreferences().getInt(APPLICATION_LAUNCH, 0);
    }

    /**
     * Gets app launch time
     *
     * @return application launched time
     */
    public long getAppLaunchTime() {
        // Falls back to the current time when no launch was recorded, so saveInstallation can send
        // it before the first foreground.
        return getSharedPreferences().getLong(APPLICATION_LAUNCH_TS, System.currentTimeMillis());
    }

    /**
     * Gets App last launch time
     *
     * @return application launched time
     */
    public long getLastAppLaunchTime() {
        return lastLaunchTime;
    }

    /**
     * @return User Id that current installation registered before
     */
    public SecureString getReregisteredFrom() {
        // Credential saved by reRegister. Its reveal() is null unless a user switch happened, and
        // saveInstallation checks for that.
        return InstallationCallback.getCredential(getApplicationContext(),
                "72657265676973746572656446726f6d");
    }

    /**
     * Get current badge number
     *
     * @return current badge number
     */
    public int getBadge() {
        return getSharedPreferences().getInt("androidBadge", 0);
    }

    /**
     * Sets/resets badge count to a specific value.
     *
     * @param badge Number of badges
     */
    AdpPushClient setBadge(int badge) {
        // Updates the stored count, then posts BadgeUpdate on the bus, then sets the launcher
        // badge when enabled. A failed ShortcutBadger update is only logged.
        getSharedPreferences().edit().putInt("androidBadge", badge).apply();
        eventBus.post(new BadgeUpdate(badge));
        if (isBadgeEnabled()) {
            boolean success = ShortcutBadger.applyCount(getApplicationContext(), badge);
            if (!success) {
                Logger.info(TAG, "Could not apply the badge " + badge);

            }
        }

        return this;
    }

    /**
     * Resets badge counter.
     */
    public AdpPushClient resetBadge() {
        // Cancels all of the app's shown notifications and sets the unseen counter and the badge
        // to 0. The cancel happens even when auto reset is the caller.
        NotificationManager nmgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nmgr.cancelAll();

        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt("androidUnseenBadge", 0);
        editor.apply();
        return setBadge(0);
    }

    /**
     * A full unregister (internalReRegister false) also deletes the remote installation and the
     * stored deviceToken and installationId. The internal form used by reRegister keeps them, so
     * the new user reuses the same installation. Both forms clear the stored user id, topics and
     * caches, reset channels and disconnect.
     */
    private void unregister(boolean internalReRegister) {

        if (!internalReRegister) {
            // Deletion is asynchronous; the local data below is cleared without waiting for its
            // result.
            deleteInstallation(
                    new Callback() {

                        @Override
                        public void onSuccess(Object response) {
                            DeviceInstallation installation = (DeviceInstallation) response;
                            Logger.warn(TAG,
                                    "Deleted " + installation.getInstallationId() + ": "
                                            + installation);
                        }

                        @Override
                        public void onFailure(Throwable exception) {
                            Logger.error(TAG, "Delete Error " + exception);
                        }
                    });
        }
        InstallationCallback.clearStoredUserId(context);


        try {
            // The guest id is removed when no guest id or no user id is stored, or when the
            // current user is the guest, compared ignoring case. A logged-in user keeps a
            // different guest id.
            if (getGuestUserId() == null || userId.reveal() == null || userId.reveal().equalsIgnoreCase(getGuestUserId()))
                getSharedPreferences().edit().remove("CHK_GUI").apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!internalReRegister) {
            getSharedPreferences().edit().remove("deviceToken").apply();
            getSharedPreferences().edit().remove("installationId").apply();
        }
        InstallationCallback.getSharedPrefs(getApplicationContext()).edit().remove("topics").apply();
        getSharedPreferences().edit().remove("subscriptionDirty").apply();
        getSharedPreferences().edit().remove("offlineCache").apply();
        getSharedPreferences().edit().remove("pendingInAppMsgs").apply();
        getSharedPreferences().edit().remove("dataCache").apply();

        this.channels = new String[]{"default"};

        PushService.startWithAction(getApplicationContext(), "DISCONNECT");
    }

    /**
     * The preference holds an encrypted JSON array whose first element is the id. A missing value
     * or a null decrypt result gives null, and unparsable text is logged and gives null.
     */
    public String getInstallationId() {
        String encryptInstallationId = getSharedPreferences().getString("installationId", null);
        String installationIds = ValueCipher.decrypt(context, encryptInstallationId);

        if (installationIds == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(installationIds);
            return (String) array.get(0);
        } catch (JSONException e) {
            String message = "Cannot parse installation id '" + installationIds + "'";
            Logger.errorWithCause(TAG, message, e);
            return null;
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void deleteInstallation(final Callback clbk) {
        Repository<RemoteModel> deviceRepo = adapter.getRepository("installation");

        final DeviceInstallation installation = new DeviceInstallation(getApplicationContext(), adapter);
        Map<String, Object> installationMap = InstallationCallback.beanToMap(installation,
                false, false);

        RemoteModel installationToDelete = deviceRepo.create(installationMap);
        installationToDelete.setRemoteId(installation.getInstallationId());

        if (installationToDelete.getRemoteId() == null) {
            Logger.warn(TAG, "------ Warning : Device was unregistered before!! -------");
            return;
        }

        installationToDelete
                .remove(new com.brasavel.sdk.data.callbacks.ModelCallback() {
                    @Override
                    public void onSuccess() {
                        if (clbk != null) {
                            clbk.onSuccess(installation);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {

                        if (clbk != null) {
                            clbk.onFailure(t);
                        }
                    }
                });

    }

    /**
     * Send some information to current installation.
     * This method should be called when user is logged in and have installation id.
     *
     * @param info, Information to update
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void updateInstallation(Map<String, Object> info) {
        // Fire-and-forget update: both callback methods are empty, so failures are not reported.
        updateInstallation(info, new Callback() {
            @Override
            public void onSuccess(Object response) {
            }

            @Override
            public void onFailure(Throwable exception) {
            }
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void updateInstallation(Map<String, Object> info, Callback<DeviceInstallation> clbk) {
        eventBus.post(ChabokCommunicateStatus.UpdatingInstallation);
        DeviceInstallation installation = new DeviceInstallation(getApplicationContext(), adapter);

        installation.setAppId(getAppId());
        installation.setAppVersion(SDK_VERSION);
        installation.setUserId(getSecureUserId());
        installation.setSubscriptions(channels);
        info.put("launched", isLaunched);
        info.put("newInstall", isNewInstall);
        info.put("launchTime", getAppLaunchTime());
        info.put("realtime", isEnabledRealtime());
        if (getLastAppLaunchTime() > 0) {
            info.put("lastLaunchTime", getLastAppLaunchTime());
        }

        String androidId = getUniqueID();

        if (androidId != null && !androidId.isEmpty()) {
            info.put("uniqueId", androidId);
        }

        // add device info
        try {
            String appSignature = InstallationCallback.getAppSignature(context);
            if (appSignature != null) {
                info.put("appSessionId", appSignature);
            } else {
                info.put("appSessionId", "INVALID");
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        info.put("appTokenId", InstallationCallback.getDeviceFingerprint(context));

        info.put("mobileOperator", InstallationCallback.getNetworkOperatorName(context));
        final JSONArray offlineEventData = EventDataSender.getCachedEventData();
        if (offlineEventData != null) {
            info.put("eventData", offlineEventData);
        }
        if (userInfo != null && !userInfo.isEmpty()) {
            info.put("userInfo", userInfo);
        }

        updateInstallation(installation, info, clbk);
    }

    /**
     * Snapshot of current appId, SDK version, stored user id and channels. It is built fresh on
     * each call, so later changes to channels are not reflected in earlier snapshots.
     */
    private DeviceInstallation getLocalInstallation() {
        DeviceInstallation installation = new DeviceInstallation(getApplicationContext(), adapter);

        installation.setAppId(getAppId());
        installation.setAppVersion(SDK_VERSION);
        installation.setUserId(getSecureUserId());
        installation.setSubscriptions(channels);
        return installation;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void updateInstallation(final DeviceInstallation installation, Map<String, ?> info,
                                    final Callback<DeviceInstallation> clbk) {


        // The model is addressed by the installation id, the info entries become its attributes,
        // and PushRegistrationTask sends it on the AsyncTask pool.
        Repository deviceRepo = adapter.getRepository("installation");
        final Map<String, Object> installationMap = InstallationCallback.beanToMap(installation, false,
                false);

        RemoteModel model = (RemoteModel) deviceRepo.create(installationMap);
        model.setRemoteId(installation.getInstallationId());

        model.putAttributes(info);

        new PushRegistrationTask(this, model, clbk, installation).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void requestVerificationCode(String userId, String media,
                                        final Callback callback) {
        if (isDisabledSdk()) {
            return;
        }
        Repository<RemoteModel> repo = adapter.getRepository("verification");

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userId", userId);
        params.put("appId", this.appId);
        params.put("media", media);

        repo.send("requestCode", params,
                new com.brasavel.sdk.remoting.http.NetworkRequest.StringCallback() {
                    @Override
                    public void onSuccess(String response) {
                        if (callback != null) {
                            callback.onSuccess(response);
                        }

                    }

                    @Override
                    public void onFailure(Throwable exception) {
                        if (callback != null) {
                            callback.onFailure(exception);
                        }

                    }
                });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void requestCode(String userId, final Callback callback) {
        if (isDisabledSdk()) {
            return;
        }
        if (userId == null) {
            Logger.error(Logger.logTag,
                    "userId is null. Please provide a userId for request code");
            return;
        }
        Repository repo = adapter.getRepository("verification");

        SecureString secureUserId = SecureString.wrap(userId);

        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onFailure(Throwable exception) {
                if (callback != null) {
                    callback.onFailure(exception);
                }

            }

            @Override
            public void onSuccess(com.brasavel.sdk.remoting.Record response) {
                RemoteModel model = (RemoteModel) response;
                if (callback != null) {
                    callback.onSuccess(model);
                }
            }
        };

        HashMap parameters = new HashMap<String, Object>();
        parameters.put("userId", secureUserId.reveal());

        repo.send("requestCode", parameters, new com.brasavel.sdk.data.callbacks.ResponseHandler(repo, responseCallback));
    }

    public void requestVerificationCode(String userId, final Callback callback) {
        requestCode(userId, callback);
    }

    /**
     * Verify a code has been sent to a user.
     *
     * @param userId        ID of the user that the code was sent to.
     * @param code          verification code.
     * @param callback      callback for verification code matching the one sent to the user.
     */
    public void verifyUserCode(String userId, String code, final Callback callback) {
        // Sends "verifyCode" with userId and code. The response string or the failure goes to
        // callback when it is non-null.
        if (isDisabledSdk()) {
            return;
        }
        Repository<RemoteModel> repo = adapter.getRepository("verification");

        Map<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        params.put("code", code);
        repo.send("verifyCode", params,
                new com.brasavel.sdk.remoting.http.NetworkRequest.StringCallback() {
                    @Override
                    public void onSuccess(String response) {
                        if (callback != null) {
                            callback.onSuccess(response);
                        }
                    }

                    @Override
                    public void onFailure(Throwable exception) {
                        if (callback != null) {
                            callback.onFailure(exception);
                        }
                    }
                });
    }

    boolean isFreshStart() {
        return isFreshStart;
    }

    /**
     * Gets whether the application is running in the foreground or not.
     *
     * @return true if the application is in the foreground.
     */
    public boolean isForeground() {
        return getForegroundManager().isForeground();
    }

    /**
     * Gets whether the application is running in the foreground or not and in focus or not.
     *
     * @return true if the application is in the foreground, false otherwise.
     */
    public boolean isFocused() {
        // True when the app is in the foreground and the active activity is the launcher activity
        // resolved from the package.
        return isForeground()
                && getActivityClass(getApplicationContext()).getName().equals(getForegroundManager().getActiveActivityClassName());
    }

    /**
     * Gets whether the application is running in the background or not.
     *
     * @return true if the application is in the background.
     */
    public boolean isBackground() {
        return getForegroundManager().isBackground();
    }

    /**
     * Set a listener to the foreground manager.
     */
    public AdpPushClient addAppListener(AppListener listener) {
        getForegroundManager().addListener(listener);
        return this;
    }

    private ForegroundManager getForegroundManager() {
        return foreground;
    }

    /**
     * Gets activity class name handling the chabok broadcasts.
     *
     * @return activity class name
     */
    public Class getActivityClass() {
        return activityClass;
    }

    /**
     * Sets current activity for chabok notification button actions
     *
     * @param currentActivity
     * @return
     */
    public AdpPushClient setCurrentActivity(Activity currentActivity) {
        get().currentActivity = new WeakReference<Activity>(currentActivity);
        return this;
    }

    /**
     * Set activity class name handling the chabok broadcasts.
     */
    public static void setActivityClass(Class cls) {
        activityClass = cls;
    }

    /**
     * Gets the contexts for the current application.
     */
    final Context getApplicationContext() {
        return context;
    }

    /**
     * Gets the current userId registered with ADP.
     *
     * @return the current userId.
     */
    public String getUserId() {
        return getSecureUserId().reveal();
    }

    private SecureString getSecureUserId() {
        // Reads the stored credential on each call, so it reflects saves and clearStoredUserId at
        // once, unlike the userId field.
        return InstallationCallback.getStoredUserId(getApplicationContext());
    }

    /**
     * Sets whether to reset badge automatically or not at application launch.
     *
     * @param autoResetBadge true if the badge should be reset automatically.
     */
    public void setAutoResetBadge(boolean autoResetBadge) {
        getSharedPreferences().edit().putBoolean("CHK_AUTO_RESET_BADGE", autoResetBadge).apply();
    }

    /**
     * Gets whether the application will reset badge automatically or not when
     * launched.
     *
     * @return true if the application will reset it badge automatically.
     */
    public boolean isAutoResetBadge() {
        return getSharedPreferences().getBoolean("CHK_AUTO_RESET_BADGE", true);
    }

    /**
     * Gets whether the application is registered in Push server or not.
     *
     * @return true if the application is registered in Push server.
     */
    public boolean isRegistered() {
        // Presence of the encrypted installationId preference is enough. Unlike getInstallationId,
        // its content is not parsed.
        if (getSharedPreferences().getString("installationId", null) != null)
            return true;
        return false;
    }

    /**
     * Gets the application ID designated to the current app.
     *
     * @return the application ID.
     */
    public String getAppId() {
        return appId;
    }

    /**
     * Gets notification icon currently configured for the current app.
     *
     * @return notification icon.
     */
    public int getNotificationIcon() {

        // try to obtain resource id from metadata first.
        // if metadata has not any value for resourceId,
        // last chance is default applicationIcon.
        if (notificationIcon == -1) {
            try {
                int icon = getDefaultNotificationIconIdFromMetadata();

                if (icon >= 0) return icon;

                PackageInfo packageInfo = getApplicationContext()
                        .getPackageManager()
                        .getPackageInfo(getApplicationContext().getPackageName(), 0);
                ApplicationInfo appInfo = getApplicationContext()
                        .getPackageManager()
                        .getApplicationInfo(packageInfo.packageName, 0);

                return appInfo.icon;
            } catch (PackageManager.NameNotFoundException e) {
                // -1 tells callers that no icon could be found.
                return -1;
            }
        } else {
            return notificationIcon;
        }
    }

    /**
     * Sets the notification icon to be used when notifications arrive.
     *
     * @param notificationIcon resource ID of the icon.
     */
    public void setNotificationIcon(int notificationIcon) {
        this.notificationIcon = notificationIcon;
    }

    public int getNotificationIconSilhouette() {
        // Without an explicit silhouette, the regular notification icon chain is used.
        if (this.notificationIconSilhouette == -1) {
            return getNotificationIcon();
        } else {
            return this.notificationIconSilhouette;
        }
    }

    /**
     * Sets the notification silhouette icon.
     *
     * @param notificationIconSilhouette resource ID of the icon.
     */
    public void setNotificationIconSilhouette(int notificationIconSilhouette) {
        this.notificationIconSilhouette = notificationIconSilhouette;
    }

    private long getRegisterTs() {
        // 0 means no registration timestamp yet. _register writes one when the user id differs
        // from the stored one.
        return getSharedPreferences().getLong("CHK_REGISTER_TS", 0);
    }

    private void setRegisterTs(long timestamp) {
        getSharedPreferences().edit().putLong("CHK_REGISTER_TS", timestamp).apply();
    }

    private boolean isGuestUser() {
        if (getGuestUserId() != null)
            return true;

        return false;
    }

    /**
     * Logged in means no guest id is stored, so a fresh install before any registration also
     * counts as logged in.
     */
    public boolean isLoggedIn() {

        if (!isGuestUser()) {
            return true;
        } else {
            return false;
        }
    }

    private void setGuestUserId(String guestId) {
        // null removes the key. Other ids are stored encrypted with ValueCipher and read back by
        // getGuestUserId.
        if (guestId == null) {
            getSharedPreferences().edit().remove("CHK_GUI").apply();
            return;
        }
        getSharedPreferences().edit().putString("CHK_GUI", ValueCipher.encrypt(context, guestId)).apply();
    }

    private String getGuestUserId() {
        String encryptGuestId = getSharedPreferences().getString("CHK_GUI", null);
        if (encryptGuestId != null) {
            return ValueCipher.decrypt(context, encryptGuestId);
        } else {
            return null;
        }
    }

    /**
     * Remove an user attribute from account
     *
     * @param attrKey
     */
    public void unsetUserAttribute(String attrKey) {
        unsetUserAttributes(new String[]{attrKey});
    }

    /**
     * Remove user attributes from account
     *
     * @param attrKeys
     */
    public void unsetUserAttributes(String[] attrKeys) {
        // Sends an empty attribute map with meta {"keys": {key: {"operation": "unset"}}} covering
        // each key, so ["age"] gives {"keys": {"age": {"operation": "unset"}}}.
        if (isDisabledSdk()) {
            return;
        }

        final String UNSET_OP = "unset";

        if (attrKeys == null || attrKeys.length == 0) {
            Logger.error(TAG, ""
                    + "attribute keys parameter should has a value.");

            return;
        }
        JSONObject meta = new JSONObject();
        try {
            JSONObject keys = new JSONObject();
            for (String attrKey : attrKeys) {
                keys.put(attrKey, new JSONObject().put("operation", UNSET_OP));
            }
            meta.put("keys", keys);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setUserAttributesInternal(new HashMap<String, Object>(), meta, null);
    }

    /**
     * Add a data to user attributeKey array
     *
     * @param attrKey
     * @param attrValue
     */
    public void addToUserAttributeArray(String attrKey, String attrValue) {
        addToUserAttributeArrayInternal(attrKey, new String[]{attrValue}, null);
    }

    /**
     * Add data to user attributeKey array
     *
     * @param attrKey
     * @param attrValues
     */
    public void addToUserAttributeArray(String attrKey, String[] attrValues) {
        addToUserAttributeArrayInternal(attrKey, attrValues, null);
    }

    private void addToUserAttributeArray(String attrKey, Integer attrValue) {
        addToUserAttributeArrayInternal(attrKey, new Integer[]{attrValue}, null);
    }

    private void addToUserAttributeArray(String attrKey, Integer[] attrValues) {
        addToUserAttributeArrayInternal(attrKey, attrValues, null);
    }

    /**
     * Remove a value from user attribute array
     *
     * @param attrKey
     * @param attrValue
     */
    public void removeFromUserAttributeArray(String attrKey, String attrValue) {
        removeFromUserAttributeArrayInternal(attrKey, new String[]{attrValue}, null);
    }

    /**
     * Remove values from user attribute array
     *
     * @param attrKey
     * @param attrValue
     */
    public void removeFromUserAttributeArray(String attrKey, String[] attrValue) {
        removeFromUserAttributeArrayInternal(attrKey, attrValue, null);
    }

    private void removeFromUserAttributeArray(String attrKey, Integer attrValue) {
        removeFromUserAttributeArrayInternal(attrKey, new Integer[]{attrValue}, null);
    }

    private void removeFromUserAttributeArray(String attrKey, Integer[] attrValue) {
        removeFromUserAttributeArrayInternal(attrKey, attrValue, null);
    }

    /**
     * Meta shape {"keys": {attrKey: {"operation": "addToArray", "type": "array", "value":
     * [...]}}}, with the values converted by primitiveArrayToJson. The attribute map is empty, so
     * only the meta operation is sent.
     */
    private void addToUserAttributeArrayInternal(String attrKey, Object[] attrValues, Callback callback) {
        if (isDisabledSdk()) {
            return;
        }

        final String ADD_OP = "addToArray";

        if (attrKey == null || attrKey.isEmpty()) {
            Logger.error(TAG, ""
                    + "attribute key parameter should has a value.");
            return;
        }
        if (attrValues == null || attrValues.length <= 0) {
            Logger.error(TAG, ""
                    + "attribute values parameter should have a value.");
            return;
        }
        JSONObject meta = new JSONObject();
        try {
            meta.put(
                    "keys",
                    new JSONObject().put(
                            attrKey,
                            new JSONObject()
                                    .put("operation", ADD_OP)
                                    .put("type", "array")
                                    .put("value", InstallationCallback.primitiveArrayToJson(attrValues))));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setUserAttributesInternal(new HashMap<String, Object>(), meta, callback);
    }

    /**
     * Mirror of the add operation, using "removeFromArray" with the same meta shape.
     */
    private void removeFromUserAttributeArrayInternal(String attrKey, Object[] attrValue, Callback callback) {
        if (isDisabledSdk()) {
            return;
        }

        final String REMOVE_OP = "removeFromArray";
        if (attrKey == null || attrKey.isEmpty()) {
            Logger.error(TAG, ""
                    + "attribute key parameter should has a value.");

            return;
        }
        if (attrValue == null || attrValue.length <= 0) {
            Logger.error(TAG, ""
                    + "attribute values parameter should have a value.");

            return;
        }
        JSONObject meta = new JSONObject();
        try {
            meta.put(
                    "keys",
                    new JSONObject().put(
                            attrKey,
                            new JSONObject()
                                    .put("operation", REMOVE_OP)
                                    .put("type", "array")
                                    .put("value", InstallationCallback.primitiveArrayToJson(attrValue))));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setUserAttributesInternal(new HashMap<String, Object>(), meta, callback);
    }

    /**
     * Gets current user attributes(tag) map
     *
     * @return all of registered attributes for user
     */
    public HashMap<String, Object> getUserAttributes() {
        // Decrypts the cached "CHK_USER_INFO" JSON into a map. It returns null when nothing is
        // cached or decoding fails.
        try {
            String jsonStringEnc = getSharedPreferences().getString("CHK_USER_INFO", null);
            if (jsonStringEnc == null) {
                return null;
            }
            JSONObject userInfoJson = new JSONObject(ValueCipher.decrypt(context, jsonStringEnc));

            return (HashMap<String, Object>) InstallationCallback.jsonToJava(userInfoJson);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends only when registered; otherwise nothing is sent and the callback is not called. On
     * success the server's "userInfo" replaces the local cache.
     */
    private void setUserAttributesInternal(final HashMap<String, Object> map, JSONObject metaData,
                                           final Callback callback) {

        if (isRegistered()) {
            DeviceInstallation localInstallation = getLocalInstallation();
            localInstallation.setUserInfo(getInstallationId(), map, metaData, new Callback() {
                @Override
                public void onSuccess(Object value) {
                    Logger.debug(TAG, "Successfully send attribute data.");
                    try {
                        RemoteModel model = (RemoteModel) value;
                        saveUserAttributes((HashMap<String, Object>) model.getAttribute("userInfo"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (callback != null) {

                        callback.onSuccess(value);
                    }
                }

                @Override
                public void onFailure(Throwable exception) {
                    Logger.errorWithCause(TAG, "Fail to send attribute data. ", exception);
                    if (callback != null) {
                        callback.onFailure(exception);
                    }
                }
            });
        }
    }

    /**
     * null leaves the cache unchanged. Otherwise the map replaces userInfo in memory and is saved
     * encrypted under "CHK_USER_INFO".
     */
    private void saveUserAttributes(HashMap<String, Object> attrMap) {
        if (attrMap == null)
            return;
        userInfo = attrMap;
        try {
            JSONObject jsonMap = new JSONObject(userInfo);
            getSharedPreferences().edit().putString("CHK_USER_INFO", ValueCipher.encrypt(context, jsonMap.toString()))
                    .apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set user attributes. Every time calling this method overwrites previous data and old values will be missed.
     *
     * @param userInfoBundle
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setUserAttributes(Bundle userInfoBundle) {
        setUserAttributes(userInfoBundle, null);
    }

    /**
     * The bundle is converted and cached before sending, so getUserAttributes returns the new
     * values even if the request fails or the app is not yet registered.
     */
    private void setUserAttributes(Bundle userInfoBundle, Callback callback) {
        if (isDisabledSdk()) {
            return;
        }

        if (userInfoBundle == null) {
            Logger.error(TAG, ""
                    + "attributes parameter should have a value. To removing attributes data, provide an empty Bundle");
            if (callback != null) {
                callback.onFailure(new IllegalArgumentException(
                        "attributes parameter should have a value. To removing attributes data, provide an empty Bundle"));
            }
            return;
        }

        JSONObject metaData = prepareMetaData(userInfoBundle);

        HashMap<String, Object> userInfoMap;
        if ((userInfoMap = (HashMap<String, Object>) InstallationCallback
                .bundleToMap(userInfoBundle)) == null) {
            Logger.error(TAG, "cannot convert attributes parameter to map.");
            if (callback != null) {
                callback.onFailure(new IllegalArgumentException("cannot convert attributes parameter to map."));
            }
            return;
        }

        saveUserAttributes(userInfoMap);

        setUserAttributesInternal(userInfoMap, metaData, callback);

    }

    /**
     * Set user attributes. Every time calling this method overwrites previous data and old values will be missed.
     *
     * @param userInfoMap
     */

    @SuppressWarnings("rawtypes")
    public void setUserAttributes(final HashMap<String, Object> userInfoMap) {
        setUserAttributes(userInfoMap, null);
    }

    /**
     * Map variant. prepareMetaData replaces Datetime values in the caller's map with their
     * getTime() value before the map is cached and sent.
     */
    private void setUserAttributes(final HashMap<String, Object> userInfoMap, final Callback callback) {
        if (isDisabledSdk()) {
            return;
        }

        if (userInfoMap == null) {
            Logger.error(TAG, ""
                    + "attribute parameter should has a value. To removing attribute data, provide an empty HashMap");
            if (callback != null) {
                callback.onFailure(new IllegalArgumentException(""
                        + "attribute parameter should has a value. To removing attribute data, provide an empty HashMap"));
            }
            return;
        }

        JSONObject meta = prepareMetaData(userInfoMap);
        saveUserAttributes(userInfoMap);
        setUserAttributesInternal(userInfoMap, meta, callback);
    }

    /**
     * Increase number of user attribute
     *
     * @param attributeName
     */
    public void incrementUserAttribute(String attributeName) {
        // Increments by 1.0 with no callback.
        incrementUserAttribute(attributeName, 1.0, null);
    }

    private void incrementUserAttribute(String attributeName, Callback callback) {
        incrementUserAttribute(attributeName, 1.0, callback);

    }

    /**
     * Increase a number to user attribute
     *
     * @param attributeName
     * @param amount        any positive or negative number
     */
    public void incrementUserAttribute(String attributeName, double amount) {
        // This public overload has no callback, so a null name is only logged.
        if (isDisabledSdk()) {
            return;
        }

        if (attributeName == null) {
            Logger.error(TAG, "attributeName is null. Please provide an attributeName");
            return;
        }

        HashMap<String, Double> attributeAmounts = new HashMap<String, Double>();
        attributeAmounts.put(attributeName, amount);
        incrementUserAttribute(attributeAmounts, null);
    }

    private void incrementUserAttribute(String attributeName, double amount, Callback callback) {
        if (isDisabledSdk()) {
            return;
        }

        if (attributeName == null) {
            Logger.error(TAG, "attributeName is null. Please provide an attributeName");
            if (callback != null) {
                callback.onFailure(new IllegalArgumentException("attributeName is null. Please provide an attributeName"));
            }
            return;
        }

        HashMap<String, Double> attributeAmounts = new HashMap<String, Double>();
        attributeAmounts.put(attributeName, amount);
        incrementUserAttribute(attributeAmounts, callback);
    }

    /**
     * Increase numbers of arrayList user attributes
     *
     * @param attributeName
     */
    public void incrementUserAttribute(ArrayList<String> attributeName) {
        incrementUserAttribute(attributeName, null);
    }

    /**
     * Each name in the list gets an increment of 1.0. A name listed twice collapses into one entry
     * of 1.0, not 2.0.
     */
    private void incrementUserAttribute(ArrayList<String> attributeName, Callback callback) {
        if (isDisabledSdk()) {
            return;
        }

        if (attributeName == null) {
            Logger.error(TAG, "attributes is null. Please provide an attribute");
            if (callback != null) {
                callback.onFailure(new IllegalArgumentException("attributes is null. Please provide an attribute"));
            }
            return;
        }

        HashMap<String, Double> attributeAmounts = new HashMap<String, Double>();

        for (String s : attributeName) {
            attributeAmounts.put(s, 1.0);
        }

        incrementUserAttribute(attributeAmounts, callback);
    }

    /**
     * Increase numbers of hashMap user attributes
     *
     * @param attributeNames
     */
    public void incrementUserAttribute(HashMap<String, Double> attributeNames) {
        incrementUserAttribute(attributeNames, null);
    }

    /**
     * When registered, sends [{"attribute": name, "value": amount}, ...]. Otherwise it waits for
     * InstallationSuccessfullySent and repeats through the one-argument overload, which carries no
     * callback.
     */
    private void incrementUserAttribute(final HashMap<String, Double> attributeNames, final Callback callback) {
        if (isDisabledSdk()) {
            return;
        }

        if (attributeNames == null) {
            Logger.error(TAG, ""
                    + "attributes parameter is null. please, provide an attribute");
            if (callback != null) {
                callback.onFailure(new IllegalArgumentException("" +
                        "attributes parameter is null. please, provide an attribute"));
            }

            return;
        }

        JSONArray arr = new JSONArray();
        Set set = attributeNames.entrySet();
        for (Object aSet : set) {
            Map.Entry me = (Map.Entry) aSet;
            JSONObject curAttr = new JSONObject();
            try {
                curAttr.put("attribute", me.getKey());
                curAttr.put("value", me.getValue());
                arr.put(curAttr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (isRegistered()) {

            DeviceInstallation localInstallation = getLocalInstallation();
            localInstallation.incrementAttributes(getInstallationId(), arr, new Callback() {

                @Override
                public void onSuccess(Object value) {

                    Logger.debug(TAG, "Successfully increment attribute " + attributeNames.toString());

                    if (callback != null) {
                        callback.onSuccess(value);
                    }
                }

                @Override
                public void onFailure(Throwable exception) {
                    Logger.errorWithCause(TAG, "Fail to increment attribute " + attributeNames.toString(), exception);
                    if (callback != null) {
                        callback.onFailure(exception);
                    }

                }
            });
        } else {
            Logger.debug(TAG, "User not registered yet, try to increment attributes (" +
                    attributeNames.toString() + ") after send successfully installation request");

            eventBus.register(new Object() {

                public void onEvent(ChabokCommunicateStatus status) {
                    if (status == ChabokCommunicateStatus.InstallationSuccessfullySent) {
                        incrementUserAttribute(attributeNames);
                        Logger.debug(TAG, "Installation successfully sent, Start incrementing attributes (" + attributeNames.toString() + ")");
                        eventBus.unregister(this);
                    }

                }
            });
        }
    }

    /**
     * Decrease numbers of user attribute
     *
     * @param attributeName
     */
    public void decrementUserAttribute(String attributeName) {
        // Delegates to the increment path with -1.0.
        incrementUserAttribute(attributeName, -1.0, null);
    }

    /**
     * Decrease a number from user attribute
     *
     * @param attributeName ex. WorldReadyCupCheer
     * @param amount        ex. 100
     */
    public void decrementUserAttribute(String attributeName, double amount) {
        if (isDisabledSdk()) {
            return;
        }

        if (attributeName == null) {
            Logger.error(TAG, "attributeName is null. Please provide an attributeName");
            return;
        }

        HashMap<String, Double> attributeAmounts = new HashMap<String, Double>();
        // Negates the amount and sends through the increment path, so an amount of 100 is sent as
        // -100.
        attributeAmounts.put(attributeName, -amount);
        incrementUserAttribute(attributeAmounts, null);
    }

    /**
     * Decrease numbers from array list user attributes
     *
     * @param attributeName
     */
    public void decrementUserAttribute(ArrayList<String> attributeName) {
        decrementUserAttribute(attributeName, null);
    }

    private void decrementUserAttribute(ArrayList<String> attributeName, Callback callback) {
        if (isDisabledSdk()) {
            return;
        }

        if (attributeName == null) {
            Logger.error(TAG, "attributes is null. Please provide an attribute");
            if (callback != null) {
                callback.onFailure(new IllegalArgumentException("attributes is null. Please provide an attribute"));
            }
            return;
        }

        HashMap<String, Double> attributeAmounts = new HashMap<String, Double>();

        // Puts -1.0 for each name and sends through the increment path, which does not negate
        // again.
        for (String s : attributeName) {
            attributeAmounts.put(s, -1.0);
        }

        incrementUserAttribute(attributeAmounts, callback);
    }

    /**
     * Decrease numbers of hashMap user attributes
     *
     * @param attributeNames
     */
    public void decrementUserAttribute(HashMap<String, Double> attributeNames) {
        decrementUserAttribute(attributeNames, null);
    }

    @SuppressWarnings("rawtypes")
    private void decrementUserAttribute(final HashMap<String, Double> attributeNames, final Callback callback) {
        if (isDisabledSdk()) {
            return;
        }

        if (attributeNames == null) {
            Logger.error(TAG, ""
                    + "attributes parameter is null. please, provide an attribute");
            if (callback != null) {
                callback.onFailure(new IllegalArgumentException("" +
                        "attributes parameter is null. please, provide an attribute"));
            }
            return;
        }

        JSONArray arr = new JSONArray();
        Set set = attributeNames.entrySet();
        for (Object aSet : set) {
            Map.Entry me = (Map.Entry) aSet;
            JSONObject curAttr = new JSONObject();
            try {
                curAttr.put("attribute", me.getKey());
                curAttr.put("value", -(Double) me.getValue());
                arr.put(curAttr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (isRegistered()) {

            DeviceInstallation localInstallation = getLocalInstallation();
            localInstallation.incrementAttributes(getInstallationId(), arr, new Callback() {

                @Override
                public void onSuccess(Object value) {

                    Logger.debug(TAG, "Successfully increment attribute " + attributeNames.toString());

                    if (callback != null) {
                        callback.onSuccess(value);
                    }
                }

                @Override
                public void onFailure(Throwable exception) {
                    Logger.errorWithCause(TAG, "Fail to increment attribute " + attributeNames.toString(), exception);
                    if (callback != null) {
                        callback.onFailure(exception);
                    }

                }
            });
        } else {
            Logger.debug(TAG, "User not registered yet, try to increment attributes (" + attributeNames.toString() + ") after send successfully installation request");

            eventBus.register(new Object() {

                public void onEvent(ChabokCommunicateStatus status) {
                    if (status == ChabokCommunicateStatus.InstallationSuccessfullySent) {
                        decrementUserAttribute(attributeNames);
                        Logger.debug(TAG, "Installation successfully sent, Start incrementing attributes (" + attributeNames.toString() + ")");
                        eventBus.unregister(this);
                    }
                }
            });
        }

    }

    /**
     * Decrypts a JSON object stored under key into a flat map of its top-level values; nested
     * objects stay JSONObject. A missing key or a failure gives an empty map, not null.
     */
    private HashMap<String, Object> loadMap(String key) {
        HashMap<String, Object> outputMap = new HashMap<String, Object>();
        try {
            JSONObject jsonObject;
            String jsonStringEnc = getSharedPreferences().getString(key, null);
            if (jsonStringEnc != null) {
                jsonObject = new JSONObject(ValueCipher.decrypt(context, jsonStringEnc));
                Iterator<String> keysItr = jsonObject.keys();
                while (keysItr.hasNext()) {
                    String k = keysItr.next();
                    Object v = jsonObject.get(k);
                    outputMap.put(k, v);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputMap;
    }

    /**
     * Replaces Datetime values in the given object with getTime() and lists their keys as {"keys":
     * {key: {"type": "date"}}}. It returns null when none were found. The object is changed in
     * place, so callers send the converted values.
     */
    private JSONObject prepareMetaData(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            JSONObject dateKeys = new JSONObject();
            for (Iterator it = jsonObject.keys(); it.hasNext(); ) {
                String key = (String) it.next();
                if (jsonObject.get(key) instanceof Datetime) {
                    dateKeys.put(key, new JSONObject().put("type", "date"));
                    jsonObject.put(key, ((Datetime) jsonObject.get(key)).getTime());
                }
            }
            if (dateKeys.length() > 0) {
                JSONObject metaData = new JSONObject();
                metaData.put("keys", dateKeys);
                return metaData;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same conversion for a map: Datetime values are replaced by their epoch time in the caller's
     * map, and their keys are listed in the returned meta.
     */
    private JSONObject prepareMetaData(HashMap<String, Object> userInfoMap) {
        if (userInfoMap == null) {
            return null;
        }

        try {
            JSONObject dateKeys = new JSONObject();
            for (String key : userInfoMap.keySet()) {
                if (userInfoMap.get(key) instanceof Datetime) {
                    dateKeys.put(key, new JSONObject().put("type", "date"));
                    userInfoMap.put(key, ((Datetime) userInfoMap.get(key)).getTime());
                }
            }
            if (dateKeys.length() > 0) {
                JSONObject metaData = new JSONObject();
                metaData.put("keys", dateKeys);
                return metaData;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The bundle variant only collects the keys of Datetime values. The bundle itself is left
     * unchanged.
     */
    private JSONObject prepareMetaData(Bundle userInfoBundle) {
        if (userInfoBundle == null) {
            return null;
        }

        try {
            JSONObject dateKeys = new JSONObject();
            for (String key : userInfoBundle.keySet()) {
                if (userInfoBundle.get(key) instanceof Datetime) {
                    dateKeys.put(key, new JSONObject().put("type", "date"));
                }
            }
            if (dateKeys.length() > 0) {
                JSONObject metaData = new JSONObject();
                metaData.put("keys", dateKeys);
                return metaData;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void setDefaultTracker(String tracker) {
        defaultTracker = tracker;
    }

    /**
     * Assign a value to deviceToken of installation
     *
     * @param deviceToken token for updating deviceToken
     */
    final synchronized void updateDeviceToken(DeviceToken deviceToken) {
        updateDeviceToken(deviceToken, null);
    }

    /**
     * Assign a token to deviceToken of installation
     *
     * @param deviceToken token for updating deviceToken
     * @param callback    feedback of update deviceToken result
     */
    private synchronized void updateDeviceToken(DeviceToken deviceToken, @Nullable Callback callback) {
        // Requires a user id, a non-empty token and a stored installation id; each missing one is
        // reported through the callback. It then sends createdAt, userId, installationId,
        // "android", the token, optional tokenError {code, message} and optional tokenStatus.
        if (isDisabledSdk()) {
            return;
        }

        if (userId.reveal() == null) {
            String message = "userId not initialized yet";
            Logger.error(TAG, message);
            if (callback != null) {
                callback.onFailure(new Throwable(message));
            }
            return;
        }

        // A placeholder token such as "---" or "disabled" passes this check; only null or empty
        // tokens stop here.
        if (deviceToken == null || TextUtils.isEmpty(deviceToken.getToken().reveal())) {
            String message = "updateDeviceToken: token is empty";
            Logger.error(TAG, message);

            if (callback != null) {
                callback.onFailure(new Throwable(message));
            }
            return;
        }
        if (get().getInstallationId() == null) {
            String message = "Not initialized yet to update device token...";

            Logger.error(TAG, message);
            if (callback != null) {
                callback.onFailure(new Throwable(message));
            }
            return;
        }

        Map<String, Object> data = new HashMap<String, Object>();
        long createdAt = System.currentTimeMillis();
        String userId = getUserId();
        String installationId = getInstallationId();
        HashMap<String, Object> tokenError = null;
        if (deviceToken.getErrorMessage() != null) {
            tokenError = new HashMap<>();
            tokenError.put("code", deviceToken.getErrorCode());
            tokenError.put("message", deviceToken.getErrorMessage());
        }
        data.put("createdAt", createdAt);
        data.put("userId", userId);
        data.put("installationId", installationId);
        data.put("deviceType", "android");
        data.put("deviceToken", deviceToken.getToken().reveal());

        if (tokenError != null) {
            data.put("tokenError", tokenError);
        }

        if (deviceToken.getStatus() != null) {
            data.put("tokenStatus", deviceToken.getStatus());
        }

        DeviceInstallation localInstallation = getLocalInstallation();
        localInstallation.updateDeviceToken(data, callback);
    }

    /**
     * Assign a single string tag to installation
     *
     * @param tag      Name of a value for adding as tag into installation
     * @param callback result of adding tag(s) into installation
     */
    public void addTag(String tag, Callback callback) {

        // Unlike the array overloads, this one calls callback without a null check, so a callback
        // is required. The disabled check happens in the array overload it delegates to.
        if (userId.reveal() == null) {
            String message = "userId not initialized yet";
            Logger.error(TAG, message);
            callback.onFailure(new Throwable(message));
            return;
        }

        if (TextUtils.isEmpty(tag)) {
            String message = "addTag: tag is empty";
            Logger.error(TAG, message);
            callback.onFailure(new Throwable(message));
            return;
        }
        String[] tags = new String[1];
        tags[0] = tag;
        addTag(tags, callback);
    }

    /**
     * Assign array of tags to installation
     *
     * @param tags     an array of string tag
     * @param callback result of adding tags into installation
     */
    public void addTag(String[] tags, Callback callback) {
        if (isDisabledSdk()) {
            return;
        }

        if (userId.reveal() == null) {
            String message = "userId not initialized yet";
            Logger.error(TAG, message);
            if (callback != null) {
                callback.onFailure(new Throwable(message));
            }
            return;
        }

        // One empty tag rejects the whole array before anything is sent.
        for (String tag : tags) {
            if (TextUtils.isEmpty(tag)) {
                String message = "addTags: tag is empty";
                Logger.error(TAG, message);
                if (callback != null) {
                    callback.onFailure(new Throwable(message));
                }
                return;
            }
        }

        DeviceInstallation localInstallation = getLocalInstallation();
        localInstallation.addTags(tags, callback);

    }

    /**
     * Remove string tag from installation
     *
     * @param tagName  Name of a value for removing from installation.
     * @param callback result of removing tag(s) from installation.
     */
    public void removeTag(String tagName, Callback callback) {

        // Requires a non-null callback, as the array overload it delegates to does.
        if (userId.reveal() == null) {
            String message = "userId not initialized yet";
            Logger.error(TAG, message);

            callback.onFailure(new Throwable(message));
            return;
        }

        if (TextUtils.isEmpty(tagName)) {
            String message = "removeTag: tag is empty";
            Logger.error(TAG, message);

            callback.onFailure(new Throwable(message));
            return;
        }
        String[] tags = new String[1];
        tags[0] = tagName;
        removeTag(tags, callback);
    }

    /**
     * Remove tags from installation
     *
     * @param tags     an array of string tag.
     * @param callback result of removing tags from installation.
     */
    public void removeTag(String[] tags, Callback callback) {
        if (isDisabledSdk()) {
            return;
        }

        if (userId.reveal() == null) {
            String message = "userId not initialized yet";
            Logger.error(TAG, message);

            callback.onFailure(new Throwable(message));
            return;
        }

        for (String tag : tags) {
            if (TextUtils.isEmpty(tag)) {
                String message = "removeTag: tag is empty";
                Logger.error(TAG, message);

                callback.onFailure(new Throwable(message));
                return;
            }
        }

        DeviceInstallation localInstallation = getLocalInstallation();
        localInstallation.removeTags(tags, callback);
    }

    /**
     * Internal use, in order to send cached event data.
     *
     * @param eventArray
     * @param eventSaveCallback result of sending the event data
     */
    void sendEventData(JSONArray eventArray, final Callback eventSaveCallback) {

        // Sends cached events with createdAt, user and installation ids, device type, app
        // signature and fingerprint, plus a "sessionId" from getManufacturerId that uses the
        // installation id as serial. Failures go through eventSaveCallback, which must be
        // non-null.
        if (eventArray == null) {
            String message = "Please provide a data parameter";
            Logger.error(TAG, message);

            eventSaveCallback.onFailure(new Throwable(message));
            return;
        }

        if (get().getInstallationId() == null) {
            String message = "Not initialized yet to send fallback event...";
            Logger.error(TAG, message);

            eventSaveCallback.onFailure(new Throwable(message));
            return;
        }

        Map<String, Object> data = new HashMap<String, Object>();

        long ts = System.currentTimeMillis();

        SecureString userId = getSecureUserId();
        String installationId = getInstallationId();

        data.put("createdAt", ts);
        data.put("userId", userId.reveal());
        data.put("installationId", installationId);
        data.put("deviceType", "android");

        // add device info
        try {
            String appSignature = InstallationCallback.getAppSignature(context);
            if (appSignature != null) {
                data.put("appSessionId", appSignature);
            } else {
                data.put("appSessionId", "INVALID");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        data.put("appTokenId", InstallationCallback.getDeviceFingerprint(context));
        data.put("eventData", eventArray);
        // The length is measured before "sessionId" is added, as beforeSend does for
        // manufacturerId.
        try {
            // add sessionId
            Integer serializedLength = String
                    .valueOf(NotificationChannelBuilder.toJsonValue(data))
                    .replaceAll("(\\\\.)", "/")
                    .length();

            String deviceType = data
                    .get("deviceType")
                    .toString();

            String manufacturerId = get()
                    .getManufacturerId(
                            userId,
                            installationId,
                            deviceType,
                            ts,
                            serializedLength
                    );

            if (manufacturerId != null) {
                data.put("sessionId", manufacturerId);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.debug(TAG, "-- Sending eventData");

        DeviceInstallation localInstallation = getLocalInstallation();
        localInstallation.sendEvents(data, eventSaveCallback);
    }

    /**
     * All three keys must be present. getApplicationInstallReferrer writes them together.
     */
    boolean hasInstallReferrerData() {
        if (getSharedPreferences().contains("CHK_INSTALL_REFERRER") &&
                getSharedPreferences().contains("CHK_INSTALL_REF_CLICK_TS_L") &&
                getSharedPreferences().contains("CHK_INSTALL_REF_BEGIN_TS_L")) {
            return true;
        } else {
            return false;
        }
    }

    String getInstallReferrer() {
        String encryptReferrer = getSharedPreferences().getString("CHK_INSTALL_REFERRER", null);
        if (encryptReferrer == null) {
            return null;
        } else {
            return ValueCipher.decrypt(context, encryptReferrer);
        }

    }

    /**
     * Returns 0 when no click timestamp is stored.
     */
    long getInstallReferrerClickTs() {
        try {
            return getSharedPreferences().getLong("CHK_INSTALL_REF_CLICK_TS_L", 0);
        } catch (NumberFormatException ex) {
            Logger.errorWithCause("AdpPushLibrary", "Exception happen to get ReferrerClickTimestampSeconds", ex);
            return 0;
        }
    }

    long getInstallReferrerInstallBeginTs() {
        try {
            return getSharedPreferences().getLong("CHK_INSTALL_REF_BEGIN_TS_L", 0);
        } catch (NumberFormatException ex) {
            Logger.errorWithCause("AdpPushLibrary", "Exception happen to get InstallBeginTimestampSeconds", ex);
            return 0;
        }
    }

    /**
     * Reads the store install referrer through InstallReferrerReader. The listener stores the
     * referrer and both timestamps only when the referrer is non-null and differs from what is
     * stored, so a repeated identical report causes no write.
     */
    void getApplicationInstallReferrer() {
        new InstallReferrerReader(context, new TrafficListener() {
            @Override
            public void onTrafficUpdate(String installReferrer,
                                        long referrerClickTimestampSeconds,
                                        long installBeginTimestampSeconds) {

                if (installReferrer == null) return;

                if (hasInstallReferrerData()) {
                    if (referrerClickTimestampSeconds == getInstallReferrerClickTs()
                            && installBeginTimestampSeconds == getInstallReferrerInstallBeginTs()
                            && installReferrer.equals(getInstallReferrer())) {
                        // same as previous install referer
                        return;
                    }
                }

                getSharedPreferences().edit().putString("CHK_INSTALL_REFERRER", ValueCipher.encrypt(context, installReferrer)).apply();
                getSharedPreferences().edit().putLong("CHK_INSTALL_REF_CLICK_TS_L", referrerClickTimestampSeconds).apply();
                getSharedPreferences().edit().putLong("CHK_INSTALL_REF_BEGIN_TS_L", installBeginTimestampSeconds).apply();
            }
        });
    }

    /**
     * Also replaces the static context with the one passed in.
     */
    void sendInstallReferrer(String rawReferrer, Context context) {
        // The click time recorded is the moment this method runs. Empty or null referrers are
        // ignored before the static context is touched.
        long clickTimestampMillis = System.currentTimeMillis();
        if (rawReferrer == null || rawReferrer.length() == 0) {
            return;
        }

        AdpPushClient.context = context;
        getSharedPreferences().edit().putString("CHK_RAW_INSTALL_REFERRER",
                ValueCipher.encrypt(context, rawReferrer)).apply();
        getSharedPreferences().edit().putLong("CHK_RAW_INSTALL_REF_CLICK_TS_L",
                clickTimestampMillis).apply();

    }

    private String getRawInstallReferrer() {
        String encryptRawInstallReferrer = getSharedPreferences()
                .getString("CHK_RAW_INSTALL_REFERRER", null);
        if (encryptRawInstallReferrer == null) {
            return null;
        } else {
            return ValueCipher.decrypt(context, encryptRawInstallReferrer);
        }
    }

    private long getRawInstallReferrerClickTs() {
        try {
            return getSharedPreferences().getLong(
                    "CHK_RAW_INSTALL_REF_CLICK_TS_L", 0);
        } catch (NumberFormatException ex) {
            Logger.errorWithCause("AdpPushLibrary", "Exception happen to get RawInstallRefClickTs", ex);
            return 0;
        }
    }

    /**
     * URL-decodes the stored raw referrer and parses it as a query string into name/value pairs:
     * "utm_source=a&utm_medium=b" gives {utm_source=a, utm_medium=b}. A decode failure, including
     * a null stored referrer, replaces the input with "malformed".
     */
    private Map<String, String> getRawInstallReferrerParams() {

        Map<String, String> extraParameters = new HashMap<>();
        String referrer = getRawInstallReferrer();
        try {
            referrer = URLDecoder.decode(referrer, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            referrer = "malformed";
            Logger.debug(Logger.logTag,
                    "Referrer decoding failed due to UnsupportedEncodingException. " +
                            "Message: (" + e.getMessage() + ")");
        } catch (IllegalArgumentException e) {
            referrer = "malformed";
            Logger.debug(Logger.logTag,
                    "Referrer decoding failed due to IllegalArgumentException. " +
                            "Message: (" + e.getMessage() + ")");
        } catch (Exception e) {
            referrer = "malformed";
            Logger.debug(Logger.logTag,
                    "Referrer decoding failed. Message: (" + e.getMessage() + ")");
        }
        Logger.verbose(Logger.logTag, "Referrer to parse (" + referrer + ")");

        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
        sanitizer.setUnregisteredParameterValueSanitizer(UrlQuerySanitizer.getAllButNulLegal());
        sanitizer.setAllowUnregisteredParamaters(true);
        sanitizer.parseQuery(referrer);

        for (UrlQuerySanitizer.ParameterValuePair parameter : sanitizer.getParameterList()) {
            extraParameters.put(parameter.mParameter, parameter.mValue);
        }

        return extraParameters;
    }

    String getManufacturerId(SecureString secureUserId,
                             String serial,
                             String deviceType,
                             long createdAt,
                             Integer length) {

        try {
            ManufacturerIdGenerator manufacturer = new ManufacturerIdGenerator();

            // generate salt
            int saltPrime;
            // The salt is the char code at index 2 of deviceType: for "android" that is 'd', 100.
            // Types of 2 characters or fewer use 2.
            if (deviceType.length() > 2) {
                saltPrime = deviceType.charAt(2);
            } else {
                saltPrime = 2;
            }

            long ts = createdAt;

            String str = Long.toString(ts);
            char[] digits = str.toCharArray();

            // last non-zero digit of the timestamp, 9 if there is none
            int lastDigit = 9;
            // Scans from the end for the first non-zero digit. For 1600000000120 that is 2, so
            // totalMagic = 100 % 2 = 0. A timestamp without a non-zero digit keeps 9.
            for (int i = digits.length - 1; i >= 0; i--) {
                if (!Character.toString(digits[i]).contains("0")) {
                    lastDigit = Integer.parseInt(Character.toString(digits[i]));
                    break;
                }
            }
            int totalMagic = saltPrime % lastDigit;
            // The digit three places from the end picks the split point. In 1600000000120 (13
            // digits) index 10 is '1', so the first run holds one digit and the second holds
            // twelve.
            int magicChar = Integer.parseInt(Character.toString(str.charAt(str.length() - 3)));

            // convert launchTs to Array of Int
            char[] arrayOfChars = Long.valueOf(ts).toString().toCharArray();
            long[] arrayOfInt = new long[arrayOfChars.length];
            for (int j = 0; j < arrayOfChars.length; j++) {
                arrayOfInt[j] = Character.getNumericValue(arrayOfChars[j]);
            }
            // The two digit runs go through toDigitList, and totalMagic is appended after the
            // first run and before the second. Their concatenation forms launchID.
            List<Long> magicIntListBeforeLaunchTime = ManufacturerIdGenerator.toDigitList(
                    Arrays.copyOfRange(
                            arrayOfInt, 0, magicChar));
            List<Long> magicIntListAfterLaunchTime = ManufacturerIdGenerator.toDigitList(
                    Arrays.copyOfRange(arrayOfInt, magicChar, str.length()));

            magicIntListBeforeLaunchTime.add((long) totalMagic);
            magicIntListBeforeLaunchTime.addAll(magicIntListAfterLaunchTime);

            StringBuilder sb = new StringBuilder();
            for (Long item : magicIntListBeforeLaunchTime) {
                sb.append(Long.toString(item));
            }
            String launchID = sb.toString();
            sb = new StringBuilder(launchID);
            // The serialized length is inserted as decimal text at the middle of launchID. For
            // example a 14-character launchID with length 350 becomes its first 7 characters, then
            // "350", then the last 7.
            sb.insert(launchID.length() / 2, length);

            SecureString sugars = SecureString.wrap(sb.toString());
            String sessionCreatedAt = Long.toString(createdAt);

            SecureString token = null;
            // Without a user id or serial the token part is empty, so the hash depends only on the
            // timestamp-derived string. Otherwise user id, serial and createdAt are joined with
            // the generator's separator and hashed with sugars appended.
            if (secureUserId.reveal() == null || serial == null || sessionCreatedAt == null) {
                token = SecureString.wrap("");
            } else {
                List<String> objs = new ArrayList<>();
                objs.add(secureUserId.reveal());
                objs.add(serial);
                objs.add(sessionCreatedAt);

                token = SecureString.wrap(TextUtils.join(manufacturer.getSeparator().getValue(), objs));
            }
            // Any exception, such as an index error on a timestamp shorter than 3 digits, ends in
            // null. Callers then leave the id out.
            return ManufacturerIdGenerator.hash(token.reveal() + sugars.reveal());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null guest id means the stored guest id is reused, or a new one is generated.
     */
    public static void configureEnvironment(Environment environment) {
        configureEnvironment(environment, null);
    }

    /**
     * Entry point after setApplicationContext. It creates the instance from the environment's
     * config, sets development mode (true unless PRODUCTION), stores the realtime flag and config,
     * then registers the stored user or a guest. Calling it again reuses the instance but
     * re-applies settings and registration.
     */
    public static void configureEnvironment(Environment environment, String guestId) {

        if (context == null) {
            throw new IllegalStateException("AdpPushClient is not initialized in this process " +
                    ProcessNameReader.getProcessName() + ". " +
                    "Make sure to call AdpPushClient.setApplicationContext(Context) first.");
        }
        EnvironmentConfig config = EnvironmentConfig.fromEnvironment(environment);
        if (config == null) {
            throw new IllegalStateException("AdpPushClient not initialized, Make sure to configure correct environment. Please see http://docs.push.example/setup");
        }
        // init receives the config's getAdHost, getAppKey, getUploadEndpoint and getPushDomain as
        // appId, apiKey, username and password, in that order.
        init(config.getAdHost(),
                config.getAppKey(),
                config.getUploadEndpoint(),
                config.getPushDomain());

        // Set after init, so the adapter built in the constructor saw the previous value.
        // setDevelopment right below rebuilds the adapter with this environment.
        chabokEnvironment = environment;
        if (environment == null) {
            get().setDevelopment(true);
        } else {
            get().setDevelopment(environment != Environment.PRODUCTION);
        }
        get().setEnableRealtime(config.isReportErrors());
        get().setConfiguration(config);
        // A stored user id takes precedence, and guestId is then ignored.
        String storedUserId;
        if ((storedUserId = get().getUserId()) != null) {
            get().register(storedUserId);
        } else {
            get().registerAsGuest(guestId);
        }
    }

    private void setConfiguration(EnvironmentConfig config) {
        this.config = config;
    }

    /**
     * Switches between the development and the production server.
     *
     * @param enabled If it is development mode. (Default is true)
     * @return The current instance of AdpPushClient client
     */
    @Deprecated
    public AdpPushClient setDevelopment(boolean enabled) {
        // Persists the flag and rebuilds the adapter, so the host and port preferences change
        // immediately.
        if (isDisabledSdk()) {
            return pushClientInstance;
        }

        useDev = enabled;
        getSharedPreferences().edit().putBoolean("useDev", useDev).apply();
        initializeAdapter();
        return this;
    }

    /**
     * Affects only the next initializeAdapter call, for example through setDevelopment or
     * doRegister.
     */
    public static void setEnvironment(Environment environment) {
        chabokEnvironment = environment;
    }

    /******************************************************************************
     *                         Android v26 Notification
     ******************************************************************************/

    /**
     * Sets default notification channel.
     *
     * @param name Channel name which on android v26 notification settings display.
     */
    public void setDefaultNotificationChannel(String name) {
        // The "default" channel id matches the initial entry in channels. Below API 26 nothing
        // happens.
        String channel = "default";

        // Notification channels are only supported from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createOrUpdateNotificationChannel(channel, name);
        }
    }

    /**
     * Creates the Android channel or updates its display name. Earlier versions have no channels,
     * so the call returns.
     */
    void createOrUpdateNotificationChannel(String channelId, String channelName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        new NotificationChannelBuilder(channelId, getApplicationContext())
                .setName(channelName)
                .build();
    }

    /**
     * Below API 26 it only logs, since channels do not exist there.
     */
    void deleteNotificationChannel(String channelId) {
        NotificationManager notificationManager = (NotificationManager)
                getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager != null) {
                notificationManager.deleteNotificationChannel(channelId);
            }
        } else {
            Logger.debug(TAG, "Couldn't delete notification channel, " +
                    "because is require api level 26");
        }
    }

    /**
     * A null id, a device below API 26 or a missing NotificationManager all count as no channel.
     */
    boolean hasNotificationChannel(String channelId) {
        if (channelId == null) return false;

        NotificationManager notificationManager = (NotificationManager)
                getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            return notificationManager.getNotificationChannel(channelId) != null;
        }

        return false;
    }

    /**
     * Sticky when forced by setSticky or when Play Services was found missing. In sticky mode the
     * background disconnect alarm is never armed.
     */
    boolean shouldBeSticky() {
        if (forceSticky)
            return true;

        if (!isPlayServicesSupported()) {
            return true;
        }

        return false;
    }

    public boolean isPlayServicesSupported() {
        // The key is built at runtime by ValueCipher.hexToString. An absent flag reads as false,
        // which counts as supported.
        String key = ValueCipher.hexToString("6e6f47434d");
        boolean playServicesMissing = InstallationCallback.getSharedPrefs(getApplicationContext())
                .getBoolean(key, false);
        if (!playServicesMissing)
            return true;
        return false;
    }

    /**
     * Changes device behavior for real-time pushes.
     * When sets to true, the service will try to stay alive as much as possible.
     *
     * @param enable
     */
    public AdpPushClient setSticky(boolean enable) {
        // Static, so it applies across instances. shouldBeSticky reads it on the next foreground
        // or background change.
        forceSticky = enable;
        return this;
    }

    public void subscribeEvent(String event, Callback callback) {
        // The default source "+" is passed to the manager unchanged, and persist defaults to
        // false.
        subscribeEvent(event, "+", false, callback);
    }

    public void subscribeEvent(String event, boolean persist, Callback callback) {
        subscribeEvent(event, "+", persist, callback);
    }

    public void subscribeEvent(String event, String from, Callback callback) {
        subscribeEvent(event, from, false, callback);
    }

    public void subscribeEvent(String event, String from, boolean persist, Callback callback) {
        if (isDisabledSdk()) {
            return;
        }
        if (!isEnabledRealtime()) return;
        PushServiceManager.getInstance(getApplicationContext()).subscribeEvent(event, from, persist, callback);
    }

    public void unsubscribeEvent(String event, Callback callback) {
        unsubscribeEvent(event, "+", callback);
    }

    public void unsubscribeEvent(String event, String from, Callback callback) {
        if (isDisabledSdk()) {
            return;
        }
        if (!isEnabledRealtime()) return;

        PushServiceManager.getInstance(getApplicationContext()).unsubscribeEvent(event, from, callback);
    }

    /**
     * Track specific event with chabok provider.
     *
     * @param eventName name of event should track with chabok
     */
    public void track(String eventName) {
        track(eventName, (Bundle) null);
    }

    /**
     * Track specific event with chabok provider.
     *
     * @param eventName name of event
     * @param data      Event object should be stringify
     */
    public void track(String eventName, @Nullable Bundle data) {
        track(eventName, data, null);
    }

    /**
     * Rejects null and empty names; the empty case reuses the null message. It then sends the
     * bundle's JSON form with date metadata. A null bundle is allowed.
     */
    private void track(String eventName, @Nullable Bundle data, Callback callback) {
        if (isDisabledSdk()) {
            return;
        }

        if (eventName == null) {
            Logger.error(TAG, "eventName is null, please provide an eventName.");
            if (callback != null) {
                callback.onFailure(new IllegalArgumentException("" +
                        "eventName is null, please provide an eventName."));
            }
            return;
        }

        if (eventName.isEmpty()) {
            Logger.error(TAG, "eventName is empty, please provide an eventName.");
            if (callback != null) {
                callback.onFailure(new IllegalArgumentException("" +
                        "eventName is null, please provide an eventName."));
            }
            return;
        }
        JSONObject metaData = prepareMetaData(data);
        JSONObject userInfoJson = InstallationCallback.bundleToJson(data);
        trackInternal(eventName, userInfoJson, metaData);
    }

    /**
     * Track specific event with chabok provider.
     *
     * @param eventName name of event should tack with chabok
     * @param data      Event object should be stringify
     */
    public void track(String eventName, JSONObject data) {
        track(eventName, data, null);
    }

    private void track(String eventName, @Nullable JSONObject data, Callback callback) {
        if (isDisabledSdk()) {
            return;
        }

        if (eventName == null) {
            Logger.error(TAG, "eventName is null, please provide an eventName.");
            if (callback != null) {
                callback.onFailure(new IllegalArgumentException("" +
                        "eventName is null, please provide an eventName."));
            }
            return;
        }

        if (eventName.isEmpty()) {
            Logger.error(TAG, "eventName is empty, please provide an eventName.");
            if (callback != null) {
                callback.onFailure(new IllegalArgumentException("" +
                        "eventName is null, please provide an eventName."));
            }
            return;
        }
        JSONObject metaData = prepareMetaData(data);
        trackInternal(eventName, data, metaData);
    }

    /**
     * Builds {"id", "createdAt"} plus "__meta" and "data" when data is present, and "influence"
     * from PushStorage when stored, with "direct": true added only in direct mode. It sends a
     * track payload with persist true, deferred until CONNECTED when no installation id exists.
     */
    private void trackInternal(String eventName, @Nullable JSONObject data, JSONObject metaData) {
        JSONObject eventData = new JSONObject();

        try {
            eventData.put("id", UUID.randomUUID().toString());
            eventData.put("createdAt", System.currentTimeMillis());

            if (data != null) {
                if (metaData != null) {
                    eventData.put("__meta", metaData);
                }
                eventData.put("data", data);
            }

            JSONObject influenceData = PushStorage.loadInfluenceData();
            if (influenceData != null) {
                if (PushStorage.isDirectMode()) {
                    influenceData.put("direct", PushStorage.isDirectMode());
                }
                eventData.put("influence", influenceData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final JSONObject finalEventData = eventData;
        if (getInstallationId() == null) {
            eventBus.register(new Object() {
                public void onEvent(ConnectionStatus status) {
                    if (status == ConnectionStatus.CONNECTED) {
                        emit(PayloadType.track, eventName, getInstallationId(), finalEventData, true, false);
                        eventBus.unregister(this);
                    }
                }
            });
        } else {
            Logger.debug(TAG, "Track event: " + eventName);
            emit(PayloadType.track, eventName, getInstallationId(), eventData, true, false);
        }
    }

    /**
     * Send successfully happen purchase to backend,
     * purchase event should have revenue amount, optionally you can set currency of purchase.
     *
     * @param name  Name of event
     * @param event Contains Amount , Currency and data of event.
     */
    public void trackPurchase(String name, ChabokEvent event) {

        // Negative revenue is rejected; zero passes. When event.data is set, it is modified in
        // place with "isRevenue", "value" and the optional "currency" before being sent through
        // trackInternal.
        if (event == null) {
            Logger.error(TAG, "chabokEvent is null, please provide a revenue");
            return;
        }

        if (event.revenue < 0) {
            Logger.error(TAG, "Could not track event, Invalid amount");
            return;
        }

        JSONObject eventData = new JSONObject();
        try {
            JSONObject chabokData = new JSONObject();
            if (event.data != null) {
                chabokData = event.data;
            }
            chabokData.put("isRevenue", true);
            chabokData.put("value", event.revenue);
            if (event.currency != null) {
                chabokData.put("currency", event.currency);
            }

            JSONObject metaData = prepareMetaData(chabokData);

            trackInternal(name, chabokData, metaData);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tracks a revenue amount with a default event name.
     *
     * @param amount Amount of revenue.
     */
    public void trackRevenue(double amount) {
        // Sends under the event name "Purchase" with no currency or extra data.
        trackPurchase("Purchase", new ChabokEvent(amount));
    }

    /**
     * Sends a "clientEvent" with the given id and optional event array. Like publishEvent, it
     * waits for CONNECTED when no installation id is stored.
     */
    void publishClientEvents(String id, JSONArray events) {
        JSONObject eventData = new JSONObject();
        try {
            eventData.put("id", id);
            eventData.put("createdAt", System.currentTimeMillis());
            if (events != null) {
                eventData.put("eventData", events);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final JSONObject finalEventData = eventData;
        if (getInstallationId() == null) {
            eventBus.register(new Object() {
                public void onEvent(ConnectionStatus status) {
                    if (status == ConnectionStatus.CONNECTED) {
                        emit(PayloadType.event, "clientEvent", getInstallationId(), finalEventData, true, false);
                        eventBus.unregister(this);
                    }
                }
            });
        } else {
            Logger.debug(TAG, "-- Publish cached data " + events);
            emit(PayloadType.event, "clientEvent", getInstallationId(), eventData, true, false);
        }
    }

    /**
     * Enable delivery channel.
     */
    public AdpPushClient enableDeliveryTopic() {
        // Off by default. The flag is stored here for components that read "deliveryTopicEnabled".
        getSharedPreferences().edit().putBoolean("deliveryTopicEnabled", true).apply();
        return this;
    }

    /**
     * Disable delivery channel.
     */
    public AdpPushClient disableDeliveryTopic() {
        getSharedPreferences().edit().putBoolean("deliveryTopicEnabled", false).apply();
        return this;
    }

    /**
     * Gets if delivery topic is enable or not.
     */
    public boolean deliveryTopicEnabled() {
        return getSharedPreferences().getBoolean("deliveryTopicEnabled", false);
    }

    /**
     * Switches between secure and non-secure connections to the server.
     *
     * @param secure If it uses the secure ports. (Default is true)
     * @return The current instance of AdpPushClient client.
     */
    private AdpPushClient setSecure(boolean secure) {
        // Changing the flag rebuilds the adapter. useSecure is not persisted here;
        // initializeAdapter writes it to the "useSecure" preference.
        useSecure = secure;
        initializeAdapter();
        return this;
    }

    /**
     * Reports the stored channels in the new convention: "public/news" comes back as "news", and a
     * stored "team" as "private/team".
     */
    public String[] getSubscriptions() {
        List<String> newTopics = new ArrayList<>();
        for (String ch : channels) {
            String convertedTopic = convertChannelName2newConvention(ch);
            newTopics.add(convertedTopic);

        }
        return newTopics.toArray(new String[newTopics.size()]);

    }

    /**
     * The inverse of the old convention: public names lose their prefix, and other names gain
     * "private/" unless they already have it.
     */
    private String convertChannelName2newConvention(String name) {

        if (name.startsWith("private/")) {
            return name;
        }
        if (name.startsWith("public/")) {
            return name.substring((name.indexOf("/")) + 1);
        } else {
            return "private/" + name;
        }
    }

    void setLastSubTopic(String topic) {
        getSharedPreferences().edit().putString("lastSubTopic", topic).apply();
    }

    /**
     * Single accessor for the SDK preference file. Each call goes through getApplicationContext,
     * so the static context must be set.
     */
    SharedPreferences getSharedPreferences() {
        return InstallationCallback.getSharedPrefs(getApplicationContext());
    }

    /**
     * Shows the message with the chosen activity class and records the id as notified.
     */
    void notifyNewMessage(PushMessage message) {
        // Ids already notified are skipped. Each handler may pick an activity, and the last
        // non-null answer in set iteration order wins. The id is recorded and the notification
        // shown on the AsyncTask pool.
        Class cls = activityClass;
        if (hasNotified(message.getId())) {
            return;
        }

        for (NotificationHandler h : handlers) {
            ChabokNotification notif = new ChabokNotification(message, 0);
            Class handlerClass = h.getActivityClass(notif);
            if (handlerClass != null)
                cls = handlerClass;
        }

        final Class finalClazz = cls;
        final PushMessage finalMessage = message;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Remember the message so that it's not notified twice.
                addNotifiedMessage(finalMessage.getId());
                ChabokFirebaseMessaging.sendNotification(getApplicationContext(), finalClazz, new ChabokNotification(finalMessage, 0));
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    /**
     * Adds the id to the buffer and saves the whole buffer as a string set, which loses order. The
     * return value is the buffer's add result.
     */
    boolean addNotifiedMessage(String messageId) {
        boolean added = notifs.add(messageId);
        Set<String> set = new HashSet<String>(Arrays.asList(notifs.toArray(new String[notifs.size()])));
        getSharedPreferences().edit().putStringSet("notifs", set).apply();
        return added;
    }


    /**
     * The title falls back to "messageFrom". The badge extra is parsed as an integer with default
     * "0", so a non-numeric value throws NumberFormatException to the caller. The last handler
     * returning a class wins; otherwise activityClass is used.
     */
    Class getNotifActivityClass(Bundle extras) throws ClassNotFoundException {

        Class activityClassToOpen = activityClass;

        String title = extras.getString("title");
        if (title == null)
            title = extras.getString("messageFrom");

        for (NotificationHandler h : handlers) {
            ChabokNotification gcmNotif = new ChabokNotification(
                    extras.getString("messageId"),
                    title,
                    extras.getString("message"),
                    Integer.valueOf(extras.getString("androidBadge", "0")).intValue(),
                    extras);

            Class cls = h.getActivityClass(gcmNotif);

            if (cls != null)
                activityClassToOpen = cls;
        }

        return activityClassToOpen;
    }

    /**
     * Records the action and data for getLastNotificationAction and getLastNotificationData, then
     * calls each handler. The result is the last handler's answer, or true when there are no
     * handlers.
     */
    boolean notificationOpened(Bundle extras, ChabokNotificationAction action) {

        boolean result = true;

        lastNotificationAction = action;
        String title = extras.getString("title");
        if (title == null) {
            title = extras.getString("messageFrom");
        }

        ChabokNotification chabokNotif = new ChabokNotification(
                extras.getString("messageId"),
                title,
                extras.getString("message"),
                Integer.valueOf(extras.getString("androidBadge", "0")).intValue(),
                extras);

        lastNotificationData = chabokNotif;
        for (NotificationHandler handler : handlers) {
            result = handler.notificationOpened(chabokNotif, action);
        }
        return result;
    }

    private ChabokNotificationAction lastNotificationAction;

    /**
     * @return ChabokNotificationAction that is used for user tap on notification
     */
    public ChabokNotificationAction getLastNotificationAction() {
        return lastNotificationAction;
    }

    private ChabokNotification lastNotificationData;

    /**
     * @return Last data of Push notification after user tap on notification
     */
    public ChabokNotification getLastNotificationData() {
        return lastNotificationData;
    }

    /**
     * Calls every handler, since &= does not short-circuit, and returns true only if all of them
     * returned true. With no handlers the default action stays true.
     */
    public boolean prepareNotification(ChabokNotification note, NotificationCompat.Builder notification) {
        boolean defaultAction = true;
        for (Iterator<NotificationHandler> iterator = handlers.iterator();
             iterator.hasNext(); ) {
            NotificationHandler h = iterator.next();
            defaultAction &= h.buildNotification(note, notification);
        }

        return defaultAction;
    }

    public void addNotificationHandler(NotificationHandler notificationHandler) {
        handlers.add(notificationHandler);
    }

    void launchSingleTaskUri(String url, String logMessage) {
        try {
            if (!url.contains("://")) {
                url = "http://" + url;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.setData(Uri.parse(url));
            Logger.debug(Logger.logTag, logMessage + " " + url);
            context.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * By setting onDeeplinkResponseListener, The listener is called when app get
     * first launch link (deferred deep linking) for handling you can handle
     * communication based on the contents of deep link by using
     * launchReceivedDeeplink.
     *
     * @param onDeeplinkResponse listener
     */
    @Deprecated
    public void setOnDeeplinkResponseListener(OnDeeplinkResponseListener onDeeplinkResponse) {
        if (isDisabledSdk()) {
            return;
        }

        this.onDeeplinkResponseListener = onDeeplinkResponse;
    }

    public void setDeferredDataListener(DeferredDataListener deferredDataListener) {
        if (isDisabledSdk()) {
            return;
        }

        this.deferredDataListener = deferredDataListener;
    }

    /**
     * The deprecated listener is asked first. deferredDataListener gets the link only when that
     * listener is absent or declines it. The referral label goes to deferredDataListener
     * regardless of what happened with the link.
     */
    final void getDeferredDeepLink() {
        DeviceInstallation localInstallation = getLocalInstallation();
        localInstallation.getDeferredDeepLink(getInstallationId(), new Callback() {

            @Override
            public void onSuccess(Object value) {
                DeferredData data = (DeferredData) value;
                try {
                    if (data != null && data.getDeepLink() != null) {
                        Logger.debug(TAG, "Get deferred deep-link (" + data.getDeepLink() + ")");
                        boolean launchDeep = false;
                        if (AdpPushClient.this.onDeeplinkResponseListener != null) {
                            launchDeep = AdpPushClient.this.onDeeplinkResponseListener
                                    .launchReceivedDeeplink(data.getDeepLink());
                            if (launchDeep) {
                                launchSingleTaskUri(data.getDeepLink().toString(), "Open deferred deep link");
                            }
                        }

                        if (deferredDataListener != null && !launchDeep) {
                            if (deferredDataListener.launchReceivedDeeplink(data.getDeepLink())) {
                                launchSingleTaskUri(data.getDeepLink().toString(), "Open deferred deep link");
                            }
                        }
                    }
                    if (data != null && data.getLabel() != null && deferredDataListener != null) {
                        Logger.debug(TAG, "Get referral (" + data.getLabel() + ")");
                        deferredDataListener.onReferralReceived(data.getLabel());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable exception) {
                Logger.errorWithCause(TAG, "unable to get deferred data. error = ", exception);
            }
        });
    }

    /**
     * Posts {"type": 0, "deepLinkClickTs", "deepLinkUrl"} as GotDeepLink. Null or blank URIs are
     * ignored.
     */
    public void appWillOpenUrl(Uri deepLink) {
        if (deepLink == null || deepLink.toString().trim().isEmpty()) {
            Logger.debug(TAG, "Deeplink url is not vaild!!");
            return;
        }
        long createdAt = System.currentTimeMillis();
        JSONObject deepLinkData = new JSONObject();
        try {
            deepLinkData.put("type", 0);
            deepLinkData.put("deepLinkClickTs", createdAt);
            deepLinkData.put("deepLinkUrl", deepLink.toString());
            ChabokCommunicateEvent event = new ChabokCommunicateEvent(deepLinkData, ChabokCommunicateStatus.GotDeepLink);
            eventBus.post(event);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lowercased substring match of Build.MANUFACTURER against the two names listed.
     */
    public boolean hasProtectedAppSupport() {
        String manufacturer = getDeviceManufacturer().toLowerCase();
        if (TextUtils.isEmpty(manufacturer))
            return false;

        if (manufacturer.contains("huawei") || manufacturer.contains("xiaomi")) {
            return true;
        }

        return false;
    }

    private String getDeviceManufacturer() {
        String deviceMan = Build.MANUFACTURER;
        Logger.debug("deviceMan", deviceMan + "");
        return deviceMan;
    }

    /**
     * A null or empty title or message falls back to built-in text; the fallback message is
     * formatted with appName.
     */
    public void showProtectedAppSettings(Activity activity, String appName, String title, String msg) {
        if (isDisabledSdk()) {
            return;
        }

        if (title == null || title.isEmpty())
            title = "\u0628\u0631\u0646\u0627\u0645\u0647\u200c\u0647\u0627\u06cc \u0645\u062d\u0627\u0641\u0638\u062a \u0634\u062f\u0647";
        if (msg == null || msg.isEmpty())
            msg = String.format("\u0628\u0631\u0646\u0627\u0645\u0647 %s \u0628\u0631\u0627\u06cc \u06a9\u0627\u0631\u06a9\u0631\u062f \u062f\u0631\u0633\u062a \u0645\u06cc\u200c\u0628\u0627\u06cc\u0633\u062a \u062f\u0631 \u0644\u06cc\u0633\u062a \u0628\u0631\u0646\u0627\u0645\u0647\u200c\u0647\u0627\u06cc \u0645\u062d\u0627\u0641\u0638\u062a \u0634\u062f\u0647 \u0641\u0639\u0627\u0644 \u0634\u0648\u062f.%n", appName);
        showGuide(activity, title, msg);
    }

    /**
     * Does nothing once "skipProtectedAppsMessage" is true in the activity's "ProtectedApps"
     * preferences. If the vendor's protected-apps screen resolves, it shows a dialog whose
     * checkbox writes that flag and whose positive button opens the screen. Otherwise it sets the
     * flag so the check is not repeated.
     */
    private void showGuide(final Activity activity, String title, String message) {

        Context appContext = getApplicationContext();

        boolean skip;
        final SharedPreferences settings = activity.getSharedPreferences("ProtectedApps",
                Context.MODE_PRIVATE);
        skip = settings.getBoolean("skipProtectedAppsMessage", false);
        if (skip) {
            return;
        }

        final SharedPreferences.Editor editor = settings.edit();

        Intent intent = new Intent();
        intent.setClassName("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity");
        if (isCallable(intent)) {
            // build alert to user for help
            CheckBox dontShowAgain = new CheckBox(appContext);
            dontShowAgain.setTextColor(Color.BLACK);
            dontShowAgain.setText("     \u062f\u06cc\u06af\u0631 \u0627\u06cc\u0646 \u067e\u06cc\u0627\u0645 \u0631\u0627 \u0646\u0634\u0627\u0646 \u0646\u062f\u0647");
            dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    editor.putBoolean("skipProtectedAppsMessage", isChecked);
                    editor.apply();
                }
            });
            new AlertDialog.Builder(activity)
                    .setIcon(android.R.drawable.ic_dialog_info).setTitle(title)
                    .setMessage(message).setView(dontShowAgain)
                    .setPositiveButton("\u0628\u0631\u0648 \u0628\u0647 \u0628\u0631\u0646\u0627\u0645\u0647\u200c\u0647\u0627\u06cc \u0645\u062d\u0627\u0641\u0638\u062a \u0634\u062f\u0647",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    huaweiProtectedApps();
                                }
                            })
                    .setNegativeButton("\u0644\u063a\u0648", null).show();
        } else {
            editor.putBoolean("skipProtectedAppsMessage", true);
            editor.apply();
        }
    }

    /**
     * True when at least one activity matches the explicit intent under MATCH_DEFAULT_ONLY.
     */
    private boolean isCallable(Intent intent) {
        List<ResolveInfo> list = getApplicationContext().getPackageManager().queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Opens the screen with an "am start" shell command, adding the current user's serial from API
     * 17. An IOException from exec is ignored.
     */
    private void huaweiProtectedApps() {
        try {
            String cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                cmd += " --user " + getUserSerial();
            }
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ignored) {
        }
    }

    /**
     * Uses reflection on Process.myUserHandle and UserManager.getSerialNumberForUser. A missing
     * service or any reflection failure gives "".
     */
    private String getUserSerial() {
        Object userManager = getApplicationContext().getSystemService(Context.USER_SERVICE);
        if (userManager == null) return "";

        try {
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle",
                    new Class[0]);
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, new Object[0]);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser",
                    myUserHandle.getClass());
            Long userSerial = (Long)
                    getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userSerial != null) {
                return String.valueOf(userSerial);
            } else {
                return "";
            }
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException e) {
            return "";
        }
    }

    /**
     * Alias for register with no callback.
     */
    public void login(String userId) {
        register(userId);
    }

    public void login(String userId, @Nullable Callback<String> loginCallback) {
        register(userId, loginCallback);
    }

    public void login(String userId, String[] tagsName) {
        login(userId, tagsName, null);
    }

    /**
     * After a successful register, the tags are added with loginCallback, so the caller hears the
     * tag result rather than the registration's.
     */
    private void login(String userId, final String[] tagsName, @Nullable final Callback<String> loginCallback) {
        register(userId, new Callback() {
            @Override
            public void onFailure(Throwable exception) {
                if (loginCallback != null) {
                    loginCallback.onFailure(exception);
                }
            }

            @Override
            public void onSuccess(Object response) {
                addTag(tagsName, loginCallback);
            }
        });
    }

    public void login(String userId, HashMap<String, Object> attributes) {
        login(userId, attributes, null);
    }

    /**
     * On success, the attributes are set through the callback variant, which caches them locally
     * before sending.
     */
    private void login(String userId, final HashMap<String, Object> attributes, @Nullable final Callback<String> loginCallback) {
        register(userId, new Callback() {
            @Override
            public void onFailure(Throwable exception) {
                if (loginCallback != null) {
                    loginCallback.onFailure(exception);
                }
            }

            @Override
            public void onSuccess(Object response) {
                setUserAttributes(attributes, loginCallback);
            }
        });
    }

    public void login(String userId, String eventName, JSONObject data) {
        login(userId, eventName, data, null);
    }

    /**
     * On success, the event is tracked with the JSON data. track uses loginCallback only for its
     * name validation failures.
     */
    private void login(String userId, final String eventName, final JSONObject data, @Nullable final Callback<String> loginCallback) {
        register(userId, new Callback() {
            @Override
            public void onFailure(Throwable exception) {
                if (loginCallback != null) {
                    loginCallback.onFailure(exception);
                }
            }

            @Override
            public void onSuccess(Object response) {
                track(eventName, data, loginCallback);
            }
        });
    }

    /**
     * userHash is set before registering so saveInstallation can send it.
     */
    public void login(String userId, String userHash) {
        this.userHash = userHash;
        register(userId);
    }

    private void login(String userId, String userHash, @Nullable final Callback loginCallback) {
        this.userHash = userHash;
        register(userId, new Callback() {
            @Override
            public void onFailure(Throwable exception) {
                if (loginCallback != null) {
                    loginCallback.onFailure(exception);
                }
            }

            @Override
            public void onSuccess(Object response) {
                String value = (String) response;
                if (loginCallback != null) {
                    loginCallback.onSuccess(value);
                }
            }
        });
    }

    public void logout() {
        logout(null);
    }

    /**
     * Logging out registers as the stored guest or a new one, which clears the logged-in flag and
     * userHash.
     */
    private void logout(@Nullable Callback<String> logoutCallback) {
        registerAsGuest(logoutCallback);
    }

}
