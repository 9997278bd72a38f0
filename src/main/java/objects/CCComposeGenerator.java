/*
 * Builds the starting state of a compose window: the sending account or alias, the recipient
 * lists, the subject, the focus flags and the editable HTML body. `parse()` is the entry point. It
 * always runs `parseSender()` first. It then either copies every field from a `CCComposeBuilder`
 * or derives the fields from the header, the message and `dataObject` according to the numeric
 * `type`. `parseHTMLAndHideBlockquote` relies on the `fromSession`/`fromAlias` that `parse` set to
 * choose a signature, collects forwarded attachments and quotes or embeds the original HTML. It
 * then passes that HTML to `populateInlineImagesHTML`, which rewrites content-ID image references
 * to local file URIs and stores the reverse mapping in `contentDictionary`.
 */
package objects;

import caches.CanaryCoreAttachmentCache;

import classes.TimeConverter;

import com.google.common.io.CharSource;
import com.google.common.io.CharStreams;
import com.google.common.io.Resources;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreActiveManager;
import managers.CanaryCoreAliasManager;
import managers.CanaryCoreContactManager;
import managers.CanaryCoreCopilotManager;
import managers.CanaryCoreThemeManager;
import managers.CanaryCoreUtilitiesManager;
import managers.preferences.CanaryCorePreferencesManager;

import objects.attachments.CCAttachment;

import org.apache.commons.codec.Charsets;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import shared.CCResourceManager;

import webviews.CCHTMLHelper;

public class CCComposeGenerator {

    public CCHeader header;
    public CCMessage message;
    public CCContact contact;
    public CCComposeData dataObject;
    /**
     * Raw lists. `to`, `cc` and `bcc` hold address objects and stay null until `parse` assigns
     * them. `attachments` and `inlineForwardedAttachments` are filled by
     * `parseHTMLAndHideBlockquote`.
     */
    public ArrayList quickReceipients, to, cc, bcc, fromAccounts, attachments, inlineForwardedAttachments;
    public int type;
    /**
     * `hasSignature` is recomputed each time a signature is chosen. It is false only for a null
     * signature or the exact empty-line div.
     */
    public boolean shouldFocusOnTo = false, shouldFocusOnBody = false, hasSignature, isReplyHasHTML, wasContentAdded = false;
    public String baseHtml, subject, quickBody, originalMessageID;
    public CCComposeBuilder composer;
    public CCAlias fromAlias;
    public CCSession fromSession;
    /**
     * Maps a local file URI back to its "cid:" reference. It is replaced on every call to
     * `populateInlineImagesHTML`, or copied from the builder's inline displayed attachments.
     */
    public ConcurrentHashMap contentDictionary;
    public ConcurrentHashMap addedImages;

    /**
     * Keeps the inputs for a later `parse()` call. The two attachment lists start empty so that
     * later steps can append to them without null checks.
     */
    public CCComposeGenerator(CCHeader header, CCMessage message, CCContact contact,
                       ArrayList quickReceipients, CCComposeData dataObject,
                       int type) {
        this.header = header;
        this.message = message;
        this.contact = contact;
        this.dataObject = dataObject;
        this.quickReceipients = quickReceipients;
        this.type = type;
        this.attachments = new ArrayList();
        this.inlineForwardedAttachments = new ArrayList();
    }

    /**
     * Returns the bare mailbox of an `InternetAddress`, without any display name, so it can be
     * matched against the user's own account and alias mailboxes. Other `Address` types fall back
     * to `toString()`, and null input yields null.
     */
    private String mailboxForAddress(Address address) {
        if (address == null) {
            return null;
        }

        if (address instanceof InternetAddress) {
            InternetAddress internetAddress = (InternetAddress) address;
            return internetAddress.getAddress();
        } else {
            return address.toString();
        }
    }

