/*
 * Tests the search manager against the GreenMail server held by the MailAccount rule. A search
 * with several filters must return only mail that matches every filter, and a person's threads
 * must include mail from them, to them or copying them. Messages are placed on the server before
 * the account is registered and synced.
 */
package managers;

import static org.junit.Assert.assertEquals;

import com.icegreen.greenmail.util.GreenMailUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.Message;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

import objects.CCFolder;
import objects.CCNullSafety;
import objects.CCSession;
import objects.CCThread;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.MailAccount;

@RunWith(RobolectricTestRunner.class)
public class CanaryCoreSearchManagerTest {
	@Rule public MailAccount mail = new MailAccount();

	/** A search with several criteria asks the server for the mail that meets all of them. */
	@Test
	public void everyCriterionMustMatchOnTheServer() throws Exception {
		// The messages are appended straight into the server's Archive over IMAP, and the store is
		// closed, before the app account is registered.
		mail.createServerFolders("Archive");
		Store store = mail.server.getImap().createStore();
		store.connect(mail.address, mail.password);
		store.getFolder("Archive").appendMessages(new Message[]{
				GreenMailUtil.createTextEmail(mail.address, "a@example.org", "Invoice 7", "paid in full", mail.server.getSmtp().getServerSetup()),
				GreenMailUtil.createTextEmail(mail.address, "b@example.org", "Invoice 8", "still open", mail.server.getSmtp().getServerSetup())});
		store.close();
		CCSession session = mail.register();

		ConcurrentHashMap<String, ArrayList<String>> filters = new ConcurrentHashMap<>();
		filters.put("subject", CCNullSafety.newList("Invoice"));
		filters.put("body", CCNullSafety.newList("paid"));
		// The callback is ignored. Results are read from the archive folder's search index
		// instead, which is polled until the server's answer fills it.
		CanaryCoreSearchManager.kSearcher().search(filters, session, (threads, taskId) -> {});

		CCFolder archive = session.archive();
		MailAccount.waitUntil("the server's answer", () -> !found(archive, filters).isEmpty());
		// Invoice 8 matches the subject but not the body word, so only Invoice 7 remains.
		assertEquals(CCNullSafety.newList("Invoice 7"), found(archive, filters));
	}

	private static List<String> found(CCFolder folder, ConcurrentHashMap<String, ArrayList<String>> filters) {
		List<String> subjects = new ArrayList<>();
		// threadsForSearchDict yields untyped objects, hence the cast to CCThread.
		for (Object thread : folder.index.searchIndex.threadsForSearchDict(filters)) {
			subjects.add(((CCThread) thread).subject());
		}
		return subjects;
	}

	/** Q6: a person's threads are those they sent or got, directly or in copy. */
	@Test
	public void aPersonsThreadsAreThoseTheySentOrGot() throws Exception {
		deliver("ann@example.org", mail.address, null, "From Ann");
		deliver("bob@example.org", mail.address, "ann@example.org", "Ann in copy");
		deliver(mail.address, "ann@example.org", null, "To Ann");
		// "Only Bob" never involves Ann, so it must be absent from the result.
		deliver("bob@example.org", mail.address, null, "Only Bob");
		mail.register();
		mail.syncInbox();

		// A TreeSet makes the comparison independent of order and merges duplicate subjects.
		Set<String> subjects = new TreeSet<>();
		for (CCThread thread : CanaryCoreSearchManager.kSearcher().getThreadsForPerson("ann@example.org")) {
			subjects.add(thread.subject());
		}
		assertEquals(new TreeSet<>(List.of("To Ann", "Ann in copy", "From Ann")), subjects);
	}

	private void deliver(String from, String to, String cc, String subject) throws Exception {
		// createTextEmail takes the recipient before the sender, so the arguments are in the
		// reverse order of this method's own parameters.
		MimeMessage message = GreenMailUtil.createTextEmail(to, from, subject, "text", mail.server.getSmtp().getServerSetup());
		if (cc != null) message.setRecipients(Message.RecipientType.CC, cc);
		mail.server.getManagers().getUserManager().getUser(mail.address).deliver(message);
	}
}
