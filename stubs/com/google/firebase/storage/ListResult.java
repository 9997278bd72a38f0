// Stand-in for Cloud Storage for Firebase (com.google.firebase:firebase-storage): the objects found by listAll.
package com.google.firebase.storage;

import java.util.List;

public final class ListResult {
    private final List<StorageReference> items;

    ListResult(List<StorageReference> items) {
        this.items = items;
    }

    public List<StorageReference> getItems() {
        return items;
    }
}
