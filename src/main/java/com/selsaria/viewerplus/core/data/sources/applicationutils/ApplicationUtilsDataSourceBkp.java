/*
 * Stores and reads per-issue user data in the SQLite database from ApplicationUtilsDBHelper: bound
 * pages and articles, bookmarks, drawn paths, notes, highlights, screen captures, digitest records
 * and purchase authorizations. Most methods get the database from the helper singleton, run one
 * raw query, insert, update or delete, log the elapsed time and close the database before
 * returning. Reads copy each row into a map keyed by column name and wrap it; writes unwrap an
 * interface into a map and then into ContentValues. Some reads resolve stored ids through
 * IssueDataSource or CatalogDataSource, and a read that hits SQLException returns whatever it had
 * built, usually empty or null.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.data.sources.applicationutils.helper.ApplicationUtilsDBHelper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces.IApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.BookmarkWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.DigitestWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.HighLightWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.NoteWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.PathWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.ScreenCaptureWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.HighlightType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IDigitest;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlight;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlightedItem;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.ILocalIssueProperties;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IPath;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IScreenCapture;
import com.selsaria.viewerplus.core.data.sources.catalog.CatalogDataSource;
import com.selsaria.viewerplus.core.data.sources.catalog.interfaces.ICatalogDataSource;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.IssueDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.ReceiptResponse;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data source implementation
 */
public class ApplicationUtilsDataSourceBkp implements IApplicationUtilsDataSource {

    /**
     * Single shared instance created lazily by getInstance; the class keeps no other fields, so
     * nothing carries over from one call to the next except what is stored in the database.
     */
    private static ApplicationUtilsDataSourceBkp mInstance;

    /**
     * Full SELECT statements like this one go to rawQuery with their ? markers bound in order from
     * a String array; the fragments further down that start at a column name are where clauses for
     * delete and update instead.
     */
    private static final String GET_ALL_AUTHORIZATIONS_SQL = "SELECT * FROM purchase_authorization;";
    private static final String GET_ALL_PATHS_SQL = "SELECT * FROM path;";
    private static final String GET_PATHS_WHERE_ID_SQL = "SELECT * FROM path WHERE id=?;";
    private static final String GET_ALL_BOOKMARKS_SQL = "SELECT * FROM bookmark_obj;";
    /**
     * ORDER BY page_id is what lets getPathsForIssue split the rows into one list per page in a
     * single pass; without it the rows of one page could be scattered and a later run of the same
     * page would replace the earlier one in the map.
     */
    private static final String GET_PATHS_WHERE_ISSUE_ID_SQL = "SELECT * FROM path WHERE issue_id=? ORDER BY page_id;";
    private static final String GET_PATHS_WHERE_ISSUE_ID_AND_PAGE_ID_SQL = "SELECT * FROM path WHERE issue_id=? AND page_id=?;";
    /**
     * GROUP BY page_id without an aggregate function makes SQLite return one row per page, and
     * which path of that page fills the other columns is not fixed by the query;
     * getHighlightedItems uses it to get one representative item per page.
     */
    private static final String GET_ONE_PATH_FOR_EVERY_PAGE_SQL = "SELECT * FROM path WHERE issue_id=? GROUP BY page_id ORDER BY page_id;";
    private static final String GET_BOOKMARK_WHERE_ID_SQL = "SELECT * FROM bookmark_obj WHERE id=?;";
    private static final String GET_BOOKMARKS_WHERE_ISSUE_ID_AND_TYPE_SQL = "SELECT * FROM bookmark_obj WHERE issue_id=? AND type=?;";
    private static final String GET_BOOKMARKS_WHERE_ISSUE_ID_AND_OBJECT_ID_AND_TYPE_SQL = "SELECT * FROM bookmark_obj WHERE issue_id=? AND obj_id=? AND type=?;";
    /**
     * Where clause fragments such as this one are passed as the whereClause argument of
     * SQLiteDatabase.delete or update, which builds the statement around them and binds the ?
     * values from the argument array in order.
     */
    private static final String HIGHLIGHT_WHERE_ISSUE_ID_SQL = "issue_id=?;";
    private static final String DELETE_DIGITEST_WHERE_ISSUE_ID_SQL = "issue_id=?;";
    private static final String DELETE_PATH_WHERE_ISSUE_ID_AND_PAGE_ID_SQL = "issue_id=? AND page_id=? ;";
    private static final String DELETE_PATH_WHERE_ISSUE_ID_SQL = "issue_id=? ;";
    private static final String GET_AUTHORIZATION_WHERE_SKU_SQL = "SELECT * FROM purchase_authorization WHERE sku=?;";
    private static final String GET_ALL_AUTHORIZATIONS_IDS_SQL = "SELECT * FROM purchase_auth_id;";
    private static final String UPDATE_PURCHASE_AUTHORIZATION_WHERE_SQL = "sku=?;";
    private static final String AUTHORIZATIONS_WHERE_ID_SQL = "auth_id=?;";
    private static final String DELETE_PATH_WHERE_SQL = "id=?;";
    private static final String BOOKMARK_WHERE_OBJ_ID_AND_TYPE_SQL = "issue_id=? AND obj_id=? AND type=?;";
    private static final String BOOKMARK_WHERE_TYPE_SQL = "issue_id=? AND type=?;";
    private static final String HIGHLIGHT_WHERE_ARTICLE_ID_AND_ISSUE_ID_SQL = "referenceId=? AND issue_id=?;";
    private static final String DELETE_ALL_BOOKMARKS_WHERE_SQL = "issue_id=?;";
    private static final String BOOKMARK_WHERE_ID_SQL = "id=?;";
    private static final String GET_ALL_HIGHLIGHTS_SQL = "SELECT * FROM highlight;";
    private static final String GET_HIGHLIGHTS_WHERE_ISSUE_ID_SQL = "SELECT * FROM highlight WHERE issue_id=?;";
    private static final String GET_HIGHLIGHTS_WHERE_ARTICLE_ID_AND_ISSUE_ID_SQL = "SELECT * FROM highlight WHERE referenceId=? AND issue_id=?;";
    private static final String DELETE_SCREEN_CAPTURE_WHERE_ISSUE_ID_SQL = "issue_id=?;";
    private static final String GET_ALL_SCREEN_CAPTURES_SQL = "SELECT * FROM screencapture";
    private static final String GET_SCREEN_CAPTURE_WHERE_ID_SQL = "SELECT * FROM screencapture WHERE id=?;";
    private static final String HIGHLIGHT_WHERE_ARTICLE_ID_SQL = "referenceId=?;";
    private static final String IS_PAGE_BINDED_SQL = "SELECT * FROM binded_page WHERE id=?;";
    private static final String IS_ARTICLE_BINDED_SQL = "SELECT * FROM binded_article WHERE id=?;";
    private static final String GET_BINDED_PAGES_WHERE_ISSUE_ID_SQL = "SELECT * FROM binded_page WHERE issue_id=?;";
    private static final String GET_BINDED_ARTICLES_WHERE_ISSUE_ID_SQL = "SELECT * FROM binded_article WHERE issue_id=?;";
    /**
     * UNION merges the issue and app pairs of both binding tables and drops duplicates, so an
     * issue with both bound pages and bound articles appears once.
     */
    private static final String GET_BINDED_ISSUES_SQL = "SELECT * FROM (SELECT issue_id, app_id from binded_article UNION SELECT issue_id, app_id from binded_page);";
    private static final String SCREEN_CAPTURE_WHERE_ID_SQL = "id=?;";
    private static final String SCREEN_CAPTURE_WHERE_ISSUE_ID_SQL = "issue_id=? AND id=?;";
    private static final String GET_ALL_NOTES_SQL = "SELECT * FROM note";
    private static final String GET_ALL_DIGITESTS_SQL = "SELECT * FROM digitest";
    private static final String NOTE_WHERE_ISSUE_ID_AND_TYPE_SQL = "issue_id=? AND obj_id=? AND type=?;";
    private static final String GET_ANNOTATED_OBJECTS_WHERE_ISSUE_ID_SQL = "SELECT * FROM note WHERE issue_id=?;";
    private static final String GET_ANNOTATED_OBJECTS_WHERE_ISSUE_ID_AND_TYPE_SQL = "SELECT * FROM note WHERE issue_id=? AND type=?;";
    /**
     * Sorting by obj_id first keeps all notes of one object next to each other, and timestamp DESC
     * puts the newest note of that object first; the grouped note reads depend on this order.
     */
    private static final String GET_NOTE_WHERE_ISSUE_ID_AND_TYPE_SQL = "SELECT * FROM note WHERE issue_id=? AND type=? ORDER BY obj_id,timestamp DESC;";
    private static final String NOTE_WHERE_ISSUE_ID_AND_DISPLAY_MODE_SQL = "issue_id=? AND display_mode=? ORDER BY obj_id,timestamp DESC;";
    private static final String GET_NOTE_WHERE_ISSUE_ID_AND_DISPLAY_MODE_SQL = "SELECT * FROM note WHERE issue_id=? AND display_mode=? ORDER BY obj_id,timestamp DESC;";
    private static final String NOTE_WHERE_ID_SQL = "id=?;";
    private static final String GET_NOTE_WHERE_ID_SQL = "SELECT * FROM note WHERE id=?;";
    /**
     * DISTINCT yields one row per issue and app pair however many bookmarks that issue holds.
     */
    private static final String GET_BOOKMARKED_ISSUES_SQL = "SELECT DISTINCT issue_id, app_id FROM bookmark_obj;";
    /**
     * Issues count as highlighted here when they have at least one row in the path table, not in
     * the highlight table.
     */
    private static final String GET_HIGHLIGHTED_ISSUES_SQL = "SELECT DISTINCT issue_id,app_id FROM path;";
    private static final String GET_ANNOTATED_ISSUES_SQL = "SELECT DISTINCT issue_id,app_id FROM note;";
    private static final String DELETE_NOTE_WHERE_ISSUE_ID_SQL = "issue_id=?;";
    private static final String DIGITEST_WHERE_ID_SQL = "id=?;";
    /**
     * This clause matches on issue, page and area together; deleteDigitests binds its three
     * arguments in that order.
     */
    private static final String DIGITEST_WHERE_ISSUE_ID_SQL = "issue_id=? AND page_id=? AND area_id=?;";
    private static final String DIGITEST_WHERE_PAGE_ID_AND_AREA_ID_SQL = "page_id=? AND area_id=?;";
    private static final String GET_DIGITEST_WHERE_PAGE_ID_AND_AREA_ID_SQL = "SELECT * FROM digitest WHERE page_id=? AND area_id=?;";
    private static final String DELETE_BINDED_ARTICLE_WHERE_SQL = "id=?;";
    private static final String DELETE_BINDED_PAGE_WHERE_SQL = "id=?;";


    /**
     * synchronized keeps two threads from both seeing null and creating two instances; after the
     * first call the same object is always returned.
     */
    public static synchronized ApplicationUtilsDataSourceBkp getInstance() {
        if (mInstance == null) {
            mInstance = new ApplicationUtilsDataSourceBkp();
        }
        return mInstance;
    }

    /**
     * The private constructor leaves getInstance as the only way to obtain the object.
     */
    private ApplicationUtilsDataSourceBkp(){}

    /**
     * Gates the query and timing logs; because it is a compile-time constant set to true, the logs
     * wrapped in if (DEBUG) always run.
     */
    private static final boolean DEBUG = true;

    /**
     * Records that a page is bound by inserting its id, its issue id and the given application id
     * into binded_page. The map from unwrap must hold Long values under id and issue_id, and
     * applicationId must be a String, or the casts throw before anything is inserted. The method
     * reports true only when the row id that insert returns equals the page id written; insert
     * returns -1 on failure, so a rejected row gives false for any real page id.
     */
    @Override
    public boolean savePage(Object applicationId, IPage objectToSave) {

        // Milliseconds are truncated to int here and after the work; the difference stays right
        // because int subtraction wraps, so t1 = 2147483000 and a later raw value that wraps to
        // -2147483296 still give d = 1000, as long as the real interval is under about 24.8 days.
        // The same timing pattern recurs in most methods below.
        int t1 = (int) System.currentTimeMillis();


        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        long result;
        Map<String, Object> columnData = objectToSave.unwrap();
        long issue_id = (long) columnData.get("issue_id");
        long obj_id = (long) columnData.get("id");
        String app_id = (String) applicationId;

        ContentValues values = new ContentValues();
        values.put("id", obj_id);
        values.put("issue_id", issue_id);
        values.put("app_id", app_id);

        // insert returns the new row id or -1; no conflict algorithm is given, so a rejected row
        // is reported only through that -1.
        result = database.insert("binded_page", null, values);
        // Closing right after the insert means the next call obtains the database from the helper
        // again; no handle is kept between calls.
        database.close();

        int t2 = (int) System.currentTimeMillis();
        int d = t2 - t1;
        if (DEBUG) {
            XRLog.i("Query executed in " + d + "ms");
        }
        return (obj_id == result);
    }


    /**
     * Same as savePage, but the row goes into binded_article; the returned flag again compares the
     * inserted row id with the article id, so both must be equal for true.
     */
    @Override
    public boolean saveArticle(Object applicationId, IArticle objectToSave) {
        int t1 = (int) System.currentTimeMillis();


        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        long result;
        Map<String, Object> columnData = objectToSave.unwrap();
        long issue_id = (long) columnData.get("issue_id");
        long obj_id = (long) columnData.get("id");
        String app_id = (String) applicationId;

        ContentValues values = new ContentValues();
        values.put("id", obj_id);
        values.put("issue_id", issue_id);
        values.put("app_id", app_id);

        result = database.insert("binded_article", null, values);
        database.close();

        int t2 = (int) System.currentTimeMillis();
        int d = t2 - t1;
        if (DEBUG) {
            XRLog.i("Query executed in " + d + "ms");
        }
        return (obj_id == result);
    }


