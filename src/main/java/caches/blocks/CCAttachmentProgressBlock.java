/*
 * Callback that reports progress as a byte count against a total.
 */
package caches.blocks;

@FunctionalInterface
public interface CCAttachmentProgressBlock {
    void call(int bytes, int total);
}
