/*
 * Builds one saved-items row: a magazine name, an issue label, and a thumbnail with caption for
 * each saved page or article. The four typed setters all go through setItems, which turns each
 * saved item into a page or article with getSavedObject and adds a view for it with addItemView.
 * Tapping a thumbnail stores the page in the "viewer_pages" preferences and then asks the issue
 * actions controller to read the issue.
 */
package com.selsaria.viewerplus.application.newsstand.saveditem;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlightedItem;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.IssueDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISavedItem;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

import java.util.List;
import java.util.Map;

/**
 * One saved-items row: magazine name and issue label, then a thumbnail per saved page or article.
 * A tap opens the issue at that page.
 */
public class SavedItemsViewGroup extends LinearLayout {

    private TextView mMagazineName;
    private TextView mIssueLabel;
    private LinearLayout mItemsContainer;

    public SavedItemsViewGroup(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_saved_items_row, this, true);
        mMagazineName = (TextView) findViewById(R.id.saved_items_magazine_name);
        mIssueLabel = (TextView) findViewById(R.id.saved_items_issue_label);
        mItemsContainer = (LinearLayout) findViewById(R.id.saved_items_container);
    }

    /**
     * The typed setters only narrow what callers may pass; all of them share the same rendering.
     */
    public void setBindedItems(String magazineName, String issueLabel, List<ISavedItem> items) {
        setItems(magazineName, issueLabel, items);
    }

    public void setBookmarksItems(String magazineName, String issueLabel, List<IBookmark> items) {
        setItems(magazineName, issueLabel, items);
    }

    public void setHighlightsItems(String magazineName, String issueLabel, List<IHighlightedItem> items) {
        setItems(magazineName, issueLabel, items);
    }

    public void setNotesItems(String magazineName, String issueLabel, List<INote> items) {
        setItems(magazineName, issueLabel, items);
    }

    private void setItems(String magazineName, String issueLabel, List<?> items) {
        mMagazineName.setText(magazineName);
        mIssueLabel.setText(issueLabel);
        // Rows from an earlier binding are dropped, so the view can be reused for another issue.
        mItemsContainer.removeAllViews();
        for (Object item : items) {
            Wrapper object = getSavedObject(item);
            // A saved item that resolves to null or to something other than a page or article adds
            // no view, because instanceof is false for both.
            if (object instanceof IPage) {
                IPage page = (IPage) object;
                // Page caption: the localized "page" string, a space, then the page label; the
                // thumbnail and the tap use the page's position.
                addItemView(page.getIssueId(), page.getPosition(),
                        getContext().getString(R.string.page) + " " + page.getLabel());
            } else if (object instanceof IArticle) {
                IArticle article = (IArticle) object;
                // An article is shown with its first page's thumbnail and opens at that page.
                addItemView(article.getIssueId(), article.getFirstPage(), article.getTitle());
            }
        }
    }

    /**
     * The page or article a saved item points at. Bookmarks and notes know their object; a highlight
     * is a drawing row holding its issue and page ids.
     */
    private Wrapper getSavedObject(Object item) {
        if (item instanceof IBookmark) {
            return ((IBookmark) item).getObject(getContext());
        } else if (item instanceof INote) {
            return ((INote) item).getObject(getContext());
        } else if (item instanceof IPage || item instanceof IArticle) {
            // A plain saved item can already be the page or article itself, and is returned as is.
            return (Wrapper) item;
        }
        // Anything else is read as a row map whose "issue_id" and "page_id" values go to getPage
        // unchanged.
        Map<String, Object> row = ((Wrapper) item).unwrap();
        return IssueDataSource.getInstance().getPage(row.get("issue_id"), row.get("page_id"));
    }

    private void addItemView(final Long issueId, final int pagePosition, String label) {
        // Inflated against the container with attachToRoot false, so the container's layout params
        // apply and the view is added once, at the end.
        View itemView = LayoutInflater.from(getContext()).inflate(R.layout.view_saved_item, mItemsContainer, false);
        ((TextView) itemView.findViewById(R.id.saved_item_label)).setText(label);
        ((ImageView) itemView.findViewById(R.id.saved_item_thumbnail)).setImageBitmap(BitmapFactory.decodeFile(
                VPApplication.getInstance().getFileManager().getIssuePageRaster(issueId, "30", pagePosition).toString()));
        // issueId and pagePosition are final so the click listener captures the values of this
        // item.
        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openIssueAtPage(v, issueId, pagePosition);
            }
        });
        mItemsContainer.addView(itemView);
    }

    /**
     * The reader opens an issue at the page remembered in "viewer_pages" (1-based), so the saved
     * page is stored there before reading.
     */
    private void openIssueAtPage(View v, Long issueId, int pagePosition) {
        XRLog.d("openIssueAtPage " + issueId + " page " + pagePosition);
        VPApplication application = VPApplication.getInstance();
        String appId = application.getVPConfiguration().getAppId();
        ICatalogItem item = application.getCatalogManager().getCatalog().getIssueForId(appId, issueId);
        // Mode 0 is Context.MODE_PRIVATE, and the key is the issue id as a string.
        SharedPreferences.Editor editor = application.getSharedPreferences("viewer_pages", 0).edit();
        // apply() writes to disk later but updates the in-memory preferences at once, so the
        // reader started on the next line already sees the page.
        editor.putInt(String.valueOf(issueId), pagePosition).apply();
        application.getIssueActionsController().readIssue(getContext(), v, appId, item);
    }
}
