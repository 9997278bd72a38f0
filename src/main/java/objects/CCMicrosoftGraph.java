/*
 * Implements the account's mail protocol over the Microsoft Graph REST API: listing and searching
 * uids, reading envelopes, flags and raw MIME, sending, saving drafts, moving, deleting, managing
 * folders and attachments, and keeping an Inbox change subscription for idle. Most operations hand
 * their Graph work to one of three serial executors through run, and run invokes the completion
 * that work returns on that same executor thread. Messages are addressed by long uids that
 * CanaryCoreRelationsManager maps to Graph ids, and a draft's uid also depends on its changeKey,
 * so each saved version gets its own uid. A per-folder FlagScan lets repeated flag reads share one
 * paged listing, and moves, deletes, flag updates and appends clear it. Static members keep the
 * remembered sign-ins and the feature settings that decide whether Office 365 accounts use Graph
 * or EWS and how PGP mail is wrapped.
 */
package objects;

import async.SerialExecutor;

import caches.CanaryCoreKeyCache;

import classes.CCUidSet;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.protocol.Status;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import managers.CanaryCoreRelationsManager;
import managers.CanaryCoreRemoteConfigManager;
import managers.CanaryCoreUserDefaults;
import managers.CanaryCoreUtilitiesManager;
import managers.mailcorefolderoperations.CCFolderSynchronizationManager;
import managers.mailcorefolderoperations.blocks.CCIMAPFetchFoldersBlock;
import managers.mailcorefolderoperations.blocks.CCIMAPFetchStatusBlock;
import managers.mailcorefolderoperations.blocks.CCIMAPFetchUidsBlock;
import managers.preferences.CanaryCorePreferencesManager;

import objects.attachments.CCAttachment;
import objects.blocks.CCExchangeAppendBlock;
import objects.blocks.CCExchangeCompletionBlock;
import objects.blocks.CCExchangeFetchAttachmentBlock;
import objects.blocks.CCExchangeFetchBlock;
import objects.blocks.CCExchangeFetchFlagsBlock;
import objects.blocks.CCExchangeFetchUidsBlock;
import objects.blocks.CCExchangeQuickFetchBlock;
import objects.blocks.CCExchangeRenderBlock;
import objects.blocks.CCExchangeValidationCompletionBlock;
import objects.blocks.CCMailIdleBlock;
import objects.exceptions.IdleInterruptedException;

import shared.CCLog;
import shared.CCOAuthentication;
import shared.CCTime;

/**
 * A Microsoft Graph mail backend.
 */
public class CCMicrosoftGraph implements CCGraphProtocol
{
    /**
     * Prefix for static log lines; each instance logs with tag, which appends the session's
     * username.
     */
    private static final String TAG = "[Graph]";
    public static final String GRAPH_CLIENT_ID = "YOUR_GRAPH_CLIENT_ID";
    public static final String LEGACY_GRAPH_CLIENT_ID = "YOUR_LEGACY_GRAPH_CLIENT_ID";
    /**
     * Default API root, used unless the BASE_URL_PROPERTY system property names an accepted
     * loopback address.
     */
    public static final String GRAPH_BASE_URL = "https://graph.microsoft.com/v1.0";

    /**
     * Overrides the Graph base URL. Only loopback addresses are accepted.
     */
    static final String BASE_URL_PROPERTY = "canary.graphBaseUrl";

    /**
     * Permission scopes for reading and writing mail, sending mail and reading the signed-in user;
     * the list can't be modified at run time.
     */
    public static final List<String> GRAPH_SCOPES =
            Collections.unmodifiableList(Arrays.asList("Mail.ReadWrite", "Mail.Send", "User.Read"));

    /**
     * Written into the PGP draft's String 0x001A property by createPGPDraft; the three wrapper
     * constants together describe the single attachment that carries the PGP structure.
     */
    static final String PGP_WRAPPER_MESSAGE_CLASS = "IPM.Note.SMIME.MultipartSigned";
    static final String PGP_WRAPPER_CONTENT_TYPE = "multipart/signed";
    static final String PGP_WRAPPER_ATTACHMENT = "smime.p7m";
    /**
     * Extended property marking a message that carries a PGP wrapper, its value is
     * "draft" for a saved draft and "send" for one made to be sent.
     */
    static final String PGP_WRAPPER_MARKER = "String {00020329-0000-0000-C000-000000000046} Name X-Canary-PGP-Wrapper";
    /**
     * searchInternetMessageId and discardStalePGPDrafts act only on the send value; the draft
     * value marks PGP drafts saved through append, which those two leave alone.
     */
    static final String PGP_WRAPPER_MARKER_DRAFT = "draft";
    static final String PGP_WRAPPER_MARKER_SEND = "send";

    /** Draft ids are stored as id + separator + changeKey. */
    static final String DRAFT_VERSION_SEPARATOR = "#v#";

    /** PR_MESSAGE_FLAGS bits. */
    static final int MESSAGE_FLAG_SUBMITTED = 0x04;
    /**
     * isMessageBeingSent tests these bits with a bitwise and, so other bits in the same value
     * don't matter.
     */
    static final int MESSAGE_FLAG_UNSENT = 0x08;
    /**
     * Item limit given to getAll when listing top-level folders and when following a subfolder
     * page's nextLink.
     */
    static final int MAX_LIST = 10000;

    /** Largest attachment sent inline, bigger ones go through an upload session. */
    static final int MAX_INLINE_ATTACHMENT_BYTES = 3_145_727;
    /** Upper bound for a single request body. */
    static final int MAX_REQUEST_BYTES = 3_900_000;
    /**
     * Size of each upload-session slice in addAttachment, 3,276,800 bytes or 3,200 KiB; only the
     * last slice may be shorter.
     */
    static final int UPLOAD_CHUNK_BYTES = 3_276_800;

    /**
     * A subscription with more than a day left is still rechecked on the server once an hour has
     * passed since the last successful check.
     */
    static final long SUBSCRIPTION_CHECK_SECONDS = 3600L;
    /**
     * Lifetime asked for when a subscription is created or renewed: 250,560 seconds, which is 69.6
     * hours.
     */
    static final long SUBSCRIPTION_LIFETIME_SECONDS = 250560L;
    /**
     * An expiry less than 86,400 seconds (one day) away triggers a renewal with a new expiry.
     */
    static final long SUBSCRIPTION_RENEW_SECONDS = 86400L;
    /**
     * Notification endpoint handed to Graph only when a new subscription is created.
     */
    static final String SUBSCRIPTION_NOTIFY_URL = "https://push.mailrelay.example/notify";

    /**
     * Attachment fields without contentId, the fallback select in quick and listAttachments.
     */
    private static final String ATTACHMENT_SELECT =
            "id,name,contentType,size,isInline";
    /**
     * Adds contentId through the fileAttachment type; tried first and dropped when Graph rejects a
     * batch using it as a whole.
     */
    private static final String ATTACHMENT_SELECT_CONTENT_ID =
            "id,name,contentType,size,isInline" +
            ",microsoft.graph.fileAttachment/contentId";

    /**
     * Encodes spaces only, the OData punctuation is left raw.
     */
    private static String odata(String clause)
    {
        // Example: "$filter=id eq 'X'" becomes "$filter=id%20eq%20'X'"; quotes, parentheses, '$',
        // '=' and '&' pass through unchanged.
        return clause.replace(" ", "%20");
    }

    /**
     * The account served: its username names the log tag and the keychain key, its OAuth supplies
     * tokens, and its drafts folder decides which uids are versioned.
     */
    private final CCSession session;
    private final String tag;
    /**
     * One client for every request of this account; cancel() cancels it along with idle.
     */
    private final CCGraphClient client;

    /** Mail requests, run one at a time. */
    private final SerialExecutor queue;
    /** Status, validation and subscription work, apart from mail. */
    private final SerialExecutor statusQueue;
    /** Rendering and attachment downloads, apart from mail. */
    private final SerialExecutor renderQueue;

    /**
     * baseUrl() is read once here, so changing the override property later has no effect on this
     * instance.
     */
    public CCMicrosoftGraph(CCSession session)
    {
        this.session = session;
        this.tag = TAG + "[" + session.username() + "]";
        // SessionTokens is an inner class, so the client reads and refreshes tokens from this
        // session's OAuth object whenever it needs them.
        this.client = new CCGraphClient(baseUrl(), new SessionTokens(), this.tag);
        this.queue = new SerialExecutor("io.canary.graph.mail");
        this.statusQueue = new SerialExecutor("io.canary.graph.status");
        this.renderQueue = new SerialExecutor("io.canary.graph.render");
    }

    static String baseUrl()
    {
        String property = System.getProperty(BASE_URL_PROPERTY);
        if(property != null && (property.startsWith("http://127.0.0.1:") || property.startsWith("http://localhost:")))
        {
            return property;
        }
        return GRAPH_BASE_URL;
    }

    /** Well-known folder names and the folder types they map to. */
    private static final String[][] WELL_KNOWN_FOLDERS = {
        {"inbox", "INBOX"},
        {"sentitems", "SENT"},
        {"drafts", "DRAFTS"},
        {"deleteditems", "DELETED_ITEMS"},
        {"junkemail", "JUNK"},
        {"archive", "ARCHIVE"},
    };

    /**
     * There is no certificate setting to apply for this backend; the flag is ignored.
     */
    @Override
    public void setIgnoreCertificates(boolean ignore)
    {
        // No-op, no certificates
    }

    /**
     * Always true, as this backend keeps no certificate state.
     */
    @Override
    public boolean isCertificateValid()
    {
        return true;
    }

    /**
     * Nothing to store: SessionTokens reads the current token from the session's OAuth each time
     * the client asks.
     */
    @Override
    public void updateAccessToken(String accessToken)
    {
        // no-op
    }

    /**
     * Nothing is opened ahead of time; requests are made by the client when queued work runs.
     */
    @Override
    public void connectIfNeeded()
    {
        // No-op
    }

    // Microsoft Graph mail

    @Override
    public void all(String folder, Integer count, final CCIMAPFetchUidsBlock completion)
    {
        // A null clause adds no filter beyond the date bound that uids always sends; count is
        // unboxed to int, so it must not be null.
        uids(folder, count, null, completion);
    }

    @Override
    public void unseen(String folder, Integer maxResults, final CCIMAPFetchUidsBlock completion)
    {
        // OData filter on the read state, joined to the date bound inside uids.
        uids(folder, maxResults, "isRead eq false", completion);
    }

    /**
     * The status read only surfaces a folder error; its counts are not used, and on success the
     * unseen uids are listed, status running on the status queue and the listing then on the mail
     * queue.
     */
    @Override
    public void recent(String folder, Integer maxResults, final CCIMAPFetchUidsBlock completion)
    {
        status(folder, (e, status) ->
        {
            if(e != null)
            {
                completion.call(e, null);
                return;
            }
            unseen(folder, maxResults, completion);
        });
    }

    /**
     * The uids of a folder, newest first from Graph, at most {@code max} of them.
     */
    private void uids(String folder, int max, String clause, CCIMAPFetchUidsBlock completion)
    {
        // On the mail queue, so the listing is ordered with every other mail request of this
        // account.
        run(queue, "Uids", () ->
        {
            CCUidSet uids = CCUidSet.newSet();
            // A max of zero or less makes no request and completes with an empty set.
            if(max > 0)
            {
                // $top is capped at 1,000 while max bounds the total: max 2,500 sends $top=1000
                // and gives 2,500 to getAll as its limit. The date filter is always present, so an
                // extra clause is joined with " and ".
                String select = "$top=" + Math.min(max, 1000) +
                        "&$select=id,changeKey,receivedDateTime" +
                        "&$orderby=receivedDateTime desc" +
                        "&$filter=receivedDateTime ge 1900-01-01T00:00:00Z" +
                        (clause == null ? "" : " and " + clause);
                List<JsonObject> items = client.getAll(folderPath(folder) + "/messages?" + select, max,
                        "Uids");
                /** The listing is newest first, the uids are added oldest first. */
                for(int i = items.size() - 1; i >= 0; i--)
                {
                    JsonObject item = items.get(i);
                    String id = CCGraphClient.string(item, "id");
                    // Items without an id are skipped; uidForMessage gives drafts in the drafts
                    // folder a per-version uid.
                    if(id != null) uids.addIndex(uidForMessage(id, CCGraphClient.string(item, "changeKey"), folder));
                }
            }
            // Returning the completion instead of calling it lets run call it after the work,
            // logging rather than reporting anything it throws.
            return () -> completion.call(null, uids);
        }, e -> completion.call(e, null));
    }

    /**
     * Reads one folder's counts on the status queue, apart from mail requests.
     */
    @Override
    public void status(String folder, final CCIMAPFetchStatusBlock completion)
    {
        run(statusQueue, "Status", () ->
        {
            JsonObject folderObject = client.getJson(folderPath(folder) + "?$select=displayName,unreadItemCount,totalItemCount", "Status");
            // A count missing from the answer is taken as 0.
            int unseen = folderObject.has("unreadItemCount") ? folderObject.get("unreadItemCount").getAsInt() : 0;
            int messages = folderObject.has("totalItemCount") ? folderObject.get("totalItemCount").getAsInt() : 0;
            // The Status object is built from a synthetic IMAP STATUS line so it can be
            // constructed at all, then its totals are overwritten with the Graph counts.
            Status status = new Status(new Response("* STATUS INBOX (MESSAGES " + messages + " UNSEEN " + unseen + ")"));
            status.total = messages;
            status.unseen = unseen;
            return () -> completion.call(null, status);
        }, e -> completion.call(e, null));
    }

