/*
 * Checks where the launcher's startup routes. Without an account it goes to onboarding; with one
 * it opens the inbox. A compose left unsent is reopened, and with app protection on a
 * device-credential prompt comes first. The tests follow the start intents Robolectric records and
 * build the next activity by hand only where they need to look inside it. Where an account exists,
 * MailAccount.launch supplies the intent the launch asked to start.
 */
package io.dallelin.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.fragments.LoginTermsFragment;

import managers.CanaryCoreDraftsManager;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCComposeBuilder;
import objects.CCSession;


import testsupport.MailAccount;

/**
 * S1, S4: the launcher's startup opens onboarding on its welcome screen, or the inbox once an account exists. X11: the
 * startup sets up analytics and crash reporting on the way (their services are stand-ins here).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule public MailAccount mail = new MailAccount();

	@Test
	public void launchWithoutAccountOpensTheWelcomeScreen() throws Exception {
		// Startup work may finish off the main thread, so each round idles the looper, checks for
		// a started activity and sleeps 20 ms, up to 100 rounds.
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			Thread.sleep(20);
		}
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The login nav host's primary navigation fragment is the screen it shows first, expected
		// to be the terms screen.
		NavHostFragment host = (NavHostFragment) login.getSupportFragmentManager().findFragmentById(R.id.nav_host_login);
		Fragment shown = host.getChildFragmentManager().getPrimaryNavigationFragment();
		assertTrue(shown instanceof LoginTermsFragment);
	}

	@Test
	public void launchWithAnAccountOpensTheInbox() {
		mail.register();

		Intent next = MailAccount.launch();

		assertEquals(MailListActivity.class.getName(), next.getComponent().getClassName());
	}

	/** S2: a compose left unsent when the app went away opens again when it is next started. */
	@Test
	public void relaunchReopensTheUnsentCompose() {
		CCSession account = mail.register();
		// Every list field gets an empty list, and isDraft and the sending account are set, giving
		// the drafts manager a complete compose.
		CCComposeBuilder unsent = new CCComposeBuilder();
		unsent.to = new ArrayList<>();
		unsent.cc = new ArrayList<>();
		unsent.bcc = new ArrayList<>();
		unsent.subject = "Half written";
		unsent.baseHtml = "<p>Dear</p>";
		unsent.attachments = new ArrayList<>();
		unsent.inlineForwardedAttachments = new ArrayList<>();
		unsent.isDraft = true;
		unsent.fromSession = account;
		CanaryCoreDraftsManager.kDrafts().saveCurrentComposeMailAsDraft(unsent);
		// Clears the panes manager's flag so the coming start checks for a last compose draft
		// again.
		CanaryCorePanesManager.kPanes().checkedForLastComposeDraft = false;

		Robolectric.buildActivity(MailListActivity.class, MailAccount.launch()).setup();

		MailAccount.waitUntil("the compose pane", () -> CanaryCorePanesManager.kPanes().composeFragment != null);
		MailAccount.waitUntil("its subject", () -> "Half written".contentEquals(CanaryCorePanesManager.kPanes().composeFragment.outlets.textSub.getText()));
		// Reopening takes the saved draft, so none is left afterwards.
		assertNull(CanaryCoreDraftsManager.kDrafts().getLastComposeMailDraft());
	}

	/** S20: with app protection on, the inbox opens only after the device credential is confirmed. */
	@Test
	public void protectedAppOpensTheInboxAfterTheDeviceCredential() {
		mail.register();
		KeyguardManager keyguard = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class);
		// Both keyguard checks report a secured device.
		shadowOf(keyguard).setIsKeyguardSecure(true);
		shadowOf(keyguard).setIsDeviceSecure(true);
		CanaryCorePreferencesManager.kPreferences().setInteger(CanaryCorePreferencesManager.KEY_PREFS_PROTECT_APP_ACCESS, 1);
		// finally turns protection back off even when an assertion fails.
		try {
			Intent asked = MailAccount.launch();
			assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, asked.getAction());

			Activity shown = CanaryCorePanesManager.kPanes().getCurrentActivity();
			// Hands RESULT_OK to the current activity as the credential screen's answer.
			shadowOf(shown).receiveResult(asked, Activity.RESULT_OK, null);

			// peek leaves the intent queued for the get on the next line.
			MailAccount.waitUntil("the inbox", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
			assertEquals(MailListActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		} finally {
			CanaryCorePreferencesManager.kPreferences().setInteger(CanaryCorePreferencesManager.KEY_PREFS_PROTECT_APP_ACCESS, 0);
		}
	}
}
