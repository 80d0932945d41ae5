/*
 * Hosts the page reader for one issue, or for pages whose issue is found from the pages themselves
 * when no issue id is given. It reads the launch extras into a ReaderConfiguration, builds the
 * toolbars and a Reader whose callbacks drive page tracking, advertising, background audio and
 * rich-text availability. Toolbar actions either start other activities or run page-level
 * bookmark, binder, note and drawing operations. Those actions read mCurrentPages, the left/right
 * pair that only onMoveToChild assigns. Receivers for downloads, page jumps, links, notes and
 * banners are registered in onResume and unregistered in onPause. Index, mosaic and search return
 * page positions through onActivityResult into gotoPage, and the shown position is stored in
 * onPause and onSaveInstanceState.
 */
package com.selsaria.viewerplus.viewer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.multi_index.SectionPageComparator;
import com.selsaria.viewerplus.application.viewer.help.HelpActivity;
import com.selsaria.viewerplus.application.viewer.mosaic.MosaicActivity;
import com.selsaria.viewerplus.application.viewer.notes.NoteFlowActivity;
import com.selsaria.viewerplus.application.viewer.richtext.ReadArticleFlowActivity;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPLifeCycleActivity;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.advertising.BannerOrientation;
import com.selsaria.viewerplus.core.data.advertising.BannerPosition;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.receivers.AdvertisingReceiver;
import com.selsaria.viewerplus.core.data.receivers.AdvertisingViewSpaceChangedReceiver;
import com.selsaria.viewerplus.core.data.receivers.BindedPageStatusReceiver;
import com.selsaria.viewerplus.core.data.receivers.BookmarkPageStatusReceiver;
import com.selsaria.viewerplus.core.data.receivers.ExtraPageLinkReceiver;
import com.selsaria.viewerplus.core.data.receivers.GotoPageReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadPauseReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadProgressReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadResultReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadStartedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssuePageDownloadedReceiver;
import com.selsaria.viewerplus.core.data.receivers.PunctualNoteEditRequestReceiver;
import com.selsaria.viewerplus.core.data.receivers.StartLinkPageReceiver;
import com.selsaria.viewerplus.core.data.receivers.TextOverlayRequestReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.BookmarkWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.BookmarkType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IIssueReaderProperties;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.ui.ads.BannerView;
import com.selsaria.viewerplus.ui.ads.FooterExpandableBannerView;
import com.selsaria.viewerplus.ui.ads.InterstitialBannerView;
import com.selsaria.viewerplus.ui.extras.audio.VPAudioPlayer;
import com.selsaria.viewerplus.ui.extras.audio.VPAudioPlayerWidget;
import com.selsaria.viewerplus.ui.search.ReaderSearchActivity;
import com.selsaria.viewerplus.ui.slider.SliderView;
import com.selsaria.viewerplus.ui.toolbar.ToolbarImageButton;
import com.selsaria.viewerplus.ui.toolbar.ToolbarImageButtonSelectable;
import com.selsaria.viewerplus.viewer.marker.VPMarkerToolbar;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Subclasses can react to page moves through the onMoveToChild and onLeaveChild hooks and to
 * toolbar visibility through onToolbarsShow and onToolbarsHide; the tracker reads the current
 * section through getSectionName.
 */
public class ReaderActivity extends VPLifeCycleActivity implements VPTrackerSectionInterface {

    /**
     * Result extra with the page position that index, mosaic and search send back;
     * onActivityResult passes it to gotoPage, using -1 when the extra is absent.
     */
    public static final String EXTRA_INTENT_PAGE_POSITION = "pagePosition";
    public static final String EXTRA_INTENT_SEARCH_TERM = "";
    /**
     * Name of the SharedPreferences file in which persistPagePosition stores the last shown page
     * position of each issue, keyed by the issue id written as a string.
     */
    public static final String PAGES_PREFERENCES = "viewer_pages";
    /**
     * Request code shared by index, mosaic and search, so that a RESULT_OK from any of them with
     * data makes the reader jump to the returned position.
     */
    public static final int REQUEST_CODE_GOTO_PAGE = 15;

    /**
     * Bundle key for the page position kept across recreation; when a saved state exists, createUI
     * reads it in place of the launch position.
     */
    private static final String SAVE_INSTANCE_PAGE_POSITION = "pagePosition";

    protected ToolbarImageButton mHomeButton;

    protected ToolbarImageButton mBackButton;

    protected ToolbarImageButton mIndexButton;

    protected ToolbarImageButton mMosaicButton;

    protected ToolbarImageButtonSelectable mSearchButton;

    protected ToolbarImageButtonSelectable mSliderButton;

    protected ToolbarImageButton mRichTextButton;

    protected ToolbarImageButton mShareButton;

    protected ToolbarImageButton mNoteButton;

    protected ToolbarImageButton mMarkerButton;

    protected ToolbarImageButton mPenButton;

    protected ToolbarImageButton mBinderButton;

    protected ToolbarImageButton mBookmarkButton;

    protected ToolbarImageButtonSelectable mMarkAreasButton;

    protected ToolbarImageButton mHelpButton;

    protected ToolbarImageButton smartphoneToolsButton;

    protected Reader mReaderView;

    protected ICatalogItem mCatalogItem;

    protected IIssueManager mIssueManager;

    protected ReaderConfiguration mReaderConf;

    /**
     * Left and right pages of the reader view now on screen, replaced on every onMoveToChild;
     * either may be null, and portrait code reads first. Most toolbar actions dereference the
     * pair, so they rely on at least one page move having run.
     */
    public Pair<IPage, IPage> mCurrentPages;

    protected View mToolbarTop;

    protected VPMarkerToolbar mMarkerToolbar;

    protected LinearLayout mToolbarTopRight;

    protected LinearLayout mToolbarBottomLeft;

    protected LinearLayout mToolbarBottomRight;

    /**
     * Back arrow shown when a page link opens; actionBack hides it, and so does onLeaveChild when
     * pageLink.disappear is set.
     */
    protected ImageView pageLinkBack;

    protected RelativeLayout mainContainer;

    protected RelativeLayout mProgressBarContainer;

    /**
     * Selected while the toolbars are shown; toggleToolbarsAnimated reads this state to choose
     * between hiding and showing, then flips it.
     */
    protected ImageButton mToggleToolbarsButton;

    /**
     * Overlay with a left and a right page button; in landscape with two pages, the bookmark,
     * binder, note, share, overlay and vocal-note actions use it to let the user pick one page.
     */
    protected View selectionView;

    /**
     * Number of page moves between interstitial banners, read from
     * banner.numberOfSwipeForInterstitial with 0 as default; showBannerInterstitial compares the
     * move count against it for equality.
     */
    protected int mNumberOfSwipesForInsterstitial;

    /**
     * Flags from the app configuration, read in createUI: they decide whether the mark-areas
     * button shows, whether area layers appear on newly set-up pages, and whether the link back
     * arrow hides on a page move.
     */
    private boolean isLinkMarkerEnabled;

    private boolean isLinkMarkerShowButton;

    private boolean isPageLinkDisappear;

    private LinearLayout saveMarkerContainer;

    private LinearLayout closeMarkerContainer;

    private TextView pageSelectionNumberLeft;

    private TextView pageSelectionNumberRight;

    private Button saveMarker;

    private Button closeMarker;

    protected TextView mIssueTitleLabel;

    protected TextView mPagesCountLabel;

    protected LinearLayout mViewerFooterExpandableBannerViewContainer;

    protected VPTrackerInterface2 mTracker;

    protected View mToolbarBottom;

    private TextView mDownloadProgressLabel;

    private ProgressBar mDownloadProgressBar;

    /**
     * Popup for the phone tools, rebuilt by createSmartphoneTools on every opening; null until it
     * has been opened once.
     */
    protected PopupWindow smartphoneToolsPopup;

    protected PopupMenu issueToolsPopup;

    /**
     * Moves counted since the last interstitial; onCreate sets it to 0 and showBannerInterstitial
     * restarts it after showing a banner.
     */
    protected int pageChangeCount;

    /**
     * Magazine id of the preview issue from the app configuration; in preview mode, download
     * progress is shown only for a catalog item of this magazine.
     */
    String previewMagazineId = VPApplication.getInstance().getVPConfiguration().getPreviewMagazineId();

    /**
     * Last search term returned by the search activity; actionSearch passes it back so the query
     * is kept between searches.
     */
    private String searchTerm = EXTRA_INTENT_SEARCH_TERM;

    private ReaderPageAdapter mReaderAdapter;

    private LinearLayout mReaderContainer;

    private InterstitialBannerView mInsterstitialBannerView = null;

    protected LinearLayout mInsterstitialBannerContainer;

    /**
     * Whether the catalog item reports a summary; when it does not, onCreate hides the index
     * button.
     */
    private boolean hasSummary;

    protected ExtraPageLinkReceiver extraPageLinkReceiver;

    private FooterExpandableBannerView footerExpandableBannerView;

    /**
     * Pages visible just before a rotation, filled in onConfigurationChanged. onMoveToChild
     * compares against it to track only pages that appeared or disappeared, then resets it to
     * empty; onLeaveChild skips END events for pages in it.
     */
    private ArrayList<IPage> lastPagesShown = new ArrayList<IPage>();

    /**
     * Page position recorded when a page link is followed; -1 means none, and actionBack does
     * nothing in that case.
     */
    private int previousPageDiplayed = -1;

    protected VPConfiguration mConfig;

    /**
     * Set whenever this activity starts another one and cleared at the end of onResume; while it
     * is set, onPause and onResume skip the issue-view END and START events, so one issue session
     * spans the child activity.
     */
    private boolean mIsLaunchingActivity;

    protected LinearLayout mSliderContainer;

    protected SliderView mSliderView;

    /**
     * Issue id of the pages on screen, taken from the right page when both exist; null until
     * onMoveToChild finds a page.
     */
    private Long mIssueId;

    /**
     * Tracker section chosen in onCreate: VIEWER_PREVIEW for a preview issue or preview mode,
     * VIEWER otherwise. Issue-view START and END events are sent only for VIEWER.
     */
    private VPAppSection mAppSection;

    private boolean mIsAdvertisingEnabled;

    protected VPAudioPlayerWidget mAudioPlayerView;

    /**
     * True until the first onResume finishes; the first resume sends no page START events, later
     * resumes restart them for the pages still shown.
     */
    private boolean mOnResumeFirstTime;

    /**
     * Reports ERROR when the layout has no audio player widget, so callers can ask for the state
     * without checking for null.
     */
    public VPAudioPlayer.AudioPlayerState getAudioPlayerState() {
        return mAudioPlayerView != null ? mAudioPlayerView.getCurrentState() : VPAudioPlayer.AudioPlayerState.ERROR;
    }
    /**
     * Called by the link receiver with the page position that actionBack will later return to.
     */
    public void setPreviousPageDiplayed(int previousPageDiplayed) {
        this.previousPageDiplayed = previousPageDiplayed;
    }

    /**
     * Opens the note editor for an existing note when a page asks to edit it. TEXT and HYPERLINK
     * notes both start NoteFlowActivity with the issue, page and note ids and the matching content
     * type under request code 100, so the result comes back through onActivityResult; other
     * content types are ignored.
     */
    PunctualNoteEditRequestReceiver editNoteRequestReceiver = new PunctualNoteEditRequestReceiver() {

        @Override
        public void onPunctualNoteEditRequested(long issueId, long pageId, int noteId) {
            // The note id must belong to the loaded issue, since its content type is read without
            // a null check.
            NoteContentType type = mIssueManager.getIssue().getNoteForId(noteId).getNoteContentType();
            switch (type) {
                case TEXT:
                    Intent textNoteIntent = new Intent(ReaderActivity.this, NoteFlowActivity.class);
                    textNoteIntent.putExtra("issue_id", issueId);
                    textNoteIntent.putExtra("page_id", pageId);
                    textNoteIntent.putExtra("extraNoteId", noteId);
                    textNoteIntent.putExtra("note_content_type", NoteContentType.TEXT);
                    startActivityForResult(textNoteIntent, 100);
                    break;
                case HYPERLINK:
                    Intent hyperlinkNoteIntent = new Intent(ReaderActivity.this, NoteFlowActivity.class);
                    hyperlinkNoteIntent.putExtra("issue_id", issueId);
                    hyperlinkNoteIntent.putExtra("page_id", pageId);
                    hyperlinkNoteIntent.putExtra("extraNoteId", noteId);
                    hyperlinkNoteIntent.putExtra("note_content_type", NoteContentType.HYPERLINK);
                    startActivityForResult(hyperlinkNoteIntent, 100);
                    break;
                default:
                    break;
            }
        }
    };

