/*
 * Robolectric tests for the onboarding step that lists the accounts already on the device. One
 * test picks a listed account and expects the sign-in form prefilled with its address; the other
 * denies contacts access and expects the provider list. openExistingAccounts starts LoginActivity
 * with MailAccount.launch() and navigates straight to the step, and shown() drains the main looper
 * before it reads the primary fragment, so every read sees finished navigation.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import io.dallelin.android.R;
import io.dallelin.android.activities.LoginActivity;

import managers.CanaryCoreOnboardingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.MailAccount;

/** S6: picking an email account that is already on the device. */
@RunWith(RobolectricTestRunner.class)
public class AddExistingAccountFragmentTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private LoginActivity login;

	private Fragment shown() {
		// Queued main-looper work runs first, so any pending fragment transactions complete before
		// the primary fragment is read.
		shadowOf(Looper.getMainLooper()).idle();
		NavHostFragment host = (NavHostFragment) login.getSupportFragmentManager().findFragmentById(R.id.nav_host_login);
		return host.getChildFragmentManager().getPrimaryNavigationFragment();
	}

	/** Onboarding, then the existing-accounts step as the welcome screen's action opens it. */
	private Fragment openExistingAccounts() {
		login = Robolectric.buildActivity(LoginActivity.class, MailAccount.launch()).setup().get();
		// Uses the same navigation action as the welcome screen, without tapping through that
		// screen.
		NavHostFragment.findNavController(shown()).navigate(R.id.action_startupAnimationFragment_to_addExistingAccountFragment);
		return shown();
	}

	@Test
	public void pickingADeviceAccountOpensItsProvidersSignIn() {
		// Contacts access is granted before the step opens, so the step lists the device's
		// accounts instead of asking for permission.
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		// nanoTime makes the address different on every run.
		String address = "ann" + System.nanoTime() + "@icloud.com";
		shadowOf(AccountManager.get(app)).addAccount(new Account(address, "com.example.mail"));
		// Two accounts of different types are added; the list must show both, and row 1 must be
		// the mail account, because picking it has to set the onboarding username to that address.
		shadowOf(AccountManager.get(app)).addAccount(new Account("Ann's phone", "com.example.phone"));
		Fragment existing = openExistingAccounts();

		ListView list = existing.requireView().findViewById(R.id.existing_accounts);
		// The adapter is set asynchronously, so it is polled for before the rows are counted.
		MailAccount.waitUntil("the device's accounts", () -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		// getView builds row 1 outside the ListView, and the click on its R.id.account child runs
		// that row's own listener.
		list.getAdapter().getView(1, null, list).findViewById(R.id.account).performClick();

		MailAccount.waitUntil("the sign-in form", () -> shown() instanceof LoginListFragment);
		assertEquals(address, CanaryCoreOnboardingManager.kOnboard().loginObject.username);
	}

	@Test
	public void withoutContactsAccessItGoesToTheProviderList() {
		openExistingAccounts();
		// Without the grant, opening the step requests permissions, and the first permission
		// requested must be READ_CONTACTS.
		String[] asked = shadowOf(login).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.READ_CONTACTS, asked[0]);

		// The denial is delivered through the activity's callback with the request's own code, the
		// way the system reports a result.
		login.onRequestPermissionsResult(shadowOf(login).getLastRequestedPermission().requestCode, asked, new int[]{PackageManager.PERMISSION_DENIED});

		assertTrue(shown() instanceof ProviderListFragment);
	}
}
