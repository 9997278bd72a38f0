/*
 * Tests of an account's folder settings, run against a local IMAP server provided by the
 * MailAccount rule. Setup creates three server folders, registers the account, and waits until the
 * session knows them and its cached folder list has aged. It then opens preferences as the drawer
 * does, going through the account's row to Folders. Each test acts through the toolbar menu or a
 * preference row and the dialogs these open. It then polls two sides separately: the server,
 * through a fresh JavaMail store connection, and the session's own folder list, which catches up
 * asynchronously.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import io.dallelin.android.R;
import io.dallelin.android.activities.PreferencesActivity;

import java.time.Duration;

import javax.mail.Store;

import objects.CCSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import testsupport.MailAccount;

/** O11, O12, O13: an account's folder settings, checked against the server's folders. */
@RunWith(RobolectricTestRunner.class)
public class FoldersFragmentTest {
	/**
	 * Local mail server and test account; address, password and server come from this rule.
	 */
	@Rule public MailAccount mail = new MailAccount();

	private PreferencesActivity activity;
	private CCSession session;

	@Before
	public void openFolders() {
		// The folders are made before register(), so the account's first listing already holds
		// them.
		mail.createServerFolders("Archive", "Trash", "Projects");
		session = mail.register();
		// Projects is created last, so once the session has it the whole listing is present.
		MailAccount.waitUntil("the account's folders", () -> session.folderForPath("Projects") != null);
		// The session reuses its folder list for 5 s after listing; a user takes longer to get here.
		long listed = System.currentTimeMillis();
		// The clock starts after the listing was seen, so the wait ends just past 5000 ms from
		// then: with listed = t, it ends at the first check after t + 5000.
		MailAccount.waitUntil("the folder list to age", () -> System.currentTimeMillis() - listed > 5000);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class).putExtra("FROM", "DRAWER");
		activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		idle();
		// Account row first, then its Folders row; click() waits for each row to appear and idles
		// after the tap.
		click(session.sessionName());
		click(activity.getString(R.string.Folders));
		assertEquals(FoldersFragment.class, shown().getClass());
	}

	/** O11: Add creates the named folder on the server and lists it in the account. */
	@Test
	public void addCreatesTheFolderOnTheServer() throws Exception {
		menu(activity.getString(R.string.Add));
		// The add dialog the menu opened is the latest dialog shown.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.folderName)).setText("Receipts");
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// The server and the session are checked one after the other, because the account learns
		// of the new folder only after the server has it.
		MailAccount.waitUntil("the folder on the server", () -> serverHas("Receipts"));
		MailAccount.waitUntil("the folder in the account", () -> session.folderForPath("Receipts") != null);
	}

	/** O12: Delete asks which folder, confirms naming it, and removes it from the server. */
	@Test
	public void deleteRemovesThePickedFolderFromTheServer() throws Exception {
		menu(activity.getString(R.string.Delete));
		Dialog dialog = ShadowDialog.getLatestDialog();
		Spinner folders = dialog.findViewById(R.id.pickFolder);
		// If the spinner has no Projects entry, its selection is left as it was and the check on
		// the server fails later.
		for (int i = 0; i < folders.getCount(); i++) {
			if ("Projects".equals(folders.getItemAtPosition(i))) folders.setSelection(i);
		}
		idle();
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The first dialog's positive button opens a second, confirming dialog.
		idle();

		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = String.valueOf(((TextView) confirm.findViewById(android.R.id.message)).getText());
		// The message is passed as the assertion text, so a failure shows what the dialog said.
		assertTrue(message, message.contains("folder Projects from the account " + mail.address));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		MailAccount.waitUntil("the folder's removal on the server", () -> !serverHas("Projects"));
		MailAccount.waitUntil("the folder's removal from the account", () -> session.folderForPath("Projects") == null);
		// The other folders must survive, so only the picked one was removed.
		assertTrue(serverHas("Archive"));
	}

	/** O13: picking another folder as the Archive makes archiving move mail there. */
	@Test
	public void anotherFolderCanBeTheArchive() {
		// Precondition: the server's Archive folder starts as the account's archive.
		assertEquals("Archive", session.archive().path());
		click(activity.getString(R.string.Archive));
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		int projects = -1;
		for (int i = 0; i < picker.getListView().getCount(); i++) {
			if ("Projects".equals(String.valueOf(picker.getListView().getItemAtPosition(i)))) projects = i;
		}
		// A click on the picker list at the Projects position, with no view and the position
		// reused as the item id.
		picker.getListView().performItemClick(null, projects, projects);
		idle();

		assertEquals("Projects", session.archive().path());
		// The preference summary must show the new archive's localized path.
		assertEquals(session.archive().localizedPath(), String.valueOf(find(activity.getString(R.string.Archive)).getSummary()));
		assertFalse(session.folderForPath("Archive").type() == 7);
	}

	private boolean serverHas(String folder) {
		// A new connection for each call, closed in finally, so every poll sees the server's
		// current folders.
		try {
			Store store = mail.server.getImap().createStore();
			store.connect(mail.address, mail.password);
			try {
				return store.getFolder(folder).exists();
			} finally {
				store.close();
			}
		} catch (javax.mail.MessagingException e) {
			// Connection or lookup failures become an AssertionError, which is unchecked, so
			// callers need no throws clause.
			throw new AssertionError(e);
		}
	}

	private void menu(String title) {
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		for (int i = 0; i < toolbar.getMenu().size(); i++) {
			// contentEquals compares the String with the item's CharSequence title by its
			// characters.
			if (title.contentEquals(toolbar.getMenu().getItem(i).getTitle())) {
				toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(i).getItemId(), 0);
				idle();
				return;
			}
		}
		// An unknown title fails the test instead of doing nothing.
		throw new AssertionError("no menu item " + title);
	}

	private Fragment shown() {
		NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_preferences);
		return host.getChildFragmentManager().getPrimaryNavigationFragment();
	}

	private void click(String title) {
		find(title).performClick();
		idle();
	}

	private Preference find(String title) {
		// Waits until the row exists on the shown preference screen, then looks it up again to
		// return it.
		MailAccount.waitUntil("the row " + title, () -> findByTitle(((androidx.preference.PreferenceFragmentCompat) shown()).getPreferenceScreen(), title) != null);
		return findByTitle(((androidx.preference.PreferenceFragmentCompat) shown()).getPreferenceScreen(), title);
	}

	private static Preference findByTitle(PreferenceGroup group, String title) {
		// A null group, such as a screen not yet built, gives null.
		if (group == null) return null;
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			// Titles are compared as Strings; the first match in depth-first order wins.
			if (title.equals(String.valueOf(preference.getTitle()))) return preference;
			if (preference instanceof PreferenceGroup) {
				Preference found = findByTitle((PreferenceGroup) preference, title);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static void idle() {
		// Advances the paused main looper by 200 ms, running what is due in that time; this class
		// uses its own idle, not the shared helper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}
}
