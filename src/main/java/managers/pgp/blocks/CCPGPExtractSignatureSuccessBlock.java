/*
 * Callback receiving two byte arrays: a signature and its content.
 */
package managers.pgp.blocks;

public interface CCPGPExtractSignatureSuccessBlock {
    void call(byte[] ccpgpSignature, byte[] ccpgpContent);
}
