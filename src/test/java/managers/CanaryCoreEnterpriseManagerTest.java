/*
 * Builds a dynamic link around an enterprise registration link and opens it in MainActivity. It
 * then checks that the licence and email from the key parameter are stored, and that while the
 * licence is not authenticated, neither a purchase nor a gated feature is unlocked. Firebase work
 * is driven by idling the main looper, and @After clears the stored values.
 */
package managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import io.dallelin.android.activities.MainActivity;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shared.CCPurchaseManager;

/** U12: an enterprise link names the organisation's licence and the user; the licence server here refuses it. */
@RunWith(RobolectricTestRunner.class)
public class CanaryCoreEnterpriseManagerTest {
	@After
	public void forgetLicence() {
		CanaryCoreEnterpriseManager.kEnterprise().updateWithEmail(null, null);
	}

	@Test
	public void enterpriseLinkStoresTheLicenceAndARefusedLicenceUnlocksNothing() throws Exception {
		Uri deepLink = Uri.parse("https://mailapp.example/register?key=ACME42_ann@acme.example");
		AtomicReference<Uri> shortLink = new AtomicReference<>();
		FirebaseDynamicLinks.getInstance().createDynamicLink().setLink(deepLink).setDomainUriPrefix("https://install.app.example")
				.buildShortDynamicLink().addOnCompleteListener(task -> shortLink.set(task.getResult().getShortLink()));
		shadowOf(Looper.getMainLooper()).idle();

		Intent opened = new Intent(Intent.ACTION_VIEW, shortLink.get(), RuntimeEnvironment.getApplication(), MainActivity.class);
		Robolectric.buildActivity(MainActivity.class, opened).setup();
		// Polls up to 300 times with 10 ms sleeps, about three seconds, and stops once the email
		// is stored.
		for (int i = 0; i < 300 && !"ann@acme.example".equals(CanaryCoreEnterpriseManager.kEnterprise().enterpriseEmail); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}

		assertEquals("ann@acme.example", CanaryCoreEnterpriseManager.kEnterprise().enterpriseEmail);
		assertEquals("ACME42", CanaryCoreEnterpriseManager.kEnterprise().enterpriseLicense);
		// A further fixed second of idling lets the licence check settle before isAuthenticated is
		// read, since there is no value to poll for.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertFalse(CanaryCoreEnterpriseManager.kEnterprise().isAuthenticated());
		CCPurchaseManager.kPurchase().checkReceipt();
		assertFalse(CCPurchaseManager.kPurchase().hasPurchased());
		assertFalse(CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeThreadActions));
	}
}
