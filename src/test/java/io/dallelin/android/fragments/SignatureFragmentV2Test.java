package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.R;
import io.dallelin.android.activities.PreferencesActivity;

import java.lang.reflect.Method;

import managers.signatures.CanaryCoreSignatureManager;

import objects.CCSession;
import objects.CCSignature;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.MailAccount;

/** Signatures in the preferences (N5-N7): the list, adding one, editing and assigning it, deleting it. */
@RunWith(RobolectricTestRunner.class)
public class SignatureFragmentV2Test {
	@Rule public MailAccount mail = new MailAccount();

	private PreferencesActivity activity;
	private NavHostFragment host;

	private Fragment shown() {
		shadowOf(Looper.getMainLooper()).idle();
		return host.getChildFragmentManager().getPrimaryNavigationFragment();
	}

	/** Opens the preferences from the drawer and taps their Signatures row. */
	private void openSignatures() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class).putExtra("FROM", "DRAWER");
		activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_preferences);
		preference(((PreferencesFragment) shown()).getPreferenceScreen(), activity.getString(R.string.Signatures)).performClick();
		assertTrue(shown() instanceof SnippetFragmentV2);
	}

	private static Preference preference(PreferenceGroup group, String title) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			if (title.equals(String.valueOf(preference.getTitle()))) return preference;
			Preference found = preference instanceof PreferenceGroup ? preference((PreferenceGroup) preference, title) : null;
			if (found != null) return found;
		}
		return null;
	}

	/** The shown list's first row that holds a view with this id, or with this text. */
	private View row(int id, String text) {
		RecyclerView rows = shown().getView().findViewById(R.id.recyclerview);
		MailAccount.waitUntil("the rows", () -> rows.getAdapter().getItemCount() > 0);
		rows.measure(0, 0);
		rows.layout(0, 0, 1000, 4000);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View found = rows.getChildAt(i).findViewById(id);
			if (found != null && (text == null || (found instanceof TextView && text.contentEquals(((TextView) found).getText())))) {
				return rows.getChildAt(i);
			}
		}
		return null;
	}

	/** N5, N6: Add Signature opens a new signature; its name, text and account are kept and compose uses it. */
	@Test
	public void addedSignatureIsEditedAndAssigned() throws Exception {
		CCSession session = mail.register();
		openSignatures();
		activity.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(0, 0);
		assertTrue(shown() instanceof SignatureFragmentV2);

		EditText name = row(R.id.text_field, null).findViewById(R.id.text_field);
		name.requestFocus();
		name.setText("Sales");
		name.clearFocus();
		View editor = row(R.id.webview, null).findViewById(R.id.webview);
		// The page reports the typed text through its bridge, as its script does.
		Object bridge = shadowOf((android.webkit.WebView) editor).getJavascriptInterface("CCRichEditorBridge");
		Method typed = bridge.getClass().getDeclaredMethod("onTextChange", String.class);
		typed.setAccessible(true);
		typed.invoke(bridge, "Ann<br>Sales team");
		shadowOf(Looper.getMainLooper()).idle();
		// The user leaves the editor (the host lays out no web content here, so the view can't take focus).
		editor.getOnFocusChangeListener().onFocusChange(editor, false);
		row(R.id.switchMaterial, mail.address).findViewById(R.id.switchMaterial).performClick();
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();

		CCSignature saved = CanaryCoreSignatureManager.kSignatures().signatureForId(mail.address);
		assertEquals("Sales", saved.name());
		assertEquals("Ann<br>Sales team", saved.getHtml().replace("\n", ""));
		assertEquals(saved.quoted(), session.quotedSignature());
	}

	/** N7: the Delete row removes the signature. */
	@Test
	public void deleteRowRemovesTheSignature() {
		mail.register();
		openSignatures();
		CCSignature old = CanaryCoreSignatureManager.kSignatures().signatureForId(mail.address);
		MailAccount.waitUntil("the account's signature", () -> row(R.id.title, old.name()) != null);
		row(R.id.title, old.name()).findViewById(R.id.buttonOverlay).performClick();
		assertTrue(shown() instanceof SignatureFragmentV2);

		row(R.id.text_view, null).performClick();

		assertTrue(shown() instanceof SnippetFragmentV2);
		assertNull(CanaryCoreSignatureManager.kSignatures().signatureForKey(old.uuid));
	}
}
