/*
 * Callback receiving a result object, a boxed success flag and an exception.
 */
package managers.pgp.task.blocks;

@FunctionalInterface
public interface CCTaskCompletionBlock {
    void call(final Object result, final Boolean success, final Exception error);
}
