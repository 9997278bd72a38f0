/*
 * Base of the search terms; subclasses override toString to give their search-key text, and the
 * default is empty.
 */
package objects.search;

public abstract class CCSearchTerm {
	public String toString() {
		return "";
	}
}
