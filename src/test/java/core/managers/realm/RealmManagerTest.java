/*
 * Exercises the database facade returned by CCRealm.kRealm() under Robolectric: an account saved
 * and listed back, message keys written in one batch and then queried by mid, by folder and by the
 * local variant, a deletion made durable by synchronizing, and the order in which the render queue
 * hands out mids. The realm is process-wide and shared with other tests, so each check filters for
 * its own values (contains, containsAll, retainAll) instead of assuming the store is empty.
 */
package core.managers.realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import objects.CCKey;
import objects.CCSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shared.CCRealm;
import shared.impls.CCRealmImplementation;

/** The app's database through the CCRealm facade: accounts, message keys and the render queue (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class RealmManagerTest {
	@Test
	public void savedAccountComesBack() {
		CCSession session = new CCSession();
		session.setUsername("ann@example.org");

		CCRealm.kRealm().saveAccount(session);

		List<String> usernames = new ArrayList<>();
		// The check below uses contains, so accounts that other tests left in the shared store do
		// not affect it.
		for (CCSession account : (ArrayList<CCSession>) CCRealm.kRealm().allAccounts()) {
			usernames.add(account.username());
		}
		assertTrue(usernames.contains("ann@example.org"));
	}

	@Test
	public void keysAreFoundByMidFolderAndTypeAndDeletedKeysAreGone() throws Exception {
		CCRealmImplementation realm = CCRealm.kRealm();
		CCKey inbox = new CCKey(11, 5, "INBOX", "rm-mid-1", "ann@example.org", 0, 0, 0);
		CCKey sent = new CCKey(12, 5, "Sent", "rm-mid-1", "ann@example.org", 0, 0, 0);
		CCKey other = new CCKey(13, 5, "INBOX", "rm-mid-2", "ann@example.org", 0, 0, 0);
		// This key differs from the other INBOX keys only in the sixth argument (3 instead of 0);
		// the assertions on localKeysForFolder expect it to be the only key returned for INBOX and
		// this account.
		CCKey local = new CCKey(14, 5, "INBOX", "rm-mid-3", "ann@example.org", 3, 0, 0);
		// Written synchronously, so every query that follows already sees all four keys.
		realm.writeKeyChangesSync(Arrays.asList(inbox, sent, other, local));

		// rm-mid-1 has a key in INBOX and one in Sent, so keysForMid must return both; folders()
		// reduces them to a set, so their order is not checked.
		assertEquals(new HashSet<>(Arrays.asList("INBOX", "Sent")), folders(realm.keysForMid("rm-mid-1")));
		assertEquals(1, realm.keysForFolder("INBOX", "rm-mid-2").size());
		List<CCKey> localKeys = realm.localKeysForFolder("INBOX", "ann@example.org");
		assertEquals(1, localKeys.size());
		assertEquals("rm-mid-3", localKeys.get(0).mid);

		// A key saved in this session and then deleted leaves the database.
		realm.deleteKey(sent);
		// The deletion is synchronized before the query, and the query must then find only the
		// INBOX key.
		realm.synchronizeKeyChangesSync();
		assertEquals(new HashSet<>(Arrays.asList("INBOX")), folders(realm.keysForMid("rm-mid-1")));

		// What the key cache loads at start is what the keys database holds.
		CompletableFuture<Set> loaded = new CompletableFuture<>();
		// The completion block receives the loaded set; the future turns that callback into a
		// blocking wait, and get throws TimeoutException if it has not run within 10 seconds.
		realm.loadAllKeysWithCompletionBlock(loaded::complete);
		Set<String> stored = new HashSet<>();
		for (Object key : loaded.get(10, TimeUnit.SECONDS)) {
			stored.add(((CCKey) key).folder + "/" + ((CCKey) key).mid);
		}
		assertTrue(stored.containsAll(Arrays.asList("INBOX/rm-mid-1", "INBOX/rm-mid-2", "INBOX/rm-mid-3")));
		assertFalse(stored.contains("Sent/rm-mid-1"));
	}

	@Test
	public void renderQueueHandsOutWaitingMidsNewestFirstAndOnlyOnce() {
		CCRealmImplementation realm = CCRealm.kRealm();
		// Registered out of timestamp order, so the expected result newest (3000), middle (2000),
		// old (1000) proves sorting by the second argument; "rendered" has the largest value,
		// 4000, but is marked rendered and must not appear.
		realm.registerMid("old", 1000);
		realm.registerMid("newest", 3000);
		realm.registerMid("middle", 2000);
		realm.registerMid("rendered", 4000);
		realm.registerMidAsRendered("rendered");

		List<String> mine = Arrays.asList("newest", "middle", "old", "rendered");
		List<String> first = realm.nextMidsToRender();
		// retainAll keeps the queue's order but drops mids that other tests registered.
		first.retainAll(mine);
		assertEquals(Arrays.asList("newest", "middle", "old"), first);
		// A second call returns none of these mids, so each waiting mid is handed out once.
		List<String> second = realm.nextMidsToRender();
		second.retainAll(mine);
		assertTrue(second.isEmpty());
	}

	private static Set<String> folders(List<CCKey> keys) {
		Set<String> folders = new HashSet<>();
		for (CCKey key : keys) {
			folders.add(key.folder);
		}
		return folders;
	}
}
