/*
 * Routes encryption and decryption to a platform implementation fetched lazily from
 * CCFactoryManager under "Crypto"; LambdaSerializer's serialize and deserialize pass their bytes
 * through here.
 */
package shared;

import async.ParallelExecutor;

import shared.impls.CCCryptoImplementation;

// CCCrypto manages the global platform crypto object
public class CCCrypto {
    private static CCCryptoImplementation mCrypto;

    private static CCCryptoImplementation crypto() {
        if (mCrypto == null) {
            synchronized (CCCryptoImplementation.class) {
                if (mCrypto == null) {
                    // mCrypto is created by the platform's factory
                    mCrypto = (CCCryptoImplementation) CCFactoryManager
                            .kFactory().getInstance("Crypto");
                }
            }
        }

        return mCrypto;
    }

    /**
     * Static synchronized, so encrypt, decrypt and preWarm calls take turns on the CCCrypto class
     * lock.
     */
    public static synchronized byte[] decrypt(byte[] inputBuffer) throws Exception {
        return crypto().decrypt(inputBuffer);
    }

    public static synchronized byte[] encrypt(byte[] inputBuffer) throws Exception {
        return crypto().encrypt(inputBuffer);
    }

    /**
     * Only the scheduling holds the lock; the warm-up itself runs later on the async executor.
     */
    public static synchronized void preWarm() {
        ParallelExecutor.kAsync().executeAsync(() -> crypto().preWarm());
    }
}
