/*
 * Logs a fresh account in directly through the user manager, opens the account screen from
 * settings, changes the password in its dialog and logs out. The last login, made through the same
 * manager with the new password, checks that the change reached the server. run.rest() follows
 * each call that starts work, so its outcome is in before the next assertion.
 */
package com.selsaria.viewerplus.application.settings.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.selsaria.viewerplus.application.newsstand.NewsstandRun.message;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.NewsstandRun;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** The account screen of a logged-in user: its name, a password change the server takes, logout. */
@RunWith(RobolectricTestRunner.class)
public class VPUserAccountActivityTest {

    @Test
    public void accountScreenEditsPasswordAndLogsOut() throws Exception {
        NewsstandRun run = new NewsstandRun();
        AbstractVPUserManager users = VPApplication.getInstance().getUserManager();
        String name = "account" + System.nanoTime() + "@example.org";
        // Fields given to signIn; account.get(0) is reused below as the username of the final
        // login, so the username must stay first in this list.
        List<NameValuePair> account = Arrays.<NameValuePair>asList(new BasicNameValuePair("username", name),
                new BasicNameValuePair("password", "secret"), new BasicNameValuePair("privacy", "true"),
                new BasicNameValuePair("privacy3rd", "false"), new BasicNameValuePair("coupon", ""));
        users.signIn(account);
        run.rest();

        run.newsstand.actionSettings();
        Activity settings = run.rest();
        Activity screen = run.tapPreference(settings, "prefAccount");
        assertTrue(screen instanceof VPUserAccountActivity);
        // The account preferences are the fragment placed at android.R.id.content of the account
        // screen.
        PreferenceFragment prefs = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(name, prefs.findPreference("prefUsername").getTitle());

        Preference edit = prefs.findPreference("prefEditPassword");
        // Preference.onClick is not public, so it is invoked by reflection, as a tap on the
        // preference would, to open the password dialog.
        ReflectionHelpers.callInstanceMethod(edit, "onClick");
        // The latest dialog is the password dialog just opened by onClick.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.old_password_field)).setText("secret");
        ((EditText) dialog.findViewById(R.id.new_password_field)).setText("newer");
        ((EditText) dialog.findViewById(R.id.new_password_confirm_field)).setText("newer");
        dialog.findViewById(R.id.save_button).performClick();
        run.rest();
        assertEquals(VPApplication.getInstance().getString(R.string.password_update_success), message());

        // The logout here is tapped on the account screen, not on settings.
        run.tapPreference(screen, "prefLogout");
        assertFalse(users.isUserLoggedIn());
        // the server now takes the new password
        users.login(Arrays.<NameValuePair>asList(account.get(0), new BasicNameValuePair("password", "newer")));
        // Only the username and the new password are sent, unlike the five fields of the sign-up.
        run.rest();
        assertTrue(users.isUserLoggedIn());
    }
}
