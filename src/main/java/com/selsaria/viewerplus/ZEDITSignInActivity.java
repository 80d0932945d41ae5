/*
 * Sign-up screen that takes a phone number and, if it passes a length check, opens the sign-up
 * page in VPWebViewActivity with the number in the URL, then closes itself. It also offers a terms
 * and privacy page, a jump to the login screen, and an action bar home button that finishes it.
 */
package com.selsaria.viewerplus;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.graphic.TypefacedButton;
import com.selsaria.viewerplus.graphic.TypefacedEditText;
import com.selsaria.viewerplus.graphic.dialog.VPUserMessageDialog;

import it.brirelor.viewerplus.zedit.R;

/**
 * Activity per la registrazione di un nuovo utente
 *
 */
public class ZEDITSignInActivity extends Activity {

    /**
     * Default base URL, used only when the configuration has no signIn.url entry; it ends with
     * msisdn= so the phone number can be appended directly.
     */
    private static final String SIGN_IN_URL = "http://www.kiosk.example/KIOSK/user_sub.php?service=YOUR_SERVICE_ID&msisdn=";
    /**
     * Appended after the phone number to complete the query string.
     */
    private static final String SIGN_IN_URL_F_PARAM = "&f=APP";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_sign_in);

        final TypefacedEditText phoneNumberField = (TypefacedEditText) findViewById(R.id.phone_number);

        TypefacedButton signInButton = (TypefacedButton) findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The number is checked only by length: any text of 9 or more characters passes,
                // so 123456789 is accepted while 12345678 shows the error dialog.
                String phoneNumber = phoneNumberField.getText().toString();

                // Validazione numero di telefono
                if (phoneNumber != null && phoneNumber.length() >= 9) {

                    openWebView(phoneNumber);

                } else {

                    VPUserMessageDialog dialog = new VPUserMessageDialog(ZEDITSignInActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.error_phone_number), null);
                    dialog.show();
                }
            }
        });

        ActionBar actionBar = getActionBar();

        if (actionBar != null) {

            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Has the View parameter that an android:onClick binding needs; it opens the terms link from
     * resources with the fitContent flag set.
     */
    public void actionTermsPrivacy(View view) {

        String url = getResources().getString(R.string.sign_in_terms_link);

        // Apertura webview
        Intent i = new Intent(this, VPWebViewActivity.class);
        i.putExtra("url", url);
        i.putExtra("label", getResources().getString(R.string.pref_terms));
        i.putExtra("fitContent", true);
        startActivity(i);
    }

    public void actionGoToLogin(View view) {
        // The login screen class comes from the app's class loader, and finishing removes this
        // screen so back does not return to it.
        Intent intent = new Intent(this, VPApplication.getInstance().getVPClassLoader().getLoginActivityClass());
        startActivity(intent);
        finish();
    }

    /**
     * Apertura WebView con url SIGN_IN_URL + SIGN_IN_URL_F_PARAM
     *
     * @param phoneNumber il numero di telefono inserito dall'utente
     */
    private void openWebView(String phoneNumber) {

        Intent i = new Intent(this, VPWebViewActivity.class);
        // For the number 3331234567 the URL is the configured or default base, then 3331234567,
        // then &f=APP.
        i.putExtra("url", VPApplication.getInstance().getVPConfiguration().getStringForKey("signIn.url", SIGN_IN_URL)
                + phoneNumber + SIGN_IN_URL_F_PARAM);
        startActivity(i);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }
}
