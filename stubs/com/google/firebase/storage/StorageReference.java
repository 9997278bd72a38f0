// Stand-in for Cloud Storage for Firebase (com.google.firebase:firebase-storage): an object path in the in-memory bucket.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.util.ArrayList;
import java.util.List;

/**
 * Each path indexes straight into the storage instance's shared map while holding that instance's
 * lock; failures come as a plain FirebaseException, not the library's StorageException with an
 * error code.
 */
public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("/+", "/").replaceAll("^/|/$", "");
        if (child.isEmpty()) {
            throw new IllegalArgumentException("childName cannot be null or empty");
        }
        return new StorageReference(storage, path.isEmpty() ? child : path + "/" + child);
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        synchronized (storage) {
            byte[] bytes = storage.objects.get(path);
            if (bytes == null) {
                return Tasks.forException(new FirebaseException("Object does not exist at location: " + path));
            }
            if (bytes.length > maxDownloadSizeBytes) {
                return Tasks.forException(new FirebaseException("The maximum allowed buffer size was exceeded."));
            }
            return Tasks.forResult(bytes.clone());
        }
    }

    public Task<Void> putBytes(byte[] bytes) {
        synchronized (storage) {
            storage.objects.put(path, bytes.clone());
        }
        return Tasks.forResult(null);
    }

    /** The objects directly under this path. */
    public Task<ListResult> listAll() {
        List<StorageReference> items = new ArrayList<>();
        synchronized (storage) {
            String prefix = path.isEmpty() ? "" : path + "/";
            for (String name : storage.objects.keySet()) {
                // Only objects are listed; unlike the library, subfolders under this path are not
                // returned as prefixes.
                if (name.startsWith(prefix) && name.indexOf('/', prefix.length()) < 0) {
                    items.add(new StorageReference(storage, name));
                }
            }
        }
        return Tasks.forResult(new ListResult(items));
    }

    public Task<Void> delete() {
        synchronized (storage) {
            if (storage.objects.remove(path) == null) {
                return Tasks.forException(new FirebaseException("Object does not exist at location: " + path));
            }
        }
        return Tasks.forResult(null);
    }
}
