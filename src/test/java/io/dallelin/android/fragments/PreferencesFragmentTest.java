package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.FragmentNavigator;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import io.dallelin.android.R;
import io.dallelin.android.activities.PreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Preferences open from the drawer on their root list, and a row leads to its screen (PR1). */
@RunWith(RobolectricTestRunner.class)
public class PreferencesFragmentTest {
	@Test
	public void rootOpensAndSecurityRowNavigates() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class).putExtra("FROM", "DRAWER");
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_preferences);
		NavController nav = host.getNavController();
		assertEquals(R.id.preferencesFragment, nav.getCurrentDestination().getId());

		Fragment root = host.getChildFragmentManager().getPrimaryNavigationFragment();
		Preference security = findByTitle(((PreferencesFragment) root).getPreferenceScreen(), activity.getString(R.string.Security));
		assertNotNull(security);
		security.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(SecurityFragment.class.getName(), ((FragmentNavigator.Destination) nav.getCurrentDestination()).getClassName());
	}

	private static Preference findByTitle(PreferenceGroup group, String title) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			if (title.equals(String.valueOf(preference.getTitle()))) return preference;
			if (preference instanceof PreferenceGroup) {
				Preference found = findByTitle((PreferenceGroup) preference, title);
				if (found != null) return found;
			}
		}
		return null;
	}
}
