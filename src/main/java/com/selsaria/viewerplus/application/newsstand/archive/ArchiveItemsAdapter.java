/*
 * Groups catalog items into per-year sections for a list. The constructor buckets items by getYear
 * into a LinkedHashMap, so sections follow the order in which each year first appears, and each
 * section becomes one row. getView reuses or creates an ArchiveViewGroup and passes it the year as
 * text along with that year's items.
 */
package com.selsaria.viewerplus.application.newsstand.archive;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ArchiveItemsAdapter extends ArrayAdapter<List<ICatalogItem>> {

    List<ArchiveSectionItem> mItems ;

    public ArchiveItemsAdapter(Context context, int resource, List<ICatalogItem> objects) {
        // The ArrayAdapter's own list stays empty; getCount and getItem are overridden to read
        // mItems instead.
        super(context, resource);
        this.mItems = new ArrayList<ArchiveSectionItem>() ;
        LinkedHashMap<Integer,List<ICatalogItem>> sectionedItems = new LinkedHashMap<Integer, List<ICatalogItem>>() ;
        // Items dated 2015, 2014, 2015 yield two sections: 2015 with two items, then 2014 with
        // one.
        for(ICatalogItem item : objects){

            List<ICatalogItem> cis = sectionedItems.get(item.getYear()) ;

            if(cis == null){
                cis = new ArrayList<ICatalogItem>() ;
                cis.add(item);
                sectionedItems.put(item.getYear(),cis) ;
            }else{
                cis.add(item) ;
            }
        }

        for(Integer k: sectionedItems.keySet()){
            ArchiveSectionItem asi = new ArchiveSectionItem(k,sectionedItems.get(k)) ;
            this.mItems.add(asi) ;
        }
    }

    public View getView(int position, View convertView, ViewGroup viewGroup){
        ArchiveViewGroup vg ;
        // A recycled row is cast back to ArchiveViewGroup, which holds as long as this adapter
        // created every row.
        if(convertView == null){
            vg = new ArchiveViewGroup(viewGroup.getContext());
        }else{
            vg = (ArchiveViewGroup) convertView ;
        }
        vg.setItems(String.valueOf(mItems.get(position).getYear()),getItem(position)) ;
        return vg ;
    }

    public int getCount(){
        return this.mItems.size() ;
    }

    public List<ICatalogItem> getItem(int position){
        return this.mItems.get(position).getIssues() ;
    }

    private class ArchiveSectionItem{
        Integer year ;
        List<ICatalogItem> issues ;

        public ArchiveSectionItem(Integer y,List<ICatalogItem> is){
            this.year = y ;
            this.issues = is ;
        }

        public List<ICatalogItem> getIssues() {
            return issues;
        }

        public Integer getYear() {
            return year;
        }
    }

}
