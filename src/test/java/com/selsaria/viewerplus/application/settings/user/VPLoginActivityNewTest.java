/*
 * Drives the login screens end to end through a NewsstandRun: after each user action run.rest() is
 * called, and its result is used as the activity now in front. The test signs up a fresh account,
 * logs it out from settings, is refused with a wrong password, visits the password recovery page,
 * comes back with Up and logs in with the right password. Every step shares one user manager and
 * one username, so the order matters: the final login only works because the sign-up created that
 * account.
 */
package com.selsaria.viewerplus.application.settings.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.selsaria.viewerplus.application.newsstand.NewsstandRun.message;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.NewsstandRun;
import com.selsaria.viewerplus.application.newsstand.VPBaseNewsstandActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/** Sign-up, logout, login (a wrong password refused with its message), recover password. */
@RunWith(RobolectricTestRunner.class)
public class VPLoginActivityNewTest {

    @Test
    public void signUpLogoutAndLoginFromTheScreens() throws Exception {
        NewsstandRun run = new NewsstandRun();
        AbstractVPUserManager users = VPApplication.getInstance().getUserManager();
        // A name unique to each run, so the sign-up does not reuse an account made by an earlier
        // run.
        String name = "reader" + System.nanoTime() + "@example.org";

        run.newsstand.actionLogin();
        Activity login = run.rest();
        assertTrue(login instanceof VPLoginActivityNew);
        login.findViewById(R.id.sign_up_link).performClick();
        // The result is not kept: the sign-up fields are looked up in the same login activity.
        run.rest();
        text(login, R.id.username_field, name);
        text(login, R.id.username_confirm_field, name);
        text(login, R.id.password_field, "secret");
        text(login, R.id.password_confirm_field, "secret");
        ((RadioButton) login.findViewById(R.id.privacy_agree_radio_button)).setChecked(true);
        login.findViewById(R.id.sign_in_button).performClick();
        run.rest();
        assertEquals(VPApplication.getInstance().getString(R.string.sign_up_success), message());
        // The newsstand is expected on top only once the success dialog has been dismissed.
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(run.rest() instanceof VPBaseNewsstandActivity);
        assertTrue(users.isUserLoggedIn());

        // logout from the settings closes them and reloads the newsstand
        run.newsstand.actionSettings();
        Activity settings = run.rest();
        run.tapPreference(settings, "prefLogout");
        assertTrue(run.rest() instanceof VPBaseNewsstandActivity);
        assertFalse(users.isUserLoggedIn());

        run.newsstand.actionLogin();
        // A new login activity is opened, so the reference from the sign-up is replaced.
        login = run.rest();
        text(login, R.id.username_field, name);
        text(login, R.id.password_field, "wrong");
        login.findViewById(R.id.login_button).performClick();
        run.rest();
        assertEquals(VPApplication.getInstance().getString(R.string.bad_credentials), message());
        ShadowDialog.getLatestDialog().dismiss();

        // the form's link opens the page for a forgotten password
        login.findViewById(R.id.recover_password_link).performClick();
        run.rest();
        WebView page = (WebView) login.findViewById(R.id.web_view);
        // The expected address ends with the device_id taken from the webservice's default
        // parameters for "and", so it matches whatever id this device has.
        assertEquals("http://localhost:18080/KIOSK/password_dimenticata.php?device_id=" + VPApplication.getInstance().getWebservice()
                .getDefaultParams("and").get("device_id"), shadowOf(page).getLastLoadedUrl());
        // Up goes back to the form
        shadowOf(login).clickMenuItem(android.R.id.home);
        run.rest();

        // Only the password is retyped: the username from the refused attempt is expected to still
        // be in its field.
        text(login, R.id.password_field, "secret");
        login.findViewById(R.id.login_button).performClick();
        assertTrue(run.rest() instanceof VPBaseNewsstandActivity);
        assertTrue(users.isUserLoggedIn());
        // The user now logged in must be the account made by the sign-up at the start.
        assertEquals(name, users.getUser().getUsername());
    }

    /**
     * Casts the view to EditText, so an id of another widget type fails with ClassCastException,
     * and an id missing from the layout gives null and a NullPointerException.
     */
    private static void text(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }
}
