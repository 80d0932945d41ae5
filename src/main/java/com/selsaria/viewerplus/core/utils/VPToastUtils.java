/*
 * Shows toasts from any thread: every overload ends in the private method, which posts the toast
 * to the main looper.
 */
package com.selsaria.viewerplus.core.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.selsaria.viewerplus.core.VPApplication;

/**
 * Toasts with the application context, shown on the main thread so services may call them too.
 */
public class VPToastUtils {

    public static void showToast(int resId) {
        showToastWithDuration(VPApplication.getInstance().getString(resId), Toast.LENGTH_SHORT);
    }

    public static void showToast(String message) {
        showToastWithDuration(message, Toast.LENGTH_SHORT);
    }

    public static void showToastWithDuration(int resId, int duration) {
        showToastWithDuration(VPApplication.getInstance().getString(resId), duration);
    }

    /**
     * The resource text is read on the caller's thread; only the Toast itself is built and shown
     * on the main thread, after whatever that thread is already running.
     */
    private static void showToastWithDuration(final String message, final int duration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(VPApplication.getInstance(), message, duration).show();
            }
        });
    }
}
