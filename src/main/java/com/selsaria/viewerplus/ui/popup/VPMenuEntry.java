/*
 * Immutable menu item that holds an id, a title, a normal icon resource, a selected-state icon
 * resource and whether the item starts selected.
 */
package com.selsaria.viewerplus.ui.popup;

public class VPMenuEntry implements VPMenuItem {

    private String title;
    private int icon;
    private int id;
    private int iconSelected;
    private boolean defaultSelected = false;

    public VPMenuEntry(int id, String title, int icon, int iconSelected) {
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.iconSelected = iconSelected;
    }

    /**
     * The four-argument constructor leaves defaultSelected false, and this one overrides it.
     */
    public VPMenuEntry(int id, String title, int icon, int iconSelected, boolean defaultSelected) {
        this(id, title, icon, iconSelected);
        this.defaultSelected = defaultSelected;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int getIcon() {
        return icon;
    }

    @Override
    public int getIconSelected() {
        return iconSelected;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public boolean defaultSelected() {
        return defaultSelected;
    }
}
