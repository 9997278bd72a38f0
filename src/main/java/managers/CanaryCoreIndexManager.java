/*
 * Turns fetched mail messages into the app's local index and keeps that index in step with the
 * server. A singleton reached through kIndex() maps each message to a mid hashed per account,
 * registers a key for its folder uid and flags, and builds headers, contacts, attachments and
 * threads in the caches before persisting them and refreshing views. Heavy work runs on the
 * session's indexQueue, either synchronously or asynchronously, and synchronizeKeysForMessages
 * runs before the threading pass built by getIndexThreadBlock. Other entry points update flags,
 * map uids after sends or moves, and purge mids that left a folder. A per-account map of
 * post-index actions, mirrored in preference entries named actions_..., lets an action asked for
 * before a message is indexed run once it reaches the inbox.
 */
package managers;

import Importance.CanaryCoreImportanceManager;

import caches.CanaryCoreAttachmentCache;
import caches.CanaryCoreEMLCache;
import caches.CanaryCoreHeaderCache;
import caches.CanaryCoreKeyCache;
import caches.CanaryCoreThreadCache;

import classes.CCMimeHelper;
import classes.CCUidSet;
import classes.TimeConverter;
import classes.mime.CCMimePart;

import com.google.gson.Gson;
import com.sun.mail.imap.IMAPMessage;

import gimap.GmailMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import managers.blocks.CCPostIndexActionType;
import managers.blocks.IndexThreadsCompletionBlock;
import managers.offline.CanaryCoreMoveManager;
import managers.preferences.CanaryCorePreferencesManager;
import managers.render.CCRenderHelper;
import managers.render.CanaryCoreRenderManager;
import managers.views.CanaryCoreViewManager;

import objects.CCFolder;
import objects.CCFolderObject;
import objects.CCGraphMigration;
import objects.CCHeader;
import objects.CCKey;
import objects.CCMessage;
import objects.CCNullSafety;
import objects.CCPlatformType;
import objects.CCPostIndexAction;
import objects.CCSession;
import objects.CCThread;
import objects.attachments.CCAttachment;

import shared.CCLog;
import shared.CCNotificationsManager;
import shared.CCProcessSafeSharedPreference;
import shared.CCRealm;
import shared.CCTime;
import shared.impls.CCProcessSafeSharedPreferenceImplementation;
import shared.impls.CanaryCoreWidgetManagerImplementation;

public class CanaryCoreIndexManager {

    private static volatile CanaryCoreIndexManager mInstance;

    /**
     * Pending post-index actions. The outer key is the action's key, which the queue methods set
     * to the account username. The inner key is the action's mid when it has one, otherwise its
     * uid. The inbox indexing pass removes an entry when it consumes it.
     */
    ConcurrentHashMap<String, ConcurrentHashMap> actions = new ConcurrentHashMap<>();

    /**
     * Messages received before this moment never raise a local notification, so a first sync of
     * old mail stays silent.
     */
    private final Date appStartTime = new Date(CCTime.getAppStartTime());


    /**
     * Restores actions stored by the queue...ForSession methods. Each preference key starting with
     * actions_ is parsed from JSON into the in-memory map and then removed. The field initializer
     * for actions has already run, so queueAction finds the map ready. Removals are batched and
     * written once with applyForSync, and only if at least one entry was found.
     */
    public CanaryCoreIndexManager(){

        CCProcessSafeSharedPreferenceImplementation preferences = CCProcessSafeSharedPreference.appProcessSafeDefaults();


        boolean performMigration = false;
        for (String key : preferences.getAllKeys()){
            if (key.startsWith("actions_")){


                String rawAction = preferences.getString(key, null);

                Gson gson = new Gson();

                CCPostIndexAction action = gson.fromJson(rawAction, CCPostIndexAction.class);

                queueAction(action);

                // The stored entry is dropped right after it is queued, so it is restored only by
                // the instance that reads it.
                preferences.removeForBatch(key);

                performMigration = true;
            }
        }

        if (performMigration) {
            preferences.applyForSync();
        }

    }
    /**
     * Double-checked locking on the volatile mInstance. The unlocked check avoids taking the lock
     * on every call. The second check inside the lock stops two threads that both saw null from
     * building two instances, which would also restore the stored actions twice.
     */
    private static CanaryCoreIndexManager getInstance(){
        if (mInstance == null) {
            synchronized (CanaryCoreIndexManager.class) {
                if (mInstance == null) {
                    mInstance = new CanaryCoreIndexManager();
                }
            }
        }
        return mInstance;
    }
    /**
     * Ensures a cache entry for every attachment of the message, regular ones first and then
     * inline ones, all tied to the message's unique id. The returned list keeps that order, and
     * reindex is passed straight to ensureAttachment.
     */
    private ArrayList<CCAttachment> indexAttachments(CCMessage message, boolean reindex){
        ArrayList<CCAttachment> attachments = new ArrayList<>();
        String mid = message.uniqueMessageId();

        ArrayList<CCMimePart> messageAttachments = message.getUnderlyingMessage().getAttachments();
        ArrayList<CCMimePart> inlineAttachments = message.getUnderlyingMessage().getInlineAttachments();


        for (CCMimePart messageAttachment : messageAttachments){
            CCAttachment attachment = CanaryCoreAttachmentCache.kFiles().ensureAttachment(messageAttachment, mid, reindex);
            attachments.add(attachment);
        }
        for (CCMimePart inlineAttachment : inlineAttachments){
            CCAttachment attachment = CanaryCoreAttachmentCache.kFiles().ensureAttachment(inlineAttachment, mid, reindex);
            attachments.add(attachment);
        }

        return attachments;
    }
    /**
     * Public accessor for the lazily created singleton.
     */
    public static CanaryCoreIndexManager kIndex(){
        return CanaryCoreIndexManager.getInstance();
    }
    static char[] quoteCharset;
    
