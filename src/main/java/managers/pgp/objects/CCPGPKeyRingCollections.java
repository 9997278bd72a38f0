/*
 * Keeps PGP key rings in memory indexed two ways: keyMap by each ring's own key ID, and
 * exhaustiveKeyMap by every key ID the ring contains, so a lookup by any subkey ID finds the
 * owning ring. importKeys either adds new rings to both maps or merges them into the ring already
 * stored under the same ring ID. remove unmerges rings and rebuilds their index entries. Search
 * results are cached by lowercased term as lists of key IDs, and both mutating methods clear that
 * cache so later searches rescan keyMap.
 */
package managers.pgp.objects;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import objects.CCNullSafety;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;

/**
 * A collection of CCPGPKeyRings
 * Provides an implementation which efficiently merges key rings together, ensuring no duplicates
 */
public class CCPGPKeyRingCollections {
    /**
     * Primary index with one ring per ring key ID; listing, exporting and term searches all
     * iterate it.
     */
    HashMap<Long, CCPGPKeyRing> keyMap = new HashMap();
    /**
     * Maps a lowercased search term to the ring IDs that matched it; on a hit the IDs are turned
     * back into rings through exhaustiveKeyMap.
     */
    ConcurrentHashMap<String, ArrayList<Long>> searchCache = new ConcurrentHashMap<>();
    /**
     * Secondary index from every ID reported by a ring's allKeyIDs to that ring; importKeys and
     * remove keep it in step with keyMap.
     */
    ConcurrentHashMap<Long, CCPGPKeyRing> exhaustiveKeyMap = new ConcurrentHashMap<>();
    ConcurrentHashMap<Long, CCPGPKeyRing> modifiedKeys = new ConcurrentHashMap<>();

    public CCPGPKeyRingCollections() {
    }

    public ArrayList<CCPGPKeyRing> allKeyRings() {
        return new ArrayList<>(keyMap.values());
    }

    /**
     * Filters the snapshot from allKeyRings, so rings without secret material are skipped and the
     * result may be empty.
     */
    public ArrayList<PGPSecretKeyRing> allSecretKeys() {
        ArrayList<PGPSecretKeyRing> secretKeys = new ArrayList<>();
        for (CCPGPKeyRing key: allKeyRings()) {
            if (key.hasSecret()) {
                secretKeys.add(key.getSecret());
            }
        }

        return secretKeys;
    }

    public boolean containsKey(CCPGPKeyRing key) {
        return keyForKey(key) != null;
    }

