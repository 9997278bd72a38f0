/*
 * Robolectric tests of adding an account from the provider list in LoginActivity. Typing an
 * address and tapping add, or tapping a provider row, must lead to the right next step: the
 * sign-in form, an OAuth request, an in-app sign-in page, or a refusal. providers launches the
 * list for a further account, installBrowser registers a fake browser so OAuth flows can start,
 * and signInRequest waits for the request handed to AppAuth. Results are read from the nav host's
 * primary fragment, the onboarding manager's login object, the OAuth request's fields, and dialogs
 * or field errors. Enterprise configurations are disconnected after each test.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.appbar.MaterialToolbar;

import io.dallelin.android.R;
import io.dallelin.android.activities.LoginActivity;
import io.dallelin.android.activities.MailListActivity;

import managers.CanaryCoreEnterpriseManager;
import managers.CanaryCoreOnboardingManager;

import objects.CCEnterpriseConfig;

import shared.CCRealm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import testsupport.MailAccount;

/**
 * S7, S8, S9, S10, S19: adding an account from the provider list, by address or by provider. S8, S9 (Google,
 * Outlook.com, Yahoo OAuth) run up to the request handed to AppAuth or the provider's sign-in page, and back from a
 * sign-in cancelled in the browser; the consent and token exchange need the providers' servers. U14: enterprise configs.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderListFragmentTest {
	/**
	 * Provides the registered account whose address the refusal test re-enters, plus the launch
	 * and waitUntil helpers.
	 */
	@Rule public MailAccount mail = new MailAccount();

	private final Application app = RuntimeEnvironment.getApplication();
	private LoginActivity login;

	/**
	 * Idles before reading, so a navigation just triggered has finished and its fragment is
	 * primary.
	 */
	private Fragment shown() {
		shadowOf(Looper.getMainLooper()).idle();
		NavHostFragment host = (NavHostFragment) login.getSupportFragmentManager().findFragmentById(R.id.nav_host_login);
		return host.getChildFragmentManager().getPrimaryNavigationFragment();
	}

	/** The sign-in window for a further account, as the drawer's "+" opens it. */
	private ProviderListFragment providers() {
		MailAccount.launch();
		CanaryCoreOnboardingManager.kOnboard().resetLoginObject();
		login = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("isFirstAccount", false)).setup().get();
		return (ProviderListFragment) shown();
	}

	/**
	 * Types the address and taps add. Navigation or errors that follow are posted, so callers read
	 * them through shown or waitUntil.
	 */
	private void add(ProviderListFragment providers, String address) {
		providers.outlets.accountText.setText(address);
		providers.outlets.addAccount.performClick();
	}

	/** The device has a browser, as the OAuth sign-ins need. */
	private void installBrowser() {
		PackageInfo browser = new PackageInfo();
		browser.packageName = "com.example.browser";
		// The package gets one three-byte signature, so its signature array is not empty.
		browser.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
		ComponentName main = new ComponentName(browser.packageName, "com.example.browser.Main");
		// A VIEW filter for http and https in the BROWSABLE and DEFAULT categories, attached to
		// the package's main activity, so a web intent resolves to this package.
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_BROWSABLE);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		web.addDataScheme("https");
		shadowOf(app.getPackageManager()).installPackage(browser);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, web);
	}

	@After
	public void dropEnterpriseConfigs() {
		CanaryCoreEnterpriseManager.kEnterprise().disconnectWithCompletion(null);
	}

	/** U14: a provider configuration that the organisation provisioned (kept from an earlier enterprise sync). */
	@Test
	public void enterpriseConfigurationComesFirstAndFillsTheSignInForm() throws Exception {
		MailAccount.launch();
		// Any enterprise state is cleared before the single configuration is saved.
		CanaryCoreEnterpriseManager.kEnterprise().disconnectWithCompletion(null);
		// Both servers use SSL; the SMTP port, 465, is the value the test later expects in the
		// login object.
		JSONObject config = new JSONObject().put("id", "c1").put("name", "ACME Mail").put("tab", "IMAP")
				.put("imapHostname", "imap.acme.example").put("imapPort", 993).put("imapSSL", 1)
				.put("smtpHostname", "smtp.acme.example").put("smtpPort", 465).put("smtpSSL", 1);
		CCRealm.kRealm().saveEnterpriseObjects(new ArrayList<>(Collections.singletonList(new CCEnterpriseConfig(config))));
		ProviderListFragment providers = providers();
		// Rows exist only after layout, so the wait is for at least one child.
		MailAccount.waitUntil("the providers", () -> providers.recyclerView.getChildCount() > 0);

		assertEquals("ACME Mail", ((android.widget.TextView) providers.recyclerView.getChildAt(0).findViewById(R.id.provider_list_text)).getText().toString());
		// Tapping the first row must copy the configuration's hosts and SMTP port into the login
		// object before the sign-in form shows.
		providers.recyclerView.getChildAt(0).performClick();

		MailAccount.waitUntil("the sign-in form", () -> shown() instanceof LoginListFragment);
		assertEquals("imap.acme.example", CanaryCoreOnboardingManager.kOnboard().loginObject.imapHostname);
		assertEquals("smtp.acme.example", CanaryCoreOnboardingManager.kOnboard().loginObject.smtpHostname);
		assertEquals(465, CanaryCoreOnboardingManager.kOnboard().loginObject.smtpPort);
	}

	@Test
	public void drawerPlusOpensTheProviderList() {
		mail.register();
		MailListActivity main = Robolectric.buildActivity(MailListActivity.class, MailAccount.launch()).setup().get();

		((MaterialToolbar) main.findViewById(R.id.navToolbar)).getMenu().performIdentifierAction(1, 0);

		Intent next = shadowOf(app).getNextStartedActivity();
		login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertTrue(shown() instanceof ProviderListFragment);
	}

	@Test
	public void addressOfAKnownProviderOpensThatProvidersSignInForm() {
		ProviderListFragment providers = providers();

		add(providers, "ann@icloud.com");

		MailAccount.waitUntil("the sign-in form", () -> shown() instanceof LoginListFragment);
		assertEquals("ann@icloud.com", CanaryCoreOnboardingManager.kOnboard().loginObject.username);
		assertEquals("imap.mail.me.com", CanaryCoreOnboardingManager.kOnboard().loginObject.provider.imapServices.get(0).hostname);
	}

	@Test
	public void addressesThatCannotBeAddedAreRefused() {
		mail.register();
		ProviderListFragment providers = providers();

		add(providers, "ann-at-example");
		assertEquals("Please enter a valid email address", String.valueOf(providers.outlets.accountText.getError()));

		add(providers, mail.address);
		assertTrue(shown() instanceof ProviderListFragment);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void gmailAddressStartsGooglesSignInInTheBrowser() {
		installBrowser();
		ProviderListFragment providers = providers();

		add(providers, "ann@gmail.com");

		// The AppAuth request is rebuilt from the authRequest extra. It must target the expected
		// authorization host, carry the address as login hint, have a client ID and include a mail
		// scope.
		AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(signInRequest().intent.getStringExtra("authRequest"));
		assertEquals("accounts.google.com", request.configuration.authorizationEndpoint.getHost());
		assertEquals("ann@gmail.com", request.loginHint);
		assertNotNull(request.clientId);
		assertTrue(request.scope, request.scope.contains("mail.google.com"));
	}

	@Test
	public void googleSignInCancelledInTheBrowserReturnsToTheProviders() {
		installBrowser();
		ProviderListFragment providers = providers();
		add(providers, "ann@gmail.com");
		ShadowActivity.IntentForResult started = signInRequest();
		// The progress holder is VISIBLE while the sign-in is out in the browser.
		assertEquals(View.VISIBLE, providers.outlets.progressBarHolder.getVisibility());

		// The cancellation comes back as AppAuth's USER_CANCELED_AUTH_FLOW intent under
		// RESULT_CANCELED. The holder must then become INVISIBLE and the list must remain.
		shadowOf(login).receiveResult(started.intent, Activity.RESULT_CANCELED, AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW.toIntent());

		MailAccount.waitUntil("the providers again", () -> providers.outlets.progressBarHolder.getVisibility() == View.INVISIBLE);
		assertTrue(shown() instanceof ProviderListFragment);
	}

	/** The OAuth request the app handed to AppAuth, under request code 1002. */
	private ShadowActivity.IntentForResult signInRequest() {
		AtomicReference<ShadowActivity.IntentForResult> started = new AtomicReference<>();
		MailAccount.waitUntil("the sign-in request (request code 1002)", () -> {
			// Each poll takes one started activity from the queue; one with another request code
			// is dropped, and the first with code 1002 is kept.
			ShadowActivity.IntentForResult next = shadowOf(login).getNextStartedActivityForResult();
			if (next != null && next.requestCode == 1002) started.set(next);
			return started.get() != null;
		});
		return started.get();
	}

	@Test
	public void yahooAddressOpensYahoosSignInPageInTheApp() throws Exception {
		installBrowser();
		ProviderListFragment providers = providers();

		add(providers, "ann@yahoo.com");

		// This address opens EmbeddedOAuthFragment inside the app. Its url host must contain the
		// provider's name and its login_hint parameter must be the typed address.
		MailAccount.waitUntil("the sign-in page", () -> shown() instanceof EmbeddedOAuthFragment);
		Uri page = Uri.parse(((EmbeddedOAuthFragment) shown()).url);
		assertTrue(page.getHost(), page.getHost().contains("yahoo"));
		assertEquals("ann@yahoo.com", page.getQueryParameter("login_hint"));
	}

	@Test
	public void office365SignInThatCannotReachMicrosoftReturnsToTheProviders() {
		installBrowser();
		ProviderListFragment providers = providers();
		// Waits for at least five rows, then taps the one at index 4. The test expects to stay on
		// the provider list with the progress holder INVISIBLE.
		MailAccount.waitUntil("the providers", () -> providers.recyclerView.getChildCount() > 4);

		providers.recyclerView.getChildAt(4).performClick();

		assertTrue(shown() instanceof ProviderListFragment);
		assertEquals(View.INVISIBLE, providers.outlets.progressBarHolder.getVisibility());
	}
}
