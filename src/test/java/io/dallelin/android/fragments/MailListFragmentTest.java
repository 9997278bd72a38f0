package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.icegreen.greenmail.util.GreenMailUtil;

import classes.CCFolderFilter;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.activities.LoginActivity;
import io.dallelin.android.activities.MailListActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Store;

import managers.CanaryCoreActiveManager;
import managers.server.CanaryCorePinnedThreadsManager;

import objects.CCFolder;
import objects.CCSession;
import objects.CCThread;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import shared.CCConnectivity;

import testsupport.MailAccount;

@RunWith(RobolectricTestRunner.class)
public class MailListFragmentTest {
	@Rule public MailAccount mail = new MailAccount();

	private ActivityController<MailListActivity> screen;

	private MailListFragment openList() {
		screen = Robolectric.buildActivity(MailListActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return CanaryCorePanesManager.kPanes().getMailListFragment();
	}

	/** Closes the window, so its list stops listening for changes once the test is over. */
	@After
	public void closeList() {
		if (screen != null) {
			screen.pause().stop().destroy();
		}
	}

	/**
	 * Waits as the fixture does, with the main looper's clock moving along, so the list's item
	 * animations end and its next refresh can run.
	 */
	static void waitFor(String what, BooleanSupplier done) {
		MailAccount.waitUntil(what, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return done.getAsBoolean();
		});
	}

	/** The subjects of the threads the list shows. */
	private static List<String> subjects(MailListFragment list) {
		List<String> subjects = new ArrayList<>();
		for (Object item : list.adapter.getItems()) {
			if (item instanceof CCThread) {
				subjects.add(((CCThread) item).subject());
			}
		}
		return subjects;
	}

	/** Appends a message to a folder on the server, as another mail client would. */
	private void append(String folder, String subject) throws Exception {
		Store store = mail.server.getImap().createStore();
		store.connect(mail.address, mail.password);
		Folder target = store.getFolder(folder);
		if (!target.exists()) {
			target.create(Folder.HOLDS_MESSAGES);
		}
		target.appendMessages(new Message[]{GreenMailUtil.createTextEmail(MailAccount.unique("to"), mail.address, subject, "text", mail.server.getSmtp().getServerSetup())});
		store.close();
	}

	/** M3: pulling the list down fetches what arrived on the server into the shown folder. */
	@Test
	public void pullToRefreshFetchesNewMail() throws Exception {
		append("Sent", "Earlier");
		CCSession session = mail.register();
		MailListFragment list = openList();
		CanaryCoreActiveManager.kCore().setActiveFolderObject(session.sent());
		waitFor("the sent folder", () -> subjects(list).contains("Earlier"));

		append("Sent", "From my laptop");
		list.outlets.refreshView.setRefreshing(true);
		list.onRefresh();
		waitFor("the new message", () -> subjects(list).contains("From my laptop"));
		waitFor("the spinner to stop", () -> !list.outlets.refreshView.isRefreshing());
	}

	/** M5: while the inbox is open, mail that arrives on the server shows up by itself (IMAP IDLE). */
	@Test
	public void newMailShowsUpWithoutRefreshing() {
		mail.deliver("Hello", "first");
		mail.register();
		mail.syncInbox();
		MailListFragment list = openList();
		waitFor("the inbox", () -> subjects(list).contains("Hello"));

		mail.deliver("Are you there?", "second");
		waitFor("the pushed message", () -> subjects(list).contains("Are you there?"));
	}

