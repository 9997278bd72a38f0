package classes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The uid sets that folder syncing (CCFolderIndex) and the mail list (CCMailTableDataSource) build and split. */
@RunWith(RobolectricTestRunner.class)
public class CCUidSetTest {
	@Test
	public void uidsFoldIntoImapRangesAndAnswerMembership() {
		CCUidSet set = CCUidSet.newSet();
		for (long uid : new long[] {8, 1, 3, 2, 7, 5}) {
			set.addIndex(uid);
		}
		assertEquals("1:3,5,7:8", set.toString());
		assertEquals(6, set.size());
		assertTrue(set.containsIndex(5));
		assertFalse(set.containsIndex(4));
		assertEquals(8, set.lastIndex());

		// What is still missing locally: the server set less the stored uids.
		CCUidSet missing = set.copy();
		missing.removeIndexes(CCUidSet.newSet(2, 5));
		assertEquals("1,8", missing.toString());
		assertEquals("1:3,5,7:8", set.toString());

		// Rows 0 through 3 of the mail list, as emptyDisplayedFolder selects them.
		assertArrayEquals(new long[] {0, 1, 2, 3}, CCUidSet.newSet(0L, 3L).asArray());
	}

	@Test
	public void subSetsPutTheNewestUidsLastInASmallerBatch() {
		CCUidSet set = CCUidSet.newSet(1, 9);
		ArrayList<CCUidSet> batches = set.subSets(uid -> uid != 5, 4, 2);

		ArrayList<String> shapes = new ArrayList<>();
		for (CCUidSet batch : batches) {
			shapes.add(batch.toString());
		}
		// Batches hold at most 4 uids; taken from the end, the first download is uids 9 and 10.
		// Uid 5 is filtered out.
		assertEquals("[1:3, 4,6:8, 9:10]", shapes.toString());
		assertEquals(2, set.subSets(uid -> true, 5).size());
	}
}
