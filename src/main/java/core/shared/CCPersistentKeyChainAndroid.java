/*
 * Provides password-based encryption and a store of random keys, one per tag. Encryption and
 * decryption share one lazily created AES256JNCryptor. The String overloads carry data as UTF-8
 * text wrapped in Base64, while the byte overloads pass raw bytes. Keys and restored credentials
 * live in the private CCPersistentKeychain preference file, and each change there is reported to
 * the backup manager. Every crypto method returns null instead of throwing when the cryptor raises
 * a CryptorException.
 */
package core.shared;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.firestore.Blob;

import core.managers.CanaryCoreContextManager;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;

import shared.impls.CCPersistentKeyChainImplementation;

public class CCPersistentKeyChainAndroid extends CCPersistentKeyChainImplementation {

    /**
     * volatile is needed for the double-checked locking in getJNCryptorNative: a thread that sees
     * a non-null reference also sees a fully built cryptor.
     */
    private static volatile AES256JNCryptor jnCryptorNative;
    private SharedPreferences sharedPref;

    public CCPersistentKeyChainAndroid() {
        sharedPref = CanaryCoreContextManager.kApplicationContext().getSharedPreferences("CCPersistentKeychain", Context.MODE_PRIVATE);
    }

    private static AES256JNCryptor getJNCryptorNative() {
        AES256JNCryptor result = jnCryptorNative;

        // First check (without locking)
        if (result == null) {
            // Ensure single instance before instantiating
            synchronized (CCPersistentKeyChainAndroid.class) {
                // Read again under the lock, because another thread may have created the instance
                // between the first check and acquiring the lock.
                result = jnCryptorNative;
                if (result == null) {
                    jnCryptorNative = result = new AES256JNCryptor();
                }
            }
        }

        return result;
    }

    @Override
    public String decryptWithPass(Object encrypted, String password) {
        try {
            byte[] encryptedBytes;

            // Accepts a Firestore Blob as raw bytes or a Base64 String. Any other type fails the
            // cast and ends in the catch with a null result, the same as bad Base64 or a wrong
            // password.
            if (encrypted instanceof Blob) {
                Blob val = (Blob) encrypted;
                encryptedBytes = val.toBytes();
            } else {
                String val = (String) encrypted;
                encryptedBytes = Base64.getDecoder().decode(val);
            }

            byte[] dataDecrypted = getJNCryptorNative().decryptData(encryptedBytes, password.toCharArray());

            return new String(dataDecrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public byte[] decryptWithPass(byte[] encrypted, String password) {
        try {
            final byte[] dataDecrypted = getJNCryptorNative().decryptData(encrypted, password.toCharArray());

            return dataDecrypted;
        } catch (CryptorException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String encryptWithPass(String data, String password) {
        try {
            // The output is the Base64 form that the String branch of decryptWithPass(Object,
            // String) reverses.
            final byte[] dataEncrypted = getJNCryptorNative().encryptData(data.getBytes(StandardCharsets.UTF_8), password.toCharArray());
            String encString = Base64.getEncoder().encodeToString(dataEncrypted);
            return encString;
        } catch (CryptorException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public byte[] encryptWithPass(byte[] data, String password) {
        try {
            return getJNCryptorNative().encryptData(data, password.toCharArray());
        } catch (CryptorException e) {
            e.printStackTrace();

        }

        return null;
    }

    @Override
    public String getKey(String withTag) {
        // A key is generated only the first time a tag is requested; later calls return the stored
        // key.
        if (!sharedPref.contains(withTag)) {
            SecureRandom random = new SecureRandom();
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);

            // 16 random bytes encode to a 24-character Base64 string: five full 3-byte groups plus
            // one leftover byte, which is padded with ==.
            String key = Base64.getEncoder().encodeToString(bytes);

            sharedPref.edit().putString(withTag, key).apply();

            BackupManager.dataChanged(CanaryCoreContextManager.kApplicationContext().getPackageName());
        }

        // apply updates the in-memory map at once, so this read returns a key just written even
        // before it reaches disk.
        return sharedPref.getString(withTag, null);
    }

    @Override
    public void restoreFireCredentials(ConcurrentHashMap<String, String> keyChain) {
        // Each entry gets its own editor and apply, and overwrites any value already stored under
        // the same key.
        keyChain.forEach((k, v) -> sharedPref.edit().putString(k, v).apply());

        BackupManager.dataChanged(CanaryCoreContextManager.kApplicationContext().getPackageName());
    }
}
