/*
 * Wraps a Bouncy Castle public key ring, secret key ring, or both, as one key entry, and answers
 * questions about it: key IDs, user IDs, encryption and signing keys, dates, and armored export.
 * Many readers prefer the secret ring when it is set, because it carries the public keys too, and
 * fall back to the public ring; getKeyId, getPublicKeyWithID, identifierForPublic and publicKeyIDs
 * check the public ring first. Key IDs are cached lazily; only mergeWithKeyRing and
 * unmergeWithKeyRing clear those caches, not the setters, removers or key replacement. equals and
 * hashCode are both keyed on getKeyId.
 */
package managers.pgp.objects;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.annotation.Nullable;

import managers.pgp.CanaryCorePGPManager;
import managers.pgp.enumerations.CCPGPKeySource;

import objects.CCEnterprisePublicKey;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;

public class CCPGPKeyRing {

    /**
     * Either ring may be null; a secret ring alone still counts as having a public side, because
     * it holds the public keys.
     */
    PGPPublicKeyRing pubRing;
    PGPSecretKeyRing secRing;
    /**
     * Filled on first call to getKeyId and cleared only by mergeWithKeyRing and
     * unmergeWithKeyRing.
     */
    Long cachedKeyID;
    /**
     * Union of every key ID built by allKeyIDs; it has the same invalidation rule as cachedKeyID.
     */
    Set<Long> cachedKeyIDs;
    /**
     * When non-null, this takes precedence over every other source in getKeyId; nothing in this
     * class assigns it.
     */
    Long deletedKeyID;
    /**
     * Becomes true only through replaceRevokedKey and is never reset here.
     */
    private boolean isRevoked = false;
    public int keySourcePriority;
    public int keySource;
    public CCEnterprisePublicKey context;
    public boolean isMasterKey = false;

    public CCPGPKeyRing(PGPPublicKeyRing pubRing) {
        this.pubRing = pubRing;
    }

    public CCPGPKeyRing(PGPPublicKeyRing pubRing, PGPSecretKeyRing secRing) {
        this.pubRing = pubRing;
        this.secRing = secRing;
    }

    public CCPGPKeyRing(PGPSecretKeyRing secRing) {
        this.secRing = secRing;
    }

