/*
 * Base reranker that holds a set of message ids; prepare and scoreWithWords are hooks for
 * subclasses, and here they do nothing and return an empty list.
 */
package objects.search.Rerankers;

import java.util.ArrayList;
import java.util.HashSet;

public class CCReranker {
	protected HashSet<String> mids;
	public CCReranker(HashSet mids) {
		this.mids = mids;
	}

	public void prepare() {

	}
	public ArrayList scoreWithWords(ArrayList extraWords, ArrayList<String> originalQueryWords) {
		ArrayList result = new ArrayList();
		return result;
	}
}
