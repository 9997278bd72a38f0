/*
 * Forwards encryption, decryption, key lookup and credential restoration to a single
 * implementation shared by every instance. That implementation comes from the factory under
 * "PKeyChain" on first use, unless setPersistentKeyChain injected one earlier.
 */
package objects;

import java.util.concurrent.ConcurrentHashMap;

import shared.CCFactoryManager;
import shared.impls.CCPersistentKeyChainImplementation;

public class CCPersistentKeyChain {

    /**
     * Static, so every CCPersistentKeyChain instance forwards to the same implementation.
     */
    private static CCPersistentKeyChainImplementation mPersistentKeyChain;
    private String pass;

    /**
     * The outer null check avoids locking once the implementation exists; the inner check stops
     * two threads that both saw null from each creating one.
     */
    private CCPersistentKeyChainImplementation getKeyChain() {
        if (mPersistentKeyChain == null) {
            synchronized (CCPersistentKeyChainImplementation.class) {
                if (mPersistentKeyChain == null)
                    mPersistentKeyChain = (CCPersistentKeyChainImplementation) CCFactoryManager.kFactory().getInstance("PKeyChain");
            }
        }
        return mPersistentKeyChain;
    }

    /**
     * The replacement takes effect for every instance; passing null makes the next call load a
     * fresh one from the factory.
     */
    public static synchronized void setPersistentKeyChain(CCPersistentKeyChainImplementation pKC) {
        mPersistentKeyChain = pKC;
    }

    public String decryptWithPass(Object argo, String pass) {
        return getKeyChain().decryptWithPass(argo, pass);
    }

    public byte[] decryptWithPass(byte[] argo, String pass) {
        return getKeyChain().decryptWithPass(argo, pass);
    }

    public String encryptWithPass(String argo, String pass) {
        return getKeyChain().encryptWithPass(argo, pass);
    }

    public byte[] encryptWithPass(byte[] argo, String pass) {
        return getKeyChain().encryptWithPass(argo, pass);
    }

    public String getKey(String identifier) {
        return getKeyChain().getKey(identifier);
    }

    public void restoreFireCredentials(ConcurrentHashMap<String, String> creds) {
        getKeyChain().restoreFireCredentials(creds);
    }
}