    /** Bodies, $value is the MIME. */
    @Override
    public void fetch(CCUidSet uids, CCExchangeFetchBlock completion)
    {
        // Flags come from one batch, then each body is a separate GET of the raw MIME; the three
        // result lists stay index-aligned in eids order.
        run(queue, "Fetch", () ->
        {
            // Uids with no known Graph id are dropped here and never appear in the result.
            LinkedHashMap<Long,String> eids = eids(uids);
            // A uid whose flag read failed is absent from this map; its body is still fetched and
            // gets empty Flags.
            Map<Long,Flags> flags = readFlags(eids);
            ArrayList<Long> resultUids = new ArrayList<>();
            ArrayList<Flags> resultFlags = new ArrayList<>();
            ArrayList<MimeMessage> messages = new ArrayList<>();
            for(Map.Entry<Long,String> entry : eids.entrySet())
            {
                CCGraphClient.GraphResponse response = client.get(messagePath(entry.getValue()) + "/$value");
                // A 404 means the message is gone since the uid was listed; it is skipped rather
                // than failing the fetch.
                if(response.status == 404)
                {
                    CCLog.d(tag, "Fetch: message " + entry.getKey() + " is gone");
                    continue;
                }
                // Any other non-success status ends the whole fetch with an error.
                CCGraphClient.check(response, "Fetch");
                MimeMessage message;
                // A body that doesn't parse as MIME is logged and skipped, so one bad message
                // doesn't fail the others.
                try { message = CCGraphMime.parse(response.body); }
                catch(Exception e) { CCLog.e(tag, "Couldn't parse message " + entry.getKey() + ": " + e); continue; }
                resultUids.add(entry.getKey());
                resultFlags.add(flags.containsKey(entry.getKey()) ? flags.get(entry.getKey()) : new Flags());
                messages.add(message);
            }
            return () -> completion.call(null, resultUids, resultFlags, messages);
        }, e -> completion.call(e, null, null, null));
    }

    /**
     * Reads isRead and flag for every message in a single batch, keyed by uid.
     */
    private Map<Long,Flags> readFlags(LinkedHashMap<Long,String> eids) throws CCGraphException
    {
        List<CCGraphClient.Step> steps = new ArrayList<>();
        for(Map.Entry<Long,String> entry : eids.entrySet())
        {
            // Step ids are the uid in decimal, which lets results be matched back with
            // Long.parseLong.
            steps.add(CCGraphClient.Step.get(String.valueOf(entry.getKey()),
                    messagePath(entry.getValue()) + "?$select=id,isRead,flag"));
        }
        Map<Long,Flags> flags = new HashMap<>();
        for(Map.Entry<String,CCGraphClient.StepResult> entry : client.batch(steps).entrySet())
        {
            if(entry.getValue().isSuccess())
            {
                // Failed steps, 404 included, are left out; callers fall back to empty Flags.
                flags.put(Long.parseLong(entry.getKey()), flagsOf(entry.getValue().json()));
            }
        }
        return flags;
    }

    /**
     * isRead true adds SEEN and a flagStatus of "flagged" in any letter case adds FLAGGED; any
     * other flagStatus, or none, adds nothing.
     */
    static Flags flagsOf(JsonObject message)
    {
        Flags flags = new Flags();
        if(CCGraphMime.bool(message, "isRead")) flags.add(Flags.Flag.SEEN);
        JsonElement flag = message.get("flag");
        if(flag != null && flag.isJsonObject() &&
                "flagged".equalsIgnoreCase(CCGraphClient.string(flag.getAsJsonObject(), "flagStatus")))
        {
            flags.add(Flags.Flag.FLAGGED);
        }
        return flags;
    }

    /**
     * Quick, envelopes and flags without bodies.
     */
    private static final String QUICK_SELECT =
            "$select=from,sender,toRecipients,ccRecipients,bccRecipients,hasAttachments" +
            ",id,changeKey,receivedDateTime,sentDateTime,isRead,flag,replyTo,subject" +
            ",conversationId,internetMessageId,internetMessageHeaders";

    /**
     * Builds header-only MimeMessages for a uid set from one batch of metadata reads, with
     * attachments either expanded inline or listed in a second batch.
     */
    @Override
    public void quick(CCUidSet uids, final CCExchangeQuickFetchBlock completion)
    {
        run(queue, "Quick", () ->
        {
            LinkedHashMap<Long,String> eids = eids(uids);
            /** A batch Graph rejects as a whole is retried with less expanded. */
            String[] expands = {
                "$expand=singleValueExtendedProperties($filter=id eq 'Integer 0x0E08' or id eq 'String 0x1042' or id eq 'String 0x1039'),attachments($select=" + ATTACHMENT_SELECT_CONTENT_ID + ")",
                "$expand=singleValueExtendedProperties($filter=id eq 'Integer 0x0E08' or id eq 'String 0x1042' or id eq 'String 0x1039'),attachments($select=" + ATTACHMENT_SELECT + ")",
                "$expand=singleValueExtendedProperties($filter=id eq 'Integer 0x0E08')",
            };
            // Holds the last batch sent; the loop always sends at least one, so it is non-null
            // afterwards.
            Map<String,CCGraphClient.StepResult> results = null;
            int attempt = 0;
            boolean expanded = true;
            // expanded is true for attempts 0 and 1 and false for attempt 2, so a whole rejection
            // of either of the first two moves on, and attempt 2 is kept whatever it returns.
            for(; attempt < expands.length && expanded; attempt++)
            {
                expanded = attempt < expands.length - 1;
                List<CCGraphClient.Step> steps = new ArrayList<>();
                for(Map.Entry<Long,String> entry : eids.entrySet())
                {
                    steps.add(CCGraphClient.Step.get(String.valueOf(entry.getKey()),
                            messagePath(entry.getValue()) + "?" + odata(QUICK_SELECT + "&" + expands[attempt])));
                }
                results = client.batch(steps);
                // Example: results {400, 404} count as a whole rejection and move to the next
                // expansion; {400, 200} do not, and that mixed batch is kept.
                if(expanded && allRejected(results))
                {
                    CCLog.w(tag, "Quick fetch: Graph rejected expansion " + attempt + ", asking for less");
                    continue;
                }
                break;
            }
            // Any failure other than 404 in the kept batch fails the whole quick fetch.
            checkSteps(results, "Quick");
            Map<Long,List<JsonObject>> attachments = new HashMap<>();
            // Only the last expansion leaves attachments out, so they are listed separately, and
            // only for messages that answered with hasAttachments true.
            if(!expanded)
            {
                LinkedHashMap<Long,String> withAttachments = new LinkedHashMap<>();
                for(Map.Entry<Long,String> entry : eids.entrySet())
                {
                    CCGraphClient.StepResult result = results.get(String.valueOf(entry.getKey()));
                    if(result != null && result.isSuccess() && CCGraphMime.bool(result.json(), "hasAttachments"))
                    {
                        withAttachments.put(entry.getKey(), entry.getValue());
                    }
                }
                // A listing failure other than 404 fails the whole quick fetch here too.
                attachments = listAttachments(withAttachments);
            }
            ArrayList<Long> resultUids = new ArrayList<>();
            ArrayList<Flags> resultFlags = new ArrayList<>();
            ArrayList<MimeMessage> messages = new ArrayList<>();
            ArrayList<Integer> attachmentCounts = new ArrayList<>();
            for(Map.Entry<Long,String> entry : eids.entrySet())
            {
                CCGraphClient.StepResult result = results.get(String.valueOf(entry.getKey()));
                if(result == null || !result.isSuccess())
                {
                    CCLog.d(tag, "Quick fetch of " + entry.getKey() + " answered " + (result == null ? 0 : result.status));
                    continue;
                }
                JsonObject json = result.json();
                // With expansion the inline attachments array is used, empty when absent;
                // otherwise the separate listing, which is null for messages not listed.
                List<JsonObject> items = expanded ? objects(CCGraphMime.array(json, "attachments")) : attachments.get(entry.getKey());
                messages.add(CCGraphMime.headersMessage(json, items, CanaryCoreRelationsManager.kRelations()::hashForEid));
                resultUids.add(entry.getKey());
                resultFlags.add(flagsOf(json));
                // The count is exact whenever a list is at hand; without one it is 1 when
                // hasAttachments is true and 0 otherwise, a presence marker rather than a count.
                attachmentCounts.add(items != null ? items.size() : (CCGraphMime.bool(json, "hasAttachments") ? 1 : 0));
            }
            return () -> completion.call(null, resultUids, resultFlags, messages, attachmentCounts);
        }, e -> completion.call(e, null, null, null, null));
    }

    /**
     * True when at least one step was refused with 400 and every other one was 404.
     */
    private static boolean allRejected(Map<String,CCGraphClient.StepResult> results)
    {
        // An empty map returns false, so an empty batch is never taken as rejected.
        boolean rejected = false;
        for(CCGraphClient.StepResult result : results.values())
        {
            // A 404 only says that one message is gone, so it neither proves nor disproves that
            // the query was refused.
            if(result.status == 404) continue;
            if(result.status == 400) { rejected = true; continue; }
            // Any success or other status shows the query itself was accepted.
            return false;
        }
        return rejected;
    }

    /** Throws the first failure other than 404. */
    private static void checkSteps(Map<String,CCGraphClient.StepResult> results, String operation) throws CCGraphException
    {
        // 404s are tolerated because readers of the results skip messages that are gone.
        for(CCGraphClient.StepResult result : results.values())
        {
            if(!result.isSuccess() && result.status != 404) throw result.error(operation);
        }
    }

    /**
     * Keeps only object elements; a null array gives an empty list, never null.
     */
    private static List<JsonObject> objects(JsonArray array)
    {
        List<JsonObject> objects = new ArrayList<>();
        if(array != null) for(JsonElement element : array)
        {
            if(element.isJsonObject()) objects.add(element.getAsJsonObject());
        }
        return objects;
    }

    /** Id, changeKey, flags and Message-ID only, not the body. */
    @Override
    public void flags(String folder, CCUidSet uids, CCExchangeFetchFlagsBlock completion)
    {
        /** Served off one shared scan of the folder, see FlagScan. */
        run(queue, "Flags", () ->
        {
            // The scan keeps paging until all of these are found or the folder has been read to
            // the end.
            List<Long> want = uids.asArrayList();
            FlagScan scan;
            boolean fresh;
            synchronized(flagScans)
            {
                scan = flagScans.get(folder);
                // A scan is joined only within TTL_MS of its start: one started 70 seconds ago is
                // replaced, one started 30 seconds ago is joined unless a requested uid was
                // already served.
                fresh = scan == null ||
                        System.currentTimeMillis() - scan.started > FlagScan.TTL_MS;
                if(!fresh)
                {
                    /** A uid already served once means the caller is asking again,
                     *  so the scan starts over. */
                    for(Long uid : want) if(scan.served.contains(uid)) { fresh = true; break; }
                }
                // The new scan replaces the old one under the lock, so later callers join it.
                if(fresh) flagScans.put(folder, scan = new FlagScan());
            }
            // Example: asking for uids {5, 9} when the pages read so far hold only 5 fetches the
            // next page; once both are found or no nextLink remains, paging stops.
            while(!scan.isComplete && !scan.entries.keySet().containsAll(want))
            {
                // The first request lists the folder 1,000 per page; later ones follow the stored
                // nextLink.
                String request = scan.didStart ? scan.nextLink
                        : folderPath(folder) + "/messages" +
                            "?$top=1000&$select=id,changeKey,isRead,flag,internetMessageId";
                // A started scan with no nextLink has read everything.
                if(request == null) { scan.isComplete = true; break; }
                JsonObject page;
                JsonArray items;
                String next;
                try
                {
                    page = client.getJson(request, "Flags");
                    items = CCGraphMime.array(page, "value");
                    // Counts consecutive pages without items, reset by any page that has some; the
                    // count is passed to nextLink.
                    scan.emptyPages = items == null || items.size() == 0 ? scan.emptyPages + 1 : 0;
                    next = CCGraphClient.nextLink(page, scan.emptyPages, "Flags");
                }
                catch(CCGraphException e)
                {
                    /** A failed scan is dropped so the next caller starts a new one. */
                    synchronized(flagScans) { flagScans.remove(folder); }
                    throw e;
                }
                // Marked after the first page that was read, so later rounds follow nextLink
                // instead of the initial listing.
                scan.didStart = true;
                if(items != null) for(JsonElement element : items)
                {
                    JsonObject message = element.isJsonObject() ? element.getAsJsonObject() : null;
                    String id = CCGraphClient.string(message, "id");
                    String header = CCGraphClient.string(message, "internetMessageId");
                    // Messages without an id or with a Message-ID under two characters aren't
                    // recorded, so a uid asked for them is never found and keeps the scan paging
                    // to the end.
                    if(id == null || header == null || header.length() < 2) continue;
                    long uid = uidForMessage(id, CCGraphClient.string(message, "changeKey"), folder);
                    // Index 0 holds the Flags and index 1 the bare Message-ID, as read back below.
                    scan.entries.put(uid, new Object[] { flagsOf(message), CCGraphMime.stripBrackets(header) });
                }
                scan.nextLink = next;
                if(next == null) scan.isComplete = true;
            }
            ArrayList<Long> resultUids = new ArrayList<>();
            ArrayList<Flags> resultFlags = new ArrayList<>();
            ArrayList<String> messageIds = new ArrayList<>();
            // Every requested uid is marked served, found or not, so asking for any of them again
            // starts a new scan.
            for(Long uid : want) scan.served.add(uid);
            for(Long uid : want)
            {
                Object[] entry = scan.entries.get(uid);
                // Uids not in the listing are left out of all three result lists, which stay
                // index-aligned.
                if(entry == null) continue;
                resultUids.add(uid);
                resultFlags.add((Flags) entry[0]);
                messageIds.add((String) entry[1]);
            }
            return () -> completion.call(null, resultUids, resultFlags, messageIds);
        }, e -> completion.call(e, null, null, null));
    }

