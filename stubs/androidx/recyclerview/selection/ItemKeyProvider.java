// Stand-in for androidx.recyclerview.selection.ItemKeyProvider: maps adapter positions to selection keys
// and back (written by the app).
package androidx.recyclerview.selection;

public abstract class ItemKeyProvider<K> {
    public static final int SCOPE_MAPPED = 0;

    protected ItemKeyProvider(int scope) {
    }

    public abstract K getKey(int position);

    public abstract int getPosition(K key);
}
