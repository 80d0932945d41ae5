/*
 * Launches the app on a simulated phone against a local server on the default port and records
 * whether the splash screen's banner view held a banner while it was shown. It then builds the
 * reader's interstitial on the top activity, clicks its squared banner view, and checks two
 * things: that the click listener ran, and that the next activity started by the application is
 * the subscription screen named by the app's class loader.
 */
package com.selsaria.viewerplus.ui.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPSplashScreenActivity;
import com.selsaria.viewerplus.host.PhoneHost;
import com.selsaria.viewerplus.stubs.server.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.BindException;

@RunWith(RobolectricTestRunner.class)
public class InterstitialBannerViewTest {

	@Test
	public void splashShowsItsBannerAndInterstitialTapRunsTheBannerAction() throws Exception {
		try {
			LocalServer.start(LocalServer.DEFAULT_PORT);
		} catch (BindException e) {
			// the server replacement already listens there
		}
		PhoneHost phone = new PhoneHost();
		final boolean[] splashBanner = {false};
		// The listener sees each screen as it is shown, so the splash banner is checked while the
		// splash exists; launch returns only the activity on top.
		phone.setScreenListener(activity -> {
			if (activity instanceof VPSplashScreenActivity) {
				splashBanner[0] = ((BannerView) activity.findViewById(R.id.banner_splash_page)).hasBanner();
			}
		});
		Activity top = phone.launch(60000);
		assertTrue(splashBanner[0]);

		// the reader's interstitial, which closes itself on a tap
		InterstitialBannerView interstitial = new InterstitialBannerView(top);
		assertTrue(interstitial.hasBanner());
		final boolean[] closed = {false};
		interstitial.setOnBannerClickListener(v -> closed[0] = true);
		interstitial.findViewById(R.id.banner_toolbar_squared).performClick();
		assertTrue(closed[0]);
		// its action opens the subscriptions
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(VPApplication.getInstance().getVPClassLoader().getSubscriptionActivityClass().getName(),
				next.getComponent().getClassName());
	}
}
