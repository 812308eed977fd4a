/*
 * Exposes HistoryHelper's single history table through the standard ContentProvider calls. Every
 * operation goes to that one table whatever URI it is given; the selection arguments alone decide
 * which rows are read, changed or deleted.
 */
package com.raldavia.voipcall.model.history;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The call history table of HistoryHelper behind CONTENT_URI.
 */
public class HistoryContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.raldavia.voipcall.history";
    /**
     * Builds the base URI from AUTHORITY and the table name; insert appends the new row id to it.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + HistoryHelper.TABLE_NAME);

    private HistoryHelper mHelper;

    @Override
    public boolean onCreate() {
        // Creates the helper with database file "history.db" and version 1; each operation asks it
        // for a database when that operation runs.
        mHelper = new HistoryHelper(getContext(), "history.db", null, 1);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri argument is not consulted, so any URI under this authority reads the same table.
        return mHelper.getReadableDatabase().query(HistoryHelper.TABLE_NAME, projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 when the row cannot be inserted, and that -1 then ends
        // up as the last segment of the returned URI.
        long id = mHelper.getWritableDatabase().insert(HistoryHelper.TABLE_NAME, null, values);
        return Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns the number of rows changed; a null selection applies the values to every row.
        return mHelper.getWritableDatabase().update(HistoryHelper.TABLE_NAME, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes the whole history; ContactsHistoryTest's delete flow ends with
        // no rows.
        return mHelper.getWritableDatabase().delete(HistoryHelper.TABLE_NAME, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, so callers get no MIME type from this provider.
        return null;
    }
}
