/*
 * Stand-in for the GCM client library (com.google.android.gcm.GCMRegistrar), which no registry
 * serves, together with the device's GCM service it talks to, which this host lacks. register()
 * makes a registration id as the device service would and hands it back to the app the way the
 * service does: an ordered REGISTRATION broadcast to the app's GCM receiver, which passes it to the
 * app's GCMBaseIntentService (onRegistered). Registration state is kept in the library's preferences.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;
import java.util.UUID;

public final class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
        }
    }

    public static void checkManifest(Context context) {
        String packageName = context.getPackageName();
        String permissionName = packageName + ".permission.C2D_MESSAGE";
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPermissionInfo(permissionName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permissionName);
        }
        checkReceiver(context, packageName, GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        checkReceiver(context, packageName, GCMConstants.INTENT_FROM_GCM_MESSAGE);
    }

    private static void checkReceiver(Context context, String packageName, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(packageName);
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        if (receivers == null || receivers.isEmpty()) {
            throw new IllegalStateException("No receiver allowed to receive " + action);
        }
    }

    public static void register(Context context, String... senderIds) {
        // the device service answers with a new registration id
        String regId = UUID.randomUUID().toString();
        Intent callback = new Intent(GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        callback.setPackage(context.getPackageName());
        callback.addCategory(context.getPackageName());
        callback.putExtra(GCMConstants.EXTRA_REGISTRATION_ID, regId);
        context.sendOrderedBroadcast(callback, context.getPackageName() + ".permission.C2D_MESSAGE");
    }

    public static void unregister(Context context) {
        Intent callback = new Intent(GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        callback.setPackage(context.getPackageName());
        callback.addCategory(context.getPackageName());
        callback.putExtra(GCMConstants.EXTRA_UNREGISTERED, context.getPackageName());
        context.sendOrderedBroadcast(callback, context.getPackageName() + ".permission.C2D_MESSAGE");
    }

    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
