/*
 * Stores and reads a reader's own per-issue data in a local SQLite database: bound pages and
 * articles, bookmarks, drawn paths, notes, highlights, screen captures, digitests, purchase
 * authorizations and local issue properties. ApplicationUtilsDataSource is a lazily created
 * singleton, and each public instance method locks on that one instance, so calls through it run
 * one at a time. Writes turn wrapper objects into ContentValues through the
 * ApplicationUtilsDBHelper table classes and hand them to the inherited insert, update and delete
 * helpers. Reads pass SQL to readFromDB with an OnCursorEvent whose three callbacks build the
 * result from rows, or supply a fallback when the read fails or returns nothing. Queries that list
 * issues or pages first collect ids here and then resolve them through CatalogDataSource or
 * IssueDataSource.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.data.sources.BaseDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.helper.ApplicationUtilsDBHelper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces.IApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.BookmarkWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.DigitestWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.HighLightWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.LocalIssuePropertiesWrapper;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements IApplicationUtilsDataSource on top of BaseDataSource, which supplies readFromDB,
 * insert, update, delete and the bulk-insert helpers used below. Table names are written as string
 * literals at each call, so a renamed table has to be changed at every call that uses it.
 */
public class ApplicationUtilsDataSource extends BaseDataSource implements IApplicationUtilsDataSource {
    /**
     * Strings without SELECT are selection clauses for delete and update, with one ? per element
     * of the String[] passed next to them; strings that start with SELECT are whole queries for
     * readFromDB. Placeholders are filled in order, so each argument array must follow the order
     * of the ? marks in its clause.
     */
    private static final String BOOKMARK_WHERE_OBJ_ID_AND_TYPE_SQL = "issue_id=? AND obj_id=? AND type=?;";
    private static final String BOOKMARK_WHERE_ID_SQL = "id=?;";
    private static final String BOOKMARK_WHERE_TYPE_SQL = "issue_id=? AND type=?;";
    private static final String DELETE_ALL_BOOKMARKS_WHERE_SQL = "issue_id=?;";
    /**
     * A page or article counts as bound when a row with its id exists in the matching binded
     * table; callers only check whether any row comes back.
     */
    private static final String IS_PAGE_BINDED_SQL = "SELECT * FROM binded_page WHERE id=?;";
    private static final String IS_ARTICLE_BINDED_SQL = "SELECT * FROM binded_article WHERE id=?;";
    private static final String DELETE_PATH_WHERE_SQL = "id=?;";
    private static final String DELETE_PATH_WHERE_ISSUE_ID_SQL = "issue_id=? ;";
    private static final String DELETE_PATH_WHERE_ISSUE_ID_AND_PAGE_ID_SQL = "issue_id=? AND page_id=? ;";
    private static final String NOTE_WHERE_ID_SQL = "id=?;";
    private static final String NOTE_WHERE_ISSUE_ID_AND_TYPE_SQL = "issue_id=? AND type=? ORDER BY obj_id,timestamp DESC;";
    private static final String NOTE_WHERE_ISSUE_ID_AND_DISPLAY_MODE_SQL = "issue_id=? AND display_mode=? ORDER BY obj_id,timestamp DESC;";
    private static final String DELETE_NOTE_WHERE_ISSUE_ID_SQL = "issue_id=?;";
    private static final String GET_ALL_NOTES_SQL = "SELECT * FROM note";

    /**
     * Highlights can be selected by their own id, by reference id together with issue, or by type
     * together with reference id or issue; in the delete methods the type argument is the string
     * from HighlightType.getValue().
     */
    private static final String HIGHLIGHT_WHERE_ID_SQL = "id=?;";
    private static final String HIGHLIGHT_WHERE_REFERENCE_ID_AND_ISSUE_ID_SQL = "referenceId=? AND issue_id=?;";
    private static final String HIGHLIGHT_WHERE_TYPE_AND_REFERENCE_ID_SQL = "type=? AND referenceId=?;";
    private static final String HIGHLIGHT_WHERE_TYPE_AND_ISSUE_ID_SQL = "type=? AND issue_id=?;";
    private static final String HIGHLIGHT_WHERE_ISSUE_ID_SQL = "issue_id=?;";
    private static final String GET_HIGHLIGHTS_WHERE_ISSUE_ID_SQL = "SELECT * FROM highlight WHERE issue_id=?;";
    private static final String GET_ALL_HIGHLIGHTS_SQL = "SELECT * FROM highlight;";
    private static final String GET_HIGHLIGHTS_WHERE_REFERENCE_ID_AND_ISSUE_ID_SQL = "SELECT * FROM highlight WHERE referenceId=? AND issue_id=?;";

    private static final String UPDATE_PURCHASE_AUTHORIZATION_WHERE_SQL = "sku=?;";
    /**
     * purchase_authorization holds one row per sku and authorization pair, so this lookup finds
     * the authorization that covers a purchased sku.
     */
    private static final String GET_AUTHORIZATION_WHERE_SKU_SQL = "SELECT * FROM purchase_authorization WHERE sku=?;";

    /**
     * auth_id is the key shared by purchase_auth_id, which has one row per authorization, and
     * purchase_authorization, which has one row per sku it covers; deletePurchaseAuthorizations
     * applies AUTHORIZATIONS_WHERE_ID_SQL to both tables.
     */
    private static final String GET_ALL_AUTHORIZATIONS_IDS_SQL = "SELECT * FROM purchase_auth_id;";
    private static final String AUTHORIZATIONS_WHERE_ID_SQL = "auth_id=?;";

    private static final String GET_BINDED_PAGES_WHERE_ISSUE_ID_SQL = "SELECT * FROM binded_page WHERE issue_id=?;";
    private static final String GET_BINDED_ARTICLES_WHERE_ISSUE_ID_SQL = "SELECT * FROM binded_article WHERE issue_id=?;";

    private static final String DELETE_BINDED_PAGE_WHERE_SQL = "id=?;";
    private static final String DELETE_BINDED_ARTICLE_WHERE_SQL = "id=?;";

    /**
     * DISTINCT gives one row per issue and app pair however many rows the issue has, so each issue
     * is looked up in the catalog once. Highlighted issues are found through the path table, not
     * the highlight table.
     */
    private static final String GET_HIGHLIGHTED_ISSUES_SQL = "SELECT DISTINCT issue_id,app_id FROM path;";
    private static final String GET_BOOKMARKED_ISSUES_SQL = "SELECT DISTINCT issue_id, app_id FROM bookmark_obj;";
    private static final String GET_ANNOTATED_ISSUES_SQL = "SELECT DISTINCT issue_id,app_id FROM note;";
    /**
     * UNION merges the two binding tables and drops duplicate pairs, so an issue with both a bound
     * page and a bound article appears only once.
     */
    private static final String GET_BINDED_ISSUES_SQL = "SELECT * FROM (SELECT issue_id, app_id from binded_article" +
            " UNION SELECT issue_id, app_id from binded_page);";

    /**
     * The ORDER BY keeps all notes of one object next to each other, newest first; the grouping
     * loop in getNotesWhereNoteType and getNotesWhereDisplayMode depends on that adjacency.
     */
    private static final String GET_NOTE_WHERE_ISSUE_ID_AND_TYPE_SQL = "SELECT * FROM note WHERE "
            + "issue_id=? AND type=? ORDER BY obj_id,timestamp DESC;";
    private static final String GET_NOTE_WHERE_ISSUE_ID_AND_DISPLAY_MODE_SQL = "SELECT * FROM note WHERE "
            + "issue_id=? AND display_mode=? ORDER BY obj_id,timestamp DESC;";
    private static final String GET_NOTE_WHERE_ID_SQL = "SELECT * FROM note WHERE id=?;";
    /**
     * GROUP BY page_id returns one row per page, whose other columns SQLite takes from one row of
     * that group; the result is one representative path per highlighted page.
     */
    private static final String GET_ONE_PATH_FOR_EVERY_PAGE_SQL = "SELECT * FROM path WHERE issue_id=? GROUP BY page_id ORDER BY page_id;";
    private static final String GET_ALL_PATHS_SQL = "SELECT * FROM path;";
    private static final String GET_PATHS_WHERE_ISSUE_ID_AND_PAGE_ID_SQL = "SELECT * FROM path WHERE issue_id=? AND page_id=?;";
    /**
     * ORDER BY page_id puts each page's paths next to each other, which the grouping loop in
     * getPathsForIssue needs.
     */
    private static final String GET_PATHS_WHERE_ISSUE_ID_SQL = "SELECT * FROM path WHERE issue_id=? ORDER BY page_id;";
    private static final String GET_PATHS_WHERE_ID_SQL = "SELECT * FROM path WHERE id=?;";
    private static final String GET_BOOKMARK_WHERE_ID_SQL = "SELECT * FROM bookmark_obj WHERE id=?;";
    private static final String GET_BOOKMARKS_WHERE_ISSUE_ID_AND_OBJECT_ID_AND_TYPE_SQL = "SELECT * FROM bookmark_obj WHERE issue_id=? AND obj_id=? AND type=?;";
    private static final String GET_BOOKMARKS_WHERE_ISSUE_ID_AND_TYPE_SQL = "SELECT * FROM bookmark_obj WHERE issue_id=? AND type=?;";
    private static final String GET_ALL_BOOKMARKS_SQL = "SELECT * FROM bookmark_obj;";
    private static final String GET_ANNOTATED_OBJECTS_WHERE_ISSUE_ID_AND_TYPE_SQL = "SELECT * FROM note WHERE issue_id=? AND type=?;";
    private static final String GET_ANNOTATED_OBJECTS_WHERE_ISSUE_ID_SQL = "SELECT * FROM note WHERE issue_id=?;";
    private static final String GET_ALL_AUTHORIZATIONS_SQL = "SELECT * FROM purchase_authorization;";

