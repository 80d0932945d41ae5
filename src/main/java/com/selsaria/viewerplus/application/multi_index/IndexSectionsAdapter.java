/*
 * Shows each section as a row with its title, page label and a thumbnail of its first page, and
 * tracks a single highlighted row. sectionSelected holds the selected flag for each position,
 * while lastSectionSelected and lastSectionSelectedId remember the highlighted row so the next
 * selection can clear it. Selection starts on row 0. Row clicks call onItemSelected, and
 * FragmentMultiIndex also calls it directly after scrolling.
 */
package com.selsaria.viewerplus.application.multi_index;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;

import java.util.HashMap;
import java.util.List;

public class IndexSectionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<ISection> sections;
    private RecyclerView.ViewHolder lastSectionSelected;
    /**
     * Maps each position to its selected flag, with one entry per section; applyDecoration reads
     * it.
     */
    private HashMap<Integer, Boolean> sectionSelected = new HashMap<>();
    private int lastSectionSelectedId = 0;
    private Context context;

    public IndexSectionsAdapter(Context context, List<ISection> sections){
        this.context = context;
        this.sections = sections;

        // Row 0 starts selected, matching the initial 0 in lastSectionSelectedId; with an empty
        // list, this is the only entry.
        this.sectionSelected.put(0, true);

        for(int i = 1; i< sections.size(); ++i)
            sectionSelected.put(i, false);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View layout = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_multi_index_section, parent, false);

        return new RecyclerView.ViewHolder(layout){
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder,final int position) {

        // Recycling can move the selected position to a different holder, so the holder bound to
        // it is remembered for onItemSelected to clear later.
        if(position == lastSectionSelectedId)
            lastSectionSelected = holder;

        ImageView imageView = (ImageView) holder.itemView.findViewById(R.id.index_thumbnail);
        TextView sectionName = (TextView) holder.itemView.findViewById(R.id.index_section_name);
        TextView sectionFirstPage = (TextView) holder.itemView.findViewById(R.id.index_section_page);

        sectionName.setText(sections.get(position).getTitle());
        sectionFirstPage.setText(context.getResources().getString(R.string.page)+ " "+ sections.get(position).getFirstPage());

        IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
        Long currentIssueId = issueManager.getIssue().getCatalogItem().getId();

        String filePath = VPApplication.getInstance().getFileManager()
                .getIssuePageRaster(currentIssueId, "30",
                        sections.get(position).getFirstPage()).getAbsolutePath();

        // The placeholder goes first so a recycled row does not show its old thumbnail while the
        // file loads.
        imageView.setImageResource(R.drawable.issue_placeholder);
        ImageLoader.getInstance().displayImage("file://" + filePath,
                imageView);

        // Reapplied on each bind because a recycled holder keeps the highlight of the row it
        // showed before.
        applyDecoration(holder, position);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemSelected(holder, position);
            }
        });
    }

    /**
     * Example: with row 0 highlighted, selecting row 3 sets the flag for 0 to false and repaints
     * its holder white, then records 3 and highlights that holder.
     */
    public void onItemSelected(RecyclerView.ViewHolder holder, int position){

        if(lastSectionSelected != null) {
            sectionSelected.put(lastSectionSelectedId, false);
            applyDecoration(lastSectionSelected, lastSectionSelectedId);
        }

        lastSectionSelectedId = position;
        lastSectionSelected = holder;

        sectionSelected.put(position, true);
        applyDecoration(holder, position);
    }

    private void applyDecoration(RecyclerView.ViewHolder holder, int position) {
        if(sectionSelected.get(position)){
            holder.itemView.findViewById(R.id.view_section_selected).setVisibility(View.VISIBLE);
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.selection_index_color_background));
        }
        else{
            // INVISIBLE, not GONE, keeps the marker's space, so a row is the same size whether or
            // not it is selected.
            holder.itemView.findViewById(R.id.view_section_selected).setVisibility(View.INVISIBLE);
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }
    }

    @Override
    public int getItemCount() {
        return this.sections.size();
    }
}
