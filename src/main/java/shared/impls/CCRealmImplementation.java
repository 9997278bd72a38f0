/*
 * An abstract base in which every public method except the single-argument saveAttachment and
 * temporaryKeysForPredicate throws a RuntimeException, so a concrete subclass must override each
 * method its callers use. The signatures set the contract: many lookups return raw ArrayList,
 * List, Set or ConcurrentHashMap types that callers must cast, several void methods hand back data
 * only through a block argument, and many methods take several plain String parameters. The only
 * logic here forwards to an overridable overload or filters a caller's list in memory. The public
 * fields are shared mutable state, and only the two AtomicInteger counters update atomically.
 */
package shared.impls;

import classes.CCUidSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.mail.Flags;

import managers.CCFullContact;
import managers.blocks.CCRealmThreadDelegate;

import objects.CCAlias;
import objects.CCAutoRecipient;
import objects.CCContact;
import objects.CCFolder;
import objects.CCKey;
import objects.CCMailboxCount;
import objects.CCNullSafety;
import objects.CCSendLaterMessage;
import objects.CCSession;
import objects.CCThread;
import objects.attachments.CCAttachment;
import objects.attachments.CCEncryptedAttachment;

import shared.blocks.EnumerateLogsBlock;
import shared.blocks.FetchTidsCompletionBlock;
import shared.blocks.FetchTopThreadsCompletion;
import shared.blocks.KeysCompletionBlock;

public abstract class CCRealmImplementation {

    /**
     * Raw Set with no initializer, so it is null until something assigns it, and its elements come
     * back as Object, needing a cast.
     */
    public Set encryptedAtts;
    /**
     * Starts at 0 and has no atomic wrapper, so concurrent updates need outside synchronization.
     */
    public int unrenderedCount;
    /**
     * Null until assigned; no method in this class reads or sets it.
     */
    public CCRealmThreadDelegate threadDelegate;

    /**
     * Both counters start at 0 and give lock-free atomic increments and reads from any thread,
     * which the plain int above does not.
     */
    public AtomicInteger keysModseq = new AtomicInteger();
    public AtomicInteger rendersModseq = new AtomicInteger();

    public void addCustomFlag(Flags.Flag f, String mid) {
        throw new RuntimeException("stub!");
    }

    public ArrayList allAccounts() {
        throw new RuntimeException("stub!");
    }

    /**
     * A ConcurrentHashMap cannot hold null keys or values, so an override must leave out null
     * entries, and a get with a null key throws NullPointerException; this holds for every method
     * here that returns one.
     */
    public ConcurrentHashMap allAliases() {
        throw new RuntimeException("stub!");
    }

    public ConcurrentHashMap allAutoRecipients() {
        throw new RuntimeException("stub!");
    }

    public ConcurrentHashMap allEnterpriseObjects() {
        throw new RuntimeException("stub!");
    }

    public ArrayList<CCSendLaterMessage> allSendLaterMessage() {
        throw new RuntimeException("stub!");
    }

    public ArrayList<String> allSendersToUnSubscribe() {
        throw new RuntimeException("stub!");
    }

    public ArrayList allSigs() {
        throw new RuntimeException("stub!");
    }

    public ArrayList allTemplates() {
        throw new RuntimeException("stub!");
    }

    /**
     * Returns Object, so callers must cast to whatever concrete type the override produces.
     */
    public Object attachmentForKey(String uniqueKey) {
        throw new RuntimeException("stub!");
    }

    public ArrayList<CCAttachment> attachmentsForMid(String mid) {
        throw new RuntimeException("stub!");
    }

    /**
     * Takes a Set, so duplicate entries collapse before the call; the result is a raw ArrayList.
     */
    public ArrayList attachmentsForMids(Set<String> mids) {
        throw new RuntimeException("stub!");
    }

    /**
     * All three parameters are String in the order body, query, sender, so swapped arguments still
     * compile.
     */
    public ArrayList attachmentsForSender(String body, String query, String sender) {
        throw new RuntimeException("stub!");
    }

    /**
     * Both arguments are String, query then path, so the compiler cannot catch them passed the
     * wrong way round; the next method has the same shape.
     */
    public ArrayList attachmentsForSenderWithExtension(String query, String path) {
        throw new RuntimeException("stub!");
    }

