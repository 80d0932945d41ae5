/*
 * Starts a login with a wrong password, sends the app home while the answer is pending, and checks
 * that the wait dialog opened by the click is closed once the app is back.
 */
package com.selsaria.viewerplus.application.settings.user;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.NewsstandRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A login answered while the app is in the background still ends its wait dialog. */
@RunWith(RobolectricTestRunner.class)
public class VPLoginFragmentPausedTest {

    @Test
    public void loginAnsweredInTheBackgroundEndsTheWait() throws Exception {
        NewsstandRun run = new NewsstandRun();
        run.newsstand.actionLogin();
        Activity login = run.rest();
        ((EditText) login.findViewById(R.id.username_field)).setText("nobody@example.org");
        ((EditText) login.findViewById(R.id.password_field)).setText("wrong");
        login.findViewById(R.id.login_button).performClick();
        // Taken right after the click and before any rest(), so this is the wait dialog of the
        // pending login.
        Dialog wait = ShadowDialog.getLatestDialog();

        run.phone.pressHome();
        run.rest();
        run.phone.returnToApp(60000);
        // The dialog is checked only after the app has returned to the front.
        assertFalse(wait.isShowing());
    }
}
