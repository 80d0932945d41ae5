/*
 * Retained, menu-owning base fragment that relays broadcasts about issue download start, pause,
 * progress, result, readability and purchase success or failure to overridable hooks, which only
 * log here. onCreate builds the receivers once, onResume registers them and onPause unregisters
 * them, so hooks fire only while the fragment is resumed. refreshNewsstand fetches the catalog
 * behind a modal wait dialog and tracks start and end events. applyBlurEffect loads an image by
 * URL, blurs it off the UI thread and cross-fades it into blurBg. mActions holds the host activity
 * when that activity implements IIssueActions.
 */
package com.selsaria.viewerplus.application.newsstand;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueActions;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanel;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadPauseReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadProgressReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadResultReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadStartedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueReadableReceiver;
import com.selsaria.viewerplus.core.data.receivers.ItemPurchasedReceiver;
import com.selsaria.viewerplus.core.data.receivers.SinglePurchaseFailedReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.utils.VPBitmapUtils;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base fragment for Newsstand view. Implements basic functionalities used by
 * newsstand of different types.
 */
public class VPBaseNewsstandFragment extends VPFragment {

    // region Attribute
    protected Drawable oldBackground;
    /**
     * Target of the blurred background. It is not assigned in this class, and onPostExecute
     * dereferences it, so it must be set before a blur completes.
     */
    protected ImageView blurBg;

    /**
     * Created lazily by showWaitDialog and reset to null by dismissWaitDialog.
     */
    protected VPWaitDialog mWaitDialog;

    /**
     * Stays null, or keeps the earlier host, when the attaching activity does not implement
     * IIssueActions.
     */
    protected IIssueActions mActions;

    protected Map<String, ICatalogItem> mItemsMap = new HashMap<String, ICatalogItem>();
    protected List<VPPanel> mCatalogKeysList = new ArrayList<VPPanel>();
    protected Map<String, List<ICatalogItem>> mCategorizedItems = new HashMap<String, List<ICatalogItem>>();

    /**
     * The latest blur task; a new one is built for every loaded image because an AsyncTask can
     * execute only once.
     */
    protected AsyncTask<Bitmap, Void, Bitmap> blurEffectTask;
    // endregion

    // region Receivers
    /**
     * Download progress receiver
     */
    private IssueDownloadProgressReceiver mDownloadProgressReceiver;
    /**
     * Built in onCreate, then registered in onResume and unregistered in onPause, together with
     * the other receivers.
     */
    private IssueDownloadStartedReceiver mDownloadStartedReceiver;
    private IssueDownloadResultReceiver mDownloadResultReceiver;
    private IssueDownloadPauseReceiver mDownloadPauseReceiver;
    private IssueReadableReceiver mIssueReadableReceiver;

    private ItemPurchasedReceiver mItemPurchasedReceiver;
    private SinglePurchaseFailedReceiver mPurchaseFailed;
    // endregion

    // region callbacks from receivers
    protected void onIssueDownloadStart(String appId, Long issueId, boolean downloadingPreview) {
        XRLog.d("onIssueDownloadStart: " + issueId);
    }

    protected void onIssueDownloadPaused(String appId, Long issueId, boolean downloadingPreview) {
        XRLog.d("onIssueDownloadPaused: " + issueId);
    }

    protected void onIssueDownloadProgressChange(int progress, String appId, Long issueId, boolean downloadingPreview) {
        // issueId is a Long, so it matches the %d placeholder just as progress does.
        XRLog.d("onIssueDownloadProgressChange: %d - progress %d", issueId, progress);
    }

    protected void onIssuePurchased(String purchasedSku) {
        XRLog.d("onIssuePurchased: " + purchasedSku);
    }

    protected void onIssuePurchasedFailed(String purchasedSku) {
        XRLog.d("onIssuePurchasedFailed: " + purchasedSku);
    }

    protected void onIssueDownloadResultChange(String appId, Long issueId, IssueDownloadResult result, boolean downloadingPreview) {
        XRLog.d("onIssueDownloadResultChange: %d - %s", issueId, result);
    }

    protected void onIssueReadable(String appId, Long issueId, boolean preview) {
        XRLog.d("onIssueReadable: " + issueId);
    }
    // endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A retained instance is not recreated on configuration change, so the receivers built
        // below and the other fields survive rotation.
        setRetainInstance(true);

