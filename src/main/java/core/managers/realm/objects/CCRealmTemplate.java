/*
 * Maps an email template between the app's CCTemplate object and a Realm row keyed by uuid.
 * realmObjectWithObject copies a CCTemplate into a new row, and objectFromRealmObject copies a row
 * back. saveOp and deleteOp wrap such a fresh row in a CCRealmOp whose needsDelete flag tells the
 * caller whether to store it or remove it. Getters and setters go through the realmGet$/realmSet$
 * accessors, which read and write the fields directly here and can be overridden by a Realm proxy
 * subclass.
 */
package core.managers.realm.objects;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.core_managers_realm_objects_CCRealmTemplateRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import objects.CCTemplate;

import serializers.LambdaSerializer;

public class CCRealmTemplate extends RealmObject implements CCRealmObject,
		core_managers_realm_objects_CCRealmTemplateRealmProxyInterface {

	/**
	 * Primary key: pkKey returns this field's name and pkValue returns its value.
	 */
	@PrimaryKey
	private String uuid;
	private String html;
	private String title;
	private String subject;
	private int attachmentModseq;
	private RealmList<String> to;
	private RealmList<String> cc;
	private RealmList<String> bcc;
	/**
	 * Attachment id-to-name map kept as serialized bytes; getAttIdToName and setAttIdToName
	 * convert between the bytes and the map.
	 */
	private byte[] attIdToName;

	public CCRealmTemplate() {
		// When the instance is a Realm proxy subclass, its object context is injected here, before
		// any accessor is used.
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
	}

	public HashMap<String, String> getAttIdToName() {

		if (realmGet$attIdToName() != null) {
			// Reads back bytes written by setAttIdToName; the cast assumes the stored object was a
			// HashMap of strings.
			return (HashMap<String, String>) LambdaSerializer.deserializeNatively(realmGet$attIdToName());
		} else {
			// With no stored bytes this returns a new empty map rather than null, so the
			// CCTemplate built in objectFromRealmObject always gets a map.
			return new HashMap<>();
		}
	}

	public int getAttachmentModseq() {
		return realmGet$attachmentModseq();
	}

	public ArrayList<String> getBcc() {
		// Returns a copy, so adding to or removing from the result leaves the stored list
		// unchanged; getCc and getTo work the same way.
		return new ArrayList<>(this.realmGet$bcc());
	}

	public ArrayList<String> getCc() {
		return new ArrayList<>(this.realmGet$cc());
	}

	public String getHtml() {
		return realmGet$html();
	}

	public String getSubject() {
		// A null subject reads as an empty string; getTitle does the same, while getHtml returns
		// null as it is.
		if (realmGet$subject() != null) { return realmGet$subject(); } else { return ""; }
	}

	public String getTitle() {
		if (realmGet$title() != null) { return realmGet$title(); } else { return ""; }
	}

	public ArrayList<String> getTo() {
		return new ArrayList<>(this.realmGet$to());
	}

	public String getUuid() {
		return realmGet$uuid();
	}

	public void setAttIdToName(HashMap<String, String> attIdToName) {
		realmSet$attIdToName(LambdaSerializer.serializeNatively(attIdToName));
	}

	public void setAttachmentModseq(int attachmentModseq) {
		realmSet$attachmentModseq(attachmentModseq);
	}

	public void setBcc(ArrayList<String> bcc) {
		// A new list replaces the old one, so earlier entries are dropped rather than merged, and
		// a null argument leaves an empty list; setCc and setTo work the same way.
		this.realmSet$bcc(new RealmList<String>());
		if (bcc != null) {
			this.realmGet$bcc().addAll(bcc);
		}
	}

	public void setCc(ArrayList<String> cc) {
		this.realmSet$cc(new RealmList<String>());
		if (cc != null) {
			this.realmGet$cc().addAll(cc);
		}
	}

	public void setHtml(String html) {
		realmSet$html(html);
	}

	public void setSubject(String subject) {
		realmSet$subject(subject);
	}

	public void setTitle(String title) {
		realmSet$title(title);
	}

	public void setTo(ArrayList<String> to) {
		this.realmSet$to(new RealmList<String>());
		if (to != null) {
			this.realmGet$to().addAll(to);
		}
	}

	public void setUuid(String uuid) {
		realmSet$uuid(uuid);
	}

	// ****************************************************************************************************
	// **** Realm proxy accessors                                                                     *****
	// ****************************************************************************************************

	@Override
	public byte[] realmGet$attIdToName() {
		return attIdToName;
	}

	@Override
	public int realmGet$attachmentModseq() {
		return attachmentModseq;
	}

	@Override
	public RealmList realmGet$bcc() {
		return bcc;
	}

	@Override
	public RealmList realmGet$cc() {
		return cc;
	}

	@Override
	public String realmGet$html() {
		return html;
	}

	@Override
	public String realmGet$subject() {
		return subject;
	}

	@Override
	public String realmGet$title() {
		return title;
	}

	@Override
	public RealmList realmGet$to() {
		return to;
	}

	@Override
	public String realmGet$uuid() {
		return uuid;
	}

	@Override
	public void realmSet$attIdToName(byte[] attIdToName) {
		this.attIdToName = attIdToName;
	}

	@Override
	public void realmSet$attachmentModseq(int attachmentModseq) {
		this.attachmentModseq = attachmentModseq;
	}

	@Override
	public void realmSet$bcc(RealmList bcc) {
		this.bcc = bcc;
	}

	@Override
	public void realmSet$cc(RealmList cc) {
		this.cc = cc;
	}

	@Override
	public void realmSet$html(String html) {
		this.html = html;
	}

	@Override
	public void realmSet$subject(String subject) {
		this.subject = subject;
	}

	@Override
	public void realmSet$title(String title) {
		this.title = title;
	}

	@Override
	public void realmSet$to(RealmList to) {
		this.to = to;
	}

	@Override
	public void realmSet$uuid(String uuid) {
		this.uuid = uuid;
	}

	// ****************************************************************************************************
	// **** Db object methods                                                                                 *****
	// ****************************************************************************************************

	@Override
	public Object deleteOp(Object object) {
		CCRealmOp ccRealmOp = new CCRealmOp();
		// The op holds a new row built from the given CCTemplate, not from this instance's fields.
		ccRealmOp.object = (CCRealmObject) realmObjectWithObject(object);
		ccRealmOp.needsDelete = new AtomicBoolean(true);
		return ccRealmOp;
	}

	@Override
	public Object objectFromRealmObject(Object object) {
		// The cast throws ClassCastException if the argument is not a CCRealmTemplate;
		// realmObjectWithObject does the mirror mapping starting from a CCTemplate.
		CCRealmTemplate dbTemplate = (CCRealmTemplate) object;
		CCTemplate template = new CCTemplate();

		template.uuid = dbTemplate.getUuid();
		template.html = dbTemplate.getHtml();
		// Title, subject and the address lists pass through the getters, so the CCTemplate gets
		// empty strings for a null title or subject, and copies of the lists.
		template.setTitle(dbTemplate.getTitle());
		template.setSubject(dbTemplate.getSubject());
		template.setTo(dbTemplate.getTo());
		template.setCc(dbTemplate.getCc());
		template.setBcc(dbTemplate.getBcc());
		template.attachmentModseq = dbTemplate.getAttachmentModseq();
		template.attIdToName = dbTemplate.getAttIdToName();

		return template;
	}

	@Override
	public String pkKey() {
		// Matches the name of the @PrimaryKey field uuid.
		return "uuid";
	}

	@Override
	public String pkValue() {
		return getUuid();
	}

	@Override
	public Object realmObjectWithObject(Object object) {
		CCTemplate template = (CCTemplate) object;
		CCRealmTemplate dbTemplate = new CCRealmTemplate();
		dbTemplate.setUuid(template.uuid);
		dbTemplate.setHtml(template.html);
		dbTemplate.setTitle(template.getTitle());
		dbTemplate.setSubject(template.getSubject());
		dbTemplate.setTo(template.getTo());
		dbTemplate.setCc(template.getCc());
		dbTemplate.setBcc(template.getBcc());
		// The map is serialized to bytes here; getAttIdToName does the reverse.
		dbTemplate.setAttIdToName(template.attIdToName);
		dbTemplate.setAttachmentModseq(template.attachmentModseq);

		return dbTemplate;
	}

	@Override
	public Object saveOp(Object object) {
		CCRealmOp ccRealmOp = new CCRealmOp();
		// Same as deleteOp except that the flag is false, which marks the row to be written rather
		// than removed.
		ccRealmOp.object = (CCRealmObject) realmObjectWithObject(object);
		ccRealmOp.needsDelete = new AtomicBoolean(false);
		return ccRealmOp;
	}
}
