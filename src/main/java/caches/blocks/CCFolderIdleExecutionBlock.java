/*
 * Callback that receives an exception and a description string.
 */
package caches.blocks;

@FunctionalInterface
public interface CCFolderIdleExecutionBlock {
    void call(Exception error, String descr);
}
