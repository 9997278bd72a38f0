/*
 * Combines per-id scores into a single ranking. rerankMids gets BM25 scores from
 * CCRerankerBM25FastNoLemma, adds recency scores on pre-search, divides each id's sum by a weight
 * count, and returns up to 50 ids, best first. Helpers pass scores around as lists of score and id
 * pairs, which scoresToMap turns into maps from id to score. getWords and lowercaseWords prepare
 * word lists.
 */
package objects.search.Rerankers;

import caches.CanaryCoreHeaderCache;

import classes.TimeConverter;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import objects.CCNullSafety;

import org.json.JSONArray;

public class CCSearchReranker {

	/**
	 * Splits text at word boundaries with a default-locale BreakIterator and keeps only segments
	 * whose first character is a letter or digit, so "Hi, bob!" gives [Hi, bob].
	 */
	public static ArrayList<String> getWords(String text) {
	    ArrayList<String> words = new ArrayList<String>();
	    BreakIterator breakIterator = BreakIterator.getWordInstance();
	    breakIterator.setText(text);
	    int start = breakIterator.first();

	    for (int end = breakIterator.next();end != BreakIterator.DONE;start = end, end = breakIterator.next()) {
	        if (Character.isLetterOrDigit(text.charAt(start))) {
	            words.add(text.substring(start, end));
	        }
	    }

	    return words;
	}

	/**
	 * Casts each element to String, so an element that is not a string throws ClassCastException.
	 */
	public static ArrayList lowercaseWords(JSONArray arr) {
		ArrayList lowercased = new ArrayList();
		for (int i = 0; i < arr.length(); i++) {
			String s = (String) arr.get(i);
			lowercased.add(s.toLowerCase());
		}
		return lowercased;
	}

	//MARK: - Main Entry Point
	public static ArrayList rerankMids(HashSet<String> mids, ArrayList extraWords, ArrayList originalQueryWords, boolean isPreSearch, boolean wordBasedSearch, String pluginString) {

		ArrayList bm25Scores = CCSearchReranker.scoreBM25(mids, extraWords, originalQueryWords);
		ConcurrentHashMap bm25Map = scoresToMap(bm25Scores);

		ArrayList legacyScores = new ArrayList();
		ConcurrentHashMap legacyMap = scoresToMap(legacyScores);

		ArrayList recencyScores = new ArrayList();
		if (isPreSearch) {
			recencyScores = scoreRecency(mids);
		}

		ConcurrentHashMap recencyMap = scoresToMap(recencyScores);

		// The weight starts at 1 for BM25 and gains 1 each for pre-search and word-based search;
		// with both on, BM25 0.9 and recency 0.3 give (0.9 + 0 + 0.3) / 3 = 0.4.
		double totalWeight = 1.0;
		if (isPreSearch) { totalWeight += 1; };
		if (wordBasedSearch) { totalWeight += 1; };
		//We want to normalize scores so that a perfect score is 1
		ArrayList scores = new ArrayList();
		for (String mid : mids) {
			// An id missing from a map scores 0.0 for it, as with ids the BM25 pass skipped.
			double scoreBM25 = CCNullSafety.getMap(bm25Map, mid, 0.0);
			double scoreNN = CCNullSafety.getMap(legacyMap, mid, 0.0);
			double scoreRecency = CCNullSafety.getMap(recencyMap, mid, 0.0);

			double score = ((scoreBM25 + scoreNN + scoreRecency) / totalWeight);
			scores.add(CCNullSafety.newList(score, mid));
		}

		// Double.compare(d2, d1) puts the highest score first.
		Collections.sort(scores, new Comparator<ArrayList>() {
			@Override
			public int compare(ArrayList list1, ArrayList list2) {
				double d1 = (double) list1.get(0);
				double d2 = (double) list2.get(0);
				return Double.compare(d2, d1);
			}
		});

		ArrayList result = new ArrayList();
		for (ArrayList pair: (ArrayList<ArrayList>) scores) {
			String mid = (String) pair.get(1);
			// Looks up the header for each kept id, discarding the result, before adding the id.
			CanaryCoreHeaderCache.kHeaders().headerForMid(mid);
			result.add(mid);
			// Stops at 50 ids; with fewer ids, all of them are returned.
			if (result.size() >= 50) {
				//No reason to continue, we have all we need
				break;
			}
		}
		return result;
	}

	/**
	 * When the first argument is greater than the second, scores map linearly so that the first
	 * becomes 1 and the second 0; with first 4 and second 1, a score of 2 becomes (2 - 1) / 3,
	 * about 0.33. Otherwise each score is divided by the first argument, so a single score of 2.5
	 * becomes 1.0.
	 */
	public static ArrayList scaleScores(ArrayList<ArrayList> list, double min, double max) {
		ArrayList result = new ArrayList();
		for (ArrayList pair: list) {
			Object score = pair.get(0);
			double score2 = (Double) score;
			Object mid = pair.get(1);

			double score3;
			if (min > max) {
				score3 = (score2 - max) / (min - max);
			} else {
				score3 = score2 / min;
			}

			result.add(CCNullSafety.newList(score3, mid));
		}
		return result;
	}

	/**
	 * A null or empty id set returns an empty list before the reranker runs, which keeps numDocs
	 * above zero in its average-length division.
	 */
	public static ArrayList scoreBM25(HashSet mids, ArrayList extraWords, ArrayList originalQueryWords) {
		if (mids == null || mids.isEmpty()) {
			return new ArrayList();
		}
		CCRerankerBM25FastNoLemma reranker = new CCRerankerBM25FastNoLemma(mids);

		return reranker.scoreWithWords(extraWords, originalQueryWords);
	}

	public static ArrayList scoreRecency(HashSet<String> mids) {
		if (mids == null || mids.isEmpty()) {
			return new ArrayList();
		}
		ArrayList result = new ArrayList();
		ArrayList pre = new ArrayList();

		double currentTime = TimeConverter.getInstance().getTimeDifferenceInSeconds();
		double maxValue = Double.MIN_VALUE;
		double minValue = Double.MAX_VALUE;

		for (String mid : mids) {
			double receivedTime = CanaryCoreHeaderCache.kHeaders().receivedTime(mid);
			// Age is the absolute gap between the received time and currentTime, truncated to
			// whole seconds and then converted to whole days.
			long diff = (long) Math.abs(receivedTime - currentTime);

			diff = TimeUnit.DAYS.convert(diff, TimeUnit.SECONDS);

			// The score is half of 0.975 raised to the age in days: 0 days gives 0.5 and 28 days
			// gives about 0.246.
			double numerator = Math.pow(0.975, diff);
			double score = numerator / 2;

			maxValue = Math.max(maxValue, receivedTime);
			minValue = Math.min(minValue, receivedTime);

			// Clamps to the range 0 to 1, though the value already lies between 0 and 0.5.
			double finalScore = Math.min(Math.max(score, 0), 1);

			result.add(CCNullSafety.newList(finalScore, mid));
			pre.add(CCNullSafety.newList(receivedTime, mid));
		}

		return result;
	}

	/**
	 * A later entry for the same id overwrites an earlier one, and ConcurrentHashMap throws on a
	 * null id or score.
	 */
	public static ConcurrentHashMap scoresToMap(ArrayList<ArrayList> list) {
		ConcurrentHashMap map = new ConcurrentHashMap();
		for (ArrayList tuple: (ArrayList<ArrayList>) list) {
			//tuple.get(0) => score
			//tuple.get(1) => mid
			map.put(tuple.get(1), tuple.get(0));
		}
		return map;
	}
}
