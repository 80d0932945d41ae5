/*
 * Wraps the unwrapped item behind a given catalog item and attaches an item type string to it.
 */
package com.selsaria.viewerplus.core.data.catalog;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.CatalogItemWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

public class KioskCatalogItem extends CatalogItemWrapper {

    String itemType;

    public KioskCatalogItem(ICatalogItem item ,String itemType) {
        super(item.unwrap());
        this.itemType = itemType;
    }

    public String getItemType() {
        return itemType;
    }
}
