/*
 * Declares the banner service used by the screens. fetch loads the descriptor and then the
 * banners, reporting each step to an AdvertisingFetchCallback. The request methods return a
 * banner's image, action, duration and data for one BannerPosition. handleBannerClick receives a
 * banner's action along with the tracker's banner type, and onDestroy is the teardown call.
 */
package com.selsaria.viewerplus.core.data.advertising.interfaces;

import android.graphics.Bitmap;

import com.selsaria.viewerplus.core.data.advertising.BannerOrientation;
import com.selsaria.viewerplus.core.data.advertising.BannerPosition;
import com.selsaria.viewerplus.core.data.advertising.callback.AdvertisingFetchCallback;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IAction;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBanner;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2;

/**
 * Banners: fetched from the ad server, rotated by set and handed to the banner views.
 */
public interface IAdvertisingManager {

	void fetch(AdvertisingFetchCallback advertisingFetchCallback);

	Bitmap requestBanner(BannerPosition bannerType, BannerOrientation orientation);

	IAction requestBannerAction(BannerPosition bannerType);

	int requestBannerDuration(BannerPosition bannerType);

	IBanner requestBannerData(BannerPosition bannerType);

	/**
	 * The tracker's banner type is passed apart from the BannerPosition.
	 */
	void handleBannerClick(IAction bannerAction, BannerPosition bannerType, VPTrackerEvent2.VPTrackerBannerType bannerTypeTracker);

	String getCurrentBannerSetName();

	void onDestroy();
}
