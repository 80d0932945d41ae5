/*
 * Reads the app's catalog from a per-app SQLite database and turns its rows into wrapper objects:
 * issues, magazines, subscriptions, purchasable products, issue properties, category trees,
 * magazine editions and supplements. Most public methods follow one sequence: get the
 * CatalogDBHelper for the app id, open a database, run one raw query with bound arguments, copy
 * each cursor row into a String-to-Object map, wrap the map, close the cursor and then the
 * database, and log the elapsed time. Issue queries bind a cutoff time as text so only issues
 * released before it come back. The only state the class keeps is the lazily created shared
 * instance.
 */
package com.selsaria.viewerplus.core.data.sources.catalog;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.helper.CatalogDBHelper;
import com.selsaria.viewerplus.core.data.sources.catalog.interfaces.ICatalogDataSource;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.CatalogItemWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.CategoryWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.CategoryWrapperExtended;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.IssueReaderPropertiesWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.MagazineEditionWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.MagazineSupplementWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.MagazineWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.PurchasableProductReleaseWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.PurchasableProductWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.SubscriptionWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICategoryItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICategoryItemExtended;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IIssueReaderProperties;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazine;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazineEdition;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazineSupplement;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IPurchaseableProduct;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IPurchaseableProductRelease;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This is the catalog data source class. It performs the
 * SQLite statements that represent a catalog with the app content.
 */
public class CatalogDataSource implements ICatalogDataSource {

    /* Debug options */
    private static final boolean DEBUG = true;

    /* Singleton instance */
    protected static CatalogDataSource mInstance;

    /**
     * Column aliases that the SQL strings below produce and that the cursor lookups read back
     * through these constants. The issue queries alias magazine_name and publisher_name, and
     * GET_CATEGORY_TREE_SQL aliases magazine_id, category_name, category_position and
     * magazine_position. Renaming an alias inside a query string needs the matching constant
     * changed too, or getColumnIndex returns -1 for it.
     */
    public static final String AS_MAGAZINE_ID = "magazine_id";
    public static final String AS_MAGAZINE_NAME = "magazine_name";
    public static final String AS_PUBLISHER_NAME = "publisher_name";
    public static final String AS_CATEGORY_NAME = "category_name";
    public static final String AS_CATEGORY_POSITION = "category_position";
    public static final String AS_MAGAZINE_POSITION = "magazine_position";

    /**
     * Suffix that getIssues(appId, magazineIds) appends after its IN list. Its single placeholder
     * takes the cutoff date, so that date must be bound after all the magazine ids to line up with
     * the placeholders in order.
     */
    private static final String AND_RELEASE_DATE_ORDER_BY = " AND release_date<? ORDER BY release_date DESC, release_rank;";
    private static final String GET_ALL_CATEGORIES_SQL = "SELECT * from category;";
    private static final String GET_ALL_ISSUE_PROPERTIES_SQL = "SELECT * FROM issue_properties ORDER BY issue_id;";
    /**
     * Like GET_ISSUES_SQL but without the published='true' condition, so unpublished issues
     * released before the cutoff are returned too. The only bound argument is the cutoff
     * timestamp.
     */
    public static final String GET_ARCHIVE_ISSUES_SQL = "SELECT i.*, m.name as magazine_name, p.name as publisher_name FROM issue i,magazine m,publisher p ON i.magazine_id=m.id AND m.publisher_id=p.id WHERE release_date<? ORDER BY release_date DESC, release_rank;";
    private static final String GET_CATEGORY_LOCALIZATION_WHERE_ID_SQL = "SELECT * from category_localization WHERE category_id=?;";
    /**
     * Yields one row per category row. For a row with no parent, category_name and
     * category_position are its own item and position, while magazine_id and magazine_position are
     * NULL. For a child row they come from the parent, and its own item and position become
     * magazine_id and magazine_position. localizedName is the row's translation for the bound
     * language when any translation exists, else NULL. Sorting by category_position then
     * magazine_position puts a parent ahead of children sharing its position, because SQLite sorts
     * NULL first in ascending order.
     */
    private static final String GET_CATEGORY_TREE_SQL = "SELECT c.id,c.parent,c.type,(SELECT \tCASE WHEN (SELECT COUNT(*) FROM category_localization WHERE category_id=c.id )>0 \t\tTHEN (SELECT item as localizedName FROM category_localization WHERE category_id=c.id AND language=? ) \t\tELSE NULL END as localizedName) as localizedName,CASE WHEN (c.parent IS NULL) THEN c.item ELSE (SELECT ccc.item FROM category ccc WHERE ccc.id=c.parent) END as category_name,CASE WHEN (c.parent IS NULL) THEN null ELSE  c.item END as magazine_id,CASE WHEN (c.parent IS NULL) THEN c.position ELSE (SELECT ccc.position FROM category ccc WHERE ccc.id=c.parent) END as category_position,CASE WHEN (c.parent IS NULL) THEN null ELSE c.position END as magazine_position FROM category AS c ORDER BY category_position, magazine_position;";
    /**
     * Orders by magazine_id before release date, so all issues of one magazine come out as one
     * consecutive run. getMagazineMappedIssues relies on this to split the list into per-magazine
     * groups in a single pass.
     */
    public static final String GET_ISSUES_ORDERED_BY_MAGAZINE_SQL = "SELECT i.*, m.name as magazine_name, p.name as publisher_name FROM issue i,magazine m,publisher p ON i.magazine_id=m.id AND m.publisher_id=p.id WHERE i.published='true' AND release_date<? ORDER BY magazine_id , release_date DESC, release_rank;";
    public static final String GET_ISSUES_SQL = "SELECT i.*, m.name as magazine_name, p.name as publisher_name FROM issue i,magazine m,publisher p ON i.magazine_id=m.id AND m.publisher_id=p.id WHERE i.published='true' AND release_date<? ORDER BY release_date DESC, release_rank;";
    /**
     * Base for the magazine filter. It stops right after the published condition so that
     * getIssues(appId, magazineIds) can append MAGAZINE_ID_IN, a placeholder list and
     * AND_RELEASE_DATE_ORDER_BY.
     */
    private static final String GET_ISSUES_WHERE_MAGAZINE_IDS_SQL = "SELECT i.*, m.name as magazine_name, p.name as publisher_name FROM issue i,magazine m,publisher p ON i.magazine_id=m.id AND m.publisher_id=p.id WHERE i.published='true'";
    /**
     * The inner join with issue_properties returns an issue once for each of its property rows
     * matching both name and value. Arguments bind in this order: cutoff date, property name,
     * property value.
     */
    public static final String GET_ISSUES_WHERE_PROPERTY_SQL = "SELECT i.*, m.name as magazine_name, p.name as publisher_name FROM issue i,magazine m,publisher p, issue_properties ip ON i.magazine_id=m.id AND m.publisher_id=p.id AND ip.issue_id=i.id WHERE i.published='true' AND release_date<? AND ip.name=? AND ip.value=? ORDER BY release_date DESC, release_rank;";
    /**
     * Arguments bind in order: the cutoff date first, then the release id as a decimal string.
     */
    public static final String GET_ISSUES_WHERE_RELEASE_ID_SQL = "SELECT i.*, m.name as magazine_name, p.name as publisher_name FROM issue i,magazine m,publisher p ON i.magazine_id=m.id AND m.publisher_id=p.id WHERE i.published='true' AND release_date<? AND release_id =?  ORDER BY release_date DESC, release_rank;";
    private static final String GET_ISSUE_LANGUAGES_SQL = "SELECT DISTINCT language FROM issue";
    private static final String GET_ISSUE_PROPERTIES_SQL = "SELECT * FROM issue_properties WHERE issue_id=?;";
    private static final String GET_ISSUE_READER_PROPERTIES_SQL = "SELECT * FROM issue_reader_properties WHERE issue_id=?;";
    /**
     * Not a bound-parameter query. %1$d is filled by String.format in getIssue with the id as a
     * long, so only the digits of a number, and a possible minus sign, enter the SQL text.
     */
    private static final String GET_ISSUE_SQL = "SELECT i.*, m.name as magazine_name, p.name as publisher_name FROM issue i,magazine m,publisher p ON i.magazine_id=m.id AND m.publisher_id=p.id WHERE i.id=%1$d;";
    /**
     * Matches with LIKE, so the bound sku is used as a pattern: % and _ act as wildcards, and
     * SQLite's LIKE ignores ASCII letter case by default.
     */
    private static final String GET_ISSUE_WHERE_SKU_SQL = "SELECT i.*, m.name as magazine_name, p.name as publisher_name FROM issue i,magazine m,publisher p  ON i.magazine_id=m.id AND m.publisher_id=p.id WHERE i.sku LIKE ?;";
    private static final String GET_ISSUE_WITH_ISSUE_CODE_SQL = "SELECT i.*, m.name as magazine_name, p.name as publisher_name FROM issue i,magazine m,publisher p ON i.magazine_id=m.id AND m.publisher_id=p.id WHERE i.issue_code=?;";
    /**
     * Groups by magazine with a single MAX(release_date) aggregate. SQLite then takes the other
     * selected columns from the row holding that maximum, so each magazine yields its latest issue
     * released before the cutoff. The extra MAX column is selected but never read.
     */
    public static final String GET_LAST_ISSUE_FOR_EACH_MAGAZINE_SQL = "SELECT i.*, m.name as magazine_name, p.name as publisher_name, MAX(release_date) FROM issue i,magazine m,publisher p ON i.magazine_id=m.id AND m.publisher_id=p.id WHERE i.published='true' AND release_date<? GROUP BY i.magazine_id ORDER BY release_date DESC, release_rank;";
    private static final String GET_MAGAZINES_SQL = "SELECT * FROM magazine;";
    /**
     * Ordered by magazine, then by position within it. getMagazineEditions keeps this order by
     * collecting into a LinkedHashMap.
     */
    private static final String GET_MAGAZINE_EDITIONS_SQL = "SELECT * FROM magazine_edition ORDER BY magazine_id,position";
    /**
     * Ordered by parent magazine, so getMagazineSupplements fills its LinkedHashMap with parents
     * in that order.
     */
    private static final String GET_MAGAZINE_SUPPLEMENTS_SQL = "SELECT * FROM magazine_supplement ORDER BY parent_magazine_id";
    /**
     * Rows come sorted by content_sku. getSkuAliases groups them through a map lookup, so the
     * grouping does not depend on this order.
     */
    private static final String GET_PURCHASABLE_PRODUCT_SQL = "SELECT * FROM purchaseable_product ORDER BY content_sku;";
    /**
     * Release pr1 is joined with every release pr2 of the same purchaseable_product_sku, and the
     * store filter is applied to pr2. A release is therefore returned once per same-product
     * release in a listed store, tagged with that release's content_sku as group_sku. The issue
     * and magazine LEFT JOINs keep releases whose content_sku matches no issue, with NULL
     * magazine_id and issue_id. The string ends with IN so the caller can append a placeholder
     * list.
     */
    private static final String GET_PURCHASEABLE_PRODUCTS_RELEASE = " SELECT  pr2.content_sku as group_sku, pr1.*, m.id as magazine_id, i.id as issue_id FROM purchaseable_product_release pr1 LEFT JOIN purchaseable_product_release pr2 ON pr1.purchaseable_product_sku=pr2.purchaseable_product_sku LEFT JOIN issue i ON (pr1.content_sku = i.sku) LEFT JOIN magazine m ON (i.magazine_id = m.id) WHERE pr2.store IN ";
    private static final String GET_PURCHASEABLE_PRODUCTS_RELEASE_ORDER_BY = "ORDER BY group_sku;";
    /**
     * Keeps subscriptions for the bound store plus those marked 'all'. The CASE maps the duration
     * units to 100 for day, 200 for week, 300 for month and 400 for year, so ascending order lists
     * days, then weeks, months and years, and duration orders within a unit. For example, 1 month
     * (300, 1) comes before 3 months (300, 3), which comes before 1 year (400, 1). Any other unit
     * maps to NULL and sorts first.
     */
    private static final String GET_SUBSCRIPTIONS_SQL = "SELECT * FROM subscription WHERE store='all' OR store=? ORDER BY (case duration_unit when 'year' then 400 when 'month' then 300 when 'week' then 200 when 'day' then 100 end), duration;";
    /**
     * Prefix for the magazine id IN list. The parentheses and placeholders are appended in code,
     * one per id.
     */
    private static final String MAGAZINE_ID_IN = " AND m.id IN ";

