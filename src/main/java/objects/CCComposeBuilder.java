/*
 * Builds an outgoing MIME email from compose state: recipients, subject, HTML body, several kinds
 * of attachments, and the context of a reply or forward. fromDict rebuilds a builder from the map
 * that serializableDict writes, re-creating attachments from file paths and remapping inline image
 * locations to the files that exist now. generateEMLWithCallbackBlock sets the headers, cleans and
 * optionally tracks the HTML, rewrites image sources into cid references, wraps text and HTML in a
 * mixed/alternative multipart, then adds reply metadata and attachment parts. Attachments still
 * downloading are counted under a lock, and each download callback retries validateBuilder. Once
 * the count is zero, finishGeneratingBuilder runs the human-error checks and passes a result to
 * the stored completion block.
 */
package objects;

import caches.CanaryCoreAttachmentCache;
import caches.CanaryCoreEMLCache;
import caches.CanaryCoreHeaderCache;

import classes.CCMimeHelper;
import classes.mime.CCMimeMessage;
import classes.mime.CCMimePart;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreDrawingManager;
import managers.CanaryCoreHumanErrorManager;
import managers.CanaryCoreRelationsManager;
import managers.CanaryCoreUtilitiesManager;

import objects.attachments.CCAttachment;
import objects.blocks.CCComposeBuilderCompletionBlock;
import objects.blocks.CheckForWrongAttachmentBlock;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

import resource.LocalStrings;

import shared.CCLocalizationManager;
import shared.CCLog;
import shared.impls.CCComposeAttachmentImplementation;
import shared.impls.CanaryCoreContactManagerImplementation;

import webviews.CCHTMLHelper;
import webviews.CCHTMLParser;

/**
 * Nothing resets numAttachments, inlineAttachments or otherAttachments, so a second
 * generateEMLWithCallbackBlock run on the same instance adds to the counts and parts left by the
 * first run.
 */
public class CCComposeBuilder
{
    //Inline parts collected from the HTML images and forwarded inline attachments
    protected ArrayList<MimeBodyPart> inlineAttachments = new ArrayList<>();
    //Formatted, Final version of the HTML to be sent
    public String finalHtml;
    //Contains practically any attachment, inline or uploaded file
    public ArrayList attachments;
    //Forwarding only: inline attachments of the original message that are kept
    public ArrayList inlineForwardedAttachments;
    public String subject;
    /**
     * validate calls size() on these lists and iterates them without null checks, while
     * setRecipients treats a null list as empty.
     */
    public ArrayList<InternetAddress> to;
    public ArrayList<InternetAddress> cc;
    public ArrayList<InternetAddress> bcc;
    //Image sources in the HTML mapped to the dragged in attachments
    public ConcurrentHashMap inlineDraggedAttachments;
    //Local file URLs in the HTML mapped to the cids of the original message's inline attachments
    public ConcurrentHashMap inlineDisplayedAttachments;
    //Counter of attachments added to the message
    public int numAttachments;
    //Counter to keep track of how many attachments we are still downloading at time of issuing generateEML
    public int numDownloadingAttachments;
    //If the message is a draft, draft flag is saved
    public boolean isDraft;
    //Unique identifier for Message being sent
    public String originalMessageID;
    //Alias name being sent as, if this is null, use fromSession
    public CCAlias fromAlias;
    //Default identity being sent as, if fromAlias is null
    public CCSession fromSession;
    //Type of Message - Standard, Forward, Reply, etc.
    public int type;
    //Base HTML contents before cleaning and formatting
    public String baseHtml;
    //Header object corresponding to the message being replied or forwarded to. Null for standard message
    public CCHeader header;
    //EML object corresponding to the message being replied or forwarded to. Null for standard message
    public CCMessage message;
    //Called with the result once the builder is finished
    public CCComposeBuilderCompletionBlock completionBlock;
    //If set, used as the sent date so the message can be sent later
    public long sendLaterTime;
    //Mutex used to protect threads in the builder
    public Lock lock = new ReentrantLock();
    //URL string used for tracking
    public String trackUrl;

    //If set, attachments are collected in otherAttachments instead of the message body
    public boolean separateAttachments;

    //Attachments collected outside of the message body when separateAttachments is set
    public ArrayList otherAttachments = new ArrayList();

    /**
     * validate uses this check on each To, Cc and Bcc address.
     */
    public static boolean VALIDATE_EMAIL(String email)
    {
        return CanaryCoreUtilitiesManager.kUtils().isEmailValid(email);
    }

