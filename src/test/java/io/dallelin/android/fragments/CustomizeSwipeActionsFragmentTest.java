/*
 * Opens General, then Swipe Actions, in the preferences. It sets the leading primary swipe to a
 * different action through its choice dialog and flips the vibrant-colour switch, checking that
 * both reach their managers. The fields before and vibrant record the starting values during the
 * test so restore can write them back afterwards. click finds a preference by title on the page
 * shown in the nav host, then idles.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.findByTitle;
import static testsupport.Screens.idle;

import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import io.dallelin.android.R;
import io.dallelin.android.activities.PreferencesActivity;

import managers.CCSwipeManager;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCSwipe;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import testsupport.MailAccount;

/** PR4: a swipe slot takes the chosen action, and the vibrant-colour switch is kept. */
@RunWith(RobolectricTestRunner.class)
public class CustomizeSwipeActionsFragmentTest {
	/**
	 * Null until the test reads the slot, so restore leaves the swipe alone if the test stopped
	 * earlier.
	 */
	private CCSwipe before;
	/**
	 * Stays false if the test stops before reading the setting, and restore then writes false.
	 */
	private boolean vibrant;

	@After
	public void restore() {
		if (before != null) CCSwipeManager.kSwipes().setSwipe(before, "leadingPrimary");
		CanaryCorePreferencesManager.kPreferences().setBool(CanaryCorePreferencesManager.KEY_PREFS_SWIPE_VIBRANT, vibrant);
	}

	@Test
	public void leadingSwipeTakesTheChosenActionAndVibrantIsKept() {
		MailAccount.launch();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class).putExtra("FROM", "DRAWER");
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		idle();
		NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_preferences);
		click(host, activity.getString(R.string.General));
		click(host, activity.getString(R.string.Swipe_Actions));
		Fragment swipes = shown(host);
		assertEquals(CustomizeSwipeActionsFragment.class, swipes.getClass());

		before = CCSwipeManager.kSwipes().leadingPrimary();
		swipes.getView().findViewById(R.id.leadingPrimary).performClick();
		idle();
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// If position 1 is checked it takes 2, otherwise 1, so the pick differs from the checked
		// item. For example, with item 0 checked it picks 1.
		int pick = choices.getCheckedItemPosition() == 1 ? 2 : 1;
		String title = String.valueOf(choices.getAdapter().getItem(pick));
		// Robolectric's shadow fires the list's item click, as a tap on that row would.
		shadowOf(choices).performItemClick(pick);
		idle();
		assertEquals(title, CCSwipeManager.kSwipes().leadingPrimary().title);
		assertNotEquals(before.title, title);

		vibrant = CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_SWIPE_VIBRANT);
		((CompoundButton) swipes.getView().findViewById(R.id.vibrant_switch)).toggle();
		// The toggle must write the flipped value straight to preferences, with no idle in
		// between.
		assertEquals(!vibrant, CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_SWIPE_VIBRANT));
	}

	private static Fragment shown(NavHostFragment host) {
		return host.getChildFragmentManager().getPrimaryNavigationFragment();
	}

	private static void click(NavHostFragment host, String title) {
		findByTitle(((PreferencesFragment) shown(host)).getPreferenceScreen(), title).performClick();
		idle();
	}

}
