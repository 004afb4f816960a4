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

import backend.BackEnd;
import de.greenrobot.event.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the app in tests: config strings from example/res, Firebase, the stand-in back end. */
final class TestApp {
    static final String USER = "demo-user", PASSWORD = "demo-password";

    /** Sets up the library as a freshly started app process would. */
    static AdpPushClient start() throws Exception {
        BackEnd.start("demo", "demo-api-key", USER, PASSWORD);
        reset(AdpPushClient.class, "pushClientInstance");
        reset(InstallationCallback.class, "sharedPrefs");
        reset(PushServiceManager.class, "instance");
        reset(ForegroundManager.class, "instance");
        EventBus.clearCaches();
        Application app = RuntimeEnvironment.getApplication();
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("1:1:android:1")
                .setApiKey("test-key").setProjectId("test").build());
        AdpPushClient.setApplicationContext(app);
        AdpPushClient.configureEnvironment(null);
        return AdpPushClient.get();
    }

    /** Starts, brings an activity to the foreground and waits for the registration. */
    static AdpPushClient register() throws Exception {
        final AdpPushClient client = start();
        Robolectric.buildActivity(ExampleActivity.class).setup();
        await(() -> client.isRegistered());
        return client;
    }

    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.call()) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static void reset(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
