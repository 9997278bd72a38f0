/*
 * Robolectric test that opens preferences as the drawer does and goes to the enterprise screen
 * with no validated licence. From there it takes the screen's Request Access button and checks
 * that tapping it starts a view intent for the enterprise page. Screens are read as the primary
 * navigation fragment of the preferences NavHostFragment, and the enterprise list is laid out by
 * hand so its rows exist before the button is looked for.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.findByTitle;
import static testsupport.Screens.idle;

import android.content.Intent;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.R;
import io.dallelin.android.activities.PreferencesActivity;

import managers.CanaryCoreEnterpriseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.MailAccount;

/** U13: without a validated licence the enterprise screen offers to request access, which opens the enterprise page. */
@RunWith(RobolectricTestRunner.class)
public class EnterpriseFragmentTest {
	@Test
	public void withoutALicenceTheScreenOffersToRequestAccess() {
		// Prepares the app launch state; its returned intent is not needed here.
		MailAccount.launch();
		// The FROM extra set to DRAWER is how the drawer opens preferences.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class).putExtra("FROM", "DRAWER");
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		idle();
		NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_preferences);
		// The Enterprise row is found by its title anywhere in the current preference screen.
		findByTitle(((PreferencesFragment) shown(host)).getPreferenceScreen(), activity.getString(R.string.Enterprise)).performClick();
		idle();
		Fragment enterprise = shown(host);
		assertEquals(EnterpriseFragment.class, enterprise.getClass());
		// Precondition: no enterprise licence is authenticated, which is the state where the
		// request button is shown.
		assertFalse(CanaryCoreEnterpriseManager.kEnterprise().isAuthenticated());

		RecyclerView rows = findList(enterprise.getView());
		// measure(0, 0) passes UNSPECIFIED specs of size 0 for both sides, so the rows take their
		// natural size before the 1080 by 2000 px layout.
		rows.measure(0, 0);
		rows.layout(0, 0, 1080, 2000);
		Button request = null;
		// The loop stops at the first visible request button; if none is found, request stays null
		// and the text check fails the test.
		for (int i = 0; i < rows.getChildCount() && request == null; i++) {
			Button button = rows.getChildAt(i).findViewById(R.id.btnRequestAccess);
			if (button != null && button.isShown()) request = button;
		}
		assertEquals(activity.getString(R.string.Request_Access), request.getText().toString());
		request.performClick();
		idle();

		// Robolectric records started activities; the next one is the intent the button fired.
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://mailclient.example/enterprise.html", opened.getDataString());
	}

	private static RecyclerView findList(android.view.View view) {
		// Depth-first: the first RecyclerView in child order, or null.
		if (view instanceof RecyclerView) return (RecyclerView) view;
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				RecyclerView found = findList(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	private static Fragment shown(NavHostFragment host) {
		// The navigation host's primary fragment is the destination currently shown.
		return host.getChildFragmentManager().getPrimaryNavigationFragment();
	}

}
