package com.selsaria.viewerplus.viewer.marker;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.selsaria.viewerplus.host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VPMarkerToolbarTest {

    /** With no saved pen colour the pen starts on the first colour of the pen menu. */
    @Test
    public void aNewPenStartsWithTheFirstPenColour() {
        new PhoneHost(); // on Wi-Fi
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VPMarkerToolbar toolbar = new VPMarkerToolbar(activity);
        toolbar.setMode(VPMarkerToolbar.MarkerMode.PEN);
        assertEquals(VPMarkerToolbar.MarkerColor.DARK_BLUE, toolbar.getSelectedColor());
    }
}
