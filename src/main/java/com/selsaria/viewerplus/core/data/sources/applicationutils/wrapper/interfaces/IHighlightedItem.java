package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces;

/**
 * A page of an issue that holds highlighting (drawn paths), as listed in the saved items.
 */
public interface IHighlightedItem {
}
