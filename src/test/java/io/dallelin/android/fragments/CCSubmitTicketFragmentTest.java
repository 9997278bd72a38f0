/*
 * A Robolectric test that shows the support-ticket form over MailListActivity, checks that its
 * email field holds the account's address, fills in subject and message, and submits. It counts
 * the shown dialogs before submitting, then waits until a new dialog has appeared and no
 * CCProgressDialog fragment remains. At that point the latest dialog must be closed and the form
 * still visible.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.activities.MailListActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.MailAccount;

/**
 * X2, X12: a support ticket is prefilled with the account's address; submitting shows progress
 * until the support backend answers, which it can't here, so the form stays open.
 */
@RunWith(RobolectricTestRunner.class)
public class CCSubmitTicketFragmentTest {
	@Rule public MailAccount mail = new MailAccount();

	@Test
	public void ticketIsPrefilledAndAFailedSubmitKeepsTheForm() {
		mail.register();
		MailListActivity activity = Robolectric.buildActivity(MailListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		CanaryCorePanesManager.kPanes().showSubmitTicketFragment();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment ticket = CanaryCorePanesManager.kPanes().getTopVisibleFragment();
		assertEquals(CCSubmitTicketFragment.class, ticket.getClass());
		// The address is prefilled from the registered account; the test types nothing into this
		// field.
		assertEquals(mail.address, ((TextView) ticket.getView().findViewById(R.id.email)).getText().toString());

		((TextView) ticket.getView().findViewById(R.id.subject)).setText("Sync stops");
		((TextView) ticket.getView().findViewById(R.id.message)).setText("The inbox stops syncing after a while.");
		// The dialogs already shown are counted first, so the wait can tell that the submit added
		// one.
		int shown = ShadowDialog.getShownDialogs().size();
		ticket.getView().findViewById(R.id.submit).performClick();

		// Both conditions are needed: the count stops the wait from passing before the progress
		// dialog appears, and the null check waits for it to be removed.
		MailAccount.waitUntil("the backend's answer", () -> ShadowDialog.getShownDialogs().size() > shown && progress(activity) == null);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ticket.isVisible());
	}

	/**
	 * Returns the first CCProgressDialog among the activity's top-level fragments, or null when
	 * none is attached.
	 */
	private static CCProgressDialog progress(MailListActivity activity) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof CCProgressDialog) return (CCProgressDialog) fragment;
		}
		return null;
	}
}
