/*
 * Declares one tracking call per event the application reports, in these groups: app lifecycle,
 * section and tray navigation, newsstand panels, catalog updates, the user account, issue
 * downloads and deletion, purchases and coupons, reading, viewer tools, article text and banners.
 * Most calls take the app section and the catalog item, page, article or extra content concerned.
 * Calls that report an outcome take a VPTrackerEventResult, and calls for events that last over
 * time take an EventState. The interface holds no state and fixes no order of calls; whatever an
 * implementation records is its own concern.
 */
package com.selsaria.viewerplus.core.tracker;

import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2.VPTrackerBannerAction;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2.VPTrackerBannerType;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2.VPTrackerEventResult;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2.VPTrackerStore;

import java.util.ArrayList;

/**
 * Usage tracking: one method per tracked event (see VPTracker2).
 */
public interface VPTrackerInterface2 {

    /**
     * One method serves both a single moment (PUNCTUAL) and the two ends of an event that lasts,
     * told apart by this value.
     */
    enum EventState {
        PUNCTUAL, START, END
    }

    /**
     * The action done on an issue; only trackIssueAction takes it.
     */
    enum IssueAction {
        DELETE, DOWNLOAD, PURCHASE, READ, READ_PREVIEW, SUBSCRIBE, SUMMARY
    }

    /**
     * The viewer tool the user used; only trackViewerToolInteraction takes it.
     */
    enum ViewerTool {
        HOME, HELP, INDEX, MOSAIC, SEARCH, SLIDER, RICHTEXT, BOOKMARK, BINDER, TEXTOVERLAY, SHARE, NOTE, VOCALNOTE, MARKER, PEN
    }

    void persistState();

    void trackAppInstall();

    void trackPushOpenApp();

    void trackAppUpdate();

    void trackAppOpen();

    void trackAppBackground();

    void trackAppForeground(EventState eventState);

    void trackDeviceRotation(VPAppSection vpAppSection, ICatalogItem item);

    void trackAppSectionOpen(VPAppSection appSection);

    /**
     * The overloads add context in a fixed order: the catalog item, then the page, then either an
     * article or an extra content. A caller uses the longest overload its section can fill.
     */
    void trackAppSectionOpen(VPAppSection appSection, ICatalogItem catalogIssue);

    void trackAppSectionOpen(VPAppSection appSection, ICatalogItem catilogIssue, IPage issuePage);

    void trackAppSectionOpen(VPAppSection vpAppSection, ICatalogItem catilogIssue, IPage issuePage, IArticle issueArticle);

    void trackAppSectionOpen(VPAppSection vpAppSection, ICatalogItem catilogIssue, IPage issuePage, IExtra extraContent);

    void trackAppPreload(EventState eventState);

    void trackTrayOpen(VPAppSection vpAppSection, EventState eventState);

    void trackTrayItemInteraction(VPAppSection vpAppSection, String item);

    void trackNewsstandPanelSelection(ICatalogKey itemKey);

    void trackNewsstandPanelIssueSelection(ICatalogItem item);

    void trackNewsstandPanelItemInteraction(ICatalogKey itemKey, ICatalogItem item);

    void trackCatalogUpdate(VPAppSection appSection, VPTrackerEventResult eventResult, EventState eventState);

    /**
     * Unlike the other outcome-reporting account events, the outcome here is a plain boolean, and
     * the username is sent with it.
     */
    void trackUserLogin(boolean eventResult, String username);

    void trackUserRegistration();

    void trackUserAccountEdit(boolean eventResult);

    /**
     * The outcome and the EventState come together, so one method can report a download as it
     * starts and again as it ends.
     */
    void trackIssueBaseDownload(VPAppSection appSection, ICatalogItem item, VPTrackerEventResult eventResult, EventState state);

    void trackIssuePageDownload(ICatalogItem item, IPage issuePage, VPTrackerEventResult eventResult, EventState eventState);

    void trackIssueDownloadFull(ICatalogItem item, EventState eventState);

    void trackIssueDeletion(VPAppSection appSection, ICatalogItem item);

    /**
     * Price and currency come as separate arguments, and the boxed Float lets the price be null.
     * Only the issue variant carries a catalog item; the subscription variant below has none.
     */
    void trackPurchaseIssue(VPAppSection appSection, String paymentId, String productId, ICatalogItem item, Float productPrice, String productCurrency, VPTrackerStore store, VPTrackerEventResult eventResult);

    void trackPurchaseSubscription(VPAppSection appSection, String paymentId, String productId, Float productPrice, String productCurrency, VPTrackerStore store, VPTrackerEventResult eventResult);

    void trackPurchasesRestore(VPAppSection appSection);

    void trackCouponActivation(VPAppSection appSection, String couponActivationString, VPTrackerEventResult eventResult);

    /**
     * Takes no app section, unlike most issue events; the IssueAction value alone tells which
     * action it was.
     */
    void trackIssueAction(ICatalogItem destinationItem, IssueAction action);

    void trackIssueView(VPAppSection appSection, ICatalogItem catalogIssue, String pagePosition, EventState eventState);

    void trackPageView(VPAppSection appSection, ICatalogItem catalogIssue, IPage issuePage, EventState eventState);

    /**
     * Takes the whole list of pages shown together, while trackPageView takes a single page.
     */
    void trackReaderView(VPAppSection appSection, ICatalogItem catalogIssue, ArrayList<IPage> issuePage, EventState eventState);

    void trackExtraContentView(ICatalogItem issue, IExtra issueExtra, EventState eventState);

    /**
     * A punctual event with no EventState; the int picks out which item of the extra content was
     * viewed.
     */
    void trackExtraContentItemView(ICatalogItem issue, IExtra issueExtra, int index);

    /**
     * The delay is given as a whole number of milliseconds.
     */
    void trackIssueTextSearch(ICatalogItem item, String keywords, int delayInMillis);

    void trackIssueNavigation();

    void trackViewerToolInteraction(ICatalogItem item, ViewerTool vpViewerTool);

    void trackPageZoom(ICatalogItem item, IPage page);

    /**
     * Bookmarking and binding each take a boolean for their new state instead of having separate
     * add and remove calls.
     */
    void trackPageBookmark(ICatalogItem item, IPage page, boolean toggle);

    void trackPageBind(ICatalogItem item, IPage page, boolean toggle);

    void trackPageMarkerSession(ICatalogItem item, IPage page, EventState eventState);

    void trackPageNote(ICatalogItem item, IPage page);

    void trackPageShare(ICatalogItem item, IPage page, String channel);

    void trackArticleTextView(ICatalogItem item, IArticle article, EventState state);

    /**
     * These article text events carry no item or article of their own, unlike trackArticleTextView
     * above.
     */
    void trackArticleTextBookmark(boolean toggle);

    void trackArticleTextNote();

    void trackArticleTextTool();

    void trackArticleTextHighlight();

    void trackArticleTextSpeech(EventState state);

    void trackBannerView(VPAppSection appSection, String customerId, String bannerId, VPTrackerBannerType type);

    /**
     * The banner is named by two plain strings, and actionDescription adds free text to the chosen
     * action.
     */
    void trackBannerAction(VPAppSection appSection, String customerId, String bannerId, VPTrackerBannerType type, VPTrackerBannerAction action, String actionDescription);
}
