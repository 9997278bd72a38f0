/*
 * Robolectric tests that drive ComposeFragment end to end against a GreenMail server reached
 * through the MailAccount rules. They cover new messages, mailto links, replies, attachments,
 * templates, signatures, the From account, recipient suggestions, the Outbox retry, SecureSend,
 * drafts, minimizing, the missing-subject prompt and rating feedback. The static helpers are
 * shared with ComposeFragmentPGPTest: newMessage and shownCompose open a pane and wait until the
 * panes manager refers to a new ComposeFragment. Because the shadow WebView runs no JavaScript,
 * send taps Send and then answers the editor's pending script callback with HTML. After each test,
 * open compose panes are discarded down to the count recorded before it.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import caches.CanaryCoreEMLCache;
import caches.CanaryCoreHeaderCache;

import com.icegreen.greenmail.smtp.SmtpServer;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.activities.MailListActivity;
import io.dallelin.android.activities.MainActivity;
import io.dallelin.android.sheets.CCBottomSheet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import managers.CanaryCoreEventsManager;
import managers.CanaryCoreRateManager;
import managers.CanaryCoreReferralManager;
import managers.CanaryCoreTemplatesManager;
import managers.preferences.CanaryCorePreferencesManager;
import managers.preferences.enumeration.EncryptionMode;
import managers.signatures.CanaryCoreSignatureManager;

import objects.CCFolder;
import objects.CCHeader;
import objects.CCSession;
import objects.CCSignature;
import objects.CCTemplate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import shared.impls.CCRateManagerImplementation;

import testsupport.MailAccount;

/** Compose and send (C1-C6, C8-C16, C20, N4) against a local mail server. */
@RunWith(RobolectricTestRunner.class)
public class ComposeFragmentTest {
	/**
	 * The two rules give two separate accounts; only the From-line test registers the second one.
	 */
	@Rule public MailAccount mail = new MailAccount();
	@Rule public MailAccount other = new MailAccount();

	private int openBefore;

	@Before
	public void deviceHasAWebView() {
		// Makes WebView.getCurrentWebViewPackage() return a package instead of null for the
		// compose pane's WebView.
		ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
		openBefore = CanaryCorePanesManager.kPanes().numOpenDrafts();
	}

	/** Open compose panes outlive a test (they are the app's open drafts): each test closes its own. */
	@After
	public void discardOpenComposePanes() {
		while (CanaryCorePanesManager.kPanes().numOpenDrafts() > openBefore) {
			CanaryCorePanesManager.kPanes().discardComposePane();
		}
	}

