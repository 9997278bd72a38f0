/*
 * Assigns compact numeric hashes to message, event, contact and account identifiers and keeps them
 * in named key/value stores, along with per-message gids, change keys, summaries, bodies and
 * search tokens. It also turns HTML into plain text and splits PGP- and MIME-signed data into the
 * parts that were signed. A single lazily built instance opens every store in its constructor and
 * shrinks their caches on memory events. A new hash is popped from a persistent counter the first
 * time an identifier is seen and is written in both directions, so either side can be looked up.
 * purge wipes the stores, resets the counters and reopens the stores.
 */
package managers;

import caches.CanaryCoreHeaderCache;

import classes.CounterName;
import classes.PersistentCounter;

import databases.KeyValueDB;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import managers.blocks.SignedMessageCompletionBlock;
import managers.blocks.SuccessBlockData;
import managers.blocks.SuccessBlockHtml;

import objects.CCHeader;
import objects.CCNullSafety;
import objects.search.Rerankers.CCSearchReranker;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

import shared.CCLog;
import shared.impls.CCMemoryManagerImplementation;
import shared.impls.CCUtilityManagerImplementation;

import webviews.CCHTMLHelper;
import webviews.CCLinkParser;

public class CanaryCoreRelationsManager {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile CanaryCoreRelationsManager mInstance;
    /**
     * Keyed by the MD5 of a mid, holding that mid's hash as a decimal string; hashForMid writes it
     * and midForMd5 reads it.
     */
    private KeyValueDB dbMidHashes;
    /**
     * Holds hash to mid entries from hashForMid, and "gid+"-prefixed gid to mid entries from
     * setMid.
     */
    private KeyValueDB dbHashesMid;
    /**
     * Holds only "mid+"-prefixed keys, each mapping a mid to its gid.
     */
    private KeyValueDB dbMidGid;
    /**
     * Eid to hash; dbHashesEid holds the reverse mapping.
     */
    private KeyValueDB dbEidHashes;
    private KeyValueDB dbHashesEid;             //eid /> hash of eid
    /**
     * Decimal hash string to change key, written by saveChangekey.
     */
    private KeyValueDB dbHashesChangekeys;
    /**
     * Receives the same MD5-to-hash entries as dbMidHashes when hashForMid allocates a hash, and
     * is read by hashForMd5.
     */
    private KeyValueDB dbMd5hashes;
    /**
     * Cid and aid stores below map each identifier to its number as a decimal string, with no
     * reverse mapping.
     */
    private KeyValueDB dbCidHashes;
    private KeyValueDB dbAidHashes;
    private KeyValueDB dbMidSummaries;          //summary /> mid
    private KeyValueDB dbMidTokens;             //tokens />mid
    private KeyValueDB dbArticlesTokens;        //tokens /> article
    private KeyValueDB dbMidBodies;             //body /> mid
    /**
     * gidForMid and setGid must build keys with this same prefix.
     */
    private final static String kMidKeyPrefix = "mid+";

    //persistent counters
    public PersistentCounter mids = new PersistentCounter(CounterName.mids.toString());
    /**
     * Each counter supplies the next number for a new identifier of its kind (mids above, then
     * eids, cids and aids); purge resets all four.
     */
    public PersistentCounter eids = new PersistentCounter(CounterName.eids.toString());
    public PersistentCounter cids = new PersistentCounter(CounterName.cids.toString());
    public PersistentCounter aids = new PersistentCounter(CounterName.aids.toString());

    /**
     * In-memory copy of dbCidHashes holding Integer values, filled from the store in
     * initializeKVDB and on each hashForCid miss, so repeat lookups skip the store.
     */
    private ConcurrentHashMap cidHashCache = new ConcurrentHashMap();

    /**
     * The stores are opened before the memory subscription, since freeCache dereferences every
     * store field.
     */
    private CanaryCoreRelationsManager() {
        initializeKVDB();
        CCMemoryManagerImplementation.subscribeToMemoryEvent((double factor) -> {
            freeCache(factor);
        });
    }

