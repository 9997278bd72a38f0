// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database): a place in the tree to read or listen to.
package com.google.firebase.database;

/**
 * This stub offers only orderByPriority, while Firebase's Query also has orderByChild,
 * limitToFirst, startAt and other ordering and range methods.
 */
public class Query {
    final FirebaseDatabase database;
    final String path;
    final boolean byPriority;

    Query(FirebaseDatabase database, String path, boolean byPriority) {
        this.database = database;
        this.path = path;
        this.byPriority = byPriority;
    }

    public Query orderByPriority() {
        return new Query(database, path, true);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(this, listener, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(this, listener);
    }
}