    /**
     * One paged read of a folder's flags, Message-IDs and uids, shared by the
     * callers that ask within a minute of it starting.
     */
    private static final class FlagScan
    {
        /**
         * One minute, counted from when the scan started, not from its last page.
         */
        static final long TTL_MS = 60L * 1000L;

        /**
         * Start time compared with TTL_MS to decide whether callers may still share this scan.
         */
        final long started = System.currentTimeMillis();
        /**
         * Uid to a two-element array of Flags and Message-ID, filled page by page.
         */
        final Map<Long,Object[]> entries = new HashMap<>();
        /**
         * Uids already returned to a caller; a repeated request for any of them means the caller
         * wants fresh values.
         */
        final Set<Long> served = new HashSet<>();
        /**
         * Where the next page starts; null once the last page is read.
         */
        String nextLink;
        boolean didStart;
        boolean isComplete;
        /**
         * Consecutive pages that came back without items.
         */
        int emptyPages;
    }

    /**
     * Folder id to its current scan, guarded by synchronizing on the map itself.
     */
    private final Map<String,FlagScan> flagScans = new HashMap<>();

    /**
     * Called around writes that change flags or folder contents, so the next flags call reads the
     * server again.
     */
    private void forgetFlagScans()
    {
        synchronized(flagScans)
        {
            flagScans.clear();
        }
    }

    /**
     * The EWS set is loaded from user defaults on first use; a null sign-in is never in it.
     */
    public static boolean isEWSSignIn(String signIn)
    {
        loadSignIns(ewsSignIns, kEWSSignInsKey, true);
        return signIn != null && ewsSignIns.contains(signIn);
    }

    /**
     * The string to store in the keychain for the next Office 365 sign-in. A
     * reconnect that moves to Graph uses Graph, an MSAL account keeps its provider,
     * and anything else follows the new sign-in setting.
     */
    public static String keychainItemForOffice365SignIn(CCLoginObject login)
    {
        // Only a login based on an existing session has a previous session to inspect.
        CCSession existing = login != null && login.isBasedOnSession ? login.originalSession : null;
        int scheme;
        // Scheme 5 is Graph and 4 is EWS, as rememberSignIn states.
        if(existing != null && CCGraphMigration.reconnectsWithGraph(existing))
        {
            scheme = 5;
        }
        else if(existing != null && existing.isMSAL())
        {
            // The provider number is kept as is; only 5 gets the Graph prefix below, so any other
            // value yields an EWS item.
            scheme = existing.provider();
        }
        else
        {
            // A fresh sign-in follows the feature setting; example: with useGraphForNewSignIns
            // true the result is "Graph_" followed by a random UUID.
            scheme = useGraphForNewSignIns() ? 5 : 4;
        }
        String prefix = scheme == 5 ? "Graph_" : "EWS_";
        // Logged as a reconnect whenever there is a previous session, and called out as moving
        // only when a non-Graph session now gets scheme 5.
        CCLog.d(TAG, "Office 365 sign-in uses " + (scheme == 5 ? "Graph" : "EWS") +
                (existing != null ? (existing.isGraph() || scheme != 5 ?
                        " (reconnect)" : " (reconnect, moving to Graph)") : ""));
        // A new UUID each time, so every sign-in gets its own keychain item; rememberSignIn later
        // checks for the Graph prefix.
        return prefix + UUID.randomUUID();
    }

    /**
     * Override file for the migration setting; the two keys below are its remote config switches
     * per platform.
     */
    private static final String kGraphMigrationOverrideFile = "graph_migration";
    private static final String kConfigKeyGraphMigrationWindows = "graph_migration_windows_v2";
    private static final String kConfigKeyGraphMigrationAndroid = "graph_migration_android_v2";

    /**
     * True when the migration override file exists or the platform's remote key is on.
     */
    public static boolean migratesExistingAccounts()
    {
        return setting(kGraphMigrationOverrideFile,
                kConfigKeyGraphMigrationWindows, kConfigKeyGraphMigrationAndroid);
    }

    /**
     * A non-null value overrides useGraphForNewSignIns and null returns to reading the setting;
     * the value isAvailable memoized is not cleared.
     */
    static void setNewSignInsForTesting(Boolean value)
    {
        newSignInsForTesting = value;
    }

    private static final String kGraphNewSignInsOverrideFile = "graph_new_signins";
    private static final String kConfigKeyGraphNewSignInsWindows = "graph_new_signins_windows_v2";
    private static final String kConfigKeyGraphNewSignInsAndroid = "graph_new_signins_android_v2";
    private static final String kGraphWrapSignedPGPOverrideFile = "graph_wrap_signed_pgp";
    private static final String kConfigKeyGraphWrapSignedPGPWindows = "graph_wrap_signed_pgp_windows";
    private static final String kConfigKeyGraphWrapSignedPGPAndroid = "graph_wrap_signed_pgp_android";
    /**
     * Sets, or with null clears, the value isAvailable memoizes, so the next call recomputes it.
     */
    static void setAvailableForTesting(Boolean value)
    {
        available = value;
    }

    /**
     * Memoized after the first read.
     */
    public static boolean isAvailable()
    {
        // Read once into a local, so a concurrent reset to null can't make this return null;
        // racing first calls may each compute it.
        Boolean value = available;
        if(value == null)
        {
            value = useGraphForNewSignIns() || migratesExistingAccounts();
            available = value;
        }
        return value;
    }

    /**
     * The testing override wins when set; otherwise the setting decides.
     */
    public static boolean useGraphForNewSignIns()
    {
        Boolean override = newSignInsForTesting;
        return override != null ? override.booleanValue() :
                setting(kGraphNewSignInsOverrideFile,
                        kConfigKeyGraphNewSignInsWindows, kConfigKeyGraphNewSignInsAndroid);
    }

    /**
     * Feeds the wrapSigned argument of sendsWrapped, which send applies only to PGP structures
     * that are not signed.
     */
    static boolean wrapsSignedPGP()
    {
        return setting(kGraphWrapSignedPGPOverrideFile,
                kConfigKeyGraphWrapSignedPGPWindows, kConfigKeyGraphWrapSignedPGPAndroid);
    }

    /**
     * An override file in the application support folder turns a setting on,
     * otherwise the platform's remote config key decides.
     */
    private static boolean setting(String overrideFile, String windowsKey, String androidKey)
    {
        try
        {
            // An existing override file turns the setting on whatever remote config says.
            if(new File(CanaryCoreUtilitiesManager.kUtils().applicationSupportPath(), overrideFile).exists()) return true;
            // Windows reads the Windows key; every other platform type reads the Android key.
            return CanaryCoreRemoteConfigManager.kRemotes().getBool(
                    CanaryCorePreferencesManager.platformType == CCPlatformType.WINDOWS ? windowsKey : androidKey);
        }
        catch(Exception e)
        {
            // Any exception while checking the file or reading remote config turns the setting
            // off.
            CCLog.e(TAG, "Couldn't read " + overrideFile + ", using off: " + e);
            return false;
        }
    }

    /**
     * Sign-ins remembered in user defaults, loaded lazily.
     */
    private static final String kGraphSignInsKey = "GraphSignIns";
    /**
     * User defaults keys; each set is stored as a JSON array of strings.
     */
    private static final String kEWSSignInsKey = "GraphEWSSignIns";
    /**
     * Concurrent sets, so contains and add work without the load lock.
     */
    private static final Set<String> graphSignIns = ConcurrentHashMap.newKeySet();
    private static final Set<String> ewsSignIns = ConcurrentHashMap.newKeySet();
    /**
     * Set once a set has been read, even if reading failed; volatile for the unlocked fast path in
     * loadSignIns.
     */
    private static volatile boolean graphSignInsLoaded;
    private static volatile boolean ewsSignInsLoaded;
    /**
     * Memo for isAvailable; null until first computed.
     */
    private static volatile Boolean available;
    /**
     * Testing override for useGraphForNewSignIns; null means the setting decides.
     */
    private static volatile Boolean newSignInsForTesting;

    /**
     * Loads lazily on the first check; a null sign-in returns false.
     */
    public static boolean isGraphSignIn(String signIn)
    {
        loadGraphSignIns();
        return signIn != null && graphSignIns.contains(signIn);
    }

    /**
     * Saved only when the sign-in was new, so repeats cost no write.
     */
    public static void rememberGraphSignIn(String signIn)
    {
        loadGraphSignIns();
        if(signIn != null && graphSignIns.add(signIn)) saveGraphSignIns();
    }

    /** Removes a sign-in from both remembered sets. */
    public static void forgetGraphSignIn(String signIn)
    {
        // Each set is loaded before removing, since saving an unloaded set would write only what
        // is in memory and lose stored entries; each is saved only if it changed.
        loadGraphSignIns();
        if(signIn != null && graphSignIns.remove(signIn)) saveGraphSignIns();
        Set<String> ews = ewsSignIns;
        loadSignIns(ews, kEWSSignInsKey, true);
        if(signIn != null && ews.remove(signIn)) saveSignIns(ews, kEWSSignInsKey);
    }

    /**
     * What a login just came up over, 5 for Graph and 4 for EWS.
     */
    public static void rememberSignIn(String signIn, int scheme)
    {
        // Scheme values other than 5 and 4 are ignored.
        if(scheme == 5)
        {
           rememberGraphSignIn(signIn);
        }
        else if(scheme == 4 && signIn != null && signIn.startsWith("Graph"))
        {
            // Records only sign-ins whose item carries the Graph prefix yet came up over EWS;
            // isEWSSignIn reports them later.
            Set<String> ews = ewsSignIns;
            loadSignIns(ews, kEWSSignInsKey, true);
            if(ews.add(signIn)) saveSignIns(ews, kEWSSignInsKey);
        }
    }

    private static void loadGraphSignIns()
    {
        loadSignIns(graphSignIns, kGraphSignInsKey, false);
    }

    /**
     * Double-checked lazy load: the volatile flag is read without the lock and again under the
     * set's monitor, so defaults are read at most once per set.
     */
    private static void loadSignIns(Set<String> set, String key, boolean isEwsSet)
    {
        boolean loaded = isEwsSet ? ewsSignInsLoaded : graphSignInsLoaded;
        if(loaded) return;
        synchronized(set)
        {
            boolean doubleChecked = isEwsSet ? ewsSignInsLoaded : graphSignInsLoaded;
            if(doubleChecked) return;
            try
            {
                String raw = CanaryCoreUserDefaults.kDefaults().getString(key);
                if(raw != null)
                {
                    // A stored value that isn't a JSON array of strings throws, is logged, and
                    // leaves whatever was added before the failure.
                    JsonArray saved = JsonParser.parseString(raw).getAsJsonArray();
                    for(JsonElement element : saved) set.add(element.getAsString());
                }
            }
            catch(Exception e)
            {
                CCLog.e(TAG, "Couldn't read the logins under " + key + ": " + e);
            }
            // Marked loaded even after a failure, so a bad stored value isn't read again and the
            // next save replaces it with the in-memory set.
            if(isEwsSet) ewsSignInsLoaded = true; else graphSignInsLoaded = true;
        }
    }

    private static void saveGraphSignIns()
    {
        saveSignIns(graphSignIns, kGraphSignInsKey);
    }

    /**
     * When set, saveSignIns writes neither set, the EWS one included.
     */
    private static volatile boolean graphSignInsInMemoryOnly;

    private static void saveSignIns(Set<String> set, String key)
    {
        // Checked before locking, so in-memory mode skips the lock.
        if(graphSignInsInMemoryOnly) return;
        synchronized(set)
        {
            try
            {
                JsonArray saved = new JsonArray();
                // The array follows the set's iteration order, which is not insertion order.
                set.forEach(saved::add);
                CanaryCoreUserDefaults.kDefaults().setString(key, saved.toString());
            }
            catch(Exception e)
            {
                CCLog.e(TAG, "Couldn't save the logins under " + key + ": " + e);
            }
        }
    }

    /**
     * Keeps the remembered sign-ins out of user defaults while testing.
     */
    static void keepGraphSignInsInMemoryForTesting()
    {
        // Sets already loaded keep their entries; this only stops further reads and all writes.
        graphSignInsInMemoryOnly = true;
        /** Counts as loaded so the lazy load can't read them back from
         *  defaults either. */
        graphSignInsLoaded = true;
        ewsSignInsLoaded = true;
    }

    /**
     * Runs on the render queue, apart from mail; the completion gets a null error, a null second
     * value and the MIME bytes.
     */
    @Override
    public void render(long uidKey, boolean raw, CCExchangeRenderBlock completion)
    {
        run(renderQueue, "Render", () ->
        {
            // The draft version suffix is stripped, so any saved version's uid renders the current
            // message.
            String eid = eidForUid(uidKey);
            if(eid == null) throw new Exception("com.canary.render.graph : Could not map uid to eid");
            /** An id containing '/' or '+' is an EWS id. */
            if(eid.indexOf('/') >= 0 || eid.indexOf('+') >= 0)
            {
                // Such ids are refused before any request is made.
                throw new Exception("com.canary.render.graph : EWS message id, the account has moved to Graph");
            }
            /** $value is the MIME. */
            byte[] data = CCGraphClient.check(client.get(messagePath(eid) + "/$value"), "Render").body;
            return () -> completion.call(null, null, data);
        }, e -> completion.call(e, null, null));
    }