	/** M6: a folder opens with its newest page of stored mail and loads the next page at the end of the list. */
	@Test
	public void scrollingToTheEndLoadsOlderMail() throws Exception {
		for (int i = 1; i <= 105; i++) {
			append("Archive", "Message " + i);
		}
		CCSession session = mail.register();
		CCFolder archive = session.archive();
		archive.synchronizeServer();
		MailAccount.waitUntil("the archive's download", () -> archive.localUids().count() == 105 && !archive.isSyncing());
		MailListFragment list = openList();
		CanaryCoreActiveManager.kCore().setActiveFolderObject(archive);
		waitFor("the first page", () -> subjects(list).size() >= 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(100, subjects(list).size());

		list.outlets.recyclerview.scrollToPosition(list.adapter.getItemCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		list.outlets.recyclerview.smoothScrollBy(0, 10);
		waitFor("the next page", () -> subjects(list).size() == 105);
	}

	/** Marks a server inbox message read, as another mail client would. */
	private void markReadOnServer(String subject) throws Exception {
		Store store = mail.server.getImap().createStore();
		store.connect(mail.address, mail.password);
		Folder inbox = store.getFolder("INBOX");
		inbox.open(Folder.READ_WRITE);
		for (Message message : inbox.getMessages()) {
			if (subject.equals(message.getSubject())) {
				message.setFlag(Flags.Flag.SEEN, true);
			}
		}
		inbox.close(false);
		store.close();
	}

	/** M8: the Unread filter of the filter dialog narrows the list to unread mail. */
	@Test
	public void unreadFilterShowsOnlyUnreadMail() throws Exception {
		mail.deliver("Already read", "one");
		mail.deliver("Still unread", "two");
		markReadOnServer("Already read");
		mail.register();
		mail.syncInbox();
		MailListFragment list = openList();
		waitFor("the inbox", () -> subjects(list).size() == 2);

		list.outlets.mainToolbar.getMenu().performIdentifierAction(R.id.filter, 0);
		shadowOf(Looper.getMainLooper()).idle();
		FilterFragment dialog = (FilterFragment) list.getParentFragmentManager().findFragmentByTag("Filter");
		for (int i = 0; i < dialog.outlets.checkBoxGroup.getChildCount(); i++) {
			View box = dialog.outlets.checkBoxGroup.getChildAt(i);
			if (box instanceof CheckBox && "Unread".contentEquals(((CheckBox) box).getText())) {
				box.performClick();
			}
		}
		try {
			waitFor("the filtered list", () -> subjects(list).equals(Collections.singletonList("Still unread")));
		} finally {
			CCFolderFilter.disableFilters();
		}
	}

	/** M9: without a purchase the bulk cleaner stays locked: the premium pane opens instead. */
	@Test
	public void bulkCleanerStaysLockedWithoutPurchase() {
		MailListFragment list = openList();

		list.outlets.mainToolbar.getMenu().performIdentifierAction(R.id.app_bar_bulk_cleaner, 0);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(CanaryCorePanesManager.kPanes().getCurrentActivity().topVisibleFragment() instanceof PurchaseFragment);
		assertFalse(CanaryCoreActiveManager.kCore().isAutoCleanerEnabled());
		assertEquals(View.GONE, list.outlets.actionAppBar.getVisibility());
	}

	/** M10: a long press starts selecting; "Select All" takes every thread; Back ends the selection. */
	@Test
	public void longPressSelectsAndSelectAllTakesEveryThread() {
		mail.deliver("One", "1");
		mail.deliver("Two", "2");
		mail.register();
		mail.syncInbox();
		MailListFragment list = openList();
		waitFor("the inbox", () -> subjects(list).size() == 2);

		RecyclerView rows = list.outlets.recyclerview;
		View row = null;
		for (int i = 0; i < rows.getChildCount() && row == null; i++) {
			row = rows.getChildAt(i).findViewById(R.id.subject) != null ? rows.getChildAt(i) : null;
		}
		float x = row.getX() + row.getWidth() / 2f;
		float y = row.getY() + row.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, list.outlets.actionAppBar.getVisibility());
		assertEquals("1 Selected", list.outlets.actionModeToolbar.getTitle().toString());

		list.outlets.checkboxParent.performClick();
		waitFor("all selected", () -> "2 Selected".contentEquals(list.outlets.actionModeToolbar.getTitle()));

		CanaryCorePanesManager.kPanes().getCurrentActivity().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, list.outlets.actionAppBar.getVisibility());
		assertFalse(CanaryCoreActiveManager.kCore().isSelectionModeOn());
	}

