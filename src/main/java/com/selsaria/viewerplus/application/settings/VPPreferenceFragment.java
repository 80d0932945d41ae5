/*
 * Builds the settings screen from the settings XML resource and connects each entry to an
 * overridable onXxxSelected handler. onCreate looks up every entry by key, null-checks it, and
 * attaches a click listener; some listeners also send a tracking event before delegating.
 * Purchase-related entries are removed from the user account category when purchasing is disabled.
 * onResume swaps the sign-in and logout entries to match the login state. The login and account
 * screens report back through onActivityResult, which refreshes the list. Tapping the app version
 * entry repeatedly within a short window opens the test catalog dialog, counted by the inner
 * EasterEggTimer.
 */
package com.selsaria.viewerplus.application.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.BaseAdapter;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.preferences.VPPreference;
import com.selsaria.viewerplus.application.settings.user.VPSelectMagazineSubscriptionActivity;
import com.selsaria.viewerplus.application.settings.user.VPSignInActivity;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPLogUtils;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.CatalogNew;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.purchase.callback.OnRestoreTransactionComplete;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.dialog.VPUserMessageDialog;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;

import java.io.File;

@SuppressWarnings({"WeakerAccess", "unused"})
public class VPPreferenceFragment extends PreferenceFragment {

    // Request codes passed to startActivityForResult by onUserAccountPreferenceSelected and
    // matched again in onActivityResult.
    protected static final int REQUEST_CODE_LOGIN_SUCCESS = 101;
    protected static final int REQUEST_CODE_LOGOUT_SUCCESS = 102;

    // Both values are read from the application singleton when the fragment instance is
    // constructed, so VPApplication must already be set up at that point.
    protected final VPConfiguration vpConf = VPApplication.getInstance().getVPConfiguration();
    protected VPTrackerInterface2 mTracker = VPApplication.getInstance().getVPTracker2();
    // Assigned in onCreate; it is null before that, so the handlers and onResume depend on
    // onCreate having run.
    protected AbstractVPUserManager userManager;

    // Set in onAttach; onCreate uses it to reach the action bar, which relies on the framework
    // calling onAttach before onCreate.
    protected Activity mActivity;

    protected PreferenceCategory mUserAccountCategory;
    protected Preference mUserAccountPref;
    protected Preference mSignInPref;
    protected Preference mTestCatalogPref;

    private Preference mRestorePurchasesPref;
    private Preference mSubscriptionsPref;
    private Preference mLogoutPref;

    private Preference mMailToPref;
    private Preference mFaqPref;
    private Preference mRateAppPref;
    private Preference mTermsPref;
    private Preference mPrivacyPref;
    private VPPreference mAppVersionPref;
    private Preference mCreditsPref;

    // Non-null only while a version-tap sequence is counting; cleared when the countdown finishes
    // or the tap limit is reached.
    private EasterEggTimer mTimer;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //store fragment outside of activity lifecycle
        this.setRetainInstance(true);

        // Enables the up arrow only when the host activity actually has an action bar.
        final ActionBar actionBar = mActivity.getActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        userManager = VPApplication.getInstance().getUserManager();

        // Must run before any findPreference call below; otherwise every lookup would return null.
        addPreferencesFromResource(R.xml.settings);

        // Cast without a null check; it is used later to remove the restore and subscription
        // entries when purchasing is disabled.
        mUserAccountCategory = (PreferenceCategory) findPreference("categoryUserAccount");

