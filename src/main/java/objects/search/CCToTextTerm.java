/*
 * Builds a search key rendered as TO followed by the quoted term.
 */
package objects.search;

public class CCToTextTerm extends CCSearchTextTerm {
	public CCToTextTerm(String term) {
		super("TO", term);
	}
}
