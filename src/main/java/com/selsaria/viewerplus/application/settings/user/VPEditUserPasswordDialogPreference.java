/*
 * Shows a dialog for changing the signed-in user's password. The save button reads the old, new
 * and confirm fields and checks that new and confirm match. If they match, it sends old_password
 * and new_password through the user manager while a wait dialog is shown. A listener, registered
 * when the dialog view is built and removed on dismiss, receives the outcome. Success shows a
 * message whose dismissal closes this dialog; failure shows a fixed message and leaves the form
 * open.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.user.OnEditUserPasswordEventListener;
import com.selsaria.viewerplus.graphic.dialog.VPUserMessageDialog;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VPEditUserPasswordDialogPreference extends DialogPreference {
    protected AbstractVPUserManager userManager;

    private EditText mOldPasswordField;
    private EditText mNewPasswordField;
    private EditText mNewPasswordConfirmField;

    private VPWaitDialog waitDialog;

    /**
     * Built once in init, so the same instance added in onCreateDialogView is the one removed in
     * onDismiss.
     */
    private OnEditUserPasswordEventListener onEditUserPasswordEventListener;

    public VPEditUserPasswordDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VPEditUserPasswordDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

        // Both constructors call init, so the manager and listener exist before the dialog view is
        // ever built.
        userManager = VPApplication.getInstance().getUserManager();

        onEditUserPasswordEventListener = new OnEditUserPasswordEventListener() {
            @Override
            public void onEditPasswordSuccess() {
                VPEditUserPasswordDialogPreference.this.onEditPasswordSuccess();
            }

            @Override
            public void onEditPasswordFail(String reason) {
                VPEditUserPasswordDialogPreference.this.onEditPasswordFail(reason);
            }
        };
    }

    @Override
    protected View onCreateDialogView() {
        View mainView = super.onCreateDialogView();

        mOldPasswordField = (EditText) mainView.findViewById(R.id.old_password_field);
        mNewPasswordField = (EditText) mainView.findViewById(R.id.new_password_field);
        mNewPasswordConfirmField = (EditText) mainView.findViewById(R.id.new_password_confirm_field);

        // button save
        Button saveButton = (Button) mainView.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VPEditUserPasswordDialogPreference.this.editUserPasswordAction();
            }
        });


        // Subscribed for each dialog view; results of editUserPassword reach this preference only
        // while it is subscribed.
        userManager.addOnEditUserPasswordEventListener(onEditUserPasswordEventListener);

        return mainView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        userManager.removeOnEditUserPasswordEventListener(onEditUserPasswordEventListener);
        super.onDismiss(dialog);
    }

    protected void editUserPasswordAction() {

        // get password fields
        String oldPasswordValue = mOldPasswordField.getEditableText().toString();
        String newPasswordValue = mNewPasswordField.getEditableText().toString();
        String newPasswordConfirmValue = mNewPasswordConfirmField.getEditableText().toString();

        // check form validation
        String formErrorMessage = "";

        // Only the new and confirm values are compared; for example, "abc1" against "abc2" appends
        // the mismatch message and no request is sent.
        if (!newPasswordValue.equals(newPasswordConfirmValue)) {
            formErrorMessage += getContext().getResources().getString(R.string.error_new_password_confirm_must_match);
        }

        if (formErrorMessage.isEmpty()) {
            List<NameValuePair> parameters = new ArrayList<>();
            parameters.add(new BasicNameValuePair("old_password", oldPasswordValue));
            parameters.add(new BasicNameValuePair("new_password", newPasswordValue));

            // The wait dialog is shown before the request, so a callback that arrives at once
            // still finds it to dismiss.
            showWaitDialog();

            userManager.editUserPassword(parameters);

        } else {
            String dialogTitle = getContext().getResources().getString(R.string.error);
            showDialogUserMessage(dialogTitle, formErrorMessage, false);
        }

    }

    /**
     * Passing true means that closing the success message also dismisses the preference dialog,
     * which then unsubscribes in onDismiss.
     */
    private void onEditPasswordSuccess() {
        XRLog.d("onEditPasswordSuccess");
        dismissWaitDialog();

        String dialogTitle = getContext().getResources().getString(R.string.success);
        String dialogMessage = getContext().getResources().getString(R.string.password_update_success);

        showDialogUserMessage(dialogTitle, dialogMessage, true);
    }

    /**
     * Shows a fixed resource message rather than the reasons passed in, and keeps the form open so
     * the user can try again.
     */
    private void onEditPasswordFail(String failReasons) {
        XRLog.d("onEditPasswordFail");
        dismissWaitDialog();

        String dialogTitle = getContext().getResources().getString(R.string.error);
        String dialogMessage = getContext().getResources().getString(R.string.password_update_fail);
        showDialogUserMessage(dialogTitle, dialogMessage, false);
    }

    protected void showWaitDialog() {
        waitDialog = new VPWaitDialog(getContext(), false, null);
        waitDialog.show();

    }

    protected void dismissWaitDialog() {
        // Checking for null and isShowing makes this harmless when no wait dialog exists; clearing
        // the field means the next save creates a fresh one.
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
        waitDialog = null;
    }

    protected void showDialogUserMessage(String dialogTitle, String userMessage, final boolean finishActivityOnDismiss) {

        VPUserMessageDialog dialog = new VPUserMessageDialog(getContext(), dialogTitle, userMessage, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // True only when called from onEditPasswordSuccess; the error paths leave the form
                // open after the message is closed.
                if (finishActivityOnDismiss) {

                    // close dialog
                    getDialog().dismiss();
                }
            }
        });
        dialog.show();
    }
}
