package com.selsaria.viewerplus.application.settings.user;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.VPBaseFragment;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.utils.VPStringUtilities;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.Locale;

/**
 * Shows the recover-password page for the configured app in a WebView. The fragment keeps no page
 * state of its own.
 */
public class VPRecoverPasswordFragment extends VPBaseFragment {

    protected AbstractVPUserManager loginManager;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginManager = VPApplication.getInstance().getUserManager();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Get the main fragment view
        View mainView = inflater.inflate(R.layout.dialog_recover_password, container, false);

        // Get web view component
        WebView webView = (WebView) mainView.findViewById(R.id.web_view);

        // Set web view settings
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Initiate download of recover password page
        if (!VPUtilities.isConnectionAvailable())
            VPToastUtils.showToastWithDuration(R.string.connection_not_available, Toast.LENGTH_LONG);

        // The page load is attempted even when no connection was reported. The toast above only
        // informs the user.
        String url = buildRecoverPasswordUrl();
        // The URL is loaded only if VPStringUtilities.checkString accepts it. Otherwise only an
        // error is logged and the WebView stays blank.
        if (VPStringUtilities.checkString(url, 1))
            webView.loadUrl(url);
        else
            XRLog.e("error");

        // Return main view
        return mainView;
    }

    /**
     * Build the recover password URL to be used in WebView.
     *
     * @return			The recover password URL
     */
    protected String buildRecoverPasswordUrl() {
        String url = getRecoverPasswordURL();
        String appName = VPApplication.getInstance().getVPConfiguration().getAppId();
        String langCode = Locale.getDefault().getLanguage().toLowerCase();
        // Positional placeholders: %1$s takes the app ID and %2$s the lowercased language. For
        // example, app ID "demo" with language "it" fills app_name=demo and l=it. Any override of
        // getRecoverPasswordURL must keep at most these two placeholders, or String.format throws.
        return String.format(url, appName, langCode);
    }

    /**
     * Get the recover password URL of the active product.
     *
     * @return			The recover password URL of the products
     */
    protected String getRecoverPasswordURL() {
        return VPApplication.getInstance().getVPConfiguration().getStringForKey("userManagement.recoverPasswordURL",
                "https://account-service.example/ViewerplusPurchases/user/recoverPassword?app_name=%1$s&l=%2$s");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null)
            actionBar.setTitle(R.string.recover_password);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();
    }
}
