/*
 * Reads one issue's content from SQLite databases that are opened for each call, and returns it as
 * page, area, extra, article, section and search-term wrapper objects. Every query method follows
 * the same path. It locks on the shared singleton, opens a helper for the given issue id and runs
 * its SQL. It then copies each cursor row into a String-keyed map, wraps that map, closes the
 * cursor, database and helper, and logs the elapsed time. Term searches go through TermsDBHelper,
 * and all other queries go through IssueDBHelper. A process-wide multi-server flag decides whether
 * result issue ids come from the rows or from the caller's argument.
 */
package com.selsaria.viewerplus.core.data.sources.issue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.helper.IssueDBHelper;
import com.selsaria.viewerplus.core.data.sources.issue.helper.TermsDBHelper;
import com.selsaria.viewerplus.core.data.sources.issue.interfaces.IIssueDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.AreaWrapper;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.ArticleTermWrapper;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.ArticleWrapper;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.ExtraWrapper;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.PageTermWrapper;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.PageWrapper;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.SectionWrapper;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArea;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticleTerm;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPageTerm;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no per-issue state between calls: each method gets the issue id as an argument and opens
 * and closes its own database, so calls for different issues can follow each other freely.
 */
public class IssueDataSource implements IIssueDataSource {

    private static final boolean DEBUG = true;

    /**
     * Created on the first getInstance call and kept for the life of the process; its monitor is
     * also the lock every query method holds.
     */
    private static IssueDataSource mInstance;
    /**
     * The application object from VPApplication, handed to every database helper; holding the
     * application rather than a short-lived context keeps the singleton from pinning anything
     * shorter-lived.
     */
    private Context mContext;

    /**
     * Sorting by position makes the returned list follow the issue's page order, so list index and
     * reading order line up.
     */
    private static final String GET_PAGES_SQL =
    		"SELECT * FROM page ORDER BY position;";
    
    /**
     * Pages reach an article only through the article_page link table; there is no ORDER BY, so
     * the page order in the result is whatever SQLite produces. The comma join with an ON clause
     * acts as an inner join in SQLite.
     */
    private static final String GET_PAGES_WHERE_ARTICLE_ID_SQL =
    		"SELECT p.* FROM article_page ap, page p"
    		+"  ON ap.page_id=p.id WHERE ap.article_id=?;";

    /**
     * A page id is expected to match at most one row; getPage keeps only the first row anyway.
     */
    private static final String GET_PAGE_WHERE_ID_SQL =
    		"SELECT * FROM page WHERE id=?;";  
  
    /**
     * Has no WHERE and no closing semicolon because getAreas(issueId) appends one of the two ORDER
     * BY suffixes below. The LEFT JOIN keeps areas without an extra_content row, whose e.* columns
     * and extra_type then read as NULL. Both tables carry a type column, so the aliases area_type
     * and extra_type tell them apart, and pageId fixes the area's own page_id for grouping and
     * sorting.
     */
    private static final String GET_AREAS_SQL =
    		"SELECT a.*, e.*, e.type as extra_type, a.type as area_type, p.width as page_width, p.height as page_height, a.page_id as pageId FROM area a"
    		+" LEFT JOIN extra_content e ON a.area_id=e.area_id AND a.page_id=e.page_id JOIN page p"
    		+"  ON p.id=a.page_id";	

    /**
     * Same join and aliases as GET_AREAS_SQL, limited to one page; it has no pageId alias, so its
     * readers take page_id directly.
     */
    private static final String GET_AREAS_WHERE_PAGE_ID_SQL =
    		"SELECT a.*, e.*, e.type as extra_type, a.type as area_type, p.width as page_width, p.height as page_height FROM area a"
    		+" LEFT JOIN extra_content e ON a.area_id=e.area_id AND a.page_id=e.page_id JOIN page p"
    		+"  ON p.id=a.page_id WHERE a.page_id= ? ;";
    	
    /**
     * Filters by area_id alone, so the same area id on several pages yields several rows; getArea
     * returns only the first of them.
     */
    private static final String GET_AREA_WHERE_AREA_ID_SQL =
    		"SELECT a.*, e.*, e.type as extra_type, a.type as area_type, p.width as page_width, p.height as page_height FROM area a"
    		+" LEFT JOIN extra_content e ON a.area_id=e.area_id AND a.page_id=e.page_id JOIN page p"
    		+"  ON p.id=a.page_id WHERE a.area_id= ? ;";    
    
    /**
     * The ORDER BY page_id is what getExtras(issueId) relies on to cut the rows into one list per
     * page; removing it would split a page's extras across several list starts.
     */
    private static final String GET_EXTRAS_SQL =
    		"SELECT * FROM extra_content ORDER BY page_id;";
    
    private static final String GET_EXTRAS_WHERE_PAGE_ID_SQL =
    		"SELECT * FROM extra_content WHERE page_id=?;";
    
    /**
     * The placeholders are bound in order, page_id first and then area_id, and getExtra passes its
     * arguments in that same order.
     */
    private static final String GET_EXTRA_WHERE_AREA_ID_AND_PAGE_ID_SQL =
    		"SELECT * FROM extra_content WHERE page_id=? AND area_id=?;";
    
    /**
     * MIN(p.position) over an article's pages gives its first page; an article on positions 4, 5
     * and 6 gets first_page 4 and sorts ahead of one starting at 5. Because MIN is the only
     * aggregate, SQLite fills the bare p.position from the row holding that minimum, so it equals
     * first_page.
     */
    public static final String GET_ARTICLES_SQL =
    		"SELECT DISTINCT a.* , p.position, MIN(p.position) as first_page FROM article  a , article_page  ap, page p"
    		+" ON a.id=ap.article_id AND ap.page_id=p.id  GROUP BY a.id ORDER BY first_page;";
    
    /**
     * Same grouping as GET_ARTICLES_SQL but for one section; ordering by the bare p.position gives
     * the same order as first_page, since SQLite takes bare columns from the MIN row.
     */
    private static final String GET_ARTICLES_WHERE_SECTION_ID_SQL =
    		"SELECT a.* , p.position  , MIN(p.position) as first_page FROM article  a , article_page  ap, page p"
    		+" ON a.id=ap.article_id AND ap.page_id=p.id WHERE a.section_id=? GROUP BY a.id ORDER BY p.position";
    
    /**
     * Matches on the page's position, not its id, so callers pass the number used in
     * GET_PAGES_SQL's ordering; an article spanning that page is returned once per matching link
     * row.
     */
    private static final String GET_ARTICLES_WHERE_PAGE_POSITION_SQL =
			"SELECT a.* FROM page p,article_page ap,article a"
			+" ON p.id=ap.page_id AND ap.article_id=a.id WHERE p.position=?;";     
    
    /**
     * One row per article-page link, sorted by position: an article on pages 2 and 3 appears
     * twice, once in each position's group built by getArticlesIndexedByPagePosition.
     */
    private static final String GET_ARTICLES_INDEXED_BY_PAGE_POSITION_SQL =
			"SELECT a.* , p.position FROM page p,article_page ap,article a"
			+" ON p.id=ap.page_id AND ap.article_id=a.id ORDER BY p.position;";  
    
    /**
     * Returns at most one grouped row for the bound article id, with first_page computed the same
     * way as in GET_ARTICLES_SQL.
     */
    private static final String GET_ARTICLE_SQL =
    		" SELECT a.* , p.position  , MIN(p.position) as first_page FROM article  a , article_page  ap, page p"
			+" ON a.id=ap.article_id AND ap.page_id=p.id WHERE a.id=? GROUP BY a.id ORDER BY p.position;";    
    
    /**
     * Section bounds come from the pages of the section's articles. For example, a section whose
     * articles sit on positions 3, 4 and 7 gets first_page 3 and last_page 7. The inner joins
     * leave out sections with no article on any page, and rows are sorted by the section's own
     * position.
     */
    private static final String GET_SECTIONS_SQL =
    		"SELECT a.section_id ,s.name as section_title ,s.position ,MIN(p.position) as first_page ,MAX(p.position) as last_page"
    		+" FROM article_page ap,article a,page p,section s  ON ap.article_id=a.id"
    		+" AND ap.page_id=p.id AND a.section_id=s.id GROUP BY s.id ORDER BY s.position;";
    
