/*
 * Lays out panel entries as app icons, four per ViewPager page. instantiateItem inflates a
 * four-slot template, and each slot is filled from its entry or hidden when no entry exists.
 * Tapping an icon opens a store link built from the entry's androidPackageName action parameter.
 * getCount rounds the number of pages up, so a partly filled last page still appears.
 */
package com.selsaria.viewerplus.application.newsstand.panels;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanelItem;
import com.selsaria.viewerplus.core.utils.VPActionsUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.util.List;

public class SmartphoneAppViewPagerAdapter extends PagerAdapter {

    public static final String MODE_ICON = "icon";

    private List<VPPanelItem> items;

    public SmartphoneAppViewPagerAdapter(Context context, List<VPPanelItem> items) {
        this.items = items;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Page p covers entries 4p to 4p+3; for example, page 2 uses entries 8, 9, 10 and 11.
        int fst = position*4;
        int snd = (position*4)+1;
        int trd = (position*4)+2;
        int fth = (position*4)+3;

        VPPanelItem first = getVPPanelItem(fst);
        VPPanelItem second = getVPPanelItem(snd);
        VPPanelItem third = getVPPanelItem(trd);
        VPPanelItem fourth = getVPPanelItem(fth);

        LayoutInflater li = LayoutInflater.from(container.getContext());

        // The template is inflated without a parent and then attached to the container explicitly.
        View v = li.inflate(R.layout.template_smartphone_icons_container, null);

        ImageView cover1 = (ImageView) v.findViewById(R.id.cover_1);
        ImageView cover2 = (ImageView) v.findViewById(R.id.cover_2);
        ImageView cover3 = (ImageView) v.findViewById(R.id.cover_3);
        ImageView cover4 = (ImageView) v.findViewById(R.id.cover_4);

        TextView tv1 = (TextView) v.findViewById(R.id.label_1);
        TextView tv2 = (TextView) v.findViewById(R.id.label_2);
        TextView tv3 = (TextView) v.findViewById(R.id.label_3);
        TextView tv4 = (TextView) v.findViewById(R.id.label_4);

        // getVPPanelItem returns null past the end of the list, so with 9 entries page 2 fills
        // only slot 1 and hides slots 2 to 4.
        if(first!=null)
            setItem(first, cover1, tv1);
        else
            setVisibility(View.GONE, cover1, tv1);

        if(second!=null)
            setItem(second, cover2, tv2);
        else
            setVisibility(View.GONE, cover2, tv2);

        if(third!=null)
            setItem(third, cover3, tv3);
        else
            setVisibility(View.GONE,cover3, tv3);

        if(fourth!=null)
            setItem(fourth, cover4, tv4);
        else
            setVisibility(View.GONE, cover4, tv4);

        container.addView(v);

        return v;
    }

    /**
     * Sets the click handler, the icon and the localized label for one slot.
     */
    private void setItem(final VPPanelItem item, final ImageView cover, TextView label) {
        cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VPActionsUtils.actionStoreLink(cover.getContext(), (String)item.getActionParameters().get("androidPackageName"));
            }
        });

        // A drawable resource name takes priority over the PNG file resourcesDir/imageName.png,
        // which is decoded synchronously.
        if(item.getImageResName() != null)
            cover.setImageResource(VPUtilities.getDrawableResourceFromName(item.getImageResName(), VPApplication.staticContext));
        else
            cover.setImageBitmap(BitmapFactory.decodeFile(VPApplication.getInstance().getFileManager().getResourcesDir()+File.separator+item.getImageName()+".png"));

        label.setText(item.getLocalizedLabel());
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Applies one visibility value to each view given, used to hide an empty slot's icon and label
     * together.
     */
    private void setVisibility(int visibility, View... views){
        for(int i=0;i<views.length;i++){
            views[i].setVisibility(visibility);
        }
    }

    @Override
    public int getCount() {
        // A null or empty list gives no pages, and a single entry gives exactly one page.
        if(items==null || items.size()==0)
            return 0;

        if(items.size()==1)
            return 1;

        // Four icons per page; a partial last page counts as a whole one
        float size = (((float) items.size())/4);
        // items.size()/4 is integer division, so sizeint holds the floored page count; for 9
        // entries it is 2.0 while size is 2.25, and the 0.25 remainder adds one page for 3 in
        // total.
        float sizeint = items.size()/4;
        return  (int)(sizeint + ((size-sizeint)>0?1:0));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Factory for a MainIssueView; subclasses can override it.
     */
    protected MainIssueView instantiateMainIssueItem(Context context) {
        return new MainIssueView(context);
    }

    public VPPanelItem getVPPanelItem(int pos) {

        // Any position outside the list, or a null or empty list, gives null instead of an
        // exception.
        if(items != null && items.size()>0 && pos<items.size() && pos>=0)
            return items.get(pos);
        else
            return null;
    }

}
