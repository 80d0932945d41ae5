package com.selsaria.viewerplus.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.NewsstandRun;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.ui.extras.gallery.VPPhotoGalleryActivity;
import com.selsaria.viewerplus.ui.extras.link.VPExtraLinkActivity;
import com.selsaria.viewerplus.ui.extras.video.VPVideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** J13: the extras of the sample issue's pages, tapped in the reader, open what they should. */
@RunWith(RobolectricTestRunner.class)
public class ExtraActionControllerTest {

    private NewsstandRun mRun;
    private ReaderActivity mReader;

    @Test
    public void theSampleIssueExtrasOpenTheirScreens() throws Exception {
        // the phone decodes the audio extras (Robolectric's player knows no media by itself)
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(5000, 0);
            }
        });
        mRun = new NewsstandRun();
        mRun.tap(mRun.showIssue(1001L), R.id.download_button);
        mRun.rest();
        mRun.tap(mRun.showIssue(1001L), R.id.read_button);
        mReader = (ReaderActivity) mRun.rest();

        mReader.gotoPage(1);
        assertOpens(VPPhotoGalleryActivity.class, tap(1));
        assertOpens(VPExtraLinkActivity.class, tap(2));
        mReader.gotoPage(2);
        assertOpens(VPWebViewActivity.class, tap(3));
        assertOpens(VPVideoPlayerActivity.class, tap(4));

        // page 4: the audio plays in the reader, the page link goes back to page 2
        mReader.gotoPage(3);
        assertEquals(mReader, tap(5));
        assertEquals(View.VISIBLE, mReader.findViewById(R.id.audio_player_view).getVisibility());
        tap(6);
        assertEquals(Long.valueOf(100102L), mReader.mCurrentPages.first.getId());
    }

    private void assertOpens(Class<? extends Activity> screen, Activity top) {
        assertEquals(screen, top.getClass());
        top.finish();
        assertEquals(mReader, mRun.rest());
    }

    /** Taps the button of the extra with the given area id on the page shown. */
    private Activity tap(long areaId) {
        mRun.rest();
        List<ExtraButton> buttons = new ArrayList<>();
        find(mReader.getWindow().getDecorView(), buttons);
        for (ExtraButton button : buttons) {
            if (button.mArea.getAreaId() == areaId && button.isShown()) {
                long now = android.os.SystemClock.uptimeMillis();
                button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
                button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
                return mRun.rest();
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
