/*
 * Functional callback that receives only an Exception after an expunge.
 */
package managers.mailcorefolderoperations.blocks;

@FunctionalInterface
public interface CCIMAPExpungeCompletionBlock {
    void call(Exception error);


}
