/*
 * Exposes one SQLite table through Android's ContentProvider interface. A static UriMatcher
 * recognizes only the table's collection URI, and every operation throws
 * UnsupportedOperationException for any other URI. Queries register that URI for change
 * notifications. insert always notifies observers of it, and delete and update notify them only
 * when rows changed. applyBatch runs the framework's per-operation dispatch between
 * beginTransaction and endTransaction, and marks success only when no operation threw.
 */
package core.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import core.databases.SQLiteDB;

import java.util.ArrayList;

import shared.CCLog;

public class CCContentProvider extends ContentProvider
{
    /**
     * Set in onCreate; every operation gets its database from this helper.
     */
    private SQLiteDB dbHelper;

    /**
     * Built once at class load and shared by all instances. It matches only .../eml_table exactly,
     * with no id-suffixed pattern, so a URI like .../eml_table/5 gets NO_MATCH.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    private static final String TAG = "[CCCProvider]";

    /**
     * Match code for the table's collection URI; any other URI gives UriMatcher.NO_MATCH (-1).
     */
    private static final int MY_TABLE = 100;


    private static UriMatcher buildUriMatcher()
    {
        UriMatcher u = new UriMatcher(UriMatcher.NO_MATCH);

        u.addURI(CCContract.AUTHORITY, CCContract.EMLEntry.TABLE_NAME, MY_TABLE);

        return u;
    }

    @Override
    public boolean onCreate() {

        // Only constructs the helper; returning true tells the framework that the provider loaded.
        dbHelper = new SQLiteDB(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor;

        switch (sUriMatcher.match(uri))
        {
            case MY_TABLE:
                // Projection, selection, arguments and sort order pass straight to SQLite, with no
                // GROUP BY or HAVING clause.
                cursor = db.query(CCContract.EMLEntry.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            default:
                CCLog.d(TAG, "Unknown URI: " + uri);
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Lets the notifyChange calls in insert, update and delete signal observers of this
        // cursor's URI to reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Uri returnUri;

        switch (sUriMatcher.match(uri))
        {
            case MY_TABLE:
                // SQLiteDatabase.insert returns the new rowid, or -1 on failure. The > 0 test
                // below also treats a rowid of 0 as a failure.
                long _id = db.insert(CCContract.EMLEntry.TABLE_NAME, null, values);

                if (_id > 0)
                {
                    // Appends the rowid; for example, rowid 42 gives .../eml_table/42.
                    returnUri = ContentUris.withAppendedId(CCContract.EMLEntry.CONTENT_URI, _id);
                }
                else
                {
                    CCLog.d(TAG, "Failed to insert row into " + uri);
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            default:
                CCLog.d(TAG, "Unknown URI: " + uri);
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Notifies observers of the collection URI passed in, not of the id-suffixed URI that is
        // returned.
        getContext().getContentResolver().notifyChange(uri, null);
        return returnUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int _rowsDeleted;
        // A null selection makes SQLiteDatabase.delete remove every row in the table.
        String _selectionClause = selection;

        switch (sUriMatcher.match(uri))
        {
            case MY_TABLE:
                _rowsDeleted = db.delete(CCContract.EMLEntry.TABLE_NAME,
                        _selectionClause,
                        selectionArgs);

                break;
            default:
                CCLog.d(TAG, "Unknown URI: " + uri);
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Observers are notified only when at least one row was removed, so a delete that matches
        // nothing triggers no reload.
        if (_rowsDeleted != 0)
        {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return _rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String _selectionClause = selection;
        int _row;

        switch (sUriMatcher.match(uri))
        {
            case MY_TABLE:
                // As with delete, a null selection applies the values to every row.
                _row = db.update(CCContract.EMLEntry.TABLE_NAME,
                        values,
                        _selectionClause,
                        selectionArgs);
                break;
            default:
                CCLog.d(TAG, "Unknown URI: " + uri);
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Skips notification when no row matched the selection.
        if (_row != 0)
        {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return _row;
    }

    @Override
    public String getType(Uri uri)
    {
        String type;

        switch (sUriMatcher.match(uri))
        {
            case MY_TABLE:
                // Returns a directory (multi-row) MIME type ending in /eml_table. There is no
                // single-item type because no single-row URI is matched.
                type = "vnd.android.cursor.dir/" + CCContract.AUTHORITY + "/" + CCContract.EMLEntry.TABLE_NAME;
                break;
            default:
                CCLog.d(TAG, "Unknown URI: " + uri);
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return type;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentProviderResult[] contentProviderResult = null;
        // The transaction begins before delegating, because super.applyBatch runs each operation
        // through this provider's insert, update or delete.
        db.beginTransaction();
        try
        {
            contentProviderResult = super.applyBatch(operations);
            // Reached only if no operation threw. Otherwise this step is skipped, and
            // endTransaction rolls the work back.
            db.setTransactionSuccessful();
        }
        finally
        {
            // Runs on every path so the transaction is always closed; any exception still reaches
            // the caller.
            db.endTransaction();
        }

        return contentProviderResult;
    }
}
