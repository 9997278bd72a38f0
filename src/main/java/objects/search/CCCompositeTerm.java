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
	 * IMAP search syntax: keys side by side are AND-ed and OR is a prefix, so AND renders (A B)
	 * and OR renders (OR A B); the parentheses keep grouping when composites nest.
	 */
	public String toString() {
		return "(" + ("AND".equals(cmd) ? "" : cmd + " ") + term1.toString() + " " + term2.toString() + ")";
	}
}
