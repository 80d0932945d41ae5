/*
 * Hosts the sign-in fragment whose class comes from the VPClassLoader, adding it only on first
 * creation. If that class cannot be instantiated, the error is logged and the screen closes. Up
 * closes the screen.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;

/**
 * Sign-up screen: hosts the sign-in fragment named by the class loader (VPSignInFragment unless
 * the manifest names another), which finishes this screen after a successful sign-up.
 */
public class VPSignInActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.pref_registration);
        }

        // On recreation savedInstanceState is non-null and the fragment manager restores the
        // fragment already added, so no new one is created.
        if (savedInstanceState == null) {
            try {
                // newInstance needs an accessible no-argument constructor. Otherwise
                // InstantiationException or IllegalAccessException is caught below.
                Fragment fragment = (Fragment) VPApplication.getInstance().getVPClassLoader().getSignInFragmentClass().newInstance();
                getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
            } catch (InstantiationException | IllegalAccessException e) {
                XRLog.e("cannot create the sign in fragment: " + e);
                // Without a fragment the screen would be empty, so it closes.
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