    /**
     * Returns null for a null mid; otherwise returns hashForMid, which creates a hash if none
     * exists yet.
     */
    public static String MID_HASH(String mid) {
        if (mid == null)
            return null;
        return kRelations().hashForMid(mid);
    }

    /**
     * The outer null check avoids taking the lock once the instance exists; the inner one stops
     * two threads that both saw null from each building an instance.
     */
    private static CanaryCoreRelationsManager getInstance() {
        if(mInstance == null) {
            synchronized (CanaryCoreRelationsManager.class) {
                if(mInstance == null) {
                    mInstance = new CanaryCoreRelationsManager();
                }
            }
        }

        return mInstance;
    }

    public static CanaryCoreRelationsManager kRelations() {
        return getInstance();
    }

    /**
     * Returns "" rather than null for an empty mid or a mid with no stored body.
     */
    public String bodyForMid(String mid) {
        if(CCNullSafety.nullOrEmpty(mid))
            return "";
        Object obj = dbMidBodies.getObject(mid);
        if(obj != null)
            return obj.toString();
        return "";
    }

    /**
     * The argument is a hash, looked up by its decimal string, which is the key form saveChangekey
     * writes.
     */
    public String changeKeyForHash(long mid) {
        Object obj = dbHashesChangekeys.getObject(Long.toString(mid));
        if (obj != null) {
            return obj.toString();
        }
        return null;
    }

    /**
     * Removes title elements and elements whose inline style contains "display:none" or "display:
     * none" in any case, e.g. style="DISPLAY:None". Nodes are collected during the walk and
     * removed afterwards, so the tree is not changed while it is being iterated.
     */
    public void cleanDoc(Document document) {
        ArrayList<Node> deletions = new ArrayList<>();

        deletions.addAll(document.select("title"));

        //find hidden elements
        CCHTMLHelper.iterateDocument(document, ((node, depth) -> {
            // The exact class check matches plain elements only, so Element subclasses such as the
            // Document itself are never queued.
            if(node.getClass() == Element.class) {
                String attr = ((Element)node).attr("style");
                if(attr.toLowerCase().contains("display: none") || attr.toLowerCase().contains("display:none"))
                    deletions.add(node);
            }
        }));

        //now delete it all
        for(Node node : deletions) {
            // jsoup's remove requires a parent, so nodes that have none are skipped.
            if(node.parentNode() != null)
                node.remove();
        }
    }

    /**
     * Closes each of the thirteen stores; initializeKVDB opens them again.
     */
    public void cleanup()
    {
        dbMidHashes.close();
        dbHashesMid.close();
        dbMidGid.close();
        dbEidHashes.close();
        dbHashesEid.close();
        dbHashesChangekeys.close();
        dbMd5hashes.close();
        dbCidHashes.close();
        dbAidHashes.close();
        dbMidSummaries.close();
        dbMidTokens.close();
        dbMidBodies.close();
        dbArticlesTokens.close();
    }

    /**
     * mid must not be null, because isEmpty is called on it.
     */
    public void deleteSummaryForMid(String mid) {
        if(mid.isEmpty())
            return;
        dbMidSummaries.delObject(mid);
    }

    /**
     * Reverse of hashForEid; returns null for a hash that was never assigned.
     */
    public String eidForHash(long hash)
    {
        String value = null;
        Object obj = dbHashesEid.getObject(Long.toString(hash));
        if (obj != null)
        {
            value = obj.toString();
        }
        return value;
    }

