/*
 * Shows a banner image for one ad position. The position comes from XML and requestBanner runs
 * once at construction; it asks the advertising manager for the banner's data, its bitmap for the
 * current orientation, its duration and action, then shows it, records a view with the tracker and
 * tells the listener. While attached, an advertising receiver calls requestBanner again when the
 * banner set changes, when this position's banner downloads successfully or when this position's
 * single banner changes. performClick hands the stored action to the manager before normal click
 * handling.
 */
package com.selsaria.viewerplus.ui.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.advertising.BannerOrientation;
import com.selsaria.viewerplus.core.data.advertising.BannerPosition;
import com.selsaria.viewerplus.core.data.advertising.interfaces.IAdvertisingManager;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IAction;
import com.selsaria.viewerplus.core.data.receivers.AdvertisingReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;

/**
 * Image of the current banner set's banner for one position (XML attribute bannerPosition, the
 * position's wire name). The banner is asked for when the view is built; when its file is not on
 * disk yet, the advertising manager downloads it and the view shows it when the download ends.
 * A tap runs the banner's action.
 */
public class BannerView extends ImageView {

    /**
     * Called after each successful requestBanner, once the new bitmap and its data are set.
     */
    public interface OnBannerSetListener {
        void onBannerSettedListener();
    }

    private BannerPosition mBannerPosition = BannerPosition.UNKNOWN;
    /**
     * The last bitmap shown; requestBanner never clears it, so hasBanner and the size getters
     * report it even after the view is hidden.
     */
    private Bitmap mBitmap;
    /**
     * -1 shown for ever, 0 hidden, N seconds.
     */
    private int mBannerDuration = -1;
    private IAction mBannerAction;
    private boolean mEnabledClickable;
    private OnBannerSetListener mListener;

    /**
     * Created with the view but registered only between attach and detach, so notifications reach
     * it only while the view is in a window.
     */
    private final AdvertisingReceiver mAdvertisingReceiver = new AdvertisingReceiver() {
        @Override
        public void onReceiveBannerSetChanged() {
            requestBanner();
        }

        @Override
        public void onReceiveBannerDownloadedNotification(String setName, BannerPosition position, BannerOrientation orientation, DownloadResult result) {
            // Notifications for other positions and failed downloads are ignored; the orientation
            // in the notification is not checked, as requestBanner picks it again.
            if (mBannerPosition.equals(position) && DownloadResult.SUCCESS.equals(result))
                requestBanner();
        }

        @Override
        public void onReceiveSingleBannerChangedNotification(BannerPosition position) {
            if (mBannerPosition.equals(position))
                requestBanner();
        }
    };

