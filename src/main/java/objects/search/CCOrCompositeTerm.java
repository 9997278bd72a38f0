package objects.search;

/**
 * Renders as (OR left right); both operands must be non-null.
 */
public class CCOrCompositeTerm extends CCCompositeTerm {
	public CCOrCompositeTerm(CCSearchTerm term1, CCSearchTerm term2) {
		super("OR", term1, term2);
	}
}
