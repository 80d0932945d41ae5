/*
 * Builds an application database by hand with the version 6 tables and one page bookmark, and
 * stamps it as version 6. It then reads the bookmarks through ApplicationUtilsDataSource, so the
 * helper reopens that old file. The helper's static file manager is set first and its singleton
 * closed, so the hand-made file is the one the helper opens next. The test passes when the one
 * bookmark survives with page 12 as its object id.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.helper;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.applicationutils.ApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/** The application database of an older install is upgraded in place. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationUtilsDBHelperTest {

    /** The tables of a version 6 application database, with one page bookmark. */
    private static final String[] VERSION_6 = {
            "CREATE TABLE bookmark(issue_id INTEGER NOT NULL, page_id INTEGER NOT NULL, app_id VARCHAR(255) NOT NULL)",
            "CREATE TABLE note(id INTEGER PRIMARY KEY AUTOINCREMENT, issue_id INTEGER NOT NULL, obj_id INTEGER NOT NULL, type VARCHAR(255) NOT NULL, app_id VARCHAR(255) NOT NULL, data TEXT NOT NULL, x FLOAT, y FLOAT, norm_x FLOAT, norm_y FLOAT, timestamp DATETIME)",
            "CREATE TABLE path(id INTEGER PRIMARY KEY AUTOINCREMENT, issue_id INTEGER NOT NULL, page_id INTEGER NOT NULL, sequence_number INTEGER NOT NULL, app_id VARCHAR(255) NOT NULL, thickness FLOAT NOT NULL, color INTEGER NOT NULL, alpha INTEGER NOT NULL DEFAULT 255, points TEXT NOT NULL)",
            "CREATE TABLE highlight(id INTEGER PRIMARY KEY AUTOINCREMENT, type VARCHAR(255) NOT NULL, issue_id INTEGER NOT NULL, app_id VARCHAR(255) NOT NULL, referenceId INTEGER NOT NULL, data TEXT NOT NULL)",
            "INSERT INTO bookmark VALUES(1, 12, 'app')",
    };

    @Test
    public void aBookmarkOfAVersion6DatabaseIsKeptByTheUpgrade() {
        VPApplication app = (VPApplication) RuntimeEnvironment.getApplication();
        // Setting the static field by reflection, before getInstance runs, gives the helper the
        // file manager of the same application that the lines below use to find the file.
        ReflectionHelpers.setStaticField(ApplicationUtilsDBHelper.class, "mFileManager", app.getFileManager());
        // Closing the singleton drops any connection it holds, so the delete and the reopen below
        // act on the file written here.
        ApplicationUtilsDBHelper.getInstance().close();
        File file = app.getFileManager().getApplicationDescriptorDatabase();
        // Any earlier copy is removed so the tables start empty; mkdirs covers a first run where
        // the folder does not exist yet.
        SQLiteDatabase.deleteDatabase(file);
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String sql : VERSION_6) {
            db.execSQL(sql);
        }
        // The version stamp is what marks this file as an old, version 6 database for the next
        // open.
        db.setVersion(6);
        db.close();

        List<IBookmark> bookmarks = ApplicationUtilsDataSource.getInstance().getAllBookmarks();
        assertEquals(1, bookmarks.size());
        // The bookmark row stored page_id 12, and after the upgrade that value is read back as the
        // object id.
        assertEquals(Long.valueOf(12), bookmarks.get(0).getObjectId());
    }
}
