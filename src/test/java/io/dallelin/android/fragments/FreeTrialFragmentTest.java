/*
 * Robolectric test of the end of onboarding: the plans screen, skipped while a referral trial of
 * two weeks is granted. Skipping must show the free-trial screen with the trial's length and mark
 * it shown in preferences. Continue then starts the inbox activity. The referral reward and the
 * shown flag are shared state, so both are reset after the test.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.idle;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.activities.LoginActivity;
import io.dallelin.android.activities.MailListActivity;

import managers.CanaryCoreReferralManager;
import managers.preferences.CanaryCorePreferencesManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.MailAccount;

/**
 * U5, U6: onboarding ends on the plans; skipping them with a granted trial of a week or more shows
 * the trial once, and Continue opens the inbox.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeTrialFragmentTest {
	/**
	 * Clears the reward and the shown flag, so later tests in the same process start without a
	 * trial.
	 */
	@After
	public void endTrial() {
		// A reward of 0 ends the trial granted below.
		CanaryCoreReferralManager.kRefer().giveReferReward(0);
		CanaryCorePreferencesManager.kPreferences().setBool(CanaryCorePreferencesManager.KEY_PREFS_SHOWN_FREE_TRIAL_SCREEN, false);
	}

	@Test
	public void skippingThePlansWithATrialShowsItOnceThenTheInbox() {
		Intent onboarding = MailAccount.launch();
		// The flag must start false, since the screen shows only once. The reward set next is a
		// Unix time in seconds: now plus 14 × 86,400 s plus 60 s, so the trial still counts 14
		// days when the screen reads it.
		CanaryCorePreferencesManager.kPreferences().setBool(CanaryCorePreferencesManager.KEY_PREFS_SHOWN_FREE_TRIAL_SCREEN, false);
		// The invite server granted two weeks.
		CanaryCoreReferralManager.kRefer().updateInvitationStatus(new JSONObject().put("reward", System.currentTimeMillis() / 1000 + 14 * 24 * 3600 + 60));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, onboarding).setup().get();
		idle();
		// The plans pane is opened directly on the login host, as onboarding would at its end.
		CanaryCorePanesManager.kPanes().showLoginPurchaseFragment();
		idle();
		NavHostFragment host = (NavHostFragment) login.getSupportFragmentManager().findFragmentById(R.id.nav_host_login);
		Fragment plans = host.getChildFragmentManager().getPrimaryNavigationFragment();
		assertEquals(PurchaseFragment.class, plans.getClass());

		Toolbar toolbar = plans.getView().findViewById(R.id.toolbar);
		// The Skip item is taken by position, as the second menu item.
		assertEquals(login.getString(R.string.Skip), toolbar.getMenu().getItem(1).getTitle().toString());
		// The device has been up for a while: the menu's double-tap guard counts from boot.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		((MenuBuilder) toolbar.getMenu()).performItemAction(toolbar.getMenu().getItem(1), 0);
		// Lets the navigation to the next destination run before it is read.
		idle();
		Fragment trial = host.getChildFragmentManager().getPrimaryNavigationFragment();
		assertEquals(FreeTrialFragment.class, trial.getClass());
		String title = ((TextView) trial.getView().findViewById(R.id.title)).getText().toString();
		// The 14 comes from the two-week reward set above; the title is the failure text.
		assertTrue(title, title.contains("14"));
		// Showing the trial sets the flag, which keeps the screen from showing again.
		assertTrue(CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_SHOWN_FREE_TRIAL_SCREEN));

		trial.getView().findViewById(R.id.continueButton).performClick();
		idle();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Continue starts the inbox activity, checked by the recorded intent's class name.
		assertEquals(MailListActivity.class.getName(), next.getComponent().getClassName());
	}
}