    //Screencapture
    private static final String SCREEN_CAPTURE_WHERE_ID_SQL = "id=?;";
    private static final String SCREEN_CAPTURE_WHERE_ISSUE_ID_SQL = "issue_id=? ORDER BY obj_id,timestamp DESC;";
    private static final String GET_SCREEN_CAPTURE_WHERE_ID_SQL = "SELECT * FROM screencapture WHERE id=?;";
    private static final String GET_ALL_SCREEN_CAPTURES_SQL = "SELECT * FROM screencapture";
    private static final String DELETE_SCREEN_CAPTURE_WHERE_ISSUE_ID_SQL = "issue_id=?;";

    //Digitest
    private static final String DIGITEST_WHERE_ID_SQL = "id=?;";
    /**
     * A digitest is identified by page and area alone; the issue id is not part of this selection.
     */
    private static final String DIGITEST_WHERE_PAGE_ID_AND_AREA_ID_SQL = "page_id=? AND area_id=?;";
    private static final String DIGITEST_WHERE_ISSUE_ID_SQL = "issue_id=? ORDER BY obj_id,timestamp DESC;";
    private static final String GET_DIGITEST_WHERE_PAGE_ID_AND_AREA_ID_SQL = "SELECT * FROM digitest WHERE page_id=? AND area_id=?;";
    private static final String GET_ALL_DIGITESTS_SQL = "SELECT * FROM digitest";
    private static final String DELETE_DIGITEST_WHERE_ISSUE_ID_SQL = "issue_id=?;";

    /**
     * issue_local_properties is keyed by issue_id, and insertOrUpdateLocalIssueProperties falls
     * back to an update on that key when the insert fails.
     */
    private static final String GET_LOCAL_ISSUE_PROPERTIES = "SELECT * FROM issue_local_properties WHERE issue_id=?;";
    private static final String GET_ALL_LOCAL_ISSUE_PROPERTIES = "SELECT * FROM issue_local_properties;";
    private static final String LOCAL_ISSUE_PROPERTIES_WHERE_ISSUE_ID = "issue_id=?;";

    /**
     * Created on the first getInstance call and kept for the life of the process; every lock in
     * this class is taken on this object.
     */
    private static ApplicationUtilsDataSource mInstance;

    /**
     * The static synchronized method locks on the class, so two threads that call it together
     * still create only one instance.
     */
    public synchronized static ApplicationUtilsDataSource getInstance(){
        if(mInstance == null){
            mInstance = new ApplicationUtilsDataSource();
        }
        return mInstance;
    }

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private ApplicationUtilsDataSource(){

    }

    @Override
    public boolean savePage(Object appId,IPage page) {
        // Locking on the singleton makes reads and writes from different threads run one after
        // another within this class; Java locks are reentrant, so methods here can call each other
        // while holding the lock.
        synchronized (getInstance()) {
            // appId is cast to String, so any other type throws ClassCastException before anything
            // is written.
            ContentValues values = ApplicationUtilsDBHelper.TableBindedPage.getContentValues(page,(String) appId);
            long result = insert("binded_page", values);
            // True only when the row id returned by insert equals the page id; a failed insert,
            // which this class treats as -1 elsewhere, gives false, and so does any row id that
            // differs from page.getId().
            return page.getId() == result;
        }
    }

    /**
     * Removes the binding of one page by its id. Returns false when no row matched, for example
     * when the page was never bound or was already unbound.
     */
    @Override
    public boolean deletePage(IPage page) {
        synchronized (getInstance()) {
            boolean success = true;
            int result = delete("binded_page", DELETE_BINDED_PAGE_WHERE_SQL, new String[]{String.valueOf(page.getId())});
            if (result <= 0) {
                success = false;
            }
            return success;
        }
    }

    /**
     * Records the article as bound for the given app; as in savePage, appId must be a String and
     * success means the returned row id equals the article id.
     */
    @Override
    public boolean saveArticle(Object appId,IArticle article) {
        synchronized (getInstance()) {
            ContentValues values = ApplicationUtilsDBHelper.TableBindedArticle.getContentValues(article,(String) appId);
            long result = insert("binded_article", values);
            return article.getId() == result;
        }
    }

    /**
     * Unbinds one article by id and reports false when no binded_article row had that id.
     */
    @Override
    public boolean deleteArticle(IArticle article) {
        synchronized (getInstance()) {
            boolean success = true;
            int result = delete("binded_article", DELETE_BINDED_ARTICLE_WHERE_SQL, new String[]{String.valueOf(article.getId())});
            if (result <= 0) {
                success = false;
            }
            return success;
        }
    }

    /**
     * Any matching row means the page is bound. The error and empty callbacks both give false, so
     * a failed read looks the same as an unbound page. String.valueOf turns a null id into the
     * text "null".
     */
    @Override
    public boolean isPageBinded(Object pageId) {
        synchronized (getInstance()) {
            return readFromDB(IS_PAGE_BINDED_SQL, new String[]{String.valueOf(pageId)}, new OnCursorEvent<Boolean>() {
                @Override
                public Boolean onCursorReady(Cursor c) {
                    return c.getCount() > 0;
                }

                @Override
                public Boolean onCursorError() {
                    return false;
                }

                @Override
                public Boolean onCursorEmpty() {
                    return false;
                }
            });
        }
    }

    /**
     * Same check as isPageBinded, against binded_article; a read error also reports false.
     */
    @Override
    public boolean isArticleBinded(Object articleId) {
        synchronized (getInstance()) {
            return readFromDB(IS_ARTICLE_BINDED_SQL, new String[]{String.valueOf(articleId)}, new OnCursorEvent<Boolean>() {
                @Override
                public Boolean onCursorReady(Cursor c) {
                    return c.getCount() > 0;
                }

                @Override
                public Boolean onCursorError() {
                    return false;
                }

                @Override
                public Boolean onCursorEmpty() {
                    return false;
                }
            });
        }
    }

    /**
     * Returns the raw row id from insert, not a boolean. The bookmark's id and synch id are passed
     * to getContentValues explicitly, so what gets stored as the id depends on that helper.
     */
    @Override
    public long addBookmark(IBookmark bookmark) {
        synchronized (getInstance()) {
            ContentValues values = ApplicationUtilsDBHelper.TableBookmark.getContentValues(bookmark,bookmark.getId(),bookmark.getSynchId());
            long result = insert("bookmark_obj", values);
            return result;
        }
    }

