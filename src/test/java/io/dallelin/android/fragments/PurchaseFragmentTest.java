package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.activities.PreferencesActivity;

import managers.CCFeatureType;
import managers.CanaryCoreFeatureManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import shared.CCPurchaseManager;

/** U1, U9: with no Play Store on the device, the plans show unpaid and every paid gate stays locked. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseFragmentTest {
	private PreferencesActivity activity;

	@Before
	public void openPreferences() {
		PackageInfo webView = new PackageInfo();
		webView.packageName = "com.android.webview";
		ShadowWebView.setCurrentWebViewPackage(webView);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class).putExtra("FROM", "DRAWER");
		activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		idle();
	}

	@Test
	public void withoutPlayStoreThePlansShowUnpaidAndBuyingSaysUnavailable() {
		CanaryCorePanesManager.kPanes().showPremiumPane();
		idle();
		PurchaseFragment purchase = (PurchaseFragment) shown();
		RecyclerView plans = purchase.getView().findViewById(R.id.recyclerViewForPlans);
		assertEquals(2, plans.getAdapter().getItemCount());
		assertEquals(View.GONE, purchase.getView().findViewById(R.id.purchasedString).getVisibility());
		assertFalse(CCPurchaseManager.kPurchase().hasPurchased());
		assertFalse(CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeThreadActions));

		View yearly = plans.findViewHolderForAdapterPosition(0).itemView;
		assertEquals(activity.getString(R.string.Yearly), ((TextView) yearly.findViewById(R.id.recommendPlan)).getText().toString());
		yearly.performClick();
		idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(CCPurchaseManager.kPurchase().getIsPurchasing());
		assertFalse(CCPurchaseManager.kPurchase().hasPurchased());
	}

	private Fragment shown() {
		NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_preferences);
		return host.getChildFragmentManager().getPrimaryNavigationFragment();
	}

	private static void idle() {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
