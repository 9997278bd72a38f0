/*
 * Base class for label classifiers. It holds a distance measure, Euclidean by default, and gives
 * subclasses two majority-vote helpers over neighbour labels: one returns the most frequent label,
 * and the other also passes per-label vote fractions to a callback.
 */
package knn.classifier;

import Importance.blocks.ImportanceActionWithProbBlock;
import Importance.enums.CCImportanceModelType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import knn.distance.Distance;
import knn.distance.impl.EuclideanDistance;

/*
 * Classifier is a general classifier base class
 */
public abstract class Classifier {

    private final Distance distance;

    public Classifier() {
        this(new EuclideanDistance());
    }

    public Classifier(Distance distance) {
        this.distance = distance;
    }

    /**
     * Returns the first label to reach the highest count, so a tie goes to the earlier winner. For
     * [a, b, b, a], b reaches 2 first and a never exceeds 2, so the result is b. An empty list
     * gives null.
     */
    protected static <T> T maxFreqLabel(List<T> labels) {
        final Map<T, Integer> map = new HashMap<>();

        int maxFrequency = 0;
        T maxLabel = null;

        for (T label: labels) {
            int newFreq = map.getOrDefault(label, 0) + 1;
            if (newFreq > maxFrequency) {
                maxFrequency = newFreq;
                maxLabel = label;
            }
            map.put(label, newFreq);
        }

        return maxLabel;
    }

    protected void actionWithProbability(List<String> labels,
                                         CCImportanceModelType type,
                                         ImportanceActionWithProbBlock block) {
        final Map<String, Integer> map = new HashMap<>();
        HashMap<String, Double> probs = new HashMap<>();

        int maxFrequency = 0;
        String maxLabel = null;

        for (String label: labels) {
            int newFreq = map.getOrDefault(label, 0) + 1;
            if (newFreq > maxFrequency) {
                maxFrequency = newFreq;
                maxLabel = label;
            }
            map.put(label, newFreq);
        }
        // Only the fraction for the label that matches the model type is reported, plus "none".
        // For [read, none, read, reply] with the read type, read is 0.5, none is 0.25 and reply is
        // left out. An empty list gives NaN fractions and a null label.
        if (type == CCImportanceModelType.kModelTypeRead) {
            probs.put("read", (double)map.getOrDefault("read", 0) / labels.size());
        }
        else {
            probs.put("reply", (double)map.getOrDefault("reply", 0) / labels.size());
        }
        probs.put("none", (double)map.getOrDefault("none", 0) / labels.size());

        block.call(maxLabel, probs);
    }

    /*
     * Predicts the probability of each class (where 1 is completely sure)
     */
    public abstract void classify(double[] features, int k,
                                                            ImportanceActionWithProbBlock block);

    /*
     * Adds a training feature vector and its label
     */
    public abstract void fit(double[] features, String label);

    protected Distance getDistance() {
        return distance;
    }


}
