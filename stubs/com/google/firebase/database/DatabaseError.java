// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database): why a listener was cancelled
// (the in-memory tree has no access rules, so it never cancels one).
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public Exception toException() {
        return new Exception(message);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
