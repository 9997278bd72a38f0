// Stand-in for Cloud Storage for Firebase (com.google.firebase:firebase-storage): a bucket of byte objects kept in
// memory for the process, one per project and bucket URL.
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseStorage {
    private static final Map<String, FirebaseStorage> instances = new HashMap<>();

    final TreeMap<String, byte[]> objects = new TreeMap<>();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance(FirebaseApp app, String url) {
        synchronized (instances) {
            String key = app.projectKey() + " " + url;
            FirebaseStorage storage = instances.get(key);
            if (storage == null) {
                storage = new FirebaseStorage();
                instances.put(key, storage);
            }
            return storage;
        }
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
