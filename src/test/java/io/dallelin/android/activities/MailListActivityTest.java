/*
 * Exercises MailListActivity's drawer, mail list, Back handling and first-run tooltips against
 * mail servers held by two MailAccount rules. Each test seeds server folders or preferences first,
 * registers accounts and opens the activity fully started. It then acts through drawer rows or the
 * drawer's view model. Results are read back from the drawer adapter's current list, from the mail
 * list fragment reached through the panes manager, or straight from the IMAP server. Most checks
 * poll with MailAccount.waitUntil because syncing and list updates finish asynchronously.
 */
package io.dallelin.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMailUtil;

import core.managers.CanaryCorePanesManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Store;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.getkeepsafe.taptargetview.TapTargetView;

import io.dallelin.android.R;
import io.dallelin.android.adapters.FolderListAdapter;
import io.dallelin.android.adapters.MailListAdapter;
import io.dallelin.android.models.FolderListViewModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreActiveManager;
import managers.preferences.CanaryCorePreferencesManager;

import classes.CCOutlineNode;

import objects.CCFolder;
import objects.CCSession;
import objects.CCThread;

import testsupport.MailAccount;

@RunWith(RobolectricTestRunner.class)
public class MailListActivityTest {
	/**
	 * Two separate accounts; only the reordering test registers the second one.
	 */
	@Rule public MailAccount mail = new MailAccount();
	@Rule public MailAccount other = new MailAccount();