	/** The editor page answers the last script run in it with this document, as the WebView would. */
	static void pageAnswers(WebView editor, String html) throws Exception {
		// The shadow only records the callback of the last evaluateJavascript call; this calls it
		// with the HTML URL-encoded and wrapped in double quotes, the shape the real callback
		// receives. A script must have been evaluated first. URLEncoder turns each space into '+',
		// which is rewritten to %20, so "a b" arrives as "a%20b".
		shadowOf(editor).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + URLEncoder.encode(html, "UTF-8").replace("+", "%20") + "\"");
	}

	/** Runs open and returns the compose pane that it brings up. */
	static ComposeFragment shownCompose(Runnable open) {
		// The pane held before open runs is remembered, and the wait ends only when
		// composeFragment refers to a different object, so open must bring up a new
		// ComposeFragment instance.
		ComposeFragment before = CanaryCorePanesManager.kPanes().composeFragment;
		open.run();
		MailAccount.waitUntil("the compose pane", () -> CanaryCorePanesManager.kPanes().composeFragment != before);
		return CanaryCorePanesManager.kPanes().composeFragment;
	}

	/** Opens the mail list and a new message, through "Compose New Message" when drafts are open. */
	static ComposeFragment newMessage() {
		// A new MailListActivity is built on each call, and the compose pane opens over it.
		MailListActivity activity = Robolectric.buildActivity(MailListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return shownCompose(() -> {
			CanaryCorePanesManager.kPanes().showComposePaneForSender();
			pastOpenDrafts(activity);
		});
	}

	/** With drafts open, the compose tab first offers them: the user picks "Compose New Message". */
	static void pastOpenDrafts(MailListActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		// The bottom sheet tagged compose exists only when drafts are open; when it is missing,
		// nothing is clicked and the pane is expected to open directly.
		ComposeBottomSheet drafts = (ComposeBottomSheet) activity.getSupportFragmentManager().findFragmentByTag("compose");
		if (drafts != null) {
			ListView actions = drafts.getView().findViewById(R.id.listView);
			// Cancel is the last row and Compose New Message the second-to-last; with three rows,
			// compose is 1.
			int compose = actions.getAdapter().getCount() - 2;
			// ListView.performItemClick passes a row view built by the adapter to the item click
			// listener, the way a tap would.
			actions.performItemClick(actions.getAdapter().getView(compose, null, actions), compose, compose);
		}
	}

	static void send(ComposeFragment compose, String body) throws Exception {
		// performIdentifierAction returns false when no menu item with that id runs, so the
		// assertion fails if Send is missing from the toolbar.
		assertTrue(compose.outlets.toolbar.getMenu().performIdentifierAction(R.id.comp_send, 0));
		// Sending leaves a script callback pending; answering it with this page supplies the body
		// text that is sent, wrapped in the editor and body divs.
		pageAnswers(compose.outlets.msgWebview, "<html><head></head><body><div id=\"editor\" contenteditable=\"true\"><div id=\"CanaryBody\"><div>" + body + "</div></div></div></body></html>");
	}

	/** The toolbar button for an editor option; with encryption on, "+" first shows the full set. */
	static View toolbarButton(ComposeFragment compose, String option) {
		// Options are found by view tag; if the option is not visible, PLUS is tapped once to show
		// the full set and the lookup is repeated, which returns null if it is still missing.
		if (compose.outlets.editToolbar.findViewWithTag(option) == null) {
			compose.outlets.editToolbar.findViewWithTag("PLUS").performClick();
		}
		return compose.outlets.editToolbar.findViewWithTag(option);
	}

	/** Taps the row titled title in the template or signature picker that compose opened. */
	static void pick(ComposeFragment compose, String title) {
		// The AtomicReference keeps the first non-null row the lambda finds, so later polls reuse
		// it instead of searching again.
		AtomicReference<View> row = new AtomicReference<>();
		MailAccount.waitUntil("the picker's row " + title, () -> row.updateAndGet(r -> r != null ? r : pickerRow(compose, title)) != null);
		// The tap goes to the row's R.id.buttonOverlay view, not to the row itself.
		row.get().findViewById(R.id.buttonOverlay).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Searches every SnippetFragmentV2 that has a view; laying its RecyclerView out at 1000 by
	 * 2000 creates the rows as children before their R.id.title texts are compared. Returns the
	 * first exact match, or null.
	 */
	private static View pickerRow(ComposeFragment compose, String title) {
		for (Fragment fragment : compose.getActivity().getSupportFragmentManager().getFragments()) {
			if (fragment instanceof SnippetFragmentV2 && fragment.getView() != null) {
				RecyclerView rows = fragment.getView().findViewById(R.id.recyclerview);
				rows.measure(0, 0);
				rows.layout(0, 0, 1000, 2000);
				for (int i = 0; i < rows.getChildCount(); i++) {
					TextView shown = rows.getChildAt(i).findViewById(R.id.title);
					if (shown != null && title.contentEquals(shown.getText())) {
						return rows.getChildAt(i);
					}
				}
			}
		}
		return null;
	}

	/** The list of the drop-down or popup window on screen. */
	static ListView shownPopupList() throws Exception {
		// WindowManagerGlobal is a hidden platform class, so it is reached by reflection; its
		// window views include popup windows that are not in any activity's view tree.
		Object windows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
		// Windows are searched in the order the window manager lists them and the first shown
		// ListView is returned, so only one popup list should be on screen when this is called.
		for (View root : (List<View>) windows.getClass().getMethod("getWindowViews").invoke(windows)) {
			ListView found = shownList(root);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Depth-first search for a ListView whose isShown() is true, meaning the list and all of its
	 * ancestors are visible and attached to a window.
	 */
	private static ListView shownList(View view) {
		if (view instanceof ListView && view.isShown()) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = shownList(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** C1, C12, C15: the compose tab opens a new message; Send delivers it, tracked, over SMTP and files it in Sent. */
	@Test
	public void newMessageIsSentAndFiledInSent() throws Exception {
		// The server needs a Sent folder for the final check to count the filed copy.
		mail.createServerFolders("Sent", "Drafts");
		CCSession session = mail.register();
		// The name the user gave on the personalize screen.
		session.setYourName("Ann Example");
		MailListActivity activity = Robolectric.buildActivity(MailListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The device has been up a while: the compose tab ignores taps within 2 s of the last one.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		// The floating action button opens the compose tab; pastOpenDrafts handles runs where
		// drafts are already open.
		ComposeFragment compose = shownCompose(() -> {
			activity.findViewById(R.id.floatingActionButton).performClick();
			pastOpenDrafts(activity);
		});
		String to = MailAccount.unique("friend");
		compose.outlets.txtTo.setText(to + "\n");
		compose.outlets.textSub.setText("Plans");
		shadowOf(Looper.getMainLooper()).idle();

		send(compose, "See you at noon");

		// Sending happens in the background, so the server is polled until exactly one message has
		// arrived.
		MailAccount.waitUntil("the message at the server", () -> mail.server.getReceivedMessages().length == 1);
		MimeMessage sent = mail.server.getReceivedMessages()[0];
		assertEquals("Plans", sent.getSubject());
		assertEquals(to, ((InternetAddress) sent.getRecipients(MimeMessage.RecipientType.TO)[0]).getAddress());
		assertEquals("Ann Example <" + mail.address + ">", sent.getFrom()[0].toString());
		// C15: the body carries the read-receipt pixel (tracking is on by default).
		MimeMultipart alternative = (MimeMultipart) ((MimeMultipart) sent.getContent()).getBodyPart(0).getContent();
		assertEquals("See you at noon", alternative.getBodyPart(0).getContent().toString().trim());
		assertTrue(alternative.getBodyPart(1).getContent().toString().contains("<img src=\"https://receipts.mail.example/track/"));
		// Filing in Sent follows delivery, so it has its own wait.
		MailAccount.waitUntil("the message in Sent", () -> mail.serverCount("Sent") == 1);
	}

	/** C2: a mailto link opened in the app fills a new message from its address, cc, subject and body. */
	@Test
	public void mailtoLinkFillsANewMessage() throws Exception {
		mail.register();
		// The mailto URI carries to, cc, subject and a body in which %20 stands for each space,
		// which must arrive as ordinary spaces.
		Intent mailto = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:bob@example.org?cc=carol@example.org&subject=Tickets&body=Two%20please"));
		// MainActivity does not open compose itself; it starts another activity, and that
		// activity's intent is captured and used to build MailListActivity, which opens the pane.
		Robolectric.buildActivity(MainActivity.class, mailto).setup();
		AtomicReference<Intent> next = new AtomicReference<>();
		// getNextStartedActivity removes the intent it returns, so the first non-null intent is
		// kept in the reference instead of being fetched again.
		MailAccount.waitUntil("the mail list", () -> next.updateAndGet(i -> i != null ? i : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		ComposeFragment compose = shownCompose(() -> Robolectric.buildActivity(MailListActivity.class, next.get()).setup());

		assertEquals("Tickets", compose.outlets.textSub.getText().toString());
		assertEquals("bob@example.org", ((InternetAddress) compose.getCurrentTo().get(0)).getAddress());
		assertEquals("carol@example.org", ((InternetAddress) compose.getCurrentCC().get(0)).getAddress());
		assertTrue(compose.outlets.msgWebview.getHtml().contains("<p>Two please</p>"));
	}

	/** C3: a reply goes to the sender with "Re:" and quotes the original under the signature. */
	@Test
	public void replyQuotesTheOriginal() throws Exception {
		// The message is delivered to the server before the account is registered and the inbox
		// synced, so the sync picks it up.
		MimeMessage original = mail.deliver("Lunch?", "Shall we meet at noon");
		mail.register();
		CCFolder inbox = mail.syncInbox();
		Robolectric.buildActivity(MailListActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		CCHeader header = CanaryCoreHeaderCache.kHeaders().headerForMid(inbox.visibleMids().iterator().next());
		// The mail list renders its visible messages in the background; a reply quotes the rendering.
		MailAccount.waitUntil("the message's rendering", () -> CanaryCoreEMLCache.kEML().messageForMid(header.mid) != null && CanaryCoreEMLCache.kEML().messageForMid(header.mid).fullHtmlRepresentation() != null);

		ComposeFragment compose = shownCompose(() -> CanaryCorePanesManager.kPanes().showComposePaneForMessageHeader(header, 1));

		assertEquals("Re: Lunch?", compose.outlets.textSub.getText().toString());
		assertEquals(((InternetAddress) original.getFrom()[0]).getAddress(), ((InternetAddress) compose.getCurrentTo().get(0)).getAddress());
		String html = compose.outlets.msgWebview.getHtml();
		assertTrue(html.contains("<div style=\"font-family:Helvetica;\">--<br>Sent from"));
		// Only the text from the blockquote element onward is searched, so the sender line and the
		// original text have to be inside the quote.
		String quote = html.substring(html.indexOf("<blockquote id=\"CanaryBlockquote\""));
		assertTrue(quote, quote.contains("wrote:") && quote.contains("Shall we meet at noon"));
	}

	/** C6: a file picked through "Add File" travels as an attachment. */
	@Test
	public void pickedFileIsSentAsAnAttachment() throws Exception {
		mail.createServerFolders("Sent", "Drafts");
		CCSession session = mail.register();
		session.setYourName("Ann Example");
		ComposeFragment compose = newMessage();
		Activity activity = compose.getActivity();
		compose.outlets.txtTo.setText("bob@example.org\n");
		compose.outlets.textSub.setText("Minutes");

		toolbarButton(compose, "ADDFILES").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Add File opens a CCBottomSheet tagged Add/Files; its row 0 launches a document picker,
		// confirmed below by ACTION_GET_CONTENT.
		ListView actions = ((CCBottomSheet) compose.getActivity().getSupportFragmentManager().findFragmentByTag("Add/Files")).getView().findViewById(R.id.listView);
		actions.performItemClick(actions.getAdapter().getView(0, null, actions), 0, 0);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		// The picking app hands back one of its documents.
		Robolectric.setupContentProvider(Documents.class, "com.example.documents");
		Uri document = Uri.parse("content://com.example.documents/document/minutes.txt");
		// The document's bytes come from the stream registered on the shadow content resolver, not
		// from the provider.
		shadowOf(activity.getContentResolver()).registerInputStream(document, new ByteArrayInputStream("Agreed: all".getBytes()));
		// Delivers RESULT_OK with the document's Uri to the activity, as if the picker had
		// returned it.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(document));
		shadowOf(Looper.getMainLooper()).idle();
		send(compose, "Here they are");

		MailAccount.waitUntil("the message at the server", () -> mail.server.getReceivedMessages().length == 1);
		MimeMultipart parts = (MimeMultipart) mail.server.getReceivedMessages()[0].getContent();
		// The attachment is expected to be the last body part.
		MimeBodyPart attachment = (MimeBodyPart) parts.getBodyPart(parts.getCount() - 1);
		assertEquals("minutes.txt", attachment.getFileName());
		// For a text/plain part, JavaMail's getContent returns the decoded String.
		assertEquals("Agreed: all", attachment.getContent());
		MailAccount.waitUntil("the message in Sent", () -> mail.serverCount("Sent") == 1);
	}

	/** The picking app's documents provider: a name and a size for each document. */
	public static class Documents extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Every query gets one row: the Uri's last path segment as the display name and 11 as the
		 * size, which equals the length of the 11-character text registered in the test.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor row = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
			row.addRow(new Object[]{uri.getLastPathSegment(), 11});
			return row;
		}
		/**
		 * Every document reports text/plain, so the attachment is read back as text.
		 */
		@Override public String getType(Uri uri) { return "text/plain"; }
		/**
		 * The write operations do nothing, because the test only reads documents.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** C8, N4: a template fills the subject, recipients and body; "No Template" takes them back out. */
	@Test
	public void templateFillsTheMessageAndNoTemplateUndoesIt() throws Exception {
		mail.register();
		// The title includes the account's address so the picker row is unique to this run; the
		// template is deleted at the end of the test.
		CCTemplate template = CanaryCoreTemplatesManager.kTemplates().createNewTemplate();
		template.setTitle("Weekly " + mail.address);
		template.setSubject("Weekly report");
		template.setTo(new ArrayList<>(Arrays.asList("boss@example.org")));
		template.setHtml("Done this week:<br/>");
		CanaryCoreTemplatesManager.kTemplates().saveTemplate(template);
		ComposeFragment compose = newMessage();

		toolbarButton(compose, "TEMPLATE").performClick();
		pick(compose, "Weekly " + mail.address);
		assertEquals("Weekly report", compose.outlets.textSub.getText().toString());
		assertEquals("boss@example.org", ((InternetAddress) compose.getCurrentTo().get(0)).getAddress());
		// The body is placed in the editor by a script, so the test checks the last evaluated
		// JavaScript for a replaceTemplate call that contains the template's text.
		String script = shadowOf(compose.outlets.msgWebview).getLastEvaluatedJavascript();
		assertTrue(script.contains("replaceTemplate('") && script.contains("Done this week:"));

		toolbarButton(compose, "TEMPLATE").performClick();
		// Picking No Template must clear both the subject and the To recipients that the template
		// filled in.
		pick(compose, "No Template");
		assertEquals("", compose.outlets.textSub.getText().toString());
		assertTrue(compose.getCurrentTo().isEmpty());
		CanaryCoreTemplatesManager.kTemplates().deleteTemplate(template);
	}

	/** C9, N4: the signature picked from the toolbar replaces the message's signature. */
	@Test
	public void pickedSignatureReplacesTheSignature() throws Exception {
		mail.register();
		// The signature is created for an empty set of addresses, and its name includes the
		// account's address to keep its picker row unique.
		CCSignature work = CanaryCoreSignatureManager.kSignatures().createNewSignatureForEmails(new HashSet<>());
		work.setName("Work " + mail.address);
		work.setHtml("Ann, Sales");
		CanaryCoreSignatureManager.kSignatures().saveSignature(work);
		ComposeFragment compose = newMessage();

		toolbarButton(compose, "SIGNATURE").performClick();
		pick(compose, "Work " + mail.address);

		String script = shadowOf(compose.outlets.msgWebview).getLastEvaluatedJavascript();
		// The expected script is a JavaScript string literal with quotes and slashes escaped; the
		// new signature's HTML follows a placeholder span reading No Signature.
		assertTrue(script, script.endsWith("replaceSig('<span class=\\\"CanaryPlaceholder\\\" contenteditable=\\\"false\\\">No Signature<\\/span><div><div style=\\\"font-family:Helvetica;\\\">Ann, Sales<\\/div><div><br\\/><\\/div><\\/div>');"));
		CanaryCoreSignatureManager.kSignatures().deleteSignature(work);
	}

	/** C4: the From line offers every account; choosing another sends from it with its signature. */
	@Test
	public void fromLineSwitchesTheSendingAccount() throws Exception {
		CCSession first = mail.register();
		CCSession second = other.register();
		ComposeFragment compose = newMessage();
		// Whichever account compose chose as the sender, the other one is chosen here, so
		// selecting it is a real change.
		CCSession chosen = compose.fromSession == first ? second : first;

		compose.outlets.toolbarSubtitle.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The account list is a popup outside the activity's view tree, so it is found through
		// shownPopupList.
		ListView accounts = shownPopupList();
		assertEquals(2, accounts.getAdapter().getCount());
		// Row 0 is used when its item is the chosen session and row 1 otherwise; with exactly two
		// rows, that covers both cases.
		int row = accounts.getAdapter().getItem(0) == chosen ? 0 : 1;
		accounts.performItemClick(accounts.getAdapter().getView(row, null, accounts), row, row);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(chosen.username(), compose.outlets.toolbarSubtitle.getText().toString());
		// createDraftDataFromHtml builds draft data from the pane's current state, and its
		// fromSession shows which account would send.
		assertEquals(chosen, compose.createDraftDataFromHtml("").fromSession);
		assertTrue(shadowOf(compose.outlets.msgWebview).getLastEvaluatedJavascript().contains("replaceSig('"));
	}

	/** C5: typing part of a known correspondent's name suggests them, and the pick becomes a named recipient. */
	@Test
	public void typedNameSuggestsAKnownCorrespondent() throws Exception {
		// A message from a named sender is delivered and synced, so the name is known before
		// anything is typed.
		MimeMessage fromCarol = GreenMailUtil.createTextEmail(mail.address, "Carol Jones <carol@example.org>", "Hi", "Hello", mail.server.getSmtp().getServerSetup());
		mail.server.getManagers().getUserManager().getUser(mail.address).deliver(fromCarol);
		mail.register();
		mail.syncInbox();
		ComposeFragment compose = newMessage();

		compose.outlets.txtTo.requestFocus();
		// Typed: the text goes in at the cursor.
		compose.outlets.txtTo.getText().insert(compose.outlets.txtTo.getSelectionStart(), "carol");
		// Suggestions load asynchronously, so the adapter's count is polled before the drop-down
		// is opened.
		MailAccount.waitUntil("the suggestions", () -> compose.outlets.txtTo.getAdapter().getCount() > 0);
		compose.outlets.txtTo.showDropDown();
		shadowOf(Looper.getMainLooper()).idle();
		ListView suggestions = shownPopupList();
		suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();

		// The picked suggestion becomes a recipient whose string form includes the display name as
		// well as the address.
		assertEquals("Carol Jones <carol@example.org>", compose.getCurrentTo().get(0).toString());
	}

	/** C14: a message the server refuses waits in the Outbox and goes out by itself once the server takes mail again. */
	@Test
	public void refusedMessageWaitsInTheOutboxAndIsResent() throws Exception {
		mail.createServerFolders("Sent", "Drafts");
		CCSession session = mail.register();
		session.setYourName("Ann Example");
		ComposeFragment compose = newMessage();
		compose.outlets.txtTo.setText("bob@example.org\n");
		compose.outlets.textSub.setText("Retry me");
		shadowOf(Looper.getMainLooper()).idle();
		// The mail server refuses mail for a while: it hangs up on every connection.
		ServerSetup setup = mail.server.getSmtp().getServerSetup();
		mail.server.getSmtp().stopService();
		AtomicInteger refused = new AtomicInteger();
		// A plain socket bound to the SMTP port accepts each connection and closes it at once;
		// SO_REUSEADDR lets it bind right after the SMTP service has let go of the port.
		ServerSocket down = new ServerSocket();
		down.setReuseAddress(true);
		down.bind(new InetSocketAddress(setup.getBindAddress(), setup.getPort()));
		// try-with-resources closes each accepted socket, and each one is counted; accept throws
		// once the server socket is closed, which ends the thread.
		Thread hangUp = new Thread(() -> {
			while (!down.isClosed()) {
				try (Socket ignored = down.accept()) {
					refused.incrementAndGet();
				} catch (IOException e) {
					return;
				}
			}
		});
		hangUp.start();

		send(compose, "Hello");
		MailAccount.waitUntil("a refused attempt", () -> refused.get() > 0);
		// After a refused attempt, the message must sit in the session's outbox as one visible
		// message id.
		assertEquals(1, session.outbox().visibleMids().size());

		down.close();
		// The port may still be held for a moment after the close: start again until it binds.
		SmtpServer smtp = new SmtpServer(setup, mail.server.getManagers());
		smtp.startService();
		// Up to 20 more tries: whenever a server is not running after waiting one second, it is
		// stopped and replaced by a new instance.
		for (int i = 0; i < 20 && !smtp.waitTillRunning(1000); i++) {
			smtp.stopService();
			smtp = new SmtpServer(setup, mail.server.getManagers());
			smtp.startService();
		}
		// Nothing here triggers a resend; the waits rely on the app sending again by itself, and
		// the finally block stops the server either way.
		try {
			MailAccount.waitUntil("the message at the server", () -> mail.server.getReceivedMessages().length == 1);
			MailAccount.waitUntil("the message in Sent", () -> mail.serverCount("Sent") == 1);
		} finally {
			smtp.stopService();
		}
	}

	/** C16: SecureSend is switched on from the compose toolbar and off again in the security sheet. */
	@Test
	public void secureSendIsSwitchedOnAndOff() throws Exception {
		// Encryption is a paid feature: the referral reward unlocks it for this test.
		CanaryCoreReferralManager.kRefer().giveReferReward((int) (System.currentTimeMillis() / 1000 + TimeUnit.DAYS.toSeconds(7)));
		// The security settings' default: secure messages go out with SecureSend.
		int secureVia = CanaryCorePreferencesManager.kPreferences().intForKey(CanaryCorePreferencesManager.KEY_PREFS_CRYPT_OR_PGP_DEFAULT);
		CanaryCorePreferencesManager.kPreferences().setInteger(CanaryCorePreferencesManager.KEY_PREFS_CRYPT_OR_PGP_DEFAULT, EncryptionMode.kEncryptionModeCanaryCrypt);
		try {
			mail.register();
			ComposeFragment compose = newMessage();
			// Child 0 of the encryption toolbar is the label naming the preferred mode; child 1 is
			// the control that turns encryption on.
			TextView label = (TextView) compose.outlets.editToolbarEncryption.getChildAt(0);
			assertEquals(activityString(compose, R.string.Securesend), label.getText().toString());

			compose.outlets.editToolbarEncryption.getChildAt(1).performClick();
			assertTrue(compose.isCanaryCryptActive());
			assertEquals("Secure Message", compose.outlets.toolbarTitle.getText().toString());

			// Tapping the label opens the BottomSecurityFragment sheet tagged Encryption_Compose.
			label.performClick();
			shadowOf(Looper.getMainLooper()).idle();
			BottomSecurityFragment sheet = (BottomSecurityFragment) compose.getActivity().getSupportFragmentManager().findFragmentByTag("Encryption_Compose");
			RecyclerView rows = sheet.getView().findViewById(R.id.recyclerview);
			MailAccount.waitUntil("the security options", () -> rows.getAdapter().getItemCount() > 0);
			rows.measure(0, 0);
			rows.layout(0, 0, 1000, 2000);
			// The switch comes from the first row that has an R.id.Switch child; if no row has
			// one, secure stays null and isChecked throws.
			SwitchCompat secure = null;
			for (int i = 0; i < rows.getChildCount() && secure == null; i++) {
				secure = rows.getChildAt(i).findViewById(R.id.Switch);
			}
			assertTrue(secure.isChecked());
			secure.performClick();
			shadowOf(Looper.getMainLooper()).idle();

			// Turning the switch off in the sheet must reach the compose pane: SecureSend becomes
			// inactive and the title goes back to New_Message.
			assertFalse(compose.isCanaryCryptActive());
			assertEquals(activityString(compose, R.string.New_Message), compose.outlets.toolbarTitle.getText().toString());
		} finally {
			CanaryCoreReferralManager.kRefer().giveReferReward(0);
			CanaryCorePreferencesManager.kPreferences().setInteger(CanaryCorePreferencesManager.KEY_PREFS_CRYPT_OR_PGP_DEFAULT, secureVia);
		}
	}

	private static String activityString(ComposeFragment compose, int id) {
		return compose.getActivity().getString(id);
	}

	/**
	 * Drains the main looper, then asserts the latest dialog's message text before returning the
	 * dialog; a mismatch fails the calling test.
	 */
	private static AlertDialog shownDialog(String message) {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		return dialog;
	}

	/**
	 * Clicks the button and drains the main looper, so the work its handler posted has run before
	 * the caller goes on.
	 */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** C10: back on a changed message offers to save it, and Save files it in the server's Drafts. */
	@Test
	public void backSavesTheDraft() throws Exception {
		mail.createServerFolders("Sent", "Drafts");
		mail.register().setYourName("Ann Example");
		ComposeFragment compose = newMessage();
		compose.outlets.txtTo.setText("bob@example.org\n");
		compose.outlets.textSub.setText("Half done");
		shadowOf(Looper.getMainLooper()).idle();

		// Back on a changed message asks whether to save it; after Save, the page's HTML is
		// supplied through pageAnswers, the same way send does it.
		compose.getActivity().onBackPressed();
		press(shownDialog("Do you want to save this draft?"), AlertDialog.BUTTON_POSITIVE);
		pageAnswers(compose.outlets.msgWebview, "<html><body><div id=\"editor\"><div id=\"CanaryBody\"><div>First part</div></div></div></body></html>");

		// The draft is filed asynchronously, so the server's Drafts count is polled.
		MailAccount.waitUntil("the draft at the server", () -> mail.serverCount("Drafts") == 1);
	}

	/** C11: Minimize keeps the message open in the background; the compose tab offers it again as it was. */
	@Test
	public void minimisedMessageIsResumed() throws Exception {
		mail.register();
		ComposeFragment compose = newMessage();
		FragmentActivity activity = compose.getActivity();
		compose.outlets.textSub.setText("Later");
		shadowOf(Looper.getMainLooper()).idle();

		activity.onBackPressed();
		// The negative button minimizes instead of discarding: the pane leaves the activity but
		// stays among the open drafts.
		press(shownDialog("Do you want to save this draft?"), AlertDialog.BUTTON_NEGATIVE);
		pageAnswers(compose.outlets.msgWebview, "<div id=\"CanaryBody\">Half</div>");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(compose.isAdded());

		CanaryCorePanesManager.kPanes().showComposePaneForSender();
		shadowOf(Looper.getMainLooper()).idle();
		ListView actions = ((ComposeBottomSheet) activity.getSupportFragmentManager().findFragmentByTag("compose")).getView().findViewById(R.id.listView);
		// The open drafts come first, this one on top; then "Compose New Message" and "Cancel".
		int later = actions.getAdapter().getCount() - 3;
		assertEquals(activity.getString(R.string.Edit) + ": Later", actions.getAdapter().getItem(later).toString());
		actions.performItemClick(actions.getAdapter().getView(later, null, actions), later, later);

		// Resuming must bring back the same fragment object, still holding its subject and the
		// HTML it had when it was minimized.
		MailAccount.waitUntil("the message shown again", () -> CanaryCorePanesManager.kPanes().composeFragment == compose);
		assertEquals("Later", compose.outlets.textSub.getText().toString());
		assertEquals("<div id=\"CanaryBody\">Half</div>", compose.outlets.msgWebview.getHtml());
	}

	/** C13: a message without a subject is sent only after the user confirms. */
	@Test
	public void missingSubjectIsConfirmedBeforeSending() throws Exception {
		mail.createServerFolders("Sent", "Drafts");
		mail.register().setYourName("Ann Example");
		ComposeFragment compose = newMessage();
		compose.outlets.txtTo.setText("bob@example.org\n");
		shadowOf(Looper.getMainLooper()).idle();

		send(compose, "No subject here");
		// Sending without a subject stops at this question, and nothing reaches the server until
		// the positive button is pressed.
		AlertDialog ask = shownDialog("Would you like to send anyway?");
		assertEquals(0, mail.server.getReceivedMessages().length);
		press(ask, AlertDialog.BUTTON_POSITIVE);

		MailAccount.waitUntil("the message at the server", () -> mail.server.getReceivedMessages().length == 1);
	}

	/** C20: "Not really" to the rating question, then "Ok, sure" to feedback, writes to support with the app's version. */
	@Test
	public void feedbackFromTheRatingPromptIsSentToSupport() throws Exception {
		mail.createServerFolders("Sent", "Drafts");
		mail.register().setYourName("Ann Example");
		Robolectric.buildActivity(MailListActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// The has-rated flag is saved and cleared and the prompt state is reset so the prompt can
		// appear; the finally block restores the flag and resets the state again.
		boolean rated = CanaryCorePreferencesManager.kPreferences().boolForKey(CCRateManagerImplementation.kRatePrefHasRated);
		CanaryCorePreferencesManager.kPreferences().setBool(CCRateManagerImplementation.kRatePrefHasRated, false);
		CanaryCoreRateManager.kRating().setPromptState(false);
		try {
			// A mail sent and two read: the app asks for a rating.
			for (String event : new String[]{CanaryCoreEventsManager.kFeatureEventSentEmail, CanaryCoreEventsManager.kFeatureEventReadEmail, CanaryCoreEventsManager.kFeatureEventReadEmail}) {
				CanaryCoreRateManager.kRating().incrementEvent(event);
				// The main looper is drained after each counted event, before the next one is
				// counted.
				shadowOf(Looper.getMainLooper()).idle();
			}
			// Answering the rating question with the negative button leads to the feedback
			// question, and that question's positive button opens the compose pane that
			// shownCompose waits for.
			press(waitForDialog(R.string.Enjoying_Canary), AlertDialog.BUTTON_NEGATIVE);
			ComposeFragment compose = shownCompose(() -> press(waitForDialog(R.string.Would_you_mind_giving_us_some_feedback), AlertDialog.BUTTON_POSITIVE));
			send(compose, "Swiping feels slow");

			MailAccount.waitUntil("the feedback at the server", () -> mail.server.getReceivedMessages().length == 1);
			MimeMessage sent = mail.server.getReceivedMessages()[0];
			assertEquals("hello@app.example", ((InternetAddress) sent.getRecipients(MimeMessage.RecipientType.TO)[0]).getAddress());
			assertEquals("Feedback: Android V4.19 (469)", sent.getSubject());
		} finally {
			CanaryCorePreferencesManager.kPreferences().setBool(CCRateManagerImplementation.kRatePrefHasRated, rated);
			CanaryCoreRateManager.kRating().setPromptState(false);
		}
	}

	/**
	 * Polls until the latest dialog is showing and its message view holds exactly the string
	 * resource's text, then returns that dialog; contentEquals compares the CharSequence without
	 * converting it to a String.
	 */
	private static AlertDialog waitForDialog(int message) {
		String text = RuntimeEnvironment.getApplication().getString(message);
		MailAccount.waitUntil("the question " + text, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
				&& text.contentEquals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}
}
