/*
 * Models the header of one mail message: its mid, times, subject and the contact ids of its sender
 * and recipients. It turns these into addresses, display strings and flags through singleton
 * managers and caches keyed by mid. When link metadata exists for the mid, it replaces the sender
 * and To ids and hides CC and BCC, so most methods read through senderId(), recIds(), ccIds() and
 * bccIds() rather than the fields. fromDict and serializableDict convert to and from a short-keyed
 * map, and getIpcData builds the display map, which includes the reply and forward checks. Those
 * checks share a per-mid cache read as 1 for reply and 2 for forward.
 */
package objects;

import caches.CanaryCoreHeaderCache;
import caches.CanaryCoreKeyCache;
import caches.CanaryCoreThreadCache;

import classes.CCMimeHelper;
import classes.TimeConverter;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.Flags;
import javax.mail.internet.InternetAddress;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreAliasManager;
import managers.CanaryCoreContactManager;
import managers.CanaryCoreHumanErrorManager;
import managers.CanaryCoreLinkManager;
import managers.CanaryCoreRelationsManager;
import managers.CanaryCoreSendLaterManager;
import managers.CanaryCoreUnsubscribeManager;
import managers.CanaryCoreUtilitiesManager;
import managers.preferences.CanaryCorePreferencesManager;
import managers.server.CCTrackingStruct;
import managers.server.CanaryCorePinnedThreadsManager;
import managers.server.CanaryCoreTrackingManager;
import managers.views.CanaryCoreViewManager;

import org.json.JSONObject;

import resource.LocalStrings;

import serializers.LambdaSerializer;

import shared.CCLinkMetadata;
import shared.CCLocalizationManager;
import shared.CCProcessSafeSharedPreference;
import shared.CCRealm;
import shared.CCResourceManager;
import shared.impls.CCProcessSafeSharedPreferenceImplementation;
import shared.impls.CCUtilityManagerImplementation;

// Header of a single mail message
public class CCHeader implements MailObject {
    /**
     * Modseq of this mid as read from CanaryCoreKeyCache at the end of the last getIpcData call.
     * blacklist and whitelist increment the stored modseq, so the two can differ after such an
     * action.
     */
    public long renderedModseq;
    /**
     * Passed to TimeConverter.secondsToDate in getIpcData, so it is held in seconds; compare
     * orders headers by it.
     */
    public long receivedTime = 0;
    public long sentTime = 0;
    public String mid;
    /**
     * Contact ids of the To recipients. recIds() substitutes the link-metadata list when one
     * exists, while ccIds() and bccIds() return null instead of their fields in that case.
     */
    private ArrayList recIds;
    private ArrayList ccIds;
    private ArrayList bccIds;
    public String subject = MailObject.subject;
    /**
     * Contact id of the sender. senderId() replaces it with the link-metadata sender id when
     * present, and the other sender lookups here go through that getter.
     */
    private int senderId;
    public boolean areFlagsDirty;
    public boolean created;
    public String readReceiptUrl;
    public boolean isItFirstHeaderInThread;
    public int numAttachments = 0;
    /**
     * Per-instance memo from a mailbox string to a Boolean, filled by
     * doesAllRecipientsContainMailbox and doesReceipientsContainMailbox, including negative
     * answers.
     */
    public ConcurrentHashMap mailboxCache;
    /**
     * Joined display string of the To recipients, built and kept by getCleanRecipients. Later
     * calls return it as is unless link metadata exists for the mid.
     */
    public String nonRFCReceipients;
    public String session;
    public boolean encrypted;
    public boolean hasInReplyTo;
    /**
     * Mids taken from the message's in-reply-to data. isReply and isForward look them up in order
     * in CanaryCoreHeaderCache and skip any that are not cached.
     */
    public ArrayList<String> inReplyToMids;
    /**
     * Mids already found to be newsletters by isNewsletterInCache. Only positive results are
     * stored, so a negative answer is recomputed on every call.
     */
    public Set newslettersCache;
    public InternetAddress cachedSender;

    /**
     * Stores the given values directly and keeps the lists by reference, so later changes by the
     * caller show through. The mailbox and newsletter caches start empty.
     */
    public CCHeader (String newMid, long newReceivedTime, long newSentTime, String newSubject, int newSenderId, ArrayList newReceivers, ArrayList newCCs, ArrayList newBCCs, int newNumAttachments, String newSession, boolean dbWasEncrypted, boolean dbHasInReplyTo, ArrayList<String> newInReplyToMids) {
        session = MailObject.session;
        mid = newMid;
        receivedTime = newReceivedTime;
        sentTime = newSentTime;
        subject = newSubject;
        senderId = newSenderId;
        recIds = newReceivers;
        ccIds = newCCs;
        bccIds = newBCCs;
        numAttachments = newNumAttachments;
        session = newSession;
        encrypted = dbWasEncrypted;
        mailboxCache = new ConcurrentHashMap();
        hasInReplyTo = dbHasInReplyTo;
        newslettersCache = new HashSet();
        inReplyToMids = newInReplyToMids;
    }

    /**
     * Rebuilds a header from the short-keyed map that serializableDict writes. Times, sender id,
     * attachment count, the reply flag and the in-reply-to list fall back to 0, false or an empty
     * list when absent. enc is only read when the key exists, because serializableDict writes it
     * only for encrypted headers.
     */
    public static CCHeader fromDict (Map dict) {
        String newMid = (String) CCNullSafety.getMap(dict, "mid");
        Long rt = CCNullSafety.getMap(dict, "rt", (long) 0);
        Long st = CCNullSafety.getMap(dict, "st", (long) 0);
        String newSubject = (String) CCNullSafety.getMap(dict, "su");
        Boolean encrypted = false;
        if (dict.containsKey("enc")) {
            encrypted = CCNullSafety.getMap(dict, "enc", false);
        }
        int newSenderId = CCNullSafety.getMap(dict, "sId", 0);
        // The id lists are read without a default, because serializableDict leaves out empty
        // lists.
        ArrayList newRecIds = (ArrayList) CCNullSafety.getMap(dict, "recIds");
        ArrayList newCCIds = (ArrayList) CCNullSafety.getMap(dict, "ccIds");
        ArrayList newBCCIds = (ArrayList) CCNullSafety.getMap(dict, "bccIds");

        int numAttachments = CCNullSafety.getMap(dict, "na", 0);
        String newSession = (String) CCNullSafety.getMap(dict, "se");
        boolean hasInReplyTo = CCNullSafety.getMap(dict, "hirt", false);
        ArrayList<String> inReplyToMids = CCNullSafety.getMap(dict, "irtm", new ArrayList<String>());
        return new CCHeader(newMid, rt, st, newSubject, newSenderId, newRecIds, newCCIds, newBCCIds, numAttachments, newSession, encrypted, hasInReplyTo, inReplyToMids);
    }

