/*
 * Writes a small catalog SQLite database at the path the file manager gives for the app's catalog
 * descriptor, then opens a CatalogNew over it and checks what it reads back. The first test covers
 * issue listing, lookup by id and the kiosk panels built from the category tree. The second test
 * looks up an issue that is absent from the cache while the default locale is Egyptian Arabic.
 * Both tests write the file before they construct CatalogNew.
 */
package com.selsaria.viewerplus.core.data.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanel;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The catalog read from the downloaded catalog database lists issues and the kiosk (issue states: CatalogNewIssueStateTest). */
@RunWith(RobolectricTestRunner.class)
public class CatalogNewTest {

    /**
     * writeCatalogDatabase runs these statements in order, tables first and then rows. Issues 1
     * and 2 have published 'true', with issue 1 free and issue 2 not; issue 3 has published
     * 'false'. Their release dates are January, February and March 2020. Category 10 is top level,
     * and its child row 11 points at magazine m1 and carries an English localization.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE publisher(id TEXT, name TEXT)",
            "CREATE TABLE magazine(id TEXT, publisher_id TEXT, name TEXT, release_period TEXT, sharing_url TEXT)",
            "CREATE TABLE issue(id INTEGER, issue_code TEXT, magazine_id TEXT, year INT, number TEXT, label TEXT, teaser TEXT, sku TEXT, language TEXT, published TEXT, test TEXT, free TEXT, release_date TEXT, release_id INT, release_rank INT, latest_export TEXT, summary TEXT, preview TEXT)",
            "CREATE TABLE category(id INTEGER, parent INTEGER, type TEXT, item TEXT, position INT)",
            "CREATE TABLE category_localization(category_id INTEGER, language TEXT, item TEXT)",
            "CREATE TABLE issue_properties(issue_id INTEGER, name TEXT, value TEXT)",
            "CREATE TABLE issue_reader_properties(issue_id INTEGER, h_direction INT, v_direction INT, landscape_pages INT, portrait_pages INT)",
            "CREATE TABLE magazine_edition(id TEXT, magazine_id TEXT, name TEXT, position INT, default_language TEXT)",
            "CREATE TABLE magazine_supplement(parent_magazine_id TEXT, supplement_magazine_id TEXT, application_name TEXT)",
            "CREATE TABLE purchaseable_product(content_sku TEXT, product_sku TEXT, type TEXT, store TEXT)",
            "CREATE TABLE purchaseable_product_release(purchaseable_product_sku TEXT, content_sku TEXT, purchase TEXT, type TEXT, store TEXT)",
            "CREATE TABLE subscription(sku TEXT, app_name TEXT, magazine TEXT, name TEXT, duration INT, duration_unit TEXT, active TEXT, store TEXT)",
            "INSERT INTO publisher VALUES('p1', 'Publisher')",
            "INSERT INTO magazine VALUES('m1', 'p1', 'Magazine', 'monthly', NULL)",
            "INSERT INTO issue VALUES(1, 'M1-1', 'm1', 2020, '1', 'January', '', 'sku.m1.1', 'en', 'true', 'false', 'true', '2020-01-01 00:00:00.0', 0, 0, '2020-01-01 00:00:00.0', 'false', 'false')",
            "INSERT INTO issue VALUES(2, 'M1-2', 'm1', 2020, '2', 'February', '', 'sku.m1.2', 'en', 'true', 'false', 'false', '2020-02-01 00:00:00.0', 0, 0, '2020-02-01 00:00:00.0', 'false', 'false')",
            "INSERT INTO issue VALUES(3, 'M1-3', 'm1', 2020, '3', 'Draft', '', 'sku.m1.3', 'en', 'false', 'false', 'false', '2020-03-01 00:00:00.0', 0, 0, '2020-03-01 00:00:00.0', 'false', 'false')",
            "INSERT INTO category VALUES(10, NULL, 'category', 'News', 1)",
            "INSERT INTO category VALUES(11, 10, 'magazine', 'm1', 1)",
            "INSERT INTO category_localization VALUES(11, 'en', 'The magazine')",
    };

    @Test
    public void catalogListsPublishedIssuesAndTheKiosk() {
        VPApplication app = (VPApplication) RuntimeEnvironment.getApplication();
        String appId = app.getVPConfiguration().getAppId();
        writeCatalogDatabase(app, appId);

        // built as CatalogManager builds it after the download
        CatalogNew catalog = new CatalogNew(app, appId);

        // the unpublished issue is left out, the newest comes first
        List<Long> ids = new ArrayList<>();
        for (ICatalogItem item : catalog.getAllIssues(appId)) {
            ids.add(item.getId());
        }
        // Issue 3 is dropped because its published column is 'false', which leaves issues 1 and 2.
        assertEquals(2, ids.size());
        // Issue 2, released in February, sorts ahead of issue 1, released in January.
        assertEquals(Long.valueOf(2), ids.get(0));
        // 'Magazine' is the name of row m1, the magazine that issue 1's magazine_id points to.
        assertEquals("Magazine", catalog.getIssueForId(appId, 1L).getMagazineName());
        // An id with no issue row gives null.
        assertNull(catalog.getIssueForId(appId, 99L));

        // the kiosk panel of the category shows the magazine's latest issue, also when the
        // magazine row of the category has a localized name
        VPPanel news = null;
        // The panel is found by comparing its id with the text "10". If no panel matches, news
        // stays null and the next assertion throws a NullPointerException.
        for (VPPanel panel : catalog.getKioskPanels()) {
            if ("10".equals(panel.getId())) {
                news = panel;
            }
        }
        // The first categorized item of panel 10 is issue 2, the newest published issue of m1, the
        // magazine that child category row 11 references.
        assertEquals(Long.valueOf(2), catalog.getKioskCategorizedItems().get(news.getId()).get(0).getId());
    }

    @Test
    public void anIssueOutsideTheCacheIsReadOnADeviceWithArabicDigits() {
        VPApplication app = (VPApplication) RuntimeEnvironment.getApplication();
        String appId = app.getVPConfiguration().getAppId();
        writeCatalogDatabase(app, appId);
        CatalogNew catalog = new CatalogNew(app, appId);

        // The previous default is kept so the finally block can restore it; otherwise the Arabic
        // locale would carry over into later tests in the same JVM.
        Locale locale = Locale.getDefault();
        // Under ar-EG, locale-sensitive number formatting can produce non-ASCII digits, and the
        // lookup of issue 3 must still match its integer id.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            // the unpublished issue is not cached, so it is read from the catalog database by id
            assertEquals("M1-3", catalog.getIssueForId(appId, 3L).getIssueCode());
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** Writes the catalog database where the app reads the downloaded one. */
    private static void writeCatalogDatabase(VPApplication app, String appId) {
        // The parent directories are created first because openOrCreateDatabase does not create
        // missing directories.
        File file = app.getFileManager().getCatalogDescriptorDatabase(appId);
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // execSQL runs a single statement, so each entry is executed separately and in array
        // order.
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
        // The database is closed before the test builds CatalogNew over the same file.
        db.close();
    }
}
