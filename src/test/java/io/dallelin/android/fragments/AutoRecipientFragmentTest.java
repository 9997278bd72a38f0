/*
 * Robolectric tests for an account's automatic Cc/Bcc pane. open() registers an account, starts
 * PreferencesActivity and shows the pane for the session, and add() taps the floating button,
 * fills the address dialog and confirms it. One test chooses Cc, adds a valid address, and checks
 * the manager's stored type and address as well as the text shown on screen. The other chooses Bcc
 * with a malformed address and expects a toast and an empty list. texts() gathers every TextView's
 * text in the pane, so the listed address can be found without knowing the row layout.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.fragment.NavHostFragment;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.activities.PreferencesActivity;

import java.util.ArrayList;
import java.util.List;

import managers.CanaryCoreAutoRecipientManager;

import objects.CCSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.MailAccount;

/** K6: an account's automatic Cc/Bcc: the type, and the addresses added to every mail. */
@RunWith(RobolectricTestRunner.class)
public class AutoRecipientFragmentTest {
	@Rule public MailAccount mail = new MailAccount();

	@Test
	public void ccAnAddressOnEveryMail() {
		AutoRecipientFragment screen = open();
		screen.getView().findViewById(R.id.cc_button).performClick();
		add(screen, "archive@example.org");

		// The list updates after the dialog closes, so the pane's texts are polled until the
		// address appears.
		MailAccount.waitUntil("the address listed", () -> texts(screen.getView()).contains("archive@example.org"));
		// The stored type and the address list are both read by the account's address, not by the
		// session object.
		assertEquals(1, CanaryCoreAutoRecipientManager.kAutoRecipients().typeForSession(mail.address));
		assertEquals("archive@example.org", CanaryCoreAutoRecipientManager.kAutoRecipients().autoRecipientNamesForSession(mail.address).get(0).getAddress());
	}

	@Test
	public void anInvalidAddressIsRefused() {
		AutoRecipientFragment screen = open();
		screen.getView().findViewById(R.id.bcc_button).performClick();
		add(screen, "not an address");

		// A rejected address produces only a toast with this exact text and must never reach the
		// manager's list.
		assertEquals("Invalid Email", ShadowToast.getTextOfLatestToast());
		assertTrue(CanaryCoreAutoRecipientManager.kAutoRecipients().autoRecipientNamesForSession(mail.address).isEmpty());
	}

	/** The account's Auto Cc/Bcc screen, as its row in the account settings opens it. */
	private AutoRecipientFragment open() {
		// Each call registers the rule's account and builds a new PreferencesActivity, so both
		// tests start from the same state.
		CCSession session = mail.register();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class).putExtra("FROM", "DRAWER");
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		CanaryCorePanesManager.kPanes().showAutoRecipientsPane(session.username());
		shadowOf(Looper.getMainLooper()).idle();
		NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_preferences);
		return (AutoRecipientFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
	}

	/**
	 * Goes through the dialog the way a user would: tap the floating action button, drain the
	 * looper so the dialog is shown, fill R.id.edit, confirm, and drain again so the confirm
	 * handler's work runs.
	 */
	private static void add(AutoRecipientFragment screen, String address) {
		screen.getView().findViewById(R.id.floating_action_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit)).setText(address);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first walk: a TextView adds its own text, and a ViewGroup adds its children's texts in
	 * child order; a view that is neither adds nothing, so the result can be empty.
	 */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}
}
