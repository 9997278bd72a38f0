// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): set() merges into the document instead of replacing it.
package com.google.firebase.firestore;

public final class SetOptions {
    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    public static SetOptions merge() {
        return MERGE;
    }
}