    /**
     * The loop walks every row matching issue, object and type and overwrites b each time, so with
     * several matches it returns the last row that wrapped without throwing. A row that throws is
     * logged and skipped, keeping the previous value. Null when nothing matches or the read fails.
     */
    @Override
    public IBookmark getBookmarkForObjectId(Object issueId,Object objectId,String type) {
        synchronized (getInstance()) {
            return readFromDB(GET_BOOKMARKS_WHERE_ISSUE_ID_AND_OBJECT_ID_AND_TYPE_SQL, new String[]{String.valueOf(issueId), String.valueOf(objectId), type}, new OnCursorEvent<IBookmark>() {
                @Override
                public IBookmark onCursorReady(Cursor c) {
                    IBookmark b = null;
                    // The do-while handles the current row before it moves on, so it relies on
                    // readFromDB passing onCursorReady a cursor already placed on the first row;
                    // the empty case goes to onCursorEmpty.
                    do {
                        try {
                            b = new BookmarkWrapper(ApplicationUtilsDBHelper.TableBookmark.wrap(c));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (c.moveToNext());
                    return b;
                }

                @Override
                public IBookmark onCursorError() {
                    return null;
                }

                @Override
                public IBookmark onCursorEmpty() {
                    return null;
                }
            });
        }
    }

    /**
     * Looks a bookmark up by its primary id; if several rows matched, the last one that wrapped
     * would be returned, as in getBookmarkForObjectId.
     */
    @Override
    public IBookmark getBookmark(int bookmarkId) {
        synchronized (getInstance()) {
            return readFromDB(GET_BOOKMARK_WHERE_ID_SQL, new String[]{String.valueOf(bookmarkId)}, new OnCursorEvent<IBookmark>() {
                @Override
                public IBookmark onCursorReady(Cursor c) {
                    IBookmark b = null;
                    do {
                        try {
                            b = new BookmarkWrapper(ApplicationUtilsDBHelper.TableBookmark.wrap(c));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (c.moveToNext());
                    return b;
                }

                @Override
                public IBookmark onCursorError() {
                    return null;
                }

                @Override
                public IBookmark onCursorEmpty() {
                    return null;
                }
            });
        }
    }

    /**
     * Removes bookmarks of every type for the issue. False means no row was deleted, which also
     * happens when the issue simply had no bookmarks.
     */
    @Override
    public boolean deleteAllBookmarks(Object issueId) {
        synchronized (getInstance()) {
            boolean success = true;
            int result = delete("bookmark_obj", DELETE_ALL_BOOKMARKS_WHERE_SQL,new String[]{String.valueOf(issueId)});
            if (result <= 0){
                success = false;
            }
            return success;
        }
    }

    /**
     * Deletes one bookmark by id; false when the id is not present.
     */
    @Override
    public boolean deleteBookmark(int bookmarkId) {
        synchronized (getInstance()) {
            boolean success = true;
            int result = delete("bookmark_obj", BOOKMARK_WHERE_ID_SQL, new String[]{String.valueOf(bookmarkId)});
            if (result <= 0) {
                success = false;
            }
            return success;
        }
    }

    @Override
    public boolean deleteBookmark(Object issueId, Object objectId, String type) {
        synchronized (getInstance()) {
            boolean success = true;
            // The clause matches issue_id, obj_id and type, so the three arguments must stay in
            // that order.
            int result = delete("bookmark_obj", BOOKMARK_WHERE_OBJ_ID_AND_TYPE_SQL, new String[]{String.valueOf(issueId), String.valueOf(objectId), type});
            if (result <= 0) {
                success = false;
            }
            return success;
        }
    }

    /**
     * Returns the issue's bookmarks of one type keyed by object id. When two rows share an object
     * id, the one read later replaces the earlier. Error and empty reads both give a new empty
     * map, never null.
     */
    @Override
    public Map<Long,IBookmark> getBookmarks(Object issueId, String type){
        synchronized (getInstance()) {
            return readFromDB(GET_BOOKMARKS_WHERE_ISSUE_ID_AND_TYPE_SQL, new String[]{String.valueOf(issueId), type}, new OnCursorEvent<Map<Long,IBookmark>>() {
                @Override
                public Map<Long,IBookmark> onCursorReady(Cursor c) {
                    Map<Long,IBookmark> bookmarks = new HashMap<>();
                    do {
                        try {
                            IBookmark b = new BookmarkWrapper(ApplicationUtilsDBHelper.TableBookmark.wrap(c));
                            // The key is the wrapper's object id, not the bookmark's own id, so
                            // callers look bookmarks up by the page or article they point to.
                            bookmarks.put(b.getObjectId(), b);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (c.moveToNext());
                    return bookmarks;
                }

                @Override
                public Map<Long,IBookmark> onCursorError() {
                    return new HashMap<>();
                }

                @Override
                public Map<Long,IBookmark> onCursorEmpty() {
                    return new HashMap<>();
                }
            });
        }
    }

    /**
     * Reads bookmarks of every issue and type in one query; a row that fails to wrap is logged and
     * left out.
     */
    @Override
    public List<IBookmark> getAllBookmarks(){
        synchronized (getInstance()) {
            return readFromDB(GET_ALL_BOOKMARKS_SQL, new String[]{}, new OnCursorEvent<List<IBookmark>>() {
                @Override
                public List<IBookmark> onCursorReady(Cursor c) {
                    List<IBookmark> bookmarks = new ArrayList<>();
                    do {
                        try {
                            IBookmark b = new BookmarkWrapper(ApplicationUtilsDBHelper.TableBookmark.wrap(c));
                            bookmarks.add(b);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (c.moveToNext());
                    return bookmarks;
                }

                @Override
                public List<IBookmark> onCursorError() {
                    return new ArrayList<>();
                }

                @Override
                public List<IBookmark> onCursorEmpty() {
                    return new ArrayList<>();
                }
            });
        }
    }

    /**
     * Runs the bookmark query with the type fixed to the literal "page", then turns each obj_id
     * into a page through IssueDataSource.getPage. The list holds whatever getPage returns, in
     * cursor order; a row that throws while being read or resolved is logged and left out.
     */
    @Override
    public List<IPage> getBookmarkedPages(final Object issueId) {
        synchronized (getInstance()) {
            return readFromDB(GET_BOOKMARKS_WHERE_ISSUE_ID_AND_TYPE_SQL, new String[]{String.valueOf(issueId), "page"}, new OnCursorEvent<List<IPage>>() {
                @Override
                public List<IPage> onCursorReady(Cursor c) {
                    IssueDataSource ids = IssueDataSource.getInstance();
                    List<IPage> bookmarks = new ArrayList<>();
                    do {
                        try {
                            // obj_id holds the page id for page bookmarks and is read as a long
                            // for the page lookup.
                            long pageId = c.getLong(c.getColumnIndex("obj_id"));
                            IPage page = ids.getPage(issueId, pageId);
                            bookmarks.add(page);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (c.moveToNext());
                    return bookmarks;
                }

                @Override
                public List<IPage> onCursorError() {
                    return new ArrayList<>();
                }

                @Override
                public List<IPage> onCursorEmpty() {
                    return new ArrayList<>();
                }
            });
        }
    }

    /**
     * Overwrites the row whose id equals bookmark.getId() and returns the number of rows changed;
     * 0 means no such bookmark, and nothing is inserted in that case.
     */
    @Override
    public int updateBookmark(IBookmark bookmark) {
        synchronized (getInstance()) {
            ContentValues values = ApplicationUtilsDBHelper.TableBookmark.getContentValues(bookmark,bookmark.getId(),bookmark.getSynchId());
            int result = update("bookmark_obj", values, BOOKMARK_WHERE_ID_SQL, new String[]{String.valueOf(bookmark.getId())});
            return result;
        }
    }

    /**
     * Builds a lookup of bound page ids for one issue. Each key maps to true and unbound pages are
     * just absent, so a missing key, where get returns null, means not bound. Example: rows with
     * id 4 and 9 give {4=true, 9=true}.
     */
    @Override
    public Map<Long,Boolean> arePagesBinded(Object issueId){
        synchronized (getInstance()) {
            return readFromDB(GET_BINDED_PAGES_WHERE_ISSUE_ID_SQL, new String[]{String.valueOf(issueId)},
                new OnCursorEvent<Map<Long,Boolean>>() {
                    @Override
                    public Map<Long,Boolean> onCursorReady(Cursor c) {
                        Map<Long,Boolean> bindedMap = new HashMap<>();
                        do {
                            try {
                                bindedMap.put(c.getLong(c.getColumnIndex("id")), true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } while (c.moveToNext());

                        return bindedMap;
                    }

                    @Override
                    public  Map<Long,Boolean> onCursorError() {
                        return new HashMap<>();
                    }

                    @Override
                    public Map<Long,Boolean> onCursorEmpty() {
                        return new HashMap<>();
                    }
                });
        }
    }

    /**
     * Same lookup as arePagesBinded for articles; error and empty reads both give an empty map.
     */
    @Override
    public Map<Long, Boolean> areArticlesBinded(Object issueId) {
        synchronized (getInstance()) {
            return readFromDB(GET_BINDED_ARTICLES_WHERE_ISSUE_ID_SQL, new String[]{String.valueOf(issueId)},
                    new OnCursorEvent<Map<Long,Boolean>>() {
                        @Override
                        public Map<Long,Boolean> onCursorReady(Cursor c) {
                            Map<Long,Boolean> bindedMap = new HashMap<>();
                            do {
                                try {
                                    bindedMap.put(c.getLong(c.getColumnIndex("id")),true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());

                            return bindedMap;
                        }

                        @Override
                        public Map <Long,Boolean> onCursorError() {
                            return new HashMap<>();
                        }

                        @Override
                        public Map <Long,Boolean>onCursorEmpty() {
                            return new HashMap<>();
                        }
                    });
        }
    }

    /**
     * Replaces the stored authorizations for each key of the map, where the key is an
     * authorization id and the value lists the skus it covers. A null map is only logged and
     * nothing is written. Otherwise the work runs in three stages: delete the old rows for every
     * key, insert one purchase_auth_id row per key, then write all sku rows in one
     * insertOrReplaceMultiple call.
     */
    @Override
    public void savePurchaseAuthorizations(final Map<String, ReceiptResponse> purchaseResponse) {
        synchronized (getInstance()) {
            if (purchaseResponse == null) {
                XRLog.e("savePurchaseAuthorizations failed: purchaseResponse is null");
            } else {
                XRLog.d("savePurchaseAuthorizations: " + purchaseResponse);
                String authId;
                ReceiptResponse r;
                final ArrayList<ArrayList<String>> rowList = new ArrayList<>();
                // Every deletion finishes before any insert, so a key in the map loses all its
                // previous sku rows even if the new response lists fewer skus; authorizations not
                // in the map are left as they are.
                for (String key_auth: purchaseResponse.keySet()){
                    deletePurchaseAuthorizations(key_auth);
                }
                // This handle comes straight from the helper instead of through the inherited
                // methods and is closed right after the loop, before the sku rows are written by a
                // separate call.
                SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
                for (String key_auth: purchaseResponse.keySet()) {
                    authId = key_auth;
                    r = purchaseResponse.get(key_auth);
                    List<String> skus = r.getSkus();
                    // Each row is [sku, authId] in that order. Example: key "A" with skus s1 and
                    // s2 adds [s1, A] and [s2, A] to rowList and one purchase_auth_id row for A.
                    // getSkus() is iterated directly, so each response needs a non-null sku list.
                    for (String sku : skus) {
                        ArrayList<String> row = new ArrayList<>();
                        row.add(sku);
                        row.add(authId);
                        rowList.add(row);
                    }
                    ContentValues authContentValues = ApplicationUtilsDBHelper.TablePurchaseAuthId.getContentValues(authId);
                    insert(database, "purchase_auth_id", authContentValues);
                }
                database.close();
                // When no response lists any sku, the bulk write is skipped and only the
                // purchase_auth_id rows remain.
                if (rowList.size() != 0) {
                    insertOrReplaceMultiple("purchase_authorization", rowList);
                }
            }
        }
    }

    /**
     * Removes an authorization from both tables and returns the total number of rows deleted. An
     * authorization that covers two skus gives 2 + 1 = 3, and 0 means the id was not stored.
     */
    @Override
    public int deletePurchaseAuthorizations(String authId) {
        synchronized (getInstance()){
            int deletedRows = delete("purchase_authorization", AUTHORIZATIONS_WHERE_ID_SQL, new String[]{authId});
            int deletedIds = delete("purchase_auth_id", AUTHORIZATIONS_WHERE_ID_SQL, new String[]{authId});
            return deletedRows+deletedIds;
        }
    }

    /**
     * Reads only the row the cursor is on, so when several rows share the sku the first one
     * returned wins. Null when nothing matches, the read fails, or reading the column throws.
     */
    @Override
    public String getAuthorizationId(final String sku) {
        synchronized (getInstance()) {
            return readFromDB(GET_AUTHORIZATION_WHERE_SKU_SQL, new String[]{sku}, new OnCursorEvent<String>() {
                @Override
                public String onCursorReady(Cursor c) {
                    String authorizationId = null;
                    try {
                        // auth_id is read without moving the cursor; the remaining rows are
                        // ignored.
                        authorizationId = c.getString(c.getColumnIndex("auth_id"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return authorizationId;
                }

                @Override
                public String onCursorError() {
                    return null;
                }

                @Override
                public String onCursorEmpty() {
                    return null;
                }
            });
        }
    }

    /**
     * Maps each sku to its auth_id. readFromDB gets null selection args because the query has no
     * placeholders. A sku stored under two authorizations keeps the one read last.
     */
    @Override
    public Map<String,String> getAllAuthorizations(){
        synchronized (getInstance()) {
            return readFromDB(GET_ALL_AUTHORIZATIONS_SQL, null, new OnCursorEvent<Map<String,String>>() {
                @Override
                public Map<String,String> onCursorReady(Cursor c) {
                    Map<String,String> authorizations = new HashMap<>();
                    do {
                        try {
                            String auth_id = c.getString(c.getColumnIndex("auth_id"));
                            String sku = c.getString(c.getColumnIndex("sku"));
                            authorizations.put(sku,auth_id);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (c.moveToNext());
                    return authorizations;
                }

                @Override
                public Map<String,String> onCursorError() {
                    return new HashMap<>();
                }

                @Override
                public Map<String,String> onCursorEmpty() {
                    return new HashMap<>();
                }
            });
        }
    }

    /**
     * Lists every stored authorization id in cursor order; since purchase_auth_id is filled once
     * per map key, each saved authorization appears once per row it has.
     */
    @Override
    public List<String> getAllAuthorizationsIds(){
        synchronized (getInstance()) {
            return readFromDB(GET_ALL_AUTHORIZATIONS_IDS_SQL, null, new OnCursorEvent<List<String>>() {
                @Override
                public List<String> onCursorReady(Cursor c) {
                    List<String> authorizations = new ArrayList<>();
                    do {
                        try {
                            String auth_id = c.getString(c.getColumnIndex("auth_id"));
                            authorizations.add(auth_id);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (c.moveToNext());
                    return authorizations;
                }

                @Override
                public List<String> onCursorError() {
                    return new ArrayList<>();
                }

                @Override
                public List<String> onCursorEmpty() {
                    return new ArrayList<>();
                }
            });
        }
    }

    /**
     * Loads every page of the issue through IssueDataSource and keeps those whose id is among the
     * bound ids, so the result follows getPages order and leaves out bound ids that getPages does
     * not return. Example: pages 1, 2, 3 with bound ids [3, 1] give [page 1, page 3]. Each page is
     * checked with a linear search of the id list.
     */
    @Override
    public List<IPage> getBindedPages(final Object issueId) {
        synchronized (getInstance()) {
            return readFromDB(GET_BINDED_PAGES_WHERE_ISSUE_ID_SQL, new String[]{String.valueOf(issueId)},
                    new OnCursorEvent<List<IPage>>() {
                        @Override
                        public List<IPage> onCursorReady(Cursor c) {
                            // The full page list is fetched inside the callback, so this call to
                            // IssueDataSource runs while the lock on this class is held.
                            List<IPage> pages = IssueDataSource.getInstance().getPages(issueId);
                            List<Long> bindedPagesIds = new ArrayList<>();
                            do {
                                try {
                                    bindedPagesIds.add(c.getLong(c.getColumnIndex("id")));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());
                            List<IPage> bindedPages = new ArrayList<>();
                            for (IPage row : pages) {
                                Long pageId = row.getId();
                                // pageId is a Long, so contains compares it by value with the Long
                                // ids read from the cursor.
                                if (bindedPagesIds.contains(pageId)) {
                                    bindedPages.add(row);
                                }
                            }
                            return bindedPages;
                        }

                        @Override
                        public List<IPage> onCursorError() {
                            return new ArrayList<>();
                        }

                        @Override
                        public List<IPage> onCursorEmpty() {
                            return new ArrayList<>();
                        }
                    });
        }
    }

    /**
     * Same filtering as getBindedPages for articles: the issue's articles from IssueDataSource,
     * kept in their order, filtered by ids in binded_article.
     */
    @Override
    public List<IArticle> getBindedArticles(final Object issueId) {
        synchronized (getInstance()) {
            return readFromDB(GET_BINDED_ARTICLES_WHERE_ISSUE_ID_SQL, new String[]{String.valueOf(issueId)},
                    new OnCursorEvent<List<IArticle>>() {
                        @Override
                        public List<IArticle> onCursorReady(Cursor c) {
                            List<IArticle> articles = IssueDataSource.getInstance().getArticles(issueId);
                            List<Long> bindedArticlesIds = new ArrayList<>();
                            do {
                                try {
                                    bindedArticlesIds.add(c.getLong(c.getColumnIndex("id")));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());
                            List<IArticle> bindedArticles = new ArrayList<>();
                            for (IArticle row : articles) {
                                Long articleId = row.getId();
                                if (bindedArticlesIds.contains(articleId)) {
                                    bindedArticles.add(row);
                                }
                            }
                            return bindedArticles;
                        }

                        @Override
                        public List<IArticle> onCursorError() {
                            return new ArrayList<>();
                        }

                        @Override
                        public List<IArticle> onCursorEmpty() {
                            return new ArrayList<>();
                        }
                    });
        }
    }

    /**
     * Collects the issue and app pairs from both binding tables, then asks CatalogDataSource for
     * each issue. Issues the catalog returns as null are dropped, so the list can be shorter than
     * the number of bound issues.
     */
    @Override
    public List<ICatalogItem> getBindedIssues(){
        synchronized (getInstance()) {
            return readFromDB(GET_BINDED_ISSUES_SQL, new String[]{},
                    new OnCursorEvent<List<ICatalogItem>>() {
                        @Override
                        public List<ICatalogItem> onCursorReady(Cursor c) {
                            List<Pair<Long,String>> bindedIssuesIds = new ArrayList<>();
                            do {
                                try {
                                    // The pair's first value is the issue id and its second the
                                    // app id; getIssue below takes them in the opposite order, app
                                    // id first.
                                    Pair<Long,String> pair = new Pair<>(c.getLong(c.getColumnIndex("issue_id")),
                                            c.getString(c.getColumnIndex("app_id")));
                                    bindedIssuesIds.add(pair);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());

                            List<ICatalogItem> issues = new ArrayList<>();
                            ICatalogDataSource newsstandDataSource = CatalogDataSource.getInstance();
                            for (Pair<Long,String> entry : bindedIssuesIds){
                                ICatalogItem row = newsstandDataSource.getIssue(entry.second, entry.first);
                                if (row != null) {
                                    issues.add(row);
                                }
                            }
                            return issues;
                        }

                        @Override
                        public List<ICatalogItem> onCursorError() {
                            return new ArrayList<>();
                        }

                        @Override
                        public List<ICatalogItem> onCursorEmpty() {
                            return new ArrayList<>();
                        }
                    });
        }
    }

    /**
     * Lists the catalog items of every issue with at least one bookmark, resolved the same way as
     * in getBindedIssues; unknown issues are skipped.
     */
    @Override
    public List<ICatalogItem> getBookmarkedIssues(){
        synchronized (getInstance()) {
            return readFromDB(GET_BOOKMARKED_ISSUES_SQL, new String[]{},
                    new OnCursorEvent<List<ICatalogItem>>() {
                        @Override
                        public List<ICatalogItem> onCursorReady(Cursor c) {
                            List<Pair<Long,String>> bookmarkedIssuesIds = new ArrayList<>();
                            do {
                                try {
                                    c.getColumnIndex("issue_id");
                                    Pair<Long,String> pair = new Pair<>(c.getLong(c.getColumnIndex("issue_id")),
                                            c.getString(c.getColumnIndex("app_id")));
                                    bookmarkedIssuesIds.add(pair);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());

                            List<ICatalogItem> issues = new ArrayList<>();
                            ICatalogDataSource newsstandDataSource = CatalogDataSource.getInstance();
                            for (Pair<Long,String> entry : bookmarkedIssuesIds){
                                ICatalogItem row = newsstandDataSource.getIssue(entry.second, entry.first);
                                if (row != null) {
                                    issues.add(row);
                                }
                            }
                            return issues;
                        }

                        @Override
                        public List<ICatalogItem> onCursorError() {
                            return new ArrayList<>();
                        }

                        @Override
                        public List<ICatalogItem> onCursorEmpty() {
                            return new ArrayList<>();
                        }
                    });
        }
    }

    /**
     * Returns the new row id narrowed to int; a -1 failure stays -1, while a row id above
     * Integer.MAX_VALUE would not fit through the cast.
     */
    @Override
    public int addPath(IPath path) {
        synchronized (getInstance()){
            ContentValues values = ApplicationUtilsDBHelper.TablePath.getContentValues(path,path.getId(),path.getSynchId());
            long result = insert("path",values);
            return (int) result;
        }
    }

    /**
     * Deletes one path by its id; false when no path had that id.
     */
    @Override
    public boolean deletePath(IPath path) {
        synchronized (getInstance()) {
            boolean success = true;
            int result = delete("path", DELETE_PATH_WHERE_SQL, new String[]{String.valueOf(path.getId())});
            if (result <= 0) {
                success = false;
            }
            return success;
        }
    }

    /**
     * Clears every path drawn on one page of an issue, as needed when a page's drawing is wiped;
     * false when the page had none.
     */
    @Override
    public boolean deletePaths(Object issueId,Object pageId) {
        synchronized (getInstance()) {
            boolean success = true;
            int result = delete("path", DELETE_PATH_WHERE_ISSUE_ID_AND_PAGE_ID_SQL, new String[]{String.valueOf(issueId),String.valueOf(pageId)});
            if (result <= 0) {
                success = false;
            }
            return success;
        }
    }

    /**
     * Removes all paths of the issue across every page.
     */
    @Override
    public boolean deleteAllPaths(Object issueId) {
        synchronized (getInstance()) {
            boolean success = true;
            int result = delete("path", DELETE_PATH_WHERE_ISSUE_ID_SQL, new String[]{String.valueOf(issueId)});
            if (result <= 0) {
                success = false;
            }
            return success;
        }
    }

    /**
     * Returns the paths of one page in cursor order; the query has no ORDER BY, so that order is
     * whatever SQLite returns.
     */
    @Override
    public List<IPath> getPaths(Object issueId,Object pageId) {
        synchronized (getInstance()) {
            return readFromDB(GET_PATHS_WHERE_ISSUE_ID_AND_PAGE_ID_SQL, new String[]{String.valueOf(issueId),String.valueOf(pageId)}, new OnCursorEvent<List<IPath>>() {
                @Override
                public List<IPath> onCursorReady(Cursor c) {
                    List<IPath> paths = new ArrayList<>();
                    do {
                        try {
                            paths.add(new PathWrapper(ApplicationUtilsDBHelper.TablePath.wrap(c)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (c.moveToNext());

                    return paths;
                }

                @Override
                public List<IPath> onCursorError() {
                    return new ArrayList<>();
                }

                @Override
                public List<IPath> onCursorEmpty() {
                    return new ArrayList<>();
                }
            });
        }
    }

    /**
     * Wraps every matching row but returns only the first that wrapped; null when no row matches,
     * the read fails, or every row throws while being wrapped.
     */
    @Override
    public IPath getPathForId(Object id){
        synchronized (getInstance()) {
            return readFromDB(GET_PATHS_WHERE_ID_SQL, new String[]{String.valueOf(id)}, new OnCursorEvent<IPath>() {
                @Override
                public IPath onCursorReady(Cursor c) {
                    List<IPath> paths = new ArrayList<>();
                    do {
                        try {
                            paths.add(new PathWrapper(ApplicationUtilsDBHelper.TablePath.wrap(c)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (c.moveToNext());

                    return paths.size() > 0 ? paths.get(0) : null;
                }

                @Override
                public IPath onCursorError() {
                    return null;
                }

                @Override
                public IPath onCursorEmpty() {
                    return null;
                }
            });
        }
    }

    /**
     * Reads paths of every issue and page; error and empty reads give an empty list.
     */
    @Override
    public List<IPath> getAllPaths() {
        synchronized (getInstance()) {
            return readFromDB(GET_ALL_PATHS_SQL, new String[]{}, new OnCursorEvent<List<IPath>>() {
                @Override
                public List<IPath> onCursorReady(Cursor c) {
                    List<IPath> paths = new ArrayList<>();
                    do {
                        try {
                            paths.add(new PathWrapper(ApplicationUtilsDBHelper.TablePath.wrap(c)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (c.moveToNext());

                    return paths;
                }

                @Override
                public List<IPath> onCursorError() {
                    return new ArrayList<>();
                }

                @Override
                public List<IPath> onCursorEmpty() {
                    return new ArrayList<>();
                }
            });
        }
    }

    /**
     * Returns the issue's paths grouped by page id. Example: rows with page_id 3, 3, 5 give
     * {3=[p1, p2], 5=[p3]}. A row that fails to wrap is logged and skipped, but its page id still
     * opens a group, so a page can map to an empty list.
     */
    @Override
    public Map<Long,List<IPath>> getPathsForIssue(final Object issueId) {
        synchronized (getInstance()) {
            return readFromDB(GET_PATHS_WHERE_ISSUE_ID_SQL, new String[]{String.valueOf(issueId)}, new OnCursorEvent<Map<Long,List<IPath>>>() {
                @Override
                public Map<Long,List<IPath>> onCursorReady(Cursor c) {
                    List<IPath> pagePaths = null;
                    // -1 marks that no page has been seen yet, so the first row opens the first
                    // group.
                    long previousPageId = -1;
                    Map<Long,List<IPath>> issuePaths = new HashMap<>();
                    do {
                        long currentPageId = c.getLong(c.getColumnIndex("page_id"));
                        // Grouping compares only with the previous row, so it depends on the
                        // query's ORDER BY page_id; without it, a page's rows split by another
                        // page would replace the earlier list under the same key.
                        if (currentPageId != previousPageId) {
                            if (pagePaths != null) {
                                issuePaths.put(previousPageId, pagePaths);
                            }
                            pagePaths = new ArrayList<>();
                            previousPageId = currentPageId;
                        }
                        try {
                            pagePaths.add(new PathWrapper(ApplicationUtilsDBHelper.TablePath.wrap(c)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (c.moveToNext());
                    // The last group is never closed inside the loop, so it is stored here;
                    // pagePaths is null only when the loop never started a group.
                    if (pagePaths != null) {
                        issuePaths.put(previousPageId, pagePaths);
                    }

                    return issuePaths;
                }

                @Override
                public Map<Long,List<IPath>> onCursorError() {
                    return new HashMap<>();
                }

                @Override
                public Map<Long,List<IPath>> onCursorEmpty() {
                    return new HashMap<>();
                }
            });
        }
    }

    /**
     * Returns one representative path per highlighted page of the issue, ordered by page id,
     * wrapped as PathWrapper, which serves as IHighlightedItem. A null issueId becomes the text
     * "null" and matches no row whose issue_id is a number.
     */
    @Override
    public List<IHighlightedItem> getHighlightedItems(Long issueId){
        synchronized (getInstance()) {
            return readFromDB(GET_ONE_PATH_FOR_EVERY_PAGE_SQL, new String[]{String.valueOf(issueId)}, new OnCursorEvent<List<IHighlightedItem>>() {
                @Override
                public List<IHighlightedItem> onCursorReady(Cursor c) {
                    List<IHighlightedItem> highlightedItems = new ArrayList<>();
                    do {
                        try {
                            highlightedItems.add(new PathWrapper(ApplicationUtilsDBHelper.TablePath.wrap(c)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (c.moveToNext());
                    return highlightedItems;
                }

                @Override
                public List<IHighlightedItem> onCursorError() {
                    return new ArrayList<>();
                }

                @Override
                public List<IHighlightedItem> onCursorEmpty() {
                    return new ArrayList<>();
                }
            });
        }
    }

    /**
     * Looks a note up by id and returns the first row that wrapped, or null when none did or the
     * read fails.
     */
    @Override
    public INote getNote(Object noteId) {
        synchronized (getInstance()){
            return readFromDB(GET_NOTE_WHERE_ID_SQL,new String[]{String.valueOf(noteId)},new OnCursorEvent<INote>() {
                @Override
                public INote onCursorReady(Cursor c) {
                    List<INote> notes = new ArrayList<>();
                    do {
                        try {
                            notes.add(new NoteWrapper(ApplicationUtilsDBHelper.TableNote.wrap(c)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (c.moveToNext());
                    return notes.size()>0?notes.get(0):null;
                }

                @Override
                public INote onCursorError() {
                    return null;
                }

                @Override
                public INote onCursorEmpty() {
                    return null;
                }
            });
        }
    }

    /**
     * Groups the issue's notes of one type by object id, relying on ORDER BY obj_id to keep an
     * object's notes together, each group newest first. Example: rows (obj 7, t=20), (obj 7,
     * t=10), (obj 9, t=5) give {7=[t20, t10], 9=[t5]}.
     */
    @Override
    public Map<Long,List<INote>> getNotesWhereNoteType(Object issueId, String type) {
        synchronized (getInstance()) {
            return readFromDB(GET_NOTE_WHERE_ISSUE_ID_AND_TYPE_SQL, new String[]{String.valueOf(issueId),type}, new OnCursorEvent<Map<Long,List<INote>>>() {
                @Override
                public Map<Long,List<INote>> onCursorReady(Cursor c) {
                    List<INote> objectNotes = new ArrayList<>();
                    long objectId = -1;
                    Map<Long,List<INote>> notes = new HashMap<>();
                    do {
                        try {
                            INote curr = new NoteWrapper(ApplicationUtilsDBHelper.TableNote.wrap(c));
                            // A new object id closes the current list and starts another; objectId
                            // starts at -1, so the first row opens the first list.
                            if (objectId != curr.getObjectId()){
                                if (!objectNotes.isEmpty()) notes.put(objectId,objectNotes);
                                objectNotes = new ArrayList<>();
                                objectId = curr.getObjectId();
                            }
                            objectNotes.add(curr);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Storing the current list after every row keeps the map up to date, so
                        // the last group needs no put after the loop. This runs even when wrapping
                        // fails, so a failure on the very first row leaves an entry under -1 with
                        // an empty list.
                        notes.put(objectId,objectNotes);
                    } while (c.moveToNext());
                    return notes;
                }

                @Override
                public Map<Long,List<INote>> onCursorError() {
                    return new HashMap<>();
                }

                @Override
                public Map<Long,List<INote>> onCursorEmpty() {
                    return new HashMap<>();
                }
            });
        }
    }

    /**
     * Same grouping as getNotesWhereNoteType, but it filters on display_mode instead of type; the
     * ORDER BY in the query keeps each object's notes adjacent and newest first.
     */
    @Override
    public Map<Long,List<INote>>  getNotesWhereDisplayMode(Object issueId, String displayMode){
        synchronized (getInstance()) {
            return readFromDB(GET_NOTE_WHERE_ISSUE_ID_AND_DISPLAY_MODE_SQL, new String[]{String.valueOf(issueId), displayMode}, new OnCursorEvent<Map<Long,List<INote>>>() {
                @Override
                public Map<Long,List<INote>> onCursorReady(Cursor c) {
                    List<INote> objectNotes = new ArrayList<>();
                    long objectId = -1;
                    Map<Long,List<INote>> notes = new HashMap<>();
                    do {
                        try {
                            INote curr = new NoteWrapper(ApplicationUtilsDBHelper.TableNote.wrap(c));
                            if (objectId != curr.getObjectId()){
                                if (!objectNotes.isEmpty()) notes.put(objectId,objectNotes);
                                objectNotes = new ArrayList<>();
                                objectId = curr.getObjectId();
                            }
                            objectNotes.add(curr);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        notes.put(objectId,objectNotes);
                    } while (c.moveToNext());
                    return notes;
                }

                @Override
                public Map<Long,List<INote>> onCursorError() {
                    return new HashMap<>();
                }

                @Override
                public Map<Long,List<INote>> onCursorEmpty() {
                    return new HashMap<>();
                }
            });
        }
    }

    /**
     * Reads notes of every issue in one query with no ordering; rows that fail to wrap are logged
     * and left out.
     */
    @Override
    public List<INote> getAllNotes() {
        synchronized (getInstance()) {
            return readFromDB(GET_ALL_NOTES_SQL, new String[]{}, new OnCursorEvent<List<INote>>() {
                @Override
                public List<INote> onCursorReady(Cursor c) {
                    List<INote> notes = new ArrayList<>();
                    do {
                        try {
                            INote curr = new NoteWrapper(ApplicationUtilsDBHelper.TableNote.wrap(c));
                            notes.add(curr);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (c.moveToNext());
                    return notes;
                }

                @Override
                public List<INote> onCursorError() {
                    return new ArrayList<>();
                }

                @Override
                public List<INote> onCursorEmpty() {
                    return new ArrayList<>();
                }
            });
        }
    }

    /**
     * Returns the new row id narrowed to int, as addPath does; -1 stays -1.
     */
    @Override
    public int addNote(INote note) {
        synchronized (getInstance()) {
            ContentValues values = ApplicationUtilsDBHelper.TableNote.getContentValues(note,note.getId(),note.getSynchId());
            long result = insert("note", values);
            return (int) result;
        }
    }

    /**
     * Matches by note id only and never inserts; false when no row has that id.
     */
    @Override
    public boolean updateNote(INote note) {
        synchronized (getInstance()) {
            boolean success = true;
                ContentValues values = ApplicationUtilsDBHelper.TableNote.getContentValues(note,note.getId(),note.getSynchId());
                int result = update("note", values, NOTE_WHERE_ID_SQL, new String[]{String.valueOf(note.getId())});
                if (result <= 0) {
                    success = false;
                }
            return success;
        }
    }

    /**
     * Deletes one note by its id and reports false when it was not found.
     */
    @Override
    public boolean deleteNote(Object noteId) {
        synchronized (getInstance()) {
            boolean success = true;
            int result = delete("note", NOTE_WHERE_ID_SQL, new String[]{String.valueOf(noteId)});
            if (result <= 0) {
                success = false;
            }
            return success;
        }
    }

    /**
     * Removes every note on one object of the given type in an issue; arguments follow the issue,
     * object, type order of the clause.
     */
    @Override
    public boolean deleteNotes(Object issueId, Object objectId, String type) {
        synchronized (getInstance()) {
            boolean success = true;
            int result = delete("note", "issue_id=? AND obj_id=? AND type=?;", new String[]{String.valueOf(issueId), String.valueOf(objectId), type});
            if (result <= 0) {
                success = false;
            }
            return success;
        }
    }

    /**
     * Clears all notes of the issue, whatever their type or object.
     */
    @Override
    public boolean deleteAllNotes(Object issueId) {
        synchronized (getInstance()) {
            boolean success = true;
            int result = delete("note", DELETE_NOTE_WHERE_ISSUE_ID_SQL, new String[]{String.valueOf(issueId)});
            if (result <= 0) {
                success = false;
            }
            return success;
        }
    }

    /**
     * Each element is one note row, so an object with three notes adds three elements; there is no
     * grouping and no ORDER BY.
     */
    @Override
    public List<INote> getObjectsWithNotes(Object issueId){
        synchronized (getInstance()) {
            return readFromDB(GET_ANNOTATED_OBJECTS_WHERE_ISSUE_ID_SQL, new String[]{String.valueOf(issueId)}, new OnCursorEvent<List<INote>>() {
                @Override
                public List<INote> onCursorReady(Cursor c) {
                    List<INote> notes = new ArrayList<>();
                    do {
                        try {
                            notes.add(new NoteWrapper(ApplicationUtilsDBHelper.TableNote.wrap(c)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (c.moveToNext());
                    return notes;
                }

                @Override
                public List<INote> onCursorError() {
                    return new ArrayList<>();
                }

                @Override
                public List<INote> onCursorEmpty() {
                    return new ArrayList<>();
                }
            });
        }
    }

    /**
     * Same as the one-argument overload but limited to one note type.
     */
    @Override
    public List<INote> getObjectsWithNotes(Object issueId,String type){
        synchronized (getInstance()) {
            return readFromDB(GET_ANNOTATED_OBJECTS_WHERE_ISSUE_ID_AND_TYPE_SQL, new String[]{String.valueOf(issueId), type}, new OnCursorEvent<List<INote>>() {
                @Override
                public List<INote> onCursorReady(Cursor c) {
                    List<INote> notes = new ArrayList<>();
                    do {
                        try {
                            notes.add(new NoteWrapper(ApplicationUtilsDBHelper.TableNote.wrap(c)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (c.moveToNext());
                    return notes;
                }

                @Override
                public List<INote> onCursorError() {
                    return new ArrayList<>();
                }

                @Override
                public List<INote> onCursorEmpty() {
                    return new ArrayList<>();
                }
            });
        }
    }

    /**
     * Lists the catalog items of issues that have notes; pairs come from DISTINCT over the note
     * table and issues the catalog cannot find are skipped.
     */
    @Override
    public List<ICatalogItem> getIssuesWithNotes(){
        synchronized (getInstance()) {
            return readFromDB(GET_ANNOTATED_ISSUES_SQL, new String[]{},
                new OnCursorEvent<List<ICatalogItem>>() {
                    @Override
                    public List<ICatalogItem> onCursorReady(Cursor c) {
                        List<Pair<Long,String>> annotatedIssuesIds = new ArrayList<>();
                        do {
                            try {
                                c.getColumnIndex("issue_id");
                                Pair<Long,String> pair = new Pair<>(c.getLong(c.getColumnIndex("issue_id")),
                                        c.getString(c.getColumnIndex("app_id")));
                                annotatedIssuesIds.add(pair);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } while (c.moveToNext());

                        List<ICatalogItem> issues = new ArrayList<>();
                        ICatalogDataSource newsstandDataSource = CatalogDataSource.getInstance();
                        for (Pair<Long,String> entry : annotatedIssuesIds){
                            ICatalogItem row = newsstandDataSource.getIssue(entry.second, entry.first);
                            if (row != null){
                                issues.add(row);
                            }
                        }
                        return issues;
                    }

                    @Override
                    public List<ICatalogItem> onCursorError() {
                        return new ArrayList<>();
                    }

                    @Override
                    public List<ICatalogItem> onCursorEmpty() {
                        return new ArrayList<>();
                    }
                });
        }
    }

    /**
     * Returns every highlight of the issue; error and empty reads give an empty list, never null.
     */
    @Override
    public List<IHighlight> getHighlights(final Object issueId){
        synchronized (getInstance()) {
            return readFromDB(GET_HIGHLIGHTS_WHERE_ISSUE_ID_SQL, new String[]{String.valueOf(issueId)}, new OnCursorEvent<List<IHighlight>>() {
                @Override
                public List<IHighlight> onCursorReady(Cursor c) {
                    List<IHighlight> highlights = new ArrayList<>();
                    do {
                        try {
                            highlights.add(new HighLightWrapper(ApplicationUtilsDBHelper.TableHighlight.wrap(c)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (c.moveToNext());
                    return highlights;
                }

                @Override
                public List<IHighlight> onCursorError() {
                    return new ArrayList<>();
                }

                @Override
                public List<IHighlight> onCursorEmpty() {
                    return new ArrayList<>();
                }
            });
        }
    }

    /**
     * Reads highlights of every issue, with the same empty-list fallbacks.
     */
    @Override
    public List<IHighlight> getAllHighlights() {
        synchronized (getInstance()) {
            return readFromDB(GET_ALL_HIGHLIGHTS_SQL, new String[]{}, new OnCursorEvent<List<IHighlight>>() {
                @Override
                public List<IHighlight> onCursorReady(Cursor c) {
                    List<IHighlight> highlights = new ArrayList<>();
                    do {
                        try {
                            highlights.add(new HighLightWrapper(ApplicationUtilsDBHelper.TableHighlight.wrap(c)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (c.moveToNext());
                    return highlights;
                }

                @Override
                public List<IHighlight> onCursorError() {
                    return new ArrayList<>();
                }

                @Override
                public List<IHighlight> onCursorEmpty() {
                    return new ArrayList<>();
                }
            });
        }
    }

    /**
     * Only the synch id is passed to getContentValues here, and success is a boolean that treats a
     * row id of -1 as failure.
     */
    @Override
    public boolean addHighlight(IHighlight highlight) {
        synchronized (getInstance()){
            ContentValues values = ApplicationUtilsDBHelper.TableHighlight.getContentValues(highlight,highlight.getSynchId());
            return insert("highlight",values) != -1;
        }
    }

    /**
     * Converts every highlight first, then hands the whole list to insertMultipleContentValues
     * together with the id selection and the key column name "id"; what happens to rows already
     * stored is decided in that inherited helper. The list is iterated directly, so it must not be
     * null.
     */
    @Override
    public boolean addOrReplaceHighlights(List<IHighlight> highlights) {
        synchronized (getInstance()){
            ArrayList<ContentValues> values = new ArrayList<ContentValues>();
            ContentValues cvalues;
            for (IHighlight h:highlights){
                cvalues = ApplicationUtilsDBHelper.TableHighlight.getContentValues(h,h.getSynchId());
                values.add(cvalues);
            }
            return insertMultipleContentValues("highlight",values,HIGHLIGHT_WHERE_ID_SQL,"id");
        }
    }

    /**
     * Deletes one highlight by id; false when none matched.
     */
    @Override
    public boolean deleteHighlight(Object highlightId){
        synchronized (getInstance()){
            boolean success = true;
            int result = delete("highlight", HIGHLIGHT_WHERE_ID_SQL, new String[]{String.valueOf(highlightId)});
            if (result <= 0){
                success = false;
            }
            return success;
        }
    }

    /**
     * type is turned into its stored string with getValue(), so a null type throws before the
     * delete runs; the arguments follow the type, referenceId order of the clause.
     */
    @Override
    public boolean deleteHighlightsWhereTypeAndReferenceId(HighlightType type, Object referenceId){
        synchronized (getInstance()){
            boolean success = true;
            int result = delete("highlight", HIGHLIGHT_WHERE_TYPE_AND_REFERENCE_ID_SQL, new String[]{type.getValue(),String.valueOf(referenceId)});
            if (result <= 0){
                success = false;
            }
            return success;
        }

    }

    /**
     * Removes all highlights of one type in an issue, leaving other types alone.
     */
    @Override
    public boolean deleteHighlightsWhereTypeAndIssueId(HighlightType type, Object issueId) {
        synchronized (getInstance()){
            boolean success = true;
            int result = delete("highlight", HIGHLIGHT_WHERE_TYPE_AND_ISSUE_ID_SQL, new String[]{type.getValue(),String.valueOf(issueId)});
            if (result <= 0){
                success = false;
            }
            return success;
        }
    }

    /**
     * Removes every highlight of the issue, of any type.
     */
    @Override
    public boolean deleteAllHighlights(Object issueId){
        synchronized (getInstance()){
            boolean success = true;
            int result = delete("highlight", HIGHLIGHT_WHERE_ISSUE_ID_SQL, new String[]{String.valueOf(issueId)});
            if (result <= 0){
                success = false;
            }
            return success;
        }
    }

    /**
     * Overwrites the row whose id equals highlight.getId(); false when that id is not stored, and
     * nothing is inserted in that case.
     */
    @Override
    public boolean updateHighLight(IHighlight highlight) {
        synchronized (getInstance()){
            boolean success = true;
                ContentValues values = ApplicationUtilsDBHelper.TableHighlight.getContentValues(highlight,highlight.getSynchId());
                int result = update("highlight", values, HIGHLIGHT_WHERE_ID_SQL, new String[]{String.valueOf(highlight.getId())});
                if (result <= 0){
                    success = false;
                }
            return success;
        }
    }

    /**
     * The argument array lists referenceId before issueId to match the order of the ? marks in the
     * query. Unlike the one-argument overload, empty and failed reads both return null, so callers
     * must check for null before iterating.
     */
    @Override
    public List<IHighlight> getHighlights(Object issueId, Object referenceId) {
        synchronized (getInstance()){
            return readFromDB(GET_HIGHLIGHTS_WHERE_REFERENCE_ID_AND_ISSUE_ID_SQL, new String[]{String.valueOf(referenceId),String.valueOf(issueId)}, new OnCursorEvent<List<IHighlight>>() {
                @Override
                public List<IHighlight> onCursorReady(Cursor cursor) {
                    List<IHighlight> highlights = new ArrayList<>();
                    do {
                        try {
                            highlights.add(new HighLightWrapper(ApplicationUtilsDBHelper.TableHighlight.wrap(cursor)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                    return highlights;
                }

                @Override
                public List<IHighlight> onCursorEmpty() {
                    return null;
                }

                @Override
                public List<IHighlight> onCursorError() {
                    return null;
                }
            });
        }
    }

    /**
     * Lists the catalog items of issues that have drawn paths; the pairs come from the path table
     * and issues the catalog returns as null are left out.
     */
    @Override
    public List<ICatalogItem> getHighlightedIssues(){
        synchronized (getInstance()) {
            return readFromDB(GET_HIGHLIGHTED_ISSUES_SQL, new String[]{},
                    new OnCursorEvent<List<ICatalogItem>>() {
                        @Override
                        public List<ICatalogItem> onCursorReady(Cursor c) {
                            List<Pair<Long,String>> highlightedIssuesIds = new ArrayList<>();
                            do {
                                try {
                                    c.getColumnIndex("issue_id");
                                    Pair<Long,String> pair = new Pair<>(c.getLong(c.getColumnIndex("issue_id")),
                                            c.getString(c.getColumnIndex("app_id")));
                                    highlightedIssuesIds.add(pair);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());

                            List<ICatalogItem> issues = new ArrayList<>();
                            ICatalogDataSource newsstandDataSource = CatalogDataSource.getInstance();
                            for (Pair<Long,String> entry : highlightedIssuesIds){
                                ICatalogItem row = newsstandDataSource.getIssue(entry.second, entry.first);
                                if (row != null) {
                                    issues.add(row);
                                }
                            }
                            return issues;
                        }

                        @Override
                        public List<ICatalogItem> onCursorError() {
                            return new ArrayList<>();
                        }

                        @Override
                        public List<ICatalogItem> onCursorEmpty() {
                            return new ArrayList<>();
                        }
                    });
        }
    }

    /**
     * Shared read for screen captures; its callbacks return empty lists rather than null. Callers
     * already hold the lock when they call it, and entering it again is allowed because the lock
     * is reentrant.
     */
    private List<IScreenCapture> queryForScreenCaptures(String sql, String[] selectionArgs) {
        synchronized (getInstance()) {
            return readFromDB(sql, selectionArgs, new OnCursorEvent<List<IScreenCapture>>() {
                @Override
                public List<IScreenCapture> onCursorReady(Cursor c) {
                    List<IScreenCapture> screenCaptures = new ArrayList<>();
                    do {
                        try {
                            screenCaptures.add(new ScreenCaptureWrapper(ApplicationUtilsDBHelper.TableScreenCapture.wrap(c)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (c.moveToNext());
                    return screenCaptures;
                }

                @Override
                public List<IScreenCapture> onCursorError() {
                    return new ArrayList<>();
                }

                @Override
                public List<IScreenCapture> onCursorEmpty() {
                    return new ArrayList<>();
                }
            });
        }
    }

    /**
     * Returns the first capture with that id, or null when the list is empty.
     */
    @Override
    public IScreenCapture getScreenCapture(Object screenCaptureId){
        synchronized (getInstance()){
            List<IScreenCapture> screenCaptures = queryForScreenCaptures(GET_SCREEN_CAPTURE_WHERE_ID_SQL,new String[]{String.valueOf(screenCaptureId)});
            IScreenCapture capture;
            if (screenCaptures.size()>0){
                capture=screenCaptures.get(0);
            }else{
                capture=null;
            }
            return capture;
        }
    }

    /**
     * Returns captures of every issue through the shared query helper.
     */
    @Override
    public List<IScreenCapture> getAllScreenCaptures() {
        synchronized (getInstance()) {
            return queryForScreenCaptures(GET_ALL_SCREEN_CAPTURES_SQL, new String[]{});
        }
    }

    /**
     * Returns the new row id narrowed to int; -1 stays -1.
     */
    @Override
    public int addScreenCapture(IScreenCapture screenCapture) {
        synchronized (getInstance()) {
            ContentValues values = ApplicationUtilsDBHelper.TableScreenCapture.getContentValues(screenCapture,screenCapture.getId(),screenCapture.getSynchId());
            long result = insert("screencapture", values);
            return (int) result;
        }
    }

    /**
     * Matches by capture id and never inserts; false when no row has that id.
     */
    @Override
    public boolean updateScreenCapture(IScreenCapture screenCapture) {
        synchronized (getInstance()) {
            boolean success = true;
                ContentValues values = ApplicationUtilsDBHelper.TableScreenCapture.getContentValues(screenCapture, screenCapture.getId(), screenCapture.getSynchId());
                int result = update("screencapture", values, SCREEN_CAPTURE_WHERE_ID_SQL, new String[]{String.valueOf(screenCapture.getId())});
                if (result <= 0) {
                    success = false;
                }
            return success;
        }
    }

    /**
     * Deletes by capture id alone, whatever its issue.
     */
    @Override
    public boolean deleteScreenCapture(Object screenCaptureId) {
        synchronized (getInstance()) {
            boolean success = true;
            int result = delete("screencapture", SCREEN_CAPTURE_WHERE_ID_SQL, new String[]{String.valueOf(screenCaptureId)});
            if (result <= 0) {
                success = false;
            }
            return success;
        }
    }

    /**
     * Matches issue and id together, so a capture id stored under another issue is left in place
     * and the method returns false.
     */
    @Override
    public boolean deleteScreenCaptures(Object issueId, Object screenCaptureId) {
        synchronized (getInstance()) {
            boolean success = true;
            int result = delete("screencapture", "issue_id=? AND id=?;", new String[]{String.valueOf(issueId), String.valueOf(screenCaptureId)});
            if (result <= 0) {
                success = false;
            }
            return success;
        }
    }

    /**
     * Removes every screen capture of the issue.
     */
    @Override
    public boolean deleteAllScreenCaptures(Object issueId) {
        synchronized (getInstance()) {
            boolean success = true;
            int result = delete("screencapture", DELETE_SCREEN_CAPTURE_WHERE_ISSUE_ID_SQL, new String[]{String.valueOf(issueId)});
            if (result <= 0) {
                success = false;
            }
            return success;
        }
    }

    /**
     * Shared read for digitests; the callbacks give empty lists on error or when there are no
     * rows.
     */
    private List<IDigitest> queryForDigitests(String sql, String[] selectionArgs) {
        synchronized (getInstance()) {
            return readFromDB(sql, selectionArgs, new OnCursorEvent<List<IDigitest>>() {
                @Override
                public List<IDigitest> onCursorReady(Cursor c) {
                    List<IDigitest> digitests = new ArrayList<>();
                    do {
                        try {
                            digitests.add(new DigitestWrapper(ApplicationUtilsDBHelper.TableDigitest.wrap(c)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (c.moveToNext());
                    return digitests;
                }

                @Override
                public List<IDigitest> onCursorError() {
                    return new ArrayList<>();
                }

                @Override
                public List<IDigitest> onCursorEmpty() {
                    return new ArrayList<>();
                }
            });
        }
    }

    /**
     * Finds a digitest by page and area, not by issue; when several rows match, the first one
     * returned wins.
     */
    @Override
    public IDigitest getDigitest(Object pageId, Object areaId) {
        synchronized (getInstance()) {
            List<IDigitest> digitests = queryForDigitests(GET_DIGITEST_WHERE_PAGE_ID_AND_AREA_ID_SQL, new String[]{String.valueOf(pageId), String.valueOf(areaId)});
            IDigitest digitest;
            // The null check also covers readFromDB returning null, since the shown fallbacks only
            // return empty lists.
            if (digitests != null && digitests.size()>0) {
                digitest = digitests.get(0);
            } else {
                digitest = null;
            }
            return digitest;
        }
    }

    @Override
    public List<IDigitest> getAllDigitests() {
        synchronized (getInstance()) {
            return queryForDigitests(GET_ALL_DIGITESTS_SQL, new String[]{});
        }
    }

    /**
     * Returns the new row id narrowed to int, as the other add methods do.
     */
    @Override
    public int addDigitest(IDigitest digitest) {
        synchronized (getInstance()) {
            ContentValues values = ApplicationUtilsDBHelper.TableDigitest.getContentValues(digitest,digitest.getId(),digitest.getSynchId());
            long result = insert("digitest", values);
            return (int) result;
        }
    }

    /**
     * Matches by digitest id and never inserts; false when no row has that id.
     */
    @Override
    public boolean updateDigitest(IDigitest digitest) {
        synchronized (getInstance()) {
            boolean success = true;
            ContentValues values = ApplicationUtilsDBHelper.TableDigitest.getContentValues(digitest,digitest.getId(),digitest.getSynchId());
            int result = update("digitest", values, DIGITEST_WHERE_ID_SQL, new String[]{String.valueOf(digitest.getId())});
            if (result <= 0) {
                success = false;
            }
            return success;
        }
    }

    /**
     * Deletes by page and area, so a digitest with the same page and area ids under any issue is
     * removed.
     */
    @Override
    public boolean deleteDigitest(Object pageId, Object areaId) {
        synchronized (getInstance()) {
            boolean success = true;
            int result = delete("digitest", DIGITEST_WHERE_PAGE_ID_AND_AREA_ID_SQL, new String[]{String.valueOf(pageId), String.valueOf(areaId)});
            if (result <= 0) {
                success = false;
            }
            return success;
        }
    }

    /**
     * Adds the issue id to the page and area match, so only that issue's digitest is removed.
     */
    @Override
    public boolean deleteDigitests(Object issueId, Object pageId, Object areaId) {
        synchronized (getInstance()) {
            boolean success = true;
            int result = delete("digitest", "issue_id=? AND page_id=? AND area_id=?;", new String[]{String.valueOf(issueId), String.valueOf(pageId), String.valueOf(areaId)});
            if (result <= 0) {
                success = false;
            }
            return success;
        }
    }

    /**
     * Removes every digitest stored for the issue.
     */
    @Override
    public boolean deleteAllDigitests(Object issueId) {
        synchronized (getInstance()) {
            boolean success = true;
            int result = delete("digitest", DELETE_DIGITEST_WHERE_ISSUE_ID_SQL, new String[]{String.valueOf(issueId)});
            if (result <= 0) {
                success = false;
            }
            return success;
        }
    }

    /**
     * Removes the local properties row of one issue; a count of 0 or less gives false, a positive
     * count true.
     */
    @Override
    public boolean deleteLocalIssueProperties(Long issueId){
        synchronized (getInstance()){
            boolean success = true;
            int res = delete("issue_local_properties",LOCAL_ISSUE_PROPERTIES_WHERE_ISSUE_ID,new String[]{String.valueOf(issueId)});
            return res<=0?false:success;
        }
    }

    /**
     * Tries an insert first and, when it returns -1, updates the row keyed by the issue id
     * instead. Example: the first save for an issue inserts and returns a positive row id, so
     * true; a later save gets -1, updates one row, and 1 > 0 gives true. False only when both the
     * insert and the update change nothing.
     */
    @Override
    public boolean insertOrUpdateLocalIssueProperties(ILocalIssueProperties properties){
        synchronized (getInstance()){
            boolean success = true;
            ContentValues values = ApplicationUtilsDBHelper.TableIssueLocalProperties.getContentValues(properties);
            long result = insert("issue_local_properties", values);
            // Insert fails when the row already exists, so fall back to an update
            if (result == -1){
                result = update("issue_local_properties", values, LOCAL_ISSUE_PROPERTIES_WHERE_ISSUE_ID, new String[]{String.valueOf(properties.getIssueId())});
            }
            // result holds either a row id or an update count, and any positive value counts as
            // success.
            return result<=0?false:success;
        }
    }

    /**
     * The content values are built before the lock is taken, so only the bulk write runs under it.
     * issue_id is passed as the key column together with the matching selection; how existing rows
     * are handled is decided in insertMultipleContentValues.
     */
    @Override
    public boolean insertOrUpdateMultipleLocalIssueProperties(List<ILocalIssueProperties> properties){
        ArrayList<ContentValues> values = new ArrayList<>();
        for (ILocalIssueProperties props:properties){
            values.add(ApplicationUtilsDBHelper.TableIssueLocalProperties.getContentValues(props));
        }
        synchronized (getInstance()){
            boolean result = insertMultipleContentValues("issue_local_properties", values, LOCAL_ISSUE_PROPERTIES_WHERE_ISSUE_ID, "issue_id");
            return result;
        }
    }

    /**
     * Returns the first properties row for the issue, or null when there is none, the read fails,
     * or wrapping throws.
     */
    @Override
    public ILocalIssueProperties getIssueProperties(Long issueId){
        synchronized (getInstance()){
            return readFromDB(GET_LOCAL_ISSUE_PROPERTIES, new String[]{String.valueOf(issueId)}, new OnCursorEvent<ILocalIssueProperties>() {
                @Override
                public ILocalIssueProperties onCursorReady(Cursor cursor) {
                    List<ILocalIssueProperties> props = new ArrayList<>();
                    do {
                        try {
                            props.add(new LocalIssuePropertiesWrapper(ApplicationUtilsDBHelper.TableIssueLocalProperties.wrap(cursor)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                    return props.size()>0?props.get(0):null;
                }

                @Override
                public ILocalIssueProperties onCursorError() {
                    return null;
                }

                @Override
                public ILocalIssueProperties onCursorEmpty() {
                    return null;
                }
            });
        }
    }

    /**
     * Maps each issue id to its properties; if two rows shared an issue id, the one read later
     * would replace the earlier. Error and empty reads give an empty map.
     */
    @Override
    public Map<Long,ILocalIssueProperties> getAllIssueLocalProperties() {
        synchronized (getInstance()){
            return readFromDB(GET_ALL_LOCAL_ISSUE_PROPERTIES, null, new OnCursorEvent<Map<Long,ILocalIssueProperties>>() {
                @Override
                public Map<Long,ILocalIssueProperties> onCursorReady(Cursor cursor) {
                    Map<Long,ILocalIssueProperties> props = new HashMap<>();
                    LocalIssuePropertiesWrapper wrapper;
                    do {
                        try {
                            wrapper= new LocalIssuePropertiesWrapper(ApplicationUtilsDBHelper.TableIssueLocalProperties.wrap(cursor));
                            props.put(wrapper.getIssueId(),wrapper);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                    return props;
                }

                @Override
                public Map<Long,ILocalIssueProperties> onCursorError() {
                    return new HashMap<>();
                }

                @Override
                public Map<Long,ILocalIssueProperties> onCursorEmpty() {
                    return new HashMap<>();
                }
            });
        }
    }
}
