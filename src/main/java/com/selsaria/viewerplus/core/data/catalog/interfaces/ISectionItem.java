package com.selsaria.viewerplus.core.data.catalog.interfaces;

/**
 * An item a tray row shows (AbstractTrayItemView.setFeature). No member is read.
 */
public interface ISectionItem {
}
