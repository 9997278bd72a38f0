/*
 * Tests of the manual IMAP/SMTP sign-in form against the local mail server of the MailAccount
 * rule, plus two other ways into the form. Onboarding is launched, the form is shown for a login
 * type, and fields are filled through the view holders of the form's RecyclerView. Each holder is
 * found by its field name. Results are read from the onboarding login object, the form's status
 * views, the navigation host's current destination, or the account session. Waits poll for
 * outcomes that arrive after server round trips.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.activities.LoginActivity;
import io.dallelin.android.holders.LoginListBaseViewHolder;
import io.dallelin.android.holders.LoginListFieldButton;
import io.dallelin.android.holders.LoginListFieldEditText;
import io.dallelin.android.holders.LoginListFieldSpinner;
import io.dallelin.android.holders.LoginListFieldSwitch;
import io.dallelin.android.models.LoginListViewModel;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreMailProvidersManager;
import managers.CanaryCoreOnboardingManager;

import objects.CCSession;
import objects.enumerations.LoginType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import testsupport.MailAccount;

/** S11, S12, S17: the manual IMAP/SMTP sign-in form, against a local mail server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class LoginListFragmentTest {
	/**
	 * Local IMAP/SMTP server and the account on it.
	 */
	@Rule public MailAccount mail = new MailAccount();

	private LoginActivity login;

	/** The app's onboarding, then the "Other" provider's form, as ProviderListFragment opens it. */
	private LoginListFragment openForm() {
		// Clears any login state left by an earlier test before the form is built.
		CanaryCoreOnboardingManager.kOnboard().resetLoginObject();
		openLogin();
		// The generic login type gives the form for the Other provider.
		CanaryCorePanesManager.kPanes().showLoginPaneForType(LoginType.LOGIN_ANY);
		return (LoginListFragment) shown();
	}

	private Fragment shown() {
		// Pending navigation runs before the destination is read.
		shadowOf(Looper.getMainLooper()).idle();
		NavHostFragment host = (NavHostFragment) login.getSupportFragmentManager().findFragmentById(R.id.nav_host_login);
		return host.getChildFragmentManager().getPrimaryNavigationFragment();
	}

	private LoginListBaseViewHolder row(LoginListFragment form, String name) {
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = form.outlets.accountRv;
		// Only rows currently attached to the list are searched; rows with no field are skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			LoginListBaseViewHolder holder = (LoginListBaseViewHolder) list.getChildViewHolder(list.getChildAt(i));
			if (holder.field != null && holder.field.name.equals(name)) {
				return holder;
			}
		}
		// A missing field fails the test by name.
		throw new AssertionError("no row " + name);
	}

	private void type(LoginListFragment form, String name, Object text) {
		((LoginListFieldEditText) row(form, name)).outlets.textField.setText(String.valueOf(text));
	}

	private void openLogin() {
		// Onboarding is started from the launch intent the test support prepares.
		login = Robolectric.buildActivity(LoginActivity.class, MailAccount.launch()).setup().get();
	}

	/** Fills the advanced form the way a user does and presses Sign In. */
	private void signIn(LoginListFragment form, String password) {
		// The address and password go first; the advanced switch is clicked before the server rows
		// are looked up, and row() fails if a field is not among the attached rows.
		type(form, LoginListViewModel.kFieldEmailAddress, mail.address);
		type(form, LoginListViewModel.kFieldPassword, password);
		((LoginListFieldSwitch) row(form, LoginListViewModel.kFieldToggleAdvanced)).outlets.accSwitch.performClick();
		// Host and port come from the local server, so the form targets it.
		type(form, LoginListViewModel.kFieldIMAPHostname, mail.server.getImap().getBindTo());
		type(form, LoginListViewModel.kFieldIMAPPort, mail.server.getImap().getPort());
		((LoginListFieldSpinner) row(form, LoginListViewModel.kFieldIMAPSecurity)).outlets.spinner.setSelection(0);
		type(form, LoginListViewModel.kFieldSMTPHostname, mail.server.getSmtp().getBindTo());
		// Both security spinners are set to position 0, and the insecure-certificate switch is
		// turned on, before Sign In.
		type(form, LoginListViewModel.kFieldSMTPPort, mail.server.getSmtp().getPort());
		((LoginListFieldSpinner) row(form, LoginListViewModel.kFieldSMTPSecurity)).outlets.spinner.setSelection(0);
		((LoginListFieldSwitch) row(form, LoginListViewModel.kFieldInsecureCertificate)).outlets.accSwitch.performClick();
		((LoginListFieldButton) row(form, LoginListViewModel.kFieldSignIn)).outlets.btnSignIn.performClick();
	}

	@Test
	public void rightSettingsLeadToPersonalizeWithTheValidatedSession() {
		LoginListFragment form = openForm();

		signIn(form, mail.password);
		// A valid sign-in moves onboarding to the personalize step.
		MailAccount.waitUntil("the personalize step", () -> shown() instanceof PersonalizeFragment);

		CCSession session = CanaryCoreOnboardingManager.kOnboard().loginObject.validatedSession;
		assertEquals(mail.address, session.username());
		assertEquals(mail.server.getImap().getPort(), session.imapPort);
		// Connection type 0 matches the spinner position 0 chosen in signIn().
		assertEquals(0, session.imapConnectionType);
		assertEquals(mail.server.getSmtp().getPort(), session.smtpPort);
	}

	@Test
	public void wrongPasswordStaysOnTheFormWithAMessage() {
		LoginListFragment form = openForm();

		// The server refuses this password.
		signIn(form, "wrong-password");
		String refused = login.getString(R.string.Please_check_username_password);
		// The refusal shows up as the status text once the server answers.
		MailAccount.waitUntil("the refusal", () -> refused.contentEquals(form.outlets.loginStatus.getText()));

		assertTrue(shown() instanceof LoginListFragment);
		// After the refusal the form stays usable: Sign In is enabled again and the progress bar
		// is gone.
		assertTrue(((LoginListFieldButton) row(form, LoginListViewModel.kFieldSignIn)).outlets.btnSignIn.isEnabled());
		assertEquals(View.GONE, form.outlets.loginProgressBar.getVisibility());
	}

	/** S12: "Not icloud.com?" on a detected provider's form goes back to choosing the provider. */
	@Test
	public void notThisProviderGoesBackToTheProviderList() {
		openLogin();
		// The login object is reset with a detected provider before that provider's form is shown.
		CanaryCoreOnboardingManager.kOnboard().resetLoginObjectWithUsername("ann@icloud.com", CanaryCoreMailProvidersManager.kProviders().getProvider("mobileme"));
		CanaryCorePanesManager.kPanes().showLoginPaneForType(LoginType.LOGIN_ICLOUD);
		LoginListFragment form = (LoginListFragment) shown();
		// The first toolbar item carries the provider's "Not ...?" title.
		MenuItem notProvider = form.outlets.toolbar.getMenu().getItem(0);
		assertEquals("Not icloud.com?", String.valueOf(notProvider.getTitle()));

		form.outlets.toolbar.getMenu().performIdentifierAction(notProvider.getItemId(), 0);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Confirming the dialog's positive button goes back to the provider list.
		assertTrue(shown() instanceof ProviderListFragment);
	}

	/** S17: an account whose password stopped working is fixed from its server settings. */
	@Test
	public void serverSettingsTakeTheNewPasswordIntoTheAccount() {
		// A registered account whose server password is changed, so its stored password no longer
		// works.
		CCSession account = mail.register();
		mail.server.getManagers().getUserManager().getUser(mail.address).setPassword("changed-password");
		// Marks the session as having failed sign-in, the state the server settings are opened
		// from.
		account.hasInvalidCredentials = true;

		CanaryCorePanesManager.kPanes().showLoginPaneForSession(account);
		// Showing the pane for a session starts LoginActivity; the recorded intent is used to
		// build it.
		login = Robolectric.buildActivity(LoginActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		LoginListFragment form = (LoginListFragment) shown();
		// Only the password is typed; the other fields keep the session's values.
		type(form, LoginListViewModel.kFieldPassword, "changed-password");
		((LoginListFieldSwitch) row(form, LoginListViewModel.kFieldToggleAdvanced)).outlets.accSwitch.performClick();
		((LoginListFieldButton) row(form, LoginListViewModel.kFieldSignIn)).outlets.btnSignIn.performClick();

		// The window finishing marks a completed update.
		MailAccount.waitUntil("the window to close", () -> login.isFinishing());
		assertEquals("changed-password", account.imapPassword);
		assertFalse(account.hasInvalidCredentials);
		// The same session object stays in the accounts list, updated in place.
		assertTrue(CanaryCoreAccountsManager.kAccounts().allAccounts.contains(account));
	}
}
