/*
 * Shows a banner image pinned to the bottom edge that moves between an expanded spot and a
 * collapsed one, where three quarters of its height sits below the edge. startBanner uses the
 * banner's duration to decide whether the banner opens, stays collapsed, or opens and later
 * collapses. showBanner and hideBanner post work that sets the margins, runs a 300 ms slide and
 * updates isPiedoneShown. Toggling, configuration changes and the delayed close all read that
 * flag. While the banner is open, a translucent overlay on its lower part opens a web page for a
 * WEBPAGE action, and a tap elsewhere on the container collapses it.
 */
package com.selsaria.viewerplus.ui.ads;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IAction;

public class ViewerFooterExpandableBannerView extends RelativeLayout {

    private int bottomBarFromY;
    private int bottomBarToY;
    private RelativeLayout.LayoutParams clickViewParams;
    private RelativeLayout.LayoutParams bannerViewParams;
    /**
     * Copied from the banner view once, during init, and read by the overlay's click listener.
     */
    private boolean enableClick = true;
    private IAction mBannerAction = null;
    private View clickView;
    private RelativeLayout mainContainer;
    private BannerView bannerView;
    /**
     * The bitmap size and window width stay at -1 until the expanded layout is first applied.
     */
    private int bannerHeight = -1;
    private int bannerWidth = -1;
    private int windowWidth = -1;
    /**
     * Set inside the posted runnables, so it changes when the show or hide actually runs, not when
     * it is requested.
     */
    private boolean isPiedoneShown = false;

    public ViewerFooterExpandableBannerView(Context context) {
        super(context);
        init(context);
    }

