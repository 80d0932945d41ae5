package com.selsaria.viewerplus.viewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.ui.extras.gallery.VPPhotoGalleryActivity;
import com.selsaria.viewerplus.ui.extras.link.VPExtraLinkActivity;
import com.selsaria.viewerplus.ui.extras.video.VPVideoPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The extras of the sample issue's pages, tapped in the reader, open what they should. */
@RunWith(RobolectricTestRunner.class)
public class ExtraActionControllerTest {

    private ReaderActivity mReader;

    @After
    public void tearDown() {
        SampleIssue.closeReaders();
    }

    @Test
    public void theSampleIssueExtrasOpenTheirScreens() throws Exception {
        mReader = SampleIssue.open(SampleIssue.download()).get();

        // page 2: the gallery and the magazine's site
        mReader.gotoPage(1);
        SampleIssue.waitForPage(mReader, 2);
        assertOpens(VPPhotoGalleryActivity.class, tap(1));
        assertOpens(VPExtraLinkActivity.class, tap(2));
        // page 3: the map (an html extra of the issue) and the remote video
        mReader.gotoPage(2);
        SampleIssue.waitForPage(mReader, 3);
        assertOpens(VPWebViewActivity.class, tap(3));
        assertOpens(VPVideoPlayerActivity.class, tap(4));

        // page 4: the audio plays in the reader, the attachment goes to a viewer, the page link
        // goes back to page 2
        mReader.gotoPage(3);
        SampleIssue.waitForPage(mReader, 4);
        assertEquals(null, tap(5));
        assertEquals(View.VISIBLE, mReader.findViewById(R.id.audio_player_view).getVisibility());
        Intent attachment = tap(7);
        assertEquals(Intent.ACTION_VIEW, attachment.getAction());
        assertEquals("application/pdf", attachment.getType());
        tap(6);
        SampleIssue.waitForPage(mReader, 2);
    }

    private void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(screen.asSubclass(android.app.Activity.class), intent).setup().pause().stop().destroy();
    }

    /** Taps the button of the extra with the given area id on the page shown; returns the screen it starts. */
    private Intent tap(long areaId) {
        List<ExtraButton> buttons = new ArrayList<>();
        find(mReader.getReader().getCurrentReaderView(), buttons);
        for (ExtraButton button : buttons) {
            if (button.mArea.getAreaId() == areaId) {
                long now = SystemClock.uptimeMillis();
                button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
                button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
                shadowOf(Looper.getMainLooper()).idle();
                return shadowOf(mReader).getNextStartedActivity();
            }
        }
        throw new AssertionError("no button for area " + areaId + " among " + buttons.size());
    }

    private static void find(View view, List<ExtraButton> buttons) {
        if (view instanceof ExtraButton) {
            buttons.add((ExtraButton) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), buttons);
            }
        }
    }
}
