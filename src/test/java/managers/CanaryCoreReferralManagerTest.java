/*
 * Covers three parts of the referral manager. An invite from a registered account fails and shows
 * an explaining dialog. A short link made by the app's link manager and opened in MainActivity
 * records the invite ID. An invite-server reply marks mailboxes as invited and grants a trial that
 * unlocks features until giveReferReward(0) ends it. Asynchronous steps are awaited with the idle
 * helper, and @After ends any trial so that later tests start without one.
 */
package managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.navigation.fragment.NavHostFragment;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.activities.MainActivity;
import io.dallelin.android.activities.PreferencesActivity;
import io.dallelin.android.fragments.InviteFriendFragment;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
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
 * U10, U11, U5: inviting needs the sender's sign-in with the vendor; an install from a referral link
 * carries the invite; the reward the invite server grants is a trial.
 */
@RunWith(RobolectricTestRunner.class)
public class CanaryCoreReferralManagerTest {
	@Rule public MailAccount mail = new MailAccount();

	@After
	public void endTrial() {
		CanaryCoreReferralManager.kRefer().giveReferReward(0);
	}

	@Test
	public void invitingAFriendNeedsTheSendersSignInWithTheVendor() throws Exception {
		mail.register();
		Intent drawer = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class).putExtra("FROM", "DRAWER");
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, drawer).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The refer-friend pane is requested through the panes manager, and idling lets navigation
		// land on InviteFriendFragment as the primary destination.
		CanaryCorePanesManager.kPanes().showReferFriendWindow();
		shadowOf(Looper.getMainLooper()).idle();
		NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_preferences);
		assertEquals(InviteFriendFragment.class, host.getChildFragmentManager().getPrimaryNavigationFragment().getClass());

		AtomicReference<Boolean> invited = new AtomicReference<>();
		// The reference starts null, so the wait can tell "no answer yet" apart from a false
		// answer.
		CanaryCoreReferralManager.kRefer().inviteMailbox("friend@example.org", invited::set);
		idle(() -> invited.get() != null);

		// The account's vendor sign-in, which the invite server needs, can't be reached here.
		assertFalse(invited.get());
		assertFalse(CanaryCoreReferralManager.kRefer().isMailBoxInvited("friend@example.org"));
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals(activity.getString(R.string.This_account_cannot_be_used_to_refer_a_friend), message.getText().toString());
	}

	@Test
	public void referralLinkFromTheAppsOwnGeneratorCarriesTheInvite() throws Exception {
		AtomicReference<String> shortLink = new AtomicReference<>();
		CanaryCoreLinkManager.kLinks().generateDynamicLink("INV-77", (ok, link) -> shortLink.set(link));
		idle(() -> shortLink.get() != null);

		Intent opened = new Intent(Intent.ACTION_VIEW, Uri.parse(shortLink.get()), RuntimeEnvironment.getApplication(), MainActivity.class);
		Robolectric.buildActivity(MainActivity.class, opened).setup();
		// Waits until MainActivity's handling of the opened link has stored the invite ID.
		idle(() -> "INV-77".equals(CanaryCoreReferralManager.kRefer().getInvitedID()));

		assertEquals("INV-77", CanaryCoreReferralManager.kRefer().getInvitedID());
		// The invite server that would accept it is not reachable here.
		assertTrue(CanaryCoreReferralManager.kRefer().shouldAcceptInvitation());
	}

	@Test
	public void rewardFromTheInviteServerIsATrialOfEveryFeature() {
		// Seconds since the epoch one week ahead, that is now plus 604800.
		long inAWeek = System.currentTimeMillis() / 1000 + TimeUnit.DAYS.toSeconds(7);
		// The same address appears twice, first pending and then accepted, and isMailBoxInvited
		// still reports it as invited.
		JSONObject reply = new JSONObject("{\"invites\":[{\"invited_email\":\"bob@example.org\",\"status\":\"pending\"},"
				+ "{\"invited_email\":\"bob@example.org\",\"status\":\"accepted\"}],\"reward\":" + inAWeek + "}");
		CanaryCoreReferralManager.kRefer().updateInvitationStatus(reply);

		assertTrue(CanaryCoreReferralManager.kRefer().isMailBoxInvited("bob@example.org"));
		assertTrue(CCPurchaseManager.kPurchase().isTrialValid());
		// Seven days minus the moments already elapsed is about 6.99 days, and the expected 6
		// shows that only whole days are counted.
		assertEquals(6, CCPurchaseManager.kPurchase().trialRemainingDays());
		assertTrue(CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeThreadActions));
		assertFalse(CCPurchaseManager.kPurchase().hasPurchased());

		CanaryCoreReferralManager.kRefer().giveReferReward(0);
		assertFalse(CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeThreadActions));
	}

	/**
	 * Polls the condition up to 300 times, idling the main looper and sleeping 10 ms each round,
	 * for about three seconds at most. On timeout it returns without error, so the caller's
	 * asserts report the failure.
	 */
	private static void idle(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
