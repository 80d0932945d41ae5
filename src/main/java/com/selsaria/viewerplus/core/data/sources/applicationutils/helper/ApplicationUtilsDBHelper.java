/*
 * Defines the local SQLite database that holds bookmarks, notes, drawn paths, highlights, screen
 * captures, digitest results, bound pages and articles, per-issue flags and purchase
 * authorizations, and keeps that database current. Each nested table class names its columns, and
 * most also turn a Wrapper's unwrapped map into ContentValues for insertion and turn the current
 * cursor row back into a map keyed by those same column names. getInstance hands out one shared
 * helper bound to the database file the file manager reports, and replaces it when that path
 * changes. onCreate builds the current schema. onUpgrade replays version-gated ALTERs and copy
 * migrations for older files, then calls onCreate so that any table still missing is created.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteDisplayMode;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteType;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * SQLiteOpenHelper opens the file lazily, on the first readable or writable database request. It
 * then runs onCreate for a new file, or onUpgrade for a file whose stored version is below
 * DB_VERSION, inside a transaction that it commits only if the callback returns normally.
 */
public class ApplicationUtilsDBHelper extends SQLiteOpenHelper {
	
	/**
	 * Column names of the older bookmark table. In the shown code they are used only by
	 * MIGRATE_BOOKMARK_V8, which copies each row into bookmark_obj and turns page_id into obj_id.
	 */
	public static class TableBookmark_V7 {
		public final static String TABLE_NAME = "bookmark";
		public final static String CN_ISSUE_ID = "issue_id";
		public final static String CN_PAGE_ID = "page_id";
		public final static String CN_APP_ID = "app_id";
		public final static String CN_DATA = "data";
	}
	
	/**
	 * Current bookmark table. Rows are unique on app id, issue, object and type, so a second row
	 * with the same four values violates the UNIQUE constraint.
	 */
	public static class TableBookmark {
		public final static String TABLE_NAME = "bookmark_obj";
		public final static String CN_ISSUE_ID = "issue_id";
		public final static String CN_OBJECT_ID = "obj_id";
		public final static String CN_BOOKMARK_TYPE = "type";
		public final static String CN_APP_ID = "app_id";
		public final static String CN_DATA = "data";
		public final static String CN_ID = "id";
		public final static String CN_TIMESTAMP = "timestamp";
		public final static String CN_SYNCH_ID = "synchId";
		public final static String CN_USER_ID = "userId";

		/**
		 * A bookmarkId of -1 leaves id out, so AUTOINCREMENT picks it; any other value is written
		 * as the key. Values are cast from the map by exact type, so an Integer stored under
		 * issue_id throws ClassCastException. A missing key puts null, which the NOT NULL columns
		 * reject on insert.
		 */
		public static ContentValues getContentValues(Wrapper wrapper, int bookmarkId, String synchId) {
			ContentValues values = new ContentValues();
			Map<String, Object> tmp = wrapper.unwrap();
			if (bookmarkId != -1) {
				values.put(CN_ID, bookmarkId);
			}
			values.put(CN_APP_ID, (String)tmp.get(CN_APP_ID));
			values.put(CN_BOOKMARK_TYPE, (String)tmp.get(CN_BOOKMARK_TYPE));
			values.put(CN_DATA, (String)tmp.get(CN_DATA));
			values.put(CN_ISSUE_ID, (Long)tmp.get(CN_ISSUE_ID));
			values.put(CN_OBJECT_ID, (Long)tmp.get(CN_OBJECT_ID));	
			Long timestamp = (Long)tmp.get(CN_TIMESTAMP);
			// A map without a timestamp is stamped with the current time in milliseconds since the
			// epoch.
			values.put(CN_TIMESTAMP, timestamp != null ? timestamp : new Date().getTime());
			// A null synchId is replaced by a freshly generated one, so every row written through
			// here carries a synch id.
			values.put(CN_SYNCH_ID, synchId != null ? synchId : VPUtilities.genSynchId());
			return values;
		}
		
