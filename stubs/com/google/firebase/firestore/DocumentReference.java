// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): one document in the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

public class DocumentReference {
    final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, FirebaseFirestore.path(path, collectionPath, false));
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(firestore.document(path));
    }

    public Task<Void> set(Object data) {
        return set(data, null);
    }

    /**
     * Applied at once to the memory store; the real write goes to the local cache and completes
     * only when the server accepts it.
     */
    public Task<Void> set(Object data, SetOptions options) {
        firestore.commit(Collections.singletonList(new Object[]{path, FirebaseFirestore.fields(data), options}));
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        firestore.commit(Collections.singletonList(new Object[]{path, null, null}));
        return Tasks.forResult(null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.listen(path, false, listener);
    }

    /** The in-memory store has no pending writes, so metadata-only events never come. */
    public ListenerRegistration addSnapshotListener(MetadataChanges metadataChanges, EventListener<DocumentSnapshot> listener) {
        return firestore.listen(path, false, listener);
    }
}