    /**
     * In this form every other field is filled when `parse()` copies it from the builder.
     */
    public CCComposeGenerator(CCComposeBuilder composer) {
        this.composer = composer;
        this.attachments = new ArrayList();
        this.inlineForwardedAttachments = new ArrayList();
    }
    /**
     * Prepares HTML for in-place editing. A null argument falls back to `baseHtml`, then to an
     * empty document. It marks the body editable, injects the compose stylesheet, adds an
     * inversion node in dark mode, drops matching tracking images and inserts placeholder spans.
     * It returns the serialised root of the whole document.
     */
    public String ensureHTMLEditing(String html) {
        if (html == null) {
            html = baseHtml;
            if (html == null) {
                html = "<html></html>";
            }
        }

        Document doc = Jsoup.parse(html);
        doc.body().attr("contenteditable", "true");
        // The stylesheet is read as UTF-8. If reading fails, the error is printed and only the
        // bare style tags are appended, so the method still returns a document.
        CharSource charSource = Resources.asCharSource(CCResourceManager.kResources().getUrlForResource("compose.css"), Charsets.UTF_8);

        String css = "<style>";
        try (BufferedReader reader = charSource.openBufferedStream()) {
            css = "<style>" + CharStreams.toString(reader);

        } catch (IOException e) {
            e.printStackTrace();
        }

        String completeCSS = css  + "</style>";
        Element externalStyles = new Element("style");
        externalStyles.append(completeCSS);
        doc.head().appendChild(externalStyles);

        if (CanaryCoreThemeManager.kTheme().isDarkMode()) {
            doc.head().appendChild(CCHTMLHelper.inversionNode());
        }

        // Strip tracking pixels and read-receipt images
        for (Element track : doc.select("img")) {
            String path = track.attr("src");
            if (path.startsWith("http://pixels.mailapp.example") ||
                    path.startsWith("https://receipts.mailapp.example")||
                    path.startsWith("https://read-receipts.mailapp.example:8100/track/")) {
                track.remove();
              }
        }

        // Fills the body placeholder. An existing placeholder span is reused and its text is
        // appended to whatever it already holds. `appendChild` then moves it to the end of the
        // body container.
        Element bodySel = doc.selectFirst("#CanaryBody");
        if (bodySel != null) {
            Element tempPlaceholderSel = bodySel.selectFirst(".CanaryPlaceholder");
            if (tempPlaceholderSel == null) {
                tempPlaceholderSel = new Element("span");
                tempPlaceholderSel.attr("contenteditable", "false");
                tempPlaceholderSel.attr("class", "CanaryPlaceholder");
            }
            tempPlaceholderSel.append("Say Something...");
            bodySel.appendChild(tempPlaceholderSel);
        }

        Element sigSel = doc.selectFirst("#CanarySig");
        if (sigSel != null) {
            Element tempPlaceholderSel = sigSel.selectFirst(".CanaryPlaceholder");
            if (tempPlaceholderSel == null) {
                tempPlaceholderSel = new Element("span");
                tempPlaceholderSel.attr("contenteditable", "false");
                tempPlaceholderSel.addClass("CanaryPlaceholder");
            }
            tempPlaceholderSel.append("No Signature");

            // Inserting before the first child puts the "No Signature" placeholder above any
            // signature content. It is appended only when the container is empty.
            if (sigSel.children().size() > 0) {
                sigSel.child(0).before(tempPlaceholderSel);
            }
            else {
                sigSel.appendChild(tempPlaceholderSel);
            }

        }

        return doc.root().outerHtml();
    }

    /**
     * Adds a viewport meta tag unless one exists. The check is a case-sensitive substring test on
     * each meta name, so any name containing "viewport" counts as present and the method changes
     * nothing.
     */
    public void ensureMetaTag(Document doc) {
        Elements elems = doc.head().select("meta");
        for (Element elem : elems) {
            String name = elem.attr("name");
            if (name.contains("viewport")) {
                return;
            }
        }

        Element meta = new Element("meta");
        meta.attr("name", "viewport");
        meta.attr("content", "width=device-width, initial-scale=1.0, user-scalable=no");

        doc.head().appendChild(meta);
    }


