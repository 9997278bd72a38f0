/*
 * Registers a provider under the ContactsContract authority, grants READ_CONTACTS, registers an
 * account and opens MailListActivity, then waits until the contact manager knows the provider's
 * address and checks its display name. AddressBook answers the contacts table with one id and the
 * email table with one row, and that row only when the sort order ends with "OFFSET 0", so a query
 * for a later offset comes back empty.
 */
package core.shared;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import io.dallelin.android.activities.MailListActivity;

import managers.CanaryCoreContactManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.MailAccount;

/** K1: the people in the device's address book become the app's contacts when the mail list opens. */
@RunWith(RobolectricTestRunner.class)
public class ContactManagerAndroidTest {
	@Rule public MailAccount mail = new MailAccount();

	@Test
	public void addressBookEntriesBecomeContacts() {
		// A unique mailbox keeps the lookup from matching a contact left by another test.
		String mailbox = MailAccount.unique("dana");
		AddressBook.entry = mailbox;
		// Registered before the activity opens, so the contacts load finds this provider.
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		// Granted up front, so opening the activity does not stop at a permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		mail.register();
		// The contact manager is process-wide: earlier tests' windows left its load waiting on a
		// contacts permission request nobody answered. This process starts with none.
		CanaryCoreContactManager.kContacts().loadingContacts = false;
		CanaryCoreContactManager.kContacts().loadedContacts = false;
		Robolectric.buildActivity(MailListActivity.class).setup();

		MailAccount.waitUntil("the address book loaded", () -> CanaryCoreContactManager.kContacts().contactForMailbox(mailbox) != null);
		assertEquals("Dana Scully", CanaryCoreContactManager.kContacts().displayNameForMailbox(mailbox));
	}

	/** The device's contacts provider, holding one person with one address. */
	public static class AddressBook extends ContentProvider {
		/**
		 * Static, because the test sets it before Robolectric creates the provider and query reads
		 * it from that instance.
		 */
		static String entry;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// One contact with _ID 7, the same id as the last value of the email row.
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
				MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID});
				contacts.addRow(new Object[]{"7"});
				return contacts;
			}
			// Any other URI gets an empty cursor with the requested columns, or only _id when the
			// projection is null.
			MatrixCursor rows = new MatrixCursor(projection != null ? projection : new String[]{"_id"});
			if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI) && sortOrder != null && sortOrder.endsWith("OFFSET 0")) {
				// The four values fill the caller's projection in order; MatrixCursor.addRow
				// throws IllegalArgumentException if the projection does not have exactly four
				// columns.
				rows.addRow(new Object[]{"1", "Dana Scully", entry, "7"});
			}
			return rows;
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
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