    /**
     * Checks only hashed subpackets. The key counts as encryption-capable if any one of its
     * signatures declares ENCRYPT_COMMS (0x04) or ENCRYPT_STORAGE (0x08). For example, flags 0x0C
     * match, while flags 0x02 (sign only) do not, and the loop continues.
     */
    private boolean hasEncryptionCapability(PGPPublicKey pub) {
        for (Iterator<PGPSignature> it = pub.getSignatures(); it.hasNext();) {
            Object signature = it.next();
            if (signature instanceof PGPSignature) {
                PGPSignature sig = (PGPSignature)signature;
                PGPSignatureSubpacketVector hashed =  sig.getHashedSubPackets();
                // Signatures without hashed subpackets carry no trusted key flags, so they are
                // skipped rather than treated as non-encrypting.
                if (hashed == null) {
                    continue;
                }
                int keyFlags = hashed.getKeyFlags();
                boolean encryptComms = (keyFlags & KeyFlags.ENCRYPT_COMMS) > 0;
                boolean encryptStore = (keyFlags & KeyFlags.ENCRYPT_STORAGE) > 0;
                if (encryptComms || encryptStore) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Updates whichever rings exist. insertPublicKey replaces the key with the same ID or adds it.
     * On the secret side, the ring's primary secret key gets newKey attached as its public part.
     * Cached key IDs are left as they were.
     */
    private void replacePublicKey(PGPPublicKey newKey) {
        if (this.pubRing != null) {
            this.pubRing = PGPPublicKeyRing.insertPublicKey(this.pubRing, newKey);
        }
        if (this.secRing != null) {
            PGPSecretKey secretKey = this.secRing.getSecretKey();
            this.secRing = PGPSecretKeyRing.insertSecretKey(this.secRing, PGPSecretKey.replacePublicKey(secretKey, newKey));
        }
    }

    /**
     * Reads the primary key of the secret ring, else of the public ring, and returns an empty
     * string when neither is set.
     */
    public String algorithm() {
        if (this.secRing != null) {
            PGPPublicKey publicKey = this.secRing.getPublicKey();
            return CanaryCorePGPManager.kPGP().algorithmForTag(publicKey.getAlgorithm());
        } else if (this.pubRing != null) {
            PGPPublicKey publicKey = this.pubRing.getPublicKey();
            return CanaryCorePGPManager.kPGP().algorithmForTag(publicKey.getAlgorithm());
        }
        return "";
    }

    /**
     * The returned list is a fresh copy, so callers can change it without touching the cache.
     */
    public ArrayList<Long> allKeyIDs() {
        if (this.cachedKeyIDs != null) {
            return new ArrayList<>(this.cachedKeyIDs);
        }
        Set<Long> allKeyIDs = new HashSet<>();
        // Secret and public key IDs of the secret ring usually coincide; the set removes those
        // duplicates.
        if (this.secRing != null) {
            for (Iterator<PGPPublicKey> it = this.secRing.getPublicKeys(); it.hasNext();) {
                PGPPublicKey publicKey = it.next();
                allKeyIDs.add(publicKey.getKeyID());
            }
            for (Iterator<PGPSecretKey> secretKeys = this.secRing.getSecretKeys(); secretKeys.hasNext();) {
                PGPSecretKey secretKey = secretKeys.next();
                allKeyIDs.add(secretKey.getKeyID());
            }
        }
        if (this.pubRing != null) {
            for (Iterator<PGPPublicKey> it = this.pubRing.getPublicKeys(); it.hasNext();) {
                PGPPublicKey publicKey = it.next();
                allKeyIDs.add(publicKey.getKeyID());
            }
        }
        this.cachedKeyIDs = allKeyIDs;
        return new ArrayList<Long>(allKeyIDs);
    }

    /**
     * Copies only the two rings. Source fields, context, isMasterKey, isRevoked and cached or
     * deleted IDs all start fresh in the copy.
     */
    @Override
    protected Object clone() {
        return new CCPGPKeyRing(this.pubRing, this.secRing);
    }

    /**
     * Orders by keySourcePriority in ascending order; priorities 1 and 3 give a negative result,
     * so the priority-1 ring sorts first.
     */
    public int compare(CCPGPKeyRing compKeyRing) {
        return Integer.compare(this.keySourcePriority, compKeyRing.keySourcePriority);
    }

    /**
     * At least one ring must be set. A creation time at the epoch (0 ms) is reported as no date.
     */
    public Date creationDate() {
        PGPPublicKey publicKey = null;
        if (this.secRing != null) {
            publicKey = this.secRing.getPublicKey();
        } else {
            publicKey = this.pubRing.getPublicKey();
        }
        if (publicKey != null) {
            long date = publicKey.getCreationTime().getTime();
            if (date != 0) {
                return new Date(date);
            }
        }
        return null;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // hasPublic is true whenever either ring is set, so in effect two instances are equal when
        // both hold some ring and their getKeyId values match. An instance holding neither ring is
        // never equal, not even to itself.
        if (obj instanceof CCPGPKeyRing) {
            CCPGPKeyRing objKeyRing = (CCPGPKeyRing)obj;
            if (objKeyRing.hasSecret() && this.hasSecret() && objKeyRing.hasPublic() && this.hasPublic()) {
                return this.getKeyId().equals(objKeyRing.getKeyId());
            } else if (objKeyRing.hasPublic() && this.hasPublic()) {
                return this.getKeyId().equals(objKeyRing.getKeyId());
            } else if (objKeyRing.hasSecret() && this.hasSecret()) {
                return this.getKeyId().equals(objKeyRing.getKeyId());
            }
        }
        return false;
    }

    /**
     * A validity of 0 seconds means the key never expires, and this returns null for it. For
     * example, a key created at time T with 86400 valid seconds expires at T plus 86,400,000 ms.
     */
    public Date expirationDate() {
        PGPPublicKey publicKey = null;
        if (this.secRing != null) {
            publicKey = this.secRing.getPublicKey();
        } else {
            publicKey = this.pubRing.getPublicKey();
        }
        if (publicKey != null) {
            long date = publicKey.getCreationTime().getTime();
            // The seconds are widened to long before multiplying by 1000, so long validity periods
            // cannot overflow.
            long validSeconds = (long)publicKey.getValidSeconds() * 1000L;
            if (validSeconds == 0) {
                return null;
            } else {
                return new Date(date + validSeconds);
            }
        }
        return null;
    }

    /**
     * The hex ID is lowercase and not zero-padded; for example, ID 0x1A2B with no user ID gives
     * "Canary - 1a2b.asc". With several user IDs, the one chosen comes from userID() and follows
     * HashSet order.
     */
    public String exportName() {
        if (userID() != null) {
            return "Canary - " + userID() + " - " + Long.toHexString(getKeyId()) + ".asc";
        } else {
            return "Canary - " + Long.toHexString(getKeyId()) + ".asc";
        }
    }

    /**
     * When both rings are set, it emits two separate armored blocks, the secret block first and
     * then the public block. It returns null if any step throws.
     */
    public byte[] getArmoredData() {
        try {
            ByteArrayOutputStream allOutputStream = new ByteArrayOutputStream();
            if (this.secRing != null) {
                ByteArrayOutputStream secOutputStream = new ByteArrayOutputStream();
                ArmoredOutputStream secArmoredOutputStream = new ArmoredOutputStream(secOutputStream);
                this.secRing.encode(secArmoredOutputStream);
                // Closing the armored stream writes the armor footer, so it must happen before the
                // buffer is read.
                secArmoredOutputStream.close();
                secOutputStream.close();
                allOutputStream.write(secOutputStream.toByteArray());
            }
            if (this.pubRing != null) {
                ByteArrayOutputStream pubOutputStream = new ByteArrayOutputStream();
                ArmoredOutputStream pubArmoredOutputStream = new ArmoredOutputStream(pubOutputStream);
                this.pubRing.encode(pubArmoredOutputStream);
                pubArmoredOutputStream.close();
                pubOutputStream.close();
                allOutputStream.write(pubOutputStream.toByteArray());
            }
            return allOutputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Looks for a key whose signature key flags declare encryption first, and only then for one
     * whose algorithm can encrypt (isEncryptionKey). It searches the secret ring before the public
     * ring and returns null when nothing qualifies.
     */
    public PGPPublicKey getEncryptionKey() {
        if (this.secRing != null) {
            for (Iterator<PGPPublicKey> publicKeys = this.secRing.getPublicKeys(); publicKeys.hasNext();) {
                PGPPublicKey publicKey = publicKeys.next();
                if (this.hasEncryptionCapability(publicKey)) {
                    return publicKey;
                }
            }
            for (Iterator<PGPPublicKey> publicKeys = this.secRing.getPublicKeys(); publicKeys.hasNext();) {
                PGPPublicKey publicKey = publicKeys.next();
                if (publicKey.isEncryptionKey()) {
                    return publicKey;
                }
            }
        }
        if (this.pubRing != null) {
            for (Iterator<PGPPublicKey> publicKeys = this.pubRing.getPublicKeys(); publicKeys.hasNext();) {
                PGPPublicKey publicKey = publicKeys.next();
                if (this.hasEncryptionCapability(publicKey)) {
                    return publicKey;
                }
            }
            for (Iterator<PGPPublicKey> publicKeys = this.pubRing.getPublicKeys(); publicKeys.hasNext();) {
                PGPPublicKey publicKey = publicKeys.next();
                if (publicKey.isEncryptionKey()) {
                    return publicKey;
                }
            }
        }
        return null;
    }

    /**
     * Precedence is deletedKeyID, then the cache, then the public ring's primary key, then the
     * secret ring's primary key. It returns null only when all four are missing.
     */
    public Long getKeyId() {
        if (this.deletedKeyID != null) {
            return this.deletedKeyID;
        } else if (this.cachedKeyID != null) {
            return this.cachedKeyID;
        } else if (this.pubRing != null) {
            PGPPublicKey publicKey = this.pubRing.getPublicKey();
            this.cachedKeyID = publicKey.getKeyID();
            return this.cachedKeyID;
        } else if (this.secRing != null) {
            this.cachedKeyID = this.secRing.getSecretKey().getKeyID();
            return this.cachedKeyID;
        }
        return null;
    }

    /**
     * A source whose name is "Unknown" is shown as "Canary Key Server"; every other name is passed
     * through unchanged.
     */
    public String getKeySourceName() {
        String name = CCPGPKeySource.getName(this.keySource);
        if (name.equals("Unknown")) {
            return "Canary Key Server";
        } else {
            return name;
        }
    }

    /**
     * Requires a secret ring and a non-null passphrase. It unlocks the primary secret key only,
     * not any subkey.
     */
    public PGPPrivateKey getPrivateKey(String passphrase) {
        return CanaryCorePGPManager.kPGP().getPrivateKey(this.secRing.getSecretKey(), passphrase.toCharArray());
    }

    /**
     * Produces one armored block of public material and returns an empty string when no ring is
     * set. On an IOException, the bytes already written are still returned.
     */
    public String getPublicArmored() {
        byte[] eksBytes = new byte[0];
        if (this.secRing != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ArmoredOutputStream out = new ArmoredOutputStream(baos);
            try {
                // A secret ring has no public-ring encoding of its own, so each public key it
                // holds is encoded in turn into the same armored stream.
                for (Iterator<PGPPublicKey> it = this.secRing.getPublicKeys(); it.hasNext();) {
                    PGPPublicKey publicKey = it.next();
                    publicKey.encode(out);
                }
                out.close();
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            eksBytes = baos.toByteArray();
        } else if(this.pubRing != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ArmoredOutputStream out = new ArmoredOutputStream(baos);
            try {
                this.pubRing.encode(out);
                out.close();
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            eksBytes = baos.toByteArray();
        }
        return new String(eksBytes, StandardCharsets.UTF_8);
    }

    public PGPPublicKey getPublicKey() {
        if (this.secRing != null) {
            return this.secRing.getPublicKey();
        }
        if (this.pubRing != null) {
            return this.pubRing.getPublicKey();
        }
        return null;
    }

    /**
     * When a secret ring is set, the public ring is not consulted, even if the ID appears only
     * there.
     */
    public PGPPublicKey getPublicKey(Long identifier) {
        if (this.secRing != null) {
            return this.secRing.getPublicKey(identifier);
        }
        if (this.pubRing != null) {
            return this.pubRing.getPublicKey(identifier);
        }
        return null;
    }

    /**
     * identifier is unboxed for the == comparison, so the IDs are compared by value, and a null
     * identifier throws. The public ring is searched before the secret ring.
     */
    PGPPublicKey getPublicKeyWithID(Long identifier) {
        if (this.pubRing != null) {
            Iterator<PGPPublicKey> publicKeys = this.pubRing.getPublicKeys();
            while (publicKeys.hasNext()) {
                PGPPublicKey publicKey = publicKeys.next();
                if (publicKey.getKeyID() == identifier) {
                    return publicKey;
                }
            }
        }
        if (this.secRing != null) {
            Iterator<PGPPublicKey> publicKeys = this.secRing.getPublicKeys();
            while (publicKeys.hasNext()) {
                PGPPublicKey publicKey = publicKeys.next();
                if (publicKey.getKeyID() == identifier) {
                    return publicKey;
                }
            }
        }
        return null;
    }

    public PGPSecretKeyRing getSecret() {
        return this.secRing;
    }

    /**
     * Uses the same value comparison as getPublicKeyWithID and returns null when there is no
     * secret ring or no key matches.
     */
    PGPSecretKey getSecretKeyWithID(Long identifier) {
        if (this.hasSecret()) {
            Iterator<PGPSecretKey> keys = this.getSecret().getSecretKeys();
            while (keys.hasNext()) {
                PGPSecretKey key = keys.next();
                if (key.getKeyID() == identifier) {
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first secret key whose algorithm allows signing, in ring order; key flags are
     * not checked here.
     */
    public PGPSecretKey getSignatureKey() {
        if (this.secRing != null) {
            Iterator<PGPSecretKey> secretKeys = this.secRing.getSecretKeys();
            while (secretKeys.hasNext()) {
                PGPSecretKey secretKey = secretKeys.next();
                if (secretKey.isSigningKey()) {
                    return secretKey;
                }
            }
        }
        return null;
    }

    public String getSpacedKeyID() {
        // Zero-padded to 16 hex digits so the four groups line up for every key ID
        String keyID = String.format("%016X", this.getKeyId());
        // For example, key ID 0x1A2B becomes "0000 0000 0000 1A2B".
        return keyID.substring(0, 4) + " " + keyID.substring(4, 8) + " " +  keyID.substring(8, 12) + " " + keyID.substring(12);
    }

    public boolean hasPublic() {
        return (this.pubRing != null || this.secRing != null);
    }

    public boolean hasSecret() {
        return this.secRing != null;
    }

    /**
     * Keyed on the same ID as equals. A ring holding secret material hashes to the ID's hash, and
     * a public-only ring adds 2. The hasSecret-only branch never runs, because hasPublic is true
     * whenever hasSecret is.
     */
    @Override
    public int hashCode() {
        if (this.hasSecret() && this.hasPublic()) {
            return this.getKeyId().hashCode();
        } else if (this.hasSecret()) {
            return this.getKeyId().hashCode() + 1;
        } else  {
            return this.getKeyId().hashCode() + 2;
        }
    }

    public Long identifierForPublic(String mailbox) {
        Iterator<PGPPublicKey> publicKeys;
        if (this.pubRing != null) {
            publicKeys = this.pubRing.getPublicKeys();
        } else {
            publicKeys = this.secRing.getPublicKeys();
        }
        while (publicKeys.hasNext()) {
            PGPPublicKey key = publicKeys.next();
            if (key != null) {
                Iterator<String> userIDs = key.getUserIDs();
                while (userIDs.hasNext()) {
                    String userID = userIDs.next();
                    if (userID != null && this.matchMailboxes(mailbox, userID)) {
                        return key.getKeyID();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Scans the user IDs attached to each secret key in the secret ring and returns the first
     * matching key's ID, or null when there is no secret ring or no match.
     */
    public Long identifierForSecret(String mailbox) {
        PGPSecretKeyRing secretKeyRing = this.getSecret();
        if (secretKeyRing == null) {
            return null;
        }
        Iterator<PGPSecretKey> secretKeys = secretKeyRing.getSecretKeys();
        while (secretKeys.hasNext()) {
            PGPSecretKey key = secretKeys.next();
            if (key != null) {
                Iterator<String> userIDs = key.getUserIDs();
                while (userIDs.hasNext()) {
                    String userID = userIDs.next();
                    if (userID != null && this.matchMailboxes(mailbox, userID)) {
                        return key.getKeyID();
                    }
                }
            }
        }
        return null;
    }

    public boolean isRevoked() {
        return this.isRevoked;
    }

    /**
     * Tests containment rather than equality; both strings are lowercased first.
     */
    public boolean matchMailboxes(String mailbox, String userID) {
        return userID.toLowerCase().contains(mailbox.toLowerCase());
    }

    /**
     * An empty term never matches. Otherwise the term matches when any user ID contains it,
     * ignoring case.
     */
    boolean matchesTerm(String searchTerm) {
        if (searchTerm.length() == 0) {
            return false;
        }
        searchTerm = searchTerm.toLowerCase();
        for (String userID : this.userIDs()) {
            userID = userID.toLowerCase();
            if (userID.contains(searchTerm)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills in only the sides that are missing and keeps existing rings. The caches are cleared so
     * that getKeyId and allKeyIDs recompute from the combined rings.
     */
    public void mergeWithKeyRing(CCPGPKeyRing keyRing) {
        if (this.pubRing == null) {
            this.pubRing = keyRing.pubRing;
        }
        if (this.secRing == null) {
            this.secRing = keyRing.secRing;
        }
        this.cachedKeyID = null;
        this.cachedKeyIDs = null;
    }

    /**
     * Unlike allKeyIDs, this reads only one ring: the public ring when it is set, and the secret
     * ring's public keys otherwise.
     */
    public ArrayList<Long> publicKeyIDs() {
        Set<Long> publicKeyIDs = new HashSet<Long>();
        if (this.pubRing != null) {
            for (Iterator<PGPPublicKey> it = this.pubRing.getPublicKeys(); it.hasNext();) {
                PGPPublicKey publicKey = it.next();
                publicKeyIDs.add(publicKey.getKeyID());
            }
        } else if (this.secRing != null) {
            for (Iterator<PGPPublicKey> it = this.secRing.getPublicKeys(); it.hasNext();) {
                PGPPublicKey publicKey = it.next();
                publicKeyIDs.add(publicKey.getKeyID());
            }
        }
        return new ArrayList<Long>(publicKeyIDs);
    }

    /**
     * Builds a new public ring from the secret ring's public keys on every call, rather than
     * returning the stored public ring.
     */
    public PGPPublicKeyRing publicKeyRing() {
        if (this.secRing != null) {
            ArrayList<PGPPublicKey> publicKeys = new ArrayList<PGPPublicKey>();
            for (Iterator<PGPPublicKey> it = this.secRing.getPublicKeys(); it.hasNext();) {
                PGPPublicKey publicKey = it.next();
                publicKeys.add(publicKey);
            }
            return new PGPPublicKeyRing(publicKeys);
        } else if (this.pubRing != null) {
            return this.pubRing;
        } else {
            return null;
        }
    }

    /**
     * Cached key IDs are not cleared here, so getKeyId may still return the old ID.
     */
    public void removePublic() {
        this.pubRing = null;
    }

    public void removeSecret() {
        this.secRing = null;
    }

    /**
     * Marks the ring revoked before swapping in the new key.
     */
    public void replaceRevokedKey(PGPPublicKey newKey) {
        this.isRevoked = true;
        this.replacePublicKey(newKey);
    }

    public void replaceUpdatedKey(PGPPublicKey newKey) {
        this.replacePublicKey(newKey);
    }

    /**
     * Includes the secret ring's public key IDs as well as its secret key IDs; the set merges the
     * ones that coincide.
     */
    public ArrayList<Long> secretKeyIDs() {
        Set<Long> secretKeyIDs = new HashSet<Long>();
        if (this.secRing != null) {
            for (Iterator<PGPPublicKey> it = this.getSecret().getPublicKeys(); it.hasNext();) {
                PGPPublicKey publicKey = it.next();
                secretKeyIDs.add(publicKey.getKeyID());
            }
            for (Iterator<PGPSecretKey> it = this.getSecret().getSecretKeys(); it.hasNext();) {
                PGPSecretKey secretKey = it.next();
                secretKeyIDs.add(secretKey.getKeyID());
            }
        }
        return new ArrayList<Long>(secretKeyIDs);
    }

    public void setPublic(PGPPublicKeyRing publicKeyRing) {
        this.pubRing = publicKeyRing;
    }

    public void setSecret(PGPSecretKeyRing secretKeyRing) {
        this.secRing = secretKeyRing;
    }

    /**
     * Lists every key in the ring except the primary key, taking the secret ring in preference to
     * the public ring. The result is a raw list of PGPSecretKey or PGPPublicKey objects, depending
     * on which ring was used.
     */
    public ArrayList subKeys() {
        ArrayList subKeys = new ArrayList();
        if (this.secRing != null) {
            PGPSecretKey primaryKey = this.getSecret().getSecretKey();
            for (Iterator<PGPSecretKey> it = this.getSecret().getSecretKeys(); it.hasNext();) {
                PGPSecretKey secretKey = it.next();
                subKeys.add(secretKey);
            }
            // remove() relies on equals and drops at most one occurrence of the primary key.
            subKeys.remove(primaryKey);
        } else if (this.pubRing != null) {
            PGPPublicKey primaryKey = this.pubRing.getPublicKey();
            for (Iterator<PGPPublicKey> it = this.pubRing.getPublicKeys(); it.hasNext();) {
                PGPPublicKey publicKey = it.next();
                subKeys.add(publicKey);
            }
            subKeys.remove(primaryKey);
        }
        return subKeys;
    }

    /**
     * Drops a side only when both rings have it and their primary key IDs match, and returns
     * whether anything was dropped. The caches are cleared even when nothing changes.
     */
    public boolean unmergeWithKeyRing(CCPGPKeyRing keyRing) {
        boolean deleted = false;
        if (this.pubRing != null && keyRing.pubRing != null && this.pubRing.getPublicKey().getKeyID() == keyRing.pubRing.getPublicKey().getKeyID()) {
            this.pubRing = null;
            deleted = true;
        }
        if (this.secRing != null && keyRing.secRing != null && this.secRing.getSecretKey().getKeyID() == keyRing.secRing.getSecretKey().getKeyID()) {
            this.secRing = null;
            deleted = true;
        }
        this.cachedKeyID = null;
        this.cachedKeyIDs = null;
        return deleted;
    }

    /**
     * Returns the first user ID in HashSet order, so with several user IDs the choice is not tied
     * to their order in the key. Returns null when there are none.
     */
    public String userID() {
        ArrayList<String> userIDs = userIDs();
        if (!userIDs.isEmpty()) {
            return userIDs.get(0);
        } else {
            return null;
        }
    }

    /**
     * Collects user IDs from the primary key only, not from subkeys. With a secret ring, it reads
     * both the public and secret views of that key and removes duplicates.
     */
    public ArrayList<String> userIDs() {
        Set<String> userIDs = new HashSet<String>();
        if (this.secRing != null) {
            for (Iterator<String> userIDsIt = this.secRing.getPublicKey().getUserIDs(); userIDsIt.hasNext();) {
                String userID = userIDsIt.next();
                userIDs.add(userID);
            }
            for (Iterator<String> userIDsIt = this.secRing.getSecretKey().getUserIDs(); userIDsIt.hasNext();) {
                String userID = userIDsIt.next();
                userIDs.add(userID);
            }
        } else if (this.pubRing != null) {
            for (Iterator<String> userIDsIt = this.pubRing.getPublicKey().getUserIDs(); userIDsIt.hasNext();) {
                String userID = userIDsIt.next();
                userIDs.add(userID);
            }
        }
        return new ArrayList<String>(userIDs);
    }
}