    /**
     * Always resolves the sender first, because `parseSender` fills `fromAccounts` and the default
     * `fromSession`/`fromAlias` that the signature logic below reads.
     */
    public void parse() {
        this.parseSender();

        // With a builder, every field, including `fromAlias` and `fromSession` set moments ago, is
        // overwritten with the builder's values. The method then returns early, so none of the
        // type-specific recipient, subject or base-HTML logic runs.
        if (this.composer != null) {
            this.to = this.composer.to;
            this.cc = this.composer.cc;
            this.bcc = this.composer.bcc;
            this.subject = this.composer.subject;
            this.baseHtml = this.composer.baseHtml;
            this.header = this.composer.header;
            this.message = this.composer.message;
            this.type = this.composer.type;
            this.fromAlias = this.composer.fromAlias;
            this.fromSession = this.composer.fromSession;
            this.attachments = this.composer.attachments;
            this.inlineForwardedAttachments = this.composer.inlineForwardedAttachments;
            this.contentDictionary = this.composer.inlineDisplayedAttachments;
            this.addedImages = this.composer.inlineDraggedAttachments;
            this.originalMessageID = this.composer.originalMessageID;
            this.shouldFocusOnBody = true;
            return;
        }

        // Without a header this is false, so none of the self-sender filtering below applies.
        boolean isSameAccount = (this.header != null) && this.header.isSelfOrAliasSender();

        // Default subject, header first and then `dataObject`. Every branch except the final else
        // overwrites it.
        String subject = "";
        if (this.header != null && this.header.subject != null) {
            subject = this.header.subject;
        } else if (this.dataObject != null && this.dataObject.subject != null) {
            subject = this.dataObject.subject;
        }

        // Type 0 takes everything from `dataObject`, converting the plain body's line breaks to
        // divs. Type 0 without a `dataObject` skips this branch and lands in the final else, where
        // the recipient comes from the header sender or contact.
        if (this.type == 0 && this.dataObject != null) {
            subject = (this.dataObject.subject != null) ? this.dataObject.subject : "";
            this.to = this.dataObject.receipients;
            this.cc = this.dataObject.cc;
            this.bcc = this.dataObject.bcc;
            if (this.dataObject.body != null) {
                this.quickBody = CanaryCoreUtilitiesManager.kUtils().convertLineBreaksToDivs(this.dataObject.body);
            }
            this.wasContentAdded = true;
        } else if (this.type == 1) {
            boolean isSelf = isSameAccount;
            ArrayList replyList = this.quickReceipients;

            // A non-empty `quickReceipients` list wins outright, and the reply-to lookup is
            // skipped.
            if (replyList == null || replyList.isEmpty()) {
                if (this.message != null && !this.message.replyTo().isEmpty()) {
                    ArrayList message_replyTo = new ArrayList<>(this.message.replyTo());
                    // When the user sent the original message, their own account and alias
                    // mailboxes are removed from reply-to so the draft doesn't address themselves.
                    // Entries with no mailbox are dropped too.
                    if (isSelf) {
                        // Drop the user's own account and alias addresses
                        ArrayList filtered = new ArrayList();
                        for (Object orig : message_replyTo) {
                            Address addr = (Address) orig;
                            String addressStr = this.mailboxForAddress(addr);
                            if (addressStr == null) {
                                continue;
                            }
                            boolean isSelfAccount = CanaryCoreAccountsManager.kAccounts().isMailboxAccount(addressStr);
                            boolean isAlias = CanaryCoreAliasManager.kAlias().isMailBoxAlias(addressStr);
                            if (isSelfAccount || isAlias) {
                                continue;
                            }

                            filtered.add(orig);
                        }

                        message_replyTo = filtered;
                    }

                    // If filtering removed every entry, `replyList` keeps its earlier null or
                    // empty value, so the next fallbacks still run.
                    if (!message_replyTo.isEmpty()) {
                        replyList = message_replyTo;
                    }
                }
            }

            // For the user's own sent message, the draft targets the original recipients minus the
            // user's own mailboxes. Null addresses and addresses without a mailbox are skipped.
            if (replyList == null || replyList.isEmpty()) {
                if (isSelf) {
                    ArrayList _filtered = new ArrayList<>();
                    if (this.header != null) {
                        ArrayList<InternetAddress> _receipients = this.header.receipients();
                        for (InternetAddress address : _receipients) {
                            if (address != null && address.getAddress() != null) {
                                boolean isSelfAccount = CanaryCoreAccountsManager.kAccounts().isMailboxAccount(address.getAddress());
                                boolean isAlias = CanaryCoreAliasManager.kAlias().isMailBoxAlias(address.getAddress());
                                if (!isSelfAccount && !isAlias) {
                                    _filtered.add(address);
                                }
                            }
                        }
                    }

                    if (!_filtered.isEmpty()) {
                        replyList = _filtered;
                    }
                }
            }

            // This is the last fallback. Without a header, `to` can end up null or empty.
            if ((replyList == null || replyList.isEmpty()) && this.header != null && this.header.sender() != null) {
                replyList = CCNullSafety.newList(new InternetAddress[]{this.header.sender()});
            }

            this.to = replyList;
            if (this.header != null) {
                // Writes the "(No Subject)" default into the shared header object itself, so other
                // holders of this header see the change.
                if (CCNullSafety.nullOrEmpty(this.header.subject)) {
                    this.header.subject = "(No Subject)";
                }

                // The prefix test ignores case. For example, "RE: Budget" stays as is, while
                // "Budget" becomes "Re: Budget".
                subject = this.header.subject.toLowerCase().startsWith("re:") ? this.header.subject : "Re: " + this.header.subject;
            }

            this.shouldFocusOnBody = true;
        } else if (this.type == 2) {
            ArrayList _to = (this.header != null) ? this.header.receipients() : CCNullSafety.newList(new InternetAddress[0]);
            // Sets drop duplicates by `InternetAddress` equality. Because of this, the final list
            // order isn't the order in the message.
            HashSet filteredTo = new HashSet();
            HashSet filteredCC = new HashSet();
            HashSet senderList = new HashSet();
            if (this.header != null) {
                // The header's session string and each alias mailbox form the exclusion set. All
                // entries are lowercased, and candidates are lowercased before lookup.
                senderList.add(this.header.session.toLowerCase());
            }

            if (this.header != null) {
                ArrayList list = CanaryCoreAliasManager.kAlias().aliasesForSession(this.header.session);
                if (list == null) {
                    list = new ArrayList();
                }

                Iterator aliasIterator = list.iterator();

                while(aliasIterator.hasNext()) {
                    CCAlias alias = (CCAlias)aliasIterator.next();
                    senderList.add(alias.mailbox.toLowerCase());
                }
            }

            Iterator toIterator = _to.iterator();
            while(toIterator.hasNext()) {
                InternetAddress addr = (InternetAddress)toIterator.next();
                String addressStr = addr.getAddress() != null ? addr.getAddress() : "";
                // Empty or missing mailboxes are skipped, as are any addresses in the exclusion
                // set.
                if (!addressStr.isEmpty() && !senderList.contains(addressStr.toLowerCase())) {
                    filteredTo.add(addr);
                }
            }

            if (this.message != null) {
                Iterator ccIterator = (new ArrayList(this.message.cc())).iterator();

                while(ccIterator.hasNext()) {
                    Object cc_obj = ccIterator.next();
                    // CC entries that aren't `InternetAddress` are ignored, because only their
                    // mailbox can be compared.
                    if (cc_obj instanceof InternetAddress) {
                        InternetAddress addr = (InternetAddress)cc_obj;
                        String addressStr = addr.getAddress() != null ? addr.getAddress() : "";
                        if (!addressStr.isEmpty() && !senderList.contains(addressStr.toLowerCase())) {
                            filteredCC.add(cc_obj);
                        }
                    }
                }
            }

            // Reply-to takes the sender's place. If the sender's message lists a reply-to address,
            // that address is added to To and the sender is not. Without reply-to, the sender is
            // added unless it is the user's own mailbox.
            if (this.message != null && !this.message.replyTo().isEmpty()) {
                Iterator replyToIterator = this.message.replyTo().iterator();

                while(replyToIterator.hasNext()) {
                    Object replyToObj = replyToIterator.next();
                    if (replyToObj instanceof InternetAddress) {
                        InternetAddress addressObj = (InternetAddress)replyToObj;
                        String addressStr = addressObj.getAddress() != null ? addressObj.getAddress() : "";
                        if (!addressStr.isEmpty() && !senderList.contains(addressStr.toLowerCase())) {
                            filteredTo.add(replyToObj);
                        }
                    }
                }
            } else if (this.header != null && this.header.sender() != null && !senderList.contains(this.header.sender().getAddress().toLowerCase())) {
                filteredTo.add(this.header.sender());
            }

            this.to = new ArrayList(filteredTo);
            this.cc = new ArrayList(filteredCC);
            if (this.header != null) {
                if (CCNullSafety.nullOrEmpty(this.header.subject)) {
                    this.header.subject = "(No Subject)";
                }

                subject = this.header.subject.toLowerCase().startsWith("re:") ? this.header.subject : "Re: " + this.header.subject;
            }

            this.shouldFocusOnBody = true;
        } else if (this.type == 3) {
            if (this.header != null) {
                if (CCNullSafety.nullOrEmpty(this.header.subject)) {
                    this.header.subject = "(No Subject)";
                }

                subject = this.header.subject.toLowerCase().startsWith("fwd:") ? this.header.subject : "Fwd: " + this.header.subject;
            }

            this.wasContentAdded = true;
        } else {
            // Types 4, 5, 7 and 8 copy the header's To, CC and BCC unchanged. Every other
            // remaining value, including type 0 without data and unlisted numbers, addresses the
            // header sender, then the contact's validated mailbox, and otherwise starts empty.
            if (this.type != 4 && this.type != 5 && this.type != 8 && this.type != 7) {
                ArrayList contacts;
                if (this.header != null && this.header.sender() != null) {
                    contacts = CCNullSafety.newList(new InternetAddress[]{this.header.sender()});
                } else if (this.contact != null && this.contact.mailbox() != null) {
                    contacts = CCNullSafety.newList(new InternetAddress[]{CanaryCoreContactManager.kContacts().validatedAddressForMailbox(this.contact.mailbox())});
                } else {
                    contacts = new ArrayList();
                }

                this.to = contacts;
            } else {
                if (this.header != null) {
                    this.to = this.header.receipients();
                    this.cc = this.header.cc();
                    this.bcc = this.header.bcc();
                }

                this.wasContentAdded = true;
            }
        }

        this.subject = subject;
        // Drafts of types 0, 3, 5 and 8 focus the To field, and the type 1 and type 2 branches
        // above focus the body.
        if (this.type == 0 || this.type == 3 || this.type == 5 || this.type == 8) {
            this.shouldFocusOnTo = true;
        }

        // Only header-less drafts get a template body here. The template has a body container
        // holding the quick body and a prompt placeholder, a signature container holding a
        // placeholder and the signature, and an empty drop container. The signature comes from the
        // alias, else the session, else is empty.
        if (this.header == null){
            CCSession session = this.fromSession;
            CCAlias alias = this.fromAlias;

            String signatureHtml;

            if (alias != null) {
                signatureHtml = alias.quotedSignature();
            } else if (session != null) {
                signatureHtml = session.quotedSignature();
            } else {
                signatureHtml = "";
            }

            // A null quick body becomes a single line break so the first body div is not empty.
            String quickBodyHtml = this.quickBody == null ? "<br/>" : this.quickBody;

            baseHtml = "<div id=\"CanaryBody\"><div>"+ quickBodyHtml + " </div><span class=\"CanaryPlaceholder\" contenteditable=\"false\"" + (CanaryCorePreferencesManager.platformType == CCPlatformType.WINDOWS ? "style=\"display:inline; color:gray\"" : "") + ">" + CanaryCoreCopilotManager.kCopilot().copilotPrompt() + "...</span>" +"<div><br/></div> </div>" +"<div id=\"CanarySig\"><span class=\"CanaryPlaceholder\" contenteditable=\"false\">No Signature</span><div>" +signatureHtml +"<div><br/></div></div></div>"+ "<div id=\"CanaryDropbox\"></div>";
            hasSignature = signatureHtml != null && !(signatureHtml.equals("<div><br/></div>"));
            

        }

    }

