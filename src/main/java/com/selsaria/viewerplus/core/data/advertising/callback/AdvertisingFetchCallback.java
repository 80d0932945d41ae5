package com.selsaria.viewerplus.core.data.advertising.callback;

/**
 * Result of AdvertisingManager.fetch: first the descriptor, then the banners.
 */
public interface AdvertisingFetchCallback {

	void onPrefetchComplete(boolean result);

	void onFetchComplete(boolean result);
}
