/*
 * Generic callback that receives one value of the type parameter T.
 */
package objects.blocks;

public interface CCLoaderBlock<T> {

    void call(T value);
}
