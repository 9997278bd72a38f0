package core.shared;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.dallelin.android.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import managers.CCFeatureType;
import managers.CanaryCoreFeatureManager;
import shared.CCPurchaseManager;

@RunWith(RobolectricTestRunner.class)
public class ScratchPurchaseTest {
	@Test
	public void start() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		Robolectric.buildActivity(MainActivity.class).setup();
		for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
		System.out.println("PURCHASING " + CCPurchaseManager.kPurchase().getIsPurchasing() + " hasPurchased " + CCPurchaseManager.kPurchase().hasPurchased()
			+ " unlocked " + CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeThreadActions));
	}
}