        // receivers
        mDownloadStartedReceiver = new IssueDownloadStartedReceiver() {
            @Override
            public void onIssueDownloadStarted(String appId, Long issueId, boolean downloadingPreview) {
                onIssueDownloadStart(appId, issueId, downloadingPreview);
            }
        };
        mDownloadPauseReceiver = new IssueDownloadPauseReceiver() {
            @Override
            public void onIssueDownloadPaused(String appId, Long issueId, boolean downloadingPreview) {
                // Qualified with the outer instance because the receiver's own method has the same
                // name, and an unqualified call would call itself.
                VPBaseNewsstandFragment.this.onIssueDownloadPaused(appId, issueId, downloadingPreview);
            }
        };
        mDownloadProgressReceiver = new IssueDownloadProgressReceiver() {
            @Override
            public void onIssueDownloadProgress(int progress, String appId, Long issueId, boolean downloadingPreview) {
                onIssueDownloadProgressChange(progress, appId, issueId, downloadingPreview);
            }
        };
        mDownloadResultReceiver = new IssueDownloadResultReceiver() {
            @Override
            public void onIssueDownloadResult(String appId, Long issueId, IssueDownloadResult result, boolean downloadingPreview) {
                onIssueDownloadResultChange(appId, issueId, result, downloadingPreview);
            }
        };
        mIssueReadableReceiver = new IssueReadableReceiver() {
            @Override
            public void onIssueReadable(String appId, Long issueId, boolean preview) {
                // Qualified for the same reason as the pause receiver: the unqualified name
                // resolves to the receiver's own method.
                VPBaseNewsstandFragment.this.onIssueReadable(appId, issueId, preview);
            }
        };
        mItemPurchasedReceiver = new ItemPurchasedReceiver() {
            @Override
            public void onItemPurchased(String purchasedSku) {
                onIssuePurchased(purchasedSku);
            }
        };
        mPurchaseFailed = new SinglePurchaseFailedReceiver() {
            @Override
            public void onSinglePurchaseFailed(String purchasedSku) {
                onIssuePurchasedFailed(purchasedSku);
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause keeps every receiver paired with one
        // registration while resumed. The tracker is then told which section opened.
        onRegisterReceivers(getActivity());
        // Do tracking
        VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(getSectionName());
    }

    @Override
    public void onPause() {
        // Receivers are removed before super.onPause, while getActivity() still returns the
        // context they were registered with.
        onUnregisterReceivers(getActivity());
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that fails the cast only logs a warning, so subclasses must check mActions
            // for null.
            mActions = (IIssueActions) activity;
        } catch (ClassCastException e) {
            XRLog.w("hosting activity must implements IIssueActions interface");
        }
    }

    @Override
    public void onDetach() {
        // Dismissing here keeps the dialog from outliving the activity it was built with.
        dismissWaitDialog();
        super.onDetach();
    }

    // region Actions

