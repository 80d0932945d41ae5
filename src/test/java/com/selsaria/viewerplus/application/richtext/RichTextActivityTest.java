package com.selsaria.viewerplus.application.richtext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.NewsstandRun;
import com.selsaria.viewerplus.application.richtext.settings.RichTextSettingsPopup;
import com.selsaria.viewerplus.application.viewer.notes.NoteFlowActivity;
import com.selsaria.viewerplus.application.viewer.richtext.ReadArticleFlowActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.viewer.ReaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * J14: an article of the sample issue opens as rich text from the reader; the slider moves between
 * articles, the text settings apply and are kept, share and note start their screens.
 */
@RunWith(RobolectricTestRunner.class)
public class RichTextActivityTest {

    private NewsstandRun mRun;

    private ReaderActivity openIssue() throws Exception {
        mRun = new NewsstandRun();
        mRun.tap(mRun.showIssue(1001L), R.id.download_button);
        mRun.rest();
        mRun.tap(mRun.showIssue(1001L), R.id.read_button);
        return (ReaderActivity) mRun.rest();
    }

    @Test
    public void anArticleIsReadAsRichText() throws Exception {
        ReaderActivity reader = openIssue();
        reader.gotoPage(1);
        mRun.rest();
        reader.actionRichText(null);
        RichTextActivity richText = (RichTextActivity) mRun.rest();

        // the page's one article, filled into the template
        assertEquals(Long.valueOf(101), richText.richTextAdapter.getArticle(richText.pager.getCurrentItem()).getId());
        IFileManager files = VPApplication.getInstance().getFileManager();
        String page = new String(Files.readAllBytes(new File(files.getIssueArticlesDir(1001L), "101.html").toPath()), "UTF-8");
        assertTrue(page.matches("(?s).*Autunno nelle Langhe.*Vigne, nebbie e borghi di pietra.*Anna Ferri.*OTTOBRE 2025.*"));

        // the slider's second miniature shows the issue's next article
        ViewGroup miniatures = (ViewGroup) ((ViewGroup) richText.findViewById(R.id.richtext_slider)).getChildAt(0);
        miniatures.getChildAt(1).performClick();
        mRun.rest();
        assertEquals(1, richText.pager.getCurrentItem());
        assertTrue(miniatures.getChildAt(1).isSelected());

        // text settings: serif, one size up, night; kept once the popup closes
        richText.actionTextOptions(null);
        PopupWindow popup = shadowOf(VPApplication.getInstance()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.text_option_font_serif).performClick();
        popup.getContentView().findViewById(R.id.richtext_font_size_increase).performClick();
        popup.getContentView().findViewById(R.id.text_option_night_mode).performClick();
        popup.dismiss();
        SharedPreferences prefs = richText.getSharedPreferences(RichTextSettingsPopup.PREFS_RICHTEXT_OPTIONS, Context.MODE_PRIVATE);
        assertEquals("SERIF", prefs.getString("font_family", null));
        assertEquals("E", prefs.getString("font_size_level", null));
        assertTrue(prefs.getBoolean("night_mode", false));
        RichTextSettingsPopup again = new RichTextSettingsPopup(richText);
        assertEquals(RichTextSettingsPopup.FontFamily.SERIF, again.getFontFamily());
        assertEquals("#000000", again.getBackgroundColor());

        // share sends the first page of the article shown (page 4) with its title
        richText.actionShare(null);
        Intent share = shadowOf(richText).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(files.getIssuePageRaster(1001L, "30", 4)), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("La zucca in tavola"));

        richText.actionNote(null);
        Intent note = shadowOf(richText).getNextStartedActivity();
        assertEquals(NoteFlowActivity.class.getName(), note.getComponent().getClassName());
        assertEquals(102L, note.getLongExtra("article_id", -1));

        richText.finish();
        assertEquals(3, shadowOf(richText).getResultIntent().getIntExtra("pagePosition", -1));
    }

    /**
     * Articles without text are left out: the list opens the one chosen, and the page reported
     * back is the one of the article shown.
     */
    @Test
    public void emptyArticlesAreLeftOutAndTheListOpensTheChosenOne() throws Exception {
        openIssue();
        IFileManager files = VPApplication.getInstance().getFileManager();
        new FileOutputStream(files.getIssueArticleFile(1001L, 101L)).close();

        Intent list = new Intent(mRun.newsstand, ReadArticleFlowActivity.class);
        list.putExtra("issueId", 1001L);
        list.putExtra("articleIds", new long[]{101L, 102L});
        ReadArticleFlowActivity flow = Robolectric.buildActivity(ReadArticleFlowActivity.class, list).setup().get();
        ListView rows = (ListView) flow.findViewById(R.id.read_article_list);
        assertEquals(2, rows.getAdapter().getCount());
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        Intent open = shadowOf(flow).getNextStartedActivity();
        assertEquals(102L, open.getLongExtra(RichTextActivity.EXTRA_ARTICLE_ID, -1));

        RichTextActivity richText = Robolectric.buildActivity(RichTextActivity.class, open).setup().get();
        assertEquals(1, richText.pager.getAdapter().getCount());
        richText.finish();
        assertEquals(3, shadowOf(richText).getResultIntent().getIntExtra("pagePosition", -1));
    }
}
