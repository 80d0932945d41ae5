/*
 * Reports the device's push registration id to the app's own server by HTTP POST and records the
 * outcome in GCMRegistrar's registered-on-server flag. Registration retries with a growing wait
 * between attempts, while unregistration makes a single attempt. Both treat only HTTP 200 as
 * success and leave the flag unchanged otherwise.
 */
package com.selsaria.viewerplus.core.pushNotification;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.networking.MyHttpClient;
import com.selsaria.viewerplus.core.networking.MyHttpRequest;
import com.selsaria.viewerplus.core.networking.MyHttpResponse;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.Random;

public final class VPGCMClient {

    private static final int MAX_ATTEMPTS = 5;
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random random = new Random();

    private static final String POST_PARAM_REG_ID = "regId";
    private static final String POST_PARAM_APP_ID = "appId";
    private static final String POST_PARAM_DOMAIN_ID = "domainid";
    private static final String POST_PARAM_DEVICE_ID = "deviceId";

    public static boolean register(final Context context, final String regId,
                                   final String appId) {
        XRLog.v("Register device (regId = %s, appId = %s)", regId, appId);
        // The first wait is 2000 ms plus 0–999 ms of random jitter and doubles after each wait.
        // Starting at 2500, the waits are 2500, 5000, 10000, 20000 and 40000 ms.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        MyHttpClient client = new MyHttpClient();
        String serverUrl = VPApplication.getInstance().getVPConfiguration().getGoogleCloudMessagingWS() + ("/register");
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            // The request is rebuilt on every attempt with the registration id, app id, a fixed
            // domain id and the device id.
            MyHttpRequest request = MyHttpRequest.getNewInstance(serverUrl, MyHttpRequest.MyHttpRequestType.POST);
            request.addPostParam(POST_PARAM_REG_ID, regId);
            request.addPostParam(POST_PARAM_APP_ID, appId);
            request.addPostParam(POST_PARAM_DOMAIN_ID, "VIEWERPLUS");
            request.addPostParam(POST_PARAM_DEVICE_ID, VPUtilities.getAndroidDeviceId());
            XRLog.v("Request #%d attempt: %s", i, request);
            MyHttpResponse response = client.executeRequest(request);
            // Only a null response, meaning no reply at all, triggers the sleep. A non-200 reply
            // goes straight to the next attempt without waiting.
            if (response != null) {

                XRLog.v("Register device server response: " + response.getStatusLine().getStatusCode());
                if (response.getStatusLine().getStatusCode() == 200) {
                    GCMRegistrar.setRegisteredOnServer(context, true);
                    return true;
                }
            } else {
                try {
                    XRLog.w("Register device retry in " + backoff + " ms");
                    // Blocks the calling thread. A wait also follows a null response on the fifth
                    // attempt, before false is returned.
                    Thread.sleep(backoff);
                    backoff = backoff * 2;
                } catch (InterruptedException e) {
                    XRLog.w("Thread interrupted: abort remaining retries!");
                    // Restores the interrupt status so the caller can still see the interruption,
                    // then gives up without further attempts.
                    Thread.currentThread().interrupt();
                    return false;
                }

            }

        }
        return false;
    }


    /**
     * Package-private and called from the GCM service's unregister callback. Unlike register, it
     * sends one request with only the registration id and no retry, and clears the flag only on a
     * 200 reply.
     */
    static boolean unregister(final Context context, final String regId) {
        boolean ret = false;
        XRLog.d("unregistering device (regId = %s)", regId);
        MyHttpClient client = new MyHttpClient();
        String serverUrl = VPApplication.getInstance().getVPConfiguration().getGoogleCloudMessagingWS() + ("/unregister");

        MyHttpRequest request = MyHttpRequest.getNewInstance(serverUrl, MyHttpRequest.MyHttpRequestType.POST);
        request.addPostParam(POST_PARAM_REG_ID, regId);
        MyHttpResponse response = client.executeRequest(request);
        if (response != null) {
            XRLog.d("Register device server response: " + response.getStatusLine().getStatusCode());
            if (response.getStatusLine().getStatusCode() == 200) {
                GCMRegistrar.setRegisteredOnServer(context, false);
                ret = true;
            }
        }
        return ret;
    }
}
