/*
 * Keeps a full-text search index in SQLite using FTS3 virtual tables. The headers, messages and
 * attachments tables are keyed by message id and session, and the articles table by article id.
 * Setup and deletes run asynchronously on searchQueue and indexing runs synchronously on it, while
 * the find methods query on the caller's thread after initDBIfNeeded reopens a closed database.
 * Matching is a substring LIKE over the columns named by anyFieldsForTable or tablesForField, and
 * results go into sets, so duplicate rows count once. purge drops every table and recreates it
 * empty.
 */
package core.shared;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.Nullable;

import caches.CanaryCoreHeaderCache;

import java.util.ArrayList;
import java.util.HashSet;

import objects.CCHeader;
import objects.CCMessage;
import objects.CCNullSafety;
import objects.attachments.CCAttachment;

import org.json.JSONArray;
import org.json.JSONObject;

import shared.impls.CCTextIndexerImplementation;

public class CCTextIndexerAndroid extends CCTextIndexerImplementation {

    private CCSQLiteOpenHelper sqlHelper = new CCSQLiteOpenHelper();
    /**
     * Null until first opened and again after cleanup; both setup and initDBIfNeeded reopen it
     * through sqlHelper.
     */
    private SQLiteDatabase db = null;

    public CCTextIndexerAndroid() {
        super();
        this.setup();
    }

