/*
 * Gives data sources shared SQLite helpers: a query that hands its cursor to an OnCursorEvent
 * callback, single-row insert, update and delete, and two batch writers. Apart from the insert
 * that takes a database, each helper gets its database from the ApplicationUtilsDBHelper singleton
 * and, on its normal path, closes it before returning. The helpers are synchronized, so calls on
 * one instance run one at a time.
 */
package com.selsaria.viewerplus.core.data.sources;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.data.sources.applicationutils.helper.ApplicationUtilsDBHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDataSource {

    /**
     * Always true, so each if(DEBUG) branch logs arguments and elapsed milliseconds.
     */
    protected static final boolean DEBUG = true;


    /**
     * Binds args to the ? placeholders in order and returns what one callback produces:
     * onCursorReady for at least one row, onCursorEmpty for none, onCursorError when the query
     * throws SQLException.
     */
    protected synchronized <T> T readFromDB(String sql, String[] args, OnCursorEvent<T> onCursorEvent) {
        if(DEBUG) XRLog.d("Query: %s | Args: %s", sql, args);
        T t;

        int startTime = (int) System.currentTimeMillis();
        SQLiteDatabase db = ApplicationUtilsDBHelper.getInstance().getReadableDatabase();

        try {
            Cursor cursor = db.rawQuery(sql, args);
            try {
                if (DEBUG) {
                    XRLog.d(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
                }
                // The cursor already sits on the first row, so onCursorReady should read that row
                // before moving, for example with a do/while over moveToNext; a plain
                // while(moveToNext) would skip it.
                if (cursor.moveToFirst()) {
                    t = onCursorEvent.onCursorReady(cursor);
                } else {
                    t = onCursorEvent.onCursorEmpty();
                }
            } finally {
                // The cursor is closed right after the callback returns, so a callback must copy
                // its data into its result and never keep the cursor.
                cursor.close();
            }
            int queryTime = (int) System.currentTimeMillis() - startTime;
            if (DEBUG) {
                XRLog.d("Query executed in " + queryTime + " ms");
            }
        } catch (SQLException e) {
            t = onCursorEvent.onCursorError();
        } finally {
            db.close();
        }
        return t;
    }


    /**
     * Returns the new row id, or -1 when a constraint rejects the row: CONFLICT_NONE raises
     * SQLiteConstraintException, which is logged here, so a duplicate key yields -1 instead of
     * overwriting.
     */
    protected synchronized long insert(final String table, final ContentValues values) {
        int startTime = (int) System.currentTimeMillis();
        if (DEBUG) XRLog.d("Insert into: %s | Values: %s", table, values);
        SQLiteDatabase db = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
        long result = -1L;
        try {
            result = db.insertWithOnConflict(table, null, values,SQLiteDatabase.CONFLICT_NONE);
        }  catch (SQLiteConstraintException e) {
            XRLog.e("SQLiteConstraintException: " + e.getMessage());
        }
        int queryTime = (int) System.currentTimeMillis() - startTime;
        if (DEBUG) XRLog.d("Query executed in %d ms. Result: %d", queryTime, result);
        db.close();
        return result;
    }


    /**
     * Leaves the caller's database open, so several inserts can share the caller's transaction;
     * the caller must close it.
     */
    protected synchronized long insert(final SQLiteDatabase db, final String table, final ContentValues values) {
        int startTime = (int) System.currentTimeMillis();
        if (DEBUG) XRLog.d("Insert into: %s | Values: %s", table, values);
        long result = -1L;
        try {
            result = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_NONE);
        }  catch (SQLiteConstraintException e) {
            XRLog.e("SQLiteConstraintException: " + e.getMessage());
        }
        int queryTime = (int) System.currentTimeMillis() - startTime;
        if (DEBUG) XRLog.d("Query executed in %d ms. Result: %d", queryTime, result);
        return result;
    }


    /**
     * Returns the count of changed rows; a null whereClause updates every row.
     */
    protected synchronized int update(final String table, final ContentValues values, final String whereClause, String[] whereArgs) {
        int startTime = (int) System.currentTimeMillis();
        if (DEBUG) XRLog.d("Update table: %s | Values: %s", table, values);
        SQLiteDatabase db = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
        int result = db.update(table, values, whereClause, whereArgs);
        db.close();
        int queryTime = (int) System.currentTimeMillis() - startTime;
        if (DEBUG) XRLog.d("Query executed in %d ms. Result: %d", queryTime, result);
        return result;
    }


    /**
     * Returns the count of deleted rows; a null whereClause deletes all rows of the table.
     */
    protected synchronized int delete(final String table, final String whereClause, String[] args) {
        int startTime = (int) System.currentTimeMillis();
        if (DEBUG) XRLog.d("Delete from %s | WHERE: %s | Args: %s", table, whereClause, args);
        SQLiteDatabase db = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
        int result = db.delete(table, whereClause, args);
        db.close();
        int queryTime = (int) System.currentTimeMillis() - startTime;
        if (DEBUG) XRLog.d("Query executed in %d ms. Result: %d", queryTime, result);
        return result;
    }


    /**
     * Writes each inner list as one row, binding values by position to the table's columns because
     * no column list is given; [a, b, c] becomes INSERT OR REPLACE INTO table VALUES (?,?,?); and
     * an existing row with the same key is replaced. Inner lists must not be empty, since trimming
     * the trailing comma assumes at least one placeholder.
     */
    protected synchronized boolean insertOrReplaceMultiple(String table, ArrayList<ArrayList<String>> valueList) {
        int startTime = (int) System.currentTimeMillis();
        if(DEBUG) XRLog.d("insertOrReplaceMultiple into %s | ValueList: %s", table, valueList);
        SQLiteDatabase db = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
        // One transaction covers the batch: if any row throws, endTransaction rolls all rows back
        // and the exception propagates, so true means every row was written.
        db.beginTransaction();
        try {
            for (List<String> values : valueList) {
                String params = "(";
                List<String> bindArgs = new ArrayList<>();
                for (String s : values) {
                    params += "?,";
                    bindArgs.add(String.valueOf(s));
                }
                params = params.substring(0, params.length() - 1);
                params += ")";
                String query = "INSERT OR REPLACE INTO " + table + " VALUES " + params + ";";
                XRLog.i("MultipleInsert query: %s", query);
                db.execSQL(query, bindArgs.toArray());
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }

        int queryTime = (int) System.currentTimeMillis() - startTime;
        if(DEBUG) XRLog.d("Query executed in " + queryTime + "ms");
        return true;
    }

    /**
     * Tries to insert each row. If the insert throws, it updates instead, using updateWhereId with
     * the row's idColumnName value as its single argument. Everything runs in one transaction, and
     * the method returns false when a row could neither be inserted nor updated.
     */
    protected synchronized boolean insertMultipleContentValues(String table, ArrayList<ContentValues> contentValues, String updateWhereId, String idColumnName) {
        int startTime = (int) System.currentTimeMillis();
        if(DEBUG) {
            XRLog.d("insertOrReplaceMultiple into " + table);
            XRLog.d("ValueList: " + contentValues);
        }

        SQLiteDatabase db = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
        boolean success = true;
        db.beginTransaction();
        // A failed row doesn't stop the loop, and the transaction is still marked successful, so
        // the other rows commit even when success is false.
        for (ContentValues values : contentValues) {
            try {
                db.insertOrThrow(table, null, values);
            } catch (SQLException e) {
                // updateWhereId needs exactly one ? placeholder, such as id = ?, which is filled
                // with the row's idColumnName value.
                if (db.update(table, values, updateWhereId, new String[]{String.valueOf(values.get(idColumnName))}) == 0) {
                    success = false;
                }
                e.printStackTrace();
            }

        }

        db.setTransactionSuccessful();
        db.endTransaction();

        int queryTime = (int) System.currentTimeMillis() - startTime;
        if(DEBUG) XRLog.d("Query executed in " + queryTime + "ms");
        db.close();
        return success;
    }



    /**
     * Each callback's return value becomes readFromDB's result, so each case can supply its own
     * default, such as an empty list.
     */
    public interface OnCursorEvent<T> {
        public T onCursorReady(Cursor cursor);

        public T onCursorEmpty();

        public T onCursorError();
    }

}