    /**
     * Sends a MimeMessage by one of three paths: the PGP wrapper, a draft that is then sent for
     * large messages, or a single sendMail of the base64 MIME.
     */
    @Override
    public void send(MimeMessage message, CCExchangeCompletionBlock completion)
    {
        run(queue, "Send", () ->
        {
            // Serialized once; the same bytes feed the Message-ID lookup, the PGP check and the
            // upload.
            byte[] raw = CCGraphMime.bytes(message);
            // A message without a Message-ID skips both the duplicate check and the Sent Items
            // lookup after an uncertain failure.
            String messageId = CCGraphMime.messageId(raw);
            CCLog.d(tag, "Sending " + raw.length + " bytes");
            /** A message already in Sent Items or being sent from Drafts is not sent again. */
            if(messageId != null && isSentOrSending(messageId))
            {
                CCLog.i(tag, "Already sent or being sent, not sending it again");
                // Reported as success, so the caller treats the earlier send as this one.
                return () -> completion.call(null);
            }
            try
            {
                boolean[] signedOut = new boolean[1];
                // signedOut is an out parameter that pgpStructure fills with whether the structure
                // is signed; a null structure means the message isn't PGP.
                byte[] structure = CCGraphMime.pgpStructure(raw, signedOut);
                boolean signed = signedOut[0];
                // Example: a signed PGP message always takes the wrapper path; an unsigned one
                // only when wrapsSignedPGP and usesPGPWrapper are both on; a non-PGP message never
                // does.
                if(sendsWrapped(structure != null, signed,
                        structure != null && !signed && wrapsSignedPGP(), usesPGPWrapper()))
                {
                    // A signed PGP message with the wrapper off therefore fails with
                    // PGPNotSupported, which isAmbiguous never counts as uncertain.
                    if(!usesPGPWrapper())
                    {
                        throw new CCGraphException(0, "PGPNotSupported",
                                "Encrypted mail can't be sent from this Microsoft 365 account right now. It will stay in the Outbox.");
                    }
                    sendPGP(raw, structure, messageId);
                }
                /** Too large for one sendMail request, sent through a draft instead. */
                else if(raw.length * 4L / 3 + 4 > MAX_REQUEST_BYTES)
                {
                    // Example: 2,925,000 bytes estimate to 3,900,004 and go through a draft;
                    // 2,924,997 estimate to exactly 3,900,000, not over the limit, and use
                    // sendMail. Long arithmetic keeps the multiplication from overflowing.
                    sendAsDraft(CCGraphMime.parse(raw));
                }
                else
                {
                    // sendMail gets the MIME as base64 text in a text/plain body.
                    byte[] encoded = Base64.getEncoder().encode(raw);
                    CCGraphClient.check(client.execute("POST", "/me/sendMail", encoded, "text/plain", 5, null), "Send");
                }
                CCLog.i(tag, "Sent");
                return () -> completion.call(null);
            }
            catch(CCGraphException e)
            {
                /** A failure that may have reached the server is resolved by looking
                 *  for the message in Sent Items. */
                if(isAmbiguous(e) && messageId != null)
                {
                    // Three lookups each preceded by a five-second sleep, so deciding takes at
                    // least 15 seconds.
                    boolean sent = waitForSentMessage(messageId, 3);
                    CCLog.i(tag, "Uncertain submission resolved as " + (sent ? "sent" : "failed") + ": " + e);
                    // Found in Sent Items means success; otherwise the original error is reported.
                    Exception resolved = sent ? null : e;
                    return () -> completion.call(resolved);
                }
                Exception failure = e;
                return () -> completion.call(failure);
            }
        }, completion::call);
    }

    /**
     * True only with a PGP structure, and then when it is signed or when both wrapSigned and
     * usesWrapper are set; && binds before ||.
     */
    static boolean sendsWrapped(boolean hasStructure, boolean signed, boolean wrapSigned, boolean usesWrapper)
    {
        return hasStructure && (signed || wrapSigned && usesWrapper);
    }

    /**
     * Creates the message in Drafts through createMessage, which may add attachments one by one,
     * then submits it; a failed create leaves nothing to send.
     */
    private void sendAsDraft(MimeMessage message) throws Exception
    {
        submitDraft(createMessage("/me/messages", message, true)[0]);
    }

    /**
     * Builds a draft marked send, attaches the PGP structure and submits it; a failed attach
     * discards the draft so no half-made wrapper stays behind.
     */
    private void sendPGP(byte[] raw, byte[] structure, String messageId) throws Exception
    {
        // A send draft of this message already in submission means the send happened; it returns
        // without error.
        if(messageId != null && discardStalePGPDrafts(messageId))
        {
            CCLog.i(tag, "PGP message is already being sent, not sending it again");
            return;
        }
        String draft = createPGPDraft(raw, null, PGP_WRAPPER_MARKER_SEND);
        try { attachPGPStructure(structure, draft); }
        catch(CCGraphException e) { discardMessage(draft); throw e; }
        submitDraft(draft);
    }

    /**
     * Discards earlier send drafts of this message, unless one of them is being
     * sent, which is returned.
     */
    private boolean discardStalePGPDrafts(String messageId) throws CCGraphException
    {
        // Send-marked drafts in submission are kept and make this return true; every other
        // send-marked draft with the Message-ID is discarded.
        boolean sending = false;
        for(JsonObject draft : messagesWithMessageId("drafts", messageId, Arrays.asList(PGP_WRAPPER_MARKER, "Integer 0x0E07")))
        {
            // Drafts carrying the draft marker, or none, are left alone.
            if(!PGP_WRAPPER_MARKER_SEND.equals(wrapperMarker(draft))) continue;
            if(isMessageBeingSent(draft))
            {
                sending = true;
                continue;
            }
            discardMessage(CCGraphClient.string(draft, "id"));
        }
        return sending;
    }

    /**
     * Sent Items is checked first, then Drafts for a copy in submission.
     */
    private boolean isSentOrSending(String messageId) throws CCGraphException
    {
        try
        {
            if(!messagesWithMessageId("sentitems", messageId, null).isEmpty()) return true;
            for(JsonObject draft : messagesWithMessageId("drafts", messageId, Collections.singletonList("Integer 0x0E07")))
            {
                if(isMessageBeingSent(draft)) return true;
            }
        }
        catch(CCGraphException e)
        {
            // Status 0, 429 and 5xx propagate and fail the send; other refusals, such as 400 or
            // 403, are logged and counted as not sent, so sending goes ahead.
            if(e.status == 0 || e.status == 429 || e.status >= 500) throw e;
            CCLog.w(tag, "Duplicate-send check refused: [" + e.status + "] " + e.code);
        }
        return false;
    }

    /**
     * A message in submission has PR_MESSAGE_FLAGS with SUBMITTED set. One with
     * neither SUBMITTED nor UNSENT counts as being sent while it was modified in
     * the last 15 minutes.
     */
    static boolean isMessageBeingSent(JsonObject message)
    {
        // The value comes from the expanded 0x0E07 property, read as a decimal string.
        String value = CCGraphMime.stringProperty(CCGraphMime.array(message, "singleValueExtendedProperties"), 0x0E07);
        if(value == null) return false;
        try
        {
            int messageFlags = Integer.parseInt(value.trim());
            // Example: "4" or "12" has SUBMITTED and is being sent; "8" or "9" has UNSENT and is
            // not; "1" falls through to the age test.
            if((messageFlags & MESSAGE_FLAG_SUBMITTED) != 0) return true;
            if((messageFlags & MESSAGE_FLAG_UNSENT) != 0) return false;
        }
        catch(NumberFormatException e)
        {
            return false;
        }
        Date modified = CCGraphMime.date(CCGraphClient.string(message, "lastModifiedDateTime"));
        // Example: neither bit set and modified 5 minutes ago counts as being sent; modified 20
        // minutes ago, or with no date, does not.
        return modified != null && System.currentTimeMillis() - modified.getTime() < 15L * 60L * 1000L;
    }

    private boolean waitForSentMessage(String messageId, int attempts)
    {
        for(int attempt = 0; attempt < attempts; attempt++)
        {
            try
            {
                // Sleeps before each lookup, including the first.
                Thread.sleep(5000L);
                if(!messagesWithMessageId("sentitems", messageId, null).isEmpty()) return true;
            }
            catch(InterruptedException e)
            {
                // An interrupt stops waiting and reports not found, restoring the flag for the
                // caller.
                Thread.currentThread().interrupt();
                return false;
            }
            catch(CCGraphException e)
            {
                // A failed lookup uses up one attempt rather than ending the wait.
                CCLog.w(tag, "Sent Items lookup failed: " + e);
            }
        }
        return false;
    }

    /**
     * Messages in a folder with the given Message-ID, with the listed extended
     * properties expanded.
     */
    private List<JsonObject> messagesWithMessageId(String folder, String messageId, List<String> properties) throws CCGraphException
    {
        // The id is normalized to angle brackets, so "abc@x" and "<abc@x>" search the same value;
        // it then goes through literal and encode. At most ten matches are read, from one page.
        String query = "$filter=" + CCGraphClient.encode("internetMessageId eq " +
                CCGraphClient.literal("<" + CCGraphMime.stripBrackets(messageId) + ">")) +
                "&$select=id,changeKey,parentFolderId,lastModifiedDateTime&$top=10";
        // Property ids are joined as "id eq ... or id eq ..." inside one
        // singleValueExtendedProperties expand.
        if(properties != null && !properties.isEmpty())
        {
            StringBuilder filter = new StringBuilder();
            for(String property : properties)
            {
                if(filter.length() > 0) filter.append(" or ");
                filter.append("id eq ").append(CCGraphClient.literal(property));
            }
            query = query + "&$expand=" + CCGraphClient.encode("singleValueExtendedProperties($filter=" + filter + ")");
        }
        JsonObject page = client.getJson(folderPath(folder) + "/messages?" + query, "Message-ID lookup");
        List<JsonObject> messages = new ArrayList<>();
        JsonArray items = CCGraphMime.array(page, "value");
        // Items without an id are dropped.
        if(items != null) for(JsonElement element : items)
        {
            if(element.isJsonObject() && CCGraphClient.string(element.getAsJsonObject(), "id") != null)
            {
                messages.add(element.getAsJsonObject());
            }
        }
        return messages;
    }

    /**
     * Whether a failed submission could have reached the server.
     */
    static boolean isAmbiguous(CCGraphException e)
    {
        if(e.isCancelled()) return false;
        if("PGPNotSupported".equals(e.code)) return false;
        // Example: 500 or 502 count as uncertain; 503 and every 4xx do not.
        if(e.status >= 500 && e.status != 503) return true;
        // Status 0 is uncertain only when the request wasn't marked unsent and has an underlying
        // cause; without a cause it is a definite failure.
        return e.status == 0 && !e.unsent && e.getCause() != null;
    }

    /**
     * Checks the account with GET /me on the status queue; only a 200 validates.
     */
    @Override
    public void validateWithCompletion(CCExchangeValidationCompletionBlock completion)
    {
        run(statusQueue, "Validate", () ->
        {
            CCGraphClient.GraphResponse response = client.get("/me?$select=mail,userPrincipalName");
            CCLog.d(tag, "Validation: GET /me answered " + response.status);
            // Any other status, 401 included, reports false with an error built from the response.
            boolean exists = response.status == 200;
            return () -> completion.call(exists, exists ? null : CCGraphClient.errorFor(response.status, response.json(), "Validate"));
        }, e -> completion.call(false, e));
    }

    // Folders

    /**
     * The whole folder tree. Callers asking while a fetch is running are called
     * back from its result.
     */
    @Override
    public void fetchFoldersWithCompletion(CCIMAPFetchFoldersBlock completion)
    {
        // Only the first caller of a round starts a request; later callers join its list until the
        // queued work starts.
        List<CCIMAPFetchFoldersBlock> callbacks;
        synchronized(folderWaitersLock)
        {
            // A fetch is queued but not yet running, so this caller shares its result.
            if(folderWaiters != null)
            {
                folderWaiters.add(completion);
                return;
            }
            callbacks = new ArrayList<>();
            callbacks.add(completion);
            folderWaiters = callbacks;
        }
        // Calls every joined completion with the same result; one that throws is logged and the
        // rest still run.
        CCIMAPFetchFoldersBlock callback = (e, f) ->
        {
            for(CCIMAPFetchFoldersBlock c : callbacks)
            {
                try { c.call(e, f); }
                catch(Exception ex) { CCLog.e(tag, "Fetch folders: completion threw", ex); }
            }
        };
        run(queue, "Fetch folders", () ->
        {
            // Clearing before the request makes callers from here on start a new round, and the
            // joined list can no longer grow while it is iterated.
            synchronized(folderWaitersLock) { folderWaiters = null; }
            return listFolders(callback);
        }, e -> callback.call(e, null));
    }

    /**
     * Completions waiting for the queued fetch; null when none is queued.
     */
    private List<CCIMAPFetchFoldersBlock> folderWaiters;
    private final Object folderWaitersLock = new Object();

