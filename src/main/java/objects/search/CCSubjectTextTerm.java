/*
 * Builds a search key rendered as SUBJECT followed by the quoted term.
 */
package objects.search;

public class CCSubjectTextTerm extends CCSearchTextTerm {
	public CCSubjectTextTerm(String term) {
		super("SUBJECT", term);
	}
}
