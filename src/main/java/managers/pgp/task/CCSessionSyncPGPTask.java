/*
 * Brings a session's automatic PGP setup into step. Running the task marks the session as syncing;
 * unless the session is already validated, it requests a public-key check whose callback either
 * completes, flags a key migration, or falls through to the helper that imports a key pair and
 * saves the mailbox mapping. complete is overridden so that only its first call takes effect: it
 * stores the outcome on the session and clears pgpSyncing before the base class notifies
 * listeners. Key material moves between methods as a map with "pub", "sec", "pass" and "keyID"
 * entries.
 */
package managers.pgp.task;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import managers.pgp.CanaryCorePGPManager;
import managers.pgp.objects.CCPGPKeyRing;
import managers.pgp.task.blocks.CCPGPPublicKeyValidationBlock;

import objects.CCSession;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPSecretKeyRing;

import shared.CCLog;

public class CCSessionSyncPGPTask extends CCTask {

    /**
     * Set by the first complete call; later calls return early, so listeners are notified at most
     * once per task.
     */
    public boolean completed;
    public CCSession session;

    public CCSessionSyncPGPTask(CCSession session) {
        this.session = session;
    }

    public boolean canRelogin() {
        return false;
    }

    public void checkAndValidatePublicKeyForSession(CCSession session, CCPGPPublicKeyValidationBlock completionBlock) {

    }

    @Override
    public void complete(boolean success, Exception error, Object data) {
       // The check and set happen under one lock, so two callbacks completing at the same time
       // cannot both pass.
       synchronized (this) {
           if (completed) {
               return;
           }
           completed = true;
       }
       // A failed sync writes false here, so the next run checks again instead of stopping at
       // "Already Validated".
       this.session.validatedAutoPGP = success;
        CCLog.d("[AUTOPGP][" + this.session.username() + "]", "Finished [" + error + "]");
        this.session.pgpSyncing = false;
        super.complete(success, error, data);
    }

    private String password() {
        return hashForUser(user());
    }

    private String user() {
        // The MD5 of "Session_" plus the username, as lowercase hex: a 32-character string that
        // stays the same for a given username.
        return Hex.encodeHexString(DigestUtils.md5("Session_" + session.username()));
    }