    /**
     * CCLinkParser parses the HTML and fills the parser fields that are handed to the callback.
     * Metadata is read from embedded JSON and from the document before cleanDoc runs, so it still
     * sees the title and any hidden elements; the text comes from what remains afterwards.
     */
    public void extractInformationFromHtml(String html, String mid, SuccessBlockHtml completed) {
        //iterate and find specific info
        CCLinkParser parser = new CCLinkParser(html);
        Document doc = parser.parseUnsubscribe();

        ArrayList metadata = new ArrayList();

        if(parser.eventURLs != null && !parser.eventURLs.isEmpty()){

        }

        if(parser.extractedJSON != null && !parser.extractedJSON.isEmpty()){
            CCNullSafety.putAllList(metadata,CanaryCoreMetadataManager.kMetadata().metadataFromJSON(parser.extractedJSON));
        }

        CCNullSafety.putList(metadata, CanaryCoreMetadataManager.kMetadata().metadataFromDocument(doc, mid));

        cleanDoc(doc);

        // Re-parsing the cleaned markup and calling text() gives whitespace-collapsed plain text
        // of the visible content.
        String text = Jsoup.parse(doc.root().outerHtml()).text();
        completed.call(text, metadata, parser.unsubscribeURLs,parser.suspectedNewsletter,parser.linkObjectId,
                parser.linkObjectKey, parser.threadId, parser.isSecureMail, parser.verificationLink);
    }

    /**
     * Keeps everything from the first "Content-Type: multipart/" onward. The marker must be
     * present, because otherwise indexOf returns -1 and substring throws. Decoding and encoding
     * use the platform default charset.
     */
    public void extractMultipartToSign(byte[] data, SuccessBlockData completed) {
        String string = new String(data);
        string = string.substring(string.indexOf("Content-Type: multipart/"));

        // CRLF is first folded to LF so that existing CRLFs do not become CR CR LF; e.g.
        // "a\r\nb\nc" becomes "a\nb\nc" and then "a\r\nb\r\nc".
        string = string.replace("\r\n", "\n");
        string = string.replace("\n", "\r\n");

        completed.call(string.getBytes());
    }

    /**
     * Returns the bytes between the first two occurrences of the MIME boundary named in the first
     * boundary="..." attribute. Empty input gives null.
     */
    public void extractSignedDataFromData(byte[] data, SuccessBlockData completed) {
        String string = new String(data);

        if(string.isEmpty()) {
            completed.call(null);
            return;
        }

        String patern = "(boundary=\").*?(\")";

        Matcher m = Pattern.compile(patern).matcher(string);

        if(m.find()) {
            if(m.group(0) != null) {
                String result = string.substring(m.start(), m.end());
                // Example: the match boundary="abc" loses its prefix to give abc", loses the
                // closing quote to give abc, and becomes the delimiter --abc.
                result = result.substring("boundary=\"".length());
                result = result.substring(0,result.length() - 1);
                result = "--" + result;


                // Pattern.quote is needed because boundary strings may contain regex
                // metacharacters.
                Matcher m1 = Pattern.compile("(" + Pattern.quote(result) + ")").matcher(string);

                int start = 0;
                if(m1.find())
                    start = m1.end();

                int end = 0;
                if(m1.find())
                    end = m1.start();

                // A real match cannot produce 0 for either position, so 0 means a delimiter was
                // not found at least twice.
                if(start == 0 || end == 0){
                    completed.call(null);
                    return;
                }

                String completeSig = string.substring(start, end);

                completeSig = completeSig.replace("\r\n", "\n");
                completeSig = completeSig.replace("\n", "\r\n");

                // Leading blank lines are all stripped; at the end, a double CRLF loses only one
                // CRLF, so the part still ends with a single line break.
                while (completeSig.startsWith("\r\n")){
                    completeSig = completeSig.substring("\r\n".length());
                }

                if(completeSig.endsWith("\r\n\r\n"))
                    completeSig = completeSig.substring(0,completeSig.length() - "\r\n".length());

                completed.call(completeSig.getBytes(StandardCharsets.UTF_8));
                return;
            }

            completed.call(null);
        }
    }

