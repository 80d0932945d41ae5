/*
 * Builds ReadArticleFlowActivity directly from an intent carrying an issue, a page and two article
 * ids, after run.readIssue has prepared issue 1001. Clicking the second row records a started
 * intent, which is then used to build the RichTextActivity; its pager must hold a single article.
 */
package com.selsaria.viewerplus.application.viewer.richtext;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.NewsstandRun;
import com.selsaria.viewerplus.application.richtext.RichTextActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadArticleFlowActivityPageTest {

    /** Opened for a page, the article chosen opens among the articles of that page only. */
    @Test
    public void theChosenArticleOpensWithThePageArticles() throws Exception {
        NewsstandRun run = new NewsstandRun();
        run.readIssue(1001L);

        Intent list = new Intent(run.newsstand, ReadArticleFlowActivity.class);
        list.putExtra("issueId", 1001L);
        list.putExtra("pageId", 100104L);
        list.putExtra("articleIds", new long[]{101L, 102L});
        ReadArticleFlowActivity flow = Robolectric.buildActivity(ReadArticleFlowActivity.class, list).setup().get();
        ListView rows = (ListView) flow.findViewById(R.id.read_article_list);
        // The row view is made fresh from the adapter, and position 1 with id 1 is passed, as a
        // real tap on the second row would.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        // Robolectric does not start the activity itself, so the intent is read back here and the
        // next activity is built from it by hand.
        Intent open = shadowOf(flow).getNextStartedActivity();

        RichTextActivity richText = Robolectric.buildActivity(RichTextActivity.class, open).setup().get();
        assertEquals(1, ((ViewPager) richText.findViewById(R.id.richtext_view_pager)).getAdapter().getCount());
    }
}