    /**
     * Walks the tree breadth first, then builds remote folders with display paths and well-known
     * types.
     */
    private Runnable listFolders(CCIMAPFetchFoldersBlock completion) throws Exception
    {
        //Load the tree by walking childFolders when childFolderCount > 0.
        Map<String,JsonObject> byId = new LinkedHashMap<>();
        // Folders still to expand; this local hides the queue field inside the method.
        List<JsonObject> queue = new ArrayList<>();
        // Top-level folders, 250 per page, up to MAX_LIST.
        for(JsonObject folder : client.getAll("/me/mailFolders?$top=250", MAX_LIST, "Fetch folders"))
        {
            addFolder(folder, byId, queue);
        }
        while(!queue.isEmpty())
        {
            // Up to 20 folders per batch; example: 45 queued folders go out as waves of 20, 20 and
            // 5, and children found in a wave are appended for later waves.
            List<JsonObject> wave = new ArrayList<>(queue.subList(0, Math.min(queue.size(), 20)));
            queue.subList(0, wave.size()).clear();
            List<CCGraphClient.Step> steps = new ArrayList<>();
            for(int i = 0; i < wave.size(); i++)
            {
                String id = CCGraphClient.string(wave.get(i), "id");
                // Step ids are positions within the wave, valid only for this batch.
                steps.add(CCGraphClient.Step.get(String.valueOf(i), folderPath(id) + "/childFolders?$top=250"));
            }
            Map<String,CCGraphClient.StepResult> results = client.batch(steps);
            for(CCGraphClient.Step step : steps)
            {
                CCGraphClient.StepResult result = results.get(step.id);
                /** A folder gone since the listing is skipped. */
                if(result.status == 404) continue;
                // Any other failure aborts the whole listing.
                if(!result.isSuccess()) throw result.error("Fetch subfolders");
                JsonObject body = result.json();
                JsonArray items = CCGraphMime.array(body, "value");
                if(items != null) for(JsonElement element : items)
                {
                    if(element.isJsonObject()) addFolder(element.getAsJsonObject(), byId, queue);
                }
                /** Children beyond the first page are followed through the nextLink. */
                String nextLink = CCGraphClient.string(body, "@odata.nextLink");
                // A first page with a nextLink is completed by getAll, bounded by MAX_LIST.
                if(nextLink != null)
                {
                    for(JsonObject item : client.getAll(nextLink, MAX_LIST, "Fetch subfolder page"))
                    {
                        addFolder(item, byId, queue);
                    }
                }
            }
        }
        // Read after the walk, and matched to folders by id.
        Map<String,String> wellKnown = wellKnownFolderTypes();
        // Replaced with the latest id-to-folder map; being volatile, other threads see the new map
        // as a whole.
        this.folderMap = byId;
        ArrayList<CCRemoteFolder> result = new ArrayList<>(byId.size());
        for(JsonObject folder : byId.values())
        {
            String id = CCGraphClient.string(folder, "id");
            String typeName = wellKnown.get(id);
            // Folders not found among the well-known ones are CUSTOM; the fourth argument joins
            // the parent id and the folder id with '|'.
            result.add(new CCRemoteFolder(id, CCGraphClient.string(folder, "displayName"),
                    pathForFolder(id, byId),
                    CCGraphClient.string(folder, "parentFolderId") + "|" + id,
                    typeName != null ? typeName : "CUSTOM", true));
        }
        CCLog.d(tag, "Fetched " + result.size() + " folders");
        //Call the completion after all folder results are fetched to return the complete list.
        return () -> completion.call(null, result);
    }

    private volatile Map<String,JsonObject> folderMap = new HashMap<>();

    /**
     * A folder without an id or already seen is ignored, so one returned twice is listed and
     * expanded once; only childFolderCount above 0 queues it for expansion.
     */
    private static void addFolder(JsonObject folder, Map<String,JsonObject> byId, List<JsonObject> queue)
    {
        String id = CCGraphClient.string(folder, "id");
        if(id == null || id.isEmpty() || byId.containsKey(id)) return;
        byId.put(id, folder);
        JsonElement count = folder.get("childFolderCount");
        if(count != null && count.isJsonPrimitive() && count.getAsInt() > 0) queue.add(folder);
    }

    /** Folder id to folder type for the well-known folders that exist. */
    private Map<String,String> wellKnownFolderTypes() throws CCGraphException
    {
        // Six lookups in one batch, each step id being the well-known name; a name the mailbox
        // lacks answers 404 and is left out.
        List<CCGraphClient.Step> steps = new ArrayList<>();
        for(String[] folder : WELL_KNOWN_FOLDERS)
        {
            steps.add(CCGraphClient.Step.get(folder[0], "/me/mailFolders/" + folder[0] + "?$select=id"));
        }
        Map<String,CCGraphClient.StepResult> results = client.batch(steps);
        Map<String,String> types = new HashMap<>();
        for(String[] folder : WELL_KNOWN_FOLDERS)
        {
            CCGraphClient.StepResult result = results.get(folder[0]);
            if(result.status == 404) continue;
            if(!result.isSuccess()) throw result.error("Look up " + folder[0]);
            String id = CCGraphClient.string(result.json(), "id");
            if(id != null) types.put(id, folder[1]);
        }
        return types;
    }

    /** The slash-separated display path of a folder, guarded against cycles. */
    static String pathForFolder(String id, Map<String,JsonObject> byId)
    {
        // Example: folder "Work" whose parent "Inbox" has a parent not in the map gives
        // "/Inbox/Work"; a folder without a name adds an empty segment.
        StringBuilder path = new StringBuilder();
        Set<String> seen = new HashSet<>();
        JsonObject folder = byId.get(id);
        // seen.add returns false on a repeated id, ending the walk if parents form a loop.
        while(folder != null && seen.add(CCGraphClient.string(folder, "id")))
        {
            String name = CCGraphClient.string(folder, "displayName");
            path.insert(0, "/" + (name != null ? name : ""));
            String parent = CCGraphClient.string(folder, "parentFolderId");
            folder = parent != null ? byId.get(parent) : null;
        }
        return path.toString();
    }

    /**
     * Creates under parent, or at the top level when parent is null, then asks folder sync to run
     * for the account before completing.
     */
    @Override
    public void createFolder(String name, String parent, CCExchangeCompletionBlock completion)
    {
        run(queue, "Create folder", () ->
        {
            JsonObject data = new JsonObject();
            data.addProperty("displayName", name);
            String path = parent != null ? folderPath(parent) + "/childFolders" : "/me/mailFolders";
            CCGraphClient.check(client.send("POST", path, data), "Create folder");
            CCFolderSynchronizationManager.kSync().synchronizeServerContentForAccount(session);
            return () -> completion.call(null);
        }, completion::call);
    }

    /**
     * A folder already gone (404) counts as deleted; sync runs either way before completion.
     */
    @Override
    public void deleteFolder(String folder, CCExchangeCompletionBlock completion)
    {
        run(queue, "Delete folder", () ->
        {
            CCGraphClient.GraphResponse response = client.execute("DELETE", folderPath(folder), null, null, 5, null);
            if(response.status != 404) CCGraphClient.check(response, "Delete folder");
            CCFolderSynchronizationManager.kSync().synchronizeServerContentForAccount(session);
            return () -> completion.call(null);
        }, completion::call);
    }

    /**
     * Both paths pass the id through encode before it goes into the URL.
     */
    private static String folderPath(String folderId)
    {
        return "/me/mailFolders/" + CCGraphClient.encode(folderId);
    }

    private static String messagePath(String messageId)
    {
        return "/me/messages/" + CCGraphClient.encode(messageId);
    }

    // Move / remove / flags

    @Override
    public void move(CCUidSet uids, CCFolder destination, final CCExchangeCompletionBlock completion)
    {
        // Moves each message with a POST to its move action, all in one batch.
        run(queue, "Move", () ->
        {
            // Checked inside the work so the error reaches the completion through run.
            if(destination == null || destination.exchangeFolderId == null) throw new Exception("No target folder");
            JsonObject data = new JsonObject();
            data.addProperty("destinationId", destination.exchangeFolderId);
            LinkedHashMap<Long,String> eids = eids(uids);
            // Cleared before the writes so no flags call is served from a listing taken before the
            // move.
            forgetFlagScans();
            List<CCGraphClient.Step> steps = new ArrayList<>();
            for(Map.Entry<Long,String> entry : eids.entrySet())
            {
                steps.add(new CCGraphClient.Step(String.valueOf(entry.getKey()), "POST", messagePath(entry.getValue()) + "/move", data));
            }
            Map<String,CCGraphClient.StepResult> results = client.batch(steps);
            CCGraphException firstError = null;
            for(Map.Entry<String,CCGraphClient.StepResult> entry : results.entrySet())
            {
                CCGraphClient.StepResult result = entry.getValue();
                if(result.isSuccess())
                {
                    JsonObject moved = result.json();
                    String movedId = CCGraphClient.string(moved, "id");
                    // Records the uid and changeKey of the message as it now is in the
                    // destination; a drafts destination gets a versioned key.
                    if(movedId != null)
                        uidForMessage(movedId, CCGraphClient.string(moved, "changeKey"), destination.exchangeFolderId);
                }
                else if(result.status != 404 && firstError == null) firstError = result.error("Move");
            }
            // The first non-404 failure is reported even when other moves succeeded; 404s are
            // ignored.
            final CCGraphException error = firstError;
            return () -> completion.call(error);
        }, completion::call);
    }

    @Override
    public void remove(CCUidSet uids, final CCExchangeCompletionBlock completion)
    {
        run(queue, "Remove", () ->
        {
            // A permanent delete with no check for drafts being sent, unlike adding DELETED
            // through addFlag.
            removeMessages(eids(uids));
            return () -> completion.call(null);
        }, completion::call);
    }

    /**
     * Deletes permanently, falling back to a plain DELETE for the messages where
     * permanentDelete is refused. 404 counts as deleted.
     */
    private void removeMessages(LinkedHashMap<Long,String> eids) throws CCGraphException
    {
        List<CCGraphClient.Step> steps = new ArrayList<>();
        for(Map.Entry<Long,String> entry : eids.entrySet())
        {
            steps.add(new CCGraphClient.Step(String.valueOf(entry.getKey()), "POST", messagePath(entry.getValue()) + "/permanentDelete", null));
        }
        // Cleared before deleting so the next flags call reads the folder again.
        forgetFlagScans();
        Map<String,CCGraphClient.StepResult> first = client.batch(steps);
        List<CCGraphClient.Step> soft = new ArrayList<>();
        for(Map.Entry<String,CCGraphClient.StepResult> entry : first.entrySet())
        {
            // Status 0 aborts at once, with no DELETE fallback for any message.
            if(entry.getValue().status == 0) throw entry.getValue().error("Delete");
            // Example: results 204, 404 and 403 leave only the 403 message for a plain DELETE.
            if(entry.getValue().status < 400 || entry.getValue().status == 404) continue;
            long uid = Long.parseLong(entry.getKey());
            // Step ids are uid strings, parsed back to find the message's Graph id.
            soft.add(new CCGraphClient.Step(entry.getKey(), "DELETE", messagePath(eids.get(uid)), null));
        }
        if(!soft.isEmpty())
        {
            CCLog.d(tag, "permanentDelete refused for " + soft.size() + " messages, deleting them instead");
            for(CCGraphClient.StepResult result : client.batch(soft).values())
            {
                if(!result.isSuccess() && result.status != 404) throw result.error("Delete");
            }
        }
    }

    /**
     * Deletes the messages, except drafts that Exchange is sending.
     */
    private void removeUnlessSending(CCUidSet uids) throws CCGraphException
    {
        // Reads each message's folder, modified time and 0x0E07 property first; a message in the
        // drafts folder that isMessageBeingSent is kept.
        String drafts = draftsFolderId();
        LinkedHashMap<Long,String> eids = eids(uids);
        List<CCGraphClient.Step> steps = new ArrayList<>();
        for(Map.Entry<Long,String> entry : eids.entrySet())
        {
            steps.add(CCGraphClient.Step.get(String.valueOf(entry.getKey()),
                    messagePath(entry.getValue()) + "?" + odata("$select=id,parentFolderId,lastModifiedDateTime" +
                    "&$expand=singleValueExtendedProperties($filter=id eq 'Integer 0x0E07')")));
        }
        LinkedHashMap<Long,String> remove = new LinkedHashMap<>();
        for(Map.Entry<String,CCGraphClient.StepResult> entry : client.batch(steps).entrySet())
        {
            // A message whose read failed, 404 included, is not deleted.
            if(!entry.getValue().isSuccess()) continue;
            JsonObject message = entry.getValue().json();
            // Without a known drafts folder no message is protected.
            if(drafts != null && drafts.equals(CCGraphClient.string(message, "parentFolderId")) &&
                    isMessageBeingSent(message))
            {
                CCLog.i(tag, "Not deleting a message Exchange is sending");
                continue;
            }
            long uid = Long.parseLong(entry.getKey());
            remove.put(uid, eids.get(uid));
        }
        if(!remove.isEmpty()) removeMessages(remove);
    }

    /**
     * addFlag and removeFlag share updateFlags; only SEEN, FLAGGED and, when adding, DELETED have
     * any effect.
     */
    @Override
    public void addFlag(Flags flags, CCUidSet uids, CCExchangeCompletionBlock completion)
    {
        updateFlags(flags, true, uids, completion);
    }

    @Override
    public void removeFlag(Flags flags, CCUidSet uids, CCExchangeCompletionBlock completion)
    {
        updateFlags(flags, false, uids, completion);
    }

