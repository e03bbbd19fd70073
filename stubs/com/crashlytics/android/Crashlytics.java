// Stand-in for Crashlytics (the crash-reporting SDK is not served): a kit whose log goes to
// android.util.Log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String LOG_TAG = "Crashlytics";

    public static void log(String message) {
        Log.d(LOG_TAG, message);
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }
}
