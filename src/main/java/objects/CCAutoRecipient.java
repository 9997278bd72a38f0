/*
 * Holds one remembered recipient address with its uuid and owning account session, and converts it
 * to and from the sync document form. documentDict puts the uuid under "uuid" as the document id
 * and the JSON of serializedDict under "data". syncedNew parses that data back through
 * initWithSerializedDict and registers the recipient, deletions are passed to the manager by key,
 * and remote updates are ignored.
 */
package objects;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import managers.CanaryCoreAutoRecipientManager;
import managers.blocks.CCFirestoreSyncable;

public class CCAutoRecipient extends CCFirestoreSyncable {
	private String uuid;
	private String email;
	private String session;

	public CCAutoRecipient() {}

	public CCAutoRecipient(String uuid, String email, String session) {
		this.uuid = uuid;
		this.email = email;
		this.session = session;
	}

	public String getEmail() {
		return email;
	}

	public String getSession() {
		return session;
	}

	public String getUuid() {
		return uuid;
	}

	/**
	 * A null map leaves the fields as they were; keys missing from the map give empty strings
	 * rather than null.
	 */
	public void initWithSerializedDict(ConcurrentHashMap serialized) {
		if (serialized != null) {
			this.uuid = CCNullSafety.getMap(serialized, "uuid", "");
			this.email = CCNullSafety.getMap(serialized, "email", "");
			this.session = CCNullSafety.getMap(serialized, "session", "");
		}
	}

	public ConcurrentHashMap serializedDict() {
		ConcurrentHashMap serialized = new ConcurrentHashMap();
		CCNullSafety.putMap(serialized, "uuid", uuid);
		CCNullSafety.putMap(serialized, "email", email);
		CCNullSafety.putMap(serialized, "session", session);

		return serialized;
	}

	// Firestore sync methods
	@Override
	public ConcurrentHashMap documentDict() {
		ConcurrentHashMap doc = new ConcurrentHashMap();
		doc.put(CCAutoRecipient.documentKey(), documentPath());

		Gson gson = new Gson();
		doc.put("data", gson.toJson(serializedDict()));

		return doc;
	}

	@Override
	public String documentPath() {
		// The uuid doubles as document id, so recipients sharing a uuid share one document.
		return uuid;
	}

	public static String documentCollection() {
		return "autoRecipients";
	}

	public static String documentKey() {
		return "uuid";
	}

	@SuppressWarnings("unchecked")
	public static void syncedNew(ConcurrentHashMap recipientDict) {
		// Transform to serialized format
		Gson gson = new Gson();
		// Casts "data" straight to String, so it must already hold the JSON text; Gson then gives
		// the map read by initWithSerializedDict.
		ConcurrentHashMap serialized = gson.fromJson((String) recipientDict.get("data"), ConcurrentHashMap.class);

		// Register it
		CCAutoRecipient recipient = new CCAutoRecipient();
		recipient.initWithSerializedDict(serialized);
		CanaryCoreAutoRecipientManager.kAutoRecipients().registerAutoRecipient(recipient, false);
	}

	public static void syncedUpdated(ConcurrentHashMap recipientDict) {
		// No-op
	}

	public static void syncedDeleted(String uid) {
		CanaryCoreAutoRecipientManager.kAutoRecipients().removeAutoRecipientForKey(uid);
	}
	
	public static ArrayList allItems() {
		return CanaryCoreAutoRecipientManager.kAutoRecipients().allAutoRecipients();
	}

}
