/*
 * Drives the preferences' Security screen and its Protect App Access subscreen under Robolectric,
 * checking what each tap stores in the process-wide managers. Before each test, launch clears the
 * auth manager's cached instance by reflection and relaunches the app. After each test, restore
 * resets the referral reward, the app protection and the encryption default. Tests reach the
 * screens as a user would through openSecurity or openProtectAppAccess, find rows by section and
 * title, tap them, and idle the main looper before reading both the row and the managers. The
 * helpers are static and package-visible, and shown comes from PGPKeysFragmentTest.
 */
package io.dallelin.android.fragments;

import static io.dallelin.android.fragments.PGPKeysFragmentTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.TwoStatePreference;

import io.dallelin.android.R;
import io.dallelin.android.activities.PreferencesActivity;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import managers.CanaryCoreReferralManager;
import managers.pgp.CanaryCorePGPManager;
import managers.preferences.CanaryCorePreferencesManager;

import shared.CCAuthManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;

import testsupport.MailAccount;

/** P1, P15, P16: the security settings turn PGP on and off, store the encryption choices and protect the app. */
@RunWith(RobolectricTestRunner.class)
public class SecurityFragmentTest {
	/**
	 * The app starts in a new process, as on a device: its auth manager (a process-wide facade)
	 * then reads the biometric hardware of this test's device, not an earlier test's.
	 */
	@Before
	public void launch() throws Exception {
		// Writing null to the static mAuthManager field makes the next access build a new
		// instance; setAccessible lets reflection write it whatever its access modifier.
		Field auth = CCAuthManager.class.getDeclaredField("mAuthManager");
		auth.setAccessible(true);
		auth.set(null, null);
		MailAccount.launch();
	}

	/** The settings are process-wide: what a test changed goes back to the app's default for the next. */
	@After
	public void restore() {
		// A reward of 0 ends any trial granted by trial(), and 3 is written back as the encryption
		// default.
		CanaryCoreReferralManager.kRefer().giveReferReward(0);
		CanaryCorePreferencesManager.kPreferences().setBool(CanaryCorePreferencesManager.KEY_PREFS_PROTECT_APP_ACCESS, false);
		CanaryCorePreferencesManager.kPreferences().setInteger(CanaryCorePreferencesManager.KEY_PREFS_CRYPT_OR_PGP_DEFAULT, 3);
	}

	/** What the invite server's reward does: every feature on trial for a week. */
	static void trial() {
		// The reward is an expiry in Unix seconds: now plus 604800 seconds (7 days), cast to int.
		CanaryCoreReferralManager.kRefer().giveReferReward((int) (System.currentTimeMillis() / 1000 + TimeUnit.DAYS.toSeconds(7)));
	}

