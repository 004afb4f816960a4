/*
 * Starts PushService under Robolectric by replaying the start intents the library asks the system
 * for, then follows the MQTT connection's status, alarms and broadcasts. Listener records what the
 * client posts to its registered listeners, and call waits until a public API call's callback
 * reports true. Alarms are found by the action of their saved intent and replayed with run, so
 * KEEP_ALIVE and RECONNECT act as if the system fired them. The service controller is kept in a
 * field across helpers and destroyed after each test.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import backend.BackEnd;

/** The realtime jobs over MQTT, from the public API and PushService to the stand-in broker and back. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created by run on the first intent and reused after that, so later intents reach the same
     * instance until a test destroys it and clears the field.
     */
    private ServiceController<PushService> service;

    /** An app's listener: gets the messages the library posts (push, event and delivery). */
    public static class Listener {
        /**
         * Synchronized so the polling test thread and the threads that post messages can share the
         * lists.
         */
        final List<ChabokMessage> got = Collections.synchronizedList(new ArrayList<ChabokMessage>());
        final List<ConnectionStatus> statuses = Collections.synchronizedList(new ArrayList<ConnectionStatus>());

        /**
         * The two overloads split message posts from connection status changes by parameter type.
         */
        public void onEvent(ChabokMessage message) {
            got.add(message);
        }

        public void onEvent(ConnectionStatus status) {
            statuses.add(status);
        }

        <T extends ChabokMessage> List<T> all(Class<T> type) {
            // Copies the list first so filtering never iterates while new messages are being
            // added.
            return new ArrayList<>(got).stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
        }

        List<String> bodies() {
            return all(PushMessage.class).stream().map(PushMessage::getBody).collect(Collectors.toList());
        }

        List<EventMessage> events(String name) {
            return all(EventMessage.class).stream().filter(e -> e.getName().equals(name)).collect(Collectors.toList());
        }
    }

    /** Records a callback's outcome: the value, or the failure. */
    @SuppressWarnings("rawtypes")
    static class Result implements Callback {
        /**
         * volatile so a value written on the callback's thread is seen by the polling loop.
         */
        volatile Object value;

        public void onSuccess(Object value) {
            this.value = value;
        }

        public void onFailure(Throwable error) {
            this.value = error;
        }
    }

    interface Call {
        void with(Result result) throws Exception;
    }

    /** Makes a call of the public API and waits until its callback reports success. */
    private static void call(Call call) throws Exception {
        Result result = new Result();
        call.with(result);
        TestApp.await(() -> result.value != null);
        // Success must be the Boolean true or the text "true". Any other value, a caught Throwable
        // included, fails with that value as the message.
        assertTrue(String.valueOf(result.value), result.value.equals(true) || result.value.equals("true"));
    }

    @After
    public void stopService() {
        // Destroys the service controller so no running instance carries into the next test.
        if (service != null) service.destroy();
    }

    /** Registers, then lets the host start PushService with the intent the library asked for. */
    private AdpPushClient connect() throws Exception {
        AdpPushClient client = TestApp.register();
        startService();
        awaitStatus(ConnectionStatus.CONNECTED);
        return client;
    }

    private void startService() {
        Intent intent = null;
        // Drains every pending start request and keeps the last one, which must target
        // PushService.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) intent = next;
        assertEquals(PushService.class.getName(), intent.getComponent().getClassName());
        run(intent);
    }

    /** Hands an intent to the running PushService as the system does (creating it first). */
    private void run(Intent intent) {
        // create runs only once; startCommand with flags 0 and start id 1 then delivers each
        // intent.
        if (service == null) service = Robolectric.buildService(PushService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
    }

    private void action(String action) {
        run(new Intent(app, PushService.class).setAction(action));
    }

    private static void awaitStatus(final ConnectionStatus status) throws Exception {
        TestApp.await(() -> PushServiceManager.getConnectionStatus() == status);
    }

    /** The pending alarm intent with this action; it must reach PushService. */
    private Intent alarm(String action) {
        // Searches scheduled alarms by the action saved in their PendingIntent; null means no
        // alarm with that action is pending.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction())) {
                assertEquals(PushService.class.getName(), intent.getComponent().getClassName());
                return intent;
            }
        }
        return null;
    }

    private Listener listen(AdpPushClient client) {
        Listener listener = new Listener();
        client.addListener(listener);
        return listener;
    }

    private static void awaitBody(final Listener listener, final String body) throws Exception {
        TestApp.await(() -> listener.bodies().contains(body));
    }

    private static void publish(AdpPushClient client, String json, String channel) throws Exception {
        call(r -> client.publish(PushMessage.fromJson(json, channel), r));
    }

    /** The library's own MQTT connection logs in with the app's credentials only. */
    @Test
    public void mqttLogsInWithTheAppCredentialsAndAWrongPasswordIsRefused() throws Exception {
        TestApp.register();
        // Restarting the back end with another password makes the service's login fail. A
        // RECONNECT alarm gets scheduled and the status stays DISCONNECTED.
        BackEnd.start("demo", "demo-api-key", TestApp.USER, "wrong-password");
        startService();
        TestApp.await(() -> alarm("RECONNECT") != null);
        assertEquals(ConnectionStatus.DISCONNECTED, PushServiceManager.getConnectionStatus());

        BackEnd.start("demo", "demo-api-key", TestApp.USER, TestApp.PASSWORD);
        // With the right password back, replaying the RECONNECT intent connects.
        run(alarm("RECONNECT"));
        awaitStatus(ConnectionStatus.CONNECTED);
    }

    @Test
    public void pushServiceKeepsTheConnection() throws Exception {
        AdpPushClient client = connect();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, PushService.class);
        // Listing PushService as a running service lets getStatus and isConnected see it; the
        // status reaches the Result without waiting.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        Result status = new Result();
        client.getStatus(status);
        assertEquals(ConnectionStatus.CONNECTED, status.value);
        assertTrue(client.isConnected());

        // The keep-alive alarm pings through PushService and is scheduled again.
        Intent keepAlive = alarm("KEEP_ALIVE");
        // getNextScheduledAlarm removes the keep-alive alarm from the shadow, so the wait below
        // passes only once the ping schedules it again.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        run(keepAlive);
        TestApp.await(() -> alarm("KEEP_ALIVE") != null);

        // A lost connection schedules a reconnect, the screen going off cancels it and on reconnects.
        BackEnd.stop();
        TestApp.await(() -> alarm("RECONNECT") != null);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestApp.await(() -> alarm("RECONNECT") == null);
        BackEnd.start("demo", "demo-api-key", TestApp.USER, TestApp.PASSWORD);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        awaitStatus(ConnectionStatus.CONNECTED);

        // DISCONNECT, RESTART and a connectivity broadcast move the status back and forth; the
        // connectivity change alone brings it back to CONNECTED.
        action("DISCONNECT");
        awaitStatus(ConnectionStatus.DISCONNECTED);
        action("RESTART");
        awaitStatus(ConnectionStatus.CONNECTED);
        action("DISCONNECT");
        awaitStatus(ConnectionStatus.DISCONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitStatus(ConnectionStatus.CONNECTED);

        // A restart while a connect is in progress leaves that one connect to go on alone.
        action("DISCONNECT");
        awaitStatus(ConnectionStatus.DISCONNECTED);
        Listener listener = listen(client);
        // A ConnectTask built by hand runs on the thread pool while RESTART arrives, and get waits
        // up to 20 seconds for it. The listener must see exactly one CONNECTING followed by
        // CONNECTED.
        PushServiceManager.ConnectTask connecting = PushServiceManager.getInstance(app).new ConnectTask();
        action("RESTART");
        connecting.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get(20, TimeUnit.SECONDS);
        assertEquals(Arrays.asList(ConnectionStatus.CONNECTING, ConnectionStatus.CONNECTED), listener.statuses);
        assertEquals(null, alarm("RECONNECT"));

        // Shutdown disconnects, cancels the alarms and stops following the network and the screen.
        action("BackgroundTimeExceeded");
        awaitStatus(ConnectionStatus.DISCONNECTED);
        assertEquals(null, alarm("KEEP_ALIVE"));
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(receiver.broadcastReceiver instanceof NetworkConnectionIntentReceiver
                    || receiver.broadcastReceiver instanceof ScreenStateReceiver);
        }
    }

    @Test
    public void bootStartsTheStickyService() throws Exception {
        TestApp.start().setSticky(true);
        int sdk = Build.VERSION.SDK_INT;
        // From Android O on the library starts its service only from the foreground.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            // peekNextStartedService looks without consuming, so the START check below still finds
            // the intent.
            TestApp.await(() -> shadowOf(app).peekNextStartedService() != null);
        } finally {
            // SDK_INT is restored in finally so other tests keep the real level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals("START", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void channelsAreSubscribedAndUnsubscribed() throws Exception {
        AdpPushClient client = connect();
        Listener listener = listen(client);
        call(r -> client.subscribe("news", r));
        call(r -> client.subscribe("private/inbox", r));
        assertTrue(Arrays.asList(client.getSubscriptions()).containsAll(Arrays.asList("news", "private/inbox")));
        call(r -> client.unsubscribe("news", r));
        assertFalse(Arrays.asList(client.getSubscriptions()).contains("news"));
        // Publishing to a channel no one subscribes to still reports success; the listener check
        // further down shows it was not delivered.
        call(r -> client.publish("news", "not subscribed", r));
        // The installation's own topic is subscribed by the connection itself.
        call(r -> client.publish(client.getUserId(), client.getInstallationId(), "direct", r));
        awaitBody(listener, "direct");
        assertFalse(listener.bodies().contains("not subscribed"));

        // A subscription asked for while disconnected is made once the connection is back.
        action("DISCONNECT");
        awaitStatus(ConnectionStatus.DISCONNECTED);
        // The subscribe and the START intent both go out inside one call, so the callback is
        // awaited only after the service has been asked to connect.
        call(r -> {
            client.subscribe("later", r);
            action("START");
        });
        call(r -> client.publish("later", "after reconnect", r));
        awaitBody(listener, "after reconnect");

        // The settings for a channel end up on the installation under notificationSettings, keyed
        // by channel, with the sound and the alert flag.
        client.updateNotificationSettings("inbox", "ding.mp3", false);
        TestApp.await(() -> BackEnd.installation(client.getInstallationId()).has("notificationSettings"));
        JSONObject setting = BackEnd.installation(client.getInstallationId()).getJSONObject("notificationSettings").getJSONObject("inbox");
        assertEquals("ding.mp3", setting.getString("sound"));
        assertFalse(setting.getBoolean("alert"));
    }

    @Test
    public void messagesReachTheSubscribedClient() throws Exception {
        AdpPushClient client = TestApp.register();
        // Enabled before the service starts; later a DeliveryMessage arrives whose subject is the
        // note's id.
        client.enableDeliveryTopic();
        startService();
        awaitStatus(ConnectionStatus.CONNECTED);
        Listener listener = listen(client);
        call(r -> client.subscribe("news", r));
        call(r -> client.subscribe("private/inbox", r));

        call(r -> client.publish("news", "hello", r));
        call(r -> client.publish(client.getUserId(), "inbox", "hi me", r));
        publish(client, new JSONObject().put("id", "note-1").put("user", client.getUserId()).put("body", "shown")
                .put("alertText", "Look").put("notify", true).toString(), "inbox");
        awaitBody(listener, "hello");
        awaitBody(listener, "hi me");
        awaitBody(listener, "shown");
        // The received-message broadcast carries the body, and for the news channel the topic is
        // public/news.
        Intent broadcast = shadowOf(app).getBroadcastIntents().stream().filter(i -> AdpPushClient.PUSH_MSG_RECEIVED_INTENT.equals(i.getAction())
                && i.getStringExtra("com.lorredex.push.client.MSGRECVD_MSGBODY").contains("hello")).findFirst().get();
        assertEquals("public/news", broadcast.getStringExtra("com.lorredex.push.client.MSGRECVD_TOPIC"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Of the three messages, only the note with notify true produces a notification.
        TestApp.await(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        TestApp.await(() -> listener.all(DeliveryMessage.class).stream().anyMatch(d -> d.getSubject().equals("note-1")));

        // Published while offline: kept and sent once connected again.
        action("DISCONNECT");
        awaitStatus(ConnectionStatus.DISCONNECTED);
        // No waiting on the callback here: the message is held while offline, and the START intent
        // then gets it delivered.
        client.publish("news", "while offline", new Result());
        action("START");
        awaitBody(listener, "while offline");
    }

    @Test
    public void receivedMessagesAreFilteredAndCommandsAct() throws Exception {
        AdpPushClient client = connect();
        Listener listener = listen(client);
        call(r -> client.subscribe("news", r));
        call(r -> client.subscribe("private/default", r));
        // The common opening of each message's JSON, with user * and an unclosed id string.
        String news = "{\"user\": \"*\", \"id\": \"";
        publish(client, news + "twice\", \"body\": \"twice\"}", "news");
        publish(client, news + "twice\", \"body\": \"twice\"}", "news");
        publish(client, news + "old\", \"body\": \"expired\", \"expireAt\": 1}", "news");
        publish(client, news + "fresh\", \"body\": \"fresh\", \"expireAt\": " + (System.currentTimeMillis() + 60000) + "}", "news");
        publish(client, news + "cmd\", \"body\": \"command\", \"data\": {\"chabokCmd\": \"echo "
                + client.getUserId() + " pong\"}}", "news");
        publish(client, news + "last\", \"body\": \"last\"}", "news");
        awaitBody(listener, "last");
        awaitBody(listener, "pong");
        // Worked through: the second twice repeats an id and is dropped, and expired carries an
        // expireAt of 1 ms, long past. command is not among the bodies, but its echo command
        // addressed to this user brings a pong message. Without pong, what remains is twice,
        // fresh, last in publish order.
        List<String> bodies = listener.bodies();
        bodies.remove("pong");
        assertEquals(Arrays.asList("twice", "fresh", "last"), bodies);
        // The seen ids are kept in a ring that holds the newest, oldest first.
        CircularBuffer<String> seen = new CircularBuffer<String>(2);
        seen.addAll(Arrays.asList("a", "b", "c"));
        assertEquals(Arrays.asList("b", "c"), new ArrayList<String>(seen));

        // The process starts again without the app's UI (the system restarts the sticky service):
        // in-app messages are kept until the service starts again.
        service.destroy();
        service = null;
        AdpPushClient restarted = TestApp.start();
        run(new Intent(app, PushService.class));
        awaitStatus(ConnectionStatus.CONNECTED);
        listener = listen(restarted);
        call(r -> restarted.subscribe("news", true, r));
        publish(restarted, news + "in-app\", \"body\": \"in app\", \"inApp\": true}", "news");
        publish(restarted, news + "after\", \"body\": \"after\"}", "news");
        awaitBody(listener, "after");
        assertFalse(listener.bodies().contains("in app"));
        // Destroying the service and starting it again is what releases the held message;
        // KEEP_ALIVE is then scheduled once more.
        service.destroy();
        service = null;
        run(new Intent(app, PushService.class));
        awaitBody(listener, "in app");
        TestApp.await(() -> alarm("KEEP_ALIVE") != null);
    }

    @Test
    public void eventsAreDeliveredToSubscribers() throws Exception {
        AdpPushClient client = connect();
        Listener listener = listen(client);
        // The user-info variant is retained: a later subscriber gets it.
        client.publishEvent("profile", new JSONObject().put("age", 30), false, true);
        call(r -> client.subscribeEvent("score", r));
        call(r -> client.subscribeEvent("profile", r));

        client.publishEvent("score", new JSONObject().put("points", 3));
        Bundle bundle = new Bundle();
        bundle.putInt("points", 4);
        client.publishEvent("score", bundle);
        TestApp.await(() -> listener.events("score").size() == 2 && listener.events("profile").size() == 1);
        // Event messages carry the publishing installation's id. The two score events, 3 and 4,
        // sum to 7 in whichever order they arrive.
        assertEquals(client.getInstallationId(), listener.events("score").get(0).getInstallationId());
        assertEquals(30, listener.events("profile").get(0).getData().getInt("age"));
        assertEquals(7, listener.events("score").get(0).getData().getInt("points")
                + listener.events("score").get(1).getData().getInt("points"));

        call(r -> client.unsubscribeEvent("score", r));
    }

    /**
     * Names of tracked events as the back end recorded them, read from each event's
     * data.eventName.
     */
    private static List<String> trackedNames() {
        return BackEnd.events().stream().map(e -> e.optJSONObject("data").optString("eventName")).collect(Collectors.toList());
    }

    @Test
    public void trackingPublishesOrFallsBackToRest() throws Exception {
        AdpPushClient client = connect();
        client.track("view", new JSONObject().put("page", 1));
        client.trackPurchase("buy", new ChabokEvent(12.5, "EUR"));
        // The purchase and revenue calls each record an event; the revenue one arrives named
        // Purchase.
        client.trackRevenue(3);
        TestApp.await(() -> trackedNames().containsAll(Arrays.asList("view", "buy", "Purchase")));

        action("DISCONNECT");
        awaitStatus(ConnectionStatus.DISCONNECTED);
        // With the MQTT connection down, tracking still reaches the back end over REST.
        client.track("offline");
        TestApp.await(() -> trackedNames().contains("offline"));

        // A burst over REST: each event reaches the back end once.
        List<String> burst = new ArrayList<String>();
        // 25 events in one burst. Sorting both lists before comparing makes the check independent
        // of order, and a name delivered twice would still make arrived longer and fail it.
        for (int i = 0; i < 25; i++) {
            client.track("burst_" + i, new JSONObject().put("n", i));
            burst.add("burst_" + i);
        }
        TestApp.await(() -> trackedNames().containsAll(burst));
        List<String> arrived = trackedNames().stream().filter(burst::contains).sorted().collect(Collectors.toList());
        assertEquals(burst.stream().sorted().collect(Collectors.toList()), arrived);
    }
}