    /**
     * Splits a clearsigned PGP message into the signed text and the armored signature. The
     * signature runs from the BEGIN marker through the END marker, and the text before it must
     * contain the signed-message header followed by CRLF, or both results are null.
     */
    public void extractSignedMessageFromData(byte[] data, SignedMessageCompletionBlock completed) {
        String string = new String(data, StandardCharsets.UTF_8);

        if(string.isEmpty()) {
            completed.call(null, null);
        }

        int sigStart = string.indexOf("-----BEGIN PGP SIGNATURE-----");
        int sigEnd = string.indexOf("-----END PGP SIGNATURE-----");

        if(sigEnd == -1 || sigStart == -1) {
            completed.call(null, null);
            return;
        }

        // The signature is encoded with the platform default charset, while the message below uses
        // UTF-8.
        byte[] signature = string.substring(sigStart, sigEnd + "-----END PGP SIGNATURE-----".length()).getBytes();

        string = string.substring(0, sigStart);

        //safety check for pgp signed message
        String signedMessage = "-----BEGIN PGP SIGNED MESSAGE-----\r\n";
        int pgpTagStart = string.indexOf(signedMessage);

        if(pgpTagStart == -1) {
            completed.call(null, null);
            return;
        }

        // Everything up to and including the signed-message header line is dropped, so the string
        // now starts at the armor headers or at the text itself.
        string = string.substring(pgpTagStart + signedMessage.length());

        int dataStart  = 0;
        if(string.startsWith("Hash:")) {
            // Matches consecutive "Hash:" header lines followed by the blank line. E.g. "Hash:
            // SHA256\r\n\r\nhello\r\n" gives dataStart = 12 + 2 + 2 = 16, so the text starts at
            // "hello".
            Matcher m = Pattern.compile("(Hash:.*?\r\n)*\r\n").matcher(string);

            if(m.find())
                dataStart = string.indexOf(m.group(0)) + m.group(0).length();
        } else if (string.startsWith("\n"))
            dataStart = 1;

        // Every CR and LF is removed, joining all lines together, so "a\r\nb\r\n" yields the bytes
        // of "ab".
        byte[] message = string.substring(dataStart).replace("\n","").replace("\r","").getBytes(StandardCharsets.UTF_8);

        completed.call(message, signature);
    }

    /**
     * The same parse, clean and text steps as extractInformationFromHtml, with no metadata and no
     * callback.
     */
    public String extractSummary(String html) {
        CCLinkParser parser = new CCLinkParser(html);
        Document doc = parser.parseUnsubscribe();

        cleanDoc(doc);

        return Jsoup.parse(doc.root().outerHtml()).text();
    }

    /**
     * Passes the memory-pressure factor from the constructor's subscription on to every store's
     * cache.
     */
    public void freeCache(double factor) {
        dbMidHashes.freeCache(factor);
        dbHashesMid.freeCache(factor);
        dbMidGid.freeCache(factor);
        dbEidHashes.freeCache(factor);
        dbHashesEid.freeCache(factor);
        dbHashesChangekeys.freeCache(factor);
        dbMd5hashes.freeCache(factor);
        dbCidHashes.freeCache(factor);
        dbAidHashes.freeCache(factor);
        dbMidSummaries.freeCache(factor);
        dbMidTokens.freeCache(factor);
        dbMidBodies.freeCache(factor);
        dbArticlesTokens.freeCache(factor);
    }

    /**
     * The stored value is cast to String, which matches what setGid writes; an unknown mid gives
     * null.
     */
    public String gidForMid(String mid) {
        String value = null;
        String key = kMidKeyPrefix + mid;
        Object obj = dbMidGid.getObject(key);
        if (obj != null) {
            value = (String) obj;
        }
        return value;
    }

    /**
     * The lock makes the read, pop and write one step, so two callers cannot assign two different
     * numbers to the same aid.
     */
    public Integer hashForAid(String aid) {
        synchronized (this) {
            String value;
            Object obj = dbAidHashes.getObject(aid);

            if (obj != null)
                value = obj.toString();
            else {
                value = Integer.toString(aids.pop());
                dbAidHashes.setObject(aid, value);
            }

            return Integer.parseInt(value);
        }
    }

