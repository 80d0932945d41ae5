package com.selsaria.viewerplus.core.utils;

import android.content.Context;
import android.content.Intent;

public class VPActivityUtils {

    /**
     * True when the activity class is declared for this application, so that starting it resolves.
     */
    public static boolean isActivityAvailable(Context context, Class<?> activityClass) {
        return new Intent(context, activityClass).resolveActivityInfo(context.getPackageManager(), 0) != null;
    }
}
