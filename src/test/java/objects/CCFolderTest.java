/*
 * Covers CCFolder's persistence through CCRealm and its folder-type scoring. The first test
 * attaches a folder to a session, sets its fields, saves it, then finds it by path among
 * foldersForAccount and compares the loaded copy. The second compares the match scores of a folder
 * with a server role flag, one matched by name, and one built with a negative last argument.
 */
package objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shared.CCRealm;

/** An account's folders as the folder list (M-jobs) keeps them: saved to the database and read back on launch. */
@RunWith(RobolectricTestRunner.class)
public class CCFolderTest {
	@Test
	public void savedFolderComesBackForItsAccountWithItsSettings() {
		CCSession session = new CCSession();
		session.setUsername("ann@example.org");
		CCFolder folder = new CCFolder("Work/Clients", "Clients", new String[] {"\\HasNoChildren"}, session, 0);
		// The add must succeed so the folder belongs to the session; the loaded copy is later
		// checked to point back to this same session object.
		assertTrue(session.attemptToAddFolder(folder));
		folder.setUidValidaity(77);
		folder.setServerMessageCount(12);
		folder.setUserSelectedType(7);
		folder.setIsDisabled(true);

		CCRealm.kRealm().saveFolder(folder);

		CCFolder loaded = null;
		// Found by path rather than by position, since the account may list other folders; the
		// last match wins.
		for (CCFolder candidate : (ArrayList<CCFolder>) CCRealm.kRealm().foldersForAccount(session)) {
			if ("Work/Clients".equals(candidate.path())) {
				loaded = candidate;
			}
		}
		assertNotNull(loaded);
		// Equal by value but a separate object from the one saved.
		assertEquals(folder, loaded);
		assertSame(session, loaded.session());
		assertTrue(loaded.isPersisted);
		assertTrue(loaded.isDisabled());
		assertEquals(77, loaded.getUidValidity());
		assertEquals(12, loaded.serverMessageCount());
		assertEquals("Clients", loaded.localizedDisplayName());
		// The user's pick makes it the account's Archive ahead of any other candidate.
		assertEquals(-1, loaded.matchScoreForFolderType(7));
		// Read back unchanged, it is not written again.
		assertEquals(loaded.serializedHash(), loaded.lastPersistedHash());
	}

	@Test
	public void systemRolesComeFromTheServerBeforeFolderNames() {
		CCSession session = new CCSession();
		session.setUsername("bob@example.org");
		CCFolder declared = new CCFolder("Outgoing", "Outgoing", new String[] {"\\Sent"}, session, 0);
		CCFolder named = new CCFolder("Archive/Sent Items", "Sent Items", null, session, 0);
		CCFolder local = new CCFolder("Local/Outbox", "Outbox", null, session, -5);

		// Lower scores win, as the -1 of a user's pick shows: the \Sent flag gives 0, the name
		// Sent Items only 11, so the server's role beats a folder name, and no match at all is
		// Integer.MAX_VALUE.
		assertEquals(0, declared.matchScoreForFolderType(2));
		assertEquals(11, named.matchScoreForFolderType(2));
		assertEquals(Integer.MAX_VALUE, named.matchScoreForFolderType(6));
		assertEquals(Integer.MAX_VALUE, local.matchScoreForFolderType(2));
	}
}