		/**
		 * The cursor must be positioned on a row that includes every column read here. Columns are
		 * looked up by name, so their order in the file does not matter; upgraded files have
		 * synchId and userId appended at the end. id comes back as Integer, the other numbers as
		 * boxed longs that are never null, and userId is not read.
		 */
		public static Map<String, Object> wrap(Cursor c) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(CN_ID, c.getInt(c.getColumnIndex(CN_ID)));
			map.put(CN_BOOKMARK_TYPE, c.getString(c.getColumnIndex(CN_BOOKMARK_TYPE)));
			map.put(CN_DATA, c.getString(c.getColumnIndex(CN_DATA)));
			map.put(CN_APP_ID, c.getString(c.getColumnIndex(CN_APP_ID)));
			map.put(CN_ISSUE_ID, c.getLong(c.getColumnIndex(CN_ISSUE_ID)));
			map.put(CN_OBJECT_ID, c.getLong(c.getColumnIndex(CN_OBJECT_ID)));
			map.put(CN_TIMESTAMP, c.getLong(c.getColumnIndex(CN_TIMESTAMP)));
			map.put(CN_SYNCH_ID, c.getString(c.getColumnIndex(CN_SYNCH_ID)));
			return map;
		}
	}
	
	/**
	 * A bound page's id is supplied by the caller, not generated. The table has no wrap, and the
	 * app id comes from a parameter rather than from the map.
	 */
	public static class TableBindedPage {
		public final static String TABLE_NAME = "binded_page";
		public final static String CN_ID = "id";
		public final static String CN_ISSUE_ID = "issue_id";
		public final static String CN_APP_ID = "app_id";

		/**
		 * There is no -1 sentinel here: the map's id is always put and becomes the INTEGER primary
		 * key, so inserting an id already present violates the key.
		 */
		public static ContentValues getContentValues(Wrapper wrapper, String currentAppId) {
			ContentValues values = new ContentValues();
			Map<String, Object> tmp = wrapper.unwrap();
			values.put(CN_ID, (Long)tmp.get(CN_ID));
			values.put(CN_ISSUE_ID, (Long)tmp.get(CN_ISSUE_ID));
			values.put(CN_APP_ID, currentAppId);
			return values;
		}
	}
	
	/**
	 * Same layout and mapping as TableBindedPage, stored in a separate table for articles.
	 */
	public static class TableBindedArticle {
		public final static String TABLE_NAME = "binded_article";
		public final static String CN_ID = "id";
		public final static String CN_ISSUE_ID = "issue_id";
		public final static String CN_APP_ID = "app_id";

		public static ContentValues getContentValues(Wrapper wrapper, String appId) {
			ContentValues values = new ContentValues();
			Map<String, Object> tmp = wrapper.unwrap();
			values.put(CN_ID, (Long)tmp.get(CN_ID));
			values.put(CN_ISSUE_ID, (Long)tmp.get(CN_ISSUE_ID));
			values.put(CN_APP_ID, appId);
			return values;
		}
	}
	
	/**
	 * TABLE_NAME_V9 is the name the old note table is renamed to during upgrade. CN_ISVOCALNOTE
	 * exists only in that old layout and is read only by the note migration SQL.
	 */
	public static class TableNote {
		public final static String TABLE_NAME = "note";
		public final static String TABLE_NAME_V9 = "note_v9";
		public final static String CN_ID = "id";
		public final static String CN_ISSUE_ID = "issue_id";
		public final static String CN_OBJECT_ID = "obj_id";
		public final static String CN_APP_ID = "app_id";
		public final static String CN_DATA = "data";
		public final static String CN_NOTE_TYPE = "type";
		public final static String CN_DISPLAY_MODE = "display_mode";
		public final static String CN_NOTE_CONTENT_TYPE = "content_type";
		public final static String CN_X = "x";
		public final static String CN_Y = "y";
		public final static String CN_NORM_X = "norm_x";
		public final static String CN_NORM_Y = "norm_y";
		public final static String CN_TIMESTAMP = "timestamp";
		public final static String CN_ISVOCALNOTE = "isVocalnote";
		public final static String CN_SYNCH_ID = "synchId";
		public final static String CN_USER_ID = "userId";

		/**
		 * Follows the bookmark rules for the -1 id, the timestamp and the synchId. Coordinates
		 * must be Float in the map, since a Double throws ClassCastException. data, type, display
		 * mode and content type are NOT NULL columns, so a map lacking any of them fails on
		 * insert.
		 */
		public static ContentValues getContentValues(Wrapper wrapper, int noteId, String synchId) {
			ContentValues values = new ContentValues();
			Map<String, Object> tmp = wrapper.unwrap();
			if (noteId != -1) {
				values.put(CN_ID, noteId);
			}
			values.put(CN_APP_ID, (String)tmp.get(CN_APP_ID));
			values.put(CN_DATA, (String)tmp.get(CN_DATA));
			values.put(CN_DISPLAY_MODE, (String)tmp.get(CN_DISPLAY_MODE));
			values.put(CN_ISSUE_ID, (Long)tmp.get(CN_ISSUE_ID));
			values.put(CN_NORM_X, (Float)tmp.get(CN_NORM_X));
			values.put(CN_NORM_Y, (Float)tmp.get(CN_NORM_Y));
			values.put(CN_NOTE_CONTENT_TYPE, (String)tmp.get(CN_NOTE_CONTENT_TYPE));
			values.put(CN_NOTE_TYPE, (String)tmp.get(CN_NOTE_TYPE));
			values.put(CN_OBJECT_ID, (Long)tmp.get(CN_OBJECT_ID));
			values.put(CN_USER_ID, (String)tmp.get(CN_USER_ID));
			values.put(CN_X, (Float)tmp.get(CN_X));
			values.put(CN_Y, (Float)tmp.get(CN_Y));
			Long timestamp = (Long)tmp.get(CN_TIMESTAMP);
			values.put(CN_TIMESTAMP, timestamp != null ? timestamp : new Date().getTime());
			values.put(CN_SYNCH_ID, synchId != null ? synchId : VPUtilities.genSynchId());
			return values;
		}
		
		/**
		 * Returns the id as Integer and the coordinates as boxed floats. Content type replaces the
		 * old vocal flag, which is not read.
		 */
		public static Map<String, Object> wrap(Cursor c) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(CN_APP_ID, c.getString(c.getColumnIndex(CN_APP_ID)));
			map.put(CN_DATA, c.getString(c.getColumnIndex(CN_DATA)));
			map.put(CN_DISPLAY_MODE, c.getString(c.getColumnIndex(CN_DISPLAY_MODE)));
			map.put(CN_ID, c.getInt(c.getColumnIndex(CN_ID)));
			map.put(CN_ISSUE_ID, c.getLong(c.getColumnIndex(CN_ISSUE_ID)));
			map.put(CN_NORM_X, c.getFloat(c.getColumnIndex(CN_NORM_X)));
			map.put(CN_NORM_Y, c.getFloat(c.getColumnIndex(CN_NORM_Y)));
			map.put(CN_NOTE_CONTENT_TYPE, c.getString(c.getColumnIndex(CN_NOTE_CONTENT_TYPE)));
			map.put(CN_NOTE_TYPE, c.getString(c.getColumnIndex(CN_NOTE_TYPE)));
			map.put(CN_OBJECT_ID, c.getLong(c.getColumnIndex(CN_OBJECT_ID)));
			map.put(CN_SYNCH_ID, c.getString(c.getColumnIndex(CN_SYNCH_ID)));
			map.put(CN_TIMESTAMP, c.getLong(c.getColumnIndex(CN_TIMESTAMP)));
			map.put(CN_USER_ID, c.getString(c.getColumnIndex(CN_USER_ID)));
			map.put(CN_X, c.getFloat(c.getColumnIndex(CN_X)));
			map.put(CN_Y, c.getFloat(c.getColumnIndex(CN_Y)));
			return map;
		}
	}
	
	/**
	 * One drawn stroke per row, with its points kept as text. UNIQUE(issue, page, sequence_number)
	 * allows each sequence number once per page. Unlike the other synced tables, this one has no
	 * timestamp column.
	 */
	public static class TablePath {
		public final static String TABLE_NAME = "path";
		public final static String CN_ID = "id";
		public final static String CN_ISSUE_ID = "issue_id";
		public final static String CN_PAGE_ID = "page_id";
		public final static String CN_APP_ID = "app_id";
		public final static String CN_SEQUENCE_NUMBER = "sequence_number";
		public final static String CN_THICKNESS = "thickness";
		public final static String CN_COLOR = "color";
		public final static String CN_ALPHA = "alpha"; 
		public final static String CN_POINTS = "points";	
		public final static String CN_SYNCH_ID = "synchId";
		public final static String CN_USER_ID = "userId";
		
		/**
		 * alpha is always put, so the column default of 255 never applies through these values. A
		 * null alpha is sent as SQL NULL and rejected by NOT NULL, and a value such as 256 fails
		 * the 0–255 CHECK. A pathId of -1 omits the id, as for bookmarks.
		 */
		public static ContentValues getContentValues(Wrapper wrapper, int pathId, String synchId){
			ContentValues values = new ContentValues();
			Map<String, Object> tmp = wrapper.unwrap();
			if (pathId != -1) {
				values.put(CN_ID, pathId);
			}
			values.put(CN_ISSUE_ID, (Long)tmp.get(CN_ISSUE_ID));
			values.put(CN_PAGE_ID, (Long)tmp.get(CN_PAGE_ID));
			values.put(CN_APP_ID, (String)tmp.get(CN_APP_ID));
			values.put(CN_SEQUENCE_NUMBER, (Integer)tmp.get(CN_SEQUENCE_NUMBER));
			values.put(CN_COLOR, (Integer)tmp.get(CN_COLOR));
			values.put(CN_ALPHA, (Integer)tmp.get(CN_ALPHA));
			values.put(CN_THICKNESS, (Float)tmp.get(CN_THICKNESS));
			values.put(CN_POINTS, (String)tmp.get(CN_POINTS));
			values.put(CN_SYNCH_ID, synchId != null ? synchId : VPUtilities.genSynchId());
			return values;
		}
		
		/**
		 * Colour and alpha come back as Integer and thickness as Float, matching the types
		 * getContentValues casts to. userId is not read back.
		 */
		public static Map<String, Object> wrap(Cursor c) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(CN_ID, c.getInt(c.getColumnIndex(CN_ID)));
			map.put(CN_APP_ID, c.getString(c.getColumnIndex(CN_APP_ID)));
			map.put(CN_ISSUE_ID, c.getLong(c.getColumnIndex(CN_ISSUE_ID)));
			map.put(CN_PAGE_ID, c.getLong(c.getColumnIndex(CN_PAGE_ID)));
			map.put(CN_SEQUENCE_NUMBER, c.getInt(c.getColumnIndex(CN_SEQUENCE_NUMBER)));
			map.put(CN_THICKNESS, c.getFloat(c.getColumnIndex(CN_THICKNESS)));
			map.put(CN_COLOR, c.getInt(c.getColumnIndex(CN_COLOR)));
			map.put(CN_ALPHA, c.getInt(c.getColumnIndex(CN_ALPHA)));
			map.put(CN_POINTS, c.getString(c.getColumnIndex(CN_POINTS)));
			map.put(CN_SYNCH_ID, c.getString(c.getColumnIndex(CN_SYNCH_ID)));
			return map;
		}
	}
	
	/**
	 * Highlight rows point at another object through referenceId, which is stored as INTEGER NOT
	 * NULL. This table's id is a Long in the map, whereas the other autoincrement tables use
	 * Integer.
	 */
	public static final class TableHighlight {
		public final static String TABLE_NAME = "highlight";
		public final static String CN_ID = "id";
		public final static String CN_DATA = "data";
		public final static String CN_ISSUE_ID = "issue_id";
		public final static String CN_APP_ID = "app_id";
		public final static String CN_TYPE = "type";
		public final static String CN_REFERENCE_ID = "referenceId";
		public final static String CN_SYNCH_ID = "synchId";
		public final static String CN_USER_ID = "userId";

		/**
		 * id is always put, even when it is null. It is a Long, as wrap reads it back.
		 */
		public static ContentValues getContentValues(Wrapper wrapper, String synchId) {
			ContentValues values = new ContentValues();
			Map<String, Object> tmp = wrapper.unwrap();
			// A null id becomes SQL NULL. For this INTEGER PRIMARY KEY column, SQLite then assigns
			// the next id on insert.
			values.put(CN_ID, (Long)tmp.get(CN_ID));
			values.put(CN_ISSUE_ID, (Long)tmp.get(CN_ISSUE_ID));
			values.put(CN_APP_ID, (String)tmp.get(CN_APP_ID));
			values.put(CN_DATA, (String)tmp.get(CN_DATA));
			values.put(CN_TYPE, (String)tmp.get(CN_TYPE));
			values.put(CN_REFERENCE_ID, (Long)tmp.get(CN_REFERENCE_ID));
			values.put(CN_USER_ID, (String)tmp.get(CN_USER_ID));
			values.put(CN_SYNCH_ID, synchId != null ? synchId : VPUtilities.genSynchId());
			return values;
		}
		
		/**
		 * Every numeric column, id included, is read as a boxed long, so a caller comparing ids
		 * against Integer values from other tables will not get equality.
		 */
		public static Map<String, Object> wrap(Cursor c) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(CN_ID, c.getLong(c.getColumnIndex(CN_ID)));
			map.put(CN_ISSUE_ID, c.getLong(c.getColumnIndex(CN_ISSUE_ID)));
			map.put(CN_APP_ID, c.getString(c.getColumnIndex(CN_APP_ID)));
			map.put(CN_DATA, c.getString(c.getColumnIndex(CN_DATA)));
			map.put(CN_TYPE, c.getString(c.getColumnIndex(CN_TYPE)));
			map.put(CN_REFERENCE_ID, c.getLong(c.getColumnIndex(CN_REFERENCE_ID)));
			map.put(CN_USER_ID, c.getString(c.getColumnIndex(CN_USER_ID)));
			map.put(CN_SYNCH_ID, c.getString(c.getColumnIndex(CN_SYNCH_ID)));
			return map;
		}
	}
	
	/**
	 * Screen captures keep data and title as NOT NULL text tied to an issue and an object.
	 */
	public static class TableScreenCapture {
		public final static String TABLE_NAME = "screencapture";
		public final static String CN_ID = "id";
		public final static String CN_ISSUE_ID = "issue_id";
		public final static String CN_APP_ID = "app_id";
		public final static String CN_OBJECT_ID = "obj_id";
		public final static String CN_DATA = "data";
		public final static String CN_TITLE = "title";
		public final static String CN_TIMESTAMP = "timestamp";
		public final static String CN_SYNCH_ID = "synchId";
		public final static String CN_USER_ID = "userId";

		/**
		 * The -1 id, timestamp and synchId rules match those of bookmarks. A null title or data is
		 * rejected by the NOT NULL columns.
		 */
		public static ContentValues getContentValues(Wrapper wrapper, int screenCaptureId, String synchId) {
			ContentValues values = new ContentValues();
			Map<String, Object> tmp = wrapper.unwrap();
			if (screenCaptureId != -1) {
				values.put(CN_ID, screenCaptureId);
			}
			values.put(CN_APP_ID, (String)tmp.get(CN_APP_ID));
			values.put(CN_DATA, (String)tmp.get(CN_DATA));
			values.put(CN_ISSUE_ID, (Long)tmp.get(CN_ISSUE_ID));
			values.put(CN_OBJECT_ID, (Long)tmp.get(CN_OBJECT_ID));
			values.put(CN_TITLE, (String)tmp.get(CN_TITLE));
			values.put(CN_USER_ID, (String)tmp.get(CN_USER_ID));
			Long timestamp = (Long)tmp.get(CN_TIMESTAMP);
			values.put(CN_TIMESTAMP, timestamp != null ? timestamp : new Date().getTime());
			values.put(CN_SYNCH_ID, synchId != null ? synchId : VPUtilities.genSynchId());
			return values;
		}
		
		/**
		 * id comes back as Integer and the timestamp as Long, the same types the other timestamped
		 * tables use.
		 */
		public static Map<String, Object> wrap(Cursor c) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(CN_APP_ID, c.getString(c.getColumnIndex(CN_APP_ID)));
			map.put(CN_DATA, c.getString(c.getColumnIndex(CN_DATA)));
			map.put(CN_ID, c.getInt(c.getColumnIndex(CN_ID)));
			map.put(CN_ISSUE_ID, c.getLong(c.getColumnIndex(CN_ISSUE_ID)));
			map.put(CN_OBJECT_ID, c.getLong(c.getColumnIndex(CN_OBJECT_ID)));
			map.put(CN_SYNCH_ID, c.getString(c.getColumnIndex(CN_SYNCH_ID)));
			map.put(CN_TIMESTAMP, c.getLong(c.getColumnIndex(CN_TIMESTAMP)));
			map.put(CN_TITLE, c.getString(c.getColumnIndex(CN_TITLE)));
			map.put(CN_USER_ID, c.getString(c.getColumnIndex(CN_USER_ID)));
			return map;
		}
	}
	
	/**
	 * Digitest rows record a report and a result for an area on an issue page.
	 */
	public static class TableDigitest {
		public final static String TABLE_NAME = "digitest";
		public final static String CN_ID = "id";
		public final static String CN_ISSUE_ID = "issue_id";
		public final static String CN_PAGE_ID = "page_id";
		public final static String CN_AREA_ID = "area_id";
		public final static String CN_APP_ID = "app_id";
		public final static String CN_REPORT = "report";
		public final static String CN_RESULT = "result";
		public final static String CN_OBJECT_ID = "obj_id";
		public final static String CN_TIMESTAMP = "timestamp";
		public final static String CN_SYNCH_ID = "synchId";
		public final static String CN_USER_ID = "userId";

		/**
		 * userId is never put here, unlike note, path, highlight and screen capture, so rows
		 * written through this method keep userId NULL.
		 */
		public static ContentValues getContentValues(Wrapper wrapper, int digitestId, String synchId) {
			ContentValues values = new ContentValues();
			Map<String, Object> tmp = wrapper.unwrap();
			if (digitestId != -1) {
				values.put(CN_ID, digitestId);
			}
			values.put(CN_ISSUE_ID, (Long)tmp.get(CN_ISSUE_ID));
			values.put(CN_PAGE_ID, (Long)tmp.get(CN_PAGE_ID));
			values.put(CN_AREA_ID, (Long)tmp.get(CN_AREA_ID));
			values.put(CN_OBJECT_ID, (Long)tmp.get(CN_OBJECT_ID));
			values.put(CN_APP_ID, (String)tmp.get(CN_APP_ID));
			values.put(CN_REPORT, (String)tmp.get(CN_REPORT));
			values.put(CN_RESULT, (String)tmp.get(CN_RESULT));
			Long timestamp = (Long)tmp.get(CN_TIMESTAMP);
			values.put(CN_TIMESTAMP, timestamp != null ? timestamp : new Date().getTime());
			values.put(CN_SYNCH_ID, synchId != null ? synchId : VPUtilities.genSynchId());
			return values;
		}
		
		/**
		 * Reads id as Integer and the page, area and object ids as Long. userId is not read back.
		 */
		public static Map<String, Object> wrap(Cursor c) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(CN_ID, c.getInt(c.getColumnIndex(CN_ID)));
			map.put(CN_ISSUE_ID, c.getLong(c.getColumnIndex(CN_ISSUE_ID)));
			map.put(CN_PAGE_ID, c.getLong(c.getColumnIndex(CN_PAGE_ID)));
			map.put(CN_AREA_ID, c.getLong(c.getColumnIndex(CN_AREA_ID)));
			map.put(CN_OBJECT_ID, c.getLong(c.getColumnIndex(CN_OBJECT_ID)));
			map.put(CN_APP_ID, c.getString(c.getColumnIndex(CN_APP_ID)));
			map.put(CN_REPORT, c.getString(c.getColumnIndex(CN_REPORT)));
			map.put(CN_RESULT, c.getString(c.getColumnIndex(CN_RESULT)));
			map.put(CN_TIMESTAMP, c.getLong(c.getColumnIndex(CN_TIMESTAMP)));
			map.put(CN_SYNCH_ID, c.getString(c.getColumnIndex(CN_SYNCH_ID)));
			return map;
		}
	}
	
	/**
	 * One row per issue, since issue_id is the primary key, holding three flags stored as 0 or 1.
	 */
	public static final class TableIssueLocalProperties {
		public final static String TABLE_NAME = "issue_local_properties";
		public static final String CN_ISSUE_ID = "issue_id";
		public static final String CN_DOWNLOADED = "downloaded";
		public static final String CN_READABLE = "readable";
		public static final String CN_PREVIEWED = "previewed";

		/**
		 * Each flag is unboxed from the map, so a missing or null flag throws
		 * NullPointerException. true is written as 1L and false as 0L.
		 */
		public static ContentValues getContentValues(Wrapper wrapper) {
			ContentValues values = new ContentValues();
			Map<String, Object> tmp = wrapper.unwrap();
			values.put(CN_ISSUE_ID, (Long)tmp.get(CN_ISSUE_ID));
			values.put(CN_DOWNLOADED, (boolean)tmp.get(CN_DOWNLOADED) ? 1L : 0L);
			values.put(CN_READABLE, (boolean)tmp.get(CN_READABLE) ? 1L : 0L);
			values.put(CN_PREVIEWED, (boolean)tmp.get(CN_PREVIEWED) ? 1L : 0L);
			return values;
		}

		/**
		 * Only a stored value of exactly 1 reads back as true, so 0, 2 or -1 all read as false.
		 */
		public static Map<String, Object> wrap(Cursor c) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(CN_ISSUE_ID, c.getLong(c.getColumnIndex(CN_ISSUE_ID)));
			Long downloaded = c.getLong(c.getColumnIndex(CN_DOWNLOADED));
			map.put(CN_DOWNLOADED, downloaded.compareTo(1L) == 0 ? true : false);
			Long readable = c.getLong(c.getColumnIndex(CN_READABLE));
			map.put(CN_READABLE, readable.compareTo(1L) == 0 ? true : false);
			Long previewed = c.getLong(c.getColumnIndex(CN_PREVIEWED));
			map.put(CN_PREVIEWED, previewed.compareTo(1L) == 0 ? true : false);
			return map;
		}
	}
	
	/**
	 * A set of authorization ids. auth_id is the primary key, so storing the same id twice
	 * conflicts.
	 */
	public static class TablePurchaseAuthId {
		public final static String TABLE_NAME = "purchase_auth_id";
		public final static String CN_AUTH_ID = "auth_id";

		public static ContentValues getContentValues(String authId) {
			ContentValues values = new ContentValues();
			values.put(CN_AUTH_ID, authId);
			return values;
		}
	}
	
	/**
	 * sku is the primary key, so each sku maps to at most one auth id, and a second authorization
	 * for the same sku conflicts.
	 */
	public static class TablePurchaseAuthorization {
		public final static String TABLE_NAME = "purchase_authorization";
		public final static String CN_SKU = "sku";
		public final static String CN_AUTH_ID = "auth_id";

		public static ContentValues getContentValues(String authId, String sku) {
			ContentValues values = new ContentValues();
			values.put(CN_AUTH_ID, authId);
			values.put(CN_SKU, sku);
			return values;
		}
	}
	
	/**
	 * The shared helper. It is set only by getInstance and cleared by close, so a closed helper is
	 * never handed out again.
	 */
	private static ApplicationUtilsDBHelper mInstance = null;
	/**
	 * The helper is rebuilt when none exists or when the file manager now reports a different
	 * database path. For example, if the path moves from file A to file B, the helper for A is
	 * closed, dbPath becomes B and a new helper opens B. The comparison uses the static
	 * mFileManager, while the new path is read through VPApplication's current file manager.
	 */
	public synchronized static ApplicationUtilsDBHelper getInstance() {
		if(mInstance == null ||
				(!dbPath.equals(mFileManager.getApplicationDescriptorDatabase().getAbsolutePath()))) {
			if (mInstance != null) {
				// The overridden close also nulls mInstance, and the next lines then assign the
				// replacement.
				mInstance.close();
			}
			// dbPath must be updated before the constructor runs, because the constructor passes
			// it to SQLiteOpenHelper as the database name.
			dbPath = VPApplication.getInstance().getFileManager().getApplicationDescriptorDatabase().getAbsolutePath();
			mInstance = new ApplicationUtilsDBHelper();
		}
		return mInstance;
	}
	
	/**
	 * SQLiteOpenHelper compares this value with the version stored in the file. Raising it needs a
	 * matching gated block in onUpgrade.
	 */
	private static final int DB_VERSION = 17; 
	/**
	 * Obtained once at class initialization. Static initializers finish before any static method
	 * can run, so mFileManager and dbPath are set before getInstance first compares them.
	 */
	private static IFileManager mFileManager = VPApplication.getInstance().getFileManager();
	/**
	 * Path of the file the current helper was built for. Only getInstance changes it.
	 */
	private static String dbPath = mFileManager.getApplicationDescriptorDatabase().getAbsolutePath();
   
	/**
	 * Private, so helpers are created only through getInstance. The absolute path is passed as the
	 * name, so the file lives at that path, and the null factory selects the default cursors.
	 * Nothing is opened here.
	 */
	private ApplicationUtilsDBHelper() {
		super(VPApplication.getInstance(), dbPath, null, DB_VERSION);
		XRLog.d("created new instance of ApplicationUtilsDBHelper: " + dbPath);
	}

	/**
	 * Clearing mInstance makes the next getInstance build a fresh helper instead of returning a
	 * closed one.
	 */
	public synchronized void close() {
		super.close();
		mInstance = null;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		XRLog.d("creating new db");
		db.execSQL(CREATE_TABLE_BOOKMARK);
		db.execSQL(CREATE_TABLE_PURCHASE_AUTH_ID);
		db.execSQL(CREATE_TABLE_PURCHASE_AUTHORIZATION);
		db.execSQL(CREATE_TABLE_BINDED_PAGE);
		db.execSQL(CREATE_TABLE_BINDED_ARTICLE);
		db.execSQL(CREATE_TABLE_PATH);
		db.execSQL(CREATE_TABLE_NOTE);
		db.execSQL(CREATE_TABLE_SCREENCAPTURE);
		db.execSQL(CREATE_TABLE_DIGITEST);
		db.execSQL(CREATE_TABLE_HIGHLIGHT);
		db.execSQL(CREATE_TABLE_ISSUE_LOCAL_PROPERTIES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		XRLog.d("upgrade db from " + oldVersion + " version to " + newVersion + " version");
		
		// Existing rows in the three tables receive the current app id through the column default.
		// This must run before the ≤6 block, whose bookmark migration selects app_id.
		if(oldVersion <= 4) {
			String currentAppId = VPApplication.getInstance().getCatalogManager().getCurrentAppId();
			db.execSQL(String.format(ALTER_TABLE_BINDED_ARTICLE, currentAppId));
			db.execSQL(String.format(ALTER_TABLE_BINDED_PAGE, currentAppId));
			db.execSQL(String.format(ALTER_TABLE_BOOKMARK_4, currentAppId));
		}
		
		// data must be added to the old bookmark table before migrateBookmarks, because the copy
		// selects it. If two old rows share app id, issue and page, the copy violates
		// bookmark_obj's UNIQUE constraint, and the exception aborts the upgrade transaction.
		if(oldVersion <= 6) {
			db.execSQL(ALTER_TABLE_BOOKMARK_6);
			migrateBookmarks(db);
		}
		
		// The vocal flag must exist before the ≤9 block, because the note migration reads it. Rows
		// that predate the column hold NULL, and the migration treats NULL as text content.
		if(oldVersion <= 8) {
			db.execSQL(ALTER_TABLE_NOTES);
		}
		
		// The rename frees the name note, so migrateNotes can create the v10 layout and copy rows
		// from note_v9.
		if(oldVersion <= 9) {
			db.execSQL(RENAME_NOTES_TO_OLD);
			migrateNotes(db);
		}
		
		if(oldVersion <= 10) {
			// Uses the layout without synchId and userId, because the ≤11 and ≤13 blocks add them.
			// Creating the full layout here would make those ADD COLUMN statements fail on
			// duplicate columns.
			db.execSQL(CREATE_TABLE_SCREENCAPTURE_10);
		}
		
		// Appends synchId to five tables. Each table, highlight included, must already exist for
		// its ALTER to succeed.
		if(oldVersion <= 11) {
			db.execSQL(ALTER_TABLE_v12_BOOKMARK);
			db.execSQL(ALTER_TABLE_v12_PATH);
			db.execSQL(ALTER_TABLE_v12_HIGHLIGHT);
			db.execSQL(ALTER_TABLE_v12_NOTE);
			db.execSQL(ALTER_TABLE_v12_SCREEN_CAPTURE);
		}
		
		// digitest is created with synchId but no userId, so the ALTER right after can add userId
		// the same way as for the other tables.
		if(oldVersion <= 13) {
			db.execSQL(ALTER_TABLE_v13_BOOKMARK);
			db.execSQL(ALTER_TABLE_v13_PATH);
			db.execSQL(ALTER_TABLE_v13_HIGHLIGHT);
			db.execSQL(ALTER_TABLE_v13_NOTE);
			db.execSQL(ALTER_TABLE_v13_SCREEN_CAPTURE);
			db.execSQL(CREATE_TABLE_DIGITEST_v13);
			db.execSQL(ALTER_TABLE_v13_DIGITEST);
		}
		
		if(oldVersion <= 14) {
			// Highlight rows from files at version 14 or older are discarded. The table comes back
			// empty, in its current layout, through onCreate at the end.
			db.execSQL(DROP_TABLE_HIGHLIGHTS);
		}
		
		// For ≤15 the table is created with all four columns. Only a version-16 file already has
		// it without readable and previewed, and running those ALTERs on a fresh table would fail
		// on duplicate columns.
		if(oldVersion <= 15) {
			db.execSQL(CREATE_TABLE_ISSUE_LOCAL_PROPERTIES);
		} else {
			db.execSQL(ALTER_TABLE_ISSUE_LOCAL_PROPERTIES_ADD_READABLE);
			db.execSQL(ALTER_TABLE_ISSUE_LOCAL_PROPERTIES_ADD_PREVIEWED);
		}
		
		// Creates whatever is still missing, such as the dropped highlight table or any table a
		// very old file never had.
		onCreate(db);
	}
	
	/**
	 * Creates bookmark_obj in its seven-column form and fills it from the old table. The later ≤11
	 * and ≤13 blocks then append synchId and userId.
	 */
	private void migrateBookmarks(SQLiteDatabase db) {
		XRLog.d("migrateBookmarks - migration from bookmark to bookmark_obj");
		db.execSQL(CREATE_TABLE_BOOKMARK_8);
		db.execSQL(MIGRATE_BOOKMARK_V8);
		XRLog.d("migration done");
	}
	
	/**
	 * The v10 note layout has 13 columns, matching the 13 values MIGRATE_NOTES_V10 selects by
	 * position. Using the current layout instead would make the column counts differ and the
	 * insert fail.
	 */
	private void migrateNotes(SQLiteDatabase db) {
		XRLog.d("migrateNotes - migration from note_v9 to note");
		db.execSQL(CREATE_TABLE_NOTE_10);
		db.execSQL(MIGRATE_NOTES_V10);
		XRLog.d("migration done");
	}
	
	/**
	 * %1$s is filled with the current app id through String.format; a null id is formatted as the
	 * text null.
	 */
	private static final String ALTER_TABLE_BINDED_ARTICLE =
			"ALTER TABLE binded_article ADD COLUMN app_id VARCHAR(255) NOT NULL DEFAULT '%1$s';";
	private static final String ALTER_TABLE_BINDED_PAGE =
			"ALTER TABLE binded_page ADD COLUMN app_id VARCHAR(255) NOT NULL DEFAULT '%1$s';";
	private static final String ALTER_TABLE_BOOKMARK_4 =
			"ALTER TABLE bookmark ADD COLUMN app_id VARCHAR(255) NOT NULL DEFAULT '%1$s';";
	/**
	 * Adds data to the old bookmark table so that the v8 copy can carry it over.
	 */
	private static final String ALTER_TABLE_BOOKMARK_6 =
			"ALTER TABLE bookmark ADD COLUMN data TEXT;";
	
	/**
	 * This is the bookmark_obj layout without synchId and userId. Those two columns are added later
	 * by the v12 and v13 ALTERs, and MIGRATE_BOOKMARK_V8 fills exactly these seven columns.
	 */
	private static final String CREATE_TABLE_BOOKMARK_8 =
			"CREATE TABLE IF NOT EXISTS " + TableBookmark.TABLE_NAME + "(" +
			TableBookmark.CN_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
			TableBookmark.CN_ISSUE_ID + " INTEGER NOT NULL," +
			TableBookmark.CN_OBJECT_ID + " INTEGER NOT NULL," +
			TableBookmark.CN_BOOKMARK_TYPE + " VARCHAR(255) NOT NULL," +
			TableBookmark.CN_APP_ID + " VARCHAR(255) NOT NULL," +
			TableBookmark.CN_DATA + " TEXT," +
			TableBookmark.CN_TIMESTAMP + " DATETIME," +
			" UNIQUE(" + TableBookmark.CN_APP_ID + "," + TableBookmark.CN_ISSUE_ID + "," + 
			TableBookmark.CN_OBJECT_ID + "," + TableBookmark.CN_BOOKMARK_TYPE + ")" +
			")";
	
	/**
	 * In a fresh file synchId and userId follow id, whereas in upgraded files they are appended at
	 * the end. Reads go by column name, so both orders work.
	 */
	private static final String CREATE_TABLE_BOOKMARK =
			"CREATE TABLE IF NOT EXISTS " + TableBookmark.TABLE_NAME + "(" +
			TableBookmark.CN_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
			TableBookmark.CN_SYNCH_ID + " VARCHAR(255)," +
			TableBookmark.CN_USER_ID + " VARCHAR(255)," +
			TableBookmark.CN_ISSUE_ID + " INTEGER NOT NULL," +
			TableBookmark.CN_OBJECT_ID + " INTEGER NOT NULL," +
			TableBookmark.CN_BOOKMARK_TYPE + " VARCHAR(255) NOT NULL," +
			TableBookmark.CN_APP_ID + " VARCHAR(255) NOT NULL," +
			TableBookmark.CN_DATA + " TEXT," +
			TableBookmark.CN_TIMESTAMP + " DATETIME," +
			" UNIQUE(" + TableBookmark.CN_APP_ID + "," + TableBookmark.CN_ISSUE_ID + "," + 
			TableBookmark.CN_OBJECT_ID + "," + TableBookmark.CN_BOOKMARK_TYPE + ")" +
			")";
	
	/**
	 * Single-column table; auth_id is both the value and the primary key.
	 */
	private static final String CREATE_TABLE_PURCHASE_AUTH_ID =
			"CREATE TABLE IF NOT EXISTS " + TablePurchaseAuthId.TABLE_NAME + "(" +
			TablePurchaseAuthId.CN_AUTH_ID + " VARCHAR(255) PRIMARY KEY NOT NULL);";
	
	/**
	 * sku is the primary key, so each sku has one authorization row.
	 */
	private static final String CREATE_TABLE_PURCHASE_AUTHORIZATION =
			"CREATE TABLE IF NOT EXISTS " + TablePurchaseAuthorization.TABLE_NAME + "(" +
			TablePurchaseAuthorization.CN_SKU + " VARCHAR(255) PRIMARY KEY NOT NULL, " +
			TablePurchaseAuthorization.CN_AUTH_ID + " VARCHAR(255) NOT NULL);";

	/**
	 * id is a plain INTEGER PRIMARY KEY without AUTOINCREMENT, supplied by getContentValues from
	 * the caller's map.
	 */
	private static final String CREATE_TABLE_BINDED_PAGE = 
			"CREATE TABLE  IF NOT EXISTS "+ TableBindedPage.TABLE_NAME +
			"(" + TableBindedPage.CN_ID +" INTEGER PRIMARY KEY NOT NULL, "
			+ TableBindedPage.CN_ISSUE_ID + " INTEGER NOT NULL ," +
			TableBindedPage.CN_APP_ID + " VARCHAR(255) NOT NULL);";
	
	private static final String CREATE_TABLE_BINDED_ARTICLE =
			"CREATE TABLE  IF NOT EXISTS "+ TableBindedArticle.TABLE_NAME +
			"("+ TableBindedArticle.CN_ID + " INTEGER PRIMARY KEY NOT NULL, "
			+ TableBindedArticle.CN_ISSUE_ID + " INTEGER NOT NULL ,"+ 
			 TableBindedArticle.CN_APP_ID + " VARCHAR(255) NOT NULL);";
	
	/**
	 * Current path layout. alpha has a 0–255 CHECK and a default of 255, and UNIQUE(issue, page,
	 * sequence_number) orders strokes within a page.
	 */
	private static final String CREATE_TABLE_PATH = 
			"CREATE TABLE IF NOT EXISTS " + TablePath.TABLE_NAME + "(" +
			TablePath.CN_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
			TablePath.CN_SYNCH_ID + " VARCHAR(255)," +
			TablePath.CN_USER_ID + " VARCHAR(255)," +
			TablePath.CN_ISSUE_ID + " INTEGER NOT NULL," +
			TablePath.CN_PAGE_ID + " INTEGER NOT NULL," +
			TablePath.CN_SEQUENCE_NUMBER + " INTEGER NOT NULL," +
			TablePath.CN_APP_ID + " VARCHAR(255) NOT NULL," +
			TablePath.CN_THICKNESS + " FLOAT NOT NULL," +	
			TablePath.CN_COLOR + " INTEGER NOT NULL," +
			TablePath.CN_ALPHA + " INTEGER CHECK("+ TablePath.CN_ALPHA +
			">=0 AND "+ TablePath.CN_ALPHA +"<=255) NOT NULL DEFAULT 255," +
			TablePath.CN_POINTS + " TEXT NOT NULL," +
			"UNIQUE(" + TablePath.CN_ISSUE_ID + "," +  TablePath.CN_PAGE_ID + "," + TablePath.CN_SEQUENCE_NUMBER + ")"+
			")";
	
	/**
	 * Has no IF EXISTS, so it needs the highlight table to be present when the ≤14 block runs.
	 */
	private static final String DROP_TABLE_HIGHLIGHTS = "DROP TABLE highlight;";
	
	/**
	 * Note layout used only by migrateNotes. synchId and userId are missing here because later
	 * ALTERs append them.
	 */
	private static final String CREATE_TABLE_NOTE_10=
			"CREATE TABLE IF NOT EXISTS "+ TableNote.TABLE_NAME +"("+
			TableNote.CN_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
			TableNote.CN_ISSUE_ID + " INTEGER NOT NULL," +
			TableNote.CN_OBJECT_ID + " INTEGER NOT NULL," +
			TableNote.CN_NOTE_TYPE + " VARCHAR(255) NOT NULL," +
			TableNote.CN_DISPLAY_MODE + " VARCHAR(255) NOT NULL," +
			TableNote.CN_NOTE_CONTENT_TYPE + " VARCHAR(255) NOT NULL," +
			TableNote.CN_APP_ID + " VARCHAR(255) NOT NULL," +
			TableNote.CN_DATA + " TEXT NOT NULL," +
			TableNote.CN_X + " FLOAT," + 
			TableNote.CN_Y + " FLOAT," + 
			TableNote.CN_NORM_X + " FLOAT," + 
			TableNote.CN_NORM_Y + " FLOAT," + 
			TableNote.CN_TIMESTAMP + " DATETIME" +
			")";
	/**
	 * Current note layout for new files. It has no isVocalnote column; content_type carries that
	 * information instead.
	 */
	private static final String CREATE_TABLE_NOTE= 
			"CREATE TABLE IF NOT EXISTS "+ TableNote.TABLE_NAME +"("+
			TableNote.CN_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
			TableNote.CN_SYNCH_ID + " VARCHAR(255)," +
			TableNote.CN_USER_ID + " VARCHAR(255)," +
			TableNote.CN_ISSUE_ID + " INTEGER NOT NULL," +
			TableNote.CN_OBJECT_ID + " INTEGER NOT NULL," +
			TableNote.CN_NOTE_TYPE + " VARCHAR(255) NOT NULL," +
			TableNote.CN_DISPLAY_MODE + " VARCHAR(255) NOT NULL," +
			TableNote.CN_NOTE_CONTENT_TYPE + " VARCHAR(255) NOT NULL," +
			TableNote.CN_APP_ID + " VARCHAR(255) NOT NULL," +
			TableNote.CN_DATA + " TEXT NOT NULL," +
			TableNote.CN_X + " FLOAT," + 
			TableNote.CN_Y + " FLOAT," + 
			TableNote.CN_NORM_X + " FLOAT," + 
			TableNote.CN_NORM_Y + " FLOAT," + 
			TableNote.CN_TIMESTAMP + " DATETIME" +
			")";
	/**
	 * Keeps the pre-v10 rows under note_v9 so that MIGRATE_NOTES_V10 can read them after the new
	 * note table is created.
	 */
	private static final String RENAME_NOTES_TO_OLD = 
			"ALTER TABLE " + TableNote.TABLE_NAME + " RENAME TO " + TableNote.TABLE_NAME_V9 + ";";
	/**
	 * Adds the vocal flag that the v10 migration turns into a content type.
	 */
	private static final String ALTER_TABLE_NOTES =
			"ALTER TABLE " + TableNote.TABLE_NAME + " ADD COLUMN " + TableNote.CN_ISVOCALNOTE + " BOOLEAN;";
	
	/**
	 * Screen-capture layout used only by the ≤10 upgrade block. synchId and userId are appended
	 * later.
	 */
	private static final String CREATE_TABLE_SCREENCAPTURE_10=
			"CREATE TABLE IF NOT EXISTS "+ TableScreenCapture.TABLE_NAME +"("+
			TableScreenCapture.CN_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
			TableScreenCapture.CN_ISSUE_ID + " INTEGER NOT NULL," +
			TableScreenCapture.CN_OBJECT_ID + " INTEGER NOT NULL," +
			TableScreenCapture.CN_APP_ID + " VARCHAR(255) NOT NULL," +
			TableScreenCapture.CN_DATA + " TEXT NOT NULL," +
			TableScreenCapture.CN_TITLE + " TEXT NOT NULL," +
			TableScreenCapture.CN_TIMESTAMP + " DATETIME" +
			")";
	/**
	 * Current screen-capture layout for new files, with synchId and userId placed after id.
	 */
	private static final String CREATE_TABLE_SCREENCAPTURE=
			"CREATE TABLE IF NOT EXISTS "+ TableScreenCapture.TABLE_NAME +"("+
			TableScreenCapture.CN_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
			TableScreenCapture.CN_SYNCH_ID + " VARCHAR(255)," +
			TableScreenCapture.CN_USER_ID + " VARCHAR(255)," +
			TableScreenCapture.CN_ISSUE_ID + " INTEGER NOT NULL," +
			TableScreenCapture.CN_OBJECT_ID + " INTEGER NOT NULL," +
			TableScreenCapture.CN_APP_ID + " VARCHAR(255) NOT NULL," +
			TableScreenCapture.CN_DATA + " TEXT NOT NULL," +
			TableScreenCapture.CN_TITLE + " TEXT NOT NULL," +
			TableScreenCapture.CN_TIMESTAMP + " DATETIME" +
			")";
	
	/**
	 * Digitest layout used only by the ≤13 upgrade block. userId is added by
	 * ALTER_TABLE_v13_DIGITEST immediately afterwards.
	 */
	private static final String CREATE_TABLE_DIGITEST_v13 =
			"CREATE TABLE IF NOT EXISTS "+ TableDigitest.TABLE_NAME +"("+
			TableDigitest.CN_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
			TableDigitest.CN_SYNCH_ID + " VARCHAR(255)," +
			TableDigitest.CN_ISSUE_ID + " INTEGER NOT NULL," +
			TableDigitest.CN_PAGE_ID + " INTEGER NOT NULL," +
			TableDigitest.CN_AREA_ID + " INTEGER NOT NULL," +
			TableDigitest.CN_OBJECT_ID + " INTEGER NOT NULL," +
			TableDigitest.CN_APP_ID + " VARCHAR(255) NOT NULL," +
			TableDigitest.CN_REPORT + " TEXT NOT NULL," +
			TableDigitest.CN_RESULT + " TEXT NOT NULL," +
			TableDigitest.CN_TIMESTAMP + " DATETIME" +
			")";
	
	/**
	 * Current digitest layout, which onCreate uses for new files and for any file still missing
	 * the table.
	 */
	private static final String CREATE_TABLE_DIGITEST =
			"CREATE TABLE IF NOT EXISTS "+ TableDigitest.TABLE_NAME +"("+
			TableDigitest.CN_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
			TableDigitest.CN_SYNCH_ID + " VARCHAR(255)," +
			TableDigitest.CN_USER_ID + " VARCHAR(255)," +
			TableDigitest.CN_ISSUE_ID + " INTEGER NOT NULL," +
			TableDigitest.CN_PAGE_ID + " INTEGER NOT NULL," +
			TableDigitest.CN_AREA_ID + " INTEGER NOT NULL," +
			TableDigitest.CN_OBJECT_ID + " INTEGER NOT NULL," +
			TableDigitest.CN_APP_ID + " VARCHAR(255) NOT NULL," +
			TableDigitest.CN_REPORT + " TEXT NOT NULL," +
			TableDigitest.CN_RESULT + " TEXT NOT NULL," +
			TableDigitest.CN_TIMESTAMP + " DATETIME" +
			")";
	
	/**
	 * Created only through onCreate: for new files, and for upgraded files after the ≤14 block
	 * drops the old table.
	 */
	private static final String CREATE_TABLE_HIGHLIGHT =
			"CREATE TABLE IF NOT EXISTS " + TableHighlight.TABLE_NAME + "(" +
			TableHighlight.CN_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
			TableHighlight.CN_TYPE + " VARCHAR(255) NOT NULL," +
			TableHighlight.CN_ISSUE_ID + " INTEGER NOT NULL," +
			TableHighlight.CN_APP_ID + " VARCHAR(255) NOT NULL," +
			TableHighlight.CN_REFERENCE_ID + " INTEGER NOT NULL," +
			TableHighlight.CN_SYNCH_ID + " VARCHAR(255)," +
			TableHighlight.CN_USER_ID + " VARCHAR(255)," +
			TableHighlight.CN_DATA + " TEXT NOT NULL" +
			")";
	
	/**
	 * BOOLEAN columns are stored as the 0 or 1 longs written by
	 * TableIssueLocalProperties.getContentValues.
	 */
	private static final String CREATE_TABLE_ISSUE_LOCAL_PROPERTIES =
			"CREATE TABLE IF NOT EXISTS " + TableIssueLocalProperties.TABLE_NAME + "(" +
			TableIssueLocalProperties.CN_ISSUE_ID + " INTEGER NOT NULL PRIMARY KEY," +
			TableIssueLocalProperties.CN_DOWNLOADED + " BOOLEAN," +
			TableIssueLocalProperties.CN_READABLE + " BOOLEAN," +	
			TableIssueLocalProperties.CN_PREVIEWED + " BOOLEAN" +
			")";
	
	/**
	 * The timestamp literal is computed once, when the class's static strings are built, so every
	 * migrated bookmark gets the same value. Each copied row becomes type 'page', with its old
	 * page_id as the object id. Values are inserted by position into the seven v8 columns.
	 */
	private static final String MIGRATE_BOOKMARK_V8=
			"INSERT INTO "+ TableBookmark.TABLE_NAME +" SELECT null as " + 
			TableBookmark.CN_ID + ",issue_id as " + TableBookmark.CN_ISSUE_ID + "," +
			TableBookmark_V7.CN_PAGE_ID + " as " + TableBookmark.CN_OBJECT_ID + ", 'page' as " + 
			TableBookmark.CN_BOOKMARK_TYPE+"," +
			TableBookmark_V7.CN_APP_ID + " as " + TableBookmark.CN_APP_ID + "," +
			TableBookmark_V7.CN_DATA + " as " + TableBookmark.CN_DATA + ", '" + 
			new Date().getTime() + "' as " + TableBookmark.CN_TIMESTAMP +
			" FROM "+ TableBookmark_V7.TABLE_NAME +";";
	
	/**
	 * The v12 group appends a nullable synchId to every synced table except digitest, which is
	 * created with synchId.
	 */
	private static final String ALTER_TABLE_v12_BOOKMARK =
			"ALTER TABLE " + TableBookmark.TABLE_NAME + " ADD COLUMN " + TableBookmark.CN_SYNCH_ID + " VARCHAR(255);";
	private static final String ALTER_TABLE_v12_PATH =
			"ALTER TABLE " + TablePath.TABLE_NAME + " ADD COLUMN " + TablePath.CN_SYNCH_ID + " VARCHAR(255);";
	private static final String ALTER_TABLE_v12_HIGHLIGHT =
			"ALTER TABLE " + TableHighlight.TABLE_NAME + " ADD COLUMN " + TableHighlight.CN_SYNCH_ID + " VARCHAR(255);";
	private static final String ALTER_TABLE_v12_NOTE =
			"ALTER TABLE " + TableNote.TABLE_NAME + " ADD COLUMN " + TableNote.CN_SYNCH_ID + " VARCHAR(255);";
	private static final String ALTER_TABLE_v12_SCREEN_CAPTURE =
			"ALTER TABLE " + TableScreenCapture.TABLE_NAME + " ADD COLUMN " + TableScreenCapture.CN_SYNCH_ID + " VARCHAR(255);";
	
	/**
	 * The v13 group appends a nullable userId to every synced table, digitest included.
	 */
	private static final String ALTER_TABLE_v13_BOOKMARK =
			"ALTER TABLE " + TableBookmark.TABLE_NAME + " ADD COLUMN " + TableBookmark.CN_USER_ID + " VARCHAR(255);";
	private static final String ALTER_TABLE_v13_PATH =
			"ALTER TABLE " + TablePath.TABLE_NAME + " ADD COLUMN " + TablePath.CN_USER_ID + " VARCHAR(255);";
	private static final String ALTER_TABLE_v13_HIGHLIGHT =
			"ALTER TABLE " + TableHighlight.TABLE_NAME + " ADD COLUMN " + TableHighlight.CN_USER_ID + " VARCHAR(255);";
	private static final String ALTER_TABLE_v13_NOTE =
			"ALTER TABLE " + TableNote.TABLE_NAME + " ADD COLUMN " + TableNote.CN_USER_ID + " VARCHAR(255);";
	private static final String ALTER_TABLE_v13_SCREEN_CAPTURE =
			"ALTER TABLE " + TableScreenCapture.TABLE_NAME + " ADD COLUMN " + TableScreenCapture.CN_USER_ID + " VARCHAR(255);";
	private static final String ALTER_TABLE_v13_DIGITEST =
			"ALTER TABLE " + TableDigitest.TABLE_NAME + " ADD COLUMN " + TableDigitest.CN_USER_ID + " VARCHAR(255);";
	
	/**
	 * These two ALTERs run only for version-16 files, whose issue_local_properties table has just
	 * issue_id and downloaded.
	 */
	private static final String ALTER_TABLE_ISSUE_LOCAL_PROPERTIES_ADD_READABLE =
			"ALTER TABLE " + TableIssueLocalProperties.TABLE_NAME + " ADD COLUMN " + TableIssueLocalProperties.CN_READABLE + " BOOLEAN;";
	private static final String ALTER_TABLE_ISSUE_LOCAL_PROPERTIES_ADD_PREVIEWED =
			"ALTER TABLE " + TableIssueLocalProperties.TABLE_NAME + " ADD COLUMN " + TableIssueLocalProperties.CN_PREVIEWED + " BOOLEAN;";
	
	/* Copies the notes from note_v9 into note: punctual notes become page notes
	 * with punctual display mode, the others float; vocal notes get audio content. */
	private static final String MIGRATE_NOTES_V10=
		"INSERT INTO "+ TableNote.TABLE_NAME +" SELECT null,"+
		TableNote.CN_ISSUE_ID+","+
		TableNote.CN_OBJECT_ID+","+
		"CASE WHEN "+TableNote.CN_NOTE_TYPE+"='"+NoteDisplayMode.PUNCTUAL.getValue()+"' "+
		"THEN '"+NoteType.PAGE.getValue()+"' "+
		"ELSE "+TableNote.CN_NOTE_TYPE+" END AS "+TableNote.CN_NOTE_TYPE+","+
		
		"CASE WHEN "+TableNote.CN_NOTE_TYPE+"='"+NoteDisplayMode.PUNCTUAL.getValue()+"' "+
		"THEN '"+NoteDisplayMode.PUNCTUAL.getValue()+"' "+
		"ELSE '"+NoteDisplayMode.FLOAT.getValue()+"'"+
		" END AS "+TableNote.CN_DISPLAY_MODE+","+
		
		"CASE WHEN "+TableNote.CN_ISVOCALNOTE+"='1' "+
		"THEN '"+NoteContentType.AUDIO.getValue()+"' "+
		"ELSE '"+NoteContentType.TEXT.getValue()+"' END"+
		" AS "+TableNote.CN_NOTE_CONTENT_TYPE+","+
		
		TableNote.CN_APP_ID+","+
		TableNote.CN_DATA+","+
		TableNote.CN_X+","+
		TableNote.CN_Y+","+
		TableNote.CN_NORM_X+","+
		TableNote.CN_NORM_Y+","+
		TableNote.CN_TIMESTAMP+
		" FROM "+ TableNote.TABLE_NAME_V9;
	
}
