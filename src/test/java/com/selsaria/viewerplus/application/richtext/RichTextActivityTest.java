/*
 * Reads issue 1001 in the reader, moves to page 1 and opens rich text, then checks each feature of
 * that screen in turn. It checks the current article and the HTML file built for it, moving to the
 * next article with a slider miniature, and the text settings and the preferences they write. It
 * also checks the share intent with a FileProvider URI of a page raster, the note screen for the
 * article shown, and the page position handed back when the screen finishes.
 */
package com.selsaria.viewerplus.application.richtext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.NewsstandRun;
import com.selsaria.viewerplus.application.richtext.settings.RichTextSettingsPopup;
import com.selsaria.viewerplus.application.viewer.notes.NoteFlowActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.viewer.ReaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * An article of the sample issue opens as rich text from the reader; the slider moves between
 * articles, the text settings apply and are kept, share and note start their screens.
 */
@RunWith(RobolectricTestRunner.class)
public class RichTextActivityTest {

    @Test
    public void anArticleIsReadAsRichText() throws Exception {
        NewsstandRun run = new NewsstandRun();
        ReaderActivity reader = (ReaderActivity) run.readIssue(1001L);
        // gotoPage is followed by rest so the reader is on that page before rich text is asked
        // for; the next rest returns the rich text screen.
        reader.gotoPage(1);
        run.rest();
        reader.actionRichText(null);
        RichTextActivity richText = (RichTextActivity) run.rest();

        // the page's one article, filled into the template
        assertEquals(Long.valueOf(101), richText.richTextAdapter.getArticle(richText.pager.getCurrentItem()).getId());
        IFileManager files = VPApplication.getInstance().getFileManager();
        // Reads the article file written into the issue's articles directory. The (?s) flag lets
        // the dot match line breaks, so the fragments must appear in this order anywhere in the
        // file.
        String page = new String(Files.readAllBytes(new File(files.getIssueArticlesDir(1001L), "101.html").toPath()), "UTF-8");
        assertTrue(page.matches("(?s).*Autunno nelle Langhe.*Vigne, nebbie e borghi di pietra.*In ottobre le colline delle Langhe.*Anna Ferri.*OTTOBRE 2025.*"));

        // the slider's second miniature shows the issue's next article
        ViewGroup miniatures = (ViewGroup) ((ViewGroup) richText.findViewById(R.id.richtext_slider)).getChildAt(0);
        miniatures.getChildAt(1).performClick();
        // Idling applies the page change the click posts before the pager and the selected state
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, richText.pager.getCurrentItem());
        assertTrue(miniatures.getChildAt(1).isSelected());

        // text settings: serif, one size up, night; kept once the popup closes
        richText.actionTextOptions(null);
        PopupWindow popup = shadowOf(VPApplication.getInstance()).getLatestPopupWindow();
        // The three clicks are applied in order. The last URL the page's WebView loaded is the
        // script call made by the night-mode click.
        popup.getContentView().findViewById(R.id.text_option_font_serif).performClick();
        popup.getContentView().findViewById(R.id.richtext_font_size_increase).performClick();
        popup.getContentView().findViewById(R.id.text_option_night_mode).performClick();
        assertEquals("javascript:setFontAndBackgroundColor('#FFFFFF', '#000000')",
                shadowOf((WebView) richText.pager.getChildAt(0)).getLastLoadedUrl());
        popup.dismiss();
        SharedPreferences prefs = richText.getSharedPreferences(RichTextSettingsPopup.PREFS_RICHTEXT_OPTIONS, Context.MODE_PRIVATE);
        assertEquals("SERIF", prefs.getString("font_family", null));
        assertEquals("E", prefs.getString("font_size_level", null));
        assertTrue(prefs.getBoolean("night_mode", false));
        // A new popup reads the saved preferences, so it reports the serif family and the night
        // background.
        RichTextSettingsPopup again = new RichTextSettingsPopup(richText);
        assertEquals(RichTextSettingsPopup.FontFamily.SERIF, again.getFontFamily());
        assertEquals("#000000", again.getBackgroundColor());

        // share sends the first page of the article shown (page 4) with its title
        richText.actionShare(null);
        // getNextStartedActivity hands back the intent the share started and removes it, so the
        // later note check sees only the note screen's intent.
        Intent share = shadowOf(richText).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // as a content URI of the app's FileProvider, readable by the app that takes it
        assertEquals(FileProvider.getUriForFile(richText, "it.brirelor.viewerplus.zedit.fileprovider",
                files.getIssuePageRaster(1001L, "30", 4)), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The read-grant flag is tested with a bit mask because the intent can carry other flags.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("La zucca in tavola"));

        richText.actionNote(null);
        Intent note = shadowOf(richText).getNextStartedActivity();
        assertEquals(NoteFlowActivity.class.getName(), note.getComponent().getClassName());
        // 102 is the article shown after the slider move, not the one the screen opened on.
        assertEquals(102L, note.getLongExtra("article_id", -1));

        richText.finish();
        // finish sets the result that the reader receives, with the page position of the article
        // now shown.
        assertEquals(3, shadowOf(richText).getResultIntent().getIntExtra("pagePosition", -1));
    }
}
