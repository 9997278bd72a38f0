/*
 * Functional callback receiving a boxed Boolean result, which can be null, and an exception.
 */
package managers.pgp.blocks;

@FunctionalInterface
public interface CCPGPValidateEMLSuccessBlock {
    void call(Boolean result, Exception exception);
}
