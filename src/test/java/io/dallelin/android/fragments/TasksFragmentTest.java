/*
 * Checks that the Tasks screen reached from the preferences lists the inbox's IDLE operation under
 * an "IDLE" heading. The test registers an account, opens PreferencesActivity as from the drawer,
 * clicks the Tasks preference and asserts that TasksFragment is shown. It then polls the list
 * until a row's text contains the IDLE task for the account's inbox. The helpers lay out the
 * RecyclerView by hand and flatten each row's views into one string for matching.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.findByTitle;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.R;
import io.dallelin.android.activities.PreferencesActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.MailAccount;

/** X8: the Tasks screen lists the mail operations that are running, such as the inbox's IDLE, grouped by kind. */
@RunWith(RobolectricTestRunner.class)
public class TasksFragmentTest {
	@Rule public MailAccount mail = new MailAccount();

	@Test
	public void runningOperationsAreListed() {
		mail.register();
		// The extra FROM=DRAWER selects how PreferencesActivity opens.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class).putExtra("FROM", "DRAWER");
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_preferences);
		// findByTitle searches the preference screen for the entry titled with the Tasks string,
		// and the click navigates to it.
		findByTitle(((PreferencesFragment) shown(host)).getPreferenceScreen(), activity.getString(R.string.Tasks)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment tasks = shown(host);
		assertEquals(TasksFragment.class, tasks.getClass());

		RecyclerView rows = tasks.getView().findViewById(R.id.recyclerView);
		// listed runs on every poll and re-lays out the list each time, so rows added after the
		// screen opened are seen.
		MailAccount.waitUntil("the inbox's IDLE task", () -> listed(rows, "IDLE (" + mail.address + " (Inbox))"));
		// The first row's text is exactly "IDLE", with nothing else, so it is the group heading
		// above the task rows.
		assertEquals("IDLE", texts(rows.getChildAt(0)));
	}

	private static boolean listed(RecyclerView rows, String task) {
		// The RecyclerView gets no layout pass in the test; exact measure specs of 1080 by 4000
		// and a layout make it bind rows for its current data, with room for many of them.
		rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 1080, 4000);
		for (int i = 0; i < rows.getChildCount(); i++) {
			// contains, so a row may hold more text than the task name.
			if (texts(rows.getChildAt(i)).contains(task)) return true;
		}
		return false;
	}

	/**
	 * A TextView gives its text. A ViewGroup gives its children's texts joined depth-first with no
	 * separator, and any other view gives "". So a row with TextViews "IDLE" and " (x)" reads
	 * "IDLE (x)".
	 */
	private static String texts(View view) {
		if (view instanceof TextView) return ((TextView) view).getText().toString();
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
		return all.toString();
	}

	/**
	 * Does not idle the looper; callers idle it first.
	 */
	private static Fragment shown(NavHostFragment host) {
		return host.getChildFragmentManager().getPrimaryNavigationFragment();
	}
}
