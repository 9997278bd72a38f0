/*
 * Opens the version 1 SQLite database file eml.index and, when it is first created, builds one
 * table keyed by eml_id with a data column and two id columns.
 */
package core.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteDB extends SQLiteOpenHelper
{

    public SQLiteDB(Context context)
    {
        super(context, "eml.index", null, 1);
    }


    @Override
    public void onCreate( SQLiteDatabase db )
    {
        db.execSQL("CREATE TABLE eml_table (eml_id TEXT PRIMARY KEY, eml_data TEXT, eml_gid TEXT, eml_gtid TEXT );");
    }

    @Override
    public void onUpgrade( SQLiteDatabase db, int i, int i1 )
    {

    }
}
