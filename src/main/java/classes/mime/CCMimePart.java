/*
 * Builds a serializable tree that describes a MIME structure, either from an IMAP BODYSTRUCTURE or
 * from JavaMail Part and Multipart objects, and then answers queries about it. newPart picks one
 * of three constructors by runtime type. The BODYSTRUCTURE and Multipart constructors recurse into
 * children, while the Part constructor always yields a leaf. Constructors leave partId null, so
 * ensurePartIdForPart must walk the tree to assign dotted section numbers before partId is read.
 * All attachment, inline-image, extension and MIME-type searches go through fillParts, which is a
 * depth-first walk driven by a predicate.
 */
package classes.mime;

import classes.CCMimeHelper;
import classes.CCPartHelper;
import classes.blocks.CCMimePartMatchingBlock;

import com.sun.mail.imap.protocol.BODYSTRUCTURE;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import objects.CCNullSafety;

@SuppressWarnings({"WeakerAccess","unused","SameParameterValue","RedundantIfStatement"})
public class CCMimePart implements Serializable {
    // When a part's description starts with this prefix, getUniqueId returns the rest of the
    // description instead of the Content-ID.
    static final String kExchangePrefix = "exxxxuid";

    // Stays null until one of the ensurePartId methods runs; then holds values such as "1" or
    // "2.1".
    public String partId;

    public String type;
    public String subtype;
    public String encoding;
    // Both lines and size are -1 when the part was built from a Multipart, since no counts are
    // read there.
    public int lines;
    public int size;
    public String disposition;
    public String contentId;
    public String description;
    public String md5;
    public String filename;
    public String[] language;
    // Never null after any constructor has run; it is empty for leaves.
    public ArrayList<CCMimePart> subParts;

    public CCMimePart(BODYSTRUCTURE structure) {
        this.type = structure.type;
        this.subtype = structure.subtype;
        this.encoding = structure.encoding;
        this.lines = structure.lines;
        this.size = structure.size;
        this.disposition = structure.disposition;
        this.contentId = structure.id;
        this.description = structure.description;
        this.md5 = structure.md5;
        // fall back to the content and disposition parameters for the filename
        this.filename = structure.attachment;
        if (this.filename == null && structure.cParams != null) {
            this.filename = structure.cParams.get("name");
        }
        if (this.filename == null && structure.cParams != null) {
            this.filename = structure.cParams.get("filename");
        }
        if (this.filename == null && structure.dParams != null) {
            this.filename = structure.dParams.get("name");
        }
        if (this.filename == null && structure.dParams != null) {
            this.filename = structure.dParams.get("filename");
        }
        this.language = structure.language;

        this.subParts = new ArrayList<>();
        // bodies is null for non-multipart structures, so those become leaves; otherwise the child
        // tree mirrors the server's structure one to one.
        if (structure.bodies != null) {
            for (BODYSTRUCTURE subStructure : structure.bodies) {
                this.subParts.add(new CCMimePart(subStructure));
            }
        }
    }

    // Only the MIME type is known for a bare Multipart, so every other field gets null or -1. Each
    // child goes through newPart, which can return null, and that result is handed to
    // CCNullSafety.putList.
    public CCMimePart(Multipart part) {
        String mimeType = CCPartHelper.getMimeType(part);
        this.type = CCPartHelper.getPrimaryType(mimeType);
        this.subtype = CCPartHelper.getSubType(mimeType);

        this.encoding = null;
        this.lines = -1;
        this.size = -1;
        this.disposition = null;
        this.contentId = null;
        this.description = null;
        this.md5 = null;
        this.filename = null;
        this.language = null;

        this.subParts = new ArrayList<>();
        try {
            for (int i=0 ; i<part.getCount() ; i++) {
                BodyPart subPart = part.getBodyPart(i);
                //noinspection ConstantConditions
                CCNullSafety.putList(this.subParts, CCMimePart.newPart(subPart));
            }
        }
        catch (MessagingException exception) {
            // A failure part way through keeps the children already added and drops the rest.
            exception.printStackTrace();
        }
    }

    // Always a leaf: even if the part holds nested content, subParts stays empty and language is
    // null.
    public CCMimePart(Part part) {
        String mimeType = CCPartHelper.getMimeType(part);
        this.type = CCPartHelper.getPrimaryType(mimeType);
        this.subtype = CCPartHelper.getSubType(mimeType);

        this.encoding = CCPartHelper.getEncoding(part);
        this.lines = CCPartHelper.getLines(part);
        this.size = CCPartHelper.getSize(part);
        this.disposition = CCPartHelper.getDisposition(part);
        this.contentId = CCPartHelper.getContentId(part);
        this.description = CCPartHelper.getDescription(part);
        this.md5 = CCPartHelper.getChecksum(part);
        this.filename = CCPartHelper.getFilename(part);
        this.language = null;

        this.subParts = new ArrayList<>();
    }