	/** M11: on a tablet a tapped thread opens in the pane beside the list. */
	@Test
	@Config(qualifiers = "w1000dp-h800dp")
	public void tabletOpensTheThreadBesideTheList() {
		mail.deliver("Side by side", "text");
		mail.register();
		mail.syncInbox();
		MailListFragment list = openList();
		waitFor("the inbox", () -> subjects(list).contains("Side by side"));

		RecyclerView rows = list.outlets.recyclerview;
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (rows.getChildAt(i).findViewById(R.id.subject) != null) {
				rows.getChildAt(i).performClick();
			}
		}
		waitFor("the thread pane", () -> list.getChildFragmentManager().findFragmentById(R.id.threadFrameLayout) instanceof ThreadFragment);
		ThreadFragment pane = (ThreadFragment) list.getChildFragmentManager().findFragmentById(R.id.threadFrameLayout);
		assertTrue(pane.isVisible() && list.isVisible());
		assertEquals("Side by side", pane.getThread().subject());
		assertEquals(list.getView().getWidth() * 40 / 100, list.outlets.mailListLayout.getWidth());
	}

	/** The header row of a section of the list, or null. */
	private static View sectionHeader(MailListFragment list, String title) {
		RecyclerView rows = list.outlets.recyclerview;
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView header = rows.getChildAt(i).findViewById(R.id.section_header);
			if (header != null && title.contentEquals(header.getText())) {
				return rows.getChildAt(i);
			}
		}
		return null;
	}

	/** M12: the pinned section's arrow hides and shows the pinned threads, keeping the header. */
	@Test
	public void pinnedSectionCollapsesAndExpands() {
		mail.deliver("Keep on top", "1");
		mail.deliver("Ordinary", "2");
		mail.register();
		for (Object thread : mail.syncInbox().headers()) {
			if ("Keep on top".equals(((CCThread) thread).subject())) {
				CanaryCorePinnedThreadsManager.kPinned().pinThread((CCThread) thread);
			}
		}
		MailListFragment list = openList();
		waitFor("the pinned section", () -> {
			// The first pin also shows a "feature completed" sheet over the list: the user closes it.
			for (Fragment shown : list.getParentFragmentManager().getFragments()) {
				if (shown instanceof FeatureCompletionFragment) {
					((FeatureCompletionFragment) shown).dismissAllowingStateLoss();
				}
			}
			return sectionHeader(list, "Pinned") != null && subjects(list).size() == 2;
		});

		sectionHeader(list, "Pinned").findViewById(R.id.imageButton).performClick();
		waitFor("the collapsed section", () -> subjects(list).equals(Collections.singletonList("Ordinary")));
		assertNotNull(sectionHeader(list, "Pinned"));

		sectionHeader(list, "Pinned").findViewById(R.id.imageButton).performClick();
		waitFor("the expanded section", () -> subjects(list).size() == 2);
	}
	/** The shown text of the status snackbar, or null. */
	private static TextView snackbarText(View view) {
		if (view instanceof TextView && view.getId() == com.google.android.material.R.id.snackbar_text && view.isShown()) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = snackbarText(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** M13: an account whose password no longer works shows "Account offline" with Fix, which opens its sign-in. */
	@Test
	public void refusedSignInShowsTheOfflineBannerWithFix() throws Exception {
		CCSession session = mail.register();
		MailListFragment list = openList();
		mail.server.getManagers().getUserManager().getUser(mail.address).setPassword("changed elsewhere");

		CCConnectivity.kConnectivity().sessionConnectionLost(session);
		View root = list.requireActivity().getWindow().getDecorView();
		waitFor("the offline banner", () -> snackbarText(root) != null && snackbarText(root).getText().toString().equals("Account offline: " + session.sessionName()));
		View fix = ((View) snackbarText(root).getParent()).findViewById(com.google.android.material.R.id.snackbar_action);
		assertEquals("Fix", ((TextView) fix).getText().toString());

		fix.performClick();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}
}
