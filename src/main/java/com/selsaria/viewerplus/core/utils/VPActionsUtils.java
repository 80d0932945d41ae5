/*
 * Opens an application's page in the store that the configuration names. The configured store
 * picks the URI scheme, and the intent is started as a new task so that any context can launch it.
 */
package com.selsaria.viewerplus.core.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;

public class VPActionsUtils {

    /**
     * Opens the page of an application in the store this build sells through, as
     * VPBaseNewsstandActivity.actionStoreLink does, from any context.
     */
    public static void actionStoreLink(Context context, String packageName) {
        XRLog.v("actionStoreLink");
        VPConfiguration.Store store = VPApplication.getInstance().getVPConfiguration().getStore();
        Intent i = new Intent(Intent.ACTION_VIEW);
        switch (store) {
        case AMAZON:
            i.setData(Uri.parse("amzn://apps/android?p=" + packageName));
            break;
        case SAMSUNG:
            i.setData(Uri.parse("samsungapps://ProductDetail/" + packageName));
            break;
        default:
            i.setData(Uri.parse("market://details?id=" + packageName));
            break;
        }
        // The NEW_TASK flag lets a non-activity context, such as the application context, start
        // the store screen.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
