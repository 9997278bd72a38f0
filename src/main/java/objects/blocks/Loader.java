/*
 * Generic supplier-style interface whose load method returns a value of T.
 */
package objects.blocks;

public interface Loader<T> {

    T load();
}
