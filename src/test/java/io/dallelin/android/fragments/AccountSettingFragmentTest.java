/*
 * Robolectric tests that open the preferences screen with FROM set to DRAWER, tap the registered
 * account's row to reach AccountSettingFragment, and then drive its preferences by their titles.
 * shown() and find() always read whichever fragment is currently primary in the
 * nav_host_preferences NavHostFragment, so each lookup follows the navigation the previous click
 * caused. click() taps a preference, and type() fills and confirms the text dialog that a
 * preference opened. The first test edits description, name, colour and the Enabled switch and
 * checks the session object directly; the second deletes the account and waits for LoginActivity
 * to be started.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.findByTitle;
import static testsupport.Screens.idle;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.R;
import io.dallelin.android.activities.LoginActivity;
import io.dallelin.android.activities.PreferencesActivity;
import io.dallelin.android.objects.CCPreferenceColor;

import managers.CanaryCoreAccountsManager;

import objects.CCSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import testsupport.MailAccount;

/** PR2, PR3: an account's settings change and persist, and the account can be deleted. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingFragmentTest {
	/**
	 * JUnit rule that gives each test a mail account; its address and session field are read and
	 * cleared in the tests below.
	 */
	@Rule public MailAccount mail = new MailAccount();

	private PreferencesActivity activity;
	private CCSession session;

	/**
	 * Runs before each test, so every test starts on AccountSettingFragment for a freshly
	 * registered session; the final assertion stops the test early if the tap on the account's
	 * title landed on another screen.
	 */
	@Before
	public void openAccountSettings() {
		session = mail.register();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class).putExtra("FROM", "DRAWER");
		activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		idle();
		// Before this tap the primary fragment is PreferencesFragment, where the account appears
		// as a row titled with the session's name.
		click(session.sessionName());
		assertEquals(AccountSettingFragment.class, shown().getClass());
	}

	@Test
	public void descriptionNameColourAndEnabledAreSaved() {
		// Each text preference opens an AlertDialog, and type() confirms it; the values are then
		// read straight from the session with no save call in between.
		click(activity.getString(R.string.Description));
		type("Work mail");
		click(activity.getString(R.string.Your_Name));
		type("Ada Lovelace");
		assertEquals("Work mail", session.displayName);
		assertEquals("Ada Lovelace", session.yourName);
		// The Description row's summary must show the new text once the dialog has closed.
		assertEquals("Work mail", String.valueOf(find(activity.getString(R.string.Description)).getSummary()));

		// The starting colour is kept so that a different swatch can be picked below and the
		// change asserted.
		String colour = session.displayColor();
		// The colour row is found by type through colourRow, because unlike the other rows it is
		// not looked up by title.
		colourRow(((AccountSettingFragment) shown()).getPreferenceScreen()).performClick();
		idle();
		Dialog picker = ShadowDialog.getLatestDialog();
		RecyclerView colours = picker.findViewById(R.id.color_rv);
		// The RecyclerView is measured and laid out by hand so that it has children; without a
		// layout pass findViewHolderForAdapterPosition would return null.
		colours.measure(0, 0);
		colours.layout(0, 0, 800, 1200);
		// Picks swatch 1 unless its hex string equals the current colour ignoring case, and swatch
		// 2 in that case; for example, if the colour is #FF0000 and position 1 also renders as
		// #FF0000, other becomes 2.
		int other = colour.equalsIgnoreCase(hex(colours, 1)) ? 2 : 1;
		colours.findViewHolderForAdapterPosition(other).itemView.performClick();
		idle();
		assertNotEquals(colour, session.displayColor());
		// Picking a swatch must both store the colour and dismiss the picker.
		assertFalse(picker.isShowing());

		// The switch starts checked; turning it off must clear isEnabled() and also drop the
		// session from the accounts manager's enabled list, and a second click turns it back on.
		SwitchPreferenceCompat enabled = (SwitchPreferenceCompat) find(activity.getString(R.string.Enabled));
		assertTrue(enabled.isChecked());
		enabled.performClick();
		idle();
		assertFalse(session.isEnabled());
		assertFalse(CanaryCoreAccountsManager.kAccounts().enabledAccounts().contains(session));
		enabled.performClick();
		idle();
		assertTrue(session.isEnabled());
	}

	@Test
	public void deletingTheLastAccountRemovesItAndStartsOver() {
		// Delete_Account asks for confirmation first; the positive button starts the deletion,
		// which is polled for instead of being checked at once.
		click(activity.getString(R.string.Delete_Account));
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		MailAccount.waitUntil("the deletion", () -> CanaryCoreAccountsManager.kAccounts().accountForUsername(mail.address) == null);
		// The rule's session field is cleared once the account is gone, so it no longer refers to
		// the deleted session.
		mail.session = null;

		assertNull(CanaryCoreAccountsManager.kAccounts().accountForUsername(mail.address));
		// With the only account deleted, a LoginActivity start is expected; getNextStartedActivity
		// removes each intent it returns, so every poll moves past intents for other activities.
		MailAccount.waitUntil("the fresh start", () -> {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
		});
	}

	/**
	 * Depth-first search of the preference tree for the first CCPreferenceColor; it returns null
	 * when neither the group nor any of its subgroups holds one.
	 */
	private static Preference colourRow(PreferenceGroup group) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			if (preference instanceof CCPreferenceColor) return preference;
			if (preference instanceof PreferenceGroup && colourRow((PreferenceGroup) preference) != null) return colourRow((PreferenceGroup) preference);
		}
		return null;
	}

	/**
	 * Renders the adapter's colour at position as #RRGGBB: masking with 0xFFFFFF drops the alpha
	 * byte, so 0xFFFF0000 becomes #FF0000, which can be compared with the session's colour string.
	 */
	private static String hex(RecyclerView colours, int position) {
		return String.format("#%06X", ((io.dallelin.android.adapters.ColorPickerAdapter) colours.getAdapter()).getItem(position) & 0xFFFFFF);
	}

	/**
	 * Uses whatever dialog was shown last, so the caller must have just opened a text preference;
	 * the text goes into its R.id.edit field before the positive button is pressed.
	 */
	private void type(String text) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * The result changes after every navigation, because it is always the NavHostFragment's
	 * current primary navigation fragment.
	 */
	private Fragment shown() {
		NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_preferences);
		return host.getChildFragmentManager().getPrimaryNavigationFragment();
	}

	private void click(String title) {
		find(title).performClick();
		idle();
	}

	/**
	 * Only PreferencesFragment and AccountSettingFragment are handled; when any other fragment is
	 * primary, the cast throws ClassCastException.
	 */
	private Preference find(String title) {
		Fragment shown = shown();
		PreferenceGroup screen = shown instanceof PreferencesFragment ? ((PreferencesFragment) shown).getPreferenceScreen() : ((AccountSettingFragment) shown).getPreferenceScreen();
		return findByTitle(screen, title);
	}

}
