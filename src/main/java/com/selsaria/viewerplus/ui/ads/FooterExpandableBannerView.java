/*
 * Shows a bottom-aligned banner image that can slide down until only a "maniglia" strip at its top
 * stays on screen, and slide back up when that strip is tapped. The strip's bounds are found by
 * scanning the banner's drawing-cache bitmap for pixels that are neither fully transparent nor the
 * translucent_black_20 color. Those bounds drive both touch routing and how far the bottom margin
 * pushes the banner below the edge. Banner touches go through changeColorListener: gap pixels feed
 * outGestureDetector, where a tap hides a shown banner, and maniglia pixels feed
 * manigliaGestureDetector, where a tap toggles it. mShowed and manigliaRect are the shared state,
 * and a configuration change makes the next banner-set callback re-apply show or hide instead of
 * rerunning the duration logic.
 */
package com.selsaria.viewerplus.ui.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;

/**
 * View che gestisce il banner expandable, gestendo il touch.
 * La parte piu sensibile e' la gestione dei pixel (localizzazione della maniglia)
 * e il cambio di layout params per far apparire il banner.
 */
public class FooterExpandableBannerView extends RelativeLayout {

    private RelativeLayout mainContainer;
    private BannerView bannerView;

    /**
     * Bottom-aligned params reused for every show and hide; only the bottom margin changes, and a
     * negative value moves the banner below the parent's bottom edge.
     */
    private RelativeLayout.LayoutParams bannerViewParams;
    private RelativeLayout.LayoutParams clickViewParams;

    private GestureDetector outGestureDetector;
    private GestureDetector manigliaGestureDetector;

    private boolean mShowed = false;

    /**
     * Maniglia bounds in bitmap pixels; null means not located yet or no bitmap, and it is cleared
     * whenever a new banner is set so the next read scans the new image.
     */
    private Rect manigliaRect = null;
    /**
     * Set by onConfigurationChanged and consumed once by the banner-set callback.
     */
    private boolean mConfigurationChanged = false;

    public FooterExpandableBannerView(Context context) {
        super(context);
        init(context);
    }

    public FooterExpandableBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FooterExpandableBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        XRLog.i("init");
        inflate(context, R.layout.view_banner_footer_expandable, this);
        mainContainer = (RelativeLayout) findViewById(R.id.main_container);
        bannerView = (BannerView) findViewById(R.id.banner_footer_expandable);

        // The cache must be on because both locateManiglia and the touch listener read pixels from
        // it.
        bannerView.setDrawingCacheEnabled(true);
        bannerView.setScaleType(ImageView.ScaleType.FIT_START);

        bannerViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        bannerViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        bannerView.setOnTouchListener(changeColorListener);

