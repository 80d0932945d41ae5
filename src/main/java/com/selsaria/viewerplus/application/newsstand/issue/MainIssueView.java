/*
 * Renders one newsstand issue as a large card with a cover, texts and action buttons whose
 * visibility and labels follow the issue's state. init binds the inflated views, copies
 * configuration flags once and wires each button to a listener that passes the click, with appId
 * and the current item, to the actions object. populateLayout fills texts, price and cover for the
 * current item, then refreshes the state and the download progress. onIssueStateChanged rewrites
 * buttons, overlay and progress views for each state, then applies configuration-wide overrides.
 * Progress comes either from persisted issue data or from setProgress, which updates the views on
 * the UI thread.
 */
package com.selsaria.viewerplus.application.newsstand.issue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.IssueData;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogManager;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.service.IssueDownloadReferee;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazineEdition;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;
import com.selsaria.viewerplus.graphic.ImageViewFullySizable;

import java.util.List;

public class MainIssueView extends AbstractIssueView {

    /**
     * String resource ids for button labels: the read button switches between read, can-read and
     * downloading, and the interrupt button between cancel, interrupt and resume, depending on the
     * state.
     */
    private static final int BUTTON_READ_RES = R.string.read_button;
    private static final int BUTTON_CAN_READ_RES = R.string.can_read_button;
    private static final int BUTTON_DOWNLOADING_RES = R.string.downloading_button;
    private static final int BUTTON_CANCEL_RES = R.string.cancel_button;
    private static final int BUTTON_INTERRUPT_RES = R.string.interrupt_button;
    private static final int BUTTON_RESUME_RES = R.string.resume_button;

    /**
     * Resolved once when the class loads and shared by every instance of this view.
     */
    private static final VPApplication mApplication = VPApplication.getInstance();
    private static final ICatalogManager mCatalogManager = VPApplication.getInstance()
            .getCatalogManager();
    protected ImageViewFullySizable cover;

    protected TextView magazineName;
    protected TextView label;
    protected TextView teaser;
    protected TextView needUpdate;
    protected TextView editionName;
    protected Button purchaseButton;
    protected Button subscribeButton;
    protected Button downloadButton;
    protected ImageButton deleteButton;
    protected Button readButton;
    protected ImageButton summaryButton;
    protected ImageButton previewButton;
    protected Button interruptButton;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    protected IFileManager fileManager;
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * These four flags are copied from configuration in init only, so a configuration change is
     * not seen by a view that already exists.
     */
    private boolean mPurchasingEnabled;
    private boolean mSubscriptionEnabled;
    private boolean mSummaryEnabled;
    private boolean mPreviewAlwaysEnabled;
    private View overlay;
    /**
     * Set in populateLayout and read in onIssueStateChanged to hide the subscribe button when
     * categorized subscriptions are on but the item's magazine has none.
     */
    private boolean categorizedSubscriptionsEnabled = false;
    private boolean itemMagazineHasSubs = false;

    public MainIssueView(Context context) {
        super(context);
    }

    public MainIssueView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainIssueView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void inflate() {
        // The layout is inflated with this view as its parent, so its children become this view's
        // children and findViewById in init can reach them.
        inflate(mContext, R.layout.view_newsstand_issue_big, this);
        // init reads configuration and wires listeners, so it is skipped in edit mode and the
        // layout editor shows only the inflated layout.
        if (!this.isInEditMode()) {
            init();
        }
    }