    // The message part keeps partId itself, but only a single child is numbered. A non-multipart
    // child gets partId + ".1" ("1" at the root). A multipart child reuses partId, so a message at
    // "2" wrapping a multipart numbers that multipart's children "2.1", "2.2". With zero or
    // several children, nothing below this part is numbered.
    public static void ensurePartIdForMessagePart(CCMimePart part, String partId) {
        part.partId = partId;
        //noinspection SizeReplaceableByIsEmpty
        if (part.subParts.size() == 1) {
            CCMimePart subPart = part.subParts.get(0);
            if (!subPart.isMultipart()) {
                if (partId.length() == 0) {
                    partId = "1";
                }
                else {
                    partId = partId + ".1";
                }
            }
            ensurePartIdForPart(subPart, partId);
        }
    }

    // Children are numbered from 1 and appended with a dot. At the root (empty partId) they become
    // "1", "2"; under "1.3" the third child becomes "1.3.3".
    public static void ensurePartIdForMultipartPart(CCMimePart part, String partId) {
        part.partId = partId;
        int i = 0;
        for (CCMimePart subPart : part.subParts) {
            i++;
            String subPartId;
            //noinspection SizeReplaceableByIsEmpty
            if (partId.length() == 0) {
                subPartId = "" + i;
            }
            else {
                subPartId = partId + "." + i;
            }
            ensurePartIdForPart(subPart, subPartId);
        }
    }

    // Entry point; call it with "" for the root. A multipart root keeps the empty id, while a
    // message or leaf root becomes "1".
    public static void ensurePartIdForPart(CCMimePart part, String partId) {
        if (part.isMultipart()) {
            ensurePartIdForMultipartPart(part, partId);
        }
        else if (part.isMessage()) {
            //noinspection SizeReplaceableByIsEmpty
            if (partId.length() == 0) {
                partId = "1";
            }
            ensurePartIdForMessagePart(part, partId);
        }
        else {
            //noinspection SizeReplaceableByIsEmpty
            if (partId.length() == 0) {
                partId = "1";
            }
            ensurePartIdForSinglePart(part, partId);
        }
    }

    public static void ensurePartIdForSinglePart(CCMimePart part, String partId) {
        part.partId = partId;
    }

    // Pre-order walk, so a part is tested before its children and the root itself can match. An
    // attachment part can still be added, but nothing inside it is ever visited.
    private static void fillParts(CCMimePartMatchingBlock matcher, CCMimePart part, ArrayList<CCMimePart> parts) {
        if (matcher.call(part)) {
            parts.add(part);
        }
        if ("attachment".equalsIgnoreCase(part.disposition)) {
            // we do NOT recurse into attachments
            return;
        }
        for (CCMimePart subPart : part.subParts) {
            fillParts(matcher, subPart, parts);
        }
    }