    public ArrayList attachmentsForSenderWithRecipient(String query, String path) {
        throw new RuntimeException("stub!");
    }

    public ArrayList attachmentsForTerm(String query) {
        throw new RuntimeException("stub!");
    }

    public HashSet calendarInvites() {
        throw new RuntimeException("stub!");
    }

    public void cleanup(boolean deleteAll) {
        throw new RuntimeException("stub!");
    }

    public void clearFolders() {
        throw new RuntimeException("stub!");
    }

    public double customFlagProgress() {
        throw new RuntimeException("stub!");
    }

    public Set decryptedAttachmentsForMid(String mid) {
        throw new RuntimeException("stub!");
    }

    public void deleteAccount(CCSession account) {
        throw new RuntimeException("stub!");
    }

    public void deleteAttachments(ArrayList<CCAttachment> toDelete) {
        throw new RuntimeException("stub!");
    }

    public void deleteAutoRecipient(CCAutoRecipient autoRecipient) {
        throw new RuntimeException("stub!");
    }

    public void deleteFolder(CCFolder folder) {
        throw new RuntimeException("stub!");
    }

    public void deleteKey(CCKey keyToDelete) {
        throw new RuntimeException("stub!");
    }

    public void deleteKeyDomainsWithIdentifier(String identifier) {
        throw new RuntimeException("stub!");
    }

    public void deleteKeyMailboxesWithIdentifier(String identifier) {
        throw new RuntimeException("stub!");
    }

    public void deleteKeyWithIdentifier(String identifier) {
        throw new RuntimeException("stub!");
    }

    public void deleteKeys(ArrayList<CCKey> keysToDelete) {
        throw new RuntimeException("stub!");
    }

    public void deleteSnippet(Object sn) {
        throw new RuntimeException("stub!");
    }

    public void deleteSnippets(ArrayList snippetsToDelete) {
        throw new RuntimeException("stub!");
    }

    public void deleteThread(CCThread thread) {
        throw new RuntimeException("stub!");
    }

    public void didReplyToMid(String prev, String newMid) {
        throw new RuntimeException("stub!");
    }

    public boolean didUnsubscribeForSender(String sender) {
        throw new RuntimeException("stub!");
    }

    public boolean doesMidHaveCustomFlag(String mid, Flags.Flag custom) {
        throw new RuntimeException("stub!");
    }

    public void ensureUnreadUids(CCUidSet unreadUids, CCFolder folder) {
        throw new RuntimeException("stub!");
    }

    public ArrayList enterpriseObjectsForClass(String className) {
        throw new RuntimeException("stub!");
    }

    public void enumerateAllLogsWithBlock(EnumerateLogsBlock enumerateLogsBlock) {
        throw new RuntimeException("stub!");
    }

    public ConcurrentHashMap<String, ArrayList<String>> fetchAllKeyDomains() {
        throw new RuntimeException("stub!");
    }

    public ConcurrentHashMap<String, ArrayList<String>> fetchAllKeyMailboxes() {
        throw new RuntimeException("stub!");
    }

    /**
     * Values are byte arrays, which Java compares by identity, so containsValue or map equality
     * will not match a different array with the same contents.
     */
    public ConcurrentHashMap<String, byte[]> fetchAllKeys() {
        throw new RuntimeException("stub!");
    }

    /**
     * The Strings query and path accept each other's values silently, as do the ints date and
     * folder; being void, it can return data only through the completion block.
     */
    public void fetchTidsForFolder(String query, String path, int date, int folder, FetchTidsCompletionBlock fetchTidsCompletionBlock) {
        throw new RuntimeException("stub!");
    }

    public void fetchTopThreads(FetchTopThreadsCompletion completion) {
        throw new RuntimeException("stub!");
    }

    public Flags flagsForMid(String mid) {
        throw new RuntimeException("stub!");
    }

    public ArrayList foldersForAccount(CCSession account) {
        throw new RuntimeException("stub!");
    }

    /**
     * get on an absent key returns null, so unboxing the result straight into an int throws
     * NullPointerException; check containsKey or use getOrDefault.
     */
    public ConcurrentHashMap<Integer, Integer> getAllContactFlags() {
        throw new RuntimeException("stub!");
    }

