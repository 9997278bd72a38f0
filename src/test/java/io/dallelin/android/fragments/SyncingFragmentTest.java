/*
 * Checks that a sync code scanned from another device brings its mail account back on a device
 * that has none. The test signs in to sync under a fresh user name, registers an account and polls
 * until the sync store holds exactly one CCSession. It then builds the code from that user name
 * and password, deletes the account locally, switches the credentials and turns sync off. Finally
 * it opens SyncingFragment with the code and waits for the account to reappear with its password
 * and for the notification step. The sync manager, preferences and accounts are process-wide
 * singletons, so the test sets sync off again at the end.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import core.shared.CCFirestoreManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.activities.LoginActivity;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreFirestoreManager;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import shared.impls.CCFirestoreManagerImplementation;

import testsupport.MailAccount;

/**
 * S16: restoring accounts from another device through its sync QR code. The camera and the barcode
 * reader can't run here; the test starts from the text the scanner hands on.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncingFragmentTest {
	/**
	 * Supplies the address, password and session used throughout; the test points mail.session at
	 * whichever copy of the account exists locally at each stage.
	 */
	@Rule public MailAccount mail = new MailAccount();

	/**
	 * Set once the activity is built; shown() reads it.
	 */
	private LoginActivity login;

	/**
	 * Idles the main looper first so pending navigation and fragment transactions finish before
	 * the primary navigation fragment is read.
	 */
	private Fragment shown() {
		shadowOf(Looper.getMainLooper()).idle();
		NavHostFragment host = (NavHostFragment) login.getSupportFragmentManager().findFragmentById(R.id.nav_host_login);
		return host.getChildFragmentManager().getPrimaryNavigationFragment();
	}

	@Test
	public void scannedCodeOfAnotherDeviceRestoresItsAccount() {
		// The other device: sync on, its account synced, its QR code as the sync settings show it.
		CCFirestoreManagerImplementation firestore = CanaryCoreFirestoreManager.kFirestore();
		// The nanoTime suffix gives a new sync user, so the wait below for exactly one synced
		// CCSession counts only this test's account.
		firestore.updateCredentials("sync" + System.nanoTime(), "sync-secret");
		firestore.authenticate();
		// Sync is turned on before the account is registered, because the wait below needs the
		// registered account to reach the sync store.
		CanaryCorePreferencesManager.kPreferences().setBool(CanaryCorePreferencesManager.KEY_PREFS_FIRESTORE_SYNC, true);
		CCSession original = mail.register();
		AtomicInteger synced = new AtomicInteger();
		// Each poll authenticates and, once signed in, asks for the count of CCSession items; the
		// count arrives through the callback into synced. A failed sign-in leaves synced at its
		// last value, so polling goes on until the count is 1.
		MailAccount.waitUntil("the account's sync", () -> {
			CCFirestoreManagerAndroid sync = (CCFirestoreManagerAndroid) firestore;
			sync.performAuthenticatedBlock(signedIn -> {
				if (signedIn) sync.countOfItems(CCSession.class, synced::set);
			});
			return synced.get() == 1;
		});
		// The scanned text is the sync user name followed by its password in angle brackets, e.g.
		// "user<pass>".
		String code = firestore.firebaseUsername() + "<" + firestore.firebasePassword() + ">";

		// This device: no account, not signed in to sync.
		AtomicBoolean deleted = new AtomicBoolean();
		CanaryCoreAccountsManager.kAccounts().deleteAccountAsync(original, false, deleted::set);
		// Deletion is asynchronous; the callback's flag is polled until it is true.
		MailAccount.waitUntil("the local deletion", deleted::get);
		// Cleared because the registered session no longer exists on this device.
		mail.session = null;
		// After this the device's own credentials and setting no longer lead to the synced
		// account, so it can only return through the scanned code.
		firestore.updateCredentials("someone-else", "other-secret");
		CanaryCorePreferencesManager.kPreferences().setBool(CanaryCorePreferencesManager.KEY_PREFS_FIRESTORE_SYNC, false);
		// Precondition: the account must be gone locally before the restore.
		assertNull(CanaryCoreAccountsManager.kAccounts().accountForUsername(mail.address));

		login = Robolectric.buildActivity(LoginActivity.class, MailAccount.launch()).setup().get();
		Bundle scanned = new Bundle();
		// The scanned text travels under the key "data" in the navigation arguments.
		scanned.putString("data", code);
		// Navigates from whichever screen LoginActivity shows first.
		NavHostFragment.findNavController(shown()).navigate(R.id.syncingFragment, scanned);

		MailAccount.waitUntil("the restored account", () -> CanaryCoreAccountsManager.kAccounts().accountForUsername(mail.address) != null);
		CCSession restored = CanaryCoreAccountsManager.kAccounts().accountForUsername(mail.address);
		mail.session = restored;
		// A matching IMAP password shows the credentials themselves came back through sync, not
		// just the address.
		assertEquals(mail.password, restored.imapPassword);
		// Either notification fragment counts as the next step after the restore.
		MailAccount.waitUntil("the notification step", () -> shown() instanceof NotificationRequestFragment || shown() instanceof PushNotificationRequestFragment);
		assertNotNull(restored.inbox());
		// Sync stays a setting of this test only.
		CanaryCorePreferencesManager.kPreferences().setBool(CanaryCorePreferencesManager.KEY_PREFS_FIRESTORE_SYNC, false);
	}
}
