package shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import core.objects.CCApplication;

import java.util.concurrent.atomic.AtomicReference;

import managers.CanaryCoreLinkManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import resource.LocalStrings;

import shared.impls.CCPurchaseManagerImplementation;

/** The facades reach the Android implementations that the application's factory registers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CCApplication.class)
public class CCFacadesTest {
	@Test
	public void facadesGiveTheAndroidResults() {
		assertEquals("Cancel", CCLocalizationManager.STR(LocalStrings.Cancel));
		assertEquals(System.currentTimeMillis() / 1000.0, CCTime.kSystemTime(), 5);

		CCSharedPreference.appGroupDefaults().putString("channel", "inbox");
		assertEquals("inbox", CCSharedPreference.appGroupDefaults().getString("channel", null));
	}

	/** SecureSend metadata from the server is read back with numbers as doubles (P13). */
	@Test
	public void linkMetadataKeepsServerValues() throws Exception {
		CanaryCoreLinkManager.kLinks().setMetadata(new JSONObject(
				"{\"expiry\":1700000000,\"owner\":\"ann@mail.example\",\"to\":[\"bob@mail.example\",\"bad address\"]}"), "mid1");

		CCLinkMetadata metadata = CanaryCoreLinkManager.kLinks().getMetadataForMid("mid1");
		assertEquals(1.7e9, metadata.expiry(), 0);
		assertEquals("ann@mail.example", metadata.sender().getAddress());
		assertEquals(1, metadata.to().size());
	}

	/** Without a store or server purchase the user is unpaid: no plan, no trial, no paid-plan services. */
	@Test
	public void withoutPurchaseNothingIsUnlocked() {
		CCPurchaseManagerImplementation purchases = CCPurchaseManager.kPurchase();
		assertFalse(purchases.hasPurchased());
		assertFalse(purchases.isTrialValid());

		AtomicReference<JSONObject> authInfo = new AtomicReference<>(new JSONObject());
		purchases.authInfo(authInfo::set);
		assertNull(authInfo.get());
	}
}