    /**
     * Builds a new key ring for the session's username, locked with a random UUID password, and
     * returns it in the map layout that synchronizationHelperWithPrimaryKey reads; returns null if
     * encoding throws.
     */
    public ConcurrentHashMap generateKeyForSession(CCSession session) {
        CCLog.d("[AUTOPGP][" + this.session.username() + "]", "Generating new key");

        String username = session.username();
        String keyPassword = UUID.randomUUID().toString();
        // The start time is used only to log how long key generation took.
        Long time = System.currentTimeMillis();

        PGPKeyRingGenerator keyRingGenerator = CanaryCorePGPManager.kPGP().generateKeyRingGenerator(username, keyPassword.toCharArray(), 0L);
        CCLog.d("[AUTOPGP][" + this.session.username() + "]", "Generating new key took " + (System.currentTimeMillis() - time.longValue()));

        try {
            byte[] publicKey = keyRingGenerator.generatePublicKeyRing().getEncoded();
            PGPSecretKeyRing secretKeyRing = keyRingGenerator.generateSecretKeyRing();
            byte[] privateKey = secretKeyRing.getEncoded();

            ConcurrentHashMap object = new ConcurrentHashMap();
            object.put("pub", publicKey);
            object.put("sec", privateKey);
            object.put("pass", keyPassword);
            object.put("keyID", new CCPGPKeyRing(secretKeyRing).getKeyId());
            return object;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Returns the keychain-stored hash for the user, creating and storing it on first use
    public String hashForUser(String user) {
        try {
            Semaphore lock = new Semaphore(1);
            lock.acquire();
            // The keychain entry name is the user hash plus a fixed suffix, so each session name
            // gets its own entry.
            String token = user + ".pgp.fetch.3";
            String passwordHash = CanaryCorePGPManager.kPGP().defaultKeychain.getString(token);
            if (passwordHash == null) {
                // On first use the stored value is the MD5 hex of the three class constants joined
                // by "|". It does not depend on the user; only the entry it is stored under does.
                passwordHash =  Hex.encodeHexString(DigestUtils.md5(kPGPHash1 + "|" + kPGPHash2 + "|" + kPGPHash3));
                CanaryCorePGPManager.kPGP().defaultKeychain.putString(passwordHash ,token);
            }
            lock.release();
            return passwordHash;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Runnable run() {
        return () -> {
            // Set before the sync starts; complete clears it.
            session.pgpSyncing = true;
            synchronizeAutoPGPForSession(this.session);
        };
    }

    public static String kPGPHash1 = "PGP_HASH_1_PLACEHOLDER";
    public static String kPGPHash2 = "PGP_HASH_2_PLACEHOLDER";
    public static String kPGPHash3 = "PGP_HASH_3_PLACEHOLDER";
    public static String kPGPHashSecret4 = "PGP_HASH_SECRET_4_PLACEHOLDER";

    /**
     * If the map lacks either encoded ring, a new key set is generated. The task then completes
     * with AUTO_PGP_SECKEY_SAVE_FAILED when both rings came out, or AUTO_PGP_GENERATE_KEY_FAILED
     * otherwise, and returns. A null map leaves every value null, so only the key-ID check below
     * runs.
     */
    public void synchronizationHelperWithPrimaryKey(ConcurrentHashMap object, CCSession session) {
        byte[] publicKey = null;
        byte[] privateKey = null;
        Long primaryKeyID = null;
        String password = null;

        if (object != null) {
            publicKey = (byte[]) object.get("pub");
            privateKey = (byte[]) object.get("sec");
            primaryKeyID = (Long)object.get("keyID");
            password = (String)object.get("pass");
            if (privateKey == null || publicKey == null) {
                object = generateKeyForSession(session);
                publicKey = (byte[]) object.get("pub");
                privateKey = (byte[]) object.get("sec");
                primaryKeyID = (Long)object.get("keyID");
                password = (String)object.get("pass");
                if ((publicKey != null) && (privateKey != null)) {
                    CCLog.d("[AUTOPGP][" + this.session.username() + "]", "saving generated key");
                    complete(false, new Exception("AUTO_PGP_SECKEY_SAVE_FAILED"), null);
                } else {
                    CCLog.d("[AUTOPGP][" + this.session.username() + "]", "Failed to generate key");
                    complete(false, new Exception("AUTO_PGP_GENERATE_KEY_FAILED"), null);
                }
                return;
            }
        }

        // Without a key ID nothing is imported or saved. The rings are imported when no private
        // key with this ID is known, or when a password is already held for it.
        if (primaryKeyID != null) {
            // 1 selects the private key
            CCPGPKeyRing foundKey = CanaryCorePGPManager.kPGP().keyForIdentifier(primaryKeyID, 1);
            boolean hasPasswordForKey = false;
            if ((foundKey != null) && (CanaryCorePGPManager.kPGP().hasPasswordForKey(foundKey))) {
                hasPasswordForKey = true;
            }

            if ((foundKey == null) || hasPasswordForKey) {
                CCLog.d("[AUTOPGP][" + this.session.username() + "]", "Importing generated keys...");
                ArrayList<CCPGPKeyRing> privateKeys = CanaryCorePGPManager.kPGP().keysFromData(privateKey);
                CanaryCorePGPManager.kPGP().importKeys(privateKeys);
                ArrayList<CCPGPKeyRing> publicKeys = CanaryCorePGPManager.kPGP().keysFromData(publicKey);
                CanaryCorePGPManager.kPGP().importKeys(publicKeys);
                for (CCPGPKeyRing key : privateKeys) {
                    ArrayList<Long> ids = key.allKeyIDs();
                    for (Long id : ids) {
                        CanaryCorePGPManager.kPGP().setPassword(password, primaryKeyID);
                    }
                }
            }
            // The save callback ignores its result, so the mailbox save outcome never changes the
            // task's result.
            CanaryCorePGPManager.kPGP().saveMailBox(session.username(), primaryKeyID, false, success -> {});
            session.needsKeyMigration =  false;
        }
    }

    /**
     * Maps the check's two flags. Found and validated completes successfully. Found but not
     * validated sets needsKeyMigration and fails with AUTO_PGP_NEEDS_KEY_MIGRATION. Not found goes
     * to the helper with a null map.
     */
    public void synchronizeAutoPGPForSession(CCSession session) {
        CCLog.d("[AUTOPGP][" + this.session.username() + "]", "Checking");
        if (session.validatedAutoPGP) {
            CCLog.d("[AUTOPGP][" + this.session.username() + "]", "Already Validated");
            complete(true, null, null);
            return;
        }

        CCLog.d("[AUTOPGP][" + this.session.username() + "]", "No Key");
        checkAndValidatePublicKeyForSession(session, (foundPublicKey, validated) -> {
            if (foundPublicKey) {
                if (validated) {
                    session.needsKeyMigration = false;
                    complete(true, null, null);
                } else {
                    CCLog.d("[AUTOPGP][" + this.session.username() + "]", "Found public key - Need migrate");
                    session.needsKeyMigration = true;
                    complete(false, new Exception("AUTO_PGP_NEEDS_KEY_MIGRATION"), null);
                }
            } else {
                CCLog.d("[AUTOPGP][" + this.session.username() + "]", "No public key - Need generate");
                synchronizationHelperWithPrimaryKey(null, session);
            }
        });
    }
}
