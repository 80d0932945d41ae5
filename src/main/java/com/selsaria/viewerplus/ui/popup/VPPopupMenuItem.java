package com.selsaria.viewerplus.ui.popup;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.viewerplus.R;

/**
 * A popup row that shows an item's icon and title and switches between the normal and selected
 * icon as its selection state changes.
 */
public class VPPopupMenuItem extends LinearLayout {

    private ImageView icon;
    private TextView title;
    VPMenuItem item;
    private Context context;

    public VPPopupMenuItem(Context context, VPMenuItem item) {
        super(context);
        this.item = item;
        this.context = context;
        init();
    }

    private void init() {
        inflate(context, R.layout.view_popup_menu_item, this);

        icon = (ImageView) findViewById(R.id.view_popup_item_icon);
        title = (TextView) findViewById(R.id.view_popup_item_title);

        int imageResourceId = item.getIcon();
        // An icon id of -1 means the item has no icon, so the view is hidden instead of being set.
        if(imageResourceId != -1) {
            icon.setImageResource(imageResourceId);
        } else {
            icon.setVisibility(View.GONE);
        }
        title.setText(item.getTitle());
    }

    /**
     * The framework selection state is updated first, then the icon is chosen from it. A resource
     * id of -1 leaves the current image unchanged.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (isSelected()) {
            int iconSelectedResourceId = item.getIconSelected();
            if(iconSelectedResourceId != -1) {
                icon.setImageResource(iconSelectedResourceId);
            }
        } else {
            int iconResourceId = item.getIcon();
            if(iconResourceId != -1) {
                icon.setImageResource(iconResourceId);
            }
        }
    }
}
