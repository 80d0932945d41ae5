/*
 * Builds a drop-down popup window that lists menu items in one vertical column and reports taps
 * through an optional callback. The constructor creates one row per item, applies each item's
 * default selection, and measures the content once so the window is sized to fit it. A tap first
 * notifies the callback, then clears selection on every row and selects the tapped row, so after
 * any tap only that row is selected.
 */
package com.selsaria.viewerplus.ui.popup;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.List;

public class VPPopupMenu extends PopupWindow {

    OnPopupItemSelected onPopupItemSelected;
    LinearLayout contentView;

    public VPPopupMenu(Context context, List<VPMenuItem> items) {
        super(context);

        contentView = new LinearLayout(context);
        contentView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setPadding(0, 0, 0, VPUtilities.dpToPx(context, 5));

        for (VPMenuItem item : items) {
            VPPopupMenuItem itemView = new VPPopupMenuItem(context, item);
            // indexOf returns the first entry equal to item, so the listener is bound to that
            // first equal entry. For distinct items this is the item itself.
            itemView.setOnClickListener(getOnItemClickListener(items.get(items.indexOf(item))));
            itemView.setSelected(item.defaultSelected());
            contentView.addView(itemView);
        }

        contentView.setBackgroundResource(R.drawable.popup_background);
        // Unspecified measure specs to get the content's natural size
        contentView.measure(0, 0);
        // The width and height are fixed from this one measure, so rows added later would not
        // resize the window.
        setWidth(contentView.getMeasuredWidth());
        setHeight(contentView.getMeasuredHeight());
        setFocusable(true);
        setContentView(contentView);
    }

    View.OnClickListener getOnItemClickListener(final VPMenuItem item){
        return new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Taps still update the selection when no callback is set.
                if (onPopupItemSelected != null) {
                    onPopupItemSelected.onItemSelected(item);
                }
                // Clearing every row before selecting the clicked view keeps the selection to a
                // single row. Each setSelected call also swaps the row's icon.
                unselectAll();
                v.setSelected(true);
            }
        };
    }

    public void setOnPopupItemSelected(OnPopupItemSelected onPopupItemSelected) {
        this.onPopupItemSelected = onPopupItemSelected;
    }

    public void show(View anchorView) {
        showAsDropDown(anchorView);
    }

    private void unselectAll(){
        int childCount = contentView.getChildCount();
        for(int i = 0; i < childCount; i++){
            contentView.getChildAt(i).setSelected(false);
        }
    }

    public interface OnPopupItemSelected {
        void onItemSelected(VPMenuItem item);
    }
}