    /**
     * Builds the full draft HTML around the original message. It expects `fromAlias` or
     * `fromSession` to be set already, as `parse` does through `parseSender`, because with no
     * alias the session's signature is read directly. It returns an empty string when there is no
     * message.
     */
    public String parseHTMLAndHideBlockquote(boolean hideBlockquote) {
        CCSession session = this.fromSession;
        CCAlias alias = this.fromAlias;
        String quickBodyHtml;
        String signatureHtml;

        if (alias != null) {
            signatureHtml = alias.quotedSignature();
        } else {
            signatureHtml = session.quotedSignature();
        }

        // The header's received time is in seconds. Without a header, the current time is used and
        // no quote header is built.
        Date replyTime = (this.header != null) ? TimeConverter.getInstance().secondsToDate(this.header.receivedTime) : new Date();
        String quoteHeader = "";

        if (this.header != null) {
            quoteHeader = CanaryCoreUtilitiesManager.kUtils().quoteHeaderFromDate(replyTime, this.header.sender());
        }

        String fullHtmlBody = "";

        if (signatureHtml == null || signatureHtml.equals("<div><br/></div>")) {
            this.hasSignature = false;
        } else {
            this.hasSignature = true;
        }
        
        // Runs before the attachment cache is read for this message, both below and in
        // `populateInlineImagesHTML`.
        if (this.message != null) {
            this.message.ensureAttachments();
        }

        // For type 3 and above, the quote header becomes a full email header block. Types 4, 5 and
        // 8 also drop the signature and get no "Begin forwarded message:" line, while other values
        // such as 3, 6 and 7 get both.
        if (this.type >= 3) {
            quoteHeader = CanaryCoreUtilitiesManager.kUtils().emailHeaderForHeader(this.header);
            if (this.type == 4 || this.type == 5 || this.type == 8) {
                signatureHtml = "";
            }

            if (this.type != 4 && this.type != 5 && this.type != 8) {
                quoteHeader = "<div " + CanaryCoreUtilitiesManager.kUtils().defaultFontStyle() + ">Begin forwarded message:</div><div><br/></div>" + quoteHeader;
            }

            if (this.message != null) {
                ArrayList attachments = CanaryCoreAttachmentCache.kFiles().attachmentsForMid(this.message.uniqueMessageId());
                Iterator attachmentIterator = attachments.iterator();

                while(attachmentIterator.hasNext()) {
                    CCAttachment attachment = (CCAttachment)attachmentIterator.next();
                    // Skips files whose names start with "asc" and the PGP encrypted or signature
                    // parts. The MIME type check ignores case, but the filename check does not.
                    // Inline parts are rebuilt as MIME parts that keep their content ID, and all
                    // others are added to `attachments`.
                    if (!attachment.filename.startsWith("asc") &&
                            !attachment.mimeType.toLowerCase().contains("application/pgp-encrypted") &&
                            !attachment.mimeType.toLowerCase().contains("application/pgp-signature")) {
                        if (attachment.isInline) {
                            MimeBodyPart mimeBodyPart = new MimeBodyPart();

                            try {
                                String attachmentPath = attachment.path();
                                // An attachment without a local path is skipped. A file or MIME
                                // error is printed, and only that attachment is dropped.
                                if (attachmentPath != null) {
                                    mimeBodyPart.attachFile(new File(attachmentPath));
                                    mimeBodyPart.setFileName(attachment.filename);
                                    mimeBodyPart.setDisposition("inline");
                                    mimeBodyPart.setContentID(attachment.contentId);
                                    this.inlineForwardedAttachments.add(mimeBodyPart);
                                }
                            } catch (IOException | MessagingException e) {
                                e.printStackTrace();
                            }
                        } else {
                            this.attachments.add(attachment);
                        }
                    }
                }
            }
        }

        // Uses "<br>" as the quick-body default, while the header-less template in `parse` uses
        // "<br/>".
        quickBodyHtml = this.quickBody == null ? "<br>" : this.quickBody;

        if (this.message != null) {
            String quotedHtml;
            // A negative type or one above 3 embeds the original HTML itself, made editable. Types
            // 0 to 3 wrap it in a quoted reply built from the body, signature and quote header.
            // Both results go through the inline-image rewrite.
            if (this.type < 0 || this.type > 3) {
                quotedHtml = this.ensureHTMLEditing(this.message.fullHtmlRepresentation());
            } else {
                String originalDocbody = this.message.fullHtmlRepresentation();
                CCHTML html = new CCHTML(originalDocbody, quickBodyHtml, signatureHtml, quoteHeader, (String)null, this.message.linkObjectId(), hideBlockquote);
                quotedHtml = html.quotedHtml;
                this.isReplyHasHTML = originalDocbody != null;
            }
            fullHtmlBody = this.populateInlineImagesHTML(quotedHtml);
        }

        return fullHtmlBody;
    }


