/*
 * Drives one session end to end under Robolectric. Each step calls a public client method, then
 * polls a check until it returns a non-null string, and fails the test if it never does. The steps
 * depend on one another in order: login expects registration to have produced an installation id,
 * subscribe and publish run after PushService has been started and connected, and addTag and the
 * tag check use the user "alice" logged in earlier. Asynchronous results arrive through PRINT,
 * which keeps the last success value in a shared static field that the login check reads.
 */
package com.lorredex.push.example;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.lorredex.push.AdpPushClient;
import com.lorredex.push.Callback;
import com.lorredex.push.ChabokFirebaseMessaging;
import com.lorredex.push.PushService;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

import backend.BackEnd;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The host's part for the example: runs ExampleApplication and ExampleActivity under Robolectric
 * against the stand-in back end, then drives a short session through the library's public API.
 * Run with: mvn -o test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleHost {

    @BeforeClass
    public static void startBackEnd() throws Exception {
        // Runs once, before the session, so the back end is already up when activity setup starts
        // the client's registration.
        BackEnd.start("demo", "demo-api-key", "demo-user", "demo-password");
    }

    @Test
    public void session() throws Exception {
        // setup() runs create, start and resume. The activity adds itself as a listener in
        // onCreate, and the resume brings the app to the foreground, which starts registration.
        final ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        final AdpPushClient client = AdpPushClient.get();
        // The check returns null until an installation id exists, so step keeps running the looper
        // until registration has finished.
        step("registration, installation id", () -> client.getInstallationId());

        client.login("alice", PRINT);
        // PRINT's onSuccess sets lastValue, so this waits for the login callback before reading
        // the installation's user id from the back end.
        step("login, user on the back end", () -> "alice".equals(lastValue) ? userOf(client) : null);

        Intent service = null;
        // Drains every start-service intent that Robolectric recorded and keeps the last one. If
        // no service was started, service stays null.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) service = next;
        // Robolectric does not run started services by itself, so the service is built here and
        // given onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(PushService.class, service).create().startCommand(0, 1);
        step("PushService started, connection", () -> client.isConnected() ? "connected" : null);

        client.subscribe("news", PRINT);
        // Passes only when at least two subscriptions are listed; the check prints them joined
        // with commas.
        step("subscribe, subscriptions", () -> client.getSubscriptions().length > 1 ? String.join(",", client.getSubscriptions()) : null);

        client.publish("news", "hello from the example", PRINT);
        // Passes once the activity's onEvent has stored a message, which means the publish has
        // come back to the listener.
        step("publish, received message body", () -> activity.lastMessage == null ? null : activity.lastMessage.getBody());

        client.track("opened_example");
        step("track, events on the back end", () -> BackEnd.events().isEmpty() ? null : BackEnd.events().toString());

        client.addTag("example", PRINT);
        step("addTag, tags on the back end", () -> BackEnd.tags("alice").isEmpty() ? null : BackEnd.tags("alice").toString());

        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("plan", "free");
        client.setUserAttributes(attributes);
        step("setUserAttributes, user attributes", () -> client.getUserAttributes().containsKey("plan") ? client.getUserAttributes().toString() : null);

        Bundle data = new Bundle();
        data.putString("messageId", "example-fcm-1");
        data.putString("title", "Example title");
        data.putString("body", "Example body");
        // Calls onMessageReceived directly, with a RemoteMessage built from the bundle, in the way
        // FCM delivery would.
        Robolectric.setupService(ChabokFirebaseMessaging.class).onMessageReceived(new RemoteMessage(data));
        final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // "android.title" is the extras key under which a notification keeps its content title.
        step("FCM message, notification title", () -> shadowOf(manager).getAllNotifications().isEmpty() ? null
                : String.valueOf(shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence("android.title")));
    }

    /**
     * PRINT writes this field and the login check reads it; a later successful call overwrites the
     * earlier value.
     */
    private static volatile Object lastValue;

    /** Prints what a call reports back and keeps the value. */
    private static final Callback PRINT = new Callback() {
        @Override
        public void onSuccess(Object value) {
            lastValue = value;
            System.out.println("EXAMPLE   call succeeded: " + value);
        }

        @Override
        public void onFailure(Throwable error) {
            System.out.println("EXAMPLE   call failed: " + error);
        }
    };

    private static String userOf(AdpPushClient client) {
        // optString returns null when the installation has no "userId", which keeps the login step
        // waiting.
        return BackEnd.installation(client.getInstallationId()).optString("userId", null);
    }

    /** Lets the main looper run until the step gives a value, prints it, fails after 20 s. */
    private static void step(String name, Callable<String> result) throws Exception {
        // The deadline comes from System.nanoTime, so changes to the wall clock do not affect it.
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        // Checks once before idling, so a result that is already available passes at once.
        String value = result.call();
        while (value == null && System.nanoTime() < end) {
            // Advances the main looper's clock by 50 ms and runs the tasks that become due,
            // including callbacks posted from background threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Real time also has to pass, so that background work such as the HTTP executor can
            // finish.
            Thread.sleep(50);
            value = result.call();
        }
        System.out.println("EXAMPLE " + name + ": " + (value == null ? "FAILED" : value));
        // The step name becomes the assertion message, so the failing step is named.
        assertNotNull(name, value);
    }
}
