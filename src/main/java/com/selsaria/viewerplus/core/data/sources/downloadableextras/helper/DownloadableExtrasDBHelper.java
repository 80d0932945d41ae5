/*
 * Opens an issue's downloadable-extras SQLite database at the path the application's file manager
 * gives for that issue. It also exposes the table and column names its data source reads. The
 * helper never creates or migrates a schema, so the file must already hold the page and file
 * tables; otherwise queries raise SQLiteException, which the data source catches.
 */
package com.selsaria.viewerplus.core.data.sources.downloadableextras.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selsaria.viewerplus.core.VPApplication;

public class DownloadableExtrasDBHelper extends SQLiteOpenHelper {

	// Database table
    public static class TableFile {
        /**
         * These names must match the tables already in the file, since nothing here creates them.
         */
        public static final String TABLE_NAME = "file";
        // Columns
        public static final String CN_NAME = "name";
        public static final String CN_PAGE_POSITION = "page_position";
    }

    // Database table
    public static class TablePage {
        public static final String TABLE_NAME = "page";
        // Columns
        public static final String CN_PAGE_POSITION = "position";
        public static final String CN_DIMENSION = "dimension";
    }
	
    public DownloadableExtrasDBHelper(Context context, Long issueId) {
		super(
			context,
			VPApplication.getInstance().getFileManager().getDownloadableExtrasDatabase(issueId).getAbsolutePath(),
			null,
			1
		);
	}
    
    @Override
    public void close() {
    	super.close();
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
    // Do nothing
    }

    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	// Do nothing
	}
}
