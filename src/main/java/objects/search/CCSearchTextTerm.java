/*
 * Pairs a command with a text value, rendering the command, a space, and the value in double
 * quotes.
 */
package objects.search;

public class CCSearchTextTerm extends CCSearchTerm{
	String term;
	String cmd;
	public CCSearchTextTerm(String cmd, String term) {
		this.cmd = cmd;
		this.term = term;
	}

	public String toString() {
		return cmd + " \"" + term + "\"";
	}
}
