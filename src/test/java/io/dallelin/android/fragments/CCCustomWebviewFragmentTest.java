/*
 * A Robolectric test that opens PreferencesActivity, taps the Help row on the top-level
 * PreferencesFragment, and checks that navigation then shows CCCustomWebviewFragment with its
 * WebView pointed at the help page. shown() returns whichever fragment the NavHostFragment holds
 * as primary, so calling it after the click sees the new screen.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.findByTitle;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import io.dallelin.android.R;
import io.dallelin.android.activities.PreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.MailAccount;

/** X1: Help in the preferences opens the help centre in the app's web view. */
@RunWith(RobolectricTestRunner.class)
public class CCCustomWebviewFragmentTest {
	@Test
	public void helpOpensTheHelpCentre() {
		// Called only for its side effects; the intent it returns is not used in this test.
		MailAccount.launch();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class).putExtra("FROM", "DRAWER");
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_preferences);
		findByTitle(((PreferencesFragment) shown(host)).getPreferenceScreen(), activity.getString(R.string.Help)).performClick();
		// The navigation triggered by the click runs on the main looper, so the looper is drained
		// before the new fragment is read.
		shadowOf(Looper.getMainLooper()).idle();

		Fragment help = shown(host);
		assertEquals(CCCustomWebviewFragment.class, help.getClass());
		WebView page = help.getView().findViewById(R.id.webview);
		// Robolectric's WebView shadow records the URL passed to loadUrl instead of fetching it,
		// so the recorded value is compared directly.
		assertEquals("https://mailclient.example/help/category/android/", shadowOf(page).getLastLoadedUrl());
	}

	private static Fragment shown(NavHostFragment host) {
		return host.getChildFragmentManager().getPrimaryNavigationFragment();
	}
}
