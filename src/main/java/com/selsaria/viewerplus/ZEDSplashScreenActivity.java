/*
 * Splash screen that starts Crashlytics crash reporting through Fabric only when the app is not
 * debuggable, using the same FLAG_DEBUGGABLE test as XRLog.init, before the base splash setup
 * runs.
 */
package com.selsaria.viewerplus;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.selsaria.viewerplus.core.VPSplashScreenActivity;

import io.fabric.sdk.android.Fabric;

public class ZEDSplashScreenActivity extends VPSplashScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            Fabric.with(this, new Crashlytics());
        }
        super.onCreate(savedInstanceState);
    }
}
