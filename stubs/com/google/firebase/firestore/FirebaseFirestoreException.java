// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): an error of a read, write or listener.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
