/*
 * Exercises the mail list's search tab against a GreenMail test server with two rule-managed
 * accounts. Each test seeds mail first. signInWithMail puts two text messages and one PDF
 * attachment in the inbox, and one message only in the server's Archive folder. openSearch then
 * builds MailListActivity, selects the search tab, finds the SearchFragment and opens its
 * SearchView. Typing into the view's edit text starts the search. results() and files() read the
 * SearchAdapter's items after list() lays the view out, and MailAccount.waitUntil polls them
 * because the results arrive over time. closeList tears the activity down after each test.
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

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.search.SearchView;
import com.icegreen.greenmail.util.GreenMailUtil;

import io.dallelin.android.R;
import io.dallelin.android.activities.MailListActivity;
import io.dallelin.android.adapters.SearchAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import managers.CanaryCoreSearchManager;

import objects.CCSession;
import objects.CCThread;
import objects.attachments.CCAttachment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testsupport.MailAccount;

/** Q1, Q2, Q4, Q5, Q7: the search tab of the mail list. */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {
	/**
	 * Two separate accounts; only the chip test registers and fills the second one, and the other
	 * tests leave it unused.
	 */
	@Rule public MailAccount mail = new MailAccount();
	@Rule public MailAccount other = new MailAccount();

	/**
	 * Kept so closeList can pause, stop and destroy the activity; it stays null if a test fails
	 * before openSearch.
	 */
	private ActivityController<MailListActivity> screen;
	private MailListActivity activity;
	/**
	 * Made unique per run with System.nanoTime(), so files() can only match the attachment this
	 * test class delivered.
	 */
	private final String file = "invoice-" + System.nanoTime() + ".pdf";

	/** Closes the screen, so nothing of it runs on in the next test. */
	@After
	public void closeList() {
		if (screen != null) screen.pause().stop().destroy();
	}
	/**
	 * Set by openSearch from the activity's fragments; every view helper below reads through it,
	 * so they must run after openSearch.
	 */
	private SearchFragment search;

	/** The inbox holds two messages; the server's Archive holds one the app never downloaded. */
	private void signInWithMail() throws Exception {
		mail.deliver("Quarterly invoice", "Please pay");
		mail.deliver("Lunch plans", "Noon?");
		// The third inbox message carries the PDF attachment that the Files row should list.
		deliverWithFile("Scan", file);
		mail.createServerFolders("Archive");
		Store store = mail.server.getImap().createStore();
		store.connect(mail.address, mail.password);
		// Appended over a plain IMAP connection, straight into the server folder, before the
		// account is registered with the app.
		store.getFolder("Archive").appendMessages(new Message[]{GreenMailUtil.createTextEmail(mail.address, "old@example.org", "Old invoice from March", "paid", mail.server.getSmtp().getServerSetup())});
		store.close();
		// Registration and the inbox sync come after all mail is in place, so the inbox holds
		// three messages when search opens.
		mail.register();
		mail.syncInbox();
	}

	private void deliverWithFile(String subject, String filename) throws Exception {
		// Builds a two-part message (a text part and a four-byte PDF part named filename) and
		// delivers it straight into the user's mailbox through GreenMail's user manager, without
		// going through SMTP. The local part variable named file hides the field of the same name.
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom("scanner@example.org");
		message.setRecipients(Message.RecipientType.TO, mail.address);
		message.setSubject(subject);
		MimeBodyPart text = new MimeBodyPart();
		text.setText("attached");
		MimeBodyPart file = new MimeBodyPart();
		file.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[]{'%', 'P', 'D', 'F'}, "application/pdf")));
		file.setFileName(filename);
		message.setContent(new MimeMultipart(text, file));
		// saveChanges() updates the MIME headers from the content before delivery.
		message.saveChanges();
		mail.server.getManagers().getUserManager().getUser(mail.address).deliver(message);
	}

	private void openSearch() {
		screen = Robolectric.buildActivity(MailListActivity.class).setup();
		activity = screen.get();
		idle();
		((BottomNavigationView) activity.findViewById(R.id.bottom_nav_toolbar)).setSelectedItemId(R.id.app_bar_search);
		idle();
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof SearchFragment) search = (SearchFragment) fragment;
		}
		// The SearchView is shown so its edit text is live; the tests type into it directly.
		searchView().show();
		idle();
	}

	private SearchView searchView() {
		return search.getView().findViewById(R.id.searchView);
	}

	private RecyclerView list(int id) {
		RecyclerView list = search.getView().findViewById(id);
		View root = search.getView();
		// Measures and lays out the whole fragment at 480 by 1600 before returning, so the
		// RecyclerView has bound its visible rows as child views. findText and the click helpers
		// depend on those children.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1600);
		return list;
	}

	/** The subjects of the result rows. */
	private List<String> results() {
		// Only CCThread items count as results; other adapter items, such as the Files row's list,
		// are skipped.
		SearchAdapter adapter = (SearchAdapter) list(R.id.recyclerViewSearchResults).getAdapter();
		List<String> subjects = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			if (adapter.getItem(i) instanceof CCThread) subjects.add(((CCThread) adapter.getItem(i)).subject());
		}
		return subjects;
	}

	/** The file names in the results' Files row. */
	private List<String> files() {
		SearchAdapter adapter = (SearchAdapter) list(R.id.recyclerViewSearchResults).getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			// Any List item is taken as the Files row, holding CCAttachment objects whose
			// filenames are collected.
			if (adapter.getItem(i) instanceof List) {
				for (Object file : (List<?>) adapter.getItem(i)) names.add(((CCAttachment) file).filename);
			}
		}
		return names;
	}

	private static void idle() {
		// Advances the main looper 50 ms and runs the tasks due in that time. Work that takes
		// longer is awaited with MailAccount.waitUntil instead.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/**
	 * Depth-first search for the first TextView whose text equals text, returning null if none
	 * matches. contentEquals compares the CharSequence, so styled text still matches.
	 */
	private static TextView findText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Q1, Q2: typing finds the matching files and mail of the device and, from the server, mail
	 * not downloaded yet.
	 */
	@Test
	public void typingFindsLocalAndServerMail() throws Exception {
		signInWithMail();
		openSearch();
		searchView().getEditText().setText("invoice");

		// The local match is awaited first; files() is checked only after that, once the adapter
		// has filled.
		MailAccount.waitUntil("the local match", () -> results().contains("Quarterly invoice"));
		assertTrue(files().contains(file));
		// The Archive message exists only on the server, so this wait shows that the remote part
		// of the search ran.
		MailAccount.waitUntil("the server match", () -> results().contains("Old invoice from March"));
		// Lunch plans lacks the word, so it is never a result.
		assertFalse(results().contains("Lunch plans"));
		// The bar follows the search's progress and goes once every folder has answered.
		LinearProgressIndicator progress = search.getView().findViewById(R.id.progress_bar);
		MailAccount.waitUntil("the search's end", () -> progress.getVisibility() != View.VISIBLE);
		// The bar is determinate, so it tracked the folders' answers rather than spinning.
		assertFalse(progress.isIndeterminate());
	}

	/** Q3: with two accounts, picking one of them limits the results to its mail. */
	@Test
	public void anAccountChipLimitsTheResults() throws Exception {
		mail.deliver("Invoice for me", "one");
		other.deliver("Invoice for the other", "two");
		mail.register();
		mail.syncInbox();
		// The second session is kept so its name can locate its chip.
		CCSession second = other.register();
		other.syncInbox();
		openSearch();
		searchView().getEditText().setText("Invoice");
		// Both accounts' matches must show before a chip is picked, so the filter is seen
		// narrowing a full list.
		MailAccount.waitUntil("both accounts' results", () -> results().containsAll(List.of("Invoice for me", "Invoice for the other")));

		RecyclerView chips = list(R.id.recyclerviewSession);
		View chip = findText(chips, second.sessionName());
		while (chip.getParent() != chips) chip = (View) chip.getParent();
		chip.performClick();
		// The test uses equals rather than contains, because the list must hold only the other
		// account's result.
		MailAccount.waitUntil("the other account's results", () -> results().equals(List.of("Invoice for the other")));
	}

	/** Q7 and Q4: Back clears the search, which stays as a recent search until its chip is closed. */
	@Test
	public void backClearsTheSearchAndKeepsItAsARecentSearch() throws Exception {
		signInWithMail();
		openSearch();
		searchView().getEditText().setText("invoice");
		// The recent search is stored over time, so the test waits for it before pressing Back.
		MailAccount.waitUntil("the search to be recorded", () -> CanaryCoreSearchManager.kSearcher().getRecentSearches().contains("invoice"));

		activity.onBackPressed();
		idle();
		// Back empties the text and hides the view, rather than leaving the tab.
		assertEquals("", searchView().getText().toString());
		assertFalse(searchView().isShowing());

		searchView().show();
		idle();
		RecyclerView recent = list(R.id.recyclerViewRecentlyOpened);
		// Each poll calls list() again so that newly bound rows are laid out; recent is reused for
		// the click once the chip exists.
		MailAccount.waitUntil("the recent search chip", () -> findText(list(R.id.recyclerViewRecentlyOpened), "invoice") != null);
		// The chip is the label's parent, and its close button removes it.
		View chip = (View) findText(recent, "invoice").getParent();
		chip.findViewById(R.id.close_btn).performClick();
		idle();
		// Closing the chip removes the search from the manager at once, while the row leaves the
		// list later.
		assertFalse(CanaryCoreSearchManager.kSearcher().getRecentSearches().contains("invoice"));
		MailAccount.waitUntil("the chip to go", () -> findText(list(R.id.recyclerViewRecentlyOpened), "invoice") == null);
	}

	/** Q5: a result held down is selected, and Archive moves it on the server. */
	@Test
	public void archivingAResultMovesItOnTheServer() throws Exception {
		signInWithMail();
		openSearch();
		searchView().getEditText().setText("Lunch");
		MailAccount.waitUntil("the result", () -> results().contains("Lunch plans"));

		RecyclerView results = list(R.id.recyclerViewSearchResults);
		View row = findText(results, "Lunch plans");
		while (row.getParent() != results) row = (View) row.getParent();
		// A long press selects the row and brings up the action toolbar awaited below.
		row.performLongClick();
		idle();
		View toolbar = search.getView().findViewById(R.id.actionToolbar);
		MailAccount.waitUntil("the selection", () -> toolbar.getVisibility() == View.VISIBLE);
		assertTrue(((Toolbar) toolbar).getMenu().performIdentifierAction(R.id.action_archive, 0));

		// Archive already held one message and the inbox held three, so two in each shows a move
		// rather than a copy.
		MailAccount.waitUntil("the move on the server", () -> mail.serverCount("Archive") == 2);
		assertEquals(2, mail.serverCount("INBOX"));
	}
}
