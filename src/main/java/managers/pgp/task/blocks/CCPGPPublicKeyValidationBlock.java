/*
 * Callback taking two flags, valid and trusted, for a public key.
 */
package managers.pgp.task.blocks;

@FunctionalInterface
public interface CCPGPPublicKeyValidationBlock {
    void call(final boolean valid, final boolean trusted);
}
