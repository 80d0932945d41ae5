/*
 * Records, in a per-issue SQLite table, which extra files of an issue have been downloaded, keyed
 * by page position plus file name. It also removes files from disk once no remaining page needs
 * them. The reads group names by page position. addFiles checks each pair through getFileWhereId
 * before inserting it. deleteFiles first has the private helper find and erase the on-disk files
 * that no page outside the deleted set shares, and only then deletes the rows. Each method opens
 * and closes its own helper, so during add and delete a second helper on the same issue opens
 * while the first is still open.
 */
package com.selsaria.viewerplus.core.data.sources.downloadableextras;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.downloadableextras.helper.DownloadedExtrasDBHelper;
import com.selsaria.viewerplus.core.data.sources.downloadableextras.interfaces.IDownloadedExtrasDataSource;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("UseSparseArrays")
public class DownloadedExtrasDataSource implements IDownloadedExtrasDataSource {

	private static final boolean DEBUG = true;

	/**
	 * Held only so that every call can build a fresh database helper.
	 */
	private Context context;
		
	private static final String GET_ALL_FILES_SQL = "SELECT * FROM file ORDER BY page_position;";
	/**
	 * The id is bound as a parameter, so names containing quotes need no escaping.
	 */
	private static final String GET_FILE_WHERE_ID_SQL = "SELECT * FROM file WHERE id=?;";
	/**
	 * Both %s receive the same parenthesised list of page positions: the outer filter picks names
	 * on those pages, and the subquery excludes any name that also appears on a page outside the
	 * list.
	 */
	private static final String GET_FILES_TO_DELETE = "SELECT name FROM file WHERE page_position IN %s AND name NOT IN (SELECT name FROM file WHERE page_position NOT IN %s );";
	
	/**
	 * The one placeholder is filled from the argument array passed to delete.
	 */
	private static final String WHERE_FILE_ID_CLAUSE = "id=?;";

	public DownloadedExtrasDataSource(Context context) {
		this.context = context;
	}

