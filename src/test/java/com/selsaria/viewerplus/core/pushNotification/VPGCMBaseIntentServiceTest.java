/*
 * Checks push handling: registration at start-up, a received message turned into a notification,
 * and a message with no text. The first test runs a NewsstandRun phone until GCMRegistrar reports
 * the registration on the server. The second sends the receive broadcast, runs the service start
 * that Robolectric recorded, inspects the notification and then fires its content intent on a
 * fresh PhoneHost. The third calls the service directly with an intent that has no message extra.
 */
package com.selsaria.viewerplus.core.pushNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;
import com.selsaria.viewerplus.application.newsstand.NewsstandRun;
import com.selsaria.viewerplus.application.newsstand.VPBaseNewsstandActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.host.AppStart;
import com.selsaria.viewerplus.host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VPGCMBaseIntentServiceTest {

	private final Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void registrationAtStartReachesTheAppServer() throws Exception {
		NewsstandRun run = new NewsstandRun();
		// At most 100 runs of up to 100 ms each, stopping as soon as the server flag is set.
		for (int i = 0; i < 100 && !GCMRegistrar.isRegisteredOnServer(mApp); i++) {
			run.phone.runUntilRest(100);
		}
		// the id the GCM service gave went to VPGCMBaseIntentService, which sent it to the app
		// server; the flag is set only on the server's 200 answer
		assertFalse(GCMRegistrar.getRegistrationId(mApp).isEmpty());
		assertTrue(GCMRegistrar.isRegisteredOnServer(mApp));
	}

	@Test
	public void messageBecomesNotificationOpeningNewsstand() throws Exception {
		// the GCM service hands a message to the app's GCM receiver (an ordered broadcast)
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// The package limits the ordered broadcast to this app's receivers.
		push.setPackage(mApp.getPackageName());
		push.putExtra("message", "New issue out");
		mApp.sendOrderedBroadcast(push, null);
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver's work shows as a recorded service start; the test checks its target and
		// then calls onHandleIntent itself.
		Intent started = shadowOf(mApp).getNextStartedService();
		assertEquals(VPGCMBaseIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(VPGCMBaseIntentService.class, started).create().get().onHandleIntent(started);

		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification posted with id 0 carries the message text as its info text.
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals("New issue out", n.extras.getString(Notification.EXTRA_INFO_TEXT));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(VPApplication.getInstance().getVPClassLoader().getNewsstandActivityClass().getName(), open.getComponent().getClassName());
		// The content intent opens the newsstand activity class the class loader names, with the
		// extra that marks it as opened from a push.
		assertTrue(open.getBooleanExtra(VPGCMBaseIntentService.EXTRA_OPEN_PUSH, false));

		// tapped while the app is closed, it opens one newsstand
		AppStart.startServer();
		PhoneHost phone = new PhoneHost();
		n.contentIntent.send();
		phone.runUntilRest(60000);
		assertEquals(1, phone.getScreens().stream().filter(a -> a instanceof VPBaseNewsstandActivity).distinct().count());
	}

	@Test
	public void messageWithoutTextShowsNoNull() throws Exception {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtra("collapse_key", "issue");
		// With only a collapse key and no message extra, the info text must be the empty string
		// rather than the word null.
		Robolectric.buildService(VPGCMBaseIntentService.class, push).create().get().onHandleIntent(push);

		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("", shadowOf(nm).getNotification(0).extras.getString(Notification.EXTRA_INFO_TEXT));
	}
}
