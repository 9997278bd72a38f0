/*
 * Checks that an OR of an AND term and a NOT term renders as nested IMAP search keys, each
 * composite in parentheses with quoted text values.
 */
package objects.search;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The IMAP search keys that CCFolderSearchOperation sends for a search (Q1). */
@RunWith(RobolectricTestRunner.class)
public class CCSearchTermTest {
	@Test
	public void nestedTermsKeepTheirGrouping() {
		CCSearchTerm term = new CCOrCompositeTerm(
				new CCAndCompositeTerm(new CCFromTextTerm("ann"), new CCSubjectTextTerm("invoice")),
				new CCNotTerm(new CCBodyTextTerm("draft")));
		// IMAP has no AND keyword: the AND term's keys just sit side by side inside its
		// parentheses.
		assertEquals("(OR (FROM \"ann\" SUBJECT \"invoice\") NOT (BODY \"draft\"))", term.toString());
	}
}
