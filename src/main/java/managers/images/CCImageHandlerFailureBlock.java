/*
 * Callback interface whose single call method takes no arguments and returns nothing.
 */
package managers.images;

public interface CCImageHandlerFailureBlock {
    void call();
}
