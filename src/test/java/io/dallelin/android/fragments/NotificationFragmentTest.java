/*
 * Checks that the three notification action slots stay distinct: picking for one slot an action
 * that another slot already holds moves that other slot to an unused action. open() builds the
 * preferences activity, asks the panes manager for the notifications pane and returns the
 * NotificationFragment. current() finds that fragment as the nav host's primary navigation
 * fragment. It is called again after a choice rather than reusing the earlier reference. choose()
 * clicks a preference row, finds the list dialog it opened and clicks the matching entry. find()
 * searches the preference tree by title. defaultActions runs both before and after the test, so
 * the shared slots start and end at their defaults.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.activities.PreferencesActivity;

import managers.CanaryCoreAlertDialogManager;
import managers.CanaryCoreNotificationActionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** NT10: the notification settings: the three notification actions, the notification type. */
@RunWith(RobolectricTestRunner.class)
public class NotificationFragmentTest {
	@Test
	public void choosingAnActionUsedByAnotherSlotGivesThatSlotAFreeOne() {
		NotificationFragment screen = open();
		Preference action1 = find(screen.getPreferenceScreen(), "Action 1");
		Preference action2 = find(screen.getPreferenceScreen(), "Action 2");
		// Before the choice, Action 2 holds the second default, Reply.
		assertEquals("Reply", String.valueOf(action2.getSummary()));

		choose(action1, "Reply");

		screen = current();
		assertEquals("Reply", String.valueOf(find(screen.getPreferenceScreen(), "Action 1").getSummary()));
		// Worked case: the slots start as Mark as Read, Reply, Delete. Picking Reply for Action 1
		// leaves Reply taken, so Action 2 gets Mark as Read, the action Action 1 gave up, and
		// Action 3 keeps Delete.
		assertEquals("Mark as Read", String.valueOf(find(screen.getPreferenceScreen(), "Action 2").getSummary()));
		assertEquals("Delete", String.valueOf(find(screen.getPreferenceScreen(), "Action 3").getSummary()));
	}

	/** The default slots, Mark as Read, Reply and Delete: the slots are process-wide preferences. */
	@Before
	@After
	public void defaultActions() {
		CanaryCoreNotificationActionManager actions = CanaryCoreNotificationActionManager.kNotificationsActions();
		// The defaults use entries 0, 1 and 3 of allActions for slots 1, 2 and 3; entry 2 is not
		// assigned.
		actions.setNotificationAction(actions.allActions().get(0), CanaryCoreNotificationActionManager.NotificationActionKey1);
		actions.setNotificationAction(actions.allActions().get(1), CanaryCoreNotificationActionManager.NotificationActionKey2);
		actions.setNotificationAction(actions.allActions().get(3), CanaryCoreNotificationActionManager.NotificationActionKey3);
	}

	private static NotificationFragment open() {
		ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
		// The queue is reached through a process-wide singleton, so clearing it keeps dialogs left
		// queued by an earlier test out of this screen.
		CanaryCoreAlertDialogManager.kDialog().getAlertDialogQueue().clear();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class).putExtra("FROM", "DRAWER");
		Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
		// This runs only after setup, because current() later reads the pane from the manager's
		// current activity.
		CanaryCorePanesManager.kPanes().showNotificationsPane();
		// Idling runs the queued navigation, so the notifications pane is on top when current()
		// looks for it.
		shadowOf(Looper.getMainLooper()).idle();
		return current();
	}

	private static NotificationFragment current() {
		PreferencesActivity activity = (PreferencesActivity) CanaryCorePanesManager.kPanes().getCurrentActivity();
		NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_preferences);
		// The cast throws ClassCastException if some other destination is the primary one.
		return (NotificationFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
	}

	private static void choose(Preference row, String choice) {
		row.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The row click is expected to have opened an AppCompat AlertDialog with a list;
		// getLatestDialog returns the newest one.
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (choice.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				list.performItemClick(list.getChildAt(i), i, i);
				shadowOf(Looper.getMainLooper()).idle();
				// Only the first entry whose text equals the choice is clicked.
				return;
			}
		}
		// Reached when no entry matches, so the test fails and names the missing choice.
		throw new AssertionError("no choice " + choice);
	}

	private static Preference find(PreferenceGroup group, String title) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			// A nested group is searched depth-first. Its match, or null, replaces the group
			// itself, so a group's own title is never compared.
			if (preference instanceof PreferenceGroup) preference = find((PreferenceGroup) preference, title);
			if (preference != null && title.equals(String.valueOf(preference.getTitle()))) return preference;
		}
		// Null when no preference anywhere in the tree has this title.
		return null;
	}
}
