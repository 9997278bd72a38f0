/*
 * Keeps, for one sender mailbox, the set of message ids seen from it and two lazily created KNN
 * models, one for read behaviour and one for reply behaviour. Each prediction goes to one of the
 * two models, chosen by the header's unread state. The same instance is each model's delegate, so
 * getBatcherForType turns the stored ids into labelled training updates. Any change to the id set
 * clears every model and saves the object through the importance manager, whose database stores
 * the map built by serializableDict and rebuilt by fromDict.
 */
package Importance;

import Importance.blocks.CCKNNDelegate;
import Importance.blocks.ImportanceActionWithProbBlock;
import Importance.enums.CCImportanceModelType;
import Importance.objects.CCImportanceBatchProvider;
import Importance.objects.CCImportanceUpdate;

import caches.CanaryCoreHeaderCache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import knn.classifier.impl.CCKNNModel;

import objects.CCHeader;
import objects.CCNullSafety;

import shared.CCLog;

public class CCImportanceModel implements CCKNNDelegate {
    public CCImportanceModel(String mb) {
        this.mailbox = mb;
        this.mids = new HashSet<>();
        this.models = new ConcurrentHashMap<>();
    }

    /**
     * Uses the given set and map as they are, so fromDict can fill modelsCopy after construction
     * and this instance sees those entries.
     */
    public CCImportanceModel(String mb, HashSet<String> mids, ConcurrentHashMap<CCImportanceModelType, CCKNNModel> models) {
        this.mailbox = mb;
        this.mids = mids;
        this.models = models;
    }

    /**
     * Goes through getModelForType for both types, which creates any missing model, so the map
     * always carries read and reply next to mb and mids.
     */
    public ConcurrentHashMap serializableDict() {
        ConcurrentHashMap map = new ConcurrentHashMap();
        CCNullSafety.putMap(map, "mb", mailbox);
        CCNullSafety.putMap(map, "mids", mids);
        CCNullSafety.putMap(map, "read", this.getModelForType(CCImportanceModelType.kModelTypeRead).serializableDict());
        CCNullSafety.putMap(map, "reply", this.getModelForType(CCImportanceModelType.kModelTypeReply).serializableDict());
        return map;
    }

    /**
     * Expects the mb, mids, read and reply keys written by serializableDict; each rebuilt model
     * gets this instance as delegate and its type again before both go into the shared map.
     */
    public static CCImportanceModel fromDict(Map dict)  {
        String mailboxCopy = (String) CCNullSafety.getMap(dict, "mb");
        HashSet<String> midsCopy = (HashSet<String>) CCNullSafety.getMap(dict, "mids");
        ConcurrentHashMap<CCImportanceModelType, CCKNNModel> modelsCopy = new ConcurrentHashMap<>();
        CCImportanceModel model = new CCImportanceModel(mailboxCopy, midsCopy, modelsCopy);

        Map readMap = (Map) CCNullSafety.getMap(dict, "read");
        CCKNNModel read = CCKNNModel.fromDict(readMap);
        read.setDelegate(model);
        read.setType(CCImportanceModelType.kModelTypeRead);

        Map replyMap = (Map) CCNullSafety.getMap(dict, "reply");
        CCKNNModel reply = CCKNNModel.fromDict(replyMap);
        reply.setDelegate(model);
        reply.setType(CCImportanceModelType.kModelTypeReply);

        modelsCopy.put(CCImportanceModelType.kModelTypeRead, read);
        modelsCopy.put(CCImportanceModelType.kModelTypeReply, reply);

        return model;
    }

    /**
     * An unread message is predicted by the read model, a read one by the reply model; with no
     * cached header the block gets a null action and an empty map.
     */
    public void actionForMid(String mid, ImportanceActionWithProbBlock block) {
        CCHeader header = CanaryCoreHeaderCache.kHeaders().headerForMid(mid);
        if (header == null) {
            block.call(null, new HashMap<>());
            return;
        }

        if (header.isUnread()) {
            getModelForType(CCImportanceModelType.kModelTypeRead).actionForMid(mid, block);
        } else {
            getModelForType(CCImportanceModelType.kModelTypeReply).actionForMid(mid, block);
        }
    }

    /**
     * Only the first id missing from the set triggers work: all new ids are added at once, every
     * model is cleared, the object is saved and the loop stops. With mids {a,b} and newMids {b,c},
     * c causes one reset and the set becomes {a,b,c}; newMids {a} changes nothing.
     */
    public void addMids(HashSet<String> newMids) {
        synchronized (this) {
            for (String mid : newMids) {
                if (!mids.contains(mid)) {
                    // Items changed
                    mids.addAll(newMids);
                    resetModel();
                    CanaryCoreImportanceManager.kImportance().saveModel(this);
                    break;
                }
            }
        }
    }

    /**
     * Uses only stored ids whose header is cached and whose sender equals this mailbox, ignoring
     * case; other senders are logged and skipped. Read batches label every header read or none by
     * its unread state, while reply batches drop unread headers and label the rest reply or none
     * by wasRepliedTo.
     */
    @Override
    public CCImportanceBatchProvider getBatcherForType(CCImportanceModelType type) {
        synchronized (this) {
            CCImportanceBatchProvider batcher = new CCImportanceBatchProvider();
            for (String mid : mids) {
                CCHeader header = CanaryCoreHeaderCache.kHeaders().headerForMid(mid);
                if (header == null || header.senderEmail() == null) continue;
                if (!header.senderEmail().equalsIgnoreCase(mailbox)) {
                    CCLog.d("[AI][Corruption]", this.mailbox +  "has header: " + header.senderEmail() + ", " + header.session + ", " + header.subject);
                    continue;
                }
                if (type == CCImportanceModelType.kModelTypeRead) {
                    CCImportanceUpdate update = new CCImportanceUpdate();
                    update.header = header;
                    if (!header.isUnread()) update.action = "read";
                    else update.action = "none";
                    batcher.addUpdate(update);
                } else if (type == CCImportanceModelType.kModelTypeReply) {
                    if (header.isUnread()) {
                        continue;
                    }
                    CCImportanceUpdate update = new CCImportanceUpdate();
                    update.header = header;
                    if (header.wasRepliedTo()) update.action = "reply";
                    else update.action = "none";
                    batcher.addUpdate(update);
                }
            }
            return batcher;
        }
    }

    /**
     * The first request for a type creates and stores a model with this instance as delegate, so
     * callers never receive null.
     */
    public CCKNNModel getModelForType(CCImportanceModelType type) {
        CCKNNModel model = models.get(type);
        if (model == null) {
            model = new CCKNNModel(type);
            model.delegate = this;
            models.put(type, model);
        }

        return model;
    }

    /**
     * Mirror of addMids: the first given id that is present removes all given ids, clears the
     * models and saves once.
     */
    public void removeMids(HashSet<String> removedMids) {
        synchronized (this) {
            for (String mid : removedMids) {
                if (mids.contains(mid)) {
                    // Items changed
                    mids.removeAll(removedMids);
                    resetModel();
                    CanaryCoreImportanceManager.kImportance().saveModel(this);
                    break;
                }
            }
        }
    }

    public void resetModel() {
        for(CCKNNModel model : models.values()) {
            model.removeModel();
        }
    }

    public String mailbox;
    public HashSet<String> mids;
    public ConcurrentHashMap<CCImportanceModelType, CCKNNModel> models;
}