    public BannerView(Context context) {
        this(context, null);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BannerView);
            String position = a.getString(R.styleable.BannerView_bannerPosition);
            a.recycle();
            // Without the attribute, or without attrs at all, the position stays UNKNOWN.
            if (position != null)
                mBannerPosition = BannerPosition.getFromString(position);
        }
        // Made clickable so taps reach performClick even when no click listener is set.
        setClickable(true);
        if (!isInEditMode())
            requestBanner();
    }

    /**
     * Shows the position's banner when advertising is on and its image is on disk.
     *
     * @return true when a banner is shown.
     */
    public boolean requestBanner() {
        IAdvertisingManager manager = getAdvertisingManager();
        // Without banner data for the position (advertising off, nothing fetched) nothing is asked.
        if (!VPApplication.getInstance().getVPConfiguration().isAdvertisingEnabled()
                || manager.requestBannerData(mBannerPosition) == null) {
            setVisibility(GONE);
            return false;
        }
        // Orientation is read at each request, so a landscape device asks for the LANDSCAPE image;
        // any other configuration asks for PORTRAIT.
        BannerOrientation orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? BannerOrientation.LANDSCAPE : BannerOrientation.PORTRAIT;
        Bitmap bitmap = manager.requestBanner(mBannerPosition, orientation);
        // Data exists but the image is not on disk yet: visibility and fields are left as they
        // were, and the download notification calls back here.
        if (bitmap == null) {
            XRLog.d("banner not ready: " + mBannerPosition.getName());
            return false;
        }
        mBitmap = bitmap;
        mBannerDuration = manager.requestBannerDuration(mBannerPosition);
        mBannerAction = manager.requestBannerAction(mBannerPosition);
        // The banner is tappable only when it has an action; performClick checks this flag.
        mEnabledClickable = mBannerAction != null;
        setImageBitmap(bitmap);
        setVisibility(VISIBLE);

        // The section is taken from the hosting context when it reports one, else UNKNOW.
        VPAppSection section = getContext() instanceof VPTrackerSectionInterface
                ? ((VPTrackerSectionInterface) getContext()).getSectionName() : VPAppSection.UNKNOW;
        // The tracker id is the banner's file name, or the position's name when the data has none.
        String bannerId = manager.requestBannerData(mBannerPosition).getFileName() != null
                ? manager.requestBannerData(mBannerPosition).getFileName() : mBannerPosition.getName();
        VPApplication.getInstance().getVPTracker2().trackBannerView(section, manager.getCurrentBannerSetName(), bannerId, getTrackerBannerType());

        // The listener runs after the image is set and the view tracked, so it can read the new
        // size, duration and action.
        if (mListener != null)
            mListener.onBannerSettedListener();
        return true;
    }

    /**
     * A tap runs the banner's action, also when the screen sets its own click listener (the
     * reader's interstitial closes itself on a banner tap).
     */
    @Override
    public boolean performClick() {
        // The action is handled before super.performClick, so the manager sees the tap before any
        // click listener of the screen runs.
        if (mEnabledClickable && mBannerAction != null)
            getAdvertisingManager().handleBannerClick(mBannerAction, mBannerPosition, getTrackerBannerType());
        return super.performClick();
    }

    private IAdvertisingManager getAdvertisingManager() {
        return VPApplication.getInstance().getAdvertisingManager();
    }

    private VPTrackerEvent2.VPTrackerBannerType getTrackerBannerType() {
        // Maps each ad position to its tracker type; positions not listed, including UNKNOWN,
        // report UNKNOW.
        switch (mBannerPosition) {
            case SPONSOR_LOGO: return VPTrackerEvent2.VPTrackerBannerType.SPONSOR_LOGO;
            case SPLASH_PAGE: return VPTrackerEvent2.VPTrackerBannerType.SPLASH_PAGE;
            case CATALOG_BOTTOM_T: return VPTrackerEvent2.VPTrackerBannerType.CATALOG_BOTTOM_TALL;
            case CATALOG_BOTTOM_S: return VPTrackerEvent2.VPTrackerBannerType.CATALOG_BOTTOM_SHORT;
            case PROMOBOX: return VPTrackerEvent2.VPTrackerBannerType.PROMOBOX;
            case KIOSK_BOTTOM: return VPTrackerEvent2.VPTrackerBannerType.KIOSK_BOTTOM;
            case SECONDEXPERIENCE_PROMOBOX: return VPTrackerEvent2.VPTrackerBannerType.SECOND_EXPERIENCE_PROMOBOX;
            case VIEWER_PRE_COVER: return VPTrackerEvent2.VPTrackerBannerType.VIEWER_PRE_COVER;
            case INTERSTITIAL: return VPTrackerEvent2.VPTrackerBannerType.VIEWER_INTERSTITIAL;
            case VIEWER_FOOTER_FIXED: return VPTrackerEvent2.VPTrackerBannerType.VIEWER_FOOTER_FIXED;
            case VIEWER_FOOTER_EXPANDABLE: return VPTrackerEvent2.VPTrackerBannerType.VIEWER_FOOTER_EXPANDABLE;
            case VIEWER_SPLASH: return VPTrackerEvent2.VPTrackerBannerType.VIEWER_SPLASH;
            default: return VPTrackerEvent2.VPTrackerBannerType.UNKNOW;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode())
            mAdvertisingReceiver.registerReceiver(getContext());
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters with the same context it registered with, before the detach finishes.
        if (!isInEditMode())
            mAdvertisingReceiver.unregisterReceiver(getContext());
        super.onDetachedFromWindow();
    }

    public boolean hasBanner() {
        return mBitmap != null;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public int getBitmapWidth() {
        return mBitmap != null ? mBitmap.getWidth() : 0;
    }

    public int getBitmapHeight() {
        return mBitmap != null ? mBitmap.getHeight() : 0;
    }

    /**
     * Still -1 until a banner is first shown.
     */
    public int getmBannerDuration() {
        return mBannerDuration;
    }

    public boolean getEnabledClickable() {
        return mEnabledClickable;
    }

    public IAction getmBannerAction() {
        return mBannerAction;
    }

    public void setListener(OnBannerSetListener listener) {
        mListener = listener;
    }

    public OnBannerSetListener getListener() {
        return mListener;
    }
}