    /**
     * Must run after inflation, because every findViewById here needs the layout's views to exist.
     */
    protected void init() {

        mPurchasingEnabled = mApplication.getVPConfiguration().isPurchasingEnabled();
        mSubscriptionEnabled = mApplication.getVPConfiguration().isSubscriptionEnabled();
        mSummaryEnabled = mApplication.getVPConfiguration().isSummaryEnabled();
        mPreviewAlwaysEnabled = mApplication.getVPConfiguration().isPreviewAlwaysEnabled();

        cover = (ImageViewFullySizable) findViewById(R.id.cover);
        summaryButton = (ImageButton) findViewById(R.id.summary_button);
        previewButton = (ImageButton) findViewById(R.id.preview_button);
        purchaseButton = (Button) findViewById(R.id.purchase_button);
        subscribeButton = (Button) findViewById(R.id.subscribe_button);
        downloadButton = (Button) findViewById(R.id.download_button);
        readButton = (Button) findViewById(R.id.read_button);
        deleteButton = (ImageButton) findViewById(R.id.delete_button);
        interruptButton = (Button) findViewById(R.id.interrupt_button);
        label = (TextView) findViewById(R.id.label);
        teaser = (TextView) findViewById(R.id.teaser);
        magazineName = (TextView) findViewById(R.id.magazine_name);
        needUpdate = (TextView) findViewById(R.id.need_update_icon);
        editionName = (TextView) findViewById(R.id.edition_name);

        // Starts hidden; only the MANAGED and NOT_PURCHASED cases of onIssueStateChanged can show
        // it, and the checks after that switch can hide it again.
        subscribeButton.setVisibility(GONE);

        cover.setOnClickListener(getOnCoverClickListener());
        previewButton.setOnClickListener(getOnPreviewClickListener());
        purchaseButton.setOnClickListener(getOnPurchaseClickListener());
        subscribeButton.setOnClickListener(getOnSubscribeClickListener());
        downloadButton.setOnClickListener(getOnDownloadClickListener());
        readButton.setOnClickListener(getOnReadClickListener());
        deleteButton.setOnClickListener(getOnDeleteClickListener());
        interruptButton.setOnClickListener(getOnInterruptClickListener());
        summaryButton.setOnClickListener(getOnSummaryClickListener());

        progressBar = (ProgressBar) findViewById(R.id.cover_progress_bar);
        overlay = findViewById(R.id.cover_downloading_overlay);
        progressText = (TextView) findViewById(R.id.cover_progress_text);
        // Cleared so no percentage shows before the first progress update.
        progressText.setText("");

        // The card starts invisible; nothing in this class sets it back to visible.
        setVisibility(View.INVISIBLE);
    }