    /**
     * Removes the binding row whose id equals the page's id and reports whether at least one row
     * was deleted; the issue id is not part of the match, so the page id alone identifies the
     * binding.
     */
    @Override
    public boolean deletePage(IPage objectToDelete) {

        int t1 = (int) System.currentTimeMillis();

        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        int n;
        Map<String, Object> columnData = objectToDelete.unwrap();
        XRLog.i("delete bindedPage where:" + DELETE_BINDED_PAGE_WHERE_SQL);

        // String.valueOf turns the boxed id into its decimal text for the placeholder; if the map
        // has no id, the placeholder receives the text "null".
        String id = String.valueOf(columnData.get("id"));

        // delete returns the number of rows removed, and the single ? of the fragment takes the
        // page id text.
        n = database.delete("binded_page", DELETE_BINDED_PAGE_WHERE_SQL, new String[]{id});
        database.close();


        int t2 = (int) System.currentTimeMillis();
        int d = t2 - t1;
        if (DEBUG) {
            XRLog.i("Query executed in " + d + "ms");
        }
        return (n > 0);

    }

    /**
     * Mirror of deletePage for binded_article: deletes by article id only and returns true when
     * one or more rows went away.
     */
    @Override
    public boolean deleteArticle(IArticle objectToDelete) {
        int t1 = (int) System.currentTimeMillis();

        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        int n;
        Map<String, Object> columnData = objectToDelete.unwrap();
        XRLog.i("delete bindedArticle where:" + DELETE_BINDED_ARTICLE_WHERE_SQL);

        String id = String.valueOf(columnData.get("id"));

        n = database.delete("binded_article", DELETE_BINDED_ARTICLE_WHERE_SQL, new String[]{id});
        database.close();

        int t2 = (int) System.currentTimeMillis();
        int d = t2 - t1;
        if (DEBUG) {
            XRLog.i("Query executed in " + d + "ms");
        }
        return (n > 0);
    }

    /**
     * Answers whether any binded_page row has this id by checking the cursor's row count; an
     * SQLException from the query leaves the default false. The id is converted with
     * String.valueOf, so a Long 42 and an Integer 42 bind the same text.
     */
    @Override
    public boolean isPageBinded(Object pageId) {
        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getReadableDatabase();
        boolean result = false;

        if (DEBUG) {
            XRLog.i("query: " + IS_PAGE_BINDED_SQL);
        }

        try {
            String p = String.valueOf(pageId);
            Cursor cursor = database.rawQuery(IS_PAGE_BINDED_SQL, new String[]{p});
            // Only whether the count is above zero matters; the row contents are never read.
            if (cursor.getCount() > 0) {
                result = true;
            } else {
                result = false;
            }
            int t2 = (int) System.currentTimeMillis();
            int d = t2 - t1;
            if (DEBUG) {
                XRLog.i("Query executed in " + d + "ms");
            }
            cursor.close();
        } catch (SQLException e) {
        }
        database.close();
        return result;
    }

    /**
     * Same row-count test as isPageBinded, run against binded_article.
     */
    @Override
    public boolean isArticleBinded(Object articleId) {
        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getReadableDatabase();
        boolean result = false;

        if (DEBUG) {
            XRLog.i("query: " + IS_ARTICLE_BINDED_SQL);
        }

        try {
            String a = String.valueOf(articleId);
            Cursor cursor = database.rawQuery(IS_ARTICLE_BINDED_SQL, new String[]{a});
            if (cursor.getCount() > 0) {
                result = true;
            } else {
                result = false;
            }
            int t2 = (int) System.currentTimeMillis();
            int d = t2 - t1;
            if (DEBUG) {
                XRLog.i("Query executed in " + d + "ms");
            }
            cursor.close();
        } catch (SQLException e) {
        }
        database.close();
        return result;

    }

    /**
     * Inserts a bookmark and returns the new row id, or -1 when the insert fails. Missing values
     * are filled: a null timestamp becomes the current time and a null synch id gets a fresh one
     * from VPUtilities.genSynchId, so each row written here carries both.
     */
    @Override
    public long addBookmark(IBookmark bookmark) {
        int t1 = (int) System.currentTimeMillis();


        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        long result;
        Map<String, Object> columnData = bookmark.unwrap();

        // Read as a boxed Long so that a missing timestamp shows up as null instead of throwing on
        // unboxing.
        Long timestamp = (Long) columnData.get("timestamp");

        ContentValues values = new ContentValues();
        values.put("app_id", (String) columnData.get("app_id"));
        values.put("type", (String) columnData.get("type"));
        values.put("data", (String) columnData.get("data"));
        values.put("issue_id", (Long) columnData.get("issue_id"));
        values.put("obj_id", (Long) columnData.get("obj_id"));
        // new Date().getTime() gives the current time in milliseconds since the epoch, the same
        // long value the readers later return under timestamp.
        values.put("timestamp", timestamp != null ? timestamp : new Date().getTime());
        // genSynchId is called only when the bookmark has no synch id, so a bookmark that already
        // carries one keeps it in the stored row.
        values.put("synchId", bookmark.getSynchId() != null ? bookmark.getSynchId() : VPUtilities.genSynchId());

        XRLog.i("insert into bookmark values " + values.toString());
        result = database.insert("bookmark_obj", null, values);
        database.close();

        int t2 = (int) System.currentTimeMillis();
        int d = t2 - t1;
        if (DEBUG) {
            XRLog.i("Query executed in " + d + "ms");
        }
        return result;
    }

