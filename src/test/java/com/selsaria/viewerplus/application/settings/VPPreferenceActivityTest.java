/*
 * Opens settings from the newsstand and taps its entries through their click listeners. FAQ must
 * open a web view with the configured URL, sign-up its email form, and credits its own screen.
 * Restoring purchases must end on settings with its dialog closed and the paid issue locked. Six
 * taps on the version must open the test catalog login, which refuses a wrong password and
 * activates the test catalog on the right one.
 */
package com.selsaria.viewerplus.application.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.NewsstandRun;
import com.selsaria.viewerplus.application.settings.user.VPSignInActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The settings entries open their pages (sign-up with its email form), restore finds nothing paid, the test catalog needs its password. */
@RunWith(RobolectricTestRunner.class)
public class VPPreferenceActivityTest {

    @Test
    public void settingsEntriesDoTheirJobs() throws Exception {
        NewsstandRun run = new NewsstandRun();
        VPApplication app = VPApplication.getInstance();
        VPConfiguration conf = app.getVPConfiguration();
        run.newsstand.actionSettings();
        Activity settings = run.rest();
        assertTrue(settings instanceof VPPreferenceActivity);
        PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);

        // tapPreference calls the entry's listener and rests, returning the screen on top.
        Activity faq = run.tapPreference(settings, "prefFaq");
        assertTrue(faq instanceof VPWebViewActivity);
        assertEquals(conf.getFaqURL(), faq.getIntent().getStringExtra("url"));
        // Each back press returns to the settings screen before the next entry is tapped.
        faq.onBackPressed();
        // sign-up shows its email form; the phone form's field and links belong to the phone sign-up screen
        Activity signUp = run.tapPreference(settings, "prefSignIn");
        assertTrue(signUp instanceof VPSignInActivity);
        assertTrue(signUp.findViewById(R.id.username_field).isShown());
        assertFalse(signUp.findViewById(R.id.phone_number).isShown());
        assertFalse(signUp.findViewById(R.id.terms_privacy_link).isShown());
        signUp.onBackPressed();
        assertTrue(run.tapPreference(settings, "prefCredits") instanceof VPCreditsActivity);
        run.phone.top().onBackPressed();
        run.rest();

        // the store stand-in owns nothing: restoring ends with the paid issue still locked
        assertTrue(run.tapPreference(settings, "prefRestorePurchases") instanceof VPPreferenceActivity);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(app.getCatalogManager().isPurchased(run.issue(2001L).getSku()));

        // six taps on the version open the test catalog login: a wrong password is refused
        Preference version = prefs.findPreference("prefAppVersion");
        // The taps go straight to the listener with no rest in between.
        for (int i = 0; i < 6; i++) {
            version.getOnPreferenceClickListener().onPreferenceClick(version);
        }
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login instanceof TestCatalogDialog);
        ((EditText) login.findViewById(R.id.dialog_test_catalog_app_id)).setText(run.appId);
        ((EditText) login.findViewById(R.id.dialog_test_catalog_password)).setText("wrong");
        // A wrong password keeps the dialog open and leaves the webservice off the test catalog.
        login.findViewById(R.id.dialog_test_catalog_ok).performClick();
        run.rest();
        assertTrue(login.isShowing());
        assertFalse(app.getWebservice().isTestCatalogActive());

        ((EditText) login.findViewById(R.id.dialog_test_catalog_password)).setText("prova");
        // With the right password the dialog closes and the webservice switches to the test
        // catalog.
        login.findViewById(R.id.dialog_test_catalog_ok).performClick();
        run.rest();
        assertFalse(login.isShowing());
        assertTrue(app.getWebservice().isTestCatalogActive());
    }
}
