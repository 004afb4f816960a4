package com.lorredex.push.example;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.lorredex.push.AdpPushClient;

/**
 * An app using the library: it hands over its context, sets up Firebase and configures the
 * development environment from its config strings (res/values/config.xml).
 */
public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The library gets the context before any other setup call in this method.
        AdpPushClient.setApplicationContext(this);
        // With explicit options, Firebase is set up from these values rather than from resources.
        FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1")
                .setApiKey("example-key")
                .setProjectId("example")
                .build());
        // Called only after FirebaseApp has been initialized above.
        AdpPushClient.configureEnvironment(null);
    }
}
