/*
 * Runs the advertising manager with no network: before each test the standard Java proxy
 * properties point HTTP at port 1 on the local machine, and after it they are cleared. fetch()
 * writes the given JSON as the banner descriptor file, starts a fetch and pumps the main looper
 * until onFetchComplete sets a flag. viewSpace() broadcasts the magazine and page being shown and
 * idles the looper so the receiver runs before the next request. The tests then read the banner
 * set chosen and the interstitial's duration, action and data.
 */
package com.selsaria.viewerplus.core.data.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.advertising.callback.AdvertisingFetchCallback;
import com.selsaria.viewerplus.core.data.advertising.interfaces.IAdvertisingManager;
import com.selsaria.viewerplus.core.data.receivers.AdvertisingViewSpaceChangedReceiver;
import com.selsaria.viewerplus.host.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The ads server can't be reached (HTTP goes through a proxy where nothing listens), so a fetch
 * works on the descriptor already on disk, which the test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertisingManagerTest {

	/**
	 * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000; the long literal makes the whole
	 * product long.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	/**
	 * Set by fetch(), so each test must call fetch() before using it.
	 */
	private IAdvertisingManager mAds;

	@Before
	public void offline() {
		new PhoneHost();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "1");
		// An empty list overrides Java's default exemption of localhost, so local requests also go
		// through the proxy.
		System.setProperty("http.nonProxyHosts", "");
	}

	@After
	public void online() {
		// Cleared after each test so later tests in the same JVM connect directly.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("http.nonProxyHosts");
	}

	private void fetch(String descriptor) throws Exception {
		mAds = VPApplication.getInstance().getAdvertisingManager();
		Files.write(VPApplication.getInstance().getFileManager().getBannerDescriptorFile(false).toPath(),
				descriptor.getBytes(StandardCharsets.UTF_8));
		// An array, so the anonymous callback can set a value the enclosing method reads.
		final boolean[] done = {false};
		mAds.fetch(new AdvertisingFetchCallback() {
			@Override
			public void onPrefetchComplete(boolean success) {
			}

			@Override
			public void onFetchComplete(boolean success) {
				done[0] = true;
			}
		});
		// Up to 3000 rounds of idling the main looper plus a 10 ms sleep, at least about 30
		// seconds; the idling runs callbacks posted to the main thread, such as onFetchComplete if
		// delivered there.
		for (int i = 0; i < 3000 && !done[0]; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done[0]);
	}

	private void viewSpace(String magazineId, int page) {
		// Sends the magazine id, a second id made of the magazine id plus "-1", and a one-page
		// array.
		AdvertisingViewSpaceChangedReceiver.sendBroadcast(RuntimeEnvironment.getApplication(), magazineId, magazineId + "-1",
				new Integer[]{page});
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rotationSkipsSetsOutOfTimeAndBannersFollowViewSpace() throws Exception {
		long now = System.currentTimeMillis();
		// expired ended a day ago, future starts a day from now, and only current spans now,
		// though its weight 1 is the lowest of the three.
		fetch("["
				+ "{\"setName\":\"expired\",\"version\":1,\"weight\":5,\"endTime\":" + (now - DAY) + ",\"banners\":["
				+ "{\"position\":\"interstitial\",\"fileName\":\"old\",\"type\":\"png\",\"version\":1,\"duration\":9}]},"
				+ "{\"setName\":\"future\",\"version\":1,\"weight\":5,\"startTime\":" + (now + DAY) + ",\"banners\":[]},"
				+ "{\"setName\":\"current\",\"version\":1,\"weight\":1,\"startTime\":" + (now - DAY) + ",\"endTime\":" + (now + DAY) + ","
				+ "\"viewSpace\":{\"on\":[{\"magazineId\":\"ZEDMAG\"}],\"off\":[{\"page\":\"3\"}]},"
				+ "\"action\":{\"type\":\"WEBPAGE\",\"definition\":{\"URL\":\"http://localhost:18080/web/zedmag.html\"}},\"banners\":["
				+ "{\"position\":\"interstitial\",\"fileName\":\"inter\",\"type\":\"png\",\"version\":1,\"duration\":5}]}"
				+ "]");

		// only "current" is in its time window, whatever the clock's slice
		assertEquals("current", mAds.getCurrentBannerSetName());
		// 5 is the duration of current's interstitial, not the 9 of the expired set's banner.
		assertEquals(5, mAds.requestBannerDuration(BannerPosition.INTERSTITIAL));

		// on for the magazine, off on its page 3; the banner takes its set's action
		viewSpace("ZEDMAG", 2);
		// Page 2 of ZEDMAG is within the on rule and outside the off rule, so the banner is shown.
		assertEquals(5, mAds.requestBannerDuration(BannerPosition.INTERSTITIAL));
		assertEquals("WEBPAGE", mAds.requestBannerAction(BannerPosition.INTERSTITIAL).getType());
		viewSpace("ZEDMAG", 3);
		// -1 is the duration reported once the view space turns the banner off, here for page 3.
		assertEquals(-1, mAds.requestBannerDuration(BannerPosition.INTERSTITIAL));
		assertNull(mAds.requestBannerAction(BannerPosition.INTERSTITIAL));
		viewSpace("ZEDWEEK", 2);
		// ZEDWEEK is not in the on list, so the banner is off on any of its pages.
		assertEquals(-1, mAds.requestBannerDuration(BannerPosition.INTERSTITIAL));
		// the banner's data does not depend on the view space
		assertNotNull(mAds.requestBannerData(BannerPosition.INTERSTITIAL));

		// no set in its time window: nothing is shown, nothing fails
		fetch("[{\"setName\":\"expired\",\"version\":1,\"weight\":5,\"endTime\":" + (now - DAY) + ",\"banners\":["
				+ "{\"position\":\"interstitial\",\"fileName\":\"old\",\"type\":\"png\",\"version\":1,\"duration\":9}]}]");
		// The second fetch replaces the descriptor; its only set has expired, so no set is
		// current.
		assertNull(mAds.getCurrentBannerSetName());
		assertNull(mAds.requestBanner(BannerPosition.INTERSTITIAL, BannerOrientation.PORTRAIT));
		assertNull(mAds.requestBannerAction(BannerPosition.INTERSTITIAL));
		assertEquals(-1, mAds.requestBannerDuration(BannerPosition.INTERSTITIAL));
		assertNull(mAds.requestBannerData(BannerPosition.INTERSTITIAL));
	}

	@Test
	public void viewSpaceChangeWithBannerWithoutFileName() throws Exception {
		// The banner has no fileName and the set has no viewSpace rules.
		fetch("[{\"setName\":\"plain\",\"version\":1,\"weight\":1,\"banners\":["
				+ "{\"position\":\"interstitial\",\"type\":\"png\",\"version\":1,\"duration\":5}]}]");

		viewSpace("ZEDMAG", 2);
		// A view space change must not fail on the missing fileName, and with no rules the banner
		// stays on with its duration of 5.
		assertEquals(5, mAds.requestBannerDuration(BannerPosition.INTERSTITIAL));
	}
}
