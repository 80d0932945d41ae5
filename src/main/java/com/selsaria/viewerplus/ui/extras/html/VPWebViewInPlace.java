/*
 * Shows a single WebView that fills this layout and exposes loading a URL into it and destroying
 * it. The web view is set up with JavaScript, file access, DOM storage and wide-viewport overview
 * scaling. The layout takes a size only when its parent gives an exact one, and onLayout then
 * stretches the web view over its whole bounds. Touches normally keep the parent from
 * intercepting. During a move where the page can no longer scroll right, the parent may take the
 * gesture, so a swipe past the right edge can reach it.
 */
package com.selsaria.viewerplus.ui.extras.html;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

/*
 * Web view shown in place that loads a given URL.
 */
public class VPWebViewInPlace extends RelativeLayout {

    /**
     * Created once in init, so it is set for every method called after construction.
     */
    private WebView mWebView;

    public VPWebViewInPlace(Context context) {

        super(context);
        init(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init(Context context){
        mWebView = new WebView(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mWebView.setLayoutParams(lp);

        WebSettings settings = mWebView.getSettings();
        // Plugin state is set only below API 18, the versions where this setting still has an
        // effect.
        if (Build.VERSION.SDK_INT < 18) {
            settings.setPluginState(WebSettings.PluginState.ON);
        }

        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        // The smallest initial scale, together with overview mode and wide viewport below, makes
        // the page open zoomed out to its full width.
        mWebView.setInitialScale(1);

        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // A bare chrome client is attached, so every chrome callback keeps its default behaviour.
        mWebView.setWebChromeClient(new WebChromeClient(){});
        addView(mWebView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec,
                heightMeasureSpec);

        int resolvedWidth;
        int resolvedHeight;

        // Only an EXACTLY spec yields a size; AT_MOST and UNSPECIFIED resolve to 0. So with
        // wrap_content this view measures 0x0 and needs a fixed or match_parent size under a sized
        // parent.
        switch (MeasureSpec.getMode(widthMeasureSpec)) {
            case MeasureSpec.EXACTLY:
                resolvedWidth = MeasureSpec.getSize(widthMeasureSpec);
                break;
            default:
                resolvedWidth = 0;
        }

        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.EXACTLY:
                resolvedHeight = MeasureSpec.getSize(heightMeasureSpec);
                break;
            default:
                resolvedHeight = 0;
        }

        setMeasuredDimension(resolvedWidth,
                resolvedHeight);
    }

    @Override
    protected void onLayout(boolean changed,
                            int l,
                            int t,
                            int r,
                            int b) {

        super.onLayout(changed,
                l,
                t,
                r,
                b);

        // The web view is placed in local coordinates from (0,0) to this view's width and height,
        // whatever its own measurement was. For example, an 800x600 view gives layout(0, 0, 800,
        // 600).
        if (mWebView != null) {
            float xPos = 0f;
            float yPos = 0;

            float xNewDestination = xPos + getWidth();
            float yNewDestination = yPos + getHeight();

            mWebView.layout((int)xPos,
                    (int)yPos,
                    (int)xNewDestination,
                    (int)yNewDestination);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A move while the page can still scroll right falls through to the default case, as does
        // every other action, and the parent is kept from intercepting. Only a move with no room
        // left to the right lets the parent intercept.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Let the parent take over once the content can't scroll further right.
                if (!mWebView.canScrollHorizontally(1)) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return super.onInterceptTouchEvent(ev);
                }
            default:
                getParent().requestDisallowInterceptTouchEvent(true);
                return super.onInterceptTouchEvent(ev);
        }
    }

    public void loadUrl(String url){
        mWebView.loadUrl(url);
    }

    /**
     * After destroy the web view must not be used again, so loadUrl is not valid afterwards.
     */
    public void destroy(){
        mWebView.destroy();
    }
}
