/*
 * Robolectric tests of encrypted sending through ComposeFragment, using ComposeFragmentTest's
 * helpers to open and send a message. Before each test the WebView package is set, a referral
 * reward is given, and the preferred encryption setting is set to 1; @After discards every open
 * compose pane, clears the reward and sets that setting to 3. The PGP test imports a secret and a
 * public key from test resources, links the secret key to the account's address, answers the
 * passphrase prompt and checks that the server received a multipart/encrypted message. The
 * SecureSend test expects a failure dialog and nothing at the server.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;

import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import managers.CanaryCoreReferralManager;
import managers.pgp.CanaryCorePGPManager;
import managers.preferences.CanaryCorePreferencesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import testsupport.MailAccount;

/** P10, P12: a message is signed and PGP-encrypted for its recipients, or sent through SecureSend. */
@RunWith(RobolectricTestRunner.class)
public class ComposeFragmentPGPTest {
	@Rule public MailAccount mail = new MailAccount();

	@Before
	public void setUp() throws Exception {
		// Makes WebView.getCurrentWebViewPackage() return a package instead of null while the
		// compose pane's WebView is in use.
		ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
		// The argument is the current time in epoch seconds plus 604 800 seconds, which is seven
		// days.
		CanaryCoreReferralManager.kRefer().giveReferReward((int) (System.currentTimeMillis() / 1000 + TimeUnit.DAYS.toSeconds(7)));
		// PGP as the preferred encryption in the security settings; "Encrypt by Default" and "Sign by
		// Default" are on from the start.
		CanaryCorePreferencesManager.kPreferences().setInteger(CanaryCorePreferencesManager.KEY_PREFS_CRYPT_OR_PGP_DEFAULT, 1);
	}

	@After
	public void restore() {
		// Panes are discarded one at a time until numOpenDrafts() reaches zero, so no draft from
		// one test is still open in the next.
		while (CanaryCorePanesManager.kPanes().numOpenDrafts() > 0) {
			CanaryCorePanesManager.kPanes().discardComposePane();
		}
		// Passing 0 replaces the reward given in setUp.
		CanaryCoreReferralManager.kRefer().giveReferReward(0);
		CanaryCorePreferencesManager.kPreferences().setInteger(CanaryCorePreferencesManager.KEY_PREFS_CRYPT_OR_PGP_DEFAULT, 3);
	}

	@Test
	public void signedAndEncryptedMessageReachesTheServer() throws Exception {
		mail.createServerFolders("Sent", "Drafts");
		// The name the user gave on the personalize screen.
		mail.register().setYourName("Ann Example");
		// The user's own key linked to the account's address, and the recipient's public key.
		importKeys("alice-secret.asc", "bob-public.asc");
		// Links the key found for the other mailbox to the account's own address, so sending from
		// this account can sign with it; the save callback does nothing.
		CanaryCorePGPManager.kPGP().saveMailBox(mail.address, CanaryCorePGPManager.kPGP().keyForMailbox("alice@pgp.test", 1).getKeyId(), false, saved -> {});

		ComposeFragment compose = ComposeFragmentTest.newMessage();
		compose.outlets.txtTo.setText("bob@pgp.test\n");
		compose.outlets.textSub.setText("Plans");
		ComposeFragmentTest.send(compose, "Meet at noon");
		// Sending needs the secret key's passphrase, so the wait is for a dialog that holds
		// R.id.passcode, not just for any dialog.
		MailAccount.waitUntil("the passphrase prompt", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.passcode) != null);
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) prompt.findViewById(R.id.passcode)).setText("alice-pass");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		MailAccount.waitUntil("the message at the server", () -> mail.server.getReceivedMessages().length == 1);
		MimeMessage sent = mail.server.getReceivedMessages()[0];
		// The content type is passed as the failure message, so a failed check shows what actually
		// arrived.
		assertTrue(sent.getContentType(), sent.isMimeType("multipart/encrypted"));
		MimeMultipart parts = (MimeMultipart) sent.getContent();
		// The expected layout is PGP/MIME with two parts: a control part first, then an attachment
		// named encrypted.asc that holds the ASCII-armoured ciphertext.
		assertTrue(parts.getBodyPart(0).isMimeType("application/pgp-encrypted"));
		assertEquals("encrypted.asc", parts.getBodyPart(1).getFileName());
		assertTrue(new String(parts.getBodyPart(1).getInputStream().readAllBytes()).startsWith("-----BEGIN PGP MESSAGE-----"));
	}

	/** P12: SecureSend without the encryption server's sign-in sends nothing, not even in plain text. */
	@Test
	public void secureSendWithoutTheEncryptionServerSendsNothing() throws Exception {
		// Securesend as the preferred encryption, with "Encrypt by Default".
		CanaryCorePreferencesManager.kPreferences().setInteger(CanaryCorePreferencesManager.KEY_PREFS_CRYPT_OR_PGP_DEFAULT, 2);
		// Turned back off in the finally block; the preferred-encryption setting is reset by
		// @After instead.
		CanaryCorePreferencesManager.kPreferences().setBool(CanaryCorePreferencesManager.KEY_PREFS_CRYPT_ENCRYPT_BY_DEFAULT, true);
		try {
			mail.createServerFolders("Sent", "Drafts");
			mail.register().setYourName("Ann Example");
			ComposeFragment compose = ComposeFragmentTest.newMessage();
			// With these settings, a new message must open with SecureSend already active, before
			// anything is sent.
			assertTrue(compose.isCanaryCryptActive());
			compose.outlets.txtTo.setText("bob@example.org\n");
			compose.outlets.textSub.setText("Plans");
			ComposeFragmentTest.send(compose, "Meet at noon");

			// Any shown dialog whose message matches satisfies the wait; getShownDialogs also
			// covers dialogs that are no longer the latest one.
			MailAccount.waitUntil("the failure notice", () -> ShadowDialog.getShownDialogs().stream()
					.anyMatch(dialog -> compose.getString(R.string.Could_not_generate_secure_email).equals(message(dialog))));
			assertEquals(0, mail.server.getReceivedMessages().length);
		} finally {
			CanaryCorePreferencesManager.kPreferences().setBool(CanaryCorePreferencesManager.KEY_PREFS_CRYPT_ENCRYPT_BY_DEFAULT, false);
		}
	}

	/**
	 * Returns the text of the dialog's standard message view, or null when the dialog has none, so
	 * the stream above can compare it without a NullPointerException.
	 */
	static String message(android.app.Dialog dialog) {
		TextView message = dialog.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	/**
	 * Reads each named file from the /pgp/ test resources and imports the keys parsed from its
	 * bytes, in argument order; a missing resource gives a null stream, and readAllBytes then
	 * throws NullPointerException.
	 */
	static void importKeys(String... files) throws Exception {
		for (String file : files) {
			CanaryCorePGPManager.kPGP().importKeys(CanaryCorePGPManager.kPGP().keysFromData(ComposeFragmentPGPTest.class.getResourceAsStream("/pgp/" + file).readAllBytes()));
		}
	}
}