    TextOverlayRequestReceiver textOverlayRequestReceiver = new TextOverlayRequestReceiver() {

        @Override
        public void onTextOverlayRequested(long issueId, long pageId, int textOverlayId, float width, float height) {
            NoteContentType type = mIssueManager.getIssue().getNoteForId(textOverlayId).getNoteContentType();
            switch (type) {
                case TEXT:
                    break;
                case HYPERLINK:
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Receiver di gestione del GotoPage
     */
    private final GotoPageReceiver mGotoPageReceiver = new GotoPageReceiver() {

        @Override
        public void onGotoPage(String appId, Long issueId, Long pageId, int pagePosition, boolean selfGenerated) {

            // Jumps this activity sent itself are ignored: onMoveToChild broadcasts a
            // self-generated GotoPage after each move, and reacting to it would move again. The
            // broadcast position is reduced by one before gotoPage, the same shift
            // onSaveInstanceState applies to page positions; position 5 calls gotoPage(4).
            if (!selfGenerated) {
                gotoPage(pagePosition - 1);
            }
        }
    };

    private final StartLinkPageReceiver mStartLinkPageReceiver = new StartLinkPageReceiver() {

        @Override
        public void onStartLinkPage(String appId, Long issueId, Long pageId, int pagePosition) {
            // Records the page position a link starts from, so the back arrow can return to it.
            setPreviousPageDiplayed(pagePosition);
        }
    };

    private final IssueDownloadPauseReceiver downloadPauseReceiver = new IssueDownloadPauseReceiver() {

        @Override
        public void onIssueDownloadPaused(String appId, Long issueId, boolean downloadingPreview) {
            if (issueId.longValue() == mReaderConf.issueId) {
            }
        }
    };

    private final IssueDownloadProgressReceiver downloadProgressReceiver = new IssueDownloadProgressReceiver() {

        @Override
        public void onIssueDownloadProgress(int progress, String appId, Long issueId, boolean downloadingPreview) {
            if (issueId.longValue() == mReaderConf.issueId) {
            }
        }
    };

    private final IssueDownloadStartedReceiver downloadStartedReceiver = new IssueDownloadStartedReceiver() {

        @Override
        public void onIssueDownloadStarted(String appId, Long issueId, boolean downloadingPreview) {
            if (issueId.longValue() == mReaderConf.issueId) {
            }
        }
    };

    private final IssueDownloadResultReceiver downloadResultReceiver = new IssueDownloadResultReceiver() {

        @Override
        public void onIssueDownloadResult(String appId, Long issueId, IssueDownloadResult result,
                                          boolean downloadingPreview) {
            // When the download of this issue ends, with any result, the progress bar and label
            // are hidden and reset to indeterminate; the boxed id is compared with compareTo
            // against the configured long id.
            if (issueId.compareTo(mReaderConf.issueId) == 0) {
                mDownloadProgressBar.setIndeterminate(true);
                mDownloadProgressBar.setVisibility(View.GONE);
                mDownloadProgressLabel.setText("");
                mDownloadProgressLabel.setVisibility(View.GONE);
            }
        }
    };

    private final IssuePageDownloadedReceiver pageDownloadedReceiver = new IssuePageDownloadedReceiver() {

        @Override
        public void onIssuePageDownloaded(long issueId, long pageId, int pagePosition, int downloadedPages,
                                          int numPages, int progress) {
            // The catalog item is looked up again on each downloaded page, because preview mode
            // needs its magazine id.
            ICatalogItem item = VPApplication.getInstance().getCatalogManager().getCatalog().getIssueForId
                    (mReaderConf.appId, mReaderConf.issueId);
            // Progress shows for this issue outside preview mode, or in preview mode only when the
            // item belongs to the preview magazine; in preview mode the item must exist, as its
            // magazine id is read without a null check.
            if (mReaderConf.issueId == issueId
                    && (!mReaderConf.previewModeEnabled || item.getMagazineId().equals(previewMagazineId))) {
                mDownloadProgressBar.setVisibility(View.VISIBLE);
                mDownloadProgressBar.setIndeterminate(false);
                mDownloadProgressBar.setProgress(progress);
                mDownloadProgressLabel.setVisibility(View.VISIBLE);
                mDownloadProgressLabel.setText(progress + "%");
                // At 100 percent the bar and label stay visible for 500 ms and are then hidden and
                // reset like after a download result; a progress of 64 only moves the bar and
                // shows 64%.
                if (progress == 100) {
                    mDownloadProgressBar.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mDownloadProgressBar.setIndeterminate(true);
                            mDownloadProgressBar.setVisibility(View.GONE);
                            mDownloadProgressLabel.setText("");
                            mDownloadProgressLabel.setVisibility(View.GONE);
                        }
                    }, 500);
                }
            }
        }
    };

    AdvertisingReceiver mAdvertisingReceiver = new AdvertisingReceiver() {

        @Override
        public void onReceiveBannerSetChanged() {
        }

        @Override
        public void onReceiveBannerDownloadedNotification(String bannerSetName, BannerPosition bannerType,
                                                          BannerOrientation orientation, DownloadResult result) {
        }

        @Override
        public void onReceiveSingleBannerChangedNotification(BannerPosition bannerType) {
            // Only a change of the viewer footer expandable banner is handled, and it just makes
            // the footer banner container visible again.
            if (BannerPosition.VIEWER_FOOTER_EXPANDABLE.equals(bannerType)) {
                showViewerFooterExpandable();
            }

        }

    };

