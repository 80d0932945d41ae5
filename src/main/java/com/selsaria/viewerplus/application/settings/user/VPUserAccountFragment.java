/*
 * Shows the signed-in user's account as preferences: a disabled username row, one row per cached
 * active subscription with its end date, and a logout action. The host activity must implement
 * OnLogoutAction; logout first calls the user manager, then the host's callback.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.preferences.VPPreferenceCategory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.ws.ActiveSubscription;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class VPUserAccountFragment extends PreferenceFragment {

    public interface OnLogoutAction {
        public void onLogoutAction();
    }

    private OnLogoutAction mOnLogoutActionListener;

    protected AbstractVPUserManager userManager;
    private List<ActiveSubscription> activeSubscriptionList;

    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mOnLogoutActionListener = (OnLogoutAction) activity;
        } catch (ClassCastException ex) {
            // Rethrows with a message naming the host class, so a host lacking the interface fails
            // at attach time instead of on logout.
            throw new ClassCastException(activity.getClass().getName() + " must implement " + OnLogoutAction.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userManager = VPApplication.getInstance().getUserManager();
        activeSubscriptionList = VPApplication.getInstance().getReceiptManager().getCachedActiveSubs();
        // Retaining the instance keeps this fragment and its fields across configuration changes,
        // so onCreate and the rows are not rebuilt.
        setRetainInstance(true);
        addPreferencesFromResource(R.xml.user_account);

        // logout preference
        Preference prefLogout = findPreference("prefLogout");
        prefLogout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                logoutAction();
                // Returning false leaves the click unconsumed, so default preference handling
                // still runs after the logout.
                return false;
            }
        });

        VPPreferenceCategory activeSubscriptionPrefCategory = (VPPreferenceCategory) findPreference("activeSubscriptionList");

        if (activeSubscriptionList != null && activeSubscriptionList.size() > 0) {
            for (final ActiveSubscription activeSub : activeSubscriptionList) {
                String subscriptionName = userManager.getSubscriptionName(activeSub);
                Preference pref = new Preference(getActivity());
                // The SKU plus "_active" gives each row a distinct key as long as SKUs differ.
                pref.setKey(activeSub.getSku() + "_active");
                pref.setTitle(subscriptionName);

                // get end date and format it
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(activeSub.getEndDate());
                // Gives a two-digit day, the full month name in the default locale, and a
                // four-digit year; day 5 prints as "05". MONTH is zero-based and indexes the month
                // names directly.
                String endDateString = String.format("%02d %s %04d", calendar.get(Calendar.DAY_OF_MONTH), new DateFormatSymbols(Locale.getDefault()).getMonths()[calendar.get(Calendar.MONTH)], calendar.get(Calendar.YEAR));
                pref.setSummary(getResources().getString(R.string.subscription_end_at) + " " + endDateString);

                activeSubscriptionPrefCategory.addPreference(pref);
            }
        } else {
            // With no cached subscriptions the whole category is removed rather than left empty.
            getPreferenceScreen().removePreference(activeSubscriptionPrefCategory);
        }

        // display the username and disable it
        Preference prefUsername = findPreference("prefUsername");
        prefUsername.setTitle(userManager.getUser().getUsername());
        prefUsername.setEnabled(false);
        prefUsername.setSelectable(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        /* ensure the right title is set */
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.account);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /* actions */

    protected void logoutAction() {
        // The user manager logs out before the host is notified, so the host's cleanup runs after
        // logout.
        userManager.logout();
        mOnLogoutActionListener.onLogoutAction();
    }

}