	/**
	 * Builds the activity through its whole startup lifecycle, then idles the main looper once so
	 * work posted during startup has run.
	 */
	private static MailListActivity open() {
		MailListActivity activity = Robolectric.buildActivity(MailListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Depth-first search, from the given view down, for the first TapTargetView, returning null
	 * when there is none.
	 */
	private static TapTargetView tooltip(View view) {
		if (view instanceof TapTargetView) {
			return (TapTargetView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TapTargetView found = tooltip(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The titles of the drawer's rows. */
	private static List<String> drawer(MailListActivity activity) {
		// Reads the adapter's current list rather than bound views, so rows scrolled out of sight
		// still count.
		List<String> titles = new ArrayList<>();
		RecyclerView rows = activity.findViewById(R.id.menuList);
		for (CCOutlineNode node : ((FolderListAdapter) rows.getAdapter()).getCurrentList()) {
			titles.add(node.title());
		}
		return titles;
	}

	/** The drawer row showing title, scrolled into view. */
	private static View drawerRow(MailListActivity activity, String title) {
		// scrollToPosition takes effect only on a layout pass, which idling the looper runs; the
		// holder for that position is then bound. An unknown title fails the test with an
		// AssertionError.
		RecyclerView rows = activity.findViewById(R.id.menuList);
		List<CCOutlineNode> nodes = ((FolderListAdapter) rows.getAdapter()).getCurrentList();
		for (int i = 0; i < nodes.size(); i++) {
			if (title.equals(nodes.get(i).title())) {
				rows.scrollToPosition(i);
				shadowOf(Looper.getMainLooper()).idle();
				return rows.findViewHolderForAdapterPosition(i).itemView;
			}
		}
		throw new AssertionError("no drawer row " + title);
	}

	/** The subjects of the thread rows of the mail list. */
	private static List<String> subjects() {
		List<String> subjects = new ArrayList<>();
		// Only CCThread items are collected; any other kind of adapter item is skipped.
		for (Object item : ((MailListAdapter) CanaryCorePanesManager.kPanes().getMailListFragment().outlets.recyclerview.getAdapter()).getItems()) {
			if (item instanceof CCThread) {
				subjects.add(((CCThread) item).subject());
			}
		}
		return subjects;
	}

	/** M1: tapping a folder in the drawer shows that folder's mail under its name. */
	@Test
	public void drawerOpensAFolder() throws Exception {
		// Sent is created and filled directly over IMAP before the account registers, so the app's
		// first folder listing already sees it.
		Store store = mail.server.getImap().createStore();
		store.connect(mail.address, mail.password);
		Folder sent = store.getFolder("Sent");
		sent.create(Folder.HOLDS_MESSAGES);
		sent.appendMessages(new Message[]{GreenMailUtil.createTextEmail(MailAccount.unique("boss"), mail.address, "Quarterly report", "Attached.", mail.server.getSmtp().getServerSetup())});
		store.close();
		// The inbox gets a different mail, so a list holding only the report proves the folder
		// really switched.
		mail.deliver("Lunch?", "Noon");
		CCSession session = mail.register();
		mail.syncInbox();
		MailListActivity activity = open();
		drawerRow(activity, "Sent").performClick();

		Toolbar toolbar = CanaryCorePanesManager.kPanes().getMailListFragment().outlets.mainToolbar;
		// Comparing with a one-item list also fails while inbox mail is still shown.
		MailAccount.waitUntil("the sent folder", () -> subjects().equals(Collections.singletonList("Quarterly report")));
		// The toolbar title takes the form folder name, dash, session name.
		assertEquals("Sent - " + session.sessionName(), toolbar.getTitle().toString());
	}

	/** M2: an account's "More" row opens to show its other folders, and closes again. */
	@Test
	public void drawerMoreRowShowsTheOtherFolders() {
		// Made on the server before registering; it is expected behind the More row, not at the
		// drawer's top level.
		mail.createServerFolders("Projects");
		mail.register();
		MailListActivity activity = open();
		MailAccount.waitUntil("the account's folders", () -> drawer(activity).contains("More"));
		assertFalse(drawer(activity).contains("Projects"));

		// The same row toggles: the first click opens it, the second closes it.
		drawerRow(activity, "More").performClick();
		MailAccount.waitUntil("the opened row", () -> drawer(activity).contains("Projects"));

		drawerRow(activity, "More").performClick();
		MailAccount.waitUntil("the closed row", () -> !drawer(activity).contains("Projects"));
	}

	/** M2: dragging an account onto another in the drawer swaps their order, in the drawer and for good. */
	@Test
	public void draggingAnAccountReordersTheAccounts() {
		CCSession first = mail.register();
		CCSession second = other.register();
		MailListActivity activity = open();
		MailAccount.waitUntil("both accounts", () -> drawer(activity).contains(first.sessionName()) && drawer(activity).contains(second.sessionName()));
		int from = drawer(activity).indexOf(first.sessionName());
		int to = drawer(activity).indexOf(second.sessionName());
		// Registration order puts the first account above the second before the move.
		assertTrue(from < to);

		// Drives the drag through the view model behind the drawer instead of a touch drag;
		// canDragItem must approve the pair first.
		FolderListViewModel folders = new ViewModelProvider(activity).get(FolderListViewModel.class);
		assertTrue(folders.canDragItem(from, to));
		folders.moveItem(from, to);

		MailAccount.waitUntil("the new order", () -> drawer(activity).indexOf(second.sessionName()) < drawer(activity).indexOf(first.sessionName()));
		// Also checks the accounts manager's order, so the new order holds beyond the drawer.
		List<CCSession> accounts = CanaryCoreAccountsManager.kAccounts().enabledAccounts();
		assertTrue(accounts.indexOf(second) < accounts.indexOf(first));
	}

	/** Unread messages of the server inbox, as the server holds them. */
	private int serverUnread(String folder) {
		// Opens a fresh IMAP connection each call so the count comes from the server, not the app;
		// checked exceptions become an AssertionError so this can run inside a waitUntil lambda.
		try {
			Store store = mail.server.getImap().createStore();
			store.connect(mail.address, mail.password);
			try {
				return store.getFolder(folder).getUnreadMessageCount();
			} finally {
				store.close();
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** M17: reading a message takes it off its folder's unread badge in the drawer, and off the server's unread mail. */
	@Test
	public void readingAMessageClearsTheUnreadBadge() throws Exception {
		// One unread message is placed in Sent on the server before registration.
		Store store = mail.server.getImap().createStore();
		store.connect(mail.address, mail.password);
		Folder sent = store.getFolder("Sent");
		sent.create(Folder.HOLDS_MESSAGES);
		sent.appendMessages(new Message[]{GreenMailUtil.createTextEmail(MailAccount.unique("boss"), mail.address, "Unread news", "text", mail.server.getSmtp().getServerSetup())});
		store.close();
		CCSession session = mail.register();
		MailListActivity activity = open();
		// Selects Sent through the active manager rather than the drawer.
		CanaryCoreActiveManager.kCore().setActiveFolderObject(session.sent());
		// Waits for both the badge reading 1 and the single thread in the list.
		MailAccount.waitUntil("the badge", () -> "1".contentEquals(((TextView) drawerRow(activity, "Sent").findViewById(R.id.node_count)).getText()) && subjects().size() == 1);

		((CCThread) session.sent().headers().get(0)).addFlag(new Flags(Flags.Flag.SEEN));
		// At zero unread the badge shows an empty string, not 0.
		MailAccount.waitUntil("the cleared badge", () -> "".contentEquals(((TextView) drawerRow(activity, "Sent").findViewById(R.id.node_count)).getText()));
		// The flag change must also reach the server.
		MailAccount.waitUntil("the server's read flag", () -> serverUnread("Sent") == 0);
	}

	/** M14: Back from the inbox first closes the open drawer, then sends the app to the background. */
	@Test
	public void backFromTheInboxClosesTheDrawerThenMinimises() {
		MailListActivity activity = open();
		DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
		// Opened without animation, so it is open at once.
		drawer.openDrawer(GravityCompat.START, false);

		activity.onBackPressed();
		// Closing animates: each step advances the looper by one 16 ms frame and computeScroll
		// moves the drawer, for at most 100 frames.
		for (int i = 0; i < 100 && activity.isDrawerOpen(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawer.computeScroll();
		}
		assertFalse(activity.isDrawerOpen());
		// The first Back must only close the drawer.
		assertFalse(shadowOf(activity).isTaskMovedToBack());

		// The second Back moves the task behind others without finishing the activity.
		activity.onBackPressed();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertFalse(activity.isFinishing());
	}

	/** M15: a first run walks through the inbox's three tooltips once; later runs show none. */
	@Test
	public void firstRunWalksThroughTheTooltipTourOnce() {
		// Resets first-run state: tooltips on and the shown count at zero.
		CanaryCorePreferencesManager.kPreferences().setBool("shouldShowTooltip", true);
		CanaryCorePreferencesManager.kPreferences().setInteger(CanaryCorePreferencesManager.KEY_PREFS_TOOLTIPS_COUNT, 0);
		MailListActivity activity = open();

		for (int step = 1; step <= 3; step++) {
			TapTargetView shown = tooltip(activity.getWindow().getDecorView());
			assertNotNull("tooltip " + step, shown);
			// An ACTION_UP Back key carrying FLAG_TRACKING, so onKeyUp treats it as a completed
			// Back press on the tooltip.
			KeyEvent back = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING);
			shown.onKeyUp(KeyEvent.KEYCODE_BACK, back);
			shadowOf(Looper.getMainLooper()).idle();
			// Each dismissal raises the stored count by one, so after step n it reads n.
			assertEquals(step, CanaryCorePreferencesManager.kPreferences().intForKey(CanaryCorePreferencesManager.KEY_PREFS_TOOLTIPS_COUNT));
		}
		assertNull(tooltip(activity.getWindow().getDecorView()));
		assertFalse(CanaryCorePreferencesManager.kPreferences().boolForKey("shouldShowTooltip"));

		// A new activity instance reads the cleared preference and shows no tooltip.
		assertNull(tooltip(open().getWindow().getDecorView()));
	}
}
