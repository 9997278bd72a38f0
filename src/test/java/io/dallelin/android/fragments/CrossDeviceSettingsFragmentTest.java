/*
 * Turns on cross-device sync from the preferences and checks four results. The sync setting is
 * saved, the sync manager is signed in, the QR code decodes to the manager's username followed by
 * its password in angle brackets, and the first device entry is summarised as This device. The
 * test moves through the screens with idle and findByTitle from testsupport.Screens. It waits with
 * bounded loops of idle calls, and decode reads the QR bitmap back with ZXing. After the test the
 * sync setting is switched back off.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Screens.findByTitle;
import static testsupport.Screens.idle;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import io.dallelin.android.R;
import io.dallelin.android.activities.PreferencesActivity;
import io.dallelin.android.objects.CCPreferenceQRCode;

import managers.CanaryCoreFirestoreManager;
import managers.preferences.CanaryCorePreferencesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.MailAccount;

/** PR9: turning on cross-device sync signs in to sync, shows the pairing QR code and lists this device. */
@RunWith(RobolectricTestRunner.class)
public class CrossDeviceSettingsFragmentTest {
	@After
	public void turnSyncOff() {
		CanaryCorePreferencesManager.kPreferences().setBool(CanaryCorePreferencesManager.KEY_PREFS_FIRESTORE_SYNC, false);
	}

	@Test
	public void turningSyncOnShowsThePairingCodeAndThisDevice() throws Exception {
		MailAccount.launch();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class).putExtra("FROM", "DRAWER");
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		idle();
		// nav_host_preferences hosts the preference pages; shown reads its primary navigation
		// fragment.
		NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_preferences);
		findByTitle(((PreferencesFragment) shown(host)).getPreferenceScreen(), activity.getString(R.string.Cross_Device_Sync)).performClick();
		idle();
		CrossDeviceSettingsFragment sync = (CrossDeviceSettingsFragment) shown(host);

		// The switch is expected as the first preference on the sync page.
		SwitchPreferenceCompat toggle = (SwitchPreferenceCompat) sync.getPreferenceScreen().getPreference(0);
		toggle.performClick();
		// At most 200 idle passes, stopping as soon as hasAuthenticated is true; the assertions
		// below still fail if sign-in never completed.
		for (int i = 0; i < 200 && !CanaryCoreFirestoreManager.kFirestore().hasAuthenticated; i++) idle();
		assertTrue(CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_FIRESTORE_SYNC));
		assertTrue(CanaryCoreFirestoreManager.kFirestore().hasAuthenticated);

		PreferenceScreen screen = sync.getPreferenceScreen();
		// The screen grows after sign-in. Index 1 is read as the QR code and index 2 as the device
		// group, so at least three preferences are needed.
		for (int i = 0; i < 200 && screen.getPreferenceCount() < 3; i++) idle();
		CCPreferenceQRCode qr = (CCPreferenceQRCode) screen.getPreference(1);
		androidx.recyclerview.widget.RecyclerView list = sync.getListView();
		// The QR image view is read only after the list has been measured and laid out, so its
		// rows are bound.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 4000);
		Bitmap code = ((BitmapDrawable) qr.qrCodeImageView.getDrawable()).getBitmap();
		assertEquals(CanaryCoreFirestoreManager.kFirestore().firebaseUsername() + "<" + CanaryCoreFirestoreManager.kFirestore().firebasePassword() + ">", decode(code));
		Preference thisDevice = ((PreferenceGroup) screen.getPreference(2)).getPreference(0);
		assertEquals("This device", String.valueOf(thisDevice.getSummary()));
	}

	private static String decode(Bitmap bitmap) throws Exception {
		// getPixels fills one ARGB int per pixel, row by row, using the bitmap's width as the
		// stride. RGBLuminanceSource turns these into the grey values ZXing scans, and decode
		// throws if it finds no code.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}

	private static Fragment shown(NavHostFragment host) {
		return host.getChildFragmentManager().getPrimaryNavigationFragment();
	}

}
