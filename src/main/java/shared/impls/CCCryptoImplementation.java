/*
 * Abstract base declaring byte-array encrypt and decrypt, a password accessor returning Object,
 * and a preWarm hook, each with no working body here.
 */
package shared.impls;

public abstract class CCCryptoImplementation {

    public byte[] decrypt(byte[] bytesToDecrypt) throws Exception {
        throw new RuntimeException("Stub!");
    }

    public byte[] encrypt(byte[] bytesToEncrypt) throws Exception {
        throw new RuntimeException("Stub!");
    }

    public Object getPassword() {
        throw new RuntimeException("Stub!");
    }

    public void preWarm() {
        throw new RuntimeException("Stub!");
    }
}
