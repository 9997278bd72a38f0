package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.icegreen.greenmail.imap.ImapServer;
import com.icegreen.greenmail.server.AbstractServer;
import com.icegreen.greenmail.server.ProtocolHandler;
import com.icegreen.greenmail.util.GreenMailUtil;

import core.managers.firebase.CCActionReceiver;

import io.dallelin.android.R;
import io.dallelin.android.activities.MailListActivity;
import io.dallelin.android.adapters.FolderListAdapter;
import io.dallelin.android.adapters.MailListAdapter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Store;

import managers.CCSwipeManager;
import managers.mailcorefolderoperations.CCFolderMoveThreadsOperation;
import managers.mailcorefolderoperations.CCFolderSynchronizationManager;
import managers.offline.CanaryCoreMoveManager;
import managers.server.CanaryCorePinnedThreadsManager;

import objects.CCFolder;
import objects.CCThread;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import testsupport.MailAccount;

/**
 * O1-O10, O14-O17, M18: actions on threads of the mail list, as the server sees them. The screen is
 * the size that list() lays the window out at, so the window's own layout passes move no row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class CCMailTableDataSourceTest {
	@Rule public MailAccount mail = new MailAccount();

	private ActivityController<MailListActivity> screen;
	private MailListActivity activity;

	/** Closes the screen, so nothing of it runs on in the next test. */
	@After
	public void closeList() {
		if (screen != null) screen.pause().stop().destroy();
	}

	/** Two messages in the inbox, the usual special folders on the server, the list shown. */
	private void openInbox(javax.mail.internet.MimeMessage... newest) {
		mail.deliver("Quarterly invoice", "Please pay");
		mail.deliver("Lunch plans", "Noon?");
		for (javax.mail.internet.MimeMessage message : newest) {
			try {
				mail.server.getManagers().getUserManager().getUser(mail.address).deliver(message);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		mail.createServerFolders("Archive", "Trash", "Junk", "Projects");
		mail.register();
		mail.syncInbox();
		screen = Robolectric.buildActivity(MailListActivity.class).setup();
		activity = screen.get();
		MailAccount.waitUntil("the inbox list", () -> subjects().contains("Lunch plans"));
	}

	private RecyclerView list() {
		RecyclerView list = activity.findViewById(R.id.recyclerview);
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1600);
		return list;
	}

	private List<String> subjects() {
		List<String> subjects = new ArrayList<>();
		RecyclerView list = activity.findViewById(R.id.recyclerview);
		for (Object item : ((MailListAdapter) list.getAdapter()).getItems()) {
			if (item instanceof CCThread) subjects.add(((CCThread) item).subject());
		}
		return subjects;
	}

	private CCThread thread(String subject) {
		for (Object item : ((MailListAdapter) list().getAdapter()).getItems()) {
			if (item instanceof CCThread && subject.equals(((CCThread) item).subject())) return (CCThread) item;
		}
		throw new AssertionError("no thread " + subject);
	}

	private View row(String subject) {
		RecyclerView list = list();
		for (int i = 0; i < list.getChildCount(); i++) {
			Object item = ((MailListAdapter) list.getAdapter()).getItem(list.getChildAdapterPosition(list.getChildAt(i)));
			if (item instanceof CCThread && subject.equals(((CCThread) item).subject())) return list.getChildAt(i);
		}
		throw new AssertionError("no row " + subject);
	}

	/**
	 * Holds a row down until the list selects it. A reload that moves the row away from under the
	 * finger (a late sync adds the feature cards above it) takes a new press, as it does for a user.
	 */
	private void select(String subject) {
		int[] pressedAt = {Integer.MIN_VALUE};
		MailAccount.waitUntil("the selection", () -> {
			if (activity.findViewById(R.id.actionModeToolbar).isShown()) return true;
			RecyclerView list = list();
			View row = row(subject);
			if (row.getTop() == pressedAt[0]) return false;
			pressedAt[0] = row.getTop();
			float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
			long down = SystemClock.uptimeMillis();
			list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
			list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
			return false;
		});
	}

	private void action(int id) {
		assertTrue(((Toolbar) activity.findViewById(R.id.actionModeToolbar)).getMenu().performIdentifierAction(id, 0));
	}

	/** Waits out the undo window of a move (the snackbar's countdown). */
	private void serverHas(String what, int inbox, String folder, int count) {
		MailAccount.waitUntil(what, () -> mail.serverCount(folder) == count);
		assertEquals(inbox, mail.serverCount("INBOX"));
	}

	/** O1, O15: Archive on a selected thread moves it to the server's Archive. */
	@Test
	public void archiveMovesTheSelectionToTheArchive() {
		openInbox();
		select("Lunch plans");
		action(R.id.action_archive);

		MailAccount.waitUntil("the row to go", () -> !subjects().contains("Lunch plans"));
		serverHas("the archived message", 1, "Archive", 1);
	}

	/** O2: Delete moves to the Trash; Delete in the Trash removes the message from the server. */
	@Test
	public void deleteTrashesAndDeletesForeverInTheTrash() {
		openInbox();
		select("Lunch plans");
		action(R.id.action_delete);
		serverHas("the trashed message", 1, "Trash", 1);

		openFolder(mail.session.trash());
		MailAccount.waitUntil("the trash list", () -> subjects().contains("Lunch plans"));
		select("Lunch plans");
		action(R.id.action_delete);
		serverHas("the deletion", 1, "Trash", 0);
	}

	/** O3, O4: Spam moves to Junk; Move to shows the folders and moves to the one picked. */
	@Test
	public void spamAndMoveToAFolder() {
		openInbox();
		select("Lunch plans");
		action(R.id.action_spam);
		serverHas("the junked message", 1, "Junk", 1);

		select("Quarterly invoice");
		action(R.id.action_move_folder);
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView folders = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerview);
		folders.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		folders.layout(0, 0, 480, 1600);
		rowOf(folders, textView(folders, "Projects")).performClick();
		serverHas("the moved message", 0, "Projects", 1);
	}

	/** O17: threads dragged onto a folder, handed on as their tids, move to it on the server. */
	@Test
	public void draggedThreadsMoveToTheFolder() {
		openInbox();
		CCMailTableDataSource data = ((MailListAdapter) list().getAdapter()).data;
		data.moveDraggedThreads(thread("Lunch plans").tid + "," + thread("Quarterly invoice").tid, mail.session.folderForPath("Projects"));
		serverHas("the dragged messages", 0, "Projects", 2);
	}

	/** O5: Unread on the toolbar flips the server's \\Seen flag of the selection. */
	@Test
	public void unreadTogglesTheSeenFlag() {
		openInbox();
		select("Lunch plans");
		action(R.id.action_mark_unread);
		MailAccount.waitUntil("the read flag", () -> mail.serverFlag("Lunch plans", Flags.Flag.SEEN));
		assertFalse(mail.serverFlag("Quarterly invoice", Flags.Flag.SEEN));
	}

	/** O10, O6, O7: a swipe runs the action picked for it: read (the default), star, pin. */
	@Test
	public void swipingRunsTheChosenAction() throws Exception {
		openInbox();
		swipeRight("Lunch plans");
		MailAccount.waitUntil("the read flag", () -> mail.serverFlag("Lunch plans", Flags.Flag.SEEN));

		CCSwipeManager.kSwipes().setSwipe(CCSwipeManager.kSwipes().swipeForType(8), CCSwipeManager.SwipeLeadingPrimary);
		swipeRight("Lunch plans");
		MailAccount.waitUntil("the star", () -> mail.serverFlag("Lunch plans", Flags.Flag.FLAGGED));

		CCSwipeManager.kSwipes().setSwipe(CCSwipeManager.kSwipes().swipeForType(7), CCSwipeManager.SwipeLeadingPrimary);
		swipeRight("Lunch plans");
		MailAccount.waitUntil("the pin", () -> CanaryCorePinnedThreadsManager.kPinned().isThreadPinned(thread("Lunch plans")));
	}

	/** O8: swiping to unsubscribe opens the newsletter's List-Unsubscribe link. */
	@Test
	public void swipingToUnsubscribeOpensTheLink() throws Exception {
		javax.mail.internet.MimeMessage letter = GreenMailUtil.createTextEmail(mail.address, "news@example.org", "Weekly news", "read on", mail.server.getSmtp().getServerSetup());
		letter.setHeader("List-Unsubscribe", "<https://news.example.org/unsubscribe?u=7>");
		openInbox(letter);
		CCSwipeManager.kSwipes().setSwipe(CCSwipeManager.kSwipes().swipeForType(9), CCSwipeManager.SwipeLeadingPrimary);
		swipeRight("Weekly news");

		MailAccount.waitUntil("the unsubscribe page", () -> {
			android.content.Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return next != null && "https://news.example.org/unsubscribe?u=7".equals(String.valueOf(next.getData()));
		});
	}

	/** O16: Archive on a new-mail notification moves the message on the server. */
	@Test
	public void archiveFromTheNotification() {
		openInbox();
		CCThread thread = thread("Lunch plans");
		android.content.Intent tap = new android.content.Intent(RuntimeEnvironment.getApplication(), CCActionReceiver.class)
				.putExtra("action", "archive_fetch").putExtra("mid", thread.rootMid()).putExtra("session", mail.address);
		RuntimeEnvironment.getApplication().sendBroadcast(tap);

		serverHas("the archived message", 1, "Archive", 1);
	}

	/** O9: Undo on the snackbar within the undo window keeps the message where it was. */
	@Test
	public void undoKeepsTheMessage() {
		openInbox();
		select("Lunch plans");
		action(R.id.action_archive);
		MailAccount.waitUntil("the undo button", () -> undoButton() != null);
		undoButton().performClick();

		MailAccount.waitUntil("the row's return", () -> subjects().contains("Lunch plans"));
		MailAccount.waitUntil("the undo window", () -> CanaryCoreMoveManager.kMover().moving.isEmpty());
		assertEquals(0, mail.serverCount("Archive"));
		assertEquals(2, mail.serverCount("INBOX"));
	}

	/** M18: an archive made while the server is down is replayed once the server is back. */
	@Test
	public void archiveWhileTheServerIsDownReachesItWhenBack() throws Exception {
		openInbox();
		mail.server.getImap().stopService();
		// The stop leaves some of the app's open connections up: drop them, as a lost network does.
		Field handlers = AbstractServer.class.getDeclaredField("handlers");
		handlers.setAccessible(true);
		for (Object handler : new ArrayList<>((List<?>) handlers.get(mail.server.getImap()))) ((ProtocolHandler) handler).close();
		select("Lunch plans");
		action(R.id.action_archive);
		// The move fails or finds the account offline, and waits for the connection.
		Field parked = CCFolderSynchronizationManager.class.getDeclaredField("offlineOperationsQueue");
		parked.setAccessible(true);
		MailAccount.waitUntil("the move to wait for the server", () -> {
			try {
				return new ArrayList<>((List<?>) parked.get(CCFolderSynchronizationManager.kSync())).stream().anyMatch(op -> op instanceof CCFolderMoveThreadsOperation);
			} catch (ReflectiveOperationException | java.util.ConcurrentModificationException e) {
				return false;
			}
		});

		ImapServer back = new ImapServer(mail.server.getImap().getServerSetup(), mail.server.getManagers());
		back.startService();
		try {
			assertTrue(back.waitTillRunning(10000));
			serverHas("the archived message", 1, "Archive", 1);
		} finally {
			back.stopService();
		}
	}

	/** O14: Empty Folder in the Trash removes all of its messages from the server. */
	@Test
	public void emptyingTheTrash() throws Exception {
		Store store = mail.server.getImap().createStore();
		store.connect(mail.address, mail.password);
		Folder trash = store.getFolder("Trash");
		trash.create(Folder.HOLDS_MESSAGES);
		trash.appendMessages(new Message[]{GreenMailUtil.createTextEmail(mail.address, "a@example.org", "Old one", "x", mail.server.getSmtp().getServerSetup()),
				GreenMailUtil.createTextEmail(mail.address, "b@example.org", "Old two", "y", mail.server.getSmtp().getServerSetup())});
		store.close();
		openInbox();
		openFolder(mail.session.trash());
		MailAccount.waitUntil("the trash list", () -> subjects().containsAll(List.of("Old one", "Old two")));

		Toolbar toolbar = activity.findViewById(R.id.mainToolbar);
		MailAccount.waitUntil("the Empty Folder item", () -> toolbar.getMenu().findItem(R.id.app_bar_empty_folder).isVisible());
		assertTrue(toolbar.getMenu().performIdentifierAction(R.id.app_bar_empty_folder, 0));
		shadowOf(Looper.getMainLooper()).idle();
		confirm(activity.getString(R.string.This_cannot_be_undone));
		serverHas("the empty trash", 2, "Trash", 0);
	}

	/** Picks a folder in the drawer's folder list, under the account's More. */
	private void openFolder(CCFolder folder) {
		drawerRow("the account's More", node -> ("More_" + mail.address).equals(String.valueOf(node.el))).performClick();
		drawerRow("the folder in the drawer", node -> node.el == folder).performClick();
	}

	private View drawerRow(String what, java.util.function.Predicate<CCOutlineNode> wanted) {
		RecyclerView menu = activity.findViewById(R.id.menuList);
		FolderListAdapter folders = (FolderListAdapter) menu.getAdapter();
		View[] row = new View[1];
		MailAccount.waitUntil(what, () -> {
			list();
			for (int i = 0; i < menu.getChildCount(); i++) {
				if (wanted.test(folders.getCurrentList().get(menu.getChildAdapterPosition(menu.getChildAt(i))))) row[0] = menu.getChildAt(i);
			}
			return row[0] != null;
		});
		return row[0];
	}

	private static View rowOf(RecyclerView list, View view) {
		while (view.getParent() != list) view = (View) view.getParent();
		return view;
	}

	/** Presses the positive button of the shown dialog that says message. */
	private static void confirm(String message) {
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			android.widget.TextView text = dialog.findViewById(android.R.id.message);
			if (dialog.isShowing() && text != null && message.contentEquals(text.getText())) {
				((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				return;
			}
		}
		throw new AssertionError("no dialog " + message);
	}

	private View undoButton() {
		View button = activity.findViewById(com.google.android.material.R.id.snackbar_action);
		return button != null && button.isShown() ? button : null;
	}

	private static android.widget.TextView textView(View view, String text) {
		if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) return (android.widget.TextView) view;
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				android.widget.TextView found = textView(((android.view.ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Drags a row to the right across the list, as a finger does. */
	private void swipeRight(String subject) throws InterruptedException {
		View row = row(subject);
		RecyclerView list = list();
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
		for (int x = 30; x <= 470; x += 40) {
			list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 470, y, 0));
		// The row slides out and the action runs once the list's animations have played.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
	}
}
