/*
 * Routes Realm operations for a fixed set of 28 model classes to static helpers on each class's
 * proxy type, using explicit class comparisons. Each dispatch method first works out the model
 * class: it is passed in directly, or it is taken from the object, using the superclass when the
 * object is a managed proxy. It then walks an if/else chain that lists the classes in the same
 * order as MODEL_CLASSES and calls the one proxy helper for that class. When nothing matches, it
 * throws the exception built by the inherited getMissingProxyClassException. The only long-lived
 * state is the unmodifiable MODEL_CLASSES set, built once in the static block; schema maps, batch
 * caches and the object context used by newInstance are created or cleared within each call. Name
 * lookups, the primary-key and embedded answers, and every dispatch chain must all cover the same
 * 28 entries, so adding or removing a model means changing every chain and the set together.
 */
package io.realm;

import android.util.JsonReader;

import core.managers.realm.objects.CCEnterpriseRealmObject;
import core.managers.realm.objects.CCRealmAccount;
import core.managers.realm.objects.CCRealmAlias;
import core.managers.realm.objects.CCRealmAttachment;
import core.managers.realm.objects.CCRealmAttachmentIndex;
import core.managers.realm.objects.CCRealmAutoRecipient;
import core.managers.realm.objects.CCRealmBlob;
import core.managers.realm.objects.CCRealmContact;
import core.managers.realm.objects.CCRealmContactFlag;
import core.managers.realm.objects.CCRealmFlag;
import core.managers.realm.objects.CCRealmFolder;
import core.managers.realm.objects.CCRealmFullContact;
import core.managers.realm.objects.CCRealmKey;
import core.managers.realm.objects.CCRealmMailboxCount;
import core.managers.realm.objects.CCRealmMailboxFlag;
import core.managers.realm.objects.CCRealmNotificationLog;
import core.managers.realm.objects.CCRealmPGPKey;
import core.managers.realm.objects.CCRealmPGPKeyDomain;
import core.managers.realm.objects.CCRealmPGPKeyMailbox;
import core.managers.realm.objects.CCRealmRenderState;
import core.managers.realm.objects.CCRealmReplyItem;
import core.managers.realm.objects.CCRealmSearch;
import core.managers.realm.objects.CCRealmSendLaterMessage;
import core.managers.realm.objects.CCRealmSignature;
import core.managers.realm.objects.CCRealmTemplate;
import core.managers.realm.objects.CCRealmThread;
import core.managers.realm.objects.CCRealmThreadIndex;
import core.managers.realm.objects.CCRealmUnsubscribeSender;

import io.realm.annotations.RealmModule;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marked as a Realm module by the annotation and extending RealmProxyMediator, this class supplies
 * the per-model half of each operation. The guards and error objects come from inherited helpers:
 * checkClass, checkClassName, getMissingProxyClassException and getNotEmbeddedClassException. None
 * of the methods keeps per-instance fields, so one instance can serve any number of calls.
 */
@RealmModule
class DefaultRealmModuleMediator extends RealmProxyMediator {