    protected OnClickListener getOnCoverClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A cover tap works as a purchase shortcut only while the issue is NOT_PURCHASED;
                // in every other state the tap does nothing.
                if (getCurrentState() == IssueState.NOT_PURCHASED) {
                    getActions().purchaseIssue(MainIssueView.this, appId, getItem());
                }
            }
        };
    }

    protected OnClickListener getOnReadClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActions().readIssue(MainIssueView.this, appId, getItem());
            }
        };
    }

    protected OnClickListener getOnSubscribeClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActions().subscribe(MainIssueView.this, appId, getItem());
            }
        };
    }

    protected OnClickListener getOnDownloadClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActions().downloadIssue(MainIssueView.this, appId, getItem());
            }
        };
    }

    protected OnClickListener getOnDeleteClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActions().deleteIssue(MainIssueView.this, appId, getItem());
            }
        };
    }

    protected OnClickListener getOnInterruptClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button has three roles: in INCOMPLETE it resumes, in any other state it
                // interrupts, and onIssueStateChanged labels it cancel, interrupt or resume to
                // match. Unlike the other listeners it passes the clicked button, not this view,
                // to the actions.
                if (getCurrentState().equals(IssueState.INCOMPLETE)) {
                    getActions().resumeDownload(v, appId, getItem());
                } else {
                    getActions().interruptDownload(v, appId, getItem());
                }
            }
        };
    }

    protected OnClickListener getOnSummaryClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActions().showSummary(MainIssueView.this, appId, getItem());
            }
        };
    }

    protected OnClickListener getOnPreviewClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActions().previewIssue(MainIssueView.this, appId, getItem());
            }
        };
    }

    protected OnClickListener getOnPurchaseClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActions().purchaseIssue(MainIssueView.this, appId, getItem());
            }
        };
    }

    /**
     * Fills the card from getItem(), so the item must be set before this runs. Texts and price
     * come first, then the placeholder and the async cover, then refreshItemState and
     * restoreDownloadProgress, so the progress views reflect the state as it stands after the
     * refresh.
     */
    @Override
    protected void populateLayout() {

        // Check if categorized subscriptions options are on
        if (VPApplication.getInstance().getVPConfiguration().isCategorizedSubscriptionsEnabled()) {
            categorizedSubscriptionsEnabled = true;
            List<ISubscription> listSubs = VPApplication.getInstance()
                    .getCatalogManager()
                    .getCatalog()
                    .getMagazineSubscriptions(getItem().getMagazineId());

            // A null or empty list leaves itemMagazineHasSubs unchanged; only a non-empty list
            // sets it to true.
            if (listSubs != null && listSubs.size() > 0) {
                itemMagazineHasSubs = true;
            }
        }

        magazineName.setText(getItem().getMagazineName());
        label.setText(getItem().getLabel());
        teaser.setText(getItem().getTeaser());

        String res = mContext.getResources().getString(R.string.purchase_button);

        // The price follows the label after two spaces, so label L and price P give "L  P". In
        // MANAGED, or with no price, the plain label is shown.
        if (getPrice() != null) {
            if (getCurrentState() == IssueState.MANAGED) {
                purchaseButton.setText(res);
            } else {
                purchaseButton.setText(res + "  " + getPrice());
            }
        } else {
            purchaseButton.setText(res);
        }

        // Determines whether summary button is visible depending on conf
        if (mApplication.getVPConfiguration().isSummaryEnabled()) {
            // When summaries are disabled in configuration, the button keeps whatever visibility
            // the layout gave it.
            if (getItem().hasSummary()) {
                summaryButton.setVisibility(VISIBLE);
            } else {
                summaryButton.setVisibility(GONE);
            }
        }

        // Load value for cover grid preview
        cover.setImageResource(R.drawable.issue_placeholder);

        // The placeholder set just before this replaces any cover shown earlier until the new one
        // loads. RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888, halving bitmap memory at
        // the cost of alpha, and disk caching keeps the cover for later displays.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // displayImage loads asynchronously; the bitmap replaces the placeholder once it is ready.
        imageLoader.displayImage(getItem().getCoverUrl(), cover, options);

        refreshItemState();

        restoreDownloadProgress();
    }

    /**
     * Chooses between an indeterminate bar and a percentage from persisted data. DOWNLOADING
     * always gives indeterminate, even when bytes are stored. In other states a stored record with
     * a non-zero total gives a percentage, while a missing record or a zero total, which would
     * divide by zero, gives indeterminate.
     */
    public void restoreDownloadProgress() {
        IssueData persistedData = mCatalogManager.getCatalog().getIssueData(getItem().getId());

        if (getCurrentState().equals(IssueState.DOWNLOADING)) {
            setProgressIndeterminate();
        } else if (persistedData != null) {

            if (persistedData.totalLength != 0L) {
                XRLog.v("Restoring download progress...");
                XRLog.v("downloaded bytes:" + persistedData.downloadedBytes + " of "
                        + persistedData.totalLength);
                XRLog.v("pages downloaded bytes:" + persistedData.pagesDownloadedBytes + " of "
                        + persistedData.pagesLength);

                // Both byte counters are summed over the one total, and 100L keeps the product in
                // long arithmetic so large sizes do not overflow int. Example: 30,000,000 plus
                // 10,000,000 of 80,000,000 gives 4,000,000,000 / 80,000,000 = 50. The cast
                // truncates, so 49.9 becomes 49.
                int progressPercentage = (int) ((persistedData.downloadedBytes
                        + persistedData.pagesDownloadedBytes) * 100L / persistedData.totalLength);
                XRLog.v("percentage:" + progressPercentage);
                // setProgress posts its work, so the views change only after this method returns.
                setProgress(progressPercentage);
            } else {
                setProgressIndeterminate();
            }
        } else {
            setProgressIndeterminate();
        }
    }

    /**
     * Each case sets the action buttons, overlay, progress bar, progress text and interrupt button
     * for its state. The subscribe, summary and edition-name rules after the switch run last and
     * override any case. DELETING, DOWNLOADING, READABLE and INCOMPLETE show the overlay and
     * progress views; the other states hide them.
     */
    @Override
    protected void onIssueStateChanged(IssueState state) {
        
        switch (state) {
            case DELETING: {
                purchaseButton.setVisibility(GONE);
                subscribeButton.setVisibility(GONE);
                downloadButton.setVisibility(GONE);
                previewButton.setVisibility(GONE);
                deleteButton.setVisibility(VISIBLE);
                // While deleting, delete and read are shown but disabled, and the bar is
                // indeterminate because no percentage is known.
                deleteButton.setEnabled(false);
                readButton.setVisibility(VISIBLE);
                readButton.setEnabled(false);
                readButton.setText(BUTTON_READ_RES);

                overlay.setVisibility(VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);
                interruptButton.setVisibility(View.GONE);

                // needUpdate changes only when update feedback is enabled: DELETING hides it and
                // NEED_UPDATE shows it, while the other cases leave it as it was.
                if (mApplication.getVPConfiguration().isFeedbackUpdateIssueEnabled()) {
                    needUpdate.setVisibility(View.GONE);
                }

                setProgressIndeterminate();
                break;
            }
            // FREE and PURCHASED lay out the card the same way: download shown, preview only when
            // it is always enabled.
            case FREE: {
                purchaseButton.setVisibility(GONE);
                subscribeButton.setVisibility(GONE);
                readButton.setVisibility(GONE);
                deleteButton.setVisibility(GONE);
                if (mPreviewAlwaysEnabled) {
                    previewButton.setVisibility(VISIBLE);
                } else {
                    previewButton.setVisibility(GONE);
                }
                downloadButton.setVisibility(VISIBLE);

                overlay.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                interruptButton.setVisibility(View.GONE);
                break;
            }
            case NEED_UPDATE:
                purchaseButton.setVisibility(GONE);
                subscribeButton.setVisibility(GONE);
                downloadButton.setVisibility(GONE);
                if (mPreviewAlwaysEnabled) {
                    previewButton.setVisibility(VISIBLE);
                } else {
                    previewButton.setVisibility(GONE);
                }
                deleteButton.setVisibility(VISIBLE);
                deleteButton.setEnabled(true);
                readButton.setVisibility(VISIBLE);
                readButton.setEnabled(true);
                readButton.setText(BUTTON_READ_RES);

                overlay.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                interruptButton.setVisibility(View.GONE);

                if (mApplication.getVPConfiguration().isFeedbackUpdateIssueEnabled()) {
                    needUpdate.setVisibility(View.VISIBLE);
                }

                break;
            case DOWNLOADED:
                purchaseButton.setVisibility(GONE);
                subscribeButton.setVisibility(GONE);
                downloadButton.setVisibility(GONE);
                previewButton.setVisibility(GONE);
                deleteButton.setVisibility(VISIBLE);
                deleteButton.setEnabled(true);
                readButton.setVisibility(VISIBLE);
                readButton.setEnabled(true);
                readButton.setText(BUTTON_READ_RES);

                overlay.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                interruptButton.setVisibility(View.GONE);
                break;
            case PURCHASED:
                purchaseButton.setVisibility(GONE);
                subscribeButton.setVisibility(GONE);
                readButton.setVisibility(GONE);
                deleteButton.setVisibility(GONE);
                if (mPreviewAlwaysEnabled) {
                    previewButton.setVisibility(VISIBLE);
                } else {
                    previewButton.setVisibility(GONE);
                }
                downloadButton.setVisibility(VISIBLE);

                overlay.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                interruptButton.setVisibility(View.GONE);
                break;
            case MANAGED:

                // In MANAGED, preview, purchase and subscribe are each switched by a boolean
                // resource, so a build can change them without code changes. Preview also needs
                // hasPreview, and subscribe can still be hidden by the checks after the switch.
                Resources res = this.getResources();

                readButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                downloadButton.setVisibility(View.GONE);

                if (hasPreview() && res.getBoolean(R.bool.state_managed_preview_button_visible)) {
                    previewButton.setVisibility(VISIBLE);
                } else {
                    previewButton.setVisibility(GONE);
                }

                if (res.getBoolean(R.bool.state_managed_purchase_button_visible)) {
                    purchaseButton.setVisibility(VISIBLE);
                } else {
                    purchaseButton.setVisibility(GONE);
                }

                if (res.getBoolean(R.bool.state_managed_subscribe_button_visible)) {
                    subscribeButton.setVisibility(VISIBLE);
                } else {
                    subscribeButton.setVisibility(GONE);
                }

                overlay.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                interruptButton.setVisibility(View.GONE);
                break;
            case NOT_PURCHASED:
                readButton.setVisibility(GONE);
                deleteButton.setVisibility(GONE);
                downloadButton.setVisibility(GONE);
                // Here either condition is enough to show preview, whereas MANAGED needs both
                // hasPreview and its resource flag.
                if (hasPreview() || mPreviewAlwaysEnabled) {
                    previewButton.setVisibility(VISIBLE);
                } else {
                    previewButton.setVisibility(GONE);
                }
                purchaseButton.setVisibility(VISIBLE);
                subscribeButton.setVisibility(VISIBLE);

                overlay.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                interruptButton.setVisibility(View.GONE);
                break;
            case DOWNLOADING:
                purchaseButton.setVisibility(GONE);
                subscribeButton.setVisibility(GONE);
                downloadButton.setVisibility(GONE);
                previewButton.setVisibility(GONE);
                deleteButton.setVisibility(VISIBLE);
                deleteButton.setEnabled(false);
                readButton.setVisibility(VISIBLE);
                readButton.setEnabled(false);
                // Read is disabled and carries the downloading label, and interrupt acts as
                // cancel. restoreDownloadProgress then sets the bar indeterminate, because the
                // state is DOWNLOADING.
                readButton.setText(BUTTON_DOWNLOADING_RES);

                overlay.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);
                interruptButton.setVisibility(View.VISIBLE);
                interruptButton.setText(BUTTON_CANCEL_RES);

                restoreDownloadProgress();

                break;
            case READABLE:
                purchaseButton.setVisibility(GONE);
                subscribeButton.setVisibility(GONE);
                downloadButton.setVisibility(GONE);
                previewButton.setVisibility(GONE);
                deleteButton.setVisibility(VISIBLE);
                deleteButton.setEnabled(false);
                readButton.setVisibility(VISIBLE);
                readButton.setEnabled(true);
                // Reading is allowed while the download goes on, but delete stays disabled. The
                // bar shows the persisted percentage.
                readButton.setText(BUTTON_CAN_READ_RES);

                overlay.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);
                interruptButton.setVisibility(View.VISIBLE);
                interruptButton.setText(BUTTON_INTERRUPT_RES);

                restoreDownloadProgress();

                break;
            case INCOMPLETE:
                purchaseButton.setVisibility(GONE);
                subscribeButton.setVisibility(GONE);
                downloadButton.setVisibility(GONE);
                previewButton.setVisibility(GONE);
                deleteButton.setVisibility(VISIBLE);
                deleteButton.setEnabled(true);
                readButton.setVisibility(VISIBLE);
                readButton.setEnabled(true);
                // Read and delete are both enabled, and interrupt is labelled resume, which its
                // listener honours for INCOMPLETE.
                readButton.setText(BUTTON_CAN_READ_RES);

                overlay.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);
                interruptButton.setVisibility(View.VISIBLE);
                interruptButton.setText(BUTTON_RESUME_RES);

                restoreDownloadProgress();

                break;
        }

        // Hides subscribe when purchasing or subscriptions are off, or when the catalog has no
        // subscriptions for appId. This runs after the switch, so it overrides VISIBLE set by
        // MANAGED or NOT_PURCHASED.
        if (!mPurchasingEnabled || !mSubscriptionEnabled
                || VPApplication.getInstance().getCatalogManager().getCatalog()
                        .getSubscriptions(appId).size() == 0) {
            subscribeButton.setVisibility(GONE);
        }

        // In categorized mode, subscribe is also hidden when the item's own magazine has no
        // subscriptions.
        if (categorizedSubscriptionsEnabled && !itemMagazineHasSubs) {
            subscribeButton.setVisibility(GONE);
        }

        // Determines whether summary button is visible depending on conf
        if (mSummaryEnabled) {
            // Uses the flag cached in init, while populateLayout reads the configuration directly.
            if (getItem().hasSummary()) {
                summaryButton.setVisibility(VISIBLE);
            } else {
                summaryButton.setVisibility(GONE);
            }
        }

        // Edition name
        String editionId = getItem().getMagazineEditionId();

        IMagazineEdition edition = VPApplication.getInstance().getCatalogManager().getCatalog()
                .getMagazineEdition(editionId);

        // A null edition hides the label. The editionName null checks allow a layout that has no
        // view with that id, since findViewById then returns null.
        if (edition != null) {
            if (editionName != null) {
                editionName.setText(edition.getName());
                editionName.setVisibility(VISIBLE);
            }
        } else if (editionName != null) {
            editionName.setVisibility(GONE);
        }

    }

    @Override
    public void lockButtons() {
        // The cover and seven buttons become unclickable. The interrupt button is not included, so
        // cancel, interrupt and resume still respond. unlockButtons restores the same set.
        cover.setClickable(false);
        summaryButton.setClickable(false);
        previewButton.setClickable(false);
        purchaseButton.setClickable(false);
        subscribeButton.setClickable(false);
        downloadButton.setClickable(false);
        readButton.setClickable(false);
        deleteButton.setClickable(false);
    }

    @Override
    public void unlockButtons() {
        cover.setClickable(true);
        summaryButton.setClickable(true);
        previewButton.setClickable(true);
        purchaseButton.setClickable(true);
        subscribeButton.setClickable(true);
        downloadButton.setClickable(true);
        readButton.setClickable(true);
        deleteButton.setClickable(true);
    }

    /**
     * Runs at once on the calling thread, unlike setProgress. A setProgress posted earlier still
     * runs afterwards and replaces this state.
     */
    public void setProgressIndeterminate() {
        progressBar.setIndeterminate(true);
        progressText.setText("");
    }

    @Override
    public void setProgress(final int progress) {
        // Update the progress views on the UI thread
        this.post(new Runnable() {
            @Override
            public void run() {
                // While the referee still has the item queued, the bar spins instead of showing
                // the value, yet the text still shows the percentage, such as "42%".
                boolean indeterminate = IssueDownloadReferee.getInstance().isInQueue(
                        getItem().getId());
                progressBar.setIndeterminate(indeterminate);

                if (!indeterminate)
                    progressBar.setProgress(progress);

                progressText.setText(progress + "%");
            }
        });

    }
}
