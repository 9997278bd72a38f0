/*
 * Functional callback type with one method taking an Exception.
 */
package objects.blocks;

@FunctionalInterface
public interface CreateFolderBlock {

    void call(Exception error);
}
