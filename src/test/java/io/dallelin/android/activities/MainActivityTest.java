package io.dallelin.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.fragments.LoginTermsFragment;

import managers.CanaryCoreDraftsManager;

import objects.CCComposeBuilder;
import objects.CCSession;

import org.robolectric.shadows.ShadowWebView;

import testsupport.MailAccount;

/** S1, S4: the launcher's startup opens onboarding on its welcome screen, or the inbox once an account exists. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule public MailAccount mail = new MailAccount();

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

	@Test
	public void launchWithAnAccountOpensTheInbox() {
		mail.register();

		Intent next = MailAccount.launch();

		assertEquals(MailListActivity.class.getName(), next.getComponent().getClassName());
	}

	/** S2: a compose left unsent when the app went away opens again when it is next started. */
	@Test
	public void relaunchReopensTheUnsentCompose() {
		CCSession account = mail.register();
		ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
		CCComposeBuilder unsent = new CCComposeBuilder();
		unsent.to = new ArrayList<>();
		unsent.cc = new ArrayList<>();
		unsent.bcc = new ArrayList<>();
		unsent.subject = "Half written";
		unsent.baseHtml = "<p>Dear</p>";
		unsent.attachments = new ArrayList<>();
		unsent.inlineForwardedAttachments = new ArrayList<>();
		unsent.isDraft = true;
		unsent.fromSession = account;
		CanaryCoreDraftsManager.kDrafts().saveCurrentComposeMailAsDraft(unsent);
		CanaryCorePanesManager.kPanes().checkedForLastComposeDraft = false;

		Robolectric.buildActivity(MailListActivity.class, MailAccount.launch()).setup();

		MailAccount.waitUntil("the compose pane", () -> CanaryCorePanesManager.kPanes().composeFragment != null);
		MailAccount.waitUntil("its subject", () -> "Half written".contentEquals(CanaryCorePanesManager.kPanes().composeFragment.outlets.textSub.getText()));
		assertNull(CanaryCoreDraftsManager.kDrafts().getLastComposeMailDraft());
	}
}
