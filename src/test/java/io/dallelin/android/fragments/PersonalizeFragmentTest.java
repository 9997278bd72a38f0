/*
 * Robolectric test of the onboarding step that names a validated account. A signed-in session is
 * placed on the onboarding manager's login object, LoginActivity is shown the personalize pane,
 * the description and name fields are filled and Continue is clicked. The test then reads the
 * account back from the accounts manager, checks both names, waits until the single delivered mail
 * is in the local inbox, and expects a notification request screen to follow. shown idles the main
 * looper and returns the login nav host's primary fragment.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.activities.LoginActivity;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreOnboardingManager;

import objects.CCSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.MailAccount;

/** S13: naming the validated account registers it, and its mail syncs in. */
@RunWith(RobolectricTestRunner.class)
public class PersonalizeFragmentTest {
	/**
	 * Its server receives the delivered mail, and its address finds the account that Continue
	 * registered.
	 */
	@Rule public MailAccount mail = new MailAccount();

	private LoginActivity login;

	private Fragment shown() {
		shadowOf(Looper.getMainLooper()).idle();
		NavHostFragment host = (NavHostFragment) login.getSupportFragmentManager().findFragmentById(R.id.nav_host_login);
		return host.getChildFragmentManager().getPrimaryNavigationFragment();
	}

	@Test
	public void continueRegistersTheNamedAccountAndSyncsItsInbox() {
		mail.deliver("Welcome", "First mail");
		// The login object is reset before the validated session is assigned, so the reset cannot
		// clear that session.
		CanaryCoreOnboardingManager.kOnboard().resetLoginObject();
		// A new onboarding: the advanced options were not opened.
		PersonalizeFragment.showAdvance = false;
		CanaryCoreOnboardingManager.kOnboard().loginObject.validatedSession = mail.signIn();
		login = Robolectric.buildActivity(LoginActivity.class, MailAccount.launch()).setup().get();
		CanaryCorePanesManager.kPanes().showPersonalize();
		PersonalizeFragment personalize = (PersonalizeFragment) shown();

		personalize.outlets.description.setText("Work");
		personalize.outlets.yourName.setText("Ann Example");
		personalize.outlets.btnContinue.performClick();

		CCSession account = CanaryCoreAccountsManager.kAccounts().accountForUsername(mail.address);
		// The rule's session is set to the account Continue created.
		mail.session = account;
		assertEquals("Work", account.displayName);
		assertEquals("Ann Example", account.yourName);
		MailAccount.waitUntil("the inbox's first mail", () -> account.inbox() != null && account.inbox().localUids().count() == 1);
		Fragment next = shown();
		// Either notification request fragment passes; the assertion message shows the fragment
		// actually found.
		assertTrue(String.valueOf(next), next instanceof NotificationRequestFragment || next instanceof PushNotificationRequestFragment);
	}
}
