package managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import objects.CCSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shared.impls.CCLinkSessionImplementation;
import shared.impls.CCUtilityManagerImplementation;

import testsupport.Backends;
import testsupport.MailAccount;

/** The app's side of the send-later server, which can't be had here: a test's answers stand for it. */
@RunWith(RobolectricTestRunner.class)
public class CanaryCoreSendLaterManagerTest {
	static final String SERVER = CCLinkSessionImplementation.kScheduleSendURL;

	@Rule public MailAccount mail = new MailAccount();
	@Rule public Backends backends = new Backends();

	/** Z8: what the server lists for the account is fetched and shown in the Scheduled folder. */
	@Test
	public void theScheduledFolderListsWhatTheServerHolds() throws Exception {
		CCSession session = mail.register();
		String mid = scheduledAtServer(backends, mail, "eml-1@example.org", "Weekly report");

		assertTrue(session.scheduled().visibleMids().contains(mid));
		assertEquals("key-1", new JSONObject(Backends.body(backends.sent(SERVER + "/eml"))).getString("auth_key"));
	}

	/**
	 * A message the send-later server holds for the registered account, synced into the app as
	 * its Scheduled folder does (Z8); returns its mid.
	 */
	public static String scheduledAtServer(Backends backends, MailAccount mail, String emlId, String subject) throws Exception {
		// The server's document for the account, with the key the app signs its requests with.
		FirebaseFirestore.getInstance(FirebaseApp.getInstance(CCUtilityManagerImplementation.kMD5(mail.address.toLowerCase())))
				.collection("send-later-users").document(mail.address).set(Collections.singletonMap("auth_key", "key-1"));
		// The server keeps a scheduled message under its Message-ID.
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties())) {
			@Override
			protected void updateMessageID() throws MessagingException {
				setHeader("Message-ID", "<" + emlId + ">");
			}
		};
		message.setFrom(mail.address);
		message.setRecipients(MimeMessage.RecipientType.TO, "friend@example.org");
		message.setSubject(subject);
		message.setText("Numbers attached");
		message.saveChanges();
		ByteArrayOutputStream eml = new ByteArrayOutputStream();
		message.writeTo(eml);
		// Due in a day, in milliseconds as the app schedules it.
		long sendAt = System.currentTimeMillis() + 24 * 3600 * 1000L;
		backends.answer(SERVER + "/list", new JSONObject().put("status", 200).put("emails", new JSONArray()
				.put(new JSONObject().put("id", emlId).put("owner", mail.address).put("send_at", sendAt))).toString());
		backends.answer(SERVER + "/eml", new JSONObject().put("status", 200).put("eml", eml.toString()).toString());

		CanaryCoreSendLaterManager.kSendLater().refreshForSession(mail.address);
		String mid = CanaryCoreRelationsManager.MID_HASH(emlId + '_' + mail.address);
		MailAccount.waitUntil("the scheduled message", () -> mail.session.scheduled().visibleMids().contains(mid)
				&& CanaryCoreSendLaterManager.kSendLater().isMidScheduled(mid));
		return mid;
	}
}
