package com.selsaria.viewerplus.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.selsaria.viewerplus.R;

/**
 * Activity shown full screen on phones and as a floating dialog on large screens (tablets), over
 * the screen that opened it.
 */
public class VPDialogActivityWhenLarge extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On tablets the window becomes a dialog; it must be set before the window is built. Phones
        // keep the theme of the manifest.
        if (getResources().getBoolean(R.bool.isTablet))
            setTheme(R.style.VPDialogWhenLargeTheme);
        super.onCreate(savedInstanceState);
    }
}
