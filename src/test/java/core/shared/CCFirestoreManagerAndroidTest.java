/*
 * Signs into Firestore with fixed test credentials, turns on Firestore sync, writes an automatic
 * Cc/Bcc type of 2 for one session, then removes the local preference so that the value can only
 * come back through the listener on the user's root document. await polls the condition while
 * idling the main looper, where the listener's callbacks are run.
 */
package core.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import managers.CanaryCoreAutoRecipientManager;
import managers.CanaryCoreFirestoreManager;
import managers.preferences.CanaryCorePreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shared.impls.CCFirestoreManagerImplementation;

/** Cross-device sync of the automatic Cc/Bcc setting through the user's Firestore root document (K6, PR10). */
@RunWith(RobolectricTestRunner.class)
public class CCFirestoreManagerAndroidTest {
	@Test
	public void autoRecipientTypeComesBackFromTheUserRoot() throws InterruptedException {
		CCFirestoreManagerImplementation firestore = CanaryCoreFirestoreManager.kFirestore();
		firestore.updateCredentials("sync-user", "sync-password-1");
		firestore.authenticate();
		await(() -> firestore.hasAuthenticated);
		CanaryCorePreferencesManager.kPreferences().setBool(CanaryCorePreferencesManager.KEY_PREFS_FIRESTORE_SYNC, true);

		CanaryCoreAutoRecipientManager.kAutoRecipients().setTypeForSession(2, "ann@example.org");
		// Drop the local copy before the root listener hears of the write.
		CanaryCorePreferencesManager.kPreferences().removeKey(CanaryCorePreferencesManager.KEY_PREFS_AUTO_RECIPIENTS);
		// With the local key removed the manager reports 0, which proves that the 2 awaited next
		// comes back through sync.
		assertEquals(0, CanaryCoreAutoRecipientManager.kAutoRecipients().typeForSession("ann@example.org"));

		await(() -> CanaryCoreAutoRecipientManager.kAutoRecipients().typeForSession("ann@example.org") == 2);
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// At most 500 polls 10 ms apart, about 5 seconds; if the condition still fails, the
		// assertTrue after the loop fails the test.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}
}