    /**
     * Checks the in-memory cache before the store, and on a miss records the result in both the
     * store and the cache.
     */
    public Integer hashForCid(String cid) {
        synchronized (this) {
            String value;

            if (cidHashCache.get(cid) != null)
                return (int)cidHashCache.get(cid);

            Object obj = dbCidHashes.getObject(cid);

            if (obj != null)
                value = obj.toString();
            else {
                value = Integer.toString(cids.pop());
                dbCidHashes.setObject(cid, value);
            }

            cidHashCache.put(cid,Integer.parseInt(value));
            return Integer.parseInt(value);
        }
    }

    /**
     * A first read without the lock serves known eids. A miss is checked again under the lock
     * before a number is popped, so concurrent first calls for one eid get the same hash.
     */
    public long hashForEid(String eid) {
        AtomicReference<String> value = new AtomicReference<>();
        Object obj = dbEidHashes.getObject(eid);

        if(obj != null)
            value.set(obj.toString());
        else {
            synchronized (this) {
                Object obj2 = dbEidHashes.getObject(eid);
                if (obj2 != null) {
                    value.set(obj2.toString());
                } else {
                    value.set(Integer.toString(eids.pop()));
                    // The reverse entry is written before the forward entry that the unlocked read
                    // checks, so once an eid is visible in dbEidHashes its hash already maps back
                    // in dbHashesEid.
                    dbHashesEid.setObject(value.get(), eid);
                    dbEidHashes.setObject(eid, value.get());
                }
            }
        }

        return Long.parseLong(value.get());
    }

    /**
     * Read-only lookup keyed by the MD5 of a mid; unlike hashForMid it never allocates and returns
     * null when no hash exists.
     */
    public String hashForMd5(String md5) {
        String value = null;
        Object obj = dbMd5hashes.getObject(md5);
        if (obj != null)
            value = obj.toString();
        return value;
    }

    /**
     * The store key is the MD5 of the mid, not the mid itself. A new hash is written to
     * dbMidHashes and dbMd5hashes under that MD5, and to dbHashesMid as hash to mid. The result is
     * the decimal string of the popped number.
     */
    public String hashForMid(String mid) {
            synchronized (this) {
            AtomicReference<String> value = new AtomicReference<>();
            // Always return a valid value, creating one if necessary
            String md5ForMid = CCUtilityManagerImplementation.kMD5(mid);
            Object obj = dbMidHashes.getObject(md5ForMid);

            if (obj != null)
                value.set(obj.toString());
            else {
                synchronized (this) {
                    Object obj2 = dbMidHashes.getObject(md5ForMid);
                    if (obj2 != null)
                        value.set(obj2.toString());
                    else {
                        value.set(Long.toString(mids.pop()));
                        // A header already cached under the new number is only logged; allocation
                        // goes on regardless.
                        if(CanaryCoreHeaderCache.kHeaders().headerForMid(value.get()) != null) {
                            CCLog.d("[Bad]","Bad");
                        }
                        dbMidHashes.setObject(md5ForMid, value.get());
                        dbHashesMid.setObject(value.get(), mid);
                        dbMd5hashes.setObject(md5ForMid, value.get());
                    }
                }
            }

            return value.get();
        }
    }

    /**
     * The "article_" prefix is stripped, so "article_42" and "42" both store under
     * "42_article_tokens". Nothing is stored when the help article text is empty.
     */
    public void indexTokenForArticleId(String articleId) {
        if(CCNullSafety.nullOrEmpty(articleId))
            return;

        if(articleId.startsWith("article_"))
            articleId = articleId.substring("article_".length());

        String article = CanaryCoreHelpArticlesManager.kArticleHelper().articleForId(articleId);

        if(CCNullSafety.nullOrEmpty(article))
            return;

        ArrayList<String> tokens = CCSearchReranker.getWords(article);

        dbArticlesTokens.setObject(articleId + "_article_tokens", tokens);
    }

    /**
     * id must not be null. The full id goes to the article indexer, which strips the prefix
     * itself.
     */
    public void indexTokenForId(String id) {
        if(id.startsWith("article_"))
            indexTokenForArticleId(id);
        else
            indexTokenForMid(id);
    }

