/*
 * Drives notification display and interaction end to end. Messages are handed to the FCM service,
 * and the test reads back what the shadow NotificationManager holds: channels, sound, picture,
 * action buttons and custom template views. Further tests cover taps, dismissals and action
 * buttons through the notification's pending intents, launcher badge broadcasts, clearing library
 * preferences after a backup restore, and the protected-apps guide for a listed maker. Helpers
 * build RemoteMessage bundles, poll for a notification by title and search the events the back end
 * recorded.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.backup.BackupDataOutput;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasavel.data.NoBackupPreferences;
import com.google.firebase.messaging.RemoteMessage;
import com.lorredex.push.example.ExampleActivity;
import com.lorredex.push.service.ChabokBackupAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import backend.BackEnd;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * The picture is fetched from the back end's picture path over https; one case reaches the
     * same path over plain http.
     */
    private static final String PICTURE = "https://dev.push.example" + BackEnd.PICTURE_PATH;
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** The device: a launcher that shows badge counts (ShortcutBadger asks once per process). */
    @Before
    public void launcherWithBadges() {
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.Badges");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
    }

    @Test
    public void fcmMessageIsShownAsANotification() throws Exception {
        TestApp.start();
        // A concrete default ringtone lets the checks tell the device tone apart from the
        // message's own sound. The channel and the notification both end up with the device
        // default even though the message names beep.mp3.
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION, tone);
        // The channel id and name are taken from the message, so the notification lands in a
        // channel created as offers and named Shop offers.
        Notification n = deliver(fcm("messageId", "m1", "title", "Sale", "message", "Half price today",
                "androidChannelId", "offers", "androidChannelName", "Shop offers", "sound", "beep.mp3", "mediaUrl", PICTURE,
                "actions", "[{\"id\":\"com.lorredex.push.example.BUY\",\"title\":\"Buy\"}]"));
        assertNotNull(n.getSmallIcon());
        assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        NotificationChannel channel = manager.getNotificationChannel(n.getChannelId());
        assertEquals("offers", channel.getId());
        assertEquals("Shop offers", channel.getName().toString());
        assertEquals(tone, channel.getSound());
        assertEquals(tone, n.sound);
        assertEquals("Buy", n.actions[0].title.toString());
        // The downloaded picture sits in the big-picture extras; the image served is 128 pixels
        // wide.
        assertEquals(128, ((Bitmap) n.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());

        // A template field switches to custom RemoteViews: contentView is the collapsed layout and
        // bigContentView the expanded one. Each is inflated into a throwaway FrameLayout so its
        // text and image views can be read.
        Notification custom = deliver(fcm("messageId", "m2", "title", "Templated", "message", "Custom views",
                "template", "{\"type\":1}", "mediaUrl", PICTURE));
        View collapsed = custom.contentView.apply(app, new FrameLayout(app));
        assertEquals("Templated", ((TextView) collapsed.findViewById(R.id.notification_title)).getText().toString());
        View expanded = custom.bigContentView.apply(app, new FrameLayout(app));
        assertEquals("Custom views", ((TextView) expanded.findViewById(R.id.notification_body)).getText().toString());
        assertEquals(128, ((BitmapDrawable) ((ImageView) expanded.findViewById(R.id.notification_picture)).getDrawable()).getBitmap().getWidth());

        // With no message text, the body view is hidden in both layouts. This message also loads
        // the picture over http.
        Notification bare = deliver(fcm("messageId", "m3", "title", "No body", "template", "{\"type\":1}",
                "mediaUrl", "http://dev.push.example" + BackEnd.PICTURE_PATH));
        assertEquals(View.GONE, bare.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.notification_body).getVisibility());
        assertEquals(View.GONE, bare.bigContentView.apply(app, new FrameLayout(app)).findViewById(R.id.notification_body).getVisibility());
    }

    @Test
    public void gcmMessageInTheBackgroundIsShown() throws Exception {
        TestApp.start();
        // The service is set up before the GcmMessage goes out on the EventBus. The test then only
        // checks that a notification with that title and text appears.
        Robolectric.setupService(ChabokFirebaseMessaging.class);
        de.greenrobot.event.EventBus.getDefault().post(new GcmMessage(new Intent().putExtra("messageId", "g1")
                .putExtra("title", "From GCM").putExtra("message", "hello")));
        assertEquals("hello", shown("From GCM").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void staticEntryShowsOnceAndSkipsSilentAndCancelledMessages() throws Exception {
        TestApp.start();
        RemoteMessage first = fcm("messageId", "d1", "title", "First", "message", "once");
        // The static entry point takes the message and a context directly. The same message id
        // handed in twice shows once.
        ChabokFirebaseMessaging.onMessageReceived(first, app);
        shown("First");
        ChabokFirebaseMessaging.onMessageReceived(first, app);
        // A message with only a trackId and no title shows nothing, so after d3 exactly two
        // notifications, First and Second, are present.
        receive(fcm("messageId", "d2", "trackId", "silent"));
        deliver(fcm("messageId", "d3", "title", "Second", "message", "after the others"));
        assertEquals(2, shadowOf(manager).size());
        // cancelNotif carries the numeric id of a shown notification and removes just that one.
        receive(fcm("cancelNotif", String.valueOf(idOf("First"))));
        assertEquals(1, shadowOf(manager).size());
        assertNotNull(shown("Second"));
    }

    @Test
    public void tapOpensTheAppAsksHandlersAndReportsTheClick() throws Exception {
        AdpPushClient client = TestApp.register();
        final List<ChabokNotificationAction> asked = new ArrayList<>();
        client.addNotificationHandler(new NotificationHandler() {
            @Override
            public boolean notificationOpened(ChabokNotification notification, ChabokNotificationAction action) {
                asked.add(action);
                return true;
            }
        });
        Notification n = deliver(fcm("messageId", "o1", "title", "Open me", "message", "tap", "trackId", "t1"));
        // Sending the content intent and draining the main looper acts as a tap. With no clickUrl
        // it starts ExampleActivity and hands the same action object to the handler that the
        // client keeps as its last action.
        tap(n.contentIntent);
        assertEquals(ExampleActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ChabokNotificationAction.ActionType.Opened, client.getLastNotificationAction().type);
        assertEquals("o1", client.getLastNotificationData().getId());
        assertEquals(client.getLastNotificationAction(), asked.get(0));
        // The OPENED report reaches the back end asynchronously, hence the polling of its event
        // list.
        TestApp.await(() -> reported("o1", "OPENED"));
    }

    @Test
    public void dismissReportsOnlyClickUrlOpensTheLinkAndAButtonBroadcastsItsAction() throws Exception {
        AdpPushClient client = TestApp.register();
        Notification n = deliver(fcm("messageId", "b1", "title", "Branches", "message", "x", "clickUrl", "example.com/offer",
                "actions", "[{\"id\":\"com.lorredex.push.example.LATER\",\"title\":\"Later\"}]"));
        // Dismissing records a DISMISSED action and reports it, but starts no activity.
        tap(n.deleteIntent);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(ChabokNotificationAction.ActionType.Dismissed, client.getLastNotificationAction().type);
        TestApp.await(() -> reported("b1", "DISMISSED"));
        tap(n.contentIntent);
        assertEquals("http://example.com/offer", shadowOf(app).getNextStartedActivity().getDataString());
        // The button's id is sent as a broadcast action to the app and is also kept as the last
        // action's actionID.
        tap(n.actions[0].actionIntent);
        assertEquals("com.lorredex.push.example.LATER", client.getLastNotificationAction().actionID);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.lorredex.push.example.LATER", sent.get(sent.size() - 1).getAction());
        // A second notification with the same action id does not take over the first one's button.
        // Tapping b1's button again still makes b1 the last notification, and by then Branches is
        // no longer active.
        deliver(fcm("messageId", "b2", "title", "Later too", "message", "y",
                "actions", "[{\"id\":\"com.lorredex.push.example.LATER\",\"title\":\"Later\"}]"));
        tap(n.actions[0].actionIntent);
        assertEquals("b1", client.getLastNotificationData().getId());
        assertEquals(-1, idOf("Branches"));
    }

    @Test
    public void templateDrawsItsOwnActionButtonsUpToApi23() throws Exception {
        TestApp.start();
        // With SDK_INT forced to 23, the template draws its own row of action buttons inside
        // contentView, each button's title in an action_title view.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        Notification n = deliver(fcm("messageId", "a1", "title", "Old", "message", "api", "template", "{\"type\":1}",
                "actions", "[{\"id\":\"com.lorredex.push.example.BUY\",\"title\":\"Buy\"}]"));
        ViewGroup buttons = (ViewGroup) n.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.notification_actions);
        assertEquals("Buy", ((TextView) buttons.getChildAt(0).findViewById(R.id.action_title)).getText().toString());
    }

    @Test
    public void badgeCountsInTheBackgroundAndResetsOnLaunch() throws Exception {
        AdpPushClient client = TestApp.start();
        client.incBadge();
        client.incBadge();
        assertEquals(2, client.getBadge());
        assertEquals(2, launcherBadge());
        client.resetBadge();
        assertEquals(0, launcherBadge());
        // Launching the activity after one more increment resets the count to 0, for the client
        // and the launcher alike. With the activity in front, a further incBadge leaves it at 0.
        client.incBadge();
        Robolectric.buildActivity(ExampleActivity.class).setup();
        assertEquals(0, client.getBadge());
        assertEquals(0, launcherBadge());
        client.incBadge();
        assertEquals(0, client.getBadge());
    }

    @Test
    public void restoreClearsTheLibraryPrefsAndTheAccessToken() throws Exception {
        TestApp.start();
        app.getSharedPreferences("app", 0).edit().putString("own", "kept").commit();
        SharedPreferences tokens = app.getSharedPreferences(NoBackupPreferences.class.getCanonicalName(), 0);
        assertNotNull(tokens.getString("accessToken", null));
        // A backup runs first and shows the library's preferences are not empty. onRestoreFinished
        // then empties them and the access-token file, while the separate app preferences keep
        // their value.
        ChabokBackupAgent agent = Robolectric.setupBackupAgent(ChabokBackupAgent.class);
        // The state descriptor is a real file opened read-write; onBackup gets null as the old
        // state.
        ParcelFileDescriptor state = ParcelFileDescriptor.open(new File(app.getFilesDir(), "state"),
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        agent.onBackup(null, new BackupDataOutput(state.getFileDescriptor()), state);
        assertFalse(InstallationCallback.getSharedPrefs(app).getAll().isEmpty());
        agent.onRestoreFinished();
        assertTrue(InstallationCallback.getSharedPrefs(app).getAll().isEmpty());
        assertTrue(tokens.getAll().isEmpty());
        assertEquals("kept", app.getSharedPreferences("app", 0).getString("own", null));
    }

    @Test
    public void protectedAppGuideShowsOnAListedMaker() throws Exception {
        AdpPushClient client = TestApp.start();
        // Support turns true once the manufacturer is HUAWEI and that maker's ProtectActivity
        // resolves in the package manager.
        assertFalse(client.hasProtectedAppSupport());
        ShadowBuild.setManufacturer("HUAWEI");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        assertTrue(client.hasProtectedAppSupport());
        Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // The guide shows as an AlertDialog over the given activity, titled with the "Protected
        // apps" text passed in.
        client.showProtectedAppSettings(activity, "Example", "Protected apps", null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Protected apps", shadowOf(dialog).getTitle().toString());
    }

    /**
     * Sends the pending intent and runs the main looper until idle, so the receivers and activity
     * starts it triggers are recorded before the checks.
     */
    private void tap(PendingIntent intent) throws Exception {
        intent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the count from the last BADGE_COUNT_UPDATE broadcast, since later matches overwrite
     * earlier ones, or -1 when none was sent.
     */
    private int launcherBadge() {
        int count = -1;
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if (sent.getAction().equals("android.intent.action.BADGE_COUNT_UPDATE")) count = sent.getIntExtra("badge_count", -1);
        return count;
    }

    /**
     * Takes alternating keys and values and so expects an even count. Every value goes in as a
     * string, JSON arrays and objects included.
     */
    private RemoteMessage fcm(String... pairs) {
        Bundle data = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) data.putString(pairs[i], pairs[i + 1]);
        return new RemoteMessage(data);
    }

    /** Hands the message to the FCM service as the host does and returns the notification it shows. */
    private Notification deliver(RemoteMessage message) throws Exception {
        // The lookup is by the title field, so messages passed here need one.
        receive(message);
        return shown(message.getData().get("title"));
    }

    /**
     * Each call sets up a new service instance through Robolectric and hands it the message.
     */
    private static void receive(RemoteMessage message) {
        Robolectric.setupService(ChabokFirebaseMessaging.class).onMessageReceived(message);
    }

    /**
     * Returns the id of the active notification with this title, or -1 when none is active.
     */
    private int idOf(String title) {
        for (android.service.notification.StatusBarNotification s : shadowOf(manager).getActiveNotifications())
            if (title.equals(s.getNotification().extras.getString(Notification.EXTRA_TITLE))) return s.getId();
        return -1;
    }

    /**
     * Scans every event the back end recorded for one with a matching msgId and actionType.
     */
    private static boolean reported(String messageId, String actionType) {
        for (JSONObject event : BackEnd.events())
            if (messageId.equals(event.optString("msgId")) && actionType.equals(event.optString("actionType"))) return true;
        return false;
    }

    /**
     * Polls all notifications the manager holds and keeps the last one whose title matches.
     */
    private Notification shown(final String title) throws Exception {
        final Notification[] found = new Notification[1];
        TestApp.await(() -> {
            for (Notification n : shadowOf(manager).getAllNotifications())
                if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) found[0] = n;
            return found[0] != null;
        });
        return found[0];
    }
}
