/*
 * Tests a PGP key's details screen inside the preferences activity, using helpers from the key
 * list test. Those helpers open the import screen, pick a key file, find a key's row and read the
 * shown fragment. openKey() chains those steps: it imports a file, waits for the row with the user
 * id, clicks it and confirms the details fragment is on top. info() walks the details RecyclerView
 * by adapter position and returns the first row whose input hint or label equals the wanted text.
 * Each test checks its effect through the CanaryCorePGPManager singleton, not through the screen
 * alone.
 */
package io.dallelin.android.fragments;

import static io.dallelin.android.fragments.PGPKeysFragmentTest.itemTitled;
import static io.dallelin.android.fragments.PGPKeysFragmentTest.open;
import static io.dallelin.android.fragments.PGPKeysFragmentTest.pick;
import static io.dallelin.android.fragments.PGPKeysFragmentTest.row;
import static io.dallelin.android.fragments.PGPKeysFragmentTest.shown;
import static io.dallelin.android.fragments.PGPKeysFragmentTest.tap;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MailAccount.waitUntil;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.R;
import io.dallelin.android.activities.PreferencesActivity;

import managers.pgp.CanaryCorePGPManager;
import managers.pgp.objects.CCPGPKeyRing;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.MailAccount;

/** P9: a key's details link it to more addresses and clear its stored passphrase. */
@RunWith(RobolectricTestRunner.class)
public class PGPKeyInfoFragmentTest {
	@Before
	public void launch() {
		// Runs before each test; the Intent it returns is ignored here, while
		// NotificationRequestFragmentTest passes it to buildActivity.
		MailAccount.launch();
	}

	@Test
	public void linkedAddressIsListedAndEncryptsWithTheKey() throws Exception {
		PreferencesActivity activity = openKey("bob-public.asc", "bob <bob@pgp.test>");
		// Checked first, so the later true result can only come from the link added here.
		assertFalse(CanaryCorePGPManager.kPGP().hasPublicKeyForSender("bob@work.test"));

		// The empty input row is found by its hint, the Add Email Address string.
		EditText field = (EditText) info(activity, activity.getString(R.string.Add_Email_Address));
		field.setText("bob@work.test");
		// IME_ACTION_DONE submits the field as the keyboard's Done key would.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);

		// Polled because the new address's row appears only after the list rebuilds.
		waitUntil("the linked address's row", () -> info(activity, "bob@work.test") != null);
		assertTrue(CanaryCorePGPManager.kPGP().hasPublicKeyForSender("bob@work.test"));
	}

	@Test
	public void clearPasswordForgetsTheStoredPassphrase() throws Exception {
		PreferencesActivity activity = open("PGP_IMPORT_KEYS");
		pick(activity, "alice-secret.asc");
		waitUntil("the imported key's row", () -> row(activity, "alice <alice@pgp.test>") != null);
		CCPGPKeyRing alice = CanaryCorePGPManager.kPGP().keyForMailbox("alice@pgp.test", 1);
		// What the passphrase prompt stores when "Save passphrase" is ticked.
		CanaryCorePGPManager.kPGP().handlePassword("alice-pass", alice, true);
		row(activity, "alice <alice@pgp.test>").performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Taps the Clear Password item in the toolbar menu; the confirmation dialog it opens is
		// accepted next.
		tap(itemTitled(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu(), activity.getString(R.string.Clear_Password)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the confirmed clear run before the stored passphrase is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(CanaryCorePGPManager.kPGP().hasPassphraseForKeyID(alice.getKeyId()));
	}

	/** Imports a key file through the key list and opens the key's details from its row. */
	static PreferencesActivity openKey(String file, String userId) throws Exception {
		PreferencesActivity activity = open("PGP_IMPORT_KEYS");
		pick(activity, file);
		waitUntil("the imported key's row", () -> row(activity, userId) != null);
		row(activity, userId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(activity) instanceof PGPKeyInfoFragment);
		return activity;
	}

	/** The details row whose text or input hint reads the given text. */
	static View info(PreferencesActivity activity, String text) {
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = shown(activity).getView().findViewById(R.id.recyclerview);
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			// Scrolling and then idling lays the row out, since findViewHolderForAdapterPosition
			// gives null for a position without a bound holder.
			list.scrollToPosition(i);
			shadowOf(Looper.getMainLooper()).idle();
			RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
			// A holder still null after scrolling, or a row without the view, yields null, and
			// that row is skipped.
			TextView field = holder == null ? null : holder.itemView.findViewById(R.id.text_field);
			TextView label = holder == null ? null : holder.itemView.findViewById(R.id.textArea);
			// The hint is compared before the label. String.valueOf makes a missing hint the text
			// "null", which matches nothing here.
			if (field != null && text.equals(String.valueOf(field.getHint()))) return field;
			if (label != null && text.equals(label.getText().toString())) return label;
		}
		// Null when no row matches; the waitUntil callers read this as not there yet and poll
		// again.
		return null;
	}
}
