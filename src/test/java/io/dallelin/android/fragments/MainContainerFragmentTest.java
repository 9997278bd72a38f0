/*
 * Drives the main window's bottom tabs in one Robolectric-built MailListActivity and checks, after
 * each tab press, which fragment is on top. Every tab change is followed by idling the main
 * looper, so the queued fragment transactions run before topVisibleFragment is read. The steps go
 * Inbox, Search, the locked AI tab, Back, then Inbox again, and each one acts on the state the
 * step before it left.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.dallelin.android.R;
import io.dallelin.android.activities.MailListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** M7: the bottom tabs of the main window. */
@RunWith(RobolectricTestRunner.class)
public class MainContainerFragmentTest {
	@Test
	public void tabsSwitchBetweenInboxAndSearchAndTheAiTabStaysLocked() {
		MailListActivity activity = Robolectric.buildActivity(MailListActivity.class).setup().get();
		// Setup leaves work queued on the main looper; idling lets the first pane settle before
		// the first check.
		shadowOf(Looper.getMainLooper()).idle();
		BottomNavigationView tabs = activity.findViewById(R.id.bottom_nav_toolbar);
		assertTrue(activity.topVisibleFragment() instanceof MailListFragment);

		tabs.setSelectedItemId(R.id.app_bar_search);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.topVisibleFragment() instanceof SearchFragment);

		// The AI chat tab stays locked without a purchase: the premium pane opens and Search stays selected.
		tabs.setSelectedItemId(R.id.app_bar_dashboard);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.topVisibleFragment() instanceof PurchaseFragment);
		assertEquals(R.id.app_bar_search, tabs.getSelectedItemId());
		// Back leaves the premium pane before the Inbox tab is chosen.
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();

		tabs.setSelectedItemId(R.id.inbox);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.topVisibleFragment() instanceof MailListFragment);
	}
}
