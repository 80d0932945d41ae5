/*
 * Opens a WebView on the url extra with JavaScript and pinch zoom on, the zoom buttons hidden, and
 * a plain WebViewClient so links load in the same view. fitContent turns on wide viewport and
 * overview mode together, so the page is laid out at its own width and zoomed out to the screen.
 * Back steps through the WebView history before leaving, while up leaves at once.
 */
package com.selsaria.viewerplus.core;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;

/**
 * Shows a web page inside the app. Extras: "url" (the page), "label" (the title, the app name
 * when absent) and "fitContent" (zoom the page out to the screen width).
 */
public class VPWebViewActivity extends AppCompatActivity {

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_LABEL = "label";
    public static final String EXTRA_FIT_CONTENT = "fitContent";

    /**
     * Set in onCreate, and onBackPressed reads it. It is protected so subclasses can reach the
     * view.
     */
    protected WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        String url = getIntent().getStringExtra(EXTRA_URL);
        String label = getIntent().getStringExtra(EXTRA_LABEL);
        // False when the extra is missing.
        boolean fitContent = getIntent().getBooleanExtra(EXTRA_FIT_CONTENT, false);
        XRLog.d("url: " + url + " fitContent: " + fitContent);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // With no label the action bar keeps its default title.
            if (label != null) {
                getSupportActionBar().setTitle(label);
            }
        }

        mWebView = (WebView) findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        // Both settings follow fitContent. Wide viewport uses the page's own layout width, and
        // overview mode zooms out so that width fits the screen.
        mWebView.getSettings().setLoadWithOverviewMode(fitContent);
        mWebView.getSettings().setUseWideViewPort(fitContent);
        // Links open in this screen, not in the browser.
        mWebView.setWebViewClient(new WebViewClient());
        // A missing url leaves the view blank.
        if (url != null) {
            mWebView.loadUrl(url);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // While the WebView has a previous page, back returns to it. Only then does back end the
        // screen.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