    public void cleanAddress(InternetAddress from){
        if (from == null){
            return;
        }

        if (quoteCharset == null) {
            quoteCharset = "'".toCharArray();
        }

        from.setAddress(from.getAddress().replace("\\",""));

        from.setAddress(from.getAddress().replace("\"",""));

        // Strip leading and trailing single quotes.
        from.setAddress(from.getAddress().replaceAll("^'+",""));
        from.setAddress(from.getAddress().replaceAll("'+$",""));


    }
    /**
     * Applies cleanAddress to each entry. Every element must be an InternetAddress, or the cast
     * throws ClassCastException. A null array does nothing.
     */
    public void cleanAddresses(Address[] addresses){
        if (addresses != null) {
            for (Address address : addresses) {
                InternetAddress addressInternet = (InternetAddress) address;
                cleanAddress(addressInternet);
            }
        }

    }
    /**
     * Builds the threading pass over messages without running it. The returned block's call() does
     * the work on whichever thread runs it: indexMessagesSync runs it through executeSync on the
     * session's indexQueue, and indexMessagesAsync through executeAsync. uids is read by position
     * alongside messages, so count must advance once per message to keep the two lists aligned.
     * call() returns the touched threads that still hold messages.
     */
    public IndexThreadsCompletionBlock getIndexThreadBlock(ArrayList<MimeMessage> messages, ArrayList uids, CCFolder folder, boolean reindex, boolean shouldIndexContentForMessages, CCSession session){

        // In this block, folder type 3 is treated as the sent folder and type 1 as the inbox (see
        // isInbox below).
        boolean isSentFolder = folder.type() == 3;

        // These collections are created when the block is built, not on each call(). They gather
        // results across all messages; new headers and attachments are text-indexed once the loop
        // ends.
        Set headers = new HashSet();
        Set newHeaders = new HashSet();
        Set sentMids = new HashSet<>();
        Set<CCAttachment> attachments = new HashSet<>();

        // Threads of IMAP messages whose uid the folder's search index already held. They are
        // handed to didDownloadThreads after the loop.
        ConcurrentHashMap<Long, CCThread> indexedThreadsForUids = new ConcurrentHashMap<>();


        final String username = session.username();
        final boolean isInbox = folder.type() == 1;
        
        return new IndexThreadsCompletionBlock() {
            @Override
            public Set call() {

                Set threads = new HashSet();
                HashSet messageSet = new HashSet();

                int count = 0;

                for (MimeMessage message : messages){
                    try {
                        // The mid hashes the Message-ID together with the username, so the same
                        // message in two accounts gets two different mids. Every cache below is
                        // keyed by it.
                        String mid = CanaryCoreRelationsManager.MID_HASH(CCMimeHelper.getMessageID(message) + "_" + session.username());

                        // Only non-IMAP messages are rendered and saved from their raw data here.
                        boolean shouldProcessImages = !(message instanceof IMAPMessage) && !shouldIndexContentForMessages;

                        boolean isScheduledFolder = folder.isScheduleFolder();

                        long gTid = -1;
                        if (message instanceof GmailMessage) {
                            GmailMessage gMessage = (GmailMessage)message;
                            gTid = CCMimeHelper.getGTid(gMessage);
                        }
                        // A missing Gmail thread id and a zero one both end up as -1, so
                        // ensureThreadFor sees a single value for "no thread id".
                        if (gTid == 0){
                            gTid = -1;
                        }

                        ArrayList<String> unsubscribeHeaders = CCMimeHelper.getUnsubscribe(message);

                        String verificationLink = CCMimeHelper.extraHeaderValueForName(message, "X-Canary-Verification-Link");

                        boolean shouldRemoveAllFolders = false;
                        // A message with this header takes part in a link verification. The part
                        // of its Message-ID before the first @ is passed to continueAuth along
                        // with the link. The answer later decides whether the thread is moved and
                        // then removed from trash.
                        if ((verificationLink != null) && (verificationLink.length() > 0)){

                            String originalMessageId = CCMimeHelper.getMessageID(message);

                            if (originalMessageId != null){

                                String[] components = originalMessageId.split("@");
                                originalMessageId = components[0];

                                shouldRemoveAllFolders = CanaryCoreLinkManager.kLinks().continueAuth(session.username(), verificationLink, originalMessageId);
                            }

                        }


                        // Each unsubscribe entry is registered against the mid. A non-empty list
                        // also gives the thread category 2 further down.
                        for (String header : unsubscribeHeaders){
                            CanaryCoreUnsubscribeManager.kUnsubscribe().registerUnsubscribeHeader(header, mid);
                        }


                        long uid = -1;
                        boolean checkForContentIndex = false;

                        //We only have uids for IMAP messages at this stage. Otherwise we can generate local ones.
                        if (message instanceof IMAPMessage) {

                            // For IMAP the uid is taken from the parallel uids list at this
                            // message's position, with -1 passed as the default when no entry is
                            // there.
                            uid = (Long) CCNullSafety.getList(uids, count, -1L);


                            // Remembered so the thread can be reported to the search index after
                            // the loop.
                            checkForContentIndex = folder.index.searchIndex.containsIndex(uid);

                        }
                        else if (uids != null){
                            uid = (long) uids.get(count);
                        }
                        else {
                            uid = CanaryCoreSendingManager.kSender().generateUid();
                        }


                        // Starts from the Sender header. It is replaced below by the first From
                        // address when there is one.
                        InternetAddress from = CCMimeHelper.getCleanAddress((InternetAddress)message.getSender());


                        InternetAddress[] fromA = CCMimeHelper.getCleanAddresses((InternetAddress[])message.getFrom());
                        InternetAddress[] tos = CCMimeHelper.getCleanAddresses((InternetAddress[]) message.getRecipients(MimeMessage.RecipientType.TO));
                        InternetAddress[] ccs = CCMimeHelper.getCleanAddresses((InternetAddress[]) message.getRecipients(MimeMessage.RecipientType.CC));
                        InternetAddress[] bccs = CCMimeHelper.getCleanAddresses((InternetAddress[])message.getRecipients(MimeMessage.RecipientType.BCC));

                        // Prefer the first From address over the Sender header.
                        if ((fromA != null) && (fromA.length > 0)){
                            from = fromA[0];
                        }


                        // Contact ids for the sender and the recipients are stored on the header.
                        // A positive contactId means the sender mapped to a contact.
                        int contactId = CanaryCoreContactManager.kContacts().mapContact(from);
                        ArrayList<Integer> toContacts = CanaryCoreContactManager.kContacts().mapContacts(tos);
                        ArrayList<Integer> ccContacts = CanaryCoreContactManager.kContacts().mapContacts(ccs);
                        ArrayList<Integer> bccContacts = CanaryCoreContactManager.kContacts().mapContacts(bccs);


                        // When the account's own address sent the message, the sender's contact
                        // gets flag 1 and each Reply-To address gets flag 2. Any other mapped
                        // sender gets flag 4.
                        if ((contactId > 0) && (from != null) && (session.username() != null) && (from.getAddress().equals(session.username()))) {


                            CanaryCoreContactManager.kContacts().setFlag(1, contactId);


                            Address[] replyTs = message.getReplyTo();
                            for (Address address : replyTs) {
                                CanaryCoreContactManager.kContacts().setFlag(2, address.toString());
                            }
                        } else if (contactId > 0) {

                            CanaryCoreContactManager.kContacts().setFlag(4, contactId);

                        }


                        // Builds the CCMessage model for the raw message. Without a unique id the
                        // message cannot be keyed, so it is skipped.
                        CCMessage ccMessage = CanaryCoreEMLCache.kEML().message(message, null, session.username(), null, reindex);

                        if (ccMessage.uniqueMessageId() == null){

                            // count still advances so the next message reads its own entry in
                            // uids.
                            count += 1;

                            continue;

                        }
                        int numAttachments = ccMessage.getUnderlyingMessage().getNumAttachments();

                        count += 1;


                        // On reindex, the old attachment rows for this mid are deleted and the
                        // deletion is synchronized before indexAttachments rebuilds them below.
                        if (reindex){
                            CanaryCoreAttachmentCache.kFiles().deleteAttachmentsForMid(mid);
                            CCRealm.kRealm().synchronizeAttachmentChangesSync();
                        }


                        try {
                            // Runs only for non-IMAP messages that are not marked for content
                            // indexing. The raw bytes are rendered, and the message is saved in
                            // the render callback. A failure here is printed and indexing of the
                            // message goes on.
                            if (shouldProcessImages){

                                try {


                                    byte[] data = CCMimeHelper.getData(message);

                                    String finalMid = mid;


                                    CCRenderHelper.renderData(message, data, ccMessage, () -> CanaryCoreEMLCache.kEML().saveMessage(ccMessage, finalMid));

                                }
                                catch (Exception ex){
                                    ex.printStackTrace();
                                }


                            }
                        }
                        catch (Exception ex){
                            continue;
                        }



                        // Record hashed keys for the recipients.
                        if (!ccMessage.isSelfSender() && !reindex) {

                            Iterator toIterator = ccMessage.getUnderlyingMessage().getTo().iterator();

                            while (toIterator.hasNext()){
                                Address to = (Address) toIterator.next();
                                String hashedMid = CanaryCoreRelationsManager.MID_HASH(to + "_" + session.username());
                                sentMids.add(CanaryCoreRelationsManager.kRelations().md5ForHash(hashedMid));
                            }
                        }


                        // The second argument is session.useExchange, not this block's reindex
                        // flag, so for Exchange sessions ensureAttachment is asked to reindex on
                        // every pass.
                        attachments.addAll(indexAttachments(ccMessage, session.useExchange));


                        // Times are passed as seconds. header.created is true only when this call
                        // made a new header, and that drives the first-seen work below.
                        CCHeader header = CanaryCoreHeaderCache.kHeaders().headerWithMid(mid, TimeConverter.getInstance().dateToSeconds(ccMessage.receivedDate()), TimeConverter.getInstance().dateToSeconds(ccMessage.sentDate()), ccMessage.subject(), contactId, toContacts, ccContacts, bccContacts, ccMessage.flags, numAttachments, session.username(), ccMessage.isEncrypted(), reindex, ccMessage.inReplyTo().size() > 0, new ArrayList<>(ccMessage.hashedInReplyTo()));


                        // Captured before created is reset so the notification check still knows
                        // the header is new.
                        boolean shouldNotifyHeader = header.created;
                        if (header.created) {

                            newHeaders.add(header);

                            // Only headers indexed in the inbox register their mid with a received
                            // time.
                            if (folder.type() == 1) {
                                CCRealm.kRealm().registerMid(header.mid, header.receivedTime);
                            }

                            // Mail from someone else counts toward the sender's received total.
                            // Mail from the account or an alias, when not in the sent folder,
                            // counts toward each recipient's sent total.
                            if (!header.isSelfOrAliasSender()) {
                                CanaryCoreContactManager.kContacts().incrementReceivedForMailbox(header.senderEmail());
                            }
                            else if (folder.type != 3) {
                                for (InternetAddress address : header.receipients()) {
                                    CanaryCoreContactManager.kContacts().incrementSentForMailbox(address.getAddress());
                                }
                            }



                            // Link this message to the message it replies to.
                            if (ccMessage.inReplyTo().size() > 0) {
                                String sUnique = (String) CCNullSafety.safeFirstObject(ccMessage.inReplyTo());


                                if (sUnique != null) {

                                    // The angle brackets are stripped before the value is hashed
                                    // with the username, so <abc@host> is hashed as abc@host_ plus
                                    // the username. The resulting key links this header as a reply
                                    // to that message.
                                    if (sUnique.startsWith("<")){
                                        sUnique = sUnique.substring(1);
                                    }
                                    if (sUnique.endsWith(">")){
                                        sUnique = sUnique.substring(0, sUnique.length() - 1);
                                    }


                                    String hashedKey = CanaryCoreRelationsManager.MID_HASH(sUnique + "_" + folder.session().username());

                                    CCRealm.kRealm().didReplyToMid(hashedKey, header.mid);
                                }



                            }


                            CanaryCoreImportanceManager.kImportance().addMid(header.mid, header.senderEmail());
                        }

                        // Reset so the same header object is not taken as new a second time.
                        header.created = false;


                        CCThread thread = CanaryCoreThreadCache.kThreads().ensureThreadFor(mid, session.username(), gTid, reindex || isScheduledFolder);

                        // For Gmail, a message's folders come from its labels. The paths for those
                        // labels, the current folder, and the archive path when indexing the sent
                        // folder are written as the mid's keys through resetFolders, along with
                        // the message's gid, thread id and flags.
                        if (message instanceof GmailMessage){

                            GmailMessage gmessage = (GmailMessage) message;

                            String[] labels = CCMimeHelper.getGLabels(gmessage);

                            if (labels != null){


                                Set<String> paths = new HashSet<>(session.pathsForLabels(new ArrayList<>(Arrays.asList(labels))));
                                paths.add(folder.path());

                                if (isSentFolder) {
                                    paths.add(session.archive().path());
                                }

                                session.ensureDefaultPathsForPaths(paths);

                                long gid = CCMimeHelper.getGid(gmessage);
                                long tid = CCMimeHelper.getGTid(gmessage);

                                Flags flags = CCMimeHelper.getFlags(message);

                                CanaryCoreKeyCache.kKeys().resetFolders(paths, mid, session.username(), flags, gid, 0, tid);

                                // A Gmail message notifies only if its labels place it in the
                                // inbox, even when it is indexed from another folder.
                                boolean inInbox = paths.contains(session.inbox().path());
                                shouldNotifyHeader &= inInbox;

                            }
                        }

                        if (unsubscribeHeaders.size() > 0){
                            thread.ensureCategory(2);
                        }

                        // The three result sets gain this message's header, thread and model.
                        CCNullSafety.putSet(headers, header);
                        CCNullSafety.putSet(threads, thread);
                        CCNullSafety.putSet(messageSet, ccMessage);

                        // Notifies only when four conditions hold: the folder allows it for this
                        // uid, the header is new (and, for Gmail, in the inbox), the message is
                        // not a verification mail, and it was received after the app started.
                        if (shouldNotifyForUid(uid, folder) && shouldNotifyHeader){


                            if ((verificationLink == null) || (verificationLink.length() == 0)) {
                                if (TimeConverter.getInstance().secondsToDate(header.receivedTime).after(appStartTime)) {
                                    CCNotificationsManager.kNotifier().sendLocalNotificationForHeader(header);

                                }
                            }

                        }

                        // Post-index actions apply only to messages indexed in the inbox. The uid
                        // key is tried before the mid key, and remove() makes each queued entry
                        // run at most once.
                        if (isInbox) {

                            CCPostIndexAction action = null;

                            if ((actions.get(username) != null)) {

                                if (actions.get(username).containsKey(uid)) {
                                    action = (CCPostIndexAction) actions.get(username).remove(uid);
                                } else if (actions.get(username).containsKey(mid)) {
                                    action = (CCPostIndexAction) actions.get(username).remove(mid);

                                }
                            }

                            if (action != null){

                                CCLog.d("CCPostIndexAction: ", action.key);

                                // An open action makes the thread active with type 1, sets the
                                // inbox and the thread as active, and calls ensureUnread(true,
                                // ...) for this single uid.
                                if (action.type == CCPostIndexActionType.ACTION_OPEN){

                                    //Set the type to ACTIVE.
                                    thread.setActiveType(1);

                                    //Make the inbox and this thread active.
                                    CanaryCoreActiveManager.kCore().setActiveFolderObject(session.inbox());
                                    CanaryCoreActiveManager.kCore().setActiveThread(thread);

                                    CCUidSet uidSet = CCUidSet.newSet(uid);

                                    folder.index.ensureUnread(true, uidSet);

                                }
                                else if (action.type == CCPostIndexActionType.ACTION_MARK_AS_READ){

                                    thread.addFlag(new Flags(Flags.Flag.SEEN));

                                }
                                else if (action.type == CCPostIndexActionType.ACTION_DELETE){

                                    // Delete passes code 6 and archive passes code 7 to
                                    // moveThreads. Both callbacks are empty.
                                    CanaryCoreMoveManager.kMover().moveThreads(CCNullSafety.newList(new CCThread[]{thread}), folder, null, 6, false, () -> {

                                    });

                                }
                                else if (action.type == CCPostIndexActionType.ACTION_ARCHIVE_INDEX){

                                    CanaryCoreMoveManager.kMover().moveThreads(CCNullSafety.newList(new CCThread[]{thread}), folder, null, 7, false, () -> {

                                    });

                                }

                            }

                        }



                        // For verification mails in a folder of type 6, the thread is removed from
                        // that folder. Otherwise, when continueAuth returned true, the thread is
                        // moved with code 6 and then removed from the session's trash, which is
                        // then synchronized with the server.
                        if (verificationLink != null && verificationLink.length() > 0){

                            if (folder.type == 6) {
                                CanaryCoreMoveManager.kMover().removeThreads(CCNullSafety.newList(new CCThread[]{thread}), folder, 6, false, () -> {

                                });
                            }
                            else if (shouldRemoveAllFolders) {
                                CanaryCoreMoveManager.kMover().moveThreads(CCNullSafety.newList(new CCThread[]{thread}), folder, null, 6, false, () -> {
                                    CCSession folderSession = folder.session();
                                    CCFolder trash = folderSession != null ? folderSession.trash() : null;



                                    if (trash != null) {
                                        CanaryCoreMoveManager.kMover().removeThreads(CCNullSafety.newList(new CCThread[]{thread}), trash, trash.type(), false, () -> {
                                            trash.synchronizeServer();
                                        });
                                    }
                                });

                            }

                        }

                        if (checkForContentIndex){
                            indexedThreadsForUids.put(uid, thread);
                        }

                        // For messages rendered in this block, the modseq for the mid is bumped
                        // after all other work on that message.
                        if (shouldProcessImages){
                            CanaryCoreKeyCache.kKeys().incrementModseqForMid(mid);
                        }

                        CCLog.d("[Index]", "index completed for " + uid);
                    }
                    catch (Exception ex){
                        // A failing message is printed and skipped, and the rest of the batch is
                        // still indexed.
                        ex.printStackTrace();

                        continue;


                    }
                }


                // Text indexing runs once for the whole batch, covering only the headers first
                // created in this pass and the collected attachments.
                CanaryCoreTextIndexer.kTextIndexer().indexHeaders(new ArrayList<>(newHeaders));
                CanaryCoreTextIndexer.kTextIndexer().indexAttachments(new ArrayList<>(attachments));

                // Iterates over a copy because removing from threads while iterating it would
                // throw ConcurrentModificationException. Threads with a zero message count are
                // left out of both persistence and the result.
                Set<CCThread> addedThreads = new HashSet<>(threads);
                for (CCThread thread : addedThreads){

                    if (thread.messageCountForType() == 0){
                        threads.remove(thread);
                    }
                }

                // Key changes are synchronized before threads are persisted. Then threads,
                // contacts, attachments and unsubscribe changes are each synchronized with their
                // own call.
                CCRealm.kRealm().synchronizeKeyChangesSync();
                CanaryCoreThreadCache.kThreads().persistThreads(new ArrayList<>(threads));
                CCRealm.kRealm().synchronizeThreadChangesSync();

                CCRealm.kRealm().synchronizeContactsChangesSync();

                CCRealm.kRealm().synchronizeAttachmentChangesSync();

                CCRealm.kRealm().synchronizeUnsubscribeChangesSync();


                // Only the active folder gets its thread headers updated directly.
                if (folder.isActive()){
                    folder.updateThreadHeaders(CCNullSafety.newSet(threads));
                }

                // On Android, the widget's threads are saved after an inbox batch that kept at
                // least one thread.
                if (CanaryCorePreferencesManager.platformType == CCPlatformType.ANDROID){

                    if ((folder.type == 1) && (threads.size() > 0)) {
                        CanaryCoreWidgetManagerImplementation.kWidgets().saveThreads();
                    }
                }

                // Called even when the map is empty, with the uid-to-thread entries for uids the
                // search index already held.
                folder.index.searchIndex.didDownloadThreads(indexedThreadsForUids);


                CanaryCoreActiveManager.kCore().withActiveFolder(CCFolderObject::refresh);

                CanaryCoreViewManager.kViews().refreshMailViewsForActiveFolder(folder);
                CanaryCoreKeyCache.kKeys().updateCountsForFolder(folder, true);

                CCLog.d("[Index]", "index completed for " + uids);


                return threads;
            }
        };


    }

