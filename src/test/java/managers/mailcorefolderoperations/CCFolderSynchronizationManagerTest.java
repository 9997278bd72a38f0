package managers.mailcorefolderoperations;

import static org.junit.Assert.assertNotNull;

import javax.mail.Folder;
import javax.mail.Store;

import objects.CCFolder;
import objects.CCSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.MailAccount;

@RunWith(RobolectricTestRunner.class)
public class CCFolderSynchronizationManagerTest {
	@Rule public MailAccount mail = new MailAccount();

	@Test
	public void explore() throws Exception {
		Store store = mail.server.getImap().createStore();
		store.connect(mail.address, mail.password);
		for (String name : new String[]{"Sent", "Trash", "Archive", "Projects", "Projects/Alpha"}) {
			Folder f = store.getFolder(name); if (!f.exists()) f.create(Folder.HOLDS_MESSAGES | Folder.HOLDS_FOLDERS);
		}
		store.close();
		CCSession s = mail.register();
		MailAccount.waitUntil("x", () -> { try { Thread.sleep(100);} catch (Exception e) {} return s.folders().size() > 4; });
		for (CCFolder f : s.folders()) System.out.println("DBG folder " + f.path() + " type " + f.type());
		System.out.println("DBG sent " + s.sent() + " trash " + s.trash() + " archive " + s.archive() + " drafts " + s.drafts() + " junk " + s.junk());
		assertNotNull(s);
	}
}
