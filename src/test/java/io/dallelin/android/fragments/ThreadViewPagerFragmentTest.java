/*
 * Covers reading threads in the pager and provides static helpers that other tests import.
 * registerAndSync prepares a Trash folder, registers and syncs the inbox. openThread builds
 * MailListActivity and clicks the row with a given subject once it appears. shownMessage polls the
 * screen's views for a message card whose loaded HTML contains a text. The tests check opening,
 * marking read and swiping, reopening a draft through a toolbar item, and starring and moving to
 * Trash. The server's flags and folder counts are read through the MailAccount rule.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCorePanesManager;
import core.webviews.CCWebView;

import io.dallelin.android.R;
import io.dallelin.android.activities.MailListActivity;
import io.dallelin.android.holders.MailListThreadViewHolder;
import io.dallelin.android.holders.ThreadMessageViewHolder;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMailUtil;

import managers.CanaryCoreActiveManager;

import objects.CCFolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import testsupport.MailAccount;

/** Reading threads: open from the list, swipe, mark read on open (T1, T3) and the toolbar (T17, T5). */
@RunWith(RobolectricTestRunner.class)
public class ThreadViewPagerFragmentTest {
	@Rule public MailAccount mail = new MailAccount();

	/** Registers the account with a Trash folder on the server, as real servers have one, and syncs. */
	public static void registerAndSync(MailAccount mail) {
		// The Trash folder must exist on the server before registration; the toolbar test waits
		// for a message to arrive in it.
		mail.createServerFolders("Trash");
		mail.register();
		mail.syncInbox();
	}

	/** Opens the inbox and taps the row of the thread with this subject; returns the screen shown. */
	public static Fragment openThread(String subject) {
		Robolectric.buildActivity(MailListActivity.class).setup();
		// The list of this test's activity (the panes manager may still name an earlier one).
		View[] row = new View[1];
		// The list fragment is fetched from the panes manager on every poll because the rows
		// appear only after the list loads.
		MailAccount.waitUntil("the row of " + subject, () -> (row[0] = row(CanaryCorePanesManager.kPanes().getMailListFragment(), subject)) != null);
		row[0].performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Idling runs the transaction the click starts before the top fragment is read.
		return CanaryCorePanesManager.kPanes().getTopVisibleFragment();
	}

