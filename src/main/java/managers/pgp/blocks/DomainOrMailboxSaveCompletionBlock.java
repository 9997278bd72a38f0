/*
 * Functional callback receiving one boolean, named finished, through its call method.
 */
package managers.pgp.blocks;

@FunctionalInterface
public interface DomainOrMailboxSaveCompletionBlock {
    void call(boolean finished);
}
