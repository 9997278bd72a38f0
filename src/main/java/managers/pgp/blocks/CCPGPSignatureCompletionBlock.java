/*
 * Functional callback receiving an exception and a byte array of data.
 */
package managers.pgp.blocks;

@FunctionalInterface
public interface CCPGPSignatureCompletionBlock {
    void call(Exception error, byte[] data);
}