    // Returns null when no type check matches or when reading content throws.
    public static CCMimePart newPart(Object part) {
        if (part instanceof BODYSTRUCTURE) {
            return new CCMimePart((BODYSTRUCTURE)part);
        }
        try {
            if (part instanceof MimeMessage) {
                // A message is replaced by its content. Content that is neither a Multipart nor a
                // Part, such as a plain string body, ends at the final null.
                part = ((MimeMessage)part).getContent();
            }
            if (part instanceof Multipart) {
                return new CCMimePart((Multipart)part);
            }

            if (part instanceof MimeBodyPart) {
                // If getContent throws IOException, content stays null and the body part itself is
                // used as the leaf.
                Object content = null;
                try {
                    content = ((MimeBodyPart)part).getContent();
                }
                catch (IOException ignored) {
                    // fall back to the body part itself
                }
                if (content instanceof Multipart) {
                    return new CCMimePart((Multipart)content);
                }
                // Content that is itself a Part, such as an embedded message, is described instead
                // of its wrapper.
                if (content instanceof Part) {
                    return new CCMimePart((Part)content);
                }
                return new CCMimePart((MimeBodyPart)part);
            }
            else if (part instanceof Part) {
                return new CCMimePart((Part)part);
            }
        }
        catch (IOException | MessagingException exception) {
            exception.printStackTrace();
        }
        return null;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Public Instance Functions
    ////////////////////////////////////////////////////////////////////////////////

    public ArrayList<CCMimePart> getAttachments() {
        ArrayList<CCMimePart> parts = new ArrayList<>();
        // Multiparts and inline text/plain or text/html bodies are excluded first. Any one of
        // these then makes a part an attachment: an attachment disposition, a CALENDAR subtype, or
        // a non-empty filename.
        fillParts((part) -> {
            if (part.isMultipart()) {
                return false;
            }
            if (part.isRenderPart()) {
                return false;
            }

            // DISPOSITION = ATTACHMENT correlates to a MIME.ATTACHMENT
            if (part.disposition != null && part.disposition.equalsIgnoreCase("attachment")) {
                return true;
            }
            // subtype = CALENDAR correlates to an iCal event
            if (CCNullSafety.nullSafeEqualsIgnoreCase(part.subtype, "CALENDAR")) {
                return true;
            }
            // a part with a filename correlates to a MIME.ATTACHMENT
            if (part != null) {
                if (part.filename != null && !part.filename.isEmpty()) {
                    return true;
                }
            }
            return false;
        }, this, parts);
        return parts;
    }

    public String getContentId() {
        return CCMimeHelper.trimMessageID(this.contentId);
    }

    public ArrayList<CCMimePart> getInlineAttachments() {
        ArrayList<CCMimePart> parts = new ArrayList<>();
        // Only IMAGE parts qualify, and only when the disposition is inline or absent. An image
        // marked as an attachment is left out here.
        fillParts((part) -> {
            if (part.isMultipart()) {
                return false;
            }
            if (part.isRenderPart()) {
                return false;
            }

            if (part.type == null || !part.type.equalsIgnoreCase("IMAGE")) {
                // only images are attachments
                return false;
            }

            if (part.disposition == null || part.disposition.equalsIgnoreCase("inline")) {
                // only inline images are attachments
                return true;
            }
            return false;
        }, this, parts);
        return parts;
    }

    public String getMimeType() {
        // For example, "text" and "plain" give "text/plain". A missing subtype gives the bare
        // type, and a missing type gives null.
        if (this.type != null && this.subtype != null) {
            return this.type + "/" + this.subtype;
        }
        if (this.type != null) {
            return this.type;
        }
        return null;
    }

    public String getUniqueId() {
        // The Exchange-prefixed description takes priority, and the trimmed Content-ID is the
        // fallback.
        if (this.description != null && this.description.startsWith(kExchangePrefix)) {
            return this.description.substring(kExchangePrefix.length());
        }
        return this.getContentId();
    }

    public boolean hasPartForExtension(String extension) {
        // Builds the full match list just to test whether it is empty; the root part is included
        // in the search.
        return this.partsForExtension(extension).size() > 0;
    }

    public boolean hasPartForMimeType(String mimeType) {
        return this.partsForMimeType(mimeType).size() > 0;
    }

    public boolean isInline() {
        return CCNullSafety.nullSafeEqualsIgnoreCase(this.disposition, "inline");
    }

    public boolean isMessage() {
        return CCNullSafety.nullSafeEqualsIgnoreCase(this.type, "message");
    }

    public boolean isMultipart() {
        return CCNullSafety.nullSafeEqualsIgnoreCase(this.type, "multipart");
    }

    public boolean isRenderPart() {
        // Only inline text/plain or text/html counts. A text body with any other disposition is
        // not a render part, so getAttachments can count it when it carries a filename.
        if (!this.isInline()) {
            return false;
        }
        return CCNullSafety.nullSafeEqualsIgnoreCase(this.type, "text") && (CCNullSafety.nullSafeEqualsIgnoreCase(this.subtype, "plain") || CCNullSafety.nullSafeEqualsIgnoreCase(this.subtype, "html"));
    }

    public boolean matchesExtension(String extension) {
        if (extension == null) {
            return false;
        }
        if (this.isMultipart()) {
            return false;
        }
        if (this.filename == null) {
            return false;
        }
        // Case-insensitive suffix test, so "Report.PDF" matches the extension "pdf". Multiparts
        // and parts without a filename never match.
        return this.filename.toLowerCase().endsWith("."+extension.toLowerCase());
    }

    public boolean matchesMimeType(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        // "image/png" splits into two pieces, and any input with more than one slash is rejected.
        // Java's split drops trailing empty strings, so "image/" yields only ["image"].
        String[] mimeParts = mimeType.split("/");
        if (mimeParts.length > 2) {
            return false;
        }
        String mimeTypeType = CCNullSafety.getArray(mimeParts, 0);
        String mimeTypeSubtype = CCNullSafety.getArray(mimeParts, 1);
        if (!CCNullSafety.nullOrEqualsIgnoreCase(mimeTypeType, this.type)) {
            return false;
        }
        if (!CCNullSafety.nullOrEqualsIgnoreCase(mimeTypeSubtype, this.subtype)) {
            return false;
        }
        return true;
    }

    public int numAttachments() {
        // Runs the full getAttachments walk on each call instead of caching the count.
        return this.getAttachments().size();
    }

    public ArrayList<CCMimePart> partsForExtension(String extension) {
        ArrayList<CCMimePart> parts = new ArrayList<>();
        // The extension is captured by the lambda and tested against every visited part, starting
        // with this one.
        fillParts((part) -> part.matchesExtension(extension), this, parts);
        return parts;
    }

    public ArrayList<CCMimePart> partsForMimeType(String mimeType) {
        ArrayList<CCMimePart> parts = new ArrayList<>();
        // Matching follows matchesMimeType for each visited part, and the walk does not descend
        // below attachment parts.
        fillParts((part) -> part.matchesMimeType(mimeType), this, parts);
        return parts;
    }

}
