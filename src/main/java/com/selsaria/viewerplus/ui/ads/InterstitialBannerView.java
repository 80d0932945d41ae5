/*
 * Inflates a squared banner layout and exposes its three parts, the banner, a close icon and a
 * transparent view, so the caller can attach click listeners to each and reveal the overlay
 * controls. Every setter stores the listener on one child view; hasBanner asks the inner
 * BannerView.
 */
package com.selsaria.viewerplus.ui.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selsaria.viewerplus.R;

public class InterstitialBannerView extends RelativeLayout {

    private BannerView bannerView;
    private ImageView closeToolbarSquareBanner;
    private View transparentView;

    public InterstitialBannerView(Context context) {
        super(context);
        init(context);
    }

    public InterstitialBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InterstitialBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The three children are looked up once here, so the setters below may be called any time
     * after construction.
     */
    private void init(Context context) {
        inflate(context, R.layout.view_banner_squared, this);
        bannerView = (BannerView) findViewById(R.id.banner_toolbar_squared);
        closeToolbarSquareBanner = (ImageView) findViewById(R.id.close_banner_toolbar_squared);
        transparentView = findViewById(R.id.view_transparent);
    }

    public void setCloseClickListener(OnClickListener listener) {
        closeToolbarSquareBanner.setOnClickListener(listener);
    }

    public void setTransparentViewClickListener(OnClickListener listener) {
        transparentView.setOnClickListener(listener);
    }

    public void setOnBannerClickListener(OnClickListener listener) {
        bannerView.setOnClickListener(listener);
    }
    /**
     * Only the close icon and the transparent view are made visible; the banner's own visibility
     * is left as the layout sets it.
     */
    public void showSquaredBanner() {
        closeToolbarSquareBanner.setVisibility(VISIBLE);
        transparentView.setVisibility(VISIBLE);
    }

    public boolean hasBanner() {
        return bannerView.hasBanner();
    }
}
