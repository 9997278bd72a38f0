/*
 * Declares encrypt and decrypt by pass key for both String and byte-array messages, a getKey
 * lookup and a credential restore from a configuration map. Every body in this abstract base
 * throws RuntimeException.
 */
package shared.impls;

import java.util.concurrent.ConcurrentHashMap;

public abstract class CCPersistentKeyChainImplementation {

    /**
     * Takes an Object message, while the matching encrypt overload takes a String.
     */
    public String decryptWithPass(Object message, String key) {
        throw new RuntimeException("Stub!");
    }

    public byte[] decryptWithPass(byte[] message, String key) {
        throw new RuntimeException("Stub!");
    }

    public String encryptWithPass(String message, String key) {
        throw new RuntimeException("Stub!");
    }

    public byte[] encryptWithPass(byte[] message, String key) {
        throw new RuntimeException("Stub!");
    }

    public String getKey(String key) {
        throw new RuntimeException("Stub!");
    }

    public void restoreFireCredentials(ConcurrentHashMap<String, String> configuration) {
        throw new RuntimeException("Stub!");
    }
}