    /**
     * Builds the reader and starts the issue download. ReaderConfiguration is created before
     * createUI because createUI reads its flags and page position; createUI runs before the
     * catalog lookup because the index button it binds may be hidden there when the issue has no
     * summary.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XRLog.i("onCreate");
        pageChangeCount = 0;
        mOnResumeFirstTime = true;
        mIsLaunchingActivity = false;
        // The constructor reads the bundle directly, so the launching intent must carry extras.
        mReaderConf = new ReaderConfiguration(getIntent().getExtras(), this);
        mIssueManager = VPApplication.getInstance().getIssueManager();
        mConfig = VPApplication.getInstance().getVPConfiguration();
        mTracker = VPApplication.getInstance().getVPTracker2();
        mIsAdvertisingEnabled = mConfig.isAdvertisingEnabled();
        // With the default 0, showBannerInterstitial shows a banner on the first move only, since
        // the counter never returns to 0 afterwards.
        mNumberOfSwipesForInsterstitial = mConfig.getIntForKey("banner.numberOfSwipeForInterstitial", 0);

        createUI(savedInstanceState);

        // load the catalog item and start the issue download when an issue is given
        if (mReaderConf.issueId != -1) {
            // An issue id without an app id stops the activity at once, because the catalog lookup
            // needs both.
            String currentAppId = mReaderConf.appId;
            if (currentAppId == null) {
                throw new IllegalStateException("appId cannot be null");
            }

            ICatalogNew catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
            // mCatalogItem is set only here, when an issue id was given; every tracker call
            // guarded by mCatalogItem != null is skipped otherwise.
            mCatalogItem = catalog.getIssueForId(currentAppId, mReaderConf.issueId);

            hasSummary = mCatalogItem.hasSummary();
            if (!hasSummary) mIndexButton.setVisibility(View.GONE);

            // Preview mode downloads only the issue preview, otherwise the full issue; progress
            // returns through the download receivers registered in onResume.
            if (mReaderConf.previewModeEnabled) {
                VPApplication.getInstance().getIssueManager().downloadIssuePreview(this, currentAppId, mCatalogItem);
            } else {
                VPApplication.getInstance().getIssueManager().downloadIssue(this, currentAppId, mCatalogItem);
            }
        }
        if (mReaderConf.previewIssue || mReaderConf.previewModeEnabled) {
            mAppSection = VPAppSection.VIEWER_PREVIEW;
        } else {
            mAppSection = VPAppSection.VIEWER;
        }
        // Section open is tracked only when a catalog item was found above.
        if (mCatalogItem != null) {
            mTracker.trackAppSectionOpen(mAppSection, mCatalogItem);
        }
    }

    /**
     * Inflates the reader layout, binds views, hides the buttons the configuration disables,
     * builds the Reader with its page callbacks and moves to the start page. Buttons are
     * null-checked because findViewById returns null when the layout has no view with that id;
     * views used without a check must exist in the layout.
     */
    public void createUI(Bundle savedInstanceState) {
        setContentView(R.layout.activity_reader);

        mainContainer = (RelativeLayout) findViewById(R.id.main_reader_container);

        mInsterstitialBannerContainer = (LinearLayout) findViewById(R.id.squared_banner_container);

        mViewerFooterExpandableBannerViewContainer = (LinearLayout) findViewById(R.id.footer_expandable_container);

        mDownloadProgressBar = (ProgressBar) findViewById(R.id.progress_bar_viewer);
        mDownloadProgressLabel = (TextView) findViewById(R.id.progress_text_view_viewer);

        footerExpandableBannerView = (FooterExpandableBannerView) findViewById(R.id.reader_banner_footer_expandable);

        mToolbarBottomLeft = (LinearLayout) findViewById(R.id.toolbar_bottom_left_container);
        mToolbarBottomRight = (LinearLayout) findViewById(R.id.toolbar_bottom_right_container);
        mToolbarTopRight = (LinearLayout) findViewById(R.id.toolbar_top_right_container);
        pageLinkBack = (ImageView) findViewById(R.id.back_button);

        mAudioPlayerView = (VPAudioPlayerWidget) findViewById(R.id.audio_player_view);

        mMarkerToolbar = (VPMarkerToolbar) findViewById(R.id.marker_toolbar);

        mHomeButton = (ToolbarImageButton) findViewById(R.id.homeButton);
        mBackButton = (ToolbarImageButton) findViewById(R.id.backButton);
        mRichTextButton = (ToolbarImageButton) findViewById(R.id.richTextButton);
        mSearchButton = (ToolbarImageButtonSelectable) findViewById(R.id.searchButton);
        mHelpButton = (ToolbarImageButton) findViewById(R.id.helpButton);
        mIndexButton = (ToolbarImageButton) findViewById(R.id.indexButton);
        mMosaicButton = (ToolbarImageButton) findViewById(R.id.mosaicButton);
        mSliderButton = (ToolbarImageButtonSelectable) findViewById(R.id.sliderButton);
        mBinderButton = (ToolbarImageButton) findViewById(R.id.binderButton);
        mShareButton = (ToolbarImageButton) findViewById(R.id.shareButton);
        mMarkerButton = (ToolbarImageButton) findViewById(R.id.markerButton);
        mPenButton = (ToolbarImageButton) findViewById(R.id.penButton);
        mNoteButton = (ToolbarImageButton) findViewById(R.id.noteButton);
        mBookmarkButton = (ToolbarImageButton) findViewById(R.id.bookmarkButton);
        mMarkAreasButton = (ToolbarImageButtonSelectable) findViewById(R.id.markAreasButton);
        mProgressBarContainer = (RelativeLayout) findViewById(R.id.container_progress);

        // disable toolbar buttons not enabled
        if (mBackButton != null && !mReaderConf.backButtonEnabled) {
            mBackButton.setVisibility(View.GONE);
        }
        if (mRichTextButton != null && !mReaderConf.richTextEnabled) {
            mRichTextButton.setVisibility(View.GONE);
        }
        if (mBinderButton != null && !mReaderConf.binderEnabled) {
            mBinderButton.setVisibility(View.GONE);
        }
        if (mSearchButton != null && !mReaderConf.searchEnabled) {
            mSearchButton.setVisibility(View.GONE);
        }
        if (mShareButton != null && !mReaderConf.shareEnabled) {
            mShareButton.setVisibility(View.GONE);
        }
        if (mMarkerButton != null && !mReaderConf.markerEnabled) {
            mMarkerButton.setVisibility(View.GONE);
        }
        if (mPenButton != null && !mReaderConf.penEnabled) {
            mPenButton.setVisibility(View.GONE);
        }
        if (mNoteButton != null && !mReaderConf.notesEnabled) {
            mNoteButton.setVisibility(View.GONE);
        }
        if (mHelpButton != null && !mReaderConf.helpEnabled) {
            mHelpButton.setVisibility(View.GONE);
        }
        if (mBookmarkButton != null && !mReaderConf.bookmarkEnabled) {
            mBookmarkButton.setVisibility(View.GONE);
        }
        // A long press on the bookmark button asks a title for the bookmark of the current page.
        if (mBookmarkButton != null) {
            mBookmarkButton.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Uses the left page, or the right one when there is no left page;
                    // mCurrentPages must already be set by a page move.
                    IPage page = mCurrentPages.first != null ? mCurrentPages.first : mCurrentPages.second;
                    Intent i = new Intent(ReaderActivity.this, AddBookmarkTitleActivity.class);
                    // AddBookmarkTitleActivity receives the app id from the configuration and the
                    // page's issue and page ids as primitive longs.
                    i.putExtra("appId", mConfig.getAppId());
                    i.putExtra("issueId", page.getIssueId().longValue());
                    i.putExtra("pageId", page.getId().longValue());
                    startActivity(i);
                    return true;
                }
            });
        }
        if (mIndexButton != null && !mReaderConf.indexEnabled) {
            mIndexButton.setVisibility(View.GONE);
        }
        if (mMosaicButton != null && !mReaderConf.mosaicEnabled) {
            mMosaicButton.setVisibility(View.GONE);
        }
        if (mSliderButton != null && !mReaderConf.sliderEnabled) {
            mSliderButton.setVisibility(View.GONE);
        }

        // Each of the three keys counts as false when missing from the configuration.
        isLinkMarkerEnabled = VPConfiguration.getInstance().getBooleanForKey("linkMarker.enabled", false);
        isLinkMarkerShowButton = VPConfiguration.getInstance().getBooleanForKey("linkMarker.showButton", false);
        isPageLinkDisappear = VPConfiguration.getInstance().getBooleanForKey("pageLink.disappear", false);

        // The mark-areas button shows only when link markers are enabled, the button is allowed by
        // configuration and the launch enables mark areas; any one of them being false hides it.
        if (mMarkAreasButton != null && (!isLinkMarkerEnabled || !isLinkMarkerShowButton || !mReaderConf.markAreasEnabled)) {
            mMarkAreasButton.setVisibility(View.GONE);
        }

        // Anonymous Reader subclass whose callbacks tie page navigation to tracking, advertising,
        // audio, rich-text availability and the marker tools; the gesture overrides only delegate
        // to the superclass.
        mReaderView = new Reader(this) {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return super.onSingleTapUp(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector scaleDetector) {
                return super.onScaleBegin(scaleDetector);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return super.onTouchEvent(event);
            }

            @Override
            protected void onChildSetup(int i, View v) {
                // Area layers are shown on each newly set-up reader view when link markers are
                // enabled and the mark-areas button is either hidden or visible and selected; a
                // visible, unselected button leaves layers off until actionMarkAreas toggles them.
                if (( isLinkMarkerEnabled && mMarkAreasButton.getVisibility() == View.GONE ) 
                    || (isLinkMarkerEnabled && mMarkAreasButton.getVisibility() == View.VISIBLE && mMarkAreasButton.isSelected())) {
                    ReaderView rv = (ReaderView) v;
                    if (rv.pageViewLeft != null) rv.pageViewLeft.showAreasLayer();
                    if (rv.pageViewRight != null) rv.pageViewRight.showAreasLayer();
                }
            }

            @Override
            protected void onMoveToChild(int i) {
                XRLog.v("onMoveToChild " + i);
                // With advertising on, each move counts toward the interstitial; on index 0 in
                // landscape a precover banner is added over the left page view, tagged preCover so
                // onLeaveChild can find and remove it.
                if (mIsAdvertisingEnabled) {
                    showBannerInterstitial();
                    // manage of "precover"
                    if (i == 0 && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) && mIsAdvertisingEnabled) {
                        ReaderView rvPrecover = mReaderView.getCurrentReaderView();
                        ViewGroup grp = rvPrecover.pageViewLeft;
                        BannerView viewerBannerPreCover = (BannerView) inflate(ReaderActivity.this,
                                R.layout.view_banner_precover, null);
                        RelativeLayout.LayoutParams paramsViewerBannerPreCover = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        viewerBannerPreCover.setLayoutParams(paramsViewerBannerPreCover);
                        viewerBannerPreCover.setTag("preCover");
                        grp.addView(viewerBannerPreCover);

                    }
                }
                // Refreshes the pair the toolbar actions read, then updates the page-count labels
                // from it.
                mCurrentPages = mReaderView.getCurrentIPages();
                currentPagesChanged(mCurrentPages);
                // mIssueId is rebuilt from the shown pages; when both exist the right page's issue
                // id is the one kept, and it stays null when no page is shown.
                mIssueId = null;
                ArrayList<IPage> currentPages = new ArrayList<IPage>();
                IPage leftPage = mCurrentPages.first;
                IPage rightPage = mCurrentPages.second;
                // Positions of the shown pages in left-right order, later sent to advertising as
                // an Integer array.
                List<Integer> pagesList = new ArrayList<Integer>();
                if (leftPage != null) {
                    mIssueId = leftPage.getIssueId();
                    currentPages.add(leftPage);
                    pagesList.add(leftPage.getPosition());
                }
                if (rightPage != null) {
                    mIssueId = rightPage.getIssueId();
                    currentPages.add(rightPage);
                    pagesList.add(rightPage.getPosition());
                }
                // With a configured issue the item comes from that id; without one it is found
                // from the shown pages' issue id and the title label follows it, so the title
                // tracks whichever issue the pages belong to.
                ICatalogItem item = null;
                if (mReaderConf.issueId != -1) {
                    item = VPApplication.getInstance().getCatalogManager().getCatalog().getIssueForId
                            (mReaderConf.appId, mReaderConf.issueId);
                }
                if (mReaderConf.issueId == -1) {
                    item = VPApplication.getInstance().getCatalogManager().getCatalog().getIssueForId(mReaderConf.appId, mIssueId);
                    mIssueTitleLabel.setText(item.getLabel());
                }
                Integer[] pages = pagesList.toArray(new Integer[pagesList.size()]);
                // Sending currentPages to advertising
                if (mReaderConf.issueId != -1) {
                    AdvertisingViewSpaceChangedReceiver.sendBroadcast(ReaderActivity.this, item.getMagazineId(),
                            item.getIssueCode(), pages);
                }

                // Tracking compares with the pages shown before a rotation. Normally
                // lastPagesShown is empty, so every shown page gets START. After portrait page 3
                // turns into landscape pages 3 and 4, only page 4 gets START; after landscape 3
                // and 4 turns into portrait 3, page 4 gets END and page 3 nothing. removeAll
                // narrows currentPages itself, so the START reader-view event lists only new
                // pages.
                if (currentPages.size() > lastPagesShown.size()) {
                    // new page shown
                    currentPages.removeAll(lastPagesShown);
                    for (IPage page : currentPages) {
                        XRLog.v("show page " + page);
                         mTracker.trackPageView(mAppSection, item, page, VPTrackerInterface2.EventState.START);
                    }
                     mTracker.trackReaderView(mAppSection, item, currentPages, VPTrackerInterface2.EventState.START);
                } else {
                    lastPagesShown.removeAll(currentPages);
                    for (IPage page : lastPagesShown) {
                        XRLog.v("leave page " + page);
                         mTracker.trackPageView(mAppSection, item, page, VPTrackerInterface2.EventState.END);
                    }
                     mTracker.trackReaderView(mAppSection, item, currentPages, VPTrackerInterface2.EventState.END);
                }
                // The rotation snapshot is used once; later moves compare against an empty list.
                lastPagesShown = new ArrayList<IPage>();
                // An open marker toolbar is hidden on every page move.
                if (mMarkerToolbar != null) {
                    mMarkerToolbar.setVisibility(View.GONE);
                }

                // Background audio of the left page view plays when both its resource path and its
                // extra are present; a page without them leaves the player as it is.
                PageView leftPageView = mReaderView.getCurrentReaderView().getPageViewLeft();

                if (leftPageView != null) {
                    String backgroundAudioResourcePath = leftPageView.getBackgroundAudioResourcePath();
                    IExtra backgroundAudioExtra = leftPageView.getExtraAudioBackground();
                    if (backgroundAudioResourcePath != null && backgroundAudioExtra != null) {
                        playAudioResource(backgroundAudioResourcePath, backgroundAudioExtra);
                    }
                }

                // The rich-text button is enabled only if some article of the shown pages has a
                // non-empty body file; File.length() is 0 for a missing file, so an article whose
                // body is absent does not count.
                if (mIssueId != null && mRichTextButton != null) {
                    List<IArticle> articles = new ArrayList<IArticle>();
                    List<IArticle> goodArticles = new ArrayList<IArticle>();
                    if (leftPage != null) {
                        articles.addAll(mIssueManager.getIssue().getArticlesForPagePosition(mIssueId,
                                leftPage.getPosition()));
                    }
                    if (rightPage != null) {
                        articles.addAll(mIssueManager.getIssue().getArticlesForPagePosition(mIssueId,
                                rightPage.getPosition()));
                    }
                    for (IArticle ar : articles) {
                        File richtextArticleFile = VPApplication.getInstance().getFileManager().getIssueArticleFile
                                (ar.getIssueId(), ar.getId());
                        if (richtextArticleFile.length() > 0) {
                            goodArticles.add(ar);
                        }
                    }
                    if (goodArticles == null || goodArticles.size() <= 0) {
                        mRichTextButton.setEnabled(false);
                    } else {
                        mRichTextButton.setEnabled(true);
                    }
                }
                // The GotoPage broadcast reports the left page, or the right page when there is no
                // left one, and is marked self-generated so this activity's own GotoPage receiver
                // ignores it.
                if (leftPage == null) {
                    leftPage = rightPage != null ? rightPage : null;
                }
                if (leftPage != null) {
                    GotoPageReceiver.sendBroadcast(ReaderActivity.this, mReaderConf.appId, mIssueId, leftPage.getId(), leftPage.getPosition(), true);
                }
                // Subclass hook, called after all the handling above.
                ReaderActivity.this.onMoveToChild(i);//callback for external lib
            }

            @Override
            protected void onLeaveChild(int i) {
                super.onLeaveChild(i);
                XRLog.v("onLeaveChild " + i);
                if (pageLinkBack.isShown() && isPageLinkDisappear) {
                    pageLinkBack.setVisibility(View.GONE);
                }

                // Index 0 may carry the precover banner; it is looked up by its tag on the current
                // reader view's left page view and removed from it.
                if (i == 0) {
                    XRLog.v("PRECOVER REMOVE");
                    ReaderView rv = mReaderView.getCurrentReaderView();
                    ViewGroup grp = rv.pageViewLeft;
                    BannerView viewerBannerPreCover = (BannerView) grp.findViewWithTag("preCover");
                    grp.removeView(viewerBannerPreCover);
                }

                // END events go only to pages of mCurrentPages absent from lastPagesShown, so
                // pages still visible across a rotation are not ended; each page's catalog item is
                // looked up from its own issue id.
                IPage leftPage = mCurrentPages.first;
                IPage rightPage = mCurrentPages.second;
                ArrayList<IPage> trackPage = new ArrayList<IPage>();

                if (leftPage != null) {
                    Long leftPageId = leftPage.getId();
                    if (!lastPagesShown.contains(leftPage)) {
                        XRLog.v("leave page " + leftPageId);
                        ICatalogItem item = VPApplication.getInstance().getCatalogManager().getCatalog().getIssueForId(
                                mReaderConf.appId, leftPage.getIssueId());
                        mTracker.trackPageView(mAppSection, item, leftPage, VPTrackerInterface2.EventState.END);
                        trackPage.add(leftPage);
                    }
                }
                if (rightPage != null) {
                    Long rightPageId = rightPage.getId();
                    if (!lastPagesShown.contains(rightPage)) {
                        XRLog.v("leave right page " + rightPageId);
                        ICatalogItem item = VPApplication.getInstance().getCatalogManager().getCatalog().getIssueForId(
                                mReaderConf.appId, rightPage.getIssueId());
                        mTracker.trackPageView(mAppSection, item, rightPage, VPTrackerInterface2.EventState.END);
                        trackPage.add(rightPage);
                    }
                }
                //callback for external lib
                ReaderActivity.this.onLeaveChild(i);
            }

            @Override
            protected void onSettle(View v) {
                // Settling and unsettling pair up: high-quality patches are added once the pages
                // stop moving and removed by onUnsettle as soon as they move again.
                XRLog.v("onSettle called");
                // When the layout has settled down, give those pages a HQ patch
                ((ReaderView) v).addHq();
            }

            @Override
            protected void onUnsettle(View v) {
                XRLog.v("onUnsettle called");
                // When something starts moving, remove any HQ patches
                ((ReaderView) v).removeHq();
            }

            @Override
            protected void onNotInUse(View v) {
                ((ReaderView) v).releaseResources();
            }

            /**
             * Callback di stato di abilitazione Disegno Estende e decora la classe @ Reader
             */
            @Override
            protected void onStartDraw(PageView pv) {
                super.onStartDraw(pv);
                // Before each stroke the reader takes the marker toolbar's Manhattan and delete
                // modes and the page view takes its color, alpha and thickness, so a change in the
                // toolbar applies from the next stroke on.
                ReaderActivity.this.mReaderView.setManhattanMode(mMarkerToolbar.isManhattanMode());
                ReaderActivity.this.mReaderView.setDeleteMode(mMarkerToolbar.isDeleteActive());
                pv.prepareDraw(mMarkerToolbar.getSelectedColor().getColor(), mMarkerToolbar.getSelectedAlpha(),
                        mMarkerToolbar.getSelectedThickness().getThickness());
            }

            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                return super.onInterceptTouchEvent(event);
            }
        };

        // Continuous mode is on unless viewer.enableContinuousMode is set to false.
        boolean continuousMode = mConfig.getBooleanForKey("viewer.enableContinuousMode", true);
        mReaderView.setContinuousMode(continuousMode);
        mReaderAdapter = new ReaderPageAdapter(this, mReaderView, mReaderConf);
        mReaderView.setAdapter(mReaderAdapter);

        // A saved state overrides the launch position; its value is the left page position minus
        // one as written by onSaveInstanceState, falling back to the launch position when the key
        // is missing.
        int pagePosition = mReaderConf.pagePosition;
        if (savedInstanceState != null) {
            pagePosition = savedInstanceState.getInt(SAVE_INSTANCE_PAGE_POSITION, mReaderConf.pagePosition);
            XRLog.d("restore saved page position: " + pagePosition);
        }
        gotoPage(pagePosition);

        mReaderContainer = (LinearLayout) findViewById(R.id.reader_container);
        mReaderContainer.addView(mReaderView);

        mSliderContainer = (LinearLayout) findViewById(R.id.slider_container);

        // Delete-all clears the drawn paths only on page views whose page is shown; a missing left
        // or right page is skipped.
        mMarkerToolbar.setOnDeleteAllClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Pair<IPage, IPage> pages = mReaderView.getCurrentIPages();
                IPage leftPage = pages.first;
                IPage rightPage = pages.second;
                if (leftPage != null) mReaderView.getCurrentReaderView().getPageViewLeft().cancelPathsAndInvalidate();
                if (rightPage != null)
                    mReaderView.getCurrentReaderView().getPageViewRight().cancelPathsAndInvalidate();
            }

        });

        mToolbarTop = findViewById(R.id.toolbar_top);

        mToolbarBottom = findViewById(R.id.toolbar_bottom);

        mToggleToolbarsButton = (ImageButton) findViewById(R.id.toggle_toolbars_button);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mToggleToolbarsButton.getLayoutParams();
        // The toggle button gets a bottom margin of half the toolbar size; the int cast binds
        // before the division, so a size of 49.5 px becomes 49 and then 24.
        params.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.toolbar_size) / 2);

        mToggleToolbarsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleToolbarsAnimated();
            }
        });

        // Done in the marker toolbar closes the marker and keeps the drawn paths.
        mMarkerToolbar.setOnDoneClickListener(new VPMarkerToolbar.OnDoneClickListener() {

            @Override
            public void onDone() {
                closeMarker(true);
            }
        });

        selectionView = findViewById(R.id.selection_view);
        // Tapping the overlay outside its page buttons dismisses it without choosing a page.
        selectionView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectionView.setVisibility(View.GONE);
            }
        });

        closeMarkerContainer = (LinearLayout) findViewById(R.id.close_marker_container);
        closeMarker = (Button) findViewById(R.id.close_marker_btn);
        // Close ends drawing with commit false and save with commit true; hideMarker hands the
        // flag to each shown page view's savePaths.
        closeMarker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                XRLog.d("closeMarker()");
                closeMarker(false);
            }
        });
        saveMarkerContainer = (LinearLayout) findViewById(R.id.save_marker_container);
        saveMarker = (Button) findViewById(R.id.save_marker_btn);
        saveMarker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                XRLog.d("saveMarker()");
                closeMarker(true);
            }
        });
        pageSelectionNumberLeft = (TextView) findViewById(R.id.label_page_left);
        pageSelectionNumberRight = (TextView) findViewById(R.id.label_page_right);

        mPagesCountLabel = (TextView) findViewById(R.id.page_count_txt);

        mIssueTitleLabel = (TextView) findViewById(R.id.book_name_txt);

        // The title comes from the issue the issue manager has loaded; when that has no catalog
        // item and an issue id is configured, it is looked up in the catalog, and a null label
        // leaves the title as laid out.
        ICatalogItem item = mIssueManager.getIssue().getCatalogItem();
        long issueId = mReaderConf.issueId;
        if (item == null && issueId != -1) {
            item = VPApplication.getInstance().getCatalogManager().getCatalog().getIssueForId(mReaderConf.appId,
                    issueId);
        }
        if (item != null) {
            String bookNameLabel = item.getLabel();
            if (bookNameLabel != null) {
                mIssueTitleLabel.setText(bookNameLabel);
            }
        }

        smartphoneToolsButton = (ToolbarImageButton) findViewById(R.id.toolsButton);

        // hide the issue/smartphone Tools button in preview mode
        if (smartphoneToolsButton != null && mReaderConf.previewModeEnabled) {
            smartphoneToolsButton.setVisibility(View.GONE);
        }

        // The footer banner container is made visible at creation; the advertising receiver shows
        // it again when the footer banner changes.
        showViewerFooterExpandable();

        // Shows the back arrow when a page link opens. It is created here, so registerReceivers,
        // which registers it, works only after createUI has run.
        extraPageLinkReceiver = new ExtraPageLinkReceiver() {

            @Override
            public void onReceive() {
                pageLinkBack.setVisibility(View.VISIBLE);

            }
        };
    }

    /**
     * Counts page moves and shows an interstitial when the count equals the configured number,
     * then restarts the count. With 3, moves one to three (counts 0, 1, 2) show nothing, the
     * fourth (count 3) shows a banner, and then every third move, since the count is reset to 0
     * and incremented straight away.
     */
    protected void showBannerInterstitial() {
        if (pageChangeCount == mNumberOfSwipesForInsterstitial) {
            showSquaredBannerView();
            pageChangeCount = 0;
        }
        pageChangeCount++;
    }

    /**
     * Hides the toolbars once the window is attached: selecting the toggle first makes
     * toggleToolbarsAnimated take its hiding branch, after which the toggle is left unselected.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        mToggleToolbarsButton.setSelected(true);
        toggleToolbarsAnimated();
    }

    protected void toggleToolbarsAnimated() {
        // A selected toggle means the toolbars are shown: both bars slide out and become GONE,
        // otherwise they slide in and become VISIBLE. Visibility changes at once while the 300 ms
        // translations run with fillAfter, and the top bar's listener calls onToolbarsHide or
        // onToolbarsShow from its final visibility.
        final boolean isSelected = mToggleToolbarsButton.isSelected();

        int topBarFromY;
        int topBarToY;
        if (isSelected) {
            topBarFromY = mToolbarTop.getTop();
            // Hiding moves the top bar from its layout top to one bar height above, e.g. from 0 to
            // -120 for a 120 px bar; showing runs the same path the other way.
            topBarToY = -mToolbarTop.getHeight();
            mToolbarTop.setVisibility(View.GONE);
        } else {
            topBarFromY = -mToolbarTop.getHeight();
            topBarToY = mToolbarTop.getTop();
            mToolbarTop.setVisibility(View.VISIBLE);
        }

        int bottomBarFromY;
        int bottomBarToY;
        if (isSelected) {
            // The bottom bar moves down by its own height to hide and back up to 0 to show.
            bottomBarFromY = 0;
            bottomBarToY = mToolbarBottom.getHeight();
            mToolbarBottom.setVisibility(View.GONE);
        } else {
            bottomBarFromY = mToolbarBottom.getHeight();
            bottomBarToY = 0;
            mToolbarBottom.setVisibility(View.VISIBLE);
        }

        // Hiding the toolbars also closes the slider.
        if (isSelected) {
            hideSlider();
        }

        TranslateAnimation toolbarTopAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
                0.0f, Animation.ABSOLUTE, topBarFromY, Animation.ABSOLUTE, topBarToY);
        toolbarTopAnimation.setDuration(300);
        toolbarTopAnimation.setFillAfter(true);

        TranslateAnimation toolbarBottomAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, bottomBarFromY, Animation.ABSOLUTE, bottomBarToY);
        toolbarBottomAnimation.setFillAfter(true);
        toolbarBottomAnimation.setDuration(300);
        toolbarBottomAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the animation at its end drops the fillAfter transformation, leaving
                // the bar placed by its visibility alone.
                mToolbarBottom.clearAnimation();
            }
        });

        toolbarTopAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mToolbarTop.clearAnimation();
                if (mToolbarTop.getVisibility() == View.GONE) {
                    onToolbarsHide();
                } else {
                    onToolbarsShow();
                }
            }
        });

        mToolbarTop.startAnimation(toolbarTopAnimation);
        mToolbarBottom.startAnimation(toolbarBottomAnimation);

        mToggleToolbarsButton.setSelected(!isSelected);

    }

    /**
     * Toggles the page slider with the view's selected state. Opening builds a fresh SliderView on
     * the spread of the left page, or of the right page when there is no left one: position 7
     * gives item 3, and with neither page -1 / 2 truncates to 0. Closing goes through hideSlider.
     */
    protected void toggleSlider(View v) {
        boolean isSelected = v.isSelected();
        v.setSelected(!isSelected);

        if (!isSelected) {
            IPage leftPage = mCurrentPages.first;
            IPage rightPage = mCurrentPages.second;

            mSliderView = new SliderView(this);
            int pagePosition = -1;
            if (leftPage != null) {
                pagePosition = leftPage.getPosition();
            } else if (rightPage != null) {
                pagePosition = rightPage.getPosition();
            }
            mSliderView.getViewPager().setCurrentItem(pagePosition / 2);
            mSliderContainer.addView(mSliderView);
            mSliderContainer.setVisibility(View.VISIBLE);
            mTracker.trackAppSectionOpen(VPAppSection.VIEWER_SLIDER, mCatalogItem);
        } else {
            hideSlider();
        }

    }

    /**
     * Drops the slider view and empties its container; toggleSlider builds a new one on the next
     * opening.
     */
    protected void hideSlider() {
        mSliderView = null;
        mSliderContainer.removeAllViews();
        mSliderContainer.setVisibility(View.GONE);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        XRLog.d("onActivityResult requestCode: " + requestCode + ", resultCode: " + resultCode);

        if (requestCode == REQUEST_CODE_GOTO_PAGE) {
            // Only a successful result with data moves the reader; a returned search term is kept
            // for the next search.
            if (resultCode == RESULT_OK && data != null) {
                int pagePosition = data.getIntExtra(EXTRA_INTENT_PAGE_POSITION, -1 /*
                                                                                   * This value should never be
                                                                                   * used
                                                                                   */);
                if (data.hasExtra(EXTRA_INTENT_SEARCH_TERM)) {
                    searchTerm = data.getStringExtra(EXTRA_INTENT_SEARCH_TERM);
                }
                gotoPage(pagePosition);
            }
        } else if (requestCode == 100 && resultCode == RESULT_OK) {
            // For note results data must be present, since its extras are read directly. drag_note
            // places the saved note on the shown page it belongs to and starts dragging it;
            // delete_note removes the note by id from the shown page named by object_id.
            Bundle b = data.getExtras();
            String action = b.getString("action");
            int noteId = b.getInt("extraNoteId");
            if (action.equals("drag_note")) {
                INote note = mIssueManager.getIssue().getNoteForId(noteId);
                Long pageId = note.getObjectId();
                PageView pageToBeDropped = null;
                XRLog.d("Handling new note Drag&Drop, pageId:" + pageId + " - pagesFirst: "
                        + (mCurrentPages.first != null ? mCurrentPages.first.getId() : null) + " pagesSecond:"
                        + (mCurrentPages.second != null ? mCurrentPages.second.getId() : null));

                // The note is placed only if its page is one of the two shown; when neither
                // matches, nothing happens.
                if (mCurrentPages.first != null && mCurrentPages.first.getId().compareTo(pageId) == 0) {

                    pageToBeDropped = getReader().getCurrentReaderView().getPageViewLeft();
                } else if (mCurrentPages.second != null && mCurrentPages.second.getId().compareTo(pageId) == 0) {

                    pageToBeDropped = getReader().getCurrentReaderView().getPageViewRight();
                }
                if (pageToBeDropped != null) {
                    XRLog.d("note added");
                    PunctualNoteView pnb = pageToBeDropped.addNote(note);
                    pnb.prepareForDrag();
                    // The note is tracked with the page data of the page view it was dropped on.
                    if (mCatalogItem != null) {
                         mTracker.trackPageNote(mCatalogItem, pageToBeDropped.mPdfPage.pageData);
                    }
                }
            } else if (action.equals("delete_note")) {
                PageView pageToBeHidden = null;
                Long pageId = b.getLong("object_id");
                XRLog.d("Handling new note Drag&Drop, pageId:" + pageId + " - pagesFirst: "
                        + (mCurrentPages.first != null ? mCurrentPages.first.getId() : null) + " pagesSecond:"
                        + (mCurrentPages.second != null ? mCurrentPages.second.getId() : null));

                if (mCurrentPages.first != null && mCurrentPages.first.getId().compareTo(pageId) == 0) {

                    pageToBeHidden = getReader().getCurrentReaderView().getPageViewLeft();
                } else if (mCurrentPages.second != null && mCurrentPages.second.getId().compareTo(pageId) == 0) {

                    pageToBeHidden = getReader().getCurrentReaderView().getPageViewRight();
                }
                if (pageToBeHidden != null) {
                    XRLog.d("note removed");
                    pageToBeHidden.removeNote(noteId);
                }
            }
        }
    }

    @Override
    protected void onResume() {

        // The progress overlay is hidden before the superclass resume, since rich text and share
        // can leave it visible while another activity opens.
        mProgressBarContainer.setVisibility(View.GONE);
        super.onResume();
        XRLog.v("onResume");

        // Issue-view START goes out only for the VIEWER section and only when not returning from
        // an activity this one launched, matching the END that onPause skips in the same case.
        if (!mIsLaunchingActivity && mAppSection == VPAppSection.VIEWER && mCatalogItem != null) {
             mTracker.trackIssueView(mAppSection, mCatalogItem, "1", VPTrackerInterface2.EventState.START);
        }

        // Returning to the reader restarts page tracking for the pages still shown; the first
        // resume skips this.
        if (!mOnResumeFirstTime && mCurrentPages != null && mCatalogItem != null) {
            IPage firstPage = mCurrentPages.first;
            IPage secondPage = mCurrentPages.second;
            ArrayList<IPage> trackPage = new ArrayList<IPage>();
            if (firstPage != null) {
                 mTracker.trackPageView(mAppSection, mCatalogItem, firstPage, VPTrackerInterface2.EventState.START);
                trackPage.add(firstPage);
            }
            if (secondPage != null) {
                 mTracker.trackPageView(mAppSection, mCatalogItem, secondPage, VPTrackerInterface2.EventState.START);
                trackPage.add(secondPage);
            }
            if (trackPage != null) {
                 mTracker.trackReaderView(mAppSection, mCatalogItem, trackPage, VPTrackerInterface2.EventState.START);
            }
        }

        // Receivers are registered on every resume and unregistered in onPause, so they act only
        // while the reader is in the foreground.
        registerReceivers();
        // Both flags are cleared last, after the checks above have read them.
        mOnResumeFirstTime = false;
        mIsLaunchingActivity = false;
    }

    @Override
    protected void onPause() {

        // Sends END page and reader-view events for the shown pages, ends the issue view unless
        // another activity is being opened, unregisters receivers and stores the position of the
        // left page, or of the right page when there is no left one.
        XRLog.v("onPause");

        IPage persistPage = null;

        if (mCurrentPages != null && mCatalogItem != null) {
            IPage leftPage = mCurrentPages.first;
            IPage rightPage = mCurrentPages.second;
            ArrayList<IPage> trackPage = new ArrayList<IPage>();

            if (leftPage != null) {
                XRLog.v("leave left page " + leftPage.getId());
                 mTracker.trackPageView(mAppSection, mCatalogItem, leftPage, VPTrackerInterface2.EventState.END);
                trackPage.add(leftPage);
                persistPage = leftPage;

            }
            if (rightPage != null) {
                XRLog.v("leave right page " + rightPage.getId());
                 mTracker.trackPageView(mAppSection, mCatalogItem, rightPage, VPTrackerInterface2.EventState.END);
                trackPage.add(rightPage);
                if (persistPage == null) {
                    persistPage = rightPage;
                }
            }
            if (trackPage != null) {
                 mTracker.trackReaderView(mAppSection, mCatalogItem, trackPage, VPTrackerInterface2.EventState.END);
            }
        }

        if (!mIsLaunchingActivity && mAppSection == VPAppSection.VIEWER && mCatalogItem != null) {
             mTracker.trackIssueView(mAppSection, mCatalogItem, "1", VPTrackerInterface2.EventState.END);
        }
        unregisterReceivers();

        if (persistPage != null) {
            persistPagePosition(persistPage);
        }

        super.onPause();
    }

    /**
     * Stores the page position under its issue id as the key: issue 42 shown at page 7 writes 7
     * under key "42" in the viewer_pages preferences. commit() writes synchronously, before
     * onPause returns.
     */
    private void persistPagePosition(IPage page) {

        XRLog.v("persist page position: " + page.getPosition());
        SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(PAGES_PREFERENCES,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(String.valueOf(page.getIssueId()), page.getPosition());
        editor.commit();
    }

    @Override
    protected void onStop() {
        XRLog.v("onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Stops audio, releases every ReaderView child of the reader and clears the issue manager
        // before the superclass teardown.
        XRLog.v("onDestroy");

        if (mAudioPlayerView != null) {
            stopAudioResource();
        }
        for (int i = 0; i < mReaderView.getChildCount(); i++) {
            View v = mReaderView.getChildAt(i);
            if (v instanceof ReaderView) {
                ReaderView rv = (ReaderView) v;
                rv.releaseResources();
            }
        }

        VPApplication.getInstance().getIssueManager().clear();

        super.onDestroy();
    }

    @Override
    public void finish() {
        XRLog.v("finish");
        super.finish();
    }

    @Override
    public void onBackPressed() {
        XRLog.v("onBackPressed");
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Before the superclass handles the change, the shown pages are saved in lastPagesShown so
        // the next onMoveToChild tracks only the difference; an open marker is closed with its
        // paths kept, and the page chooser, tools popup and cancel/save buttons are hidden.
        XRLog.v("onConfigurationChanged");

        if (mCurrentPages != null) {

            IPage leftPage = mCurrentPages.first;
            IPage rightPage = mCurrentPages.second;
            lastPagesShown = new ArrayList<IPage>();
            if (leftPage != null) {
                XRLog.v("current page " + leftPage.getId());
                lastPagesShown.add(leftPage);
            }
            if (rightPage != null) {
                XRLog.v("current right page " + rightPage.getId());
                lastPagesShown.add(rightPage);
            }
            if (mMarkerToolbar.getVisibility() == View.VISIBLE) {
                closeMarker(true);
                // to force the smartphone buttons to show
                mToolbarBottomLeft.setVisibility(View.VISIBLE);
            }
            if (selectionView != null) {
                selectionView.setVisibility(View.GONE);
            }
            hideSmartphoneToolsPopup();
            hideCancelSaveButton();
        }
        if (mCatalogItem != null && mCatalogItem != null) {
             mTracker.trackDeviceRotation(mAppSection, mCatalogItem);
        }

        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the left page position minus one, or 0 when there is no left page; createUI passes
        // it to gotoPage on recreation, so left page 8 is saved as 7. mCurrentPages must be set by
        // then.
        XRLog.v("onSaveInstanceState");

        IPage page = mCurrentPages.first;
        int pagePosition = 0;
        if (page != null) {
            pagePosition = page.getPosition() - 1;
        }
        XRLog.v("save Page Position: " + pagePosition);
        outState.putInt(SAVE_INSTANCE_PAGE_POSITION, pagePosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        XRLog.i("onRestoreInstanceState");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        XRLog.w("****** WARNING!!! onLowMemory!!!!");
    }

    /**
     * Tracking hook, empty here; subclasses may override it.
     */
    protected void trackShowPage() {

    }

    /**
     * Tracking hook, empty here; subclasses may override it.
     */
    protected void trackLeavePage() {

    }

    /**
     * Called when the top bar's show animation ends; empty here.
     */
    protected void onToolbarsShow() {

    }

    /**
     * Hiding the toolbars also closes the page chooser overlay.
     */
    protected void onToolbarsHide() {
        if (selectionView != null) {
            selectionView.setVisibility(View.GONE);
        }
    }

    /**
     * Only phones use the tools popup, so on tablets this does nothing.
     */
    protected void hideSmartphoneToolsPopup() {
        if (!VPUtilities.isTablet() && smartphoneToolsPopup != null && smartphoneToolsPopup.isShowing()) {
            smartphoneToolsPopup.dismiss();
        }
    }

    protected void hideIssueToolsPopup() {
        issueToolsPopup.dismiss();
    }

    /**
     * Tracks the HOME tool and finishes the reader.
     */
    public void actionHome(View v) {
        XRLog.d("actionHome");
        if (mCatalogItem != null) {
             mTracker.trackViewerToolInteraction(mCatalogItem, VPTrackerInterface2.ViewerTool.HOME);
        }
        finish();
    }

    /**
     * Jumps back to the position recorded when a link was followed and hides the back arrow;
     * previousPageDiplayed keeps its value, so pressing again repeats the same jump.
     */
    public void actionBack(View v) {
        XRLog.d("actionBack");
        if (previousPageDiplayed != -1) {

            XRLog.d("previousPageDiplayed: " + previousPageDiplayed);
            GotoPageReceiver.sendBroadcast(ReaderActivity.this, mReaderConf.appId, mIssueId, null, previousPageDiplayed);
            pageLinkBack.setVisibility(View.GONE);
        }
    }

    public void actionHelp(View v) {
        XRLog.d("actionHelp");
        if (mCatalogItem != null) {
             mTracker.trackViewerToolInteraction(mCatalogItem, VPTrackerInterface2.ViewerTool.HELP);
        }
        Intent i = new Intent(this, HelpActivity.class);
        startActivity(i);
    }

    /**
     * Opens the index on the section of the shown pages. Articles come from the left page, and
     * from the right page only when the left page has none; the first one met with a non-null,
     * non-zero section id gives the section. A HashSet holds them, so with several candidates the
     * choice follows hash order, not page order; 0 is sent when nothing matches.
     */
    public void actionIndex(View v) {
        XRLog.i("actionIndex");
        if (mCatalogItem != null) {
             mTracker.trackViewerToolInteraction(mCatalogItem, VPTrackerInterface2.ViewerTool.INDEX);
        }
        IPage leftPage = mCurrentPages.first;
        IPage rightPage = mCurrentPages.second;

        // The issue id comes from the loaded issue's catalog item, not from the configuration.
        Long issueId = mIssueManager.getIssue().getCatalogItem().getId();
        HashSet<IArticle> articles = new HashSet<IArticle>();

        if (leftPage != null) {
            articles.addAll(mIssueManager.getIssue().getArticlesForPagePosition(issueId, leftPage.getPosition()));
        }
        if (rightPage != null && articles.size() == 0) {
            articles.addAll(mIssueManager.getIssue().getArticlesForPagePosition(issueId, rightPage.getPosition()));
        }

        long sectionID = 0;
        if (articles.size() > 0) {

            Iterator<IArticle> articleIterator = articles.iterator();
            while (articleIterator.hasNext()) {
                IArticle article = articleIterator.next();
                XRLog.i("articleSectionID " + article.getSectionId());

                if (article.getSectionId() != null && article.getSectionId() != 0) {
                    sectionID = article.getSectionId();
                    break;
                }
            }

        }

        // fall back to the section that contains the current page
        if (sectionID == 0) {
            // Fallback when no article gives a section: the first section, in
            // SectionPageComparator order, that contains the page position. Bounds are
            // inclusive: for a section from 10 to 20, positions 10 to 20 match.
            List<ISection> sections = mIssueManager.getIssue().getSections(issueId);
            SectionPageComparator mSectionPageComparator = new SectionPageComparator();
            Collections.sort(sections, mSectionPageComparator);
            IPage page = null;

            if (leftPage != null) {
                page = leftPage;
            } else if (rightPage != null) {
                page = rightPage;
            }

            if (page != null) {
                for (ISection section : sections) {
                    if (section.getFirstPage() <= page.getPosition() && page.getPosition() <= section.getLastPage()) {
                        sectionID = section.getSectionId();
                        break;
                    }
                }

            }
        }
        // The index activity class is supplied by the application's class loader; its result
        // returns under REQUEST_CODE_GOTO_PAGE.
        VPApplication vpApplication = VPApplication.getInstance();
        Intent i = new Intent(this, vpApplication.getVPClassLoader().getIndexActivityClass());
        i.putExtra("CURRENT_SECTION_ID", sectionID);
        startActivityForResult(i, REQUEST_CODE_GOTO_PAGE);
    }

    /**
     * Opens the mosaic at the left page position, or the right one, or -1 when neither is shown;
     * the chosen page comes back through onActivityResult.
     */
    public void actionMosaic(View v) {
        XRLog.i("actionMosaic");
        if (mCatalogItem != null) {
             mTracker.trackViewerToolInteraction(mCatalogItem, VPTrackerInterface2.ViewerTool.MOSAIC);
        }
        IPage leftPage = mCurrentPages.first;
        IPage rightPage = mCurrentPages.second;

        int pagePosition = -1;

        if (leftPage != null) {
            pagePosition = leftPage.getPosition();
        } else if (rightPage != null) {
            pagePosition = rightPage.getPosition();
        }
        XRLog.i("pagePosition " + pagePosition);
        Intent i = new Intent(this, MosaicActivity.class);
        i.putExtra("pagePosition", pagePosition);
        startActivityForResult(i, REQUEST_CODE_GOTO_PAGE);
    }

    /**
     * Passes the last search term to the search activity, whose result carries a page position and
     * possibly a new term.
     */
    public void actionSearch(View v) {
        XRLog.i("actionSearch");

        if (mCatalogItem != null) {
             mTracker.trackViewerToolInteraction(mCatalogItem, VPTrackerInterface2.ViewerTool.SEARCH);
        }

        Intent i = new Intent(this, ReaderSearchActivity.class);
        i.putExtra(EXTRA_INTENT_SEARCH_TERM, searchTerm);
        startActivityForResult(i, REQUEST_CODE_GOTO_PAGE);
    }

    public void actionSlider(View v) {
        XRLog.i("actionSlider");
        if (mCatalogItem != null) {
             mTracker.trackViewerToolInteraction(mCatalogItem, VPTrackerInterface2.ViewerTool.SLIDER);
        }
        toggleSlider(v);
    }

    /**
     * Toggles the phone tools popup; it is rebuilt on each opening so it follows the current
     * orientation and flags, and drops 2 dp below the tools button.
     */
    public void actionSmartphoneTools(View view) {
        XRLog.d("actionTools");
        if (smartphoneToolsPopup != null && smartphoneToolsPopup.isShowing()) {
            hideSmartphoneToolsPopup();
        } else {
            createSmartphoneTools();
            smartphoneToolsPopup.showAsDropDown(smartphoneToolsButton, 0,
                    VPUtilities.dpToPx(smartphoneToolsButton.getContext(), 2));
        }
    }

    /**
     * Opens rich text for the shown pages. The progress overlay shows only in portrait, and
     * onResume hides it on return.
     */
    public void actionRichText(View v) {
        XRLog.d("actionRichText");
        if (mCatalogItem != null) {
             mTracker.trackViewerToolInteraction(mCatalogItem, VPTrackerInterface2.ViewerTool.RICHTEXT);
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mProgressBarContainer.setVisibility(View.VISIBLE);
        } else {
            mProgressBarContainer.setVisibility(View.GONE);
        }

        IPage leftPage = mCurrentPages.first;
        IPage rightPage = mCurrentPages.second;
        HashSet<IArticle> unfilteredArticles = new HashSet<IArticle>();
        LinkedHashSet<IArticle> goodArticles = new LinkedHashSet<IArticle>();
        Long issueId = mIssueManager.getIssue().getCatalogItem().getId();

        if (leftPage != null) {
            unfilteredArticles.addAll(mIssueManager.getIssue().getArticlesForPagePosition(issueId,
                    leftPage.getPosition()));
        }
        if (rightPage != null) {
            unfilteredArticles.addAll(mIssueManager.getIssue().getArticlesForPagePosition(issueId,
                    rightPage.getPosition()));
        }

        ArrayList<Long> articlesIds = new ArrayList<Long>();
        // Articles of both pages are merged; each counts once per id and only if its body file is
        // non-empty, and the LinkedHashSet keeps the order in which they pass.
        for (IArticle ar : unfilteredArticles) {
            File richtextArticleFile = VPApplication.getInstance().getFileManager().getIssueArticleFile
                    (ar.getIssueId(), ar.getId());
            // only articles with bodyfile lenght>0 AND unique
            if (richtextArticleFile.length() > 0 && !articlesIds.contains(ar.getId())) {
                goodArticles.add(ar);
                articlesIds.add(ar.getId());
            }
        }
        for (IArticle un : unfilteredArticles) {
            XRLog.i("actionRichText unfilteredArticle %s", un.getId());
        }
        for (IArticle good : goodArticles) {
            XRLog.i("actionRichText goodArticle %s", good.getId());
        }
        // Exactly one article opens the rich-text activity from the class loader; zero or several
        // open ReadArticleFlowActivity with their ids in an array, which is empty when none
        // passed.
        if (goodArticles.size() == 1) {
            Intent i = new Intent(this, VPApplication.getInstance().getVPClassLoader().getRichTextActivityClass());
            i.putExtra("RICHTEXT_ISSUE_ID", issueId);
            i.putExtra("RICHTEXT_ARTICLE_ID", goodArticles.iterator().next().getId());
            startActivityForResult(i, 170);
        } else {
            long[] articleIds = new long[goodArticles.size()];
            Iterator<IArticle> articles = goodArticles.iterator();
            int count = 0;
            while (articles.hasNext()) {
                articleIds[count] = articles.next().getId();
                count++;
            }
            Intent i = new Intent(this, ReadArticleFlowActivity.class);
            i.putExtra("issueId", issueId);
            i.putExtra("articleIds", articleIds);
            startActivityForResult(i, 170);
        }
    }

    /**
     * Toggles the bookmark of a page. Portrait uses the left page directly; landscape with two
     * pages shows the chooser, each button drawn inverse when its page already has a bookmark;
     * landscape with one page toggles that page.
     */
    public void actionBookmark(View v) {
        XRLog.d("actionBookmark");
        if (mCatalogItem != null) {
             mTracker.trackViewerToolInteraction(mCatalogItem, VPTrackerInterface2.ViewerTool.BOOKMARK);
        }
        hideSmartphoneToolsPopup();
        final IPage leftPage = mCurrentPages.first;
        final IPage rightPage = mCurrentPages.second;

        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        if (isPortrait) {
            XRLog.d("leftPage: " + leftPage);
            onBookmarkPage(leftPage);
        } else if (leftPage != null && rightPage != null) {
            XRLog.d("selectionView: " + selectionView);
            if (selectionView != null) {
                selectionView.setVisibility(View.VISIBLE);

                // The chooser buttons are shared by the bookmark, binder, note, share, overlay and
                // vocal-note actions, so their background and listener are set again on every use.
                Button leftPageBtn = (Button) findViewById(R.id.left_page_btn);
                IBookmark leftBookmark = mIssueManager.getIssue().getBookmarkForPageId(mIssueId, leftPage.getId());
                if (leftBookmark != null) {
                    leftPageBtn.setBackgroundResource(R.drawable.button_page_selection_selector_inverse);
                } else {
                    leftPageBtn.setBackgroundResource(R.drawable.button_page_selection_selector);
                }
                leftPageBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        selectionView.setVisibility(View.GONE);
                        XRLog.d("leftPage: " + String.valueOf(leftPage));
                        onBookmarkPage(leftPage);
                    }
                });

                Button rightPageBtn = (Button) findViewById(R.id.right_page_btn);
                IBookmark rightBookmark = mIssueManager.getIssue().getBookmarkForPageId(mIssueId, rightPage.getId());
                if (rightBookmark != null) {
                    rightPageBtn.setBackgroundResource(R.drawable.button_page_selection_selector_inverse);
                } else {
                    rightPageBtn.setBackgroundResource(R.drawable.button_page_selection_selector);
                }
                rightPageBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        selectionView.setVisibility(View.GONE);
                        onBookmarkPage(rightPage);
                    }
                });
            }
        } else if (leftPage != null) {
            onBookmarkPage(leftPage);
        } else if (rightPage != null) {
            onBookmarkPage(rightPage);
        }
    }

    /**
     * Adds a page bookmark when the page has none and deletes it otherwise; in both cases it
     * broadcasts the new status with the page id, shows a toast and tracks the change.
     */
    protected void onBookmarkPage(IPage page) {
        IIssue issue = mIssueManager.getIssue();

        IBookmark bookmark = issue.getBookmarkForPageId(page.getIssueId(), page.getId());

        if (bookmark == null) {
            bookmark = new BookmarkWrapper(mConfig.getAppId(), page.getIssueId(), page.getId(), BookmarkType.PAGE, null);
            mIssueManager.getIssue().saveBookmark(bookmark);
            BookmarkPageStatusReceiver.sendBroadcast(this, true, page.getId());
            VPToastUtils.showToast(getString(R.string.bookmark_added_msg));
            if (mCatalogItem != null) {
                 mTracker.trackPageBookmark(mCatalogItem, page, true);
            }
        } else {
            mIssueManager.getIssue().deleteBookmark(bookmark);
            BookmarkPageStatusReceiver.sendBroadcast(this, false, page.getId());
            VPToastUtils.showToast(getString(R.string.bookmark_removed_msg));
            if (mCatalogItem != null) {
                 mTracker.trackPageBookmark(mCatalogItem, page, false);
            }
        }
    }

    /**
     * Same page choice as actionBookmark, for the binder; inverse chooser buttons mark pages that
     * are already bound.
     */
    public void actionBinder(View v) {
        XRLog.d("actionBinder");
        if (mCatalogItem != null) {
             mTracker.trackViewerToolInteraction(mCatalogItem, VPTrackerInterface2.ViewerTool.BINDER);
        }
        final IPage leftPage = mCurrentPages.first;
        final IPage rightPage = mCurrentPages.second;
        hideSmartphoneToolsPopup();

        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        if (isPortrait) {
            togglePageBindStatus(leftPage);
        } else if (leftPage != null && rightPage != null) {
            XRLog.d("selectionView: " + selectionView);
            if (selectionView != null) {
                selectionView.setVisibility(View.VISIBLE);

                Button leftPageBtn = (Button) findViewById(R.id.left_page_btn);
                boolean isLeftPageBinded = mIssueManager.getIssue().isPageBinded(mIssueId, leftPage.getId());
                if (isLeftPageBinded) {
                    leftPageBtn.setBackgroundResource(R.drawable.button_page_selection_selector_inverse);
                } else {
                    leftPageBtn.setBackgroundResource(R.drawable.button_page_selection_selector);
                }
                leftPageBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        selectionView.setVisibility(View.GONE);
                        togglePageBindStatus(leftPage);
                    }
                });

                Button rightPageBtn = (Button) findViewById(R.id.right_page_btn);
                boolean isRightPageBinded = mIssueManager.getIssue().isPageBinded(mIssueId, rightPage.getId());
                if (isRightPageBinded) {
                    rightPageBtn.setBackgroundResource(R.drawable.button_page_selection_selector_inverse);
                } else {
                    rightPageBtn.setBackgroundResource(R.drawable.button_page_selection_selector);
                }
                rightPageBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        selectionView.setVisibility(View.GONE);
                        togglePageBindStatus(rightPage);
                    }
                });
            }
        } else if (leftPage != null) {
            togglePageBindStatus(leftPage);
        } else if (rightPage != null) {
            togglePageBindStatus(rightPage);
        }
    }

    /**
     * Binds an unbound page or unbinds a bound one, then shows a toast, broadcasts the new status
     * and tracks it.
     */
    private void togglePageBindStatus(IPage page) {
        IIssue issue = mIssueManager.getIssue();
        if (!issue.isPageBinded(page.getIssueId(), page.getId())) {
            issue.bindPage(page.getIssueId(), page);
            VPToastUtils.showToast(getString(R.string.binder_added_msg));
            BindedPageStatusReceiver.sendBroadcast(this, true, page.getId());
            if (mCatalogItem != null) {
                 mTracker.trackPageBind(mCatalogItem, page, true);
            }
        } else {
            issue.removeBindedPage(page.getIssueId(), page);
            VPToastUtils.showToast(getString(R.string.binder_removed_msg));
            BindedPageStatusReceiver.sendBroadcast(this, false, page.getId());
            if (mCatalogItem != null) {
                 mTracker.trackPageBind(mCatalogItem, page, false);
            }
        }
    }

    /**
     * Same page choice as the note action; both chooser buttons get the plain background because
     * no per-page state is shown.
     */
    public void actionOverlay(View v) {
        XRLog.d("actionOverlay");
        if (mCatalogItem != null) {
             mTracker.trackViewerToolInteraction(mCatalogItem, VPTrackerInterface2.ViewerTool.TEXTOVERLAY);
        }
        final IPage leftPage = mCurrentPages.first;
        final IPage rightPage = mCurrentPages.second;
        hideSmartphoneToolsPopup();

        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        if (isPortrait) {
            XRLog.d("leftPage: " + leftPage);
            onTextOverlayNoteActivated(leftPage);
        } else if (leftPage != null && rightPage != null) {
            if (selectionView != null) {
                selectionView.setVisibility(View.VISIBLE);

                findViewById(R.id.left_page_btn).setBackgroundResource(R.drawable.button_page_selection_selector);
                findViewById(R.id.right_page_btn).setBackgroundResource(R.drawable.button_page_selection_selector);

                Button leftPageBtn = (Button) findViewById(R.id.left_page_btn);
                leftPageBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        selectionView.setVisibility(View.GONE);
                        onTextOverlayNoteActivated(leftPage);
                    }
                });

                Button rightPageBtn = (Button) findViewById(R.id.right_page_btn);
                rightPageBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        selectionView.setVisibility(View.GONE);
                        onTextOverlayNoteActivated(rightPage);
                    }
                });
            }

        } else if (leftPage != null) {
            onTextOverlayNoteActivated(leftPage);
        } else if (rightPage != null) {
            onTextOverlayNoteActivated(rightPage);
        }
    }

    private void onTextOverlayNoteActivated(IPage page) {

    }

    /**
     * Shares the raster of a page. In landscape the chooser needs both pages and both page views,
     * while portrait passes the left ones as they are. The progress overlay is shown in portrait
     * and after a chooser pick, and onShareActivated hides it before the share sheet opens.
     */
    public void actionShare(View v) {
        XRLog.d("actionShare");
        if (mCatalogItem != null) {
             mTracker.trackViewerToolInteraction(mCatalogItem, VPTrackerInterface2.ViewerTool.SHARE);
        }
        final IPage leftPage = mCurrentPages.first;
        final IPage rightPage = mCurrentPages.second;
        hideSmartphoneToolsPopup();

        final PageView leftPageView = mReaderView.getCurrentReaderView().getPageViewLeft();
        final PageView rightPageView = mReaderView.getCurrentReaderView().getPageViewRight();

        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        if (isPortrait) {
            XRLog.d("leftPage: " + leftPage);
            mProgressBarContainer.setVisibility(View.VISIBLE);
            onShareActivated(leftPage, leftPageView);
        } else if (leftPage != null && rightPage != null && leftPageView != null && rightPageView != null) {
            if (selectionView != null) {
                selectionView.setVisibility(View.VISIBLE);

                findViewById(R.id.left_page_btn).setBackgroundResource(R.drawable.button_page_selection_selector);
                findViewById(R.id.right_page_btn).setBackgroundResource(R.drawable.button_page_selection_selector);

                Button leftPageBtn = (Button) findViewById(R.id.left_page_btn);
                leftPageBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        selectionView.setVisibility(View.GONE);
                        mProgressBarContainer.setVisibility(View.VISIBLE);
                        onShareActivated(leftPage, leftPageView);
                    }
                });

                Button rightPageBtn = (Button) findViewById(R.id.right_page_btn);
                rightPageBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        selectionView.setVisibility(View.GONE);
                        mProgressBarContainer.setVisibility(View.VISIBLE);
                        onShareActivated(rightPage, rightPageView);
                    }
                });
            }

        } else if (leftPage != null && leftPageView != null) {
            onShareActivated(leftPage, leftPageView);
        } else if (rightPage != null && rightPageView != null) {
            onShareActivated(rightPage, rightPageView);
        }
    }

    protected void onShareActivated(IPage page, PageView pageView) {
        // Builds an ACTION_SEND intent carrying the page raster as a FileProvider content URI,
        // plus a subject and body from string resources.
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);

        // Shares the page raster file. Subject and body use the page label and the text
        // "app name - issue label".
        File img = VPApplication.getInstance().getFileManager().getIssuePageRaster(page.getIssueId(),
                "30", page.getPosition());
        String subject = getResources().getString(R.string.share_page_email_subject, "" + page.getLabel(),
                getResources().getString(R.string.app_name) + " - "
                        + mIssueManager.getIssue().getCatalogItem().getLabel());
        String body = getResources().getString(R.string.share_page_email_body, "" + page.getLabel(),
                getResources().getString(R.string.app_name) + " - "
                        + mIssueManager.getIssue().getCatalogItem().getLabel());
        shareIntent.setType("image/jpg");
        // A file: URI may not leave the app (targetSdk 24+): the raster goes through the FileProvider.
        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", img));
        // The read grant lets the receiving app open the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        mProgressBarContainer.setVisibility(View.GONE);
        startActivity(shareIntent);
    }

    /**
     * Same page choice as actionBookmark; the chosen page opens the text note editor.
     */
    public void actionNote(View v) {
        XRLog.d("actionNote");
        if (mCatalogItem != null) {
             mTracker.trackViewerToolInteraction(mCatalogItem, VPTrackerInterface2.ViewerTool.NOTE);
        }
        final IPage leftPage = mCurrentPages.first;
        final IPage rightPage = mCurrentPages.second;
        hideSmartphoneToolsPopup();

        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        if (isPortrait) {
            XRLog.d("leftPage: " + leftPage);
            onNoteActivated(leftPage);
        } else if (leftPage != null && rightPage != null) {
            if (selectionView != null) {
                selectionView.setVisibility(View.VISIBLE);

                findViewById(R.id.left_page_btn).setBackgroundResource(R.drawable.button_page_selection_selector);
                findViewById(R.id.right_page_btn).setBackgroundResource(R.drawable.button_page_selection_selector);

                Button leftPageBtn = (Button) findViewById(R.id.left_page_btn);
                leftPageBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        selectionView.setVisibility(View.GONE);
                        onNoteActivated(leftPage);
                    }
                });

                Button rightPageBtn = (Button) findViewById(R.id.right_page_btn);
                rightPageBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        selectionView.setVisibility(View.GONE);
                        onNoteActivated(rightPage);
                    }
                });
            }

        } else if (leftPage != null) {
            onNoteActivated(leftPage);
        } else if (rightPage != null) {
            onNoteActivated(rightPage);
        }
    }

    /**
     * Starts the editor for a new text note on the page under request code 100; a drag_note result
     * then places the note on the shown page.
     */
    private void onNoteActivated(IPage page) {
        Intent i = new Intent(this, NoteFlowActivity.class);
        i.putExtra("issue_id", page.getIssueId());
        i.putExtra("page_id", page.getId());
        i.putExtra("note_content_type", NoteContentType.TEXT);
        startActivityForResult(i, 100);
    }

    /**
     * Same page choice as actionNote, for vocal notes; unlike the other page actions it does not
     * dismiss the tools popup.
     */
    public void actionVocalNote(View view) {
        XRLog.d("actionVocalNote");
        if (mCatalogItem != null) {
             mTracker.trackViewerToolInteraction(mCatalogItem, VPTrackerInterface2.ViewerTool.VOCALNOTE);
        }
        final IPage leftPage = mCurrentPages.first;
        final IPage rightPage = mCurrentPages.second;

        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        if (isPortrait) {
            XRLog.d("leftPage: " + leftPage);
            onVocalNoteActivated(leftPage);
        } else if (leftPage != null && rightPage != null) {
            if (selectionView != null) {
                selectionView.setVisibility(View.VISIBLE);

                findViewById(R.id.left_page_btn).setBackgroundResource(R.drawable.button_page_selection_selector);
                findViewById(R.id.right_page_btn).setBackgroundResource(R.drawable.button_page_selection_selector);

                Button leftPageBtn = (Button) findViewById(R.id.left_page_btn);
                leftPageBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        selectionView.setVisibility(View.GONE);
                        XRLog.d("leftPage: " + String.valueOf(leftPage));
                        onVocalNoteActivated(leftPage);
                    }
                });

                Button rightPageBtn = (Button) findViewById(R.id.right_page_btn);
                rightPageBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        selectionView.setVisibility(View.GONE);
                        onVocalNoteActivated(rightPage);
                    }
                });
            }
        } else if (leftPage != null) {
            onVocalNoteActivated(leftPage);
        } else if (rightPage != null) {
            onVocalNoteActivated(rightPage);
        }
    }

    private void onVocalNoteActivated(IPage page) {

    }

    /**
     * Shows the bottom toolbar, then the top one.
     */
    private void showToolbar() {
        showBottomToolbar();
        showTopToolbar();
    }

    /**
     * Hides the bottom toolbar, then the top one.
     */
    private void hideToolbar() {
        hideBottomToolbar();
        hideTopToolbar();
    }

    /**
     * Enters marker mode: hides the toolbar containers and the top toolbar, shows the close button
     * (and save on phones), switches the reader to DRAWING with the marker toolbar in MARKER mode
     * and closes the slider. A marker-session START is tracked for each shown page; hideMarker
     * tracks the matching END.
     */
    public void actionMarker(View v) {
        XRLog.d("actionMarker");
        if (mCatalogItem != null) {
             mTracker.trackViewerToolInteraction(mCatalogItem, VPTrackerInterface2.ViewerTool.MARKER);
        }
        mToolbarBottomLeft.setVisibility(View.GONE);
        mToolbarBottomRight.setVisibility(View.GONE);
        mToolbarTopRight.setVisibility(View.GONE);
        if (selectionView != null) {
            selectionView.setVisibility(View.GONE);
        }
        hideTopToolbar();
        closeMarkerContainer.setVisibility(View.VISIBLE);
        if (!VPUtilities.isTablet()) {
            saveMarkerContainer.setVisibility(View.VISIBLE);
            if (smartphoneToolsPopup != null && smartphoneToolsPopup.isShowing()) {
                smartphoneToolsPopup.dismiss();
            }
        }
        hideSmartphoneToolsPopup();
        mReaderView.setMode(Reader.Mode.DRAWING);
        mMarkerToolbar.setMode(VPMarkerToolbar.MarkerMode.MARKER);
        mMarkerToolbar.setVisibility(View.VISIBLE);
        hideSlider();

        // start tracking page marker session
        final IPage firstPage = mCurrentPages.first;
        final IPage secondPage = mCurrentPages.second;
        if (firstPage != null && mCatalogItem != null) {
             mTracker.trackPageMarkerSession(mCatalogItem, firstPage, VPTrackerInterface2.EventState.START);
        }
        if (secondPage != null && mCatalogItem != null) {
             mTracker.trackPageMarkerSession(mCatalogItem, secondPage, VPTrackerInterface2.EventState.START);
        }

    }

    /**
     * Leaves drawing: only when the reader is DRAWING is it switched to VIEWING and each shown
     * page view saves its paths, keeping them when commit is true. The marker toolbar is then
     * hidden, its choices saved, and a marker-session END tracked for each shown page in every
     * case.
     */
    public void hideMarker(boolean commit) {
        XRLog.d("hideMarker");
        if (mReaderView.getMode() == Reader.Mode.DRAWING) {
            PageView leftPageView = mReaderView.getCurrentReaderView().getPageViewLeft();
            PageView rightPageView = mReaderView.getCurrentReaderView().getPageViewRight();

            mReaderView.setMode(Reader.Mode.VIEWING);

            if (leftPageView != null) {
                leftPageView.savePaths(commit);
            }
            if (rightPageView != null) {
                rightPageView.savePaths(commit);
            }
        }

        if (mMarkerButton != null) {
            mMarkerButton.setSelected(false);
        }
        if (mPenButton != null) {
            mPenButton.setSelected(false);
        }

        mMarkerToolbar.setVisibility(View.GONE);
        mMarkerToolbar.savePreferences();

        // end tracking page marker session
        final IPage firstPage = mCurrentPages.first;
        final IPage secondPage = mCurrentPages.second;
        if (firstPage != null && mCatalogItem != null) {
             mTracker.trackPageMarkerSession(mCatalogItem, firstPage, VPTrackerInterface2.EventState.END);
        }
        if (secondPage != null && mCatalogItem != null) {
             mTracker.trackPageMarkerSession(mCatalogItem, secondPage, VPTrackerInterface2.EventState.END);
        }

    }

    /**
     * Hides the cancel container, and the save container on phones only, reversing what
     * actionMarker and actionPen show.
     */
    void hideCancelSaveButton() {
        closeMarkerContainer.setVisibility(View.GONE);
        if (!VPUtilities.isTablet()) {
            saveMarkerContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Closes the marker or pen tools: keeps or drops the paths, hides cancel/save, shows the top
     * toolbar, dismisses any open marker toolbar popup and restores the three toolbar containers
     * hidden on entry.
     */
    void closeMarker(boolean commit) {
        XRLog.d("closeMarker");
        hideMarker(commit);
        hideCancelSaveButton();
        showTopToolbar();

        if (mMarkerToolbar.selectColorPopup != null && mMarkerToolbar.selectColorPopup.isShowing()) {
            mMarkerToolbar.selectColorPopup.dismiss();
        }
        if (mMarkerToolbar.selectThicknessPopup != null && mMarkerToolbar.selectThicknessPopup.isShowing()) {
            mMarkerToolbar.selectThicknessPopup.dismiss();
        }
        if (mMarkerToolbar.deleteAllPopup != null && mMarkerToolbar.deleteAllPopup.isShowing()) {
            mMarkerToolbar.deleteAllPopup.dismiss();
        }
        if (mMarkerToolbar.manhattanModePopup != null && mMarkerToolbar.manhattanModePopup.isShowing()) {
            mMarkerToolbar.manhattanModePopup.dismiss();
        }

        mToolbarBottomLeft.setVisibility(View.VISIBLE);
        mToolbarBottomRight.setVisibility(View.VISIBLE);
        mToolbarTopRight.setVisibility(View.VISIBLE);
    }

    /**
     * Like actionMarker but with the marker toolbar in PEN mode; no marker-session START is
     * tracked here.
     */
    public void actionPen(View v) {
        XRLog.d("actionPen");
        if (mCatalogItem != null) {
             mTracker.trackViewerToolInteraction(mCatalogItem, VPTrackerInterface2.ViewerTool.PEN);
        }
        mToolbarBottomLeft.setVisibility(View.GONE);
        mToolbarBottomRight.setVisibility(View.GONE);
        mToolbarTopRight.setVisibility(View.GONE);
        if (selectionView != null) {
            selectionView.setVisibility(View.GONE);
        }
        hideTopToolbar();
        closeMarkerContainer.setVisibility(View.VISIBLE);
        if (!VPUtilities.isTablet()) {
            saveMarkerContainer.setVisibility(View.VISIBLE);
            if (smartphoneToolsPopup != null && smartphoneToolsPopup.isShowing()) {
                smartphoneToolsPopup.dismiss();
            }
        }
        hideSmartphoneToolsPopup();
        mReaderView.setMode(Reader.Mode.DRAWING);
        mMarkerToolbar.setMode(VPMarkerToolbar.MarkerMode.PEN);
        mMarkerToolbar.setVisibility(View.VISIBLE);
        hideSlider();

    }

    /**
     * Sets the top toolbar VISIBLE; the translation built here uses the same offsets as the
     * showing branch of toggleToolbarsAnimated.
     */
    public void showTopToolbar() {
        int topBarFromY;
        int topBarToY;
        topBarFromY = -mToolbarTop.getHeight();
        topBarToY = mToolbarTop.getTop();
        mToolbarTop.setVisibility(View.VISIBLE);

        TranslateAnimation toolbarTopAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
                0.0f, Animation.ABSOLUTE, topBarFromY, Animation.ABSOLUTE, topBarToY);
        toolbarTopAnimation.setDuration(300);
        toolbarTopAnimation.setFillAfter(true);

    }

    /**
     * Sets the top toolbar GONE; the translation built here uses the same offsets as the hiding
     * branch of toggleToolbarsAnimated.
     */
    public void hideTopToolbar() {
        int topBarFromY;
        int topBarToY;

        topBarFromY = mToolbarTop.getTop();
        topBarToY = -mToolbarTop.getHeight();
        mToolbarTop.setVisibility(View.GONE);

        TranslateAnimation toolbarTopAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
                0.0f, Animation.ABSOLUTE, topBarFromY, Animation.ABSOLUTE, topBarToY);
        toolbarTopAnimation.setDuration(300);
        toolbarTopAnimation.setFillAfter(true);

    }

    /**
     * Sets the bottom toolbar VISIBLE; the translation runs from one bar height below back to 0.
     */
    public void showBottomToolbar() {
        int bottomBarFromY;
        int bottomBarToY;

        bottomBarFromY = mToolbarBottom.getHeight();
        bottomBarToY = 0;

        mToolbarBottom.setVisibility(View.VISIBLE);
        TranslateAnimation toolbarTopAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
                0.0f, Animation.ABSOLUTE, bottomBarFromY, Animation.ABSOLUTE, bottomBarToY);
        toolbarTopAnimation.setDuration(300);
        toolbarTopAnimation.setFillAfter(true);

    }

    /**
     * Sets the bottom toolbar GONE; the translation runs from 0 down by one bar height.
     */
    public void hideBottomToolbar() {
        int bottomBarFromY;
        int bottomBarToY;

        bottomBarFromY = 0;
        bottomBarToY = mToolbarBottom.getHeight();

        mToolbarBottom.setVisibility(View.GONE);
        TranslateAnimation toolbarTopAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
                0.0f, Animation.ABSOLUTE, bottomBarFromY, Animation.ABSOLUTE, bottomBarToY);
        toolbarTopAnimation.setDuration(300);
        toolbarTopAnimation.setFillAfter(true);

    }

    /**
     * Loads the resource into the player and plays it only when the player reports INITIALIZED
     * afterwards; in any other state nothing plays and the widget keeps its visibility. A PUNCTUAL
     * extra-content event is tracked for each playback started.
     */
    public void playAudioResource(String audioResourcePath, IExtra backgroundAudioExtra) {
        XRLog.d("PLAY audio resource");
        mAudioPlayerView.setAudioResource(audioResourcePath);
        if (mAudioPlayerView.getCurrentState() == VPAudioPlayer.AudioPlayerState.INITIALIZED) {
            mAudioPlayerView.play();
            mAudioPlayerView.setVisibility(View.VISIBLE);
            if (mCatalogItem != null) {
                 mTracker.trackExtraContentView(mCatalogItem, backgroundAudioExtra,
                         VPTrackerInterface2.EventState.PUNCTUAL);
            }
        }
    }

    /**
     * Stops playback and hides the player; onDestroy calls it when the widget exists.
     */
    public void stopAudioResource() {
        XRLog.d("STOP audio resource");
        mAudioPlayerView.stop();
        mAudioPlayerView.setVisibility(View.GONE);
    }

    /**
     * Flips the button selection and toggles the area layer of every page view in the current
     * reader views; views set up later follow the button through onChildSetup.
     */
    public void actionMarkAreas(View v) {
        mMarkAreasButton.setSelected(!mMarkAreasButton.isSelected());

        List<ReaderView> rvs = mReaderView.getCurrentReaderViews();
        for (ReaderView rv : rvs) {
            if (rv.pageViewLeft != null) rv.pageViewLeft.toggleAreasLayer();
            if (rv.pageViewRight != null) rv.pageViewRight.toggleAreasLayer();
        }
    }

    public Reader getReader() {
        return mReaderView;
    }

    public ReaderConfiguration getReaderConfiguration() {
        return mReaderConf;
    }

    /**
     * Maps a page position to a reader view index with n pages per view: the configured portrait
     * count, the static landscape count, or 1 when single-page is on. The index is position / n +
     * position % n: with n = 2, position 5 gives 2 + 1 = 3 and position 4 gives 2 + 0 = 2; with n
     * = 1 the index is the position.
     */
    public void gotoPage(int pagePosition) {
        int numDisplayedPDFPages;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            numDisplayedPDFPages = mReaderConf.numPagesInPortrait;
        } else {
            numDisplayedPDFPages = ReaderConfiguration.numPagesInLandscape;
        }
        if (mReaderConf.singlePageEnabled) {
            numDisplayedPDFPages = 1;
        }
        // index of the reader view that shows the requested page
        int gotoPage = pagePosition / numDisplayedPDFPages + pagePosition % numDisplayedPDFPages;
        XRLog.d("gotoPage pagePosition: " + pagePosition + " numDisplayedPDFPages: " + numDisplayedPDFPages
                + " gotoPage: " + gotoPage);
        mReaderView.setDisplayedViewIndex(gotoPage);
    }

    /**
     * Launch options of the reader, read once from the intent extras. Tool flags default to false
     * and extras to true; pages per view come from the extras, else from the catalog's reader
     * properties for the issue, else 1 in portrait and 2 in landscape.
     */
    public static class ReaderConfiguration implements Serializable {

        /**
         * Static, so each new configuration overwrites it for every reader; it holds -1 only until
         * the first configuration is built.
         */
        public static int numPagesInLandscape = -1;

        /**
         * Value of numPagesInPortrait before the constructor sets it.
         */
        public static final int NOT_SETTED = -1;

        public static final String READER_PAGE_POSITION = "pagePosition";

        public static final String READER_SINGLE_PAGE = "singlePage";

        public static final String READER_ISSUE_ID = "issueId";

        public static final String READER_PAGE_IDS = "pageIds";

        public static final String READER_ISSUE_IDS = "issueIds";

        public static final String APP_ID = "appId";

        public static final String NUM_PAGES_IN_PORTRAIT = "numPagesInPortrait";

        public static final String NUM_PAGES_IN_LANDSCAPE = "numPagesInLandscape";

        public static final String BOOKMARK_ENABLED = "bookmarkEnabled";

        public static final String BINDER_ENABLED = "binderEnabled";

        public static final String INDEX_ENABLED = "indexEnabled";

        public static final String SEARCH_ENABLED = "searchEnabled";

        public static final String MOSAIC_ENABLED = "mosaicEnabled";

        public static final String RICHTEXT_ENABLED = "richTextEnabled";

        public static final String SHARE_ENABLED = "shareEnabled";

        public static final String HELP_ENABLED = "helpEnabled";

        public static final String SLIDER_ENABLED = "sliderEnabled";

        public static final String BACK_BUTTON_ENABLED = "backButtonEnabled";

        public static final String MARKER_ENABLED = "markerEnabled";

        public static final String PEN_ENABLED = "penEnabled";

        public static final String NOTES_ENABLED = "notesEnabled";

        public static final String MARK_AREAS_ENABLED = "markAreasEnabled";

        /**
         * The extra key readerPreview fills previewModeEnabled, while previewIssue is a separate
         * flag; either one makes onCreate choose the VIEWER_PREVIEW section.
         */
        public static final String PREVIEW_MODE_ENABLED = "readerPreview";

        public static final String MANGA_MODE_ENABLED = "mangaMode";

        public static final String PREVIEW_ISSUE = "previewIssue";

        public static final String EXTRAS_ENABLED = "enableExtras";

        private static final long serialVersionUID = 5320107254027561643L;

        public boolean bookmarkEnabled = false;

        public boolean binderEnabled = false;

        public boolean indexEnabled = false;

        public boolean searchEnabled = false;

        public boolean mosaicEnabled = false;

        public boolean richTextEnabled = false;

        public boolean shareEnabled = false;

        public boolean helpEnabled = false;

        public boolean sliderEnabled = false;

        public boolean backButtonEnabled = false;

        public boolean markerEnabled = false;

        public boolean penEnabled = false;

        public boolean notesEnabled = false;

        public boolean markAreasEnabled = false;

        public boolean mangaModeEnabled = false;

        // true if the viewer is used for preview issue feature
        public boolean previewModeEnabled = false;

        public boolean singlePageEnabled = false;

        // if is a reader preview or default
        public boolean previewIssue = false;

        public boolean extrasEnabled = false;

        /**
         * -1 means no issue: onCreate then skips the catalog lookup and download, and
         * onMoveToChild finds the item from the shown pages.
         */
        public long issueId = -1;

        public String appId = null;

        /**
         * Optional page and issue id lists from the extras; each stays null when its extra is
         * missing.
         */
        public ArrayList<Long> pageIds = null;

        public ArrayList<Long> issueIds = null;

        public int pagePosition = 0;

        public int numPagesInPortrait = NOT_SETTED;

        /**
         * Reads each flag with its default; catalog reader properties are fetched only when both
         * the issue id and the app id are present.
         */
        public ReaderConfiguration(Bundle bundle, Context context) {
            bookmarkEnabled = bundle.getBoolean(BOOKMARK_ENABLED, false);
            binderEnabled = bundle.getBoolean(BINDER_ENABLED, false);
            indexEnabled = bundle.getBoolean(INDEX_ENABLED, false);
            searchEnabled = bundle.getBoolean(SEARCH_ENABLED, false);
            mosaicEnabled = bundle.getBoolean(MOSAIC_ENABLED, false);
            richTextEnabled = bundle.getBoolean(RICHTEXT_ENABLED, false);
            shareEnabled = bundle.getBoolean(SHARE_ENABLED, false);
            helpEnabled = bundle.getBoolean(HELP_ENABLED, false);
            sliderEnabled = bundle.getBoolean(SLIDER_ENABLED, false);
            backButtonEnabled = bundle.getBoolean(BACK_BUTTON_ENABLED, false);
            markerEnabled = bundle.getBoolean(MARKER_ENABLED, false);
            penEnabled = bundle.getBoolean(PEN_ENABLED, false);
            notesEnabled = bundle.getBoolean(NOTES_ENABLED, false);
            markAreasEnabled = bundle.getBoolean(MARK_AREAS_ENABLED, false);
            mangaModeEnabled = bundle.getBoolean(MANGA_MODE_ENABLED, false);
            previewModeEnabled = bundle.getBoolean(PREVIEW_MODE_ENABLED, false);
            singlePageEnabled = bundle.getBoolean(READER_SINGLE_PAGE, false);

            issueId = bundle.getLong(READER_ISSUE_ID, -1);
            appId = bundle.getString(APP_ID, null);
            previewIssue = bundle.getBoolean(PREVIEW_ISSUE, false);
            extrasEnabled = bundle.getBoolean(EXTRAS_ENABLED, true);
            // Page and issue ids arrive as a serialized Object array whose elements are each cast
            // to Long, so the launcher must put Long values there.
            Object[] pageIdsArr = (Object[]) bundle.getSerializable(READER_PAGE_IDS);
            IIssueReaderProperties props = null;
            if (issueId != -1 && appId != null) {
                props = VPApplication.getInstance().getCatalogManager().getCatalog().getIssueReaderProperties(appId,
                        issueId);
            }
            if (pageIdsArr != null) {
                pageIds = new ArrayList<Long>();
                for (int i = 0; i < pageIdsArr.length; i++) {
                    pageIds.add((Long) pageIdsArr[i]);
                }
            }
            Object[] issueIdsArr = (Object[]) bundle.getSerializable(READER_ISSUE_IDS);
            if (issueIdsArr != null) {
                issueIds = new ArrayList<Long>();
                for (int i = 0; i < issueIdsArr.length; i++) {
                    issueIds.add((Long) issueIdsArr[i]);
                }
            }
            pagePosition = bundle.getInt(READER_PAGE_POSITION, 0);
            // Extras win over catalog properties, which win over the fixed defaults 1 and 2.
            numPagesInPortrait = bundle.getInt(NUM_PAGES_IN_PORTRAIT, props != null ? props.getNumPagesPortrait() : 1);
            numPagesInLandscape = bundle
                    .getInt(NUM_PAGES_IN_LANDSCAPE, props != null ? props.getNumPagesLandscape() : 2);
        }

        public long getIssueId() {
            return this.issueId;
        }

        public static int getNumPagesInLandscape() {
            return numPagesInLandscape;
        }

    }

    /**
     * Adds an interstitial only when none is on screen. If the new view has no banner the
     * reference is dropped, so a later move tries again; otherwise closing it, tapping its
     * transparent area or tapping the banner each remove it.
     */
    private void showSquaredBannerView() {

        XRLog.d("showSquaredBannerView");

        if (mInsterstitialBannerView == null) {
            mInsterstitialBannerView = new InterstitialBannerView(this);

            if (mInsterstitialBannerView.hasBanner()) {
                mInsterstitialBannerContainer.addView(mInsterstitialBannerView);

                mInsterstitialBannerView.setCloseClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        removeSquaredBannerView();
                    }
                });

                mInsterstitialBannerView.setTransparentViewClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        removeSquaredBannerView();
                    }
                });

                mInsterstitialBannerView.setOnBannerClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        removeSquaredBannerView();
                    }
                });

                mInsterstitialBannerView.showSquaredBanner();
            } else {
                mInsterstitialBannerView = null;
            }

        }
    }

    /**
     * Removes the interstitial and clears the reference so showSquaredBannerView can show another.
     */
    private void removeSquaredBannerView() {

        XRLog.d("removeSquaredBannerView");
        if (mInsterstitialBannerView != null) {
            mInsterstitialBannerContainer.removeView(mInsterstitialBannerView);
            mInsterstitialBannerView = null;
        }
    }

    /**
     * runOnUiThread runs the change at once on the UI thread and posts it otherwise, so the
     * advertising receiver can call this from any thread.
     */
    protected void showViewerFooterExpandable() {
        XRLog.d("showViewerFooterExpandable");
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mViewerFooterExpandableBannerViewContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Builds the phone tools popup from its layout and hides the buttons the configuration
     * disables. It is vertical in portrait and horizontal in landscape, its thin side fixed at 54
     * dp (162 px at density 3) and its long side taken from the measured content.
     */
    private void createSmartphoneTools() {
        smartphoneToolsPopup = new PopupWindow(this);

        LinearLayout toolsLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.view_reader_tools_smartphone,
                null);

        ToolbarImageButton binderButtonSmartphone = (ToolbarImageButton) toolsLayout
                .findViewById(R.id.binderButtonSmartphone);
        ToolbarImageButton shareButtonSmartphone = (ToolbarImageButton) toolsLayout
                .findViewById(R.id.shareButtonSmartphone);
        ToolbarImageButton markerButtonSmartphone = (ToolbarImageButton) toolsLayout
                .findViewById(R.id.markerButtonSmartphone);
        ToolbarImageButton penButtonSmartphone = (ToolbarImageButton) toolsLayout
                .findViewById(R.id.penButtonSmartphone);
        ToolbarImageButton noteButtonSmartphone = (ToolbarImageButton) toolsLayout
                .findViewById(R.id.noteButtonSmartphone);
        ToolbarImageButton bookmarkButtonSmartphone = (ToolbarImageButton) toolsLayout
                .findViewById(R.id.bookmarkButtonSmartphone);

        if (binderButtonSmartphone != null && !mReaderConf.binderEnabled) {
            binderButtonSmartphone.setVisibility(View.GONE);
        }

        if (shareButtonSmartphone != null && !mReaderConf.shareEnabled) {
            shareButtonSmartphone.setVisibility(View.GONE);
        }

        if (markerButtonSmartphone != null && !mReaderConf.markerEnabled) {
            markerButtonSmartphone.setVisibility(View.GONE);
        }

        if (noteButtonSmartphone != null && !mReaderConf.notesEnabled) {
            noteButtonSmartphone.setVisibility(View.GONE);
        }

        if (bookmarkButtonSmartphone != null && !mReaderConf.bookmarkEnabled) {
            bookmarkButtonSmartphone.setVisibility(View.GONE);
        }

        if (penButtonSmartphone != null && !mReaderConf.penEnabled) {
            penButtonSmartphone.setVisibility(View.GONE);
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toolsLayout.setOrientation(LinearLayout.HORIZONTAL);
        }

        // Measuring with UNSPECIFIED gives the content's natural size, used below as the popup's
        // long side.
        toolsLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54,
                getResources().getDisplayMetrics());

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            smartphoneToolsPopup.setWidth(width);
            smartphoneToolsPopup.setHeight(toolsLayout.getMeasuredHeight());
        } else {
            smartphoneToolsPopup.setWidth(toolsLayout.getMeasuredWidth());
            smartphoneToolsPopup.setHeight(width);
        }

        smartphoneToolsPopup.setContentView(toolsLayout);
        smartphoneToolsPopup.setOutsideTouchable(true);
        smartphoneToolsPopup.setFocusable(true);
        smartphoneToolsPopup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    /**
     * Hook called at the end of the Reader's onMoveToChild; empty here.
     */
    protected void onMoveToChild(int i) {
    }

    /**
     * Hook called at the end of the Reader's onLeaveChild; empty here.
     */
    protected void onLeaveChild(int i) {
    }

    /**
     * Section reported to the tracker; null until onCreate sets it.
     */
    @Override
    public VPAppSection getSectionName() {
        return mAppSection;
    }

    /**
     * Marks that another activity is opening, so the next onPause and onResume keep the issue-view
     * session open; every launch in this activity goes through this override or the one below.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        mIsLaunchingActivity = true;
        XRLog.d("startActivity");
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        mIsLaunchingActivity = true;
        XRLog.d("startActivityForResult");
    }

    /**
     * Builds the page label from the page string resource, the page labels and the adapter's page
     * count. Portrait uses the left page and needs it; landscape joins both labels with " - ", or
     * uses whichever page exists, so labels 4 and 5 of 32 pages give the prefix followed by 4 -
     * 5/32. In landscape the chooser's left and right labels are set too.
     */
    protected void currentPagesChanged(Pair<IPage, IPage> pages) {
        final String leftPageLabelPrefix = getResources().getString(R.string.page) + " ";
        final String rightPageLabelPostfix = "/" + String.valueOf(mReaderAdapter.getPDFPagesCount());
        String toolbarLabel = "";
        String toolbarLabelLeft = "";
        String toolbarLabelRight = "";
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            toolbarLabel = leftPageLabelPrefix + pages.first.getLabel() + rightPageLabelPostfix;
        } else {
            if (pages.first != null && pages.second != null) {
                toolbarLabel = leftPageLabelPrefix + pages.first.getLabel() + " - " + pages.second.getLabel()
                        + rightPageLabelPostfix;
                toolbarLabelLeft = pages.first.getLabel();
                toolbarLabelRight = pages.second.getLabel();
            } else {
                if (pages.first != null) {
                    toolbarLabel = leftPageLabelPrefix + pages.first.getLabel() + rightPageLabelPostfix;
                    toolbarLabelLeft = pages.first.getLabel();
                } else if (pages.second != null) {
                    toolbarLabel = leftPageLabelPrefix + pages.second.getLabel() + rightPageLabelPostfix;
                    toolbarLabelRight = pages.second.getLabel();
                }
            }
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && selectionView != null) {
            pageSelectionNumberLeft.setText(toolbarLabelLeft);
            pageSelectionNumberRight.setText(toolbarLabelRight);
        }
        mPagesCountLabel.setText(toolbarLabel);
    }

    /**
     * Hides the soft keyboard attached to the given window token, with no flags.
     */
    protected void dismissKeyboard(IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * Registers all eleven receivers; extraPageLinkReceiver is built in createUI, so this must run
     * after it.
     */
    private void registerReceivers() {
         downloadPauseReceiver.registerReceiver(this);
         downloadProgressReceiver.registerReceiver(this);
         downloadStartedReceiver.registerReceiver(this);
         downloadResultReceiver.registerReceiver(this);
         pageDownloadedReceiver.registerReceiver(this);
         mGotoPageReceiver.registerReceiver(this);
         mStartLinkPageReceiver.registerReceiver(this);
         mAdvertisingReceiver.registerReceiver(this);
         editNoteRequestReceiver.registerReceiver(this);
         textOverlayRequestReceiver.registerReceiver(this);
         extraPageLinkReceiver.registerReceiver(this);
    }

    /**
     * Unregisters the same eleven receivers that onResume registered.
     */
    private void unregisterReceivers() {
         downloadPauseReceiver.unregisterReceiver(this);
         downloadProgressReceiver.unregisterReceiver(this);
         downloadStartedReceiver.unregisterReceiver(this);
         downloadResultReceiver.unregisterReceiver(this);
         pageDownloadedReceiver.unregisterReceiver(this);
         mGotoPageReceiver.unregisterReceiver(this);
         mStartLinkPageReceiver.unregisterReceiver(this);
         editNoteRequestReceiver.unregisterReceiver(this);
         textOverlayRequestReceiver.unregisterReceiver(this);
         extraPageLinkReceiver.unregisterReceiver(this);
         mAdvertisingReceiver.unregisterReceiver(this);
    }

}