    /**
     * Reports whether any header in this mid's thread is a reply or forward by this account. A
     * cached nonzero entry for this mid answers at once. Otherwise it walks the thread's mids in
     * order and skips headers that are not cached. On the first reply or forward it records 1 or 2
     * under that header's own mid and stops. Example: in thread [a, b], if isReply(b) is true,
     * then b is cached as 1 and the result is true. With no thread the result is false.
     */
    private boolean isAnyHeaderInThreadReplyOrForward() {
        ConcurrentHashMap<String, Integer> cache = CanaryCoreHeaderCache.kHeaders().getIsHeaderReplyOrForwardCache();
        if (cache.containsKey(mid)) {
            return cache.get(mid) != 0;
        }

        boolean isInThreadReplyOrForward = false;
        CCThread thread = CanaryCoreThreadCache.kThreads().threadForMid(mid);
        if (thread == null) {
            return false;
        }
        for (String mid : thread.mids) {
            CCHeader messageInThread = CanaryCoreHeaderCache.kHeaders().headerForMid(mid);
            if (messageInThread == null) {
                continue;
            }

            if (messageInThread.isReply()) {
                isInThreadReplyOrForward = true;
                cache.put(messageInThread.mid, 1);
                break;
            }
            if (messageInThread.isForward()) {
                isInThreadReplyOrForward = true;
                cache.put(messageInThread.mid, 2);
                break;
            }
        }
        return isInThreadReplyOrForward;
    }

    /**
     * Union of the To and CC contacts plus the sender contact; BCC is left out. The sender is
     * added even when contactForId finds nothing, so the set can hold null, which isFocused guards
     * against.
     */
    public Set allContacts () {
        Set all = new HashSet();
        Set receivers = CanaryCoreContactManager.kContacts().contactsForIds(recIds());
        all.addAll(receivers);
        Set cc = CanaryCoreContactManager.kContacts().contactsForIds(ccIds());
        all.addAll(cc);
        CCContact sender = CanaryCoreContactManager.kContacts().contactForId(senderId());
        all.add(sender);
        return all;
    }

    /**
     * Gathers To, CC and BCC addresses in a HashSet to drop duplicates, so the returned list has
     * no fixed order. readByRecipients uses it as the pool of possible readers.
     */
    public ArrayList<InternetAddress> allRecipients() {
        Set all = new HashSet();
        ArrayList receivers = CanaryCoreContactManager.kContacts().addressesForIds(recIds());
        all.addAll(receivers);
        ArrayList cc = CanaryCoreContactManager.kContacts().addressesForIds(ccIds());
        all.addAll(cc);
        ArrayList bcc = CanaryCoreContactManager.kContacts().addressesForIds(bccIds());
        all.addAll(bcc);
        ArrayList<InternetAddress> allArrayList = new ArrayList(all);
        return allArrayList;
    }

    @Override
    public ArrayList<InternetAddress> bcc() {
        ArrayList addresses = CanaryCoreContactManager.kContacts().addressesForIds(bccIds());
        return addresses;
    }

    /**
     * When link metadata exists for this mid, null is returned instead of the stored list, so
     * callers must expect null here.
     */
    public ArrayList bccIds() {
        // if link metadata exists, hide the BCCs
        if (CanaryCoreLinkManager.kLinks().getMetadataForMid(mid) != null) {
            return null;
        }

        return bccIds;
    }

    /**
     * Blacklists mainParticipant(), which for self-sent mail is the first To address. It then
     * bumps this mid's modseq and refreshes the selection view so the change shows.
     */
    @Override
    public void blacklist() {
        CanaryCoreUnsubscribeManager.kUnsubscribe().blacklistSender(mainParticipant());
        CanaryCoreKeyCache.kKeys().incrementModseqForMid(mid);
        CanaryCoreViewManager.kViews().refreshMailSelectionView();
    }

    public String body() {
        String body = CanaryCoreRelationsManager.kRelations().bodyForMid(mid);
        return body;
    }

    /**
     * A whitelisted main participant overrides every other signal. Otherwise the header counts as
     * unsubscribable when the manager allows unsubscribing from the mid, marks it as a suspected
     * newsletter, or has blacklisted its main participant.
     */
    @Override
    public boolean canUnsubscribe() {
        boolean isInWhitelist = CanaryCoreUnsubscribeManager.kUnsubscribe().isSenderWhitelisted(mainParticipant());
        if (isInWhitelist) {
            return false;
        }
        boolean canUnsub = CanaryCoreUnsubscribeManager.kUnsubscribe().canUnsubscribe(mid);
        return canUnsub || CanaryCoreUnsubscribeManager.kUnsubscribe().isSuspectedNewsletter(mid) ||
                CanaryCoreUnsubscribeManager.kUnsubscribe().isSenderBlacklisted(mainParticipant());
    }

    @Override
    public ArrayList<InternetAddress> cc() {
        ArrayList addresses = CanaryCoreContactManager.kContacts().addressesForIds(ccIds());
        return addresses;
    }

    /**
     * Like bccIds, this yields null when link metadata exists, whereas recIds switches to the
     * metadata's own list.
     */
    public ArrayList ccIds() {
        // if link metadata exists, hide the CCs
        if (CanaryCoreLinkManager.kLinks().getMetadataForMid(mid) != null) {
            return null;
        }

        return ccIds;
    }

    /**
     * Orders by received time, newest first, because the arguments are swapped. With this at 100
     * and another at 200, Long.compare(200, 100) is 1, so this sorts after another.
     */
    public int compare (CCHeader another) {
        int result = Long.compare(another.receivedTime, this.receivedTime);

        return result;
    }

    /**
     * Merges the To, CC and BCC ids and resolves them with a null session set. The next two
     * methods pass this header's session instead.
     */
    public Set<CCContact> contactsForAllRecipients () {
        ArrayList<Integer> allIds = new ArrayList<>();
        CCNullSafety.putAllList(allIds, recIds());
        CCNullSafety.putAllList(allIds, ccIds());
        CCNullSafety.putAllList(allIds, bccIds());

        Set<String> session = null;
        Set<CCContact> recipients = CanaryCoreContactManager.kContacts().contactsForIds(allIds, session);
        return recipients;
    }

    /**
     * Resolves only the To ids, passing a one-element set that holds this header's session, or
     * null when the session is null.
     */
    public Set contactsForRecipients () {
        Set<String> session = null;
        if (this.session != null) {
            session = new HashSet<>();
        }
        if (session != null) {
            session.add(this.session);
        }
        Set recipients = CanaryCoreContactManager.kContacts().contactsForIds(recIds(), session);
        return recipients;
    }

    /**
     * Merges the same To, CC and BCC ids as contactsForAllRecipients, but scoped to this header's
     * session. saveParticipantsForTracking uses the result as the set of possible readers.
     */
    public Set contactsForRecipientsExcludingSelf () {
        ArrayList<Integer> recipientsCCAndBCC = new ArrayList<Integer>();
        CCNullSafety.putAllList(recipientsCCAndBCC, recIds());
        CCNullSafety.putAllList(recipientsCCAndBCC, ccIds());
        CCNullSafety.putAllList(recipientsCCAndBCC, bccIds());

        Set<String> session = null;
        if (this.session != null) {
            session = new HashSet<>();
        }
        if (session != null) {
            session.add(this.session);
        }

        Set<CCContact> recipients = CanaryCoreContactManager.kContacts().contactsForIds(recipientsCCAndBCC, session);
        return recipients;
    }

    /**
     * Picks the label for the read toggle from whether SEEN is among the mid's flags in
     * CanaryCoreKeyCache.
     */
    public String contextForRead () {
        String readTitle;
        if (CanaryCoreKeyCache.kKeys().flagsForMid(mid).contains(Flags.Flag.SEEN)) {
            // read
            readTitle = "Mark as Unread";
        } else {
            // unread
            readTitle = "Mark as Read";
        }
        return readTitle;
    }

    public String contextForSpam () {
        return "Mark as Spam";
    }

