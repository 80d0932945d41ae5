/*
 * Receives Google Cloud Messaging callbacks and acts on them. A new registration id is reported to
 * the app's push server through VPGCMClient. An unregistration is forwarded only if GCMRegistrar's
 * registered-on-server flag is set, and VPGCMClient sets that flag after a successful
 * registration. Each incoming message becomes a system notification that opens the newsstand
 * activity, and the other callbacks only log.
 */
package com.selsaria.viewerplus.core.pushNotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;

/**
 * IntentService responsible for handling GCM messages.
 */
public class VPGCMBaseIntentService extends GCMBaseIntentService {

    /**
     * Key of the boolean extra, always set to true, on the intent that the notification launches.
     */
    public static String EXTRA_OPEN_PUSH = "openPush";

    public VPGCMBaseIntentService() {
        // The sender id comes from the app configuration, which is read when the service is
        // constructed and passed to the base class.
        super(VPApplication.getInstance().getVPConfiguration().getGoogleCloudMessagingSenderId());
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        XRLog.d("Device registered: regId = " + registrationId);
        String appId = VPApplication.getInstance().getVPConfiguration().getAppId();
        VPGCMClient.register(context, registrationId, appId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        XRLog.d("Device unregistered");

        // The flag is set only by VPGCMClient.register after an HTTP 200 reply, so a device the
        // server never accepted skips the server call.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            VPGCMClient.unregister(context, registrationId);
        } else {
            XRLog.d("Ignoring unregister callback");
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        XRLog.d("Received message intent:" + intent.toString());

        // Starts empty, so a push without extras or without a "message" string still produces a
        // notification, just with no text.
        String message = "";
        Bundle extras = intent.getExtras();
        if (extras != null && extras.size() > 0) {
            XRLog.d("Extras: " + extras.toString());
            String text = extras.getString("message");
            if (text != null) {
                message += text;
            }
        } else {
            XRLog.d("Extras is null or empty");
        }

        generateNotification(context, message);
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        XRLog.d("Received deleted messages notification");
    }

    @Override
    public void onError(Context context, String errorId) {
        XRLog.d("Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        XRLog.d("Received recoverable error: " + errorId);
        return super.onRecoverableError(context, errorId);
    }

    private static void generateNotification(Context context, String message) {
        XRLog.d("generateNotification");

        int icon = R.mipmap.ic_launcher;
        long when =System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        String title = context.getString(R.string.app_name);

        Intent notificationIntent = new Intent(context,
                VPApplication.getInstance().getVPClassLoader().getNewsstandActivityClass());

        // set intent so it does not start a new activity
        notificationIntent.putExtra(EXTRA_OPEN_PUSH,true);
        // NEW_TASK is needed because the activity is started from a service context. CLEAR_TOP
        // together with SINGLE_TOP lets an existing instance receive the intent instead of being
        // recreated.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent intent =
                PendingIntent.getActivity(context, 0, notificationIntent, 0);

        NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(context);
        notBuilder.setSmallIcon(icon);
        notBuilder.setWhen(when);
        // The push text is shown as content info, the small secondary text, not as the main
        // content text.
        notBuilder.setContentInfo(message);
        notBuilder.setAutoCancel(true);
        notBuilder.setContentTitle(title);
        notBuilder.setContentIntent(intent);


        Notification notification = notBuilder.build();

        // A fixed id of 0 means each new push replaces the previous notification instead of adding
        // another one.
        notificationManager.notify(0, notification);

    }
}
