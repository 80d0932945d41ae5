/*
 * Wraps a base grid adapter and adds a full-width header row before each section. Headers are kept
 * in a SparseArray keyed by their position in the combined list, and each lookup converts between
 * combined and base positions by counting the headers before it. View types are shifted so that
 * headers and base items can never share one. setSections must run before the adapter is read, and
 * the constructor does that.
 */
package com.selsaria.viewerplus.application.newsstand.archive;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Wraps a grid adapter and adds a full-width header row before each section (the archive's years).
 * Positions of the base adapter are shifted by the headers before them.
 */
public class SectionedGridRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Base view types are shifted up by one, so no base type can collide with this value.
     */
    private static final int SECTION_TYPE = 0;

    private final int mSectionResourceId;
    private final int mTextResourceId;
    private final LayoutInflater mLayoutInflater;
    private final RecyclerView.Adapter mBaseAdapter;
    /**
     * Keys are combined (sectioned) positions in ascending order, because setSections appends them
     * sorted.
     */
    private final SparseArray<Section> mSections = new SparseArray<>();
    /**
     * False while the base adapter is empty; the item count is then 0, so headers are not shown
     * without items.
     */
    private boolean mValid = true;

    public SectionedGridRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId,
            RecyclerView recyclerView, RecyclerView.Adapter baseAdapter, List<Section> sections) {
        mLayoutInflater = LayoutInflater.from(context);
        mSectionResourceId = sectionResourceId;
        mTextResourceId = textResourceId;
        mBaseAdapter = baseAdapter;

        // Each base notification recomputes mValid and is passed on with the same position and
        // count it arrived with.
        mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                mValid = mBaseAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                notifyItemRangeRemoved(positionStart, itemCount);
            }
        });

        // The RecyclerView must already have a GridLayoutManager, or this cast fails.
        final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A header spans the whole row; each base item takes one cell.
                return isSectionHeaderPosition(position) ? layoutManager.getSpanCount() : 1;
            }
        });

        setSections(sections, false);
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {

        public TextView title;

        public SectionViewHolder(View view, int textResourceId) {
            super(view);
            title = (TextView) view.findViewById(textResourceId);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int typeView) {
        if (typeView == SECTION_TYPE) {
            View view = mLayoutInflater.inflate(mSectionResourceId, parent, false);
            return new SectionViewHolder(view, mTextResourceId);
        } else {
            // Undoes the +1 added in getItemViewType before asking the base adapter.
            return mBaseAdapter.onCreateViewHolder(parent, typeView - 1);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder sectionViewHolder, int position) {
        if (isSectionHeaderPosition(position)) {
            ((SectionViewHolder) sectionViewHolder).title.setText(mSections.get(position).title);
        } else {
            mBaseAdapter.onBindViewHolder(sectionViewHolder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeaderPosition(position)
                ? SECTION_TYPE
                : mBaseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    public static class Section {
        /**
         * firstPosition is the base-adapter position the header comes before; sectionedPosition is
         * filled in by setSections.
         */
        int firstPosition;
        int sectionedPosition;
        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }

        public CharSequence getTitle() {
            return title;
        }

        @Override
        public String toString() {
            return firstPosition + ":" + title;
        }
    }

    public void setSections(List<Section> sections, boolean notify) {
        mSections.clear();

        // The given Section objects themselves are sorted and get their sectionedPosition written.
        Section[] sorted = sections.toArray(new Section[sections.size()]);
        // Arrays.sort on objects is stable, so sections with equal firstPosition keep their given
        // order and become consecutive headers.
        Arrays.sort(sorted, new Comparator<Section>() {
            @Override
            public int compare(Section o, Section o1) {
                return (o.firstPosition == o1.firstPosition)
                        ? 0
                        : ((o.firstPosition < o1.firstPosition) ? -1 : 1);
            }
        });

        int offset = 0; // offset positions for the headers we're adding
        for (Section section : sorted) {
            // Each earlier header pushes this one down by one. Example: sections at base positions
            // 0 and 3 land at 0 and 4, so base items 0 to 2 sit at 1 to 3 and base item 3 at 5.
            section.sectionedPosition = section.firstPosition + offset;
            // SparseArray.append expects keys in ascending order, which the sort guarantees.
            mSections.append(section.sectionedPosition, section);
            ++offset;
        }

        if (notify) {
            notifyDataSetChanged();
        }
    }

    /**
     * Adds one for every section starting at or before the base position. Example with sections at
     * 0 and 3: base 3 counts both and gives 5.
     */
    public int positionToSectionedPosition(int position) {
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).firstPosition > position) {
                break;
            }
            ++offset;
        }
        return position + offset;
    }

    public int sectionedPositionToPosition(int sectionedPosition) {
        // Header rows have no base position.
        if (isSectionHeaderPosition(sectionedPosition)) {
            return RecyclerView.NO_POSITION;
        }

        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            // Subtracts one for every header above the row. Example with headers at 0 and 4:
            // combined position 5 passes both and gives base 3.
            if (mSections.valueAt(i).sectionedPosition > sectionedPosition) {
                break;
            }
            --offset;
        }
        return sectionedPosition + offset;
    }

    public boolean isSectionHeaderPosition(int position) {
        return mSections.get(position) != null;
    }

    @Override
    public long getItemId(int position) {
        return isSectionHeaderPosition(position)
                ? Integer.MAX_VALUE - mSections.indexOfKey(position)
                : mBaseAdapter.getItemId(sectionedPositionToPosition(position));
    }

    @Override
    public int getItemCount() {
        return (mValid ? mBaseAdapter.getItemCount() + mSections.size() : 0);
    }
}