    private void updateFlags(Flags flags, boolean add, CCUidSet uids, final CCExchangeCompletionBlock completion)
    {
        run(queue, add ? "Add flag" : "Remove flag", () ->
        {
            // Adding DELETED deletes the messages, except drafts being sent, and ignores every
            // other flag in the set.
            if(add && flags.contains(Flags.Flag.DELETED)) { removeUnlessSending(uids); return () -> completion.call(null); }
            boolean seen = flags.contains(Flags.Flag.SEEN);
            boolean flagged = flags.contains(Flags.Flag.FLAGGED);
            // Nothing stored in Graph was asked for, so no request is made; removing DELETED alone
            // ends here.
            if(!seen && !flagged) return () -> completion.call(null);
            JsonObject data = new JsonObject();
            // One PATCH body serves every message: SEEN maps to isRead, FLAGGED to flagStatus
            // flagged or notFlagged.
            if(seen) data.addProperty("isRead", add);
            if(flagged)
            {
                JsonObject flag = new JsonObject();
                flag.addProperty("flagStatus", add ? "flagged" : "notFlagged");
                data.add("flag", flag);
            }
            // Cleared just below, before the writes, so a running scan can't hand out flags from
            // before them.
            LinkedHashMap<Long,String> eids = eids(uids);
            /** The writes below replace what the scan read. */
            forgetFlagScans();
            List<CCGraphClient.Step> steps = new ArrayList<>();
            for(Map.Entry<Long,String> entry : eids.entrySet())
            {
                steps.add(new CCGraphClient.Step(String.valueOf(entry.getKey()), "PATCH", messagePath(entry.getValue()), data));
            }
            Map<String,CCGraphClient.StepResult> results = client.batch(steps);
            /** The request fails only when every message failed. */
            int failed = 0;
            CCGraphException firstError = null;
            for(Map.Entry<Long,String> entry : eids.entrySet())
            {
                CCGraphClient.StepResult result = results.get(String.valueOf(entry.getKey()));
                if(result.isSuccess())
                {
                    String changeKey = CCGraphClient.string(result.json(), "changeKey");
                    // Each PATCH answer carries the new changeKey, saved against the uid.
                    if(changeKey != null) CanaryCoreRelationsManager.kRelations().saveChangekey(changeKey, entry.getKey());
                }
                else if(result.status != 404)
                {
                    failed++;
                    if(firstError == null) firstError = result.error("Update flags");
                }
            }
            if(failed > 0) CCLog.w(tag, "Updating flags failed for " + failed + " of " + eids.size() + " messages: " + firstError);
            // Example: of 3 messages, 2 failing with 500 and 1 with 404 gives failed 2, not 3, so
            // no error is reported; 3 failures of 500 report the first. An empty set reports no
            // error.
            CCGraphException requestError = failed > 0 && failed == eids.size() ? firstError : null;
            return () -> completion.call(requestError);
        }, completion::call);
    }

    /**
     * Appends with the flag argument true.
     */
    @Override
    public void append(MimeMessage message, String folder, CCExchangeAppendBlock completion)
    {
        append(message, folder, true, completion);
    }

    @Override
    public void append(MimeMessage message, String folder, boolean flag, final CCExchangeAppendBlock completion)
    {
        run(queue, "Append", () ->
        {
            // The draft paths apply only to the session's drafts folder.
            boolean saveDraft = isDraftsFolder(folder);
            byte[] raw = CCGraphMime.bytes(message);
            byte[] structure = null;
            String[] saved = null;
            // A PGP structure is looked for only for drafts with the wrapper on; the signed result
            // is not used.
            if(saveDraft && usesPGPWrapper()) structure = CCGraphMime.pgpStructure(raw, new boolean[1]);
            if(structure != null)
            {
                String draft = createPGPDraft(raw, folder, PGP_WRAPPER_MARKER_DRAFT);
                try { attachPGPStructure(structure, draft); }
                catch(CCGraphException e) { discardMessage(draft); throw e; }
                // The changeKey is read after the attachment is added, since that changes the
                // draft.
                saved = new String[] { draft, changeKeyOf(draft) };
            }
            else
            {
                // Drafts are imported from their MIME first; null means too large or refused, and
                // the JSON path follows.
                if(saveDraft) saved = importDraft(raw);
                if(saved == null)
                {
                    MimeMessage parsed = CCGraphMime.parse(raw);
                    // Non-drafts always take the JSON path.
                    saved = createMessage(folderPath(folder) + "/messages", parsed, saveDraft, flag);
                }
            }
            // In the drafts folder this uid includes the changeKey, so every save of a draft
            // yields a new uid.
            long uidKey = uidForMessage(saved[0], saved[1], folder);
            // Cleared after the append so the next flags call lists the new message.
            forgetFlagScans();
            return () -> completion.call(null, uidKey);
        }, e -> completion.call(e, null));
    }

    /**
     * Saves a draft from its MIME, or returns null when it is too large or Graph
     * refuses the MIME.
     */
    private String[] importDraft(byte[] raw) throws CCGraphException
    {
        // Same base64 size estimate as send; over MAX_REQUEST_BYTES returns null before any
        // request.
        if(raw.length * 4L / 3L + 4L > MAX_REQUEST_BYTES) return null;
        byte[] encoded = Base64.getEncoder().encode(raw);
        CCGraphClient.GraphResponse response = client.execute("POST", "/me/messages", encoded, "text/plain", 5, null);
        // Only 400 is taken as a refusal of the MIME; other failures are thrown by check below.
        if(response.status == 400)
        {
            CCLog.w(tag, "Graph refused the draft's MIME, saving it as JSON");
            return null;
        }
        JsonObject created = CCGraphClient.check(response, "Save draft").json();
        String id = CCGraphClient.string(created, "id");
        if(id == null || id.isEmpty()) throw new CCGraphException(0, "NoId", "Saved draft has no id");
        return new String[] { id, CCGraphClient.string(created, "changeKey") };
    }

    /**
     * Passes true as the flag argument.
     */
    private String[] createMessage(String path, MimeMessage message, boolean draft) throws Exception
    {
        return createMessage(path, message, draft, true);
    }

    /**
     * Creates a message from JSON. When the whole request would be too large the
     * attachments are added one by one afterwards. Headers Graph refuses are
     * dropped on a second try.
     */
    private String[] createMessage(String path, MimeMessage message, boolean draft, boolean flag) throws Exception
    {
        CCGraphMime.GraphMessage graphMessage = CCGraphMime.graphMessage(message, draft, true, flag);
        // Adds the JSON size to 4/3 of the attachment bytes; example: 200,000 bytes of JSON and
        // 3,000,000 of attachments give 4,200,000, over the limit, so attachments are added
        // afterwards.
        boolean separateAttachments = graphMessage.json.toString().getBytes(StandardCharsets.UTF_8).length +
                graphMessage.attachmentBytes() * 4L / 3L > MAX_REQUEST_BYTES;
        CCGraphClient.GraphResponse response = client.send("POST", path,
                separateAttachments ? graphMessage.json : graphMessage.jsonWithAttachments());
        // A 400 is taken as refused headers: the message is rebuilt without them and posted once
        // more; a second failure ends in check.
        if(response.status == 400)
        {
            CCLog.w(tag, "Graph refused the message headers, saving without them: " +
                    CCGraphClient.errorFor(response.status, response.json(), "Create message").getMessage());
            graphMessage = CCGraphMime.graphMessage(message, draft, false, flag);
            response = client.send("POST", path,
                    separateAttachments ? graphMessage.json : graphMessage.jsonWithAttachments());
        }
        JsonObject created = CCGraphClient.check(response, "Create message").json();
        String id = CCGraphClient.string(created, "id");
        if(id == null || id.isEmpty()) throw new Exception("Created message has no id");
        // Added after creation so each attachment request stays within the limits.
        if(separateAttachments && !graphMessage.attachments.isEmpty())
        {
            try
            {
                for(CCGraphMime.Attachment attachment : graphMessage.attachments) addAttachment(id, attachment);
            }
            catch(Exception e)
            {
                // Any attachment failure discards the created message so no partial copy stays,
                // then rethrows.
                discardMessage(id);
                throw e;
            }
            // The create answer's changeKey predates the added attachments, so the current one is
            // read back.
            return new String[] { id, changeKeyOf(id) };
        }
        return new String[] { id, CCGraphClient.string(created, "changeKey") };
    }

    /** Small attachments are posted inline, larger ones through an upload session in chunks. */
    private void addAttachment(String messageId, CCGraphMime.Attachment attachment) throws CCGraphException
    {
        // Example: an attachment of 3,145,727 bytes or less goes in one POST; anything larger uses
        // an upload session.
        if(attachment.data.length <= MAX_INLINE_ATTACHMENT_BYTES)
        {
            CCGraphClient.check(client.send("POST", messagePath(messageId) + "/attachments", attachment.json()),
                    "Add attachment");
            return;
        }
        // The upload session is opened with the attachment's metadata only; the bytes follow in
        // slices.
        JsonObject item = new JsonObject();
        item.addProperty("attachmentType", "file");
        item.addProperty("name", attachment.name);
        item.addProperty("size", attachment.data.length);
        item.addProperty("contentType", attachment.contentType);
        item.addProperty("isInline", attachment.isInline);
        if(attachment.contentId != null) item.addProperty("contentId", attachment.contentId);
        JsonObject data = new JsonObject();
        data.add("AttachmentItem", item);
        String uploadUrl = CCGraphClient.string(CCGraphClient.check(client.send("POST",
                messagePath(messageId) + "/attachments/createUploadSession", data), "Start upload").json(), "uploadUrl");
        if(uploadUrl == null) throw new CCGraphException(0, "NoUploadUrl", "Graph didn't return an upload URL");
        // Example: 7,000,000 bytes upload as [0, 3,276,800), [3,276,800, 6,553,600) and
        // [6,553,600, 7,000,000), three requests.
        for(int offset = 0; offset < attachment.data.length; offset += UPLOAD_CHUNK_BYTES)
        {
            int end = Math.min(offset + UPLOAD_CHUNK_BYTES, attachment.data.length);
            CCGraphClient.check(client.upload(uploadUrl, attachment.data, offset, end), "Upload attachment");
        }
    }

    /**
     * A draft with the message's envelope and the PGP wrapper marker, tried first
     * with the threading headers and then without them.
     */
    private String createPGPDraft(byte[] raw, String folder, String marker) throws Exception
    {
        // The draft gets the envelope and extended properties but no body; attachPGPStructure adds
        // the PGP structure afterwards.
        MimeMessage parsed = CCGraphMime.parse(raw);
        // Two attempts: with the threading properties, then, after a 400, without them.
        for(boolean withThreading : new boolean[] { true, false })
        {
            JsonObject data = new JsonObject();
            data.addProperty("subject", parsed.getSubject() != null ? parsed.getSubject() : "");
            data.add("toRecipients", CCGraphMime.recipients(parsed.getRecipients(Message.RecipientType.TO)));
            data.add("ccRecipients", CCGraphMime.recipients(parsed.getRecipients(Message.RecipientType.CC)));
            data.add("bccRecipients", CCGraphMime.recipients(parsed.getRecipients(Message.RecipientType.BCC)));
            // replyTo is set only when the MIME has a Reply-To header.
            if(parsed.getHeader("Reply-To") != null)
            {
                data.add("replyTo", CCGraphMime.recipients(parsed.getReplyTo()));
            }
            JsonArray from = CCGraphMime.recipients(parsed.getFrom());
            // Only the first From address is used, and none when the list is empty.
            if(from.size() > 0) data.add("from", from.get(0));
            JsonArray properties = new JsonArray();
            // The message class and the wrapper marker with the given value are set on every
            // attempt.
            properties.add(CCGraphMime.property("String 0x001A", PGP_WRAPPER_MESSAGE_CLASS));
            properties.add(CCGraphMime.property(PGP_WRAPPER_MARKER, marker));
            String messageId = parsed.getMessageID();
            if(messageId != null)
            {
                // Angle brackets are normalized, so a Message-ID with or without them is stored as
                // "<id>".
                properties.add(CCGraphMime.property("String 0x1035", "<" + CCGraphMime.stripBrackets(messageId) + ">"));
            }
            if(withThreading)
            {
                // In-Reply-To and References are added only when they yield at least one id.
                String inReplyTo = parsed.getHeader("In-Reply-To", " ");
                if(inReplyTo != null && !CCGraphMime.idsFrom(inReplyTo).isEmpty())
                {
                    properties.add(CCGraphMime.property("String 0x1042", CCGraphMime.joinIds(CCGraphMime.idsFrom(inReplyTo))));
                }
                String references = parsed.getHeader("References", " ");
                if(references != null && !CCGraphMime.idsFrom(references).isEmpty())
                {
                    properties.add(CCGraphMime.property("String 0x1039", CCGraphMime.joinIds(CCGraphMime.idsFrom(references))));
                }
            }
            data.add("singleValueExtendedProperties", properties);
            // Without a folder the draft is posted to /me/messages, as send does.
            String path = folder != null ? folderPath(folder) + "/messages" : "/me/messages";
            CCGraphClient.GraphResponse response = client.execute("POST", path,
                    data.toString().getBytes(StandardCharsets.UTF_8), "application/json", 2, null);
            // A 400 on the second attempt is not retried and fails in check.
            if(response.status == 400 && withThreading)
            {
                CCLog.w(tag, "PGP draft refused with threading headers, retrying without");
                continue;
            }
            String id = CCGraphClient.string(CCGraphClient.check(response, "Create PGP draft").json(), "id");
            if(id == null) throw new Exception("Graph draft has no id");
            return id;
        }
        throw new Exception("Graph refused the PGP draft");
    }

    /**
     * Posts the structure base64 encoded as a fileAttachment with the wrapper's name and content
     * type.
     */
    private void attachPGPStructure(byte[] structure, String messageId) throws CCGraphException
    {
        JsonObject data = new JsonObject();
        data.addProperty("@odata.type", "#microsoft.graph.fileAttachment");
        data.addProperty("name", PGP_WRAPPER_ATTACHMENT);
        data.addProperty("contentType", PGP_WRAPPER_CONTENT_TYPE);
        data.addProperty("contentBytes", Base64.getEncoder().encodeToString(structure));
        CCGraphClient.GraphResponse response = client.execute("POST", messagePath(messageId) + "/attachments",
                data.toString().getBytes(StandardCharsets.UTF_8), "application/json", 2, null);
        // A 413 becomes a TooLarge error carrying a message for the user instead of the generic
        // one.
        if(response.status == 413)
        {
            throw new CCGraphException(413, "TooLarge",
                    "This encrypted message is too large to send from a Microsoft 365 account. Remove some attachments and try again.");
        }
        CCGraphClient.check(response, "Attach PGP message");
    }

    /**
     * Reads back only the id and changeKey of a message.
     */
    private String changeKeyOf(String messageId) throws CCGraphException
    {
        return CCGraphClient.string(client.getJson(messagePath(messageId) + "?$select=id,changeKey", "Change key"), "changeKey");
    }