    /**
     * Passes true for shouldSynchronizeServer.
     */
    public boolean indexFlags(ArrayList messages, ArrayList<Long> uids, CCFolder folder){
        return indexFlags(messages, uids, folder, true);
    }
    /**
     * Refreshes the flags of known messages and, for Gmail, their label-derived folders. The work
     * runs inside executeSync on the session's indexQueue, and the lambda's Boolean result is
     * unboxed and returned. Returns false when messages or folder is null.
     */
    public boolean indexFlags(ArrayList<MimeMessage> messages, ArrayList<Long> uids, CCFolder folder, boolean shouldSynchronizeServer){

        if ((messages == null) || (folder == null)) {
            return false;
        }

        boolean result = (boolean)folder.session().indexQueue.executeSync(() -> {
            folder.session().isGmail();

            // Keys and flags for every message are registered first, with reindex off.
            boolean didSendMessages = synchronizeKeysForMessages(messages, uids, null, folder, false);

            Set<String> additionalMIDs = new HashSet<>();
            boolean hasResetKeys = false;

            boolean isSentFolder = (folder.type() == 3);

            int count = -1;

            // Every element is used as an IMAPMessage here, so a non-IMAP MimeMessage in the list
            // throws ClassCastException.
            for (IMAPMessage message : (ArrayList<IMAPMessage>) (ArrayList) messages){



                String mid = CanaryCoreRelationsManager.MID_HASH(CCMimeHelper.getMessageID(message) + "_" + folder.session().username());

                // count starts at -1 and is bumped before use, so it equals the message's position
                // in uids, skipped messages included.
                count += 1;



                // No index work happens for a message without a mid. Its uid is logged when one
                // exists at that position.
                if (mid == null){
                    if (CCNullSafety.getList(uids, count) != null) {
                        CCLog.d("indexFlags: ", "Missing mapping for uid: " + CCNullSafety.getList(uids, count));
                    }

                    continue;
                }


                CanaryCoreThreadCache.kThreads().threadTidForMid(mid);


                if (message instanceof GmailMessage){
                    GmailMessage gmessage = (GmailMessage) message;

                    String[] labels = CCMimeHelper.getGLabels(gmessage);

                    Set<String> paths = new HashSet<>();

                    if (labels != null) {

                        paths.addAll(folder.session().pathsForLabels(new ArrayList<>(Arrays.asList(labels))));

                    }

                    // The current folder is always among the paths. For the sent folder, the
                    // archive path is added after ensureDefaultPathsForPaths, and only if the
                    // session has an archive.
                    paths.add(folder.path());

                    folder.session().ensureDefaultPathsForPaths(paths);


                    if (isSentFolder && folder.session().archive() != null) {
                        paths.add(folder.session().archive().path());
                    }

                    long gid = CCMimeHelper.getGid(gmessage);
                    long tid = CCMimeHelper.getGTid(gmessage);

                    Flags flags = CCMimeHelper.getFlags(message);

                    boolean indexSuccessful = CanaryCoreKeyCache.kKeys().resetFolders(paths, mid, folder.session().username(), flags, gid, 0, tid);

                    // Only mids whose folders were reset get their thread persisted below. Any
                    // success also triggers a refresh of the selection view.
                    if (indexSuccessful) {
                        additionalMIDs.add(mid);
                    }

                    hasResetKeys |= indexSuccessful;
                }
            }


            // Key changes are synchronized before threads are persisted from them.
            CCRealm.kRealm().synchronizeKeyChangesSync();


            for (String mid : additionalMIDs){
                CanaryCoreThreadCache.kThreads().persistThreadForMid(mid);
            }

            CCRealm.kRealm().synchronizeThreadChangesSync();


            if (hasResetKeys) {
                CanaryCoreViewManager.kViews().refreshMailSelectionView();
            }

            if (didSendMessages) {
                folder.session().starred().refresh();
            }


            CanaryCoreActiveManager.kCore().refreshActiveFolder();


            CanaryCoreViewManager.kViews().refreshMailViewsForActiveFolder(folder);

            return didSendMessages;

        });

        return result;
    }

