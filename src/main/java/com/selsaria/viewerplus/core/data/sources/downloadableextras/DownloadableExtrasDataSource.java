/*
 * Reads a per-issue SQLite database of extras and returns its contents as maps keyed by page
 * position: file names grouped per page, and one dimension value per page. Each public method
 * builds its own helper for the issue, opens the database for reading, walks a cursor over an
 * ordered query, and closes the database and helper before returning. No connection outlives a
 * call, so the methods can be called in any order. A query failure is printed, and the method
 * returns whatever map it has built so far, often an empty one.
 */
package com.selsaria.viewerplus.core.data.sources.downloadableextras;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.selsaria.viewerplus.core.data.sources.downloadableextras.helper.DownloadableExtrasDBHelper;
import com.selsaria.viewerplus.core.data.sources.downloadableextras.interfaces.IDownloadableExtrasDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class DownloadableExtrasDataSource implements IDownloadableExtrasDataSource {

	private static final boolean DEBUG = true;

	/**
	 * Held only so that every call can build a fresh database helper.
	 */
	private Context context;

	/**
	 * Both queries select every column, and the loops look columns up by name, so column order in
	 * the tables does not matter.
	 */
	private static final String GET_ALL_PAGES_SQL = "SELECT * FROM page ORDER BY position;";
	private static final String GET_ALL_FILES_SQL = "SELECT * FROM file ORDER BY page_position;";

	public DownloadableExtrasDataSource(Context context) {
		this.context = context;
	}

	@Override
	public Map<Integer, List<String>> getAllFiles(Object issueId) {
		long start = 0, stop = 0;

		start = System.currentTimeMillis();
		// Open database
		final DownloadableExtrasDBHelper dbHelper = new DownloadableExtrasDBHelper(context, (Long) issueId);
		final SQLiteDatabase database = dbHelper.getReadableDatabase();

		Map<Integer, List<String>> result = new HashMap<Integer, List<String>>();

		try {
			// Open a cursor.
			Cursor cursor = database.rawQuery(GET_ALL_FILES_SQL, null);

			// An empty table leaves moveToFirst false, so the method returns an empty map.
			if (cursor.moveToFirst()) {
                do {
                    // A row whose read throws is printed and skipped, and the remaining rows are
                    // still collected.
                    try {
                    	// Extract params
                        Integer pagePosition = cursor.getInt(cursor.getColumnIndex(DownloadableExtrasDBHelper.TableFile.CN_PAGE_POSITION));
                        String fileName = cursor.getString(cursor.getColumnIndex(DownloadableExtrasDBHelper.TableFile.CN_NAME));
                        
                        // The first row for a page creates its list, and later rows for the same
                        // page append to it in cursor order.
                        if (!result.containsKey(pagePosition)) {
                        	result.put(pagePosition, new ArrayList<String>());
                        }

                        result.get(pagePosition).add(fileName);
                        
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
		} catch (SQLiteException e) {
            e.printStackTrace();
        }

		// Close the database.
        database.close();
        // Close the database helper
        dbHelper.close();
		
		stop = System.currentTimeMillis();
		int duration = (int) (stop - start);
	
		return result;
	}

	@Override
	public Map<Integer, Long> getAllPages(Object issueId) {
		long start = 0, stop = 0;

		start = System.currentTimeMillis();
		
		// Open database
		final DownloadableExtrasDBHelper dbHelper = new DownloadableExtrasDBHelper(context, (Long) issueId);
		final SQLiteDatabase database = dbHelper.getReadableDatabase();
		
		Map<Integer, Long> result = new HashMap<Integer, Long>();
		
		try {
			// Open a cursor.
			Cursor cursor = database.rawQuery(GET_ALL_PAGES_SQL, null);
			if (cursor.moveToFirst()) {
                do {
                    try {
                    	// Extract params
                        Integer position = cursor.getInt(cursor.getColumnIndex(DownloadableExtrasDBHelper.TablePage.CN_PAGE_POSITION));
                        Long dimension = cursor.getLong(cursor.getColumnIndex(DownloadableExtrasDBHelper.TablePage.CN_DIMENSION));
                                                
                        result.put(position, dimension);                       
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
		} catch (SQLiteException e) {
            e.printStackTrace();
        }

		// Close the database.
        database.close();
        // Close the database helper
        dbHelper.close();
		
		stop = System.currentTimeMillis();
		int duration = (int) (stop - start);
		
		return result;
	}

}