    /** Best effort, a permanent delete with a plain DELETE as fallback. */
    private void discardMessage(String messageId)
    {
        // Tries permanentDelete and, unless it succeeded or the message is gone, a plain DELETE;
        // errors are only logged so callers can rethrow their own.
        try
        {
            CCGraphClient.GraphResponse response = client.execute("POST", messagePath(messageId) + "/permanentDelete",
                    null, null, 2, null);
            if(!response.isSuccess() && response.status != 404)
            {
                client.execute("DELETE", messagePath(messageId), null, null, 2, null);
            }
        }
        catch(Exception e)
        {
            CCLog.w(tag, "Couldn't discard a half-made message: " + e);
        }
    }

    /**
     * Downloads an attachment on the render queue, by its stored Graph id when one is known,
     * otherwise by matching in the message's attachment list.
     */
    @Override
    public void fetchAttachment(CCAttachment attachment, final CCExchangeFetchAttachmentBlock completion)
    {
        run(renderQueue, "Fetch attachment", () ->
        {
            // The attachment's mid is looked up in the key cache; the key's uid then gives the
            // Graph message id.
            CCKey key = attachment.mid != null ? CanaryCoreKeyCache.kKeys().validKeyForMid(attachment.mid) : null;
            String eid = key != null ? eidForUid(key.uid) : null;
            if(eid == null) throw new Exception("Graph message for attachment not found");
            String aid = null;
            // uniqueID is parsed as a uid hash and mapped back to a Graph attachment id; a
            // non-numeric value is ignored and the list is used instead.
            try { if(attachment.uniqueID != null) aid = CanaryCoreRelationsManager.kRelations().eidForHash(Long.parseLong(attachment.uniqueID)); }
            catch(NumberFormatException ignored) {}
            if(aid != null)
            {
                // Direct download of the attachment's raw bytes.
                CCGraphClient.GraphResponse response = client.get(messagePath(eid) + "/attachments/" + CCGraphClient.encode(aid) + "/$value");
                if(response.isSuccess())
                {
                    byte[] data = response.body;
                    return () -> completion.call(null, data);
                }
                /** 404 and 400 fall back to finding the attachment in the list. */
                if(response.status != 404 && response.status != 400) throw CCGraphClient.errorFor(response.status, response.json(), "Fetch attachment");
            }
            // Falls back to listing the message's attachments.
            List<JsonObject> items = listAttachments(new LinkedHashMap<>(Collections.singletonMap(key.uid, eid))).get(key.uid);
            JsonObject match = null;
            if(items != null) for(JsonObject item : items)
            {
                // First, match by content id with angle brackets ignored on both sides.
                String contentId = CCGraphClient.string(item, "contentId");
                if(attachment.contentId != null && contentId != null &&
                        CCGraphMime.stripBrackets(contentId).equals(CCGraphMime.stripBrackets(attachment.contentId)))
                {
                    match = item;
                    break;
                }
            }
            // Then by file name, the stored size breaking ties; a missing size passes 0, which
            // puts every same-named candidate at distance 0.
            if(match == null && items != null)
            {
                match = sameNamedAttachment(items, attachment.filename,
                        attachment.size != null ? attachment.size.intValue() : 0L);
            }
            // No match by either rule fails the download.
            if(match == null) throw new Exception("Could not find message with attachment");
            byte[] data = CCGraphClient.check(client.get(messagePath(eid) + "/attachments/" + CCGraphClient.encode(CCGraphClient.string(match, "id")) + "/$value"), "Fetch attachment").body;
            return () -> completion.call(null, data);
        }, e -> completion.call(e, null));
    }

    // ---------- idle over change notifications ----------

    private final Object idleLock = new Object();
    /**
     * Called on Inbox changes; replaced on each idleInbox call and guarded by idleLock.
     */
    private CCMailIdleBlock idleBlock;
    /**
     * Whether this session is registered with CCGraphIdle; keeps start and stop paired.
     */
    private boolean idleRegistered;
    /**
     * Makes a check that starts while another is running return at once.
     */
    private volatile boolean isSubscribing;
    /**
     * Last known expiry and successful check time; null until a check succeeds.
     */
    private volatile Instant subscriptionExpiry;
    private volatile Instant subscriptionCheckedAt;

    /**
     * The block is swapped in under the lock, registration with CCGraphIdle happens once, and the
     * subscription check is queued after.
     */
    @Override
    public void idleInbox(AtomicReference<Double> heartbeat, boolean restart, final CCMailIdleBlock idleBlock) throws Exception
    {
        synchronized(idleLock)
        {
            this.idleBlock = idleBlock;
            if(!idleRegistered)
            {
                idleRegistered = true;
                // The heartbeat is set only on first registration.
                heartbeat.set(CCTime.kSystemTime());
                CCGraphIdle.shared().start(session.taskHash(), this::inboxChanged);
            }
        }
        // Queued on every call; subscribeIfNeeded returns early when recently checked and far from
        // expiry.
        statusQueue.executeAsync(this::subscribeIfNeeded);
    }

    @Override
    public void stopIdle()
    {
        CCMailIdleBlock block;
        synchronized(idleLock)
        {
            // When not registered nothing happens and no block is told.
            if(!idleRegistered) return;
            idleRegistered = false;
            block = idleBlock;
            idleBlock = null;
            CCGraphIdle.shared().stop(session.taskHash());
        }
        // The old block is told idle was interrupted, on the status queue and outside the lock.
        if(block != null) statusQueue.executeAsync(() -> block.call(new IdleInterruptedException(), false));
    }

    /**
     * Keeps an Inbox change subscription alive, checked at most hourly and renewed
     * when less than a day is left. A subscription that is gone or carries another
     * device's state is replaced.
     */
    private void subscribeIfNeeded()
    {
        Instant expiry = this.subscriptionExpiry;
        Instant checked = this.subscriptionCheckedAt;
        boolean checkedRecently = checked != null && checked.isAfter(Instant.now().minusSeconds(SUBSCRIPTION_CHECK_SECONDS));
        // Example: expiry 40 hours away and checked 20 minutes ago returns at once; checked two
        // hours ago, or expiring in 20 hours, goes on to the server.
        if(expiry != null && expiry.isAfter(Instant.now().plusSeconds(SUBSCRIPTION_RENEW_SECONDS)) && checkedRecently) return;
        // The flag is reset in finally, whatever the outcome.
        if(isSubscribing) return;
        isSubscribing = true;
        try
        {
            // The subscription id is kept in the keychain per username; none stored means creating
            // one.
            String subscriptionId = CCOAuthentication.FXKeychain.getString(subscriptionKey());
            boolean needsCreate = subscriptionId == null || subscriptionId.isEmpty();
            if(!needsCreate)
            {
                CCGraphClient.GraphResponse response = client.get("/subscriptions/" + CCGraphClient.encode(subscriptionId));
                // Graph no longer knows the id, so it is forgotten and a new subscription is made.
                if(response.status == 404)
                {
                    CCLog.d(tag, "Subscription is gone, creating a new one");
                    CCOAuthentication.FXKeychain.remove(subscriptionKey());
                    needsCreate = true;
                }
                else
                {
                    JsonObject subscription = CCGraphClient.check(response, "Subscription").json();
                    String state = CCGraphClient.string(subscription, "clientState");
                    // A different clientState means another device or task owns it; a missing
                    // state is accepted as this one's.
                    if(state != null && !state.equals(subscriptionState()))
                    {
                        CCLog.d(tag, "Subscription belongs to another device, creating a new one");
                        CCOAuthentication.FXKeychain.remove(subscriptionKey());
                        needsCreate = true;
                    }
                    else
                    {
                        expiry = parseInstant(CCGraphClient.string(subscription, "expirationDateTime"));
                        // Example: an expiry 20 hours away is under the one-day threshold, so it
                        // is renewed to 69.6 hours from now; an unreadable expiry is renewed too.
                        if(expiry == null || expiry.isBefore(Instant.now().plusSeconds(SUBSCRIPTION_RENEW_SECONDS)))
                        {
                            JsonObject data = new JsonObject();
                            data.addProperty("expirationDateTime", Instant.now().plusSeconds(SUBSCRIPTION_LIFETIME_SECONDS).toString());
                            response = client.send("PATCH", "/subscriptions/" + CCGraphClient.encode(subscriptionId), data);
                            // A subscription that vanished before renewal falls back to creating
                            // one.
                            if(response.status == 404)
                            {
                                CCOAuthentication.FXKeychain.remove(subscriptionKey());
                                needsCreate = true;
                            }
                            else
                            {
                                subscription = CCGraphClient.check(response, "Renew subscription").json();
                                expiry = parseInstant(CCGraphClient.string(subscription, "expirationDateTime"));
                                CCLog.d(tag, "Renewed the subscription");
                            }
                        }
                    }
                }
            }
            if(needsCreate)
            {
                JsonObject data = new JsonObject();
                data.addProperty("changeType", "created,updated,deleted");
                data.addProperty("notificationUrl", SUBSCRIPTION_NOTIFY_URL);
                // Watches created, updated and deleted messages of the Inbox only.
                data.addProperty("resource", "me/mailFolders('Inbox')/messages");
                // Ties the subscription to this device and task, compared on later checks.
                data.addProperty("clientState", subscriptionState());
                data.addProperty("expirationDateTime", Instant.now().plusSeconds(SUBSCRIPTION_LIFETIME_SECONDS).toString());
                JsonObject subscription = CCGraphClient.check(client.send("POST", "/subscriptions", data), "Subscribe").json();
                String id = CCGraphClient.string(subscription, "id");
                // Stored only when Graph returned an id; otherwise the next check creates again.
                if(id != null) CCOAuthentication.FXKeychain.putString(subscriptionKey(), id);
                expiry = parseInstant(CCGraphClient.string(subscription, "expirationDateTime"));
                CCLog.d(tag, "Subscribed to Inbox changes");
            }
            // Updated only after success; a failure leaves the previous values in place.
            this.subscriptionExpiry = expiry;
            this.subscriptionCheckedAt = Instant.now();
        }
        catch(Exception e)
        {
            CCLog.w(tag, "Subscription failed: " + e);
        }
        finally
        {
            isSubscribing = false;
        }
    }

    /**
     * Null for a missing or unparsable date.
     */
    private static Instant parseInstant(String value)
    {
        Date date = CCGraphMime.date(value);
        return date != null ? date.toInstant() : null;
    }

    /**
     * One keychain entry per username.
     */
    private String subscriptionKey()
    {
        return "io.dallelin.graph.sub.3." + session.username();
    }

    private String subscriptionState()
    {
        // The relay device id and the session's task hash joined by '_'.
        return CCGraphIdle.relayDeviceId() + "_" + session.taskHash();
    }

    private void inboxChanged()
    {
        CCMailIdleBlock block;
        // Read under the lock but called outside it, so idleInbox and stopIdle aren't held up
        // while the block runs.
        synchronized(idleLock) { block = idleRegistered ? idleBlock : null; }
        if(block == null) return;
        // (null, true) reports a change; anything the block throws is logged.
        try { block.call(null, true); }
        catch(Exception e) { CCLog.e(tag, "Idle block threw", e); }
    }

    // ---------- attachments ----------

    private Map<Long,List<JsonObject>> listAttachments(LinkedHashMap<Long,String> eids) throws CCGraphException
    {
        // Lists attachments for each message in one batch, uid to list; messages whose listing
        // answered 404 are absent from the map.
        Map<Long,List<JsonObject>> result = new HashMap<>();
        // No messages, no request.
        if(eids.isEmpty()) return result;
        /** With contentId first, and without it when Graph rejects that select. */
        String[] selects = { ATTACHMENT_SELECT_CONTENT_ID, ATTACHMENT_SELECT };
        for(String select : selects)
        {
            List<CCGraphClient.Step> steps = new ArrayList<>();
            for(Map.Entry<Long,String> entry : eids.entrySet())
            {
                steps.add(CCGraphClient.Step.get(String.valueOf(entry.getKey()),
                        messagePath(entry.getValue()) + "/attachments?$select=" + select));
            }
            Map<String,CCGraphClient.StepResult> results = client.batch(steps);
            // Only the contentId select is retried; a rejection of the plain select fails in
            // checkSteps.
            if(allRejected(results) && select.equals(ATTACHMENT_SELECT_CONTENT_ID))
            {
                CCLog.w(tag, "Attachment list rejected the contentId select, retrying without");
                continue;
            }
            checkSteps(results, "List attachments");
            for(Map.Entry<String,CCGraphClient.StepResult> entry : results.entrySet())
            {
                if(entry.getValue().isSuccess())
                {
                    result.put(Long.parseLong(entry.getKey()),
                            objects(CCGraphMime.array(entry.getValue().json(), "value")));
                }
            }
            // Returns after the first batch that wasn't rejected as a whole.
            return result;
        }
        return result;
    }

    /**
     * The attachment with the given name. Among several with that name the one
     * closest to the given size wins, and anything still ambiguous is null.
     */
    static JsonObject sameNamedAttachment(List<JsonObject> items, String name, long size)
    {
        // Example: same-named items of 100 and 150 bytes with size 140 give distances 40 and 10,
        // so the 150-byte one wins; with size 0 both sit at distance 0, their sizes differ, and
        // the result is null.
        ArrayList<JsonObject> matches = new ArrayList<>();
        for(JsonObject item : items)
        {
            if(Objects.equals(CCGraphClient.string(item, "name"), name)) matches.add(item);
        }
        // No same-named item gives null; exactly one is returned without looking at sizes.
        if(matches.size() <= 1) return matches.size() == 1 ? matches.get(0) : null;
        ArrayList<JsonObject> closest = new ArrayList<>();
        long best = Long.MAX_VALUE;
        for(JsonObject item : matches)
        {
            long listed = listedSize(item);
            /** A missing size is as far away as anything can be. */
            long distance = size > 0 ? listed < 0 ? Long.MAX_VALUE : Math.abs(listed - size) : 0;
            // A strictly closer item restarts the list of closest candidates; an equal one joins
            // it.
            if(distance < best) { best = distance; closest.clear(); }
            if(distance == best) closest.add(item);
        }
        // Every candidate lacked a size while a size was asked for.
        if(best == Long.MAX_VALUE) return null;
        /** The survivors must all report the same known size. */
        long first = listedSize(closest.get(0));
        for(JsonObject item : closest)
        {
            // Survivors of different sizes, or without a size, give null.
            if(first >= 0 && listedSize(item) == first) continue;
            return null;
        }
        return closest.get(0);
    }