    /**
     * Reads the keys that serializableDict writes. The presence of uuid decides whether the same
     * map is also read as an alias. The maps for attachments and inline images are rebuilt from
     * paths and data rather than taken as they are.
     */
    public static CCComposeBuilder fromDict(Map dict)
    {
        CCComposeBuilder builder = new CCComposeBuilder();
        builder.to = CCNullSafety.getMap(dict, "to", new ArrayList<>());
        builder.cc = CCNullSafety.getMap(dict, "cc", new ArrayList<>());
        builder.bcc = CCNullSafety.getMap(dict, "bcc", new ArrayList<>());
        builder.subject = CCNullSafety.getMap(dict, "subject", "");
        builder.baseHtml = CCNullSafety.getMap(dict, "html", "");
        builder.isDraft = CCNullSafety.getMap(dict, "isDraft", false);
        builder.type = CCNullSafety.getMap(dict, "type", 0);

        // The sending account is looked up by the stored username, and an absent key passes the
        // empty string to the lookup.
        builder.fromSession = CanaryCoreAccountsManager.kAccounts().accountForUsername((String) CCNullSafety.getMap(dict, "username", ""));
        builder.originalMessageID = CCNullSafety.getMap(dict, "originalMessageID", null);

        // The alias is built from the whole top-level map, matching serializableDict, which merges
        // the alias fields into that map with putAll.
        if (dict.containsKey("uuid"))
        {
            builder.fromAlias = new CCAlias(dict);
        }

        // mid restores the header of the replied or forwarded message and msgId restores the full
        // message. Each is looked up in its own cache and either may be absent.
        if (dict.containsKey("mid"))
        {
            builder.header = CanaryCoreHeaderCache.kHeaders().headerForMid((String) CCNullSafety.getMap(dict, "mid"));
        }
        if (dict.containsKey("msgId"))
        {
            builder.message = CanaryCoreEMLCache.kEML().messageForMid((String) CCNullSafety.getMap(dict, "msgId"));
        }

        // attachments starts as a fresh list here. A stored path whose file no longer exists on
        // disk is dropped silently rather than failing the restore.
        builder.attachments = new ArrayList();
        if (dict.containsKey("attachments"))
        {
            for (String path : (ArrayList<String>) CCNullSafety.getMap(dict, "attachments", new ArrayList<String>()))
            {
                File app = new File(path);
                if (!app.exists())
                    continue;
                builder.attachments.add(new CCComposeAttachment(app, false).getComposeAttachment());
            }
        }
        // The int type widens to double for this comparison, so any type of 3 or more takes this
        // branch, and lower types never carry over the original message's attachments.
        if (builder.type >= 3.0d)
        {
            //Carry over the original message's attachments, except PGP parts and inline images
            if (builder.message != null)
            {
                // Each cached attachment needs a non-null filename for the suffix tests. For
                // example, a report.pdf with no PGP MIME type that is not an inline image is kept,
                // while a signature.asc, a part typed application/pgp-encrypted, or an inline
                // image is left out.
                ArrayList<CCAttachment> attachments = CanaryCoreAttachmentCache.kFiles().attachmentsForMid(builder.message.uniqueMessageId());
                for (CCAttachment attachment : attachments)
                    if (!attachment.filename.endsWith(".asc") && !attachment.filename.endsWith(".pgp") &&
                            !(attachment.mimeType != null && (attachment.mimeType.toLowerCase().contains("application/pgp-signature") || attachment.mimeType.toLowerCase().contains("application/pgp-encrypted"))) &&
                            !(attachment.isInline && attachment.isImage()))
                        builder.attachments.add(attachment);
            }
        }

        //Handles inline attachments that the user chooses to keep for Forwarding
        builder.inlineForwardedAttachments = new ArrayList();
        // Each entry must be a map in the form that getDataFromAtt produces. getAttFromData turns
        // it back into an inline MimeBodyPart that points at the local file.
        if (dict.containsKey("inlineForwardedAttachments"))
        {
            ArrayList dataAtts = (ArrayList<Object>) CCNullSafety.getMap(dict, "inlineForwardedAttachments", new ArrayList<>());
            for (Object o : dataAtts)
            {
                builder.inlineForwardedAttachments.add(getAttFromData(o));
            }
        }

        //Inline displayed attachments are attachments from the original email but are now inline within the Forward
        builder.inlineDisplayedAttachments = new ConcurrentHashMap();
        // The stored map goes from file URL to cid, and file locations can change between
        // sessions. For example, a stored entry maps file:/old/a.png to cid:x1, while the cache
        // now holds content ID x1 at file:/new/a.png. cidMap then maps cid:x1 to file:/new/a.png,
        // and the HTML's file:/old/a.png becomes file:/new/a.png. Later,
        // populateInlineAttachmentsUsingHTML turns that src back into cid:x1.
        if (dict.containsKey("inlineDisplayedAttachments"))
        {
            //If we don't have a message then we can't add these back in quite yet
            if (builder.message != null && builder.message.uniqueMessageId().length() > 0)
            {
                //And build a mini map of attachments currently available in the Message
                ConcurrentHashMap<String, String> cidMap = new ConcurrentHashMap();
                //Reverse map from local file URL back to cid
                ConcurrentHashMap<String, String> originalMap = new ConcurrentHashMap();
                //Find all attachments we have available locally
                ArrayList<CCAttachment> attachments = CanaryCoreAttachmentCache.kFiles().attachmentsForMid(builder.message.uniqueMessageId());
                // Only attachments that have a content ID, are downloaded and exist on disk enter
                // either map. Any other image keeps its stored URL in the HTML.
                for (CCAttachment attachment : attachments)
                {
                    String oldCid = "cid:" + attachment.contentId;
                    //Only file cid inline attachments that actually loaded so that we don't see the broken icon
                    if (!CCNullSafety.nullOrEmpty(attachment.contentId) && attachment.isDownloaded())
                    {
                        File app = new File(attachment.path());
                        if (app.exists())
                        {
                            // The file's URI string is what img sources in the HTML hold.
                            // originalMap keeps the reverse mapping, which becomes
                            // inlineDisplayedAttachments so that the src can later be mapped back
                            // to its cid.
                            String newCid = app.toURI().toString();
                            cidMap.put(oldCid, newCid);
                            originalMap.put(newCid, oldCid);
                        }
                    }
                }

                //We now need to go through all inline displayed attachments back that were originally saved and map the old CIDs to the same current ones
                ConcurrentHashMap displayAtts = CCNullSafety.getMap(dict, "inlineDisplayedAttachments", new ConcurrentHashMap());
                for (Object key : displayAtts.keySet())
                {
                    // The stored value is a cid, so it is looked up in cidMap to get the file URI
                    // valid now. A null or unknown cid leaves localCid null, and the HTML is then
                    // left unchanged for that entry.
                    String name = (String) displayAtts.get(key);
                    String localCid = null;
                    if (name != null)
                        localCid = cidMap.get(name);
                    //The saved URL is matched against the HTML in escaped form
                    key = StringEscapeUtils.escapeHtml4((String) key);
                    String url = (String) key;
                    if (builder.baseHtml.contains(url) && localCid != null)
                    {
                        //Replace any url matches in the html
                        localCid = StringEscapeUtils.escapeHtml4(localCid);
                        // The replacement is escaped the same way as the key, and replace swaps
                        // every occurrence, so each img that used the old URI gets the new one.
                        builder.baseHtml = builder.baseHtml.replace(url, localCid);
                    }
                }

                //And now save back the attachments
                builder.inlineDisplayedAttachments = new ConcurrentHashMap(originalMap);
            }
        }

        // The keys are the dragged file paths, which populateInlineAttachmentsUsingHTML compares
        // with img src values. Missing files are skipped, so their images keep the path as src.
        builder.inlineDraggedAttachments = new ConcurrentHashMap();
        if (dict.containsKey("inlineDraggedAttachments"))
        {
            ConcurrentHashMap inlineBuilder = new ConcurrentHashMap();
            for (String path : (ArrayList<String>) CCNullSafety.getMap(dict, "inlineDraggedAttachments", new ArrayList<String>()))
            {
                File app = new File(path);
                if (!app.exists())
                    continue;
                inlineBuilder.put(path, new CCComposeAttachment(app, false).getComposeAttachment());
            }
            builder.inlineDraggedAttachments = new ConcurrentHashMap(inlineBuilder);
        }

        return builder;
    }

