/*
 * Functional callback receiving an exception, a signed data string and an int hash value.
 */
package managers.pgp.blocks;

@FunctionalInterface
public interface CCPGPSignatureBlock {
    void call(Exception error, String signedDataString, int hashedPassword);
}