    /**
     * The overloads below fill in defaults: no flags, no private keys, reindex false and no
     * content indexing. Each returns an empty set for null messages or folder, and all of them end
     * in indexMessagesSync.
     */
    public Set indexMessages(ArrayList<MimeMessage> messages, ArrayList uids, ArrayList<Flags> flags, ArrayList privateKeys, CCFolder folder, boolean reindex, boolean shouldIndexContentForMessages) throws MessagingException {

        return indexMessagesSync(messages, uids, flags, privateKeys, folder, reindex, shouldIndexContentForMessages);
    }
    public Set indexMessages(ArrayList messages, ArrayList uids, ArrayList<Flags> flags, CCFolder folder, boolean reindex) throws MessagingException {
        if ((messages == null) || (folder == null)) {
            return new HashSet();
        }
        return indexMessages(messages, uids, flags, null, folder, reindex, false);
    }
    public Set indexMessages(ArrayList messages, ArrayList uids, CCFolder folder, boolean reindex) throws MessagingException {
        if ((messages == null) || (folder == null)) {
            return new HashSet();
        }
        return indexMessages(messages, uids, null, folder, reindex);
    }

    public Set indexMessages(ArrayList messages, CCFolder folder) throws MessagingException {
        if ((messages == null) || (folder == null)) {
            return new HashSet();
        }
        return indexMessages(messages, folder, false);
    }

