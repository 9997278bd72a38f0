/*
 * A Robolectric test that opens a registered account's aliases pane in PreferencesActivity, types
 * an address into the last row of the alias list and presses Done. Afterwards the alias manager
 * must return that address as the session's first alias, and the list must grow to two rows: the
 * saved alias followed by a new empty row.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.activities.PreferencesActivity;

import managers.CanaryCoreAliasManager;

import objects.CCSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.MailAccount;

/** K7: an account's sending aliases are added in its settings. */
@RunWith(RobolectricTestRunner.class)
public class AliasesFragmentTest {
	@Rule public MailAccount mail = new MailAccount();

	@Test
	public void aliasTypedInTheEmptyRowIsAdded() {
		CCSession session = mail.register();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class).putExtra("FROM", "DRAWER");
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		// The pane is shown for the session's username, and the main looper is drained so that
		// navigation completes before the NavHostFragment is read.
		CanaryCorePanesManager.kPanes().showAliasesPane(session.username());
		shadowOf(Looper.getMainLooper()).idle();
		NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_preferences);
		RecyclerView rows = ((AliasesFragment) host.getChildFragmentManager().getPrimaryNavigationFragment()).outlets.aliasRv;

		// The last child is the empty entry row; calling onEditorAction with IME_ACTION_DONE acts
		// the way the keyboard's Done key would.
		EditText empty = rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.alias);
		empty.setText("sales@example.org");
		empty.onEditorAction(EditorInfo.IME_ACTION_DONE);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("sales@example.org", CanaryCoreAliasManager.kAlias().aliasesForSession(session.username()).get(0).mailbox);
		// The rows are rebound asynchronously, so their count is polled for instead of being read
		// once.
		MailAccount.waitUntil("the alias row and a new empty row", () -> rows.getChildCount() == 2);
		assertEquals("sales@example.org", ((EditText) rows.getChildAt(0).findViewById(R.id.alias)).getText().toString());
	}
}
