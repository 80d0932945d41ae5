package com.selsaria.viewerplus.ui.popup;

/**
 * One item of a VPPopupMenu. Icon values are drawable resource ids, -1 for none.
 */
public interface VPMenuItem {

    String getTitle();

    int getIcon();

    int getIconSelected();

    int getId();

    boolean defaultSelected();
}