    public ArrayList getAllContacts() {
        throw new RuntimeException("stub!");
    }

    public ConcurrentHashMap getAllMailboxCounts() {
        throw new RuntimeException("stub!");
    }

    public CCFullContact getFullContact(String email) {
        throw new RuntimeException("stub!");
    }

    public String getMidForReply(String newMid) {
        throw new RuntimeException("stub!");
    }

    /**
     * Unlike the ConcurrentHashMap results, a HashMap may hold null keys and values, and a missing
     * key yields a null Long that throws NullPointerException if unboxed into a long.
     */
    public HashMap<String, Long> gidsForSession(String sessionId) {
        throw new RuntimeException("stub!");
    }

    public boolean hasFlagsForMid(String mid) {
        throw new RuntimeException("stub!");
    }

    public boolean hasKeyForFolder(CCFolder folder, String key) {
        throw new RuntimeException("stub!");
    }

    public boolean hasKeysForMid(String mid) {
        throw new RuntimeException("stub!");
    }

    public void indexAttachment(CCAttachment attachment) {
        throw new RuntimeException("stub!");
    }

    public void indexThread(CCThread toSave) {
        throw new RuntimeException("stub!");
    }

    public boolean isMidUnread(String mid) {
        throw new RuntimeException("stub!");
    }

    /**
     * Six overloads share this name and Java picks one by the static argument types: a String
     * selects this form and a CCFolder the one taking a CCFolder, while keysForFolder(null) does
     * not compile because both one-argument forms apply.
     */
    public List keysForFolder(String folder) {
        throw new RuntimeException("stub!");
    }

    /**
     * Here the account id is the second argument, but in the List overload below it is the first;
     * keysForFolder("a", null) is ambiguous between those two forms and does not compile.
     */
    public List keysForFolder(String folder, String accountId) {
        throw new RuntimeException("stub!");
    }

    public List keysForFolder(String accountId, List<String> folders) {
        throw new RuntimeException("stub!");
    }

    public List keysForFolder(CCFolder folder) {
        throw new RuntimeException("stub!");
    }

    public List keysForFolder(CCFolder folder, int offset, CCUidSet uids) {
        throw new RuntimeException("stub!");
    }

    public List keysForFolder(CCFolder folder, CCUidSet uids) {
        throw new RuntimeException("stub!");
    }

    public List keysForMid(String mid) {
        throw new RuntimeException("stub!");
    }

    public List keysForMids(List<String> mids) {
        throw new RuntimeException("stub!");
    }

    public List keysForType(int type) {
        throw new RuntimeException("stub!");
    }

    public List localKeysForFolder(String path, String mid) {
        throw new RuntimeException("stub!");
    }

    public Set<String> localMidsForFolder(CCFolder folder) {
        throw new RuntimeException("stub!");
    }

    /**
     * Like fetchTopThreads and enumerateAllLogsWithBlock, it returns nothing, so callers receive
     * data only through the block they pass.
     */
    public void loadAllKeysWithCompletionBlock(KeysCompletionBlock block) {
        throw new RuntimeException("stub!");
    }

    /**
     * The four String parameters come first, in the order name, folderId, message, extra, so a
     * misordered call still compiles; attempts is an int and expectedExecution a java.util.Date.
     */
    public void logTask(String name, String folderId, String message, String extra, boolean success, int attempts, Date expectedExecution) {
        throw new RuntimeException("stub!");
    }

    public void midDidUnsubscribe(String msgId) {
        throw new RuntimeException("stub!");
    }

    public ArrayList midsWithoutCustomFlag(Flags.Flag flag) {
        throw new RuntimeException("stub!");
    }

    /**
     * The synchronized modifier locks this instance for the call, but Java does not inherit it, so
     * an override must declare synchronized itself to keep such calls from overlapping on the same
     * object.
     */
    public synchronized void migrateAccountsRealmIfNeeded() {
        throw new RuntimeException("stub!");
    }

    public String newestMidToUnsubscribeForSender(String sender) {
        throw new RuntimeException("stub!");
    }

    public ArrayList nextMidsToRender() {
        throw new RuntimeException("stub!");
    }

