/*
 * Base layout for one issue card; it holds a catalog item, its price and its purchase state, and
 * leaves the visuals to subclasses. Each constructor reads the preview magazine id from
 * configuration and then calls init. Init stores the context, takes the issue actions from it and
 * calls the abstract inflate, so a subclass's inflate runs before that subclass's own field
 * initializers. setItem requests the item's descriptor, reads price and state, and calls
 * populateLayout. refreshItemState rereads both and reports the state through onIssueStateChanged.
 */
package com.selsaria.viewerplus.application.newsstand.issue;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

public abstract class AbstractIssueView extends LinearLayout {
    /**
     * Shared by every card; it is fetched once when the class loads.
     */
    private final static VPApplication mApplication = VPApplication.getInstance();

    protected Context mContext;
    protected String mPreviewMagazineId;
    String appId;
    private ICatalogItem item;
    private String price;
    IIssueActions mIssueActions;
    /**
     * Stays NOT_PURCHASED until setItem or refreshItemState reads the real state from the catalog.
     */
    private IssueState currentState = IssueState.NOT_PURCHASED;

    public AbstractIssueView(Context context) {
        super(context);
        mPreviewMagazineId = mApplication.getVPConfiguration().getPreviewMagazineId();
        init(context);
    }

    public AbstractIssueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPreviewMagazineId = mApplication.getVPConfiguration().getPreviewMagazineId();
        init(context);
    }

    public AbstractIssueView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPreviewMagazineId = mApplication.getVPConfiguration().getPreviewMagazineId();
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        initActions();
        inflate();
    }

    /**
     * If the hosting context does not implement IIssueActions, only an error is logged,
     * mIssueActions stays null and getActions returns null.
     */
    private void initActions() {
        try {
            mIssueActions = (IIssueActions) mContext;
        } catch (ClassCastException e) {
            XRLog.e("Activity must implement IIssueActions interface!!");
        }
    }

    protected abstract void inflate();

    /**
     * Lock all buttons.
     */
    public abstract void lockButtons();

    /**
     * Unlock all buttons.
     */
    public abstract void unlockButtons();

    /**
     * Set progress value
     */
    public abstract void setProgress(int progress);

    /**
     * Callback called from refreshItemState calls, it indicates that the current issue State has
     * changed.
     */
    protected abstract void onIssueStateChanged(IssueState state);

    protected abstract void populateLayout();

    public void refreshItemState() {
        // The price is read even when no item is set, using whatever getItem returns.
        price = VPApplication.getInstance().getPurchaseManager().getPrice(getItem());
        if (item != null) {
            ICatalogNew catalog = mApplication.getCatalogManager().getCatalog();
            // Uses the app id stored by the last setItem call; cards from the grid adapter store
            // null here.
            currentState = catalog.getIssueState(appId, item);

            XRLog.d("refreshItemState " + item.getId() + " currentState " + currentState + " isFree: " +
                            item.isFree());

            onIssueStateChanged(currentState);
        }
    }

    public IssueState getCurrentState() {
        return currentState;
    }

    public String getPrice() {
        return price;
    }

    public void setItem(String appId, ICatalogItem item) {
        this.item = item;
        this.appId = appId;
        // A null item clears the stored item but leaves the visibility, price, state and layout
        // from the previous item untouched.
        if (item != null) {
            XRLog.d("setItem: " + item.getId());
            // Request the descriptor of the item
            mApplication.getCatalogManager().requestDescriptor(item);
            price = mApplication.getPurchaseManager().getPrice(item);
            ICatalogNew catalog = mApplication.getCatalogManager().getCatalog();

            if (item != null) {
                setVisibility(VISIBLE);
            }
            // The state is read only after the descriptor request has been issued for this item.
            currentState = catalog.getIssueState(appId, item);

            populateLayout();
        }
    }

    public ICatalogItem getItem() {
        return item;
    }

    /**
     * A non-empty configured preview id makes every card report a preview; otherwise the item
     * decides, which requires an item to be set.
     */
    public boolean hasPreview() {
        return (mPreviewMagazineId != null &&
                !mPreviewMagazineId.equals("")) ? true : item.hasPreview();
    }

    public IIssueActions getActions() {
        return mIssueActions;
    }
}