    /**
     * The label flips on FLAGGED, the same flag isStarred checks.
     */
    public String contextForStarred () {
        String starTitle;
        if (CanaryCoreKeyCache.kKeys().flagsForMid(mid).contains(Flags.Flag.FLAGGED)) {
            // already starred, so the action removes the star
            starTitle = "Remove Star";
        } else {
            // not starred yet
            starTitle = "Mark as Starred";
        }
        return starTitle;
    }

    /**
     * Inverse of encodedIdData: turns the serialized bytes back into the id map. Null input
     * returns null without calling the deserializer.
     */
    public ConcurrentHashMap decodedIdFromData (byte[] encodedData) {
        if (encodedData == null) {
            return null;
        }
        ConcurrentHashMap dict = LambdaSerializer.deserializeFSTMap(encodedData);
        return dict;
    }

    /**
     * Keeps participants() order but drops any address that is an alias or an account of the user.
     * participantsString falls back to the full list when this leaves nothing.
     */
    public ArrayList<InternetAddress> displayParts() {
        ArrayList<InternetAddress> parts = new ArrayList<>();
        for (InternetAddress contact : participants()) {
            if (CanaryCoreAliasManager.kAlias().isMailBoxAlias(contact.getAddress()) ||
                    CanaryCoreAccountsManager.kAccounts().isMailboxAccount(contact.getAddress())) {
                continue;
            }
            parts.add(contact);
        }
        return parts;
    }

    /**
     * Checks To, then CC, then BCC, comparing addresses without regard to case, and stores the
     * answer per mailbox string in mailboxCache. A null mailbox returns false without touching the
     * cache. isReply and isForward call this on the in-reply-to header to see whether a recipient
     * was already on that message.
     */
    public boolean doesAllRecipientsContainMailbox (String mailbox) {
        if (mailbox == null) {
            return false;
        }

        if (mailboxCache.containsKey(mailbox)) {
            return (boolean) mailboxCache.get(mailbox);
        }
        for (InternetAddress receipient : receipients()) {
            if (receipient.getAddress().equalsIgnoreCase(mailbox)) {
                mailboxCache.put(mailbox, true);
                return true;
            }
        }
        for (InternetAddress ccMailboxs : cc()) {
            if (ccMailboxs.getAddress().equalsIgnoreCase(mailbox)) {
                mailboxCache.put(mailbox, true);
                return true;
            }
        }
        for (InternetAddress bccMailboxes : bcc()) {
            if (bccMailboxes.getAddress().equalsIgnoreCase(mailbox)) {
                mailboxCache.put(mailbox, true);
                return true;
            }
        }
        mailboxCache.put(mailbox, false);
        return false;
    }

    /**
     * The same memoized check, but over the To addresses only.
     */
    public boolean doesReceipientsContainMailbox (String mailbox) {
        if (mailbox == null) {
            return false;
        }

        if (mailboxCache.containsKey(mailbox)) {
            return (boolean)mailboxCache.get(mailbox);
        }
        for (InternetAddress receipient : receipients()) {
            if (receipient.getAddress().equalsIgnoreCase(mailbox)) {
                mailboxCache.put(mailbox, true);
                return true;
            }
        }

        mailboxCache.put(mailbox, false);
        return false;
    }

    /**
     * Serializes the non-empty recipient id lists from idPlist with LambdaSerializer's FST map
     * format. It returns null when all three lists are empty, so a header without recipients
     * yields no id bytes.
     */
    public byte[] encodedIdData () {
        ConcurrentHashMap dict = idPlist();
        if (dict != null) {
            return LambdaSerializer.serializeFSTMap(dict);
        }

        return null;
    }

    /**
     * Two headers are equal when their mids match, and Objects.equals treats two null mids as
     * equal. hashCode also uses only mid, which keeps the two consistent.
     */
    @Override public boolean equals(Object obj) {
        if (!(obj instanceof CCHeader)) {
            return false;
        }

        CCHeader other = (CCHeader) obj;
        return Objects.equals(mid, other.mid);
    }

    public String getCleanRecipients () {
        CCLinkMetadata linkMetadata = CanaryCoreLinkManager.kLinks().getMetadataForMid(mid);
        // if there's an overridden list and no link metadata, use it
        if (nonRFCReceipients != null && linkMetadata == null) {
            return nonRFCReceipients;
        }

        Set<CCContact> receipientsSet = CanaryCoreContactManager.kContacts().contactsForIds(recIds());
        ArrayList<String> strings = new ArrayList<>();

        for (CCContact contact : receipientsSet) {
            String toDisplay;
            // prefer the address book name if it exists
            if (contact.displayName() != null) {
                toDisplay = contact.displayName();
            } else {
                toDisplay = contact.extractedName();
            }

            if (toDisplay == null || toDisplay.isEmpty()) {
                toDisplay = contact.mailbox();
            }
            strings.add(toDisplay);
        }

        nonRFCReceipients = Joiner.on(", ").join(strings);
        return nonRFCReceipients;
    }

    /**
     * Builds a plain map describing this header for display. It holds the mid, a fixed type tag,
     * date text, sender text and mailbox, the avatar flag, To, CC and BCC as [name, address]
     * pairs, read-by rows, attachment and summary flags, and two indent flags. renderedModseq is
     * written last, so it matches the modseq at the moment the map was built.
     */
    public HashMap getIpcData () {
        HashMap data = new HashMap();
        data.put("mid", mid);

        data.put("type", "CCHeader");
        String dateStr;
        // Date text precedence: a copy in the account's drafts folder shows the draft label, a
        // scheduled send shows the send-later label, and only otherwise is the received time
        // formatted as date plus time.
        if (hasDrafts()) {
            dateStr = CCLocalizationManager.STR(LocalStrings.Edit_Draft);
        } else if (CanaryCoreSendLaterManager.kSendLater().isMidScheduled(mid)) {
            dateStr = CCLocalizationManager.STR(LocalStrings.Send_Later);
        } else {
            Date date = TimeConverter.getInstance().secondsToDate(receivedTime);
            String date1 = CanaryCoreUtilitiesManager.kUtils().dateString(date);
            String date2 = CanaryCoreUtilitiesManager.kUtils().timeString(date);
            dateStr = date1 + " " + date2;
        }
        data.put("date", dateStr);

        boolean isSenderSuspicious = false;
        // The impersonation check runs only when the manager enables it. A suspicious sender is
        // then shown by its mailbox rather than its display name.
        if (CanaryCoreHumanErrorManager.kHumanError().shouldCheckForImpersonationAttacks()) {
            isSenderSuspicious = CanaryCoreHumanErrorManager.kHumanError().isAddressSuspicious(sender());
        }
        data.put("isSenderSuspicious", isSenderSuspicious);

        CCContact sender = CanaryCoreContactManager.kContacts().contactForId(senderId());
        if (sender != null) {
            String senderTxt;
            if (isSenderSuspicious || sender.displayName() == null) {
                senderTxt = sender.mailbox();
            } else {
                senderTxt = sender.displayName();
            }
            data.put("senderTxt", senderTxt);
            data.put("senderMail", sender.mailbox());

            boolean isAvatarVisible = CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_AVATARS);
            data.put("isAvatarVisible", isAvatarVisible);
        } else {
            data.put("senderTxt", "");
            data.put("senderMail", "");
            data.put("isAvatarVisible", false);
        }

        // Each recipient becomes a two-element list [name, address], and the address is repeated
        // as the name when no personal name is set. CC and BCC below use the same shape.
        ArrayList<InternetAddress> to = receipients();
        ArrayList recipients = new ArrayList();
        for (InternetAddress contact : to) {
            ArrayList temp = new ArrayList();
            String displayName = contact.getPersonal();
            String mailbox = contact.getAddress();
            if (displayName == null) {
                displayName = mailbox;
            }
            temp.add (displayName);
            temp.add (mailbox);
            recipients.add(temp);
        }
        data.put("recipients", recipients);

