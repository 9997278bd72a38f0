/*
 * Holds the outcome of processing a PGP message: decrypted bytes, one-pass and trailing signature
 * lists, and an optional PGPException. The three-argument constructor leaves the exception null,
 * while the four-argument one records it. getSignatureData returns the encoding of the first
 * signature in the list, or null.
 */
package managers.pgp.objects;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPSignatureList;

public class CCPGPContentAndSignature {
    private byte[] decryptedContent;
    private PGPOnePassSignatureList onePassSignatureList;
    private PGPSignatureList signatureList;

    /**
     * Public and mutable; null unless passed to the four-argument constructor or assigned
     * directly.
     */
    public PGPException exception;

    public CCPGPContentAndSignature(byte[] _decryptedContent, PGPOnePassSignatureList _onePassSignatureList, PGPSignatureList _signatureList) {
        decryptedContent = _decryptedContent;
        onePassSignatureList = _onePassSignatureList;
        signatureList = _signatureList;
    }

    public CCPGPContentAndSignature(byte[] _decryptedContent, PGPOnePassSignatureList _onePassSignatureList, PGPSignatureList _signatureList, PGPException _exception) {
        exception = _exception;
        decryptedContent = _decryptedContent;
        onePassSignatureList = _onePassSignatureList;
        signatureList = _signatureList;
    }

    public byte[] getDecryptedContent() {
        return decryptedContent;
    }

    public PGPOnePassSignatureList getOnePassSignatureList() {
        return onePassSignatureList;
    }

    public PGPSignatureList getSignatureList() {
        return signatureList;
    }

    public byte[] getSignatureData() {
        try {
            // A null list throws NullPointerException, caught below, so a null, empty or
            // unencodable list all yield null.
            if (!getSignatureList().isEmpty()) {
                return getSignatureList().get(0).getEncoded();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
