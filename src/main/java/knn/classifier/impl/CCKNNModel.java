/*
 * Classifies a feature vector by its nearest neighbours among two parallel lists of training
 * vectors and labels, and picks an action for a message from its header's features. fit appends
 * one example. classify measures the distance to every training vector, keeps the nearest labels,
 * and hands them to the base class to count into vote fractions. actionForMid adds a per-message
 * result cache and threshold overrides on top of classify; when no training data exists, it first
 * calls retrain, which reloads the lists from the delegate's batch. The lists are guarded by this
 * object's monitor.
 */
package knn.classifier.impl;

import Importance.blocks.CCKNNDelegate;
import Importance.blocks.ImportanceActionWithProbBlock;
import Importance.blocks.ImportanceBlock;
import Importance.enums.CCImportanceModelType;
import Importance.objects.CCImportanceBatchProvider;
import Importance.objects.CCImportanceResult;
import Importance.objects.CCImportanceUpdate;

import caches.CanaryCoreHeaderCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import knn.classifier.Classifier;

import objects.CCHeader;
import objects.CCNullSafety;

public final class CCKNNModel extends Classifier {
    /**
     * Retry budget for classify when the distance map cannot be built. It is shared by all calls
     * and reset to 2 after each success.
     */
    private AtomicInteger reClassify = new AtomicInteger(2);

    /**
     * Set while retrain is loading, so that a second retrain call runs its callback at once
     * instead of loading again.
     */
    private boolean isTraining;

    private ConcurrentHashMap<String,CCImportanceResult> cache;

    public CCKNNDelegate delegate;

    private CCImportanceModelType type;

    private List<double[]> trainingFeatures;

    private List<String> trainingLabels;

    private CCImportanceBatchProvider trainingSet;

    /**
     * This constructor leaves type and delegate null. Until setType is called, neighbours are
     * gathered as whole groups and fractions take the reply branch; retrain needs a delegate to be
     * set first.
     */
    public CCKNNModel(List<double []> trainingFeatures, List<String> trainingLabels) {
        synchronized (this) {
            setTrainingFeatures(trainingFeatures);
            setTrainingLabels(trainingLabels);
            cache = new ConcurrentHashMap<>();
        }
    }

    public CCKNNModel(CCImportanceModelType type) {
        synchronized (this) {
            setTrainingFeatures(new ArrayList<>());
            setTrainingLabels(new ArrayList<>());

            cache = new ConcurrentHashMap<>();

            this.type = type;
        }
    }
    public CCKNNModel(List<double []> trainingFeatures, List<String> trainingLabels, CCImportanceModelType type, CCKNNDelegate delegate) {
        synchronized (this) {
            setTrainingFeatures(trainingFeatures);
            setTrainingLabels(trainingLabels);
            cache = new ConcurrentHashMap<>();

            this.type = type;
            this.delegate = delegate;

        }
    }

