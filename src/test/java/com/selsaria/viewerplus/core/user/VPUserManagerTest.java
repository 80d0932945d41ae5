/*
 * Exercises the user manager against LocalServer: sign-up and login answers reaching the
 * listeners, session token renewal, and a coupon answer built by hand. Each listener appends a
 * line to mEvents; next idles the main looper until a line appears and removes it, so each request
 * is checked against the message it produced, in order. Each test builds its user name with
 * System.nanoTime, so accounts made on a shared server do not collide.
 */
package com.selsaria.viewerplus.core.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.networking.MyHttpResponse;
import com.selsaria.viewerplus.host.PhoneHost;
import com.selsaria.viewerplus.stubs.server.LocalServer;

import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.message.BasicStatusLine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The user server's answers as the account screens get them: status codes, coupon message, session renewal. */
@RunWith(RobolectricTestRunner.class)
public class VPUserManagerTest {

    /**
     * Lines from the login and sign-up listeners, oldest first; next removes them one at a time.
     */
    private final List<String> mEvents = new ArrayList<String>();
    private AbstractVPUserManager mUsers;

    @Before
    public void setUp() throws Exception {
        try {
            // setUp runs before each test, so a server left from an earlier start shows up here as
            // a BindException and is reused.
            LocalServer.start(LocalServer.DEFAULT_PORT);
        } catch (BindException e) {
            // a server is already listening on the port
        }
        new PhoneHost();
        // The listeners are added to the application's manager, the same object the tests call.
        mUsers = VPApplication.getInstance().getUserManager();
        mUsers.addOnLoginEventListener(new OnLoginEventListener() {
            @Override
            public void onLoginSuccess() {
                mEvents.add("login");
            }

            @Override
            public void onLoginFail(String reason, VPUserManager.WebServiceStatusCodeResponse result) {
                mEvents.add("login failed: " + reason + " " + result);
            }
        });
        mUsers.addOnSignInEventListener(new OnSignInEventListener() {
            @Override
            public void onSignInSuccess(String message) {
                mEvents.add("signed up: " + message);
            }

            @Override
            public void onSignInFail(String reason) {
                mEvents.add("sign up failed: " + reason);
            }
        });
    }

    @Test
    public void statusCodesBecomeTheirMessages() throws Exception {
        String name = "codes" + System.nanoTime() + "@example.org";
        // The server does not know the coupon WELCOME, yet the account is still made and the
        // success line carries the coupon-not-found text.
        mUsers.signIn(form(name, "secret", "WELCOME"));
        // the account is made; the unknown coupon's message reaches the screen
        assertEquals("signed up: " + string(R.string.coupon_not_found), next());
        assertTrue(mUsers.isUserLoggedIn());

        mUsers.signIn(form(name, "other", ""));
        // A second sign-up with the same name fails with the name-taken text.
        assertEquals("sign up failed: " + string(R.string.username_already_used), next());

        mUsers.login(form(name, "wrong", null));
        // The failure line holds the reason text followed by the status enum name.
        assertEquals("login failed: " + string(R.string.bad_credentials) + " BAD_CREDENTIALS", next());
        // a refused login forgets the stored user
        assertFalse(mUsers.isUserLoggedIn());
        assertNull(mUsers.getUser());
    }

    @Test
    public void sessionIsRenewedBeforeItsRequestsRunOut() throws Exception {
        String name = "session" + System.nanoTime() + "@example.org";
        // The next call discards the sign-up line, so the line read after login is the login's
        // own.
        mUsers.signIn(form(name, "secret", ""));
        next();
        mUsers.login(form(name, "secret", null));
        assertEquals("login", next());
        String token = mUsers.getUserSessionToken();

        // each request uses the token up; under half of the 200 a new login is made in the background
        for (int i = 0; i < 99; i++) {
            assertEquals(token, mUsers.getUserSessionToken());
        }
        mUsers.getUserSessionToken();
        assertEquals("login", next());
        // Once that login has finished, the manager hands out a different token.
        assertNotEquals(token, mUsers.getUserSessionToken());
    }

    @Test
    public void couponRefusedInAnOkAnswerIsNoSuccess() {
        MyHttpResponse answer = new MyHttpResponse();
        answer.setStatusLine(new BasicStatusLine(HttpVersion.HTTP_1_1, 200, "OK"));
        answer.setResponseBody("{\"status\":\"201\"}".getBytes());
        // A 200 answer whose JSON status is 201 must come back as COUPON_EXPIRED, so the HTTP code
        // alone does not count as success. The cast relies on the application's manager being a
        // VPUserManager.
        assertEquals(VPUserManager.WebServiceStatusCodeResponse.COUPON_EXPIRED,
                ((VPUserManager) mUsers).handleSendCouponResponse(answer));
    }

    /**
     * A login form holds only username and password; any coupon, even an empty one, adds the
     * sign-up fields privacy, privacy3rd and coupon.
     */
    private static List<NameValuePair> form(String username, String password, String coupon) {
        List<NameValuePair> form = new ArrayList<NameValuePair>(Arrays.<NameValuePair>asList(
                new BasicNameValuePair("username", username), new BasicNameValuePair("password", password)));
        if (coupon != null) {
            form.add(new BasicNameValuePair("privacy", "true"));
            form.add(new BasicNameValuePair("privacy3rd", "false"));
            form.add(new BasicNameValuePair("coupon", coupon));
        }
        return form;
    }

    /** The next answer the screens get (the requests run in the background). */
    private String next() throws InterruptedException {
        // Waits at most 20 seconds and returns null if no line came, so a missing answer fails at
        // the assert that follows.
        long end = System.currentTimeMillis() + 20000;
        while (mEvents.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Removing the line leaves the next one ready for the next request's check.
        return mEvents.isEmpty() ? null : mEvents.remove(0);
    }

    private static String string(int id) {
        return VPApplication.getInstance().getString(id);
    }
}
