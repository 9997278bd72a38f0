/*
 * Date search term rendered as SENTSINCE followed by the formatted date.
 */
package objects.search;

import java.util.Date;

public class CCSentSinceTerm extends CCDateSearchTerm {
	public CCSentSinceTerm(Date date) {
		super("SENTSINCE", date);
	}
}