    /**
     * These aliases are shared by the SQL strings and the map keys; renaming one side alone breaks
     * the column lookups or the keys the wrappers receive.
     */
    public static final String AS_PAGE_WIDTH = "page_width";
    public static final String AS_PAGE_HEIGHT = "page_height";
    public static final String AS_AREA_TYPE = "area_type";
    public static final String AS_EXTRA_TYPE = "extra_type";
    public static final String AS_FIRST_PAGE = "first_page";
    public static final String AS_LAST_PAGE = "last_page";
    public static final String AS_SECTION_TITLE = "section_title";
    /**
     * A template whose %1$s slot is filled by getArticleTerms with an OR chain of LIKE tests.
     * GROUP BY article_id keeps one row per article even when several terms match. Which matching
     * term supplies name, term_id and score is left to SQLite.
     */
    private static final String GET_ARTICLES_WHERE_TERMS_LIKE =
    		"SELECT t.name, at.*, t.type as term_type FROM term t, article_term at"
    		+"  ON t.id=at.term_id WHERE %1$s GROUP BY at.article_id ORDER BY at.article_id;";  
    public static final String AS_TERM_TYPE = "term_type";
    /**
     * Alias produced only by GET_AREAS_SQL; getAreas(issueId) reads it both for the grouping key
     * and for the page_id map entry.
     */
    public static final String AS_PAGE_ID = "pageId";
    
    /**
     * Page counterpart of GET_ARTICLES_WHERE_TERMS_LIKE: one row per page, with name, term_id and
     * the box coordinates taken from one of the matching rows as SQLite picks it.
     */
    private static final String GET_PAGES_WHERE_TERMS_LIKE =
    		"SELECT t.name, pt.*, t.type as term_type FROM term t, page_term pt "
    		+" ON t.id=pt.term_id WHERE %1$s GROUP BY pt.page_id ORDER BY pt.page_id;";  
    
    /**
     * The CASE ranks extra types ascending: a plain area or any other extra type (including NULL
     * from the LEFT JOIN) gets 1, richText 2 and zoom 3. So on each page, plain areas come first
     * and zoom extras come last.
     */
    private static final String GET_AREAS_SQL_APPEND_ORDER_BY =
    		" ORDER BY pageId, (case extra_type when 'zoom' then 3 when 'richText' then 2 else 1 end);";
    // same ordering, with higher z_index first within a page
    private static final String GET_AREAS_SQL_APPEND_ORDER_BY_Z_INDEX =
    		" ORDER BY pageId, z_index desc, (case extra_type when 'zoom' then 3 when 'richText' then 2 else 1 end);";
    
    /**
     * Read once when the class is initialised, so VPApplication and its configuration must already
     * exist by then, and later configuration changes are not seen.
     */
    private final static boolean multiServer = VPApplication.getInstance().getVPConfiguration().getMultiServerSupport();
    
    /**
     * Synchronized so two threads racing on the first call cannot build two instances and end up
     * locking on different monitors.
     */
    public static synchronized IssueDataSource getInstance(){
        if(mInstance == null)
            mInstance = new IssueDataSource();
        return mInstance;
    }
    
    /**
     * Private so getInstance is the only way in; the context is fixed here for the life of the
     * instance.
     */
    private IssueDataSource() {
        mContext = VPApplication.getInstance();
    }
    
