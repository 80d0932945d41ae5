/*
 * Backs a RecyclerView list of catalog issues. Each row shows a cover loaded by the image loader,
 * a label, and a tag whose text, colour and progress spinner come from the issue's state in the
 * catalog and from the price given by the purchase manager. Menu-button clicks, cover clicks and
 * cover long clicks go to a replaceable OnItemClickListener, which receives the item's current
 * position. Selection is kept as a set of positions beside the item list. Inserts and removals
 * shift those positions so they stay aligned with the list, while setData and the select-all
 * methods reset them.
 */
package com.selsaria.viewerplus.application.newsstand.archive;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.HashSet;
import java.util.List;

public class ArchiveAdapter extends RecyclerView.Adapter<ArchiveAdapter.IssueViewHolder> {
    /**
     * Opaque ARGB tag colours. The red one is used for every state that is not shown as
     * downloaded, including purchased and free.
     */
    private static final int COLOR_NOT_DOWNLOADED = 0xFFFF0000;
    private static final int COLOR_DOWNLOADED = 0xFF39B54A;

    /**
     * Callback for row gestures. pos is the item's index at the moment of the click, not at bind
     * time.
     */
    public interface OnItemClickListener {
        void onMenuButtonClick(View view, int pos, ICatalogItem item);

        void onCoverClick(View view, int pos, ICatalogItem item);

        /**
         * The return value is passed back as the long click's consumed flag.
         */
        boolean onCoverLongClick(View view, int pos, ICatalogItem item);
    }

    private List<ICatalogItem> mItems;
    /**
     * Positions, not ids, of selected rows. shiftSelectedPositions keeps them in step with mItems,
     * and onBindViewHolder reads them to set each row's selected state.
     */
    private HashSet<Integer> mSelectedItems;
    /**
     * No-op default so the click handlers can call the listener before setOnItemClickListener has
     * been used. The long-click default returns false, which leaves the long click unconsumed.
     */
    private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
        @Override
        public void onMenuButtonClick(View view, int pos, ICatalogItem item) {

        }

        @Override
        public void onCoverClick(View view, int pos, ICatalogItem item) {

        }

