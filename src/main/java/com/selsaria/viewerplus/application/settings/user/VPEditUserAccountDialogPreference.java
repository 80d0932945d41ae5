/*
 * Shows a dialog in which the signed-in user sees their username read-only and can change two
 * consent choices: general privacy and third-party privacy. onCreateDialogView fills the form from
 * the user manager's current user and registers a result listener. The submit button sends both
 * choices as "true"/"false" parameters through the user manager and shows a wait dialog. The
 * listener's callbacks close the wait dialog and then either dismiss this dialog or show the
 * failure reason. The listener stays registered from view creation until onDismiss.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.preference.DialogPreference;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.user.OnEditUserAccountEventListener;
import com.selsaria.viewerplus.graphic.dialog.VPUserMessageDialog;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VPEditUserAccountDialogPreference extends DialogPreference {

    /**
     * The application-wide user manager, fetched in init; it is used both to read the current user
     * and to send the edit request.
     */
    protected AbstractVPUserManager userManager;

    private EditText mUsernameField;
    private RadioButton mPrivacyAgree;
    private RadioButton mPrivacyDisagree;
    private RadioButton mPrivacyThirdyAgree;
    private RadioButton mPrivacyThirdyDisagree;

    private VPWaitDialog waitDialog;

    /**
     * Created once in init and reused, so the same instance added in onCreateDialogView is the one
     * removed in onDismiss.
     */
    private OnEditUserAccountEventListener mOnEditUserAccountEventListener;

    public VPEditUserAccountDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);

    }

    public VPEditUserAccountDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {

        // Looked up at construction, so the application must already hold its user manager when
        // the settings screen inflates this preference.
        userManager = VPApplication.getInstance().getUserManager();

        mOnEditUserAccountEventListener = new OnEditUserAccountEventListener() {
            @Override
            public void onEditAccountSuccess() {
                VPEditUserAccountDialogPreference.this.onEditAccountSuccess();
            }

            @Override
            public void onEditAccountFail(String reason) {
                VPEditUserAccountDialogPreference.this.onEditAccountFail(reason);
            }
        };

    }

    @Override
    protected View onCreateDialogView() {
        View mainView = super.onCreateDialogView();

        mUsernameField = (EditText) mainView.findViewById(R.id.username_field);
        mPrivacyAgree = (RadioButton) mainView.findViewById(R.id.privacy_agree_radio_button);
        mPrivacyDisagree = (RadioButton)  mainView.findViewById(R.id.privacy_disagree_radio_button);
        mPrivacyThirdyAgree  = (RadioButton) mainView.findViewById(R.id.privacy_thirdy_agree_radio_button);
        mPrivacyThirdyDisagree = (RadioButton) mainView.findViewById(R.id.privacy_thirdy_disagree_radio_button);

        // disable username input
        mUsernameField.setEnabled(false);

        // all fields
        mUsernameField.setText( userManager.getUser().getUsername() );
        // Each pair starts with one button checked from the stored user state; on submit only the
        // agree button of each pair is read.
        if (userManager.getUser().hasAcceptedPrivacy()) {
            mPrivacyAgree.setChecked(true);
        } else {
            mPrivacyDisagree.setChecked(true);
        }

        if (userManager.getUser().hasAcceptedThirdPartyPrivacy()) {
            mPrivacyThirdyAgree.setChecked(true);
        } else {
            mPrivacyThirdyDisagree.setChecked(true);
        }

        // action button
        Button submitButton = (Button) mainView.findViewById(R.id.submit);
        // This button inside the custom layout starts the request, separately from the buttons
        // that DialogPreference itself provides.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VPEditUserAccountDialogPreference.this.onEditUserAccount();
            }
        });

        TextView privacyLink = (TextView) mainView.findViewById(R.id.privacy_link);
        // OR-ing in UNDERLINE_TEXT_FLAG keeps the existing paint flags and adds an underline so
        // the text reads as a link.
        privacyLink.setPaintFlags(privacyLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        privacyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String dialogTitle = getContext().getResources().getString(R.string.privacy);
                String userMessage = getContext().getResources().getString(R.string.privacy_text);

                // No dismiss listener is given, so closing the privacy text simply returns to this
                // form.
                VPUserMessageDialog dialog = new VPUserMessageDialog(getContext(), dialogTitle, userMessage, null);
                // ScrollingMovementMethod lets the long privacy text scroll inside the message
                // view, and left gravity aligns it as a block of text.
                dialog.getTextView().setMovementMethod(new ScrollingMovementMethod());
                dialog.getTextView().setScrollbarFadingEnabled(true);
                dialog.getTextView().setGravity(Gravity.LEFT);
                dialog.show();
            }
        });

        // add listeners
        userManager.addOnEditUserAccountEventListener(mOnEditUserAccountEventListener);

        return mainView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Unsubscribing here stops later success or fail callbacks from reaching a dialog that has
        // already closed.
        userManager.removeOnEditUserAccountEventListener(mOnEditUserAccountEventListener);
        super.onDismiss(dialog);
    }

    private void onEditUserAccount() {
        XRLog.d("onSubmit");

        // get fields
        Boolean privacyIsChecked = mPrivacyAgree.isChecked();
        Boolean privacy3rdIsChecked = mPrivacyThirdyAgree.isChecked();

        // check form validation
        String formErrorMessage = "";

        if (formErrorMessage.isEmpty()) {
            List<NameValuePair> parameters = new ArrayList<>();
            // Both choices go out in one request; for example, agreeing to privacy and declining
            // third-party use sends privacy3rd=false and privacy=true.
            parameters.add(new BasicNameValuePair("privacy3rd", privacy3rdIsChecked.toString()));
            parameters.add(new BasicNameValuePair("privacy", privacyIsChecked.toString()));

            // The wait dialog is shown before the request starts, so it already exists when a
            // callback calls dismissWaitDialog.
            showWaitDialog();
            userManager.editUserAccount(parameters);

        } else {
            XRLog.w("Form data validation fail!");
            String dialogTitle = getContext().getResources().getString(R.string.error);
            showUserMessageDialog(dialogTitle, formErrorMessage, false);
        }

    }

    /**
     * On success the wait indicator closes and the whole preference dialog is dismissed, which
     * runs onDismiss and unregisters the listener.
     */
    protected void onEditAccountSuccess() {
        XRLog.d("onEditAccountSuccess");
        dismissWaitDialog();
        // close dialog
        getDialog().dismiss();
    }

    /**
     * On failure the form stays open for another attempt, and the reason text from the user
     * manager is shown as-is under the error title.
     */
    protected void onEditAccountFail(String reason) {
        XRLog.d("onEditAccountFail");
        dismissWaitDialog();

        String dialogTitle = getContext().getResources().getString(R.string.error);
        showUserMessageDialog(dialogTitle, reason, false);
    }

    protected void showWaitDialog() {
        waitDialog = new VPWaitDialog(getContext(), false, null);
        waitDialog.show();
    }

    protected void dismissWaitDialog() {
        // Checking for null and isShowing makes this harmless when no wait dialog exists; clearing
        // the field means the next submit creates a fresh one.
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
        waitDialog = null;
    }

    protected void showUserMessageDialog(String dialogTitle, String userMessage, final boolean finishActivityOnDismiss) {

        VPUserMessageDialog dialog = new VPUserMessageDialog(getContext(), dialogTitle, userMessage, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // When true, closing the message also dismisses this preference dialog; both
                // callers here pass false, so the form stays open.
                if (finishActivityOnDismiss) {
                    getDialog().dismiss();
                }
            }
        });
        dialog.show();
    }
}