    /**
     * Resolves `fromAccounts` and the sending identity. It needs at least one enabled account
     * whenever it falls back to the first enabled account.
     */
    public void parseSender() {
        ArrayList fromAccounts = new ArrayList();
        // Each enabled account is listed and immediately followed by its own aliases, so the
        // picker keeps aliases grouped under their account.
        Iterator accountIterator = CanaryCoreAccountsManager.kAccounts().enabledAccounts().iterator();

        while(accountIterator.hasNext()) {
            CCSession account = (CCSession)accountIterator.next();
            fromAccounts.add(account);
            ArrayList aliases = CanaryCoreAliasManager.kAlias().aliasesForSession(account.username());
            if (aliases == null) {
                aliases = new ArrayList();
            }

            Iterator aliasIterator = aliases.iterator();

            while(aliasIterator.hasNext()) {
                CCAlias alias = (CCAlias)aliasIterator.next();
                fromAccounts.add(alias);
            }
        }

        this.fromAccounts = fromAccounts;
        String candidateEmail = null;
        CCAlias findAlias = null;
        // A header, or any non-zero type, chooses by context: the header's session, else the
        // active folder's account, else the active session, else the first enabled account. Type 0
        // with no header prefers the default sending account while the outline folder is active.
        if (this.header != null || this.type != 0) {
            if (this.header != null) {
                candidateEmail = this.header.session;
                Iterator receipientIterator = this.header.receipients().iterator();

                while(receipientIterator.hasNext()) {
                    InternetAddress address = (InternetAddress)receipientIterator.next();
                    // The first recipient whose lowercased mailbox is an alias of the header's
                    // session wins. For example, mail sent to one of the user's aliases is
                    // answered from that alias.
                    findAlias = CanaryCoreAliasManager.kAlias().aliasForMailbox(address.getAddress().toLowerCase(), this.header.session);
                    if (findAlias != null) {
                        break;
                    }
                }
            } else if (CanaryCoreActiveManager.kCore().isActiveFolderIsInstanceOf(CCFolder.class)) {
                // The callback can't assign a local variable, so the folder's username passes out
                // through this holder.
                AtomicReference sessionUsernameHolder = new AtomicReference();
                CanaryCoreActiveManager.kCore().withActiveFolder(folder -> {
                    sessionUsernameHolder.set(folder.session().username());
                });

                candidateEmail = (String)sessionUsernameHolder.get();
            } else if (CanaryCoreActiveManager.kCore().activeSession != null) {
                candidateEmail = CanaryCoreActiveManager.kCore().activeSession.username();
            } else {
                candidateEmail = ((CCSession) CanaryCoreAccountsManager.kAccounts().enabledAccounts().get(0)).username();
            }
        } else {
            if (CanaryCoreAccountsManager.kAccounts().defaultSendingAccount != null && CanaryCoreAccountsManager.kAccounts().defaultSendingAccount.username() != null && CanaryCoreActiveManager.kCore().isActiveFolderOutline()) {
                candidateEmail = CanaryCoreAccountsManager.kAccounts().defaultSendingAccount.username();
            } else if (CanaryCoreActiveManager.kCore().activeSession != null && CanaryCoreActiveManager.kCore().activeSession.username() != null) {
                candidateEmail = CanaryCoreActiveManager.kCore().activeSession.username();
            } else {
                candidateEmail = ((CCSession) CanaryCoreAccountsManager.kAccounts().enabledAccounts().get(0)).username();
            }
        }

        // If no recipient matched an alias, the candidate account's default alias is used when one
        // exists.
        if (findAlias == null && candidateEmail != null) {
            findAlias = CanaryCoreAliasManager.kAlias().defaultAliasForSession(candidateEmail);
        }

        if (findAlias != null) {
            // With an alias, the session is looked up from the alias's own session username, not
            // from `candidateEmail`.
            this.fromSession = CanaryCoreAccountsManager.kAccounts().accountForUsername(findAlias.session);
            this.fromAlias = findAlias;
        } else if (candidateEmail != null) {
            this.fromSession = CanaryCoreAccountsManager.kAccounts().accountForUsername(candidateEmail);
            this.fromAlias = null;
        } else {
            this.fromSession = (CCSession) CanaryCoreAccountsManager.kAccounts().enabledAccounts().get(0);
            this.fromAlias = null;
        }

    }

