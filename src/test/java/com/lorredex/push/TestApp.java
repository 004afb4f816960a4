package com.lorredex.push;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.lorredex.push.example.ExampleActivity;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import backend.BackEnd;
import de.greenrobot.event.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the app in tests: config strings from example/res, Firebase, the stand-in back end. */
final class TestApp {
    /**
     * These must match what BackEnd.start receives; the broker rejects other MQTT credentials.
     */
    static final String USER = "demo-user", PASSWORD = "demo-password";

    /** Sets up the library as a freshly started app process would. */
    static AdpPushClient start() throws Exception {
        prepare();
        AdpPushClient.configureEnvironment(null);
        return AdpPushClient.get();
    }

    /** A fresh process up to the app's setApplicationContext call (Firebase set up), before any init. */
    static Application prepare() throws Exception {
        // The servers stay up between tests; only the credentials and the kept state are renewed.
        BackEnd.start("demo", "demo-api-key", USER, PASSWORD);
        // Nulls static singletons by reflection so each test behaves like a new process; renaming
        // one of these fields makes reset throw NoSuchFieldException.
        for (String name : new String[]{"pushClientInstance", "lifecycleCallbacks"}) reset(AdpPushClient.class, name);
        reset(InstallationCallback.class, "sharedPrefs");
        reset(PushServiceManager.class, "instance");
        reset(ForegroundManager.class, "instance");
        reset(EventDataSender.class, "instance");
        // Disconnects before the field is nulled; otherwise the old connection would stay open
        // with nothing referring to it.
        if (PushServiceManager.connection != null) PushServiceManager.connection.disconnect();
        reset(PushServiceManager.class, "connection");
        // A fresh EventBus with cleared caches stops listeners from earlier tests from receiving
        // events.
        reset(EventBus.class, "defaultInstance");
        EventBus.clearCaches();
        Application app = RuntimeEnvironment.getApplication();
        // Must come first: initializeApp throws IllegalStateException when a default FirebaseApp
        // already exists.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("1:1:android:1")
                .setApiKey("test-key").setProjectId("test").build());
        AdpPushClient.setApplicationContext(app);
        return app;
    }

    /** Starts, brings an activity to the foreground and waits for the registration. */
    static AdpPushClient register() throws Exception {
        final AdpPushClient client = start();
        Robolectric.buildActivity(ExampleActivity.class).setup();
        await(() -> client.isRegistered());
        return client;
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // A 20-second deadline (20_000_000_000 ns).
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.call()) {
            assertTrue("timed out", System.nanoTime() < end);
            // Runs main-looper work posted in the last 50 ms; the sleep gives background threads
            // time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Makes the call with a callback and returns what reached it: the value ("done" for null) or the Throwable. */
    static Object outcome(Consumer<Callback> call) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        call.accept(new Callback() {
            @Override
            public void onSuccess(Object value) {
                // A null result would look like "no answer yet" to await, so a null success value
                // is stored as "done".
                result.set(value == null ? "done" : value);
            }

            @Override
            public void onFailure(Throwable exception) {
                result.set(exception);
            }
        });
        await(() -> result.get() != null);
        return result.get();
    }

    private static void reset(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Works only for static fields; the null target would fail for an instance field.
        field.set(null, null);
    }
}
