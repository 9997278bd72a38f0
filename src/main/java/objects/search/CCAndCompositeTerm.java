package objects.search;

/**
 * Renders as (left right), IMAP's implicit AND; both operands must be non-null.
 */
public class CCAndCompositeTerm extends CCCompositeTerm {
	public CCAndCompositeTerm(CCSearchTerm term1, CCSearchTerm term2) {
		super("AND", term1, term2);
	}
}
