/*
 * Checks the sign-up screen's phone form with Robolectric: an 8-digit number is refused with a
 * message dialog, and a 9-digit one starts the web page with the number in its URL. Each screen
 * started by a click is read back with getNextStartedActivity, which removes the intent it
 * returns. This is why the terms and login intents are checked in the same order as their links
 * are clicked.
 */
package com.selsaria.viewerplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.selsaria.viewerplus.application.settings.user.VPLoginActivityNew;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.graphic.dialog.VPUserMessageDialog;
import com.selsaria.viewerplus.host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * ZEDIT sign-up: a phone number of at least 9 digits opens the kiosk's sign-up page; a shorter one is refused;
 * the terms and login links open their screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ZEDITSignInActivityTest {

    @Test
    public void phoneNumberOpensTheSignUpPage() {
        new PhoneHost();
        ZEDITSignInActivity signIn = Robolectric.buildActivity(ZEDITSignInActivity.class).setup().get();
        EditText phone = (EditText) signIn.findViewById(R.id.phone_number);

        phone.setText("33312345");
        signIn.findViewById(R.id.sign_in_button).performClick();
        // 33312345 has 8 digits, one short of the minimum, so a VPUserMessageDialog appears and
        // the screen stays open.
        assertTrue(ShadowDialog.getLatestDialog() instanceof VPUserMessageDialog);
        assertFalse(signIn.isFinishing());

        // the phone form shows without the email form; its links open the terms page and the login
        assertFalse(signIn.findViewById(R.id.username_field).isShown());
        assertTrue(phone.isShown());
        signIn.findViewById(R.id.terms_privacy_link).performClick();
        Intent terms = shadowOf(signIn).getNextStartedActivity();
        assertEquals(VPWebViewActivity.class.getName(), terms.getComponent().getClassName());
        // The terms page address comes from the sign_in_terms_link string resource, not from a
        // fixed URL.
        assertEquals(signIn.getString(R.string.sign_in_terms_link), terms.getStringExtra("url"));
        signIn.findViewById(R.id.go_to_login_link).performClick();
        assertEquals(VPLoginActivityNew.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
        // The login link also finishes the sign-up screen, which is why a new one is built for the
        // second number.
        assertTrue(signIn.isFinishing());

        signIn = Robolectric.buildActivity(ZEDITSignInActivity.class).setup().get();
        phone = (EditText) signIn.findViewById(R.id.phone_number);
        phone.setText("333123456");
        signIn.findViewById(R.id.sign_in_button).performClick();
        Intent page = shadowOf(signIn).getNextStartedActivity();
        assertEquals(VPWebViewActivity.class.getName(), page.getComponent().getClassName());
        // With 9 digits the number is passed as msisdn, next to service and f.
        assertEquals("http://localhost:18080/KIOSK/user_sub.php?service=ZEDIT&msisdn=333123456&f=APP", page.getStringExtra("url"));
        assertTrue(signIn.isFinishing());
    }
}
