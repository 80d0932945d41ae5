package com.selsaria.viewerplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.graphic.dialog.VPUserMessageDialog;
import com.selsaria.viewerplus.host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J16, ZEDIT sign-up: a phone number of at least 9 digits opens the kiosk's sign-up page; a shorter one is refused. */
@RunWith(RobolectricTestRunner.class)
public class ZEDITSignInActivityTest {

    @Test
    public void phoneNumberOpensTheSignUpPage() {
        new PhoneHost();
        ZEDITSignInActivity signIn = Robolectric.buildActivity(ZEDITSignInActivity.class).setup().get();
        EditText phone = (EditText) signIn.findViewById(R.id.phone_number);

        phone.setText("33312345");
        signIn.findViewById(R.id.sign_in_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof VPUserMessageDialog);
        assertFalse(signIn.isFinishing());

        phone.setText("333123456");
        signIn.findViewById(R.id.sign_in_button).performClick();
        Intent page = shadowOf(signIn).getNextStartedActivity();
        assertEquals(VPWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://localhost:18080/KIOSK/user_sub.php?service=ZEDIT&msisdn=333123456&f=APP", page.getStringExtra("url"));
        assertTrue(signIn.isFinishing());
    }
}
