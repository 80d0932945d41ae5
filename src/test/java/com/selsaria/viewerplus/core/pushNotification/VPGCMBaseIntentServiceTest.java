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
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.stubs.server.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.BindException;

@RunWith(RobolectricTestRunner.class)
public class VPGCMBaseIntentServiceTest {

	private Application mApp;

	@Before
	public void setUp() throws Exception {
		try {
			LocalServer.start(LocalServer.DEFAULT_PORT);
		} catch (BindException e) {
			// the server replacement already listens there
		}
		mApp = RuntimeEnvironment.getApplication();
	}

	/** Hands what the GCM receiver started to the service, as the system would. */
	private VPGCMBaseIntentService deliver() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(mApp).getNextStartedService();
		assertEquals(VPGCMBaseIntentService.class.getName(), started.getComponent().getClassName());
		VPGCMBaseIntentService service = Robolectric.buildService(VPGCMBaseIntentService.class, started).create().get();
		service.onHandleIntent(started);
		return service;
	}

	@Test
	public void registrationIdReachesServiceAndAppServer() {
		GCMRegistrar.register(mApp, VPApplication.getInstance().getVPConfiguration().getGoogleCloudMessagingSenderId());
		deliver();

		assertFalse(GCMRegistrar.getRegistrationId(mApp).isEmpty());
		// set only on the app server's 200 answer
		assertTrue(GCMRegistrar.isRegisteredOnServer(mApp));
	}

	@Test
	public void messageBecomesNotificationOpeningNewsstand() {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.setPackage(mApp.getPackageName());
		push.putExtra("message", "New issue out");
		mApp.sendBroadcast(push);
		deliver();

		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals("New issue out", n.extras.getString(Notification.EXTRA_INFO_TEXT));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(VPApplication.getInstance().getVPClassLoader().getNewsstandActivityClass().getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra(VPGCMBaseIntentService.EXTRA_OPEN_PUSH, false));
	}
}