    /**
     * The text tokenized is the sender email, the stringified header, the subject and the body,
     * joined with spaces. Mids with no cached header or no body are skipped.
     */
    public void indexTokenForMid(String mid) {
        if(CCNullSafety.nullOrEmpty(mid))
            return;

        CCHeader header = CanaryCoreHeaderCache.kHeaders().headerForMid(mid.toString());

        if(header == null || header.body() == null)
            return;

        String fullText = header.senderEmail() + " ";

        fullText += header.stringifyHeader() + " ";

        fullText += header.subject != null ? header.subject : "";
        fullText += " ";
        fullText += header.body() != null ? header.body() : "";

        ArrayList<String> tokens = CCSearchReranker.getWords(fullText);

        dbMidTokens.setObject(mid.toString() + "_tokens", tokens);
    }

    /**
     * Opens each store by name. The cid store is enumerated at once to fill cidHashCache, and each
     * of its values must be a decimal string or parseInt throws NumberFormatException.
     */
    public void initializeKVDB()
    {
        dbMidHashes = KeyValueDB.dbWithName("midHashes");
        dbHashesMid = KeyValueDB.dbWithName("hashesMid");
        dbMidGid = KeyValueDB.dbWithName("midGid");
        dbEidHashes = KeyValueDB.dbWithName("eidHashes");
        dbHashesEid = KeyValueDB.dbWithName("hashesEid");
        dbHashesChangekeys = KeyValueDB.dbWithName("hashesChangekeys");
        dbMd5hashes = KeyValueDB.dbWithName("md5hashes");
        dbCidHashes = KeyValueDB.dbWithName("cidHashes");
        dbCidHashes.enumerate((key, value) -> {
            cidHashCache.put(key, Integer.parseInt((String) value));
        });
        dbAidHashes = KeyValueDB.dbWithName("aidHashes");
        dbMidSummaries = KeyValueDB.dbWithName("midSummaries");
        dbMidTokens = KeyValueDB.dbWithName("tokens");
        dbMidBodies = KeyValueDB.dbWithName("bodies");
        dbArticlesTokens = KeyValueDB.dbWithName("articles.tokens");
    }

    /**
     * The MD5 is recomputed from the mid found in the reverse map; a hash with no mid gives null.
     */
    public String md5ForHash(String hash)
    {
        String value = null;
        String mid = midForHash(hash);
        if(mid != null)
            value = CCUtilityManagerImplementation.kMD5(mid.toString());
        return value;
    }

    /**
     * Gid entries share dbHashesMid with hash to mid entries, and the "gid+" prefix keeps them
     * apart from the decimal hash keys.
     */
    public String midForGid(String gid)
    {
        String value = null;
        String key = "gid+" + gid;
        Object obj = dbHashesMid.getObject(key);
        if (obj != null)
        {
            value = obj.toString();
        }
        return value;
    }

    /**
     * Synchronized on the same monitor that hashForMid locks while it writes the reverse entry.
     */
    synchronized public String midForHash(String hash) {
        String value = null;
        Object obj = dbHashesMid.getObject(hash);
        if (obj != null) {
            value = obj.toString();
        }
        return value;
    }

    /**
     * Returns whatever dbMidHashes holds under this MD5, which hashForMid writes as the numeric
     * hash string.
     */
    synchronized public String midForMd5(String md5)
    {
        String value = null;
        Object obj = dbMidHashes.getObject(md5);
        if (obj != null) {
            value = obj.toString();
        }
        return value;
    }

    /**
     * All thirteen stores are wiped and the counters reset before initializeKVDB reopens the
     * stores.
     */
    public void purge() {
        dbMidHashes.wipe();
        dbHashesMid.wipe();
        dbMidGid.wipe();
        dbEidHashes.wipe();
        dbHashesEid.wipe();
        dbHashesChangekeys.wipe();
        dbMd5hashes.wipe();
        dbCidHashes.wipe();
        dbAidHashes.wipe();
        dbMidSummaries.wipe();
        dbMidTokens.wipe();
        dbMidBodies.wipe();
        dbArticlesTokens.wipe();

        mids.reset();
        eids.reset();
        cids.reset();
        aids.reset();

        initializeKVDB();
    }