    /**
     * Returns an int, while the counting methods below return long.
     */
    public int numAccounts() {
        throw new RuntimeException("stub!");
    }

    public long numActiveKeysForMid(String mid) {
        throw new RuntimeException("stub!");
    }

    /**
     * Varargs: a call with no arguments passes an empty array, and a String[] argument is passed
     * through as the array itself.
     */
    public long numAttachmentsForMids(String... mids) {
        throw new RuntimeException("stub!");
    }

    public long numKeysForMid(String mid) {
        throw new RuntimeException("stub!");
    }

    public long numValidKeysForMid(String mid) {
        throw new RuntimeException("stub!");
    }

    public List purgeableKeysForFolder(CCFolder folder) {
        throw new RuntimeException("stub!");
    }

    /**
     * The limit is a plain int, so zero and negative values compile and their meaning rests with
     * the override; the same holds for recentOpenThreadWithLimit.
     */
    public ArrayList recentOpenAttachmentWithLimit(int limit) {
        throw new RuntimeException("stub!");
    }

    public ArrayList recentOpenThreadWithLimit(int limit) {
        throw new RuntimeException("stub!");
    }

    public void registerMid(String mid, long date) {
        throw new RuntimeException("stub!");
    }

    public void registerMidAsRendered(String mid) {
        throw new RuntimeException("stub!");
    }

    public void removeDecryptedAttachmentForMid(String mid) {
        throw new RuntimeException("stub!");
    }

    public void removeEnterpriseObjects(String type) {
        throw new RuntimeException("stub!");
    }

    /**
     * Three overloads share this name; removeEnterpriseObjects("t", null) resolves to the
     * ArrayList form because null cannot convert to an int.
     */
    public void removeEnterpriseObjects(String type, int limit) {
        throw new RuntimeException("stub!");
    }

    public void removeEnterpriseObjects(String type, ArrayList<String> ids) {
        throw new RuntimeException("stub!");
    }

    public void removeFlagsForMid(String mid) {
        throw new RuntimeException("stub!");
    }

    public void removeSendLaterMessage(CCSendLaterMessage m) {
        throw new RuntimeException("stub!");
    }

    public void replaceAliases(ArrayList aliases, String accountId) {
        throw new RuntimeException("stub!");
    }

    public void replaceSendLaterMessages(ArrayList<CCSendLaterMessage> updatedSendLater, String accountId, ConcurrentHashMap newObjects) {
        throw new RuntimeException("stub!");
    }

    public void saveAccount(CCSession account) {
        throw new RuntimeException("stub!");
    }

    public void saveAccounts(ArrayList<CCSession> accounts) {
        throw new RuntimeException("stub!");
    }

    public void saveAlias(CCAlias alias) {
        throw new RuntimeException("stub!");
    }

    /**
     * Reads the key from attachment.uniqueKey() and forwards to the two-argument form, so
     * overriding that form also covers this one; a null attachment throws NullPointerException
     * here before any override runs.
     */
    public void saveAttachment(CCAttachment attachment) {
        saveAttachment(attachment, attachment.uniqueKey());
    }

    public void saveAttachment(CCAttachment attachment, String uniqueKey) {
        throw new RuntimeException("stub!");
    }

    public void saveAutoRecipient(CCAutoRecipient autoRecipient) {
        throw new RuntimeException("stub!");
    }

    public void saveContact(CCContact contact) {
        throw new RuntimeException("stub!");
    }

    public void saveContacts(ArrayList contactsToSave) {
        throw new RuntimeException("stub!");
    }

    public void saveDecryptedAttachment(CCAttachment attachment, String uniqueKey) {
        throw new RuntimeException("stub!");
    }

    public void saveEncryptedAttachment(CCEncryptedAttachment encryptedAttachment) {
        throw new RuntimeException("stub!");
    }

    public void saveEnterpriseObjects(ArrayList enterpriseObjects) {
        throw new RuntimeException("stub!");
    }

    public void saveFolder(CCFolder folder) {
        throw new RuntimeException("stub!");
    }

    public void saveFolders(ArrayList<CCFolder> foldersToSave) {
        throw new RuntimeException("stub!");
    }

    public void saveFullContact(CCFullContact fullContact) {
        throw new RuntimeException("stub!");
    }

