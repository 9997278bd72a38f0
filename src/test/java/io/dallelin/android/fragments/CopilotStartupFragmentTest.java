/*
 * Runs the AI step of the login flow. aiStep starts LoginActivity, taps continue on the terms page
 * and returns the next destination as a CopilotStartupFragment. shown idles the main looper before
 * reading the primary fragment of the login nav host, so each read sees navigation that has
 * finished. One test uses a suggested prompt and expects result text plus a skip that leads to the
 * provider list. The other types its own prompt and expects an error toast, an empty result and a
 * usable skip.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.time.Duration;

import io.dallelin.android.R;
import io.dallelin.android.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testsupport.MailAccount;

/** S5, A11: trying AI writing during onboarding; the AI backend itself can't be reached here. */
@RunWith(RobolectricTestRunner.class)
public class CopilotStartupFragmentTest {
	/**
	 * Set by aiStep and read by shown, so aiStep must run first in each test.
	 */
	private LoginActivity login;

	private Fragment shown() {
		shadowOf(Looper.getMainLooper()).idle();
		NavHostFragment host = (NavHostFragment) login.getSupportFragmentManager().findFragmentById(R.id.nav_host_login);
		return host.getChildFragmentManager().getPrimaryNavigationFragment();
	}

	private CopilotStartupFragment aiStep() {
		login = Robolectric.buildActivity(LoginActivity.class, MailAccount.launch()).setup().get();
		((LoginTermsFragment) shown()).outlets.btnContinue.performClick();
		return (CopilotStartupFragment) shown();
	}

	@Test
	public void suggestedPromptWritesAnEmailThenSkipGoesOnToProviders() {
		CopilotStartupFragment ai = aiStep();

		ai.outlets.suggestion2.performClick();
		ai.outlets.btnContinue.performClick();
		// Moves the paused main looper 30 seconds ahead in fake time, so timed work started by the
		// suggestion can finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

		// Two openings are accepted, and the message shows the actual text on failure.
		assertTrue(ai.outlets.result.getText().toString(), ai.outlets.result.getText().toString().startsWith("Dear Boss") || ai.outlets.result.getText().toString().startsWith("Boss"));
		assertEquals(View.VISIBLE, ai.outlets.skip2.getVisibility());
		ai.outlets.skip2.performClick();
		assertTrue(shown() instanceof ProviderListFragment);
	}

	@Test
	public void ownPromptThatTheAiBackendCannotAnswerEndsInAMessage() {
		CopilotStartupFragment ai = aiStep();

		// The field takes focus first, as it would when typed into.
		ai.outlets.suggestion3.requestFocus();
		ai.outlets.suggestion3.setText("Invite the team to lunch");
		ai.outlets.suggestion3.onEditorAction(EditorInfo.IME_ACTION_GO);
		MailAccount.waitUntil("the AI request's end", () -> ShadowToast.getLatestToast() != null);

		assertEquals("Something went wrong!", ShadowToast.getTextOfLatestToast());
		assertEquals("", ai.outlets.result.getText().toString());
		assertTrue(ai.outlets.skip2.isEnabled());
		assertEquals(View.VISIBLE, ai.outlets.skip2.getVisibility());
	}
}
