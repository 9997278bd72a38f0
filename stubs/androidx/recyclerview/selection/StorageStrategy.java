// Stand-in for androidx.recyclerview.selection.StorageStrategy: the key type of a tracker's selection.
package androidx.recyclerview.selection;

public class StorageStrategy<K> {
    private StorageStrategy() {
    }

    public static StorageStrategy<String> createStringStorage() {
        return new StorageStrategy<>();
    }
}