    public void saveKey(CCKey key) {
        throw new RuntimeException("stub!");
    }

    public void saveMailboxCount(CCMailboxCount count) {
        throw new RuntimeException("stub!");
    }

    /**
     * The list is a raw ArrayList, so any element type compiles and an override must cast each
     * element; the next method takes the same kind of list.
     */
    public void savePGPKeyDomainsWithIdentifier(String email, ArrayList array) {
        throw new RuntimeException("stub!");
    }

    public void savePGPKeyMailboxesWithIdentifier(String email, ArrayList array) {
        throw new RuntimeException("stub!");
    }

    public void savePGPKeyWithIdentifier(String email, byte[] key) {
        throw new RuntimeException("stub!");
    }

    public void saveSendLaterMessage(CCSendLaterMessage message) {
        throw new RuntimeException("stub!");
    }

    public void saveSnippet(Object sn) {
        throw new RuntimeException("stub!");
    }

    public void saveSnippets(ArrayList snippetsToSave) {
        throw new RuntimeException("stub!");
    }

    public void saveThread(CCThread thread) {
        throw new RuntimeException("stub!");
    }

    public void setFlags(Flags flags, String mid) {
        throw new RuntimeException("stub!");
    }

    public Set<String> starredMidsForSession(CCSession session) {
        throw new RuntimeException("stub!");
    }

    public void synchronizeAttachmentChanges() {
        throw new RuntimeException("stub!");
    }

    public void synchronizeAttachmentChangesSync() {
        throw new RuntimeException("stub!");
    }

    public void synchronizeContactsChangesSync() {
        throw new RuntimeException("stub!");
    }

    public void synchronizeFlagChangesSync() {
        throw new RuntimeException("stub!");
    }

    public void synchronizeKeyChanges() {
        throw new RuntimeException("stub!");
    }

    public void synchronizeKeyChangesSync() {
        throw new RuntimeException("stub!");
    }

    public void synchronizePGPChangesSync() {
        throw new RuntimeException("stub!");
    }

    public void synchronizeRenderChangesSync() {
        throw new RuntimeException("stub!");
    }

    public void synchronizeThreadChanges() {
        throw new RuntimeException("stub!");
    }

    public void synchronizeThreadChangesSync() {
        throw new RuntimeException("stub!");
    }

    public void synchronizeUnsubscribeChangesSync() {
        throw new RuntimeException("stub!");
    }

    public void synchronizeUnsubscribeChangesSync(String sender) {
        throw new RuntimeException("stub!");
    }

    /**
     * Returns a new list, in iteration order, holding each element the predicate accepts; the loop
     * only reads the list. For elements k1, k2, k3 where the predicate passes k1 and k3, the
     * result is [k1, k3], and when the iterated list is empty the result is empty and the
     * predicate never runs.
     */
    public ArrayList<CCKey> temporaryKeysForPredicate(Predicate<CCKey> predicate, List<Object> temporaryKeys) {
        ArrayList<CCKey> matchingKeys = new ArrayList<>();
        // The double cast is unchecked, so the list is not inspected up front; an element that is
        // not a CCKey throws ClassCastException only when the loop reaches it.
        for (CCKey key : (List<CCKey>) (List) CCNullSafety.nullSafeModifiableList(temporaryKeys)) {
            // A null predicate throws NullPointerException at the first element but goes unnoticed
            // when the list is empty.
            if (predicate.test(key)) {
                matchingKeys.add(key);
            }
        }
        return matchingKeys;
    }

    public ArrayList topMailsToUnsubscribeWithLimit(int limit) {
        throw new RuntimeException("stub!");
    }

    public ArrayList<String> topSendersToUnsubscribe() {
        throw new RuntimeException("stub!");
    }

    public CCUidSet validUidsForFolder(CCFolder folder) {
        throw new RuntimeException("stub!");
    }

    /**
     * The two overloads differ only in setVal's type: a literal 1 picks this int form and "1" the
     * String form below.
     */
    public void writeFlag(int key, int setVal) {
        throw new RuntimeException("stub!");
    }

    public void writeFlag(int key, String setVal) {
        throw new RuntimeException("stub!");
    }

    public void writeKeyChangesSync(List<CCKey> keys) {
        throw new RuntimeException("stub!");
    }
}
