/*
 * Opens, and creates when needed, the per-issue SQLite database that records downloaded extras, at
 * the path the application's file manager gives for that issue, and defines its single file table.
 */
package com.selsaria.viewerplus.core.data.sources.downloadableextras.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selsaria.viewerplus.core.VPApplication;

public class DownloadedExtrasDBHelper extends SQLiteOpenHelper {

	// Database table
    public static class TableFile {
        public static final String TABLE_NAME = "file";
        // Columns
        public static final String CN_ID = "id";
        public static final String CN_NAME = "name";
        public static final String CN_PAGE_POSITION = "page_position";
    }

    private static final int DB_VERSION = 1;
	
	/**
	 * id is the primary key, so each page/name id appears once, while name and page_position may
	 * repeat across rows.
	 */
	private final static String CREATE_TABLE_FILE = "CREATE TABLE IF NOT EXISTS " + TableFile.TABLE_NAME + "(" + TableFile.CN_ID
			+ " VARCHAR(255) PRIMARY KEY NOT NULL" + "," + TableFile.CN_NAME + " VARCHAR(255) NOT NULL" + "," + TableFile.CN_PAGE_POSITION
			+ " INTEGER NOT NULL" + ");";
		
    public DownloadedExtrasDBHelper(Context context, Long issueId) {
		super(
			context,
			VPApplication.getInstance().getFileManager().getDownloadedExtrasDatabase(issueId).getAbsolutePath(),
			null,
			DB_VERSION
		);
	}
    
    @Override
    public void close() {
    	super.close();
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
    	db.execSQL(CREATE_TABLE_FILE);
    }

    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Because of IF NOT EXISTS, an existing table is kept as it is, so an upgrade only adds
    	// the table when it is missing and never changes its columns.
    	onCreate(db);
	}
}