    /** Bytes reported, absent is marked rather than confused with zero. */
    private static long listedSize(JsonObject item)
    {
        // -1 marks an absent or non-primitive size, so a 0-byte attachment stays distinguishable.
        return item.has("size") && item.get("size").isJsonPrimitive() ?
                item.get("size").getAsLong() : -1;
    }

    /**
     * Writes each attachment's Graph id into the matching body part's description,
     * matched by file name and, when both have one, by content id.
     */
    @Override
    public void insertAttachmentDataForMessage(long uidKey, MimeMessage parsed)
    {
        // Errors from reading the content or from Graph are only logged; parts already updated
        // stay updated.
        try
        {
            String eid = eidForUid(uidKey);
            // Only multipart messages have parts to tag.
            if(eid == null || !(parsed.getContent() instanceof Multipart)) return;
            Multipart content = (Multipart) parsed.getContent();
            List<JsonObject> items = listAttachments(new LinkedHashMap<>(Collections.singletonMap(uidKey, eid))).get(uidKey);
            if(items == null) return;
            for(JsonObject item : items)
            {
                String name = CCGraphClient.string(item, "name");
                String contentId = CCGraphClient.string(item, "contentId");
                for(int i = 0; i < content.getCount(); i++)
                {
                    if(!(content.getBodyPart(i) instanceof MimeBodyPart)) continue;
                    MimeBodyPart part = (MimeBodyPart) content.getBodyPart(i);
                    String partContentId = part.getContentID() != null ? CCGraphMime.stripBrackets(part.getContentID()) : null;
                    boolean sameName = Objects.equals(part.getFileName(), name);
                    // Content ids are compared only when both sides have one; otherwise the file
                    // name alone decides.
                    boolean sameContentId = partContentId == null || contentId == null ||
                            partContentId.equals(CCGraphMime.stripBrackets(contentId));
                    if(!sameName || !sameContentId) continue;
                    // The description is a fixed prefix followed by the uid hash of the Graph
                    // attachment id.
                    part.setDescription("exxxxuid" + CanaryCoreRelationsManager.kRelations().hashForEid(CCGraphClient.string(item, "id")));
                    // A part without a content id takes Graph's, so later matches by content id
                    // can succeed.
                    if(partContentId == null && contentId != null) part.setContentID(contentId);
                    // Each Graph attachment tags at most one part, the first that matches.
                    break;
                }
            }
        }
        catch(Exception e)
        {
            CCLog.d(tag, "insertAttachmentDataForMessage failed: " + e);
        }
    }

    /**
     * Stops idle first so the block gets its interruption, then cancels the client's requests.
     */
    @Override
    public void cancel()
    {
        stopIdle();
        this.client.cancel();
    }

    /**
     * Sends a draft. A failure that surely didn't reach the server discards the draft.
     */
    private void submitDraft(String draftId) throws CCGraphException
    {
        CCGraphClient.GraphResponse sent;
        try
        {
            // On an exception the draft is discarded unless the failure may have reached the
            // server, and the error is rethrown.
            sent = client.execute("POST", messagePath(draftId) + "/send", null, null, 2, null);
        }
        catch(CCGraphException e)
        {
            if(!isAmbiguous(e)) discardMessage(draftId);
            throw e;
        }
        if(!sent.isSuccess())
        {
            // A non-success answer follows the same rule; an uncertain one keeps the draft so the
            // duplicate checks can still find it.
            CCGraphException e = CCGraphClient.errorFor(sent.status, sent.json(), "Send draft");
            if(!isAmbiguous(e)) discardMessage(draftId);
            throw e;
        }
    }

    /**
     * The value of the PGP wrapper marker property, or null.
     */
    private static String wrapperMarker(JsonObject message)
    {
        JsonArray properties = CCGraphMime.array(message, "singleValueExtendedProperties");
        if(properties != null) for(JsonElement element : properties)
        {
            JsonObject property = element.isJsonObject() ? element.getAsJsonObject() : null;
            String id = CCGraphClient.string(property, "id");
            // Matched by lowercase suffix, so the GUID part and letter case of the returned id
            // need not equal PGP_WRAPPER_MARKER.
            if(id != null && id.toLowerCase().endsWith("name x-canary-pgp-wrapper"))
            {
                return CCGraphClient.string(property, "value");
            }
        }
        return null;
    }

    private static final String kGraphPGPWrapperOverrideFile = "graph_pgp_wrapper";
    private static final String kConfigKeyGraphPGPWrapperWindows = "graph_pgp_wrapper_windows";
    private static final String kConfigKeyGraphPGPWrapperAndroid = "graph_pgp_wrapper_android";

    /**
     * Decides whether PGP drafts and sends use the wrapper; when off, signed PGP fails to send and
     * PGP drafts are saved through the MIME or JSON paths.
     */
    static boolean usesPGPWrapper()
    {
        return setting(kGraphPGPWrapperOverrideFile,
                kConfigKeyGraphPGPWrapperWindows, kConfigKeyGraphPGPWrapperAndroid);
    }

    /**
     * Messages with the Message-ID in a folder, leaving out PGP send drafts and
     * messages being sent.
     */
    @Override
    public void searchInternetMessageId(String folder, String messageId, final CCExchangeFetchUidsBlock completion)
    {
        // Runs on the mail queue; uids follow the folder's versioning, so drafts get per-version
        // uids.
        run(queue, "Message-ID search", () ->
        {
            CCUidSet uids = CCUidSet.newSet();
            for(JsonObject message : messagesWithMessageId(folder, messageId,
                    Arrays.asList(PGP_WRAPPER_MARKER, "Integer 0x0E07")))
            {
                // Left out so the caller sees neither send-marked wrapper drafts nor messages in
                // submission.
                if(!PGP_WRAPPER_MARKER_SEND.equals(wrapperMarker(message)) && !isMessageBeingSent(message))
                {
                    uids.addIndex(uidForMessage(CCGraphClient.string(message, "id"),
                            CCGraphClient.string(message, "changeKey"), folder));
                }
            }
            return () -> completion.call(null, uids);
        }, e -> completion.call(e, null));
    }

    @Override
    public void searchText(String folder, String query, final CCExchangeFetchUidsBlock completion)
    {
        run(queue, "Search", () ->
        {
            /** The text is searched as one quoted phrase unless it already is one. */
            String trimmed = query.trim();
            // Example: 'hello world' becomes '"hello world"'; '"exact"' is kept as typed; 'a "b"
            // c' becomes '"a \"b\" c"'. Backslashes are doubled first so they can't combine with
            // an added escape.
            boolean quoteIsClosed = trimmed.length() >= 2 && trimmed.startsWith("\"") &&
                    trimmed.endsWith("\"") && !trimmed.substring(1, trimmed.length() - 1).contains("\"");
            String term = quoteIsClosed ? trimmed :
                    "\"" + trimmed.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            CCUidSet uids = CCUidSet.newSet();
            // At most 1,000 results, asked for 250 per page.
            List<JsonObject> items = client.getAll(folderPath(folder) + "/messages?$search=" +
                    CCGraphClient.encode(term) + "&$select=id,changeKey&$top=250", 1000, "Search");
            for(JsonObject item : items)
            {
                String id = CCGraphClient.string(item, "id");
                if(id != null) uids.addIndex(uidForMessage(id, CCGraphClient.string(item, "changeKey"), folder));
            }
            return () -> completion.call(null, uids);
        }, e -> completion.call(e, null));
    }

    /**
     * Null when the session has no drafts folder.
     */
    private String draftsFolderId()
    {
        CCFolder drafts = session.drafts();
        return drafts != null ? drafts.exchangeFolderId : null;
    }

    /**
     * An empty id never counts as the drafts folder.
     */
    private boolean isDraftsFolder(String folder)
    {
        String drafts = draftsFolderId();
        return drafts != null && !drafts.isEmpty() && drafts.equals(folder);
    }

    /**
     * The uid of a message. Drafts are keyed by id and changeKey, so each saved
     * version has its own uid.
     */
    long uidForMessage(String id, String changeKey, String folder)
    {
        // Example: id 'AAk' with changeKey 'CQ1' in the drafts folder hashes 'AAk#v#CQ1'; in any
        // other folder, or without a changeKey, it hashes 'AAk'.
        boolean versioned = changeKey != null && !changeKey.isEmpty() && isDraftsFolder(folder);
        long uid = CanaryCoreRelationsManager.kRelations().hashForEid(versioned ? id + DRAFT_VERSION_SEPARATOR + changeKey : id);
        // The changeKey is saved against the uid in every folder, not just drafts.
        if(changeKey != null) CanaryCoreRelationsManager.kRelations().saveChangekey(changeKey, uid);
        return uid;
    }

    /** The Graph id for a uid, without a draft version suffix. */
    static String eidForUid(long uid)
    {
        String eid = CanaryCoreRelationsManager.kRelations().eidForHash(uid);
        if(eid == null) return null;
        int separator = eid.indexOf(DRAFT_VERSION_SEPARATOR);
        // Example: 'AAk#v#CQ1' gives 'AAk'; an id without the separator comes back unchanged.
        return separator >= 0 ? eid.substring(0, separator) : eid;
    }

    /**
     * Uid to Graph id, in the set's enumeration order.
     */
    private static LinkedHashMap<Long,String> eids(CCUidSet uids)
    {
        LinkedHashMap<Long,String> eids = new LinkedHashMap<>();
        if(uids != null)
        {
            uids.enumerateIndexes(uid ->
            {
                String eid = eidForUid(uid);
                // Uids with no mapping or an empty one are dropped, so callers may get fewer
                // entries than uids.
                if(eid != null && !eid.isEmpty()) eids.put(uid, eid);
            });
        }
        return eids;
    }

    /**
     * Runs the work on the executor and then the completion it returns. A failure
     * is logged and handed to the failure block.
     */
    private void run(SerialExecutor executor, String name, Work work, Failure failure)
    {
        // The completion runs inside the same job, so on a queue that runs one job at a time the
        // next job waits until it returns.
        executor.executeAsync(() ->
        {
            Runnable completion;
            try
            {
                completion = work.run();
            }
            catch(Exception e)
            {
                boolean graphError = e instanceof CCGraphException;
                // Cancellation is logged at debug and not reported as a failure event, but the
                // failure block still runs.
                if(graphError && ((CCGraphException) e).isCancelled())
                {
                    CCLog.d(tag, name + ": cancelled");
                }
                else
                {
                    String detail;
                    if(graphError)
                    {
                        CCGraphException error = (CCGraphException) e;
                        detail = "[" + error.status + "] " + error.code +
                                (e.getCause() != null ? " " + e.getCause().getClass().getSimpleName() : "");
                    }
                    else
                    {
                        detail = e.toString();
                    }
                    CCLog.e(tag, name + " failed: " + detail);
                    if(graphError)
                    {
                        CCGraphException error = (CCGraphException) e;
                        // Other Graph errors are also reported as events with their status and
                        // code.
                        CCGraphEvents.requestFailed(name, error.status, error.code);
                    }
                }
                // Every exception, cancelled or not, reaches the failure block.
                completion = () -> failure.call(e);
            }
            catch(OutOfMemoryError e)
            {
                CCLog.e(tag, name + " failed: out of memory");
                // Out of memory becomes a status-0 OutOfMemory error so the caller still gets a
                // completion; other Errors are not caught.
                Exception error = new CCGraphException(0, "OutOfMemory", name + " needed more memory than is available");
                completion = () -> failure.call(error);
            }
            // Work that returns null completes nothing.
            if(completion != null)
            {
                // An exception from the completion is only logged, so it can't trigger the failure
                // block as well.
                try { completion.run(); }
                catch(Exception e) { CCLog.e(tag, name + ": completion threw", e); }
            }
        });
    }

    /**
     * Work done on an executor, returning the success completion for run to call afterwards.
     */
    private interface Work
    {
        Runnable run() throws Exception;
    }

    /**
     * Receives the exception when work fails; each operation maps it onto its block's error
     * argument with nulls for results.
     */
    private interface Failure
    {
        void call(Exception e);
    }

    /** Access tokens from the session's OAuth, refreshed with a 20 second wait. */
    private final class SessionTokens implements CCGraphClient.TokenSource
    {
        @Override
        public String accessToken()
        {
            // Null without OAuth.
            if(session.oauth != null) return session.oauth.accessToken();
            return null;
        }

        @Override
        public String refreshAccessToken()
        {
            if(session.oauth == null) return null;
            // The latch is released by the refresh callback whatever its outcome; the wait gives
            // up after 20 seconds.
            CountDownLatch latch = new CountDownLatch(1);
            try
            {
                session.oauth.forceRefresh(success -> latch.countDown());
                if(!latch.await(20L, TimeUnit.SECONDS))
                {
                    CCLog.w(tag, "Token refresh didn't finish in 20 s");
                }
            }
            catch(InterruptedException e)
            {
                // Restores the interrupt flag and still returns the current token.
                Thread.currentThread().interrupt();
            }
            catch(Exception e)
            {
                CCLog.w(tag, "Token refresh failed: " + e);
            }
            // May return the token from before the refresh when it failed or timed out.
            return session.oauth.accessToken();
        }
    }
}
