/*
 * Single-method callback taking an Exception, so callers can pass a lambda.
 */
package core.objects.blocks;

@FunctionalInterface
public interface CreateFolderBlock
{
    void call(Exception Error);
}