        // Each lookup is null-checked, so a settings XML that leaves out a key simply skips that
        // listener.
        mFaqPref = this.findPreference("prefFaq");
        if (mFaqPref != null) {
            mFaqPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    mTracker.trackAppSectionOpen(VPAppSection.FAQ);
                    onFaqPreferenceSelected();
                    return true;
                }
            });
        }

        mAppVersionPref = (VPPreference) this.findPreference("prefAppVersion");
        if (mAppVersionPref != null) {
            // The title embeds the version name. The summary embeds the version code, then appends
            // " DEV" for the DEV environment and " - STAGING" in staging mode, in that order, so
            // both can appear together.
            mAppVersionPref.setTitle(getResources().getString(R.string.pref_app_version, VPUtilities.getAppVersionName()));
            String summary = getResources().getString(R.string.pref_app_version_summary, VPUtilities.getAppVersionCode());
            if (vpConf.getEnvironment() == VPConfiguration.Environment.DEV) {
                summary += " DEV";
            }
            if (vpConf.isStagingModeEnabled()) {
                summary += " - STAGING";
            }
            mAppVersionPref.setSummary(summary);
            // Returns the handler's result instead of a fixed true, so subclasses overriding
            // onAppVersionPreferenceSelected decide whether the click counts as handled.
            mAppVersionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return onAppVersionPreferenceSelected(preference);
                }
            });
        }

        mMailToPref = this.findPreference("prefContactUs");
        if (mMailToPref != null) {
            mMailToPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    mTracker.trackAppSectionOpen(VPAppSection.CONTACTS);
                    onContactUsPreferenceSelected();
                    return true;
                }
            });
        }

        mRateAppPref = this.findPreference("prefRate");
        if (mRateAppPref != null) {
            mRateAppPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    onRateAppPreferenceSelected();
                    return true;
                }
            });
        }


        mTestCatalogPref = this.findPreference("prefTestCatalog");
        if (mTestCatalogPref != null) {
            mTestCatalogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    onTestCatalogPreferenceSelected();
                    return true;
                }
            });
        }

        mCreditsPref = this.findPreference("prefCredits");
        if (mCreditsPref != null) {
            mCreditsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    onCreditsPreferenceSelected();
                    return true;
                }
            });
        }


        mUserAccountPref = this.findPreference("prefAccount");
        if (mUserAccountPref != null) {
            mUserAccountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    onUserAccountPreferenceSelected();
                    return true;
                }
            });
        }

        mLogoutPref = this.findPreference("prefLogout");
        if (mLogoutPref != null) {
            mLogoutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    return onLogoutPreferenceSelected(preference);
                }
            });
        }

        mSignInPref = this.findPreference("prefSignIn");
        if (mSignInPref != null) {
            mSignInPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    onSignInPreferenceSelected();
                    return true;
                }
            });
        }

        // When purchasing is disabled, the entry is removed from the category rather than merely
        // left without a listener, so it never shows.
        mRestorePurchasesPref = this.findPreference("prefRestorePurchases");
        if (mRestorePurchasesPref != null) {
            if (vpConf.isPurchasingEnabled()) {
                mRestorePurchasesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        mTracker.trackPurchasesRestore(VPAppSection.SETTINGS);
                        onRestorePurchasesPreferenceSelected();
                        return true;
                    }
                });
            } else {
                mUserAccountCategory.removePreference(mRestorePurchasesPref);
            }
        }

        mSubscriptionsPref = this.findPreference("prefSubscriptions");
        if (mSubscriptionsPref != null) {
            if (vpConf.isPurchasingEnabled()) {
                mSubscriptionsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        onSubscriptionsPreferenceSelected();
                        return true;
                    }
                });
            } else {
                mUserAccountCategory.removePreference(mSubscriptionsPref);
            }
        }

        mTermsPref = this.findPreference("prefTerms");
        if (mTermsPref != null) {
            mTermsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    mTracker.trackAppSectionOpen(VPAppSection.TERMS);
                    onTermsPreferenceSelected();
                    return true;
                }
            });
        }

        mPrivacyPref = this.findPreference("prefPrivacy");
        if (mPrivacyPref != null) {
            mPrivacyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    mTracker.trackAppSectionOpen(VPAppSection.PRIVACY);
                    onPrivacyPreferenceSelected();
                    return true;
                }
            });
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes are handled the same way: only RESULT_OK refreshes the list, and any
        // other result leaves it unchanged.
        if (requestCode == REQUEST_CODE_LOGIN_SUCCESS) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                this.reloadPreferences();
            }
        } else if (requestCode == REQUEST_CODE_LOGOUT_SUCCESS) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                this.reloadPreferences();
            }
        }
    }


    @Override
    public void onResume() {
        // Runs on every resume, including on return from the login or account screen. It sets the
        // account title and summary and shows exactly one of sign-in or logout. When logged in,
        // the title is the account label, the summary is the username, sign-in is removed and
        // logout is added. When logged out, the title becomes the login label, the summary is
        // cleared, and the two entries are swapped back.
        if (mUserAccountPref != null) {
            if (userManager.isUserLoggedIn()) {
                mUserAccountPref.setTitle(getString(R.string.account));
                mUserAccountPref.setSummary(userManager.getUser().getUsername());

                PreferenceCategory userAccountCategory = (PreferenceCategory) this.findPreference("categoryUserAccount");

                if (mSignInPref != null) userAccountCategory.removePreference(mSignInPref);
                if (mLogoutPref != null) userAccountCategory.addPreference(mLogoutPref);

            } else {
                mUserAccountPref.setTitle(getString(R.string.login));
                mUserAccountPref.setSummary(null);

                PreferenceCategory userAccountCategory = (PreferenceCategory) this.findPreference("categoryUserAccount");

                if (mSignInPref != null) userAccountCategory.addPreference(mSignInPref);
                if (mLogoutPref != null) userAccountCategory.removePreference(mLogoutPref);
            }
        }
        // super.onResume runs only after the entries have been updated for the current login
        // state.
        super.onResume();
    }

    public void reloadPreferences() {
        // Tells the root adapter its data changed so the list redraws changed titles and
        // summaries; the adapter is cast to BaseAdapter to reach notifyDataSetChanged.
        PreferenceScreen usersListScreen = this.getPreferenceScreen();
        BaseAdapter userScreenListAdapter = (BaseAdapter) usersListScreen.getRootAdapter();
        userScreenListAdapter.notifyDataSetChanged();
    }

    // Logs out and then re-initialises the catalog. Only when that init completes does the host
    // activity get RESULT_OK and finish. When no user is logged in, nothing happens. It returns
    // true in both cases.
    protected boolean onLogoutPreferenceSelected(Preference preference) {
        if (userManager.isUserLoggedIn()) {
            userManager.logout();
            ((CatalogNew) VPApplication.getInstance().getCatalogManager().getCatalog()).init(new CatalogNew.OnInitCompleteListener() {
                @Override
                public void onInitComplete() {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            });

        }
        return true;
    }

    // Example with the values below: the first tap creates a timer with a limit of 5 and a 2000 ms
    // countdown, starts it, and counts click 1. Taps 2–5 raise the count to 5. A 6th tap before
    // the countdown ends takes the else branch and opens the test catalog. If the 2000 ms pass
    // first, onFinish discards the timer, and the next tap starts a new sequence. The window is
    // measured from the first tap; later taps do not extend it.
    protected boolean onAppVersionPreferenceSelected(Preference pref) {
        if (mTimer == null) {
            mTimer = new EasterEggTimer(5, 2000, 2000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    mTimer.reset();
                    mTimer = null;
                }
            };
            mTimer.start();
        }

        if (mTimer.getClickCount() < mTimer.getClickLimit()) {
            mTimer.click();
        } else {
            mTimer.reset();
            mTimer = null;
            // The entry is disabled here and re-enabled by onTestCatalogPreferenceSelected once
            // the dialog is shown.
            mAppVersionPref.setEnabled(false);
            onTestCatalogPreferenceSelected();
        }

        return true;
    }

    protected void onFaqPreferenceSelected() {
        // The web view activity reads the "url" and "label" extras; the FAQ URL comes from the
        // configuration.
        Intent i = new Intent(mActivity, VPWebViewActivity.class);
        i.putExtra("url", vpConf.getFaqURL());
        i.putExtra("label", getResources().getString(R.string.faq));

        startActivity(i);
    }

    protected void onContactUsPreferenceSelected() {
        // Stays an empty string when no user object exists, so the user id line in the attachment
        // is then blank.
        String userId = "";
        if (VPApplication.getInstance().getUserManager().getUser() != null) {
            userId = VPApplication.getInstance().getUserManager().getUser().getId();
        }

        // The subject is the app name and the store name joined by " - ". The body stays empty,
        // and the diagnostic details go into the attachment instead.
        String subject = getResources().getString(R.string.app_name) + " - " + vpConf.getStore().getName();
        String attachmentText = "";
        String body = "";
        // Each line has the form "label : value\n", and lines accumulate in order: app, device,
        // OS, app version, locale, user id, then the internal and external disk figures.
        attachmentText = getResources().getString(R.string.email_app_name) + " : " + getString(R.string.app_name) + "\n";
        attachmentText = attachmentText + getResources().getString(R.string.email_android_device_name) + " : " + VPUtilities.getDeviceName() + "\n";
        attachmentText = attachmentText + getResources().getString(R.string.email_android_device_model) + " : " + VPUtilities.getDeviceModel() + "\n";
        attachmentText = attachmentText + getResources().getString(R.string.email_android_device_id) + " : " + VPUtilities.getAndroidDeviceId() + "\n";
        attachmentText = attachmentText + getResources().getString(R.string.email_os_type) + " : " + VPUtilities.getOSType() + "\n";
        attachmentText = attachmentText + getResources().getString(R.string.email_os_version) + " : " + VPUtilities.getOSVersion() + "\n";
        attachmentText = attachmentText + getResources().getString(R.string.email_app_version_name) + " : " + VPUtilities.getAppVersionName() + "\n";
        attachmentText = attachmentText + getResources().getString(R.string.email_app_version_code) + " : " + VPUtilities.getAppVersionCode() + "\n";
        attachmentText = attachmentText + getResources().getString(R.string.email_current_locale) + " : " + getResources().getConfiguration().locale + "\n";
        attachmentText = attachmentText + getResources().getString(R.string.email_user_id) + " : " + userId + "\n";
        attachmentText = attachmentText + getResources().getString(R.string.email_internal_disk_total_space) + " : " + VPUtilities.getInternalTotalSpace() + "\n";
        attachmentText = attachmentText + getResources().getString(R.string.email_internal_disk_free_space) + " : " + VPUtilities.getInternalFreeSpace() + "\n";
        attachmentText = attachmentText + getResources().getString(R.string.email_external_disk_total_space) + " : " + VPUtilities.getExternalTotalSpace() + "\n";
        attachmentText = attachmentText + getResources().getString(R.string.email_external_disk_free_space) + " : " + VPUtilities.getExternalFreeSpace() + "\n";

        String to = vpConf.getSupportMail();

        onSendContactUsEmail(subject, to, body, attachmentText);
    }

    protected void onSendContactUsEmail(String subject, String to, String body, String attachmentText) {
        // The diagnostic text is written to debug.txt in the external cache directory, and the
        // mail attaches that file by absolute path.
        File attachment = new File(mActivity.getExternalCacheDir(), "debug.txt");
        VPUtilities.writeStringToFile(attachmentText, attachment, true);

        // With support logging enabled, the zipped log files are attached alongside debug.txt
        // through sendMailMultiple.
        if (VPApplication.getInstance().getVPConfiguration().supportLoggingEnabled()) {
            String logfiles = VPLogUtils.getLogFilesZipPath();
            VPUtilities.sendMailMultiple(mActivity, getResources().getString(R.string.app_name), to, subject, body, attachment.getAbsolutePath(), logfiles);
        } else {
            VPUtilities.sendMail(mActivity, getResources().getString(R.string.app_name), to, subject, body, attachment.getAbsolutePath());
        }
    }

    protected void onRateAppPreferenceSelected() {

        VPConfiguration.Store store = vpConf.getStore();
        String appPackage = VPUtilities.getApplicationPackageName();

        switch (store) {
            case NONE:
            case PLAYSTORE:
            case KOBO: {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=" + appPackage));
                startActivity(i);
                break;
            }
            case AMAZON: {
                Intent goToAppstore = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + appPackage));
                goToAppstore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(goToAppstore);
                break;
            }
            case SAMSUNG: {
                Intent samsungAppsIntent = new Intent();
                samsungAppsIntent.setData(Uri.parse("samsungapps://ProductDetail/" + appPackage));
                try {
                    startActivity(samsungAppsIntent);
                } catch (ActivityNotFoundException e) {
                    VPToastUtils.showToast(R.string.pref_samsung_store_not_found);
                }
                break;
            }
        }
    }

    protected void onTestCatalogPreferenceSelected() {
        final TestCatalogDialog dialog;
        // A new dialog is created on each call, so it is never showing yet and the block always
        // runs.
        dialog = new TestCatalogDialog(mActivity);
        if (!dialog.isShowing()) {
            // The dialog closes with the back button but not by touching outside it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);
            dialog.show();
            if (mAppVersionPref != null) mAppVersionPref.setEnabled(true);
        }
    }

    protected void onCreditsPreferenceSelected() {
        Intent i = new Intent(mActivity, VPCreditsActivity.class);
        startActivity(i);
    }


    // Opens the login screen when logged out, the account screen when logged in. The results
    // return through onActivityResult. The activity classes come from the class loader, so they
    // can vary per build.
    protected void onUserAccountPreferenceSelected() {
        if (!userManager.isUserLoggedIn()) {
            // The login and account activity classes come from the application's class loader
            // rather than fixed class references.
            final Intent intent = new Intent(mActivity, VPApplication.getInstance().getVPClassLoader().getLoginActivityClass());
            startActivityForResult(intent, REQUEST_CODE_LOGIN_SUCCESS);
        } else {
            final Intent intent = new Intent(mActivity, VPApplication.getInstance().getVPClassLoader().getUserAccountActivityClass());
            startActivityForResult(intent, REQUEST_CODE_LOGOUT_SUCCESS);
        }
    }


    protected void onSignInPreferenceSelected() {
        // When a user is already logged in, a warning dialog shows the current username instead of
        // opening the sign-in screen. Otherwise the sign-in activity starts without expecting a
        // result.
        if (userManager.isUserLoggedIn()) {
            String dialogTitle = getResources().getString(R.string.warning);
            String dialogMessage = String.format(getResources().getString(R.string.user_already_log_in_as), userManager.getUser().getUsername());
            VPUserMessageDialog dialog = new VPUserMessageDialog(mActivity, dialogTitle, dialogMessage, null);
            dialog.show();
        } else {
            final Intent intent = new Intent(mActivity, VPSignInActivity.class);
            startActivity(intent);
        }
    }

    protected void onRestorePurchasesPreferenceSelected() {

        // A non-cancelable wait dialog blocks the screen until the whole chain completes: the
        // purchase restore first, then a catalog fetch.
        final VPWaitDialog dialog = new VPWaitDialog(mActivity);
        dialog.setCancelable(false);
        dialog.show();

        VPApplication.getInstance().getPurchaseManager().restoreTransactions(new OnRestoreTransactionComplete(){
            @Override
            public void onRestoreTransactionComplete(){
                VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener(){
                    @Override
                    public void onFetchComplete(ICatalogNew catalog, DownloadResult downloadResult){
                        // Dismissed whatever the download result is; neither the fetched catalog
                        // nor the result is inspected.
                        dialog.dismiss();
                    }
                });
            }
        });
    }


    // With categorized subscriptions the magazine is chosen first.
    protected void onSubscriptionsPreferenceSelected() {
        // Otherwise the subscription screen class comes from the application's class loader.
        Intent i = new Intent(mActivity, vpConf.isCategorizedSubscriptionsEnabled() ? VPSelectMagazineSubscriptionActivity.class
                : VPApplication.getInstance().getVPClassLoader().getSubscriptionActivityClass());
        startActivity(i);
    }

    protected void onTermsPreferenceSelected() {
        // Unlike FAQ and privacy, the terms URL comes from a string resource, and the extra
        // fitContent is set to true.
        Intent i = new Intent(mActivity, VPWebViewActivity.class);
        i.putExtra("url", getResources().getString(R.string.terms_link));
        i.putExtra("label", getResources().getString(R.string.pref_terms));
        i.putExtra("fitContent", true);

        startActivity(i);
    }

    protected void onPrivacyPreferenceSelected() {
        Intent i = new Intent(mActivity, VPWebViewActivity.class);
        i.putExtra("url", vpConf.getPrivacyURL());
        i.putExtra("label", getResources().getString(R.string.privacy));

        startActivity(i);
    }

    // A CountDownTimer that also counts clicks against a limit; subclasses supply onTick and
    // onFinish. reset clears the count and cancels the countdown, so onFinish does not fire
    // afterwards.
    private abstract class EasterEggTimer extends CountDownTimer {

        int clickCount = 0;
        int clicks;

        /**
         * The two longs go to CountDownTimer in order, so "tick" is the total duration and
         * "finish" the tick interval; callers here pass 2000 for both.
         */
        public EasterEggTimer(int clicks, long tick, long finish) {
            super(tick, finish);
            this.clicks = clicks;
        }

        public void click() {
            clickCount++;
        }

        public void reset() {
            this.clickCount = 0;
            this.cancel();
        }

        public int getClickCount() {
            return clickCount;
        }

        public int getClickLimit() {
            return clicks;
        }
    }

}
