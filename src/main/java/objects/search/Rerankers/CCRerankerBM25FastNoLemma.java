/*
 * Scores message ids against query words with BM25. The first pass handles each id that has a
 * cached header or starts with article_: it reads the id's tokens, indexing them first if none are
 * stored, then counts exact matches of query words and prefix matches of extra words, and records
 * the token length. A second pass turns these counts into one score per id. It then sorts the
 * scores from high to low and scales them through CCSearchReranker.scaleScores. prepare runs first
 * so that counts from an earlier call do not carry over.
 */
package objects.search.Rerankers;

import caches.CanaryCoreHeaderCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import managers.CanaryCoreRelationsManager;

import objects.CCNullSafety;

public class CCRerankerBM25FastNoLemma extends CCRerankerBM25Base {

	public CCRerankerBM25FastNoLemma(HashSet mids) {
		super(mids);
	}

	@Override
	public ArrayList scoreWithWords(ArrayList extraWords, ArrayList<String> originalQueryWords) {
		// Clears the maps and totals and sets numDocs to the full id count, which includes ids
		// skipped below.
		prepare();



		for (String mid: mids) {
			// Ids without a cached header are skipped unless they start with article_; a skipped
			// id gets no length and is left out of the result.
			if (CanaryCoreHeaderCache.kHeaders().headerForMid(mid) == null && !mid.startsWith("article_")) {
				continue;
			}

			if (midsToWordsMap.get(mid) == null) {
				midsToWordsMap.put(mid, new ConcurrentHashMap());
			}

			ConcurrentHashMap midMap = midsToWordsMap.get(mid);

			ArrayList gu = CanaryCoreRelationsManager.kRelations().tokensForId(mid);
			// When no tokens are stored for the id, it indexes the id and reads the tokens again.
			if (gu == null || gu.isEmpty()) {
				CanaryCoreRelationsManager.kRelations().indexTokenForId(mid);
				gu = CanaryCoreRelationsManager.kRelations().tokensForId(mid);
			}

			//Convert to sets for faster lookups
			HashSet queryWordsSet = new HashSet<String>(originalQueryWords);

			for (String word : (ArrayList<String>) gu) {
				word = word.toLowerCase();
				// Each token is lowercased before the exact lookup against the query words.
				if (queryWordsSet.contains(word)) {
					int count = 1;
					if (midMap.get(word) != null) {
						count = 1 + (Integer) midMap.get(word);
					}
					midMap.put(word, count);

					if (wordsToMidsMap.get(word) == null) {
						wordsToMidsMap.put(word, new HashSet());
					}
					wordsToMidsMap.get(word).add(mid);
				}
			}

			// Extra words that are also query words are dropped, so no word is counted by both
			// passes.
			HashSet extraWordsSet = new HashSet<String>(extraWords);
			for (String queryWord : originalQueryWords) {
				extraWordsSet.remove(queryWord);
			}
			HashSet wordsToCheck = new HashSet<String>(extraWordsSet);

			// Extra words match as prefixes of the document tokens
			for (String word : (ArrayList<String>) gu) {
				word = word.toLowerCase();
				for (String checkWord : ((HashSet<String>) wordsToCheck)) {
					// This is a prefix match: the extra word meet counts once for meeting and once
					// for meets.
					if (word.startsWith(checkWord)) {
						int count = 1;
						if (midMap.get(checkWord) != null) {
							count = 1 + (Integer) midMap.get(checkWord);
						}
						midMap.put(checkWord, count);

						if (wordsToMidsMap.get(checkWord) == null) {
							wordsToMidsMap.put(checkWord, new HashSet());
						}
						wordsToMidsMap.get(checkWord).add(mid);
					}
				}
			}

			// Length is the full token count, not only the matched tokens, and it feeds the
			// average length.
			midsToLengthsMap.put(mid, gu.size());
			totalLength += gu.size();
		}

		ArrayList result = new ArrayList();
		double k1 = 1.5;
		double b = 0.75;
		// The division is integer division before widening, so a total of 7 over 2 ids gives 3.0;
		// numDocs includes skipped ids.
		double averageLength = totalLength / numDocs;
		HashSet allWords = new HashSet();
		allWords.addAll(originalQueryWords);
		allWords.addAll(extraWords);
		// Double.MIN_VALUE is the smallest positive double, so the maximum starts just above zero.
		double maxScore = Double.MIN_VALUE;
		double minScore = Double.MAX_VALUE;
		for (String mid : mids) {
			if (midsToLengthsMap.get(mid) == null) {
				continue;
			}
			double length = 1.0 * (Integer) midsToLengthsMap.get(mid);
			ConcurrentHashMap<String, Integer> midToWordsMap = midsToWordsMap.get(mid);
			double score = 0;
			for (String word : ((HashSet<String>) allWords)) {
				word = word.toLowerCase();

				double docsWithWord = 0;
				if (wordsToMidsMap.get(word) != null) {
					docsWithWord = wordsToMidsMap.get(word).size();
				}

				//Inverse document frequency
				double idf = Math.log((numDocs - docsWithWord + 0.5) / (docsWithWord + 0.5) + 1.0);

				double freq = 0;
				if (midToWordsMap.get(word) != null) {
					freq = midToWordsMap.get(word);
				}

				double top = freq * (k1 + 1);
				double bottom = freq + k1 * (1 - b + b * (length / averageLength));

				if (bottom != 0) {
					// Each word adds idf times (term part + 1), so a word with frequency 0 still
					// adds its full idf to every scored id.
					score += idf * (top / bottom + 1);
				}
			}
			// Each entry is a pair holding the score and then the id.
			result.add(CCNullSafety.newList(score, mid));

			maxScore = Math.max(maxScore, score);
			minScore = Math.min(minScore, score);
		}

		((ArrayList<ArrayList>) result).sort((e1, e2) -> {
			Double s1 = (Double) e1.get(0);
			Double s2 = (Double) e2.get(0);
			if (s1 > s2) {
				return -1;
			} else if (s1 < s2) {
				return 1;
			} else {
				return 0;
			}
		});

		// Passes the max first and the min second, which scaleScores reads as top and bottom; for
		// scores 4, 2 and 1 this gives 1, about 0.33, and 0.
		return CCSearchReranker.scaleScores(result, maxScore, minScore);
	}
}