    /**
     * Rebuilds one forwarded inline part from a serialized attachment map. When the path is null,
     * or attaching throws, an empty part is still returned, so the caller's list keeps one entry
     * per map.
     */
    private static MimeBodyPart getAttFromData(Object o)
    {
        Map serialized = (Map) o;
        CCAttachment attachment = new CCAttachment(serialized);
        MimeBodyPart part = new MimeBodyPart();
        if (attachment.path() != null)
        {
            try
            {
                part.attachFile(new File(attachment.path()));
                part.setFileName(attachment.filename);
                // attachFile marks the part as an attachment, so the inline disposition and
                // content ID have to be set after it. The explicit filename also replaces the one
                // taken from the file.
                part.setDisposition(Part.INLINE);
                part.setContentID(attachment.contentId);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return part;
    }

    /**
     * Inverse of getAttFromData, used by serializableDict. It captures only filename, content ID,
     * inline flag and savedName, and a missing disposition counts as inline. The cast expects a
     * FileDataSource, as parts built by getAttFromData have. If anything throws, the fields set so
     * far still go into the returned map.
     */
    private static Map getDataFromAtt(MimeBodyPart part)
    {
        CCAttachment attachment = new CCAttachment();
        try
        {
            attachment.filename = part.getFileName();
            attachment.contentId = CCMimeHelper.getContentID(part);
            attachment.isInline = part.getDisposition() == null || part.getDisposition().equals(Part.INLINE);
            FileDataSource ffs = (part.getDataHandler() != null) ? (FileDataSource) part.getDataHandler().getDataSource() : null;
            File local = (ffs != null) ? ffs.getFile() : null;
            String path = (local != null) ? local.getAbsolutePath() : null;
            attachment.savedName = (path != null) ? CanaryCoreUtilitiesManager.kUtils().fileNameFromPath(path) : null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return attachment.serializedDict();
    }

    /**
     * A null list becomes an empty array, so setRecipients is still called with zero addresses. A
     * failure is only printed, and the message keeps whatever recipients it had.
     */
    private void setRecipients(MimeMessage message, Message.RecipientType type, ArrayList<InternetAddress> arrayRecipients)
    {
        if (null == arrayRecipients)
        {
            arrayRecipients = CCNullSafety.newList(new InternetAddress[0]);
        }
        Address[] array = arrayRecipients.toArray(new Address[arrayRecipients.size()]);
        try
        {
            message.setRecipients(type, array);
        }
        catch (MessagingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sets error 5 only when the check is enabled, no earlier error exists, numAttachments is
     * zero, there are no separated attachments, and the human-error manager finds that finalHtml
     * suggests an attachment. Inline images count as attachments, so a message whose only
     * attachment is an inline signature image has numAttachments 1 and skips this check.
     */
    public void checkForMissingAttachments(CCComposeBuilderResult result)
    {
        if (CanaryCoreHumanErrorManager.kHumanError().shouldCheckForMissingAttachments() && result.optionalError == 0 && result.numAttachments == 0 && (result.attachments == null || result.attachments.isEmpty()))
        {
            //Message has no attachments to it
            if (CanaryCoreHumanErrorManager.kHumanError().isMissingAttachments(finalHtml))
            {
                result.optionalError = 5;
                result.optionalErrorMessage = CCLocalizationManager.STR(LocalStrings.Would_you_like_to_send_anyway);
            }
        }
    }

    /**
     * Reparses the built message into a CCMimeMessage to list its regular and inline parts. For
     * each To recipient, it checks every separated attachment, regular part and inline part
     * against that recipient. The block records error 6 and returns false on a flagged item, which
     * ends only the loop it was called from, while the other loops and recipients keep running.
     */
    public void checkForWrongAttachment(CCComposeBuilderResult result)
    {
        if (CanaryCoreHumanErrorManager.kHumanError().shouldCheckForAttachmentSimilarity())
        {
            if (result.optionalError == 0)
            {
                CCMimeMessage mime = new CCMimeMessage(result.builder, fromSession.username());
                if ((result.attachments != null && !result.attachments.isEmpty()) || ((mime.getAttachments() != null && !mime.getAttachments().isEmpty()) || (mime.getInlineAttachments() != null && !mime.getInlineAttachments().isEmpty())))
                {
                    // The sender is the cleaned address of the entry that getList returns for
                    // index 0 of the From list.
                    String sender = CCMimeHelper.getCleanAddress((InternetAddress) CCNullSafety.getList(mime.getFrom(), 0)).getAddress();
                    CheckForWrongAttachmentBlock attachmentBlock = (obj, userEmail, userName) ->
                    {
                        CCHumanError localError = CanaryCoreHumanErrorManager.kHumanError().isAttachmentSafe(obj, sender, userEmail, userName);
                        //Found a local human error, skip next iteration and bail
                        if (localError != null)
                        {
                            result.optionalError = 6;
                            result.optionalErrorMessage = localError.getError();
                            return false;
                        }
                        return true;
                    };
                    // Only To recipients are checked here, not Cc or Bcc.
                    for (Address address : mime.getTo())
                    {
                        String userEmail = CCMimeHelper.getCleanAddress((InternetAddress) address).getAddress();
                        String userName = CCMimeHelper.getCleanAddress((InternetAddress) address).getPersonal();
                        if (result.attachments != null)
                        {
                            for (Object obj : result.attachments)
                            {
                                if (!attachmentBlock.call(obj, userEmail, userName))
                                    break;
                            }
                        }
                        for (CCMimePart part : mime.getAttachments())
                        {
                            if (!attachmentBlock.call(part, userEmail, userName))
                                break;
                        }
                        for (CCMimePart part : mime.getInlineAttachments())
                        {
                            if (!attachmentBlock.call(part, userEmail, userName))
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks finalHtml against each To recipient of the built message, using the sender set on
     * that message. The first flagged recipient sets error 7 and ends the loop.
     */
    public void checkForWrongRecipient(CCComposeBuilderResult result)
    {
        if (CanaryCoreHumanErrorManager.kHumanError().shouldCheckForBodySimilarity() && result.optionalError == 0)
        {
            try
            {
                String sender = CCMimeHelper.getCleanAddress((InternetAddress) result.builder.getSender()).getAddress();
                for (Address addr : CCMimeHelper.getRecipients(result.builder, Message.RecipientType.TO))
                {
                    String recipient = CCMimeHelper.getCleanAddress((InternetAddress) addr).getAddress();
                    CCHumanError localError = CanaryCoreHumanErrorManager.kHumanError().isBodySafeFromSenderToRecipient(finalHtml, sender, recipient);
                    if (localError != null)
                    {
                        //Found a local human error, skip next iteration and bail
                        result.optionalError = 7;
                        result.optionalErrorMessage = localError.getError();
                        break;
                    }
                }
            }
            catch (MessagingException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Strips markup that exists only for the editor before sending: signature buttons, style
     * blocks whose id contains canary, scripts and placeholders. A link tag is removed when its
     * href is relative or its id is external_links. For example, href styles.css is removed, an
     * absolute href containing ://, a protocol-relative // href or a data: URI is kept, and an
     * empty href is kept unless the id matches.
     */
    public String cleanHtml(String html)
    {
        Document document = Jsoup.parse(html);
        Elements buttons = document.select(".CanarySigButton");
        buttons.forEach((button) ->
        {
            ((Element) button).remove();
        });

        Elements styles = document.select("style");
        styles.forEach((style) ->
        {
            // Jsoup returns an empty string for a missing id, so style blocks without an id are
            // kept.
            if (style.id() != null && style.id().contains("canary"))
                ((Element) style).remove();
        });

        Elements links = document.select("link");
        links.forEach((link) ->
        {
            String href = ((Element) link).attr("href");
            if ((!href.isEmpty() && !href.contains("://") && !href.startsWith("//") && !href.startsWith("data:")) || ((Element) link).attr("id").equals("external_links"))
                ((Element) link).remove();
        });

        Elements scripts = document.select("script");
        scripts.forEach((script) ->
        {
            ((Element) script).remove();
        });

        Elements placeholders = document.select(".CanaryPlaceholder");
        placeholders.forEach((plc) ->
        {
            ((Element) plc).remove();
        });

        // Serializing from the root includes the html and body wrappers that Jsoup adds, so a
        // fragment passed in comes back as a full document.
        return document.root().outerHtml();
    }

    /**
     * Paired with incrementNumDownloading. Both take the lock so that download callbacks on other
     * threads and validateBuilder see one consistent count.
     */
    public void decrementNumDownloading()
    {
        lock.lock();
        numDownloadingAttachments--;
        lock.unlock();
    }

    /**
     * Packages the built message and counters into a result, runs the three checks, and calls the
     * block saved by generateEMLWithCallbackBlock, which must be set before this runs.
     */
    public void finishGeneratingBuilder(MimeMessage message)
    {
        CCComposeBuilderResult result = new CCComposeBuilderResult();
        result.session = fromSession;
        result.builder = message;
        result.originalMessageID = originalMessageID;
        result.trackUrl = trackUrl;

        // With separateAttachments set, the result carries the parts collected in
        // otherAttachments. Otherwise it carries null, and the checks look only at the message
        // itself.
        result.attachments = separateAttachments ? otherAttachments : null;
        result.numAttachments = numAttachments;
        // Each check does nothing when optionalError is already nonzero, so the first one found
        // among missing attachment (5), wrong attachment (6) and wrong recipient (7) is the one
        // reported.
        checkForMissingAttachments(result);
        checkForWrongAttachment(result);
        checkForWrongRecipient(result);
        completionBlock.call(result);
    }

    /**
     * Runs the whole build in order: headers, then the HTML pipeline, then the multipart body,
     * reply metadata and attachments, and finally validateBuilder, which may defer completion
     * until downloads finish. tracked decides whether a tracking pixel goes into the HTML.
     * fromSession is read on the first line, so it must be set before calling.
     */
    public void generateEMLWithCallbackBlock(CCComposeBuilderCompletionBlock block, boolean tracked)
    {
        CCSMTPMimeMessage builder;
        //Exchange accounts build the message without an SMTP session
        if (fromSession.useExchange)
        {
            builder = new CCSMTPMimeMessage((Session) null);
        }
        else
        {
            builder = new CCSMTPMimeMessage(fromSession.smtp().getSession());
        }

        //Save our block for later
        completionBlock = block;

        //Populate metadata for building the email
        InternetAddress newFrom = null;
        if (fromAlias != null)
        {
            try
            {
                // An alias sends as its mailbox when that is a valid address, and otherwise as its
                // session value, with the alias name as the personal part encoded in UTF-8.
                newFrom = new InternetAddress(CanaryCoreContactManagerImplementation.isValidEmail(fromAlias.mailbox) ? fromAlias.mailbox : fromAlias.session, fromAlias.name, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
        else if (fromSession != null)
        {
            try
            {
                // Commas are stripped from the account's display name, so a name such as Sales,
                // East is sent as Sales East.
                String realName = fromSession.yourName.replaceAll(",", "");
                newFrom = new InternetAddress(fromSession.username(), realName, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }

        try
        {
            //Generate a MessageID before we start
            originalMessageID = builder.getCanaryMessageID();
            builder.setHeader("Message-ID", builder.getCanaryMessageID());

            builder.setFrom(newFrom);
            builder.setSender(newFrom);

            setRecipients(builder, Message.RecipientType.TO, to);
            setRecipients(builder, Message.RecipientType.CC, cc);
            setRecipients(builder, Message.RecipientType.BCC, bcc);

            // A positive sendLaterTime is read as epoch milliseconds for the sent date. Zero or a
            // negative value uses the network date from the timer manager instead.
            if (sendLaterTime > 0)
            {
                builder.setSentDate(new Date(sendLaterTime));
            }
            else
            {
                builder.setSentDate(CanaryCoreDrawingManager.kTimer().networkDate());
            }

            builder.setSubject(subject, "UTF-8"); // Added the UTF8 charset support

            if (originalMessageID == null)
            {
                originalMessageID = builder.getCanaryMessageID();
            }

            //Outlook and QQ accounts also carry the Message-ID in an additional header
            if (this.fromSession.isOutlook() || this.fromSession.isQQ())
            {
                // This header holds the ID read back from the message, wrapped in angle brackets.
                builder.setHeader("Canary-Message-ID", "<" + CCMimeHelper.getMessageID(builder) + ">");
            }
        }
        catch (MessagingException e)
        {
            e.printStackTrace();
        }

        // Each HTML step below parses the string with Jsoup and serializes it again, so every step
        // receives a full document.
        String html = cleanHtml(baseHtml);

        //Insert the tracking pixel when requested
        if (tracked)
        {
            html = generateTrackedHTML(html, builder);
        }

        html = populateInlineAttachmentsUsingHTML(html, builder);

        // Only this exact attribute text is matched, so a quoted block hidden in the editor is
        // shown in the sent message. Any other attribute order or spacing is left as it is.
        html = html.replaceAll("id=\"CanaryBlockquote\" style=\"display:none\"", "id=\"CanaryBlockquote\"");
        //Strip newlines to minify the HTML
        html = html.replaceAll("\n", "");
        //Turn plain URLs and e-mail addresses into links
        html = linkifyHTML(html);
        // finalHtml is the HTML placed in the message, and it is what the missing-attachment and
        // wrong-recipient checks scan.
        finalHtml = html;

        try
        {
            //Body of MimeMessage is the proper references to device-built alternative and mixed parts
            Multipart body = new MimeMultipart("mixed");
            //alternative part contains the plain/html variants
            MimeBodyPart alternative = new MimeBodyPart();
            // The resulting tree is a mixed multipart holding one part whose content is an
            // alternative multipart, with text/plain first and text/html second. Attachments are
            // later appended at the mixed level. In an alternative multipart the last part is the
            // preferred one, so HTML goes last.
            Multipart content = new MimeMultipart("alternative");
            MimeBodyPart part = new MimeBodyPart();
            // The plain text is derived from the same final HTML, so both alternatives carry the
            // same content.
            part.setContent(CCMimeHelper.plainTextFromHtml(html), "text/plain; charset=utf-8");
            // The header is set after setContent so the part's Content-Type names UTF-8
            // explicitly.
            part.setHeader("Content-Type", "text/plain; charset=utf-8");
            content.addBodyPart(part);

            part = new MimeBodyPart();
            part.setContent(html, "text/html; charset=utf-8");
            part.setHeader("Content-Type", "text/html; charset=utf-8");
            content.addBodyPart(part);
            alternative.setContent(content);
            body.addBodyPart(alternative);
            // populateFullAttachmentsForBuilder later reads this multipart back with getContent
            // and appends to it, so the body has to be set before that call.
            builder.setContent(body);
        }
        catch (MessagingException e)
        {
            e.printStackTrace();
        }

        //Populate any other neccessary meta data to build a proper email
        populateMetadataInBuilder(builder);

        //Populate all the attachment parts so that the email is actually attached
        populateFullAttachmentsForBuilder(builder);

        //Finish loose ends and FINISH
        validateBuilder(builder);
    }

    /**
     * Builds a tracking image URL per message and account from two hashes: an MD5 of the account
     * name, and the hash returned by md5ForHash for the relations hash of the Message-ID plus the
     * account. The URL is stored in trackUrl for the result and becomes the src of a 1x1 img
     * placed first in the body. The Message-ID must already be set, as
     * generateEMLWithCallbackBlock does before calling this.
     */
    public String generateTrackedHTML(String html, MimeMessage builder)
    {
        //Setup elements
        Document document = Jsoup.parse(html);

        //Generate trackable URL
        String mid = CanaryCoreRelationsManager.MID_HASH(CCMimeHelper.getMessageID(builder) + "_" + fromSession.username());
        String sessionMD5 = CanaryCoreUtilitiesManager.kUtils().kMD5("Session_" + fromSession.username());
        String midMD5 = CanaryCoreRelationsManager.kRelations().md5ForHash(mid);
        // The two hashes are joined with an underscore, for example S_M, and that string names the
        // png in the tracking path.
        String sessionMidMD5 = sessionMD5 + "_" + midMD5;
        String urlPath = "https://receipts.mail.example/track/" + sessionMidMD5 + ".png";

        trackUrl = urlPath;

        //Build tracking pixel, doesn't matter where or how small it is
        Element pixel = new Element("img");
        pixel.attr("src", trackUrl);
        // The img id reuses the hash derived from the Message-ID and account.
        pixel.attr("id", CanaryCoreRelationsManager.kRelations().md5ForHash(mid));
        pixel.attr("width", "1px");
        pixel.attr("height", "1px");
        pixel.attr("alt", "");

        //Prepend this into the body at the very beginning, doesn't really matter where it is, just needs to be in the body
        document.body().prependChild(pixel);

        //Return updated document
        return document.root().outerHtml();
    }

    public void incrementNumDownloading()
    {
        lock.lock();
        numDownloadingAttachments++;
        lock.unlock();
    }

    public String linkify(String htmlText)
    {
        // The match includes the trailing space after the URL, so a URL at the very end of the
        // text does not match.
        Pattern pattern1 = Pattern.compile("(\\b(https?|ftp):\\/\\/[-A-Z0-9+&@#\\/%?=~_|!:,.;]*[-A-Z0-9+&@#\\/%=~_|])(?! (href\\s*=\\s*(['\"])(https?:\\/\\/.+?)\\1) ) ", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        Matcher matcher1 = pattern1.matcher(htmlText);
        String retval1 = matcher1.find() ? matcher1.replaceFirst("<a href=\"" + matcher1.group(1) + "\" target=\"_blank\">" + matcher1.group(1) + "</a>") : htmlText;
        Pattern pattern2 = Pattern.compile("(^|[^\\/])(www\\.[\\S]+(\\b|$))", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        Matcher matcher2 = pattern2.matcher(retval1);
        String retval2 = matcher2.find() ? matcher2.replaceFirst("<a href=\"http://" + matcher2.group(2) + "\" target=\"_blank\">" + matcher2.group(2) + "</a>") : retval1;
        // The local part allows letters, digits, dash, underscore and dot. The domain allows
        // letters and underscores followed by one or more dot suffixes of 2 to 6 letters, so a
        // digit in the domain stops the match.
        Pattern pattern3 = Pattern.compile("(([a-zA-Z0-9\\-\\_\\.])+@[a-zA-Z\\_]+?(\\.[a-zA-Z]{2,6})+)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        Matcher matcher3 = pattern3.matcher(retval2);
        String retval3 = matcher3.find() ? matcher3.replaceFirst("<a href=\"mailto:" + matcher3.group(1) + "\">" + matcher3.group(1) + "</a>") : retval2;

        return retval3;
    }

    /**
     * Passes each text node through linkify, found by walking the document with
     * CCHTMLHelper.iterateDocument, so tag names and attribute values are never rewritten.
     */
    public String linkifyHTML(String html)
    {
        Document document = Jsoup.parse(html);
        CCHTMLHelper.iterateDocument(document, (node, depth) ->
        {
            if (node instanceof TextNode)
            {
                ((TextNode) node).text(linkify(((TextNode) node).text()));
            }
        });
        return document.html();
    }

    /**
     * Adds the subject, account and alias name to the message when they are set, then logs it at
     * debug level under the Send-Debug tag. For example, logSendL1("start") with subject Hi and
     * account a logs "[L1][ComposeBuilder] start. Subject: Hi. From: a".
     */
    public void logSend(String message, String level)
    {
        String subject = (this.subject != null) ? ". Subject: " + this.subject : "";
        String from = (fromSession != null) ? ". From: " + fromSession.username() : "";
        String alias = (fromAlias != null) ? ". From Alias: " + fromAlias.name : "";
        message = "[" + level + "][ComposeBuilder] " + message + subject + from + alias;
        CCLog.d("[Send-Debug]", message);
    }

    public void logSendL1(String message)
    {
        logSend(message, "L1");
    }

    public void logSendL2(String message)
    {
        logSend(message, "L2");
    }

    //Attachments were already properly configured, this method inserts any other part we need
    //Then finally updates the builder one last time and completes
    public void populateFullAttachmentsForBuilder(MimeMessage message)
    {
        try
        {
            // The multipart sits in an AtomicReference so that the download callback below, which
            // needs an effectively final variable, can reach the same multipart after this method
            // returns. The cast expects the mixed multipart that generateEMLWithCallbackBlock
            // installed.
            AtomicReference<MimeMultipart> multipart = new AtomicReference<>();
            multipart.set((MimeMultipart) message.getContent());
            // With no content, the method returns before any attachment is processed or set.
            if (multipart.get() == null)
                return;

            //First we do any raw attachments built into the builder
            for (Object object : CCNullSafety.ifNullThenDefault(attachments, CCNullSafety.newList(new Object[0])))
            {
                // Each element type has its own branch, and elements of any other type are
                // ignored. A URL must point to a local file, since it is converted into a File.
                if (object instanceof URL)
                {
                    MimeBodyPart part = new MimeBodyPart();
                    URL aURL = (URL) object;
                    part.attachFile(new File(aURL.toURI()));
                    if (separateAttachments)
                    {
                        otherAttachments.add(part);
                    }
                    else
                    {
                        multipart.get().addBodyPart(part);
                    }
                    numAttachments++;
                }
                else if (object instanceof CCAttachment)
                {
                    CCAttachment attachment = (CCAttachment) object;
                    //Attachment is already downloaded
                    if (attachment.isDownloaded())
                    {
                        processAttachment(attachment, multipart.get());
                    }
                    else
                    {
                        // The counter goes up before the fetch starts, so the validateBuilder call
                        // at the end of generateEMLWithCallbackBlock holds off finishing. The
                        // callback adds the part to the multipart object already installed on the
                        // message, lowers the counter and retries finishing.
                        incrementNumDownloading();
                        //Download first, then add it and retry finishing the build
                        CanaryCoreAttachmentCache.kFiles().fetchAttachment(attachment, (att, value) ->
                        {
                            processAttachment(att, multipart.get());
                            decrementNumDownloading();
                            validateBuilder(message);
                        });
                    }
                }
                else if ((object instanceof MimeBodyPart))
                {
                    MimeBodyPart part = ((MimeBodyPart) object);
                    // The disposition must be non-null here. Inline parts always go into the body
                    // even when separateAttachments is set, while others follow that flag. Neither
                    // path raises numAttachments.
                    if (part.getDisposition().equals(Part.INLINE))
                    {
                        multipart.get().addBodyPart(part);
                    }
                    else if (separateAttachments)
                    {
                        otherAttachments.add(object);
                    }
                    else
                    {
                        multipart.get().addBodyPart((MimeBodyPart) object);
                    }
                }
                else if (object instanceof CCComposeAttachmentImplementation)
                {
                    // With separateAttachments set, the compose object itself goes into
                    // otherAttachments, not its MimeBodyPart.
                    MimeBodyPart part = ((CCComposeAttachmentImplementation) object).getMimeBodyPart();
                    if (separateAttachments)
                        otherAttachments.add(object);
                    else
                        multipart.get().addBodyPart(part);
                    numAttachments++;
                }
                else if (object instanceof File)
                {
                    // File entries always go into the body regardless of separateAttachments. A
                    // file that no longer exists is skipped and not counted.
                    File file = (File) object;
                    if (file.exists())
                    {
                        MimeBodyPart bodyPart = new MimeBodyPart();
                        bodyPart.attachFile(file);
                        multipart.get().addBodyPart(bodyPart);
                        numAttachments++;
                    }
                }
            }
            // Inline parts collected by populateInlineAttachmentsUsingHTML are appended after all
            // attachments. Each needs a Content-ID, and it is wrapped in angle brackets when they
            // are missing, so abc becomes <abc>, the bracketed form that the Content-ID header
            // uses.
            ArrayList<MimeBodyPart> list = (ArrayList<MimeBodyPart>) CCNullSafety.ifNullThenDefault(inlineAttachments, new ArrayList<>());
            for (MimeBodyPart a : list)
            {
                String myContentID = a.getContentID();
                if (!myContentID.startsWith("<"))
                {
                    a.setContentID("<" + a.getContentID() + ">");
                }
                multipart.get().addBodyPart(a);
            }
            // Installs the updated multipart on the message again.
            message.setContent(multipart.get());
        }
        catch (IOException | MessagingException | URISyntaxException e)
        {
            // Any IOException, MessagingException or URISyntaxException ends the loop, so later
            // attachments and inline parts are not added and the final setContent is skipped.
            e.printStackTrace();
        }
    }

    //Replaces image sources in the HTML with cid references and collects the matching inline parts
    //Displayed attachments are tracked by cid so the forwarded inline parts they reference can be added
    public String populateInlineAttachmentsUsingHTML(String html, MimeMessage builder)
    {
        // Parses the HTML and rewrites only img sources that match one of the known inline
        // sources.
        Document document = Jsoup.parse(html);
        Elements elements = document.select("img");
        // cids collects the cid values restored from inlineDisplayedAttachments. After the loop,
        // only forwarded inline parts whose cid is in this set are attached, so a forwarded image
        // removed from the HTML is left out.
        Set<String> cids = new HashSet<>();
        // signatureAssets lists the signature image file paths, and an img src equal to one of
        // them is treated as a signature file.
        ArrayList<String> sigCache = fromSession.signatureAssets();
        try
        {
            for (Element img : elements)
            {
                // The branches are tried in the order dragged, signature, displayed, data URL, and
                // the first match wins. A src that is both a dragged key and a signature path is
                // therefore handled as dragged.
                String src = img.attr("src");
                String url = null;
                if (src == null || src.isEmpty())
                {
                    continue;
                }

                //if signature content comes in as drag/drop
                if ((inlineDraggedAttachments != null) && inlineDraggedAttachments.containsKey(src))
                {
                    CCComposeAttachmentImplementation file = (CCComposeAttachmentImplementation) inlineDraggedAttachments.get(src);
                    MimeBodyPart myBodyPart = file.getMimeBodyPart();
                    // The dragged attachment's part is forced inline, and its existing content ID
                    // becomes the new src, for example cid:abc.
                    myBodyPart.setDisposition(Part.INLINE);
                    url = "cid:" + CCMimeHelper.getContentID(myBodyPart);
                    // The part is added to inlineAttachments and counted, and that count also
                    // keeps checkForMissingAttachments from firing.
                    CCNullSafety.putList(inlineAttachments, myBodyPart);
                    numAttachments++;

                }
                else if (src != null && sigCache.contains(src))
                {
                    //signature content comes as file
                    File signatureImageFile = new File(src);
                    MimeBodyPart part = new MimeBodyPart();
                    part.setDisposition(Part.INLINE);
                    part.attachFile(signatureImageFile);
                    // A fresh content ID is generated on each build, so the same signature image
                    // gets a new cid on every send.
                    part.setContentID(CanaryCoreAttachmentCache.kFiles().generateContentID());
                    url = "cid:" + CCMimeHelper.getContentID(part);
                    CCNullSafety.putList(inlineAttachments, part);
                    numAttachments++;
                }
                else if (inlineDisplayedAttachments != null && inlineDisplayedAttachments.containsKey(src))
                {
                    //Local file of an original inline attachment, restore its cid
                    url = (String) inlineDisplayedAttachments.get(src);
                    // A displayed image is only recorded here and not counted. Its part comes from
                    // inlineForwardedAttachments after the loop.
                    cids.add(url);
                }
                else if (src.contains("base64"))
                {
                    //Inline data URL image
                    String[] components = src.split(",");
                    // A src such as data:image/png;base64,<payload> splits at the comma into
                    // header and payload. Exactly two pieces are required, so a src with a second
                    // comma is left unchanged.
                    if (components.length == 2)
                    {
                        //This is painter image check
                        components[1] = components[1].replaceAll(" ", "");
                        if (Base64.getEncoder().encode(components[1].getBytes()) != null)
                        {
                            //Conditions are met to replace assets
                            File painterAttachment = CCHTMLParser.base64ToFile(src);
                            // base64ToFile writes the image from the full src to a file, and a
                            // null result leaves the src unchanged.
                            if (painterAttachment != null)
                            {
                                MimeBodyPart part = new MimeBodyPart();
                                part.attachFile(painterAttachment);
                                part.setDisposition(Part.INLINE);
                                part.setContentID(CanaryCoreAttachmentCache.kFiles().generateContentID());
                                url = "cid:" + CCMimeHelper.getContentID(part);
                                // Painter images are added to inlineAttachments but, unlike the
                                // dragged and signature branches, not counted in numAttachments.
                                inlineAttachments.add(part);
                            }
                        }
                    }
                }

                //Leave the source untouched when nothing matched
                if (url == null)
                {
                    continue;
                }

                // Only matched images get a new src, and the whole document is serialized once
                // after the loop.
                img.attr("src", url);
            }
        }
        catch (Exception e)
        {
            // An exception ends the loop, and the images processed before it keep their new
            // sources in the serialized result.
            e.printStackTrace();
        }
        String path = document.root().outerHtml();

        //Add the forwarded inline parts whose cid is referenced in the HTML
        try
        {
            // inlineForwardedAttachments comes from fromDict, and its parts carry the content IDs
            // of the original message.
            ArrayList<MimeBodyPart> arr = (ArrayList<MimeBodyPart>) CCNullSafety.ifNullThenDefault(inlineForwardedAttachments, CCNullSafety.newList(new Object[0]));
            for (MimeBodyPart file : ((ArrayList<MimeBodyPart>) arr))
            {
                // Comparison uses the cid: prefixed form stored in cids, so a part is attached
                // only when some img now has src equal to cid: plus the content ID that
                // getContentID returns for it.
                String cid = "cid:" + CCMimeHelper.getContentID(file);
                if (cids.contains(cid))
                {
                    inlineAttachments.add(file);
                    numAttachments++;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Runs only for replies and forwards, where header is set. The full message is fetched again
     * from the cache by the header's mid, and nothing is written when it isn't there.
     */
    public void populateMetadataInBuilder(MimeMessage builder)
    {
        if (header != null)
        {
            CCMessage message = CanaryCoreEMLCache.kEML().messageForMid(header.mid);
            if (message == null)
                return;

            try
            {
                //Types 4 and 5 copy the Reply-To and References of the original message
                if (this.type == 4 || this.type == 5)
                {
                    // Types 4 and 5 copy the original's Reply-To and its References without adding
                    // to them, set no In-Reply-To, and return. String.join with an empty separator
                    // concatenates the IDs, for example <a><b>.
                    builder.setReplyTo(message.getUnderlyingMessage().getReplyTo().toArray(new Address[0]));
                    builder.setHeader("References", String.join("", message.references()));
                    return;
                }

                //Is Reply or Forward, so we know we are building a reference chain to the network
                String p_id = message.getUnderlyingMessage().getPaddedMessageID();
                // The list is copied, so the add below doesn't change the cached message's
                // references, and a null list starts empty.
                ArrayList<String> references = new ArrayList(ObjectUtils.defaultIfNull(message.references(), new ArrayList<>()));

                if (p_id != null)
                {
                    references.add(p_id);
                    builder.setHeader("In-Reply-To", p_id);
                }
                if (!references.isEmpty())
                {
                    if (this.fromSession.useExchange)
                    {
                        builder.setHeader("References", String.join("", references));
                    }
                    else
                    {
                        builder.setHeader("References", String.join("", references));
                    }
                }
            }
            catch (MessagingException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns a downloaded CCAttachment into a part named with its original filename, and logs and
     * skips one whose file is missing. With separateAttachments set, the part goes to
     * otherAttachments without a content ID. Otherwise it keeps its content ID and is appended to
     * the given multipart. A null multipart skips everything, including the count.
     */
    public void processAttachment(CCAttachment attachment, MimeMultipart multipart)
    {
        if (multipart != null)
        {
            try
            {
                //Skip attachments without local content
                if (attachment.path() == null || (!new File(attachment.path()).exists()))
                {
                    CCLog.e("[ComposeBuilder]", "Skipping attachment with no local content: " + attachment.filename);
                    return;
                }

                MimeBodyPart builderAttachment = new MimeBodyPart();
                File app = new File(attachment.path());
                builderAttachment.attachFile(app);
                builderAttachment.setFileName(attachment.filename);
                if (separateAttachments)
                {
                    otherAttachments.add(builderAttachment);
                }
                else
                {
                    builderAttachment.setContentID(attachment.contentId);
                    multipart.addBodyPart(builderAttachment);
                }
                numAttachments++;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Produces the map that fromDict reads back. ConcurrentHashMap rejects null values, so to, cc,
     * bcc, subject and baseHtml must be non-null. Attachments are reduced to cached file paths,
     * while the original message's attachments come back through msgId when type is 3 or more.
     */
    public Map serializableDict()
    {
        Map retval = new ConcurrentHashMap();
        retval.put("to", to);
        retval.put("cc", cc);
        retval.put("bcc", bcc);
        retval.put("subject", subject);
        retval.put("html", baseHtml);
        retval.put("isDraft", isDraft);
        retval.put("type", type);

        if (fromSession != null)
            retval.put("username", fromSession.username());
        if (this.fromAlias != null)
            retval.putAll(fromAlias.serializedDict());
        if (this.header != null)
            retval.put("mid", header.mid);
        if (this.message != null)
            retval.put("msgId", message.uniqueMessageId());
        if (this.originalMessageID != null)
            retval.put("originalMessageID", originalMessageID);

        if (attachments != null && (!attachments.isEmpty()))
        {
            ArrayList<String> paths = new ArrayList<>();
            for (Object att : attachments)
            {
                // Only compose attachment objects with a cached file path are written. Entries of
                // any other type are not saved in this list.
                if (att instanceof CCComposeAttachmentImplementation)
                {
                    String path = ((CCComposeAttachmentImplementation) att).getCachedFileUrl();
                    if (path != null)
                        paths.add(path);
                }
            }
            if (!paths.isEmpty())
                retval.put("attachments", paths);
        }

        if (inlineDraggedAttachments != null && (!inlineDraggedAttachments.isEmpty()))
        {
            ArrayList<String> paths = new ArrayList<>();
            for (Object att : inlineDraggedAttachments.keySet())
            {
                CCComposeAttachmentImplementation builderAtt = (CCComposeAttachmentImplementation) inlineDraggedAttachments.get(att);
                String path = builderAtt.getCachedFileUrl();
                if (path != null)
                    paths.add(path);
            }
            // Stored as a list of cached paths, and fromDict rebuilds the map keyed by those
            // paths.
            retval.put("inlineDraggedAttachments", paths);
        }

        if (inlineDisplayedAttachments != null && (!inlineDisplayedAttachments.isEmpty()))
        {
            // The map from URL to cid is stored as it is, and fromDict uses it to remap the HTML
            // to the current file locations.
            retval.put("inlineDisplayedAttachments", inlineDisplayedAttachments);
        }

        if (inlineForwardedAttachments != null && (!inlineForwardedAttachments.isEmpty()))
        {
            ArrayList<Map> dataAtts = new ArrayList<>();
            for (Object att : inlineForwardedAttachments)
            {
                if (att instanceof MimeBodyPart)
                {
                    // Only MimeBodyPart entries are serialized, each into the map form that
                    // getAttFromData reads.
                    dataAtts.add(getDataFromAtt((MimeBodyPart) att));
                }
            }
            retval.put("inlineForwardedAttachments", dataAtts);
        }

        return retval;
    }

    /**
     * Returns the first failing code: 1 when To and Bcc are both empty, 2 for an invalid address
     * checked in To, Cc, Bcc order, 3 without a sending account, 4 for a null or empty subject,
     * otherwise 0. For example, a single valid Cc with empty To and Bcc gives 1, because Cc alone
     * doesn't count.
     */
    public int validate()
    {
        //No recipients
        if (to.size() == 0 && bcc.size() == 0)
        {
            return 1;
        }
        //Invalid recipient, broken
        for (InternetAddress to : to)
        {
            if (!VALIDATE_EMAIL(to.getAddress()))
            {
                return 2;
            }
        }
        for (InternetAddress cc : cc)
        {
            if (!VALIDATE_EMAIL(cc.getAddress()))
            {
                return 2;
            }
        }
        for (InternetAddress bcc : bcc)
        {
            if (!VALIDATE_EMAIL(bcc.getAddress()))
            {
                return 2;
            }
        }
        //Nobody to send as
        if (fromSession == null)
        {
            return 3;
        }
        //Missing subject
        if (subject == null || subject.isEmpty())
        {
            return 4;
        }
        //Build completed successfully
        return 0;
    }

    /**
     * Called once at the end of generateEMLWithCallbackBlock and again from each download
     * callback. The counter is read under the lock, and finishGeneratingBuilder runs after the
     * lock is released, so the completion block never runs while the lock is held.
     */
    public void validateBuilder(MimeMessage message)
    {
        //Attachment has posted another build attempt
        //If there are still more expected attachments to process
        boolean isComplete;
        lock.lock();
        isComplete = numDownloadingAttachments <= 0;
        lock.unlock();

        //No more attachments to process, we are done building
        if (isComplete)
        {
            finishGeneratingBuilder(message);
        }
    }
}
