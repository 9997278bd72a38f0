/*
 * Represents a sending alias: an extra address (mailbox) tied to an account (session), with a
 * display name, signature and default flag. Its uuid is a name-based UUID of the name and address,
 * so the same pair gives the same id wherever it is built. PGP keys are looked up for the alias
 * address first and then for the owning account. For sync, serializedDict turns the fields into a
 * map and documentDict wraps its JSON under "data". The static synced methods parse that data back
 * through the map constructor and hand the alias to the alias manager.
 */
package objects;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import managers.CanaryCoreAliasManager;
import managers.CanaryCoreUserDefaults;
import managers.blocks.CCFirestoreSyncable;
import managers.pgp.CanaryCorePGPManager;
import managers.pgp.objects.CCPGPKeyRing;
import managers.preferences.CanaryCorePreferencesManager;
import managers.signatures.CanaryCoreSignatureManager;

import org.apache.commons.lang3.ObjectUtils;
import org.bouncycastle.openpgp.PGPSecretKeyRing;

public class CCAlias extends CCFirestoreSyncable {
	static public CCAlias aliasWithName(String name, String address, String username, String signature, boolean isDefault) {
		CCAlias newAlias = new CCAlias();
		newAlias.name = name;
		newAlias.mailbox = address;
		newAlias.session = username;
		newAlias.signature = signature;
		newAlias.isDefault = isDefault;
		newAlias.uuid = UUID.nameUUIDFromBytes(new String(name + "_" + address).getBytes(StandardCharsets.UTF_8)).toString();
		return newAlias;		
	}
	
	public String uuid;
	public String name;
	public String mailbox;
	public String session;
	public String signature;
	public boolean isDefault;
	
	public int modseq;
	public int displayedModseq;
	
	public CCAlias() {
	}
	
	/**
	 * Unlike aliasWithName, this leaves uuid null, and equals never matches an alias whose uuid is
	 * null.
	 */
	public CCAlias(String name, String mailbox, String session, String signature, boolean isDefault) {
		this.name = name;
		this.mailbox = mailbox;
		this.session = session;
		this.signature = signature;
		this.isDefault = isDefault;
	}
	
	/**
	 * Name and mailbox are read first because the fallback uuid, used when the map has no "uuid",
	 * is computed from them; isDefault falls back to false.
	 */
	public CCAlias(Map serialized) {
		this.name = (String) CCNullSafety.getMap(serialized, "name");
		this.mailbox = (String) CCNullSafety.getMap(serialized, "mailbox");
		this.uuid = CCNullSafety.getMap(serialized, "uuid", UUID.nameUUIDFromBytes(new String(name + "_" + mailbox).getBytes(StandardCharsets.UTF_8)).toString());
		this.session = (String) CCNullSafety.getMap(serialized, "session");
		this.signature = (String) CCNullSafety.getMap(serialized, "signature");
		this.isDefault = CCNullSafety.getMap(serialized, "isDefault", false);
	}
	
	/**
	 * Tries the alias address first, then the owning account, and returns the secret ring of the
	 * first key ring found, or null when neither has one.
	 */
	public PGPSecretKeyRing decryptionKey() {
		CCPGPKeyRing pgpKeyRing = CanaryCorePGPManager.kPGP().keyForMailbox(mailbox, 1);
		if (pgpKeyRing != null) {
			return pgpKeyRing.getSecret();
		}
		pgpKeyRing = CanaryCorePGPManager.kPGP().keyForMailbox(session, 1);
		if (pgpKeyRing != null) {
			return pgpKeyRing.getSecret();
		}
		return null;	
	}
	
	/**
	 * Same fallback order with argument 3, returning the whole key ring rather than only its
	 * secret part.
	 */
	public CCPGPKeyRing encryptionKey() {
		CCPGPKeyRing pgpKeyRing = CanaryCorePGPManager.kPGP().keyForMailbox(mailbox, 3);
		if (pgpKeyRing != null) {
			return pgpKeyRing;
		}
		pgpKeyRing = CanaryCorePGPManager.kPGP().keyForMailbox(session, 3);
		if (pgpKeyRing != null) {
			return pgpKeyRing;
		}
		return null;	
	}
	
	@Override
    public boolean equals(Object object) {
        if (object == null || !(object instanceof CCAlias)) {
            return false;
        }
  
        CCAlias other = (CCAlias) object;
  
        // Mailbox is compared ignoring case, while uuid and name must match exactly; a null in any
        // of the three on either side makes the aliases unequal, and session, signature and
        // isDefault are not compared.
        if (mailbox == null || other.mailbox == null || !mailbox.equalsIgnoreCase(other.mailbox)) {
        	return false;
        }
	
  
        if (uuid == null || other.uuid == null || !uuid.equals(other.uuid)) {
        	return false;
        }
  
        if (name == null || other.name == null || !name.equals(other.name)) {
        	return false;
        }
        
        return true;
    }
	
