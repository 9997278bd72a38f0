/*
 * Checks the reading of PGP mail. A message encrypted to an imported secret key shows, once the
 * passphrase dialog is answered, with the encrypted-and-signed tag. A message encrypted to a key
 * whose secret part is absent shows a hint, and the hint's setting button opens preferences. Each
 * test first gives a referral reward that ends seven days ahead, which endTrial resets after the
 * test. It then delivers a stored .eml from the /pgp test resources, syncs, and opens the thread
 * by its subject.
 */
package io.dallelin.android.holders;

import static io.dallelin.android.fragments.ThreadViewPagerFragmentTest.openThread;
import static io.dallelin.android.fragments.ThreadViewPagerFragmentTest.registerAndSync;
import static io.dallelin.android.fragments.ThreadViewPagerFragmentTest.shownMessage;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.R;
import io.dallelin.android.activities.PreferencesActivity;

import java.util.concurrent.TimeUnit;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import managers.CanaryCoreReferralManager;
import managers.pgp.CanaryCorePGPManager;

import resource.LocalStrings;

import shared.CCLocalizationManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import testsupport.MailAccount;

/** P11, T19: PGP mail is decrypted on reading, after the passphrase is entered, and its signature checked. */
@RunWith(RobolectricTestRunner.class)
public class ThreadMessageViewHolderPGPTest {
	/**
	 * The rule supplies the account's address and the test mail server that the stored messages
	 * are delivered to.
	 */
	@Rule public MailAccount mail = new MailAccount();

	@After
	public void endTrial() {
		// Runs after every test, so the reward given at the start of a test does not stay set in
		// the shared kRefer() instance; 0 is passed as the end time.
		CanaryCoreReferralManager.kRefer().giveReferReward(0);
	}

	/**
	 * Each name is read in full from /pgp on the test classpath, parsed with keysFromData and
	 * imported into the shared kPGP() instance; a missing resource makes getResourceAsStream
	 * return null, and the call then throws.
	 */
	static void importKeys(String... files) throws Exception {
		for (String file : files) {
			CanaryCorePGPManager.kPGP().importKeys(CanaryCorePGPManager.kPGP().keysFromData(ThreadMessageViewHolderPGPTest.class.getResourceAsStream("/pgp/" + file).readAllBytes()));
		}
	}

	@Test
	public void encryptedMessageShowsAfterThePassphrase() throws Exception {
		// The end time is in epoch seconds: the current milliseconds divided by 1000, plus 604800
		// seconds for seven days.
		CanaryCoreReferralManager.kRefer().giveReferReward((int) (System.currentTimeMillis() / 1000 + TimeUnit.DAYS.toSeconds(7)));
		// Alice's secret key decrypts the message, and Bob's public key checks its signature.
		importKeys("alice-secret.asc", "bob-public.asc");
		// A message that GnuPG encrypted to alice's key and signed with bob's.
		MimeMessage encrypted = new MimeMessage(Session.getInstance(new java.util.Properties()), getClass().getResourceAsStream("/pgp/encrypted-signed.eml"));
		mail.server.getManagers().getUserManager().getUser(mail.address).deliver(encrypted);
		registerAndSync(mail);

		openThread("Encrypted plans");
		// The dialog is matched by its passcode field, because some other dialog can be the latest
		// one before the prompt appears.
		MailAccount.waitUntil("the passphrase prompt", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.passcode) != null);
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) prompt.findViewById(R.id.passcode)).setText("alice-pass");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work that the positive button posted, so decryption is done before the
		// thread is read again.
		shadowOf(Looper.getMainLooper()).idle();

		// The thread is opened again so that shownMessage finds the card bound after decryption,
		// by its decrypted text.
		ThreadMessageViewHolder message = shownMessage(openThread("Encrypted plans"), "Meet at noon in the park");
		assertEquals(CCLocalizationManager.STR(LocalStrings.Security_Encrypted_Signed), message.outlets.secureTag.getText().toString());
	}

	@Test
	public void messageForAnotherKeyAsksForTheSecretKey() throws Exception {
		// Same seven-day reward as in the first test. This test imports no keys, so no secret key
		// matches the message.
		CanaryCoreReferralManager.kRefer().giveReferReward((int) (System.currentTimeMillis() / 1000 + TimeUnit.DAYS.toSeconds(7)));
		// Encrypted to bob's key, whose secret part this device never has.
		MimeMessage encrypted = new MimeMessage(Session.getInstance(new java.util.Properties()), getClass().getResourceAsStream("/pgp/encrypted-to-bob.eml"));
		mail.server.getManagers().getUserManager().getUser(mail.address).deliver(encrypted);
		registerAndSync(mail);

		// screen is the root view of the opened thread, and withInfo searches it for the card.
		View screen = openThread("Not for you").getView();
		String hint = CCLocalizationManager.STR(LocalStrings.Add_secret_key_to_decrypt_message);
		// A one-element array lets the lambda store the card it finds, because a lambda can only
		// capture effectively final locals.
		ThreadMessageViewHolder[] message = new ThreadMessageViewHolder[1];
		MailAccount.waitUntil("the missing key's hint", () -> (message[0] = withInfo(screen, hint)) != null);
		// secureSetting is the button in the card's security banner that carries the missing key's
		// hint.
		message[0].outlets.secureSetting.performClick();

		Intent keys = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), keys.getComponent().getClassName());
		// The FROM extra tells PreferencesActivity which screen opened it.
		assertEquals("COMPOSE", keys.getStringExtra("FROM"));
	}

	/** The message card on screen whose security banner reads info. */
	private static ThreadMessageViewHolder withInfo(View view, String info) {
		// The children of a RecyclerView are first checked as view holders; if none matches, the
		// loop below still descends into them.
		if (view instanceof RecyclerView) {
			RecyclerView list = (RecyclerView) view;
			for (int i = 0; i < list.getChildCount(); i++) {
				RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
				// contentEquals compares the banner's CharSequence with the string character by
				// character, so a span-styled text still matches.
				if (holder instanceof ThreadMessageViewHolder && info.contentEquals(((ThreadMessageViewHolder) holder).outlets.secureTag.getText())) {
					return (ThreadMessageViewHolder) holder;
				}
			}
		}
		// The search is depth-first and returns the first match; it returns null when no card
		// anywhere under view matches.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ThreadMessageViewHolder holder = withInfo(((ViewGroup) view).getChildAt(i), info);
				if (holder != null) return holder;
			}
		}
		return null;
	}
}
