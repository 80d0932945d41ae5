/*
 * Shows a login form inside the login activity and passes a successful login up to it. onAttach
 * requires the activity to implement OnLoginSuccess. onCreate retains the fragment and subscribes
 * a login listener to the shared user manager until onDestroy. The login button checks
 * connectivity, shows a wait dialog and calls actionLogin, which sends the username and password
 * and sets a pending flag. The listener forwards results only while that flag is set. On success
 * the catalog is fetched again, and the wait dialog is hidden and the activity notified only when
 * that fetch completes.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.VPBaseFragment;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.user.OnLoginEventListener;
import com.selsaria.viewerplus.core.user.VPUserManager;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VPLoginFragment extends VPBaseFragment {

    protected AbstractVPUserManager mUserManager;

    protected EditText mUserField;
    protected EditText mPasswordField;

    protected View mainView = null;

    // listeners
    private OnLoginEventListener onLoginEventListener;
    /**
     * Set true just before a login is sent and reset by the first success or fail callback, so
     * each request's result is handled at most once.
     */
    private boolean mLoginPending;

    protected OnLoginSuccess mOnLoginSuccessActivityCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // If the activity lacks the interface the cast fails, and the rethrown exception names
            // the offending class.
            mOnLoginSuccessActivityCallback = (OnLoginSuccess) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getName()
                    + " must implement "
                    + OnLoginSuccess.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps its listener subscription and pending flag across
        // configuration changes, so a login started before a rotation still gets its result.
        setRetainInstance(true);

        // user manager
        mUserManager = VPApplication.getInstance().getUserManager();

        // on login event listener
        onLoginEventListener = new OnLoginEventListener() {
            @Override
            public void onLoginSuccess() {
                if (mLoginPending) {
                    mLoginPending = false;
                    VPLoginFragment.this.onLoginSuccess();
                }
            }
            @Override
            public void onLoginFail(String reason, VPUserManager.WebServiceStatusCodeResponse result) {
                if (mLoginPending) {
                    mLoginPending = false;
                    VPLoginFragment.this.onLoginFail(reason, result);
                }
            }
        };

        // subscribe to user events
        mUserManager.addOnLoginEventListener(onLoginEventListener);

        // Show the Up button in the action bar.
        android.support.v7.app.ActionBar actionBar = ((VPLoginActivityNew)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // force portrait mode on smartphone devices
        if (VPUtilities.isSmartphone()) {
            // Runs each time the view is created, so on phones the host activity stays locked to
            // portrait while this form is shown.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // inflate the layout for this fragment
        mainView = inflater.inflate(R.layout.dialog_login, container, false);

        // user / email input
        mUserField = (EditText) mainView.findViewById(R.id.username_field);

        // password input
        mPasswordField = (EditText) mainView.findViewById(R.id.password_field);

        // fix password font
        mPasswordField.setTypeface(mUserField.getTypeface());

        // action button
        Button loginButton = (Button) mainView.findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // check internet availability
                if (!VPUtilities.isConnectionAvailable()) {
                    VPToastUtils.showToastWithDuration(R.string.connection_not_available, Toast.LENGTH_LONG);
                } else {
                    // The wait dialog is shown here rather than in actionLogin; the empty-field
                    // path in actionLogin calls onLoginFail directly, which hides it again.
                    VPLoginFragment.this.showWaitDialog(getActivity(), false); // wait indicator
                    VPLoginFragment.this.actionLogin();
                }
            }
        });

        return mainView;
    }

    /**
     * Login events are subscribed in onCreate and unsubscribed in onDestroy, so the result of a login
     * started here is delivered even while the fragment is paused (or under the sign-up form); other
     * login events, such as background re-logins, are ignored.
     */
    @Override
    public void onResume() {
        super.onResume();

        android.support.v7.app.ActionBar actionBar = ((VPLoginActivityNew)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            // change action bar title
            actionBar.setTitle(R.string.login);
        }

        // track
        VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(VPAppSection.LOGIN);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // unsubscribe to user events
        mUserManager.removeOnLoginEventListener(onLoginEventListener);

        super.onDestroy();
    }

    protected void actionLogin() {

        // get login info
        String usernameValue = mUserField.getText().toString();
        String passwordValue = mPasswordField.getText().toString();

        // login request!
        XRLog.d("login: " + usernameValue);

        // Because && binds tighter than ||, this branch runs when either field is empty; for
        // example, "bob" with an empty password goes to onLoginFail with the empty-data message
        // and no request is sent.
        if (usernameValue != null && usernameValue.length() == 0
                || passwordValue != null && passwordValue.length() == 0) {
            onLoginFail(getResources().getString(R.string.empty_data), null);
        } else if (usernameValue != null && usernameValue.length() > 0
                && passwordValue != null && passwordValue.length() > 0) {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("username", usernameValue));
            params.add(new BasicNameValuePair("password", passwordValue));

            // The flag is set before calling login, so a callback the manager delivers straight
            // away is still accepted.
            mLoginPending = true;
            mUserManager.login(params);
        }
    }

    protected void onLoginSuccess() {
        XRLog.d("onLoginSuccess!");

        // fetch new catalog
        VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
            @Override
            public void onFetchComplete(ICatalogNew catalog, DownloadResult result) {
                // hide progress!
                VPLoginFragment.this.dismissWaitDialog();

                // call activity method
                mOnLoginSuccessActivityCallback.onLoginSuccess();
            }
        });

        // Track
        VPApplication.getInstance().getVPTracker2().trackUserLogin(true, mUserField.getText().toString());
    }

    /**
     * Called both for server failures and for empty fields (with a null result); it hides the wait
     * dialog and shows the reason under the login error title with no dismiss action.
     */
    protected void onLoginFail(String reason, VPUserManager.WebServiceStatusCodeResponse result) {
        XRLog.d("onLoginFail!");
        dismissWaitDialog();


        showUserMessageDialog(
                getActivity(),
                getActivity().getResources().getString(R.string.user_login_error),
                reason,
                null);

        // Track
        VPApplication.getInstance().getVPTracker2().trackUserLogin(false, mUserField.getText().toString());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;

        // The Up button pops the activity's fragment back stack, returning to the previous
        // fragment rather than finishing the activity.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // back to settings section
                getActivity().getFragmentManager().popBackStack();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }

        return retValue;
    }

    public EditText getUserField() {
        return mUserField;
    }

    public EditText getPasswordField() {
        return mPasswordField;
    }


    // Container Activity must implement this interface so fragment can deliver messages
    public interface OnLoginSuccess {
        public void onLoginSuccess();
    }
}
