/*
 * Robolectric tests drive the key list screen of PreferencesActivity through its own UI (dialogs,
 * the file picker, toolbar menus and submenus, search and row gestures) and check the result on
 * the list, in CanaryCorePGPManager's sender lookup, or at the stubbed key server and mail server.
 * Most tests open the screen with open, feed a key file through pick, find rows with row and
 * select one with longPress, then invoke toolbar or submenu entries through itemTitled and tap.
 * Every helper idles the main looper after acting, so posted UI work has run before the next step
 * reads the screen. Work that finishes later is awaited with waitUntil. The MailAccount and
 * Backends rules supply the account, the mail server and canned HTTP answers.
 */
package io.dallelin.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MailAccount.waitUntil;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.R;
import io.dallelin.android.activities.MailListActivity;
import io.dallelin.android.activities.MainActivity;
import io.dallelin.android.activities.PreferencesActivity;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMultipart;

import managers.CanaryCoreReferralManager;
import managers.pgp.CanaryCorePGPManager;

import resource.LocalStrings;

import shared.CCLocalizationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Backends;
import testsupport.MailAccount;

/** P2, P3, P4, P5, P6, P7, P8: the key list generates, imports, finds on key servers, uploads, shares, revokes and deletes key rings. */
@RunWith(RobolectricTestRunner.class)
public class PGPKeysFragmentTest {
	/**
	 * Supplies the mail server that the sharing test reads received messages from, and the account
	 * that register sets up; its static launch and waitUntil helpers are used across the file.
	 */
	@Rule public MailAccount mail = new MailAccount();
	/**
	 * Holds canned HTTP answers: answer registers a body for a URL and waitFor returns the request
	 * the app made to it, so a test can check what was sent as well as what came back.
	 */
	@Rule public Backends backends = new Backends();

	/** The app starts as the host starts it, so a screen opened next keeps its theme and dialogs. */
	@Before
	public void launch() {
		MailAccount.launch();
	}

	/**
	 * Runs after each test, passed or failed, and calls giveReferReward(0) on the process-wide
	 * referral manager that kRefer returns.
	 */
	@After
	public void endTrial() {
		CanaryCoreReferralManager.kRefer().giveReferReward(0);
	}