    /**
     * Groups training labels by their distance from the test vector. The TreeMap keeps its keys
     * ascending, so the groups come out nearest first, and equal distances share one list. Any
     * exception while measuring, such as a feature list shorter than the label list, returns null.
     */
    private Map<Double, List<String>> distanceLabelMap(double[] testFeatures) {
        final Map<Double, List<String>> map = new TreeMap<>();
        synchronized (this) {
            try {
                for (int i = 0; i < getTrainingLabels().size(); ++i) {
                    double dist = getDistance().getDistance(testFeatures, getTrainingFeatures().get(i));
                    List<String> list = map.getOrDefault(dist, new ArrayList<>());
                    list.add(getTrainingLabels().get(i));
                    map.put(dist, list);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return map;
    }

    /**
     * Reads the "tf" and "tl" entries that serializableDict writes; type and delegate are not
     * restored.
     */
    public static CCKNNModel fromDict(Map dic) {
        return new CCKNNModel((List<double[]>)objects.CCNullSafety.getMap(dic,"tf"), (List<String>)objects.CCNullSafety.getMap(dic,"tl"));
    }

    /**
     * @param distances a map where the keys' increasing order corresponds to the
     *                  distance from the test data point
     * @param k         hyperparameter {@code k}
     * @return a list of labels ordered most similar to the test data first
     */
    private List<String> kNearestNeighbors(Map<Double, List<String>> distances, int k) {
        // The loop stops only once the output holds more than k labels, so the result can exceed
        // k. With k = 3 and the read type, each group adds one majority label, giving 4 labels;
        // otherwise whole groups are added, so groups of 2 and 2 also give 4.
        final List<String> output = new ArrayList<>();
        for (List<String> value: distances.values()) {
            if (this.type == CCImportanceModelType.kModelTypeRead) {
                output.add(maxFreqLabel(value));
            }
            else {
                output.addAll(value);
            }
            if (output.size() > k) {
                break;
            }
        }
        return output;
    }

    public void actionForMid(String messageId, ImportanceActionWithProbBlock rBlock) {
        ImportanceBlock block = () -> {
            CCHeader h = CanaryCoreHeaderCache.kHeaders().headerForMid(messageId);
            if (h == null) {
                rBlock.call(null, new HashMap<>());
                return;
            }
            if (cache.containsKey(messageId)) {
                CCImportanceResult r = cache.get(messageId);
                rBlock.call(r.action, r.probs);
                return;
            }
            // A null action means classify had no data; it is passed on without being cached.
            classify(h.importanceFeatures(), 3, (action, prob) -> {
                if (action == null) {
                    rBlock.call(null, prob);
                    return;
                }
                // The fractions hold either "read" or "reply", depending on type, so only one of
                // the two overrides can fire. A reply fraction above 0.1 beats the majority.
                if ((Double) prob.getOrDefault("reply", 0.0) > 0.1) {
                    cache.put(messageId, new CCImportanceResult(0, "reply", prob));

                    rBlock.call("reply", prob);
                    return;
                }

                // Example: the labels none, none, read, read give a "none" majority, because none
                // reached 2 first, and a read fraction of 0.5. Since 0.5 is above 0.45, "read" is
                // returned.
                if (action.equals("none") && (Double) prob.getOrDefault("read", 0.0) > 0.45) {
                    cache.put(messageId, new CCImportanceResult(0, "read", prob));

                    rBlock.call("read", prob);
                }
                else {
                    cache.put(messageId, new CCImportanceResult(0, action, prob));

                    rBlock.call(action, prob);
                }
            });
        };
        // With no training data, the model is loaded first, and the block runs from retrain's
        // callback.
        if (trainingFeatures.isEmpty()) {
            retrain(block);
        }
        else {
            block.call();
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void classify(double[] features, int k, ImportanceActionWithProbBlock block) {
        if (getTrainingFeatures() == null || getTrainingLabels() == null || getTrainingFeatures().isEmpty() ||
                    getTrainingLabels().isEmpty()) {
            block.call(null,new HashMap<>());
            return;
        }

        // A null map is retried while the budget lasts, and then ends with an empty result.
        final Map<Double, List<String>> map = distanceLabelMap(features);
        if (map != null) {
            actionWithProbability(kNearestNeighbors(map, k), type, block);
            reClassify.set(2);
            return;
        }
        // Retry a limited number of times when the distance map could not be built
        if (reClassify.get() > 0) {
            reClassify.addAndGet(-1);
            classify(features, k, block);
            return;
        }
        block.call(null, new HashMap<>());



    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fit(double[] features, String label) {
        // Both appends happen under one lock, so index i in each list refers to the same example,
        // which distanceLabelMap relies on.
        synchronized (this) {
            getTrainingFeatures().add(features);
            getTrainingLabels().add(label);
        }
    }

    public synchronized List<double[]> getTrainingFeatures() {
        return trainingFeatures;
    }

    public synchronized List<String> getTrainingLabels() {
        return trainingLabels;
    }

    /**
     * Clears the lists in place, so any list passed to a constructor or setter is emptied too.
     * Cached results from the old data are dropped.
     */
    public void removeModel() {
        synchronized (this) {
            trainingFeatures.clear();
            trainingLabels.clear();
            cache.clear();
        }
    }

    public void retrain(ImportanceBlock block) {
         synchronized (this) {
             // During a concurrent call, later callers run their block right away against whatever
             // data is present.
             if(this.isTraining == true) {
                 block.call();
                 return;
             }
             this.isTraining = true;
        }
        // The model is cleared first, then the batch for this model's type is fetched, and each
        // update is fitted with its action as the label.
        removeModel();
        CCImportanceBatchProvider batch = this.delegate.getBatcherForType(type);
        if(batch.count() != 0) {
            this.trainingSet = batch;

            for (CCImportanceUpdate update: (ArrayList<CCImportanceUpdate>) batch.getUpdates()) {
                fit(update.header.importanceFeatures(),update.action);
            }
            // Each branch clears the flag before calling the block, so a retrain started from the
            // block is not turned away.
            synchronized (this) {
                this.isTraining = false;
                this.trainingSet = null;
            }
            block.call();
        }
        else {
            synchronized (this) {
                this.isTraining = false;
                this.trainingSet = null;
            }
            block.call();
        }

    }



    public ConcurrentHashMap serializableDict() {
        final ConcurrentHashMap map = new ConcurrentHashMap<>();
        objects.CCNullSafety.putMap(map,"tf",getTrainingFeatures());
        objects.CCNullSafety.putMap(map,"tl",getTrainingLabels());
        return map;
    }

    public void setDelegate(CCKNNDelegate delegate) {
        this.delegate = delegate;
    }

    public synchronized void setTrainingFeatures(List<double[]> trainingFeatures) {
        this.trainingFeatures = trainingFeatures;
    }

    public synchronized void setTrainingLabels(List<String> trainingLabels) {
        this.trainingLabels = trainingLabels;
    }

    public void setType(CCImportanceModelType type) {
        this.type = type;
    }

}
