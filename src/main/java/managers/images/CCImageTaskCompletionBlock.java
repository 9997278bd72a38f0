/*
 * Functional callback taking an exception and a byte array, so a lambda can implement it.
 */
package managers.images;

@FunctionalInterface
public interface CCImageTaskCompletionBlock {
    void call(Exception exception, byte[] data);
}
