package com.lorredex.push.example;

import android.app.Activity;

/** The app's one screen; the library registers when it comes to the foreground. */
public class ExampleActivity extends Activity {
}