        ArrayList<InternetAddress> cc = cc();
        ArrayList ccList = new ArrayList();
        for (InternetAddress contact : cc) {
            ArrayList temp = new ArrayList();
            String displayName = contact.getPersonal();
            String mailbox = contact.getAddress();
            if (displayName == null) {
                displayName = mailbox;
            }
            temp.add (displayName);
            temp.add (mailbox);
            ccList.add(temp);
        }
        data.put("cc", ccList);

        ArrayList<InternetAddress> bcc = bcc();
        ArrayList bccList = new ArrayList();
        for (InternetAddress contact : bcc) {
            ArrayList temp = new ArrayList();
            String displayName = contact.getPersonal();
            String mailbox = contact.getAddress();
            if (displayName == null) {
                displayName = mailbox;
            }
            temp.add (displayName);
            temp.add (mailbox);
            bccList.add(temp);
        }
        data.put("bcc", bccList);

        // A non-empty read-by list turns its display on; readByRecipients may add a generic row
        // even without per-recipient entries.
        ArrayList readStatuses = readByRecipients();
        boolean isReadByRecipientsVisible = !readStatuses.isEmpty();
        data.put("isReadByRecipients", isReadByRecipientsVisible);
        data.put("readByRecipients", readStatuses);

        boolean isAttachmentsVisible = hasAttachments();
        data.put("hasAttachments", isAttachmentsVisible);

