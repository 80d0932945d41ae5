package com.selsaria.widget.drawer.interfaces;

/**
 * One row of the drawer list: a section header or a selectable item with a label and an icon.
 */
public interface XRDrawerItem {

    String getTitle();

    /**
     * Tag of the row, matched by XRDrawerAdapter.setSelectedItemWithId.
     */
    String getId();

    /**
     * Drawable resource id, -1 for none.
     */
    int getIconResId();

    boolean isSelectable();

    boolean isSectionHeader();
}
