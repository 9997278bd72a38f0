/*
 * Builds a search key rendered as FROM followed by the quoted term.
 */
package objects.search;

public class CCFromTextTerm extends CCSearchTextTerm {
	public CCFromTextTerm(String term) {
		super("FROM", term);
	}
}
