/*
 * Turns Firebase Cloud Messaging data messages into Android notifications and reports what the
 * user does with them. onMessageReceived filters each message (SDK off, device id mismatch, cancel
 * request, silent push, duplicate id) and builds a ChabokNotification. It then queues a task on
 * the shared single-thread scheduler that stores any in-app payload and calls sendNotification.
 * sendNotification picks the channel, icons, style, action buttons, custom views, sound and badge,
 * posts the notification, and records a "SHOWN" action. Tap, dismiss and action-button
 * PendingIntents carry marker extras that handleClickNotification reads to report the action and
 * open a URL or activity; the service instance also gets createNotificationEvent posts through
 * EventBus between its constructor and onDestroy.
 */
package com.lorredex.push;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;

import com.lorredex.push.notification.CollapsedRemoteViewsBuilder;
import com.lorredex.push.notification.ExpandedRemoteViewsBuilder;
import com.lorredex.push.service.ChabokNotificationOpenedReceiver;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import de.greenrobot.event.EventBus;
import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handle Firebase Cloud Messages
 *
 */

public class ChabokFirebaseMessaging extends FirebaseMessagingService {

    public static final String TAG = ChabokFirebaseMessaging.class.getName();

    /**
     * Static, so every call in the process shares it; sendNotification pre-increments it, so the
     * first notification of a process gets id 1.
     */
    private static int notificationCounter = 0;

    /**
     * The default bus instance is shared process-wide; registering on it is what routes
     * createNotificationEvent posts to onEvent.
     */
    private EventBus eventBus = EventBus.getDefault();

    /**
     * One worker thread, so scheduled notification tasks run one at a time in submission order and
     * off the FCM callback thread; static, so all service instances share it.
     */
    private final static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Registering here pairs with the unregister in onDestroy; without it, onEvent never receives
     * events.
     */
    public ChabokFirebaseMessaging() {
        super();
        eventBus.register(this);
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops the bus from delivering events to an instance that is being
        // torn down.
        eventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Passes the application context so the static helper keeps no reference to the service
        // itself.
        refreshToken(token, getApplicationContext());
    }

