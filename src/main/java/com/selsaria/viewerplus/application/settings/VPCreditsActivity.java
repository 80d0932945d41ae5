/*
 * Shows the credits layout with an up arrow and the credits title in the action bar, then fills
 * the version line from the app's version name. Up closes the screen.
 */
package com.selsaria.viewerplus.application.settings;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.utils.VPUtilities;

/**
 * Credits screen: the app name and version, then the credits text.
 */
public class VPCreditsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.pref_credits);
        }

        // The string resource is a format, and the version name from VPUtilities is its one
        // argument.
        TextView version = (TextView) findViewById(R.id.credits_version);
        version.setText(getResources().getString(R.string.pref_app_version, VPUtilities.getAppVersionName()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up (android.R.id.home) closes the screen and consumes the event. Any other item goes to
        // the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
