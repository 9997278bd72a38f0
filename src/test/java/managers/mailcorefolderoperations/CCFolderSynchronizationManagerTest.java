package managers.mailcorefolderoperations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import objects.CCSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.MailAccount;

/** M4: the full account sync, from the server's folder list to the account's folders. */
@RunWith(RobolectricTestRunner.class)
public class CCFolderSynchronizationManagerTest {
	@Rule public MailAccount mail = new MailAccount();

	@Test
	public void accountSyncTakesTheServersFoldersAndFindsTheSpecialOnes() throws Exception {
		mail.createServerFolders("Sent", "Trash", "Archive", "Drafts", "Projects", "Projects/Alpha");
		CCSession session = mail.register();
		MailAccount.waitUntil("the folder list", () -> session.folderForPath("Projects/Alpha") != null);
		assertEquals("Sent", session.sent().path());
		assertEquals("Trash", session.trash().path());
		assertEquals("Archive", session.archive().path());
		assertEquals("Drafts", session.drafts().path());
		assertEquals("Projects", session.folderForPath("Projects/Alpha").parent.path());

		// A folder made later, e.g. on another device, arrives with the next account sync.
		assertNull(session.folderForPath("Receipts"));
		mail.createServerFolders("Receipts");
		Thread.sleep(5000); // the account lists the server's folders at most every 5 seconds
		session.synchronizeServer();
		MailAccount.waitUntil("the new folder", () -> session.folderForPath("Receipts") != null);
	}
}