    protected void refreshNewsstand() {
        // The dialog stays up until the fetch callback runs onRefreshCatalogComplete and then
        // dismisses it.
        showWaitDialog();
        VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
            @Override
            public void onFetchComplete(ICatalogNew catalog, DownloadResult result) {
                // Results other than SUCCESS and FAILED record no end event, but they still reach
                // onRefreshCatalogComplete and close the dialog.
                if (result == DownloadResult.SUCCESS) {
                    VPApplication.getInstance().getVPTracker2().trackCatalogUpdate(getSectionName(),
                            VPTrackerEvent2.VPTrackerEventResult.SUCCESS, VPTrackerInterface2.EventState.END);
                } else if (result == DownloadResult.FAILED) {
                    VPApplication.getInstance().getVPTracker2().trackCatalogUpdate(getSectionName(),
                            VPTrackerEvent2.VPTrackerEventResult.FAIL, VPTrackerInterface2.EventState.END);
                }
                onRefreshCatalogComplete();
                dismissWaitDialog();
            }
        });

        // Do tracking
        VPApplication.getInstance().getVPTracker2().trackCatalogUpdate(getSectionName(), null,
                VPTrackerInterface2.EventState.START);
    }

    // endregion

    // region Callback
    protected void onRefreshCatalogComplete() {
        // Hook for subclasses, called after every catalog fetch whatever its result, just before
        // the wait dialog closes.
        XRLog.d("onRefreshCatalogComplete");
    }

    protected void onRegisterReceivers(Context context) {
        // All seven receivers use the same context, and onUnregisterReceivers must be given that
        // context too.
        mDownloadPauseReceiver.registerReceiver(context);
        mDownloadProgressReceiver.registerReceiver(context);
        mDownloadStartedReceiver.registerReceiver(context);
        mDownloadResultReceiver.registerReceiver(context);
        mIssueReadableReceiver.registerReceiver(context);
        mItemPurchasedReceiver.registerReceiver(context);
        mPurchaseFailed.registerReceiver(context);
    }

    protected void onUnregisterReceivers(Context context) {
        mDownloadPauseReceiver.unregisterReceiver(context);
        mDownloadProgressReceiver.unregisterReceiver(context);
        mDownloadStartedReceiver.unregisterReceiver(context);
        mDownloadResultReceiver.unregisterReceiver(context);
        mIssueReadableReceiver.unregisterReceiver(context);
        mItemPurchasedReceiver.unregisterReceiver(context);
        mPurchaseFailed.unregisterReceiver(context);
    }
    // endregion

    // region Widgets

    protected AsyncTask<Bitmap, Void, Bitmap> getNewBlurTask() {
        // The task blurs only the first bitmap passed to execute and delivers it to onPostExecute
        // on the UI thread.
        return new AsyncTask<Bitmap, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Bitmap... bmp) {
                Bitmap blurBmp = VPBitmapUtils.createBlurredImage(80, bmp[0], 0.3f);
                return blurBmp;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // The result can arrive after the fragment is detached; the isAdded check stops
                // work on a view that may already be gone.
                if (isAdded()) {
                    Drawable newBackground = new BitmapDrawable(VPApplication.getInstance().getResources(), result);

                    // Example: with a previous image shown, a new blur fades from old to new over
                    // 300 ms. The first image ever loaded is set directly.
                    if (oldBackground != null) {
                        Drawable[] colors = {oldBackground, newBackground};
                        TransitionDrawable transitionBackground = new TransitionDrawable(colors);
                        blurBg.setImageDrawable(transitionBackground);
                        transitionBackground.startTransition(300);
                    } else {
                        //Set the first transition bg manually without transition
                        blurBg.setImageDrawable(newBackground);
                    }

                    // Remembered so the next blur fades from this image.
                    oldBackground = newBackground;
                }
            }
        };
    }

    protected void applyBlurEffect(String url) {
        // Does nothing unless the configuration enables the kiosk blur. Load failures and
        // cancellations are ignored, so the old background stays.
        if (VPApplication.getInstance().getVPConfiguration().isKioskBlurEffectEnabled()) {
            ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String url, View v) {
                }

                @Override
                public void onLoadingFailed(String url, View v, FailReason failReason) {
                }

                @Override
                public void onLoadingCancelled(String url, View v) {
                }

                @Override
                public void onLoadingComplete(String url, View v, Bitmap bitmap) {
                    // Every branch makes a fresh task; only an unfinished, uncancelled earlier
                    // task is cancelled first, so a stale blur cannot overwrite the newest one.
                    if (blurEffectTask == null) {
                        blurEffectTask = getNewBlurTask();
                    } else if (!blurEffectTask.isCancelled() && !blurEffectTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        // a previous blur is still running: cancel it and start a new one
                        blurEffectTask.cancel(true);
                        blurEffectTask = getNewBlurTask();
                    } else {
                        blurEffectTask = getNewBlurTask();
                    }
                    // SERIAL_EXECUTOR runs queued blur tasks one at a time in submission order.
                    blurEffectTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, bitmap);
                }
            });
        }
    }

    protected synchronized void showWaitDialog() {
        // Without an attached activity no dialog can be built, so the call does nothing.
        if (getActivity() == null) {
            return;
        }
        if (mWaitDialog == null) {
            mWaitDialog = new VPWaitDialog(getActivity());
            // Not cancelable, so the user cannot close it while the catalog fetch is running.
            mWaitDialog.setCancelable(false);
        }
        // Repeated calls while the dialog is up do not show it a second time.
        if (!mWaitDialog.isShowing()) {
            mWaitDialog.show();
        }
    }

    protected synchronized void dismissWaitDialog() {
        if (mWaitDialog != null && mWaitDialog.isShowing()) {
            mWaitDialog.dismiss();
        }
        // Cleared even when not showing, so the next showWaitDialog builds a dialog for the
        // current activity.
        mWaitDialog = null;
    }
    //endregion

    @Override
    public VPAppSection getSectionName() {
        // The null section is passed to the tracker in onResume and refreshNewsstand unless a
        // subclass overrides this.
        return null;
    }

    @Override
    public String getName() {
        return VPBaseNewsstandFragment.class.getSimpleName();
    }
}
