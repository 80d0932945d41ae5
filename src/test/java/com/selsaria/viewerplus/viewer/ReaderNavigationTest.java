/*
 * Robolectric tests that send the reader to a chosen page through the index, mosaic, slider and
 * search screens, and that open help. Each round trip follows the same steps: click a reader
 * button, build the screen from the intent the reader started, pause the reader, pick a page, wait
 * for the screen to finish, hand its result back to the reader and resume it. The test then polls
 * until the reader's left page has the expected position. Separate tests check how the index
 * selects its section row and that the index accepts a GotoPageReceiver broadcast only while
 * resumed.
 */
package com.selsaria.viewerplus.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.multi_index.VPIndexActivityNew;
import com.selsaria.viewerplus.application.viewer.help.HelpActivity;
import com.selsaria.viewerplus.application.viewer.mosaic.MosaicActivity;
import com.selsaria.viewerplus.core.data.receivers.GotoPageReceiver;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.ui.search.ReaderSearchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Index, mosaic, slider and search take the reader to the chosen page; help opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderNavigationTest {

    @After
    public void closeReaders() {
        SampleIssue.closeReaders();
    }

    /**
     * The null check covers a spread with no left page, where first is null.
     */
    private static void waitForPage(final ReaderActivity reader, final int position) throws Exception {
        SampleIssue.waitFor(() -> reader.mCurrentPages.first != null && reader.mCurrentPages.first.getPosition() == position);
    }

    /**
     * Starts the screen the reader opened, lets the action choose a page there and hands the
     * screen's result back to the reader.
     */
    private static <T extends Activity> T openFromReader(ActivityController<ReaderActivity> reader, int button,
                                                         Class<T> screen) {
        // Taking the next started intent removes it from the queue. The component check makes the
        // test fail early if the button opened a different screen.
        reader.get().findViewById(button).performClick();
        Intent intent = shadowOf(reader.get()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        reader.pause();
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void backToReader(ActivityController<ReaderActivity> reader, final Activity screen) throws Exception {
        SampleIssue.waitFor(() -> screen.isFinishing());
        // The screen's result code and intent are delivered to the reader, and only then is the
        // reader resumed, in the order a real return would follow.
        shadowOf(reader.get()).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        reader.resume();
    }

    private static void tap(View view, float x, float y) {
        // DOWN and UP share the down time and the point and are 50 ms apart, which forms a single
        // tap.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static boolean selected(RecyclerView sections, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // helper works only for rows in view.
        View row = sections.findViewHolderForAdapterPosition(position).itemView;
        return row.findViewById(R.id.view_section_selected).getVisibility() == View.VISIBLE;
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void indexSectionFollowsTheArticlesToARowAlreadyInView() throws Exception {
        SampleIssue.open(SampleIssue.download()).pause();
        // the index opened at the second section, "Cucina", selects its row
        Intent intent = new Intent().putExtra(VPIndexActivityNew.CURRENT_SECTION_ID, 12L);
        VPIndexActivityNew index = Robolectric.buildActivity(VPIndexActivityNew.class, intent).setup().get();
        RecyclerView sections = (RecyclerView) index.findViewById(R.id.sections_recyclerview);
        RecyclerView articles = (RecyclerView) index.findViewById(R.id.articles_recyclerview);
        SampleIssue.waitFor(() -> selected(sections, 1));

        // a drag on the articles, whose top one is in "Viaggi": its row, in view, is selected
        long t = SystemClock.uptimeMillis();
        // The drag goes downward from y 100 to y 300 in ten moves of 20 px each, and the UP comes
        // 220 ms after the DOWN.
        articles.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int i = 1; i <= 10; i++) {
            articles.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, 100 + i * 20, 0));
        }
        articles.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 100, 300, 0));
        // The test polls until one second of uptime has passed, so scrolling and selection can
        // settle before the rows are checked.
        final long end = SystemClock.uptimeMillis() + 1000;
        SampleIssue.waitFor(() -> SystemClock.uptimeMillis() > end);
        assertTrue(selected(sections, 0));
        assertFalse(selected(sections, 1));
    }

    @Test
    public void indexTakesAPageChoiceOnlyWhileResumed() throws Exception {
        SampleIssue.open(SampleIssue.download()).pause();
        ActivityController<VPIndexActivityNew> index = Robolectric.buildActivity(VPIndexActivityNew.class).setup();

        // paused, with another screen over it, the index lets a page choice go
        index.pause();
        GotoPageReceiver.sendBroadcast(index.get(), SampleIssue.appId(), SampleIssue.ISSUE_ID, 100104L, 4);
        // Idling the main looper delivers the broadcast before the assertion checks its effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(index.get().isFinishing());

        // resumed again, it returns the chosen page
        index.resume();
        GotoPageReceiver.sendBroadcast(index.get(), SampleIssue.appId(), SampleIssue.ISSUE_ID, 100104L, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(index.get().isFinishing());
        // The broadcast carried 4, and the returned pagePosition is expected to be 3.
        assertEquals(3, shadowOf(index.get()).getResultIntent().getIntExtra("pagePosition", -1));
    }

    @Test
    public void indexMosaicSliderAndSearchGoToTheChosenPage() throws Exception {
        ICatalogItem item = SampleIssue.download();
        ActivityController<ReaderActivity> controller = SampleIssue.open(item);
        ReaderActivity reader = controller.get();

        // index: the second article, "La zucca in tavola", starts on page 4
        VPIndexActivityNew index = openFromReader(controller, R.id.indexButton, VPIndexActivityNew.class);
        RecyclerView articles = (RecyclerView) index.findViewById(R.id.articles_recyclerview);
        // The second article row is tapped at its centre. The row's left and top are relative to
        // the articles list, which is the view receiving the events.
        View row = articles.findViewHolderForAdapterPosition(1).itemView;
        tap(articles, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
        backToReader(controller, index);
        waitForPage(reader, 4);

        // mosaic: the left page of the second cell is page 2
        MosaicActivity mosaic = openFromReader(controller, R.id.mosaicButton, MosaicActivity.class);
        GridView grid = (GridView) mosaic.findViewById(R.id.mosaic_grid);
        // Grid child 1 is the second cell, and its left page is page 2.
        grid.getChildAt(1).findViewById(R.id.mosaic_left_page).performClick();
        backToReader(controller, mosaic);
        waitForPage(reader, 2);

        // slider: the right page of the second slider item is page 3
        reader.findViewById(R.id.sliderButton).performClick();
        final ViewPager slides = (ViewPager) reader.findViewById(R.id.horizontal_slide_page);
        final View[] pair = new View[1];
        // The slider's children are scanned until one shows "3" as its right page number. The
        // one-element array carries that view out of the lambda, and if several match, the last
        // one is kept.
        SampleIssue.waitFor(() -> {
            for (int i = 0; i < slides.getChildCount(); i++) {
                TextView number = (TextView) slides.getChildAt(i).findViewById(R.id.mosaic_right_page_number);
                if ("3".equals(number.getText().toString())) {
                    pair[0] = slides.getChildAt(i);
                }
            }
            return pair[0] != null;
        });
        pair[0].findViewById(R.id.mosaic_right_page).performClick();
        waitForPage(reader, 3);

        // search: the term asked before, "zucca", finds page 4 first
        reader.findViewById(R.id.searchButton).performClick();
        // The search term is put on the intent before the search screen is built, and the reader
        // is paused as openFromReader does.
        Intent searchIntent = shadowOf(reader).getNextStartedActivity().putExtra("", "zucca");
        controller.pause();
        ReaderSearchActivity search = Robolectric.buildActivity(ReaderSearchActivity.class, searchIntent).setup().get();
        RecyclerView results = (RecyclerView) search.findViewById(R.id.recycler_view_search_result);
        // At least one result must exist, and the first one is expected to be page 4.
        assertTrue(results.getAdapter().getItemCount() > 0);
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        backToReader(controller, search);
        waitForPage(reader, 4);

        // help
        HelpActivity help = openFromReader(controller, R.id.helpButton, HelpActivity.class);
        // Help counts as opened when its text view is visible.
        assertEquals(View.VISIBLE, help.findViewById(R.id.help_text).getVisibility());
    }
}
