/*
 * Drives the newsstand's news screen against a local server. A feed with two items fills the
 * RecyclerView; tapping the first item opens a detail dialog, and that dialog's button starts
 * VPWebViewActivity with the item's link as its url extra. A missing feed must still end with the
 * progress bar gone. VPRssItemDetailsDialog.formatDate must honour an ISO offset and accept
 * fractional seconds.
 */
package com.selsaria.viewerplus.ui.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.NewsstandRun;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.stubs.server.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VPRssFragmentTest {

	@Test
	public void newsShowsFeedItemsAndItemOpensDetailAndWebPage() throws Exception {
		NewsstandRun run = new NewsstandRun();
		// the tray's news entry
		run.newsstand.actionNews("http://localhost:" + LocalServer.DEFAULT_PORT + "/rss/feed.xml", "", "News");
		run.rest();

		RecyclerView list = (RecyclerView) run.newsstand.findViewById(R.id.rss_recycler_view);
		assertEquals(2, list.getAdapter().getItemCount());
		// The list is measured and laid out by hand at 1080x1920 so that view holders exist before
		// position 0 is looked up.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
		assertEquals("In edicola il numero di novembre", ((TextView) first.itemView.findViewById(R.id.rss_item_title)).getText().toString());

		first.itemView.performClick();
		Dialog detail = ShadowDialog.getLatestDialog();
		assertTrue(detail.isShowing());
		assertEquals("In edicola il numero di novembre", ((TextView) detail.findViewById(R.id.rss_detail_item_link)).getText().toString());

		detail.findViewById(R.id.rss_detail_item_button).performClick();
		Intent web = shadowOf(run.newsstand).getNextStartedActivity();
		assertEquals(VPWebViewActivity.class.getName(), web.getComponent().getClassName());
		// The url comes from the feed item's link, not from the feed's own address.
		assertEquals("http://localhost:" + LocalServer.DEFAULT_PORT + "/web/zedmag.html", web.getStringExtra("url"));
	}

	@Test
	public void missingFeedStopsTheProgressBar() throws Exception {
		NewsstandRun run = new NewsstandRun();
		run.newsstand.actionNews("http://localhost:" + LocalServer.DEFAULT_PORT + "/rss/missing.xml", "", "News");
		run.rest();

		// GONE, not merely INVISIBLE, is expected after a failed fetch.
		assertEquals(View.GONE, run.newsstand.findViewById(R.id.rss_progress_bar).getVisibility());
	}

	@Test
	public void anIsoDateWithAnOffsetOrAFractionReadsTheRightInstant() {
		// 10:20:30 at +01:00 is 09:20:30 UTC
		assertEquals(1425460830000L, VPRssItemDetailsDialog.formatDate("2015-03-04T10:20:30+01:00").getTime());
		// The .250 fraction gives the same expected value, which has no milliseconds, so
		// formatDate drops the fraction rather than adding 250 ms.
		assertEquals(1425460830000L, VPRssItemDetailsDialog.formatDate("2015-03-04T10:20:30.250+01:00").getTime());
	}
}
