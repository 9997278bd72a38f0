/*
 * Shows that Thread Actions under General opens the purchase page until a Pro+ bundle is on
 * record. After that, a toolbar slot takes a different action. setPurchased switches billing state
 * by writing the purchase manager's private field through reflection and then calling
 * checkReceipt. After the test, restore puts back the first slot's action and clears the purchase.
 * shown and click read and tap the page in the preferences nav host, so activity must be set
 * before either is used.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.findByTitle;
import static testsupport.Screens.idle;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import io.dallelin.android.R;
import io.dallelin.android.activities.PreferencesActivity;

import managers.CanaryCoreThreadActionsManager;

import objects.CCThreadAction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import shared.CCPurchaseManager;
import shared.impls.CCPurchaseManagerImplementation;

import testsupport.MailAccount;

/** PR5, U9: the thread-toolbar slots are a paid feature; once bought, a slot takes the chosen action. */
@RunWith(RobolectricTestRunner.class)
public class CustomizeThreadActionsFragmentTest {
	private PreferencesActivity activity;
	/**
	 * Null until the first slot's action is read; restore writes it back under allKeys().get(0),
	 * the same key the test changes.
	 */
	private CCThreadAction before;

	@After
	public void restore() throws Exception {
		if (before != null) {
			CanaryCoreThreadActionsManager.kThreadActions().setThreadAction(before, CanaryCoreThreadActionsManager.kThreadActions().allKeys().get(0));
		}
		setPurchased(false);
	}

	@Test
	public void slotsAreLockedUntilPurchasedThenTakeTheChosenAction() throws Exception {
		MailAccount.launch();
		// The inbox has started the purchase manager, which finds no Play Store to ask.
		CCPurchaseManager.kPurchase();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class).putExtra("FROM", "DRAWER");
		activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		idle();
		click(activity.getString(R.string.General));
		click(activity.getString(R.string.Thread_Actions));
		assertEquals(PurchaseFragment.class, shown().getClass());

		setPurchased(true);
		// Back returns to the General page, whose Thread Actions entry is tapped again now that
		// the purchase is set.
		activity.onBackPressed();
		idle();
		click(activity.getString(R.string.Thread_Actions));
		Fragment slots = shown();
		assertEquals(CustomizeThreadActionsFragment.class, slots.getClass());

		String key = CanaryCoreThreadActionsManager.kThreadActions().allKeys().get(0);
		before = CanaryCoreThreadActionsManager.kThreadActions().threadActionForKey(key);
		TextView label = slots.getView().findViewById(R.id.labelAction1);
		label.performClick();
		idle();
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Takes position 2 when 1 is checked and 1 otherwise, so the new title differs from the
		// checked one.
		int pick = choices.getCheckedItemPosition() == 1 ? 2 : 1;
		String title = String.valueOf(choices.getAdapter().getItem(pick));
		shadowOf(choices).performItemClick(pick);
		idle();

		assertEquals(title, CanaryCoreThreadActionsManager.kThreadActions().threadActionForKey(key).title);
		// Both the stored action and the label on screen must show the new title.
		assertEquals(title, label.getText().toString());
	}

	/** The test's own billing state: a Pro+ subscription on record, or none. */
	private static void setPurchased(boolean purchased) throws Exception {
		// The name must match the private field exactly or getDeclaredField throws
		// NoSuchFieldException; setAccessible lets set write it although it is private.
		java.lang.reflect.Field field = CCPurchaseManagerImplementation.class.getDeclaredField("mHasPurchasedProPlusYearlyBundle");
		field.setAccessible(true);
		field.set(CCPurchaseManager.kPurchase(), purchased);
		// checkReceipt runs after the write, so anything it works out comes from the new value.
		CCPurchaseManager.kPurchase().checkReceipt();
	}

	private Fragment shown() {
		NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_preferences);
		return host.getChildFragmentManager().getPrimaryNavigationFragment();
	}

	private void click(String title) {
		findByTitle(((PreferencesFragment) shown()).getPreferenceScreen(), title).performClick();
		idle();
	}

}