    public ViewerFooterExpandableBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewerFooterExpandableBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context) {
        inflate(context, R.layout.view_banner_footer_expandable, this);
        mainContainer = (RelativeLayout) findViewById(R.id.main_container);
        clickViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bannerView = (BannerView) findViewById(R.id.banner_footer_expandable);
        // The touch listener reads pixels from this drawing cache.
        bannerView.setDrawingCacheEnabled(true);
        bannerView.setOnTouchListener(changeColorListener);
        bannerView.setScaleType(ImageView.ScaleType.FIT_START);
        bannerViewParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        bannerViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The listener removes itself, so startBanner runs once more after the first layout, when
        // sizes are known.
        final ViewTreeObserver vto = bannerView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                bannerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                XRLog.d("onGlobaLayout()");
                startBanner();
            }
        });
        enableClick = bannerView.getEnabledClickable();
        mBannerAction = bannerView.getmBannerAction();
        clickView = new View(context);
        mainContainer.addView(clickView);
        clickView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.translucent_black_20));
        clickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XRLog.d("onClick() - clickEnabled " + enableClick);
                // A click does nothing unless an action exists and clicking is enabled. Only
                // WEBPAGE actions are handled, and their URL comes from the definition's URL key.
                if ((mBannerAction != null) && (enableClick)) {
                    XRLog.d("bannerAction is not null");
                    if (mBannerAction.getType().equals("WEBPAGE")) {
                        String url = (String) mBannerAction.getDefinition().get("URL");
                        XRLog.d("showing advertise page: " + url);

                        final Intent i = new Intent(context, VPWebViewActivity.class);
                        i.putExtra("url", url);
                        context.startActivity(i);
                    }
                }

            }
        });
        // Runs before the first layout, while the measured height is still 0. The global layout
        // listener above calls it again once real sizes exist.
        startBanner();
    }

    private void toogleMainContainer() {
        XRLog.d("toogleMainContainer - isPiedoneShown: " + isPiedoneShown);
        // While the banner is expanded, the whole container takes clicks and collapses it. While
        // collapsed, the container is made non-clickable so touches reach whatever lies behind it.
        if (isPiedoneShown) {
            mainContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideBanner();
                }
            });
            mainContainer.setClickable(true);
        } else {
            mainContainer.setOnClickListener(null);
            mainContainer.setClickable(false);
        }
    }

    public boolean hasBanner() {
        return bannerView.hasBanner();
    }

    /**
     * Zero selects the expanded layout. Any other value becomes the bottom margin, and a negative
     * one pushes the banner that many pixels below the edge.
     */
    private void setMarginFooterExpandable(int heigthToHide) {
        switch (heigthToHide) {
            case 0:
                XRLog.d("case 0");
                bannerViewParams.setMargins(0, 0, 0, 0);
                bannerView.setLayoutParams(bannerViewParams);
                // Zero specs are UNSPECIFIED, so the view measures at its natural size before the
                // bitmap size is read.
                bannerView.measure(0, 0);
                bannerWidth = bannerView.getBitmapWidth();

                bannerHeight = bannerView.getBitmapHeight();
                // The overlay takes the banner's bounds through these rules, and the top margin
                // set below trims its upper part.
                clickViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                clickViewParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.banner_footer_expandable);
                clickViewParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.banner_footer_expandable);
                clickViewParams.addRule(RelativeLayout.ALIGN_TOP, R.id.banner_footer_expandable);
                clickViewParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.banner_footer_expandable);

                WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                windowWidth = size.x;
                // For a 200 px bitmap the top margin is 50, so the overlay covers the lower 150
                // px, exactly the part that the collapsed state hides.
                clickViewParams.setMargins(0, (bannerHeight * 25) / 100, 0, 0);
                clickView.setLayoutParams(clickViewParams);
                clickView.setVisibility(VISIBLE);
                break;

            default:
                // While collapsed the overlay is gone, so a tap cannot open the web page.
                clickView.setVisibility(GONE);
                bannerViewParams.setMargins(0, 0, 0, heigthToHide);
                bannerView.setLayoutParams(bannerViewParams);
        }
    }

    private int getFooterExpandableHeightToHide() {
        // Negative three quarters of the measured height, using integer division: 200 gives -150,
        // and 201 also gives -150.
        return -((bannerView.getMeasuredHeight() * 75) / 100);
    }

    private void hideBanner() {
        // Posting runs the change on the UI thread after work already queued, such as a pending
        // layout.
        post(new Runnable() {
            @Override
            public void run() {
                XRLog.d("hideBanner - getFooterExpandableHeightToHide(): " + getFooterExpandableHeightToHide());
                setMarginFooterExpandable(getFooterExpandableHeightToHide());
                // The banner starts at its expanded spot above the new margins. With a height of
                // 200, hiding animates from -150 to 0.
                bottomBarFromY = getFooterExpandableHeightToHide();
                bottomBarToY = 0;
                XRLog.d("HIDE - BOTTOM FROM " + bottomBarFromY + " TO " + bottomBarToY);
                animationBanner(bottomBarFromY, bottomBarToY);
                isPiedoneShown = false;
                toogleMainContainer();
            }
        });
    }

    private void showBanner() {
        post(new Runnable() {
            @Override
            public void run() {
                // Removing the margin moves the banner up at once. Starting the slide at the
                // positive hide amount draws it where it sat collapsed, so it appears to rise.
                setMarginFooterExpandable(0);

                bottomBarFromY = -getFooterExpandableHeightToHide();

                XRLog.d("showBanner - getFooterExpandableHeightToHide(): " + getFooterExpandableHeightToHide());
                // With a height of 200, showing animates from 150 to 0.
                bottomBarToY = 0;
                XRLog.d("SHOW - BOTTOM FROM " + bottomBarFromY + " TO " + bottomBarToY);
                animationBanner(bottomBarFromY, bottomBarToY);
                isPiedoneShown = true;
                toogleMainContainer();
            }
        });
    }

    public void startBanner() {
        // The duration selects the mode: -1 opens and stays open, 0 collapses at once without
        // animation, and any other value opens and collapses after that many seconds. For example,
        // 5 collapses after 5000 ms.
        switch (bannerView.getmBannerDuration()) {
            case -1:
                showBanner();
                break;

            case 0:
                setMarginFooterExpandable(getFooterExpandableHeightToHide());
                break;

            default:
                showBanner();
                // The flag is checked when the delay ends, because showBanner only updates it
                // once its posted runnable runs.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If the banner was already collapsed before the delay ended, nothing more
                        // happens.
                        if (isPiedoneShown) {
                            hideBanner();
                        }
                    }
                }, bannerView.getmBannerDuration() * 1000);
                break;
        }
    }

    private void animationBanner(int bottomBarFromY, int bottomBarToY) {
        // ABSOLUTE values are pixel offsets from the view's laid-out position, and only Y moves.
        TranslateAnimation toolbarBottomAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
                0.0f, Animation.ABSOLUTE, bottomBarFromY,
                Animation.ABSOLUTE, bottomBarToY);
        // The end frame is held until onAnimationEnd clears it. Because every slide ends at 0,
        // clearing leaves the banner at its layout position.
        toolbarBottomAnimation.setFillAfter(true);
        toolbarBottomAnimation.setDuration(300);
        toolbarBottomAnimation
                .setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bannerView.clearAnimation();
                    }
                });
        bannerView.startAnimation(toolbarBottomAnimation);
    }

    // Touches on transparent pixels of the banner are not consumed
    private final OnTouchListener changeColorListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Copies the view's drawing cache so the colour of the touched pixel can be read.
            Bitmap bmp = Bitmap.createBitmap(v.getDrawingCache());
            int color = 0;
            try {
                // Coordinates outside the bitmap make getPixel throw. The catch leaves color at 0,
                // so those touches count as transparent.
                color = bmp.getPixel((int) event.getX(), (int) event.getY());

            } catch (Exception e) {
            }
            // 0 is a fully transparent pixel. Setting a listener marks the view clickable, so
            // clickable is cleared again afterwards, leaving the banner with no click handling of
            // its own.
            if (color == 0) {
                bannerView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                bannerView.setClickable(false);
                return false;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    XRLog.d("Action Down");
                    // Only the press toggles the banner. Returning true for it keeps the rest of
                    // the gesture on the banner, where the later events are only logged.
                    toggleFooterExpandableAnimated();
                    break;
                case MotionEvent.ACTION_UP:
                    XRLog.d("Action Up");
                    break;
                case MotionEvent.ACTION_CANCEL:
                    XRLog.d("Action Cancel");
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                    XRLog.d("Action Outside");
                    break;
                case MotionEvent.ACTION_MOVE:
                    XRLog.d("Action Move");
                    break;
                case MotionEvent.ACTION_SCROLL:
                    XRLog.d("Action Scroll");
                    break;
            }
            return true;
        }
    };

    protected void toggleFooterExpandableAnimated() {
        XRLog.d("toggleFooterExpandableAnimated");
        if (isPiedoneShown) {
            hideBanner();
        } else {
            showBanner();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        XRLog.d("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        // Reapplies the current state so the margins, the overlay and the slide are recomputed for
        // the new size.
        if (isPiedoneShown) {
            showBanner();
        } else {
            hideBanner();
        }
    }

}
