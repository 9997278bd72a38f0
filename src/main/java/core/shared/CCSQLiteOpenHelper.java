/*
 * Supplies a SQLiteOpenHelper on the application context for the file textindex.db, with no schema
 * work of its own.
 */
package core.shared;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import core.managers.CanaryCoreContextManager;

/**
 * Opens the SQLite file behind CCTextIndexerAndroid. The indexer creates its own tables.
 */
public class CCSQLiteOpenHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "textindex.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, which leaves the
     * database as it is.
     */
    private static final int DATABASE_VERSION = 1;

    public CCSQLiteOpenHelper() {
        super(CanaryCoreContextManager.kApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
