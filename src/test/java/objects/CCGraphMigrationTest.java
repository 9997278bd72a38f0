/*
 * Drives the reconnect prompt for an account marked as an Exchange (EWS) sign-in. It registers a
 * real account, sets useExchange and an EWS_ keychain item on it, creates the graph_migration
 * file, then opens MailListActivity and waits for the dialog. Clicking the positive button must
 * start LoginActivity with the LOGIN_OFFICE365 type and give the onboarding login object this very
 * session. The finally block restores both fields and deletes the file, so the rule's account
 * deletion and later tests see an ordinary account.
 */
package objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import io.dallelin.android.activities.LoginActivity;
import io.dallelin.android.activities.MailListActivity;

import java.io.File;
import java.util.UUID;

import managers.CanaryCoreOnboardingManager;
import managers.CanaryCoreUtilitiesManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import testsupport.MailAccount;

/** S18: a Microsoft 365 account still on EWS is asked, after launch, to reconnect through Microsoft's sign-in (Graph). */
@RunWith(RobolectricTestRunner.class)
public class CCGraphMigrationTest {
	@Rule public MailAccount mail = new MailAccount();

	@Test
	public void ewsAccountIsPromptedToReconnectAndReconnectOpensItsSignIn() throws Exception {
		CCSession session = mail.register();
		// Kept so the finally block can put the session back as it was registered.
		String keychainItem = session.keychainItem;
		// The account as an EWS sign-in through Microsoft leaves it; the migration is switched on by its override file.
		session.useExchange = true;
		session.keychainItem = "EWS_" + UUID.randomUUID();
		File on = new File(CanaryCoreUtilitiesManager.kUtils().applicationSupportPath(), "graph_migration");
		try {
			// createNewFile returns false if the file is already there, so a leftover from an
			// earlier run fails here instead of being reused.
			assertTrue(on.createNewFile());
			CCMicrosoftGraph.setAvailableForTesting(null);
			// MailAccount.launch() returns the intent the app's startup asked for, so the list
			// screen is built as the app itself would open it.
			Robolectric.buildActivity(MailListActivity.class, MailAccount.launch()).setup();

			MailAccount.waitUntil("the reconnect prompt", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
			AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
			String title = ((TextView) prompt.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
			assertTrue(title, title.contains(session.sessionName()));
			prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling runs the work the click posted, which starts the sign-in activity read below.
			shadowOf(Looper.getMainLooper()).idle();

			Intent signIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
			assertEquals("LOGIN_OFFICE365", signIn.getBundleExtra("TYPE").getString("type"));
			// The reconnect carries the existing session, not a copy, into the sign-in.
			assertSame(session, CanaryCoreOnboardingManager.kOnboard().loginObject.originalSession);
		} finally {
			session.useExchange = false;
			session.keychainItem = keychainItem;
			on.delete();
		}
	}
}