        bannerView.setListener(new BannerView.OnBannerSetListener() {
            @Override
            public void onBannerSettedListener() {
                XRLog.i("BannerSettedListener");
                manigliaRect = null;
                bannerView.destroyDrawingCache();

                // Posted so the new bitmap is laid out and drawn before its drawing cache is read;
                // the cache was destroyed just above.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (bannerView.getDrawingCache() != null) {
                            XRLog.d("onGlobalLayout - drawingCache not is null");
                            locateManiglia(Bitmap.createBitmap(bannerView.getDrawingCache(true)));
                            // With no located maniglia (no bitmap) nothing is applied and the
                            // banner keeps its current margins.
                            if (manigliaRect != null) {
                                // After a configuration change the state in mShowed is re-applied,
                                // which onConfigurationChanged has set to false, so the banner
                                // ends up hidden; otherwise the duration rules of startBanner run.
                                if (mConfigurationChanged) {
                                    if (mShowed) {
                                        showBanner();
                                    } else {
                                        hideBanner();
                                    }
                                    mConfigurationChanged = false;
                                } else {
                                    startBanner();
                                }


                            }
                        } else {
                            XRLog.d("drawing cache is null - Bitmap : "+ bannerView.getBitmap() +
                                    " - visibility : " + bannerView.getVisibility() + "|" + getVisibility());
                        }
                    }
                });


            }
        });

        // Only a single tap does anything here: it toggles between shown and hidden.
        manigliaGestureDetector = new GestureDetector(getContext(),
                new GestureDetector.OnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return false;
                    }

                    @Override
                    public void onShowPress(MotionEvent e) {

                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        onManigliaClicked();
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        return false;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {

                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        return false;
                    }
                });
        // Used for touches on gap pixels and on the container; a single tap hides the banner only
        // while it is shown.
        outGestureDetector = new GestureDetector(getContext(),
                new GestureDetector.OnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        XRLog.d("onDown");
                        return false;
                    }

                    @Override
                    public void onShowPress(MotionEvent e) {
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        XRLog.d("onSingleTapUp");
                        boolean ret = false;
                        if (mShowed) {
                            hideBanner();
                            ret = true;
                        }
                        return ret;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        XRLog.d("onScroll");
                        return false;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        XRLog.d("onLongPress");
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        XRLog.d("onFling");
                        return false;
                    }
                });
        // intercept touch on container to hide banner
        mainContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                XRLog.d("mainContainer onTouch");
                boolean ret = false;
                // While hidden the touch is left unconsumed so it reaches the views behind.
                if (mShowed) {
                    outGestureDetector.onTouchEvent(event);
                    ret = true;
                }
                return ret;
            }
        });

        // At construction manigliaRect is still null, so showing only clears the margin, and
        // hiding reruns the banner-set callback to locate the maniglia first.
        startBanner();
    }

    /**
     * Duration is in seconds: -1 shows indefinitely (only if a bitmap exists), 0 hides, any other
     * value shows and then hides after duration * 1000 ms, e.g. 5 gives 5000 ms.
     */
    private void startBanner() {
        XRLog.i("startBanner - duration: " + bannerView.getmBannerDuration());
        switch (bannerView.getmBannerDuration()) {
            case -1: // visibile all'infinito
                if (bannerView.getBitmap() != null) {
                    showBanner();
                }
                break;
            case 0: // hide!!
                hideBanner();
                break;
            default: // visibile per x secondi
                showBanner();
                if (mShowed) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideBanner();
                        }
                    }, bannerView.getmBannerDuration() * 1000);
                }
                break;
        }

    }

    /**
     * Scans row y = 1 only. Example, width 300 with gap pixels in columns 0–99 and 200–299 of that
     * row: the left-to-right pass stops at x = 100, the right-to-left pass stops at x = 199, then
     * column 200 is scanned down; if the body starts at y = 40 the result is Rect(100, 1, 199,
     * 40).
     */
    private void locateManiglia(Bitmap bannerBmp) {
        XRLog.d("Bitmap size: (%s,%s)", bannerBmp.getWidth(), bannerBmp.getHeight());
        if (bannerView.getBitmap() != null) {
            // A pixel counts as gap when it is 0 (fully transparent) or exactly this color.
            int colorintermezzo = ContextCompat.getColor(getContext(), R.color.translucent_black_20);
            int y = 1;
            int x;
            for (x = 0; x < bannerBmp.getWidth(); x++) {
                int pixel = bannerBmp.getPixel(x, y);
                if (pixel == 0 || pixel == colorintermezzo) { // spazio intermezzo
                } else { // eureka!
                    break;
                }
            }
            // If row 1 has no handle pixel, x equals the width here, the next loop does not run,
            // and the rect ends up with left greater than right, so contains() is false for every
            // point.
            Point manigliaTopLeft = new Point(x, y);
            // ottengo x del top right
            for (x = bannerBmp.getWidth() - 1; x > manigliaTopLeft.x; x--) {
                int pixel = bannerBmp.getPixel(x, y);
                if (pixel == 0 || pixel == colorintermezzo) { // spazio intermezzo
                } else { // eureka!
                    break;
                }
            }
            // ottengo y del botton right
            Point manigliaBottomLeft = new Point(x, y);
            // The column just right of the handle (just left of it when the handle reaches the right
            // border) is scanned down to the first non-gap pixel, the top of the banner body. If the
            // column has none, the bottom is the bitmap height.
            for (y = 1; y < bannerBmp.getHeight(); y++) {
                int pixel = bannerBmp.getPixel(x + 1 < bannerBmp.getWidth() ? x + 1 : Math.max(manigliaTopLeft.x - 1, 0), y);
                if (pixel == 0 || pixel == colorintermezzo) { // spazio intermezzo
                } else { // eureka!
                    break;
                }
            }
            Point manigliaBottomRight = new Point(x, y);
            // non mi importa bottom left
            manigliaRect = new Rect();
            // Rect.contains treats right and bottom as exclusive, so the last handle column and
            // the first body row are outside the rect.
            manigliaRect.set(manigliaTopLeft.x, manigliaTopLeft.y, manigliaBottomRight.x, manigliaBottomRight.y);
            XRLog.i("maniglia located at " + manigliaRect);
        } else { // no banner
            manigliaRect = null;
        }
    }

    private boolean isInManiglia(int x, int y) {
        return manigliaRect.contains(x, y);
    }

    protected void onManigliaClicked() {
        XRLog.i("Maniglia clicked!!!");
        toggleFooterExpandableAnimated();
    }

    /**
     * Routes each banner touch by the color under the finger, so only the visible handle and gap
     * areas react to gestures.
     */
    private OnTouchListener changeColorListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean ret = true;
            // A fresh copy of the cache is taken per event; the maniglia is located lazily on the
            // first touch if the banner-set callback has not done it.
            Bitmap bmp = Bitmap.createBitmap(v.getDrawingCache());
            if (manigliaRect == null) {
                locateManiglia(bmp);
            }
            XRLog.i("onTouch (%s,%s)", event.getX(), event.getY());
            // A finger dragged beyond the banner's edge reads the nearest pixel of the banner.
            int colorScreen = bmp.getPixel(Math.min(Math.max((int) event.getX(), 0), bmp.getWidth() - 1),
                    Math.min(Math.max((int) event.getY(), 0), bmp.getHeight() - 1));
            if ((colorScreen == 0) || // trasparente
                    (colorScreen == ContextCompat.getColor(getContext(), R.color.translucent_black_20))) {
                outGestureDetector.onTouchEvent(event);
            } else if (manigliaRect.contains((int) event.getX(), (int) event.getY())) {
                manigliaGestureDetector.onTouchEvent(event);
            } else {
                // Touches on the banner body are left unconsumed.
                ret = false;
            }
            return ret;
        }
    };


    public boolean hasBanner() {
        return bannerView.hasBanner();
    }

    /**
     * Hide distance is cache height minus manigliaRect.bottom: with height 250 and bottom 40 the
     * banner is translated from -210 to 0 and the bottom margin becomes -210, leaving the top 40
     * px on screen.
     */
    private void hideBanner() {
        if (manigliaRect != null) {
            XRLog.d("hideBanner - bannerHeight:%s - manigliaHeight:%s",
                    bannerView.getDrawingCache().getHeight(), manigliaRect.bottom);
            animationBanner(-(bannerView.getDrawingCache().getHeight() - manigliaRect.bottom), 0);
            setMarginFooterExpandable(-(bannerView.getDrawingCache(true).getHeight() - manigliaRect.bottom));
        } else {
            XRLog.i("maniglia not located!");
            // Without bounds the banner-set callback is rerun, which locates the maniglia on the
            // next frame and then applies show or hide.
            bannerView.getListener().onBannerSettedListener();
        }
        mShowed = false;
    }

    /**
     * Uses the same distance as hideBanner with the start and end offsets swapped and resets the
     * margin to zero; mShowed becomes true even when the maniglia is not located.
     */
    private void showBanner() {
        if (manigliaRect != null) {
            XRLog.d("showBanner - bannerHeight:%s - manigliaHeight:%s",
                    bannerView.getDrawingCache().getHeight(), manigliaRect.bottom);
            animationBanner(0, -(bannerView.getDrawingCache().getHeight() - manigliaRect.bottom));
            setMarginFooterExpandable(0);
        } else {
            setMarginFooterExpandable(0);
        }
        mShowed = true;
    }

    /**
     * 0 clears all margins so the banner sits fully on screen; any other value becomes the bottom
     * margin, negative to push the banner down.
     */
    private void setMarginFooterExpandable(int heigthToHide) {
        switch (heigthToHide) {
            case 0: // show!
                XRLog.d("case 0");
                bannerViewParams.setMargins(0, 0, 0, 0);
                bannerView.setLayoutParams(bannerViewParams);
                bannerView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                int bannerWidth = bannerView.getBitmapWidth();
                int bannerHeight = bannerView.getBitmapHeight();
                WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                break;
            default: // lascio visibile la maniglia per hide!
                bannerViewParams.setMargins(0, 0, 0, heigthToHide);
                bannerView.setLayoutParams(bannerViewParams);
                break;
        }
    }


    /**
     * Vertical translation in absolute pixels over 1000 ms; fillAfter holds the end offset until
     * clearAnimation runs in onAnimationEnd, after which the view sits at the position its layout
     * params give it.
     */
    private void animationBanner(int bottomBarFromY, int bottomBarToY) {
        TranslateAnimation toolbarBottomAnimation =
                new TranslateAnimation(
                        Animation.ABSOLUTE,
                        0.0f,
                        Animation.ABSOLUTE,
                        0.0f,
                        Animation.ABSOLUTE,
                        bottomBarFromY,
                        Animation.ABSOLUTE,
                        bottomBarToY);

        toolbarBottomAnimation.setFillAfter(true);
        toolbarBottomAnimation.setDuration(1000);
        toolbarBottomAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                bannerView.clearAnimation();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                bannerView.clearAnimation();
            }
        });
        bannerView.startAnimation(toolbarBottomAnimation);
    }

    /**
     * Entry point for a tap on the maniglia.
     */
    protected void toggleFooterExpandableAnimated() {
        XRLog.d("toggleFooterExpandableAnimated");
        if (mShowed) {
            hideBanner();
        } else {
            showBanner();
        }
    }

    /**
     * mShowed is forced to false so the next banner-set callback hides the banner once the
     * maniglia has been located again.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        XRLog.d("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        mConfigurationChanged = true;
        mShowed = false;
    }
}
