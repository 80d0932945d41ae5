/*
 * Writes an issue descriptor database and a terms database for issue 1 at the file manager's
 * paths, then fetches that issue through the application's IssueManager. The tests check the
 * pages, sections, articles, areas, extras and term search read from those databases, and saving,
 * updating and deleting highlights. setUp runs before each test, writing the databases and
 * fetching the issue again. Because the fetch answers through a listener, setUp polls until the
 * callback has stored the issue and then checks that it is the one the manager holds.
 */
package com.selsaria.viewerplus.core.data.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.issue.interfaces.IssueFetchCompleteListener;
import com.selsaria.viewerplus.core.data.sources.applicationutils.ApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.HighLightWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.HighlightType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlight;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.CatalogItemWrapper;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArea;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An issue fetched through the IssueManager reads its downloaded issue and terms
 * databases and keeps highlights in the application database (bookmarks, binders and notes:
 * ReaderToolsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class IssueTest {

    /**
     * Pages 101 to 103 sit at positions 1 to 3. Section 1 'Politics' holds article 201, which
     * spans pages 101 and 102. Section 2 'Sport' holds article 202 on page 103. Area 301 on page
     * 102 has a 'link' extra whose definition JSON contains a single item.
     */
    private static final String[] ISSUE_DB = {
            "CREATE TABLE page(id INTEGER, issue_id INTEGER, position INT, label TEXT, raster TEXT, width REAL, height REAL, preview TEXT)",
            "CREATE TABLE section(id INTEGER, name TEXT, position INT)",
            "CREATE TABLE article(id INTEGER, issue_id INTEGER, section_id INTEGER, title TEXT, teaser TEXT, author TEXT, summary TEXT, type TEXT)",
            "CREATE TABLE article_page(article_id INTEGER, page_id INTEGER)",
            "CREATE TABLE area(area_id INTEGER, page_id INTEGER, x REAL, y REAL, width REAL, height REAL, x_norm REAL, y_norm REAL, type TEXT)",
            "CREATE TABLE extra_content(area_id INTEGER, page_id INTEGER, title TEXT, type TEXT, caption TEXT, embedded TEXT, view_mode TEXT, definition TEXT)",
            "INSERT INTO page VALUES(101, 1, 1, 'Cover', 'true', 600, 800, 'false')",
            "INSERT INTO page VALUES(102, 1, 2, '2', 'true', 600, 800, 'false')",
            "INSERT INTO page VALUES(103, 1, 3, '3', 'true', 600, 800, 'false')",
            "INSERT INTO section VALUES(1, 'Politics', 1)",
            "INSERT INTO section VALUES(2, 'Sport', 2)",
            "INSERT INTO article VALUES(201, 1, 1, 'Rome', 'teaser', 'author', 'false', 'text')",
            "INSERT INTO article VALUES(202, 1, 2, 'Goal', 'teaser', 'author', 'false', 'text')",
            "INSERT INTO article_page VALUES(201, 101)",
            "INSERT INTO article_page VALUES(201, 102)",
            "INSERT INTO article_page VALUES(202, 103)",
            "INSERT INTO area VALUES(301, 102, 10, 10, 100, 50, 0.1, 0.1, 'extra')",
            "INSERT INTO extra_content VALUES(301, 102, 'Site', 'link', '', 'false', 'button', '{\"items\":[{\"id\":7,\"baseUri\":\"http://localhost:18080/\",\"caption\":\"Site\"}]}')",
    };

    /**
     * Term 1 'rome' appears on page 102 and in article 201. Term 2 'goal' has no page_term or
     * article_term row.
     */
    private static final String[] TERMS_DB = {
            "CREATE TABLE term(id INTEGER, name TEXT, type TEXT)",
            "CREATE TABLE page_term(page_id INTEGER, term_id INTEGER, x REAL, y REAL, width REAL, height REAL)",
            "CREATE TABLE article_term(article_id INTEGER, term_id INTEGER, score INT)",
            "INSERT INTO term VALUES(1, 'rome', 'word')",
            "INSERT INTO term VALUES(2, 'goal', 'word')",
            "INSERT INTO page_term VALUES(102, 1, 1, 1, 10, 10)",
            "INSERT INTO article_term VALUES(201, 1, 5)",
    };

    private VPApplication mApp;
    private String mAppId;
    /**
     * The issue fetched in setUp, used by every test.
     */
    private IIssue mIssue;

    @Before
    public void setUp() throws Exception {
        mApp = (VPApplication) RuntimeEnvironment.getApplication();
        mAppId = mApp.getVPConfiguration().getAppId();
        makeDatabase(mApp.getFileManager().getIssueDescriptorDatabase(1L), ISSUE_DB);
        makeDatabase(mApp.getFileManager().getIssueTermsDatabase(1L), TERMS_DB);

        // The catalog item is built from a map that holds only id 1, the issue whose databases
        // were just written.
        Map<String, Object> row = new HashMap<>();
        row.put("id", 1L);
        final IIssueManager manager = mApp.getIssueManager();
        // A one-element array lets the anonymous listener store its result, because a captured
        // local must be effectively final.
        final IIssue[] fetched = new IIssue[1];
        manager.fetchIssue(mAppId, new CatalogItemWrapper(row), new IssueFetchCompleteListener() {
            @Override
            public void onFetchComplete(IIssue issue) {
                fetched[0] = issue;
            }
        });
        // Polls up to 500 times, each time sleeping 10 ms and running pending main-looper tasks,
        // so setUp sleeps at most about 5 seconds. If the callback never arrives, fetched[0] stays
        // null and the assertion below fails unless getIssue is also null.
        for (int i = 0; i < 500 && fetched[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        mIssue = manager.getIssue();
        assertEquals(fetched[0], mIssue);
    }

    /**
     * Creates the missing parent directories, since openOrCreateDatabase does not, then runs each
     * statement in order and closes the file.
     */
    private static void makeDatabase(File file, String[] sql) {
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String s : sql) {
            db.execSQL(s);
        }
        db.close();
    }

    @Test
    public void contentIsReadFromTheIssueAndTermsDatabases() {
        List<IPage> pages = mIssue.getPages(1L);
        assertEquals(3, pages.size());
        assertEquals("Cover", pages.get(0).getLabel());
        assertEquals(3, pages.get(2).getPosition());

        List<ISection> sections = mIssue.getSections(1L);
        assertEquals(2, sections.size());
        assertEquals("Politics", sections.get(0).getTitle());
        // Section 1 spans positions 1 to 2 because its only article, 201, sits on pages 101 and
        // 102.
        assertEquals(1, sections.get(0).getFirstPage());
        assertEquals(2, sections.get(0).getLastPage());
        assertEquals("Sport", mIssue.getSectionsForId(2L).getTitle());

        List<IArticle> articles = mIssue.getArticles(1L);
        assertEquals("Rome", articles.get(0).getTitle());
        // Article 202's first page is position 3, which comes from page 103.
        assertEquals(3, articles.get(1).getFirstPage());
        // Articles are filtered by section, and section 2 holds only article 202.
        assertEquals(Long.valueOf(202), mIssue.getArticlesForSectionId(1L, 2L).get(0).getId());
        // Article 201 links to two pages through article_page.
        assertEquals(2, mIssue.getPagesForArticleId(1L, 201L).size());

        List<IArea> areas = mIssue.getAreasForPageId(1L, 102L);
        assertEquals(1, areas.size());
        // The extra type 'link' comes from the extra_content row for area 301 on page 102.
        assertEquals("link", areas.get(0).getExtraType());
        // parseExtra turns the stored definition JSON into items; the first item's baseUri is the
        // one written in that row.
        assertEquals("http://localhost:18080/", mApp.getIssueManager().parseExtra(
                mIssue.getExtraForPageIdAndAreaId(1L, 102L, 301L)).getFirstItem().getBaseUri());

        // The prefix 'rom' matches the term 'rome', whose page_term row points at page 102.
        assertEquals(Long.valueOf(102), mIssue.getPageTerms(1L, Arrays.asList("rom")).get(0).getPageId());
        assertEquals("rome", mIssue.getArticleTerms(1L, Arrays.asList("rom")).get(0).getName());
        // A word that matches no term gives an empty list rather than null.
        assertTrue(mIssue.getPageTerms(1L, Arrays.asList("milan")).isEmpty());

        // an issue whose descriptor is not downloaded reads as empty and gets no empty file
        assertTrue(mIssue.getPages(2L).isEmpty());
        assertFalse(mApp.getFileManager().getIssueDescriptorDatabase(2L).exists());
    }

    @Test
    public void aSearchRepeatingItsFirstWordAtTheEndStillFindsIt() {
        // "rom goal rom" as typed in the reader search, split on spaces
        List<String> terms = Arrays.asList("rom", "goal", "rom");
        // Neither the repeated 'rom' nor 'goal', a term with no page or article rows, may stop
        // page 102 and term 'rome' from being returned.
        assertEquals(Long.valueOf(102), mIssue.getPageTerms(1L, terms).get(0).getPageId());
        assertEquals("rome", mIssue.getArticleTerms(1L, terms).get(0).getName());
    }

    @Test
    public void aStoredHighlightIsUpdatedAndDeleted() {
        // Reading back through the data source singleton shows what was stored, not only what the
        // issue returns.
        ApplicationUtilsDataSource app = ApplicationUtilsDataSource.getInstance();
        // Adds a new ARTICLE highlight for article 201 in issue 1, with empty JSON data.
        assertTrue(mIssue.saveHighlight(new HighLightWrapper(HighlightType.ARTICLE, 201L, 1L, mAppId, "{}")));
        IHighlight stored = mIssue.getHighlightsForReferenceId(1L, 201L).get(0);
        stored.setData("{\"color\":\"yellow\"}");
        // Saving the highlight that was read back from storage changes its stored data, as the
        // read through the data source then shows.
        assertTrue(mIssue.saveHighlight(stored));
        assertEquals("{\"color\":\"yellow\"}", app.getHighlights(1L).get(0).getData());
        // After the delete, no highlights remain for issue 1.
        assertTrue(mIssue.deleteHighlight(stored));
        assertTrue(app.getHighlights(1L).isEmpty());
    }
}
