package objects.search;

public class CCCompositeTerm extends CCSearchTerm {
	String cmd;
	CCSearchTerm term1;
	CCSearchTerm term2;
	public CCCompositeTerm(String cmd, CCSearchTerm term1, CCSearchTerm term2) {
		this.cmd = cmd;
		this.term1 = term1;
		this.term2 = term2;
	}

	/**
	 * Parentheses keep grouping when composites nest, e.g. ((A AND B) OR C).
	 */
	public String toString() {
		return "(" + term1.toString() + " " + cmd + " " + term2.toString() + ")";
	}
}
