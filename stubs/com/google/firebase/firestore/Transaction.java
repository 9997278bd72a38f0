// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): writes gathered by a transaction function and applied together.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes are only queued for runTransaction to commit; unlike the library, there is no get or
 * update, so a function cannot read inside the transaction.
 */
public class Transaction {
    private final FirebaseFirestore firestore;
    final List<Object[]> writes = new ArrayList<>();

    Transaction(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    public Transaction set(DocumentReference documentRef, Object data) {
        return set(documentRef, data, null);
    }

    public Transaction set(DocumentReference documentRef, Object data, SetOptions options) {
        writes.add(new Object[]{checked(documentRef).path, FirebaseFirestore.fields(data), options});
        return this;
    }

    public Transaction delete(DocumentReference documentRef) {
        writes.add(new Object[]{checked(documentRef).path, null, null});
        return this;
    }

    private DocumentReference checked(DocumentReference documentRef) {
        if (documentRef.firestore != firestore) {
            throw new IllegalArgumentException("Provided document reference is from a different Cloud Firestore instance.");
        }
        return documentRef;
    }
}
