/*
 * Negates one search term, rendering NOT with the wrapped term's text in parentheses.
 */
package objects.search;

public class CCNotTerm extends CCSearchTerm {
	private CCSearchTerm term;
	public CCNotTerm(CCSearchTerm term) {
		this.term = term;
	}

	public String toString() {
		return "NOT (" + term.toString() + ")";
	}
}
