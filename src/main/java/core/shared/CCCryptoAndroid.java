package core.shared;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import core.managers.CanaryCoreContextManager;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import shared.impls.CCCryptoImplementation;

/**
 * Platform crypto impl.
 * <p>
 * Cipher: <b>AES-256-GCM</b> with a fresh 12-byte random IV per call and a 128-bit tag, framed
 * as {@code 01 02 | IV(12) | ciphertext | tag(16)}.
 */
public class CCCryptoAndroid extends CCCryptoImplementation {

    /**
     * Changing either name loses the stored key. All data encrypted under it then fails the tag
     * check in decrypt().
     */
    private static final String PREFS_NAME = "crypto.KEY_256";
    private static final String CIPHER_KEY = "cipher_key";

    /** Conceal header: format value (1) + cipher id (AES-GCM = 2). */
    private static final byte FORMAT_VALUE = 1;
    private static final byte CIPHER_ID = 2;

    /** Header length: the two header bytes plus the IV. */
    private static final int HEADER_LENGTH = 14;
    /**
     * HEADER_LENGTH must stay 2 + IV_LENGTH (2 + 12 = 14), because decrypt() slices the IV from
     * bytes 2..13.
     */
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    /**
     * 128 / 8 = 16 bytes of tag appended by GCM. The shortest valid envelope is 14 + 16 = 30
     * bytes, which is an empty plaintext.
     */
    private static final int TAG_LENGTH = TAG_BITS / 8;

    /** Fixed associated data: the two header bytes followed by "canary". */
    private static final byte[] AAD;
    static {
        final byte[] body = "canary".getBytes(StandardCharsets.UTF_8);
        // 2 + 6 = 8 bytes. encrypt and decrypt must feed identical AAD, or the tag check fails.
        AAD = new byte[body.length + 2];
        AAD[0] = FORMAT_VALUE;
        AAD[1] = CIPHER_ID;
        System.arraycopy(body, 0, AAD, 2, body.length);
    }

    /** Lazy-loaded master key, shared process-wide. */
    private static volatile byte[] sKey;
    private static final Object KEY_LOCK = new Object();
    private static final int KEY_LENGTH = 32; // AES-256

    /** No-op; no native libraries are needed. */
    public static void loadNativeLibs() {}

    /** Loads or creates the master key ahead of the first {@link #encrypt}/{@link #decrypt} call. */
    public static void prewarm() {
        getOrCreateKey();
    }

    /** Loads the 256-bit master key, or generates and persists a fresh one on first run. */
    private static byte[] getOrCreateKey() {
        // Double-checked locking. sKey is volatile, so the fast path never sees a partly built
        // key, and only one thread loads or generates it.
        if (sKey != null) {
            return sKey;
        }
        synchronized (KEY_LOCK) {
            if (sKey != null) {
                return sKey;
            }
            Context context = CanaryCoreContextManager.kApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String storedKey = prefs.getString(CIPHER_KEY, null);
            if (storedKey != null) {
                sKey = Base64.decode(storedKey, Base64.DEFAULT);
                Log.i("CCCryptoAndroid", "Loaded existing AES-256 key from SharedPreferences");
            } else {
                byte[] freshKey = new byte[KEY_LENGTH];
                new SecureRandom().nextBytes(freshKey);
                // apply() writes asynchronously. The key is published to sKey right away, so this
                // process can use it before the write lands.
                prefs.edit().putString(CIPHER_KEY, Base64.encodeToString(freshKey, Base64.DEFAULT)).apply();
                sKey = freshKey;
                // No stored key: ciphertexts made under any earlier key can no longer be decrypted.
                Log.w("CCCryptoAndroid", "Generated NEW AES-256 key (first run or prefs were cleared)");
            }
            return sKey;
        }
    }

    /** Decrypts & authenticates an AES-GCM envelope; throws on any integrity failure. */
    @Override
    public byte[] decrypt(byte[] encrypted) throws Exception {
        // Rejects input that cannot hold header, IV and tag before any slicing.
        if (encrypted.length < HEADER_LENGTH + TAG_LENGTH) {
            throw new IllegalArgumentException("Ciphertext too short");
        }
        if (encrypted[0] != FORMAT_VALUE || encrypted[1] != CIPHER_ID) {
            throw new IllegalArgumentException("Unsupported Conceal header: " + encrypted[0] + "/" + encrypted[1]);
        }
        byte[] iv = Arrays.copyOfRange(encrypted, 2, HEADER_LENGTH);
        // The GCM cipher expects ciphertext and tag together, exactly as encrypt() emits them.
        byte[] bodyAndTag = Arrays.copyOfRange(encrypted, HEADER_LENGTH, encrypted.length);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(getOrCreateKey(), "AES"), new GCMParameterSpec(TAG_BITS, iv));
        cipher.updateAAD(AAD);
        return cipher.doFinal(bodyAndTag); // verifies the tag; throws AEADBadTagException on tamper
    }

    /** Produces a GCM envelope with a fresh 96-bit IV. */
    @Override
    public byte[] encrypt(byte[] message) throws Exception {
        byte[] key = getOrCreateKey();
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV on every call. GCM must never reuse an IV under the same key.
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        cipher.updateAAD(AAD);
        byte[] bodyAndTag = cipher.doFinal(message); // ciphertext || tag

        // For example, a 5-byte message gives 14 + 5 + 16 = 35 bytes.
        byte[] out = new byte[HEADER_LENGTH + bodyAndTag.length];
        out[0] = FORMAT_VALUE;
        out[1] = CIPHER_ID;
        System.arraycopy(iv, 0, out, 2, IV_LENGTH);                  // IV
        System.arraycopy(bodyAndTag, 0, out, HEADER_LENGTH, bodyAndTag.length); // ct || tag
        return out;
    }

    @Override
    public Object getPassword() {
        return "canary";
    }
}