        boolean isCopilotSummaryActive = CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_USE_COPILOT_SUMMARY);
        data.put("isCopilotSummaryActive", isCopilotSummaryActive);
        // The left indent marks this header itself as a reply or forward. The right indent depends
        // on any header in the thread through isAnyHeaderInThreadReplyOrForward, which also fills
        // the shared reply/forward cache.
        boolean shouldIndentLeft = isReply() || isForward();
        data.put("shouldIndentLeft", shouldIndentLeft);
        boolean shouldIndentRight = isAnyHeaderInThreadReplyOrForward();
        data.put("shouldIndentRight", shouldIndentRight);
        long renderedModseq = CanaryCoreKeyCache.kKeys().modseqForMid(mid);
        this.renderedModseq = renderedModseq;
        return data;
    }

    public boolean hasAttachments() {
        if (numAttachments > 0) {
            return true;
        }
        return false;
    }

    /**
     * The session string is looked up as an account username. The answer is false when there is no
     * such account or it has no drafts folder.
     */
    @Override
    public boolean hasDrafts () {
        ArrayList foldersForMid = CanaryCoreKeyCache.kKeys().foldersForMid(mid);
        CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(this.session);
        return session != null && session.drafts() != null && foldersForMid.contains(session.drafts().path());
    }

    @Override
    public int hashCode() {
        return mid.hashCode();
    }

    /**
     * Puts each non-empty id list from the getters under the same keys serializableDict uses, and
     * returns null rather than an empty map.
     */
    public ConcurrentHashMap idPlist () {
        ConcurrentHashMap dict = new ConcurrentHashMap();
        if (!recIds().isEmpty()) {
            dict.put("recIds", recIds());
        }
        if (!ccIds().isEmpty()) {
            dict.put("ccIds", ccIds());
        }
        if (!bccIds().isEmpty()) {
            dict.put("bccIds", bccIds());
        }
        if (!dict.isEmpty()) {
            return dict;
        }
        return null;
    }

    /**
     * Returns 9 values, each 0 or 1, where each slot's meaning is fixed by its index. Slots 5 and
     * 7 are always 0. The user-in-BCC slot comes last, after the address-book slot, so the order
     * does not follow the To, CC and BCC grouping of the first slots. Example: a message to the
     * user with no CC or BCC, from a sender who is not local, gives [1,0,1,0,0,0,0,0,0].
     */
    public double[] importanceFeatures () {
        double[] featureArray = new double[9];
        int idx = 0;
        // IS MAILBOX IN RECIPIENTS
        featureArray[idx] = (isInTo());
        idx++;
        // IS MAILBOX IN CC
        featureArray[idx] = (isInCC());
        idx++;
        // HAS RECIPIENTS
        if (receipients().size() > 0) {
            featureArray[idx] = (1.0);
        } else {
            featureArray[idx] = (0.0);
        }
        idx++;
        // HAS CC
        if (cc().size() > 0) {
            featureArray[idx] = (1.0);
        } else {
            featureArray[idx] = (0.0);
        }
        idx++;
        // HAS BCC
        if (bcc().size() > 0) {
            featureArray[idx] = (1);
        } else {
            featureArray[idx] = (0);
        }
        idx++;
        // IS REPLY? (always 0 for headers)
        featureArray[idx] = (0);
        idx++;
        // IS SENDER IN ADDRESS BOOK
        if (!isSenderInAddressBook()) {
            featureArray[idx] = (0);
        } else {
            featureArray[idx] = (1);
        }
        idx++;
        // IS SENDER SUSPECTED OF PHISHING (always 0 for headers)
        featureArray[idx] = (0);
        idx++;
        // IS MAILBOX IN BCC
        featureArray[idx] = (isInBcc());
        return featureArray;
    }

    /**
     * True as soon as any To, CC or sender contact has a pinned mailbox. BCC contacts are not
     * considered, because allContacts leaves them out.
     */
    public boolean isFocused () {
        Set<CCContact> contacts = allContacts();
        boolean isFocused = false;
        for (CCContact contact : contacts) {
            if (contact != null && CanaryCoreContactManager.kContacts().isPinnedMailbox(contact.mailbox())) {
                isFocused = true;
                break;
            }
        }
        return isFocused;
    }

    /**
     * Mirrors isReply with the final outcome inverted. The message must come from this account or
     * an alias and have at least one recipient, and the first cached in-reply-to header must come
     * from someone else. If no recipient matches that header's sender or any of its recipients,
     * ignoring case, the message went to someone new and counts as a forward. A cached 2 answers
     * at once; this method reads the cache but does not write it.
     */
    public boolean isForward () {
        ConcurrentHashMap<String, Integer> cache = CanaryCoreHeaderCache.kHeaders().getIsHeaderReplyOrForwardCache();
        if (cache.containsKey(mid)) {
            // 1 is reply, 2 is forward, 0 is neither
            return cache.get(mid) == 2;
        }

        if (!isSelfOrAliasSender()) {
            // if someone else sent it, then this is not a reply or forward
            return false;
        }

        Set<CCContact> recipients = contactsForAllRecipients();
        if (recipients.isEmpty()) {
            // a forward has recipients
            return false;
        }

        // only the first known in-reply-to header is checked
        for (String inReplyToMid : inReplyToMids) {
            CCHeader inReplyToHeader = CanaryCoreHeaderCache.kHeaders().headerForMid(inReplyToMid);
            if (inReplyToHeader == null) {
                continue;
            }

            if (inReplyToHeader.isSelfOrAliasSender()) {
                return false;
            }

            for (CCContact contact : recipients) {
                if (contact == null) {
                    continue;
                }

                if (inReplyToHeader.senderEmail() != null &&
                        inReplyToHeader.senderEmail().equalsIgnoreCase(contact.mailbox())) {
                    // already replying to this person
                    return false;
                }
                if (inReplyToHeader.doesAllRecipientsContainMailbox(contact.mailbox())) {
                    // already replying to this person
                    return false;
                }
            }

            // sent to someone new from an existing thread
            return true;
        }

        return false;
    }

    /**
     * The sender counts as a contact when the contact manager reports its mailbox as local or bit
     * value 2 is set in its flags. Example: flags 3 gives 3 & 2 = 2, which is greater than 0, so
     * the result is true even if the mailbox is not local.
     */
    public boolean isInAddressBook() {
        int flags = CanaryCoreContactManager.kContacts().flagsForMailbox(senderEmail());
        boolean isStarred = (flags & 2) > 0;
        boolean isBothDirectionComm = CanaryCoreContactManager.kContacts().isMailboxLocal(senderEmail());
        boolean isContact = isBothDirectionComm || isStarred;
        return isContact;
    }

    /**
     * Returns 1.0 when any BCC address equals this header's session string under
     * CCNullSafety.nullSafeEquals, else 0.0. isInCC and isInTo do the same for CC and To, and all
     * three feed importanceFeatures directly.
     */
    public double isInBcc () {
        double isInBcc = 0;
        for (InternetAddress bccMailboxes : bcc()) {
            if (CCNullSafety.nullSafeEquals(bccMailboxes.getAddress(), session)) {
                isInBcc = 1;
                break;
            }
        }
        return isInBcc;
    }

    public double isInCC () {
        double isInCC = 0;
        for (InternetAddress ccMailboxs : cc()) {
            if (CCNullSafety.nullSafeEquals(ccMailboxs.getAddress(),session)) {
                isInCC = 1;
                break;
            }
        }
        return isInCC;
    }

    /**
     * Converts the stored hasInReplyTo flag to 1.0 or 0.0, in the same numeric form as the other
     * feature helpers.
     */
    public double isInReplyTo () {
        if (this.hasInReplyTo) {
            return 1.0;
        }

        return 0.0;
    }

    public double isInTo () {
        double isInTo = 0;
        for (InternetAddress receipient : receipients()) {
            if (CCNullSafety.nullSafeEquals(receipient.getAddress(), session)) {
                isInTo = 1;
                break;
            }
        }
        return isInTo;
    }

    /**
     * Newsletter status is exactly canUnsubscribe(), so a whitelisted main participant makes this
     * false.
     */
    public boolean isNewsletter() {
        return canUnsubscribe();
    }

    /**
     * Cached variant of the newsletter test. A mid already in newslettersCache returns true at
     * once. Otherwise it uses the same three signals as canUnsubscribe but without the whitelist
     * check, and stores the mid only on a positive result and only when mid is non-null.
     */
    public boolean isNewsletterInCache () {
        if (newslettersCache.contains(mid)) {
            return true;
        }

        boolean isInWhitelist = CanaryCoreUnsubscribeManager.kUnsubscribe().canUnsubscribe(mid) ||
                CanaryCoreUnsubscribeManager.kUnsubscribe().isSuspectedNewsletter(mid) ||
                CanaryCoreUnsubscribeManager.kUnsubscribe().isSenderBlacklisted(mainParticipant());
        if (isInWhitelist) {
            if (mid != null) {
                newslettersCache.add(mid);
            }
            return true;
        }
        return false;
    }

    /**
     * Passes the thread found for this mid straight to the pinned-threads manager.
     */
    public boolean isPinned () {
        boolean isPinned = CanaryCorePinnedThreadsManager.kPinned().isPinned(CanaryCoreThreadCache.kThreads().threadForMid(mid));
        return isPinned;
    }

    public boolean isReply () {
        ConcurrentHashMap<String, Integer> cache = CanaryCoreHeaderCache.kHeaders().getIsHeaderReplyOrForwardCache();
        if (cache.containsKey(mid)) {
            // 1 is reply, 2 is forward, 0 is neither
            return cache.get(mid) == 1;
        }

        if (!isSelfOrAliasSender()) {
            // if someone else sent it, then this is not a reply or forward
            return false;
        }

        Set<CCContact> recipients = contactsForAllRecipients();
        if (recipients.isEmpty()) {
            // a reply has recipients
            return false;
        }

        // only the first known in-reply-to header is checked
        for (String inReplyToMid : inReplyToMids) {
            CCHeader inReplyToHeader = CanaryCoreHeaderCache.kHeaders().headerForMid(inReplyToMid);
            if (inReplyToHeader == null) {
                continue;
            }

            if (inReplyToHeader.isSelfOrAliasSender()) {
                return false;
            }

            for (CCContact contact : recipients) {
                if (contact == null) {
                    continue;
                }

                if (inReplyToHeader.senderEmail() != null &&
                        inReplyToHeader.senderEmail().equalsIgnoreCase(contact.mailbox())) {
                    // it's a reply, since it's responding to an email by sender in thread
                    return true;
                }
                if (inReplyToHeader.doesAllRecipientsContainMailbox(contact.mailbox())) {
                    // it's a reply, since it's responding to an email by sender in thread
                    return true;
                }
            }

            // sent to someone new from an existing thread
            return false;
        }

        return false;
    }

    /**
     * Runs three checks in order: isSelfSender, a case-insensitive match of the sender address
     * against the session, and whether the alias manager lists the lowercased sender address as a
     * mailbox of the lowercased session.
     */
    public boolean isSelfOrAliasSender() {
        if (isSelfSender()) {
            return true;
        }

        if (sender() != null && sender().getAddress().equalsIgnoreCase(session)) {
            return true;
        }

        return sender() != null && (CanaryCoreAliasManager.kAlias().isMailbox(sender().getAddress().toLowerCase(), session.toLowerCase()));
    }

    /**
     * When the sender email or session is missing, or the sender email is not the username of a
     * known account, the answer comes from bit value 1 of the contact flags for the sender id.
     * Otherwise the sender must equal the session ignoring case, so mail from another of the
     * user's accounts gives false here.
     */
    public boolean isSelfSender() {
        if (senderEmail() == null || session == null || CanaryCoreAccountsManager.kAccounts().accountForUsername(senderEmail()) == null) {
            boolean result = (CanaryCoreContactManager.kContacts().flagsForCid(senderId()) & 1) > 0;
            return result;
        }

        return senderEmail().equalsIgnoreCase(session);
    }

    public boolean isSenderInAddressBook() {
        return CanaryCoreContactManager.kContacts().isMailboxLocal(senderEmail());
    }

    /**
     * Reads the online state of the account registered under this header's session.
     */
    public boolean isSessionOnline() {
        boolean isOnline = (CanaryCoreAccountsManager.kAccounts().accountForUsername(session).isOnline());
        return isOnline;
    }

    public boolean isStarred () {
        return CanaryCoreKeyCache.kKeys().flagsForMid(mid).contains(Flags.Flag.FLAGGED);
    }

    /**
     * True when ANSWERED is absent from the mid's cached flags; isUnread works the same way with
     * SEEN.
     */
    public boolean isUnanswered() {
        return !CanaryCoreKeyCache.kKeys().flagsForMid(mid).contains(Flags.Flag.ANSWERED);
    }

    public boolean isUnread() {
        return !CanaryCoreKeyCache.kKeys().flagsForMid(mid).contains(Flags.Flag.SEEN);
    }

    /**
     * Delegates with includeID true, so the output starts with the mid.
     */
    public String jsonifyHeader(int maxCharactersToUseForBody) {
        return jsonifyHeader(maxCharactersToUseForBody, true);
    }

    /**
     * Builds a brace-wrapped block of tab-indented "Key: value" lines for ID, From, To, Subject
     * and Body, omitting empty fields. Keys and values are unquoted, so the text is not strict
     * JSON. The body is cut so the whole block stays near maxCharactersToUseForBody.
     */
    public String jsonifyHeader(int maxCharactersToUseForBody, boolean includeID) {
        String jsonOutput;
        if(includeID) {
            jsonOutput = "{\n" + "\tID: " + mid + "\n";
        } else {
            jsonOutput = "{\n";
        }

        String from = "";
        if(sender() != null) {
            from = sender().toString();
        }

        if(!CCNullSafety.nullOrEmpty(from)) {
            jsonOutput += "\tFrom: " + from + "\n";
        }

        String allTo = "";
        for(InternetAddress currTo : receipients()) {
            allTo += currTo.toString() + ", ";
        }

        // Drops the trailing ", " left by the loop; the > 2 test skips the cut when nothing was
        // appended.
        if(allTo.length() > 2) {
            allTo = allTo.substring(0, allTo.length() - 2);
        }

        if(!CCNullSafety.nullOrEmpty(allTo)) {
            jsonOutput += "\tTo: " + allTo + "\n";
        }

        if(!CCNullSafety.nullOrEmpty(subject)) {
            jsonOutput += "\tSubject: " + subject + "\n";
        }

        if(!CCNullSafety.nullOrEmpty(body())) {
            // The body's budget is the limit minus what is already written, minus 12. Example: a
            // limit of 200 with 50 characters written leaves 138, so a 300-character body is cut
            // to its first 138 characters and a 100-character body is kept whole. A negative
            // budget still writes an empty Body line.
            int remainingChar = maxCharactersToUseForBody - (jsonOutput.length() + 12);
            String body = body();
            String useBody = "";
            if(remainingChar >= 0) {
                if(remainingChar >= body.length()) {
                    useBody = body;
                } else {
                    useBody = body.substring(0, remainingChar);
                }
            }
            jsonOutput += "\tBody: " + useBody + "\n";
       }

       jsonOutput += "}\n";
       return jsonOutput;
    }

    /**
     * Gives the address that whitelist, blacklist and the unsubscribe checks act on: for self-sent
     * mail the first To address, otherwise the sender email. It returns null when self-sent mail
     * has no resolvable first recipient or when the sender email is missing.
     */
    public String mainParticipant () {
        // for self-sent mail, use the first recipient
        if (isSelfSender() && recIds() != null && recIds().size() > 0) {
            InternetAddress contact = CanaryCoreContactManager.kContacts().addressForId((int)recIds().get(0));
            if (contact != null) {
                return contact.getAddress();
            }
        }
        if (!isSelfSender() && senderEmail() != null) {
            return senderEmail();
        }
        return null;
    }

    /**
     * Collects To, then CC, then BCC contacts, skipping null contacts, null mailboxes and
     * mailboxes already seen. The duplicate test is an exact string match, so case variants of one
     * mailbox are kept apart.
     */
    public ArrayList<InternetAddress> participantContacts() {
        ArrayList parts = new ArrayList<>();
        Set<String> allmailboxes = new HashSet<>();
        Set<CCContact> recipientsSet = CanaryCoreContactManager.kContacts().contactsForIds(recIds());
        for (CCContact contact : recipientsSet) {
            if (contact == null || contact.mailbox() == null || allmailboxes.contains(contact.mailbox())) {
                continue;
            }
            allmailboxes.add(contact.mailbox());
            parts.add(contact);
        }
        Set<CCContact> ccSet = CanaryCoreContactManager.kContacts().contactsForIds(ccIds());
        for (CCContact contact : ccSet) {
            if (contact == null || contact.mailbox() == null || allmailboxes.contains(contact.mailbox())) {
                continue;
            }
            allmailboxes.add(contact.mailbox());
            parts.add(contact);
        }
        Set<CCContact> bccSet = CanaryCoreContactManager.kContacts().contactsForIds(bccIds());
        for (CCContact contact : bccSet) {
            if (contact == null || contact.mailbox() == null || allmailboxes.contains(contact.mailbox())) {
                continue;
            }
            allmailboxes.add(contact.mailbox());
            parts.add(contact);
        }

        return parts;
    }

    @Override
    public ArrayList<InternetAddress> participants () {
        ArrayList<InternetAddress> parts = new ArrayList<>();
        Set<String> allmailboxes = new HashSet<>();
        if (sender() != null) {
            InternetAddress sender = sender();
            if (sender != null && sender.getAddress() != null && !allmailboxes.contains(sender.getAddress())) {
                allmailboxes.add(sender.getAddress());
                parts.add(sender);
            }
        }
        for (InternetAddress contact: receipients()) {
            if (contact != null && contact.getAddress() != null && !allmailboxes.contains(contact.getAddress())) {
                allmailboxes.add(contact.getAddress());
                parts.add(contact);
            }
        }
        for (InternetAddress contact: cc()) {
            if (contact != null && contact.getAddress() != null && !allmailboxes.contains(contact.getAddress())) {
                allmailboxes.add(contact.getAddress());
                parts.add(contact);
            }
        }
        for (InternetAddress contact: bcc()) {
            if (contact != null && contact.getAddress() != null && !allmailboxes.contains(contact.getAddress())) {
                allmailboxes.add(contact.getAddress());
                parts.add(contact);
            }
        }
        return parts;
    }

    @Override
    public ArrayList<InternetAddress> participantsForType (int types) {
        ArrayList<InternetAddress> parts = new ArrayList<>();
        Set<String> allmailboxes = new HashSet<>();
        // type bits: 1 from, 2 to, 4 cc, 8 bcc
        if (((types & 1) > 0) && sender() != null) {
            InternetAddress sender = sender();
            if (sender != null && sender.getAddress() != null && !allmailboxes.contains(sender.getAddress())) {
                allmailboxes.add(sender.getAddress());
                parts.add(sender);
            }
        }
        if (((types & 2) > 0) && sender() != null) {
            for (InternetAddress contact: receipients()) {
                if (contact != null && contact.getAddress() != null && !allmailboxes.contains(contact.getAddress())) {
                    allmailboxes.add(contact.getAddress());
                    parts.add(contact);
                }
            }
        }
        if (((types & 4) > 0) && sender() != null) {
            for (InternetAddress contact: cc()) {
                if (contact != null && contact.getAddress() != null && !allmailboxes.contains(contact.getAddress())) {
                    allmailboxes.add(contact.getAddress());
                    parts.add(contact);
                }
            }
        }
        if (((types & 8) > 0) && sender() != null) {
            for (InternetAddress contact: bcc()) {
                if (contact != null && contact.getAddress() != null && !allmailboxes.contains(contact.getAddress())) {
                    allmailboxes.add(contact.getAddress());
                    parts.add(contact);
                }
            }
        }
        return parts;
    }

    /**
     * Builds a short label of who is involved. If no names are left after dropping the user's own
     * addresses, it shows the first participant by personal name, then by contact-manager display
     * name, then by address. With no participants at all it returns an empty string.
     */
    @Override
    public String participantsString() {
        ArrayList<InternetAddress> names = displayParts();
        if (names.size() == 0) {
            String correctName = "";
            if (participants().size() > 0) {
                InternetAddress firstName = participants().get(0);
                if (firstName.getPersonal() != null) {
                    correctName = firstName.getPersonal();
                } else {
                    correctName = CanaryCoreContactManager.kContacts().displayNameForMailbox(firstName.getAddress());
                }
                if (correctName == null) {
                    correctName = firstName.getAddress();
                }
            }
            return correctName;
        }

        // user-friendly string to display
        if (names.size() == 1) {
            // With a single name, the CCMimeHelper display name is used unless the address carries
            // a personal name, which takes precedence.
            String toReturn = CCMimeHelper.getDisplayName(names.get(0));
            InternetAddress convertedContact = names.get(0);
            if (convertedContact.getPersonal() != null) {
                toReturn = convertedContact.getPersonal();
            }
            return toReturn;
        } else {
            String toReturn = "";
            // Names are joined as "A & B" or "A, B & C". From four names on, the third slot ends
            // the loop with a count, so five names give "A, B & 3 others" and four give "A, B & 2
            // others".
            for (int i = 0; i < names.size(); i++) {
                String name = CCMimeHelper.getDisplayName(names.get(i));
                if (i == names.size()-1) {
                    toReturn += " & " + name;
                } else if (i == 0) {
                    toReturn += name;
                } else {
                    if (i == 2 && names.size() >= 4) {
                        toReturn += " & " + (names.size() - 2) + " others";
                        return toReturn;
                    }
                    toReturn += ", " + name;

                }
            }

            return toReturn;
        }
    }

    /**
     * Builds rows of [display name, address, "<relative time> ago"] for recipients who read the
     * message, according to its tracker. The tracker's readBy map is keyed by the MD5 of each
     * lowercased recipient address, which is the key form saveParticipantsForTracking writes, and
     * holds read times in Unix seconds. Zero or negative times are skipped, and without a tracker
     * the list is empty.
     */
    public ArrayList readByRecipients() {
        CCTrackingStruct tracker = CanaryCoreTrackingManager.kTrack().getTrackerForMid(mid);
        Set<InternetAddress> participants = new HashSet<>(allRecipients());
        ArrayList<ArrayList<String>> readerList = new ArrayList<>();

        Map trackerDict = tracker != null ? CCNullSafety.nullSafeModifiableMap(tracker.readBy) : new ConcurrentHashMap();

        boolean hasTimeStamp = false;

        if (tracker != null && !trackerDict.isEmpty()) {
            // Iterates over a copy because matched recipients are removed from participants inside
            // the loop, and removing from the set being iterated would throw
            // ConcurrentModificationException.
            Set<InternetAddress> participantsCopy = new HashSet<>(participants);

            for (InternetAddress contact : participantsCopy) {
                String senderAddress = contact.getAddress();
                String key = CCUtilityManagerImplementation.kMD5(senderAddress.toLowerCase());
                if (!trackerDict.containsKey(key)) {
                    continue;
                }

                long unixTs = (long) trackerDict.get(key);
                if (unixTs <= 0) {
                    continue;
                }

                String senderDisplayName = contact.getPersonal();
                if (CCNullSafety.nullOrEmpty(senderDisplayName)) {
                    senderDisplayName = "";
                }

                // The name falls back from the personal name to the address-book display name,
                // then to the bare address.
                if (senderDisplayName.isEmpty() && !senderAddress.isEmpty()) {
                    CCContact participant = CanaryCoreContactManager.kContacts().contactForMailbox(senderAddress);
                    if (participant != null && !CCNullSafety.nullOrEmpty(participant.displayName())) {
                        senderDisplayName = participant.displayName();
                    } else {
                        senderDisplayName = senderAddress;
                    }
                }

                // Seconds are multiplied by 1000 because Date takes milliseconds; for example,
                // 1,000 s becomes 1,000,000 ms.
                Date readTime = new Date(unixTs * 1000);
                String readDescription = CanaryCoreUtilitiesManager.kUtils().readDescription(readTime);

                ArrayList temp = new ArrayList();
                temp.add(senderDisplayName);
                temp.add(senderAddress);
                temp.add(readDescription + " " + CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.ago)));
                readerList.add(temp);

                participants.remove(contact);

                // Notes that a named reader already accounts for the tracker's overall timestamp,
                // so no anonymous row is added below.
                if (unixTs == tracker.timeStamp) {
                    hasTimeStamp = true;
                }
            }
        }

        // When no named reader accounts for the overall read time, one extra row is added. If
        // exactly one recipient remains unmatched, the read is attributed to that person;
        // otherwise the row says "Someone" with an empty address.
        if (!hasTimeStamp && tracker != null && tracker.timeStamp > 0) {
            long time = tracker.timeStamp;
            Date readTime = new Date(time * 1000);
            String readDescription = CanaryCoreUtilitiesManager.kUtils().readDescription(readTime);

            String senderDisplayName = "Someone";
            String senderAddress = "";

            if (participants.size() == 1) {
                InternetAddress sender = participants.iterator().next();
                senderDisplayName = sender.getPersonal();
                String address = sender.getAddress();
                if (address != null) {
                    senderAddress = address;
                }

                if (CCNullSafety.nullOrEmpty(senderDisplayName) && !senderAddress.isEmpty()) {
                    CCContact contact = CanaryCoreContactManager.kContacts().contactForMailbox(senderAddress);
                    if (contact != null && !CCNullSafety.nullOrEmpty(contact.displayName())) {
                        senderDisplayName = contact.displayName();
                    } else {
                        senderDisplayName = senderAddress;
                    }
                }
            }

            ArrayList temp = new ArrayList();
            temp.add(senderDisplayName);
            temp.add(senderAddress);
            temp.add(readDescription + " " + CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.ago)));
            readerList.add(temp);
        }

        return readerList;
    }

    /**
     * Reads the raw stored lists, not the link-metadata getters. Example: one To id and one CC id
     * make 2 > 1, giving "1 or more recipients". One To id and no CC gives that contact's mailbox,
     * and a null To list gives "Recipient".
     */
    public String readReceiptName () {
        String senderString = "Recipient";
        int ccCount = this.ccIds != null ? this.ccIds.size() : 0;
        if (this.recIds != null && this.recIds.size() + ccCount > 1) {
            senderString = "1 or more recipients";
        } else if (this.recIds != null && this.recIds.size() == 1) {
            // recIds holds contact ids, so resolve the mailbox
            senderString = CanaryCoreContactManager.kContacts().mailboxForId((int) this.recIds.get(0));
        }
        return senderString;
    }

    /**
     * When link metadata exists, its recipient ids replace the stored ones, so serializableDict
     * and idPlist store whichever list this returns.
     */
    public ArrayList recIds () {
        CCLinkMetadata linkMetadata = CanaryCoreLinkManager.kLinks().getMetadataForMid(mid);
        // if the metadata is there, take the recipients from it instead of the stored IDs
        if (linkMetadata != null) {
            return linkMetadata.getRecIds();
        }

        return recIds;
    }

    @Override
    public ArrayList<InternetAddress> receipients () {
        ArrayList addresses = CanaryCoreContactManager.kContacts().addressesForIds(recIds());
        return addresses;
    }

    /**
     * Stores a notification payload for later read events in process-safe shared preferences,
     * under "Track_" plus md5ForHash of the mid. With exactly one possible reader, the body names
     * that reader. Otherwise the body is generic, and read_by maps the MD5 of each lowercased
     * reader mailbox to a per-reader message, the key form readByRecipients looks up. A null
     * subject becomes an empty string in the quoted text.
     */
    public void saveParticipantsForTracking() {
        String subject = this.subject != null ? this.subject : "";

        Set<CCContact> readBy = contactsForRecipientsExcludingSelf();

        JSONObject notif = new JSONObject();
        JSONObject readNotif = new JSONObject();

        String repliedByString = "Someone read your email \"" + subject + "\"";
        String repliedBySingle = "";
        if (readBy.size() == 1) {
            repliedBySingle = readBy.iterator().next().extractedName() + " read your email \"" + subject + "\"";
            repliedByString = repliedBySingle;
        } else {
            for (CCContact reader : readBy) {
                readNotif.put(CCUtilityManagerImplementation.kMD5(reader.mailbox().toLowerCase()), reader.extractedName() + " read your email \"" + subject + "\"");
            }
        }
        notif.put("body", repliedByString);

        // read_by is added only when some reader entry was written, so it is absent for one reader
        // or none.
        if (readNotif.keys().hasNext()) {
            notif.put("read_by", readNotif);
        }

        CCProcessSafeSharedPreferenceImplementation sharedDefaults = CCProcessSafeSharedPreference.appProcessSafeDefaults();
        sharedDefaults.putString("Track_" + CanaryCoreRelationsManager.kRelations().md5ForHash(mid), notif.toString());
    }

    /**
     * Resolves senderId(), so link metadata can change the result. Callers here test the result
     * for null before using it.
     */
    public InternetAddress sender() {
        InternetAddress current = CanaryCoreContactManager.kContacts().addressForId(senderId());
        return current;
    }

    @Override
    public String senderEmail() {
        return CanaryCoreContactManager.kContacts().mailboxForId(senderId());
    }

    public int senderId () {
        CCLinkMetadata linkMetadata = CanaryCoreLinkManager.kLinks().getMetadataForMid(mid);
        // if the metadata is there, take the sender from it instead of the stored ID
        if (linkMetadata != null) {
            return linkMetadata.getSenderId();
        }

        return senderId;
    }

    /**
     * Returns the sender contact's full name, or an empty string when the id does not resolve.
     */
    public String senderName() {
        CCContact person = CanaryCoreContactManager.kContacts().contactForId(senderId());
        String senderName = "";
        if (person != null) {
            senderName = person.fullName();
        }

        return senderName;
    }

    /**
     * Writes the keys fromDict reads. The sender and id lists come from the getters, so link
     * metadata replaces them in the output. Empty or null id lists and a false encrypted flag are
     * left out, and fromDict's defaults restore the flag as false.
     */
    public ConcurrentHashMap serializableDict() {
        ConcurrentHashMap dict = new ConcurrentHashMap();
        CCNullSafety.putMap(dict, "mid", mid);
        CCNullSafety.putMap(dict, "rt", receivedTime);
        CCNullSafety.putMap(dict, "st", sentTime);
        CCNullSafety.putMap(dict, "su", subject);
        CCNullSafety.putMap(dict, "sId", senderId());
        if (recIds() != null && !recIds().isEmpty()) {
            CCNullSafety.putMap(dict, "recIds", recIds());
        }
        if (ccIds() != null && !ccIds().isEmpty()) {
            CCNullSafety.putMap(dict, "ccIds", ccIds());
        }
        if (bccIds() != null && !bccIds().isEmpty()) {
            CCNullSafety.putMap(dict, "bccIds", bccIds());
        }
        CCNullSafety.putMap(dict, "na", numAttachments);
        CCNullSafety.putMap(dict, "se", session);
        if (encrypted) {
            CCNullSafety.putMap(dict, "enc", true);
        }
        CCNullSafety.putMap(dict, "hirt", hasInReplyTo);
        CCNullSafety.putMap(dict, "irtm", inReplyToMids);
        return dict;
    }

    /**
     * Replaces the stored list directly; link metadata still takes precedence when the getters
     * read it back.
     */
    public void setBCCIds (ArrayList ids) {
        bccIds = ids;
    }

    public void setCCIds (ArrayList ids) {
        ccIds = ids;
    }

    public void setReceiverId (ArrayList receiverId) {
        recIds = receiverId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    /**
     * Gives a rough total from Memory.sizeOf of the subject, sender id, resolved To, CC and BCC
     * addresses, mid, session, summary and mailboxCache, plus the fixed 16 and 8. It resolves the
     * addresses and the summary, so it makes manager lookups rather than reading fields alone.
     */
    public float sizeInMemory () {
        int totalSize = 0;
        totalSize += Memory.sizeOf(this.subject);
        totalSize += 16;
        totalSize += Memory.sizeOf(senderId());
        totalSize += Memory.sizeOf(receipients());
        totalSize += Memory.sizeOf(cc());
        totalSize += Memory.sizeOf(bcc());
        totalSize += Memory.sizeOf(mid);
        totalSize += 8;
        totalSize += Memory.sizeOf(session);
        totalSize += Memory.sizeOf(summary());
        totalSize += Memory.sizeOf(mailboxCache);

        return totalSize;
    }

    /**
     * Renders the sender and To list as a sentence, for example "This email with ID m1 was sent by
     * a@x, sent to b@y, c@z." It is empty when neither the sender nor any recipient is known.
     */
    public String stringifyHeader() {
        String stringifyHeader = "";
        ArrayList<String> fromOrTo = new ArrayList<>();
        String from = "";
        if(sender() != null) {
            from = sender().toString();
        }

        if (!CCNullSafety.nullOrEmpty(from)) {
            fromOrTo.add("sent by " + from);
        }

        String allTo = "";
        for (InternetAddress currTo : receipients()) {
            allTo += currTo.toString() + ", ";
        }

        if (!allTo.isEmpty()) {
            allTo = allTo.substring(0, allTo.length() - 2);
        }

        if (!CCNullSafety.nullOrEmpty(allTo)) {
            fromOrTo.add("sent to " + allTo);
        }

        if (!fromOrTo.isEmpty()) {
            stringifyHeader =  "This email with ID " + mid + " was " + String.join(", ", fromOrTo) + ".";
        }

        return stringifyHeader;
    }

    /**
     * When link metadata is present, the localized Secure_email string is returned instead of the
     * stored summary. The lookup is synchronized on this header, and sizeInMemory also calls it.
     */
    public String summary() {
        synchronized (this) {
            CCLinkMetadata currMetaData = CanaryCoreLinkManager.kLinks().getMetadataForMid(mid);
            if (currMetaData != null) {
                return CCLocalizationManager.STR(LocalStrings.Secure_email);
            }
            return CanaryCoreRelationsManager.kRelations().summaryForMid(mid);
        }
    }

    @Override
    public String toString () {
        return "MID: " + mid + " || Subject: " + subject + " || Received Time: " + receivedTime;
    }

    /**
     * Looks up the mid that CCRealm's getMidForReply returns for this mid. It answers true only
     * when that header is cached and was sent by this account or an alias.
     */
    public boolean wasRepliedTo() {
        String repliedTo = CCRealm.kRealm().getMidForReply(mid);
        if (repliedTo == null) {
            return false;
        }

        CCHeader repliedToHeader = CanaryCoreHeaderCache.kHeaders().headerForMid(repliedTo);
        if (repliedToHeader == null) {
            return false;
        }

        return repliedToHeader.isSelfOrAliasSender();
    }

    /**
     * Counterpart of blacklist: whitelists mainParticipant(), which makes canUnsubscribe return
     * false, then bumps the modseq and refreshes the view.
     */
    @Override
    public void whitelist() {
        CanaryCoreUnsubscribeManager.kUnsubscribe().whitelistSender(mainParticipant());
        CanaryCoreKeyCache.kKeys().incrementModseqForMid(mid);
        CanaryCoreViewManager.kViews().refreshMailSelectionView();
    }
}
