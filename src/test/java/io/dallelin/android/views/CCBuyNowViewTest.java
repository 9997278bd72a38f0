/*
 * Checks the buy-now bar in MailListActivity for a registered account. The bar is first red and
 * shows the purchase manager's trial text. It turns to the highlight colour once a referral reward
 * grants a trial, and clicking it adds a PurchaseFragment. The @After hook calls
 * giveReferReward(0) so that the trial granted here does not stay in the manager reached through
 * kRefer().
 */
package io.dallelin.android.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.dallelin.android.R;
import io.dallelin.android.activities.MailListActivity;
import io.dallelin.android.fragments.PurchaseFragment;

import managers.CanaryCoreReferralManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import shared.CCPurchaseManager;
import testsupport.MailAccount;

/** U15: the inbox's buy-now bar shows the trial's state, red once it is over, and opens the plans. */
@RunWith(RobolectricTestRunner.class)
public class CCBuyNowViewTest {
	@Rule public MailAccount mail = new MailAccount();

	@After
	public void endTrial() {
		CanaryCoreReferralManager.kRefer().giveReferReward(0);
	}

	@Test
	public void barShowsTheTrialStateAndOpensThePlans() {
		mail.register();
		MailListActivity activity = Robolectric.buildActivity(MailListActivity.class).setup().get();
		View bar = activity.findViewById(R.id.buyNow);
		TextView label = activity.findViewById(R.id.buyNowTextView);
		// The bar's visibility and background are polled because they are set only after the
		// activity has started.
		MailAccount.waitUntil("the bar", () -> bar.getVisibility() == View.VISIBLE && bar.getBackground() instanceof ColorDrawable);
		assertEquals(Color.RED, ((ColorDrawable) bar.getBackground()).getColor());
		assertEquals(CCPurchaseManager.kPurchase().trialString(), label.getText().toString());

		// The invite server granted a trial of three days.
		CanaryCoreReferralManager.kRefer().updateInvitationStatus(new JSONObject().put("reward", System.currentTimeMillis() / 1000 + 3 * 24 * 3600));
		// The reward above is in seconds since the epoch: now plus 3*24*3600 = 259200, which is
		// three days. The bar repaints on its own, so its colour is polled.
		MailAccount.waitUntil("the trial colour", () -> ((ColorDrawable) bar.getBackground()).getColor() == activity.getColor(R.color.highlightColor));
		assertEquals(CCPurchaseManager.kPurchase().trialString(), label.getText().toString());

		bar.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		boolean plans = false;
		// A PurchaseFragment anywhere in the activity's fragment manager shows that the plans were
		// opened.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) plans |= fragment instanceof PurchaseFragment;
		assertTrue(plans);
	}
}
