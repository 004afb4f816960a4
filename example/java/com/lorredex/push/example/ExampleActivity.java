package com.lorredex.push.example;

import android.app.Activity;
import android.os.Bundle;

import com.lorredex.push.AdpPushClient;
import com.lorredex.push.PushMessage;

/** The app's one screen: it listens for messages; the library registers when it comes to the foreground. */
public class ExampleActivity extends Activity {
    public PushMessage lastMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity for messages; onEvent below keeps the latest one, which the
        // host's publish step reads back.
        AdpPushClient.get().addListener(this);
    }

    public void onEvent(PushMessage message) {
        // Stays null until the first message arrives, so the publish step can poll it for null.
        lastMessage = message;
    }
}