	/**
	 * Returns every page of the issue in position order, or an empty list when the table is empty
	 * or the query fails.
	 */
	@Override
    public List<IPage> getPages(Object issueId) {
		// All query methods lock the same singleton, so queries for any issue run one at a time
		// and none sees another's helper half-closed.
		synchronized (getInstance()) {

			int startTime = (int) System.currentTimeMillis();

			// The cast on issueId is an Object-to-long cast, so the argument must be a Long; an
			// Integer throws ClassCastException before any database is opened.
			IssueDBHelper svrHelper = new IssueDBHelper(mContext, (long) issueId);
			SQLiteDatabase openDB = svrHelper.getReadableDatabase();

			List<IPage> ret = new ArrayList<IPage>();

			try {
				XRLog.i("query: " + GET_PAGES_SQL);
				Cursor cursor = openDB.rawQuery(GET_PAGES_SQL, null);
	
				// getCount makes the cursor count its rows ahead of the loop; the count only feeds
				// this log line.
				XRLog.i(cursor.getCount() > 0? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
	
				if (cursor.moveToFirst()) {
	
					// The preview column is optional: its index is looked up once, and when it is
					// -1 each page gets preview false instead of a read that would fail.
					int previewIndex = cursor.getColumnIndex("preview");
					boolean previewValue = previewIndex != -1;
					do {
	
						try {
							Map<String, Object> map = new HashMap<String, Object>();
	
							map.put("id", cursor.getLong(cursor.getColumnIndex("id")));
							// With multi-server support the row's issue_id is ignored and the
							// caller's id is stored, so the wrapper carries the id used to open
							// this database.
							map.put("issue_id", multiServer ? (long)issueId : cursor.getLong(cursor.getColumnIndex("issue_id")));
							map.put("position", cursor.getInt(cursor.getColumnIndex("position")));
							map.put("label", cursor.getString(cursor.getColumnIndex("label")));
							// raster is the text "true", as the other page readers take it.
							map.put("raster", "true".equals(cursor.getString(cursor.getColumnIndex("raster"))));
							map.put("width", cursor.getFloat(cursor.getColumnIndex("width")));
							map.put("height",cursor.getFloat(cursor.getColumnIndex("height")));
							if(previewValue) {
							    // Unlike the Boolean.parseBoolean reads elsewhere, this compare is
							    // case-sensitive: only the exact text true gives true.
							    map.put("preview", cursor.getString(previewIndex).equals("true"));
							}
							else {
							    map.put("preview", false);
							}
							
							ret.add(new PageWrapper(map));
	
						} catch (Exception e) {
							e.printStackTrace();
						}
	
					} while (cursor.moveToNext());
	
	
				}
				// Closing inside the try keeps the cursor open only while rows are read; on a
				// query failure no cursor exists to close.
				cursor.close();

			} catch (SQLiteException e) {
				e.printStackTrace();
				XRLog.e("Issue error");
			}

			// The database is closed before the helper so the next call, which opens a fresh
			// helper, starts from a closed state.
			openDB.close();
			svrHelper.close();

			int endTime = (int) System.currentTimeMillis();
			// Elapsed wall-clock time of the whole call, including opening and closing the
			// database; it is only logged.
			int diff = endTime - startTime;

			XRLog.i("Query executed in " + diff + "ms");

			return ret;

		}
	}
    
	/**
	 * Returns the areas of one page, each with its joined extra fields and the page's size. Unlike
	 * most methods here, rawQuery is not wrapped in a SQLiteException catch, so a query failure
	 * propagates to the caller.
	 */
	@Override
    public List<IArea> getAreas(Object issueId, Object pageId) {
		synchronized (getInstance()) {

			int startTime = (int) System.currentTimeMillis();

			IssueDBHelper dbHelper = new IssueDBHelper(mContext, (long) issueId);
			SQLiteDatabase openDB = dbHelper.getReadableDatabase();

			List<IArea> ret = new ArrayList<IArea>();
			
			String query = GET_AREAS_WHERE_PAGE_ID_SQL;

			XRLog.i("query: " + query);
			
			// The page id is bound as text via String.valueOf; SQLite's type affinity on the
			// column lets it compare with an integer id.
			Cursor cursor = openDB.rawQuery(query, new String[]{String.valueOf(pageId)});

			XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");

			if (cursor.moveToFirst()) {

				do {

					try {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("area_id", cursor.getLong(cursor.getColumnIndex("area_id")));
						map.put("page_id", cursor.getLong(cursor.getColumnIndex("page_id")));
						map.put("x", cursor.getFloat(cursor.getColumnIndex("x")));
						map.put("y", cursor.getFloat(cursor.getColumnIndex("y")));
						map.put("width", cursor.getFloat(cursor.getColumnIndex("width")));
						map.put("height", cursor.getFloat(cursor.getColumnIndex("height")));
						map.put("x_norm", cursor.getFloat(cursor.getColumnIndex("x_norm")));
						map.put("y_norm", cursor.getFloat(cursor.getColumnIndex("y_norm")));
						// NULL when the area has no extra_content row, which is how callers can
						// tell a bare area from one backed by an extra.
						map.put("extra_type", cursor.getString(cursor.getColumnIndex("extra_type")));
						int typeIdx = cursor.getColumnIndex("area_type");
						// The area's own type comes from the area_type alias because the joined
						// extra_content also has a type column.
						map.put("type", cursor.getString(typeIdx));
						map.put("title", cursor.getString(cursor.getColumnIndex("title")));
						map.put("caption", cursor.getString(cursor.getColumnIndex("caption")));
						// Boolean.parseBoolean ignores case and returns false for a NULL column,
						// so an area without an extra gets embedded false.
						map.put("embedded", Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("embedded"))));
						map.put("view_mode", cursor.getString(cursor.getColumnIndex("view_mode")));
						map.put("definition", cursor.getString(cursor.getColumnIndex("definition")));
						int groupIdIdx = cursor.getColumnIndex("group_id");
						// group_id is optional; databases lacking the column store a null entry
						// rather than no key, so readers should expect null.
						map.put("group_id", groupIdIdx != -1? cursor.getInt(groupIdIdx) : null);
						int restrictedIdx = cursor.getColumnIndex("restricted");
						// Missing restricted column means unrestricted; when the column exists,
						// only text reading true in any case gives true.
						if(restrictedIdx != -1) {
							map.put("restricted", Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("restricted"))));
						}
						else {
							map.put("restricted", false);
						}
						// A database without the icon column gets the literal default, so the icon
						// entry is never absent.
						int idx = cursor.getColumnIndex("icon");
						if(idx != -1) {
							map.put("icon", cursor.getString(idx));
						}
						else {
							map.put("icon", "default");
						}
						
						// The page size is copied into every area so callers can scale the area's
						// coordinates without a separate page lookup.
						int pageWidthIdx = cursor.getColumnIndex("page_width");
						map.put(AS_PAGE_WIDTH, cursor.getFloat(pageWidthIdx));
						int pageHeightIdx = cursor.getColumnIndex("page_height");
						map.put(AS_PAGE_HEIGHT, cursor.getFloat(pageHeightIdx));

						ret.add(new AreaWrapper(map));

					} catch (Exception e) {
						e.printStackTrace();
					}

				} while (cursor.moveToNext());

			}
			cursor.close();

			openDB.close();
			dbHelper.close();

			int endTime = (int) System.currentTimeMillis();
			int diff = endTime - startTime;

			XRLog.i("Query executed in " + diff + "ms");

			return ret;
		}
	}

	/**
	 * Looks up one area by its area id across all pages and returns the first row's wrapper, or
	 * null when nothing matches or every row failed to convert. Like the per-page getAreas, it
	 * does not catch SQLiteException.
	 */
	@Override
	public IArea getArea(Object issueId, Object areaId) {
		synchronized (getInstance()) {

			int startTime = (int) System.currentTimeMillis();

			IssueDBHelper dbHelper = new IssueDBHelper(mContext, (long) issueId);
			SQLiteDatabase openDB = dbHelper.getReadableDatabase();

			List<IArea> ret = new ArrayList<IArea>();

			String query = GET_AREA_WHERE_AREA_ID_SQL;

			XRLog.i("query: " + query);

			Cursor cursor = openDB.rawQuery(query, new String[]{String.valueOf(areaId)});

			XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");

			if (cursor.moveToFirst()) {

				do {

					try {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("area_id", cursor.getLong(cursor.getColumnIndex("area_id")));
						map.put("page_id", cursor.getLong(cursor.getColumnIndex("page_id")));
						map.put("x", cursor.getFloat(cursor.getColumnIndex("x")));
						map.put("y", cursor.getFloat(cursor.getColumnIndex("y")));
						map.put("width", cursor.getFloat(cursor.getColumnIndex("width")));
						map.put("height", cursor.getFloat(cursor.getColumnIndex("height")));
						map.put("x_norm", cursor.getFloat(cursor.getColumnIndex("x_norm")));
						map.put("y_norm", cursor.getFloat(cursor.getColumnIndex("y_norm")));
						map.put("extra_type", cursor.getString(cursor.getColumnIndex("extra_type")));
						int typeIdx = cursor.getColumnIndex("area_type");
						map.put("type", cursor.getString(typeIdx));
						map.put("title", cursor.getString(cursor.getColumnIndex("title")));
						map.put("caption", cursor.getString(cursor.getColumnIndex("caption")));
						map.put("embedded", Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("embedded"))));
						map.put("view_mode", cursor.getString(cursor.getColumnIndex("view_mode")));
						map.put("definition", cursor.getString(cursor.getColumnIndex("definition")));
						int groupIdIdx = cursor.getColumnIndex("group_id");
						map.put("group_id", groupIdIdx != -1? cursor.getInt(groupIdIdx) : null);
						int restrictedIdx = cursor.getColumnIndex("restricted");
						if(restrictedIdx != -1) {
							map.put("restricted", Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("restricted"))));
						}
						else {
							map.put("restricted", false);
						}
						int idx = cursor.getColumnIndex("icon");
						if(idx != -1) {
							map.put("icon", cursor.getString(idx));
						}
						else {
							map.put("icon", "default");
						}

						int pageWidthIdx = cursor.getColumnIndex("page_width");
						map.put(AS_PAGE_WIDTH, cursor.getFloat(pageWidthIdx));
						int pageHeightIdx = cursor.getColumnIndex("page_height");
						map.put(AS_PAGE_HEIGHT, cursor.getFloat(pageHeightIdx));

						ret.add(new AreaWrapper(map));

					} catch (Exception e) {
						e.printStackTrace();
					}

				} while (cursor.moveToNext());

			}
			cursor.close();

			openDB.close();
			dbHelper.close();

			int endTime = (int) System.currentTimeMillis();
			int diff = endTime - startTime;

			XRLog.i("Query executed in " + diff + "ms");

			// Only the first converted row is kept; if the same area id exists on two pages, the
			// one SQLite returns first wins.
			return ret.size()>0 ? ret.get(0) : null;
		}
	}

    /**
     * Returns all areas of the issue keyed by page id, each list in the ORDER BY order. Pages with
     * no areas get no key, and an empty map comes back when the issue has none or the queries
     * fail.
     */
    @Override
    public Map<Long, List<IArea>> getAreas(Object issueId) { 
    	synchronized (getInstance()) {
	
    		int startTime = (int) System.currentTimeMillis();
    		IssueDBHelper dbHelper = new IssueDBHelper(mContext, (long)issueId);
    		SQLiteDatabase openDB = dbHelper.getReadableDatabase();
    		Map<Long, List<IArea>> obj = new HashMap<Long, List<IArea>>();
    		
    		List<IArea> ret = null;
    
    		try {
    			// The z_index variant is tried first; its ORDER BY fails to compile where area has
    			// no z_index column, which is what the fallback below relies on.
    			String query = GET_AREAS_SQL + GET_AREAS_SQL_APPEND_ORDER_BY_Z_INDEX;
    			
    			Cursor cursor;
    			try {
    				XRLog.i("query: " + query);
    				// If the fallback query also throws, that exception is not caught here but by
    				// the outer SQLiteException handler, which returns the still empty map.
    				cursor = openDB.rawQuery(query, new String[]{});
    			}
    			catch(SQLiteException e) {
    				// the z_index column may be missing: retry without it
    				XRLog.e("query error! maybe z_index column does not exist! try another query...");
    				query = GET_AREAS_SQL + GET_AREAS_SQL_APPEND_ORDER_BY;
    				XRLog.i("query: " + query);
    				cursor = openDB.rawQuery(query, new String[]{});
    			}
    
    			XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
    		
    			// Starts at -1 so the first row always opens a new list; this assumes no page id
    			// is -1.
    			long idx = -1;
    			if (cursor.moveToFirst()) {
    				do {  
    					// rows are sorted by page: a new list starts whenever the page changes
    					long id = cursor.getLong(cursor.getColumnIndex("pageId"));
    					// For example, rows with pageId 5, 5, 8 store the first list under 5 when
    					// 8 appears, then the list for 8 is stored after the loop, giving
    					// {5:[a,b], 8:[c]}.
    					if(id != idx) {
    						if (ret != null) {
    							obj.put(idx, ret);
    						}
    						ret = new ArrayList<IArea>();
    						idx = id;
    					}

    					try {
    						Map<String, Object> map = new HashMap<String, Object>();
    
    						map.put("area_id", cursor.getLong(cursor.getColumnIndex("area_id")));
    						// pageId is used instead of page_id because both area and
    						// extra_content have a page_id column; the alias pins the area's
    						// value.
    						map.put("page_id", cursor.getLong(cursor.getColumnIndex("pageId")));
    						map.put("x", cursor.getFloat(cursor.getColumnIndex("x")));
    						map.put("y", cursor.getFloat(cursor.getColumnIndex("y")));
    						map.put("width", cursor.getFloat(cursor.getColumnIndex("width")));
    						map.put("height", cursor.getFloat(cursor.getColumnIndex("height")));
    						map.put("x_norm", cursor.getFloat(cursor.getColumnIndex("x_norm")));
    						map.put("y_norm", cursor.getFloat(cursor.getColumnIndex("y_norm")));
    						map.put("extra_type", cursor.getString(cursor.getColumnIndex("extra_type")));
    						map.put("type", cursor.getString(cursor.getColumnIndex("area_type")));
    						map.put("title", cursor.getString(cursor.getColumnIndex("title")));
    						map.put("caption", cursor.getString(cursor.getColumnIndex("caption")));
    						map.put("embedded", Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("embedded"))));
    						map.put("view_mode", cursor.getString(cursor.getColumnIndex("view_mode")));
    						map.put("definition", cursor.getString(cursor.getColumnIndex("definition")));
    						int groupIdIdx = cursor.getColumnIndex("group_id");
    						map.put("group_id", groupIdIdx != -1? cursor.getInt(groupIdIdx) : null);
    						int restrictedIdx = cursor.getColumnIndex("restricted");
    						if(restrictedIdx != -1) {
    							map.put("restricted", Boolean.parseBoolean(cursor.getString(restrictedIdx)));
    						}
    						else {
    							map.put("restricted", false);
    						}
    						int idx2 = cursor.getColumnIndex("icon");
    						if(idx2 != -1) {
    							map.put("icon", cursor.getString(idx2));
    						}
    						else {
    							map.put("icon", "default");
    						}
    					
    						int pageWidthIdx = cursor.getColumnIndex("page_width");
    						map.put(AS_PAGE_WIDTH, cursor.getFloat(pageWidthIdx));
    						int pageHeightIdx = cursor.getColumnIndex("page_height");
    						map.put(AS_PAGE_HEIGHT, cursor.getFloat(pageHeightIdx));
    
    						// The list is opened before this try, so a row that fails to convert
    						// still counts toward its page's grouping but adds no entry.
    						ret.add(new AreaWrapper(map));
    
    					} catch (Exception e) {
    						e.printStackTrace();
    					}
    
    				} while (cursor.moveToNext());
    				// The last page's list is never followed by a page change, so it has to be
    				// stored here after the loop ends.
    				if (ret != null) {
    					obj.put(idx, ret);
    				}
    			}
    			cursor.close();
    		} catch (SQLiteException e) {
    			e.printStackTrace();
    			XRLog.e("Issue error");
    		}
    
    		openDB.close();
    		dbHelper.close();
    
    		int endTime = (int) System.currentTimeMillis();
    		int diff = endTime - startTime;
    
    		XRLog.i("Query executed in " + diff + "ms");
    
    		return obj;
    	}
    }

	/**
	 * Returns the issue's sections with their first and last page positions, in section position
	 * order; empty on no rows or on a query failure.
	 */
	@Override
    public List<ISection> getSections(Object issueId) {
            synchronized (getInstance()) {
                    
                    int startTime = (int) System.currentTimeMillis();
                    
                    IssueDBHelper dbHelper = new IssueDBHelper(mContext, (long)issueId);
                    SQLiteDatabase openDB = dbHelper.getReadableDatabase();
                    
                    List<ISection> ret = new ArrayList<ISection>();
                    
                    try{
	                    XRLog.i("query: " + GET_SECTIONS_SQL);
	                    // Takes no arguments because GET_SECTIONS_SQL has no placeholders.
	                    Cursor cursor = openDB.rawQuery(GET_SECTIONS_SQL, null); 
	                    
	                    XRLog.i(cursor.getCount() > 0? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
	                    
	                    if (cursor.moveToFirst()) {
	                            
	                            do {
	                                    
	                                    try {
	                                            Map<String, Object> map = new HashMap<String, Object>();
	
	                                            map.put("section_id", cursor.getLong(cursor.getColumnIndex("section_id")));
	                                            map.put(AS_SECTION_TITLE, cursor.getString(cursor.getColumnIndex(AS_SECTION_TITLE)));
	                                            // AS_FIRST_PAGE and the literal first_page are the
	                                            // same text, so the alias read and the map key
	                                            // match; the same holds for last_page.
	                                            map.put("first_page", cursor.getInt(cursor.getColumnIndex(AS_FIRST_PAGE)));
	                                            map.put("last_page", cursor.getInt(cursor.getColumnIndex(AS_LAST_PAGE)));
	                                            
	                                            ret.add(new SectionWrapper(map));    
	                                    } catch(Exception e) {
	                                            e.printStackTrace();
	                                    }
	                                    
	                            } while(cursor.moveToNext());
	                            
	                    }
	                    cursor.close();
                    } catch(SQLiteException e) {
	                    e.printStackTrace();
	                    XRLog.e("Issue error");
	            }
                    
                    openDB.close();
                    dbHelper.close();
                    
                    int endTime = (int) System.currentTimeMillis();
                    int diff = endTime - startTime;
                    
                    XRLog.i("Query executed in "+diff+"ms");
                    
                    return ret;
            }  
    }

	/**
	 * Returns the pages linked to one article, in the order SQLite returns them; empty on no match
	 * or a query failure.
	 */
	@Override
	public List<IPage> getPages(Object issueId, Object articleId) {
		synchronized (getInstance()) {

			int startTime = (int) System.currentTimeMillis();

			IssueDBHelper dbHelper = new IssueDBHelper(mContext, (long) issueId);
			SQLiteDatabase openDB = dbHelper.getReadableDatabase();

			List<IPage> ret = new ArrayList<IPage>();

			try {
				
				String query = GET_PAGES_WHERE_ARTICLE_ID_SQL;
				
				XRLog.i("query: " + query);
				
				Cursor cursor = openDB.rawQuery(query, new String[]{String.valueOf(articleId)});
				
				XRLog.i(cursor.getCount() > 0? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
	
				if (cursor.moveToFirst()) {
	
					do {
	
						try {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("id", cursor.getLong(cursor.getColumnIndex("id")));
							map.put("issue_id", multiServer ? (long)issueId : cursor.getLong(cursor.getColumnIndex("issue_id")));
							map.put("position", cursor.getInt(cursor.getColumnIndex("position")));
							map.put("label", cursor.getString(cursor.getColumnIndex("label")));
							map.put("raster", "true".equals(cursor.getString(cursor.getColumnIndex("raster"))));
							map.put("width", cursor.getFloat(cursor.getColumnIndex("width")));
							map.put("height", cursor.getFloat(cursor.getColumnIndex("height")));
							// Here the preview column is looked up for every row, with the same
							// fallback to false as in getPages(issueId) when it is absent.
							int previewIndex = cursor.getColumnIndex("preview");
							if(previewIndex != -1) {
							    map.put("preview", cursor.getString(previewIndex).equals("true"));
							}
							else {
							    map.put("preview", false);
							}
							
							ret.add(new PageWrapper(map));
	
						} catch (Exception e) {
							e.printStackTrace();
						}
	
					} while (cursor.moveToNext());
	
				}
				cursor.close();

			} catch (SQLiteException e) {
				e.printStackTrace();
				XRLog.e("Issue error");
			}

			openDB.close();
			dbHelper.close();

			int endTime = (int) System.currentTimeMillis();
			int diff = endTime - startTime;
			XRLog.i("Query executed in " + diff + "ms");

			return ret;
		}
	}

	/**
	 * Returns the articles of one section with their first page position, sorted by that position.
	 */
	@Override
    public List<IArticle> getArticles(Object issueId, Object sectionId) {
            synchronized (getInstance()) {
                    
                    int startTime = (int) System.currentTimeMillis();
                    
                    IssueDBHelper dbHelper = new IssueDBHelper(mContext, (long)issueId);
                    SQLiteDatabase openDB = dbHelper.getReadableDatabase();					
                    
                    List<IArticle> ret = new ArrayList<IArticle>();
                    
                    try{
	                    XRLog.i("query: " + GET_ARTICLES_WHERE_SECTION_ID_SQL);
	                    Cursor cursor = openDB.rawQuery(GET_ARTICLES_WHERE_SECTION_ID_SQL, new String[]{String.valueOf(sectionId)});
	                    
	                    XRLog.i(cursor.getCount() > 0? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
	                    
	                    if (cursor.moveToFirst()) {
	    
	                            do {
	                                    
	                                    try {
	                                            Map<String, Object> map = new HashMap<String, Object>();
	                                            map.put("id", cursor.getLong(cursor.getColumnIndex("id")));
	                                            map.put("issue_id", multiServer ? (long)issueId : cursor.getLong(cursor.getColumnIndex("issue_id")));
	                                            map.put("section_id", cursor.getLong(cursor.getColumnIndex("section_id")));
	                                            map.put("title", cursor.getString(cursor.getColumnIndex("title")));
	                                            map.put("teaser", cursor.getString(cursor.getColumnIndex("teaser")));
	                                            map.put("author", cursor.getString(cursor.getColumnIndex("author")));
	                                            // Exact, case-sensitive match, while
	                                            // getArticles(issueId) parses summary with
	                                            // Boolean.parseBoolean.
	                                            map.put("summary", "true".equals(cursor.getString(cursor.getColumnIndex("summary"))));
	                                            map.put("type", cursor.getString(cursor.getColumnIndex("type")));
	                                            // Comes from the MIN(p.position) alias, so it is the
	                                            // lowest page position of the article.
	                                            map.put("first_page", cursor.getInt(cursor.getColumnIndex("first_page")));
	                                            
	                                            ret.add(new ArticleWrapper(map));
	    
	                                    } catch(Exception e) {
	                                            e.printStackTrace();
	                                    }
	                                    
	                            } while(cursor.moveToNext());
	    
	                    }
	                    cursor.close();
                    
                    }catch(SQLiteException e) {
	                    e.printStackTrace();
	                    XRLog.e("Issue error");
	            }
                    
                    openDB.close();
                    dbHelper.close();
                    
                    int endTime = (int) System.currentTimeMillis();
                    int diff = endTime - startTime;
                    
                    XRLog.i("Query executed in "+diff+"ms");
                    
                    return ret;
            } 
    }

	/**
	 * Returns the extras attached to one page, without page size, since
	 * GET_EXTRAS_WHERE_PAGE_ID_SQL reads extra_content alone.
	 */
	@Override
    public List<IExtra> getExtras(Object issueId, Object pageId) {
		synchronized (getInstance()) {

			int startTime = (int) System.currentTimeMillis();

			IssueDBHelper dbHelper = new IssueDBHelper(mContext, (long)issueId);
			SQLiteDatabase openDB = dbHelper.getReadableDatabase();

			List<IExtra> ret = new ArrayList<IExtra>();

			try{
			
				String query = GET_EXTRAS_WHERE_PAGE_ID_SQL;
				
				XRLog.i("query: " + query);
				
				Cursor cursor = openDB.rawQuery(query, new String[]{String.valueOf(pageId)});
	
				XRLog.i(cursor.getCount() > 0? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
	
				if (cursor.moveToFirst()) {
	
					do {
	
						try {
							Map<String, Object> map = new HashMap<String, Object>();
							// An extra is identified by the pair area_id and page_id, matching the
							// join keys used in the area queries.
							map.put("area_id", cursor.getLong(cursor.getColumnIndex("area_id")));
							map.put("page_id", cursor.getLong(cursor.getColumnIndex("page_id")));
							map.put("title", cursor.getString(cursor.getColumnIndex("title")));
							// Read as a plain type column here because extra_content is queried
							// alone; the area queries expose this value as extra_type.
							map.put("type", cursor.getString(cursor.getColumnIndex("type")));
							map.put("caption", cursor.getString(cursor.getColumnIndex("caption")));
							map.put("embedded", Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("embedded"))));
							map.put("view_mode", cursor.getString(cursor.getColumnIndex("view_mode")));
							map.put("definition", cursor.getString(cursor.getColumnIndex("definition")));
							int groupIdIdx = cursor.getColumnIndex("group_id");
							map.put("group_id", groupIdIdx != -1? cursor.getInt(groupIdIdx) : null);
							int restrictedIdx = cursor.getColumnIndex("restricted");
							if(restrictedIdx != -1) {
								map.put("restricted", Boolean.parseBoolean(cursor.getString(restrictedIdx)));
							}
							else {
								map.put("restricted", false);
							}
							int idx = cursor.getColumnIndex("icon");
							if(idx != -1) {
								map.put("icon", cursor.getString(idx));
							} else {
								map.put("icon", "default");
							}
	
							ret.add(new ExtraWrapper(map));
	
						} catch (Exception e) {
							e.printStackTrace();
						}
	
					} while (cursor.moveToNext());
	
				}
				cursor.close();

			} catch (SQLiteException e) {
				e.printStackTrace();
				XRLog.e("Issue error");
			}

			openDB.close();
			dbHelper.close();

			int endTime = (int) System.currentTimeMillis();
			int diff = endTime - startTime;

			XRLog.i("Query executed in "+diff+"ms");

			return ret;
		}
    }

	/**
	 * Searches the terms database for pages whose term name contains any of the given strings and
	 * returns one entry per matching page, sorted by page id.
	 */
	@Override
	public List<IPageTerm> getPageTerms(Object issueId, List<String> terms) {
		synchronized (getInstance()) {

			int startTime = (int) System.currentTimeMillis();
			
			// Term lookups use a separate helper obtained from TermsDBHelper.getHelper rather than
			// a new IssueDBHelper.
			TermsDBHelper dbHelper = TermsDBHelper.getHelper(mContext, (long) issueId);
			SQLiteDatabase openDB = dbHelper.getReadableDatabase();
			
			List<IPageTerm> ret = new ArrayList<IPageTerm>();
			
			
			// With terms sea and sun the loop builds the clause t.name LIKE ? OR t.name LIKE ?
			// with arguments %sea% and %sun%. OR is appended while fewer arguments than terms have
			// been added, so it goes after every term but the last.
			StringBuilder orLike = new StringBuilder();
			List<String> likeArgs = new ArrayList<String>();
			for(String term : terms) {
		        orLike.append("t.name LIKE ? ");
		        likeArgs.add("%" + term + "%");
		        if (likeArgs.size() < terms.size()) {
		        	orLike.append(" OR ");
		        }
			}
			// Only the fixed LIKE skeleton is formatted into the SQL; the user's terms travel as
			// bound arguments. With an empty term list the WHERE is left empty and the query
			// fails, which the catch below turns into an empty result.
			String where = String.format(GET_PAGES_WHERE_TERMS_LIKE, orLike.toString());
			XRLog.i("query: " + where);
			try {
				// Percent and underscore inside a term stay LIKE wildcards because the terms are
				// wrapped but not escaped. SQLite's LIKE ignores case for ASCII letters.
				Cursor cursor = openDB.rawQuery(where, likeArgs.toArray(new String[likeArgs.size()]));
				XRLog.i(cursor.getCount() > 0? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
				
				if (cursor.moveToFirst()) {
					do {  
						try {
							Map<String, Object> map = new HashMap<String, Object>();
							
							map.put("name", cursor.getString(cursor.getColumnIndex("name")));
							map.put("page_id", cursor.getLong(cursor.getColumnIndex("page_id")));
							map.put("term_id", cursor.getLong(cursor.getColumnIndex("term_id")));
							// x, y, width and height describe where the term sits on the page,
							// copied from the page_term row.
							map.put("x", cursor.getFloat(cursor.getColumnIndex("x")));
							map.put("y", cursor.getFloat(cursor.getColumnIndex("y")));
							map.put("width", cursor.getFloat(cursor.getColumnIndex("width")));
							map.put("height", cursor.getFloat(cursor.getColumnIndex("height")));
							map.put(AS_TERM_TYPE, cursor.getString(cursor.getColumnIndex(AS_TERM_TYPE)));
							ret.add(new PageTermWrapper(map));
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					
					} while (cursor.moveToNext());	
				}
				cursor.close();
				
			} catch (SQLiteException e) {
				e.printStackTrace();
				XRLog.e("Issue error");
			}
	
	
			openDB.close();
			dbHelper.close();
			
			int endTime = (int) System.currentTimeMillis();
			int diff = endTime-startTime;
			
			XRLog.i("Query executed in "+diff+"ms");
			
			return ret;
		}
	}


	/**
	 * Searches the terms database for articles whose term name contains any of the given strings
	 * and returns one entry per matching article, sorted by article id.
	 */
	@Override
	public List<IArticleTerm> getArticleTerms(Object issueId, List<String> terms) {
		
		
		synchronized (getInstance()) {

			int startTime = (int) System.currentTimeMillis();
			
			
			
			TermsDBHelper dbHelper = TermsDBHelper.getHelper(mContext, (long)issueId);
			SQLiteDatabase openDB = dbHelper.getReadableDatabase();
	
			
			List<IArticleTerm> ret = new ArrayList<IArticleTerm>();
			
			// Same OR-chain construction as getPageTerms; for terms a, b and c the clause holds
			// three LIKE tests joined by two ORs.
			StringBuilder orLike = new StringBuilder();
			List<String> likeArgs = new ArrayList<String>();
			for(String term : terms) {
		        orLike.append("t.name LIKE ? ");
		        likeArgs.add("%" + term + "%");
		        if (likeArgs.size() < terms.size()) {
		        	orLike.append(" OR ");
		        }
			}
			// Filled into GET_ARTICLES_WHERE_TERMS_LIKE; an empty term list leaves WHERE followed
			// directly by GROUP BY, which fails and yields an empty list.
			String where = String.format(GET_ARTICLES_WHERE_TERMS_LIKE, orLike.toString()); 
			XRLog.i("query: " + where);
			try {
				Cursor cursor = openDB.rawQuery(where, likeArgs.toArray(new String[likeArgs.size()]));
				XRLog.i(cursor.getCount() > 0? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
				
				if (cursor.moveToFirst()) {
					do {  
						try {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("name", cursor.getString(cursor.getColumnIndex("name")));
							map.put("article_id", cursor.getLong(cursor.getColumnIndex("article_id")));
							map.put("term_id", cursor.getLong(cursor.getColumnIndex("term_id")));
							// score comes from the article_term row that SQLite picked for the
							// group, not from a sum over all matching terms.
							map.put("score", cursor.getInt(cursor.getColumnIndex("score")));
							map.put(AS_TERM_TYPE, cursor.getString(cursor.getColumnIndex(AS_TERM_TYPE)));
							ret.add(new ArticleTermWrapper(map));
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					
					} while (cursor.moveToNext());					
				}
				cursor.close();
			
			} catch (SQLiteException e) {
				e.printStackTrace();
				XRLog.e("Issue error");
			}
			
			
			openDB.close();
			dbHelper.close();
			
			int endTime = (int) System.currentTimeMillis();
			int diff = endTime-startTime;
			
			XRLog.i("Query executed in "+diff+"ms");
			
			return ret;
		}
	}
    
	/**
	 * Returns the extra on the given page and area, or null when none exists or conversion failed.
	 */
	@Override
	public IExtra getExtra(Object issueId, Object area_id, Object pageId) {
		synchronized (getInstance()) {

			int startTime = (int) System.currentTimeMillis();

			IssueDBHelper svrHelper = new IssueDBHelper(mContext, (long)issueId);
			SQLiteDatabase openDB = svrHelper.getReadableDatabase();

			List<IExtra> ret = new ArrayList<IExtra>();

			String query = GET_EXTRA_WHERE_AREA_ID_AND_PAGE_ID_SQL;

			// The bound values are logged after the SQL because the query text itself only shows
			// placeholders.
			XRLog.i("query: " + query+" "+pageId+" "+area_id);

			try {
				// The argument order must match GET_EXTRA_WHERE_AREA_ID_AND_PAGE_ID_SQL, page id
				// first; swapping them would look up a different pair.
				Cursor cursor = openDB.rawQuery(query, new String[]{String.valueOf(pageId), String.valueOf(area_id)});

				XRLog.i(cursor.getCount() > 0? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
	
				if (cursor.moveToFirst()) {
	
					do {
							
						try {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("area_id", cursor.getLong(cursor.getColumnIndex("area_id")));
							map.put("page_id", cursor.getLong(cursor.getColumnIndex("page_id")));
							map.put("title", cursor.getString(cursor.getColumnIndex("title")));
							map.put("type", cursor.getString(cursor.getColumnIndex("type")));
							map.put("caption", cursor.getString(cursor.getColumnIndex("caption")));
							map.put("embedded", Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("embedded"))));
							map.put("view_mode", cursor.getString(cursor.getColumnIndex("view_mode")));
							map.put("definition", cursor.getString(cursor.getColumnIndex("definition")));
							int groupIdIdx = cursor.getColumnIndex("group_id");
							map.put("group_id", groupIdIdx != -1? cursor.getInt(groupIdIdx) : null);
							int restrictedIdx = cursor.getColumnIndex("restricted");
							if(restrictedIdx != -1) {
								map.put("restricted", Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("restricted"))));
							}
							else {
								map.put("restricted", false);
							}
							
							int idx = cursor.getColumnIndex("icon");
							if(idx != -1) {
								map.put("icon", cursor.getString(idx));
							} else {
								map.put("icon", "default");
							}
	
							ret.add(new ExtraWrapper(map));
	
						} catch (Exception e) {
							e.printStackTrace();
						}
	
					} while (cursor.moveToNext());
	
				}
				cursor.close();
	
			} catch (SQLiteException e) {
				e.printStackTrace();
				XRLog.e("Issue error");
			}

			openDB.close();
			svrHelper.close();

			int endTime = (int) System.currentTimeMillis();
			int diff = endTime - startTime;

			XRLog.i("Query executed in " + diff + "ms");

			// Only the first matching row is returned; a duplicate area and page pair would be
			// ignored.
			return ret.size()>0 ? ret.get(0) : null;

		}

	}

	/**
	 * Returns every article that sits on at least one page, sorted by its first page; articles
	 * with no article_page link drop out of the inner join.
	 */
	@Override
    public List<IArticle> getArticles(Object issueId) {
        synchronized(getInstance()) {
		
                int startTime = (int) System.currentTimeMillis();
                
                IssueDBHelper dbHelper = new IssueDBHelper(mContext, (long)issueId);
                
                SQLiteDatabase openDB = dbHelper.getReadableDatabase();
                
                
                List<IArticle> ret = new ArrayList<IArticle>();
        
                try{
                    String query = GET_ARTICLES_SQL;
                    
                	XRLog.i("queryXXX: " + query);
                    Cursor cursor = openDB.rawQuery(query, null); 

		    		XRLog.i(cursor.getCount() > 0? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
                	
                	if (cursor.moveToFirst()) {
                            
                            do {
                                    
                                    try {
                                            Map<String, Object> map = new HashMap<String, Object>();
                    
                                            map.put("id", cursor.getLong(cursor.getColumnIndex("id")));
                                            map.put("issue_id", multiServer ? (long)issueId : cursor.getLong(cursor.getColumnIndex("issue_id")));
                                            // type 0 is Cursor.FIELD_TYPE_NULL
                                            int sectionIdType = cursor.getType(cursor.getColumnIndex("section_id"));
                                            // A null section_id is stored as a null entry, so
                                            // articles outside any section keep no section rather
                                            // than a numeric id.
                                            if(sectionIdType != 0) {
                                                map.put("section_id", cursor.getLong(cursor.getColumnIndex("section_id")));
                                            } else {
                                                map.put("section_id", null);
                                            }
                                            map.put("title", cursor.getString(cursor.getColumnIndex("title")));
                                            map.put("teaser", cursor.getString(cursor.getColumnIndex("teaser")));
                                            map.put("author", cursor.getString(cursor.getColumnIndex("author")));
                                            // Boolean.parseBoolean accepts true in any case, so
                                            // here TRUE also counts, unlike the exact compare in
                                            // the other article queries.
                                            map.put("summary", Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("summary"))));
                                            map.put("type", cursor.getString(cursor.getColumnIndex("type")));
                                            map.put("first_page", cursor.getInt(cursor.getColumnIndex("first_page")));
                                            
                                        	ret.add( new ArticleWrapper(map));
                    
                                    } catch(Exception e) {
                                            e.printStackTrace();
                                    }
                                    
                            } while(cursor.moveToNext());
                }
                	cursor.close();
        	
        	} catch (SQLiteException e) {
        		e.printStackTrace();
        		XRLog.e("Issue error");
        	}
                openDB.close();
                dbHelper.close();
                
                int endTime = (int) System.currentTimeMillis();
                int diff = endTime-startTime;
                
                XRLog.i("Query executed in "+diff+"ms");
                
                return ret;
        }
	}

	/**
	 * Returns one page by id, or null if none matches. The map gets no preview key, unlike the
	 * list queries, so whatever the wrapper does for a missing preview applies.
	 */
	@Override
	public IPage getPage(Object issueId, Object pageId) {
		synchronized (getInstance()) {

			int startTime = (int) System.currentTimeMillis();

			IssueDBHelper dbHelper = new IssueDBHelper(mContext, (long) issueId);
			SQLiteDatabase openDB = dbHelper.getReadableDatabase();

			List<IPage> ret = new ArrayList<IPage>();

			try{

				String query = GET_PAGE_WHERE_ID_SQL;
				
				XRLog.i("query: " + query);
				
				Cursor cursor = openDB.rawQuery(query, new String[]{String.valueOf(pageId)});
	
				XRLog.i(cursor.getCount() > 0? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
	
				if (cursor.moveToFirst()) {
	
					do {
	
						try {
							Map<String, Object> map = new HashMap<String, Object>();
	
							map.put("id", cursor.getLong(cursor.getColumnIndex("id")));
							map.put("issue_id", multiServer ? (long)issueId : cursor.getLong(cursor.getColumnIndex("issue_id")));
							map.put("position", cursor.getInt(cursor.getColumnIndex("position")));
							map.put("label", cursor.getString(cursor.getColumnIndex("label")));
							map.put("raster", "true".equals(cursor.getString(cursor.getColumnIndex("raster"))));
							map.put("width", cursor.getFloat(cursor.getColumnIndex("width")));
							map.put("height", cursor.getFloat(cursor.getColumnIndex("height")));
	
							ret.add(new PageWrapper(map));
	
						} catch (Exception e) {
							e.printStackTrace();
						}
	
					} while (cursor.moveToNext());
	
				}
				cursor.close();

			} catch (SQLiteException e) {
				e.printStackTrace();
				XRLog.e("Issue error");
			}

			openDB.close();
			dbHelper.close();

			int endTime = (int) System.currentTimeMillis();
			int diff = endTime - startTime;

			XRLog.i("Query executed in " + diff + "ms");

			// Only the first converted row counts; an id with no row and a row that failed to
			// convert both give null.
			return ret.size()>0 ? ret.get(0) : null;

		}
	}

	/**
	 * Returns the articles that have a link to the page at the given position, in SQLite's row
	 * order.
	 */
	@Override
	public List<IArticle> getArticles(Object issueId, int pagePosition) {
		synchronized (getInstance()) {

			int startTime = (int) System.currentTimeMillis();

			IssueDBHelper dbHelper = new IssueDBHelper(mContext,(long) issueId);
			SQLiteDatabase openDB = dbHelper.getReadableDatabase();

			List<IArticle> ret = new ArrayList<IArticle>();

			try {

				String query = GET_ARTICLES_WHERE_PAGE_POSITION_SQL;
				
				XRLog.i("query: " + query);
				
				// The position is bound as text like the other ids; the comparison still matches
				// integer positions through column affinity.
				Cursor cursor = openDB.rawQuery(query, new String[] {String.valueOf(pagePosition)});
	
				XRLog.i(cursor.getCount() > 0? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
								
				if (cursor.moveToFirst()) {
	
					do {
	
						try {
							Map<String, Object> map = new HashMap<String, Object>();
	
							map.put("id", cursor.getLong(cursor.getColumnIndex("id")));
							map.put("issue_id", multiServer ? (long)issueId : cursor.getLong(cursor.getColumnIndex("issue_id")));
							map.put("section_id", cursor.getLong(cursor.getColumnIndex("section_id")));
							map.put("title", cursor.getString(cursor.getColumnIndex("title")));
							map.put("teaser", cursor.getString(cursor.getColumnIndex("teaser")));
							map.put("author", cursor.getString(cursor.getColumnIndex("author")));
							map.put("summary", "true".equals(cursor.getString(cursor.getColumnIndex("summary"))) ? true: false);
							map.put("type", cursor.getString(cursor.getColumnIndex("type")));
							// -1 marks first_page as unknown because this query does not compute
							// MIN(p.position).
							map.put("first_page", -1);
	
							ret.add( new ArticleWrapper(map));
	
						} catch (Exception e) {
							e.printStackTrace();
						}
	
					} while (cursor.moveToNext());
	
				}
				cursor.close();

			} catch (SQLiteException e) {
				e.printStackTrace();
				XRLog.e("Issue error");
			}

			openDB.close();
			dbHelper.close();

			int endTime = (int) System.currentTimeMillis();
			int diff = endTime - startTime;

			XRLog.i("Query executed in " + diff + "ms");

			return ret;
		}
	}
	
	/**
	 * Groups articles by the position of each page they sit on, so an article on two pages appears
	 * in two lists.
	 */
	@Override
	public Map<Integer, List<IArticle>> getArticlesIndexedByPagePosition(Object issueId) {
		synchronized (getInstance()) {

			int startTime = (int) System.currentTimeMillis();

			IssueDBHelper dbHelper = new IssueDBHelper(mContext,(long) issueId);
			SQLiteDatabase openDB = dbHelper.getReadableDatabase();
			Map<Integer, List<IArticle>> ret = new HashMap<Integer, List<IArticle>>();
			// -1 is the starting key before any row; a real position equal to -1 would merge into
			// that starting group.
			int idx = -1;
			List<IArticle> appo = new ArrayList<IArticle>();
			try {

				String query = GET_ARTICLES_INDEXED_BY_PAGE_POSITION_SQL;
				
				XRLog.i("query: " + query);
				
				Cursor cursor = openDB.rawQuery(query, new String[] {});
	
				XRLog.i(cursor.getCount() > 0? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
								
				if (cursor.moveToFirst()) {
	
					do {
	
						try {
							Map<String, Object> map = new HashMap<String, Object>();
	
							// Every article here gets first_page -1, as in getArticles by
							// position, since the query carries only p.position.
							map.put("id", cursor.getLong(cursor.getColumnIndex("id")));
							map.put("issue_id", multiServer ? (long)issueId : cursor.getLong(cursor.getColumnIndex("issue_id")));
							map.put("section_id", cursor.getLong(cursor.getColumnIndex("section_id")));
							map.put("title", cursor.getString(cursor.getColumnIndex("title")));
							map.put("teaser", cursor.getString(cursor.getColumnIndex("teaser")));
							map.put("author", cursor.getString(cursor.getColumnIndex("author")));
							map.put("summary", "true".equals(cursor.getString(cursor.getColumnIndex("summary"))) ? true: false);
							map.put("type", cursor.getString(cursor.getColumnIndex("type")));
							map.put("first_page", -1);
	
							ArticleWrapper aw = new ArticleWrapper(map);
							// rows are sorted by page position: a new list starts whenever the position changes
							if (idx != cursor.getInt(cursor.getColumnIndex("position"))) {
								ret.put(idx, appo);
								appo = new ArrayList<IArticle>();
								idx = cursor.getInt(cursor.getColumnIndex("position"));
								appo.add(aw);
							} else {
								appo.add(aw);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Storing the current list after every row keeps the map up to date, so
						// the last group needs no separate step after the loop, unlike
						// getAreas(issueId).
						ret.put(idx, appo);
					} while (cursor.moveToNext());
	
				}
				cursor.close();

			} catch (SQLiteException e) {
				e.printStackTrace();
				XRLog.e("Issue error");
			}

			openDB.close();
			dbHelper.close();

			int endTime = (int) System.currentTimeMillis();
			int diff = endTime - startTime;

			XRLog.i("Query executed in " + diff + "ms");

			return ret;
		}
	}
	
	/**
	 * Returns one article with its first page position. When nothing matches or the row fails to
	 * convert it returns an empty wrapper rather than null, unlike getPage, getArea and getExtra.
	 */
	@Override
	public IArticle getArticle(Object issueId, Object articleId) {
		synchronized (getInstance()) {

			int startTime = (int) System.currentTimeMillis();

			IssueDBHelper dbHelper = new IssueDBHelper(mContext, (long) issueId);
			SQLiteDatabase openDB = dbHelper.getReadableDatabase();

			List<IArticle> ret = new ArrayList<IArticle>();

			try{

				String query = GET_ARTICLE_SQL;
				
				XRLog.i("query: " + query);
				
				Cursor cursor = openDB.rawQuery(query, new String[]{String.valueOf(articleId)});
	
				XRLog.i(cursor.getCount() > 0? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
	
				if (cursor.moveToFirst()) {
	
					do {
	
						try {
							Map<String, Object> map = new HashMap<String, Object>();
	
							map.put("id", cursor.getLong(cursor.getColumnIndex("id")));
							map.put("issue_id", multiServer ? (long)issueId : cursor.getLong(cursor.getColumnIndex("issue_id")));
							map.put("section_id", cursor.getLong(cursor.getColumnIndex("section_id")));
							map.put("title", cursor.getString(cursor.getColumnIndex("title")));
							map.put("teaser", cursor.getString(cursor.getColumnIndex("teaser")));
							map.put("author", cursor.getString(cursor.getColumnIndex("author")));
							map.put("summary", "true".equals(cursor.getString(cursor.getColumnIndex("summary"))));
							map.put("type", cursor.getString(cursor.getColumnIndex("type")));
							map.put("first_page", cursor.getInt(cursor.getColumnIndex("first_page")));
	
							ret.add(new ArticleWrapper(map));
	
						} catch (Exception e) {
							e.printStackTrace();
						}
	
					} while (cursor.moveToNext());
	
				}
				cursor.close();

			} catch (SQLiteException e) {
				e.printStackTrace();
				XRLog.e("Issue error");
			}

			openDB.close();
			dbHelper.close();

			int endTime = (int) System.currentTimeMillis();
			int diff = endTime - startTime;

			XRLog.i("Query executed in " + diff + "ms");

			// The fallback wrapper is built from an empty map, so none of the article keys are
			// present in it.
			return ret.size()>0? ret.get(0): new ArticleWrapper(new HashMap<String, Object>());

		}

	}

    /**
     * Returns every extra of the issue keyed by page id, using the same group-on-change walk as
     * getAreas(issueId); pages without extras get no key.
     */
    @Override
    public Map<Long, List<IExtra>> getExtras(Object issueId) {
    	synchronized (getInstance()) {
	
    		int startTime = (int) System.currentTimeMillis();
    
    		IssueDBHelper dbHelper = new IssueDBHelper(mContext, (long)issueId);
    		SQLiteDatabase openDB = dbHelper.getReadableDatabase();
    
    		Map<Long, List<IExtra>> obj = new HashMap<Long, List<IExtra>>();
    
    		List<IExtra> ret = null;
    		try{
    			String query = GET_EXTRAS_SQL;
    			
    			XRLog.i("query: " + query);
    			
    			Cursor cursor = openDB.rawQuery(query, new String[]{});
    		
    			XRLog.i(cursor.getCount() > 0? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
    		
    			// -1 means no page seen yet, so the first row always starts a list.
    			long idx = -1;
    			if (cursor.moveToFirst()) {
    				do {  
    					// rows are sorted by page: a new list starts whenever the page changes
    					long id = cursor.getLong(cursor.getColumnIndex("page_id"));
    					// With page_id rows 7, 7, 9 the list for 7 is stored when 9 appears, and
    					// the list for 9 is stored after the loop.
    					if(id != idx) {
    						if (ret != null) {
    							obj.put(idx, ret);
    						}
    						ret = new ArrayList<IExtra>();
    						idx = id;
    					}

    					try {
    						Map<String, Object> map = new HashMap<String, Object>();
    		
    						map.put("area_id", cursor.getLong(cursor.getColumnIndex("area_id")));
    						map.put("page_id", cursor.getLong(cursor.getColumnIndex("page_id")));
    						map.put("title", cursor.getString(cursor.getColumnIndex("title")));
    						map.put("type", cursor.getString(cursor.getColumnIndex("type")));
    						map.put("caption", cursor.getString(cursor.getColumnIndex("caption")));
    					
    						map.put("embedded", Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("embedded"))));
    					
    						map.put("view_mode", cursor.getString(cursor.getColumnIndex("view_mode")));
    						map.put("definition", cursor.getString(cursor.getColumnIndex("definition")));
    						int groupIdIdx = cursor.getColumnIndex("group_id");
    						map.put("group_id", groupIdIdx != -1? cursor.getInt(groupIdIdx) : null);
    						int restrictedIdx = cursor.getColumnIndex("restricted");
    						if(restrictedIdx != -1) {
    							map.put("restricted", Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("restricted"))));
    						} else {
    							map.put("restricted", false);
    						}
    						int idx2 = cursor.getColumnIndex("icon");
    						if(idx2 != -1) {
    							map.put("icon", cursor.getString(idx2));
    						} else {
    							map.put("icon", "default");
    						}
    		
    						ret.add( new ExtraWrapper(map));
    		
    					} catch (Exception e) {
    						e.printStackTrace();
    					}
    		
    				} while (cursor.moveToNext());
    				// Stores the list for the last page, which no later page change would store.
    				if (ret != null) {
    					obj.put(idx, ret);
    				}
    			}
    			cursor.close();
    
    		} catch (SQLiteException e) {
    			e.printStackTrace();
    			XRLog.e("Issue error");
    		}
    		openDB.close();
    		dbHelper.close();
    
    		int endTime = (int) System.currentTimeMillis();
    		int diff = endTime - startTime;
    
    		XRLog.i("Query executed in " + diff + "ms");
    		// The map is empty, never null, when there are no extras or the query fails.
    		return obj;
    	}
    }

   
}
