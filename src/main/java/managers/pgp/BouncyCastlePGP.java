package managers.pgp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import managers.pgp.objects.CCPGPKeyRing;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;

/**
 * Static helpers that build, encode and edit OpenPGP signatures with the Bouncy Castle API.
 */
public class BouncyCastlePGP {

    /**
     * Format the key ID for display
     *
     * @param fingerPrint key ID
     * @return zero-padded upper case hex string in four space separated groups of four characters
     */
    public static String formatFingerPrint(long fingerPrint) {
        StringBuilder fpString = new StringBuilder(Long.toHexString(fingerPrint));
        // Long.toHexString drops leading zeros and reads the value as unsigned, giving 1 to 16
        // digits, so pad to 16. Example: 0xABC becomes "0000 0000 0000 0ABC".
        int count = 16 - fpString.length();
        while (count > 0) {
            fpString.insert(0, "0");
            count--;
        }
        return new StringBuilder(fpString.substring(0, 4).toUpperCase() + " " + fpString.substring(4, 8).toUpperCase() + " " + fpString.substring(8, 12).toUpperCase() + " " + fpString.substring(12, 16).toUpperCase()).toString();
    }

    /**
     * Convert a supplied algorithm tag into a string of the algorithm name
     *
     * @param tag algorithm tag number
     * @return String, name of the algorithm or tag as a string if algorithm not recognised
     */
    public static String getAlgorithmFromTag(int tag) {
        // Tags follow the OpenPGP public-key algorithm numbers; any other tag comes back as its
        // decimal text.
        if (tag == 1) {
            return "RSA-G";
        } else if (tag == 2) {
            return "RSA-E";
        } else if (tag == 3) {
            return "RSA-S";
        } else if (tag == 16) {
            return "Elgamal-E";
        } else if (tag == 17) {
            return "DSA";
        } else if (tag == 18) {
            return "ECDH";
        } else if (tag == 19) {
            return "ECDSA";
        } else if (tag == 18) {
            return "EC";
        } else if (tag == 20) {
            return "Elgamal-G";
        } else if (tag == 21) {
            return "DH";
        } else if (tag == 22) {
            return "EdDSA";
        } else {
            return "" + tag;
        }
    }

    /**
     * returns a data block as an ascii armoured data stream from signing a supplied CCPGPKeyRing
     */
    public static byte[] getRevokeData(CCPGPKeyRing keyRing, String passphrase) {
        // Null when the ring has no secret key or signing fails.
        PGPSignature revokeSignature = getRevokeSignature(keyRing, passphrase);
        if (revokeSignature == null) {
            return null;
        }

        // Closing the armored stream writes the armor footer, so it must close before toByteArray
        // reads the buffer. On IOException the partly written buffer is still returned.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ArmoredOutputStream armoredOutputStream = new ArmoredOutputStream(outputStream);
        try {
            revokeSignature.encode(armoredOutputStream);
            armoredOutputStream.close();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return outputStream.toByteArray();
    }

    /**
     * Return a signature signifying a revocation of own key
     */
    public static PGPSignature getRevokeSignature(CCPGPKeyRing keyRing, String passphrase) {
        if (!keyRing.hasSecret()) {
            return null;
        }

        PGPPublicKey publicKey = keyRing.getPublicKey();

        // The signer takes its algorithm from the public key; the hash is fixed at SHA-512.
        BcPGPContentSignerBuilder contentSignerBuilder = new BcPGPContentSignerBuilder(publicKey.getAlgorithm(), HashAlgorithmTags.SHA512);
        PGPSignatureGenerator signatureGenerator = new PGPSignatureGenerator(contentSignerBuilder);
        try {
            // A key revocation is a certification over the public key itself, made with its own
            // private key.
            signatureGenerator.init(PGPSignature.KEY_REVOCATION, keyRing.getPrivateKey(passphrase));
            return signatureGenerator.generateCertification(publicKey);
        } catch (PGPException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Self signs userID to confirm that the address is linked to the supplied keyRing owner
     */
    public static PGPSignature getUserIdSignature(CCPGPKeyRing keyRing, String passphrase, String userIDS) {
        if (!keyRing.hasSecret()) {
            return null;
        }

        PGPPublicKey publicKey = keyRing.getPublicKey();

        BcPGPContentSignerBuilder contentSignerBuilder = new BcPGPContentSignerBuilder(publicKey.getAlgorithm(), HashAlgorithmTags.SHA512);
        PGPSignatureGenerator signatureGenerator = new PGPSignatureGenerator(contentSignerBuilder);

        // A null private key ends the call with null before the generator is initialised.
        PGPPrivateKey privateKey = keyRing.getPrivateKey(passphrase);
        if (privateKey == null) {
            return null;
        }

        try {
            // Positive certification binds userIDS to publicKey; the signature is returned, not
            // attached to the key here.
            signatureGenerator.init(PGPSignature.POSITIVE_CERTIFICATION, privateKey);
            return signatureGenerator.generateCertification(userIDS, publicKey);
        } catch (PGPException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Remove a supplied userID from the supplied PGPPublicKey
     */
    public static PGPPublicKey removeUserId(String userIDS, PGPPublicKey publicKey) {
        if (publicKey == null) {
            return null;
        }

        // Returns a new key without that ID's certifications; Bouncy Castle returns null if the ID
        // is not on the key.
        return PGPPublicKey.removeCertification(publicKey, userIDS);
    }

}
