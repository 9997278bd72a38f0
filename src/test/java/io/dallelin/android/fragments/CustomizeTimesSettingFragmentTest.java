/*
 * Checks the snooze time settings. A row's button opens a dialog of number pickers, and Done saves
 * the choice. The row then shows it, and the snooze manager's wake time follows it. openSnoozePage
 * starts PreferencesActivity, asks the panes manager for the customise-times pane, and returns the
 * SnoozeSettingFragment found among the activity's fragments. row lays out the list before reading
 * a row, so its button exists. One test sets the later-today offset and the other the tomorrow
 * time.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.PreferenceCategory;
import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.activities.PreferencesActivity;
import io.dallelin.android.objects.CCPreferenceSnooze;

import java.util.Calendar;

import managers.CanaryCoreAlertDialogManager;
import managers.preferences.CanaryCorePreferencesManager;
import managers.server.CanaryCoreSnoozeManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Z9 (also PR6): the snooze and send-later times are customised in the preferences and used by snooze. */
@RunWith(RobolectricTestRunner.class)
public class CustomizeTimesSettingFragmentTest {
	/** The times are process-wide preferences: other tests expect the defaults. */
	@After
	public void restoreDefaultTimes() {
		// Later-today goes back to 3, while the tomorrow key is removed rather than set.
		CanaryCorePreferencesManager.kPreferences().setInteger(CanaryCoreSnoozeManager.PREF_TIME_TODAY(CanaryCoreSnoozeManager.SNOOZE_PREFIX), 3);
		CanaryCorePreferencesManager.kPreferences().removeKey(CanaryCoreSnoozeManager.PREF_TIME_TOMORROW(CanaryCoreSnoozeManager.SNOOZE_PREFIX));
	}

	@Test
	public void laterTodayOffsetIsSavedAndUsedBySnooze() {
		// Written before the page opens, so the dialog starts from 3 whatever an earlier test left
		// behind.
		CanaryCorePreferencesManager.kPreferences().setInteger(CanaryCoreSnoozeManager.PREF_TIME_TODAY(CanaryCoreSnoozeManager.SNOOZE_PREFIX), 3);
		SnoozeSettingFragment page = openSnoozePage();
		CCPreferenceSnooze today = row(page, 0);
		// The dialog opens on the stored offset (3 hours by default).
		today.snoozeOptionButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		NumberPicker offset = ShadowDialog.getLatestDialog().findViewById(R.id.snooze_offset);
		assertEquals(3, offset.getValue());

		offset.setValue(5);
		ShadowDialog.getLatestDialog().findViewById(R.id.done).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The row label shows the offset as +5 Hours once Done has been handled.
		assertEquals("+5 Hours", today.snoozeOptionButton.getText().toString());
		long wake = CanaryCoreSnoozeManager.kSnooze().wakeTimeForSnoozeTag("SNOOZE_TODAY", CanaryCoreSnoozeManager.SNOOZE_PREFIX).getTime();
		// The expected wake time is now plus 5 × 3,600,000 ms, which is 18,000,000 ms; up to 61
		// seconds may separate the manager's clock read from this one.
		assertTrue(Math.abs(wake - (System.currentTimeMillis() + 5 * 3600_000L)) < 61_000);
	}

	@Test
	public void tomorrowAtNoonStaysNoon() {
		SnoozeSettingFragment page = openSnoozePage();
		CCPreferenceSnooze tomorrow = row(page, 1);
		tomorrow.snoozeOptionButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The pickers are looked up under the decor view of the latest dialog.
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((NumberPicker) dialog.findViewById(R.id.snooze_hour)).setValue(12);
		((NumberPicker) dialog.findViewById(R.id.snooze_minute)).setValue(30);
		((NumberPicker) dialog.findViewById(R.id.snooze_am_pm)).setValue(2);
		// With hour 12, minute 30 and the am/pm picker at 2, the label must read 12:30 PM.
		dialog.findViewById(R.id.done).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("12:30 PM", tomorrow.snoozeOptionButton.getText().toString());
		Calendar wake = Calendar.getInstance();
		wake.setTime(CanaryCoreSnoozeManager.kSnooze().wakeTimeForSnoozeTag("SNOOZE_TOMORROW", CanaryCoreSnoozeManager.SNOOZE_PREFIX));
		// HOUR_OF_DAY runs from 0 to 23, so 12 here means noon.
		assertEquals(12, wake.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, wake.get(Calendar.MINUTE));
	}

	private static SnoozeSettingFragment openSnoozePage() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class).putExtra("FROM", "DRAWER");
		ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
		// Empties the shared alert-dialog queue first, so dialogs queued before this page opens
		// are dropped.
		CanaryCoreAlertDialogManager.kDialog().getAlertDialogQueue().clear();
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		// The page is opened through the panes manager rather than by tapping through the
		// preferences, and the assertion then checks the nav controller is at
		// customizeTimesSettingFragment.
		CanaryCorePanesManager.kPanes().showCustomizeTimesPane();
		shadowOf(Looper.getMainLooper()).idle();
		NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_preferences);
		assertEquals(R.id.customizeTimesSettingFragment, host.getNavController().getCurrentDestination().getId());
		// The snooze page is searched among the activity's own fragments; if it isn't there, the
		// AssertionError ends the test.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof SnoozeSettingFragment) {
				return (SnoozeSettingFragment) fragment;
			}
		}
		throw new AssertionError("no snooze page shown");
	}

	private static CCPreferenceSnooze row(SnoozeSettingFragment page, int index) {
		RecyclerView list = page.getListView();
		// EXACTLY specs of 1080 by 2000, then a layout of the same size, so the rows are bound
		// before a row's button is used.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 2000);
		// Rows sit in the screen's first category; the tests use index 0 for later today and 1 for
		// tomorrow.
		return (CCPreferenceSnooze) ((PreferenceCategory) page.getPreferenceScreen().getPreference(0)).getPreference(index);
	}
}
