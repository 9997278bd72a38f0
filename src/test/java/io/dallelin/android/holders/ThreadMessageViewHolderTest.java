/*
 * Exercises one message card in an opened thread against a test mail server: quote pruning,
 * remote-content blocking, the header, the reply and more-options bottom sheets, attachments, read
 * receipts, send-later cancelling and the sender chip. Each test delivers a MIME message, with
 * deliverHtml, with deliverWithAttachments or by hand. It then syncs the account and finds the
 * card with open, or with openThread and shownMessage. Actions are clicks on the card's outlets
 * and tapSheetRow. Results are read from topScreen, started intents, the clipboard, the server's
 * folder counts or the requests recorded by the Backends rule. The main looper is idled after a
 * tap so that posted work runs before anything is asserted.
 */
package io.dallelin.android.holders;

import static io.dallelin.android.fragments.ThreadViewPagerFragmentTest.html;
import static io.dallelin.android.fragments.ThreadViewPagerFragmentTest.openThread;
import static io.dallelin.android.fragments.ThreadViewPagerFragmentTest.registerAndSync;
import static io.dallelin.android.fragments.ThreadViewPagerFragmentTest.shownMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.activities.MailListActivity;
import io.dallelin.android.adapters.AttachmentListAdapter;
import io.dallelin.android.fragments.ComposeFragment;
import io.dallelin.android.fragments.PurchaseFragment;
import io.dallelin.android.fragments.ReadByReceiptListFragment;
import io.dallelin.android.fragments.ShowOriginalFragment;
import io.dallelin.android.sheets.CCBottomSheet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import managers.CanaryCoreActiveManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreSendLaterManager;
import managers.preferences.CanaryCorePreferencesManager;
import managers.server.CanaryCoreTrackingManager;

import objects.CCFolder;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import shared.impls.CCUtilityManagerImplementation;

import testsupport.Backends;
import testsupport.MailAccount;

/** One message in a thread: body, header, reply and its more/chip sheets (T4, T5, T6, T7, T9, T10, T11, T12, T15, T16, T18). */
@RunWith(RobolectricTestRunner.class)
public class ThreadMessageViewHolderTest {
	/**
	 * Supplies the account's address and password, the test mail server, and the session whose
	 * folders some tests read.
	 */
	@Rule public MailAccount mail = new MailAccount();
	/**
	 * Answers HTTP calls to outside services with canned bodies and records what was sent, for the
	 * receipts, send-later and scanner tests.
	 */
	@Rule public Backends backends = new Backends();

	/**
	 * Unique per test instance, so every delivered message has a sender address of its own, and
	 * the reply and copy assertions compare against it.
	 */
	private final String sender = MailAccount.unique("ann");

