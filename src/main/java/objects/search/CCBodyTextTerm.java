/*
 * Builds a search key rendered as BODY followed by the quoted term.
 */
package objects.search;

public class CCBodyTextTerm extends CCSearchTextTerm {
	public CCBodyTextTerm(String term) {
		super("BODY", term);
	}
}
