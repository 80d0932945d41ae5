/*
 * Adapts catalog issues to a RecyclerView of small covers and keeps one selected position. Tapping
 * a cover sends that issue to the shared MainIssueView, moves the outline from the old row to the
 * new one, and notifies the selection listener. Binding the selected row also fires the listener.
 * The app id passed to MainIssueView comes from the catalog credentials for VP_DEMO panels and
 * from configuration otherwise.
 */
package com.selsaria.viewerplus.application.newsstand.panels;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanel;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;

public class RecyclerViewIssueAdapter extends VPNewsstandPanelAdapter<IssueViewSmallHolder> {

    private List<ICatalogItem> mIssues;
    private VPPanel mPanel;
    ViewGroup mViewGroup;
    private MainIssueView mainIssueView;

    String appId;

    /**
     * start is the row selected from the outset; unlike setSelection, this constructor does not
     * push the item to mainIssueView.
     */
    public RecyclerViewIssueAdapter(VPPanel panel, List<ICatalogItem> issues, MainIssueView mainIssueView, int start) {
        this.mIssues = issues;
        this.mainIssueView = mainIssueView;
        this.mPanel = panel;

        mCurrentSelection = start;

        // For VP_DEMO panels the app id is the first element of the webservice catalog credentials
        // pair; every other item type uses the configured app id.
        if(mPanel.getItemType().equals("VP_DEMO"))
            appId = (String)VPApplication.getInstance().getWebservice().getCatalogCredentials().first;
        else
            appId = VPApplication.getInstance().getVPConfiguration().getAppId();

    }

    public RecyclerViewIssueAdapter(VPPanel panel, List<ICatalogItem> issues, MainIssueView mainIssueView) {
        this.mIssues = issues;
        this.mainIssueView = mainIssueView;
        this.mPanel = panel;

        // -1 marks that no row is selected, so no bound position matches it.
        mCurrentSelection = -1;

        if(mPanel.getItemType().equals("VP_DEMO"))
            appId = (String)VPApplication.getInstance().getWebservice().getCatalogCredentials().first;
        else
            appId = VPApplication.getInstance().getVPConfiguration().getAppId();

    }

    @Override
    public void setSelection(int selection) {
        super.setSelection(selection);

        // The item is forwarded to mainIssueView only for an index inside the list; for example,
        // with 5 issues, selection 5 or -1 only updates the stored index.
        if(mIssues!=null && mIssues.size()>selection && selection!=-1)
            mainIssueView.setItem(appId,mIssues.get(selection));
    }

    @Override
    public int getItemCount() {
        return mIssues.size();
    }

    @Override
    public void onBindViewHolder(final IssueViewSmallHolder holder, final int position) {
        final ICatalogItem item = mIssues.get(position);

        String price = VPApplication.getInstance().getPurchaseManager().getPrice(item);

        // The holder is first bound as unselected and then corrected with setIssueSelected, which
        // posts the outline change to the view's queue.
        holder.setItem(item, price, false);
        holder.setIssueSelected(position == mCurrentSelection);

        // This fires every time the selected row is bound, including when it is rebound after
        // scrolling back into view.
        if (mOnItemSelectedListener != null && position == mCurrentSelection) {

            mOnItemSelectedListener.onItemSelected(mViewGroup, mCurrentSelection, holder);
        }

        // The view is tagged with the catalog item id.
        holder.getView().setTag(item.getId());

        holder.setOnCoverClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is captured at bind time, and a tap on the already selected row does
                // nothing.
                if (position != mCurrentSelection) {
                    mainIssueView.setItem(appId, item);
                    holder.setIssueSelected(true);

                    int oldSelection = mCurrentSelection;
                    mCurrentSelection = position;

                    // mViewGroup is the parent passed to onCreateViewHolder, cast to RecyclerView;
                    // the lookup returns null when the old row is off screen, and that row is
                    // cleared on its next bind because mCurrentSelection has already moved.
                    IssueViewSmallHolder oldHolder = (IssueViewSmallHolder) ((RecyclerView) mViewGroup).findViewHolderForLayoutPosition(oldSelection);

                    if (oldHolder != null) {
                        oldHolder.setIssueSelected(false);
                    }

                    if (mOnItemSelectedListener != null) {
                        mOnItemSelectedListener.onItemSelected(mViewGroup, mCurrentSelection, holder);
                    }
                }
            }
        });


    }

    /**
     * The int argument is ignored, so every row uses the same layout.
     */
    @Override
    public IssueViewSmallHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        mViewGroup = viewGroup;

        LayoutInflater mInflater = LayoutInflater.from(viewGroup.getContext());
        View sView = mInflater.inflate(R.layout.view_newsstand_issue_small_holder, viewGroup, false);

        return new IssueViewSmallHolder(sView);
    }

    public ICatalogItem getItem(int position) {
        return mIssues.get(position);
    }
}
