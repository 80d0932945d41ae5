/*
 * Starts the rich text screen directly, with only the issue id as extra. The reader has already
 * opened issue 1001, so the issue is downloaded and loaded. The note screen it starts must carry
 * the id of the adapter's first article.
 */
package com.selsaria.viewerplus.application.richtext;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.selsaria.viewerplus.application.newsstand.NewsstandRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rich text opened with the issue only (no article id): the first article is the current one. */
@RunWith(RobolectricTestRunner.class)
public class RichTextActivityWithoutArticleTest {

    @Test
    public void aNoteIsForTheFirstArticle() throws Exception {
        NewsstandRun run = new NewsstandRun();
        run.readIssue(1001L);
        Intent open = new Intent(run.newsstand, RichTextActivity.class);
        open.putExtra(RichTextActivity.EXTRA_ISSUE_ID, 1001L);
        // setup takes the activity through create, start and resume, so the adapter is filled
        // before actionNote is called.
        RichTextActivity richText = Robolectric.buildActivity(RichTextActivity.class, open).setup().get();

        richText.actionNote(null);
        Intent note = shadowOf(richText).getNextStartedActivity();
        assertEquals(richText.richTextAdapter.getArticle(0).getId().longValue(), note.getLongExtra("article_id", -1));
    }
}