    /**
     * Keys are gathered first and deleted afterwards, so the store is not changed during its own
     * enumeration.
     */
    public void removeArticlesTokens() {
        ArrayList<String> del = new ArrayList<>();

        dbArticlesTokens.enumerate((key,val) -> {
            del.add(key);
        });

        for(String key : del) {
            dbArticlesTokens.delObject(key);
        }
    }

    /**
     * Keyed by the decimal form of hash, as changeKeyForHash reads it; a null hash throws when it
     * is unboxed.
     */
    public void saveChangekey(String changekey, Long hash)
    {
        dbHashesChangekeys.setObject(Long.toString(hash), changekey);
    }

    /**
     * Empty or null values are ignored, and the body is stored before semantic indexing of the mid
     * is requested.
     */
    public void setBody(String body, String mid) {
        if(CCNullSafety.nullOrEmpty(mid) || CCNullSafety.nullOrEmpty(body))
            return;
        dbMidBodies.setObject(mid, body);
        CanaryCoreSemanticSearchManager.kSemanticSearch().indexTextForMid(mid);
    }

    /**
     * Skips only when both values are empty, so setGid("", "m1") still stores "mid+m1" as "". The
     * argument order is the reverse of setMid's.
     */
    public void setGid(String gid, String mid)
    {
        if(mid == null || gid == null)
            return;

        if(mid.isEmpty() && gid.isEmpty())
            return;

        String key = kMidKeyPrefix + mid;
        dbMidGid.setObject(key, gid);
    }

    /**
     * Writes the entry that midForGid reads; as in setGid, an empty value is stored unless both
     * are empty.
     */
    public void setMid(String mid, String gid)
    {
        if(mid == null || gid == null)
            return;

        if(mid.isEmpty() && gid.isEmpty())
            return;

        String key = "gid+" + gid;
        dbHashesMid.setObject(key, mid);
    }

    /**
     * Stores unless both values are empty; null arguments throw because isEmpty is called on them.
     */
    public void setSummary(String summary, String mid) {
        if(mid.isEmpty() && summary.isEmpty())
            return;
        dbMidSummaries.setObject(mid, summary);
    }

    /**
     * An empty mid returns null and a null mid throws.
     */
    public String summaryForMid(String mid) {
        String value = null;
        if(mid.isEmpty())
            return null;

        Object obj  = dbMidSummaries.getObject(mid);
        if (obj != null) {
            value = obj.toString();
        }
        return value;
    }

    /**
     * Strips the prefix the same way indexTokenForArticleId does so the keys match; a miss returns
     * a new empty list.
     */
    public ArrayList tokensForArticle(String articleId) {
        if(CCNullSafety.nullOrEmpty(articleId))
            return new ArrayList();

        if(articleId.startsWith("article_"))
            articleId = articleId.substring("article_".length());

        Object obj = dbArticlesTokens.getObject(articleId + "_article_tokens");
        if (obj != null) {
            return (ArrayList) obj;
        }
        return new ArrayList();
    }

    /**
     * Routes by the same "article_" prefix as indexTokenForId, but guards null and empty ids with
     * an empty list.
     */
    public ArrayList tokensForId(String id) {
        if(CCNullSafety.nullOrEmpty(id))
            return new ArrayList();

        if(id.startsWith("article_"))
            return tokensForArticle(id);
        return tokensForMid(id);
    }

    /**
     * Reads the key written by indexTokenForMid; a miss gives a new empty list.
     */
    public ArrayList tokensForMid(String mid) {
        if(CCNullSafety.nullOrEmpty(mid))
            return new ArrayList();

        Object obj = dbMidTokens.getObject(mid + "_tokens");
        if (obj != null) {
            return (ArrayList) obj;
        }
        return new ArrayList();
    }
}
