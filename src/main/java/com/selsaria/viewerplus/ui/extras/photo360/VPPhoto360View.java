/*
 * Renders a local image inside a WebView by filling an asset HTML template with the image URI and
 * its pixel width and height. The page is loaded with the asset folder as its base URL. The view
 * inflates a layout holding the web view and an icon image. Every touch on the web view keeps the
 * parent from intercepting and passes the icon and the current timer to a visibility helper. A
 * touch that stays within 3 px of its down point ends in a click on this view. Sizing follows the
 * exact-only rule in onMeasure.
 */
package com.selsaria.viewerplus.ui.extras.photo360;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArea;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.IOException;

public class VPPhoto360View extends RelativeLayout {

    /**
     * Path inside the app's assets. Its contents are used as a String.format pattern that receives
     * the image URI, width and height in that order.
     */
    private static final String TEMPLATE_FILEPATH = "Photo360/360.html";

    private WebView mWebView;
    /**
     * Gesture state shared across touch events: reset on DOWN, set on MOVE and read on UP to tell
     * a tap from a drag.
     */
    private boolean mMoveOccurred;
    private float mDownPosX;
    private float mDownPosY;

    public IArea mArea;
    private ImageView mIconImageView;

    /**
     * The helper returns a new timer and the field is replaced with it on each touch, so the
     * previous timer is handed back in every time.
     */
    private CountDownTimer mIconTimer = null;


    public VPPhoto360View(Context context, AttributeSet attrs, int defStyle, IArea area) {
        super(context, attrs, defStyle);
        init(area);
    }

    public VPPhoto360View(Context context, AttributeSet attrs, IArea area) {
        super(context, attrs);
        init(area);
    }

    public VPPhoto360View(Context context, IArea area) {
        super(context);
        init(area);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec,
                heightMeasureSpec);

        int resolvedWidth;
        int resolvedHeight;

        // Only EXACTLY specs give a size; any other mode resolves to 0, so the parent must give
        // fixed dimensions.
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

    @SuppressLint("SetJavaScriptEnabled")
    private void init(IArea area){
        mArea = area;

        // Inflating into this view adds the layout's children directly. Both ids below must exist
        // in that layout, or the lookups return null and the later calls on them fail.
        inflate(getContext(), R.layout.view_photo360_inplace, this);

        mWebView = (WebView)findViewById(R.id.webview_photo360_inplace);
        mIconImageView = (ImageView)findViewById(R.id.icon_photo360_inplace);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mWebView.setLayoutParams(lp);

        mWebView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                getParent().requestDisallowInterceptTouchEvent(true);
                mIconTimer = VPUtilities.handleVisibilityTimer(mIconImageView, mIconTimer, true);
                final int action = ev.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mMoveOccurred = false;
                        mDownPosX = ev.getX();
                        mDownPosY = ev.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Example: a down at (100,100) and a move to (104,100) gives dx 4 > 3, so
                        // the touch counts as a drag. A move to (103,102) stays a tap.
                        if(Math.abs(ev.getX() - mDownPosX) > 3 || Math.abs(ev.getY() - mDownPosY) > 3){
                            mMoveOccurred = true;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        // A touch without movement counts as a click.
                        if (!mMoveOccurred){
                            performClick();
                        }
                        break;
                }
                // This layout's onTouchEvent result is returned. When it is true the event counts
                // as consumed, and the web view's own touch handling does not run for it.
                return onTouchEvent(ev);
            }
        });

        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);

        WebSettings settings = mWebView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
    }

    public void loadImageURI(String imageURI){
        // the size is read from the file, so a file: URI is turned into its path first
        Point imageSize = VPUtilities.getImageSize(Uri.parse(imageURI).getPath());
        String htmlTemplate = "";
        try {
            htmlTemplate = VPUtilities.inputStreamToString(getContext().getAssets().open(TEMPLATE_FILEPATH));
            // If the asset cannot be opened or read, htmlTemplate stays empty and an empty page is
            // loaded below.
            htmlTemplate = String.format(htmlTemplate, imageURI, imageSize.x, imageSize.y );
        } catch (IOException e) {
            e.printStackTrace();
        }
        // With the asset base URL, relative references inside the template resolve against the
        // app's assets folder.
        mWebView.loadDataWithBaseURL("file:///android_asset/", htmlTemplate, "text/html", "UTF-8", "");
    }

    public void destroy(){
        mWebView.destroy();
    }
}
