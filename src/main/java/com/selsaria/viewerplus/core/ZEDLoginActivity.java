/*
 * Login screen that sends the entered username and password to the application's user manager and
 * opens the splash screen once login succeeds. loginAction disables the inputs, checks for empty
 * fields and calls the user manager; the outcome arrives through a listener that is registered
 * only between onResume and onPause. mLoginInProgress, read and set in synchronized methods,
 * blocks a second login while one runs, and onLoginSuccess and onLoginFail act only while it is
 * set. On each resume, an already logged-in user is logged in again automatically with the stored
 * credentials.
 */
package com.selsaria.viewerplus.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.activity.VPBaseActivity;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.user.OnLoginEventListener;
import com.selsaria.viewerplus.core.user.VPUserManager;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.zeditcommons.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ZEDLoginActivity extends VPBaseActivity{

    /**
     * Shared user manager from VPApplication; it supplies the login call, the logged-in state and
     * the stored user.
     */
    protected AbstractVPUserManager mUserManager;
    protected EditText mMsisdnEditText;
    protected EditText mPasswordEditText;
    private Button mLoginButton;
    private ProgressBar mProgressBar;
    /**
     * Forwards user manager events to this activity's onLoginSuccess and onLoginFail; the server
     * status code of a failure is dropped, and only the reason is used.
     */
    private OnLoginEventListener mOnLoginEventListener;
    /**
     * True from the start of loginAction until success or failure is handled; the result handlers
     * act only while it is true.
     */
    protected boolean mLoginInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        this.mUserManager = VPApplication.getInstance().getUserManager();

        this.mMsisdnEditText = (EditText) findViewById(R.id.msisdn_field);
        this.mPasswordEditText = (EditText) findViewById(R.id.password_field);
        this.mLoginButton = (Button) findViewById(R.id.login_button);
        this.mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        this.mLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loginAction();
            }
        });

        this.mOnLoginEventListener = new OnLoginEventListener() {

            @Override
            public void onLoginSuccess() {
                ZEDLoginActivity.this.onLoginSuccess();
            }

            @Override
            public void onLoginFail(String reason, VPUserManager.WebServiceStatusCodeResponse result) {
                ZEDLoginActivity.this.onLoginFail(reason);
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so results are delivered only while this screen is
        // in the foreground.
        this.mUserManager.addOnLoginEventListener(this.mOnLoginEventListener);

        // a login started before the pause lost its result, so allow a new one
        if (this.mLoginInProgress) {
            this.mLoginInProgress = false;
            restoreLayout();
        }

        // check for the user is already logged in
        login();
    }

    /**
     * Does nothing for a logged-out user; otherwise it fills both fields from the stored user and
     * runs loginAction as if the button were pressed.
     */
    protected void login() {
        if (this.mUserManager.isUserLoggedIn()) {

            // trigger a login
            // because the user is already logged in then all the data are available

            // put the user data in the EditText
            this.mMsisdnEditText.setText(this.mUserManager.getUser().getUsername());
            this.mPasswordEditText.setText(this.mUserManager.getUser().getPassword());


            this.loginAction();
        }
    }

    @Override
    protected void onPause() {
        this.mUserManager.removeOnLoginEventListener(this.mOnLoginEventListener);
        super.onPause();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A second call while a login runs returns without effect, so repeated taps or the auto-login
     * on resume cannot start parallel requests.
     */
    protected synchronized void loginAction() {
        if (!this.mLoginInProgress) {

            this.mLoginInProgress = true;

            XRLog.d("loginAction");

            // The layout is locked before validation, so the empty-field path below goes through
            // onLoginFail, which unlocks the layout and clears the flag.
            prepareLayoutDuringLogin();

            // get user and password
            String msisdnValue = mMsisdnEditText.getEditableText().toString();
            String passwordValue = mPasswordEditText.getEditableText().toString();

            // check entered data
            if ((msisdnValue != null && msisdnValue.
                    length() == 0) || (passwordValue != null && passwordValue.length() == 0)) {

                // If either field is empty, the login fails locally with the empty_data message
                // and no request is sent.
                onLoginFail(this.getResources().getString(R.string.empty_data));

            } else if (msisdnValue != null && msisdnValue.length() > 0 && passwordValue != null && passwordValue.length() > 0) {
                // perform login
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("username", msisdnValue));
                params.add(new BasicNameValuePair("password", passwordValue));

                // The result does not come back from this call; it arrives later through
                // mOnLoginEventListener.
                this.mUserManager.login(params);
            }
        }
    }

    /**
     * Opens the splash screen class from the app's class loader and finishes, so pressing back
     * from there does not return to login.
     */
    protected synchronized void onLoginSuccess() {

        if (this.mLoginInProgress) {

            XRLog.d("onLoginSuccess");

            // trigger next activity

            // load splash screen
            // get splash screen Activity from app factory
            Class<?> splashScreenActivityClass = VPApplication.getInstance().getVPClassLoader().getSplashScreenActivityClass();
            XRLog.d("splashScreenActivityClass: " + splashScreenActivityClass.getSimpleName());
            Intent i = new Intent(this, splashScreenActivityClass);
            startActivity(i);
            this.mLoginInProgress = false;
            finish();

        }

    }

    /**
     * Unlocks the inputs, shows the reason as a toast and allows a new attempt.
     */
    protected synchronized void onLoginFail(String reason) {

        if (this.mLoginInProgress) {
            XRLog.d("onLoginFail: " + reason);

            // show error message
            restoreLayout();
            VPToastUtils.showToast(reason);

            this.mLoginInProgress = false;

        }
    }


    protected void prepareLayoutDuringLogin() {
        this.mMsisdnEditText.setEnabled(false);
        this.mPasswordEditText.setEnabled(false);
        this.mLoginButton.setEnabled(false);

        this.mProgressBar.setVisibility(View.VISIBLE);
    }

    private void restoreLayout() {
        this.mMsisdnEditText.setEnabled(true);
        this.mPasswordEditText.setEnabled(true);
        this.mLoginButton.setEnabled(true);

        // INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift between
        // states.
        this.mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Public with a single View parameter, the form a handler named by an android:onClick layout
     * attribute takes.
     */
    public void actionHideKeyboard(View v) {
        VPUtilities.hideSoftInput(v);
    }

}