	/**
	 * Fills the generate dialog's user ID and passphrase and confirms. The new row is awaited with
	 * waitUntil rather than asserted right after the click, so work that completes after the click
	 * can still add it.
	 */
	@Test
	public void generatedKeyIsListed() throws Exception {
		// The TO extra makes the screen open the generate dialog as it starts, which is why the
		// latest dialog can be taken straight away.
		PreferencesActivity activity = open("PGP_GENERATE_KEYS");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.username)).setText("gen@pgp.test");
		((TextView) dialog.findViewById(R.id.passcode)).setText("secret");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the new key's row", () -> row(activity, "gen@pgp.test") != null);
	}

	/**
	 * Only the user ID is typed, so the passphrase stays empty. Confirming brings up a new dialog
	 * rather than the same one, and that dialog keeps the typed user ID, hides the user ID warning
	 * (GONE) and shows the passphrase warning.
	 */
	@Test
	public void generateWithEmptyFieldsAsksAgainWithWarnings() {
		open("PGP_GENERATE_KEYS");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.username)).setText("typed@pgp.test");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles so the replacement dialog has been shown and is the latest dialog before its
		// fields are read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("typed@pgp.test", ((TextView) again.findViewById(R.id.username)).getText().toString());
		assertEquals(View.GONE, again.findViewById(R.id.warningPGPUsername).getVisibility());
		assertEquals(View.VISIBLE, again.findViewById(R.id.warningPGPPassphrase).getVisibility());
	}

	/**
	 * Imports a public key file, then deletes its row by calling the fragment's swipe callback
	 * directly with a left swipe on the row's view holder instead of simulating a drag.
	 */
	@Test
	public void importedFileIsListedAndSwipeDeletesIt() throws Exception {
		PreferencesActivity activity = open("PGP_IMPORT_KEYS");
		pick(activity, "bob-public.asc");
		waitUntil("the imported key's row", () -> row(activity, "bob <bob@pgp.test>") != null);
		// The row is looked up again because the check inside waitUntil keeps no reference to the
		// view it found.
		View bob = row(activity, "bob <bob@pgp.test>");

		PGPKeysFragment fragment = (PGPKeysFragment) shown(activity);
		RecyclerView list = activity.findViewById(R.id.recyclerview);
		// onSwiped receives the holder bound to that row and the LEFT direction; the row's removal
		// is then awaited rather than asserted at once.
		fragment.swiperCallback.onSwiped(list.getChildViewHolder(bob), ItemTouchHelper.LEFT);
		waitUntil("the row's removal", () -> row(activity, "bob <bob@pgp.test>") == null);
	}

	/**
	 * Passing null to pick writes plain text with no key in it. The failed import is read from the
	 * alert's standard android.R.id.message view.
	 */
	@Test
	public void fileWithoutKeysShowsAnError() throws Exception {
		PreferencesActivity activity = open("PGP_IMPORT_KEYS");
		pick(activity, null);
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.Could_not_import_keys_from_file),
				((TextView) alert.findViewById(android.R.id.message)).getText().toString());
	}

	/**
	 * Imports a secret key and checks that its address has a public key, then follows the revoke
	 * path: the submenu of toolbar item 6, the Revoke entry, a confirmation, and the passphrase
	 * prompt. Once the dialog titled Key_revoked_successfully appears, the manager must no longer
	 * report a public key for that address.
	 */
	@Test
	public void revokedKeyIsNoLongerUsedForItsAddress() throws Exception {
		PreferencesActivity activity = open("PGP_IMPORT_KEYS");
		pick(activity, "dave-secret.asc");
		waitUntil("the imported key's row", () -> row(activity, "dave <dave@pgp.test>") != null);
		assertTrue(CanaryCorePGPManager.kPGP().hasPublicKeyForSender("dave@pgp.test"));
		longPress(row(activity, "dave <dave@pgp.test>"));

		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		// performIdentifierAction opens the submenu of the item with id 6, so its entries can then
		// be searched by title.
		menu.performIdentifierAction(6, 0);
		tap(itemTitled(menu.findItem(6).getSubMenu(), activity.getString(R.string.Revoke)));
		// Idles so the confirmation opened by Revoke is the latest dialog before its positive
		// button is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The prompt appears only after the confirmation, so the wait is for a latest dialog that
		// contains a passcode field.
		waitUntil("the passphrase prompt", () -> ShadowDialog.getLatestDialog().findViewById(R.id.passcode) != null);
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) prompt.findViewById(R.id.passcode)).setText("dave-pass");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The dialog titled Key_revoked_successfully is where the flow stops; the test clicks
		// nothing on it and checks only the key lookup afterwards.
		waitUntil("the upload offer", () -> activity.getString(R.string.Key_revoked_successfully).equals(title(ShadowDialog.getLatestDialog())));
		assertFalse(CanaryCorePGPManager.kPGP().hasPublicKeyForSender("dave@pgp.test"));
	}

	/**
	 * The key server lookup is answered with a stored public key file. Typing an address into the
	 * toolbar's search (item 2, whose action view is a SearchView) triggers the lookup, the row
	 * for the returned key is clicked, and the key is stored only when the Add toolbar entry is
	 * tapped.
	 */
	@Test
	public void keyFoundOnAKeyServerIsAdded() throws Exception {
		backends.answer("https://keys.openpgp.org/pks/lookup", new String(getClass().getResourceAsStream("/pgp/erin-public.asc").readAllBytes()));
		// The key list as compose opens it for a recipient without a key.
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class).putExtra("FROM", "COMPOSE")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(2).getActionView();
		// With submit false the query is not submitted, so the lookup checked next is started by
		// the text change alone.
		search.setQuery("erin@pgp.test", false);

		// The request URL must end with the search parameter set to the typed address.
		assertTrue(backends.waitFor("https://keys.openpgp.org/pks/lookup").url().toString().endsWith("search=erin@pgp.test"));
		waitUntil("the key server's key", () -> row(activity, "erin <erin@pgp.test>") != null);
		row(activity, "erin <erin@pgp.test>").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Clicking the result row alone must not store the key for the address.
		assertFalse(CanaryCorePGPManager.kPGP().hasPublicKeyForSender("erin@pgp.test"));
		tap(itemTitled(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu(), activity.getString(R.string.Add)));
		assertTrue(CanaryCorePGPManager.kPGP().hasPublicKeyForSender("erin@pgp.test"));
	}

	/**
	 * The key server's add endpoint is answered with an empty JSON object. Uploading from the
	 * submenu entry titled Send_Public_Key_to plus " Key Server" must post a form whose decoded
	 * text begins with keytext= and an armored public key block, and must end on a dialog titled
	 * Success.
	 */
	@Test
	public void publicKeyIsUploadedToTheKeyServer() throws Exception {
		backends.answer("https://keys.openpgp.org/pks/add", "{}");
		PreferencesActivity activity = open("PGP_IMPORT_KEYS");
		pick(activity, "alice-secret.asc");
		waitUntil("the imported key's row", () -> row(activity, "alice <alice@pgp.test>") != null);
		longPress(row(activity, "alice <alice@pgp.test>"));

		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		menu.performIdentifierAction(6, 0);
		tap(itemTitled(menu.findItem(6).getSubMenu(), activity.getString(R.string.Send_Public_Key_to) + " Key Server"));

		String form = Backends.body(backends.waitFor("https://keys.openpgp.org/pks/add"));
		// The form is URL-decoded before the prefix check; the raw form is the assertion message,
		// so a failure shows what was posted.
		assertTrue(form, URLDecoder.decode(form, "UTF-8").startsWith("keytext=-----BEGIN PGP PUBLIC KEY BLOCK-----"));
		// The Success title comes from LocalStrings through CCLocalizationManager, not from
		// Android resources. The null check comes first because title needs a dialog.
		waitUntil("the upload's outcome", () -> ShadowDialog.getLatestDialog() != null && CCLocalizationManager.STR(LocalStrings.Success).equals(title(ShadowDialog.getLatestDialog())));
	}

	/**
	 * Builds a real stack with the mail list under the key list. Sharing from a selected row opens
	 * compose over the mail list, and after sending, the one received message's last MIME part
	 * must be PublicKeys.asc holding an armored public key.
	 */
	@Test
	public void sharedPublicKeyIsMailedAsAnAttachment() throws Exception {
		// The test server gets Sent and Drafts folders before the account is registered with a
		// sender name.
		mail.createServerFolders("Sent", "Drafts");
		mail.register().setYourName("Ann Example");
		// The key list is opened over the mail list, from the drawer's settings.
		ActivityController<MailListActivity> list = Robolectric.buildActivity(MailListActivity.class).setup();
		ActivityController<PreferencesActivity> keys = Robolectric.buildActivity(PreferencesActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class).putExtra("TO", "PGP_IMPORT_KEYS")).setup();
		PreferencesActivity activity = keys.get();
		shadowOf(Looper.getMainLooper()).idle();
		pick(activity, "bob-public.asc");
		waitUntil("the imported key's row", () -> row(activity, "bob <bob@pgp.test>") != null);
		longPress(row(activity, "bob <bob@pgp.test>"));

		// ComposeFragmentTest.shownCompose is given the steps that lead to compose: tap toolbar
		// item 3, then destroy the key list and resume the mail list. It returns the
		// ComposeFragment that is shown.
		ComposeFragment compose = ComposeFragmentTest.shownCompose(() -> {
			tap(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(3));
			// The settings close and the mail list underneath comes back, as on a device.
			keys.pause().stop().destroy();
			list.pause().resume();
		});
		compose.outlets.txtTo.setText("friend@example.org\n");
		ComposeFragmentTest.send(compose, "My key");

		// Exactly one message must reach the server; its content is read as a multipart.
		waitUntil("the message at the server", () -> mail.server.getReceivedMessages().length == 1);
		MimeMultipart parts = (MimeMultipart) mail.server.getReceivedMessages()[0].getContent();
		// The key is taken from the final part, getCount() - 1, after the message body.
		BodyPart key = parts.getBodyPart(parts.getCount() - 1);
		assertEquals("PublicKeys.asc", key.getFileName());
		assertTrue(new String(key.getInputStream().readAllBytes()).contains("-----BEGIN PGP PUBLIC KEY BLOCK-----"));
	}

	/**
	 * A key file written to the cache directory is opened on MainActivity with ACTION_VIEW.
	 * MainActivity starts another activity, whose intent builds MailListActivity, and that
	 * activity asks whether to import the key. The key is stored only after the positive button.
	 */
	@Test
	public void keyFileOpenedWithTheAppIsImportedOnConfirming() throws Exception {
		SecurityFragmentTest.trial();
		mail.register();
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "carol.asc");
		Files.write(file.toPath(), getClass().getResourceAsStream("/pgp/carol-public.asc").readAllBytes());
		// A file manager opens the key file with the app.
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
		AtomicReference<Intent> next = new AtomicReference<>();
		// getNextStartedActivity removes the intent it returns, so updateAndGet keeps the first
		// non-null intent across polls instead of losing it to a later call that returns null.
		waitUntil("the mail list", () -> next.updateAndGet(i -> i != null ? i : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		Robolectric.buildActivity(MailListActivity.class, next.get()).setup();
		waitUntil("the import question", () -> ShadowDialog.getLatestDialog() != null);

		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Import_Key), title(alert));
		// Before the import is confirmed, the manager must report no key for the file's address.
		assertFalse(CanaryCorePGPManager.kPGP().hasPublicKeyForSender("carol@pgp.test"));
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(CanaryCorePGPManager.kPGP().hasPublicKeyForSender("carol@pgp.test"));
	}

	/**
	 * Builds PreferencesActivity with a TO extra naming the screen or action to start on, runs it
	 * through setup, and idles so navigation and any dialog it opens are done before the caller
	 * looks.
	 */
	static PreferencesActivity open(String to) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class).putExtra("TO", to);
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * The visible screen is the primary navigation fragment of the NavHostFragment's child
	 * fragment manager, not a fragment held by the activity's own manager.
	 */
	static androidx.fragment.app.Fragment shown(PreferencesActivity activity) {
		NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_preferences);
		return host.getChildFragmentManager().getPrimaryNavigationFragment();
	}

	/** Answers the file picker the screen started with a copy of a test key file (or a file without keys). */
	static void pick(PreferencesActivity activity, String resource) throws Exception {
		// The next activity started for result must be the screen's ACTION_GET_CONTENT picker. If
		// none was started, reading .intent throws a NullPointerException.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		// Each call writes a new temp file; when resource is null it holds plain text instead of a
		// key resource.
		File file = File.createTempFile("keys", ".asc");
		Files.write(file.toPath(), resource == null ? "no keys here".getBytes()
				: PGPKeysFragmentTest.class.getResourceAsStream("/pgp/" + resource).readAllBytes());
		// Delivers RESULT_OK with the file's URI as the data, as a picker returns a chosen file,
		// then idles so the import can start.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Selects a row as a user does, by holding it down. */
	static void longPress(View row) {
		RecyclerView list = (RecyclerView) row.getParent();
		// The centre of the row in the list's coordinates, because the events are sent to the
		// RecyclerView and not to the row.
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the looper past the long-press and tap timeouts, plus 100 ms, lets the pending
		// long-press fire while the finger is still down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100));
		// The UP event reuses the DOWN event's down time, so both belong to one gesture.
		list.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Titles are compared as strings because getTitle returns a CharSequence. The first match
	 * wins, and a missing title fails with an AssertionError that names it.
	 */
	static MenuItem itemTitled(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) return menu.getItem(i);
		}
		throw new AssertionError("no menu item " + title);
	}

	/** A tap on a menu item, as the toolbar's menu gives it. */
	static void tap(MenuItem item) {
		((MenuItemImpl) item).invoke();
	}

	/**
	 * Reads appcompat's alertTitle view and returns null when the dialog has none, so callers can
	 * compare it with an expected title without checking for null themselves.
	 */
	static String title(Dialog dialog) {
		TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
		return title == null ? null : title.getText().toString();
	}

	/** The list row showing the user ID, scrolled into view; null when the list has none. */
	static View row(PreferencesActivity activity, String userId) {
		// Idles first so pending adapter changes are applied before the item count is read.
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = activity.findViewById(R.id.recyclerview);
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			// RecyclerView binds only rows on screen, so each position is scrolled to and laid out
			// before its holder is looked up; a position with no holder is skipped.
			list.scrollToPosition(i);
			shadowOf(Looper.getMainLooper()).idle();
			RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
			TextView email = holder == null ? null : holder.itemView.findViewById(R.id.emailAddress);
			if (email != null && userId.equals(email.getText().toString())) return holder.itemView;
		}
		return null;
	}
}