    public Set indexMessages(ArrayList messages, CCFolder folder, boolean reindex) throws MessagingException {
        if ((messages == null) || (folder == null)) {
            return new HashSet();
        }
        return indexMessages(messages, null, folder, reindex);
    }

    /**
     * Registers keys and flags on the calling thread and synchronizes attachment changes. It then
     * queues the threading pass on the session's indexQueue and returns without waiting, with
     * reindex and content indexing off. Null messages, folder or session make it return at once.
     */
    public void indexMessagesAsync(ArrayList<MimeMessage> messages, ArrayList uids,  CCFolder folder) throws MessagingException {

        if (messages == null){
            return;
        }
        if (folder == null){
            return;
        }
        CCSession session = folder.session();

        if (session == null){
            return;
        }

        synchronizeKeysForMessages(messages, uids, null, folder, false);

        CCRealm.kRealm().synchronizeAttachmentChangesSync();

        IndexThreadsCompletionBlock block = getIndexThreadBlock(messages, uids, folder, false, false, session);


        folder.session().indexQueue.executeAsync(block::call);

    }



    /**
     * Full synchronous index: guards, uid derivation, key registration, attachment sync, and then
     * the threading block run with executeSync, whose thread set is returned. Null messages,
     * folder or session, or a folder for which isEWSFolderOfGraphAccount holds, give an empty set.
     */
    public Set indexMessagesSync(ArrayList<MimeMessage> messages, ArrayList uids, ArrayList<Flags> flags, ArrayList<String> privateKeys, CCFolder folder, boolean reindex, boolean shouldIndexContentForMessages) throws MessagingException {

        if (messages == null){
            return new HashSet();
        }
        if (folder == null){
            return new HashSet();
        }
        CCSession session = folder.session();

        if (session == null){
            return new HashSet();
        }

        if (CCGraphMigration.isEWSFolderOfGraphAccount(folder)) {
            return new HashSet();
        }

        // When no uids are given and the first message is IMAP, uids are read from each message's
        // folder so the list lines up with messages; non-IMAP entries get -1. If a read fails, the
        // list stays shorter, and later positions rely on the default passed to getList.
        if ((uids == null) && (messages.size() > 0) && (messages.get(0) instanceof IMAPMessage)){
            uids = new ArrayList();
            try {
                for (MimeMessage message : messages) {
                    if (message instanceof IMAPMessage){
                        uids.add(((UIDFolder)message.getFolder()).getUID(message));
                    }
                    else {
                        uids.add(-1L);
                    }

                }
            } catch (MessagingException e) {
                e.printStackTrace();
                CCLog.e("[Index]", "index message sync: MessagingException: " + e.getMessage());
            }
        }



        // Key and flag registration comes before the threading block, and pending attachment
        // changes are synchronized in between.
        synchronizeKeysForMessages(messages, uids, flags, folder, reindex);

        CCRealm.kRealm().synchronizeAttachmentChangesSync();

        IndexThreadsCompletionBlock block = getIndexThreadBlock(messages, uids, folder, reindex, shouldIndexContentForMessages, session);

        Set result = (Set) folder.session().indexQueue.executeSync(block::call);

        return result;
    }