	@Test
	public void pgpSwitchTurnsPgpOffAndOnWithItsOptions() {
		// Without the trial, the PGP switch leads to the purchase screen instead, as the next test
		// shows.
		trial();
		PreferencesActivity activity = openSecurity();
		TwoStatePreference pgp = (TwoStatePreference) find(activity, R.string.PGP, R.string.Enabled);
		assertTrue(pgp.isChecked());

		// Each click is followed by idling the main looper, so the screen updates before rows are
		// looked up again.
		pgp.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The row is looked up afresh rather than reusing pgp, and Manage Keys is gone while PGP
		// is off.
		assertFalse(((TwoStatePreference) find(activity, R.string.PGP, R.string.Enabled)).isChecked());
		assertNull(find(activity, R.string.PGP, R.string.Manage_Keys));
		// pgpState() reads 0 with PGP off and 1 after it is turned back on.
		assertEquals(0, CanaryCorePGPManager.kPGP().pgpState());

		find(activity, R.string.PGP, R.string.Enabled).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, CanaryCorePGPManager.kPGP().pgpState());
		find(activity, R.string.PGP, R.string.Manage_Keys).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Manage Keys navigates to the PGP keys screen.
		assertTrue(shown(activity) instanceof PGPKeysFragment);
	}

	@Test
	public void pgpSwitchWithoutPurchaseOpensTheUpgradeAndStaysOff() {
		PreferencesActivity activity = openSecurity();
		TwoStatePreference pgp = (TwoStatePreference) find(activity, R.string.PGP, R.string.Enabled);
		// With no trial or purchase, PGP starts off; tapping it opens the purchase screen while
		// both the switch and the state stay off.
		assertFalse(pgp.isChecked());

		pgp.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(pgp.isChecked());
		assertTrue(shown(activity) instanceof PurchaseFragment);
		assertEquals(0, CanaryCorePGPManager.kPGP().pgpState());
	}

	@Test
	public void preferredEncryptionChoiceIsStored() {
		PreferencesActivity activity = openSecurity();
		Preference preferred = find(activity, R.string.Encryption, R.string.Preferred_Encryption_Option);
		preferred.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The choices are the list of the latest AlertDialog, and item 1 is clicked.
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		shadowOf(choices).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();

		// Choosing item 1 stores 2 under the default key, and the row's summary then shows
		// Securesend.
		assertEquals(2, CanaryCorePreferencesManager.kPreferences().intForKey(CanaryCorePreferencesManager.KEY_PREFS_CRYPT_OR_PGP_DEFAULT));
		assertEquals(activity.getString(R.string.Securesend), String.valueOf(find(activity, R.string.Encryption, R.string.Preferred_Encryption_Option).getSummary()));
	}

	@Test
	public void protectAppAccessTurnsOnWithBiometrics() {
		((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class))).setCanAuthenticate(true);
		PreferencesActivity activity = openProtectAppAccess();
		find(activity, R.string.Protect_App_Access, R.string.Protect_App_Access).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Protection is stored as 1, the switch is checked, and the frequency row reads Always.
		assertEquals(1, CanaryCorePreferencesManager.kPreferences().intForKey(CanaryCorePreferencesManager.KEY_PREFS_PROTECT_APP_ACCESS));
		assertTrue(((TwoStatePreference) find(activity, R.string.Protect_App_Access, R.string.Protect_App_Access)).isChecked());
		assertEquals(activity.getString(R.string.Always), String.valueOf(find(activity, R.string.Protect_App_Access, R.string.Check_Frequency).getSummary()));
	}

	@Test
	public void protectAppAccessWithoutBiometricsExplainsAndStaysOff() {
		((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class))).setCanAuthenticate(false);
		PreferencesActivity activity = openProtectAppAccess();
		find(activity, R.string.Protect_App_Access, R.string.Protect_App_Access).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
		explanation.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_PROTECT_APP_ACCESS));
		assertFalse(((TwoStatePreference) find(activity, R.string.Protect_App_Access, R.string.Protect_App_Access)).isChecked());
	}

	/** The preferences from the drawer, then their Security row, as a user opens them. */
	static PreferencesActivity openSecurity() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class).putExtra("FROM", "DRAWER");
		// The Security row is found by title in the shown top-level preference screen, searching
		// nested groups.
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Context context = activity;
		Preference security = find(((PreferenceFragmentCompat) shown(activity)).getPreferenceScreen(), context.getString(R.string.Security));
		security.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Fails the calling test here if the tap did not navigate.
		assertTrue(shown(activity) instanceof SecurityFragment);
		return activity;
	}

	static PreferencesActivity openProtectAppAccess() {
		PreferencesActivity activity = openSecurity();
		// Protect App Access is a row in the General section of the Security screen.
		find(activity, R.string.General, R.string.Protect_App_Access).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(activity) instanceof ProtectAppAccessFragment);
		return activity;
	}

	/** The row titled title in the shown screen's section titled section; null when it has none. */
	static Preference find(PreferencesActivity activity, int section, int title) {
		// Only top-level groups whose title equals the section string are searched, so a row with
		// the same title in another section is never returned.
		PreferenceGroup screen = ((PreferenceFragmentCompat) shown(activity)).getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference category = screen.getPreference(i);
			if (activity.getString(section).equals(String.valueOf(category.getTitle())) && category instanceof PreferenceGroup) {
				Preference row = find((PreferenceGroup) category, activity.getString(title));
				if (row != null) return row;
			}
		}
		return null;
	}

	/**
	 * Depth-first through nested groups; the first preference whose title equals title wins, even
	 * when it is a group.
	 */
	static Preference find(PreferenceGroup group, String title) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			// String.valueOf turns a null title into "null", so untitled rows never throw here.
			if (title.equals(String.valueOf(preference.getTitle()))) return preference;
			if (preference instanceof PreferenceGroup) {
				Preference found = find((PreferenceGroup) preference, title);
				if (found != null) return found;
			}
		}
		return null;
	}
}
