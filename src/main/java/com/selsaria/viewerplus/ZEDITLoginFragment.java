/*
 * Login fragment that builds its own view: it locks phones to portrait, picks the login message
 * text by the configured store, and binds the username and password fields and the login button. A
 * tap on the button checks for a connection, then shows a wait dialog and calls the inherited
 * actionLogin.
 */
package com.selsaria.viewerplus;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.application.settings.user.VPLoginFragment;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import it.brirelor.viewerplus.zedit.R;

public class ZEDITLoginFragment extends VPLoginFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // Only smartphones are locked to portrait; other devices keep their orientation.
        if (VPUtilities.isSmartphone()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // mainView, mUserField and mPasswordField are base class fields, filled here from this
        // layout.
        mainView = inflater.inflate(R.layout.dialog_login, container, false);

        // messaggio dinamico alternativo
        TextView loginDialogText = (TextView) mainView.findViewById(R.id.magbox_login_dialog_text);
        VPConfiguration vpConf = VPApplication.getInstance().getVPConfiguration();
        VPConfiguration.Store store = vpConf.getStore();

        // KOBO, NONE, AMAZON and PLAYSTORE share one text and SAMSUNG has its own; any store value
        // not listed keeps the text set in the layout.
        switch (store) {

            case KOBO:
            case NONE:
            case AMAZON:
            case PLAYSTORE:
                loginDialogText.setText(getResources().getString(R.string.magbox_login_dialog_text_google));
                break;
            case SAMSUNG:
                loginDialogText.setText(getResources().getString(R.string.magbox_login_dialog_text_samsung));
                break;

        }

        mUserField = (EditText) mainView.findViewById(R.id.username_field);
        mPasswordField = (EditText) mainView.findViewById(R.id.password_field);
        Button loginButton =(Button) mainView.findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XRLog.d("onClick login");
                // Without a connection only a long toast is shown and no login is attempted.
                if(!VPUtilities.isConnectionAvailable()) {
                    VPToastUtils.showToastWithDuration(R.string.connection_not_available, Toast.LENGTH_LONG);
                }else {
                    showWaitDialog(getActivity(), false);
                    actionLogin();
                }
            }
        });
        return mainView;
    }
}
