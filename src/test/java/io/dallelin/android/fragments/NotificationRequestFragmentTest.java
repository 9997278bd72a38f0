/*
 * Tests the notification steps of onboarding inside a Robolectric LoginActivity whose nav host
 * shows one step at a time. step() registers the account, clears the onboarding modal flag, builds
 * the activity and navigates straight to the wanted destination. shown() idles the main looper and
 * then returns the nav host's primary navigation fragment, so each check sees the step that the
 * queued transactions produce. answerPermission() plays the prompt's part: it reads the last
 * permission request, grants it on the shadow only for a grant, and feeds the result back through
 * onRequestPermissionsResult. periodicCheckScheduled() reads WorkManager's unique work to tell
 * whether the periodic mail check is queued.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import io.dallelin.android.R;
import io.dallelin.android.activities.LoginActivity;

import managers.CanaryCoreOnboardingManager;
import managers.preferences.CanaryCorePreferencesManager;

import shared.CCNotificationsManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.MailAccount;

/**
 * S14, S15: the notification steps at the end of onboarding, after the account is registered. S21: the answer to the
 * permission prompt comes back through CCActivity.onRequestPermissionsResult to the permission's waiting caller.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationRequestFragmentTest {
	@Rule public MailAccount mail = new MailAccount();

	/**
	 * Shared by the permission shadow and by WorkManager lookups.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private LoginActivity login;

	private Fragment shown() {
		shadowOf(Looper.getMainLooper()).idle();
		NavHostFragment host = (NavHostFragment) login.getSupportFragmentManager().findFragmentById(R.id.nav_host_login);
		return host.getChildFragmentManager().getPrimaryNavigationFragment();
	}

	/** Onboarding with the account just registered, at the given notification step. */
	private Fragment step(int destination) {
		mail.register();
		// Set after registering and before the activity is built, so the activity starts with the
		// flag already off.
		CanaryCoreOnboardingManager.kOnboard().isModal = false;
		login = Robolectric.buildActivity(LoginActivity.class, MailAccount.launch()).setup().get();
		// Navigates from whatever step is first shown straight to the given destination id,
		// skipping the steps in between.
		NavHostFragment.findNavController(shown()).navigate(destination);
		return shown();
	}

	private void answerPermission(int result) {
		String[] asked = shadowOf(login).getLastRequestedPermission().requestedPermissions;
		// The prompt must have asked for POST_NOTIFICATIONS first; any other request fails here.
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked[0]);
		if (result == PackageManager.PERMISSION_GRANTED) {
			// Only a grant changes the shadow's permission state. For a denial only the result
			// code changes, and the app keeps whatever permission state the test set earlier.
			shadowOf(app).grantPermissions(asked);
		}
		// The request code is read back from the same last request, so the activity routes the
		// answer to the caller waiting on it.
		login.onRequestPermissionsResult(shadowOf(login).getLastRequestedPermission().requestCode, asked, new int[]{result});
	}

	@Test
	public void grantingNotificationsLeadsToThePushChoice() {
		NotificationRequestFragment ask = (NotificationRequestFragment) step(R.id.NotificationRequestFragment);

		ask.outlets.btnContinue.performClick();
		answerPermission(PackageManager.PERMISSION_GRANTED);

		assertTrue(shown() instanceof PushNotificationRequestFragment);
	}

	@Test
	public void refusingNotificationsFinishesOnboardingAtThePurchaseStep() {
		// Denied before onboarding starts, so the permission is already refused when the prompt is
		// requested.
		shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
		NotificationRequestFragment ask = (NotificationRequestFragment) step(R.id.NotificationRequestFragment);

		ask.outlets.btnContinue.performClick();
		answerPermission(PackageManager.PERMISSION_DENIED);

		// The message argument prints the fragment actually shown if the check fails.
		assertTrue(String.valueOf(shown()), shown() instanceof PurchaseFragment);
	}

	private boolean periodicCheckScheduled() {
		try {
			// get() blocks on the future WorkManager returns; any failure becomes an
			// AssertionError instead of a checked exception.
			List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("FetchNotificationTask").get();
			// Counts as scheduled only with exactly one entry under the name, in ENQUEUED state.
			// No entries, more than one, or work in any other state reads as not scheduled.
			return work.size() == 1 && work.get(0).getState() == WorkInfo.State.ENQUEUED;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void denyingPushSchedulesThePeriodicMailCheck() {
		PushNotificationRequestFragment push = (PushNotificationRequestFragment) step(R.id.pushNotificationRequestFragment);

		push.outlets.denyBtn.performClick();

		assertFalse(CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_USE_SERVER_NOTIFS));
		// Polled instead of asserted at once, so the schedule may land after the click returns.
		MailAccount.waitUntil("the periodic check", this::periodicCheckScheduled);
		assertTrue(String.valueOf(shown()), shown() instanceof PurchaseFragment);
	}

	@Test
	public void allowingPushUsesServerPushInsteadOfThePeriodicCheck() throws Exception {
		PushNotificationRequestFragment push = (PushNotificationRequestFragment) step(R.id.pushNotificationRequestFragment);

		push.outlets.btnContinue.performClick();

		assertTrue(CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_USE_SERVER_NOTIFS));
		assertTrue(CCNotificationsManager.kNotifier().canUsePushNotifications());
		// Checked once, without waiting: this holds when nothing was queued under the name by the
		// time the click returned.
		assertFalse(periodicCheckScheduled());
		assertTrue(String.valueOf(shown()), shown() instanceof PurchaseFragment);
	}
}
