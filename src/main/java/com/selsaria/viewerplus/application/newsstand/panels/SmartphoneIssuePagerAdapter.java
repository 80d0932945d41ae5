/*
 * Shows catalog issues in a ViewPager, one full MainIssueView per page. Each page is created
 * through instantiateMainIssueItem, given the issue at that position, and removed from the
 * container when the pager destroys it. For VP_DEMO panels the app id comes from the webservice
 * catalog credentials, and otherwise from configuration.
 */
package com.selsaria.viewerplus.application.newsstand.panels;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanel;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;

public class SmartphoneIssuePagerAdapter extends PagerAdapter {

    private List<ICatalogItem> items;

    String appId;

    public SmartphoneIssuePagerAdapter(VPPanel mPanel, List<ICatalogItem> items) {
        this.items = items;

        if(mPanel.getItemType().equals("VP_DEMO"))
            appId = (String)VPApplication.getInstance().getWebservice().getCatalogCredentials().first;
        else
            appId = VPApplication.getInstance().getVPConfiguration().getAppId();

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        MainIssueView itemView = instantiateMainIssueItem(container.getContext());

        // Uses List.get, so the position must lie within the list.
        itemView.setItem(appId, items.get(position));
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * instantiateItem creates each page through this method, so a subclass can supply its own
     * MainIssueView.
     */
    protected MainIssueView instantiateMainIssueItem(Context context) {
        return new MainIssueView(context);
    }

    public ICatalogItem getCatalogItem(int pos) {

        // Returns null for a null or empty list or a position out of range.
        if(items != null && items.size()>0 && pos<items.size() && pos>=0)
            return items.get(pos);
        else
            return null;
    }

}
