package objects.search;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.mail.imap.IMAPFolder;
import javax.mail.*;
import objects.CCIMAPProtocol;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchSOProbeTest {
	@Test
	public void probe() throws Exception {
		GreenMail server = new GreenMail(new ServerSetup[]{ServerSetup.IMAP.dynamicPort(), ServerSetup.SMTP.dynamicPort()});
		server.start();
		server.setUser("a@example.org", "a@example.org", "pw");
		server.getManagers().getUserManager().getUser("a@example.org").deliver(GreenMailUtil.createTextEmail("a@example.org", "ann@example.org", "invoice 3", "body", server.getSmtp().getServerSetup()));
		server.getManagers().getUserManager().getUser("a@example.org").deliver(GreenMailUtil.createTextEmail("a@example.org", "bob@example.org", "other", "draft", server.getSmtp().getServerSetup()));
		for (String q : new String[]{"FROM \"ann\"", "SUBJECT \"invoice\"", "FROM \"ann\" SUBJECT \"invoice\"", "TEXT \"invoice\"", "(FROM \"ann\")", "OR FROM \"ann\" FROM \"bob\"", "(FROM \"ann\" SUBJECT \"invoice\")", "(OR FROM \"ann\" FROM \"bob\")", "((FROM \"ann\" SUBJECT \"invoice\") OR NOT (BODY \"draft\"))", "(OR (FROM \"ann\" SUBJECT \"invoice\") NOT (BODY \"draft\"))", "NOT (BODY \"draft\")", "SENTSINCE 01-Jan-2020"}) {
		Store store = server.getImap().createStore();
		store.connect("a@example.org", "pw");
		IMAPFolder f = (IMAPFolder) store.getFolder("INBOX");
		f.open(Folder.READ_WRITE);
			f.doCommand(p -> { CCIMAPProtocol.getSearchedUids(p, new CCSearchTerm() { public String toString() { return q; } }, (e, u) -> System.out.println("Q " + q + " -> " + e + " " + (u == null ? null : u.asArrayList()))); return null; });
		}
		server.stop();
	}
}
