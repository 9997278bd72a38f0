/*
 * Defines the provider's authority, the content URI of its single table, and that table's column
 * names. Implementing BaseColumns adds the standard _ID and _COUNT names. CONTENT_URI is the base
 * content URI with the table name appended as one path segment.
 */
package core.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class CCContract
{
    public static final String AUTHORITY = "io.dallelin.android.provider";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static class EMLEntry implements BaseColumns
    {
        public static final String TABLE_NAME = "eml_table";
        public static final String COLUMN_EML_GID = "eml_gid";
        public static final String COLUMN_EML_DATA = "eml_data";
        public static final String COLUMN_EML_GTID = "eml_gtid";
        public static final String COLUMN_EML_ID = "eml_id";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();
    }
}
