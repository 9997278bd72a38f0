/*
 * Builds a search key rendered as TEXT followed by the quoted term.
 */
package objects.search;

public class CCTextTerm extends CCSearchTextTerm {
	public CCTextTerm(String term) {
		super("TEXT", term);
	}
}
