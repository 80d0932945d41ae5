/*
 * Checks the article list and the rich text screen of issue 1001 after the file of one article has
 * been emptied.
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
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.files.IFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/** Rules: the article list of a page and the articles rich text leaves out. */
@RunWith(RobolectricTestRunner.class)
public class ReadArticleFlowActivityTest {

    /**
     * Articles without text are left out: the list opens the one chosen, and the page reported
     * back is the one of the article shown.
     */
    @Test
    public void emptyArticlesAreLeftOutAndTheListOpensTheChosenOne() throws Exception {
        NewsstandRun run = new NewsstandRun();
        run.readIssue(1001L);
        IFileManager files = VPApplication.getInstance().getFileManager();
        // Opening and closing a FileOutputStream truncates the file of article 101 to zero bytes,
        // so that article has no text.
        new FileOutputStream(files.getIssueArticleFile(1001L, 101L)).close();

        Intent list = new Intent(run.newsstand, ReadArticleFlowActivity.class);
        list.putExtra("issueId", 1001L);
        list.putExtra("articleIds", new long[]{101L, 102L});
        ReadArticleFlowActivity flow = Robolectric.buildActivity(ReadArticleFlowActivity.class, list).setup().get();
        ListView rows = (ListView) flow.findViewById(R.id.read_article_list);
        // The list still shows both articles; only the rich text leaves the empty one out.
        assertEquals(2, rows.getAdapter().getCount());
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        Intent open = shadowOf(flow).getNextStartedActivity();
        // -1 is the default, so a missing article id extra fails the assertion as well.
        assertEquals(102L, open.getLongExtra(RichTextActivity.EXTRA_ARTICLE_ID, -1));

        RichTextActivity richText = Robolectric.buildActivity(RichTextActivity.class, open).setup().get();
        // One page: article 101, being empty, is not among the pages.
        assertEquals(1, ((ViewPager) richText.findViewById(R.id.richtext_view_pager)).getAdapter().getCount());
        richText.finish();
        // finish() sets the result intent; with -1 as the default, the assertion also fails when
        // no pagePosition was put.
        assertEquals(3, shadowOf(richText).getResultIntent().getIntExtra("pagePosition", -1));
    }
}