	@Override
	public Map<Integer, List<String>> getAllFiles(Object issueId) {
		long start = 0, stop = 0;

		start = System.currentTimeMillis();
		// Open database
		final DownloadedExtrasDBHelper dbHelper = new DownloadedExtrasDBHelper(context, (Long) issueId);
		final SQLiteDatabase database = dbHelper.getReadableDatabase();

		Map<Integer, List<String>> result = new HashMap<Integer, List<String>>();

		try {
			// Open a cursor.
			Cursor cursor = database.rawQuery(GET_ALL_FILES_SQL, null);

			if (cursor.moveToFirst()) {
                do {
                    try {
                    	// Extract params
                        Integer pagePosition = cursor.getInt(cursor.getColumnIndex(DownloadedExtrasDBHelper.TableFile.CN_PAGE_POSITION));
                        String fileName = cursor.getString(cursor.getColumnIndex(DownloadedExtrasDBHelper.TableFile.CN_NAME));
                        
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
	public Map<Integer, List<String>> getFileWhereId(Object issueId, Object fileId) {
		long start = 0, stop = 0;

		start = System.currentTimeMillis();
		// Open database
		final DownloadedExtrasDBHelper dbHelper = new DownloadedExtrasDBHelper(context, (Long) issueId);
		final SQLiteDatabase database = dbHelper.getReadableDatabase();

		Map<Integer, List<String>> result = new HashMap<Integer, List<String>>();

		try {
			// Open a cursor.
			Cursor cursor = database.rawQuery(GET_FILE_WHERE_ID_SQL, new String[] { String.valueOf(fileId) });
			
			if (cursor.moveToFirst()) {
                do {
                    try {
                    	// Extract params
                        Integer pagePosition = cursor.getInt(cursor.getColumnIndex(DownloadedExtrasDBHelper.TableFile.CN_PAGE_POSITION));
                        String fileName = cursor.getString(cursor.getColumnIndex(DownloadedExtrasDBHelper.TableFile.CN_NAME));
                        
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
	public boolean addFiles(Object issueId, Map<Integer, List<String>> addExtras) {
		long start = 0, stop = 0;
		boolean result = true;
		
		start = System.currentTimeMillis();
		// Get database
		final DownloadedExtrasDBHelper dbHelper = new DownloadedExtrasDBHelper(context, (Long) issueId);
		// Open database
		final SQLiteDatabase database = dbHelper.getWritableDatabase();
		
		for(Map.Entry<Integer, List<String>> entry : addExtras.entrySet()) {
			List<String> fileNames = entry.getValue();
			for(String s : fileNames) {
				// The id joins the page and the name; for example, page 3 and video.mp4 give
				// 3_video.mp4.
				String id = String.valueOf(entry.getKey()) + "_" + s;
				Map<Integer, List<String>> existing = getFileWhereId(issueId, id);
				// An empty lookup means the id is new; a non-empty one skips the pair.
				if(existing.size() <= 0) {
					ContentValues cv = new ContentValues();
					cv.put(DownloadedExtrasDBHelper.TableFile.CN_ID, id);
					cv.put(DownloadedExtrasDBHelper.TableFile.CN_PAGE_POSITION, entry.getKey());
					cv.put(DownloadedExtrasDBHelper.TableFile.CN_NAME, s);

					// Insert the file into the db; stops inserting after the first failure.
					result = result && (database.insert(DownloadedExtrasDBHelper.TableFile.TABLE_NAME, null, cv) > 0);
				}
			}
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
	public boolean deleteFiles(Object issueId, Map<Integer, List<String>> deleteExtras) {
		long start = 0, stop = 0;
		boolean result = true;
		
		start = System.currentTimeMillis();
		// Get database
		final DownloadedExtrasDBHelper dbHelper = new DownloadedExtrasDBHelper(context, (Long) issueId);
		// Open database
		final SQLiteDatabase database = dbHelper.getWritableDatabase();
		
		// This must run before the rows are deleted below, because the helper's query finds names
		// through these rows and the other pages' rows; deleting first would leave it nothing to
		// find.
		deleteFiles(issueId, deleteExtras.keySet());
		
		for(Map.Entry<Integer, List<String>> entry : deleteExtras.entrySet()) {
			List<String> fileNames = entry.getValue();
			for(String s : fileNames) {
				// Uses the same id scheme as addFiles, so a pair added as page 3 and video.mp4 is
				// removed by id 3_video.mp4.
				String id = String.valueOf(entry.getKey()) + "_" + s;
				// Remove the record from the db
				result = (database.delete(DownloadedExtrasDBHelper.TableFile.TABLE_NAME, WHERE_FILE_ID_CLAUSE, new String[] {id }) > 0) && result;
			}
		}
				
		// Close the database.
		database.close();
		// Close the database helper
        dbHelper.close();

		stop = System.currentTimeMillis();
		int duration = (int) (stop - start);

		return result;
	}
	
	/**
	 * Deletes from the issue's extras directory each file named on a page in the given set that no
	 * page outside the set also names; the rows themselves stay. For example, with rows (1, a),
	 * (2, a), (2, b) and pages {2}, only b is removed, since page 1 still uses a.
	 */
	private void deleteFiles(Object issueId, Set<Integer> deleteExtrasPages) {
		long start = 0, stop = 0;
		
		start = System.currentTimeMillis();
		// Get database
		final DownloadedExtrasDBHelper dbHelper = new DownloadedExtrasDBHelper(context, (Long) issueId);
		// Open database
		final SQLiteDatabase database = dbHelper.getReadableDatabase();
				
		List<String> filesToDelete = new ArrayList<String>();
		
		// Build the "( p1, p2, ... )" list of page positions
		StringBuilder b = new StringBuilder();
		// Positions follow the set's iteration order; pages {4, 7} give "( 4, 7 )" and a single
		// page 5 gives "( 5 )", because the closing parenthesis is appended only after the last
		// element.
		b.append("( ");
		List<Integer> pages = new ArrayList<Integer>(deleteExtrasPages);
		for(int i = 0; i < pages.size(); i++) {
			Integer pos = pages.get(i);
			b.append(pos);
			if(i < pages.size() - 1) {
				b.append(", ");
			} else {
				b.append(" )");
			}
		}
		
		try {
			// Open a cursor.
			Cursor cursor = database.rawQuery(String.format(GET_FILES_TO_DELETE, b.toString(), b.toString()), null);

			if (cursor.moveToFirst()) {
                do {
                    try {
                    	// Extract params
                        String fileName = cursor.getString(cursor.getColumnIndex(DownloadedExtrasDBHelper.TableFile.CN_NAME));
                                                
                        // A name found on several of the deleted pages is added once per row; the
                        // exists check below turns the repeat into a no-op.
                        filesToDelete.add(fileName);
                        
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
		
        // Delete the files in the issue extras directory that no other page uses
        File extrasDir = VPApplication.getInstance().getFileManager().getIssueExtrasDir(issueId);
        
        for(String s : filesToDelete) {
        	// Names are resolved against the extras directory. A name that is a directory is
        	// handed to VPUtilities.deleteFolder, and a name with nothing on disk is ignored.
        	File extra = new File(extrasDir, s);
        	
        	if(extra.exists()) {
        		if(extra.isFile()) {
        			extra.delete();
        		} else {
        			VPUtilities.deleteFolder(extra);
        		}
        	}
        }
        
        stop = System.currentTimeMillis();
		int duration = (int) (stop - start);
	}
}
