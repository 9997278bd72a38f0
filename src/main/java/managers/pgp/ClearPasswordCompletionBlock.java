/*
 * No-argument callback; the annotation lets a lambda implement its single call method.
 */
package managers.pgp;

@FunctionalInterface
public interface ClearPasswordCompletionBlock {
    void call();
}