        @Override
        public boolean onCoverLongClick(View view, int pos, ICatalogItem item) {
            return false;
        }
    };

    /**
     * The list is held, not copied, so later add and remove calls here change the caller's list
     * too.
     */
    public ArchiveAdapter(List<ICatalogItem> items) {
        this.mItems = items;
        mSelectedItems = new HashSet<>();
    }

    public static class IssueViewHolder extends RecyclerView.ViewHolder {
        private TextView label;
        private ImageView cover;
        private ImageButton menuButton;
        private TextView issueTag;
        private View progress;

        /**
         * Looks up the row's child views once so that binding does not repeat findViewById.
         */
        public IssueViewHolder(View v) {
            super(v);
            v.setClickable(true);
            label = (TextView) v.findViewById(R.id.view_purchased_issue_label);
            cover = (ImageView) v.findViewById(R.id.view_purchased_issue_cover);
            menuButton = (ImageButton) v.findViewById(R.id.view_purchased_issue_button_menu);
            issueTag = (TextView) v.findViewById(R.id.view_purchased_issue_tag);
            progress = v.findViewById(R.id.progress_bar);
        }
    }

    @Override
    public IssueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_archive_issue2, parent, false);
        IssueViewHolder vh = new IssueViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final IssueViewHolder holder, final int position) {
        final ICatalogItem item = mItems.get(position);
        // Caching is off in memory and on disk, so each bind fetches the cover again. RGB_565 uses
        // two bytes per pixel and has no alpha.
        final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false).cacheOnDisk(false).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        ImageLoader.getInstance().displayImage(item.getCoverSmallUrl(), holder.cover, displayOptions);
        holder.label.setText(item.getLabel());
        // Sets the tag and progress from the current issue state on every bind, so a row scrolled
        // back into view is refreshed.
        refreshItemState(holder, item);
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is looked up again at click time because rows inserted or removed
                // after this bind would make the bound position stale. A result of -1 means the
                // item has left the list, and the click is dropped.
                int pos = mItems.indexOf(item);
                if (pos < 0) {
                    return;
                }
                mOnItemClickListener.onMenuButtonClick(v, pos, mItems.get(pos));
            }
        });
        holder.cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same click-time lookup as for the menu button.
                int pos = mItems.indexOf(item);
                if (pos < 0) {
                    return;
                }
                mOnItemClickListener.onCoverClick(v, pos, mItems.get(pos));
            }
        });
        holder.cover.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // An item that is no longer in the list leaves the long click unconsumed.
                int pos = mItems.indexOf(item);
                if (pos < 0) {
                    return false;
                }
                return mOnItemClickListener.onCoverLongClick(v, pos, mItems.get(pos));
            }
        });
        // Selection is keyed by adapter position. The set is filled by selectAllItems and
        // toggleItemSelectionState and adjusted by the shift logic.
        holder.itemView.setSelected(mSelectedItems.contains(position));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        // Returns the catalog id, which getItemPosition(long) searches for.
        return mItems.get(position).getId();
    }

    /**
     * Matches by the item's equals and returns -1 when the item is absent.
     */
    public int getItemPosition(ICatalogItem item) {
        return mItems.indexOf(item);
    }

    /**
     * Linear scan for the first item with this id. Returns -1 when nothing matches, for example on
     * an empty list.
     */
    public int getItemPosition(long id) {
        int position = -1;
        int size = mItems.size();
        XRLog.d("SIZE: " + size);
        for (int i = 0; i < size; i++) {
            ICatalogItem catalogItem = mItems.get(i);
            if (catalogItem.getId() == id) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Returns null instead of throwing when position is outside 0..size-1; the exception is only
     * logged.
     */
    public ICatalogItem getItemInPosition(int position) {
        ICatalogItem item = null;
        try {
            item = mItems.get(position);
        } catch (IndexOutOfBoundsException ex) {
            XRLog.e("IndexOutOfBoundsException -> " + ex.getMessage());
        }
        return item;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    /**
     * Both bulk selection changes redraw every row, since any row's selected state may change.
     */
    public void unselectAllItems() {
        mSelectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Fills the set with 0..size-1, so 3 items give {0,1,2}.
     */
    public void selectAllItems() {
        mSelectedItems.clear();
        int size = mItems.size();
        for (int i = 0; i < size; i++) {
            mSelectedItems.add(i);
        }
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return mSelectedItems.size();
    }

    /**
     * Returns the adapter's own set, so changes made by the caller alter the selection without a
     * redraw.
     */
    public HashSet<Integer> getSelectedPositions() {
        return mSelectedItems;
    }

    /**
     * Selected positions at or after the insert point move up by one. For example, selection {1,3}
     * with an insert at 2 becomes {1,4}.
     */
    public void addItemInPosition(ICatalogItem catalogItem, int position) {
        mItems.add(position, catalogItem);
        shiftSelectedPositions(position, 1);
        notifyItemInserted(position);
    }

    /**
     * The removed row's selection is dropped first, then the positions after it move down. For
     * example, {1,2,4} with row 2 removed gives {1,3}. Shifting from position+1 leaves earlier
     * positions untouched.
     */
    public void removeItemInPosition(int position) {
        mItems.remove(position);
        mSelectedItems.remove(position);
        shiftSelectedPositions(position + 1, -1);
        notifyItemRemoved(position);
    }

    /**
     * Builds a new set instead of editing the one being iterated, which a HashSet iterator would
     * reject with ConcurrentModificationException.
     */
    private void shiftSelectedPositions(int fromPosition, int delta) {
        HashSet<Integer> shifted = new HashSet<>();
        for (Integer selected : mSelectedItems) {
            shifted.add(selected >= fromPosition ? selected + delta : selected);
        }
        mSelectedItems.clear();
        mSelectedItems.addAll(shifted);
    }

    /**
     * Changes only the set and returns the new state. The caller must notify the adapter before
     * the row's selected look updates.
     */
    public boolean toggleItemSelectionState(int pos) {
        boolean isSelected;
        if (mSelectedItems.contains(pos)) {
            mSelectedItems.remove(pos);
            isSelected = false;
        } else {
            mSelectedItems.add(pos);
            isSelected = true;
        }
        return isSelected;
    }

    /**
     * Clears the selection because old positions mean nothing in the new list. No notify is sent
     * here, so the caller must trigger the redraw.
     */
    public void setData(List<ICatalogItem> catalogItems) {
        this.mSelectedItems.clear();
        this.mItems = catalogItems;
    }

    /**
     * Queries the issue state for the configured app id on every call. INCOMPLETE, DOWNLOADED,
     * NEED_UPDATE, READABLE and DELETING show the green downloaded tag, and READABLE, DELETING and
     * DOWNLOADING also show the progress view. A state with no case leaves the holder's previous
     * text and progress unchanged.
     */
    public void refreshItemState(IssueViewHolder holder, ICatalogItem item) {
        final String appId = VPApplication.getInstance().getVPConfiguration().getAppId();
        IssueState itemState = VPApplication.getInstance().getCatalogManager().getCatalog().getIssueState(appId, item);
        final String price = VPApplication.getInstance().getPurchaseManager().getPrice(item);
        switch (itemState) {
            case INCOMPLETE:
            case DOWNLOADED:
                holder.issueTag.setText(R.string.tag_issue_downloaded);
                holder.issueTag.setTextColor(COLOR_DOWNLOADED);
                holder.progress.setVisibility(View.GONE);
                break;
            case NOT_PURCHASED:
                // A null price shows an empty tag.
                holder.issueTag.setText((price != null) ? price : "");
                holder.issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                holder.progress.setVisibility(View.GONE);
                break;
            case PURCHASED:
                holder.issueTag.setText(R.string.tag_issue_purchased);
                holder.issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                holder.progress.setVisibility(View.GONE);
                break;
            case NEED_UPDATE:
                holder.issueTag.setText(R.string.tag_issue_downloaded);
                holder.issueTag.setTextColor(COLOR_DOWNLOADED);
                holder.progress.setVisibility(View.GONE);
                break;
            case DOWNLOADING:
                // While downloading, the tag tells free issues apart from purchased ones.
                if (item.isFree()) {
                    holder.issueTag.setText(R.string.tag_issue_free);
                    holder.issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                } else {
                    holder.issueTag.setText(R.string.tag_issue_purchased);
                    holder.issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                }
                holder.progress.setVisibility(View.VISIBLE);
                break;
            case READABLE:
                holder.issueTag.setText(R.string.tag_issue_downloaded);
                holder.issueTag.setTextColor(COLOR_DOWNLOADED);
                holder.progress.setVisibility(View.VISIBLE);
                break;
            case FREE:
                holder.issueTag.setText(R.string.tag_issue_free);
                holder.issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                holder.progress.setVisibility(View.GONE);
                break;
            case DELETING:
                holder.issueTag.setText(R.string.tag_issue_downloaded);
                holder.issueTag.setTextColor(COLOR_DOWNLOADED);
                holder.progress.setVisibility(View.VISIBLE);
                break;
        }
    }
}