    /**
     * Concatenates each ring's armored export into one byte array, and rings returning an empty
     * array add nothing. ByteArrayOutputStream does not throw on write; the catch only satisfies
     * the checked OutputStream signature.
     */
    byte[] getArmoredData() {
        ByteArrayOutputStream armoredKeyStream = new ByteArrayOutputStream();
        for (CCPGPKeyRing keyRing: keyMap.values()) {
            byte[] armoredData = keyRing.getArmoredData();
            if (armoredData.length != 0) {
                try {
                    armoredKeyStream.write(armoredData);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return armoredKeyStream.toByteArray();
    }

    /**
     * Goes through exhaustiveKeyMap, so a subkey ID returns its whole ring, and an unknown ID
     * gives null.
     */
    public CCPGPKeyRing getKey(Long keyID) {
        return exhaustiveKeyMap.get(keyID);
    }

    /**
     * A null or empty term returns an empty list without touching the cache. Lowercasing makes
     * "Alice" and "alice" share one cache entry.
     */
    public ArrayList<CCPGPKeyRing> getKeyRingsForTerm(String searchTerm) {
        if (searchTerm == null || searchTerm.isEmpty()) {
            return new ArrayList<>();
        }

        searchTerm = searchTerm.toLowerCase();
        Set<CCPGPKeyRing> matchingKeys = new HashSet<>();

        // Cached IDs are resolved again through getKey, so the returned rings are whatever
        // exhaustiveKeyMap holds now.
        if (searchCache.get(searchTerm) != null) {
            ArrayList<Long> cachedKeys = searchCache.get(searchTerm);
            if (cachedKeys != null)  {
                for (Long keyID : cachedKeys) {
                    CCNullSafety.putSet(matchingKeys, getKey(keyID));
                }

                return new ArrayList<>(matchingKeys);
            }
        }

        // Cache miss: every ring in keyMap is tested and its ring ID recorded. The ID list is
        // stored even when empty, so a term with no matches is also answered from cache until the
        // next import or remove.
        Set<Long> matchingKeyIds = new HashSet<>();
        for (CCPGPKeyRing key : keyMap.values()) {
            if (key.matchesTerm(searchTerm)) {
                matchingKeys.add(key);
                matchingKeyIds.add(key.getKeyId());
            }
        }

        searchCache.put(searchTerm, new ArrayList<>(matchingKeyIds));

        return new ArrayList<>(matchingKeys);
    }

    /**
     * Finds the ring owning keyID, then asks that ring for the public key with that exact ID,
     * which may be a subkey.
     */
    public PGPPublicKey getPublicKeyWithID(Long keyID) {
        CCPGPKeyRing keyRing = getKey(keyID);
        if (keyRing != null) {
            return keyRing.getPublicKeyWithID(keyID);
        }

        return null;
    }

    public PGPSecretKeyRing getSecretKeyRing(Long keyID) {
        CCPGPKeyRing keyRing = exhaustiveKeyMap.get(keyID);
        if (keyRing != null) {
            PGPSecretKeyRing privateKey = keyRing.getSecret();
            if (privateKey != null) {
                return privateKey;
            }
        }

        return null;
    }

    public PGPSecretKey getSecretKeyWithID(Long keyID) {
        return getKey(keyID).getSecretKeyWithID(keyID);
    }

    public boolean hasKey(Long keyID) {
        return getKey(keyID) != null;
    }

    /**
     * Matches on ring key ID only. A new ID is stored in both indexes, while a known ID is merged
     * into the stored ring, and that stored instance is what gets returned. Example: importing two
     * rings that both have ID 10 returns two entries, both the one stored ring.
     */
    public ArrayList<CCPGPKeyRing> importKeys(ArrayList<CCPGPKeyRing>  keyRings) {
        ArrayList<CCPGPKeyRing> importedKeys = new ArrayList<>();
        for (CCPGPKeyRing keyRing : keyRings) {
            CCPGPKeyRing existingKeyRing = keyMap.get(keyRing.getKeyId());

            if (existingKeyRing == null) {
                keyMap.put(keyRing.getKeyId(), keyRing);
                for (Long keyId : keyRing.allKeyIDs()) {
                    exhaustiveKeyMap.put(keyId, keyRing);
                }

                importedKeys.add(keyRing);
            } else {
                existingKeyRing.mergeWithKeyRing(keyRing);
                importedKeys.add(existingKeyRing);
            }
        }

        // Cached ID lists may no longer match the stored rings, so the whole cache is dropped.
        searchCache.clear();

        return importedKeys;
    }

    /**
     * Returns the stored ring for the first of key's IDs found in exhaustiveKeyMap, so a shared
     * subkey is enough to match. It returns null when none match or key has no IDs.
     */
    public CCPGPKeyRing keyForKey(CCPGPKeyRing key) {
        CCPGPKeyRing existingKey = null;
        for (Long keyID: key.allKeyIDs()) {
            existingKey  = exhaustiveKeyMap.get(keyID);
            if (existingKey != null) {
                break;
            }
        }

        return existingKey;
    }

    /**
     * Each ring to remove is matched through keyForKey. A clone of the stored ring is unmerged
     * with it and then replaces the stored ring, or is dropped from keyMap once it has neither a
     * public nor a secret part. Only clones whose unmerge returns true are reported back.
     */
    public ArrayList<CCPGPKeyRing> remove(ArrayList<CCPGPKeyRing> keysToRemove) {
        ArrayList<CCPGPKeyRing> removedKeys = new ArrayList<>();
        for (CCPGPKeyRing key: keysToRemove) {
            CCPGPKeyRing existingKey = keyForKey(key);
            if (existingKey != null) {
                CCPGPKeyRing updatedKey = (CCPGPKeyRing) existingKey.clone();
                Long existingKeyID = key.getKeyId();

                // IDs are captured before unmerging so that entries for keys the unmerge drops can
                // still be cleared from exhaustiveKeyMap.
                Set<Long> existingKeys = new HashSet<>(updatedKey.allKeyIDs());
                if (updatedKey.unmergeWithKeyRing(key)) {
                    removedKeys.add(updatedKey);
                }

                if (!updatedKey.hasPublic() && !updatedKey.hasSecret()) {
                    // Records the ID of the ring passed in, not that of the stored ring.
                    updatedKey.deletedKeyID = existingKeyID;
                    keyMap.remove(updatedKey.getKeyId());
                } else {
                    keyMap.put(updatedKey.getKeyId(), updatedKey);
                }

                // Old entries are cleared first and the clone's current IDs re-added, leaving
                // exhaustiveKeyMap pointing at the clone for every ID it still reports.
                for (Long keyID: existingKeys) {
                    exhaustiveKeyMap.remove(keyID);
                }

                for (Long keyID: updatedKey.allKeyIDs()) {
                    exhaustiveKeyMap.put(keyID, updatedKey);
                }
            }
        }

        searchCache.clear();

        return removedKeys;
    }
}
