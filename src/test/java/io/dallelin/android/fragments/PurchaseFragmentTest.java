/*
 * Drives the preferences screen under Robolectric to check the premium pane when no store billing
 * can be reached. Each test starts from openPreferences, which launches the app through
 * MailAccount and opens PreferencesActivity with the drawer's extra. The premium pane is then
 * opened through the process-wide panes manager and read back, either from the preferences nav
 * host through shown() or as the panes manager's top visible fragment. The first test checks the
 * plan list, and that tapping a plan only raises a dialog while the purchase manager stays unpaid.
 * The second registers an account, opens the inbox, and checks that Restore asks for an account in
 * a bottom sheet and leaves no purchase username set.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.idle;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.activities.MailListActivity;
import io.dallelin.android.activities.PreferencesActivity;
import io.dallelin.android.sheets.CCBottomSheet;

import managers.CCFeatureType;
import managers.CanaryCoreFeatureManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import shared.CCPurchaseManager;

import testsupport.MailAccount;

/**
 * U1, U9: with no Play Store on the device, the plans show unpaid and every paid gate stays
 * locked. U3, U4: restoring asks which account the purchases belong to. U8: unpaid, the purchased plan (whose details
 * list the devices) stays hidden (the devices on a licence come only from the purchase server, unreachable here).
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseFragmentTest {
	/**
	 * Rule-managed test mail account; only the restore test registers it with the app, so the
	 * plans test runs with no account.
	 */
	@Rule public MailAccount mail = new MailAccount();

	private PreferencesActivity activity;

	@Before
	public void openPreferences() {
		// The app is launched through MailAccount before the activity is built, and the
		// FROM=DRAWER extra opens the preferences the way the drawer does.
		MailAccount.launch();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class).putExtra("FROM", "DRAWER");
		activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		// Runs queued main-thread work so the screen has settled before each test body reads it.
		idle();
	}

	@Test
	public void withoutPlayStoreThePlansShowUnpaidAndBuyingSaysUnavailable() {
		// The pane is opened through the panes manager rather than by a tap, and idle() lets the
		// navigation land before shown() reads the nav host.
		CanaryCorePanesManager.kPanes().showPremiumPane();
		idle();
		PurchaseFragment purchase = (PurchaseFragment) shown();
		RecyclerView plans = purchase.getView().findViewById(R.id.recyclerViewForPlans);
		// Two plan rows are expected, and the purchased-plan label stays GONE because
		// hasPurchased() is false.
		assertEquals(2, plans.getAdapter().getItemCount());
		assertEquals(View.GONE, purchase.getView().findViewById(R.id.purchasedString).getVisibility());
		assertFalse(CCPurchaseManager.kPurchase().hasPurchased());
		// A paid feature, here thread actions, stays locked while unpaid.
		assertFalse(CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeThreadActions));

		// Adapter position 0 holds the plan labelled Yearly.
		View yearly = plans.findViewHolderForAdapterPosition(0).itemView;
		assertEquals(activity.getString(R.string.Yearly), ((TextView) yearly.findViewById(R.id.recommendPlan)).getText().toString());
		// With no store, tapping the plan shows a dialog instead of starting a purchase, so the
		// purchasing flag and the paid state both stay false.
		yearly.performClick();
		idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(CCPurchaseManager.kPurchase().getIsPurchasing());
		assertFalse(CCPurchaseManager.kPurchase().hasPurchased());
	}

	@Test
	public void restoreWithoutAPurchaseAccountAsksWhichAccount() {
		// The account is registered and MailListActivity is built first, because the account sheet
		// is later looked up in the inbox's fragment manager, not the preferences activity's.
		mail.register();
		MailListActivity inbox = Robolectric.buildActivity(MailListActivity.class).setup().get();
		idle();
		CanaryCorePanesManager.kPanes().showPremiumPane();
		idle();
		PurchaseFragment purchase = (PurchaseFragment) CanaryCorePanesManager.kPanes().getTopVisibleFragment();
		Toolbar toolbar = purchase.getView().findViewById(R.id.toolbar);
		// The toolbar's first menu item must be Restore; performItemAction on the MenuBuilder
		// fires it as a tap would.
		assertEquals(activity.getString(R.string.Restore), toolbar.getMenu().getItem(0).getTitle().toString());
		((MenuBuilder) toolbar.getMenu()).performItemAction(toolbar.getMenu().getItem(0), 0);
		idle();

		// The sheet is found by its setAccount tag. Row 0 is its prompt, and row 1 is the
		// registered account marked Unavailable.
		CCBottomSheet sheet = (CCBottomSheet) inbox.getSupportFragmentManager().findFragmentByTag("setAccount");
		ListView accounts = sheet.getView().findViewById(R.id.listView);
		assertEquals(activity.getString(R.string.Select_your_account_to_continue), accounts.getAdapter().getItem(0).toString());
		// The vendor's sign-in for the account can't be reached here, so it can't be chosen.
		assertEquals(mail.address + " " + activity.getString(R.string.Unavailable), accounts.getAdapter().getItem(1).toString());
		// Tapping the unavailable account leaves the purchase manager with no username, so nothing
		// is restored.
		shadowOf(accounts).performItemClick(1);
		idle();
		assertNull(CCPurchaseManager.kPurchase().username());
	}

	/**
	 * Returns the fragment the preferences nav host shows now, which is its child manager's
	 * primary navigation fragment.
	 */
	private Fragment shown() {
		NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_preferences);
		return host.getChildFragmentManager().getPrimaryNavigationFragment();
	}
}