    /**
     * Holds exactly the 28 model classes this mediator handles, built once when the class is
     * loaded. getModelClasses returns this same instance on every call. Every dispatch chain below
     * tests these same classes, so a class added here without matching branches would reach the
     * missing-proxy exception in those methods.
     */
    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // The initial capacity of 28 equals the number of add calls that follow. Adding a model
        // without raising the number only costs a resize of the set, not correctness.
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<Class<? extends RealmModel>>(28);
        // Order has no effect on a HashSet. The classes are still listed in the same order as the
        // branches of every chain, from CCRealmUnsubscribeSender down to CCEnterpriseRealmObject,
        // which makes it easy to check that a new model appears everywhere.
        modelClasses.add(CCRealmUnsubscribeSender.class);
        modelClasses.add(CCRealmThreadIndex.class);
        modelClasses.add(CCRealmThread.class);
        modelClasses.add(CCRealmTemplate.class);
        modelClasses.add(CCRealmSignature.class);
        modelClasses.add(CCRealmSendLaterMessage.class);
        modelClasses.add(CCRealmSearch.class);
        modelClasses.add(CCRealmReplyItem.class);
        modelClasses.add(CCRealmRenderState.class);
        modelClasses.add(CCRealmPGPKeyMailbox.class);
        modelClasses.add(CCRealmPGPKeyDomain.class);
        // CCRealmPGPKey is added after its Mailbox and Domain variants, exactly as the chains test
        // them. Because each lookup uses full equality, the shared name prefix never makes one of
        // these three stand in for another.
        modelClasses.add(CCRealmPGPKey.class);
        modelClasses.add(CCRealmNotificationLog.class);
        modelClasses.add(CCRealmMailboxFlag.class);
        modelClasses.add(CCRealmMailboxCount.class);
        modelClasses.add(CCRealmKey.class);
        modelClasses.add(CCRealmFullContact.class);
        modelClasses.add(CCRealmFolder.class);
        modelClasses.add(CCRealmFlag.class);
        modelClasses.add(CCRealmContactFlag.class);
        modelClasses.add(CCRealmContact.class);
        modelClasses.add(CCRealmBlob.class);
        modelClasses.add(CCRealmAutoRecipient.class);
        modelClasses.add(CCRealmAttachmentIndex.class);
        modelClasses.add(CCRealmAttachment.class);
        modelClasses.add(CCRealmAlias.class);
        modelClasses.add(CCRealmAccount.class);
        // This is the last of the 28 entries; the count of add calls here must match the branch
        // count of each chain.
        modelClasses.add(CCEnterpriseRealmObject.class);
        // Wrapping the builder in an unmodifiable view means any attempt by a caller of
        // getModelClasses to add or remove a class fails with UnsupportedOperationException. The
        // local builder is not stored anywhere else, so nothing else holds a reference that could
        // change the contents after this point.
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    /**
     * Copies obj into realm, or updates the matching existing row when update is true, by handing
     * it to the proxy's own copyOrUpdate. The call also passes the class's column metadata, read
     * from realm.getSchema() and narrowed to that proxy's ColumnInfo subtype. The caller's cache
     * map and import flags go to the proxy unchanged. The proxy's result is re-typed with
     * clazz.cast, so a result of an unrelated type would fail with ClassCastException here instead
     * of later at the caller.
     */
    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        // Matching uses equals, not isAssignableFrom, so only the exact model class or a proxy
        // whose direct superclass is that model matches. A plain subclass of a model that is not a
        // proxy resolves to its own class, skips every branch and ends in the missing-proxy
        // exception.
        if (clazz.equals(CCRealmUnsubscribeSender.class)) {
            // getColumnInfo is keyed by the model class, not the proxy class, and its result is
            // cast down to this model's own ColumnInfo subtype. Copying a branch and leaving the
            // wrong model's class in the lookup would therefore fail at this cast with
            // ClassCastException.
            return clazz.cast(core_managers_realm_objects_CCRealmUnsubscribeSenderRealmProxy.copyOrUpdate(realm, (core_managers_realm_objects_CCRealmUnsubscribeSenderRealmProxy.CCRealmUnsubscribeSenderColumnInfo) realm.getSchema().getColumnInfo(CCRealmUnsubscribeSender.class), (CCRealmUnsubscribeSender) obj, update, cache, flags));
        } else if (clazz.equals(CCRealmThreadIndex.class)) {
            // Branch order is CCRealmThreadIndex before CCRealmThread. Since each test is exact
            // equality, the order never decides which branch wins; it only changes how many
            // comparisons run before a match.
            return clazz.cast(core_managers_realm_objects_CCRealmThreadIndexRealmProxy.copyOrUpdate(realm, (core_managers_realm_objects_CCRealmThreadIndexRealmProxy.CCRealmThreadIndexColumnInfo) realm.getSchema().getColumnInfo(CCRealmThreadIndex.class), (CCRealmThreadIndex) obj, update, cache, flags));
        } else if (clazz.equals(CCRealmThread.class)) {
            // CCRealmThread is one of the three classes hasPrimaryKeyImpl reports as keyless, but
            // the update flag is still forwarded exactly as the caller gave it.
            return clazz.cast(core_managers_realm_objects_CCRealmThreadRealmProxy.copyOrUpdate(realm, (core_managers_realm_objects_CCRealmThreadRealmProxy.CCRealmThreadColumnInfo) realm.getSchema().getColumnInfo(CCRealmThread.class), (CCRealmThread) obj, update, cache, flags));
        } else if (clazz.equals(CCRealmTemplate.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmTemplateRealmProxy.copyOrUpdate(realm, (core_managers_realm_objects_CCRealmTemplateRealmProxy.CCRealmTemplateColumnInfo) realm.getSchema().getColumnInfo(CCRealmTemplate.class), (CCRealmTemplate) obj, update, cache, flags));
        } else if (clazz.equals(CCRealmSignature.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmSignatureRealmProxy.copyOrUpdate(realm, (core_managers_realm_objects_CCRealmSignatureRealmProxy.CCRealmSignatureColumnInfo) realm.getSchema().getColumnInfo(CCRealmSignature.class), (CCRealmSignature) obj, update, cache, flags));
        } else if (clazz.equals(CCRealmSendLaterMessage.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmSendLaterMessageRealmProxy.copyOrUpdate(realm, (core_managers_realm_objects_CCRealmSendLaterMessageRealmProxy.CCRealmSendLaterMessageColumnInfo) realm.getSchema().getColumnInfo(CCRealmSendLaterMessage.class), (CCRealmSendLaterMessage) obj, update, cache, flags));
        } else if (clazz.equals(CCRealmSearch.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmSearchRealmProxy.copyOrUpdate(realm, (core_managers_realm_objects_CCRealmSearchRealmProxy.CCRealmSearchColumnInfo) realm.getSchema().getColumnInfo(CCRealmSearch.class), (CCRealmSearch) obj, update, cache, flags));
        } else if (clazz.equals(CCRealmReplyItem.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmReplyItemRealmProxy.copyOrUpdate(realm, (core_managers_realm_objects_CCRealmReplyItemRealmProxy.CCRealmReplyItemColumnInfo) realm.getSchema().getColumnInfo(CCRealmReplyItem.class), (CCRealmReplyItem) obj, update, cache, flags));
        } else if (clazz.equals(CCRealmRenderState.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmRenderStateRealmProxy.copyOrUpdate(realm, (core_managers_realm_objects_CCRealmRenderStateRealmProxy.CCRealmRenderStateColumnInfo) realm.getSchema().getColumnInfo(CCRealmRenderState.class), (CCRealmRenderState) obj, update, cache, flags));
        } else if (clazz.equals(CCRealmPGPKeyMailbox.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmPGPKeyMailboxRealmProxy.copyOrUpdate(realm, (core_managers_realm_objects_CCRealmPGPKeyMailboxRealmProxy.CCRealmPGPKeyMailboxColumnInfo) realm.getSchema().getColumnInfo(CCRealmPGPKeyMailbox.class), (CCRealmPGPKeyMailbox) obj, update, cache, flags));
        } else if (clazz.equals(CCRealmPGPKeyDomain.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmPGPKeyDomainRealmProxy.copyOrUpdate(realm, (core_managers_realm_objects_CCRealmPGPKeyDomainRealmProxy.CCRealmPGPKeyDomainColumnInfo) realm.getSchema().getColumnInfo(CCRealmPGPKeyDomain.class), (CCRealmPGPKeyDomain) obj, update, cache, flags));
        } else if (clazz.equals(CCRealmPGPKey.class)) {
            // CCRealmPGPKey is tested after CCRealmPGPKeyMailbox and CCRealmPGPKeyDomain. Because
            // of exact equality, either order gives the same result.
            return clazz.cast(core_managers_realm_objects_CCRealmPGPKeyRealmProxy.copyOrUpdate(realm, (core_managers_realm_objects_CCRealmPGPKeyRealmProxy.CCRealmPGPKeyColumnInfo) realm.getSchema().getColumnInfo(CCRealmPGPKey.class), (CCRealmPGPKey) obj, update, cache, flags));
        } else if (clazz.equals(CCRealmNotificationLog.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmNotificationLogRealmProxy.copyOrUpdate(realm, (core_managers_realm_objects_CCRealmNotificationLogRealmProxy.CCRealmNotificationLogColumnInfo) realm.getSchema().getColumnInfo(CCRealmNotificationLog.class), (CCRealmNotificationLog) obj, update, cache, flags));
        } else if (clazz.equals(CCRealmMailboxFlag.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmMailboxFlagRealmProxy.copyOrUpdate(realm, (core_managers_realm_objects_CCRealmMailboxFlagRealmProxy.CCRealmMailboxFlagColumnInfo) realm.getSchema().getColumnInfo(CCRealmMailboxFlag.class), (CCRealmMailboxFlag) obj, update, cache, flags));
        } else if (clazz.equals(CCRealmMailboxCount.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmMailboxCountRealmProxy.copyOrUpdate(realm, (core_managers_realm_objects_CCRealmMailboxCountRealmProxy.CCRealmMailboxCountColumnInfo) realm.getSchema().getColumnInfo(CCRealmMailboxCount.class), (CCRealmMailboxCount) obj, update, cache, flags));
        } else if (clazz.equals(CCRealmKey.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmKeyRealmProxy.copyOrUpdate(realm, (core_managers_realm_objects_CCRealmKeyRealmProxy.CCRealmKeyColumnInfo) realm.getSchema().getColumnInfo(CCRealmKey.class), (CCRealmKey) obj, update, cache, flags));
        } else if (clazz.equals(CCRealmFullContact.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmFullContactRealmProxy.copyOrUpdate(realm, (core_managers_realm_objects_CCRealmFullContactRealmProxy.CCRealmFullContactColumnInfo) realm.getSchema().getColumnInfo(CCRealmFullContact.class), (CCRealmFullContact) obj, update, cache, flags));
        } else if (clazz.equals(CCRealmFolder.class)) {
            // Worked example: a managed CCRealmFolder proxy has getClass() equal to the folder
            // proxy class, whose superclass CCRealmFolder.class matches here. An unmanaged new
            // CCRealmFolder() matches the same branch directly through the non-proxy path.
            return clazz.cast(core_managers_realm_objects_CCRealmFolderRealmProxy.copyOrUpdate(realm, (core_managers_realm_objects_CCRealmFolderRealmProxy.CCRealmFolderColumnInfo) realm.getSchema().getColumnInfo(CCRealmFolder.class), (CCRealmFolder) obj, update, cache, flags));
        } else if (clazz.equals(CCRealmFlag.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmFlagRealmProxy.copyOrUpdate(realm, (core_managers_realm_objects_CCRealmFlagRealmProxy.CCRealmFlagColumnInfo) realm.getSchema().getColumnInfo(CCRealmFlag.class), (CCRealmFlag) obj, update, cache, flags));
        } else if (clazz.equals(CCRealmContactFlag.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmContactFlagRealmProxy.copyOrUpdate(realm, (core_managers_realm_objects_CCRealmContactFlagRealmProxy.CCRealmContactFlagColumnInfo) realm.getSchema().getColumnInfo(CCRealmContactFlag.class), (CCRealmContactFlag) obj, update, cache, flags));
        } else if (clazz.equals(CCRealmContact.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmContactRealmProxy.copyOrUpdate(realm, (core_managers_realm_objects_CCRealmContactRealmProxy.CCRealmContactColumnInfo) realm.getSchema().getColumnInfo(CCRealmContact.class), (CCRealmContact) obj, update, cache, flags));
        } else if (clazz.equals(CCRealmBlob.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmBlobRealmProxy.copyOrUpdate(realm, (core_managers_realm_objects_CCRealmBlobRealmProxy.CCRealmBlobColumnInfo) realm.getSchema().getColumnInfo(CCRealmBlob.class), (CCRealmBlob) obj, update, cache, flags));
        } else if (clazz.equals(CCRealmAutoRecipient.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmAutoRecipientRealmProxy.copyOrUpdate(realm, (core_managers_realm_objects_CCRealmAutoRecipientRealmProxy.CCRealmAutoRecipientColumnInfo) realm.getSchema().getColumnInfo(CCRealmAutoRecipient.class), (CCRealmAutoRecipient) obj, update, cache, flags));
        } else if (clazz.equals(CCRealmAttachmentIndex.class)) {
            // CCRealmAttachmentIndex is tested before CCRealmAttachment. As with the thread pair,
            // exact equality keeps either order correct.
            return clazz.cast(core_managers_realm_objects_CCRealmAttachmentIndexRealmProxy.copyOrUpdate(realm, (core_managers_realm_objects_CCRealmAttachmentIndexRealmProxy.CCRealmAttachmentIndexColumnInfo) realm.getSchema().getColumnInfo(CCRealmAttachmentIndex.class), (CCRealmAttachmentIndex) obj, update, cache, flags));
        } else if (clazz.equals(CCRealmAttachment.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmAttachmentRealmProxy.copyOrUpdate(realm, (core_managers_realm_objects_CCRealmAttachmentRealmProxy.CCRealmAttachmentColumnInfo) realm.getSchema().getColumnInfo(CCRealmAttachment.class), (CCRealmAttachment) obj, update, cache, flags));
        } else if (clazz.equals(CCRealmAlias.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmAliasRealmProxy.copyOrUpdate(realm, (core_managers_realm_objects_CCRealmAliasRealmProxy.CCRealmAliasColumnInfo) realm.getSchema().getColumnInfo(CCRealmAlias.class), (CCRealmAlias) obj, update, cache, flags));
        } else if (clazz.equals(CCRealmAccount.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmAccountRealmProxy.copyOrUpdate(realm, (core_managers_realm_objects_CCRealmAccountRealmProxy.CCRealmAccountColumnInfo) realm.getSchema().getColumnInfo(CCRealmAccount.class), (CCRealmAccount) obj, update, cache, flags));
        } else if (clazz.equals(CCEnterpriseRealmObject.class)) {
            // This is the last model branch. A newly added model needs its own branch before the
            // else, with its own proxy, its own ColumnInfo subtype in the cast, and its own class
            // in getColumnInfo.
            return clazz.cast(core_managers_realm_objects_CCEnterpriseRealmObjectRealmProxy.copyOrUpdate(realm, (core_managers_realm_objects_CCEnterpriseRealmObjectRealmProxy.CCEnterpriseRealmObjectColumnInfo) realm.getSchema().getColumnInfo(CCEnterpriseRealmObject.class), (CCEnterpriseRealmObject) obj, update, cache, flags));
        } else {
            // Reached for any class outside the 28, for example a model that belongs to another
            // module. The inherited helper only builds the exception and this line throws it, so
            // the method never returns null.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Builds the column metadata for one model class by passing schemaInfo unchanged to the
     * proxy's static createColumnInfo. No ColumnInfo is cached here; each call returns whatever
     * the proxy builds for that schema.
     */
    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        // Runs the inherited class guard before any comparison. This method receives the class
        // directly rather than an object, so there is no proxy-to-superclass step and clazz must
        // already be the model class itself.
        checkClass(clazz);

        // The chain mirrors MODEL_CLASSES entry for entry. A class present in the set but missing
        // here would get past the guard only to end in the missing-proxy exception.
        if (clazz.equals(CCRealmUnsubscribeSender.class)) {
            return core_managers_realm_objects_CCRealmUnsubscribeSenderRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CCRealmThreadIndex.class)) {
            return core_managers_realm_objects_CCRealmThreadIndexRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CCRealmThread.class)) {
            return core_managers_realm_objects_CCRealmThreadRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CCRealmTemplate.class)) {
            return core_managers_realm_objects_CCRealmTemplateRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CCRealmSignature.class)) {
            // Every branch in this method is a direct one-argument call. The proxy alone decides
            // which columns exist, so schema changes for a model live in its proxy, not here.
            return core_managers_realm_objects_CCRealmSignatureRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CCRealmSendLaterMessage.class)) {
            return core_managers_realm_objects_CCRealmSendLaterMessageRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CCRealmSearch.class)) {
            return core_managers_realm_objects_CCRealmSearchRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CCRealmReplyItem.class)) {
            return core_managers_realm_objects_CCRealmReplyItemRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CCRealmRenderState.class)) {
            return core_managers_realm_objects_CCRealmRenderStateRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CCRealmPGPKeyMailbox.class)) {
            return core_managers_realm_objects_CCRealmPGPKeyMailboxRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CCRealmPGPKeyDomain.class)) {
            return core_managers_realm_objects_CCRealmPGPKeyDomainRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CCRealmPGPKey.class)) {
            return core_managers_realm_objects_CCRealmPGPKeyRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CCRealmNotificationLog.class)) {
            return core_managers_realm_objects_CCRealmNotificationLogRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CCRealmMailboxFlag.class)) {
            return core_managers_realm_objects_CCRealmMailboxFlagRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CCRealmMailboxCount.class)) {
            return core_managers_realm_objects_CCRealmMailboxCountRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CCRealmKey.class)) {
            return core_managers_realm_objects_CCRealmKeyRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CCRealmFullContact.class)) {
            return core_managers_realm_objects_CCRealmFullContactRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CCRealmFolder.class)) {
            return core_managers_realm_objects_CCRealmFolderRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CCRealmFlag.class)) {
            return core_managers_realm_objects_CCRealmFlagRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CCRealmContactFlag.class)) {
            return core_managers_realm_objects_CCRealmContactFlagRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CCRealmContact.class)) {
            return core_managers_realm_objects_CCRealmContactRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CCRealmBlob.class)) {
            return core_managers_realm_objects_CCRealmBlobRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CCRealmAutoRecipient.class)) {
            return core_managers_realm_objects_CCRealmAutoRecipientRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CCRealmAttachmentIndex.class)) {
            return core_managers_realm_objects_CCRealmAttachmentIndexRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CCRealmAttachment.class)) {
            return core_managers_realm_objects_CCRealmAttachmentRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CCRealmAlias.class)) {
            return core_managers_realm_objects_CCRealmAliasRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CCRealmAccount.class)) {
            return core_managers_realm_objects_CCRealmAccountRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CCEnterpriseRealmObject.class)) {
            return core_managers_realm_objects_CCEnterpriseRealmObjectRealmProxy.createColumnInfo(schemaInfo);
        } else {
            // Any class that slips past checkClass without matching a branch ends here, so the
            // method returns a non-null ColumnInfo or throws.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Produces an unmanaged copy of a managed object by calling the proxy's createDetachedCopy.
     * maxDepth bounds how far linked objects are followed, and the caller's cache is passed
     * through. The copy is returned as E through clazz.cast, where E is the model type, not the
     * proxy type.
     */
    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        // Unlike copyOrUpdate and the insert methods, this always takes the superclass and never
        // checks for RealmObjectProxy, so realmObject is expected to be a proxy instance. If a
        // plain model instance is passed, its parent class is compared instead, and that matches a
        // branch only if the parent is itself one of the 28 models.
        if (clazz.equals(CCRealmUnsubscribeSender.class)) {
            // The literal 0 is the starting depth given to the proxy for the top-level object, and
            // maxDepth is forwarded unchanged as the limit it is measured against.
            return clazz.cast(core_managers_realm_objects_CCRealmUnsubscribeSenderRealmProxy.createDetachedCopy((CCRealmUnsubscribeSender)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CCRealmThreadIndex.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmThreadIndexRealmProxy.createDetachedCopy((CCRealmThreadIndex)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CCRealmThread.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmThreadRealmProxy.createDetachedCopy((CCRealmThread)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CCRealmTemplate.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmTemplateRealmProxy.createDetachedCopy((CCRealmTemplate)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CCRealmSignature.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmSignatureRealmProxy.createDetachedCopy((CCRealmSignature)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CCRealmSendLaterMessage.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmSendLaterMessageRealmProxy.createDetachedCopy((CCRealmSendLaterMessage)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CCRealmSearch.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmSearchRealmProxy.createDetachedCopy((CCRealmSearch)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CCRealmReplyItem.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmReplyItemRealmProxy.createDetachedCopy((CCRealmReplyItem)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CCRealmRenderState.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmRenderStateRealmProxy.createDetachedCopy((CCRealmRenderState)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CCRealmPGPKeyMailbox.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmPGPKeyMailboxRealmProxy.createDetachedCopy((CCRealmPGPKeyMailbox)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CCRealmPGPKeyDomain.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmPGPKeyDomainRealmProxy.createDetachedCopy((CCRealmPGPKeyDomain)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CCRealmPGPKey.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmPGPKeyRealmProxy.createDetachedCopy((CCRealmPGPKey)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CCRealmNotificationLog.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmNotificationLogRealmProxy.createDetachedCopy((CCRealmNotificationLog)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CCRealmMailboxFlag.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmMailboxFlagRealmProxy.createDetachedCopy((CCRealmMailboxFlag)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CCRealmMailboxCount.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmMailboxCountRealmProxy.createDetachedCopy((CCRealmMailboxCount)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CCRealmKey.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmKeyRealmProxy.createDetachedCopy((CCRealmKey)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CCRealmFullContact.class)) {
            // The cast to CCRealmFullContact is safe because the superclass test above just
            // confirmed that realmObject's proxy extends exactly this model.
            return clazz.cast(core_managers_realm_objects_CCRealmFullContactRealmProxy.createDetachedCopy((CCRealmFullContact)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CCRealmFolder.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmFolderRealmProxy.createDetachedCopy((CCRealmFolder)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CCRealmFlag.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmFlagRealmProxy.createDetachedCopy((CCRealmFlag)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CCRealmContactFlag.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmContactFlagRealmProxy.createDetachedCopy((CCRealmContactFlag)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CCRealmContact.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmContactRealmProxy.createDetachedCopy((CCRealmContact)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CCRealmBlob.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmBlobRealmProxy.createDetachedCopy((CCRealmBlob)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CCRealmAutoRecipient.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmAutoRecipientRealmProxy.createDetachedCopy((CCRealmAutoRecipient)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CCRealmAttachmentIndex.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmAttachmentIndexRealmProxy.createDetachedCopy((CCRealmAttachmentIndex)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CCRealmAttachment.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmAttachmentRealmProxy.createDetachedCopy((CCRealmAttachment)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CCRealmAlias.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmAliasRealmProxy.createDetachedCopy((CCRealmAlias)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CCRealmAccount.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmAccountRealmProxy.createDetachedCopy((CCRealmAccount)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CCEnterpriseRealmObject.class)) {
            return clazz.cast(core_managers_realm_objects_CCEnterpriseRealmObjectRealmProxy.createDetachedCopy((CCEnterpriseRealmObject)realmObject, 0, maxDepth, cache));
        } else {
            // Also reached when a plain model instance whose parent is not a model is passed. In
            // that case getSuperclass returns that parent, which no branch lists.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Creates a new object from a JSONObject, or updates the existing one when update is true,
     * through the proxy's parser. JSONException from malformed or mistyped fields propagates to
     * the caller unchanged, because nothing in this method catches it.
     */
    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update)
            throws JSONException {
        // The guard runs before the first comparison, as in createColumnInfo, because clazz comes
        // from the caller rather than from an object.
        checkClass(clazz);

        // json and update reach the proxy exactly as given; this layer reads neither. Missing
        // keys, nulls and type mismatches are therefore handled or rejected entirely inside the
        // proxy method.
        if (clazz.equals(CCRealmUnsubscribeSender.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmUnsubscribeSenderRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CCRealmThreadIndex.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmThreadIndexRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CCRealmThread.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmThreadRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CCRealmTemplate.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmTemplateRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CCRealmSignature.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmSignatureRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CCRealmSendLaterMessage.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmSendLaterMessageRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CCRealmSearch.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmSearchRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CCRealmReplyItem.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmReplyItemRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CCRealmRenderState.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmRenderStateRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CCRealmPGPKeyMailbox.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmPGPKeyMailboxRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CCRealmPGPKeyDomain.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmPGPKeyDomainRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CCRealmPGPKey.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmPGPKeyRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CCRealmNotificationLog.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmNotificationLogRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CCRealmMailboxFlag.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmMailboxFlagRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CCRealmMailboxCount.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmMailboxCountRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CCRealmKey.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmKeyRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CCRealmFullContact.class)) {
            // The branch is chosen by the clazz argument alone, not by anything in the JSON.
            // Passing CCRealmFolder.class with JSON that describes a contact still goes to the
            // folder parser.
            return clazz.cast(core_managers_realm_objects_CCRealmFullContactRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CCRealmFolder.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmFolderRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CCRealmFlag.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmFlagRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CCRealmContactFlag.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmContactFlagRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CCRealmContact.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmContactRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CCRealmBlob.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmBlobRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CCRealmAutoRecipient.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmAutoRecipientRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CCRealmAttachmentIndex.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmAttachmentIndexRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CCRealmAttachment.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmAttachmentRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CCRealmAlias.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmAliasRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CCRealmAccount.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmAccountRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CCEnterpriseRealmObject.class)) {
            return clazz.cast(core_managers_realm_objects_CCEnterpriseRealmObjectRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else {
            // Reached only for classes that passed checkClass yet are not among the 28 models.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Reads one object from an android.util.JsonReader through the proxy's streaming parser.
     * Unlike the JSONObject variant there is no update flag, and IOException from the reader
     * passes straight through because it is declared rather than caught.
     */
    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader)
        throws IOException {
        // The guard runs before the reader is handed to any proxy. A rejected class therefore
        // leaves the reader's position unchanged as far as this method is concerned.
        checkClass(clazz);

        // The proxy receives the reader itself, not a copy. How much of the stream it consumes is
        // decided inside that proxy, and the caller's reader is left wherever it stops.
        if (clazz.equals(CCRealmUnsubscribeSender.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmUnsubscribeSenderRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CCRealmThreadIndex.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmThreadIndexRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CCRealmThread.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmThreadRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CCRealmTemplate.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmTemplateRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CCRealmSignature.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmSignatureRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CCRealmSendLaterMessage.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmSendLaterMessageRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CCRealmSearch.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmSearchRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CCRealmReplyItem.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmReplyItemRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CCRealmRenderState.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmRenderStateRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CCRealmPGPKeyMailbox.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmPGPKeyMailboxRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CCRealmPGPKeyDomain.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmPGPKeyDomainRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CCRealmPGPKey.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmPGPKeyRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CCRealmNotificationLog.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmNotificationLogRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CCRealmMailboxFlag.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmMailboxFlagRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CCRealmMailboxCount.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmMailboxCountRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CCRealmKey.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmKeyRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CCRealmFullContact.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmFullContactRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CCRealmFolder.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmFolderRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CCRealmFlag.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmFlagRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CCRealmContactFlag.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmContactFlagRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CCRealmContact.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmContactRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CCRealmBlob.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmBlobRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CCRealmAutoRecipient.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmAutoRecipientRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CCRealmAttachmentIndex.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmAttachmentIndexRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CCRealmAttachment.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmAttachmentRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CCRealmAlias.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmAliasRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CCRealmAccount.class)) {
            return clazz.cast(core_managers_realm_objects_CCRealmAccountRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CCEnterpriseRealmObject.class)) {
            return clazz.cast(core_managers_realm_objects_CCEnterpriseRealmObjectRealmProxy.createUsingJsonStream(realm, reader));
        } else {
            // As in the JSONObject variant, the exception is thrown before any proxy touches the
            // reader.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Maps a simple class name back to its model class. The strings compared are plain Java simple
     * names without a package, the same strings getSimpleClassNameImpl returns. Over the 28 models
     * the two methods are therefore exact inverses of each other.
     */
    @SuppressWarnings("cast")
    @Override
    public Class<? extends RealmModel> getClazzImpl(String className) {
        // checkClassName runs first. Matching then uses String.equals, so the lookup is
        // case-sensitive and exact: "ccrealmfolder" or "CCRealmFolder " with a trailing space
        // matches nothing and reaches the exception.
        checkClassName(className);

        // Each name is tested by full equality. Overlapping names such as "CCRealmThread" and
        // "CCRealmThreadIndex", "CCRealmAttachment" and "CCRealmAttachmentIndex", or
        // "CCRealmPGPKey" and its Mailbox and Domain forms, can never cause a wrong match,
        // whatever the branch order.
        if (className.equals("CCRealmUnsubscribeSender")) {
            return CCRealmUnsubscribeSender.class;
        } else if (className.equals("CCRealmThreadIndex")) {
            return CCRealmThreadIndex.class;
        } else if (className.equals("CCRealmThread")) {
            return CCRealmThread.class;
        } else if (className.equals("CCRealmTemplate")) {
            return CCRealmTemplate.class;
        } else if (className.equals("CCRealmSignature")) {
            return CCRealmSignature.class;
        } else if (className.equals("CCRealmSendLaterMessage")) {
            return CCRealmSendLaterMessage.class;
        } else if (className.equals("CCRealmSearch")) {
            return CCRealmSearch.class;
        } else if (className.equals("CCRealmReplyItem")) {
            return CCRealmReplyItem.class;
        } else if (className.equals("CCRealmRenderState")) {
            return CCRealmRenderState.class;
        } else if (className.equals("CCRealmPGPKeyMailbox")) {
            return CCRealmPGPKeyMailbox.class;
        } else if (className.equals("CCRealmPGPKeyDomain")) {
            return CCRealmPGPKeyDomain.class;
        } else if (className.equals("CCRealmPGPKey")) {
            return CCRealmPGPKey.class;
        } else if (className.equals("CCRealmNotificationLog")) {
            return CCRealmNotificationLog.class;
        } else if (className.equals("CCRealmMailboxFlag")) {
            return CCRealmMailboxFlag.class;
        } else if (className.equals("CCRealmMailboxCount")) {
            return CCRealmMailboxCount.class;
        } else if (className.equals("CCRealmKey")) {
            return CCRealmKey.class;
        } else if (className.equals("CCRealmFullContact")) {
            // "CCRealmFullContact" and "CCRealmContact" are different strings, so looking up one
            // never returns the other even though one name contains the other.
            return CCRealmFullContact.class;
        } else if (className.equals("CCRealmFolder")) {
            return CCRealmFolder.class;
        } else if (className.equals("CCRealmFlag")) {
            return CCRealmFlag.class;
        } else if (className.equals("CCRealmContactFlag")) {
            return CCRealmContactFlag.class;
        } else if (className.equals("CCRealmContact")) {
            return CCRealmContact.class;
        } else if (className.equals("CCRealmBlob")) {
            return CCRealmBlob.class;
        } else if (className.equals("CCRealmAutoRecipient")) {
            return CCRealmAutoRecipient.class;
        } else if (className.equals("CCRealmAttachmentIndex")) {
            return CCRealmAttachmentIndex.class;
        } else if (className.equals("CCRealmAttachment")) {
            return CCRealmAttachment.class;
        } else if (className.equals("CCRealmAlias")) {
            return CCRealmAlias.class;
        } else if (className.equals("CCRealmAccount")) {
            return CCRealmAccount.class;
        } else if (className.equals("CCEnterpriseRealmObject")) {
            // The only name here that does not start with "CCRealm". It still follows the same
            // exact-match rule, so "CCRealmEnterpriseObject" would not find this class.
            return CCEnterpriseRealmObject.class;
        } else {
            // This uses the overload that takes the name string, so the exception reports the
            // unknown name rather than a class.
            throw getMissingProxyClassException(className);
        }
    }

    /**
     * Builds a fresh map on every call from each model class to the object schema its proxy
     * expects. Nothing is cached, so a caller may modify the returned HashMap without affecting
     * later calls. The keys are exactly the 28 classes held in MODEL_CLASSES.
     */
    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        // A capacity of 28 equals the number of put calls below. Keys are the model classes, never
        // proxy classes, so lookups must use CCRealmFolder.class and not a proxy's getClass().
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>(28);
        // Each put uses a distinct class literal, so the finished map has exactly 28 entries and
        // no put replaces an earlier one.
        infoMap.put(CCRealmUnsubscribeSender.class, core_managers_realm_objects_CCRealmUnsubscribeSenderRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(CCRealmThreadIndex.class, core_managers_realm_objects_CCRealmThreadIndexRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(CCRealmThread.class, core_managers_realm_objects_CCRealmThreadRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(CCRealmTemplate.class, core_managers_realm_objects_CCRealmTemplateRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(CCRealmSignature.class, core_managers_realm_objects_CCRealmSignatureRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(CCRealmSendLaterMessage.class, core_managers_realm_objects_CCRealmSendLaterMessageRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(CCRealmSearch.class, core_managers_realm_objects_CCRealmSearchRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(CCRealmReplyItem.class, core_managers_realm_objects_CCRealmReplyItemRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(CCRealmRenderState.class, core_managers_realm_objects_CCRealmRenderStateRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(CCRealmPGPKeyMailbox.class, core_managers_realm_objects_CCRealmPGPKeyMailboxRealmProxy.getExpectedObjectSchemaInfo());
        // Each proxy's getExpectedObjectSchemaInfo is called once per invocation of this method,
        // so the cost of building the map grows with how often callers request it.
        infoMap.put(CCRealmPGPKeyDomain.class, core_managers_realm_objects_CCRealmPGPKeyDomainRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(CCRealmPGPKey.class, core_managers_realm_objects_CCRealmPGPKeyRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(CCRealmNotificationLog.class, core_managers_realm_objects_CCRealmNotificationLogRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(CCRealmMailboxFlag.class, core_managers_realm_objects_CCRealmMailboxFlagRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(CCRealmMailboxCount.class, core_managers_realm_objects_CCRealmMailboxCountRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(CCRealmKey.class, core_managers_realm_objects_CCRealmKeyRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(CCRealmFullContact.class, core_managers_realm_objects_CCRealmFullContactRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(CCRealmFolder.class, core_managers_realm_objects_CCRealmFolderRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(CCRealmFlag.class, core_managers_realm_objects_CCRealmFlagRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(CCRealmContactFlag.class, core_managers_realm_objects_CCRealmContactFlagRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(CCRealmContact.class, core_managers_realm_objects_CCRealmContactRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(CCRealmBlob.class, core_managers_realm_objects_CCRealmBlobRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(CCRealmAutoRecipient.class, core_managers_realm_objects_CCRealmAutoRecipientRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(CCRealmAttachmentIndex.class, core_managers_realm_objects_CCRealmAttachmentIndexRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(CCRealmAttachment.class, core_managers_realm_objects_CCRealmAttachmentRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(CCRealmAlias.class, core_managers_realm_objects_CCRealmAliasRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(CCRealmAccount.class, core_managers_realm_objects_CCRealmAccountRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(CCEnterpriseRealmObject.class, core_managers_realm_objects_CCEnterpriseRealmObjectRealmProxy.getExpectedObjectSchemaInfo());
        // The result is a mutable HashMap, unlike getModelClasses, which returns the shared
        // unmodifiable set.
        return infoMap;
    }

    /**
     * Returns the same unmodifiable instance on every call rather than a copy. Results of repeated
     * calls are therefore identical (==), and trying to modify one throws.
     */
    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        // Shared with no copying; the static initializer fully builds this field before any
        // instance method can run.
        return MODEL_CLASSES;
    }

    /**
     * Returns the simple name for a model class. Worked example: CCRealmPGPKeyMailbox.class gives
     * "CCRealmPGPKeyMailbox", and getClazzImpl("CCRealmPGPKeyMailbox") returns
     * CCRealmPGPKeyMailbox.class, completing the round trip.
     */
    @Override
    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        // Matching below is by equals, so callers must pass the model class itself. A proxy class
        // object passes no branch and ends in the missing-proxy exception rather than returning
        // its parent's name.
        checkClass(clazz);

        // The returned literals contain no package part. A rename of a model class has to be
        // reflected both here and in getClazzImpl for the round trip to keep working.
        if (clazz.equals(CCRealmUnsubscribeSender.class)) {
            return "CCRealmUnsubscribeSender";
        } else if (clazz.equals(CCRealmThreadIndex.class)) {
            return "CCRealmThreadIndex";
        } else if (clazz.equals(CCRealmThread.class)) {
            return "CCRealmThread";
        } else if (clazz.equals(CCRealmTemplate.class)) {
            return "CCRealmTemplate";
        } else if (clazz.equals(CCRealmSignature.class)) {
            return "CCRealmSignature";
        } else if (clazz.equals(CCRealmSendLaterMessage.class)) {
            return "CCRealmSendLaterMessage";
        } else if (clazz.equals(CCRealmSearch.class)) {
            return "CCRealmSearch";
        } else if (clazz.equals(CCRealmReplyItem.class)) {
            return "CCRealmReplyItem";
        } else if (clazz.equals(CCRealmRenderState.class)) {
            return "CCRealmRenderState";
        } else if (clazz.equals(CCRealmPGPKeyMailbox.class)) {
            return "CCRealmPGPKeyMailbox";
        } else if (clazz.equals(CCRealmPGPKeyDomain.class)) {
            return "CCRealmPGPKeyDomain";
        } else if (clazz.equals(CCRealmPGPKey.class)) {
            return "CCRealmPGPKey";
        } else if (clazz.equals(CCRealmNotificationLog.class)) {
            return "CCRealmNotificationLog";
        } else if (clazz.equals(CCRealmMailboxFlag.class)) {
            return "CCRealmMailboxFlag";
        } else if (clazz.equals(CCRealmMailboxCount.class)) {
            return "CCRealmMailboxCount";
        } else if (clazz.equals(CCRealmKey.class)) {
            return "CCRealmKey";
        } else if (clazz.equals(CCRealmFullContact.class)) {
            return "CCRealmFullContact";
        } else if (clazz.equals(CCRealmFolder.class)) {
            return "CCRealmFolder";
        } else if (clazz.equals(CCRealmFlag.class)) {
            return "CCRealmFlag";
        } else if (clazz.equals(CCRealmContactFlag.class)) {
            return "CCRealmContactFlag";
        } else if (clazz.equals(CCRealmContact.class)) {
            return "CCRealmContact";
        } else if (clazz.equals(CCRealmBlob.class)) {
            return "CCRealmBlob";
        } else if (clazz.equals(CCRealmAutoRecipient.class)) {
            return "CCRealmAutoRecipient";
        } else if (clazz.equals(CCRealmAttachmentIndex.class)) {
            return "CCRealmAttachmentIndex";
        } else if (clazz.equals(CCRealmAttachment.class)) {
            return "CCRealmAttachment";
        } else if (clazz.equals(CCRealmAlias.class)) {
            return "CCRealmAlias";
        } else if (clazz.equals(CCRealmAccount.class)) {
            return "CCRealmAccount";
        } else if (clazz.equals(CCEnterpriseRealmObject.class)) {
            return "CCEnterpriseRealmObject";
        } else {
            // Thrown with the class, not a name, so the exception identifies the class that was
            // asked about.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Answers whether a model has a primary key with one boolean expression over 25 of the 28
     * classes. CCRealmThreadIndex, CCRealmThread and CCRealmAttachmentIndex are not listed, so for
     * them the answer is false unless one of the listed classes is among their supertypes.
     */
    @Override
    public boolean hasPrimaryKeyImpl(Class<? extends RealmModel> clazz) {
        // isAssignableFrom makes the test accept subtypes as well, so the proxy class of
        // CCRealmFolder yields true just like CCRealmFolder.class. Unlike the other dispatchers
        // there is no checkClass call and no exception: a class unrelated to every listed type
        // simply yields false. The || chain stops at the first true term.
        return CCRealmUnsubscribeSender.class.isAssignableFrom(clazz) ||
                CCRealmTemplate.class.isAssignableFrom(clazz) ||
                CCRealmSignature.class.isAssignableFrom(clazz) ||
                CCRealmSendLaterMessage.class.isAssignableFrom(clazz) ||
                CCRealmSearch.class.isAssignableFrom(clazz) ||
                CCRealmReplyItem.class.isAssignableFrom(clazz) ||
                CCRealmRenderState.class.isAssignableFrom(clazz) ||
                CCRealmPGPKeyMailbox.class.isAssignableFrom(clazz) ||
                CCRealmPGPKeyDomain.class.isAssignableFrom(clazz) ||
                CCRealmPGPKey.class.isAssignableFrom(clazz) ||
                CCRealmNotificationLog.class.isAssignableFrom(clazz) ||
                CCRealmMailboxFlag.class.isAssignableFrom(clazz) ||
                CCRealmMailboxCount.class.isAssignableFrom(clazz) ||
                CCRealmKey.class.isAssignableFrom(clazz) ||
                CCRealmFullContact.class.isAssignableFrom(clazz) ||
                CCRealmFolder.class.isAssignableFrom(clazz) ||
                CCRealmFlag.class.isAssignableFrom(clazz) ||
                CCRealmContactFlag.class.isAssignableFrom(clazz) ||
                CCRealmContact.class.isAssignableFrom(clazz) ||
                CCRealmBlob.class.isAssignableFrom(clazz) ||
                CCRealmAutoRecipient.class.isAssignableFrom(clazz) ||
                CCRealmAttachment.class.isAssignableFrom(clazz) ||
                CCRealmAlias.class.isAssignableFrom(clazz) ||
                CCRealmAccount.class.isAssignableFrom(clazz) ||
                CCEnterpriseRealmObject.class.isAssignableFrom(clazz);
    }

    /**
     * Writes object as a new row through the proxy's static insert and returns the long that call
     * produces. The caller's cache map, keyed by object with long values, is forwarded unchanged,
     * and no managed object is returned.
     */
    @Override
    public long insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // This cast is correct because object is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

        // Because of the proxy check in the class resolution above, both managed proxies and plain
        // unmanaged model instances reach the same branch here, unlike in createDetachedCopy.
        if (clazz.equals(CCRealmUnsubscribeSender.class)) {
            // The proxy's long result is returned unchanged; this layer neither checks nor
            // transforms it.
            return core_managers_realm_objects_CCRealmUnsubscribeSenderRealmProxy.insert(realm, (CCRealmUnsubscribeSender) object, cache);
        } else if (clazz.equals(CCRealmThreadIndex.class)) {
            return core_managers_realm_objects_CCRealmThreadIndexRealmProxy.insert(realm, (CCRealmThreadIndex) object, cache);
        } else if (clazz.equals(CCRealmThread.class)) {
            return core_managers_realm_objects_CCRealmThreadRealmProxy.insert(realm, (CCRealmThread) object, cache);
        } else if (clazz.equals(CCRealmTemplate.class)) {
            return core_managers_realm_objects_CCRealmTemplateRealmProxy.insert(realm, (CCRealmTemplate) object, cache);
        } else if (clazz.equals(CCRealmSignature.class)) {
            return core_managers_realm_objects_CCRealmSignatureRealmProxy.insert(realm, (CCRealmSignature) object, cache);
        } else if (clazz.equals(CCRealmSendLaterMessage.class)) {
            return core_managers_realm_objects_CCRealmSendLaterMessageRealmProxy.insert(realm, (CCRealmSendLaterMessage) object, cache);
        } else if (clazz.equals(CCRealmSearch.class)) {
            return core_managers_realm_objects_CCRealmSearchRealmProxy.insert(realm, (CCRealmSearch) object, cache);
        } else if (clazz.equals(CCRealmReplyItem.class)) {
            return core_managers_realm_objects_CCRealmReplyItemRealmProxy.insert(realm, (CCRealmReplyItem) object, cache);
        } else if (clazz.equals(CCRealmRenderState.class)) {
            return core_managers_realm_objects_CCRealmRenderStateRealmProxy.insert(realm, (CCRealmRenderState) object, cache);
        } else if (clazz.equals(CCRealmPGPKeyMailbox.class)) {
            return core_managers_realm_objects_CCRealmPGPKeyMailboxRealmProxy.insert(realm, (CCRealmPGPKeyMailbox) object, cache);
        } else if (clazz.equals(CCRealmPGPKeyDomain.class)) {
            return core_managers_realm_objects_CCRealmPGPKeyDomainRealmProxy.insert(realm, (CCRealmPGPKeyDomain) object, cache);
        } else if (clazz.equals(CCRealmPGPKey.class)) {
            return core_managers_realm_objects_CCRealmPGPKeyRealmProxy.insert(realm, (CCRealmPGPKey) object, cache);
        } else if (clazz.equals(CCRealmNotificationLog.class)) {
            return core_managers_realm_objects_CCRealmNotificationLogRealmProxy.insert(realm, (CCRealmNotificationLog) object, cache);
        } else if (clazz.equals(CCRealmMailboxFlag.class)) {
            return core_managers_realm_objects_CCRealmMailboxFlagRealmProxy.insert(realm, (CCRealmMailboxFlag) object, cache);
        } else if (clazz.equals(CCRealmMailboxCount.class)) {
            return core_managers_realm_objects_CCRealmMailboxCountRealmProxy.insert(realm, (CCRealmMailboxCount) object, cache);
        } else if (clazz.equals(CCRealmKey.class)) {
            return core_managers_realm_objects_CCRealmKeyRealmProxy.insert(realm, (CCRealmKey) object, cache);
        } else if (clazz.equals(CCRealmFullContact.class)) {
            return core_managers_realm_objects_CCRealmFullContactRealmProxy.insert(realm, (CCRealmFullContact) object, cache);
        } else if (clazz.equals(CCRealmFolder.class)) {
            return core_managers_realm_objects_CCRealmFolderRealmProxy.insert(realm, (CCRealmFolder) object, cache);
        } else if (clazz.equals(CCRealmFlag.class)) {
            return core_managers_realm_objects_CCRealmFlagRealmProxy.insert(realm, (CCRealmFlag) object, cache);
        } else if (clazz.equals(CCRealmContactFlag.class)) {
            return core_managers_realm_objects_CCRealmContactFlagRealmProxy.insert(realm, (CCRealmContactFlag) object, cache);
        } else if (clazz.equals(CCRealmContact.class)) {
            return core_managers_realm_objects_CCRealmContactRealmProxy.insert(realm, (CCRealmContact) object, cache);
        } else if (clazz.equals(CCRealmBlob.class)) {
            return core_managers_realm_objects_CCRealmBlobRealmProxy.insert(realm, (CCRealmBlob) object, cache);
        } else if (clazz.equals(CCRealmAutoRecipient.class)) {
            return core_managers_realm_objects_CCRealmAutoRecipientRealmProxy.insert(realm, (CCRealmAutoRecipient) object, cache);
        } else if (clazz.equals(CCRealmAttachmentIndex.class)) {
            return core_managers_realm_objects_CCRealmAttachmentIndexRealmProxy.insert(realm, (CCRealmAttachmentIndex) object, cache);
        } else if (clazz.equals(CCRealmAttachment.class)) {
            return core_managers_realm_objects_CCRealmAttachmentRealmProxy.insert(realm, (CCRealmAttachment) object, cache);
        } else if (clazz.equals(CCRealmAlias.class)) {
            return core_managers_realm_objects_CCRealmAliasRealmProxy.insert(realm, (CCRealmAlias) object, cache);
        } else if (clazz.equals(CCRealmAccount.class)) {
            return core_managers_realm_objects_CCRealmAccountRealmProxy.insert(realm, (CCRealmAccount) object, cache);
        } else if (clazz.equals(CCEnterpriseRealmObject.class)) {
            return core_managers_realm_objects_CCEnterpriseRealmObjectRealmProxy.insert(realm, (CCEnterpriseRealmObject) object, cache);
        } else {
            // Reached for objects of any class outside the 28, including plain subclasses of a
            // model, since the test is exact equality.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Bulk-inserts a collection by routing once, on the first element's class. The first element
     * goes through the proxy's single-object insert, and the rest of the same iterator goes to
     * that proxy's iterator-based insert, with one cache shared by both calls. No element after
     * the first is examined here, so all of them are expected to belong to the first element's
     * model class. An empty collection writes nothing and throws nothing.
     */
    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        // The iterator is shared with the second proxy call. After next() takes the first element
        // here, that proxy continues from the second element, so no element is passed twice.
        Iterator<? extends RealmModel> iterator = objects.iterator();
        // object stays null only when the collection is empty, and in that case it is never used.
        RealmModel object = null;
        // objects.size() serves only as an initial capacity. One map serves the whole batch, so
        // the entries recorded for the first element are visible when the remaining elements are
        // processed.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        // Worked example: for [folderA, folderB, folderC], folderA is inserted through the
        // single-object path. The iterator, now positioned at folderB, is then handed to the
        // CCRealmFolder proxy, which covers folderB and folderC.
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

            // Only the first element is dispatched here. Its long result is dropped, because this
            // overload returns void.
            if (clazz.equals(CCRealmUnsubscribeSender.class)) {
                core_managers_realm_objects_CCRealmUnsubscribeSenderRealmProxy.insert(realm, (CCRealmUnsubscribeSender) object, cache);
            } else if (clazz.equals(CCRealmThreadIndex.class)) {
                core_managers_realm_objects_CCRealmThreadIndexRealmProxy.insert(realm, (CCRealmThreadIndex) object, cache);
            } else if (clazz.equals(CCRealmThread.class)) {
                core_managers_realm_objects_CCRealmThreadRealmProxy.insert(realm, (CCRealmThread) object, cache);
            } else if (clazz.equals(CCRealmTemplate.class)) {
                core_managers_realm_objects_CCRealmTemplateRealmProxy.insert(realm, (CCRealmTemplate) object, cache);
            } else if (clazz.equals(CCRealmSignature.class)) {
                core_managers_realm_objects_CCRealmSignatureRealmProxy.insert(realm, (CCRealmSignature) object, cache);
            } else if (clazz.equals(CCRealmSendLaterMessage.class)) {
                core_managers_realm_objects_CCRealmSendLaterMessageRealmProxy.insert(realm, (CCRealmSendLaterMessage) object, cache);
            } else if (clazz.equals(CCRealmSearch.class)) {
                core_managers_realm_objects_CCRealmSearchRealmProxy.insert(realm, (CCRealmSearch) object, cache);
            } else if (clazz.equals(CCRealmReplyItem.class)) {
                core_managers_realm_objects_CCRealmReplyItemRealmProxy.insert(realm, (CCRealmReplyItem) object, cache);
            } else if (clazz.equals(CCRealmRenderState.class)) {
                core_managers_realm_objects_CCRealmRenderStateRealmProxy.insert(realm, (CCRealmRenderState) object, cache);
            } else if (clazz.equals(CCRealmPGPKeyMailbox.class)) {
                core_managers_realm_objects_CCRealmPGPKeyMailboxRealmProxy.insert(realm, (CCRealmPGPKeyMailbox) object, cache);
            } else if (clazz.equals(CCRealmPGPKeyDomain.class)) {
                core_managers_realm_objects_CCRealmPGPKeyDomainRealmProxy.insert(realm, (CCRealmPGPKeyDomain) object, cache);
            } else if (clazz.equals(CCRealmPGPKey.class)) {
                core_managers_realm_objects_CCRealmPGPKeyRealmProxy.insert(realm, (CCRealmPGPKey) object, cache);
            } else if (clazz.equals(CCRealmNotificationLog.class)) {
                core_managers_realm_objects_CCRealmNotificationLogRealmProxy.insert(realm, (CCRealmNotificationLog) object, cache);
            } else if (clazz.equals(CCRealmMailboxFlag.class)) {
                core_managers_realm_objects_CCRealmMailboxFlagRealmProxy.insert(realm, (CCRealmMailboxFlag) object, cache);
            } else if (clazz.equals(CCRealmMailboxCount.class)) {
                core_managers_realm_objects_CCRealmMailboxCountRealmProxy.insert(realm, (CCRealmMailboxCount) object, cache);
            } else if (clazz.equals(CCRealmKey.class)) {
                core_managers_realm_objects_CCRealmKeyRealmProxy.insert(realm, (CCRealmKey) object, cache);
            } else if (clazz.equals(CCRealmFullContact.class)) {
                core_managers_realm_objects_CCRealmFullContactRealmProxy.insert(realm, (CCRealmFullContact) object, cache);
            } else if (clazz.equals(CCRealmFolder.class)) {
                core_managers_realm_objects_CCRealmFolderRealmProxy.insert(realm, (CCRealmFolder) object, cache);
            } else if (clazz.equals(CCRealmFlag.class)) {
                core_managers_realm_objects_CCRealmFlagRealmProxy.insert(realm, (CCRealmFlag) object, cache);
            } else if (clazz.equals(CCRealmContactFlag.class)) {
                core_managers_realm_objects_CCRealmContactFlagRealmProxy.insert(realm, (CCRealmContactFlag) object, cache);
            } else if (clazz.equals(CCRealmContact.class)) {
                core_managers_realm_objects_CCRealmContactRealmProxy.insert(realm, (CCRealmContact) object, cache);
            } else if (clazz.equals(CCRealmBlob.class)) {
                core_managers_realm_objects_CCRealmBlobRealmProxy.insert(realm, (CCRealmBlob) object, cache);
            } else if (clazz.equals(CCRealmAutoRecipient.class)) {
                core_managers_realm_objects_CCRealmAutoRecipientRealmProxy.insert(realm, (CCRealmAutoRecipient) object, cache);
            } else if (clazz.equals(CCRealmAttachmentIndex.class)) {
                core_managers_realm_objects_CCRealmAttachmentIndexRealmProxy.insert(realm, (CCRealmAttachmentIndex) object, cache);
            } else if (clazz.equals(CCRealmAttachment.class)) {
                core_managers_realm_objects_CCRealmAttachmentRealmProxy.insert(realm, (CCRealmAttachment) object, cache);
            } else if (clazz.equals(CCRealmAlias.class)) {
                core_managers_realm_objects_CCRealmAliasRealmProxy.insert(realm, (CCRealmAlias) object, cache);
            } else if (clazz.equals(CCRealmAccount.class)) {
                core_managers_realm_objects_CCRealmAccountRealmProxy.insert(realm, (CCRealmAccount) object, cache);
            } else if (clazz.equals(CCEnterpriseRealmObject.class)) {
                core_managers_realm_objects_CCEnterpriseRealmObjectRealmProxy.insert(realm, (CCEnterpriseRealmObject) object, cache);
            } else {
                // Thrown before the iterator is handed on, so when the first element's class is
                // unknown this method writes nothing from the collection.
                throw getMissingProxyClassException(clazz);
            }
            // Skipped for a one-element collection, so a single object costs exactly one proxy
            // call.
            if(iterator.hasNext()) {
                // This second chain repeats the comparisons against the clazz found above, so it
                // must list the same 28 classes. Otherwise a collection whose first element
                // matched the first chain could fail here after that element had already been
                // written.
                if (clazz.equals(CCRealmUnsubscribeSender.class)) {
                    // The proxy gets the partly consumed iterator and the shared cache, not the
                    // collection, so it never sees the first element again.
                    core_managers_realm_objects_CCRealmUnsubscribeSenderRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CCRealmThreadIndex.class)) {
                    core_managers_realm_objects_CCRealmThreadIndexRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CCRealmThread.class)) {
                    core_managers_realm_objects_CCRealmThreadRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CCRealmTemplate.class)) {
                    core_managers_realm_objects_CCRealmTemplateRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CCRealmSignature.class)) {
                    core_managers_realm_objects_CCRealmSignatureRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CCRealmSendLaterMessage.class)) {
                    core_managers_realm_objects_CCRealmSendLaterMessageRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CCRealmSearch.class)) {
                    core_managers_realm_objects_CCRealmSearchRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CCRealmReplyItem.class)) {
                    core_managers_realm_objects_CCRealmReplyItemRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CCRealmRenderState.class)) {
                    core_managers_realm_objects_CCRealmRenderStateRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CCRealmPGPKeyMailbox.class)) {
                    core_managers_realm_objects_CCRealmPGPKeyMailboxRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CCRealmPGPKeyDomain.class)) {
                    core_managers_realm_objects_CCRealmPGPKeyDomainRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CCRealmPGPKey.class)) {
                    core_managers_realm_objects_CCRealmPGPKeyRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CCRealmNotificationLog.class)) {
                    core_managers_realm_objects_CCRealmNotificationLogRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CCRealmMailboxFlag.class)) {
                    core_managers_realm_objects_CCRealmMailboxFlagRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CCRealmMailboxCount.class)) {
                    core_managers_realm_objects_CCRealmMailboxCountRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CCRealmKey.class)) {
                    core_managers_realm_objects_CCRealmKeyRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CCRealmFullContact.class)) {
                    core_managers_realm_objects_CCRealmFullContactRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CCRealmFolder.class)) {
                    core_managers_realm_objects_CCRealmFolderRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CCRealmFlag.class)) {
                    core_managers_realm_objects_CCRealmFlagRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CCRealmContactFlag.class)) {
                    core_managers_realm_objects_CCRealmContactFlagRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CCRealmContact.class)) {
                    core_managers_realm_objects_CCRealmContactRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CCRealmBlob.class)) {
                    core_managers_realm_objects_CCRealmBlobRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CCRealmAutoRecipient.class)) {
                    core_managers_realm_objects_CCRealmAutoRecipientRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CCRealmAttachmentIndex.class)) {
                    core_managers_realm_objects_CCRealmAttachmentIndexRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CCRealmAttachment.class)) {
                    core_managers_realm_objects_CCRealmAttachmentRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CCRealmAlias.class)) {
                    core_managers_realm_objects_CCRealmAliasRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CCRealmAccount.class)) {
                    core_managers_realm_objects_CCRealmAccountRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CCEnterpriseRealmObject.class)) {
                    core_managers_realm_objects_CCEnterpriseRealmObjectRealmProxy.insert(realm, iterator, cache);
                } else {
                    // In practice not reached: the same clazz would already have thrown in the
                    // first chain before any row was written.
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Routes one object exactly like the single-object insert but calls each proxy's
     * insertOrUpdate, and returns that call's long result. For the three classes hasPrimaryKeyImpl
     * reports as keyless, the same entry point is still used.
     */
    @Override
    public long insertOrUpdate(Realm realm, RealmModel obj, Map<RealmModel, Long> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        // Resolution matches insert: proxies are mapped to their model class, and plain model
        // instances are compared as they are.
        if (clazz.equals(CCRealmUnsubscribeSender.class)) {
            // As with insert, the caller's cache is forwarded as is, so one map can span several
            // of these calls if the caller reuses it.
            return core_managers_realm_objects_CCRealmUnsubscribeSenderRealmProxy.insertOrUpdate(realm, (CCRealmUnsubscribeSender) obj, cache);
        } else if (clazz.equals(CCRealmThreadIndex.class)) {
            return core_managers_realm_objects_CCRealmThreadIndexRealmProxy.insertOrUpdate(realm, (CCRealmThreadIndex) obj, cache);
        } else if (clazz.equals(CCRealmThread.class)) {
            return core_managers_realm_objects_CCRealmThreadRealmProxy.insertOrUpdate(realm, (CCRealmThread) obj, cache);
        } else if (clazz.equals(CCRealmTemplate.class)) {
            return core_managers_realm_objects_CCRealmTemplateRealmProxy.insertOrUpdate(realm, (CCRealmTemplate) obj, cache);
        } else if (clazz.equals(CCRealmSignature.class)) {
            return core_managers_realm_objects_CCRealmSignatureRealmProxy.insertOrUpdate(realm, (CCRealmSignature) obj, cache);
        } else if (clazz.equals(CCRealmSendLaterMessage.class)) {
            return core_managers_realm_objects_CCRealmSendLaterMessageRealmProxy.insertOrUpdate(realm, (CCRealmSendLaterMessage) obj, cache);
        } else if (clazz.equals(CCRealmSearch.class)) {
            return core_managers_realm_objects_CCRealmSearchRealmProxy.insertOrUpdate(realm, (CCRealmSearch) obj, cache);
        } else if (clazz.equals(CCRealmReplyItem.class)) {
            return core_managers_realm_objects_CCRealmReplyItemRealmProxy.insertOrUpdate(realm, (CCRealmReplyItem) obj, cache);
        } else if (clazz.equals(CCRealmRenderState.class)) {
            return core_managers_realm_objects_CCRealmRenderStateRealmProxy.insertOrUpdate(realm, (CCRealmRenderState) obj, cache);
        } else if (clazz.equals(CCRealmPGPKeyMailbox.class)) {
            return core_managers_realm_objects_CCRealmPGPKeyMailboxRealmProxy.insertOrUpdate(realm, (CCRealmPGPKeyMailbox) obj, cache);
        } else if (clazz.equals(CCRealmPGPKeyDomain.class)) {
            return core_managers_realm_objects_CCRealmPGPKeyDomainRealmProxy.insertOrUpdate(realm, (CCRealmPGPKeyDomain) obj, cache);
        } else if (clazz.equals(CCRealmPGPKey.class)) {
            return core_managers_realm_objects_CCRealmPGPKeyRealmProxy.insertOrUpdate(realm, (CCRealmPGPKey) obj, cache);
        } else if (clazz.equals(CCRealmNotificationLog.class)) {
            return core_managers_realm_objects_CCRealmNotificationLogRealmProxy.insertOrUpdate(realm, (CCRealmNotificationLog) obj, cache);
        } else if (clazz.equals(CCRealmMailboxFlag.class)) {
            return core_managers_realm_objects_CCRealmMailboxFlagRealmProxy.insertOrUpdate(realm, (CCRealmMailboxFlag) obj, cache);
        } else if (clazz.equals(CCRealmMailboxCount.class)) {
            return core_managers_realm_objects_CCRealmMailboxCountRealmProxy.insertOrUpdate(realm, (CCRealmMailboxCount) obj, cache);
        } else if (clazz.equals(CCRealmKey.class)) {
            return core_managers_realm_objects_CCRealmKeyRealmProxy.insertOrUpdate(realm, (CCRealmKey) obj, cache);
        } else if (clazz.equals(CCRealmFullContact.class)) {
            return core_managers_realm_objects_CCRealmFullContactRealmProxy.insertOrUpdate(realm, (CCRealmFullContact) obj, cache);
        } else if (clazz.equals(CCRealmFolder.class)) {
            return core_managers_realm_objects_CCRealmFolderRealmProxy.insertOrUpdate(realm, (CCRealmFolder) obj, cache);
        } else if (clazz.equals(CCRealmFlag.class)) {
            return core_managers_realm_objects_CCRealmFlagRealmProxy.insertOrUpdate(realm, (CCRealmFlag) obj, cache);
        } else if (clazz.equals(CCRealmContactFlag.class)) {
            return core_managers_realm_objects_CCRealmContactFlagRealmProxy.insertOrUpdate(realm, (CCRealmContactFlag) obj, cache);
        } else if (clazz.equals(CCRealmContact.class)) {
            return core_managers_realm_objects_CCRealmContactRealmProxy.insertOrUpdate(realm, (CCRealmContact) obj, cache);
        } else if (clazz.equals(CCRealmBlob.class)) {
            return core_managers_realm_objects_CCRealmBlobRealmProxy.insertOrUpdate(realm, (CCRealmBlob) obj, cache);
        } else if (clazz.equals(CCRealmAutoRecipient.class)) {
            return core_managers_realm_objects_CCRealmAutoRecipientRealmProxy.insertOrUpdate(realm, (CCRealmAutoRecipient) obj, cache);
        } else if (clazz.equals(CCRealmAttachmentIndex.class)) {
            return core_managers_realm_objects_CCRealmAttachmentIndexRealmProxy.insertOrUpdate(realm, (CCRealmAttachmentIndex) obj, cache);
        } else if (clazz.equals(CCRealmAttachment.class)) {
            return core_managers_realm_objects_CCRealmAttachmentRealmProxy.insertOrUpdate(realm, (CCRealmAttachment) obj, cache);
        } else if (clazz.equals(CCRealmAlias.class)) {
            return core_managers_realm_objects_CCRealmAliasRealmProxy.insertOrUpdate(realm, (CCRealmAlias) obj, cache);
        } else if (clazz.equals(CCRealmAccount.class)) {
            return core_managers_realm_objects_CCRealmAccountRealmProxy.insertOrUpdate(realm, (CCRealmAccount) obj, cache);
        } else if (clazz.equals(CCEnterpriseRealmObject.class)) {
            return core_managers_realm_objects_CCEnterpriseRealmObjectRealmProxy.insertOrUpdate(realm, (CCEnterpriseRealmObject) obj, cache);
        } else {
            // Thrown for any object whose resolved class is not one of the 28, before any proxy is
            // called.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Mirrors the bulk insert but calls insertOrUpdate. The first element is dispatched alone, and
     * the partly consumed iterator goes to the same proxy's iterator-based insertOrUpdate with one
     * shared cache. An empty collection does nothing.
     */
    @Override
    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        // As in the bulk insert, the proxy called second continues this same iterator from the
        // second element onward.
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // One cache, sized as a hint from objects.size(), is shared by the single-element call and
        // the iterator call.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        // Routing depends only on the first element. A mixed collection whose later elements
        // belong to another model still goes entirely to the first element's proxy.
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

            // The first element's long result is dropped, since the method returns void.
            if (clazz.equals(CCRealmUnsubscribeSender.class)) {
                core_managers_realm_objects_CCRealmUnsubscribeSenderRealmProxy.insertOrUpdate(realm, (CCRealmUnsubscribeSender) object, cache);
            } else if (clazz.equals(CCRealmThreadIndex.class)) {
                core_managers_realm_objects_CCRealmThreadIndexRealmProxy.insertOrUpdate(realm, (CCRealmThreadIndex) object, cache);
            } else if (clazz.equals(CCRealmThread.class)) {
                core_managers_realm_objects_CCRealmThreadRealmProxy.insertOrUpdate(realm, (CCRealmThread) object, cache);
            } else if (clazz.equals(CCRealmTemplate.class)) {
                core_managers_realm_objects_CCRealmTemplateRealmProxy.insertOrUpdate(realm, (CCRealmTemplate) object, cache);
            } else if (clazz.equals(CCRealmSignature.class)) {
                core_managers_realm_objects_CCRealmSignatureRealmProxy.insertOrUpdate(realm, (CCRealmSignature) object, cache);
            } else if (clazz.equals(CCRealmSendLaterMessage.class)) {
                core_managers_realm_objects_CCRealmSendLaterMessageRealmProxy.insertOrUpdate(realm, (CCRealmSendLaterMessage) object, cache);
            } else if (clazz.equals(CCRealmSearch.class)) {
                core_managers_realm_objects_CCRealmSearchRealmProxy.insertOrUpdate(realm, (CCRealmSearch) object, cache);
            } else if (clazz.equals(CCRealmReplyItem.class)) {
                core_managers_realm_objects_CCRealmReplyItemRealmProxy.insertOrUpdate(realm, (CCRealmReplyItem) object, cache);
            } else if (clazz.equals(CCRealmRenderState.class)) {
                core_managers_realm_objects_CCRealmRenderStateRealmProxy.insertOrUpdate(realm, (CCRealmRenderState) object, cache);
            } else if (clazz.equals(CCRealmPGPKeyMailbox.class)) {
                core_managers_realm_objects_CCRealmPGPKeyMailboxRealmProxy.insertOrUpdate(realm, (CCRealmPGPKeyMailbox) object, cache);
            } else if (clazz.equals(CCRealmPGPKeyDomain.class)) {
                core_managers_realm_objects_CCRealmPGPKeyDomainRealmProxy.insertOrUpdate(realm, (CCRealmPGPKeyDomain) object, cache);
            } else if (clazz.equals(CCRealmPGPKey.class)) {
                core_managers_realm_objects_CCRealmPGPKeyRealmProxy.insertOrUpdate(realm, (CCRealmPGPKey) object, cache);
            } else if (clazz.equals(CCRealmNotificationLog.class)) {
                core_managers_realm_objects_CCRealmNotificationLogRealmProxy.insertOrUpdate(realm, (CCRealmNotificationLog) object, cache);
            } else if (clazz.equals(CCRealmMailboxFlag.class)) {
                core_managers_realm_objects_CCRealmMailboxFlagRealmProxy.insertOrUpdate(realm, (CCRealmMailboxFlag) object, cache);
            } else if (clazz.equals(CCRealmMailboxCount.class)) {
                core_managers_realm_objects_CCRealmMailboxCountRealmProxy.insertOrUpdate(realm, (CCRealmMailboxCount) object, cache);
            } else if (clazz.equals(CCRealmKey.class)) {
                core_managers_realm_objects_CCRealmKeyRealmProxy.insertOrUpdate(realm, (CCRealmKey) object, cache);
            } else if (clazz.equals(CCRealmFullContact.class)) {
                core_managers_realm_objects_CCRealmFullContactRealmProxy.insertOrUpdate(realm, (CCRealmFullContact) object, cache);
            } else if (clazz.equals(CCRealmFolder.class)) {
                core_managers_realm_objects_CCRealmFolderRealmProxy.insertOrUpdate(realm, (CCRealmFolder) object, cache);
            } else if (clazz.equals(CCRealmFlag.class)) {
                core_managers_realm_objects_CCRealmFlagRealmProxy.insertOrUpdate(realm, (CCRealmFlag) object, cache);
            } else if (clazz.equals(CCRealmContactFlag.class)) {
                core_managers_realm_objects_CCRealmContactFlagRealmProxy.insertOrUpdate(realm, (CCRealmContactFlag) object, cache);
            } else if (clazz.equals(CCRealmContact.class)) {
                core_managers_realm_objects_CCRealmContactRealmProxy.insertOrUpdate(realm, (CCRealmContact) object, cache);
            } else if (clazz.equals(CCRealmBlob.class)) {
                core_managers_realm_objects_CCRealmBlobRealmProxy.insertOrUpdate(realm, (CCRealmBlob) object, cache);
            } else if (clazz.equals(CCRealmAutoRecipient.class)) {
                core_managers_realm_objects_CCRealmAutoRecipientRealmProxy.insertOrUpdate(realm, (CCRealmAutoRecipient) object, cache);
            } else if (clazz.equals(CCRealmAttachmentIndex.class)) {
                core_managers_realm_objects_CCRealmAttachmentIndexRealmProxy.insertOrUpdate(realm, (CCRealmAttachmentIndex) object, cache);
            } else if (clazz.equals(CCRealmAttachment.class)) {
                core_managers_realm_objects_CCRealmAttachmentRealmProxy.insertOrUpdate(realm, (CCRealmAttachment) object, cache);
            } else if (clazz.equals(CCRealmAlias.class)) {
                core_managers_realm_objects_CCRealmAliasRealmProxy.insertOrUpdate(realm, (CCRealmAlias) object, cache);
            } else if (clazz.equals(CCRealmAccount.class)) {
                core_managers_realm_objects_CCRealmAccountRealmProxy.insertOrUpdate(realm, (CCRealmAccount) object, cache);
            } else if (clazz.equals(CCEnterpriseRealmObject.class)) {
                core_managers_realm_objects_CCEnterpriseRealmObjectRealmProxy.insertOrUpdate(realm, (CCEnterpriseRealmObject) object, cache);
            } else {
                // Unknown first class: nothing from the collection is written before this throw.
                throw getMissingProxyClassException(clazz);
            }
            // As in insert, reached only when a second element exists, with the iterator already
            // past the first element.
            if(iterator.hasNext()) {
                // This must stay in step with the first chain. A class that is missing only here
                // would be written for its first element and then fail for the rest.
                if (clazz.equals(CCRealmUnsubscribeSender.class)) {
                    core_managers_realm_objects_CCRealmUnsubscribeSenderRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CCRealmThreadIndex.class)) {
                    core_managers_realm_objects_CCRealmThreadIndexRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CCRealmThread.class)) {
                    core_managers_realm_objects_CCRealmThreadRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CCRealmTemplate.class)) {
                    core_managers_realm_objects_CCRealmTemplateRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CCRealmSignature.class)) {
                    core_managers_realm_objects_CCRealmSignatureRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CCRealmSendLaterMessage.class)) {
                    core_managers_realm_objects_CCRealmSendLaterMessageRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CCRealmSearch.class)) {
                    core_managers_realm_objects_CCRealmSearchRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CCRealmReplyItem.class)) {
                    core_managers_realm_objects_CCRealmReplyItemRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CCRealmRenderState.class)) {
                    core_managers_realm_objects_CCRealmRenderStateRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CCRealmPGPKeyMailbox.class)) {
                    core_managers_realm_objects_CCRealmPGPKeyMailboxRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CCRealmPGPKeyDomain.class)) {
                    core_managers_realm_objects_CCRealmPGPKeyDomainRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CCRealmPGPKey.class)) {
                    core_managers_realm_objects_CCRealmPGPKeyRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CCRealmNotificationLog.class)) {
                    core_managers_realm_objects_CCRealmNotificationLogRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CCRealmMailboxFlag.class)) {
                    core_managers_realm_objects_CCRealmMailboxFlagRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CCRealmMailboxCount.class)) {
                    core_managers_realm_objects_CCRealmMailboxCountRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CCRealmKey.class)) {
                    core_managers_realm_objects_CCRealmKeyRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CCRealmFullContact.class)) {
                    core_managers_realm_objects_CCRealmFullContactRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CCRealmFolder.class)) {
                    core_managers_realm_objects_CCRealmFolderRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CCRealmFlag.class)) {
                    core_managers_realm_objects_CCRealmFlagRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CCRealmContactFlag.class)) {
                    core_managers_realm_objects_CCRealmContactFlagRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CCRealmContact.class)) {
                    core_managers_realm_objects_CCRealmContactRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CCRealmBlob.class)) {
                    core_managers_realm_objects_CCRealmBlobRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CCRealmAutoRecipient.class)) {
                    core_managers_realm_objects_CCRealmAutoRecipientRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CCRealmAttachmentIndex.class)) {
                    core_managers_realm_objects_CCRealmAttachmentIndexRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CCRealmAttachment.class)) {
                    core_managers_realm_objects_CCRealmAttachmentRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CCRealmAlias.class)) {
                    core_managers_realm_objects_CCRealmAliasRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CCRealmAccount.class)) {
                    core_managers_realm_objects_CCRealmAccountRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CCEnterpriseRealmObject.class)) {
                    core_managers_realm_objects_CCEnterpriseRealmObjectRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else {
                    // Not reachable in practice, because the first chain already threw for this
                    // clazz.
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Reports whether a model is embedded; each of the 28 classes answers false. Any other class,
     * including a proxy class because the comparison is by equals, ends in the missing-proxy
     * exception rather than returning false.
     */
    @Override
    public <E extends RealmModel> boolean isEmbedded(Class<E> clazz) {
        // There is no checkClass call in this method, so the final else is its only guard against
        // unknown classes.
        if (clazz.equals(CCRealmUnsubscribeSender.class)) {
            return false;
        } else if (clazz.equals(CCRealmThreadIndex.class)) {
            return false;
        } else if (clazz.equals(CCRealmThread.class)) {
            return false;
        } else if (clazz.equals(CCRealmTemplate.class)) {
            return false;
        } else if (clazz.equals(CCRealmSignature.class)) {
            return false;
        } else if (clazz.equals(CCRealmSendLaterMessage.class)) {
            return false;
        } else if (clazz.equals(CCRealmSearch.class)) {
            return false;
        } else if (clazz.equals(CCRealmReplyItem.class)) {
            return false;
        } else if (clazz.equals(CCRealmRenderState.class)) {
            return false;
        } else if (clazz.equals(CCRealmPGPKeyMailbox.class)) {
            return false;
        } else if (clazz.equals(CCRealmPGPKeyDomain.class)) {
            return false;
        } else if (clazz.equals(CCRealmPGPKey.class)) {
            return false;
        } else if (clazz.equals(CCRealmNotificationLog.class)) {
            return false;
        } else if (clazz.equals(CCRealmMailboxFlag.class)) {
            return false;
        } else if (clazz.equals(CCRealmMailboxCount.class)) {
            return false;
        } else if (clazz.equals(CCRealmKey.class)) {
            return false;
        } else if (clazz.equals(CCRealmFullContact.class)) {
            return false;
        } else if (clazz.equals(CCRealmFolder.class)) {
            return false;
        } else if (clazz.equals(CCRealmFlag.class)) {
            return false;
        } else if (clazz.equals(CCRealmContactFlag.class)) {
            return false;
        } else if (clazz.equals(CCRealmContact.class)) {
            return false;
        } else if (clazz.equals(CCRealmBlob.class)) {
            return false;
        } else if (clazz.equals(CCRealmAutoRecipient.class)) {
            return false;
        } else if (clazz.equals(CCRealmAttachmentIndex.class)) {
            return false;
        } else if (clazz.equals(CCRealmAttachment.class)) {
            return false;
        } else if (clazz.equals(CCRealmAlias.class)) {
            return false;
        } else if (clazz.equals(CCRealmAccount.class)) {
            return false;
        } else if (clazz.equals(CCEnterpriseRealmObject.class)) {
            return false;
        } else {
            // A caller asking about a proxy class lands here rather than receiving false; callers
            // must pass the model class.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Creates the proxy object for a native row. It fills the shared object context with the
     * realm, row, column info, default-value flag and excluded field names, constructs the
     * matching proxy with its no-argument constructor, and clears the context afterwards. The
     * constructors take no arguments, so set must run before construction for the new proxy to
     * have that state available.
     */
    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo,
            boolean acceptDefaultValue, List<String> excludeFields) {
        // Obtained before the try so that the finally block clears the very instance that set
        // filled.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            // baseRealm is typed Object and cast to BaseRealm here. A ClassCastException at this
            // cast is still followed by clear() in the finally block.
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            // Called after set, so if the guard throws, the already-filled context is still wiped
            // by the finally block.
            checkClass(clazz);

            // Each branch constructs the proxy subclass and casts it to E. Each proxy's superclass
            // is its model, the same fact the class resolution elsewhere relies on, so clazz.cast
            // succeeds for the matching class.
            if (clazz.equals(CCRealmUnsubscribeSender.class)) {
                return clazz.cast(new core_managers_realm_objects_CCRealmUnsubscribeSenderRealmProxy());
            } else if (clazz.equals(CCRealmThreadIndex.class)) {
                return clazz.cast(new core_managers_realm_objects_CCRealmThreadIndexRealmProxy());
            } else if (clazz.equals(CCRealmThread.class)) {
                return clazz.cast(new core_managers_realm_objects_CCRealmThreadRealmProxy());
            } else if (clazz.equals(CCRealmTemplate.class)) {
                return clazz.cast(new core_managers_realm_objects_CCRealmTemplateRealmProxy());
            } else if (clazz.equals(CCRealmSignature.class)) {
                return clazz.cast(new core_managers_realm_objects_CCRealmSignatureRealmProxy());
            } else if (clazz.equals(CCRealmSendLaterMessage.class)) {
                return clazz.cast(new core_managers_realm_objects_CCRealmSendLaterMessageRealmProxy());
            } else if (clazz.equals(CCRealmSearch.class)) {
                return clazz.cast(new core_managers_realm_objects_CCRealmSearchRealmProxy());
            } else if (clazz.equals(CCRealmReplyItem.class)) {
                return clazz.cast(new core_managers_realm_objects_CCRealmReplyItemRealmProxy());
            } else if (clazz.equals(CCRealmRenderState.class)) {
                return clazz.cast(new core_managers_realm_objects_CCRealmRenderStateRealmProxy());
            } else if (clazz.equals(CCRealmPGPKeyMailbox.class)) {
                return clazz.cast(new core_managers_realm_objects_CCRealmPGPKeyMailboxRealmProxy());
            } else if (clazz.equals(CCRealmPGPKeyDomain.class)) {
                return clazz.cast(new core_managers_realm_objects_CCRealmPGPKeyDomainRealmProxy());
            } else if (clazz.equals(CCRealmPGPKey.class)) {
                return clazz.cast(new core_managers_realm_objects_CCRealmPGPKeyRealmProxy());
            } else if (clazz.equals(CCRealmNotificationLog.class)) {
                return clazz.cast(new core_managers_realm_objects_CCRealmNotificationLogRealmProxy());
            } else if (clazz.equals(CCRealmMailboxFlag.class)) {
                return clazz.cast(new core_managers_realm_objects_CCRealmMailboxFlagRealmProxy());
            } else if (clazz.equals(CCRealmMailboxCount.class)) {
                // The proxy is returned as soon as it is built, but the finally block still runs
                // first, so the context is empty by the time the caller receives the object.
                return clazz.cast(new core_managers_realm_objects_CCRealmMailboxCountRealmProxy());
            } else if (clazz.equals(CCRealmKey.class)) {
                return clazz.cast(new core_managers_realm_objects_CCRealmKeyRealmProxy());
            } else if (clazz.equals(CCRealmFullContact.class)) {
                return clazz.cast(new core_managers_realm_objects_CCRealmFullContactRealmProxy());
            } else if (clazz.equals(CCRealmFolder.class)) {
                return clazz.cast(new core_managers_realm_objects_CCRealmFolderRealmProxy());
            } else if (clazz.equals(CCRealmFlag.class)) {
                return clazz.cast(new core_managers_realm_objects_CCRealmFlagRealmProxy());
            } else if (clazz.equals(CCRealmContactFlag.class)) {
                return clazz.cast(new core_managers_realm_objects_CCRealmContactFlagRealmProxy());
            } else if (clazz.equals(CCRealmContact.class)) {
                return clazz.cast(new core_managers_realm_objects_CCRealmContactRealmProxy());
            } else if (clazz.equals(CCRealmBlob.class)) {
                return clazz.cast(new core_managers_realm_objects_CCRealmBlobRealmProxy());
            } else if (clazz.equals(CCRealmAutoRecipient.class)) {
                return clazz.cast(new core_managers_realm_objects_CCRealmAutoRecipientRealmProxy());
            } else if (clazz.equals(CCRealmAttachmentIndex.class)) {
                return clazz.cast(new core_managers_realm_objects_CCRealmAttachmentIndexRealmProxy());
            } else if (clazz.equals(CCRealmAttachment.class)) {
                return clazz.cast(new core_managers_realm_objects_CCRealmAttachmentRealmProxy());
            } else if (clazz.equals(CCRealmAlias.class)) {
                return clazz.cast(new core_managers_realm_objects_CCRealmAliasRealmProxy());
            } else if (clazz.equals(CCRealmAccount.class)) {
                return clazz.cast(new core_managers_realm_objects_CCRealmAccountRealmProxy());
            } else if (clazz.equals(CCEnterpriseRealmObject.class)) {
                return clazz.cast(new core_managers_realm_objects_CCEnterpriseRealmObjectRealmProxy());
            } else {
                // Even on this path the finally block runs, so a failed lookup leaves no row or
                // column info behind in the context.
                throw getMissingProxyClassException(clazz);
            }
        } finally {
            // Runs on every exit path, including the normal return. The row, column info and
            // excluded fields are therefore held only while the constructor runs, and the next
            // newInstance call starts from an empty context.
            objectContext.clear();
        }
    }

    /**
     * Always reports true; no state or argument is consulted.
     */
    @Override
    public boolean transformerApplied() {
        return true;
    }

    /**
     * For each of these 28 models every branch throws, which matches isEmbedded returning false
     * for all of them, so this method never returns normally. The class is taken from the
     * superclass of managedDestObject, so a managed proxy is expected there, as in
     * createDetachedCopy.
     */
    @Override
    public <E extends RealmModel> void updateEmbeddedObject(Realm realm, E unmanagedSrcObject,
                                                            E managedDestObject,
                                                            Map<RealmModel, RealmObjectProxy> cache,
                                                            Set<ImportFlag> flags) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") final Class<E> clazz =
                (Class<E>) managedDestObject.getClass().getSuperclass();
        // Exact equality again: only the model class directly above the destination's proxy class
        // can match a branch.
        if (clazz.equals(CCRealmUnsubscribeSender.class)) {
            // The not-embedded exception receives the fully qualified name, unlike getClazzImpl
            // and getSimpleClassNameImpl, which use simple names.
            throw getNotEmbeddedClassException("core.managers.realm.objects.CCRealmUnsubscribeSender");
        } else if (clazz.equals(CCRealmThreadIndex.class)) {
            throw getNotEmbeddedClassException("core.managers.realm.objects.CCRealmThreadIndex");
        } else if (clazz.equals(CCRealmThread.class)) {
            throw getNotEmbeddedClassException("core.managers.realm.objects.CCRealmThread");
        } else if (clazz.equals(CCRealmTemplate.class)) {
            throw getNotEmbeddedClassException("core.managers.realm.objects.CCRealmTemplate");
        } else if (clazz.equals(CCRealmSignature.class)) {
            throw getNotEmbeddedClassException("core.managers.realm.objects.CCRealmSignature");
        } else if (clazz.equals(CCRealmSendLaterMessage.class)) {
            throw getNotEmbeddedClassException("core.managers.realm.objects.CCRealmSendLaterMessage");
        } else if (clazz.equals(CCRealmSearch.class)) {
            throw getNotEmbeddedClassException("core.managers.realm.objects.CCRealmSearch");
        } else if (clazz.equals(CCRealmReplyItem.class)) {
            throw getNotEmbeddedClassException("core.managers.realm.objects.CCRealmReplyItem");
        } else if (clazz.equals(CCRealmRenderState.class)) {
            throw getNotEmbeddedClassException("core.managers.realm.objects.CCRealmRenderState");
        } else if (clazz.equals(CCRealmPGPKeyMailbox.class)) {
            throw getNotEmbeddedClassException("core.managers.realm.objects.CCRealmPGPKeyMailbox");
        } else if (clazz.equals(CCRealmPGPKeyDomain.class)) {
            throw getNotEmbeddedClassException("core.managers.realm.objects.CCRealmPGPKeyDomain");
        } else if (clazz.equals(CCRealmPGPKey.class)) {
            // Even CCRealmPGPKey, which hasPrimaryKeyImpl reports as keyed, is rejected here;
            // having a key has no bearing on being embedded.
            throw getNotEmbeddedClassException("core.managers.realm.objects.CCRealmPGPKey");
        } else if (clazz.equals(CCRealmNotificationLog.class)) {
            throw getNotEmbeddedClassException("core.managers.realm.objects.CCRealmNotificationLog");
        } else if (clazz.equals(CCRealmMailboxFlag.class)) {
            throw getNotEmbeddedClassException("core.managers.realm.objects.CCRealmMailboxFlag");
        } else if (clazz.equals(CCRealmMailboxCount.class)) {
            throw getNotEmbeddedClassException("core.managers.realm.objects.CCRealmMailboxCount");
        } else if (clazz.equals(CCRealmKey.class)) {
            throw getNotEmbeddedClassException("core.managers.realm.objects.CCRealmKey");
        } else if (clazz.equals(CCRealmFullContact.class)) {
            throw getNotEmbeddedClassException("core.managers.realm.objects.CCRealmFullContact");
        } else if (clazz.equals(CCRealmFolder.class)) {
            throw getNotEmbeddedClassException("core.managers.realm.objects.CCRealmFolder");
        } else if (clazz.equals(CCRealmFlag.class)) {
            throw getNotEmbeddedClassException("core.managers.realm.objects.CCRealmFlag");
        } else if (clazz.equals(CCRealmContactFlag.class)) {
            throw getNotEmbeddedClassException("core.managers.realm.objects.CCRealmContactFlag");
        } else if (clazz.equals(CCRealmContact.class)) {
            throw getNotEmbeddedClassException("core.managers.realm.objects.CCRealmContact");
        } else if (clazz.equals(CCRealmBlob.class)) {
            throw getNotEmbeddedClassException("core.managers.realm.objects.CCRealmBlob");
        } else if (clazz.equals(CCRealmAutoRecipient.class)) {
            throw getNotEmbeddedClassException("core.managers.realm.objects.CCRealmAutoRecipient");
        } else if (clazz.equals(CCRealmAttachmentIndex.class)) {
            throw getNotEmbeddedClassException("core.managers.realm.objects.CCRealmAttachmentIndex");
        } else if (clazz.equals(CCRealmAttachment.class)) {
            throw getNotEmbeddedClassException("core.managers.realm.objects.CCRealmAttachment");
        } else if (clazz.equals(CCRealmAlias.class)) {
            throw getNotEmbeddedClassException("core.managers.realm.objects.CCRealmAlias");
        } else if (clazz.equals(CCRealmAccount.class)) {
            throw getNotEmbeddedClassException("core.managers.realm.objects.CCRealmAccount");
        } else if (clazz.equals(CCEnterpriseRealmObject.class)) {
            // This branch throws like the other 27, so every known destination produces the
            // not-embedded exception rather than the missing-proxy one.
            throw getNotEmbeddedClassException("core.managers.realm.objects.CCEnterpriseRealmObject");
        } else {
            // Reached when the destination's superclass is none of the 28 models, for example when
            // managedDestObject is not a proxy and its parent is not a model.
            throw getMissingProxyClassException(clazz);
        }
    }
}
