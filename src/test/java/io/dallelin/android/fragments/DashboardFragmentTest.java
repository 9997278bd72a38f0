/*
 * Robolectric tests that open the inbox over a registered account, use its toolbar menu to reach
 * the dashboard pane, and check where the dashboard's rows and links lead. Each test fires a menu
 * action and reads the top visible pane from the panes manager. It then searches that pane's
 * RecyclerView for the row whose view holder has a given type. The list is measured and laid out
 * by hand so its rows exist as children before the search. Screens that a sheet may cover are
 * looked for among all of the activity's fragments.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Screens.idle;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.activities.MailListActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.MailAccount;

/** X3, X5: the inbox's dashboard shows the app progress, which leads to the feature tutorials; read receipts are paid.
 * X4: the tracked sent emails are listed behind this read-receipts gate (ReadReceiptFragment has no opener). */
@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {
	/**
	 * Test account rule; register() below ties it to a session before the inbox is built.
	 */
	@Rule public MailAccount mail = new MailAccount();

	private MailListActivity activity;

	@Before
	public void openInbox() {
		// The account is registered before the activity is built, so the inbox opens with a
		// session; idle() then drains the main-looper work that setup posted.
		mail.register();
		activity = Robolectric.buildActivity(MailListActivity.class).setup().get();
		idle();
	}

	@Test
	public void dashboardLeadsThroughAppProgressToAFeatureTutorial() {
		// The dashboard item on the mail list's toolbar; menu() idles afterwards, so the pane is
		// in place when it is read.
		menu(R.id.app_bar_dashboard);
		Fragment dashboard = CanaryCorePanesManager.kPanes().getTopVisibleFragment();
		assertEquals(DashboardFragment.class, dashboard.getClass());

		// The click target is the overlay view inside the progress row, not the row itself.
		View progress = row(list(dashboard.getView()), io.dallelin.android.holders.DashboardProgressBarViewHolder.class).findViewById(R.id.buttonOverlay);
		progress.performClick();
		idle();
		Fragment discovery = CanaryCorePanesManager.kPanes().getTopVisibleFragment();
		assertEquals(FeatureDiscoveryFragment.class, discovery.getClass());

		// The first tutorial row found among the laid-out children is opened.
		row(list(discovery.getView()), io.dallelin.android.holders.FeatureTutorialViewHolder.class).performClick();
		idle();
		assertTrue(shows(FeatureTutorialFragment.class));
	}

	@Test
	public void readReceiptsOnTheFreePlanOfferTheUpgrade() {
		menu(R.id.read_receipt);
		Fragment receipts = CanaryCorePanesManager.kPanes().getTopVisibleFragment();
		// The read-receipts menu item opens the same DashboardFragment class, here showing the
		// upgrade notice instead of the list.
		assertEquals(DashboardFragment.class, receipts.getClass());
		TextView notice = receipts.getView().findViewById(R.id.upgrade_text);
		assertTrue(notice.isShown());
		// The notice must begin with the first part of the limited-plan text, so a different
		// message fails here before its link is tried.
		assertTrue(notice.getText().toString().startsWith(activity.getString(R.string.Limited_text_part1)));

		((Spanned) notice.getText()).getSpans(0, notice.getText().length(), ClickableSpan.class)[0].onClick(notice);
		idle();
		// The purchase screen may sit under a completion sheet, hence shows() rather than the top
		// pane.
		assertTrue(shows(PurchaseFragment.class));
	}

	/** A feature-completion sheet may pop up over the screen, so the screen is looked for among the shown ones. */
	private boolean shows(Class<? extends Fragment> type) {
		// Every fragment the activity's manager holds is checked; true on the first visible
		// instance of the type, false if none.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(fragment) && fragment.isVisible()) return true;
		}
		return false;
	}

	private void menu(int id) {
		// Menu actions go through the mail list fragment's main toolbar, whatever pane is on top.
		MailListFragment list = CanaryCorePanesManager.kPanes().getMailListFragment();
		// performIdentifierAction with flags 0 runs the item's action as a tap would.
		list.outlets.mainToolbar.getMenu().performIdentifierAction(id, 0);
		idle();
	}

	private static RecyclerView list(View view) {
		RecyclerView rows = firstList(view);
		// Exact specs of 1080 by 6000 px give the list a tall viewport, so rows far down the
		// adapter are bound and attached before row() searches the children.
		rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 1080, 6000);
		return rows;
	}

	private static View row(RecyclerView rows, Class<?> holderType) {
		// Only attached children are searched, so a row beyond the laid-out height is reported as
		// missing.
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (holderType.isInstance(rows.getChildViewHolder(rows.getChildAt(i)))) return rows.getChildAt(i);
		}
		// Fails the test with the holder's simple name when no row matches.
		throw new AssertionError("no " + holderType.getSimpleName() + " row");
	}

	private static RecyclerView firstList(View view) {
		// Depth-first search in child order; returns the first RecyclerView found, or null when
		// the tree has none.
		if (view instanceof RecyclerView) return (RecyclerView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				RecyclerView found = firstList(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}
}
