// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database): a path in the in-memory tree to write to.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, false);
    }

    public DatabaseReference child(String pathString) {
        String child = FirebaseDatabase.normalize(pathString);
        return new DatabaseReference(database, path.isEmpty() ? child : path + "/" + child);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        return setValue(value, null);
    }

    public Task<Void> setValue(Object value, Object priority) {
        database.write(path, value, priority);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** The tree is in this process, so there is no connection to drop or restore. */
    public static void goOffline() {
    }

    public static void goOnline() {
    }

    @Override
    public String toString() {
        return "/" + path;
    }
}
