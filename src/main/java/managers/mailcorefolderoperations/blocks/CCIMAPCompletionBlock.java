/*
 * Functional callback that receives only an Exception, usable as a lambda target.
 */
package managers.mailcorefolderoperations.blocks;

@FunctionalInterface
public interface CCIMAPCompletionBlock
{
    void call(Exception error);
}