	/** FileProvider keeps its roots in a static cache; each test here has a data folder of its own. */
	@Before
	public void forgetFileProviderRoots() throws Exception {
		// Reflection reaches FileProvider's private static sCache. Without clearing it, a later
		// test would get roots that point at an earlier test's data folder, and shared .eml or
		// attachment URIs would not resolve.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	/** Delivers an HTML message from a named sender to the account's server inbox. */
	private void deliverHtml(String subject, String html) throws Exception {
		// A fresh Session with empty Properties is enough here, because the message is only built
		// and handed to the server and never sent over SMTP.
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom(new InternetAddress(sender, "Ann Example"));
		message.setRecipients(MimeMessage.RecipientType.TO, mail.address);
		message.setSubject(subject);
		message.setContent(html, "text/html; charset=utf-8");
		// saveChanges fills in Message-ID and Content-Type before delivery; the server stores the
		// message as built.
		message.saveChanges();
		mail.server.getManagers().getUserManager().getUser(mail.address).deliver(message);
	}

	/** Delivers a plain message with two text attachments. */
	private void deliverWithAttachments(String subject, String text) throws Exception {
		// The text body comes first, then one attachment each: notes.txt holding "the notes" and
		// plan.txt holding "the plan". Later tests check these exact names and contents.
		MimeMultipart parts = new MimeMultipart();
		MimeBodyPart body = new MimeBodyPart();
		body.setText(text);
		parts.addBodyPart(body);
		for (String name : new String[]{"notes", "plan"}) {
			MimeBodyPart file = new MimeBodyPart();
			file.setContent("the " + name, "text/plain");
			file.setFileName(name + ".txt");
			// The ATTACHMENT disposition marks these parts as files rather than inline body text.
			file.setDisposition(MimeBodyPart.ATTACHMENT);
			parts.addBodyPart(file);
		}
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom(new InternetAddress(sender, "Ann Example"));
		message.setRecipients(MimeMessage.RecipientType.TO, mail.address);
		message.setSubject(subject);
		message.setContent(parts);
		message.saveChanges();
		mail.server.getManagers().getUserManager().getUser(mail.address).deliver(message);
	}

	/**
	 * The folder a user picks in the system's document picker, as its documents provider serves
	 * it to DocumentFile: a directory on disk.
	 */
	public static class PickedFolder extends ContentProvider {
		/**
		 * The directory the provider serves; the test sets it before setting up the provider. It
		 * is static because Robolectric creates the provider instance itself.
		 */
		static File dir;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Bundle call(String method, String arg, Bundle in) {
			Uri uri = in.getParcelable(DocumentsContract.EXTRA_URI);
			String name = in.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
			try {
				if (method.equals("android:createDocument")) {
					new File(dir, name).createNewFile();
				} else if (method.equals("android:renameDocument")) {
					new File(dir, DocumentsContract.getDocumentId(uri)).renameTo(new File(dir, name));
				} else {
					return null;
				}
			} catch (IOException e) {
				// call cannot throw a checked exception, so a failed file creation is rethrown
				// unchecked.
				throw new IllegalStateException(e);
			}
			Bundle out = new Bundle();
			// The returned document URI uses the display name as its document id, so later query
			// and openFile calls map it back to dir/name.
			out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, name));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One row whose display name is the document id; MatrixCursor's add by column name
			// fills only the columns that the projection names.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.newRow().add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.getDocumentId(uri));
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// parseMode turns a mode string such as "w" or "rw" into open flags for the file
			// dir/documentId.
			return ParcelFileDescriptor.open(new File(dir, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Syncs the account, opens the thread by subject and returns the card showing the given body
	 * text.
	 */
	private ThreadMessageViewHolder open(String subject, String body) throws Exception {
		registerAndSync(mail);
		return shownMessage(openThread(subject), body);
	}

	/** Taps the row with this title in the bottom sheet shown under the tag. */
	static void tapSheetRow(String tag, String title) {
		FragmentActivity activity = CanaryCorePanesManager.kPanes().getCurrentActivity();
		// Idling first lets the sheet's show transaction commit, so findFragmentByTag can find it.
		// The cast and getView assume that a sheet with this tag exists.
		shadowOf(Looper.getMainLooper()).idle();
		CCBottomSheet sheet = (CCBottomSheet) activity.getSupportFragmentManager().findFragmentByTag(tag);
		ListView rows = sheet.getView().findViewById(R.id.listView);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// Each item's String.valueOf must equal the title exactly; for example the copy row is
			// "Copy  (address)" with two spaces.
			if (String.valueOf(rows.getAdapter().getItem(i)).equals(title)) {
				// A null view still runs the list's item click listener with position i; idling
				// afterwards runs the work the listener posted.
				rows.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Reached only when no row's text equals the title.
		throw new AssertionError("no row " + title + " in " + tag);
	}

	private static Fragment topScreen() {
		// Idles so that the fragment transaction started by the last tap commits before the top
		// visible fragment is read.
		shadowOf(Looper.getMainLooper()).idle();
		return CanaryCorePanesManager.kPanes().getTopVisibleFragment();
	}

	@Test
	public void quotedTextIsPrunedUntilViewAllAndTheHeaderExpandsAndCollapses() throws Exception {
		// The gmail_quote div holds the quoted text that the card hides until viewAll is tapped.
		deliverHtml("Quote", "<p>Top reply</p><div class=\"gmail_quote\">On Monday Bob wrote:<blockquote><p>Earlier quoted words</p></blockquote></div>");
		ThreadMessageViewHolder message = open("Quote", "Top reply");

		// html reads the page that was loaded into the card's WebView.
		assertFalse(html(message.outlets.webview).contains("Earlier quoted words"));
		assertEquals(View.VISIBLE, message.outlets.viewAll.getVisibility());
		message.outlets.viewAll.performClick();
		// The fuller page is loaded on the looper, so it is idled before the page is read again.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(html(message.outlets.webview).contains("Earlier quoted words"));

		// The header opens on openHeader and collapses on a tap on the expanded header; the first
		// sender chip shows the display name, not the address.
		message.outlets.openHeader.performClick();
		assertEquals(View.VISIBLE, message.outlets.expandedHeader.getVisibility());
		assertEquals("Ann Example", ((Chip) message.outlets.from.getChildAt(0)).getText().toString());
		message.outlets.expandedHeader.performClick();
		assertEquals(View.GONE, message.outlets.expandedHeader.getVisibility());
		assertEquals(View.VISIBLE, message.outlets.openHeader.getVisibility());
	}

	@Test
	public void remoteContentStaysBlockedUntilTheUserLoadsIt() throws Exception {
		// Remote content is turned off for this test only; the finally block turns it back on so
		// that later tests see the preference enabled.
		CanaryCorePreferencesManager.kPreferences().setBool(CanaryCorePreferencesManager.KEY_PREFS_REMOTE_CONTENT, false);
		try {
			deliverHtml("Pictures", "<p>See the picture</p><img src=\"https://images.example/pic.png\">");
			ThreadMessageViewHolder message = open("Pictures", "See the picture");

			// While remote content is blocked, the page carries a Content-Security-Policy. After
			// loadContent the page is loaded again without it, which is polled for because the
			// reload is not immediate.
			assertTrue(html(message.outlets.webview).contains("Content-Security-Policy"));
			assertEquals(View.VISIBLE, message.outlets.loadContent.getVisibility());
			message.outlets.loadContent.performClick();
			MailAccount.waitUntil("the page with remote content", () -> !html(message.outlets.webview).contains("Content-Security-Policy"));
			assertTrue(html(message.outlets.webview).contains("https://images.example/pic.png"));
		} finally {
			CanaryCorePreferencesManager.kPreferences().setBool(CanaryCorePreferencesManager.KEY_PREFS_REMOTE_CONTENT, true);
		}
	}

	@Test
	public void replyOpensComposeAddressedToTheSender() throws Exception {
		deliverHtml("Question", "<p>Can you answer?</p>");
		ThreadMessageViewHolder message = open("Question", "Can you answer?");

		message.outlets.reply.performClick();
		// "Forward/Reply" is the tag under which the reply sheet is shown.
		tapSheetRow("Forward/Reply", "Reply");

		ComposeFragment compose = (ComposeFragment) topScreen();
		// The compose outlets are null until its view exists, so the poll checks them before the
		// subject.
		MailAccount.waitUntil("the reply's subject", () -> compose.outlets != null && "Re: Question".contentEquals(compose.outlets.textSub.getText()));
		assertEquals(sender, ((InternetAddress) compose.toArray.get(0)).getAddress());
	}

	@Test
	public void replyAllAddressesEveryoneButMe() throws Exception {
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom(new InternetAddress(sender, "Ann Example"));
		message.setRecipients(MimeMessage.RecipientType.TO, mail.address);
		// Bob is in CC, so reply-all puts the sender at the head of To and Bob at the head of CC.
		message.setRecipients(MimeMessage.RecipientType.CC, "bob@example.org");
		message.setSubject("Plans");
		message.setText("Who comes?");
		message.saveChanges();
		mail.server.getManagers().getUserManager().getUser(mail.address).deliver(message);
		ThreadMessageViewHolder shown = open("Plans", "Who comes?");

		shown.outlets.reply.performClick();
		tapSheetRow("Forward/Reply", "Reply All");
		ComposeFragment replyAll = (ComposeFragment) topScreen();
		MailAccount.waitUntil("the reply's subject", () -> replyAll.outlets != null && "Re: Plans".contentEquals(replyAll.outlets.textSub.getText()));
		assertEquals(sender, ((InternetAddress) replyAll.toArray.get(0)).getAddress());
		assertEquals("bob@example.org", ((InternetAddress) replyAll.ccArray.get(0)).getAddress());
	}

	@Test
	public void forwardCarriesTheSubjectAndTheFilesToNoOne() throws Exception {
		deliverWithAttachments("Files", "See the files");
		ThreadMessageViewHolder message = open("Files", "See the files");

		message.outlets.reply.performClick();
		tapSheetRow("Forward/Reply", "Forward");
		ComposeFragment forward = (ComposeFragment) topScreen();
		MailAccount.waitUntil("the forward's subject", () -> forward.outlets != null && "Fwd: Files".contentEquals(forward.outlets.textSub.getText()));
		// A forward has no recipients but keeps both attachments from deliverWithAttachments.
		assertTrue(forward.toArray.isEmpty());
		assertEquals(2, forward.outlets.attachments.getAdapter().getItemCount());
	}

	@Test
	public void moreSheetSharesTheEmlAndDeletesTheMessage() throws Exception {
		deliverHtml("Keep", "<p>Body to keep</p>");
		ThreadMessageViewHolder message = open("Keep", "Body to keep");
		Context app = RuntimeEnvironment.getApplication();

		message.outlets.moreOption.performClick();
		tapSheetRow("MoreOptions", "Share");
		// Share starts a chooser, and the share intent itself travels inside it as EXTRA_INTENT.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri eml = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(eml.getPath().endsWith(".eml"));
		// The .eml is read back through the content resolver, which needs the FileProvider roots
		// of this test's data folder.
		assertTrue(new String(app.getContentResolver().openInputStream(eml).readAllBytes()).contains("Subject: Keep"));


		message.outlets.moreOption.performClick();
		tapSheetRow("MoreOptions", "Delete");
		// Delete moves the message to the server's Trash; the poll waits for it there, and then
		// the inbox must be empty.
		MailAccount.waitUntil("the move to Trash", () -> mail.serverCount("Trash") == 1);
		assertEquals(0, mail.serverCount("INBOX"));
	}

	@Test
	public void showOriginalShowsTheSourceAndForwardsIt() throws Exception {
		deliverHtml("Raw", "<p>Raw body</p>");
		ThreadMessageViewHolder message = open("Raw", "Raw body");

		message.outlets.moreOption.performClick();
		tapSheetRow("MoreOptions", "Show Original");
		ShowOriginalFragment original = (ShowOriginalFragment) topScreen();
		// The original view shows the raw source, headers included.
		assertTrue(((TextView) original.getView().findViewById(R.id.textView)).getText().toString().contains("Subject: Raw"));

		original.getView().findViewById(R.id.forward).performClick();
		ComposeFragment compose = (ComposeFragment) topScreen();
		// Forwarding from the original view attaches the source as a single .eml file, read below
		// from disk.
		MailAccount.waitUntil("the forwarded source", () -> compose.outlets != null && compose.outlets.attachments.getAdapter().getItemCount() == 1);
		File eml = (File) ((AttachmentListAdapter) compose.outlets.attachments.getAdapter()).getAttachments().get(0);
		assertTrue(eml.getName().endsWith(".eml"));
		assertTrue(new String(Files.readAllBytes(eml.toPath())).contains("Subject: Raw"));
	}

	@Test
	public void inTheTrashTheMessageIsDeletedForever() throws Exception {
		deliverHtml("Gone", "<p>Old news</p>");
		// The message is moved into the server's Trash behind the app's back. Then register is
		// called and only the trash folder is synced, so the message is known to the app only as a
		// trash message.
		mail.createServerFolders("Trash");
		appendToTrash("Gone");
		mail.register();
		CCFolder trash = mail.session.trash();
		trash.synchronizeServer();
		// Waits for the one message to be stored locally and for the sync to finish.
		MailAccount.waitUntil("the trash's sync", () -> trash.localUids().count() == 1 && !trash.isSyncing());
		Robolectric.buildActivity(MailListActivity.class).setup();
		// The trash becomes the active folder, so the thread opens from it and its more sheet
		// offers Delete Forever.
		CanaryCoreActiveManager.kCore().setActiveFolderObject(trash);
		ThreadMessageViewHolder message = shownMessage(openThread("Gone"), "Old news");

		message.outlets.moreOption.performClick();
		tapSheetRow("MoreOptions", "Delete Forever");
		// Deleting forever removes the message from the server's Trash, not just moving it.
		MailAccount.waitUntil("the deletion on the server", () -> mail.serverCount("Trash") == 0);
	}

	/** Moves the server inbox message with this subject to the server's Trash, as another client would. */
	private void appendToTrash(String subject) throws Exception {
		// A plain JavaMail IMAP connection to the test server, outside the app.
		Store store = mail.server.getImap().createStore();
		store.connect(mail.address, mail.password);
		try {
			javax.mail.Folder inbox = store.getFolder("INBOX");
			inbox.open(javax.mail.Folder.READ_WRITE);
			for (javax.mail.Message m : inbox.getMessages()) {
				if (subject.equals(m.getSubject())) {
					// The message is copied to Trash and flagged deleted in the inbox; close(true)
					// below expunges it, which finishes the move.
					inbox.copyMessages(new javax.mail.Message[]{m}, store.getFolder("Trash"));
					m.setFlag(javax.mail.Flags.Flag.DELETED, true);
				}
			}
			inbox.close(true);
		} finally {
			// The store is closed even if opening or copying fails.
			store.close();
		}
	}

	@Test
	public void anAttachmentOpensAndSaveAllWritesEveryFileToThePickedFolder() throws Exception {
		deliverWithAttachments("Files", "See the files");
		ThreadMessageViewHolder message = open("Files", "See the files");
		RecyclerView files = message.outlets.attachmentsRv;
		// Three children: the two files and the button row after them.
		MailAccount.waitUntil("two files and the button", () -> files.getChildCount() == 3);

		files.getChildAt(0).performClick();
		// Opening the first file starts an ACTION_VIEW intent whose content URI reads back "the
		// notes".
		MailAccount.waitUntil("the viewer", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("the notes", new String(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(view.getData()).readAllBytes()));

		// One file is still on the server: the button downloads, then offers to save all.
		// A frame passes, as on a device, so the list lays out its refreshed rows before the tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The third child is the button row. The first tap downloads the file still on the server,
		// after which the row's text becomes Save all.
		files.getChildAt(2).performClick();
		MailAccount.waitUntil("Save all", () -> files.getChildAt(2) != null
				&& "Save all".contentEquals(((TextViewHolder) files.getChildViewHolder(files.getChildAt(2))).outlets.textArea.getText()));
		// The second tap asks for a folder with ACTION_OPEN_DOCUMENT_TREE, which the shadow
		// activity records instead of starting.
		files.getChildAt(2).performClick();
		Activity activity = CanaryCorePanesManager.kPanes().getCurrentActivity();
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());

		PickedFolder.dir = Files.createTempDirectory("picked").toFile();
		// The provider is registered under the test.picked authority before the result arrives,
		// and the tree URI given back has the document id root.
		Robolectric.setupContentProvider(PickedFolder.class, "test.picked");
		// The picked tree goes to the activity's result handler; each attachment must then be in
		// dir under its own file name and with its own content.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildTreeDocumentUri("test.picked", "root")));
		assertEquals("the notes", new String(Files.readAllBytes(new File(PickedFolder.dir, "notes.txt").toPath())));
		assertEquals("the plan", new String(Files.readAllBytes(new File(PickedFolder.dir, "plan.txt").toPath())));
	}

	@Test
	public void readByListsWhoOpenedMyMessage() throws Exception {
		// A message of mine to Bob, which the receipts server lists as opened by him.
		MimeMessage mine = new MimeMessage(Session.getInstance(new Properties())) {
			@Override
			protected void updateMessageID() throws MessagingException {
				setHeader("Message-ID", "<tracked-1@example.org>");
			}
		};
		mine.setFrom(new InternetAddress(mail.address));
		mine.setRecipients(MimeMessage.RecipientType.TO, "bob@example.org");
		mine.setSubject("Tracked");
		mine.setText("Did you read it");
		mine.saveChanges();
		mail.server.getManagers().getUserManager().getUser(mail.address).deliver(mine);
		// The receipt key is the MD5 of the Message-ID without angle brackets, an underscore and
		// the account's address; the reader key is the MD5 of Bob's address.
		backends.answer("https://receipts.mailapp.example/list", "{\"status\":200,\"receipts\":{\"" + CCUtilityManagerImplementation.kMD5("tracked-1@example.org_" + mail.address)
				+ "\":{\"ts\":1700000000,\"read_by\":{\"" + CCUtilityManagerImplementation.kMD5("bob@example.org") + "\":1700000000}}}}");
		registerAndSync(mail);
		// What the app's listener on the receipts document posts when the server records a read.
		CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationReadReceiptsUpdated, mail.address);
		// The mid of the only message in the inbox; iterator().next() throws if the inbox is
		// empty.
		String mid = mail.session.inbox().visibleMids().iterator().next();
		// Waits until the tracking manager holds the tracker for this mid, which the card needs in
		// order to show who read it.
		MailAccount.waitUntil("the receipts", () -> CanaryCoreTrackingManager.kTrack().getTrackerForMid(mid) != null);
		ThreadMessageViewHolder message = shownMessage(openThread("Tracked"), "Did you read it");

		assertEquals(View.VISIBLE, message.outlets.readByView.getVisibility());
		message.outlets.readByViewClick.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The receipts list is found among the fragments next to the top visible one; it is shown
		// as a dialog, so its rows are read from getDialog().
		ReadByReceiptListFragment receipts = (ReadByReceiptListFragment) CanaryCorePanesManager.kPanes().getTopVisibleFragment().getParentFragmentManager().getFragments().stream()
				.filter(fragment -> fragment instanceof ReadByReceiptListFragment).findFirst().get();
		RecyclerView readers = receipts.getDialog().findViewById(R.id.recyclerview);
		assertEquals("bob@example.org", ((ReadByReceiptListViewHolder) readers.getChildViewHolder(readers.getChildAt(0))).outlets.displayName.getText().toString());
	}

	/** Z7: "Cancel Send Later" on a scheduled message. */
	@Test
	public void aScheduledMessageIsCancelledAtTheSendLaterServer() throws Exception {
		// Canned answer for the cancel request, so the cancel succeeds without a real server.
		backends.answer("https://sendlater.mailservice.example/cancel", "{\"status\":200}");
		deliverHtml("Later", "<p>Send this later</p>");
		registerAndSync(mail);
		String mid = mail.session.inbox().visibleMids().iterator().next();
		// The record that scheduling the message left.
		CanaryCoreSendLaterManager.kSendLater().saveSendLaterMessageForMid(mid, mail.address, "eml-1", System.currentTimeMillis() / 1000 + 3600);
		ThreadMessageViewHolder message = shownMessage(openThread("Later"), "Send this later");
		// A mid with a send-later record shows "Send Later" in place of the date.
		assertEquals("Send Later", message.outlets.date.getText().toString());

		message.outlets.moreOption.performClick();
		tapSheetRow("MoreOptions", "Cancel Send Later");
		// The request sent to the cancel URL must carry the eml_id of the saved record.
		assertEquals("eml-1", new JSONObject(Backends.body(backends.waitFor("https://sendlater.mailservice.example/cancel"))).getString("eml_id"));
		// After the server's answer the mid must no longer count as scheduled.
		MailAccount.waitUntil("the schedule's removal", () -> !CanaryCoreSendLaterManager.kSendLater().isMidScheduled(mid));
	}

	@Test
	public void onTheFreePlanNoMessageGoesToThePhishingScanner() throws Exception {
		deliverHtml("Scan", "<p>Scan me</p>");
		ThreadMessageViewHolder message = open("Scan", "Scan me");

		// sent returns null here because nothing was sent to the scanner's URL, and the secure box
		// stays hidden.
		assertNull(backends.sent("https://protect.mailvendor.example"));
		assertEquals(View.GONE, message.outlets.secureBox.getVisibility());
	}

	@Test
	public void senderChipCopiesTheAddressAndGatesTheProfile() throws Exception {
		deliverHtml("Chips", "<p>Chip body</p>");
		ThreadMessageViewHolder message = open("Chips", "Chip body");
		// The header is opened so that the sender chips exist in the from group.
		message.outlets.openHeader.performClick();

		message.outlets.from.getChildAt(0).performClick();
		// The copy row names the address, and the copy puts that address on the clipboard.
		tapSheetRow("Forward/Reply", "Copy  (" + sender + ")");
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(sender, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		message.outlets.from.getChildAt(0).performClick();
		// On the free plan the profile row is marked Pro and opens the purchase screen.
		tapSheetRow("Forward/Reply", "Profile (Pro)");
		assertTrue(topScreen() instanceof PurchaseFragment);
	}
}
