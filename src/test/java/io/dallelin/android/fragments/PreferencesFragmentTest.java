/*
 * Robolectric tests open PreferencesActivity as the drawer does and work its preference screens by
 * row title. find looks up a Preference on whichever PreferencesFragment is the nav host's primary
 * fragment, click performs it and idles, and choose picks a label in the list dialog that opens. A
 * theme or language choice is checked three ways: in CanaryCorePreferencesManager, where it takes
 * effect (AppCompatDelegate's night mode or the platform LocaleManager), and in the row's summary.
 * After each test the stored dark mode is set back to 0 and the language to an empty string.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.findByTitle;

import android.app.LocaleManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.FragmentNavigator;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.Preference;

import io.dallelin.android.R;
import io.dallelin.android.activities.PreferencesActivity;

import managers.preferences.CanaryCorePreferencesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import testsupport.MailAccount;

/** Preferences open from the drawer on their root list, and a row leads to its screen (PR1, PR7, PR12). */
@RunWith(RobolectricTestRunner.class)
public class PreferencesFragmentTest {
	/**
	 * host reads the activity from the controller on every call rather than from the activity
	 * field.
	 */
	private ActivityController<PreferencesActivity> controller;
	private PreferencesActivity activity;

	@Before
	public void openFromDrawer() {
		MailAccount.launch();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class).putExtra("FROM", "DRAWER");
		controller = Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void restoreDisplayPreferences() {
		CanaryCorePreferencesManager.kPreferences().setInteger(CanaryCorePreferencesManager.KEY_PREFS_DARK_MODE, 0);
		CanaryCorePreferencesManager.kPreferences().setString(CanaryCorePreferencesManager.KEY_PREFS_LANGUAGE, "");
	}

	@Test
	public void rootOpensAndSecurityRowNavigates() {
		NavController nav = host().getNavController();
		// The drawer entry starts on the root preferences destination.
		assertEquals(R.id.preferencesFragment, nav.getCurrentDestination().getId());

		click(activity.getString(R.string.Security));

		// The current destination's class name identifies the fragment that the Security row
		// navigated to.
		assertEquals(SecurityFragment.class.getName(), ((FragmentNavigator.Destination) nav.getCurrentDestination()).getClassName());
	}

	@Test
	public void generalThemeAndLanguageChoicesAreStoredAndApplied() {
		click(activity.getString(R.string.General));
		// Finding the Thread_Actions row confirms that the General list is the one now shown.
		assertNotNull("the General list", find(activity.getString(R.string.Thread_Actions)));

		click(activity.getString(R.string.Theme));
		choose(activity.getString(R.string.Dark));
		// Dark is stored as 1 and switches the default night mode to MODE_NIGHT_YES.
		assertEquals(1, CanaryCorePreferencesManager.kPreferences().intForKey(CanaryCorePreferencesManager.KEY_PREFS_DARK_MODE));
		assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
		assertEquals(activity.getString(R.string.Dark), String.valueOf(find(activity.getString(R.string.Theme)).getSummary()));

		click(activity.getString(R.string.Language));
		choose("German");
		assertEquals("de", CanaryCorePreferencesManager.kPreferences().stringForKey(CanaryCorePreferencesManager.KEY_PREFS_LANGUAGE));
		// The first application locale reported by the platform LocaleManager must have the
		// language code the preference stored.
		assertEquals("de", RuntimeEnvironment.getApplication().getSystemService(LocaleManager.class).getApplicationLocales().get(0).getLanguage());
		assertEquals("German", String.valueOf(find(activity.getString(R.string.Language)).getSummary()));
	}

	private NavHostFragment host() {
		// A new language or theme recreates the activity.
		return (NavHostFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.nav_host_preferences);
	}

	private void click(String title) {
		find(title).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Casts the primary fragment to PreferencesFragment, so a different fragment on screen fails
	 * with a ClassCastException.
	 */
	private Preference find(String title) {
		Fragment shown = host().getChildFragmentManager().getPrimaryNavigationFragment();
		return findByTitle(((PreferencesFragment) shown).getPreferenceScreen(), title);
	}

	/**
	 * Compares the string form of each adapter item with the label, clicks the first match through
	 * the ListView's shadow and idles. With no match it throws an AssertionError that names the
	 * label.
	 */
	private static void choose(String label) {
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				shadowOf(list).performItemClick(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no choice " + label);
	}
}
