// Stand-in for Crashlytics (the crash-reporting SDK is not served): a kit whose log goes to
// android.util.Log. CrcLogger calls log(int, String, String) once setLogger("Crashlytics") is set.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public static void log(int priority, String tag, String message) {
        // Only logs to logcat; the real Crashlytics also keeps the line for crash reports.
        Log.println(priority, tag, message);
    }
}
