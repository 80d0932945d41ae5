/*
 * Runs a registration form: an email with confirmation, a password with confirmation, two privacy
 * choices and an optional coupon. The form is checked locally and then sent to the shared user
 * manager. onCreate retains the instance and registers a sign-in listener that forwards results to
 * onSignInSuccess and onSignInFail; onDestroy removes that listener. The sign-in button first
 * checks connectivity, then onSignIn either shows one error dialog listing every failed rule, or
 * shows a wait dialog and calls signIn with the form as name-value pairs. On success the catalog
 * is fetched again before the success dialog appears, and dismissing that dialog finishes the
 * activity.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.VPBaseFragment;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.user.OnSignInEventListener;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.dialog.VPUserMessageDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements a fragment showing the sign up form for the active product.
 */
public class VPSignInFragment extends VPBaseFragment {

    /* DATA */

    protected AbstractVPUserManager loginManager;

    // Event listener
    private OnSignInEventListener mOnSignInEventListener;

    // Visual components
    private EditText mUsernameField;
    private EditText mUsernameConfirmField;
    private EditText mPasswordField;
    private EditText mPasswordConfirmField;
    private RadioButton mPrivacyAgree;
    private RadioButton mPrivacyDisagree;
    /**
     * Second privacy pair. Both pairs need one button checked for the form to pass, and only the
     * state of each Agree button is sent.
     */
    private RadioButton mPrivacyThirdyAgree;
    private RadioButton mPrivacyThirdyDisagree;
    private EditText mCouponField;

    /* PUBLIC METHODS ----------------------------------------------------------------------------*/

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment is not destroyed across configuration changes, so the listener
        // registered below stays in place and a sign-in result that arrives during a rotation
        // still reaches this object.
        this.setRetainInstance(true);

        // Get login manager
        loginManager = VPApplication.getInstance().getUserManager();

        // Initialize sign in event listener
        mOnSignInEventListener = new OnSignInEventListener() {

            @Override
            public void onSignInSuccess(String message) {
                // Delegates to the fragment's protected handlers, so subclasses can change what
                // happens on success or failure.
                VPSignInFragment.this.onSignInSuccess(message);
            }

            @Override
            public void onSignInFail(String reason) {
                VPSignInFragment.this.onSignInFail(reason);
            }
        };

