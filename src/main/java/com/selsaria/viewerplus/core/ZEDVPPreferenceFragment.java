/*
 * Settings page that adds a logout entry to the inherited preferences: when the user is logged in,
 * selecting it logs out and closes the host activity with RESULT_OK. The inherited user account
 * entry gets a click listener that returns false, so its click falls through to default preference
 * handling.
 */
package com.selsaria.viewerplus.core;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;

import com.selsaria.viewerplus.application.settings.VPPreferenceFragment;

public class ZEDVPPreferenceFragment extends VPPreferenceFragment {

    protected Preference mLogoutPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The prefLogout key must be in the hierarchy once super.onCreate returns, because the
        // listener is set on the lookup result directly.
        this.mLogoutPref = this.findPreference("prefLogout");
        this.mLogoutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                onLogoutPreferenceSelected();
                return true;
            }
        });

        // replace the inherited user account click handling
        this.mUserAccountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // click not handled here
                return false;
            }
        });
    }

    protected void onLogoutPreferenceSelected() {

        // For a logged-out user the click is still consumed, but nothing happens and the page
        // stays open.
        if (this.userManager.isUserLoggedIn()) {

            // logout user
            this.userManager.logout();

            // close this page

            // return logout in resultcode
            this.getActivity().setResult(Activity.RESULT_OK);
            this.getActivity().finish();
        }
    }
}
