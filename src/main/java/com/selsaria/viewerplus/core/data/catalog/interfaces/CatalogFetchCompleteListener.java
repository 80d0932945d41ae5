package com.selsaria.viewerplus.core.data.catalog.interfaces;

import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;

/**
 * Called on the main thread when a catalog fetch ends, with the catalog and the download result.
 */
public interface CatalogFetchCompleteListener {
  void onFetchComplete(ICatalogNew catalog, DownloadResult result);
}