	/**
	 * Hashes only the mailbox, so aliases with one address but different names share a hash;
	 * mailbox must be non-null here.
	 */
	@Override
	public int hashCode() {
		// Case-insensitive on the address
		return mailbox.toLowerCase().hashCode();
	}
	
	public String quotedSignature() {
		// Signatures are looked up with the alias address as id; when none is found the result is
		// an empty div holding a line break.
		CCSignature sig = CanaryCoreSignatureManager.kSignatures().signatureForId(mailbox);
		String innerSignature = "<div><br/></div>";
		if (sig != null) {
			innerSignature = sig.quoted();
		}
		return innerSignature;
	}
	
	@Override
	public String toString() {
		return "[" + name + "] " + mailbox + " alias for " + session + ", uuid: " + uuid;
	}
	
	// Firestore sync methods
	public ConcurrentHashMap serializedDict() {
		// Holds only the six identity fields under the same keys the map constructor reads; modseq
		// and displayedModseq are not included.
		ConcurrentHashMap serialized = new ConcurrentHashMap();
		CCNullSafety.putMap(serialized, "uuid", uuid);
		CCNullSafety.putMap(serialized, "name", name);
		CCNullSafety.putMap(serialized, "mailbox", mailbox);
		CCNullSafety.putMap(serialized, "session", session);
		CCNullSafety.putMap(serialized, "signature", signature);
		CCNullSafety.putMap(serialized, "isDefault", isDefault);

		return serialized;
	}
	
	public boolean showSentFromCanary() {
		return CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_ACCOUNT_SIGNATURE_CANARY);	
	}
	
	public void setSignatureAssets(ArrayList signatureAssets) {
		// Stored in user defaults under a key built by SESS_KEY from "SigAssets" and the mailbox,
		// so each alias address keeps its own list.
		CanaryCoreUserDefaults.kDefaults().setObject(CanaryCorePreferencesManager.SESS_KEY("SigAssets", mailbox), signatureAssets);
	}
	
	public ArrayList signatureAssets() {
		// When nothing is stored, returns a new empty list without saving it.
		return (ArrayList) ObjectUtils.defaultIfNull(CanaryCoreUserDefaults.kDefaults().getObject(CanaryCorePreferencesManager.SESS_KEY("SigAssets", mailbox)), new ArrayList<>());
	}
	
	// Firestore sync methods
	@Override
	public ConcurrentHashMap documentDict() {
		ConcurrentHashMap doc = new ConcurrentHashMap();
		// The document carries the lowercased mailbox under "mailbox" and the serialized map as a
		// JSON string under "data", which syncedNew and syncedUpdated parse back.
		doc.put(CCAlias.documentKey(), documentPath());
		
		Gson gson = new Gson();
		doc.put("data", gson.toJson(serializedDict()));

		return doc;
	}

	@Override
	public String documentPath() {
		return (mailbox != null) ? mailbox.toLowerCase() : null;
	}

	public static String documentCollection() {
		return "aliases";
	}

	public static String documentKey() {
		return "mailbox";
	}

	@SuppressWarnings("unchecked")
	public static void syncedNew(ConcurrentHashMap aliasDict) {
		// Transform to serialized format
		Gson gson = new Gson();
		// String.valueOf turns the "data" value into text, which Gson parses into a map for the
		// map constructor.
		ConcurrentHashMap serialized = gson.fromJson(String.valueOf(aliasDict.get("data")), ConcurrentHashMap.class);

		// Register it
		CCAlias alias = new CCAlias(serialized);
		CanaryCoreAliasManager.kAlias().registerAlias(alias);
	}

	@SuppressWarnings("unchecked")
	public static void syncedUpdated(ConcurrentHashMap aliasDict) {
		// Transform to serialized format
		Gson gson = new Gson();
		ConcurrentHashMap serialized = gson.fromJson(String.valueOf(aliasDict.get("data")), ConcurrentHashMap.class);

		// Update it
		CCAlias alias = new CCAlias(serialized);
		// A new alias built from the synced data goes to updateAlias; no existing instance is
		// changed here.
		CanaryCoreAliasManager.kAlias().updateAlias(alias);
	}

	public static void syncedDeleted(String uid) {
		CanaryCoreAliasManager.kAlias().removeAliasForKey(uid);
	}
	
	public static ArrayList allItems() {
		return CanaryCoreAliasManager.kAlias().allAliases();
	}

}
