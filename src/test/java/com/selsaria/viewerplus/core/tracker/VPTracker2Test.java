package com.selsaria.viewerplus.core.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selsaria.viewerplus.application.newsstand.NewsstandRun;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.host.PhoneHost;
import com.selsaria.viewerplus.stubs.server.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.net.BindException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VPTracker2Test {

	private static List<Map<String, Object>> serverEvents() throws Exception {
		try (InputStreamReader in = new InputStreamReader(new URL("http://localhost:" + LocalServer.DEFAULT_PORT + "/tracker/events").openStream(), StandardCharsets.UTF_8)) {
			return new Gson().fromJson(in, new TypeToken<List<Map<String, Object>>>() {}.getType());
		}
	}

	private static Map<String, Object> find(List<Map<String, Object>> events, String code, String lastValue) {
		for (Map<String, Object> e : events) {
			List<?> values = (List<?>) e.get("values");
			if (code.equals(e.get("code")) && (lastValue == null || lastValue.equals(values.get(values.size() - 1)))) {
				return e;
			}
		}
		return null;
	}

	@Test
	public void eventsAreEncodedAndUploadedToTheTrackerServer() throws Exception {
		try {
			LocalServer.start(LocalServer.DEFAULT_PORT);
		} catch (BindException e) {
			// the server replacement already listens there
		}
		new PhoneHost();
		// a new install: the tracker tracks the install and keeps the installed version, so that
		// the next version's start is tracked as an update
		VPTrackerInterface2 tracker = VPApplication.getInstance().getVPTracker2();
		assertEquals(VPUtilities.getAppVersionName(), RuntimeEnvironment.getApplication()
				.getSharedPreferences("tracker2PrefsKey", Context.MODE_PRIVATE).getString("appVersion", null));
		String description = "http://localhost/page?a=1,b/" + System.nanoTime();
		tracker.trackBannerAction(VPAppSection.NEWS, "set,1", "name/2",
				VPTrackerEvent2.VPTrackerBannerType.SPLASH_PAGE, VPTrackerEvent2.VPTrackerBannerAction.URL, description);

		// packs go up every 20 s
		Map<String, Object> banner = null;
		for (int i = 0; i < 120 && banner == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(500);
			banner = find(serverEvents(), "9021", description);
		}
		assertNotNull(banner);
		List<?> values = (List<?>) banner.get("values");
		// separators inside values survive; the banner fields come last, in their field order
		assertEquals(Arrays.asList("set,1", "name/2", "2", "1", description), values.subList(values.size() - 5, values.size()));
		assertNotNull(find(serverEvents(), "1001", null));
	}

	@Test
	public void goingHomeAndComingBackIsTrackedAndUploaded() throws Exception {
		// the user goes to the phone's home screen and comes back to the app, twice
		NewsstandRun run = new NewsstandRun();
		for (int i = 0; i < 2; i++) {
			run.phone.pressHome();
			run.phone.returnToApp(30000);
		}
		// APP_BACKGROUND (1021), then the foreground it came back to (APP_FOREGROUND 1022, sent
		// when it ends); packs go up every 20 s
		List<String> codes = new ArrayList<>();
		for (int i = 0; i < 120 && !(codes.contains("1021") && codes.lastIndexOf("1022") > codes.indexOf("1021")); i++) {
			run.phone.runUntilRest(500);
			codes.clear();
			for (Map<String, Object> e : serverEvents()) {
				codes.add((String) e.get("code"));
			}
		}
		assertTrue(codes.toString(), codes.contains("1021") && codes.lastIndexOf("1022") > codes.indexOf("1021"));
	}
}