	private static View row(MailListFragment list, String subject) {
		// Before the list fragment exists or its outlets are bound there is nothing to search, so
		// null keeps the caller polling.
		if (list == null || list.outlets == null) {
			return null;
		}
		RecyclerView rows = list.outlets.recyclerview;
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView shown = rows.getChildAt(i).findViewById(R.id.subject);
			// Only thread rows count; a row of another holder type is skipped even when it has a
			// matching subject view.
			if (rows.getChildViewHolder(rows.getChildAt(i)) instanceof MailListThreadViewHolder && shown != null && subject.contentEquals(shown.getText())) {
				return rows.getChildAt(i);
			}
		}
		return null;
	}

	/** The message card on screen (in the current page) once its body has been loaded. */
	public static ThreadMessageViewHolder shownMessage(Fragment screen, String body) {
		ThreadMessageViewHolder[] found = new ThreadMessageViewHolder[1];
		// screen.getView() is read on every poll, and find returns null until the card's HTML
		// holds the text.
		MailAccount.waitUntil("the message " + body, () -> (found[0] = find(screen.getView(), body)) != null);
		return found[0];
	}

	/** The HTML the message's web view shows now. */
	public static String html(CCWebView webView) {
		ShadowWebView.LoadDataWithBaseURL load = shadowOf(webView).getLastLoadDataWithBaseURL();
		// "" when nothing has been loaded yet, so a non-empty body cannot match.
		return load == null ? "" : load.data;
	}

	private static ThreadMessageViewHolder find(View view, String body) {
		// isShown skips lists inside hidden views, so a card found belongs to what is on screen.
		// Lists are searched before their children, depth-first, and the first matching card wins.
		if (view instanceof RecyclerView && view.isShown()) {
			RecyclerView list = (RecyclerView) view;
			for (int i = 0; i < list.getChildCount(); i++) {
				RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
				if (holder instanceof ThreadMessageViewHolder && html(((ThreadMessageViewHolder) holder).outlets.webview).contains(body)) {
					return (ThreadMessageViewHolder) holder;
				}
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ThreadMessageViewHolder holder = find(((ViewGroup) view).getChildAt(i), body);
				if (holder != null) {
					return holder;
				}
			}
		}
		return null;
	}

	@Test
	public void openingAThreadShowsItsMessageAndMarksItReadThenSwipingShowsTheNext() throws Exception {
		mail.deliver("First", "Hello one");
		mail.deliver("Second", "Hello two");
		registerAndSync(mail);

		ThreadViewPagerFragment pager = (ThreadViewPagerFragment) openThread("Second");
		ThreadMessageViewHolder message = shownMessage(pager, "Hello two");
		// The web view is loaded with a whole HTML document, not just the body.
		assertTrue(html(message.outlets.webview).startsWith("<!DOCTYPE html>"));
		MailAccount.waitUntil("\\Seen on the server", () -> mail.serverFlag("Second", Flags.Flag.SEEN));
		// Only the opened message is marked read; the other one stays unseen.
		assertFalse(mail.serverFlag("First", Flags.Flag.SEEN));

		// Moving the pager to another page must show the other thread's message and mark it Seen
		// too.
		pager.viewPager2.setCurrentItem(3);
		shownMessage(pager, "Hello one");
		MailAccount.waitUntil("\\Seen on the next", () -> mail.serverFlag("First", Flags.Flag.SEEN));
	}

	/** T5: reply on a thread that holds my draft reopens the draft itself in compose. */
	@Test
	public void replyOnADraftReopensTheDraft() throws Exception {
		mail.createServerFolders("Drafts");
		// The draft is appended straight to the server's Drafts folder with the DRAFT flag before
		// the account is registered.
		Store store = mail.server.getImap().createStore();
		store.connect(mail.address, mail.password);
		MimeMessage draft = GreenMailUtil.createTextEmail("bob@example.org", mail.address, "Unfinished", "Half written", mail.server.getSmtp().getServerSetup());
		draft.setFlag(Flags.Flag.DRAFT, true);
		store.getFolder("Drafts").appendMessages(new Message[]{draft});
		store.close();
		mail.register();
		CCFolder drafts = mail.session.drafts();
		drafts.synchronizeServer();
		// The drafts folder is synced by hand; the wait needs one local uid and no sync still
		// running.
		MailAccount.waitUntil("the drafts' sync", () -> drafts.localUids().count() == 1 && !drafts.isSyncing());
		Robolectric.buildActivity(MailListActivity.class).setup();
		// Making Drafts the active folder lets openThread find the draft's row in the list.
		CanaryCoreActiveManager.kCore().setActiveFolderObject(drafts);
		ThreadViewPagerFragment pager = (ThreadViewPagerFragment) openThread("Unfinished");
		shownMessage(pager, "Half written");

		// Triggering the toolbar item with id 8 must put a ComposeFragment on top, as the cast
		// below requires.
		assertTrue(pager.outlets.viewpagertoolbar.getMenu().performIdentifierAction(8, 0));
		shadowOf(Looper.getMainLooper()).idle();
		ComposeFragment compose = (ComposeFragment) CanaryCorePanesManager.kPanes().getTopVisibleFragment();
		// outlets stays null until the compose view exists, so the check guards it before reading
		// the subject.
		MailAccount.waitUntil("the draft's subject", () -> compose.outlets != null && "Unfinished".contentEquals(compose.outlets.textSub.getText()));
		assertEquals("bob@example.org", ((InternetAddress) compose.toArray.get(0)).getAddress());
		// Discards the compose pane so it is not left open.
		CanaryCorePanesManager.kPanes().discardComposePane();
	}

	@Test
	public void toolbarStarsAndDeletesTheThreadOnTheServer() throws Exception {
		mail.deliver("Only", "Just one");
		registerAndSync(mail);
		ThreadViewPagerFragment pager = (ThreadViewPagerFragment) openThread("Only");
		shownMessage(pager, "Just one");

		// The toolbar item with id 5 must set \Flagged on the server copy.
		assertTrue(pager.outlets.viewpagertoolbar.getMenu().performIdentifierAction(5, 0));
		MailAccount.waitUntil("\\Flagged on the server", () -> mail.serverFlag("Only", Flags.Flag.FLAGGED));

		assertTrue(pager.outlets.viewpagertoolbar.getMenu().performIdentifierAction(2, 0));
		// The toolbar item with id 2 must move the message: one in Trash and none left in INBOX.
		MailAccount.waitUntil("the move to Trash", () -> mail.serverCount("Trash") == 1);
		assertEquals(0, mail.serverCount("INBOX"));
	}
}