    /**
     * Getter for a {@link CatalogDataSource} instance.
     *
     * @return The CatalogDataSource class instance
     */
    public static synchronized CatalogDataSource getInstance() {
        // The instance is created lazily on the first call. Because the static method is
        // synchronized on the class, concurrent first calls still create only one instance.
        if (mInstance == null) {
            mInstance = new CatalogDataSource();
        }
        return mInstance;
    }

    /**
     * Protected member for singleton behavior.
     */
    protected CatalogDataSource() {
    }

    /**
     * Returns the published catalog issue items released before now.
     *
     * @param appId The application id.
     * @return The list of catalog issues.
     */
    @Override
    public List<ICatalogItem> getIssues(String appId) {
        // Start and stop times are both truncated to int before they are subtracted. Because int
        // subtraction wraps, the difference still equals the elapsed milliseconds for any span
        // under about 24 days. For example, a start of 2147483600 and a stop 100 ms later that
        // wrapped to -2147483596 give a difference of 100.
        int queryStartTimestamp = (int) System.currentTimeMillis();

        // Each call looks up the helper for the given app id, so one app's catalog is read from
        // its own database.
        CatalogDBHelper dbHelper = CatalogDBHelper.getInstance(appId);
        // Opened writable although only a SELECT runs. The handle is closed on every path out of
        // the method: in the SQLException branch, or after the cursor at the end.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        List<ICatalogItem> queryResult = new ArrayList<ICatalogItem>();

        // The query has a single placeholder, the release cutoff.
        final String SQL_QUERY = GET_ISSUES_SQL;
        XRLog.i("query: " + SQL_QUERY);

        // One formatter both formats the cutoff and parses release_date and latest_export, so
        // stored timestamps are expected in the yyyy-MM-dd HH:mm:ss.S layout. Locale.US keeps the
        // digits ASCII whatever the device locale is. A new formatter per call avoids sharing
        // SimpleDateFormat, which is not thread-safe, across threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);
        Cursor cursor;
        try {
            Date now;
            // In dev mode the cutoff is a fixed instant far ahead instead of now, so issues
            // scheduled for later release are also listed. Otherwise only issues released before
            // the current time are returned.
            if (VPApplication.getInstance().isInDevMode) {
                /* In dev mode, include issues released up to 2030 */
                now = new Date(1893452400000L);
            } else {
                now = new Date();
            }
            // The formatted cutoff fills the release_date<? placeholder and is compared in SQL
            // against the stored release_date value.
            cursor = db.rawQuery(SQL_QUERY, new String[]{dateFormat.format(now)});
        } catch (SQLException e) {
            // On SQLException the database is closed and an empty list is returned, so a caller
            // sees a failed query the same way as an empty catalog.
            db.close();
            return new ArrayList<ICatalogItem>();
        }
        // getCount makes the cursor run the query. The log shows either the row count or an
        // empty-cursor notice.
        XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");

        // moveToFirst returns false for an empty result, which skips the loop and leaves the list
        // empty.
        if (cursor.moveToFirst()) {
            do {
                // Each row is mapped inside its own try. A row that throws, for example on .equals
                // over a NULL text column or on an unparsable date, is printed and left out, and
                // the rows after it still load.
                try {
                    Map<String, Object> tmp = new HashMap<String, Object>();
                    // The sku is read before the map is filled and stored under "sku" further
                    // down.
                    String sku = cursor.getString(cursor.getColumnIndex("sku"));
                    // The id is stored as a Long, while magazine_id is kept as text even if the
                    // column holds numbers.
                    tmp.put("id", cursor.getLong(cursor.getColumnIndex("id")));
                    tmp.put("issue_code", cursor.getString(cursor.getColumnIndex("issue_code")));
                    tmp.put("magazine_id", cursor.getString(cursor.getColumnIndex("magazine_id")));
                    tmp.put("year", cursor.getInt(cursor.getColumnIndex("year")));
                    tmp.put("number", cursor.getString(cursor.getColumnIndex("number")));
                    tmp.put("label", cursor.getString(cursor.getColumnIndex("label")));
                    tmp.put("teaser", cursor.getString(cursor.getColumnIndex("teaser")));
                    tmp.put("sku", sku);
                    tmp.put("language", cursor.getString(cursor.getColumnIndex("language")));
                    // published, test and free become true only for the exact text "true". Any
                    // other stored value, "1" included, gives false.
                    tmp.put("published", cursor.getString(cursor.getColumnIndex("published")).equals("true"));
                    tmp.put("test", cursor.getString(cursor.getColumnIndex("test")).equals("true"));
                    tmp.put("free", cursor.getString(cursor.getColumnIndex("free")).equals("true"));
                    // Parsed with the same formatter that produced the cutoff. A value in another
                    // layout throws ParseException, and the row is skipped by the catch below.
                    tmp.put("release_date", dateFormat.parse(cursor.getString(cursor.getColumnIndex("release_date"))));
                    tmp.put("release_id", cursor.getInt(cursor.getColumnIndex("release_id")));
                    tmp.put("release_rank", cursor.getInt(cursor.getColumnIndex("release_rank")));
                    tmp.put("latest_export", dateFormat.parse(cursor.getString(cursor.getColumnIndex("latest_export"))));
                    String summaryString = cursor.getString(cursor.getColumnIndex("summary"));
                    // Unlike published, test and free, summary and preview accept both "true" and
                    // "1" as true. For example, a stored "1" maps to true here but to false for
                    // free.
                    tmp.put("summary", summaryString.equals("true") || summaryString.equals("1"));
                    String previewString = cursor.getString(cursor.getColumnIndex("preview"));
                    tmp.put("preview", previewString.equals("true") || previewString.equals("1"));

                    // These two values come from the joined magazine and publisher tables through
                    // the aliases in the query.
                    tmp.put("magazine_name", cursor.getString(cursor.getColumnIndex(CatalogDataSource.AS_MAGAZINE_NAME)));
                    tmp.put("publisher_name", cursor.getString(cursor.getColumnIndex(CatalogDataSource.AS_PUBLISHER_NAME)));

                /* Attempt to retrieve magazine edition id, if available */
                    if (cursor.getColumnIndex("magazine_edition_id") != -1) {
                        // When the issue table has no such column, the key is left out of the map
                        // rather than set to null.
                        tmp.put("magazine_edition_id", cursor.getString(cursor.getColumnIndex("magazine_edition_id")));
                    }

                    // Only a row that mapped completely reaches this add, so the list keeps the
                    // query order minus any skipped rows.
                    queryResult.add(new CatalogItemWrapper(tmp));
                } catch (Exception e) {
                    // TODO: error handling
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        // The cursor is closed before the database it reads from.
        cursor.close();
        db.close();

        // Elapsed time is computed with the same int wrap rule described at the start of the
        // method.
        int queryStopTimestamp = (int) System.currentTimeMillis();
        int queryExecutionTime = queryStopTimestamp - queryStartTimestamp;
        XRLog.i("Query executed in " + queryExecutionTime + "ms");
        return queryResult;
    }

    /**
     * Same row mapping and dev-mode cutoff as getIssues, but through GET_ARCHIVE_ISSUES_SQL, which
     * has no published filter. The mapped published flag can therefore be false here.
     */
    @Override
    public List<ICatalogItem> getArchiveIssues(String appId) {
        int queryStartTimestamp = (int) System.currentTimeMillis();

        CatalogDBHelper dbHelper = CatalogDBHelper.getInstance(appId);
        // Opened readable, unlike getIssues. Only a SELECT runs.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<ICatalogItem> queryResult = new ArrayList<ICatalogItem>();

        final String SQL_QUERY = GET_ARCHIVE_ISSUES_SQL;
        XRLog.i("query: " + SQL_QUERY);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);
        Cursor cursor;
        try {
            Date now;
            if (VPApplication.getInstance().isInDevMode) {
                /* In dev mode, include issues released up to 2030 */
                now = new Date(1893452400000L);
            } else {
                now = new Date();
            }
            // The cutoff, which is the fixed dev-mode instant or now, fills the only placeholder.
            cursor = db.rawQuery(SQL_QUERY, new String[]{dateFormat.format(now)});
        } catch (SQLException e) {
            db.close();
            // On a query failure the database is closed and an empty list is returned.
            return new ArrayList<ICatalogItem>();
        }
        XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");

        if (cursor.moveToFirst()) {
            do {
                try {
                    Map<String, Object> tmp = new HashMap<String, Object>();
                    String sku = cursor.getString(cursor.getColumnIndex("sku"));
                    tmp.put("id", cursor.getLong(cursor.getColumnIndex("id")));
                    tmp.put("issue_code", cursor.getString(cursor.getColumnIndex("issue_code")));
                    tmp.put("magazine_id", cursor.getString(cursor.getColumnIndex("magazine_id")));
                    tmp.put("year", cursor.getInt(cursor.getColumnIndex("year")));
                    tmp.put("number", cursor.getString(cursor.getColumnIndex("number")));
                    tmp.put("label", cursor.getString(cursor.getColumnIndex("label")));
                    tmp.put("teaser", cursor.getString(cursor.getColumnIndex("teaser")));
                    tmp.put("sku", sku);
                    tmp.put("language", cursor.getString(cursor.getColumnIndex("language")));
                    // The published flag is read here as stored, because this query does not
                    // filter on it.
                    tmp.put("published", cursor.getString(cursor.getColumnIndex("published")).equals("true"));
                    tmp.put("test", cursor.getString(cursor.getColumnIndex("test")).equals("true"));
                    tmp.put("free", cursor.getString(cursor.getColumnIndex("free")).equals("true"));
                    tmp.put("release_date", dateFormat.parse(cursor.getString(cursor.getColumnIndex("release_date"))));
                    tmp.put("release_id", cursor.getInt(cursor.getColumnIndex("release_id")));
                    tmp.put("release_rank", cursor.getInt(cursor.getColumnIndex("release_rank")));
                    tmp.put("latest_export", dateFormat.parse(cursor.getString(cursor.getColumnIndex("latest_export"))));
                    String summaryString = cursor.getString(cursor.getColumnIndex("summary"));
                    tmp.put("summary", summaryString.equals("true") || summaryString.equals("1"));
                    String previewString = cursor.getString(cursor.getColumnIndex("preview"));
                    tmp.put("preview", previewString.equals("true") || previewString.equals("1"));

                    tmp.put("magazine_name", cursor.getString(cursor.getColumnIndex(CatalogDataSource.AS_MAGAZINE_NAME)));
                    tmp.put("publisher_name", cursor.getString(cursor.getColumnIndex(CatalogDataSource.AS_PUBLISHER_NAME)));

                /* Attempt to retrieve magazine edition id, if available */
                    if (cursor.getColumnIndex("magazine_edition_id") != -1) {
                        tmp.put("magazine_edition_id", cursor.getString(cursor.getColumnIndex("magazine_edition_id")));
                    }

                    // Rows that threw while being mapped are skipped, and the rest keep the
                    // release-date order of the query.
                    queryResult.add(new CatalogItemWrapper(tmp));
                } catch (Exception e) {
                    // TODO: error handling
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        // The cursor is closed before the database on the normal path.
        cursor.close();
        db.close();

        int queryStopTimestamp = (int) System.currentTimeMillis();
        int queryExecutionTime = queryStopTimestamp - queryStartTimestamp;
        XRLog.i("Query executed in " + queryExecutionTime + "ms");
        return queryResult;
    }

    /**
     * Returns at most one issue per magazine, its latest one released before the cutoff, ordered
     * newest first across magazines. There is no dev-mode branch: the cutoff is always the current
     * time.
     */
    public List<ICatalogItem> getLastIssueForEachMagazine(String appId) {

        int queryStartTimestamp = (int) System.currentTimeMillis();

        CatalogDBHelper dbHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        List<ICatalogItem> queryResult = new ArrayList<ICatalogItem>();

        final String SQL_QUERY = GET_LAST_ISSUE_FOR_EACH_MAGAZINE_SQL;
        XRLog.i("query: " + SQL_QUERY);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);
        Cursor cursor;
        try {
            // Always the current time, so issues dated later are ignored even in dev mode.
            Date now = new Date();
            // The bound cutoff limits the rows taken into account before grouping, so the maximum
            // is chosen only among already released issues.
            cursor = db.rawQuery(SQL_QUERY, new String[]{dateFormat.format(now)});
        } catch (SQLException e) {
            db.close();
            return new ArrayList<ICatalogItem>();
        }
        XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");

        if (cursor.moveToFirst()) {
            do {
                try {
                    Map<String, Object> tmp = new HashMap<String, Object>();
                    String sku = cursor.getString(cursor.getColumnIndex("sku"));
                    tmp.put("id", cursor.getLong(cursor.getColumnIndex("id")));
                    tmp.put("issue_code", cursor.getString(cursor.getColumnIndex("issue_code")));
                    // Each magazine id appears in at most one row, because the query groups by it.
                    tmp.put("magazine_id", cursor.getString(cursor.getColumnIndex("magazine_id")));
                    tmp.put("year", cursor.getInt(cursor.getColumnIndex("year")));
                    tmp.put("number", cursor.getString(cursor.getColumnIndex("number")));
                    tmp.put("label", cursor.getString(cursor.getColumnIndex("label")));
                    tmp.put("teaser", cursor.getString(cursor.getColumnIndex("teaser")));
                    tmp.put("sku", sku);
                    tmp.put("language", cursor.getString(cursor.getColumnIndex("language")));
                    tmp.put("published", cursor.getString(cursor.getColumnIndex("published")).equals("true"));
                    tmp.put("test", cursor.getString(cursor.getColumnIndex("test")).equals("true"));
                    tmp.put("free", cursor.getString(cursor.getColumnIndex("free")).equals("true"));
                    tmp.put("release_date", dateFormat.parse(cursor.getString(cursor.getColumnIndex("release_date"))));
                    tmp.put("release_id", cursor.getInt(cursor.getColumnIndex("release_id")));
                    tmp.put("release_rank", cursor.getInt(cursor.getColumnIndex("release_rank")));
                    tmp.put("latest_export", dateFormat.parse(cursor.getString(cursor.getColumnIndex("latest_export"))));
                    String summaryString = cursor.getString(cursor.getColumnIndex("summary"));
                    tmp.put("summary", summaryString.equals("true") || summaryString.equals("1"));
                    String previewString = cursor.getString(cursor.getColumnIndex("preview"));
                    tmp.put("preview", previewString.equals("true") || previewString.equals("1"));

                    tmp.put("magazine_name", cursor.getString(cursor.getColumnIndex(CatalogDataSource.AS_MAGAZINE_NAME)));
                    tmp.put("publisher_name", cursor.getString(cursor.getColumnIndex(CatalogDataSource.AS_PUBLISHER_NAME)));

                /* Attempt to retrieve magazine edition id, if available */
                    if (cursor.getColumnIndex("magazine_edition_id") != -1) {
                        tmp.put("magazine_edition_id", cursor.getString(cursor.getColumnIndex("magazine_edition_id")));
                    }

                    // Each added item is the latest release of its magazine as chosen by the
                    // grouped query.
                    queryResult.add(new CatalogItemWrapper(tmp));
                } catch (Exception e) {
                    // TODO: error handling
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        // Both resources are released before the elapsed time is logged.
        cursor.close();
        db.close();

        int queryStopTimestamp = (int) System.currentTimeMillis();
        int queryExecutionTime = queryStopTimestamp - queryStartTimestamp;
        XRLog.i("Query executed in " + queryExecutionTime + "ms");
        return queryResult;
    }

    /**
     * Returns all published catalog issue items grouped into a per
     * magazine list of issues, where the map key is a magazine id and
     * the map value is the list of issues for exactly this magazine.
     *
     * @param appId The application id.
     * @return A MAP that contains a per magazine list of issues.
     */
    @Override
    public Map<String, List<ICatalogItem>> getMagazineMappedIssues(String appId) {

        int queryStartTimestamp = (int) System.currentTimeMillis();

        CatalogDBHelper dbHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<ICatalogItem> queryResult = new ArrayList<ICatalogItem>();
        // A HashMap, so the order of magazines in the result is not kept, although each list keeps
        // its release order.
        Map<String, List<ICatalogItem>> mappedResult = new HashMap<String, List<ICatalogItem>>();

        final String SQL_QUERY = GET_ISSUES_ORDERED_BY_MAGAZINE_SQL;
        XRLog.i("query: " + SQL_QUERY);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);
        Cursor cursor;
        try {
            // The cutoff is the current time, with no dev-mode override.
            Date now = new Date();
            cursor = db.rawQuery(SQL_QUERY, new String[]{dateFormat.format(now)});
        } catch (SQLException e) {
            db.close();
            // On query failure an empty map is returned instead of an empty list.
            return new HashMap<String, List<ICatalogItem>>();
        }
        XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");

        if (cursor.moveToFirst()) {
            do {
                try {
                    Map<String, Object> tmp = new HashMap<String, Object>();
                    String sku = cursor.getString(cursor.getColumnIndex("sku"));
                    tmp.put("id", cursor.getLong(cursor.getColumnIndex("id")));
                    tmp.put("issue_code", cursor.getString(cursor.getColumnIndex("issue_code")));
                    tmp.put("magazine_id", cursor.getString(cursor.getColumnIndex("magazine_id")));
                    tmp.put("year", cursor.getInt(cursor.getColumnIndex("year")));
                    tmp.put("number", cursor.getString(cursor.getColumnIndex("number")));
                    tmp.put("label", cursor.getString(cursor.getColumnIndex("label")));
                    tmp.put("teaser", cursor.getString(cursor.getColumnIndex("teaser")));
                    tmp.put("sku", sku);
                    tmp.put("language", cursor.getString(cursor.getColumnIndex("language")));
                    tmp.put("published", cursor.getString(cursor.getColumnIndex("published")).equals("true"));
                    tmp.put("test", cursor.getString(cursor.getColumnIndex("test")).equals("true"));
                    tmp.put("free", cursor.getString(cursor.getColumnIndex("free")).equals("true"));
                    tmp.put("release_date", dateFormat.parse(cursor.getString(cursor.getColumnIndex("release_date"))));
                    tmp.put("release_id", cursor.getInt(cursor.getColumnIndex("release_id")));
                    tmp.put("release_rank", cursor.getInt(cursor.getColumnIndex("release_rank")));
                    tmp.put("latest_export", dateFormat.parse(cursor.getString(cursor.getColumnIndex("latest_export"))));
                    String summaryString = cursor.getString(cursor.getColumnIndex("summary"));
                    tmp.put("summary", summaryString.equals("true") || summaryString.equals("1"));
                    String previewString = cursor.getString(cursor.getColumnIndex("preview"));
                    tmp.put("preview", previewString.equals("true") || previewString.equals("1"));

                    tmp.put("magazine_name", cursor.getString(cursor.getColumnIndex(CatalogDataSource.AS_MAGAZINE_NAME)));
                    tmp.put("publisher_name", cursor.getString(cursor.getColumnIndex(CatalogDataSource.AS_PUBLISHER_NAME)));

                /* Attempt to retrieve magazine edition id, if available */
                    if (cursor.getColumnIndex("magazine_edition_id") != -1) {
                        tmp.put("magazine_edition_id", cursor.getString(cursor.getColumnIndex("magazine_edition_id")));
                    }

                    // The flat list is built first and split into groups only after the cursor and
                    // database are closed.
                    queryResult.add(new CatalogItemWrapper(tmp));
                } catch (Exception e) {
                    // TODO: error handling
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        int queryStopTimestamp = (int) System.currentTimeMillis();
        int queryExecutionTime = queryStopTimestamp - queryStartTimestamp;
        XRLog.i("Query executed in " + queryExecutionTime + "ms");

        // Splits the list into runs of equal magazine id, which is only correct because the query
        // sorts by magazine_id first. For example, items A1, A2, B1: A1 starts run A, A2 joins it,
        // B1 stores A→[A1, A2] and starts run B. The last run is stored after the loop.
        String currentMagazine = null;
        List<ICatalogItem> magazineIssues = null;
        for (ICatalogItem item : queryResult) {
            // The first item opens the first run, because there is no current magazine yet.
            if (currentMagazine == null) {
                currentMagazine = item.getMagazineId();
                magazineIssues = new ArrayList<ICatalogItem>();
            } else {
                // A change of magazine id closes the current run and stores it before a new run
                // starts with this item.
                if (!(currentMagazine.equals(item.getMagazineId()))) {
                    XRLog.i("put %s into mappedResult", currentMagazine);
                    mappedResult.put(currentMagazine, magazineIssues);
                    currentMagazine = item.getMagazineId();
                    magazineIssues = new ArrayList<ICatalogItem>();
                }
            }
            // Every item lands in the currently open run, which was either just created or
            // continues.
            magazineIssues.add(item);
        }
        // The final run is never closed inside the loop, so it is stored here. When the list is
        // empty, nothing is stored.
        if (currentMagazine != null) {
            mappedResult.put(currentMagazine, magazineIssues);
        }

        return mappedResult;
    }

    /**
     * Returns the published catalog issue items, filtered by the given array
     * of magazine ids.
     *
     * @param appId       The application id.
     * @param magazineIds The magazine ids.
     * @return The list of filtered catalog issues.
     */
    @Override
    public List<ICatalogItem> getIssues(String appId, String[] magazineIds) {

        int queryStartTimestamp = (int) System.currentTimeMillis();

        CatalogDBHelper dbHelper = CatalogDBHelper.getInstance(appId);
        // Only reads run, so a readable handle is enough.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<ICatalogItem> queryResult = new ArrayList<ICatalogItem>();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);

        String SQL_QUERY = GET_ISSUES_WHERE_MAGAZINE_IDS_SQL;
        // The IN list follows the published filter and precedes the release date condition.
        SQL_QUERY = SQL_QUERY + MAGAZINE_ID_IN;

        // Appends one placeholder per id inside parentheses. For three ids the loop adds "(?,"
        // then "?," then "?) ", giving "(?,?,?) ", and a single id gives "(?) ". The number of
        // placeholders always equals the number of ids bound below.
        for (int i = 0; i < magazineIds.length; i++) {
            if (i == 0 && magazineIds.length == 1) {
                SQL_QUERY = SQL_QUERY + "(?) ";
            } else if (i == 0) {
                SQL_QUERY = SQL_QUERY + "(?,";
            } else if (i == magazineIds.length - 1) {
                SQL_QUERY = SQL_QUERY + "?) ";
            } else {
                SQL_QUERY = SQL_QUERY + "?,";
            }
        }

        // This adds the final placeholder, for the cutoff date, so the cutoff must be the last
        // argument.
        SQL_QUERY = SQL_QUERY + AND_RELEASE_DATE_ORDER_BY;
        XRLog.i("query: " + SQL_QUERY);

        /* Append magazine ids */
        ArrayList<String> arguments = new ArrayList<String>();
        // The magazine ids are bound first, in array order, matching the IN placeholders.
        arguments.addAll(Arrays.asList(magazineIds));

        /* Append now as date info */
        Date now = new Date();
        // The cutoff is appended after the ids to fill the release_date<? placeholder.
        // Arrays.asList wraps the single formatted string.
        arguments.addAll(Arrays.asList(dateFormat.format(now)));

        Cursor cursor;
        try {
            // The argument list is converted to the String[] form that rawQuery expects, with the
            // ids first and the cutoff last.
            cursor = db.rawQuery(SQL_QUERY, arguments.toArray(new String[0]));
        } catch (SQLException e) {
            db.close();
            return new ArrayList<ICatalogItem>();
        }
        XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");

        if (cursor.moveToFirst()) {
            do {
                try {
                    Map<String, Object> tmp = new HashMap<String, Object>();
                    String sku = cursor.getString(cursor.getColumnIndex("sku"));
                    tmp.put("id", cursor.getLong(cursor.getColumnIndex("id")));
                    tmp.put("issue_code", cursor.getString(cursor.getColumnIndex("issue_code")));
                    tmp.put("magazine_id", cursor.getString(cursor.getColumnIndex("magazine_id")));
                    tmp.put("year", cursor.getInt(cursor.getColumnIndex("year")));
                    tmp.put("number", cursor.getString(cursor.getColumnIndex("number")));
                    tmp.put("label", cursor.getString(cursor.getColumnIndex("label")));
                    tmp.put("teaser", cursor.getString(cursor.getColumnIndex("teaser")));
                    tmp.put("sku", sku);
                    tmp.put("language", cursor.getString(cursor.getColumnIndex("language")));
                    tmp.put("published", cursor.getString(cursor.getColumnIndex("published")).equals("true"));
                    tmp.put("test", cursor.getString(cursor.getColumnIndex("test")).equals("true"));
                    tmp.put("free", cursor.getString(cursor.getColumnIndex("free")).equals("true"));
                    tmp.put("release_date", dateFormat.parse(cursor.getString(cursor.getColumnIndex("release_date"))));
                    tmp.put("release_id", cursor.getInt(cursor.getColumnIndex("release_id")));
                    tmp.put("release_rank", cursor.getInt(cursor.getColumnIndex("release_rank")));
                    tmp.put("latest_export", dateFormat.parse(cursor.getString(cursor.getColumnIndex("latest_export"))));
                    String summaryString = cursor.getString(cursor.getColumnIndex("summary"));
                    tmp.put("summary", summaryString.equals("true") || summaryString.equals("1"));
                    String previewString = cursor.getString(cursor.getColumnIndex("preview"));
                    tmp.put("preview", previewString.equals("true") || previewString.equals("1"));

                    tmp.put("magazine_name", cursor.getString(cursor.getColumnIndex(CatalogDataSource.AS_MAGAZINE_NAME)));
                    tmp.put("publisher_name", cursor.getString(cursor.getColumnIndex(CatalogDataSource.AS_PUBLISHER_NAME)));

                /* Attempt to retrieve magazine edition id, if available */
                    if (cursor.getColumnIndex("magazine_edition_id") != -1) {
                        tmp.put("magazine_edition_id", cursor.getString(cursor.getColumnIndex("magazine_edition_id")));
                    }

                    // Only issues of the requested magazines come back, newest release first,
                    // without regrouping by magazine.
                    queryResult.add(new CatalogItemWrapper(tmp));
                } catch (Exception e) {
                    // TODO: error handling
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        // Cursor first, then database, as in the other queries.
        cursor.close();
        db.close();

        int queryStopTimestamp = (int) System.currentTimeMillis();
        int queryExecutionTime = queryStopTimestamp - queryStartTimestamp;
        XRLog.i("Query executed in " + queryExecutionTime + "ms");

        return queryResult;
    }

    /**
     * Returns the published catalog issue items, filtered by the given release_id.
     *
     * @param appId     The application id.
     * @param releaseId The release id.
     * @return The list of filtered catalog issues.
     */
    @Override
    public List<ICatalogItem> getIssuesWhereReleaseId(String appId, long releaseId) {

        int queryStartTimestamp = (int) System.currentTimeMillis();

        CatalogDBHelper dbHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<ICatalogItem> queryResult = new ArrayList<ICatalogItem>();

        // The query binds two values, the cutoff and the release id.
        final String SQL_QUERY = GET_ISSUES_WHERE_RELEASE_ID_SQL;
        XRLog.i("query: " + SQL_QUERY);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);
        Cursor cursor;
        try {
            // The cutoff is always the current time, with no dev-mode override.
            Date now = new Date();
            // The release id is bound as its decimal text after the cutoff, matching the
            // placeholder order in the query.
            cursor = db.rawQuery(SQL_QUERY, new String[]{dateFormat.format(now), String.valueOf(releaseId)});
        } catch (SQLException e) {
            db.close();
            return new ArrayList<ICatalogItem>();
        }
        XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");

        if (cursor.moveToFirst()) {
            do {
                try {
                    Map<String, Object> tmp = new HashMap<String, Object>();
                    String sku = cursor.getString(cursor.getColumnIndex("sku"));
                    tmp.put("id", cursor.getLong(cursor.getColumnIndex("id")));
                    tmp.put("issue_code", cursor.getString(cursor.getColumnIndex("issue_code")));
                    tmp.put("magazine_id", cursor.getString(cursor.getColumnIndex("magazine_id")));
                    tmp.put("year", cursor.getInt(cursor.getColumnIndex("year")));
                    tmp.put("number", cursor.getString(cursor.getColumnIndex("number")));
                    tmp.put("label", cursor.getString(cursor.getColumnIndex("label")));
                    tmp.put("teaser", cursor.getString(cursor.getColumnIndex("teaser")));
                    tmp.put("sku", sku);
                    tmp.put("language", cursor.getString(cursor.getColumnIndex("language")));
                    tmp.put("published", cursor.getString(cursor.getColumnIndex("published")).equals("true"));
                    tmp.put("test", cursor.getString(cursor.getColumnIndex("test")).equals("true"));
                    tmp.put("free", cursor.getString(cursor.getColumnIndex("free")).equals("true"));
                    tmp.put("release_date", dateFormat.parse(cursor.getString(cursor.getColumnIndex("release_date"))));
                    tmp.put("release_id", cursor.getInt(cursor.getColumnIndex("release_id")));
                    tmp.put("release_rank", cursor.getInt(cursor.getColumnIndex("release_rank")));
                    tmp.put("latest_export", dateFormat.parse(cursor.getString(cursor.getColumnIndex("latest_export"))));
                    String summaryString = cursor.getString(cursor.getColumnIndex("summary"));
                    tmp.put("summary", summaryString.equals("true") || summaryString.equals("1"));
                    String previewString = cursor.getString(cursor.getColumnIndex("preview"));
                    tmp.put("preview", previewString.equals("true") || previewString.equals("1"));

                    tmp.put("magazine_name", cursor.getString(cursor.getColumnIndex(CatalogDataSource.AS_MAGAZINE_NAME)));
                    tmp.put("publisher_name", cursor.getString(cursor.getColumnIndex(CatalogDataSource.AS_PUBLISHER_NAME)));

                /* Attempt to retrieve magazine edition id, if available */
                    if (cursor.getColumnIndex("magazine_edition_id") != -1) {
                        tmp.put("magazine_edition_id", cursor.getString(cursor.getColumnIndex("magazine_edition_id")));
                    }

                    // All returned issues share the requested release id, ordered by release date
                    // and rank.
                    queryResult.add(new CatalogItemWrapper(tmp));
                } catch (Exception e) {
                    // TODO: error handling
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        int queryStopTimestamp = (int) System.currentTimeMillis();
        int queryExecutionTime = queryStopTimestamp - queryStartTimestamp;
        XRLog.i("Query executed in " + queryExecutionTime + "ms");

        return queryResult;
    }

    /**
     * Returns a single item with the specified issue id.
     *
     * @param appId The application id.
     * @param id    The issue id
     * @return The catalog item
     */
    @Override
    public ICatalogItem getIssue(String appId, Object id) {

        int queryStartTimestamp = (int) System.currentTimeMillis();

        // The helper for the app id supplies the database.
        CatalogDBHelper dbHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // tmp stays null when no row matches, and null is returned then.
        Map<String, Object> tmp = null;

        final String SQL_QUERY = GET_ISSUE_SQL;
        XRLog.i("query: " + SQL_QUERY + " appId:" + appId);

        // The id must be a Long: another type throws ClassCastException and a null id throws
        // NullPointerException. Locale.US keeps the formatted number in ASCII digits. Unlike the
        // list queries, this call is not wrapped in a try, so an SQLException reaches the caller.
        Cursor cursor = db.rawQuery(String.format(Locale.US, SQL_QUERY, ((Long) id).longValue()), null);
        XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");

        // Only the first matching row is read, and a cursor with no rows leaves tmp null.
        if (cursor.moveToFirst()) {

            // The formatter is created only when a row exists, because it is needed only for
            // parsing the two dates.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);

            try {
                tmp = new HashMap<String, Object>();
                String sku = cursor.getString(cursor.getColumnIndex("sku"));
                tmp.put("id", cursor.getLong(cursor.getColumnIndex("id")));
                tmp.put("issue_code", cursor.getString(cursor.getColumnIndex("issue_code")));
                tmp.put("magazine_id", cursor.getString(cursor.getColumnIndex("magazine_id")));
                tmp.put("year", cursor.getInt(cursor.getColumnIndex("year")));
                tmp.put("number", cursor.getString(cursor.getColumnIndex("number")));
                tmp.put("label", cursor.getString(cursor.getColumnIndex("label")));
                tmp.put("teaser", cursor.getString(cursor.getColumnIndex("teaser")));
                tmp.put("sku", sku);
                tmp.put("language", cursor.getString(cursor.getColumnIndex("language")));
                tmp.put("published", cursor.getString(cursor.getColumnIndex("published")).equals("true"));
                tmp.put("test", cursor.getString(cursor.getColumnIndex("test")).equals("true"));
                tmp.put("free", cursor.getString(cursor.getColumnIndex("free")).equals("true"));
                tmp.put("release_date", dateFormat.parse(cursor.getString(cursor.getColumnIndex("release_date"))));
                tmp.put("release_id", cursor.getInt(cursor.getColumnIndex("release_id")));
                tmp.put("release_rank", cursor.getInt(cursor.getColumnIndex("release_rank")));
                tmp.put("latest_export", dateFormat.parse(cursor.getString(cursor.getColumnIndex("latest_export"))));
                String summaryString = cursor.getString(cursor.getColumnIndex("summary"));
                tmp.put("summary", summaryString.equals("true") || summaryString.equals("1"));
                String previewString = cursor.getString(cursor.getColumnIndex("preview"));
                tmp.put("preview", previewString.equals("true") || previewString.equals("1"));

                tmp.put("magazine_name", cursor.getString(cursor.getColumnIndex(CatalogDataSource.AS_MAGAZINE_NAME)));
                tmp.put("publisher_name", cursor.getString(cursor.getColumnIndex(CatalogDataSource.AS_PUBLISHER_NAME)));

                /* Attempt to retrieve magazine edition id, if available */
                if (cursor.getColumnIndex("magazine_edition_id") != -1) {
                    tmp.put("magazine_edition_id", cursor.getString(cursor.getColumnIndex("magazine_edition_id")));
                }
            } catch (Exception e) {
                // TODO: error handling
                e.printStackTrace();
                // Any mapping failure discards the partly filled map, so the method returns null
                // rather than an incomplete item.
                tmp = null;
            }
        }
        cursor.close();
        db.close();

        int queryStopTimestamp = (int) System.currentTimeMillis();
        int queryExecutionTime = queryStopTimestamp - queryStartTimestamp;
        XRLog.i("Query executed in " + queryExecutionTime + "ms");
        // A wrapper is built only for a fully mapped row; otherwise the caller gets null.
        return tmp != null ? new CatalogItemWrapper(tmp) : null;
    }

    /**
     * Returns a single item with the specified sku.
     *
     * @param appId The application id.
     * @param sku   The sku
     * @return The catalog item
     */
    @Override
    public ICatalogItem getIssueWithSku(String appId, Object sku) {

        int queryStartTimestamp = (int) System.currentTimeMillis();

        // The helper for the app id supplies the database.
        CatalogDBHelper dbHelper = CatalogDBHelper.getInstance(appId);

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Starts as an empty map, which stays empty when no row matches; null is returned then.
        Map<String, Object> tmp = new HashMap<String, Object>();

        final String SQL_QUERY = GET_ISSUE_WHERE_SKU_SQL;
        XRLog.i("query: " + SQL_QUERY);

        // The sku must be a String, or the cast throws ClassCastException. It is bound as the LIKE
        // pattern, so it matches regardless of ASCII letter case.
        Cursor cursor = db.rawQuery(SQL_QUERY, new String[]{(String) sku});
        XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");

        // Only the first matching row is used, even when the pattern matches several issues.
        if (cursor.moveToFirst()) {

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);

            try {
                // The stored sku is kept as it is in the table, which can differ in letter case
                // from the argument because LIKE ignores case.
                String issueSku = cursor.getString(cursor.getColumnIndex("sku"));
                tmp.put("id", cursor.getLong(cursor.getColumnIndex("id")));
                tmp.put("issue_code", cursor.getString(cursor.getColumnIndex("issue_code")));
                tmp.put("magazine_id", cursor.getString(cursor.getColumnIndex("magazine_id")));
                tmp.put("year", cursor.getInt(cursor.getColumnIndex("year")));
                tmp.put("number", cursor.getString(cursor.getColumnIndex("number")));
                tmp.put("label", cursor.getString(cursor.getColumnIndex("label")));
                tmp.put("teaser", cursor.getString(cursor.getColumnIndex("teaser")));
                tmp.put("sku", issueSku);
                tmp.put("language", cursor.getString(cursor.getColumnIndex("language")));
                tmp.put("published", cursor.getString(cursor.getColumnIndex("published")).equals("true"));
                tmp.put("test", cursor.getString(cursor.getColumnIndex("test")).equals("true"));
                tmp.put("free", cursor.getString(cursor.getColumnIndex("free")).equals("true"));
                tmp.put("release_date", dateFormat.parse(cursor.getString(cursor.getColumnIndex("release_date"))));
                tmp.put("release_id", cursor.getInt(cursor.getColumnIndex("release_id")));
                tmp.put("release_rank", cursor.getInt(cursor.getColumnIndex("release_rank")));
                tmp.put("latest_export", dateFormat.parse(cursor.getString(cursor.getColumnIndex("latest_export"))));
                String summaryString = cursor.getString(cursor.getColumnIndex("summary"));
                tmp.put("summary", summaryString.equals("true") || summaryString.equals("1"));
                String previewString = cursor.getString(cursor.getColumnIndex("preview"));
                tmp.put("preview", previewString.equals("true") || previewString.equals("1"));

                tmp.put("magazine_name", cursor.getString(cursor.getColumnIndex(CatalogDataSource.AS_MAGAZINE_NAME)));
                tmp.put("publisher_name", cursor.getString(cursor.getColumnIndex(CatalogDataSource.AS_PUBLISHER_NAME)));

                /* Attempt to retrieve magazine edition id, if available */
                if (cursor.getColumnIndex("magazine_edition_id") != -1) {
                    tmp.put("magazine_edition_id", cursor.getString(cursor.getColumnIndex("magazine_edition_id")));
                }
            } catch (Exception e) {
                // TODO: error handling
                e.printStackTrace();
                // Clearing the map marks failure: an empty map makes the method return null.
                tmp.clear();
            }
        }
        cursor.close();
        db.close();

        int queryStopTimestamp = (int) System.currentTimeMillis();
        int queryExecutionTime = queryStopTimestamp - queryStartTimestamp;
        XRLog.i("Query executed in " + queryExecutionTime + "ms");

        // An empty map means either no matching row or a failed mapping; both return null.
        return tmp.isEmpty() ? null : new CatalogItemWrapper(tmp);
    }

    /**
     * Returns the published catalog issue items where the defined property
     * equals the defined value.
     *
     * @param appId         The application id.
     * @param propertyName  The name of the filtered property.
     * @param propertyValue The value of the filtered property
     * @return The list of filtered catalog issues.
     */
    @Override
    public List<ICatalogItem> getIssuesWhereProperty(String appId, String propertyName, String propertyValue) {

        int queryStartTimestamp = (int) System.currentTimeMillis();

        CatalogDBHelper dbHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<ICatalogItem> queryResult = new ArrayList<ICatalogItem>();

        // Issues are joined with issue_properties, so an issue carrying the same name and value in
        // more than one property row is listed once per such row.
        final String SQL_QUERY = GET_ISSUES_WHERE_PROPERTY_SQL;
        XRLog.i("query: " + SQL_QUERY);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);
        Cursor cursor;
        try {
            Date now = new Date();
            // Binds, in order, the current-time cutoff, the property name and the property value.
            cursor = db.rawQuery(SQL_QUERY, new String[]{dateFormat.format(now), propertyName, propertyValue});
        } catch (SQLException e) {
            db.close();
            return new ArrayList<ICatalogItem>();
        }
        XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");

        if (cursor.moveToFirst()) {
            do {
                try {
                    Map<String, Object> tmp = new HashMap<String, Object>();
                    String sku = cursor.getString(cursor.getColumnIndex("sku"));
                    tmp.put("id", cursor.getLong(cursor.getColumnIndex("id")));
                    tmp.put("issue_code", cursor.getString(cursor.getColumnIndex("issue_code")));
                    tmp.put("magazine_id", cursor.getString(cursor.getColumnIndex("magazine_id")));
                    tmp.put("year", cursor.getInt(cursor.getColumnIndex("year")));
                    tmp.put("number", cursor.getString(cursor.getColumnIndex("number")));
                    tmp.put("label", cursor.getString(cursor.getColumnIndex("label")));
                    tmp.put("teaser", cursor.getString(cursor.getColumnIndex("teaser")));
                    tmp.put("sku", sku);
                    tmp.put("language", cursor.getString(cursor.getColumnIndex("language")));
                    tmp.put("published", cursor.getString(cursor.getColumnIndex("published")).equals("true"));
                    tmp.put("test", cursor.getString(cursor.getColumnIndex("test")).equals("true"));
                    tmp.put("free", cursor.getString(cursor.getColumnIndex("free")).equals("true"));
                    tmp.put("release_date", dateFormat.parse(cursor.getString(cursor.getColumnIndex("release_date"))));
                    tmp.put("release_id", cursor.getInt(cursor.getColumnIndex("release_id")));
                    tmp.put("release_rank", cursor.getInt(cursor.getColumnIndex("release_rank")));
                    tmp.put("latest_export", dateFormat.parse(cursor.getString(cursor.getColumnIndex("latest_export"))));
                    String summaryString = cursor.getString(cursor.getColumnIndex("summary"));
                    tmp.put("summary", summaryString.equals("true") || summaryString.equals("1"));
                    String previewString = cursor.getString(cursor.getColumnIndex("preview"));
                    tmp.put("preview", previewString.equals("true") || previewString.equals("1"));

                    tmp.put("magazine_name", cursor.getString(cursor.getColumnIndex(CatalogDataSource.AS_MAGAZINE_NAME)));
                    tmp.put("publisher_name", cursor.getString(cursor.getColumnIndex(CatalogDataSource.AS_PUBLISHER_NAME)));

                /* Attempt to retrieve magazine edition id, if available */
                    if (cursor.getColumnIndex("magazine_edition_id") != -1) {
                        tmp.put("magazine_edition_id", cursor.getString(cursor.getColumnIndex("magazine_edition_id")));
                    }

                    // Items come back newest release first, restricted to issues carrying the
                    // property.
                    queryResult.add(new CatalogItemWrapper(tmp));
                } catch (Exception e) {
                    // TODO: error handling
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        int queryStopTimestamp = (int) System.currentTimeMillis();
        int queryExecutionTime = queryStopTimestamp - queryStartTimestamp;
        XRLog.i("Query executed in " + queryExecutionTime + "ms");

        return queryResult;
    }

    /**
     * Returns a list of magazines for a specified appId
     *
     * @param appId The application id.
     * @return The list of IMagazine objects
     */
    @Override
    public List<IMagazine> getMagazines(String appId) {
        // The same elapsed-time logging as the issue queries.
        int queryStartTimestamp = (int) System.currentTimeMillis();

        CatalogDBHelper dbHelper = CatalogDBHelper.getInstance(appId);
        // Opened writable although it runs only a SELECT. The handle is closed at the end or on
        // failure.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        List<IMagazine> queryResult = new ArrayList<IMagazine>();

        final String SQL_QUERY = GET_MAGAZINES_SQL;
        XRLog.i("query: " + SQL_QUERY);

        Cursor cursor;
        try {
            // No arguments are bound, because the query has no placeholders.
            cursor = db.rawQuery(SQL_QUERY, null);
        } catch (SQLException e) {
            db.close();
            return new ArrayList<IMagazine>();
        }
        XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");

        if (cursor.moveToFirst()) {
            do {
                try {
                    Map<String, Object> tmp = new HashMap<String, Object>();
                    // The id and publisher_id are read as text, whatever their stored type.
                    tmp.put("id", cursor.getString(cursor.getColumnIndex("id")));
                    tmp.put("publisher_id", cursor.getString(cursor.getColumnIndex("publisher_id")));
                    tmp.put("name", cursor.getString(cursor.getColumnIndex("name")));
                    tmp.put("release_period", cursor.getString(cursor.getColumnIndex("release_period")));
                    tmp.put("sharing_url", cursor.getString(cursor.getColumnIndex("sharing_url")));

                    // Magazines are added in the order the table returns them; there is no ORDER
                    // BY.
                    queryResult.add(new MagazineWrapper(tmp));
                } catch (Exception e) {
                    // TODO: error handling
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        int queryStopTimestamp = (int) System.currentTimeMillis();
        int queryExecutionTime = queryStopTimestamp - queryStartTimestamp;
        XRLog.i("Query executed in " + queryExecutionTime + "ms");
        return queryResult;
    }

    /**
     * Returns a list of all subscriptions valid for a specified appId
     * for the given store or for all stores.
     *
     * @param appId The application id.
     * @param store The store.
     * @return The list of ISubscription objects
     */
    @Override
    public List<ISubscription> getSubscriptions(String appId, String store) {
        int queryStartTimestamp = (int) System.currentTimeMillis();

        CatalogDBHelper dbHelper = CatalogDBHelper.getInstance(appId);
        // Opened writable although it runs only a SELECT, like getMagazines.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        List<ISubscription> queryResult = new ArrayList<ISubscription>();

        final String SQL_QUERY = GET_SUBSCRIPTIONS_SQL;
        XRLog.i("query: " + SQL_QUERY);

        Cursor cursor;
        try {
            // The store fills the single placeholder. Rows stored for 'all' are included
            // regardless of its value.
            cursor = db.rawQuery(SQL_QUERY, new String[]{store});
        } catch (SQLException e) {

            db.close();
            return new ArrayList<ISubscription>();
        }
        // This method skips the row-count log and goes straight to mapping the rows.
        if (cursor.moveToFirst()) {
            do {
                try {
                    Map<String, Object> tmp = new HashMap<String, Object>();
                    tmp.put("sku", cursor.getString(cursor.getColumnIndex("sku")));
                    tmp.put("app_name", cursor.getString(cursor.getColumnIndex("app_name")));
                    tmp.put("magazine", cursor.getString(cursor.getColumnIndex("magazine")));
                    tmp.put("name", cursor.getString(cursor.getColumnIndex("name")));
                    tmp.put("duration_unit", cursor.getString(cursor.getColumnIndex("duration_unit")));
                    // The duration is read as an int, and its unit stays text in duration_unit.
                    tmp.put("duration", cursor.getInt(cursor.getColumnIndex("duration")));
                    // active and store are read only if the table has these columns, because
                    // getColumnIndex returns -1 for a missing column. When present, active is true
                    // only for the exact text "true".
                    if (cursor.getColumnIndex("active") != -1) {
                        tmp.put("active", cursor.getString(cursor.getColumnIndex("active")).equals("true"));
                    }
                    if (cursor.getColumnIndex("store") != -1) {
                        tmp.put("store", cursor.getString(cursor.getColumnIndex("store")));
                    }

                    // Subscriptions keep the unit-then-duration order produced by the query.
                    queryResult.add(new SubscriptionWrapper(tmp));
                } catch (Exception e) {
                    // TODO: error handling
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        int queryStopTimestamp = (int) System.currentTimeMillis();
        int queryExecutionTime = queryStopTimestamp - queryStartTimestamp;
        XRLog.i("Query executed in " + queryExecutionTime + "ms");
        return queryResult;
    }

    /**
     * Returns a list of all issue properties valid for an issueId
     *
     * @param appId   The application id.
     * @param issueId The requested issue id
     * @return The list of issue properties
     */
    @Override
    public List<Map<String, Object>> getIssueProperties(String appId, Long issueId) {

        int queryStartTimestamp = (int) System.currentTimeMillis();

        CatalogDBHelper dbHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<Map<String, Object>> queryResult = new ArrayList<Map<String, Object>>();

        final String SQL_QUERY = GET_ISSUE_PROPERTIES_SQL;
        XRLog.i("query: " + SQL_QUERY);

        Cursor cursor;
        try {
            // The id is bound as its decimal text, and a null Long becomes the text "null".
            cursor = db.rawQuery(SQL_QUERY, new String[]{String.valueOf(issueId)});
        } catch (SQLException e) {

            db.close();
            return new ArrayList<Map<String, Object>>();
        }
        XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");

        if (cursor.moveToFirst()) {
            do {
                try {
                    Map<String, Object> tmp = new HashMap<String, Object>();
                    // Each property row becomes a map with exactly three keys: issue_id as a Long,
                    // and name and value as strings.
                    tmp.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
                    tmp.put("name", cursor.getString(cursor.getColumnIndex("name")));
                    tmp.put("value", cursor.getString(cursor.getColumnIndex("value")));

                    // The rows are added in the order the table returns them, because the query
                    // has no ORDER BY.
                    queryResult.add(tmp);
                } catch (Exception e) {
                    // TODO: error handling
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        int queryStopTimestamp = (int) System.currentTimeMillis();
        int queryExecutionTime = queryStopTimestamp - queryStartTimestamp;
        XRLog.i("Query executed in " + queryExecutionTime + "ms");
        return queryResult;
    }

    /**
     * Returns the properties of all issues, mapped by issue id.
     *
     * @param appId The application id.
     * @return The map
     */
    @Override
    public Map<Long, Map<String, String>> getAllIssuesProperties(String appId) {
        int queryStartTimestamp = (int) System.currentTimeMillis();

        CatalogDBHelper dbHelper = CatalogDBHelper.getInstance(appId);
        // Opened writable although it runs only a SELECT.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Map<Long, Map<String, String>> queryResult = new HashMap<Long, Map<String, String>>();

        final String SQL_QUERY = GET_ALL_ISSUE_PROPERTIES_SQL;
        XRLog.i("query: " + SQL_QUERY);

        Cursor cursor;
        try {
            // An empty argument array is passed, because the query has no placeholders.
            cursor = db.rawQuery(SQL_QUERY, new String[]{});
        } catch (SQLException e) {
            db.close();
            return new HashMap<Long, Map<String, String>>();
        }
        XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");

        // Groups consecutive rows by issue_id, which works because the query orders by issue_id.
        // The -1 start value differs from the first id, assuming no issue has the id -1. For
        // example, rows (5,a,1), (5,b,2), (7,a,3) give 5→{a=1, b=2} and 7→{a=3}.
        Long currentId = Long.valueOf(-1);
        Map<String, String> properties = null;
        if (cursor.moveToFirst()) {
            do {
                try {
                    // The id is boxed so that compareTo can compare it with the current group's
                    // id.
                    Long newId = cursor.getLong(cursor.getColumnIndex("issue_id"));
                    /* A new issue id starts a new property map */
                    if (newId.compareTo(currentId) != 0) {

                        // On the first row the map is still null, so nothing is stored before the
                        // first group exists.
                        if (properties != null) {
                            queryResult.put(currentId, properties);
                        }

                        // Each new issue id starts a fresh map that collects this issue's name and
                        // value pairs.
                        properties = new HashMap<String, String>();
                    }

                    String key = cursor.getString(cursor.getColumnIndex("name"));
                    String value = cursor.getString(cursor.getColumnIndex("value"));
                    // A pair with a null name or value is skipped, but the issue still gets its
                    // map, which may be empty.
                    if (properties != null && key != null && value != null) {
                        properties.put(key, value);
                    }
                    // Remembers which issue the open map belongs to. A row that throws before this
                    // line leaves the current id unchanged.
                    currentId = newId;

                } catch (Exception e) {
                    // TODO: error handling
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
            // The last group is stored after the loop, because no later id change stores it. An
            // empty cursor skips this, so the map stays empty.
            queryResult.put(currentId, properties);

        }
        cursor.close();
        db.close();

        int queryStopTimestamp = (int) System.currentTimeMillis();
        int queryExecutionTime = queryStopTimestamp - queryStartTimestamp;
        XRLog.i("Query executed in " + queryExecutionTime + "ms");
        return queryResult;
    }

    /**
     * Returns a list of all distinct languages of the catalog issues.
     *
     * @param appId The application id.
     * @return The list of all available languages.
     */
    @Override
    public List<String> getIssueLanguages(String appId) {

        CatalogDBHelper dbHelper = CatalogDBHelper.getInstance(appId);
        // A plain read. This method does not log the elapsed time.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<String> languagesList = new ArrayList<String>();

        final String SQL_QUERY = GET_ISSUE_LANGUAGES_SQL;
        XRLog.i("query: " + SQL_QUERY);

        Cursor cursor;
        try {
            // SELECT DISTINCT returns each language value once, in no guaranteed order.
            cursor = db.rawQuery(SQL_QUERY, null);
        } catch (SQLException e) {

            db.close();
            // On failure the still empty list is returned after closing the database.
            return languagesList;
        }
        XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");

        if (cursor.moveToFirst()) {
            do {
                try {
                    // Each distinct language text becomes one entry.
                    languagesList.add(cursor.getString(cursor.getColumnIndex("language")));
                } catch (Exception e) {
                    // TODO: error handling
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return languagesList;
    }

    /**
     * Returns a MAP where every content sku is associated to the list of corresponding
     * IPurchaseableProduct objects.
     *
     * @param appId The application id.
     * @return The map where every content sku is associated to the list of corresponding
     * IPurchaseableProduct objects
     */
    @Override
    public Map<String, List<IPurchaseableProduct>> getSkuAliases(String appId) {
        int queryStartTimestamp = (int) System.currentTimeMillis();

        CatalogDBHelper dbHelper = CatalogDBHelper.getInstance(appId);
        // A readable handle is enough, since only a SELECT runs.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Map<String, List<IPurchaseableProduct>> queryResult = new HashMap<String, List<IPurchaseableProduct>>();

        final String SQL_QUERY = GET_PURCHASABLE_PRODUCT_SQL;
        XRLog.i("query: " + SQL_QUERY);

        Cursor cursor;
        try {
            // An empty argument array, because the query has no placeholders.
            cursor = db.rawQuery(SQL_QUERY, new String[]{});
        } catch (SQLException e) {

            db.close();
            return new HashMap<String, List<IPurchaseableProduct>>();
        }
        XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");

        if (cursor.moveToFirst()) {
            do {
                try {
                    Map<String, Object> tmp = new HashMap<String, Object>();
                    // The content sku is lowercased with the device's default locale and used as
                    // the map key, so "ABC" and "abc" share one list.
                    String contentSku = cursor.getString(cursor.getColumnIndex("content_sku")).toLowerCase(Locale.getDefault());
                    tmp.put("content_sku", contentSku);
                    tmp.put("product_sku", cursor.getString(cursor.getColumnIndex("product_sku")));
                    tmp.put("type", cursor.getString(cursor.getColumnIndex("type")));
                    tmp.put("store", cursor.getString(cursor.getColumnIndex("store")));

                /* Add the new tmp item to the result list */
                    if (queryResult.containsKey(contentSku)) {
                        queryResult.get(contentSku).add(new PurchasableProductWrapper(tmp));
                    } else {
                        queryResult.put(contentSku, new ArrayList<IPurchaseableProduct>());
                        queryResult.get(contentSku).add(new PurchasableProductWrapper(tmp));
                    }

                } catch (Exception e) {
                    // TODO: error handling
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        int queryStopTimestamp = (int) System.currentTimeMillis();
        int queryExecutionTime = queryStopTimestamp - queryStartTimestamp;
        XRLog.i("Query executed in " + queryExecutionTime + "ms");

        return queryResult;
    }

    /**
     * Returns a list of purchaseable product releases for the defined
     * store array, ordered by group sku.
     *
     * @param appId The application id.
     * @param store The String array containing the targeted stores.
     * @return List of purchaseable product releases
     */
    @Override
    public List<IPurchaseableProductRelease> getPurchaseableProductRelease(String appId, String[] store) {
        int queryStartTimestamp = (int) System.currentTimeMillis();

        CatalogDBHelper dbHelper = CatalogDBHelper.getInstance(appId);
        // A readable handle is enough, since only a SELECT runs.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<IPurchaseableProductRelease> queryResult = new ArrayList<IPurchaseableProductRelease>();

        String SQL_QUERY = GET_PURCHASEABLE_PRODUCTS_RELEASE;
        // Builds the store IN list the same way as the magazine filter. For example, two stores
        // give "(?," then "?) ", producing "(?,?) ", so the placeholder count matches the store
        // array bound below.
        for (int i = 0; i < store.length; i++) {
            if (i == 0 && store.length == 1) {
                SQL_QUERY = SQL_QUERY + "(?) ";
            } else if (i == 0) {
                SQL_QUERY = SQL_QUERY + "(?,";
            } else if (i == store.length - 1) {
                SQL_QUERY = SQL_QUERY + "?) ";
            } else {
                SQL_QUERY = SQL_QUERY + "?,";
            }
        }

        // Appends the group-sku ordering, so releases of the same group come out together.
        SQL_QUERY = SQL_QUERY + GET_PURCHASEABLE_PRODUCTS_RELEASE_ORDER_BY + ";";
        XRLog.i("query: " + SQL_QUERY);

        Cursor cursor;
        try {
            // The store array is passed directly as the bind arguments, one per placeholder, in
            // the same order.
            cursor = db.rawQuery(SQL_QUERY, store);
        } catch (SQLException e) {

            db.close();
            return new ArrayList<IPurchaseableProductRelease>();
        }
        XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");

        if (cursor.moveToFirst()) {
            do {
                try {
                    Map<String, Object> tmp = new HashMap<String, Object>();
                    // purchase is true only for the exact text "true".
                    tmp.put("purchase", cursor.getString(cursor.getColumnIndex("purchase")).equals("true"));
                    tmp.put("type", cursor.getString(cursor.getColumnIndex("type")));
                    tmp.put("store", cursor.getString(cursor.getColumnIndex("store")));
                    // The skus are lowercased, here with the default locale of toLowerCase(), so
                    // they compare consistently with the lowercased keys from getSkuAliases.
                    tmp.put("content_sku", cursor.getString(cursor.getColumnIndex("content_sku")).toLowerCase());
                    tmp.put("purchaseable_product_sku", cursor.getString(cursor.getColumnIndex("purchaseable_product_sku")).toLowerCase());
                    // group_sku is the content sku of the release pr2 that matched a listed store.
                    // A null here throws on toLowerCase, and that row is skipped.
                    String groupSkuJoinVal = cursor.getString(cursor.getColumnIndex("group_sku"));
                    tmp.put("group_sku", groupSkuJoinVal.toLowerCase());
                    // issue_id comes from the LEFT JOIN on the issue table by content sku.
                    tmp.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));

                    IPurchaseableProductRelease newProduct = new PurchasableProductReleaseWrapper(tmp);
                    queryResult.add(newProduct);
                } catch (Exception e) {
                    // TODO: error handling
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        int queryStopTimestamp = (int) System.currentTimeMillis();
        int queryExecutionTime = queryStopTimestamp - queryStartTimestamp;
        XRLog.i("Query executed in " + queryExecutionTime + "ms");

        return queryResult;
    }

    /**
     * Returns the reader properties of an issue from its first matching row. It returns null when
     * there is no row, when the query fails, or when the row cannot be mapped.
     */
    @Override
    public IIssueReaderProperties getIssueReaderProperties(String appId, Long issueId) {

        int queryStartTimestamp = (int) System.currentTimeMillis();

        CatalogDBHelper dbHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        IIssueReaderProperties queryResult = null;

        final String SQL_QUERY = GET_ISSUE_READER_PROPERTIES_SQL;
        XRLog.i("query: " + SQL_QUERY);

        Cursor cursor;
        try {
            // The issue id is bound as decimal text, and a null Long becomes "null".
            cursor = db.rawQuery(SQL_QUERY, new String[]{String.valueOf(issueId)});
        } catch (SQLException e) {

            db.close();
            // queryResult is still null here, so failure returns null after closing the database.
            return queryResult;
        }
        XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");

        if (cursor.moveToFirst()) {
            try {
                Map<String, Object> tmp = new HashMap<String, Object>();
                // The issue id is read back as text, while the directions and page counts are read
                // as ints.
                tmp.put("issue_id", cursor.getString(cursor.getColumnIndex("issue_id")));
                tmp.put("h_direction", cursor.getInt(cursor.getColumnIndex("h_direction")));
                tmp.put("v_direction", cursor.getInt(cursor.getColumnIndex("v_direction")));
                tmp.put("landscape_pages", cursor.getInt(cursor.getColumnIndex("landscape_pages")));
                tmp.put("portrait_pages", cursor.getInt(cursor.getColumnIndex("portrait_pages")));

                // The wrapper is assigned only after all five columns were read, so a partly read
                // row leaves the result null.
                queryResult = new IssueReaderPropertiesWrapper(tmp);
            } catch (Exception e) {
                // TODO: error handling
                e.printStackTrace();
            }
        }
        cursor.close();
        db.close();

        int queryStopTimestamp = (int) System.currentTimeMillis();
        int queryExecutionTime = queryStopTimestamp - queryStartTimestamp;
        XRLog.i("Query executed in " + queryExecutionTime + "ms");

        return queryResult;
    }

    /**
     * Returns a List<Long> of issueIds from database
     *
     * @return The List<Long> containing issueIds
     */
    @Override
    public List<Long> getIssueIds() {
        // Unlike the other methods, the app id comes from the app configuration, not from a
        // parameter.
        String appId = VPApplication.getInstance().getVPConfiguration().getAppId();

        CatalogDBHelper dbHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<Long> ids = new ArrayList<Long>();

        // Reuses GET_ISSUES_SQL with the current time as cutoff, without the dev-mode override of
        // getIssues. Only the id column is read.
        final String SQL_QUERY = GET_ISSUES_SQL;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);

        Cursor cursor;
        try {
            Date now = new Date();
            cursor = db.rawQuery(SQL_QUERY, new String[]{dateFormat.format(now)});
        } catch (SQLException e) {
            // The failure is logged and the empty list is returned, leaving the handle open.
            if (DEBUG) XRLog.e("SQLException in onUpdate");
            return ids;
        }

        XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
        if (cursor.moveToFirst()) {
            do {
                try {
                    // Ids are collected in the query's release-date order.
                    ids.add(cursor.getLong(cursor.getColumnIndex("id")));
                } catch (Exception e) {
                    // TODO: error handling
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return ids;
    }

    /**
     * Returns a single item with the specified issue code.
     *
     * @param appId     The application id.
     * @param issueCode The issue code
     * @return The catalog item, or null if none was found
     */
    @Override
    public ICatalogItem getIssueWithIssueCode(String appId, String issueCode) {

        int queryStartTimestamp = (int) System.currentTimeMillis();

        CatalogDBHelper dbHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Map<String, Object> tmp = null;

        final String SQL_QUERY = GET_ISSUE_WITH_ISSUE_CODE_SQL;
        XRLog.i("query: " + SQL_QUERY + " appId:" + appId);

        // String.valueOf turns a null issue code into the text "null", which is then matched
        // literally. As in getIssue, there is no try around this call, so an SQLException reaches
        // the caller.
        Cursor cursor = db.rawQuery(SQL_QUERY, new String[]{String.valueOf(issueCode)});
        XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");

        // Only the first row with this code is read.
        if (cursor.moveToFirst()) {

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);

            try {
                tmp = new HashMap<String, Object>();
                String sku = cursor.getString(cursor.getColumnIndex("sku"));
                tmp.put("id", cursor.getLong(cursor.getColumnIndex("id")));
                tmp.put("issue_code", cursor.getString(cursor.getColumnIndex("issue_code")));
                tmp.put("magazine_id", cursor.getString(cursor.getColumnIndex("magazine_id")));
                tmp.put("year", cursor.getInt(cursor.getColumnIndex("year")));
                tmp.put("number", cursor.getString(cursor.getColumnIndex("number")));
                tmp.put("label", cursor.getString(cursor.getColumnIndex("label")));
                tmp.put("teaser", cursor.getString(cursor.getColumnIndex("teaser")));
                tmp.put("sku", sku);
                tmp.put("language", cursor.getString(cursor.getColumnIndex("language")));
                tmp.put("published", cursor.getString(cursor.getColumnIndex("published")).equals("true"));
                tmp.put("test", cursor.getString(cursor.getColumnIndex("test")).equals("true"));
                tmp.put("free", cursor.getString(cursor.getColumnIndex("free")).equals("true"));
                tmp.put("release_date", dateFormat.parse(cursor.getString(cursor.getColumnIndex("release_date"))));
                tmp.put("release_id", cursor.getInt(cursor.getColumnIndex("release_id")));
                tmp.put("release_rank", cursor.getInt(cursor.getColumnIndex("release_rank")));
                tmp.put("latest_export", dateFormat.parse(cursor.getString(cursor.getColumnIndex("latest_export"))));
                String summaryString = cursor.getString(cursor.getColumnIndex("summary"));
                tmp.put("summary", summaryString.equals("true") || summaryString.equals("1"));
                String previewString = cursor.getString(cursor.getColumnIndex("preview"));
                tmp.put("preview", previewString.equals("true") || previewString.equals("1"));

                tmp.put("magazine_name", cursor.getString(cursor.getColumnIndex(CatalogDataSource.AS_MAGAZINE_NAME)));
                tmp.put("publisher_name", cursor.getString(cursor.getColumnIndex(CatalogDataSource.AS_PUBLISHER_NAME)));

                /* Attempt to retrieve magazine edition id, if available */
                if (cursor.getColumnIndex("magazine_edition_id") != -1) {
                    tmp.put("magazine_edition_id", cursor.getString(cursor.getColumnIndex("magazine_edition_id")));
                }
            } catch (Exception e) {
                // TODO: error handling
                e.printStackTrace();
                // A mapping failure drops the partly filled map, so the caller gets null.
                tmp = null;
            }
        }
        cursor.close();
        db.close();

        int queryStopTimestamp = (int) System.currentTimeMillis();
        int queryExecutionTime = queryStopTimestamp - queryStartTimestamp;
        XRLog.i("Query executed in " + queryExecutionTime + "ms");
        // Returns null when no issue has the code, as getIssue and getIssueWithSku do.
        return tmp != null ? new CatalogItemWrapper(tmp) : null;
    }

    /**
     * Method to get plattform category tree
     *
     * @param appId    application id
     * @param language device language
     * @return category tree
     */
    @Override
    public List<ICategoryItem> getCategoryTree(String appId, String language) {
        int queryStartTimestamp = (int) System.currentTimeMillis();

        CatalogDBHelper dbHelper = CatalogDBHelper.getInstance(appId);
        // A readable handle is enough, since only a SELECT runs.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<ICategoryItem> queryResult = new ArrayList<ICategoryItem>();

        final String SQL_QUERY = GET_CATEGORY_TREE_SQL;
        XRLog.i("query: " + SQL_QUERY);

        Cursor cursor;
        try {
            // The language fills the placeholder used for localizedName, selecting the translation
            // in that language when one exists.
            cursor = db.rawQuery(SQL_QUERY, new String[]{language});
        } catch (SQLException e) {
            db.close();
            return new ArrayList<ICategoryItem>();
        }

        XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");

        if (cursor.moveToFirst()) {
            // Holds the child list of the most recent category or carousel row. Rows read before
            // any such row are added to this initial list, which is not part of the result.
            List<ICategoryItem> childs = new ArrayList<ICategoryItem>();

            do {
                try {
                    Map<String, Object> tmp = new HashMap<String, Object>();
                    String type = cursor.getString(cursor.getColumnIndex("type"));

                    tmp.put("id", cursor.getLong(cursor.getColumnIndex("id")));
                    // parent is read as a long for every row, including top-level rows where the
                    // query leaves it NULL.
                    tmp.put("parent", cursor.getLong(cursor.getColumnIndex("parent")));
                    tmp.put("type", type);

                    String catName = cursor.getString(cursor.getColumnIndex(CatalogDataSource.AS_CATEGORY_NAME));
                    String magName = cursor.getString(cursor.getColumnIndex(CatalogDataSource.AS_MAGAZINE_ID));
                    // localizedName is NULL when the row has no translation at all, and also when
                    // it has translations but none in the requested language.
                    String localization = cursor.getString(cursor.getColumnIndex("localizedName"));

                    // The translation wins when present; otherwise the name computed by the query
                    // is used. For a child row that is the parent's item.
                    tmp.put("category_name", localization != null ? localization : catName);
                    // For a child row this holds its own item, and for a top-level row it holds
                    // null.
                    tmp.put("magazine_id", magName);

                    tmp.put("category_position",
                            cursor.getInt(cursor.getColumnIndex(CatalogDataSource.AS_CATEGORY_POSITION)));
                    tmp.put("magazine_position",
                            cursor.getInt(cursor.getColumnIndex(CatalogDataSource.AS_MAGAZINE_POSITION)));

                    // A category or carousel row becomes a top-level entry, and later rows go into
                    // its child list. This relies on the query order placing each parent before
                    // its children. Any other type is attached as a child of the most recent
                    // parent.
                    if (type.equals("category") || type.equals("carousel")) {
                        ICategoryItem categoryItem = new CategoryWrapper(tmp);
                        // Children are then added to the list obtained from the new parent's
                        // getChilds.
                        childs = (List<ICategoryItem>) categoryItem.getChilds();
                        queryResult.add(categoryItem);
                    } else {
                        ICategoryItem child = new CategoryWrapper(tmp);
                        childs.add(child);
                    }
                } catch (Exception e) {
                    // TODO: error handling
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        int queryStopTimestamp = (int) System.currentTimeMillis();
        int queryExecutionTime = queryStopTimestamp - queryStartTimestamp;
        XRLog.i("Query executed in " + queryExecutionTime + "ms");
        return queryResult;
    }

    /**
     * Method to get plattform category tree. Multilevel version.
     *
     * @param appId    application id
     * @param language device language
     * @return category tree
     */
    @Override
    public ICategoryItemExtended getCategoryTreeMultilevel(String appId, String language) {
        int queryStartTimestamp = (int) System.currentTimeMillis();

        CatalogDBHelper dbHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // A flat list of every category row, linked into a tree after the cursor is closed.
        List<ICategoryItemExtended> queryResult = new ArrayList<ICategoryItemExtended>();

        final String SQL_QUERY = GET_ALL_CATEGORIES_SQL;
        XRLog.i("query: " + SQL_QUERY);

        Cursor cursor;
        try {
            // All rows of the category table are read, with no ordering and no language filter.
            // Localization is applied per item later.
            cursor = db.rawQuery(SQL_QUERY, new String[]{});
        } catch (SQLException e) {
            db.close();
            // Unlike the list methods, a failed query returns null here rather than an empty root.
            return null;
        }

        XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");

        if (cursor.moveToFirst()) {
            do {
                try {
                    Map<String, Object> tmp = new HashMap<String, Object>();

                    tmp.put("id", cursor.getLong(cursor.getColumnIndex("id")));
                    tmp.put("item", cursor.getString(cursor.getColumnIndex("item")));
                    tmp.put("parent", cursor.getLong(cursor.getColumnIndex("parent")));
                    tmp.put("type", cursor.getString(cursor.getColumnIndex("type")));
                    tmp.put("position", cursor.getInt(cursor.getColumnIndex("position")));

                    // The language is handed to each wrapper together with the raw row values.
                    ICategoryItemExtended categoryItem = new CategoryWrapperExtended(language, tmp);
                    queryResult.add(categoryItem);

                } catch (Exception e) {
                    // TODO: error handling
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        int queryStopTimestamp = (int) System.currentTimeMillis();
        int queryExecutionTime = queryStopTimestamp - queryStartTimestamp;
        XRLog.i("Query executed in " + queryExecutionTime + "ms");

        // The root is a wrapper over an empty map. It only carries the top-level children and
        // issues.
        ICategoryItemExtended itemWrapper = new CategoryWrapperExtended(language, new HashMap<String, Object>());
        Map<Long, List<ICategoryItemExtended>> categories = new HashMap<Long, List<ICategoryItemExtended>>();
        Map<Long, List<ICategoryItemExtended>> issues = new HashMap<Long, List<ICategoryItemExtended>>();

        for (ICategoryItemExtended item : queryResult) {
            // A missing parent id is treated as 0, so rows with parent NULL or 0 both end up under
            // the root.
            long parentId = item.getParentId() == null ? 0L : item.getParentId();
            // Rows of type "issue" go into the issues index. Every other type is indexed as a
            // category under its parent id.
            if (item.getType().equals("issue")) {
                if (!issues.containsKey(parentId)) {
                    issues.put(parentId, new LinkedList<ICategoryItemExtended>());
                }

                issues.get(parentId).add(item);
            } else {
                if (!categories.containsKey(parentId)) {
                    categories.put(parentId, new LinkedList<ICategoryItemExtended>());
                }

                // Runs one extra localization query per category item. The main cursor and its
                // database are already closed at this point.
                addCategoryLocalization(appId, item);
                categories.get(parentId).add(item);
            }
        }

        // Links the indexed items into a tree before the root picks up its children.
        setupHierarchy(categories, issues);

        // Top-level categories and issues are those with parent id 0. If none exist, the root
        // receives null from the map lookup.
        itemWrapper.setChilds(categories.get(0L));
        itemWrapper.setIssues(issues.get(0L));

        return itemWrapper;
    }

    /**
     * For every category item, attaches the list of categories whose parent id equals its id, and
     * the same for issues, or a new empty list when there are none. The lists are shared rather
     * than copied. For example, item 4 gets the same list stored under key 4, so each category
     * object is reachable through exactly the list of its parent id.
     */
    private void setupHierarchy(Map<Long, List<ICategoryItemExtended>> categories,
                                Map<Long, List<ICategoryItemExtended>> issues) {
        for (List<ICategoryItemExtended> child : categories.values()) {
            for (ICategoryItemExtended item : child) {
                // The long id is boxed to match the map's Long keys, so that the lookups by id
                // actually find entries.
                item.setChilds(categories.containsKey(Long.valueOf(item.getId()))
                        ? categories.get(Long.valueOf(item.getId()))
                        : new ArrayList<ICategoryItemExtended>());
                item.setIssues(issues.containsKey(Long.valueOf(item.getId()))
                        ? issues.get(Long.valueOf(item.getId()))
                        : new ArrayList<ICategoryItemExtended>());
            }
        }
    }

    /**
     * Loads every translation row of one category and adds them to the item as language and text
     * pairs. It opens and closes its own database handle. A failed query or row leaves the item
     * without those translations.
     */
    private void addCategoryLocalization(String appId, ICategoryItemExtended item) {
        int queryStartTimestamp = (int) System.currentTimeMillis();

        CatalogDBHelper dbHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        final String SQL_QUERY = GET_CATEGORY_LOCALIZATION_WHERE_ID_SQL;
        XRLog.i("query: " + SQL_QUERY);

        Cursor cursor;
        try {
            // The category id is bound as decimal text.
            cursor = db.rawQuery(SQL_QUERY, new String[]{String.valueOf(item.getId())});
        } catch (SQLException e) {
            db.close();
            return;
        }

        XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");

        if (cursor.moveToFirst()) {
            do {
                try {
                    String locale = cursor.getString(cursor.getColumnIndex("language"));
                    String localizedItem = cursor.getString(cursor.getColumnIndex("item"));

                    // Every stored language is added, not just the device language. Choosing one
                    // is left to the item.
                    item.addLocalizedItem(locale, localizedItem);

                } catch (Exception e) {
                    // TODO: error handling
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        int queryStopTimestamp = (int) System.currentTimeMillis();
        int queryExecutionTime = queryStopTimestamp - queryStartTimestamp;
        XRLog.i("Query executed in " + queryExecutionTime + "ms");
    }

    /**
     * Getter for magazine editions.
     *
     * @param appId The application id
     * @return The magazine editions mapped by edition id
     */
    @Override
    public Map<String, IMagazineEdition> getMagazineEditions(String appId) {

        int queryStartTimestamp = (int) System.currentTimeMillis();

        CatalogDBHelper dbHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // A LinkedHashMap keeps the query's magazine-then-position order in the result.
        Map<String, IMagazineEdition> queryResult = new LinkedHashMap<String, IMagazineEdition>();

        final String SQL_QUERY = GET_MAGAZINE_EDITIONS_SQL;
        XRLog.i("query: " + SQL_QUERY);

        Cursor cursor;
        try {
            // No arguments are bound, because the query has no placeholders.
            cursor = db.rawQuery(SQL_QUERY, null);
        } catch (SQLException e) {
            db.close();
            return new LinkedHashMap<String, IMagazineEdition>();
        }
        XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");

        if (cursor.moveToFirst()) {
            do {
                try {
                    Map<String, Object> tmp = new HashMap<String, Object>();
                    tmp.put("id", cursor.getString(cursor.getColumnIndex("id")));
                    tmp.put("magazine_id", cursor.getString(cursor.getColumnIndex("magazine_id")));
                    tmp.put("name", cursor.getString(cursor.getColumnIndex("name")));
                    tmp.put("position", cursor.getInt(cursor.getColumnIndex("position")));
                    tmp.put("default_language", cursor.getString(cursor.getColumnIndex("default_language")));

                    final IMagazineEdition magEdition = new MagazineEditionWrapper(tmp);

                    // Keyed by edition id. A repeated id replaces the earlier edition but keeps
                    // that key's original place in the insertion order.
                    queryResult.put(magEdition.getId(), magEdition);
                } catch (Exception e) {
                    // TODO: error handling
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        final int queryStopTimestamp = (int) System.currentTimeMillis();
        final int queryExecutionTime = queryStopTimestamp - queryStartTimestamp;
        XRLog.i("Query executed in " + queryExecutionTime + "ms");

        return queryResult;

    }

    /**
     * Getter for magazine supplements.
     *
     * @param appId The application id
     * @return result
     */
    @Override
    public Map<String, List<String>> getMagazineSupplements(String appId) {

        int queryStartTimestamp = (int) System.currentTimeMillis();

        CatalogDBHelper dbHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // A LinkedHashMap keeps parent magazines in the query's parent_magazine_id order.
        Map<String, List<String>> queryResult = new LinkedHashMap<String, List<String>>();

        final String SQL_QUERY = GET_MAGAZINE_SUPPLEMENTS_SQL;
        XRLog.i("query: " + SQL_QUERY);

        Cursor cursor;
        try {
            cursor = db.rawQuery(SQL_QUERY, null);
        } catch (SQLException e) {
            db.close();
            return new LinkedHashMap<String, List<String>>();
        }
        XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");

        if (cursor.moveToFirst()) {
            do {
                try {
                    Map<String, Object> tmp = new HashMap<String, Object>();
                    tmp.put("parent_magazine_id",
                            cursor.getString(cursor.getColumnIndex("parent_magazine_id")));
                    tmp.put("supplement_magazine_id",
                            cursor.getString(cursor.getColumnIndex("supplement_magazine_id")));
                    tmp.put("application_name",
                            cursor.getString(cursor.getColumnIndex("application_name")));

                    final IMagazineSupplement magSupplement = new MagazineSupplementWrapper(tmp);

                    // The first supplement of a parent magazine creates its list.
                    if (queryResult.get(magSupplement.getParentMagazineId()) == null) {
                        queryResult.put(magSupplement.getParentMagazineId(), new LinkedList<String>());
                    }

                    // Supplement ids are appended in row order, so each parent maps to all of its
                    // supplement magazine ids.
                    queryResult.get(magSupplement.getParentMagazineId()).add(magSupplement.getSupplementMagazineId());

                } catch (Exception e) {
                    // TODO: error handling
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        final int queryStopTimestamp = (int) System.currentTimeMillis();
        final int queryExecutionTime = queryStopTimestamp - queryStartTimestamp;
        XRLog.i("Query executed in " + queryExecutionTime + "ms");

        return queryResult;
    }
}