        // Add sign in event listener
        loginManager.addOnSignInEventListener(mOnSignInEventListener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Get the main fragment view
        View mainView = inflater.inflate(R.layout.dialog_sign_in, container, false);

        // Get references to visual components
        mUsernameField = (EditText) mainView.findViewById(R.id.username_field);
        mUsernameConfirmField = (EditText) mainView.findViewById(R.id.username_confirm_field);
        mPasswordField = (EditText) mainView.findViewById(R.id.password_field);
        mPasswordConfirmField = (EditText) mainView.findViewById(R.id.password_confirm_field);
        mPrivacyAgree = (RadioButton) mainView.findViewById(R.id.privacy_agree_radio_button);
        mPrivacyDisagree = (RadioButton) mainView.findViewById(R.id.privacy_disagree_radio_button);
        mPrivacyThirdyAgree = (RadioButton) mainView.findViewById(R.id.privacy_thirdy_agree_radio_button);
        mPrivacyThirdyDisagree = (RadioButton) mainView.findViewById(R.id.privacy_thirdy_disagree_radio_button);
        mCouponField = (EditText) mainView.findViewById(R.id.coupon_field);

        // Initialize buttons
        Button signInButton = (Button) mainView.findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, only a toast is shown: no validation runs and nothing is sent.
                if (!VPUtilities.isConnectionAvailable())
                    VPToastUtils.showToastWithDuration(R.string.connection_not_available, Toast.LENGTH_LONG);
                else
                    onSignIn();
            }
        });

        // Initialize hyperlinks
        TextView privacyLink = (TextView) mainView.findViewById(R.id.privacy_link);

        // Set this text view underlined style
        privacyLink.setPaintFlags(privacyLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Shows the privacy text in a message dialog that scrolls and is left-aligned, with no
        // dismiss handler passed.
        privacyLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String dialogTitle = getResources().getString(R.string.privacy);
                String userMessage = getResources().getString(R.string.privacy_text);

                VPUserMessageDialog dialog = new VPUserMessageDialog(getActivity(), dialogTitle, userMessage, null);
                dialog.getTextView().setMovementMethod(new ScrollingMovementMethod());
                dialog.getTextView().setScrollbarFadingEnabled(true);
                dialog.getTextView().setGravity(Gravity.LEFT);
                dialog.show();
            }
        });

        // Return main view
        return mainView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

        // Refresh action bar title
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null)
            actionBar.setTitle(R.string.pref_registration);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Remove sign in event listener
        loginManager.removeOnSignInEventListener(mOnSignInEventListener);

        // Unregistering before super.onDestroy matches the registration in onCreate, so the shared
        // user manager stops calling into a fragment that is being destroyed.
        super.onDestroy();
    }

    /* PRIVATE / PROTCTED METHODS ----------------------------------------------------------------*/

    /**
     * Show a wait dialog and call normal (non-blocking) loginManager signIn().
     */
    private void onSignIn() {

        XRLog.d("onSignIn");

        String usernameValue = mUsernameField.getText().toString();
        String usernameConfirmValue = mUsernameConfirmField.getText().toString();
        String passwordValue = mPasswordField.getText().toString();
        String passwordConfirmValue = mPasswordConfirmField.getText().toString();

        // These are true when either answer of a pair has been chosen, so "disagree" still passes
        // validation; only making a choice is required. The actual answers are carried separately
        // by isPrivacyAccepted and isPrivacyThirdyAccepted.
        Boolean privacyIsChecked = mPrivacyAgree.isChecked() || mPrivacyDisagree.isChecked();
        Boolean privacy3rdIsChecked = mPrivacyThirdyAgree.isChecked() || mPrivacyThirdyDisagree.isChecked();
        Boolean isPrivacyAccepted = mPrivacyAgree.isChecked();
        Boolean isPrivacyThirdyAccepted = mPrivacyThirdyAgree.isChecked();

        String couponValue = mCouponField.getText().toString();

        // Check email / password for validity
        String formErrorMessage = "";
        // Each failed rule appends its own message and a newline, so the user sees every problem
        // at once. For example, username "x", confirmation "y" and both passwords empty give three
        // lines: invalid email, emails must match, and password not empty. The
        // passwords-must-match line is absent because two empty strings are equal.
        if (!isValidMail(usernameValue))
            formErrorMessage += getResources().getString(R.string.error_email_not_valid) + "\n";
        if (!usernameValue.equals(usernameConfirmValue))
            formErrorMessage += getResources().getString(R.string.error_email_confirm_must_match) + "\n";
        // Only the empty string is rejected; a password made of spaces passes this check.
        if (passwordValue.equals(""))
            formErrorMessage += getResources().getString(R.string.error_password_not_empty) + "\n";
        if (!passwordValue.equals(passwordConfirmValue))
            formErrorMessage += getResources().getString(R.string.error_password_confirm_must_match) + "\n";
        // One message covers either privacy pair being left unanswered.
        if (!privacyIsChecked || !privacy3rdIsChecked)
            formErrorMessage += getResources().getString(R.string.error_accept_privacy) + "\n";

        // Check form data
        if (formErrorMessage.isEmpty()) {

            // Booleans are sent as "true" or "false" through toString, and the coupon is sent even
            // when it is empty.
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new BasicNameValuePair("username", usernameValue));
            parameters.add(new BasicNameValuePair("password", passwordValue));
            parameters.add(new BasicNameValuePair("privacy", isPrivacyAccepted.toString()));
            parameters.add(new BasicNameValuePair("privacy3rd", isPrivacyThirdyAccepted.toString()));
            parameters.add(new BasicNameValuePair("coupon", couponValue));

            // Show a wait dialog dialog
            showWaitDialog(getActivity(), false);

            // Satrt sign in
            loginManager.signIn(parameters);

        } else {
            // Nothing is sent to the user manager. The dialog shows the accumulated text, which
            // ends with a newline.
            XRLog.d("Form data validation fail!");
            String dialogTitle = getResources().getString(R.string.error);
            showUserMessageDialog(getActivity(), dialogTitle, formErrorMessage, null);
        }
    }

    /**
     * The wait dialog shown by onSignIn stays up until the catalog fetch completes, whatever
     * downloadResult reports. After that comes the success dialog.
     */
    protected void onSignInSuccess(final String message) {
        XRLog.d("onSignInSuccess");

        VPApplication.getInstance().getCatalogManager().fetchCatalog(
            new CatalogFetchCompleteListener() {

                @Override
                public void onFetchComplete(ICatalogNew catalog, DownloadResult downloadResult) {
                    // Hide wait dialog
                    dismissWaitDialog();
                    // Show a dialog saying registration completed successfully
                    String dialogTitle = getResources().getString(R.string.sign_up);
                    // A non-empty server message goes on a new line after the standard success
                    // text, for example "Check your inbox" below the sign_up_success string.
                    String dialogMessage = getResources().getString(R.string.sign_up_success);

                    // Append the sign up message, if any
                    if (message != null && !message.isEmpty())
                        dialogMessage += "\n" + message;

                    // Dismissing the success dialog finishes the hosting activity, closing the
                    // registration screen.
                    showUserMessageDialog(getActivity(), dialogTitle, dialogMessage, new DialogInterface.OnDismissListener() {
                        @Override public void onDismiss(DialogInterface dialog) {
                            // By default end fragment activity
                            getActivity().finish();
                        }
                    } );
                }
            }
        );
        // Tracking runs as soon as the fetch has been started, without waiting for it to complete.
        VPApplication.getInstance().getVPTracker2().trackUserRegistration();
    }

    /**
     * Hides the wait dialog and shows the failure reason exactly as the user manager supplied it.
     */
    protected void onSignInFail(String reason) {
        XRLog.d("onSignInFail");

        // Hide wait dialog
        dismissWaitDialog();
        // Show dialog with error description
        String dialogTitle = getResources().getString(R.string.error);
        showUserMessageDialog(getActivity(), dialogTitle, reason, null);
    }

    /**
     * Check if a mail address is valid.
     *
     * @return		True if it is a valid mail, false otherwise
     */
    private boolean isValidMail(String mailAddress) {
        // null is rejected before the matcher is built. Otherwise matches() requires the whole
        // string to fit Patterns.EMAIL_ADDRESS, so trailing or leading extra text fails.
        if (mailAddress == null)
            return false;
        else
            return Patterns.EMAIL_ADDRESS.matcher(mailAddress).matches();
    }
}
