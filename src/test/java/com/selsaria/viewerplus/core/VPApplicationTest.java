/*
 * Drives two plain activities through their lifecycle in the order of a screen switch: first
 * paused, second started and resumed, then first stopped. VPApplication.isApplicationInForeground
 * is read between steps: it must be true while the second is resumed and false once it is stopped
 * too.
 */
package com.selsaria.viewerplus.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selsaria.viewerplus.host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VPApplicationTest {

    /** A screen that opens another of its class and is then stopped leaves the app in foreground. */
    @Test
    public void activityStartedFromOneOfItsClassKeepsAppInForeground() {
        new PhoneHost(); // the phone, on Wi-Fi
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start().resume();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create();
        first.pause();
        // The second starts before the first stops, so the two are never both stopped until the
        // end.
        second.start().resume();
        first.stop();
        assertTrue(VPApplication.isApplicationInForeground());

        second.pause().stop();
        assertFalse(VPApplication.isApplicationInForeground());
    }
}
