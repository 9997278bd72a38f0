package io.dallelin.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.dallelin.android.R;
import io.dallelin.android.fragments.LoginTermsFragment;

/** S1, S4: with no account yet, the launcher's startup opens onboarding on its welcome screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void launchWithoutAccountOpensTheWelcomeScreen() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			Thread.sleep(20);
		}
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		NavHostFragment host = (NavHostFragment) login.getSupportFragmentManager().findFragmentById(R.id.nav_host_login);
		Fragment shown = host.getChildFragmentManager().getPrimaryNavigationFragment();
		assertTrue(shown instanceof LoginTermsFragment);
	}
}
