/*
 * Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), served only by its maker's own
 * repository: the crash-reporting kit handed to Fabric.with. Once started it records uncaught
 * exceptions to the app's log (there is no crash-report server here) and passes them on.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    @Override
    protected void onStart() {
        final Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.e(TAG, "Crash in thread " + thread.getName(), ex);
                if (next != null) {
                    next.uncaughtException(thread, ex);
                }
            }
        });
    }
}