    /**
     * Purges the mids of keys in this folder whose uids are in staleMessages, except drafts.
     * purgeMids still runs with an empty list: it removes no mids but still purges the folder's
     * temporary keys. Errors are printed rather than thrown.
     */
    public void indexStaleUids(CCUidSet staleMessages, CCFolder folder){
        if ((staleMessages == null) || (folder == null)){
            return;
        }


        ArrayList<String> mids = new ArrayList<>();


        if (staleMessages.size() > 0) {
            CCLog.d("[Index]", "Folder: " + folder.toString() + " || Vanished: " + staleMessages.size());

            List<CCKey> keys = CanaryCoreKeyCache.kKeys().keysForFolder(folder, staleMessages);


            // Collect the mids, skipping those that belong to drafts.

            for (CCKey key : keys) {

                String mid = key.mid;

                if (folder.draftMids.containsObject(mid)) {
                    continue;
                }


                mids.add(mid);
            }

        }

        try {

            purgeMids(mids, folder);

        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }
    /**
     * Same steps as indexStaleUids, but for every uid from folder.localUids(), and with no
     * exception guard around purgeMids.
     */
    public void indexStaleUidsForFolder(CCFolder folder){


        if (folder == null){
            return;
        }
        if (folder.localUids().size() > 0) {
            CCLog.d("indexStaleUidsForFolder: ", "FOLDER: " + folder.path() + " || Purging: " + folder.localUids().size());
        }

        ArrayList<String> mids = new ArrayList<>();

        List<CCKey> keys = CanaryCoreKeyCache.kKeys().keysForFolder(folder, folder.localUids());

        // Collect the mids, skipping those that belong to drafts.

        for (CCKey key : keys) {

            String mid = key.mid;

            if (folder.draftMids.containsObject(mid)) {
                continue;
            }


            mids.add(mid);
        }

        purgeMids(mids, folder);


    }
    public void indexUids(ArrayList uids, ArrayList mids, ArrayList<Flags> flags, CCFolder folder){
        indexUids(uids, mids, flags, true,folder);
    }
    /**
     * uids, mids and flags are parallel lists read by index, so mids and flags must be at least as
     * long as uids. When mappingIdsAreRawMids is true, each mid is hashed with the username as at
     * indexing; otherwise it is used as given. The uid is parsed from toString(), so Long, Integer
     * or numeric String entries all work. The loop runs inside executeSync, with key and flag
     * changes synchronized before and after.
     */
    public void indexUids(ArrayList uids, ArrayList mids, ArrayList<Flags> flags, boolean mappingIdsAreRawMids, CCFolder folder){
        if ((uids == null) || (mids == null) || (flags == null) || (folder == null)){
            return;
        }

        boolean inboxDecidesReadState = CanaryCoreKeyCache.inboxMayDecideReadState(folder);

        folder.session().indexQueue.executeSync(() -> {
            CCRealm.kRealm().synchronizeKeyChangesSync();
            CCRealm.kRealm().synchronizeFlagChangesSync();

            for (int index = 0; index < uids.size(); index++) {


                String mid = null;

                if (mappingIdsAreRawMids) {
                    mid = CanaryCoreRelationsManager.MID_HASH(mids.get(index) + "_" + folder.session().username());
                }
                else {
                    mid = (String) mids.get(index);
                }

                long uid = Long.parseLong(uids.get(index).toString());

                Flags f = (Flags) flags.get(index);

                if (f != null) {

                    // Handles a read-state conflict. When the folder may let the inbox decide read
                    // state, the stored and incoming SEEN disagree, and inboxDecidesReadState
                    // holds for this mid, the stored SEEN wins. Example: stored SEEN with incoming
                    // {FLAGGED} gives {FLAGGED, SEEN}. All other flags come from the incoming set.
                    if (inboxDecidesReadState) {

                        Flags existingFlags = CCRealm.kRealm().flagsForMid(mid);

                        boolean shouldOverrideFlags = existingFlags.contains(Flags.Flag.SEEN) != f.contains(Flags.Flag.SEEN);

                        if (shouldOverrideFlags) {

                            boolean remoteDecidesAboutReadState = CanaryCoreKeyCache.kKeys().inboxDecidesReadState(folder, mid);

                            if (remoteDecidesAboutReadState) {

                                Flags cleanFlags = new Flags(flags.get(index));

                                if (existingFlags.contains(Flags.Flag.SEEN)) {
                                    cleanFlags.add(Flags.Flag.SEEN);
                                } else {
                                    cleanFlags.remove(Flags.Flag.SEEN);
                                }

                                f = cleanFlags;
                            }

                        }
                    }
                }

                // The key is registered with zeros for the last three arguments. Then the possibly
                // adjusted flags are set on the header, and a null f is passed on as it is.
                CanaryCoreKeyCache.kKeys().registerKeyUid(uid, folder.getUidValidity(), folder.path(), mid, folder.session().username(), 0, 0L, 0);

                CanaryCoreHeaderCache.kHeaders().setFlags(f, mid);
            }

            CCRealm.kRealm().synchronizeKeyChangesSync();
            CCRealm.kRealm().synchronizeFlagChangesSync();

            return null;
        });

    }
    /**
     * Registers uid for mid in this folder, then persists and redraws the mid's thread if one
     * exists. As the log text shows, this serves sent messages. A zero uid is logged but still
     * registered.
     */
    public void mapUid(long uid, CCFolder folder, String mid){
        if ((folder == null) || mid == null){
            return;
        }

        if (uid == 0){
            CCLog.d("mapUid: ", "Invalid uid being used to process sent message");
        }


        CanaryCoreKeyCache.kKeys().registerKeyUid(uid, folder.getUidValidity(), folder.path(), mid, folder.session().username(), 0, 0L, 0);


        CCRealm.kRealm().synchronizeKeyChangesSync();


        CCThread thread = CanaryCoreThreadCache.kThreads().threadForMid(mid);

        if (thread != null) {


            CanaryCoreThreadCache.kThreads().persistThread(thread);
            CCRealm.kRealm().synchronizeThreadChangesSync();

            Set<CCThread> threads = new HashSet<>();
            threads.add(thread);

            folder.updateThreadHeaders(threads);
        }



    }

    /**
     * Moves keys to target using a map from old uid to new uid. Each key with a positive mapping
     * gets a new key in target that keeps its mid, session, gid and gFlags, and the old key is
     * removed. Keys without a mapping read as 0 from getMap and stay as they are.
     */
    public void mapUidsUsingDict(ConcurrentHashMap<Long, Long> mappings, ArrayList<CCKey> keysToMove, CCFolder target) {
        if ((mappings == null) || (keysToMove == null) || (target == null)) {
            return;
        }

        Set<CCThread> mappedThreads = new HashSet<>();

        for (CCKey key : keysToMove) {

            long newUid = CCNullSafety.getMap(mappings, key.uid, 0L);

            if (newUid > 0) {
                CanaryCoreKeyCache.kKeys().registerKeyUid(newUid, target.getUidValidity(), target.path(), key.mid, key.session, 0, key.gid, key.gFlags());

                mappedThreads.add(CanaryCoreThreadCache.kThreads().threadForMid(key.mid));

                CanaryCoreKeyCache.kKeys().removeKey(key);
            }
        }


        // Key changes are synchronized before the moved threads are persisted and target's headers
        // are updated.
        CCRealm.kRealm().synchronizeKeyChangesSync();

        CanaryCoreThreadCache.kThreads().persistThreads(new ArrayList<>(mappedThreads));
        CCRealm.kRealm().synchronizeThreadChangesSync();


        target.updateThreadHeaders(mappedThreads);
    }

    /**
     * Purges a single mid unless it belongs to the folder's drafts.
     */
    public void purgeMid(String mid, CCFolder folder){
        if ((mid == null) || (folder == null)){
            return;
        }

        if (folder.draftMids.containsObject(mid)){
            return;
        }

        ArrayList<String> mids = new ArrayList<>();
        mids.add(mid);

        purgeMids(mids, folder);

    }
    /**
     * Runs asynchronously on the session's indexQueue. The mids' keys in this folder are removed
     * and temporary keys are purged even when mids is empty. Key changes are synchronized first so
     * the valid-key count below sees the removals.
     */
    public void purgeMids(ArrayList<String> mids, CCFolder folder){
        if ((mids == null) || (folder == null)) {
            return;
        }

        folder.session().indexQueue.executeAsync(() -> {

            CanaryCoreKeyCache.kKeys().removeKeysForFolder(folder.path(), mids);


            CanaryCoreKeyCache.kKeys().purgeTemporaryKeysForFolder(folder);
            CCRealm.kRealm().synchronizeKeyChangesSync();


            if (mids.size() > 0) {
                CCLog.d("purgeMids: ", "FOLDER: " + folder.path() + " || Purging: " + mids);

                for (String mid : mids) {
                    CanaryCoreThreadCache.kThreads().persistThreadForMid(mid);

                    // A mid with no valid key left is removed completely: keys, attachments,
                    // render data, EML, header and search results. A mid that still has valid keys
                    // keeps its data, and only its thread is persisted.
                    if (CanaryCoreKeyCache.kKeys().numValidKeysForMid(mid) == 0) {

                        CCThread thread = CanaryCoreThreadCache.kThreads().threadForMid(mid);

                        CCLog.d("purgeMids: ", "Deleting mid: " + mid + " -> (" + (thread != null ? thread.tid : "") + ")");

                        CanaryCoreKeyCache.kKeys().removeKeysForMids(CCNullSafety.newList(new String[]{mid}));
                        CanaryCoreAttachmentCache.kFiles().deleteAttachmentsForMid(mid);
                        CanaryCoreRenderManager.kRender().deleteMid(mid);


                        CanaryCoreEMLCache.kEML().deleteMessage(mid);

                        CanaryCoreHeaderCache.kHeaders().deleteHeaderForMid(mid);

                        CanaryCoreTextIndexer.kTextIndexer().removeSearchResults(mid);

                    }
                }

                // Thread and attachment changes are synchronized once after the loop, then the
                // active folder and the mail and folder selection views refresh.
                CCRealm.kRealm().synchronizeThreadChangesSync();
                CCRealm.kRealm().synchronizeAttachmentChangesSync();

                CanaryCoreActiveManager.kCore().refreshActiveFolder();

                CanaryCoreViewManager.kViews().refreshMailSelectionView();
                CanaryCoreViewManager.kViews().refreshFolderSelectionView();

            }
        });


    }


    /**
     * Stores the action in a two-level map: first by action.key, then by mid when set, else by
     * uid. A second action with the same key and id replaces the first. A null action is ignored.
     */
    public void queueAction(CCPostIndexAction action){
        if (action == null){
            return;
        }
        if (!actions.containsKey(action.key)){
            actions.put(action.key, new ConcurrentHashMap<>());
        }

        if (action.mid == null) {
            actions.get(action.key).put(action.uid, action);
        }
        else {
            actions.get(action.key).put(action.mid, action);
        }
    }

    /**
     * If a thread and a valid key for the hashed mid already exist, the thread is moved at once
     * with code 7 from the key's folder, and nothing is queued. Otherwise an ACTION_ARCHIVE_INDEX
     * keyed by uid is queued for this account and stored as JSON, so the constructor can restore
     * it in a later process. uid must be positive.
     */
    public void queueArchiveActionForSession(String mid, CCSession session, long uid) {
        if ((session == null) || (session.username() == null)) {
            return;
        }
        if (uid <= 0) {
            return;
        }

        String hashedMid = CanaryCoreRelationsManager.MID_HASH(mid + "_" + session.username());


        CCThread thread = CanaryCoreThreadCache.kThreads().threadForMid(hashedMid);

        CCKey key = CanaryCoreKeyCache.kKeys().validKeyForMid(hashedMid);

        if ((thread != null) && (key != null)) {

            CCFolder folder = CanaryCoreAccountsManager.kAccounts().folder(key.folder, key.session);

            CanaryCoreMoveManager.kMover().moveThreads(CCNullSafety.newList(new CCThread[]{thread}), folder, null, 7, false, () -> {

            });


            return;
        }

        CCLog.d("queueOpenActionForSession: ", "SYNC:: [" + session.username() + "] Queueing Archive action: " + uid);

        CCPostIndexAction action = new CCPostIndexAction();
        action.type = CCPostIndexActionType.ACTION_ARCHIVE_INDEX;
        action.uid = uid;
        action.key = session.username();

        queueAction(action);

        // Archive, delete, open and pin actions share the actions_<uid> preference key, so a later
        // one for the same uid overwrites the stored earlier one.
        String preferenceKey = "actions_" + uid;

        CCProcessSafeSharedPreferenceImplementation preferences = CCProcessSafeSharedPreference.appProcessSafeDefaults();

        Gson gson = new Gson();

        preferences.putString(preferenceKey, gson.toJson(action));
    }

    /**
     * Same flow as the archive case, using code 6 for the immediate move and ACTION_DELETE for the
     * queued action.
     */
    public void queueDeleteActionForSession(String mid, CCSession session, long uid) {
        if ((session == null) || (session.username() == null)) {
            return;
        }
        if (uid <= 0) {
            return;
        }

        String hashedMid = CanaryCoreRelationsManager.MID_HASH(mid + "_" + session.username());


        CCThread thread = CanaryCoreThreadCache.kThreads().threadForMid(hashedMid);

        CCKey key = CanaryCoreKeyCache.kKeys().validKeyForMid(hashedMid);

        if ((thread != null) && (key != null)) {

            CCFolder folder = CanaryCoreAccountsManager.kAccounts().folder(key.folder, key.session);

            CanaryCoreMoveManager.kMover().moveThreads(CCNullSafety.newList(new CCThread[]{thread}), folder, null, 6, false, () -> {

            });


            return;
        }


        CCLog.d("queueOpenActionForSession: ", "SYNC:: [" + session.username() + "] Queueing Delete action: " + uid);

        CCPostIndexAction action = new CCPostIndexAction();
        action.type = CCPostIndexActionType.ACTION_DELETE;
        action.uid = uid;
        action.key = session.username();

        queueAction(action);

        String key2 = "actions_" + uid;

        CCProcessSafeSharedPreferenceImplementation preferences = CCProcessSafeSharedPreference.appProcessSafeDefaults();

        Gson gson = new Gson();

        preferences.putString(key2, gson.toJson(action));
    }
    /**
     * Queues and stores an open action by uid. No local lookup is tried, so the action takes
     * effect only when the inbox pass indexes that uid.
     */
    public void queueOpenActionForSession(CCSession session, long uid) {
        if ((session == null) || (session.username() == null)) {
            return;
        }
        if (uid <= 0) {
            return;
        }

        CCLog.d("queueOpenActionForSession: ", "SYNC:: [" + session.username() + "] Queueing open action: " + uid);

        CCPostIndexAction action = new CCPostIndexAction();
        action.type = CCPostIndexActionType.ACTION_OPEN;
        action.uid = uid;
        action.key = session.username();

        queueAction(action);

        String key = "actions_" + uid;

        CCProcessSafeSharedPreferenceImplementation preferences = CCProcessSafeSharedPreference.appProcessSafeDefaults();

        Gson gson = new Gson();

        preferences.putString(key, gson.toJson(action));
    }

    /**
     * Open action keyed by mid instead of uid and stored under actions_<mid>. The inbox pass looks
     * it up with the hashed mid it computes, so the string given here must equal that hash to
     * match.
     */
    public void queueOpenActionForSession(CCSession session, String mid) {
        if ((session == null) || (session.username() == null)) {
            return;
        }
        if (mid == null) {
            return;
        }

        CCLog.d("queueOpenActionForSession: ", "SYNC:: [" + session.username() + "] Queueing open action: " + mid);

        CCPostIndexAction action = new CCPostIndexAction();
        action.type = CCPostIndexActionType.ACTION_OPEN;
        action.mid = mid;
        action.key = session.username();

        queueAction(action);

        String key = "actions_" + mid;

        CCProcessSafeSharedPreferenceImplementation preferences = CCProcessSafeSharedPreference.appProcessSafeDefaults();

        Gson gson = new Gson();

        preferences.putString(key, gson.toJson(action));
    }

    /**
     * Queues ACTION_PIN_INDEX under the uid and stores it in preferences like the other uid-keyed
     * actions.
     */
    public void queuePinActionForSession(CCSession session, long uid) {
        if ((session == null) || (session.username() == null)) {
            return;
        }
        if (uid <= 0) {
            return;
        }

        CCLog.d("queueOpenActionForSession: ", "SYNC:: [" + session.username() + "] Queueing Pin action: " + uid);

        CCPostIndexAction action = new CCPostIndexAction();
        action.type = CCPostIndexActionType.ACTION_PIN_INDEX;
        action.uid = uid;
        action.key = session.username();

        queueAction(action);

        String key = "actions_" + uid;

        CCProcessSafeSharedPreferenceImplementation preferences = CCProcessSafeSharedPreference.appProcessSafeDefaults();

        Gson gson = new Gson();

        preferences.putString(key, gson.toJson(action));
    }
    /**
     * Queues ACTION_MARK_AS_READ in memory only. Unlike the other queue methods, nothing is
     * written to preferences, so the constructor cannot restore it.
     */
    public void queueReadActionForSession(CCSession session, long uid) {
        if ((session == null) || (session.username() == null)) {
            return;
        }
        if (uid <= 0) {
            return;
        }

        CCLog.d("queueOpenActionForSession: ", "SYNC:: [" + session.username() + "] Queueing open action: " + uid);

        CCPostIndexAction action = new CCPostIndexAction();
        action.type = CCPostIndexActionType.ACTION_MARK_AS_READ;
        action.uid = uid;
        action.key = session.username();

        queueAction(action);
    }


    /**
     * True only for inbox-like folders that have finished their initial sync, and only for uids
     * above syncMinNotificationUid. For Gmail, types 1 and 7 qualify; for other accounts only type
     * 1 does. Example: with syncMinNotificationUid 500, uid 501 notifies and uid 500 does not.
     */
    public boolean shouldNotifyForUid(long uid, CCFolder folder) {
        if (folder == null) {
            return false;
        }
        boolean inboxFolder = (folder.session().isGmail() && ((folder.type() == 1) || (folder.type() == 7))) || (!folder.session().isGmail() && (folder.type() == 1));

        return folder.hasCompletedInitialSync() && inboxFolder && (uid > folder.index.syncMinNotificationUid);
    }

    /**
     * First pass over a batch. For each message that is not expunged, it picks a uid and flags,
     * registers the key for this folder and sets the header flags. IMAP messages use the uids list
     * by position and the server flags. Other messages with uids use the given flags, or none if
     * flags is null. Without uids, a local uid is generated with no flags. Key and flag changes
     * are synchronized before and after the loop.
     */
    public boolean synchronizeKeysForMessages(ArrayList<MimeMessage> messages, ArrayList uids, ArrayList<Flags> flags, CCFolder folder, boolean reindex){
        if ((messages == null) || (folder == null)){
            return false;
        }
        if (folder.session() == null){
            return false;
        }

        CCSession session = folder.session();

        if (session == null){
            return false;
        }

        CCRealm.kRealm().synchronizeKeyChangesSync();
        CCRealm.kRealm().synchronizeFlagChangesSync();

        int count = 0;

        for (MimeMessage message : messages){

            Flags flag = new Flags();

            boolean didSendMessage = false;
            long uid = -1;

            if (message.isExpunged()) {
                continue;
            }


            String mid = CanaryCoreRelationsManager.MID_HASH(CCMimeHelper.getMessageID(message) + "_" + session.username());

            long gid = -1L;
            if (message instanceof GmailMessage){
                gid = CCMimeHelper.getGid((GmailMessage) message);
            }


            if (message instanceof IMAPMessage) {
                try {
                    uid = (Long) CCNullSafety.getList(uids, count, -1L);                    flag = message.getFlags();
                } catch (MessagingException e) {
                    e.printStackTrace();
                }
            } else if (uids != null) {
                didSendMessage = true;
                uid = (long) uids.get(count);
                if (flags != null) {
                    flag = (Flags) CCNullSafety.getList(flags, count);
                }
                else {
                    flag = new Flags();
                }
            }
            else {
                uid = CanaryCoreSendingManager.kSender().generateUid();
                flag = new Flags();
            }


            count += 1;


            // Messages being reindexed without given flags, and every message in a scheduled
            // folder, are stored as read.
            if (((reindex && flags == null)) || (folder.isScheduleFolder())) {
                flag = new Flags(Flags.Flag.SEEN);
            }

            try {

                // Passes 3 instead of 0 when reindexing a message that did not come with a given
                // uid. A failed registration is printed and the header flags are still set.
                CanaryCoreKeyCache.kKeys().registerKeyUid(uid, folder.getUidValidity(), folder.path(), mid, session.username(), reindex && !didSendMessage ? 3 : 0, gid, 0);

            } catch(Exception ex) {
                ex.printStackTrace();
            }


            CanaryCoreHeaderCache.kHeaders().setFlags(flag, mid);

            try {


                InternetAddress from = CCMimeHelper.getCleanAddress((InternetAddress)message.getSender());

                // Counts an open for the sender only when the flags are exactly SEEN: {SEEN}
                // counts, {SEEN, FLAGGED} does not.
                if ((from != null) && (flag.equals(new Flags(Flags.Flag.SEEN)))) {
                    String email = from.getAddress();
                    CanaryCoreContactManager.kContacts().incrementNumOpenedForMailbox(email);
                }


            } catch (Exception ex) {
                ex.printStackTrace();
            }



        }


        CCRealm.kRealm().synchronizeKeyChangesSync();
        CCRealm.kRealm().synchronizeFlagChangesSync();

        return false;
    }
}
