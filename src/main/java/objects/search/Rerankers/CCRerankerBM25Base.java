/*
 * Holds the state shared by BM25 scoring over the ids given at construction: word counts per id,
 * the ids per word, the token length per id, the summed length, and the document count. prepare
 * resets all of it, so each scoring call starts empty. scoreWithWords here only resets the state
 * and returns an empty list.
 */
package objects.search.Rerankers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

public class CCRerankerBM25Base extends CCReranker {
	protected ConcurrentHashMap<String, ConcurrentHashMap> midsToWordsMap;
	protected ConcurrentHashMap<String, HashSet> wordsToMidsMap;
	protected ConcurrentHashMap midsToLengthsMap;
	protected int totalLength;
	protected int numDocs;

	public CCRerankerBM25Base(HashSet mids) {
		super(mids);
	}

	private void compareMaps(CCRerankerBM25Base other, ArrayList extraWords, ArrayList queryWords) {
	}

	/**
	 * Unboxes the stored count, so it throws a NullPointerException when the id or the word has no
	 * entry.
	 */
	private int getCountForWord(String word, String mid) {
		return (Integer) midsToWordsMap.get(mid).get(word);
	}

	private HashSet getMidsForWord(String word) {
		return (HashSet) wordsToMidsMap.get(word);
	}

	@Override
	public void prepare() {
		super.prepare();
		midsToWordsMap = new ConcurrentHashMap<>();
		wordsToMidsMap = new ConcurrentHashMap<>();
		midsToLengthsMap = new ConcurrentHashMap<>();
		totalLength = 0;
		// numDocs counts every id given, including ids that a subclass later skips.
		numDocs = mids.size();
	}

	@Override
	public ArrayList scoreWithWords(ArrayList extraWords, ArrayList<String> originalQueryWords) {
		prepare();
		ArrayList result = new ArrayList();
		return result;
	}
}
