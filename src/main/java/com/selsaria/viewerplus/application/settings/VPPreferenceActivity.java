package com.selsaria.viewerplus.application.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;

/**
 * Settings screen: hosts the settings fragment named by the class loader (VPPreferenceFragment
 * unless the manifest names another). The fragment sets the result and finishes on logout.
 */
public class VPPreferenceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.settings_label);
        }

        // The retained fragment is restored by the framework after a configuration change.
        if (savedInstanceState == null) {
            try {
                Fragment fragment = (Fragment) VPApplication.getInstance().getVPClassLoader().getSettingsFragmentClass().newInstance();
                getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
            } catch (InstantiationException | IllegalAccessException e) {
                XRLog.e("cannot create the settings fragment: " + e);
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
