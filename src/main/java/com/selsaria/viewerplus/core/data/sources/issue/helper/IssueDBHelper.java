package com.selsaria.viewerplus.core.data.sources.issue.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selsaria.viewerplus.core.VPApplication;

import java.io.File;

/**
 * Opens the downloaded descriptor database of one issue (issue.sqlite). onCreate creates no
 * tables: the pages, articles, sections and areas come with the download. While the file is
 * absent an empty in-memory database answers, so the queries fail into their empty results and
 * no empty issue.sqlite is left behind to pass for a downloaded descriptor.
 */
public class IssueDBHelper extends SQLiteOpenHelper {

  private File mDatabaseFile;

  public IssueDBHelper(Context context, long issueId) {
    this(context, VPApplication.getInstance().getFileManager().getIssueDescriptorDatabase(issueId));
  }

  protected IssueDBHelper(Context context, File databaseFile) {
    super(context, databaseFile.getAbsolutePath(), null, 1);
    mDatabaseFile = databaseFile;
  }

  @Override
  public SQLiteDatabase getReadableDatabase() {
    if (!mDatabaseFile.exists()) {
      return SQLiteDatabase.create(null);
    }
    return super.getReadableDatabase();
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