    private void setup() {
        // The work is queued rather than run inline, so the constructor returns before the tables
        // exist. IF NOT EXISTS keeps existing rows when setup runs again.
        searchQueue.executeAsync(() -> {
            if (db == null) {
                db = sqlHelper.getWritableDatabase();
            }
            try {
                String sql = null;
                sql = "CREATE VIRTUAL TABLE IF NOT EXISTS headers USING fts3(mid, session, sender, recs, cc, subject);";
                db.execSQL(sql);
                sql = "CREATE VIRTUAL TABLE IF NOT EXISTS messages USING fts3(mid, session, summary, subject);";
                db.execSQL(sql);
                sql = "CREATE VIRTUAL TABLE IF NOT EXISTS attachments USING fts3(mid, session, filename, extension);";
                db.execSQL(sql);
                sql = "CREATE VIRTUAL TABLE IF NOT EXISTS articles USING fts3(id, title, body);";
                db.execSQL(sql);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void cleanup() {
        // Runs synchronously, so the tables are dropped and the database closed before purge
        // queues setup. Setting db to null afterwards is what makes setup open a fresh handle.
        // Pending messagesToIndex entries are discarded as well.
        synchronized (searchQueue) {
            searchQueue.executeSync(() -> {
                if (db != null) {
                    try {
                        String sql = null;
                        sql = "DROP TABLE IF EXISTS headers";
                        db.execSQL(sql);
                        sql = "DROP TABLE IF EXISTS messages";
                        db.execSQL(sql);
                        sql = "DROP TABLE IF EXISTS attachments";
                        db.execSQL(sql);
                        sql = "DROP TABLE IF EXISTS articles";
                        db.execSQL(sql);
                        db.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                messagesToIndex.clear();
                db = null;
                return null;
            });
        }
    }

    /**
     * Synchronized on this instance, so concurrent callers reopen the handle one at a time. It
     * checks isOpen because cleanup closes db.
     */
    private synchronized void initDBIfNeeded() {
        if (db == null || !db.isOpen()) {
            db = sqlHelper.getWritableDatabase();
        }
    }

    // === Table ===

    @Override
    public void purge() {
        // The order matters: cleanup must finish dropping the tables and nulling db before setup
        // recreates them.
        cleanup();
        setup();
    }

    // === Indexing ===

    @Override
    public void indexArticles(JSONArray articles) {
        if (articles == null || articles.length() == 0) return;
        // Each batch is inserted in one transaction on searchQueue, and the caller waits for it.
        // Rows are only appended, so indexing an article twice stores it twice.
        searchQueue.executeSync(() -> {
            try {
                this.initDBIfNeeded();
                db.beginTransaction();

                for (int i = 0; i < articles.length(); i++) {
                    JSONObject article = articles.getJSONObject(i);
                    // The keys are case-sensitive: the JSON must carry "id", "Title" and "Text".
                    // JSONObject.getString throws for a missing key, which stops the loop and is
                    // printed by the catch.
                    String id = CCNullSafety.ifNullThenDefault(article.getString("id"), "");
                    String title = CCNullSafety.ifNullThenDefault(article.getString("Title"), "");
                    String body = CCNullSafety.ifNullThenDefault(article.getString("Text"), "");
                    String sql = "INSERT INTO articles VALUES (?, ?, ?);";
                    db.execSQL(sql, new String[] { id, title, body });
                }

                // Marking the transaction successful before endTransaction is what commits the
                // inserts; ending without it rolls them back.
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        });
    }

    @Override
    public void indexAttachments(ArrayList<CCAttachment> attachments) {
        if (attachments == null || attachments.size() == 0) return;
        searchQueue.executeSync(() -> {
            try {
                this.initDBIfNeeded();
                db.beginTransaction();

                for (CCAttachment att : attachments) {
                    // Null values are stored as empty strings, so each row fills all four columns.
                    String mid = CCNullSafety.ifNullThenDefault(att.mid, "");
                    String session = CCNullSafety.ifNullThenDefault(att.session(), "");
                    String filename = CCNullSafety.ifNullThenDefault(att.filename, "");
                    String extension = CCNullSafety.ifNullThenDefault(att.extension(), "");
                    String sql = "INSERT INTO attachments VALUES (?, ?, ?, ?);";
                    db.execSQL(sql, new String[] { mid, session, filename, extension });
                }

                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        });
    }

    @Override
    public void indexHeaders(ArrayList<CCHeader> headers) {
        if (headers == null || headers.size() == 0) return;
        searchQueue.executeSync(() -> {
            try {
                this.initDBIfNeeded();
                db.beginTransaction();

                for (CCHeader hdr : headers) {
                    String mid = CCNullSafety.ifNullThenDefault(hdr.mid, "");
                    String session = CCNullSafety.ifNullThenDefault(hdr.session, "");
                    // Address fields go through searchSafeString, while id, session and subject
                    // only have nulls replaced with empty strings.
                    String sender = searchSafeString(hdr.sender());
                    String recs = searchSafeString(hdr.receipients());
                    String cc = searchSafeString(hdr.cc());
                    String subject = CCNullSafety.ifNullThenDefault(hdr.subject, "");
                    String sql = "INSERT INTO headers VALUES (?, ?, ?, ?, ?, ?);";
                    db.execSQL(sql, new String[] { mid, session, sender, recs, cc, subject });
                }

                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        });
    }

    @Override
    public void indexMessages(ArrayList<CCMessage> messages) {
        if (messages == null || messages.size() == 0) return;
        searchQueue.executeSync(() -> {
            try {
                this.initDBIfNeeded();
                db.beginTransaction();

                for (CCMessage msg : messages) {
                    String mid = CCNullSafety.ifNullThenDefault(msg.uniqueMessageId(), "");
                    String session = CCNullSafety.ifNullThenDefault(msg.session, "");
                    // The indexed body text is fullSimpleRepr, or an empty string when it has not
                    // been built.
                    String summary = CCNullSafety.ifNullThenDefault(
                        (msg.fullSimpleRepr != null) ? msg.fullSimpleRepr : "", ""
                    );
                    String subject = CCNullSafety.ifNullThenDefault(msg.subject(), "");
                    String sql = "INSERT INTO messages VALUES (?, ?, ?, ?);";
                    db.execSQL(sql, new String[] { mid, session, summary, subject });
                }

                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        });
    }

    // === Delete ===

    @Override
    public void removeSearchResults(String mid) {
        if (mid == null) return;
        // Deletes one message's rows from the three mail tables in a single transaction. Because
        // this runs asynchronously, a search made right after may still see the rows. Articles are
        // untouched, and a null mid is ignored.
        searchQueue.executeAsync(() -> {
            try {
                this.initDBIfNeeded();
                db.beginTransaction();
                String sql = "DELETE FROM headers WHERE mid = ?";
                db.execSQL(sql, new String[] { mid });
                sql = "DELETE FROM messages WHERE mid = ?";
                db.execSQL(sql, new String[] { mid });
                sql = "DELETE FROM attachments WHERE mid = ?";
                db.execSQL(sql, new String[] { mid });
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    // === Find ===

    @Override
    public HashSet articleIdMatchingTerm(String term) {
        HashSet<String> found = new HashSet<>();
        this.initDBIfNeeded();
        // Runs one query per searchable column, each matching the term anywhere in the value; for
        // the term "vpn" the pattern is "%vpn%". The column name is concatenated into the SQL, so
        // it must be a real column of the table.
        for (String field : anyFieldsForTable("articles")) {
            String sql = "SELECT id FROM articles WHERE " + field + " LIKE ?;";
            Cursor c = db.rawQuery(sql, new String[] { "%" + term + "%" });
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String id = c.getString(c.getColumnIndex("id"));
                if (id != null) found.add(id);
                c.moveToNext();
            }
            c.close();
        }
        return found;
    }

    @Override
    public HashSet<String> getMids(String term) {
        return getMids(term, null);
    }

    @Override
    public HashSet<String> getMids(String term, @Nullable String session) {
        HashSet<String> found = new HashSet<>();
        this.initDBIfNeeded();
        // Queries every searchable column of the three mail tables and collects the mids into one
        // set. The session condition is added only when a session is given.
        for (String table : CCNullSafety.newList(new String[] { "headers", "messages", "attachments" })) {
            for (String field : anyFieldsForTable(table)) {
                String sql = null;
                String[] args = null;
                if (session != null) {
                    sql = "SELECT mid FROM " + table + " WHERE " + field + " LIKE ? AND session = ?;";
                    args = new String[] { "%" + term + "%", session };
                } else {
                    sql = "SELECT mid FROM " + table + " WHERE " + field + " LIKE ?;";
                    args = new String[] { "%" + term + "%" };
                }
                Cursor c = db.rawQuery(sql, args);
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    String mid = c.getString(c.getColumnIndex("mid"));
                    if (mid != null) found.add(mid);
                    c.moveToNext();
                }
                c.close();
            }
        }
        // Passes the set, with a cap of 1000, to the header cache's limitMids and returns its
        // result.
        return CanaryCoreHeaderCache.kHeaders().limitMids(found, 1000);
    }

    @Override
    public HashSet<String> getMidsInField(String term, String field) {
        return getMidsInField(term, field, null);
    }

    @Override
    public HashSet<String> getMidsInField(String term, String field, @Nullable String session) {
        HashSet<String> found = new HashSet<>();
        this.initDBIfNeeded();
        // Only the tables that tablesForField lists for the column are queried. Unlike getMids,
        // the set is returned without the 1000 cap.
        for (String table : tablesForField(field)) {
            String sql = null;
            String[] args = null;
            if (session != null) {
                sql = "SELECT mid FROM " + table + " WHERE " + field + " LIKE ? AND session = ?;";
                args = new String[] { "%" + term + "%", session };
            } else {
                sql = "SELECT mid FROM " + table + " WHERE " + field + " LIKE ?;";
                args = new String[] { "%" + term + "%" };
            }
            Cursor c = db.rawQuery(sql, args);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String mid = c.getString(c.getColumnIndex("mid"));
                if (mid != null) found.add(mid);
                c.moveToNext();
            }
            c.close();
        }
        return found;
    }
}
