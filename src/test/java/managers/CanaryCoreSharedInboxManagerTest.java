package managers;

import static org.junit.Assert.assertEquals;

import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Collections;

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

/** M16, X13: shared inboxes of the account, synced from the vendor's API (here the test's Backends). */
@RunWith(RobolectricTestRunner.class)
public class CanaryCoreSharedInboxManagerTest {
	@Rule public MailAccount mail = new MailAccount();
	@Rule public Backends backends = new Backends();

	/** Once the account's link session signs in, the admin's shared inboxes come from the vendor. */
	@Test
	public void signedInAccountSyncsItsSharedInboxes() throws Exception {
		mail.register();
		// The vendor: a sign-in link for the account, the account's admin key, one shared inbox.
		backends.answer(CCLinkSessionImplementation.kVerifyUrl, new JSONObject().put("status", 200).put("response", "")
				.put("verification_link", "https://auth.example/signin?oobCode=code-1").toString());
		FirebaseFirestore.getInstance(FirebaseApp.getInstance(CCUtilityManagerImplementation.kMD5(mail.address.toLowerCase())))
				.collection("admin").document(mail.address.toLowerCase()).set(Collections.singletonMap("auth_key", "admin-1"));
		backends.answer("https://api.mailservice.example/client/login", new JSONObject().put("status", 200).put("shared_inboxes", new JSONArray()
				.put(new JSONObject().put("license_email", mail.address).put("license_key", "license-1").put("inboxes", new JSONArray()
						.put(new JSONObject().put("user", "support@example.org").put("display_name", "Support").put("org_id", "org-1"))))).toString());

		// Back online, the session that could not sign in at registration tries again.
		CanaryCoreLinkManager.kLinks().resume();

		MailAccount.waitUntil("the shared inbox", () -> CanaryCoreSharedInboxManager.kSharedInbox().getSharedInboxForEmail("support@example.org") != null);
		assertEquals("Support", CanaryCoreSharedInboxManager.kSharedInbox().getSharedInboxForEmail("support@example.org").name());
		JSONObject login = new JSONObject(Backends.body(backends.sent("https://api.mailservice.example/client/login")));
		assertEquals(mail.address, login.getString("email"));
		assertEquals("admin-1", login.getString("auth_key"));
	}
}
