/*
 * Checks the AI page of the preferences. Every test reaches it through openAiPreferences from the
 * main preferences list. One test unlocks AI with SecurityFragmentTest.trial, sees both the
 * reading-summary switch and the diagnostics entry, and switches summaries off. The other skips
 * the trial and expects no diagnostics entry. Preferences are found by their localised titles
 * through SecurityFragmentTest.find. The summary setting and the referral reward are put back
 * after each test.
 */
package io.dallelin.android.fragments;

import static io.dallelin.android.fragments.PGPKeysFragmentTest.shown;
import static io.dallelin.android.fragments.SecurityFragmentTest.find;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.TwoStatePreference;

import io.dallelin.android.R;
import io.dallelin.android.activities.PreferencesActivity;

import managers.CanaryCoreReferralManager;
import managers.preferences.CanaryCorePreferencesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.MailAccount;

/** A9: the AI preferences switch AI features off and on; sharing diagnostics is offered only once AI is unlocked. */
@RunWith(RobolectricTestRunner.class)
public class CopilotPreferenceFragmentTest {
	@Before
	public void launch() {
		// Runs before each test; its return value is not needed here.
		MailAccount.launch();
	}

	@After
	public void restore() {
		CanaryCoreReferralManager.kRefer().giveReferReward(0);
		// Turns reading summaries back on, the state the first test asserts at its start.
		CanaryCorePreferencesManager.kPreferences().setBool(CanaryCorePreferencesManager.KEY_PREFS_USE_COPILOT_SUMMARY, true);
	}

	@Test
	public void readingSummariesCanBeSwitchedOff() {
		SecurityFragmentTest.trial();
		PreferencesActivity activity = openAiPreferences();
		TwoStatePreference summaries = (TwoStatePreference) find(screen(activity), activity.getString(R.string.Use_Copilot_For_Reading));
		assertTrue(summaries.isChecked());
		assertNotNull(find(screen(activity), activity.getString(R.string.Help_improve_Copilot)));

		summaries.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_USE_COPILOT_SUMMARY));
		// The switch is looked up again on the current screen, so the check is on what the screen
		// now holds rather than on the earlier reference.
		assertFalse(((TwoStatePreference) find(screen(activity), activity.getString(R.string.Use_Copilot_For_Reading))).isChecked());
	}

	@Test
	public void withoutPurchaseNoDiagnosticsSwitch() {
		PreferencesActivity activity = openAiPreferences();
		assertNull(find(screen(activity), activity.getString(R.string.Help_improve_Copilot)));
	}

	static PreferencesActivity openAiPreferences() {
		// FROM with DRAWER is the same extra the other preference tests pass when opening
		// PreferencesActivity.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class).putExtra("FROM", "DRAWER");
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		find(screen(activity), activity.getString(R.string.AI_Copilot)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Fails at once if the tap did not open the AI page, so tests never search the wrong
		// screen.
		assertTrue(shown(activity) instanceof CopilotPreferenceFragment);
		return activity;
	}

	static PreferenceGroup screen(PreferencesActivity activity) {
		return ((PreferenceFragmentCompat) shown(activity)).getPreferenceScreen();
	}
}