    /**
     * Points inline images at downloaded local files. For each downloaded attachment with a
     * non-empty content ID whose file exists, both the "cid:" form and the "x-mailcore-image:"
     * form of its reference are mapped to the file URI. For example, ID img1 stored at /tmp/a.png
     * maps "cid:img1" to "file:/tmp/a.png". It reads `this.message` unconditionally.
     */
    public String populateInlineImagesHTML(String html) {
        Map replacementDict = new ConcurrentHashMap();
        ConcurrentHashMap contentDictionary = new ConcurrentHashMap();

        ArrayList attachmentsList = CanaryCoreAttachmentCache.kFiles().attachmentsForMid(this.message.uniqueMessageId());
        Iterator attachmentIterator = attachmentsList.iterator();

        while(attachmentIterator.hasNext()) {

            CCAttachment attachmentObject = (CCAttachment)attachmentIterator.next();
            String cid = "cid:" + attachmentObject.contentId;
            String old = "x-mailcore-image:" + attachmentObject.contentId;
            if (attachmentObject.contentId != null && !attachmentObject.contentId.isEmpty() && attachmentObject.isDownloaded()) {
                File file = new File(attachmentObject.path());
                if (file.exists()) {
                    String path = file.toURI().toString();
                    replacementDict.put(cid, path);
                    replacementDict.put(old, path);
                    // The reverse map, from file URI to "cid:" reference, becomes
                    // `contentDictionary`.
                    contentDictionary.put(path, cid);
                }
            }
        }

        String returnString = html;
        if (replacementDict.size() > 0) {
            Set replacementDictKeySet = replacementDict.keySet();
            Iterator keyIterator = replacementDictKeySet.iterator();
            while(keyIterator.hasNext()) {
                String key = (String)keyIterator.next();
                // `replaceAll` treats each key as a regular expression and each path as a
                // replacement string. Every occurrence in the HTML is replaced.
                returnString = returnString.replaceAll(key, Objects.requireNonNull(replacementDict.get(key)).toString());
            }
        }

        // Assigned even when nothing matched, so an empty map replaces any earlier content
        // dictionary while the HTML comes back unchanged.
        this.contentDictionary = contentDictionary;
        return returnString;
    }


}
