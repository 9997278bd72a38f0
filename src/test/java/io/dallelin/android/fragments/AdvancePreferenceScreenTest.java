/*
 * A Robolectric test that opens onboarding's advanced personalize pane through the panes manager,
 * finds the AdvancePreferenceScreen among the activity's fragments and changes two settings in it.
 * The SecureSend row must flip KEY_PREFS_CRYPT, and choosing the second entry of the
 * notification-type dialog must set KEY_PREFS_USE_SERVER_NOTIFS and show Push as the row's
 * summary. The field secureSend carries the value read before the toggle to the @After method,
 * which writes it back and turns server notifications off.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.findByTitle;
import static testsupport.Screens.idle;

import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.Preference;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.activities.LoginActivity;

import managers.preferences.CanaryCorePreferencesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.MailAccount;

/** PR8: onboarding's advanced options keep SecureSend's switch and the chosen notification type. */
@RunWith(RobolectricTestRunner.class)
public class AdvancePreferenceScreenTest {
	private boolean secureSend;

	/**
	 * Runs even when the test fails, so the shared preferences go back to the saved SecureSend
	 * value and to server notifications off.
	 */
	@After
	public void restore() {
		CanaryCorePreferencesManager.kPreferences().setBool(CanaryCorePreferencesManager.KEY_PREFS_CRYPT, secureSend);
		CanaryCorePreferencesManager.kPreferences().setBool(CanaryCorePreferencesManager.KEY_PREFS_USE_SERVER_NOTIFS, false);
	}

	@Test
	public void secureSendAndNotificationTypeAreKept() {
		Intent onboarding = MailAccount.launch();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, onboarding).setup().get();
		idle();
		CanaryCorePanesManager.kPanes().showAdvancePersonalizePane();
		idle();
		NavHostFragment host = (NavHostFragment) login.getSupportFragmentManager().findFragmentById(R.id.nav_host_login);
		// Confirms that the panes manager's call reached AdvancePersonalizeFragment before the
		// preference screen is searched for.
		assertEquals(AdvancePersonalizeFragment.class, host.getChildFragmentManager().getPrimaryNavigationFragment().getClass());
		AdvancePreferenceScreen screen = null;
		// The screen is looked up in the activity's own fragment manager, not the
		// NavHostFragment's child manager; if it is missing, screen stays null and the next lookup
		// throws NullPointerException.
		for (Fragment fragment : login.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof AdvancePreferenceScreen) screen = (AdvancePreferenceScreen) fragment;
		}

		secureSend = CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_CRYPT);
		findByTitle(screen.getPreferenceScreen(), login.getString(R.string.Securesend)).performClick();
		// The assertion only needs the value to differ from before, so the test passes whichever
		// way the switch started.
		assertNotEquals(secureSend, CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_CRYPT));

		Preference type = findByTitle(screen.getPreferenceScreen(), login.getString(R.string.Notifications_Type));
		type.performClick();
		idle();
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Position 1 is checked to read Push before it is clicked, so the click below is known to
		// choose Push.
		assertEquals(login.getString(R.string.Push), String.valueOf(choices.getAdapter().getItem(1)));
		shadowOf(choices).performItemClick(1);
		idle();
		assertTrue(CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_USE_SERVER_NOTIFS));
		assertEquals(login.getString(R.string.Push), String.valueOf(type.getSummary()));
	}

}
