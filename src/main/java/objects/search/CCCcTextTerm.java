/*
 * Builds a search key rendered as CC followed by the quoted term.
 */
package objects.search;

public class CCCcTextTerm extends CCSearchTextTerm {
	public CCCcTextTerm(String term) {
		super("CC", term);
	}
}
