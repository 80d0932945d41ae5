package com.selsaria.viewerplus.application.settings.user;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;

/**
 * Login screen: hosts the login fragment named by the class loader. The login form's links push
 * the sign-in and recover-password fragments on the back stack. A successful login ends the
 * screen with RESULT_OK.
 */
public class VPLoginActivityNew extends AppCompatActivity implements VPLoginFragment.OnLoginSuccess {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            Fragment fragment = newFragment(VPApplication.getInstance().getVPClassLoader().getLoginFragmentClass());
            if (fragment != null) {
                getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onLoginSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The sign-up link of the login form (android:onClick).
     */
    public void actionSignUp(View v) {
        showFragment(VPApplication.getInstance().getVPClassLoader().getSignInFragmentClass());
    }

    /**
     * The recover-password link of the login form (android:onClick).
     */
    public void actionRecoverPassword(View v) {
        showFragment(VPApplication.getInstance().getVPClassLoader().getRecoverPasswordFragmentClass());
    }

    /**
     * Up goes back to the login form from a pushed fragment, and closes the screen from the form.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack();
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showFragment(Class<?> fragmentClass) {
        Fragment fragment = newFragment(fragmentClass);
        if (fragment != null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).addToBackStack(null).commit();
        }
    }

    private Fragment newFragment(Class<?> fragmentClass) {
        try {
            return (Fragment) fragmentClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            XRLog.e("cannot create fragment " + fragmentClass + ": " + e);
            return null;
        }
    }
}
