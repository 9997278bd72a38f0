/*
 * Renders a command and a date as a search key, formatting the date as day-month-year with the
 * month abbreviated in the default locale.
 */
package objects.search;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CCDateSearchTerm extends CCSearchTerm {
	String cmd;
	Date date;
	public CCDateSearchTerm(String cmd, Date date) {
		this.cmd = cmd;
		this.date = date;
	}

	public String toString() {
		return cmd + " " + new SimpleDateFormat("dd-MMM-yyyy").format(date);
	}
}
