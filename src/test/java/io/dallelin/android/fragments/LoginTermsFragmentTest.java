/*
 * Robolectric tests of the onboarding welcome screen. Each test launches onboarding and reads the
 * welcome pane from the login navigation host. Continue must lead to the AI writing step. The two
 * clickable spans in the terms text must start view intents for the terms page and the privacy
 * page.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import io.dallelin.android.R;
import io.dallelin.android.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.MailAccount;

/** S4: the welcome screen of onboarding, its terms and privacy links and Continue. */
@RunWith(RobolectricTestRunner.class)
public class LoginTermsFragmentTest {
	private LoginActivity login;

	private Fragment shown() {
		// Pending navigation runs before the current destination is read.
		shadowOf(Looper.getMainLooper()).idle();
		NavHostFragment host = (NavHostFragment) login.getSupportFragmentManager().findFragmentById(R.id.nav_host_login);
		return host.getChildFragmentManager().getPrimaryNavigationFragment();
	}

	private LoginTermsFragment welcome() {
		// The first destination after launch is the welcome screen.
		login = Robolectric.buildActivity(LoginActivity.class, MailAccount.launch()).setup().get();
		return (LoginTermsFragment) shown();
	}

	@Test
	public void continueLeadsToTheAiWritingStep() {
		welcome().outlets.btnContinue.performClick();

		// Continue moves to the AI writing startup screen.
		assertTrue(shown() instanceof CopilotStartupFragment);
	}

	@Test
	public void linksOpenTheTermsAndThePrivacyPages() {
		LoginTermsFragment welcome = welcome();
		Spanned links = (Spanned) welcome.outlets.termsAndPolicyLinks.getText();
		// The first span is expected to open the terms page and the second the privacy page.
		ClickableSpan[] spans = links.getSpans(0, links.length(), ClickableSpan.class);

		spans[0].onClick(welcome.outlets.termsAndPolicyLinks);
		// Each started intent is taken right after its click, because getNextStartedActivity
		// removes the intent it returns.
		Intent terms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		spans[1].onClick(welcome.outlets.termsAndPolicyLinks);
		Intent privacy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

		assertEquals(Intent.ACTION_VIEW, terms.getAction());
		assertEquals("https://mailclient.example/terms.html", terms.getDataString());
		assertEquals("https://mailclient.example/privacy.html", privacy.getDataString());
	}
}
