/*
 * Delivers two messages, registers the account and syncs the inbox. It then checks that a lemma
 * search for "invoice" in the semantic search manager returns only the matching message, whose
 * subject is looked up by mid in the header cache.
 */
package managers;

import static org.junit.Assert.assertEquals;

import caches.CanaryCoreHeaderCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.MailAccount;

/** A7: synced mail goes into the on-device text index, where the AI chat's search finds it by its words. */
@RunWith(RobolectricTestRunner.class)
public class CanaryCoreSemanticSearchManagerTest {
	@Rule public MailAccount mail = new MailAccount();

	@Test
	public void syncedMailIsFoundByTheChatSearch() {
		mail.deliver("Quarterly invoice", "Please pay");
		mail.deliver("Lunch plans", "Noon?");
		mail.register();
		mail.syncInbox();

		HashSet<String> words = new HashSet<>(List.of("invoice"));
		AtomicReference<List<String>> subjects = new AtomicReference<>();
		MailAccount.waitUntil("the indexed message", () -> {
			// The search is rerun on every poll until a mid comes back. The same word set is
			// passed for all three set arguments.
			CanaryCoreSemanticSearchManager.kSemanticSearch().midsSearchLemma(words, words, words, false, false, (mids, articleIds) -> {
				List<String> found = new ArrayList<>();
				for (Object mid : mids) found.add(CanaryCoreHeaderCache.kHeaders().headerForMid((String) mid).subject);
				subjects.set(found);
			});
			return !subjects.get().isEmpty();
		});
		assertEquals(List.of("Quarterly invoice"), subjects.get());
	}
}
