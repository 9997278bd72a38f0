/*
 * Robolectric test that opens the inbox with the isModal extra over a registered account and waits
 * for the Pro sheet to appear. It taps the sheet's buy button and checks that the sheet was
 * removed and that a purchase fragment is now among the activity's fragments.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import io.dallelin.android.R;
import io.dallelin.android.activities.MailListActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.MailAccount;

/** U7: the inbox opened as a modal launch offers Pro in a sheet, whose button opens the plans. */
@RunWith(RobolectricTestRunner.class)
public class GetProDialogFragmentTest {
	@Rule public MailAccount mail = new MailAccount();

	@Test
	public void sheetOffersProAndItsButtonOpensThePlans() {
		mail.register();
		// The isModal extra is what makes the inbox offer the sheet.
		Intent modal = new Intent(RuntimeEnvironment.getApplication(), MailListActivity.class).putExtra("isModal", true);
		MailListActivity activity = Robolectric.buildActivity(MailListActivity.class, modal).setup().get();
		// The sheet is shown later, so the test waits until a created sheet is found.
		MailAccount.waitUntil("the sheet", () -> sheet(activity) != null);

		GetProDialogFragment sheet = sheet(activity);
		sheet.getView().findViewById(R.id.buyCanary).performClick();
		// Runs the dismissal and the opening of the plans posted by the click.
		shadowOf(Looper.getMainLooper()).idle();

		// The sheet must be gone, and some fragment of the activity must be a purchase fragment.
		assertFalse(sheet.isAdded());
		boolean plans = false;
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) plans |= fragment instanceof PurchaseFragment;
		assertTrue(plans);
	}

	private static GetProDialogFragment sheet(MailListActivity activity) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			// A sheet counts only once its view exists, so findViewById on it cannot hit a null
			// view.
			if (fragment instanceof GetProDialogFragment && fragment.getView() != null) return (GetProDialogFragment) fragment;
		}
		return null;
	}
}
