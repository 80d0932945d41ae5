/*
 * Exercises VPHeaderAbsView wrapped around a two-column GridView with one 50px header view, in a
 * plain activity. The constructor wires the grid, the header view and the header before each test.
 * show() makes the header view the activity's content and drains the main looper so layout and
 * adapter population run. tap() sends a down/up pair to the grid and then advances the looper by a
 * second so click work posted after the release can run. The tests cover a listener set before
 * layout, the confirm key on the header row, taps once the header is removed, adapter tracking
 * after the view is detached and reattached or the adapter is set twice, and recycling with two
 * view types.
 */
package com.selsaria.viewerplus.graphic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.selsaria.viewerplus.host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The kiosk's header grid, driven directly: two columns under a 50px header. */
@RunWith(RobolectricTestRunner.class)
public class VPHeaderAbsViewTest {

    /**
     * Built only for its setup of the host environment; no test reads this field.
     */
    private final PhoneHost phone = new PhoneHost(); // on Wi-Fi
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final GridView grid = new GridView(activity);
    private final VPHeaderAbsView header = new VPHeaderAbsView(activity);
    private final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
            android.R.layout.simple_list_item_1, new ArrayList<>(Arrays.asList("a", "b", "c", "d")));

    /**
     * Every test starts from this wiring: the grid is the header view's adapter view, and a view
     * with a 50px minimum height is its only header.
     */
    public VPHeaderAbsViewTest() {
        grid.setNumColumns(2);
        header.setAdapterView(grid);
        View top = new View(activity);
        top.setMinimumHeight(50);
        header.addHeaderView(top);
    }

    private void show() {
        activity.setContentView(header);
        // Draining the looper lets the posted layout pass fill the grid before any assertion reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(float x, float y) {
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the clock by a second lets delayed callbacks run before the caller checks the
        // clicks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aScrollListenerSetBeforeTheFirstLayoutIsTakenQuietly() {
        header.setAdapter(adapter);
        header.setOnScrollListener(null);
    }

    @Test
    public void theConfirmKeyOnAPlaceholderCellClicksNoItem() {
        List<Integer> clicked = new ArrayList<>();
        header.setAdapter(adapter);
        header.setOnItemClickListener((parent, view, position, id) -> clicked.add(position));
        show();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false); // the keys select the first cell
        grid.requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        // With the first cell selected, DPAD_CENTER down and up confirms a placeholder cell of the
        // header row, so no item position may be reported and the list must stay empty.
        grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(new ArrayList<Integer>(), clicked);
    }

    @Test
    public void withoutTheHeaderATapReportsTheItemTapped() {
        List<Integer> clicked = new ArrayList<>();
        header.setAdapter(adapter);
        header.setOnItemClickListener((parent, view, position, id) -> clicked.add(position));
        show();
        // Once the header view is removed, the grid's first cell is item "a". A tap at (10,10)
        // must report position 0, not a position shifted by the header row.
        header.removeHeaderView();
        shadowOf(Looper.getMainLooper()).idle();
        tap(10, 10); // "a", now the first cell
        assertEquals(Arrays.asList(0), clicked);
    }

    @Test
    public void theGridFollowsTheAdapterAfterItIsShownAgain() {
        header.setAdapter(adapter);
        show();
        activity.setContentView(new FrameLayout(activity)); // off the window and back
        show();
        adapter.add("e");
        // Four items plus "e" make 5, plus the 2 placeholder cells of the header row in a
        // two-column grid. The count reaches 7 only if the grid still observes the adapter after
        // being reattached.
        assertEquals(5 + 2, grid.getCount());
    }

    @Test
    public void theSameAdapterCanBeSetAgain() {
        header.setAdapter(adapter);
        // Setting the same adapter twice must still leave the grid observing it, so that the later
        // add shows up in the count.
        header.setAdapter(adapter);
        show();
        adapter.add("e");
        assertEquals(5 + 2, grid.getCount());
    }

    @Test
    public void rowsOfTwoLayoutsKeepTheirOwnRecycledViews() {
        // 40 rows alternating between two view types: even positions are TextViews and odd ones
        // ImageViews. Each branch casts its convert view, so a view recycled into the wrong type
        // would throw ClassCastException.
        header.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return 40; }
            @Override public Object getItem(int position) { return position; }
            @Override public long getItemId(int position) { return position; }
            @Override public int getViewTypeCount() { return 2; }
            @Override public int getItemViewType(int position) { return position % 2; }

            @Override
            public View getView(int position, View convert, ViewGroup parent) {
                View row = position % 2 == 0
                        ? (convert != null ? (TextView) convert : new TextView(activity))
                        : (convert != null ? (ImageView) convert : new ImageView(activity));
                // Every row is 100px tall; with two columns, each 100px of scrolling passes two
                // positions.
                row.setLayoutParams(new AbsListView.LayoutParams(-1, 100));
                return row;
            }
        });
        show();
        for (int i = 0; i < 5; i++) {
            grid.scrollListBy(150);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Five scrolls of 150px move 750px, about seven rows of two cells, so the first visible
        // position must have moved past 4.
        assertTrue(grid.getFirstVisiblePosition() > 4);
    }
}
