package com.selsaria.viewerplus.application.newsstand.panels;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * A RecyclerView adapter that keeps track of the selected item.
 */
public abstract class VPNewsstandPanelAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected OnItemSelectedListener<VH> mOnItemSelectedListener;

    /**
     * Adapter position of the selected item. Subclasses use -1 for none. No range check is made
     * here.
     */
    protected int mCurrentSelection;

    /**
     * Interface definition for a callback to be invoked when an item in this
     * view has been selected.
     */
    public interface OnItemSelectedListener<VH> {
        /**
         * Callback method to be invoked when an item in this view has been
         * selected.
         *
         * @param parent The parent view where the selection happened
         * @param position The position to the view in the adapter
         * @param holder The holder of the selected item
         */
        public void onItemSelected(ViewGroup parent, int position, VH holder);
    }

    public int getSelection() {
        return mCurrentSelection;
    }

    /**
     * Only records the position. No holder is rebound and the listener is not called, so visible
     * highlights change at the next bind.
     */
    public void setSelection(int selection) {
        this.mCurrentSelection = selection;
    }

    /**
     * Register a callback to be invoked when an item in this adapter has
     * been selected.
     *
     * @param listener The callback that will run
     */
    public void setOnItemSelectedListener(OnItemSelectedListener<VH> listener) {
        // Passing null clears the listener. Subclasses check for null before calling it.
        mOnItemSelectedListener = listener;
    }

    /**
     * Gets the OnItemSelectedListener for this adapter.
     *
     * @return The OnItemSelectedListener for this adapter
     */
    public OnItemSelectedListener<VH> getOnItemSelectedListener() {
        return mOnItemSelectedListener;
    }

}