    /**
     * Trying to refresh the token on Chabok server
     *
     * @param token
     * @param context
     */
    public static void refreshToken(String token, Context context) {

        // The checks run in a fixed order: SDK disabled, push disabled, null token, null context,
        // then unchanged token; each one ends the method silently or with a log line.
        if (AdpPushClient.isDisabledSdk())
            return;

        if (!AdpPushClient.get().isEnabledPushNotification()) {
            return;
        }

        if (token == null) {
            Logger.warn(TAG, "Push notification token is null. Please provide valid token");
            return;
        }

        if (context == null) {
            Log.e(TAG, "The context parameter is null in refreshToken method");
            return;
        }

        // The stored "deviceToken" is compared case-insensitively; a match skips both the token
        // post and the topic resubscription. This method reads that key but never writes it.
        SharedPreferences preferences = InstallationCallback.getSharedPrefs(context);
        String lastToken = preferences.getString("deviceToken", null);
        if (token.equalsIgnoreCase(lastToken)) {
            Logger.info(TAG, "GOT same token, don't update installation");
            return;
        }

        Logger.debug(TAG, "FCM Registration Token is : " + token + "\n\n");

        // The token is posted on the default EventBus wrapped in SecureString. The caller id tags
        // the post with this class's canonical name so subscribers can tell where it came from.
        DeviceToken deviceToken = new DeviceToken(SecureString.wrap(token));
        deviceToken.setCallerId(ChabokFirebaseMessaging.class.getCanonicalName());
        EventBus.getDefault().post(deviceToken);

        // Each stored subscription is resubscribed unless it starts with "private/". For example,
        // "public/news" is subscribed again and "private/abc/x" is skipped. Each subscribe call
        // runs on its own background task.
        String[] topics = AdpPushClient.get().getSubscriptions();
        for (String topic : topics) {
            if (!topic.startsWith("private/"))
                subscribe(topic);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        onMessageReceived(message, getApplicationContext());
    }

    /**
     * Handling incoming messages from Chabok server
     *
     * @param message
     * @param context
     */
    public static void onMessageReceived(RemoteMessage message, Context context) {

        if (AdpPushClient.isDisabledSdk())
            return;

        if (!AdpPushClient.get().isEnabledPushNotification()) {
            return;
        }

        // The data map is logged before the context check, so even a message dropped for a null
        // context appears in the debug log.
        String from = message.getFrom();
        Map<String, String> data = message.getData();

        Logger.debug(TAG, "Received FCM Notification for " + from + " \n\n Data : " + data);

        if (context == null) {
            Log.e(TAG, "The context parameter is null in onMessageReceived method");
            return;
        }

        // check if push really intended to this deviceId
        String messageDeviceId = data.get("deviceId");
        // A message without "deviceId" is not filtered. When one is present and the installation
        // id is null, equalsIgnoreCase(null) returns false and the message is ignored.
        if (messageDeviceId != null) {
            String deviceId = AdpPushClient.get().getInstallationId();
            if (!messageDeviceId.equalsIgnoreCase(deviceId)) {
                Logger.warn(TAG, "Ignoring FCM, unmatched deviceId " + messageDeviceId + " != " + deviceId);
                return;
            }
        }

        // A cancel request never shows a notification, even if the message also has text. "-1"
        // cancels every notification of the app; any other number cancels the notification posted
        // with that id, e.g. "7" cancels id 7.
        if (data.containsKey("cancelNotif")) {

            // handle system wide cancel
            try {
                // parseInt throws NumberFormatException for a missing or non-numeric value; the
                // catch below logs it and nothing is cancelled.
                Integer notifId = Integer.parseInt(data.get("cancelNotif"));
                NotificationManager mNotificationManager;
                mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager == null) {
                    return;
                }
                if (notifId != -1) {
                    mNotificationManager.cancel(notifId);
                } else {
                    mNotificationManager.cancelAll();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        /*
         * In some cases, the notification title is set on data :/
         */
        String message_txt = data.get("message");
        String title = data.get("title");

        // A message with empty or missing text and title ends here, before deduplication, so
        // silent pushes never mark a message id as seen.
        if ((message_txt == null || message_txt.equalsIgnoreCase(""))
                && (title == null || title.equalsIgnoreCase(""))) {
            // probably a silent push to collect data from device or ...
            Logger.info(TAG, "Silent FCM, no title or text");
            return;
        }

        // Deduplicate incoming message Id
        String messageId = data.get("messageId");

        // The first dedup check uses only the seen-message store; a second check inside the try
        // below also asks whether the message was already shown.
        if (messageId != null && PushServiceManager.isSeenMessage(messageId)) {
            Logger.info(TAG, "MessageId already received, Swallow FCM!");
            return;
        }

        final String pushPayload = data.get("push");
        // Full topic path used as the in-app message key. For example, app id "a", user id "u" and
        // collapse_key "news" give "app/a/user/u/news"; a missing collapse_key becomes the text
        // "null" through string concatenation.
        final String topicName = ("app/" + AdpPushClient.get().getAppId() + "/user/" + AdpPushClient.get().getUserId() + "/" + data.get("collapse_key"));

        // The sender name is used only when "title" is absent; an empty title is kept as is.
        if (title == null) {
            title = data.get("messageFrom");
        }

        int badge = 0;
        // The badge defaults to 0 when "androidBadge" is absent.
        if (data.get("androidBadge") != null) {
            badge = Integer.valueOf(data.get("androidBadge"));
        }

        final ChabokNotification notification = new ChabokNotification(messageId, title, message_txt, badge, data);

        // Extract trackId as well
        String trackId = data.get("trackId");
        if (trackId != null)
            notification.setTrackId(trackId);

        // The notification stores the bare collapse_key, not the full path above; sendNotification
        // uses it for the channel name and the per-topic settings lookup.
        notification.setTopicName(data.get("collapse_key"));

        final Bundle extraData = notification.getExtras();
        try {

            // hasNotified covers ids that sendNotification already recorded through
            // addNotifiedMessage, so a message delivered both here and by another route is shown
            // once.
            if (messageId != null && (PushServiceManager.isSeenMessage(messageId) || AdpPushClient.hasNotified(messageId))) {
                Log.w(TAG, "Don't notify, messageId already delivered!");
                return;
            }

            // getNotifActivityClass can throw ClassNotFoundException; the first catch below then
            // logs it and neither schedules a task nor shows a notification.
            final Class activityToOpen = AdpPushClient.get().getNotifActivityClass(extraData);

            // A zero delay still hands the work to the scheduler thread, so the payload storage,
            // and any image download inside sendNotification, run after this method returns.
            scheduler.schedule(
                    new Runnable() {
                        // The anonymous class copies the captured finals into its own fields; the
                        // task reads only these copies.
                        private String payload = pushPayload;
                        private Context appContext = context;
                        private String topic = topicName;
                        private Class activityClass = activityToOpen;
                        private ChabokNotification notif = notification;

                        @Override
                        public final void run() {

                            // An in-app payload is appended to the "pendingInAppMsgs" string set
                            // as topic path, a fixed separator, then the payload. Because it is a
                            // set, an identical topic-and-payload entry is stored only once.
                            if (payload != null) {

                                Logger.warn(TAG, "We have push payload... handle as a new chabok in-app message!!");

                                Set<String> currentMessages = InstallationCallback.getSharedPrefs(appContext)
                                        .getStringSet("pendingInAppMsgs", null);

                                if (currentMessages == null) {
                                    currentMessages = new HashSet<>();
                                }
                                // A new HashSet is built from an array copy, so putStringSet
                                // receives a different instance from the one getStringSet
                                // returned.
                                currentMessages.add(topic + "_BAHDRPA_" + payload);
                                InstallationCallback.getSharedPrefs(appContext)
                                        .edit()
                                        .putStringSet("pendingInAppMsgs", new HashSet<>(Arrays.asList(currentMessages.toArray(new String[currentMessages.size()]))))
                                        .apply();
                            }
                            // The notification is shown whether or not a payload was stored.
                            ChabokFirebaseMessaging.sendNotification(appContext, activityClass, notif);
                        }

                    }, 0, TimeUnit.SECONDS);

        } catch (ClassNotFoundException e1) {
            Log.e(TAG, "cannot send notification when no subscriber for Intents", e1);
        } catch (Exception e) {
            // For any other failure the notification is shown at once on the calling thread, with
            // no activity class, so the tap intent carries no handler name.
            Log.e(TAG, "Error handling FCM ", e);
            /* Didn't manage to emit Intents */
            sendNotification(context, null, notification);
            return;
        }
    }

    /**
     * EventBus delivers createNotificationEvent posts to this method by its name. A canceled event
     * does nothing; otherwise the notification is rebuilt from the event intent's extras.
     */
    public void onEvent(createNotificationEvent event) {

        Log.w(TAG, "Should? Notify FCM message (canNotify,isCanceled): " + event.isEnabled() + "," + event.isCanceled());

        if (!event.isCanceled()) {

            /*
             * In some cases, the notification title set on data :/
             */
            String title = event.getIntent().getExtras().getString("title");
            if (title == null) {
                title = event.getIntent().getExtras().getString("messageFrom");
            }

            String messageId = event.getIntent().getExtras().getString("messageId");
            String message = event.getIntent().getExtras().getString("message");

            // The badge adds the stored "androidUnseenBadge" count to the message's own badge:
            // "androidBadge" "2" with 3 stored unseen gives 5; a missing value counts as "0".
            int badge = Integer.valueOf(event.getIntent().getExtras().getString("androidBadge", "0"));

            SharedPreferences prefs = InstallationCallback.getSharedPrefs(getApplicationContext());
            ChabokNotification notification = new ChabokNotification(messageId, title, message,
                    badge + prefs.getInt("androidUnseenBadge", 0), event.getIntent().getExtras());

            // The service instance is the context here, and the activity class comes from the
            // event's client rather than from the extras.
            sendNotification(ChabokFirebaseMessaging.this, event.getClient().getActivityClass(), notification);
        }
    }

    /**
     * Shows the notification on phone's notification bar
     *
     * @param ctx
     * @param activityClass
     * @param msg
     */

    @SuppressLint("RestrictedApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void sendNotification(Context ctx, Class activityClass, ChabokNotification msg) {
        // Everything below sits in one try; any exception that escapes the inner catches is logged
        // and the notification is not posted.
        try {
            // Channel id precedence, lowest first: "default", the topic name, the attached
            // message's channel, then "androidChannelId" on Oreo and above, followed by the
            // mapping back to "default".
            CharSequence channelId = "default";

            CharSequence text = null;
            CharSequence title;

            // The app's non-localized label is the fallback title; the platform leaves it null
            // when the label comes from a string resource. Extras or an attached message replace
            // it later.
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            ApplicationInfo applicationInfo = ctx.getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
            title = applicationInfo.nonLocalizedLabel;

            // Taps are delivered as a broadcast to ChabokNotificationOpenedReceiver, not straight
            // to an activity; handleClickNotification recognizes them by the "CHABOK_NOTIFICATION"
            // extra.
            Intent intent = new Intent(ctx, ChabokNotificationOpenedReceiver.class);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                intent.setFlags(0);
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }

            intent.putExtra("CHABOK_NOTIFICATION", true);
            if (activityClass != null)
                intent.putExtra("CHABOK_NOTIFICATION_HANDLER", activityClass.getName());

            // This id serves both as the "notificationId" extra and as the NotificationManager id
            // in notify below.
            int notificationId = ++notificationCounter;
            if (!intent.hasExtra("notificationId")) {
                intent.putExtra("notificationId", notificationId);
            } else {
                // respect what user put on extra data
                notificationId = intent.getIntExtra("notificationId", notificationId);
            }

            String messageId = msg.getId();
            String trackId = msg.getTrackId();

            // The extras override the message fields, and "body" wins over "message": extras
            // {body:"Hi", message:"Hello"} give text "Hi". putExtras runs after "notificationId"
            // was set, so an extras value of that key replaces the intent extra but not the local
            // id.
            if (msg.getExtras() != null) {

                Log.i(TAG, "Notification Extras " + SecureString.wrap(msg.getExtras().toString()));

                intent.putExtras(msg.getExtras());

                if (msg.getExtras().getString("messageId") != null)
                    messageId = msg.getExtras().getString("messageId");
                if (msg.getExtras().getString("trackId") != null)
                    trackId = msg.getExtras().getString("trackId");
                if (msg.getExtras().getString("title") != null)
                    title = msg.getExtras().getString("title");
                if (msg.getExtras().getString("body") != null) {

                    text = msg.getExtras().getString("body");
                } else if (msg.getExtras().getString("message", null) != null) {
                    text = msg.getExtras().getString("message");
                }
            }

            // Turns the stored topic into a channel name through getChannelName; the attached
            // message's channel below takes precedence.
            if (msg != null && msg.getTopicName() != null) {
                channelId = getChannelName(msg.getTopicName());
            }

            // With an attached message, its channel, ids, data and flags are copied into the tap
            // intent so the receiver gets them, and its channel becomes the topic used by the
            // settings lookup below.
            if (msg.getMessage() != null) {

                channelId = getChannelName(msg.getMessage().getChannel());

                msg.setTopicName(msg.getMessage().getChannel());

                // We shall pass the currently received chabok message to the user
                intent.putExtra("collapse_key", msg.getMessage().getChannel());
                intent.putExtra("messageId", msg.getMessage().getId());
                intent.putExtra("trackId", msg.getMessage().getTrackId());

                if (msg.getMessage().getData() != null)
                    intent.putExtra("data", msg.getMessage().getData().toString());

                intent.putExtra("live", msg.getMessage().isLive());
                intent.putExtra("stateful", msg.getMessage().isStateful());
                intent.putExtra("inapp", msg.getMessage().isInApp());
                intent.putExtra("topicName", msg.getMessage().getChannel());

                intent.putExtra("expireAt", msg.getMessage().getExpireAt());
                intent.putExtra("receivedAt", msg.getMessage().getReceivedAt());

                if (msg.getMessage() instanceof PushMessage) {
                    intent.putExtra("title", msg.getMessage().getAlertTitle());
                    intent.putExtra("body", msg.getMessage().getAlertText());
                    // An alert text of only spaces counts as missing.
                    if (msg.getMessage().getAlertText() != null && !msg.getMessage().getAlertText().trim().isEmpty()) {
                        text = msg.getMessage().getAlertText();
                    } else {
                        intent.putExtra("body", msg.getMessage().getBody());
                        text = msg.getMessage().getBody();
                    }
                }

                // The title is always replaced by the alert title when a message is attached, even
                // when that alert title is null.
                title = msg.getMessage().getAlertTitle();
            }

            // The id is recorded before anything is posted, so the hasNotified check in
            // onMessageReceived blocks a repeat even if a later step throws.
            if (messageId != null)
                AdpPushClient.get().addNotifiedMessage(messageId);

            NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);


            // n holds the display options: the attached message's notification JSON, or else the
            // extras converted by bundleToJson. notifDelivery is read only on the extras path, and
            // org.json getBoolean accepts the strings "true" and "false" that FCM data values
            // arrive as.
            JSONObject n = null;
            boolean notifDelivery = false;

            if(msg.getMessage() != null){
                n = msg.getMessage().getNotification();
            } else if (msg.getExtras() != null) {
                n = new JSONObject(bundleToJson(msg.getExtras()));
                notifDelivery = n.has("notifDelivery") ? n.getBoolean("notifDelivery") : false;
            }

            // The click URL rides on the tap intent; handleClickNotification opens it instead of
            // the activity.
            if (n != null && n.has("clickUrl")) {
                intent.putExtra("clickUrl", n.getString("clickUrl"));
            }

            // >= Oreo, Create a channel
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String channelName = "Personal default";
                // "androidChannelId" replaces the channel id and also becomes the channel's name
                // unless "androidChannelName" is present.
                if (n != null && n.has("androidChannelId") && (channelId = n.optString("androidChannelId")) != null) {
                    channelName = channelId.toString();
                }
                if (n != null && n.has("androidChannelName")) {
                    channelName = n.optString("androidChannelName");
                }

                // getChannelName yields "This Device" for topics addressed to this installation,
                // so device-specific topics share the "default" channel instead of getting their
                // own.
                if (channelId.equals(AdpPushClient.get().getInstallationId()) || channelId.equals("This Device")) {
                    channelId = "default";
                }
                // Note the direction: true when channelId is a substring of "Personal default", e.g.
                // "Personal", "default" or "" all map to "default".
                if ("Personal default".contains(channelId)) {
                    channelId = "default";
                }

                // -1 means no usable LED color was given.
                int lightColor = getLedColor(n);

                NotificationChannel currentOreoNotificationChannel = null;
                // When the builder returns a channel, its id replaces channelId so the
                // NotificationCompat builder below posts into that exact channel.
                if ((currentOreoNotificationChannel = new NotificationChannelBuilder(channelId.toString(), ctx)
                        .setLightColor(lightColor)
                        .setName(channelName)
                        .setSound(getSoundName(msg))
                        .setImportance(NotificationManager.IMPORTANCE_HIGH)
                        .build()) != null) {

                    channelId = currentOreoNotificationChannel.getId();
                }
            }

            // Low 28 bits of the clock plus the notification id, so the value stays a non-negative
            // int and differs per call, even within one millisecond; it is the PendingIntent request
            // code, and a fresh code keeps FLAG_UPDATE_CURRENT from overwriting the extras of an
            // earlier notification's intent.
            int requestCode = (int) ((System.currentTimeMillis() + notificationId) & 0xfffffff);

            PendingIntent contentIntent = PendingIntent.getBroadcast(ctx, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Bundle intentExtras = intent.getExtras();

            Intent intentDelete = new Intent(ctx, ChabokNotificationOpenedReceiver.class);
            intentDelete.putExtra("CHABOK_DISMISS_NOTIFICATION", true);
            // Extras take no part in intent matching; the action keeps this apart from contentIntent.
            intentDelete.setAction("CHABOK_DISMISS_NOTIFICATION");
            intentDelete.putExtra("messageId", messageId);
            intentDelete.putExtra("trackId", trackId);

            if (intentExtras != null) {
                intentDelete.putExtras(intentExtras);
            }

            PendingIntent pendingIntentDelete = PendingIntent.getBroadcast(ctx, requestCode, intentDelete, PendingIntent.FLAG_UPDATE_CURRENT);

            //are we using custom remote tamplate
            int type = 0;
            boolean hideLargeIcon = false;
            try {

                if (n != null && n.has("template")) {

                    JSONObject templateData = null;
                    // The template may arrive as a JSON string, as FCM data values always do, or
                    // as an object from an attached message.
                    if (n.get("template") != null && n.get("template").getClass() == String.class) {
                        //json as string
                        String jsonString = n.getString("template");
                        templateData = new JSONObject(jsonString);
                    } else {
                        //json as object
                        templateData = n.getJSONObject("template");
                    }

                    if (templateData != null && templateData.has("type")) {
                        type = templateData.getInt("type");
                    }
                    if (templateData != null && templateData.has("hideLargeIcon")) {
                        hideLargeIcon = templateData.getBoolean("hideLargeIcon");
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Ticker and text start from msg.getText(); the text is replaced just below when the
            // computed text is not blank.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, channelId.toString())
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setTicker(msg.getText())
                    .setContentTitle(title)
                    .setContentText(msg.getText()).setContentIntent(contentIntent)
                    .setDeleteIntent(pendingIntentDelete);

            if (text != null && !text.toString().trim().equals("")) {
                mBuilder.setContentText(text);
            }

            // Lollipop and later get the silhouette icon.
            boolean isSilhouette = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
            mBuilder.setSmallIcon(isSilhouette ? AdpPushClient.get().getNotificationIconSilhouette() : AdpPushClient.get().getNotificationIcon());

            // A non-bitmap app icon is drawn onto an ARGB_8888 bitmap of its intrinsic size so it
            // can serve as the large icon.
            Drawable drawable = applicationInfo.loadIcon(ctx.getPackageManager());
            Bitmap largeIcon;

            if (drawable instanceof BitmapDrawable) {
                largeIcon = ((BitmapDrawable) drawable).getBitmap();
            } else {
                largeIcon = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(largeIcon);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }

            mBuilder.setLargeIcon(largeIcon);

            Bitmap mediaUrlBitmap = null;
            // -1 marks that no badge count was sent; the badge step after posting uses it to
            // choose between setting and incrementing.
            int androidBadge = -1;
            if (n != null) {

                if (n.has("androidBadge")) {
                    androidBadge = n.getInt("androidBadge");
                }

                // The small icon is looked up by drawable name; a 0 result keeps the default icon
                // set above.
                if (n.has("smallIcon")) {

                    String smallIconName = n.getString("smallIcon");
                    if (smallIconName != null && smallIconName.trim() != "") {
                        int resId = getIconResId(smallIconName, ctx);
                        if (resId != 0) {
                            mBuilder.setSmallIcon(resId);
                        }
                    }
                }

                // The LED blinks in the given color, 300 ms on and 3000 ms off.
                if (n.has("ledColor")) {
                    int ledColor = getLedColor(n);
                    if (ledColor != -1) {
                        mBuilder.setLights(ledColor, 300, 3000);
                    }
                }

                // Actions may also be a JSON string; each button's intent receives a snapshot of
                // the tap intent's extras.
                if (n.has("actions")) {
                    JSONArray actions = null;
                    if (n.get("actions").getClass() == String.class) {
                        //json as string
                        String jsonString = n.getString("actions");
                        actions = new JSONArray(jsonString);
                    } else {
                        //json as object
                        actions = n.getJSONArray("actions");
                    }
                    if (actions != null) {
                        addActionButtons(mBuilder, actions, ctx, messageId, trackId, intent.getExtras());
                    }
                }

                // The image is downloaded on the current thread, which is the scheduler thread on
                // the normal path. A failed download returns null, which leaves the plain style.
                if (n.has("mediaUrl")) {

                    String mediaUrl = n.getString("mediaUrl");

                    if (mediaUrl != null && mediaUrl.trim() != "") {
                        mediaUrlBitmap = downloadBitmap(mediaUrl);
                        if (mediaUrlBitmap != null) {
                            NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle()
                                    .bigPicture(mediaUrlBitmap);
                            if (title != null) {
                                pictureStyle.setBigContentTitle(title);
                            }
                            if (text != null) {
                                pictureStyle.setSummaryText(text);
                            }
                            mBuilder.setStyle(pictureStyle);

                            if (n.has("useAsLargeIcon") && n.getBoolean("useAsLargeIcon")) {
                                mBuilder.setLargeIcon(mediaUrlBitmap);
                            }
                        }
                    }
                }
                /*
                 * NotificationCompat.Builder::setColor(int argb) LOLLIPOP~ users.
                 * Other users are automatically using the default color.
                 */
                if (n.has("color")) {
                    // A missing "#" is added before validation, e.g. "ff0000" becomes "#ff0000"; a
                    // value that fails the pattern sets no color.
                    String color = n.getString("color");
                    if (color != null && color.trim() != "") {
                        if (!color.startsWith("#")) {
                            color = "#" + color;
                        }
                        if (isValidHexColor(color)) {
                            mBuilder.setColor(Color.parseColor(color));
                        }
                    }
                } else {
                    // The default color from metadata applies only when n exists and has no
                    // "color" key; with no n at all, no color is set.
                    try {
                        mBuilder.setColor(AdpPushClient.get().getDefaultNotificationColorFromMetadata());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Applied after the media image, so a downloaded "largeIcon" wins over
                // "useAsLargeIcon".
                if (n.has("largeIcon")) {
                    String largeIconUrl = n.getString("largeIcon");
                    if (largeIconUrl != null && largeIconUrl.trim() != "") {
                        largeIcon = downloadBitmap(largeIconUrl);
                        if (largeIcon != null) {
                            mBuilder.setLargeIcon(largeIcon);
                        }
                    }
                }

                if (n.has("groupKey")) {
                    mBuilder.setGroup(n.getString("groupKey"));
                }

                // The key is read with the spelling "groupSummery" exactly as written; a payload
                // spelled otherwise is ignored.
                if (n.has("groupSummery")) {
                    mBuilder.setGroupSummary(n.getBoolean("groupSummery"));
                }
            }

            // Let's read the previous settings for this channel & update the msg
            HashMap<String, HashMap> settings = AdpPushClient.get().getNotificationSettings();

            // Stored settings for the topic override the message's alert flag and, if set, its
            // sound; a topic without settings keeps the message's own values.
            if (settings != null && settings.containsKey(msg.getTopicName())) {
                msg.setAlert(Boolean.parseBoolean(settings.get(msg.getTopicName()).get("alert").toString()));
                if (settings.get(msg.getTopicName()).get("sound") != null)
                    msg.setSound((String) settings.get(msg.getTopicName()).get("sound"));
            } else if (settings != null) {
                Logger.debug(TAG, "No Notification settings? " + Arrays.toString(settings.keySet().toArray()) + ", " + msg.getTopicName());
            } else {
                Logger.debug(TAG, "No Notification settings = null " + SecureString.wrap(msg.getTopicName()));
            }

            // The alert flag only decides whether a sound is attached; the notification is still
            // posted when it is false.
            final boolean canNotify = msg.isAlert();

            if (canNotify) {

                Uri soundUri = null;

                String soundName = getSoundName(msg);

                if (soundName != null && (soundName.contentEquals("null") || soundName.contentEquals("nil"))) {
                    // sound explicitly disabled
                    soundUri = null;
                } else {
                    if (soundName == null || !InstallationCallback.hasResource(soundName, "raw", ctx)) {
                        soundUri = RingtoneManager.getActualDefaultRingtoneUri(
                                ctx, RingtoneManager.TYPE_NOTIFICATION);
                    } else {
                        soundUri = Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/" + soundName);
                    }
                }

                if (soundUri != null)
                    mBuilder.setSound(soundUri);
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            }

            // Big text is skipped when a media URL exists, so the picture style set above is not
            // replaced.
            boolean useBigTextForNotification = true;
            if (msg.getExtras() != null) {
                Bundle extras = msg.getExtras();
                if (extras.containsKey("mediaUrl")) {
                    useBigTextForNotification = false;
                }
            } else if (msg.getMessage() != null) {
                PushMessage chabokMessage = msg.getMessage();

                if (chabokMessage.getNotification() != null) {
                    JSONObject notification = chabokMessage.getNotification();
                    if (notification.has("mediaUrl")) {
                        useBigTextForNotification = false;
                    }
                }
            }

            if (useBigTextForNotification) {
                try {
                    String notifValue = msg.getText();

                    // The extras' "body", or the attached message's notification "body", takes
                    // precedence over msg.getText() as the expanded text.
                    if (msg.getExtras() != null) {
                        Bundle extras = msg.getExtras();
                        if (extras.containsKey("body")) {
                            notifValue = extras.getString("body");
                        }
                    } else if (msg.getMessage() != null) {
                        PushMessage chabokMessage = msg.getMessage();

                        if (chabokMessage.getNotification() != null) {
                            JSONObject notification = chabokMessage.getNotification();
                            if (notification.has("body"))
                                notifValue = notification.getString("body");
                        }
                    }

                    if (notifValue != null) {
                        NotificationCompat.BigTextStyle bTextStyle = new NotificationCompat.BigTextStyle().bigText(notifValue);
                        mBuilder.setStyle(bTextStyle);

                        // A big-text notification is raised to maximum priority.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                // Template 1 copies the builder's color, title and text into collapsed and
                // expanded views and moves the large icon into them; with hideLargeIcon both views
                // get none. On M and lower the style is dropped and the buttons are drawn inside
                // the views, while later versions wrap the views in the system decoration. Any
                // failure leaves the standard notification.
                if (type == 1) {
                    CollapsedRemoteViewsBuilder collapsed = new CollapsedRemoteViewsBuilder(ctx)
                            .setColor(mBuilder.getColor())
                            .setTitle(mBuilder.mContentTitle)
                            .setBody(mBuilder.mContentText);

                    ExpandedRemoteViewsBuilder expanded = new ExpandedRemoteViewsBuilder(ctx)
                            .setColor(mBuilder.getColor())
                            .setTitle(mBuilder.mContentTitle)
                            .setBody(mBuilder.mContentText)
                            .setImage(mediaUrlBitmap);

                    if (hideLargeIcon) {
                        collapsed.setLargeIcon(null);
                        expanded.setLargeIcon(null);
                        mBuilder.setLargeIcon(null);
                    } else {
                        collapsed.setLargeIcon(mBuilder.mLargeIcon);
                        expanded.setLargeIcon(mBuilder.mLargeIcon);
                        mBuilder.setLargeIcon(null);
                    }

                    if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
                        mBuilder.setStyle(null);
                        collapsed.setActions(mBuilder.mActions);
                        expanded.setActions(mBuilder.mActions);
                    } else {
                        mBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
                    }

                    RemoteViews collapsedRemoteViews = collapsed.buildRemoteViews();
                    mBuilder.setCustomContentView(collapsedRemoteViews);
                    mBuilder.setCustomHeadsUpContentView(collapsedRemoteViews);
                    mBuilder.setCustomBigContentView(expanded.buildRemoteViews());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The client can veto posting or adjust the builder before the notification is built.
            boolean canSend = AdpPushClient.get().prepareNotification(msg, mBuilder);


            if (canSend) {
                Notification notif = mBuilder.build();
                try {
                    // On M and lower three views inside the built layouts are hidden.
                    if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
                        if (notif.contentView != null) {
                            notif.contentView.setViewVisibility(R.id.VMB, View.GONE);
                            notif.contentView.setViewVisibility(R.id.IZX, View.GONE);
                            notif.contentView.setViewVisibility(R.id.HXH, View.GONE);
                        }

                        if (notif.bigContentView != null) {
                            notif.bigContentView.setViewVisibility(R.id.VMB, View.GONE);
                            notif.bigContentView.setViewVisibility(R.id.IZX, View.GONE);
                            notif.bigContentView.setViewVisibility(R.id.HXH, View.GONE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // An explicit badge count is stored and, when badges are enabled, applied to the
                // launcher through ShortcutBadger. Without one, the stored count is incremented
                // only while the app is in the background.
                if (androidBadge >= 0) {
                    AdpPushClient.get().setBadge(androidBadge);
                    if (AdpPushClient.get().isBadgeEnabled()) {
                        ShortcutBadger.applyNotification(ctx, notif, AdpPushClient.get().getBadge());
                    }
                } else if (AdpPushClient.get().isBackground()) {
                    AdpPushClient.get().incBadge();
                }
                notif.flags |= Notification.FLAG_AUTO_CANCEL;

                // Reusing notificationId would replace an existing notification; the cancelNotif path
                // relies on these ids.
                mNotificationManager.notify(notificationId, notif);

                // The "SHOWN" record is posted as a ShownNotification event only when
                // notifDelivery is set; it is stored as influence data in every case.
                JSONObject jsonData = buildActionJson(intent, System.currentTimeMillis(), null);
                if (notifDelivery) {
                    ChabokCommunicateEvent cce = new ChabokCommunicateEvent(jsonData, ChabokCommunicateStatus.ShownNotification);
                    EventBus.getDefault().post(cce);
                }

                trackInfluence(jsonData);
                PushStorage.enableDirectMode(true);
            }


        } catch (Exception e) {
            Logger.errorWithCause(TAG, "Error notifying user ", e);
        }
    }

    /**
     * Returns -1 for a null object, a missing, blank or malformed value, or a JSON error;
     * otherwise parses the color after adding a leading "#".
     */
    private static int getLedColor(JSONObject n) {
        if (n == null) {
            return -1;
        }
        try {
            if (!n.has("ledColor")) {
                return -1;
            }
            String color = n.getString("ledColor");
            if (color == null || color.trim().equals("")) {
                return -1;
            }
            if (!color.startsWith("#")) {
                color = "#" + color;
            }
            if (!isValidHexColor(color)) {
                return -1;
            }
            return Color.parseColor(color);
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Strips the extension the platform detects: "alert.mp3" gives extension "mp3" and name
     * "alert". A null or empty sound returns null, which callers treat as the default sound.
     */
    private static String getSoundName(ChabokNotification msg) {

        String soundName = null;
        if ((soundName = msg.getSound()) != null && !soundName.isEmpty()) {

            String ext = MimeTypeMap.getFileExtensionFromUrl(msg.getSound());
            if (ext != null && !ext.equals("")) {
                soundName = soundName.replace("." + ext, "");
            }
        } else {
            return null;
        }

        return soundName;
    }

    /**
     * Checks run in order: "public/news" gives "news"; any path whose second part equals the
     * installation id gives "This Device"; "private/other/x" gives "Personal other";
     * "<userId>/abc/x" gives "Personal abc"; "foo/bar" gives "foo"; "news" gives "news"; null
     * gives "UNKNOWN".
     */
    static String getChannelName(String topicName) {

        if (topicName == null) {
            return "UNKNOWN";
        }
        //public/topic1
        //private/deviceId/topic2
        //userId/deviceId/topic3
        String[] parts = topicName.split("/");

        String deviceId = AdpPushClient.get().getInstallationId();
        String userId = AdpPushClient.get().getUserId();

        if (parts.length > 1) {
            if (parts[0].contentEquals("public")) {
                return parts[1];
            } else if (deviceId != null && parts[1].contentEquals(deviceId)) {
                return "This Device";
            } else if (parts[0].contentEquals("private") || (userId != null && parts[0].contentEquals(userId))) {
                return "Personal " + parts[1];
            } else {
                return parts[0];
            }
        }
        return parts[0];
    }

    /**
     * Accepts "#" followed by exactly 6 or 3 hex digits, e.g. "#1a2b3c" and "#abc"; anything else,
     * including an alpha channel, is rejected.
     */
    private static boolean isValidHexColor(String hexColor) {
        if (hexColor == null) return false;
        final Pattern pattern = Pattern.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$");
        Matcher matcher = pattern.matcher(hexColor);
        return matcher.matches();
    }

    /**
     * Each extra is put as-is; a key whose value JSONObject rejects is skipped without a log. The
     * caller parses the returned string back into a JSONObject.
     */
    private static String bundleToJson(Bundle bundle) {
        JSONObject json = new JSONObject();
        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            try {
                json.put(key, bundle.get(key));
            } catch (JSONException e) {
            }
        }
        return json.toString();
    }

    /**
     * Returns null when the URL fails the shape check, when the connection or TLS setup fails, or
     * when the stream is not a decodable image. The download blocks the calling thread.
     */
    private static Bitmap downloadBitmap(String strURL) {
        try {

            Pattern pattern = Pattern.compile("^((https?|ftp)://|(www|ftp)\\.)?[a-z0-9-]+(\\.[a-z0-9-]+)+([/?].*)?$");
            Matcher matcher = pattern.matcher(strURL);

            if (!matcher.find()) {
                return null;
            }

            URL url = new URL(strURL);
            // The cast throws ClassCastException for http or ftp URLs; those give no bitmap.
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setDoInput(true);

            // Every image connection uses the TlsSocketFactory instead of the default socket
            // factory.
            TlsSocketFactory tlsSocketFactory = new TlsSocketFactory();
            conn.setSSLSocketFactory(tlsSocketFactory);

            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();

            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A button is added only when both "id" and "title" are non-blank; a missing or unknown icon
     * gives resource 0. Each button is a broadcast to ChabokNotificationOpenedReceiver marked with
     * "CHABOK_ACTION_BUTTON", so handleClickNotification reports it as an action.
     */
    private static void addActionButtons(NotificationCompat.Builder mBuilder, JSONArray actions, Context ctx, String messageId, String trackId, Bundle extras) throws JSONException {
        if (actions != null) {
            for (int i = 0; i < actions.length(); i++) {
                JSONObject action = actions.getJSONObject(i);

                String title = "";
                int iconRes = 0;
                String actionId = "";

                if (action.has("id")) {
                    actionId = action.getString("id");
                }
                if (action.has("title")) {
                    title = action.getString("title");
                }

                if (action.has("icon")) {
                    String iconName = action.getString("icon");
                    iconRes = getIconResId(iconName, ctx);
                }

                if (!title.trim().isEmpty() && !actionId.trim().isEmpty()) {
                    Intent actionReceive = new Intent(ctx, ChabokNotificationOpenedReceiver.class);
                    actionReceive.putExtra("CHABOK_ACTION_BUTTON", true);

                    actionReceive.putExtra("CHABOK_ACTION_ID", actionId);
                    actionReceive.putExtra("CHABOK_ACTION_TITLE", title);

                    if (action.has("url")) {
                        String url = action.getString("url");
                        actionReceive.putExtra("CHABOK_ACTION_URL", url);
                    }
                    if (messageId != null)
                        actionReceive.putExtra("messageId", messageId);

                    if (trackId != null)
                        actionReceive.putExtra("trackId", trackId);

                    // The copied extras come after messageId and trackId, so their values replace
                    // these two keys when both are present.
                    if (extras != null)
                        actionReceive.putExtras(extras);
                    actionReceive.putExtra("action_button", true);
                    // Using the action id as the intent action keeps intents of different buttons
                    // from matching one another.
                    actionReceive.setAction(actionId);
                    // The request code joins the message id and the action index, so a later
                    // message's button with the same id and index keeps its own PendingIntent.
                    PendingIntent pendingIntentAction = PendingIntent.getBroadcast(ctx, (messageId + "/" + i).hashCode(), actionReceive, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.addAction(iconRes, title, pendingIntentAction);
                }
            }
        }
    }

    /**
     * Returns 0 for null, for a name that is exactly one digit, e.g. "3", or for a name with no
     * drawable; otherwise, e.g. "ic_star", returns the drawable's resource id in the app package.
     */
    private static int getIconResId(String iconName, Context ctx) {

        if (iconName == null)
            return 0;

        iconName = iconName.trim();

        boolean isNotSingleDigit = iconName != null && !iconName.matches("^[0-9]");

        if (!isNotSingleDigit) {
            return 0;
        }

        int iconResourceId = 0;
        //find icon with arg name
        Resources res = ctx.getResources();
        if (res != null) {
            String packageName = ctx.getPackageName();
            if (packageName != null) {
                int resId = res.getIdentifier(iconName, "drawable", packageName);
                if (resId != 0) {
                    iconResourceId = resId;
                }
            }
        }

        return iconResourceId;
    }

    /**
     * Subscribes on a topic. From now on this topic is marked as valid active
     * source of notifications
     *
     * @param topic to be subscribed
     */
    public static void subscribe(final String topic) {

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {

                try {

                    String deviceId = AdpPushClient.get().getInstallationId();

                    if (deviceId == null) {
                        throw new NullPointerException();
                    }

                    AdpPushClient.get().setLastSubTopic(topic);

                    FirebaseMessaging.getInstance().subscribeToTopic(topic)
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {

                                    Logger.debug(TAG, "Topic : '" + topic + "' subscribed successfully");
                                    PushStorage.storeChannelSubscriptions(false, topic);
                                }
                            });
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (NullPointerException e2) {
                    // no installation yet, nothing to subscribe
                }

                return true;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);


    }

    /**
     * Unsubscribe from an already subscribed topic.
     *
     * @param topic
     */
    public static void unsubscribe(final String topic) {

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {

                try {

                    String deviceId = AdpPushClient.get().getInstallationId();

                    if (deviceId == null) {
                        throw new NullPointerException();
                    }

                    AdpPushClient.get().setLastSubTopic(topic);

                    FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {

                                    Logger.debug(TAG, "Topic : '" + topic + "' unsubscribed successfully");
                                    PushStorage.storeChannelSubscriptions(true, topic);
                                }
                            });
                } catch (IllegalStateException state) {
                    state.printStackTrace();
                } catch (NullPointerException npe) {
                    // no installation yet, nothing to unsubscribe
                }
                return true;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);


    }

    /**
     * Null-safe; true only when the intent carries the action-button marker that addActionButtons
     * sets.
     */
    private static boolean isActionButtonIntent(Intent intent) {
        return intent != null && intent.getBooleanExtra("CHABOK_ACTION_BUTTON", false);
    }

    /**
     * Null-safe; true only for the delete intent built in sendNotification.
     */
    private static boolean isDismissIntent(Intent intent) {
        return intent != null && intent.getBooleanExtra("CHABOK_DISMISS_NOTIFICATION", false);
    }

    /**
     * Called when user clicks/dismisses/catches the notification
     *
     * @param context
     * @param intent
     */
    public static void handleClickNotification(Context context, Intent intent) {

        // The timestamp is taken on entry, so actionTs reflects when the intent arrived rather
        // than when the event was posted.
        long nowTimestamp = System.currentTimeMillis();

        boolean isChabokNotification = isDismissIntent(intent) || isActionButtonIntent(intent) || (intent != null && intent.hasExtra("CHABOK_NOTIFICATION"));

        if (!isChabokNotification) {
            Logger.debug(Logger.logTag, "----> It's not chabok intent :/ = " + intent);
            return;
        }

        ChabokNotificationAction notificationAction = new ChabokNotificationAction();

        if (isDismissIntent(intent)) {
            notificationAction.type = ChabokNotificationAction.ActionType.Dismissed;
            Logger.debug(Logger.logTag, "----> Notification dismissed " + intent.getExtras());
        } else if (isActionButtonIntent(intent)) {
            notificationAction.type = ChabokNotificationAction.ActionType.ActionTaken;
            notificationAction.actionID = intent.getStringExtra("CHABOK_ACTION_ID");
            if (intent.hasExtra("CHABOK_ACTION_URL")) {
                notificationAction.actionUrl = intent.getStringExtra("CHABOK_ACTION_URL");
            }
            Logger.debug(Logger.logTag, "----> User tapped on ('" + intent.getStringExtra("CHABOK_ACTION_TITLE")
                    + "') action with id = " + notificationAction.actionID
                    + " from the notification");
        } else {
            notificationAction.type = ChabokNotificationAction.ActionType.Opened;
            if (intent.hasExtra("clickUrl")) {
                notificationAction.actionUrl = intent.getStringExtra("clickUrl");
            }
            Logger.debug(Logger.logTag, "----> Notification was tapped on");
        }

        // Prepare the outgoing json
        final JSONObject jsonData = buildActionJson(intent, nowTimestamp, notificationAction);
        // Taps and button presses share the ClickedNotification status; only a dismissal is
        // re-tagged.
        ChabokCommunicateEvent cce = new ChabokCommunicateEvent(jsonData, ChabokCommunicateStatus.ClickedNotification);

        if (notificationAction.type == ChabokNotificationAction.ActionType.Dismissed) {
            cce.status = ChabokCommunicateStatus.DismissedNotification;
        }

        // The event, direct mode and influence record run before notificationOpened, so they are
        // reported even when the client blocks the launch.
        EventBus.getDefault().post(cce);

        PushStorage.enableDirectMode(true);

        trackInfluence(jsonData);

        // notificationOpened returning false stops every launch below; a dismissal never launches
        // anything either way.
        boolean preventActivityStart = !AdpPushClient.get().notificationOpened(intent.getExtras(), notificationAction);

        // now start our activity
        if (!preventActivityStart && !isDismissIntent(intent)) {
            // A button press sends an in-app broadcast whose action is the button id. It opens a
            // browser only if the button carried a URL and never starts the notification activity.
            if (notificationAction.type == ChabokNotificationAction.ActionType.ActionTaken) {
                sendActionBroadcast(context, intent, notificationAction);
                if (intent.hasExtra("CHABOK_ACTION_URL")) {
                    launchActionUrl(context, intent, "CHABOK_ACTION_URL", "----> Start launch action url = ");
                }
            } else if (notificationAction.type == ChabokNotificationAction.ActionType.Opened) {
                // A tap opens the click URL when one was sent; otherwise it starts the
                // notification activity.
                if (intent.hasExtra("clickUrl")) {
                    launchActionUrl(context, intent, "clickUrl", "----> Start launch click url = ");
                } else {
                    launchNotifActivity(context, intent);
                }
            } else {
                launchNotifActivity(context, intent);
            }
        } else {
            Logger.debug(Logger.logTag, "-- prevent start activity = " + preventActivityStart + " , isDismissed = "
                    + isDismissIntent(intent));
        }
    }

    /**
     * Works on a copy made through toString, so removing "type" and "dirty" leaves the caller's
     * object unchanged.
     */
    private static void trackInfluence(JSONObject actionData) {
        try {
            JSONObject data = new JSONObject(actionData.toString());

            data.remove("type");
            data.remove("dirty");

            PushStorage.saveInfluenceData(data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces for example
     * {"type":1,"actionTs":<ms>,"msgId":"m1","trackId":"t1","actionType":"OPENED"}. A null action
     * means the notification was just shown, giving "SHOWN" and no "actionId".
     */
    private static JSONObject buildActionJson(Intent intent, long nowTimestamp, ChabokNotificationAction notificationAction) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("type", 1);
            jsonData.put("actionTs", nowTimestamp);

            String messageId = intent.getExtras().getString("messageId", null);
            Logger.debug(TAG, "-- MessageId is " + messageId);
            if (messageId != null)
                jsonData.put("msgId", messageId);

            String trackId = intent.getExtras().getString("trackId");
            Logger.debug(TAG, "-- trackId is " + trackId);
            if (trackId != null)
                jsonData.put("trackId", trackId);

            if (notificationAction == null) {
                jsonData.put("actionType", "SHOWN");
                return jsonData;
            }

            if (notificationAction.actionID != null) {
                jsonData.put("actionId", notificationAction.actionID);
            }

            if (notificationAction.type == ChabokNotificationAction.ActionType.Opened) {
                jsonData.put("actionType", "OPENED");
            } else if (notificationAction.type == ChabokNotificationAction.ActionType.Dismissed) {
                jsonData.put("actionType", "DISMISSED");
            } else if (notificationAction.type == ChabokNotificationAction.ActionType.ActionTaken) {
                jsonData.put("actionType", "ACTION_TAKEN");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonData;
    }

    private static void sendActionBroadcast(Context context, Intent sourceIntent, ChabokNotificationAction notificationAction) {
        Intent broadcastIntent = new Intent();
        // The button id becomes the broadcast action, and setPackage limits delivery to the app's
        // own receivers.
        broadcastIntent.setAction(notificationAction.actionID);
        broadcastIntent.setPackage(context.getPackageName());
        // All extras of the clicked intent, including the marker and action keys, are copied onto
        // the broadcast.
        broadcastIntent.replaceExtras(sourceIntent);
        context.sendBroadcast(broadcastIntent);
    }

    private static void launchActionUrl(Context context, Intent sourceIntent, String keyString, String logMessage) {
        try {
            // A missing extra makes contains throw; the catch below logs it and nothing opens.
            String url = sourceIntent.getStringExtra(keyString);

            if (!url.contains("://")) { // force to use http://
                url = "http://" + url;
            }

            Intent i = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is needed because this runs from a non-activity context; NO_HISTORY and
            // MULTIPLE_TASK keep the opened page out of the app's own back stack.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            i.setData(Uri.parse(url));

            Logger.debug(Logger.logTag, logMessage + url);
            context.startActivity(i);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void launchNotifActivity(Context context, Intent sourceIntent) {
        try {
            // Only the activity class is taken from the extras; the new intent carries no extras.
            // REORDER_TO_FRONT brings an existing instance of that activity forward instead of
            // stacking a new one.
            Class activityClass = AdpPushClient.get().getNotifActivityClass(sourceIntent.getExtras());
            Intent activityIntent = new Intent(context, activityClass);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            Logger.debug(Logger.logTag, "----> Start launching activity = " + activityClass);
            context.startActivity(activityIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
