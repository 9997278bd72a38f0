package managers.offline;

import static org.junit.Assert.assertEquals;

import com.sun.mail.imap.IMAPFolder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.mail.Folder;
import javax.mail.Store;

import objects.CCFolder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shared.CCLevelDB;

import testsupport.MailAccount;

/** M18: moves survive the app; the list's own retry after a lost connection is in CCMailTableDataSourceTest. */
@RunWith(RobolectricTestRunner.class)
public class CanaryCoreMoveManagerTest {
	@Rule public MailAccount mail = new MailAccount();

	/** An archive that an earlier run journaled but was killed before doing is replayed on the next sync. */
	@Test
	public void aMoveLeftByAnEarlierRunIsReplayedOnSync() throws Exception {
		mail.deliver("Lunch plans", "Noon?");
		mail.createServerFolders("Archive");
		mail.register();
		CCFolder inbox = mail.syncInbox();

		// The journal as the earlier run left it, read by this run's journal when first used.
		JSONObject move = new JSONObject().put("id", "earlier-1").put("account", mail.address).put("source", "INBOX").put("target", "Archive")
				.put("uidValidity", inbox.getUidValidity()).put("uids", new JSONArray().put(serverUid())).put("createdAt", System.currentTimeMillis());
		Files.write(new File(CCLevelDB.getAbsolutePath(), "move_journal.json").toPath(),
				new JSONObject().put("v", 1).put("entries", new JSONArray().put(move)).toString().getBytes(StandardCharsets.UTF_8));
		Field journal = CCMoveJournal.class.getDeclaredField("mInstance");
		journal.setAccessible(true);
		journal.set(null, null);

		inbox.synchronizeServer();
		MailAccount.waitUntil("the replayed move", () -> mail.serverCount("Archive") == 1);
		assertEquals(0, mail.serverCount("INBOX"));
	}

	/** The server's UID of the inbox's one message. */
	private long serverUid() throws Exception {
		Store store = mail.server.getImap().createStore();
		store.connect(mail.address, mail.password);
		try {
			IMAPFolder folder = (IMAPFolder) store.getFolder("INBOX");
			folder.open(Folder.READ_ONLY);
			return folder.getUID(folder.getMessage(1));
		} finally {
			store.close();
		}
	}
}