    /**
     * Looks up bookmarks of one type for one object, binding applicationId to issue_id. The loop
     * rebuilds the bookmark for each matching row, so with several matches the last row read is
     * returned; with none, or if every row fails to convert, the result is null.
     */
    @Override
    public IBookmark getBookmarkForObjectId(Object applicationId, Object objectId, String type) {
        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getReadableDatabase();
        IBookmark bookmark = null;

        if (DEBUG) {
            XRLog.i("query: " + GET_BOOKMARKS_WHERE_ISSUE_ID_AND_OBJECT_ID_AND_TYPE_SQL);
        }

        try {
            String i = String.valueOf(applicationId);
            String o = String.valueOf(objectId);
            Cursor cursor = database.rawQuery(GET_BOOKMARKS_WHERE_ISSUE_ID_AND_OBJECT_ID_AND_TYPE_SQL, new String[]{i, o, type});

            if (DEBUG) {
                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            }

            // Row conversion pattern used throughout: moveToFirst is false on an empty cursor so
            // the loop is skipped, and any exception while reading a row, such as from a column
            // the table lacks, is printed and only that row is skipped, so results can hold fewer
            // items than getCount reports.
            if (cursor.moveToFirst()) {
                do {

                    try {
                        Map<String, Object> columnData = new HashMap<>();

                        // The id is read as int while the other ids are read as long, so wrappers
                        // built from this map receive an Integer under id and Long values under
                        // issue_id and obj_id.
                        columnData.put("id", cursor.getInt(cursor.getColumnIndex("id")));
                        columnData.put("type", cursor.getString(cursor.getColumnIndex("type")));
                        columnData.put("data", cursor.getString(cursor.getColumnIndex("data")));
                        columnData.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
                        columnData.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
                        columnData.put("obj_id", cursor.getLong(cursor.getColumnIndex("obj_id")));
                        columnData.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
                        columnData.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));

                        // Each iteration replaces the previous wrapper, which is why the last
                        // matching row wins.
                        bookmark = new BookmarkWrapper(columnData);

                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                } while (cursor.moveToNext());

            }

            int t2 = (int) System.currentTimeMillis();
            int d = t2 - t1;
            if (DEBUG) {
                XRLog.i("Query executed in " + d + "ms");
            }
            cursor.close();
        } catch (SQLException e) {
        }
        // The database is closed even when the query throws SQLException, because the catch above
        // swallows it and control reaches this line.
        database.close();
        return bookmark;
    }

    /**
     * Fetches the bookmark whose row id equals bookmarkId, rebuilding the wrapper for each match
     * so the last one read wins, and returns null when no row matches or conversion fails.
     */
    @Override
    public IBookmark getBookmark(int bookmarkId) {
        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getReadableDatabase();
        IBookmark bookmark = null;

        if (DEBUG) {
            XRLog.i("query: " + GET_BOOKMARK_WHERE_ID_SQL);
        }

        try {
            int valueClause = bookmarkId;

            Cursor cursor = database.rawQuery(GET_BOOKMARK_WHERE_ID_SQL, new String[]{String.valueOf(valueClause)});

            if (DEBUG) {
                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            }

            if (cursor.moveToFirst()) {
                do {

                    try {
                        Map<String, Object> columnData = new HashMap<>();

                        columnData.put("id", cursor.getInt(cursor.getColumnIndex("id")));
                        columnData.put("type", cursor.getString(cursor.getColumnIndex("type")));
                        columnData.put("data", cursor.getString(cursor.getColumnIndex("data")));
                        columnData.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
                        columnData.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
                        columnData.put("obj_id", cursor.getLong(cursor.getColumnIndex("obj_id")));
                        columnData.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
                        columnData.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));

                        bookmark = new BookmarkWrapper(columnData);

                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                } while (cursor.moveToNext());

            }

            int t2 = (int) System.currentTimeMillis();
            int d = t2 - t1;
            if (DEBUG) {
                XRLog.i("Query executed in " + d + "ms");
            }
            cursor.close();
        } catch (SQLException e) {
        }
        database.close();
        return bookmark;
    }


    /**
     * Deletes every bookmark of one issue by binding the argument to issue_id. True means at least
     * one row was removed, so calling it on an issue with no bookmarks returns false rather than
     * signalling an error.
     */
    @Override
    public boolean deleteAllBookmarks(Object idApplication) {
        int t1 = (int) System.currentTimeMillis();


        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        int n;

        XRLog.i("delete bookmarks where:" + DELETE_ALL_BOOKMARKS_WHERE_SQL);
        n = database.delete("bookmark_obj", DELETE_ALL_BOOKMARKS_WHERE_SQL,
                new String[]{String.valueOf(idApplication)});
        database.close();

        int t2 = (int) System.currentTimeMillis();
        int d = t2 - t1;
        if (DEBUG) {
            XRLog.i("Query executed in " + d + "ms");
        }
        return n > 0;
    }

    /**
     * Deletes a single bookmark by row id and returns true when a row was removed.
     */
    @Override
    public boolean deleteBookmark(int idObjectToDelete) {
        int t1 = (int) System.currentTimeMillis();


        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        int n;

        XRLog.i("delete bookmarks where:" + BOOKMARK_WHERE_ID_SQL);
        n = database.delete("bookmark_obj", BOOKMARK_WHERE_ID_SQL,
                new String[]{String.valueOf(idObjectToDelete)});
        database.close();

        int t2 = (int) System.currentTimeMillis();
        int d = t2 - t1;
        if (DEBUG) {
            XRLog.i("Query executed in " + d + "ms");
        }
        return n > 0;

    }

    /**
     * Deletes bookmarks that match issue, object and type together, binding applicationId to
     * issue_id; an unmatched combination simply returns false.
     */
    @Override
    public boolean deleteBookmark(Object applicationId, Object objectId, String type) {
        int t1 = (int) System.currentTimeMillis();


        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        int n;

        XRLog.i("delete bookmarks where:" + BOOKMARK_WHERE_OBJ_ID_AND_TYPE_SQL);
        n = database.delete("bookmark_obj", BOOKMARK_WHERE_OBJ_ID_AND_TYPE_SQL,
                new String[]{String.valueOf(applicationId), String.valueOf(objectId), type});
        database.close();

        int t2 = (int) System.currentTimeMillis();
        int d = t2 - t1;
        if (DEBUG) {
            XRLog.i("Query executed in " + d + "ms");
        }
        return n > 0;
    }

    /**
     * Builds a map from object id to bookmark for one issue and type. Keys come from getObjectId
     * on each wrapper, so when two rows share an object id the later row read replaces the earlier
     * one; rows (id 1, obj 5) and (id 2, obj 5) leave only bookmark 2 under key 5.
     */
    @Override
    public Map<Long, IBookmark> getBookmarks(Object applicationId, String type) {
        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getReadableDatabase();
        Map<Long, IBookmark> result = new HashMap<>();

        if (DEBUG) {
            XRLog.i("query: " + GET_BOOKMARKS_WHERE_ISSUE_ID_AND_TYPE_SQL);
        }

        try {
            String i = String.valueOf(applicationId);
            Cursor cursor = database.rawQuery(GET_BOOKMARKS_WHERE_ISSUE_ID_AND_TYPE_SQL, new String[]{i, type});

            if (DEBUG) {
                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            }

            if (cursor.moveToFirst()) {
                do {

                    try {
                        Map<String, Object> columnData = new HashMap<>();

                        columnData.put("id", cursor.getInt(cursor.getColumnIndex("id")));
                        columnData.put("type", cursor.getString(cursor.getColumnIndex("type")));
                        columnData.put("data", cursor.getString(cursor.getColumnIndex("data")));
                        columnData.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
                        columnData.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
                        columnData.put("obj_id", cursor.getLong(cursor.getColumnIndex("obj_id")));
                        columnData.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
                        columnData.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));

                        IBookmark b = new BookmarkWrapper(columnData);

                        result.put(b.getObjectId(), b);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                } while (cursor.moveToNext());

            }

            int t2 = (int) System.currentTimeMillis();
            int d = t2 - t1;
            if (DEBUG) {
                XRLog.i("Query executed in " + d + "ms");
            }
            cursor.close();
        } catch (SQLException e) {
        }
        database.close();

        return result;
    }

    /**
     * Returns every bookmark row in the table as wrappers, across all issues, in the order SQLite
     * returns them since the query has no ORDER BY.
     */
    @Override
    public List<IBookmark> getAllBookmarks() {
        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getReadableDatabase();
        List<IBookmark> result = new ArrayList<>();

        if (DEBUG) {
            XRLog.i("query: " + GET_ALL_BOOKMARKS_SQL);
        }

        try {
            // An empty argument array is passed because the statement has no placeholders.
            Cursor cursor = database.rawQuery(GET_ALL_BOOKMARKS_SQL, new String[0]);

            if (DEBUG) {
                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            }

            if (cursor.moveToFirst()) {
                do {

                    try {
                        Map<String, Object> columnData = new HashMap<>();

                        columnData.put("id", cursor.getInt(cursor.getColumnIndex("id")));
                        columnData.put("type", cursor.getString(cursor.getColumnIndex("type")));
                        columnData.put("data", cursor.getString(cursor.getColumnIndex("data")));
                        columnData.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
                        columnData.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
                        columnData.put("obj_id", cursor.getLong(cursor.getColumnIndex("obj_id")));
                        columnData.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
                        columnData.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));

                        IBookmark b = new BookmarkWrapper(columnData);

                        result.add(b);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                } while (cursor.moveToNext());

            }

            int t2 = (int) System.currentTimeMillis();
            int d = t2 - t1;
            if (DEBUG) {
                XRLog.i("Query executed in " + d + "ms");
            }
            cursor.close();
        } catch (SQLException e) {
        }
        database.close();


        return result;
    }

    /**
     * Turns the page bookmarks of one issue into IPage objects: the type is fixed to "page", and
     * each stored obj_id is resolved through IssueDataSource.getPage with the same applicationId.
     * A lookup that throws skips just that bookmark; what is added when a page cannot be found is
     * decided by getPage.
     */
    @Override
    public List<IPage> getBookmarkedPages(Object applicationId) {
        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getReadableDatabase();
        List<IPage> result = new ArrayList<>();

        if (DEBUG) {
            XRLog.i("query: " + GET_BOOKMARKS_WHERE_ISSUE_ID_AND_TYPE_SQL);
        }

        try {
            String i = String.valueOf(applicationId);
            Cursor cursor = database.rawQuery(GET_BOOKMARKS_WHERE_ISSUE_ID_AND_TYPE_SQL, new String[]{i, "page"});

            if (DEBUG) {
                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            }

            // The IssueDataSource singleton is fetched once before the loop and reused for every
            // row.
            IssueDataSource issueDataSource = IssueDataSource.getInstance();

            if (cursor.moveToFirst()) {
                do {

                    try {
                        long objectId = cursor.getLong(cursor.getColumnIndex("obj_id"));
                        IPage page = issueDataSource.getPage(applicationId, objectId);
                        result.add(page);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                } while (cursor.moveToNext());

            }

            int t2 = (int) System.currentTimeMillis();
            int d = t2 - t1;
            if (DEBUG) {
                XRLog.i("Query executed in " + d + "ms");
            }
            cursor.close();
        } catch (SQLException e) {
        }
        database.close();
        return result;
    }

    /**
     * Overwrites the bookmark row whose id matches the wrapper's id and returns the number of rows
     * changed, 0 when no row has that id. synchId is not in the values, so the stored synch id
     * stays as it was; a null timestamp is replaced with the current time, as in addBookmark.
     */
    @Override
    public int updateBookmark(IBookmark bookmark) {
        int t1 = (int) System.currentTimeMillis();


        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        int n;
        Map<String, Object> columnData = bookmark.unwrap();


        ContentValues values = new ContentValues();

        Long timestamp = (Long) columnData.get("timestamp");
        values.put("app_id", (String) columnData.get("app_id"));
        values.put("type", (String) columnData.get("type"));
        values.put("data", (String) columnData.get("data"));
        values.put("issue_id", (Long) columnData.get("issue_id"));
        values.put("obj_id", (Long) columnData.get("obj_id"));
        values.put("timestamp", timestamp != null ? timestamp : new Date().getTime());

        // The id goes in as text through String.valueOf, so an Integer or Long id binds the same
        // digits.
        String[] args = {String.valueOf(columnData.get("id"))};

        n = database.update("bookmark_obj", values, BOOKMARK_WHERE_ID_SQL, args);

        database.close();

        int t2 = (int) System.currentTimeMillis();
        int d = t2 - t1;
        if (DEBUG) {
            XRLog.i("Query executed in " + d + "ms");
        }
        return n;
    }

    /**
     * Returns a lookup of bound page ids for one issue: every id found in binded_page maps to true
     * and unbound pages are simply absent, so callers test containsKey or treat a null get as not
     * bound. Unlike most reads here, an SQLException is logged as a warning.
     */
    @Override
    public Map<Long, Boolean> arePagesBinded(Object applicationId) {

        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getReadableDatabase();
        HashMap<Long, Boolean> bindedPages = new HashMap<>();

        if (DEBUG) {
            XRLog.i("query: " + GET_BINDED_PAGES_WHERE_ISSUE_ID_SQL);
        }

        try {
            String a = String.valueOf(applicationId);
            Cursor cursor = database.rawQuery(GET_BINDED_PAGES_WHERE_ISSUE_ID_SQL, new String[]{a});

            if (DEBUG) {
                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            }

            if (cursor.moveToFirst()) {
                do {

                    try {
                        long index = cursor.getLong(cursor.getColumnIndex("id"));
                        bindedPages.put(index, true);

                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                } while (cursor.moveToNext());

            }

            int t2 = (int) System.currentTimeMillis();
            int d = t2 - t1;
            if (DEBUG) {
                XRLog.i("Query executed in " + d + "ms");
            }
            cursor.close();
        } catch (SQLException e) {
            XRLog.w("arePagesBinded query error!");
        }
        database.close();
        return bindedPages;

    }

    /**
     * Same lookup as arePagesBinded for binded_article; here an SQLException is swallowed without
     * a log line and an empty map comes back.
     */
    @Override
    public Map<Long, Boolean> areArticlesBinded(Object applicationId) {
        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getReadableDatabase();
        HashMap<Long, Boolean> bindedArticles = new HashMap<>();

        if (DEBUG) {
            XRLog.i("query: " + GET_BINDED_ARTICLES_WHERE_ISSUE_ID_SQL);
        }

        try {
            String a = String.valueOf(applicationId);
            Cursor cursor = database.rawQuery(GET_BINDED_ARTICLES_WHERE_ISSUE_ID_SQL, new String[]{a});

            if (DEBUG) {
                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            }

            if (cursor.moveToFirst()) {
                do {

                    try {
                        long index = cursor.getLong(cursor.getColumnIndex("id"));
                        bindedArticles.put(index, true);

                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                } while (cursor.moveToNext());

            }

            int t2 = (int) System.currentTimeMillis();
            int d = t2 - t1;
            if (DEBUG) {
                XRLog.i("Query executed in " + d + "ms");
            }
            cursor.close();
        } catch (SQLException e) {
        }
        database.close();
        return bindedArticles;
    }

    /**
     * Saves purchase authorizations from a map of authorization id to receipt. For each sku of
     * each receipt it inserts an auth_id and sku row; when that insert is rejected, every row with
     * that sku is rewritten to point at the current auth_id. Afterwards the authorization id
     * itself is inserted into purchase_auth_id. A null map is logged as an error and nothing is
     * written.
     */
    @Override
    public void savePurchaseAuthorizations(Map<String, ReceiptResponse> purchaseResponse) {
        if (purchaseResponse == null) {
            XRLog.e("savePurchaseAuthorizations failed: purchaseResponse is null");
            return;
        }

        // Timing here uses long values, so no truncation occurs and the log shows the full delta.
        long t1 = System.currentTimeMillis();

        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        XRLog.i("using database: " + database.getPath());

        for (String authId : purchaseResponse.keySet()) {
            XRLog.i("getAuthId %s", authId);
            ReceiptResponse r = purchaseResponse.get(authId);

            // Each receipt's sku list drives the rows: one authorization with skus A and B yields
            // two purchase_authorization rows and one purchase_auth_id row.
            List<String> skus = r.getSkus();
            // Save the purchase_authorization
            for (String sku : skus) {

                ContentValues values = new ContentValues();
                values.put("auth_id", authId);
                values.put("sku", sku);

                XRLog.i("insert into purchase_authorization values " + values.toString());
                long result = database.insert("purchase_authorization", null, values);
                XRLog.i("result " + result);

                // -1 is the value SQLiteDatabase.insert returns when the row is not inserted; only
                // then is the update tried, matched by sku alone.
                if (result == -1) {
                    XRLog.d("trying to update sku: " + sku);
                    long res = database.update("purchase_authorization",
                            values,
                            UPDATE_PURCHASE_AUTHORIZATION_WHERE_SQL,
                            new String[]{sku});
                    XRLog.d("result: " + res);
                }
            }

            // Store purchase_auth_id
            ContentValues values = new ContentValues();
            values.put("auth_id", authId);

            XRLog.i("insert purchase authorization id values " + values.toString());
            // The purchase_auth_id insert result is only logged, so a rejected row there does not
            // stop the loop over the remaining authorizations.
            long result = database.insert("purchase_auth_id", null, values);
            XRLog.i("insert purchase authorization result: " + result);
        }

        database.close();

        long t2 = System.currentTimeMillis();
        long delta = t2 - t1;
        XRLog.i("Query executed in " + delta + "ms");

    }

    /**
     * Removes an authorization from both tables and returns the combined row count; three sku rows
     * plus one id row give 4, and an unknown id gives 0.
     */
    @Override
    public int deletePurchaseAuthorizations(String authId) {
        int t1 = (int) System.currentTimeMillis();
        int n0, n1;

        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        XRLog.i("using database: " + database.getPath());

        // Both tables are matched on auth_id, and the two deletes run one after the other with no
        // transaction around them.
        n0 = database.delete("purchase_authorization", AUTHORIZATIONS_WHERE_ID_SQL, new String[]{authId});
        n1 = database.delete("purchase_auth_id", AUTHORIZATIONS_WHERE_ID_SQL, new String[]{authId});
        database.close();

        int t2 = (int) System.currentTimeMillis();
        int d = t2 - t1;
        if (DEBUG) {
            XRLog.i("Query executed in " + d + "ms");
        }
        return (n0 + n1);
    }

    /**
     * Returns the auth_id of the first row stored for the sku, or null when the sku is unknown,
     * the value cannot be read, or the query fails.
     */
    @Override
    public String getAuthorizationId(String sku) {

        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getReadableDatabase();
        String result = null;

        if (DEBUG) {
            XRLog.i("query: " + GET_AUTHORIZATION_WHERE_SKU_SQL);
        }

        try {
            Cursor cursor = database.rawQuery(GET_AUTHORIZATION_WHERE_SKU_SQL, new String[]{sku});

            if (DEBUG) {
                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            }

            if (cursor.moveToFirst()) {
                try {
                    result = cursor.getString(cursor.getColumnIndex("auth_id"));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            int t2 = (int) System.currentTimeMillis();
            int d = t2 - t1;
            if (DEBUG) {
                XRLog.i("Query executed in " + d + "ms");
            }
            cursor.close();
        } catch (SQLException e) {
        }
        database.close();
        return result;

    }

    /**
     * Builds a map from sku to auth_id over the whole table; if one sku appears in several rows,
     * the row read last decides the value.
     */
    @Override
    public Map<String, String> getAllAuthorizations() {
        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getReadableDatabase();
        Map<String, String> result = new HashMap<>();

        if (DEBUG) {
            XRLog.i("query: " + GET_ALL_AUTHORIZATIONS_SQL);
        }

        try {
            // rawQuery accepts null selection arguments when the statement has no placeholders, as
            // here.
            Cursor cursor = database.rawQuery(GET_ALL_AUTHORIZATIONS_SQL, null);

            if (DEBUG) {
                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            }


            if (cursor.moveToFirst()) {
                do {

                    try {
                        String authId = cursor.getString(cursor.getColumnIndex("auth_id"));
                        String sku = cursor.getString(cursor.getColumnIndex("sku"));
                        result.put(sku, authId);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                } while (cursor.moveToNext());

            }

            int t2 = (int) System.currentTimeMillis();
            int d = t2 - t1;
            if (DEBUG) {
                XRLog.i("Query executed in " + d + "ms");
            }
            cursor.close();
        } catch (SQLException e) {
        }
        database.close();
        return result;
    }

    /**
     * Lists every auth_id in purchase_auth_id in table order; duplicates in the table stay
     * duplicated in the list.
     */
    @Override
    public List<String> getAllAuthorizationsIds() {
        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getReadableDatabase();
        List<String> result = new ArrayList<>();

        if (DEBUG) {
            XRLog.i("query: " + GET_ALL_AUTHORIZATIONS_IDS_SQL);
        }

        try {
            Cursor cursor = database.rawQuery(GET_ALL_AUTHORIZATIONS_IDS_SQL, null);

            if (DEBUG) {
                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            }


            if (cursor.moveToFirst()) {
                do {

                    try {
                        String authId = cursor.getString(cursor.getColumnIndex("auth_id"));
                        result.add(authId);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                } while (cursor.moveToNext());

            }

            int t2 = (int) System.currentTimeMillis();
            int d = t2 - t1;
            if (DEBUG) {
                XRLog.i("Query executed in " + d + "ms");
            }
            cursor.close();
        } catch (SQLException e) {
        }
        database.close();
        return result;
    }

    /**
     * Returns the bound pages of one issue as full IPage objects. It loads all pages of the issue
     * from IssueDataSource, collects bound ids from binded_page, then keeps the pages whose id is
     * among them, so the result follows the order given by getPages, not the order of the binding
     * rows. A bound id with no matching page is dropped.
     */
    @Override
    public List<IPage> getBindedPages(Object applicationId) {
        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getReadableDatabase();
        List<IPage> result = new ArrayList<>();

        if (DEBUG) {
            XRLog.i("query: " + GET_BINDED_PAGES_WHERE_ISSUE_ID_SQL);
        }

        // Fetched before the query so the filter below can walk the issue's pages; this runs even
        // if binded_page turns out to hold nothing for the issue.
        List<IPage> allPages = IssueDataSource.getInstance().getPages(applicationId);

        try {
            String a = String.valueOf(applicationId);
            Cursor cursor = database.rawQuery(GET_BINDED_PAGES_WHERE_ISSUE_ID_SQL, new String[]{a});

            if (DEBUG) {
                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            }


            List<Long> pagesIds = new ArrayList<>();

            if (cursor.moveToFirst()) {
                do {
                    try {
                        long objectId = cursor.getLong(cursor.getColumnIndex("id"));
                        pagesIds.add(objectId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            for (IPage page : allPages) {
                Long id = page.getId();
                // List.contains compares with equals, so the Long id matches the boxed longs
                // collected above by value; the test is linear, making the filter proportional to
                // the number of pages times the number of bound ids.
                if (pagesIds.contains(id)) {
                    result.add(page);
                }
            }

            int t2 = (int) System.currentTimeMillis();
            int d = t2 - t1;
            if (DEBUG) {
                XRLog.i("Query executed in " + d + "ms");
            }

        } catch (SQLException e) {
        }
        database.close();

        return result;
    }

    /**
     * Article counterpart of getBindedPages: all articles of the issue come from IssueDataSource,
     * and those whose id appears in binded_article are kept in the order getArticles returned
     * them.
     */
    @Override
    public List<IArticle> getBindedArticles(Object applicationId) {
        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getReadableDatabase();
        List<IArticle> result = new ArrayList<>();

        if (DEBUG) {
            XRLog.i("query: " + GET_BINDED_ARTICLES_WHERE_ISSUE_ID_SQL);
        }

        List<IArticle> allArticles = IssueDataSource.getInstance().getArticles(applicationId);

        try {
            String a = String.valueOf(applicationId);
            Cursor cursor = database.rawQuery(GET_BINDED_ARTICLES_WHERE_ISSUE_ID_SQL, new String[]{a});

            if (DEBUG) {
                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            }


            List<Long> articlesIds = new ArrayList<>();

            if (cursor.moveToFirst()) {
                do {
                    try {
                        long objectId = cursor.getLong(cursor.getColumnIndex("id"));
                        articlesIds.add(objectId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            for (IArticle article : allArticles) {
                Long id = article.getId();
                if (articlesIds.contains(id)) {
                    result.add(article);
                }
            }

            int t2 = (int) System.currentTimeMillis();
            int d = t2 - t1;
            if (DEBUG) {
                XRLog.i("Query executed in " + d + "ms");
            }

        } catch (SQLException e) {
        }
        database.close();

        return result;
    }

    /**
     * Returns catalog items for each issue with at least one bound page or article. The distinct
     * issue and app pairs are read first and the cursor closed, then each pair is looked up with
     * CatalogDataSource.getIssue, app id first and issue id second; pairs the catalog does not
     * resolve to a non-null item are left out.
     */
    @Override
    public List<ICatalogItem> getBindedIssues() {
        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getReadableDatabase();
        List<ICatalogItem> result = new ArrayList<>();

        if (DEBUG) {
            XRLog.i("query: " + GET_BINDED_ISSUES_SQL);
        }

        try {
            Cursor cursor = database.rawQuery(GET_BINDED_ISSUES_SQL, new String[0]);

            if (DEBUG) {
                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            }


            List<Pair<Long, String>> issue = new ArrayList<>();

            if (cursor.moveToFirst()) {
                do {
                    try {
                        // Pair keeps the issue id and app id together so the catalog lookup can
                        // happen after the cursor is closed.
                        Pair<Long, String> p = new Pair<>(cursor.getLong(cursor.getColumnIndex("issue_id")),
                                cursor.getString(cursor.getColumnIndex("app_id")));
                        issue.add(p);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            // Closing the cursor before the catalog lookups means it is not held open while the
            // other data source works.
            cursor.close();

            for (Pair<Long, String> i : issue) {
                ICatalogDataSource cds = CatalogDataSource.getInstance();
                ICatalogItem n = cds.getIssue(i.second, i.first);
                if (n != null) {
                    result.add(n);
                }
            }

            int t2 = (int) System.currentTimeMillis();
            int d = t2 - t1;
            if (DEBUG) {
                XRLog.i("Query executed in " + d + "ms");
            }


        } catch (SQLException e) {
        }
        database.close();
        return result;
    }

    /**
     * Same two-step approach as getBindedIssues over the distinct issue and app pairs of
     * bookmark_obj: read the pairs, close the cursor, then keep each non-null catalog item.
     */
    @Override
    public List<ICatalogItem> getBookmarkedIssues() {
        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getReadableDatabase();
        List<ICatalogItem> result = new ArrayList<>();

        if (DEBUG) {
            XRLog.i("query: " + GET_BOOKMARKED_ISSUES_SQL);
        }

        try {
            Cursor cursor = database.rawQuery(GET_BOOKMARKED_ISSUES_SQL, new String[0]);

            if (DEBUG) {
                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            }


            List<Pair<Long, String>> issueList = new ArrayList<>();

            if (cursor.moveToFirst()) {
                do {
                    try {
                        int idColumnIndex = cursor.getColumnIndex("issue_id");
                        Pair<Long, String> p = new Pair<>(cursor.getLong(cursor.getColumnIndex("issue_id")),
                                cursor.getString(cursor.getColumnIndex("app_id")));
                        issueList.add(p);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            for (Pair<Long, String> i : issueList) {
                ICatalogDataSource cds = CatalogDataSource.getInstance();
                ICatalogItem n = cds.getIssue(i.second, i.first);
                if (n != null) {
                    result.add(n);
                }
            }

            int t2 = (int) System.currentTimeMillis();
            int d = t2 - t1;
            if (DEBUG) {
                XRLog.i("Query executed in " + d + "ms");
            }


        } catch (SQLException e) {
        }
        database.close();
        return result;
    }


    /**
     * Inserts a drawn path and returns the new row id narrowed to int, or -1 when the insert
     * fails. Map values are cast to the exact boxed types ContentValues.put takes here (Long,
     * Integer, Float, String), so a value of another boxed type makes the cast throw. A missing
     * synch id is generated so each inserted path has one.
     */
    @Override
    public int addPath(IPath pathWrapper) {
        int t1 = (int) System.currentTimeMillis();


        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        long result;


        ContentValues values = new ContentValues();
        Map<String, Object> columnData = pathWrapper.unwrap();

        values.put("issue_id", (Long) columnData.get("issue_id"));
        values.put("page_id", (Long) columnData.get("page_id"));
        values.put("app_id", (String) columnData.get("app_id"));
        values.put("sequence_number", (Integer) columnData.get("sequence_number"));
        values.put("color", (Integer) columnData.get("color"));
        values.put("alpha", (Integer) columnData.get("alpha"));
        values.put("thickness", (Float) columnData.get("thickness"));
        values.put("points", (String) columnData.get("points"));
        values.put("synchId", pathWrapper.getSynchId() != null ? pathWrapper.getSynchId() : VPUtilities.genSynchId());

        XRLog.i("insert into path values " + values.toString());
        result = database.insert("path", null, values);

        database.close();

        int t2 = (int) System.currentTimeMillis();
        int d = t2 - t1;
        if (DEBUG) {
            XRLog.i("Query executed in " + d + "ms");
        }
        return (int) result;
    }

    /**
     * Deletes the single path whose id is taken from the wrapper's map and returns true when a row
     * was removed.
     */
    @Override
    public boolean deletePath(IPath path) {
        int t1 = (int) System.currentTimeMillis();
        int n;

        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();

        XRLog.i("delete path where:" + DELETE_PATH_WHERE_SQL);

        String id = String.valueOf(path.unwrap().get("id"));

        n = database.delete("path", DELETE_PATH_WHERE_SQL,
                new String[]{id});
        database.close();

        int t2 = (int) System.currentTimeMillis();
        int d = t2 - t1;
        if (DEBUG) {
            XRLog.i("Query executed in " + d + "ms");
        }

        return n > 0;
    }

    /**
     * Deletes every path on one page of one issue, binding applicationId to issue_id and pageId to
     * page_id, and logs how many rows went.
     */
    @Override
    public boolean deletePaths(Object applicationId, Object pageId) {
        int t1 = (int) System.currentTimeMillis();

        int n;

        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();

        XRLog.i("delete paths where:" + DELETE_PATH_WHERE_ISSUE_ID_AND_PAGE_ID_SQL);

        String i = String.valueOf(applicationId);
        String p = String.valueOf(pageId);

        n = database.delete("path",
                DELETE_PATH_WHERE_ISSUE_ID_AND_PAGE_ID_SQL,
                new String[]{i, p});
        database.close();

        int t2 = (int) System.currentTimeMillis();
        int d = t2 - t1;
        if (DEBUG) {
            XRLog.i("Query executed in " + d + "ms deleted:" + n + " rows");
        }
        return n > 0;
    }


    /**
     * Clears all paths of an issue; false just means there were none to delete.
     */
    @Override
    public boolean deleteAllPaths(Object applicationId) {
        int t1 = (int) System.currentTimeMillis();
        int n;

        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();

        XRLog.i("delete paths where:" + DELETE_PATH_WHERE_ISSUE_ID_SQL);

        String i = String.valueOf(applicationId);

        n = database.delete("path",
                DELETE_PATH_WHERE_ISSUE_ID_SQL,
                new String[]{i});
        database.close();

        int t2 = (int) System.currentTimeMillis();
        int d = t2 - t1;
        if (DEBUG) {
            XRLog.i("Query executed in " + d + "ms");
        }
        return n > 0;
    }

    /**
     * Returns the paths of one page in the order SQLite yields them, since this query has no ORDER
     * BY; sequence_number travels in each wrapper for callers that need drawing order.
     */
    @Override
    public List<IPath> getPaths(Object applicationId, Object pageId) {
        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getReadableDatabase();
        List<IPath> result = new ArrayList<>();

        if (DEBUG) {
            XRLog.i("query: " + GET_PATHS_WHERE_ISSUE_ID_AND_PAGE_ID_SQL);
        }

        try {
            String i = String.valueOf(applicationId);
            String p = String.valueOf(pageId);
            Cursor cursor = database.rawQuery(GET_PATHS_WHERE_ISSUE_ID_AND_PAGE_ID_SQL, new String[]{i, p});

            if (DEBUG) {
                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            }


            if (cursor.moveToFirst()) {
                do {
                    try {
                        Map<String, Object> columnData = new HashMap<>();

                        columnData.put("id", cursor.getInt(cursor.getColumnIndex("id")));
                        columnData.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
                        columnData.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
                        columnData.put("page_id", cursor.getLong(cursor.getColumnIndex("page_id")));
                        columnData.put("sequence_number", cursor.getInt(cursor.getColumnIndex("sequence_number")));
                        columnData.put("thickness", cursor.getFloat(cursor.getColumnIndex("thickness")));
                        columnData.put("color", cursor.getInt(cursor.getColumnIndex("color")));
                        columnData.put("alpha", cursor.getInt(cursor.getColumnIndex("alpha")));
                        columnData.put("points", cursor.getString(cursor.getColumnIndex("points")));
                        columnData.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));

                        PathWrapper pathWrapper = new PathWrapper(columnData);

                        result.add(pathWrapper);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                } while (cursor.moveToNext());

            }

            int t2 = (int) System.currentTimeMillis();
            int d = t2 - t1;
            if (DEBUG) {
                XRLog.i("Query executed in " + d + "ms");
            }
            cursor.close();
        } catch (SQLException e) {
        }
        database.close();
        return result;
    }

    /**
     * Looks up one path by row id; all matches are collected but only the first is returned, and
     * null comes back when there is none.
     */
    @Override
    public IPath getPathForId(Object pathId) {
        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getReadableDatabase();
        List<IPath> result = new ArrayList<>();

        if (DEBUG) {
            XRLog.i("query: " + GET_PATHS_WHERE_ID_SQL);
        }

        try {
            String i = String.valueOf(pathId);
            Cursor cursor = database.rawQuery(GET_PATHS_WHERE_ID_SQL, new String[]{i});

            if (DEBUG) {
                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            }


            if (cursor.moveToFirst()) {
                do {
                    try {
                        Map<String, Object> columnData = new HashMap<>();

                        columnData.put("id", cursor.getInt(cursor.getColumnIndex("id")));
                        columnData.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
                        columnData.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
                        columnData.put("page_id", cursor.getLong(cursor.getColumnIndex("page_id")));
                        columnData.put("sequence_number", cursor.getInt(cursor.getColumnIndex("sequence_number")));
                        columnData.put("thickness", cursor.getFloat(cursor.getColumnIndex("thickness")));
                        columnData.put("color", cursor.getInt(cursor.getColumnIndex("color")));
                        columnData.put("alpha", cursor.getInt(cursor.getColumnIndex("alpha")));
                        columnData.put("points", cursor.getString(cursor.getColumnIndex("points")));
                        columnData.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));

                        PathWrapper p = new PathWrapper(columnData);

                        result.add(p);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                } while (cursor.moveToNext());

            }
            cursor.close();

            int t2 = (int) System.currentTimeMillis();
            int d = t2 - t1;
            if (DEBUG) {
                XRLog.i("Query executed in " + d + "ms");
            }


        } catch (SQLException e) {
        }
        database.close();
        return result.size() > 0 ? result.get(0) : null;
    }

    /**
     * Reads every path of every issue into wrappers in table order.
     */
    @Override
    public List<IPath> getAllPaths() {
        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getReadableDatabase();
        List<IPath> result = new ArrayList<>();

        if (DEBUG) {
            XRLog.i("query: " + GET_ALL_PATHS_SQL);
        }

        try {
            Cursor cursor = database.rawQuery(GET_ALL_PATHS_SQL, new String[0]);

            if (DEBUG) {
                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            }


            if (cursor.moveToFirst()) {
                do {
                    try {
                        Map<String, Object> columnData = new HashMap<>();

                        columnData.put("id", cursor.getInt(cursor.getColumnIndex("id")));
                        columnData.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
                        columnData.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
                        columnData.put("page_id", cursor.getLong(cursor.getColumnIndex("page_id")));
                        columnData.put("sequence_number", cursor.getInt(cursor.getColumnIndex("sequence_number")));
                        columnData.put("thickness", cursor.getFloat(cursor.getColumnIndex("thickness")));
                        columnData.put("color", cursor.getInt(cursor.getColumnIndex("color")));
                        columnData.put("alpha", cursor.getInt(cursor.getColumnIndex("alpha")));
                        columnData.put("points", cursor.getString(cursor.getColumnIndex("points")));
                        columnData.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));

                        PathWrapper p = new PathWrapper(columnData);

                        result.add(p);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                } while (cursor.moveToNext());

            }
            cursor.close();

            int t2 = (int) System.currentTimeMillis();
            int d = t2 - t1;
            if (DEBUG) {
                XRLog.i("Query executed in " + d + "ms");
            }


        } catch (SQLException e) {
        }
        database.close();
        return result;
    }

    /**
     * Groups the paths of an issue by page in one pass over rows sorted by page_id. Trace with
     * page ids 3, 3, 5: the first row differs from the starting -1 but paths is still null, so
     * nothing is stored and a list for page 3 begins; the second row joins it; the third row
     * stores page 3's two paths and starts page 5; after the loop page 5's single path is stored.
     */
    @Override
    public Map<Long, List<IPath>> getPathsForIssue(Object applicationId) {
        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getReadableDatabase();
        Map<Long, List<IPath>> result = new HashMap<>();

        if (DEBUG) {
            XRLog.d("getPaths query: " + GET_PATHS_WHERE_ISSUE_ID_SQL);
        }

        try {
            String i = String.valueOf(applicationId);
            Cursor cursor = database.rawQuery(GET_PATHS_WHERE_ISSUE_ID_SQL, new String[]{i});

            if (DEBUG) {
                XRLog.d(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            }

            List<IPath> paths;
            // -1 marks that no page has been seen yet, and paths stays null until the first page
            // change creates a list.
            long currentPage = -1;
            if (cursor.moveToFirst()) {
                paths = null;
                do {
                    // page_id is read before the rest of the row so the group decision is made
                    // before the path is added.
                    long newPage = cursor.getLong(cursor.getColumnIndex("page_id"));
                    if (newPage != currentPage) {
                        // Storing the finished list only when paths is non-null skips the very
                        // first change, when no list has been built yet.
                        if (paths != null)
                            result.put(currentPage, paths);

                        paths = new ArrayList<>();
                        currentPage = newPage;
                    }


                    try {
                        Map<String, Object> columnData = new HashMap<>();

                        columnData.put("id", cursor.getInt(cursor.getColumnIndex("id")));
                        columnData.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
                        columnData.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
                        columnData.put("page_id", cursor.getLong(cursor.getColumnIndex("page_id")));
                        columnData.put("sequence_number", cursor.getInt(cursor.getColumnIndex("sequence_number")));
                        columnData.put("thickness", cursor.getFloat(cursor.getColumnIndex("thickness")));
                        columnData.put("color", cursor.getInt(cursor.getColumnIndex("color")));
                        columnData.put("alpha", cursor.getInt(cursor.getColumnIndex("alpha")));
                        columnData.put("points", cursor.getString(cursor.getColumnIndex("points")));
                        columnData.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));

                        PathWrapper p = new PathWrapper(columnData);
                        paths.add(p);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                } while (cursor.moveToNext());
                // The last page's list is never followed by a page change, so it has to be stored
                // here after the loop.
                if (paths != null) {
                    result.put(currentPage, paths);
                }

            }
            cursor.close();

            int t2 = (int) System.currentTimeMillis();
            int d = t2 - t1;
            if (DEBUG) {
                XRLog.d("Query executed in " + d + "ms");
            }


        } catch (SQLException e) {
        }
        database.close();
        return result;
    }

    /**
     * Returns one path per page of the issue as highlighted items, using the GROUP BY query, so a
     * page with ten strokes contributes a single item; the PathWrapper objects are added directly
     * as IHighlightedItem.
     */
    @Override
    public List<IHighlightedItem> getHighlightedItems(Long issueId) {
        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getReadableDatabase();
        List<IHighlightedItem> result = new ArrayList<>();

        if (DEBUG) {
            XRLog.i("query: " + GET_ONE_PATH_FOR_EVERY_PAGE_SQL);
        }

        try {
            Cursor cursor = database.rawQuery(GET_ONE_PATH_FOR_EVERY_PAGE_SQL, new String[]{String.valueOf(issueId)});

            if (DEBUG) {
                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            }


            if (cursor.moveToFirst()) {
                do {
                    try {
                        Map<String, Object> columnData = new HashMap<>();

                        columnData.put("id", cursor.getInt(cursor.getColumnIndex("id")));
                        columnData.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
                        columnData.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
                        columnData.put("page_id", cursor.getLong(cursor.getColumnIndex("page_id")));
                        columnData.put("sequence_number", cursor.getInt(cursor.getColumnIndex("sequence_number")));
                        columnData.put("thickness", cursor.getFloat(cursor.getColumnIndex("thickness")));
                        columnData.put("color", cursor.getInt(cursor.getColumnIndex("color")));
                        columnData.put("alpha", cursor.getInt(cursor.getColumnIndex("alpha")));
                        columnData.put("points", cursor.getString(cursor.getColumnIndex("points")));
                        columnData.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));

                        PathWrapper p = new PathWrapper(columnData);

                        result.add(p);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                } while (cursor.moveToNext());

            }
            cursor.close();

            int t2 = (int) System.currentTimeMillis();
            int d = t2 - t1;
            if (DEBUG) {
                XRLog.i("Query executed in " + d + "ms");
            }


        } catch (SQLException e) {
        }
        database.close();
        return result;
    }

    /**
     * Fetches a note by its row id; matches are collected into a list, but only the first is
     * returned, and null when none is found.
     */
    @Override
    public INote getNote(Object objectId) {
        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getReadableDatabase();
        List<INote> result = new ArrayList<>();

        if (DEBUG) {
            XRLog.i("query: " + GET_NOTE_WHERE_ID_SQL);
        }

        try {
            Cursor cursor = database.rawQuery(GET_NOTE_WHERE_ID_SQL, new String[]{String.valueOf(objectId)});

            if (DEBUG) {
                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            }


            if (cursor.moveToFirst()) {
                do {
                    try {
                        Map<String, Object> columnData = new HashMap<>();

                        columnData.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
                        columnData.put("data", cursor.getString(cursor.getColumnIndex("data")));
                        columnData.put("display_mode", cursor.getString(cursor.getColumnIndex("display_mode")));
                        columnData.put("id", cursor.getInt(cursor.getColumnIndex("id")));
                        columnData.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
                        columnData.put("norm_x", cursor.getFloat(cursor.getColumnIndex("norm_x")));
                        columnData.put("norm_y", cursor.getFloat(cursor.getColumnIndex("norm_y")));
                        columnData.put("content_type", cursor.getString(cursor.getColumnIndex("content_type")));
                        columnData.put("type", cursor.getString(cursor.getColumnIndex("type")));
                        columnData.put("obj_id", cursor.getLong(cursor.getColumnIndex("obj_id")));
                        columnData.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));
                        columnData.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
                        columnData.put("userId", cursor.getString(cursor.getColumnIndex("userId")));
                        columnData.put("x", cursor.getFloat(cursor.getColumnIndex("x")));
                        columnData.put("y", cursor.getFloat(cursor.getColumnIndex("y")));

                        NoteWrapper n = new NoteWrapper(columnData);

                        result.add(n);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                } while (cursor.moveToNext());

            }
            cursor.close();

            int t2 = (int) System.currentTimeMillis();
            int d = t2 - t1;
            if (DEBUG) {
                XRLog.i("Query executed in " + d + "ms");
            }


        } catch (SQLException e) {
        }
        database.close();


        return result.size() > 0 ? result.get(0) : null;

    }

    /**
     * Groups the notes of one issue and type by the object they belong to. Rows arrive sorted by
     * obj_id and newest first, so each list holds one object's notes from newest to oldest.
     */
    @Override
    public Map<Long, List<INote>> getNotesWhereNoteType(Object issueId, String type) {
        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getReadableDatabase();
        Map<Long, List<INote>> result = new HashMap<>();

        if (DEBUG) {
            XRLog.i("query: " + GET_NOTE_WHERE_ISSUE_ID_AND_TYPE_SQL);
        }

        try {
            String i = String.valueOf(issueId);
            Cursor cursor = database.rawQuery(GET_NOTE_WHERE_ISSUE_ID_AND_TYPE_SQL, new String[]{i, type});

            if (DEBUG) {
                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            }

            // current starts empty, and the isEmpty test below keeps that initial list from being
            // stored under -1 when the first object begins.
            List<INote> current = new ArrayList<>();

            long currentNoteId = -1;

            if (cursor.moveToFirst()) {
                do {
                    try {
                        Map<String, Object> columnData = new HashMap<>();

                        columnData.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
                        columnData.put("data", cursor.getString(cursor.getColumnIndex("data")));
                        columnData.put("display_mode", cursor.getString(cursor.getColumnIndex("display_mode")));
                        columnData.put("id", cursor.getInt(cursor.getColumnIndex("id")));
                        columnData.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
                        columnData.put("norm_x", cursor.getFloat(cursor.getColumnIndex("norm_x")));
                        columnData.put("norm_y", cursor.getFloat(cursor.getColumnIndex("norm_y")));
                        columnData.put("content_type", cursor.getString(cursor.getColumnIndex("content_type")));
                        columnData.put("type", cursor.getString(cursor.getColumnIndex("type")));
                        columnData.put("obj_id", cursor.getLong(cursor.getColumnIndex("obj_id")));
                        columnData.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));
                        columnData.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
                        columnData.put("userId", cursor.getString(cursor.getColumnIndex("userId")));
                        columnData.put("x", cursor.getFloat(cursor.getColumnIndex("x")));
                        columnData.put("y", cursor.getFloat(cursor.getColumnIndex("y")));

                        NoteWrapper n = new NoteWrapper(columnData);

                        // A new object id closes the current group: the filled list is stored and
                        // a fresh one started. As long as getObjectId reflects the obj_id column
                        // the query sorts by, each object's notes form one run and get one list.
                        if (currentNoteId != n.getObjectId()) {
                            if (!current.isEmpty())
                                result.put(currentNoteId, current);
                            current = new ArrayList<>();
                            currentNoteId = n.getObjectId();
                        }
                        current.add(n);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    // Storing after every row, the same list object each time, keeps the map
                    // current without a separate put after the loop. Trace with object ids 7, 7,
                    // 9: after row one the map holds 7 with one note, after row two that same list
                    // holds two, after row three 9 is added with one. If the first row fails to
                    // convert, this put stores an empty list under -1.
                    result.put(currentNoteId, current);
                } while (cursor.moveToNext());


            }

            int t2 = (int) System.currentTimeMillis();
            int d = t2 - t1;
            if (DEBUG) {
                XRLog.i("Query executed in " + d + "ms");
            }
            cursor.close();
            XRLog.d("Notes: " + result);
        } catch (SQLException e) {
        }
        database.close();
        return result;
    }


    /**
     * Same grouping as getNotesWhereNoteType, but rows are chosen by issue and display_mode; the
     * query's ORDER BY obj_id, timestamp DESC again gives one newest-first list per object.
     */
    @Override
    public Map<Long, List<INote>> getNotesWhereDisplayMode(Object issueId, String mode) {
        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getReadableDatabase();
        Map<Long, List<INote>> result = new HashMap<>();

        if (DEBUG) {
            XRLog.i("query: " + GET_NOTE_WHERE_ISSUE_ID_AND_DISPLAY_MODE_SQL);
        }

        try {
            String i = String.valueOf(issueId);
            Cursor cursor = database.rawQuery(GET_NOTE_WHERE_ISSUE_ID_AND_DISPLAY_MODE_SQL, new String[]{i, mode});

            if (DEBUG) {
                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            }

            List<INote> current = new ArrayList<>();

            long currentNoteId = -1;

            if (cursor.moveToFirst()) {
                do {
                    try {
                        Map<String, Object> columnData = new HashMap<>();

                        columnData.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
                        columnData.put("data", cursor.getString(cursor.getColumnIndex("data")));
                        columnData.put("display_mode", cursor.getString(cursor.getColumnIndex("display_mode")));
                        columnData.put("id", cursor.getInt(cursor.getColumnIndex("id")));
                        columnData.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
                        columnData.put("norm_x", cursor.getFloat(cursor.getColumnIndex("norm_x")));
                        columnData.put("norm_y", cursor.getFloat(cursor.getColumnIndex("norm_y")));
                        columnData.put("content_type", cursor.getString(cursor.getColumnIndex("content_type")));
                        columnData.put("type", cursor.getString(cursor.getColumnIndex("type")));
                        columnData.put("obj_id", cursor.getLong(cursor.getColumnIndex("obj_id")));
                        columnData.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));
                        columnData.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
                        columnData.put("userId", cursor.getString(cursor.getColumnIndex("userId")));
                        columnData.put("x", cursor.getFloat(cursor.getColumnIndex("x")));
                        columnData.put("y", cursor.getFloat(cursor.getColumnIndex("y")));

                        NoteWrapper n = new NoteWrapper(columnData);

                        if (currentNoteId != n.getObjectId()) {
                            if (!current.isEmpty())
                                result.put(currentNoteId, current);
                            current = new ArrayList<>();
                            currentNoteId = n.getObjectId();
                        }
                        current.add(n);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    result.put(currentNoteId, current);
                } while (cursor.moveToNext());


            }

            int t2 = (int) System.currentTimeMillis();
            int d = t2 - t1;
            if (DEBUG) {
                XRLog.i("Query executed in " + d + "ms");
            }
            cursor.close();
            XRLog.d("Notes: " + result);
        } catch (SQLException e) {
        }
        database.close();

        return result;
    }

    /**
     * Returns every note of every issue, in table order, and logs the list.
     */
    @Override
    public List<INote> getAllNotes() {

        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getReadableDatabase();
        List<INote> result = new ArrayList<>();

        if (DEBUG) {
            XRLog.i("query: " + GET_ALL_NOTES_SQL);
        }

        try {
            Cursor cursor = database.rawQuery(GET_ALL_NOTES_SQL, new String[0]);

            if (DEBUG) {
                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            }


            if (cursor.moveToFirst()) {
                do {
                    try {
                        Map<String, Object> columnData = new HashMap<>();

                        columnData.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
                        columnData.put("data", cursor.getString(cursor.getColumnIndex("data")));
                        columnData.put("display_mode", cursor.getString(cursor.getColumnIndex("display_mode")));
                        columnData.put("id", cursor.getInt(cursor.getColumnIndex("id")));
                        columnData.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
                        columnData.put("norm_x", cursor.getFloat(cursor.getColumnIndex("norm_x")));
                        columnData.put("norm_y", cursor.getFloat(cursor.getColumnIndex("norm_y")));
                        columnData.put("content_type", cursor.getString(cursor.getColumnIndex("content_type")));
                        columnData.put("type", cursor.getString(cursor.getColumnIndex("type")));
                        columnData.put("obj_id", cursor.getLong(cursor.getColumnIndex("obj_id")));
                        columnData.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));
                        columnData.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
                        columnData.put("userId", cursor.getString(cursor.getColumnIndex("userId")));
                        columnData.put("x", cursor.getFloat(cursor.getColumnIndex("x")));
                        columnData.put("y", cursor.getFloat(cursor.getColumnIndex("y")));

                        NoteWrapper n = new NoteWrapper(columnData);


                        result.add(n);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                } while (cursor.moveToNext());

            }

            int t2 = (int) System.currentTimeMillis();
            int d = t2 - t1;
            if (DEBUG) {
                XRLog.i("Query executed in " + d + "ms");
            }

            cursor.close();
            XRLog.d("Notes: " + result);
        } catch (SQLException e) {
        }
        database.close();
        return result;
    }

    /**
     * Inserts a note and returns its row id cast to int, -1 on failure. As with bookmarks, a null
     * timestamp becomes the current time and a missing synch id is generated. Coordinates are
     * written in both raw (x, y) and normalised (norm_x, norm_y) form exactly as given; nothing is
     * computed here.
     */
    @Override
    public int addNote(INote note) {
        int t1 = (int) System.currentTimeMillis();


        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        long result;
        Map<String, Object> columnData = note.unwrap();

        Long timestamp = (Long) columnData.get("timestamp");

        ContentValues values = new ContentValues();
        values.put("app_id", (String) columnData.get("app_id"));
        values.put("data", (String) columnData.get("data"));
        values.put("display_mode", (String) columnData.get("display_mode"));
        values.put("issue_id", (Long) columnData.get("issue_id"));
        values.put("norm_x", (Float) columnData.get("norm_x"));
        values.put("norm_y", (Float) columnData.get("norm_y"));
        values.put("content_type", (String) columnData.get("content_type"));
        values.put("type", (String) columnData.get("type"));
        values.put("obj_id", (Long) columnData.get("obj_id"));
        values.put("synchId", note.getSynchId() != null ? note.getSynchId() : VPUtilities.genSynchId());
        values.put("timestamp", timestamp != null ? timestamp : new Date().getTime());
        values.put("userId", (String) columnData.get("userId"));
        values.put("x", (Float) columnData.get("x"));
        values.put("y", (Float) columnData.get("y"));

        XRLog.i("insert into note values " + values.toString());
        result = database.insert("note", null, values);


        database.close();

        int t2 = (int) System.currentTimeMillis();
        int d = t2 - t1;
        if (DEBUG) {
            XRLog.i("Query executed in " + d + "ms");
        }

        return (int) result;
    }

    /**
     * Rewrites the note row with the wrapper's id and returns true when a row changed. synchId is
     * left out of the values, so the stored one is kept; a null timestamp is replaced by the
     * current time, which moves the note to the front of its object's newest-first list in the
     * grouped reads.
     */
    @Override
    public boolean updateNote(INote note) {
        int t1 = (int) System.currentTimeMillis();

        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        boolean result = false;
        int n;

        ContentValues values = new ContentValues();
        Map<String, Object> columnData = note.unwrap();

        Long timestamp = (Long) columnData.get("timestamp");

        values.put("app_id", (String) columnData.get("app_id"));
        values.put("data", (String) columnData.get("data"));
        values.put("display_mode", (String) columnData.get("display_mode"));
        values.put("issue_id", (Long) columnData.get("issue_id"));
        values.put("norm_x", (Float) columnData.get("norm_x"));
        values.put("norm_y", (Float) columnData.get("norm_y"));
        values.put("content_type", (String) columnData.get("content_type"));
        values.put("type", (String) columnData.get("type"));
        values.put("obj_id", (Long) columnData.get("obj_id"));
        values.put("userId", (String) columnData.get("userId"));
        values.put("x", (Float) columnData.get("x"));
        values.put("y", (Float) columnData.get("y"));
        values.put("timestamp", timestamp != null ? timestamp : new Date().getTime());

        String[] args = {String.valueOf(columnData.get("id"))};

        XRLog.i("updateNoteWhereId " + args[0]);
        // update returns the number of rows changed; any positive count turns the result true.
        n = database.update("note", values, NOTE_WHERE_ID_SQL, args);
        if (n > 0)
            result = true;

        database.close();

        int t2 = (int) System.currentTimeMillis();
        int d = t2 - t1;
        if (DEBUG) {
            XRLog.i("Query executed in " + d + "ms");
        }
        return result;
    }

    /**
     * Deletes one note by row id and returns whether a row was removed.
     */
    @Override
    public boolean deleteNote(Object noteId) {

        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        int result;
        String[] args = {String.valueOf(noteId)};
        result = database.delete("note", NOTE_WHERE_ID_SQL, args);
        int t2 = (int) System.currentTimeMillis();
        int d = t2 - t1;
        if (DEBUG) {
            XRLog.i("Query executed in " + d + "ms");
        }
        return (result > 0);
    }

    /**
     * Deletes every note attached to one object of a given type in one issue, binding
     * application_id to issue_id.
     */
    @Override
    public boolean deleteNotes(Object application_id, Object obj_id, String type) {
        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        int result;
        String[] args = {String.valueOf(application_id), String.valueOf(obj_id), type};
        result = database.delete("note", NOTE_WHERE_ISSUE_ID_AND_TYPE_SQL, args);
        database.close();
        int t2 = (int) System.currentTimeMillis();
        int d = t2 - t1;
        if (DEBUG) {
            XRLog.i("Query executed in " + d + "ms");
        }
        return (result > 0);
    }

    /**
     * Deletes all notes of an issue, binding application_id to issue_id.
     */
    @Override
    public boolean deleteAllNotes(Object application_id) {
        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        int result;
        String[] args = {String.valueOf(application_id)};
        result = database.delete("note", DELETE_NOTE_WHERE_ISSUE_ID_SQL, args);
        database.close();
        int t2 = (int) System.currentTimeMillis();
        int d = t2 - t1;
        if (DEBUG) {
            XRLog.i("Query executed in " + d + "ms");
        }
        return (result > 0);
    }

    /**
     * Returns every note of an issue as a flat list. It goes through performQuery, which returns
     * null instead of a cursor when the query fails, so the null check below turns that case into
     * an empty list; the timing log comes from performQuery.
     */
    @Override
    public List<INote> getObjectsWithNotes(Object application_id) {
        List<INote> result;
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getReadableDatabase();


        if (DEBUG) {
            XRLog.i("query: " + GET_ANNOTATED_OBJECTS_WHERE_ISSUE_ID_SQL + " issueId:" + application_id);
        }

        String[] args = {String.valueOf(application_id)};
        Cursor cursor = performQuery(database, GET_ANNOTATED_OBJECTS_WHERE_ISSUE_ID_SQL, args);

        result = new ArrayList<>();

        if (cursor != null) {

            if (DEBUG) {
                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            }
            if (cursor.moveToFirst()) {
                do {
                    try {
                        Map<String, Object> columnData = new HashMap<>();

                        columnData.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
                        columnData.put("data", cursor.getString(cursor.getColumnIndex("data")));
                        columnData.put("display_mode", cursor.getString(cursor.getColumnIndex("display_mode")));
                        columnData.put("id", cursor.getInt(cursor.getColumnIndex("id")));
                        columnData.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
                        columnData.put("norm_x", cursor.getFloat(cursor.getColumnIndex("norm_x")));
                        columnData.put("norm_y", cursor.getFloat(cursor.getColumnIndex("norm_y")));
                        columnData.put("content_type", cursor.getString(cursor.getColumnIndex("content_type")));
                        columnData.put("type", cursor.getString(cursor.getColumnIndex("type")));
                        columnData.put("obj_id", cursor.getLong(cursor.getColumnIndex("obj_id")));
                        columnData.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));
                        columnData.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
                        columnData.put("userId", cursor.getString(cursor.getColumnIndex("userId")));
                        columnData.put("x", cursor.getFloat(cursor.getColumnIndex("x")));
                        columnData.put("y", cursor.getFloat(cursor.getColumnIndex("y")));

                        NoteWrapper n = new NoteWrapper(columnData);

                        result.add(n);

                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }

            // The cursor is closed only when it exists; the database is closed in either case
            // below.
            cursor.close();
        }

        database.close();

        return result;
    }

    /**
     * Like the single-argument version but also filtered by type, and it runs the query directly
     * with its own SQLException catch.
     */
    @Override
    public List<INote> getObjectsWithNotes(final Object application_id, final String type) {
        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getReadableDatabase();
        List<INote> result = new ArrayList<>();

        if (DEBUG) {
            XRLog.i("query: " + GET_ANNOTATED_OBJECTS_WHERE_ISSUE_ID_AND_TYPE_SQL + " issueId:" + application_id + " type: " + type);
        }

        try {
            Cursor cursor = database.rawQuery(GET_ANNOTATED_OBJECTS_WHERE_ISSUE_ID_AND_TYPE_SQL, new String[]{String.valueOf(application_id), type});

            if (DEBUG) {
                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            }


            if (cursor.moveToFirst()) {
                do {
                    try {

                        Map<String, Object> columnData = new HashMap<>();

                        columnData.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
                        columnData.put("data", cursor.getString(cursor.getColumnIndex("data")));
                        columnData.put("display_mode", cursor.getString(cursor.getColumnIndex("display_mode")));
                        columnData.put("id", cursor.getInt(cursor.getColumnIndex("id")));
                        columnData.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
                        columnData.put("norm_x", cursor.getFloat(cursor.getColumnIndex("norm_x")));
                        columnData.put("norm_y", cursor.getFloat(cursor.getColumnIndex("norm_y")));
                        columnData.put("content_type", cursor.getString(cursor.getColumnIndex("content_type")));
                        columnData.put("type", cursor.getString(cursor.getColumnIndex("type")));
                        columnData.put("obj_id", cursor.getLong(cursor.getColumnIndex("obj_id")));
                        columnData.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));
                        columnData.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
                        columnData.put("userId", cursor.getString(cursor.getColumnIndex("userId")));
                        columnData.put("x", cursor.getFloat(cursor.getColumnIndex("x")));
                        columnData.put("y", cursor.getFloat(cursor.getColumnIndex("y")));

                        NoteWrapper n = new NoteWrapper(columnData);

                        result.add(n);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                } while (cursor.moveToNext());


            }

            int t2 = (int) System.currentTimeMillis();
            int d = t2 - t1;
            if (DEBUG) {
                XRLog.i("Query executed in " + d + "ms");
            }
            cursor.close();
        } catch (SQLException e) {
        }
        database.close();

        return result;
    }

    /**
     * Returns catalog items for issues that have notes, using the distinct issue and app pairs of
     * the note table and the same resolve-and-skip-null step as getBindedIssues.
     */
    @Override
    public List<ICatalogItem> getIssuesWithNotes() {
        int t1 = (int) System.currentTimeMillis();


        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();


        if (DEBUG) {
            XRLog.i("query: " + GET_ANNOTATED_ISSUES_SQL);
        }

        List<ICatalogItem> result1 = new ArrayList<>();
        try {
            Cursor cursor = database.rawQuery(GET_ANNOTATED_ISSUES_SQL, new String[0]);

            if (DEBUG) {
                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            }

            List<Pair<Long, String>> issue = new ArrayList<>();

            if (cursor.moveToFirst()) {
                do {
                    try {
                        int idColumnIndex = cursor.getColumnIndex("issue_id");
                        Pair<Long, String> p = new Pair<>(cursor.getLong(cursor.getColumnIndex("issue_id")),
                                cursor.getString(cursor.getColumnIndex("app_id")));
                        issue.add(p);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            for (Pair<Long, String> i : issue) {
                ICatalogDataSource cds = CatalogDataSource.getInstance();
                ICatalogItem n = cds.getIssue(i.second, i.first);
                if (n != null) {
                    result1.add(n);
                }
            }

            int t2 = (int) System.currentTimeMillis();
            int d = t2 - t1;
            if (DEBUG) {
                XRLog.i("Query executed in " + d + "ms");
            }


        } catch (SQLException e) {
        }


        database.close();

        return result1;
    }


    /**
     * Returns every highlight of one issue. No id column is read for highlights; they are
     * identified by referenceId, which is also the key used for update and delete.
     */
    @Override
    public List<IHighlight> getHighlights(Object issueId) {
        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getReadableDatabase();
        List<IHighlight> result = new ArrayList<>();

        if (DEBUG) {
            XRLog.i("query: " + GET_HIGHLIGHTS_WHERE_ISSUE_ID_SQL);
        }

        try {
            String i = String.valueOf(issueId);
            Cursor cursor = database.rawQuery(GET_HIGHLIGHTS_WHERE_ISSUE_ID_SQL, new String[]{i});

            if (DEBUG) {
                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            }


            if (cursor.moveToFirst()) {
                do {
                    try {
                        Map<String, Object> columnData = new HashMap<>();

                        columnData.put("referenceId", cursor.getLong(cursor.getColumnIndex("referenceId")));
                        columnData.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
                        columnData.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
                        columnData.put("data", cursor.getString(cursor.getColumnIndex("data")));
                        columnData.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));

                        HighLightWrapper h = new HighLightWrapper(columnData);

                        result.add(h);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                } while (cursor.moveToNext());

            }
            cursor.close();

            int t2 = (int) System.currentTimeMillis();
            int d = t2 - t1;
            if (DEBUG) {
                XRLog.i("Query executed in " + d + "ms");
            }


        } catch (SQLException e) {
        }

        database.close();

        return result;
    }

    /**
     * Returns all highlights of all issues in table order.
     */
    @Override
    public List<IHighlight> getAllHighlights() {
        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getReadableDatabase();
        List<IHighlight> result = new ArrayList<>();

        if (DEBUG) {
            XRLog.i("query: " + GET_ALL_HIGHLIGHTS_SQL);
        }

        try {
            Cursor cursor = database.rawQuery(GET_ALL_HIGHLIGHTS_SQL, new String[0]);

            if (DEBUG) {
                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            }


            if (cursor.moveToFirst()) {
                do {
                    try {
                        Map<String, Object> columnData = new HashMap<>();

                        columnData.put("referenceId", cursor.getLong(cursor.getColumnIndex("referenceId")));
                        columnData.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
                        columnData.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
                        columnData.put("data", cursor.getString(cursor.getColumnIndex("data")));
                        columnData.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));

                        HighLightWrapper h = new HighLightWrapper(columnData);

                        result.add(h);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                } while (cursor.moveToNext());

            }

            int t2 = (int) System.currentTimeMillis();
            int d = t2 - t1;
            if (DEBUG) {
                XRLog.i("Query executed in " + d + "ms");
            }
            cursor.close();

        } catch (SQLException e) {
        }

        database.close();

        return result;
    }

    /**
     * Inserts a highlight, generating a synch id when the wrapper has none, and returns true
     * unless insert reported -1.
     */
    @Override
    public boolean addHighlight(IHighlight highlight) {
        int t1 = (int) System.currentTimeMillis();


        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        long result;

        Map<String, Object> columnData = highlight.unwrap();

        ContentValues values = new ContentValues();
        values.put("referenceId", (Long) columnData.get("referenceId"));
        values.put("issue_id", (Long) columnData.get("issue_id"));
        values.put("app_id", (String) columnData.get("app_id"));
        values.put("data", (String) columnData.get("data"));
        values.put("synchId", highlight.getSynchId() != null ? highlight.getSynchId() : VPUtilities.genSynchId());

        XRLog.i("insert into highlight values " + values.toString());
        result = database.insert("highlight", null, values);

        database.close();

        int t2 = (int) System.currentTimeMillis();
        int d = t2 - t1;
        if (DEBUG) {
            XRLog.i("Query executed in " + d + "ms");
        }

        // -1 is insert's failure value; any other row id counts as success.
        return (result != -1);
    }

    /**
     * Deletes every highlight whose referenceId equals the argument, in any issue, and reports
     * whether any row went.
     */
    @Override
    public boolean deleteHighlight(Object articleId) {
        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        int result;
        String[] args = {String.valueOf(articleId)};
        result = database.delete("highlight", HIGHLIGHT_WHERE_ARTICLE_ID_SQL, args);

        database.close();

        int t2 = (int) System.currentTimeMillis();
        int d = t2 - t1;
        if (DEBUG) {
            XRLog.i("Query executed in " + d + "ms");
        }

        return (result > 0);
    }

    /**
     * Deletes all highlights of an issue by binding the argument to issue_id.
     */
    @Override
    public boolean deleteAllHighlights(Object issueId) {
        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        int result;
        String[] args = {String.valueOf(issueId)};
        result = database.delete("highlight", HIGHLIGHT_WHERE_ISSUE_ID_SQL, args);

        database.close();

        int t2 = (int) System.currentTimeMillis();
        int d = t2 - t1;
        if (DEBUG) {
            XRLog.i("Query executed in " + d + "ms");
        }

        return (result > 0);
    }

    /**
     * Updates highlights matched by referenceId only, so every row with that referenceId, in any
     * issue, receives the wrapper's issue, app and data values. The synch id column is not
     * written, so existing synch ids stay.
     */
    @Override
    public boolean updateHighLight(IHighlight highlight) {
        int t1 = (int) System.currentTimeMillis();

        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        int n;

        ContentValues values = new ContentValues();
        Map<String, Object> columnData = highlight.unwrap();

        values.put("referenceId", (Long) columnData.get("referenceId"));
        values.put("issue_id", (Long) columnData.get("issue_id"));
        values.put("app_id", (String) columnData.get("app_id"));
        values.put("data", (String) columnData.get("data"));

        // The referenceId from the wrapper is both a written value and the match key, so this
        // update cannot move a highlight to another referenceId.
        String[] args = {String.valueOf(columnData.get("referenceId"))};

        n = database.update("highlight", values, HIGHLIGHT_WHERE_ARTICLE_ID_SQL, args);


        database.close();

        int t2 = (int) System.currentTimeMillis();
        int d = t2 - t1;
        if (DEBUG) {
            XRLog.i("Query executed in " + d + "ms");
        }
        return n > 0;
    }

    /**
     * Returns the highlights for one reference within one issue; the arguments go in the order
     * referenceId then issue id to match the placeholders.
     */
    @Override
    public List<IHighlight> getHighlights(Object applicationId, Object articleId) {
        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getReadableDatabase();
        List<IHighlight> result = new ArrayList<>();

        if (DEBUG) {
            XRLog.i("query: " + GET_HIGHLIGHTS_WHERE_ISSUE_ID_SQL);
        }

        try {
            String a = String.valueOf(articleId);
            String i = String.valueOf(applicationId);

            Cursor cursor = database.rawQuery(GET_HIGHLIGHTS_WHERE_ARTICLE_ID_AND_ISSUE_ID_SQL, new String[]{a, i});

            if (DEBUG) {
                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            }


            if (cursor.moveToFirst()) {
                do {
                    try {
                        Map<String, Object> columnData = new HashMap<>();

                        columnData.put("referenceId", cursor.getLong(cursor.getColumnIndex("referenceId")));
                        columnData.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
                        columnData.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
                        columnData.put("data", cursor.getString(cursor.getColumnIndex("data")));
                        columnData.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));

                        HighLightWrapper h = new HighLightWrapper(columnData);

                        result.add(h);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                } while (cursor.moveToNext());

            }
            cursor.close();

            int t2 = (int) System.currentTimeMillis();
            int d = t2 - t1;
            if (DEBUG) {
                XRLog.i("Query executed in " + d + "ms");
            }


        } catch (SQLException e) {
        }

        database.close();

        return result;
    }

    /**
     * Returns catalog items for issues that have drawn paths, resolving each distinct issue and
     * app pair through CatalogDataSource and skipping null results.
     */
    @Override
    public List<ICatalogItem> getHighlightedIssues() {
        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        List<ICatalogItem> result = new ArrayList<>();

        if (DEBUG) {
            XRLog.i("query: " + GET_HIGHLIGHTED_ISSUES_SQL);
        }

        try {
            Cursor cursor = database.rawQuery(GET_HIGHLIGHTED_ISSUES_SQL, new String[0]);

            if (DEBUG) {
                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            }


            List<Pair<Long, String>> issue = new ArrayList<>();

            if (cursor.moveToFirst()) {
                do {
                    try {
                        int idColumnIndex = cursor.getColumnIndex("issue_id");
                        Pair<Long, String> p = new Pair<>(cursor.getLong(cursor.getColumnIndex("issue_id")), cursor.getString(cursor.getColumnIndex("app_id")));
                        issue.add(p);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            for (Pair<Long, String> i : issue) {
                ICatalogDataSource cds = CatalogDataSource.getInstance();
                ICatalogItem n = cds.getIssue(i.second, i.first);
                if (n != null) {
                    result.add(n);
                }
            }

            int t2 = (int) System.currentTimeMillis();
            int d = t2 - t1;
            if (DEBUG) {
                XRLog.i("Query executed in " + d + "ms");
            }


        } catch (SQLException e) {
        }

        database.close();

        return result;
    }

    /**
     * Runs a raw query on a database the caller owns and returns the cursor, or null when
     * SQLException is thrown. The caller must check for null, read and close the cursor, and close
     * the database itself; the timing logged here covers only the rawQuery call.
     */
    private Cursor performQuery(SQLiteDatabase database, String query, String[] arg) {
        Cursor cursor = null;
        int t1 = (int) System.currentTimeMillis();
        try {
            cursor = database.rawQuery(query, arg);

            int t2 = (int) System.currentTimeMillis();
            int d = t2 - t1;
            if (DEBUG) {
                XRLog.i("Query executed in " + d + "ms");
            }

        } catch (SQLException e) {
        }
        return cursor;

    }

    /**
     * Shared reader for screen capture queries: it opens and closes its own database and turns
     * each row into a ScreenCaptureWrapper, so callers only pass the SQL and its arguments. Rows
     * that fail to convert are skipped, and a failed query yields an empty list.
     */
    private List<IScreenCapture> queryForScreenCaptures(String rawQuery, String[] selectionArguments) {
        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getReadableDatabase();
        List<IScreenCapture> result = new ArrayList<>();

        if (DEBUG) {
            XRLog.i("query: " + rawQuery);
        }

        try {
            Cursor cursor = database.rawQuery(rawQuery, selectionArguments);

            if (DEBUG) {
                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            }


            if (cursor.moveToFirst()) {
                do {
                    try {
                        Map<String, Object> columnData = new HashMap<>();

                        columnData.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
                        columnData.put("data", cursor.getString(cursor.getColumnIndex("data")));
                        columnData.put("id", cursor.getInt(cursor.getColumnIndex("id")));
                        columnData.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
                        columnData.put("obj_id", cursor.getLong(cursor.getColumnIndex("obj_id")));
                        columnData.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));
                        columnData.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
                        columnData.put("title", cursor.getString(cursor.getColumnIndex("title")));
                        columnData.put("userId", cursor.getString(cursor.getColumnIndex("userId")));

                        ScreenCaptureWrapper p = new ScreenCaptureWrapper(columnData);

                        result.add(p);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                } while (cursor.moveToNext());

            }

            int t2 = (int) System.currentTimeMillis();
            int d = t2 - t1;
            if (DEBUG) {
                XRLog.i("Query executed in " + d + "ms");
            }

            cursor.close();

        } catch (SQLException e) {
        }

        database.close();

        return result;
    }

    /**
     * Returns the first capture with the given id, or null when the list is empty.
     */
    @Override
    public IScreenCapture getScreenCapture(Object screenCaptureId) {
        List<IScreenCapture> result =
                queryForScreenCaptures(GET_SCREEN_CAPTURE_WHERE_ID_SQL, new String[]{String.valueOf(screenCaptureId)});
        return result.size() > 0 ? result.get(0) : null;
    }

    /**
     * Returns every capture of every issue and logs them.
     */
    @Override
    public List<IScreenCapture> getAllScreenCaptures() {
        List<IScreenCapture> result = queryForScreenCaptures(GET_ALL_SCREEN_CAPTURES_SQL, new String[0]);
        XRLog.d("ScreenCaptures: " + result);
        return result;
    }

    /**
     * Inserts a capture and returns its row id as int, -1 on failure; a null timestamp becomes the
     * current time and a missing synch id is generated.
     */
    @Override
    public int addScreenCapture(IScreenCapture screenCapture) {
        int t1 = (int) System.currentTimeMillis();


        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        long result;


        ContentValues values = new ContentValues();
        Map<String, Object> columnData = screenCapture.unwrap();

        Long timestamp = (Long) columnData.get("timestamp");
        values.put("app_id", (String) columnData.get("app_id"));
        values.put("data", (String) columnData.get("data"));
        values.put("issue_id", (Long) columnData.get("issue_id"));
        values.put("obj_id", (Long) columnData.get("obj_id"));
        values.put("synchId", screenCapture.getSynchId() != null ? screenCapture.getSynchId() : VPUtilities.genSynchId());
        values.put("timestamp", timestamp != null ? timestamp : new Date().getTime());
        values.put("title", (String) columnData.get("title"));
        values.put("userId", (String) columnData.get("userId"));

        XRLog.i("insert into screenCapture values " + values.toString());
        result = database.insert("screencapture", null, values);

        database.close();

        int t2 = (int) System.currentTimeMillis();
        int d = t2 - t1;
        if (DEBUG) {
            XRLog.i("Query executed in " + d + "ms");
        }
        return (int) result;
    }

    /**
     * Rewrites the capture row with the wrapper's id, leaving its synch id untouched, and returns
     * true when a row changed.
     */
    @Override
    public boolean updateScreenCapture(IScreenCapture screenCapture) {
        int t1 = (int) System.currentTimeMillis();

        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        int n;

        ContentValues values = new ContentValues();
        Map<String, Object> columnData = screenCapture.unwrap();

        Long timestamp = (Long) columnData.get("timestamp");

        values.put("app_id", (String) columnData.get("app_id"));
        values.put("data", (String) columnData.get("data"));
        values.put("issue_id", (Long) columnData.get("issue_id"));
        values.put("obj_id", (Long) columnData.get("obj_id"));
        values.put("timestamp", timestamp != null ? timestamp : new Date().getTime());
        values.put("title", (String) columnData.get("title"));
        values.put("userId", (String) columnData.get("userId"));

        String[] args = {String.valueOf(columnData.get("id"))};
        n = database.update("screencapture", values, SCREEN_CAPTURE_WHERE_ID_SQL, args);
        database.close();

        int t2 = (int) System.currentTimeMillis();
        int d = t2 - t1;
        if (DEBUG) {
            XRLog.i("Query executed in " + d + "ms");
        }
        return n > 0;

    }

    /**
     * Deletes one capture by row id and reports whether a row went.
     */
    @Override
    public boolean deleteScreenCapture(Object screenCaptureId) {
        int t1 = (int) System.currentTimeMillis();

        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        int n;


        n = database.delete("screencapture", SCREEN_CAPTURE_WHERE_ID_SQL,
                new String[]{String.valueOf(screenCaptureId)});
        database.close();

        int t2 = (int) System.currentTimeMillis();
        int d = t2 - t1;
        if (DEBUG) {
            XRLog.i("Query executed in " + d + "ms");
        }
        return n > 0;

    }

    /**
     * Deletes a capture only when both its issue and its row id match, binding applicationId to
     * issue_id.
     */
    @Override
    public boolean deleteScreenCaptures(Object applicationId, Object screenCaptureId) {
        int t1 = (int) System.currentTimeMillis();

        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        int n;


        n = database.delete("screencapture",
                SCREEN_CAPTURE_WHERE_ISSUE_ID_SQL,
                new String[]{String.valueOf(applicationId), String.valueOf(screenCaptureId)});
        database.close();

        int t2 = (int) System.currentTimeMillis();
        int d = t2 - t1;
        if (DEBUG) {
            XRLog.i("Query executed in " + d + "ms");
        }
        return n > 0;

    }

    /**
     * Deletes every capture of an issue; false means the issue had none.
     */
    @Override
    public boolean deleteAllScreenCaptures(Object applicationId) {
        int t1 = (int) System.currentTimeMillis();

        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        int n;

        n = database.delete("screencapture", DELETE_SCREEN_CAPTURE_WHERE_ISSUE_ID_SQL,
                new String[]{String.valueOf(applicationId)});
        database.close();

        int t2 = (int) System.currentTimeMillis();
        int d = t2 - t1;
        if (DEBUG) {
            XRLog.i("Query executed in " + d + "ms");
        }
        return n > 0;

    }

    /**
     * Shared reader for digitest queries, built like queryForScreenCaptures: its own database, one
     * DigitestWrapper per row, skipped rows on read errors, and an empty list when the query
     * fails.
     */
    private List<IDigitest> queryForDigitests(String rawQuery, String[] selectionArguments) {
        int t1 = (int) System.currentTimeMillis();
        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getReadableDatabase();
        List<IDigitest> result = new ArrayList<>();

        if (DEBUG) {
            XRLog.i("query: " + rawQuery);
        }

        try {
            Cursor cursor = database.rawQuery(rawQuery, selectionArguments);

            if (DEBUG) {
                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            }


            if (cursor.moveToFirst()) {
                do {
                    try {
                        Map<String, Object> columnData = new HashMap<>();

                        columnData.put("id", cursor.getInt(cursor.getColumnIndex("id")));
                        columnData.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
                        columnData.put("page_id", cursor.getLong(cursor.getColumnIndex("page_id")));
                        columnData.put("area_id", cursor.getLong(cursor.getColumnIndex("area_id")));
                        columnData.put("obj_id", cursor.getLong(cursor.getColumnIndex("obj_id")));
                        columnData.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
                        columnData.put("report", cursor.getString(cursor.getColumnIndex("report")));
                        columnData.put("result", cursor.getString(cursor.getColumnIndex("result")));
                        columnData.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
                        columnData.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));

                        DigitestWrapper p = new DigitestWrapper(columnData);

                        result.add(p);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                } while (cursor.moveToNext());

            }

            int t2 = (int) System.currentTimeMillis();
            int d = t2 - t1;
            if (DEBUG) {
                XRLog.i("Query executed in " + d + "ms");
            }
            cursor.close();
        } catch (SQLException e) {
        }

        database.close();
        return result;
    }

    /**
     * Returns the first digitest for a page and area; the query is not limited to one issue, so
     * identical page and area ids in two issues leave the row order to decide which one comes
     * back.
     */
    @Override
    public IDigitest getDigitest(Object pageId, Object areaId) {
        List<IDigitest> result = queryForDigitests(GET_DIGITEST_WHERE_PAGE_ID_AND_AREA_ID_SQL,
                new String[]{String.valueOf(pageId), String.valueOf(areaId)});
        return result != null && result.size() > 0 ? result.get(0) : null;
    }

    @Override
    public List<IDigitest> getAllDigitests() {
        List<IDigitest> result = queryForDigitests(GET_ALL_DIGITESTS_SQL, new String[0]);
        XRLog.d("Digitests: " + result);
        return result;
    }

    /**
     * Inserts a digitest and returns its row id as int. An id of -1 on the wrapper means no id is
     * written and the database assigns one; any other id is written explicitly, and if the table
     * rejects the row, insert returns -1, which is what the caller gets.
     */
    @Override
    public int addDigitest(IDigitest digitest) {
        int t1 = (int) System.currentTimeMillis();

        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        long result;

        ContentValues values = new ContentValues();
        Map<String, Object> columnData = digitest.unwrap();

        int id = digitest.getId();
        Long timestamp = (Long) columnData.get("timestamp");
        if (id != -1) {
            values.put("id", id);
        }

        values.put("issue_id", (Long) columnData.get("issue_id"));
        values.put("page_id", (Long) columnData.get("page_id"));
        values.put("area_id", (Long) columnData.get("area_id"));
        values.put("obj_id", (Long) columnData.get("obj_id"));
        values.put("app_id", (String) columnData.get("app_id"));
        values.put("report", (String) columnData.get("report"));
        values.put("result", (String) columnData.get("result"));
        values.put("timestamp", timestamp != null ? timestamp : new Date().getTime());

        values.put("synchId", digitest.getSynchId() != null ? digitest.getSynchId() : VPUtilities.genSynchId());

        XRLog.i("insert into digitest values " + values.toString());
        result = database.insert("digitest", null, values);

        database.close();

        int t2 = (int) System.currentTimeMillis();
        int d = t2 - t1;
        if (DEBUG) {
            XRLog.i("Query executed in " + d + "ms");
        }

        return (int) result;
    }

    /**
     * Updates the digitest row whose id matches the wrapper, writing the same id back along with
     * the other columns but not the synch id; true means a row changed. The id must be an Integer
     * in the map, or the cast throws.
     */
    @Override
    public boolean updateDigitest(IDigitest digitest) {
        int t1 = (int) System.currentTimeMillis();

        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        int n;

        ContentValues values = new ContentValues();
        Map<String, Object> columnData = digitest.unwrap();

        Long timestamp = (Long) columnData.get("timestamp");
        values.put("id", (Integer) columnData.get("id"));
        values.put("issue_id", (Long) columnData.get("issue_id"));
        values.put("page_id", (Long) columnData.get("page_id"));
        values.put("area_id", (Long) columnData.get("area_id"));
        values.put("obj_id", (Long) columnData.get("obj_id"));
        values.put("app_id", (String) columnData.get("app_id"));
        values.put("report", (String) columnData.get("report"));
        values.put("result", (String) columnData.get("result"));
        values.put("timestamp", timestamp != null ? timestamp : new Date().getTime());

        String[] args = {String.valueOf(columnData.get("id"))};

        n = database.update("digitest", values, DIGITEST_WHERE_ID_SQL, args);

        database.close();

        int t2 = (int) System.currentTimeMillis();
        int d = t2 - t1;
        if (DEBUG) {
            XRLog.i("Query executed in " + d + "ms");
        }
        return n > 0;

    }

    /**
     * Deletes digitests for a page and area in any issue and reports whether any row went.
     */
    @Override
    public boolean deleteDigitest(Object pageId, Object areaId) {
        int t1 = (int) System.currentTimeMillis();

        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        int n;


        n = database.delete("digitest", DIGITEST_WHERE_PAGE_ID_AND_AREA_ID_SQL,
                new String[]{String.valueOf(pageId), String.valueOf(areaId)});
        database.close();

        int t2 = (int) System.currentTimeMillis();
        int d = t2 - t1;
        if (DEBUG) {
            XRLog.i("Query executed in " + d + "ms");
        }
        return n > 0;


    }

    /**
     * Deletes digitests matching issue, page and area together, in that argument order.
     */
    @Override
    public boolean deleteDigitests(Object applicationId, Object pageId, Object areaId) {
        int t1 = (int) System.currentTimeMillis();

        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        int n;


        n = database.delete("digitest", DIGITEST_WHERE_ISSUE_ID_SQL,
                new String[]{String.valueOf(applicationId), String.valueOf(pageId), String.valueOf(areaId)});
        database.close();

        int t2 = (int) System.currentTimeMillis();
        int d = t2 - t1;
        if (DEBUG) {
            XRLog.i("Query executed in " + d + "ms");
        }
        return n > 0;


    }

    /**
     * Deletes all digitests of an issue by binding the argument to issue_id.
     */
    @Override
    public boolean deleteAllDigitests(Object applicationId) {
        int t1 = (int) System.currentTimeMillis();

        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        int n;

        n = database.delete("digitest", DELETE_DIGITEST_WHERE_ISSUE_ID_SQL,
                new String[]{String.valueOf(applicationId)});
        database.close();

        int t2 = (int) System.currentTimeMillis();
        int d = t2 - t1;
        if (DEBUG) {
            XRLog.i("Query executed in " + d + "ms");
        }
        return n > 0;
    }

    @Override
    public boolean addOrReplaceHighlights(List<IHighlight> highlights) {
        return false;
    }

    @Override
    public boolean deleteHighlightsWhereTypeAndReferenceId(HighlightType type, Object referenceId) {
        return false;
    }

    @Override
    public boolean deleteHighlightsWhereTypeAndIssueId(HighlightType type, Object issueId) {
        return false;
    }

    @Override
    public boolean insertOrUpdateLocalIssueProperties(ILocalIssueProperties properties) {
        return false;
    }

    @Override
    public boolean insertOrUpdateMultipleLocalIssueProperties(List<ILocalIssueProperties> propertiesList) {
        return false;
    }

    @Override
    public Map<Long, ILocalIssueProperties> getAllIssueLocalProperties() {
        return null;
    }

    @Override
    public ILocalIssueProperties getIssueProperties(Long issueId) {
        return null;
    }

    @Override
    public boolean deleteLocalIssueProperties(Long issueId) {
        return false;
    }
}
