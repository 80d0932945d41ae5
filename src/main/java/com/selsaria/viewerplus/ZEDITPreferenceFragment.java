/*
 * Settings screen that fits the user account entries to the login state. It routes the account
 * entry to the account screen, a promo popup or the login screen. onCreate places the account and
 * logout entries and their click handlers. onResume updates the account entry's title and summary
 * and the sign in and logout entries each time the screen returns, before calling the base
 * onResume.
 */
package com.selsaria.viewerplus;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.ZEDVPPreferenceFragment;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.user.ZEDITPopup;
import com.selsaria.viewerplus.user.ZEDITUserManager;

import it.brirelor.viewerplus.zedit.R;

public class ZEDITPreferenceFragment extends ZEDVPPreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The inherited preferences and userManager used below are read only after the base
        // onCreate returns.
        super.onCreate(savedInstanceState);

        // Contenitore per le opzioni relative all'account utente
        if (userManager.isUserLoggedIn()) {
            // Logged in: the logout entry is shown and both entries get click handlers.
            mUserAccountCategory.addPreference(mLogoutPref);

            mUserAccountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    onUserAccountPreferenceSelected();
                    return true;
                }
            });

            mLogoutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    onLogoutPreferenceSelected();
                    return true;
                }
            });
        } else {
            // Logged out: the account entry acts as the login entry and the logout entry is taken
            // out.
            mUserAccountCategory.addPreference(mUserAccountPref);
            mUserAccountCategory.removePreference(mLogoutPref);

            mUserAccountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    onUserAccountPreferenceSelected();
                    return true;
                }
            });
        }
    }

    @Override
    protected void onUserAccountPreferenceSelected() {
        // The cast depends on ZEDITApplication supplying a ZEDITUserManager.
        ZEDITUserManager mUserManager = (ZEDITUserManager)VPApplication.getInstance().getUserManager();
        // For a user who is already logged in, this entry opens the account screen.
        if (mUserManager.isUserLoggedIn()) {
            super.onUserAccountPreferenceSelected();
        } else {
            // A logged-out user who is online first gets the promo popup if one is returned,
            // otherwise the login screen; without a connection the login screen opens at once.
            if(VPUtilities.isConnectionAvailable()) {
                mUserManager.fetchPopupData(getActivity(), new ZEDITUserManager.OnPopupReady() {
                    @Override
                    public void onPopupReady(ZEDITPopup popupData) {
                        if(popupData!=null) {
                            // Uses the POPUP_PROMO key that VPPromoActivity reads.
                            Intent intent = new Intent(mActivity, VPPromoActivity.class);
                            intent.putExtra("POPUP_PROMO", popupData);
                            mActivity.startActivity(intent);
                        } else {
                            Intent intent = new Intent(mActivity, VPApplication.getInstance().getVPClassLoader().getLoginActivityClass());
                            mActivity.startActivity(intent);
                        }
                    }
                });
            } else {
                Intent intent = new Intent(mActivity, VPApplication.getInstance().getVPClassLoader().getLoginActivityClass());
                mActivity.startActivity(intent);
            }
        }
    }

    @Override
    public void onResume() {

        if (mUserAccountPref != null) {

            if (userManager.isUserLoggedIn()) {
                mUserAccountPref.setTitle(getString(R.string.account));
                mUserAccountPref.setSummary(userManager.getUser().getUsername());
                // Looked up by the key categoryUserAccount, which must match the key of the
                // account category.
                PreferenceCategory userAccountCategory = (PreferenceCategory) findPreference("categoryUserAccount");

                // Rimozione del sign in
                if (mSignInPref != null) {

                    userAccountCategory.removePreference(mSignInPref);
                }

                // Inserisco il logout
                if (mLogoutPref != null) {

                    userAccountCategory.addPreference(mLogoutPref);
                }

            } else {

                mUserAccountPref.setTitle(getString(R.string.login));
                // A null summary clears the username shown while logged in.
                mUserAccountPref.setSummary(null);

                // Aggiungo il sign in
                if (mSignInPref != null) {

                    PreferenceCategory userAccountCategory = (PreferenceCategory) findPreference("categoryUserAccount");
                    userAccountCategory.addPreference(mSignInPref);
                }
            }
        }

        // The base onResume runs only after the entries are updated.
        super.onResume();
    }

}
