package com.selsaria.viewerplus.core.data.sources.catalog.helper;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selsaria.viewerplus.core.VPApplication;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens the catalog database downloaded for one application id (<appId>_catalog.sqlite). There is
 * one helper per application id. onCreate creates no tables: they come with the download. While
 * the file is absent an empty in-memory database answers, so the queries fail into their empty
 * results and no empty catalog file is left behind.
 */
public class CatalogDBHelper extends SQLiteOpenHelper {

  private static Map<String,CatalogDBHelper> mInstances = new HashMap<>();

  private File mDatabaseFile;

  public static synchronized CatalogDBHelper getInstance(String appId) {
    CatalogDBHelper helper = mInstances.get(appId);
    if (helper == null) {
      helper = new CatalogDBHelper(VPApplication.getInstance().getFileManager().getCatalogDescriptorDatabase(appId));
      mInstances.put(appId, helper);
    }
    return helper;
  }

  private CatalogDBHelper(File databaseFile) {
    super(VPApplication.getInstance(), databaseFile.getAbsolutePath(), null, 1);
    mDatabaseFile = databaseFile;
  }

  @Override
  public SQLiteDatabase getReadableDatabase() {
    return getWritableDatabase();
  }

  @Override
  public SQLiteDatabase getWritableDatabase() {
    if (!mDatabaseFile.exists()) {
      return SQLiteDatabase.create(null);
    }
    return super.getWritableDatabase();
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
