/*
 * Static helpers that read, search and rewrite JavaMail messages for a mail client. A
 * predicate-driven walk of the MIME tree (getParts and fillParts) underlies the lookups by content
 * type or filename extension, and those lookups in turn drive PGP detection and the extraction of
 * encrypted bodies and attachments. getText picks and merges body parts into HTML, converting
 * plain text and RTF on the way, while plainTextFromHtml turns HTML back into readable plain text
 * with jsoup. Header accessors catch MessagingException and return null, empty lists, -1 or
 * defaults instead of throwing. The only mutable shared state is outlookIdCache, which
 * getMessageID fills.
 */
package classes;

import classes.blocks.CCMimeConditionalBlock;
import classes.mime.CCMimePart;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.imap.protocol.BODY;
import com.sun.mail.util.QPDecoderStream;

import gimap.GmailMessage;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import managers.CanaryCoreRelationsManager;
import managers.pgp.CanaryCorePGPManager;

import objects.CCNullSafety;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.tika.mime.MimeType;
import org.apache.tika.mime.MimeTypeException;
import org.apache.tika.mime.MimeTypes;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

import shared.CCLog;
import shared.impls.CCUtilityManagerImplementation;

/**
 * Every member is static; apart from the precompiled patterns and the Outlook id cache declared at
 * the end, no state is kept between calls.
 */
public class CCMimeHelper {

    /**
     * Compared case-insensitively with a part's subtype in fixMimeFilename, so that an unnamed
     * calendar part gets the base name "invite".
     */
    public static final String CALENDAR = "CALENDAR";
    /**
     * Replaced with an ordinary space before whitespace is collapsed, because Java's \s does not
     * match U+00A0 without the Unicode character class flag, so runs of non-breaking spaces would
     * otherwise survive.
     */
    private static final char NON_BREAKING_SPACE = '\u00A0';
    /**
     * Any run of spaces, tabs or line breaks in HTML text becomes a single space, so line breaks
     * in the HTML source never become line breaks in the output.
     */
    private static final Pattern WHITESPACE_RUN = Pattern.compile("\\s+");
    /**
     * Three or more consecutive newlines are reduced to exactly two by plainTextFromHtml, so at
     * most one empty line separates blocks.
     */
    private static final Pattern BLANK_LINES = Pattern.compile("\\n{3,}");
    /**
     * Ends the builder with a single newline. Trailing spaces are trimmed first, so "abc " becomes
     * "abc\n". Nothing is added at the very start or when the text already ends with a newline, so
     * nested blocks such as a div inside a div do not stack blank lines.
     */
    private static void appendBlockBreak(StringBuilder stringBuilder) {
        trimTrailingSpaces(stringBuilder);
        if (stringBuilder.length() == 0 || stringBuilder.charAt(stringBuilder.length() - 1) == '\n') {
            return;
        }
        stringBuilder.append('\n');
    }
    /**
     * Appends one text run with all whitespace collapsed. For example, "  Hello\n  world " first
     * becomes " Hello world ". If the builder is empty or ends with a space or newline, the
     * leading space is dropped and "Hello world " is appended. The trailing space is kept and is
     * removed later by trimTrailingSpaces when a break follows.
     */
    private static void appendInlineText(StringBuilder stringBuilder, String text) {
        String normalized = text.replace(NON_BREAKING_SPACE, ' ');
        String squashed = WHITESPACE_RUN.matcher(normalized).replaceAll(" ");
        if (squashed.isEmpty()) {
            return;
        }
        // An empty builder is treated as if it were at the start of a line, so text never begins
        // with a space.
        char last = stringBuilder.length() == 0 ? '\n' : stringBuilder.charAt(stringBuilder.length() - 1);
        if (squashed.startsWith(" ") && (last == '\n' || last == ' ')) {
            squashed = squashed.substring(1);
        }
        stringBuilder.append(squashed);
    }
    /**
     * Runs after the anchor's text has been written and adds the target in angle brackets. With
     * href "page.html" and the text "docs", the output reads "docs <page.html>". Nothing is added
     * for an empty href, an in-page "#" fragment, a "cid:" reference to an embedded part, or an
     * href that equals the visible text, with or without a "mailto:" prefix.
     */
    private static void appendLinkTarget(StringBuilder stringBuilder, Element anchor) {
        String href = anchor.attr("href").trim();
        String linkText = anchor.text().trim();
        if (href.isEmpty() || href.startsWith("#") || href.startsWith("cid:")) {
            return;
        }
        if (href.equalsIgnoreCase(linkText) || href.equalsIgnoreCase("mailto:" + linkText)) {
            return;
        }
        // This goes through appendInlineText, so the leading space is dropped when the builder
        // already ends with a space or newline.
        appendInlineText(stringBuilder, " <" + href + ">");
    }

    /**
     * Walks the DOM depth-first and writes the readable text of every child. Text nodes are added
     * inline. Hidden elements are skipped together with their whole subtree. A br forces a
     * newline. Block elements get a block break before and after their content. Anchors get their
     * target appended after their children, so the link follows its text.
     */
    private static void appendPlainText(Node node, StringBuilder stringBuilder) {
        for (Node child : node.childNodes()) {
            if (child instanceof TextNode) {
                // getWholeText gives the raw text with its original whitespace, which
                // appendInlineText then collapses.
                appendInlineText(stringBuilder, ((TextNode) child).getWholeText());
                continue;
            }
            // Comments and other nodes that are not elements contribute nothing.
            if (!(child instanceof Element)) {
                continue;
            }
            Element element = (Element) child;
            if (isVisuallyHidden(element)) {
                continue;
            }
            // Unlike appendBlockBreak, this always adds a newline, so consecutive br tags produce
            // blank lines; plainTextFromHtml later caps these at one empty line.
            if (element.normalName().equals("br")) {
                trimTrailingSpaces(stringBuilder);
                stringBuilder.append('\n');
                continue;
            }

            // jsoup decides from its tag table whether an element is a block; inline tags such as
            // span or b add no breaks.
            boolean isBlock = element.isBlock();
            if (isBlock) {
                appendBlockBreak(stringBuilder);
            }
            appendPlainText(element, stringBuilder);
            if (element.normalName().equals("a")) {
                appendLinkTarget(stringBuilder, element);
            }
            if (isBlock) {
                appendBlockBreak(stringBuilder);
            }
        }
    }
    /**
     * Accepts the content of a part as either a String or a ByteArrayInputStream and returns the
     * first armored encrypted block that the PGP manager separates out. It returns null for other
     * content types, when no block is found, or when reading fails. Strings go through the
     * platform default charset in both directions.
     */
    public static byte[] armoredEncryptedData(Object content) {
        ArrayList<byte[]> pgpData = null;
        if (content instanceof String) {
            pgpData = CanaryCorePGPManager.kPGP().separateArmoredEncryptedBlocks(((String) content).getBytes());
            // The String branch checks for a null list as well as an empty one before taking the
            // first block.
            if (pgpData != null && !pgpData.isEmpty()) {
                return pgpData.get(0);
            }
        }
        else if (content instanceof ByteArrayInputStream) {
            // try-with-resources closes the caller's stream after it has been read, so the same
            // content object cannot be read again afterwards.
            try (ByteArrayInputStream bais = (ByteArrayInputStream) content) {
                byte[] bais2ba = IOUtils.toByteArray(bais);
                String str = new String(bais2ba);
                pgpData = CanaryCorePGPManager.kPGP().separateArmoredEncryptedBlocks(str.getBytes());
                if (!pgpData.isEmpty()) {
                    return pgpData.get(0);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }
    /**
     * Reads String or ByteArrayInputStream content in the same way as armoredEncryptedData and
     * hands the bytes to separateArmoredSignatureBlocks, returning its map. It returns null for
     * any other content type or when reading the stream fails.
     */
    public static ConcurrentHashMap<String, byte[]> armoredSignatureData(Object content) {
        String str = null;
        if (content instanceof String) {
            str = ((String) content);
        }
        else if (content instanceof ByteArrayInputStream) {
            // As in armoredEncryptedData, the given stream is closed once it has been read.
            try (ByteArrayInputStream bais = (ByteArrayInputStream) content) {
                byte[] bais2ba = IOUtils.toByteArray(bais);
                str = new String(bais2ba);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // str stays null for unsupported content types and read failures, and in those cases the
        // PGP manager is not called.
        return (str != null) ?  CanaryCorePGPManager.kPGP().separateArmoredSignatureBlocks(str.getBytes()) : null;
    }
    /**
     * Scans every part whose content type contains "text/", skipping parts with an attachment
     * disposition, and returns true at the first body that contains the marker "-----BEGIN PGP
     * MESSAGE". An exception ends the scan and yields false unless a match was already found.
     */
    public static boolean checkForInlinePGPBlock(MimeMessage mm) {
        try {
            for (Iterator it = CCMimeHelper.partsForMimeType(mm, "text/").iterator(); it.hasNext(); ) {
                Object object = it.next();
                String str;
                if (object instanceof MimeBodyPart) {
                    // Only body text counts, so an armored block inside a .txt attachment does not
                    // mark the message as inline-encrypted.
                    if ("attachment".equalsIgnoreCase(((MimeBodyPart) object).getDisposition())) {
                        continue;
                    }
                    // When JavaMail hands back a quoted-printable decoding stream instead of a
                    // String, the stream is read to its end and decoded with the platform default
                    // charset.
                    if (((MimeBodyPart)object).getContent() instanceof QPDecoderStream) {
                        str = null;
                        try (InputStream is = (InputStream) ((MimeBodyPart) object).getContent();
                             BufferedInputStream bis = new BufferedInputStream(is)) {
                            byte[] ba = IOUtils.toByteArray(bis);
                            str = new String(ba);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        Object content = ((MimeBodyPart) object).getContent();
                        str = (content instanceof String) ? (String) content : null;
                    }
                }
                else {
                    // getParts yields the body String itself when the message is a single text
                    // part, and partsForMimeType accepts Strings for any "text/" query.
                    str = (object instanceof String) ? (String) object : null;
                }
                if ((str != null) && str.contains("-----BEGIN PGP MESSAGE")) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Cleans the personal name in place. Backslashes and double quotes are removed anywhere, and
     * runs of single quotes only at the ends. For example, "\"'Support Team'\"" becomes "Support
     * Team". Addresses without a personal name are left untouched.
     */
    private static void cleanAddress(InternetAddress address) {
        String personal = address.getPersonal();
        if (personal != null) {
            personal = personal.replace("\\","");
            personal = personal.replace("\"","");
            personal = personal.replaceAll("^'+","");
            personal = personal.replaceAll("'+$","");
            try {
                // setPersonal may re-encode a non-ASCII name; its checked exception only reports
                // an unusable charset.
                address.setPersonal(personal);
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Decodes the raw bytes of an IMAP BODY response with the given Content-Transfer-Encoding
     * through MimeUtility.decode. When no encoding is given, the name that InputStreamReader
     * reports for the platform default charset is passed in its place. It returns null when the
     * BODY has no byte stream or when decoding throws.
     */
    public static InputStream decode(BODY body, String encoding) {
        ByteArrayInputStream bais = body.getByteArrayInputStream();
        if (bais == null) {
            return null;
        }
        String resolvedEncoding = encoding;
        if (resolvedEncoding == null || resolvedEncoding.isEmpty()) {
            InputStreamReader reader = new InputStreamReader(bais);
            resolvedEncoding = reader.getEncoding();
        }
        try {
            InputStream decoded = MimeUtility.decode(body.getByteArrayInputStream(), resolvedEncoding);
            return decoded;
        } catch
        (MessagingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes bytes with the named charset by reading them line by line and joining the lines with
     * "\n", so CRLF becomes LF and the final trim removes surrounding whitespace. An unknown
     * charset name throws UnsupportedEncodingException, which is an IOException, and the bytes are
     * then decoded as UTF-8 without the line handling.
     */
    private static String decodeBytes(byte[] bytes, String charsetName) {
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(new ByteArrayInputStream(bytes), charsetName);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
            return stringBuilder.toString().trim();
        }
        catch (IOException e) {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /**
     * Takes the text after the first "charset=" in the lowercased Content-Type, cut at ';' or
     * whitespace, with quotes removed. For example, text/plain; charset="ISO-8859-1";
     * format=flowed gives "iso-8859-1", which Charset.forName resolves to the canonical name
     * "ISO-8859-1". A missing or unresolvable label falls back to UTF-8.
     */
    private static String detectEncoding(Part part) throws Exception {
        String contentType = Optional.ofNullable(part.getContentType())
                .orElse("").toLowerCase();
        // Get encoding from header
        if (contentType.contains("charset=")) {
            String charset = contentType.split("charset=")[1]
                    .split("[;\\s]")[0]
                    .replaceAll("\"", "")
                    .trim();
            // The ks_c_5601-1987 label is mapped directly to Java's MS949 instead of going through
            // Charset.forName.
            if (charset.equalsIgnoreCase("ks_c_5601-1987")) {
                return "MS949";
            }
            try {
                // Charset.forName throws for illegal or unsupported names; the catch lets those
                // cases reach the UTF-8 default.
                final var encoding = Charset.forName(charset);
                return encoding.name();
            } catch (Exception ignored) { /*fall down*/ }
        }
        // Default to UTF-8
        return StandardCharsets.UTF_8.name();
    }
    /**
     * Maps a display name to each encrypted attachment part. The name is the file name without its
     * .pgp or .asc suffix, or "Attachment" when the part has none; for example, "report.pdf.pgp"
     * gives "report.pdf". The map stays empty unless the message looks encrypted or has an .asc
     * part. On duplicate names the later part wins, and .asc parts are added after .pgp parts.
     */
    public static ConcurrentHashMap<String, MimeBodyPart> encryptedAttachments(MimeMessage mm) {
        ConcurrentHashMap<String, MimeBodyPart> result = new ConcurrentHashMap<>();
        if (!isEncrypted(mm) && !hasPartForExtension(mm, "asc")) {
            return result;
        }
        try {
            ArrayList<Part> pgpAttachments = CCMimeHelper.partsForExtension(mm, "pgp");
            for (Iterator it = pgpAttachments.iterator(); it.hasNext(); ) {
                Object object = it.next();
                // .pgp parts whose content type mentions application/pgp-key hold keys, not
                // encrypted files, and are left out.
                if ((object instanceof MimeBodyPart) && !((Part)object).getContentType().contains("application/pgp-key")) {
                    String name = "Attachment";
                    if (((MimeBodyPart)object).getFileName() != null) {
                        name = ((MimeBodyPart)object).getFileName();
                    }
                    if (name.endsWith(".pgp")) {
                        // The suffix is removed only in lowercase, although partsForExtension
                        // matched the extension ignoring case, so "X.PGP" keeps its name.
                        name = name.substring(0, name.length() - 4);
                    }
                    final var part = ((MimeBodyPart) object);
                    result.put(name, part);
                }
            }
            pgpAttachments = CCMimeHelper.partsForExtension(mm, "asc");
            for (Iterator it = pgpAttachments.iterator(); it.hasNext(); ) {
                Object object = it.next();
                if (!(object instanceof MimeBodyPart)) {
                    continue;
                }
                // .asc files may hold signatures or keys, so only those whose content the PGP
                // manager sees as encrypted data are kept.
                if (!CanaryCorePGPManager.kPGP().containsEncryptedData(((MimeBodyPart) object).getContent())) {
                    continue;
                }
                String name = "Attachment";
                if (((MimeBodyPart)object).getFileName() != null) {
                    name = ((MimeBodyPart)object).getFileName();
                }
                if (name.endsWith(".asc")) {
                    name = name.substring(0, name.length() - 4);
                }
                final var part = ((MimeBodyPart) object);
                result.put(name, part);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Returns the encrypted payload of the message, or null when it is not encrypted or nothing is
     * found. An armored block in a text/plain part is tried first. For PGP/MIME (an
     * application/pgp-encrypted part and no .pgp file), the first application/octet-stream part is
     * tried, then application/pgp-encrypted parts. Without .pgp files, octet-stream parts are
     * tried once more. Parts whose name ends in "pgp" are skipped.
     */
    public static byte[] encryptedMainPartData(MimeMessage mm) {
        if (isEncrypted(mm)) {
            try {
                ArrayList<Part> mailTexts = partsForMimeType(mm, "text/plain");
                for (Iterator it = mailTexts.iterator(); it.hasNext(); ) {
                    Object object = it.next();
                    // Parts are replaced by their content so that armoredEncryptedData receives
                    // the String or stream it understands.
                    if (object instanceof Part) {
                        object = (((Part) object)).getContent();
                    }
                    byte[] armoredData = CCMimeHelper.armoredEncryptedData(object);
                    if (armoredData != null) {
                        return armoredData;
                    }
                }
                boolean rfc3156Style = CCMimeHelper.hasPartForMimeType(mm, "application/pgp-encrypted");
                boolean attachedStyle = CCMimeHelper.hasPartForExtension(mm, "pgp");
                byte[] bb;
                ArrayList<Part> parts;
                // In RFC 3156 messages the application/octet-stream part carries the ciphertext,
                // so it is tried before the application/pgp-encrypted part.
                if (rfc3156Style && !attachedStyle) {
                    parts = CCMimeHelper.partsForMimeType(mm, "application/octet-stream");
                    for (Iterator it = parts.iterator(); it.hasNext(); ) {
                        Part part = (Part) it.next();
                        String partName = part.getFileName();
                        InputStream inputStream = part.getInputStream();
                        bb = IOUtils.toByteArray(inputStream);
                        if (bb != null) {
                            // The test is endsWith("pgp") without a dot, so any file name ending
                            // in those letters is passed over, whatever its case.
                            if ((partName != null) && partName.toLowerCase().endsWith("pgp")) {
                                continue;
                            }
                            return bb;
                        }
                    }
                    parts = CCMimeHelper.partsForMimeType(mm, "application/pgp-encrypted");
                    for (Iterator it = parts.iterator(); it.hasNext(); ) {
                        Part part = (Part) it.next();
                        String partName = part.getFileName();
                        InputStream inputStream = part.getInputStream();
                        bb = IOUtils.toByteArray(inputStream);
                        if (bb != null) {
                            if ((partName != null) && partName.toLowerCase().endsWith("pgp")) {
                                continue;
                            }
                            return bb;
                        }
                    }
                }
                // This also runs when the PGP/MIME branch found nothing, so octet-stream parts are
                // read a second time in that case.
                if (!attachedStyle) {
                    parts = CCMimeHelper.partsForMimeType(mm, "application/octet-stream");
                    for (Iterator it = parts.iterator(); it.hasNext(); ) {
                        Part part = (Part) it.next();
                        String partName = part.getFileName();
                        InputStream inputStream = part.getInputStream();
                        bb = IOUtils.toByteArray(inputStream);
                        if (bb != null) {
                            if ((partName != null) && partName.toLowerCase().endsWith("pgp")) {
                                continue;
                            }
                            return bb;
                        }
                    }
                    parts.clear();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    /**
     * With a null delimiter, JavaMail's getHeader returns only the first value of a repeated
     * header; it returns null when the header is absent.
     */
    public static String extraHeaderValueForName(MimeMessage message, String name) {
        try {
            return message.getHeader(name,null);
        } catch (MessagingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Looks for an RFC 2231 filename*= parameter inside the stored filename string of the part and
     * returns its percent-decoded value, or null. For example, filename*=UTF-8''Report%20Q1.pdf
     * gives "Report Q1.pdf". The value is always decoded as UTF-8, whatever charset it declares.
     * Matching ignores case, and the value stops at ';' or whitespace.
     */
    private static String extractFilenameStar(CCMimePart part) {
        if(part == null || part.filename == null){
            return null;
        }
        Pattern pattern = Pattern.compile("filename\\*=(?:[\\w-]+''){0,2}([^;\\s]+)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(part.filename);

        if (matcher.find()) {
            try {
                String fullMatch = matcher.group(1); // gets the encoded filename
                // URLDecoder also turns '+' into a space, which affects file names that contain a
                // literal plus sign.
                return URLDecoder.decode(fullMatch, StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException e) {
                // not gonna happen
            }
        }
        return null;
    }
    /**
     * Keeps only the inner HTML of the body, so the html and head wrappers of an embedded message
     * do not end up nested inside the blockquote in getText.
     */
    private static String extractHTMLBody(String html) {
        Document doc = Jsoup.parse(html);
        Element body = doc.body();
        return body.html();
    }
    /**
     * Recursively adds every object that satisfies the predicate. The multipart itself is tested
     * first, then each child. A child that is a Multipart, or a MimeBodyPart whose content is one,
     * is descended into, and the wrapping part itself is not tested. Any other child is tested as
     * a leaf. An exception stops the walk but keeps the items collected so far.
     */
    private static void fillParts(Multipart mp, ArrayList<Object> response, CCMimeConditionalBlock conditional) throws MessagingException {
        try {
            if (conditional.call(mp)) {
                response.add(mp);
            }
            for (int i = 0; i < mp.getCount(); i++) {
                Part bp = mp.getBodyPart(i);
                if (bp instanceof Multipart) {
                    fillParts((Multipart) bp, response, conditional);
                } else if (bp instanceof MimeBodyPart) {
                    String mime = getMimeType(bp);
                    if (mime != null) {
                        if (!mime.startsWith("text/")) {
                            Object content = bp.getContent();
                            if (content instanceof Multipart) {
                                Multipart mul = ((Multipart) content);
                                fillParts(mul, response, conditional);
                            } else {
                                if (conditional.call(bp)) {
                                    response.add(bp);
                                }
                            }
                        } else {
                            if (conditional.call(bp)) {
                                response.add(bp);
                            }
                        }
                    } else {
                        Object content = bp.getContent();
                        if (content instanceof Multipart) {
                            Multipart mul = ((Multipart) content);
                            fillParts(mul, response, conditional);
                        } else {
                            if (conditional.call(bp)) {
                                response.add(bp);
                            }
                        }
                    }
                } else {
                    if (conditional.call(bp)) {
                        response.add(bp);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Repairs the file name of a part in place. It decodes the name from Content-Disposition (RFC
     * 2231 first, then the plain name, then RFC 2047 words), removes every '?', and writes it back
     * if it changed. If the name has no extension, Tika's preferred extension for the part's type
     * is appended, with "File" as the base name when none exists. For example, an unnamed
     * image/png part becomes "File.png".
     */
    public static void fixFilename(MimeBodyPart mbp) {
        try {
            String filename = handleFilenameEncoding(getFilenameFromHeaders(mbp));
            if (filename != null) {
                // A '?' cannot be used in file names on common file systems, so it is removed, and
                // the comparison below then sees the cleaned name.
                filename = filename.replace("?", "");
            }
            if( filename != null && !filename.equals(mbp.getFileName())) {
                mbp.setFileName(filename);
            }

            boolean hasExtension = ((filename != null) && (filename.length() > 0) && (FilenameUtils.getExtension(filename.toLowerCase()).length() > 0));
            // getMimeType strips parameters first, so "image/png; name=x" is looked up as
            // "image/png".
            if (!hasExtension && mbp.getContentType() != null && mbp.getContentType().length() > 0) {
                String mimeType = getMimeType(mbp);
                if (filename == null || filename.length() <= 0) {
                    filename = "File";
                }
                MimeTypes allTypes = MimeTypes.getDefaultMimeTypes();
                MimeType mt = allTypes.forName(mimeType);
                String ext = mt.getExtension();
                if (ext != null) {
                    filename += (ext.startsWith(".") ? "" : ".") + ext;
                }
                mbp.setFileName(filename);
            }
            else if (!hasExtension) {
                mbp.setFileName("File");
            }
        }
        catch (MessagingException | MimeTypeException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns a usable file name for a CCMimePart without changing it; amp itself must not be
     * null. A filename* value found inside amp.filename takes priority over the raw value, and
     * then encoded words are decoded and '?' is removed. A name without an extension gets Tika's
     * extension for type/subtype, with the base name "invite" for an unnamed calendar part and
     * "File" otherwise. With no type, an extensionless name becomes "File".
     */
    public static String fixMimeFilename(CCMimePart amp) {
        String filename = extractFilenameStar(amp);
        if(filename == null){
            filename = amp.filename;
        }
        filename = handleFilenameEncoding(filename);
        if (filename != null) {
            filename = filename.replace("?", "");
        }
        String mEncodingFilename = null;
        String mimeType;
        String ext = null;
        if((amp.type != null) && (amp.subtype != null)) {
            mimeType = amp.type + "/" + amp.subtype;
        }
        else{
            mimeType = null;
        }
        boolean hasExtension = ((filename != null) && (filename.length() > 0) && (FilenameUtils.getExtension(filename.toLowerCase()).length() > 0));
        if (!hasExtension && (mimeType != null)) {
            // The "invite" base name is used only when the name is null; an empty name still
            // becomes "File" below.
            if ((filename == null) && CCNullSafety.nullSafeEqualsIgnoreCase(amp.subtype, CCMimeHelper.CALENDAR)) {
                filename = "invite";
            }
            if (filename == null || filename.length() <= 0) {
                filename = "File";
            }
            try {
                MimeTypes allTypes = MimeTypes.getDefaultMimeTypes();
                // A MimeTypeException from an unknown type leaves ext null, so the base name is
                // returned without an extension.
                MimeType mt = allTypes.forName(mimeType);
                ext = mt.getExtension();
            } catch (MimeTypeException e) {
                e.printStackTrace();
            }
            if (ext != null) {
                filename += (ext.startsWith(".") ? "" : ".") + ext;
            }
            mEncodingFilename = filename;
        }
        else if (!hasExtension) {
            mEncodingFilename = "File";
        } else {
            mEncodingFilename = filename;
        }
        return mEncodingFilename;
    }
    /**
     * Returns the second argument unchanged when the address is null, the bare email for an
     * InternetAddress, and toString() for any other Address.
     */
    public static String getAddress(Address address, String size) {
        if (address == null) {
            return size;
        }
        if (address instanceof InternetAddress) {
            InternetAddress internetAddress = (InternetAddress)address;
            return internetAddress.getAddress();
        }
        return address.toString();
    }
    /**
     * Removes every comma before parsing, so a display name written as "Last, First" parses as a
     * single address named "Last First" and is not split into two. The argument must not be null.
     * A string that still fails to parse yields null.
     */
    public static InternetAddress getAddress(String atcField) {
        if (atcField.contains(",")) {
            atcField = atcField.replaceAll(",","");
        }
        try {
            return new InternetAddress(atcField);
        } catch (AddressException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Collects every part in the tree whose disposition is "attachment", ignoring case. Multiparts
     * are not Parts, so the predicate keeps them out, and inline parts are not included.
     */
    public static ArrayList<Part> getAttachments(MimeMessage mm) {
        ArrayList<Part> tmpAtt = new ArrayList<>();
        ArrayList<Part> parts = getParts(mm, (o) -> o instanceof Part);
        for (Object obj : parts) {
            try {
                if (obj instanceof Part) {
                    if("attachment".equalsIgnoreCase(((Part)obj).getDisposition())){
                        tmpAtt.add((Part)obj);
                    }
                }
            } catch (MessagingException ex) { ex.printStackTrace(); }
        }
        return tmpAtt;
    }
    /**
     * Cleans the given object in place and returns that same instance.
     */
    public static InternetAddress getCleanAddress(InternetAddress address) {
        if (address != null) {
            cleanAddress(address);
            return address;
        }
        return null;
    }
    /**
     * Each address is cleaned in place and the same array is returned. The array must not contain
     * null elements.
     */
    public static InternetAddress[] getCleanAddresses(InternetAddress[] addresses) {
        if (addresses != null) {
            for (InternetAddress address: addresses) {
                cleanAddress(address);
            }
            return addresses;
        }
        return null;
    }
    /**
     * The Content-ID comes back without its angle brackets, through trimMessageID.
     */
    public static String getContentID(MimeBodyPart mbp) {
        if (mbp == null) {
            return null;
        }
        try {
            return trimMessageID(mbp.getContentID());
        } catch (MessagingException e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * writeTo serializes the whole part, headers and transfer encoding included, whereas
     * getDataFromPart returns only the decoded content.
     */
    public static byte[] getData(Part part) {
        if (part == null) {
            return null;
        }
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()){
            part.writeTo(baos);
            return baos.toByteArray();
        } catch (IOException | MessagingException e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Returns the decoded content as bytes: Strings are encoded with the platform default charset
     * and streams are read fully. Other content such as a Multipart yields null, and so does a
     * null part, because the resulting exception is caught here.
     */
    public static byte[] getDataFromPart(Part part) {
        try {
            Object obj = part.getContent();
            if (obj instanceof String) {
                return ((String)obj).getBytes();
            }
            else if (obj instanceof InputStream) {
                return IOUtils.toByteArray((InputStream)obj);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    /**
     * Returns a short informal name. The first word of the personal name is used when there is
     * one, so "Support Team" gives "Support". Otherwise the local part of the email is cut at the
     * first '.' or '_', so "first.last@host" gives "first". It returns null when both are empty,
     * and the address must not be null.
     */
    public static String getDisplayName(InternetAddress address) {
        if ((address.getPersonal() != null) && (address.getPersonal().length() > 0)) {
            String tmpPersonal = address.getPersonal();
            String[] personalParts = tmpPersonal.split(" ");
            if (personalParts.length > 1) {
                return personalParts[0];
            }
            return tmpPersonal;
        }
        else if ((address.getAddress() != null) && (address.getAddress().length() > 0)) {
            String tmpPersonal = address.getAddress().split("@")[0];
            String[] nameparts = tmpPersonal.split("[._]");
            if (nameparts.length > 1) {
                return nameparts[0];
            }
            return tmpPersonal;
        }
        return null;
    }
    /**
     * Builds a stable id from the subject, the sender and the sent date (or the received date when
     * there is no sent date), hashed with kMD5 and suffixed with "_@localhost". The same message
     * yields the same id on every call. Null fields enter the hash as the text "null", and the
     * date enters through Date.toString, which depends on the default time zone.
     */
    private static String getFallbackMessageId(MimeMessage mm) {
        try {
            Date messageFallbackDate = mm.getSentDate();
            if (messageFallbackDate == null) {
                messageFallbackDate = mm.getReceivedDate();
            }
            return CCUtilityManagerImplementation.kMD5(mm.getSubject() + "_" + mm.getSender() + ((messageFallbackDate != null) ? "_" + messageFallbackDate.toString() : "")) + "_@localhost";
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Prefers an RFC 2231 filename*= parameter from any Content-Disposition header and decodes it
     * as UTF-8; unlike extractFilenameStar, this match is case-sensitive. Otherwise it falls back
     * to JavaMail's getFileName, and any exception there yields null.
     */
    private static String getFilenameFromHeaders(MimeBodyPart part) throws MessagingException {
        String[] headers = part.getHeader("Content-Disposition");
        if (headers != null) {
            for (String header : headers) {
                // Matches RFC 2231 style filename* parameters
                Pattern pattern = Pattern.compile("filename\\*=(?:[\\w-]+''){0,2}([^;\\s]+)");
                Matcher matcher = pattern.matcher(header);
                if (matcher.find()) {
                    try {
                        String fullMatch = matcher.group(1);
                        return java.net.URLDecoder.decode(fullMatch, StandardCharsets.UTF_8.name());
                    } catch (UnsupportedEncodingException e) {
                        // Fallback to std filename
                    }
                }
            }
        }
        try {
            return part.getFileName();
        }
        catch (Exception ex) {
            return null;
        }
    }
    /**
     * Never returns null; an empty Flags set stands for a read failure.
     */
    public static Flags getFlags(MimeMessage mm) {
        try {
            return  mm.getFlags();
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return new Flags();
    }
    /**
     * Returns a new mutable list, which is empty when there is no From header or the read fails.
     */
    public static ArrayList<Address> getFrom(MimeMessage mm) {
        try {
            return new ArrayList<>(Arrays.asList(CCNullSafety.ifNullThenDefault(mm.getFrom(), new Address[0])));
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }
    /**
     * Returns null when the Gmail labels cannot be read.
     */
    public static String[] getGLabels(GmailMessage gm) {
        try {
            return  gm.getLabels();
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Asks the Gmail extension for the thread id. If that throws, the first X-GM-THRID header
     * value is parsed as a long. The result is -1 when neither yields a value.
     */
    public static long getGTid(GmailMessage gMailMessage) {
        try {
            return  gMailMessage.getThrId();
        } catch (MessagingException e) {
            e.printStackTrace();
            try {
                String[] headers = gMailMessage.getHeader("X-GM-THRID");
                if ((headers != null) && (headers.length > 0)) {
                    return Long.parseLong(headers[0]);
                }
            } catch (MessagingException et) {
                et.printStackTrace();
                return -1L;
            }
        }
        return -1L;
    }
    /**
     * Same fallback scheme as getGTid, with the message id and the X-GM-MSGID header.
     */
    public static long getGid(GmailMessage gMailMessage) {
        try {
            return  gMailMessage.getMsgId();
        } catch (MessagingException e) {
            e.printStackTrace();
            try {
                String[] headers = gMailMessage.getHeader("X-GM-MSGID");
                if ((headers != null) && (headers.length > 0)) {
                    return Long.parseLong(headers[0]);
                }
            } catch (MessagingException et) {
                et.printStackTrace();
                return -1L;
            }
        }
        return -1L;
    }
    /**
     * Hashes every id found in the named header after making it thread-specific. Line breaks split
     * the values, and because the character class lists them, '(' and ')' also act as separators.
     * Each piece loses its brackets and gets "_" plus tid appended before hashForMid. For example,
     * "<m1>\r\n <m2>" with tid "T" hashes "m1_T" and then "m2_T". Empty pieces are skipped.
     */
    public static ArrayList<String> getHashedIds(MimeMessage mm, String headerName, String tid) {
        ArrayList<String> refs = new ArrayList<>();
        try {
            String[] header = mm.getHeader(headerName);
            if (header != null) {
                for (String ref : header) {
                    String[] stable = ref.replaceAll("[\r\n(\r\n)]+", "\n").split("\n");
                    for (String s : stable) {
                        String tmpS = CCMimeHelper.trimMessageID(s);
                        if (tmpS.length() != 0) {
                            tmpS += "_" + tid;
                            refs.add(CanaryCoreRelationsManager.kRelations().hashForMid(tmpS));
                        }
                    }
                }
            }
        } catch (MessagingException ex) { ex.printStackTrace(); }
        return refs;
    }
    /**
     * Returns the In-Reply-To values split on line breaks, with their angle brackets and
     * surrounding spaces kept, unlike getHashedIds.
     */
    public static ArrayList<String> getInReplyTo(MimeMessage mm) {
        ArrayList<String> refs = new ArrayList<>();
        try {
            String[] header = mm.getHeader("In-Reply-To");
            if (header != null) {
                for (String ref : header) {
                    String[] stable = ref.replaceAll("[\r\n(\r\n)]+", "\n").split("\n");
                    for (String s : stable) {
                        if (s.length() != 0) {
                            refs.add(s);
                        }
                    }
                }
            }
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return refs;
    }
    /**
     * Collects parts whose disposition is "inline" but leaves out text/plain and text/html, which
     * are body text rather than embedded files. Inline parts without a content type are included.
     */
    public static ArrayList<Part> getInlineAttachments(MimeMessage mm) {
        ArrayList<Part> tmpAtt = new ArrayList<>();
        ArrayList<Part> parts = getParts(mm, (o) -> o instanceof Part);
        for (Object obj : parts) {
            try {
                if (obj instanceof Part) {
                    if("inline".equalsIgnoreCase(((Part)obj).getDisposition())) {
                        String mimeType = getMimeType((Part)obj);
                        if (mimeType != null) {
                            if (!mimeType.equals("text/plain") && !mimeType.equals("text/html")) {
                                tmpAtt.add((Part)obj);
                            }
                        }
                        else {
                            tmpAtt.add((Part)obj);
                        }
                    }
                }
            } catch (MessagingException ex) { ex.printStackTrace(); }
        }
        return tmpAtt;
    }
    /**
     * Returns the Message-ID without its angle brackets. When the header is missing, the Outlook
     * lookup supplies an id from other headers or the hash fallback. Ids that contain
     * "prod.outlook.com" are replaced by the value from those other headers, and the result is
     * cached under the raw id, so the headers are read once per id. Nothing in this class removes
     * cache entries.
     */
    public static String getMessageID(MimeMessage mm) {
        if (mm == null) {
            return null;
        }
        try {
            String tmpID = mm.getMessageID();
            if (tmpID == null) {
                return getOutlookMessageId(mm,null);
            }
            if (tmpID.contains("prod.outlook.com")) {
                if (outlookIdCache.containsKey(tmpID)) {
                    return outlookIdCache.get(tmpID);
                }
                String id = getOutlookMessageId(mm,tmpID);
                CCNullSafety.putMap(outlookIdCache, tmpID, id);
                return id;
            }
            else {
                return trimMessageID(tmpID);
            }
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Parses raw RFC 822 bytes into a message without a Session; it returns null for null data or
     * a parse failure.
     */
    public static MimeMessage getMimeMessage(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            return new MimeMessage(null, new ByteArrayInputStream(data));
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Lowercases the Content-Type and drops its parameters, so "Text/HTML; charset=UTF-8" becomes
     * "text/html". It returns null for a null part, a missing header or a read failure.
     */
    public static String getMimeType(Part part) {
        try {
            if ((part != null) && (part.getContentType() != null)){
                String contentType = part.getContentType();
                int commaIdx = contentType.indexOf(';');
                if (commaIdx >= 0) {
                    // Strip the parameters
                    contentType = contentType.substring(0, contentType.indexOf(';'));
                }
                return contentType.toLowerCase();
            }
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Resolves an id in a fixed order: the Canary-Message-ID header, then
     * X-Microsoft-Original-Message-ID, then the messageID argument, and finally the hash from
     * getFallbackMessageId. Header failures are logged and the next source is tried.
     */
    public static String getOutlookMessageId(MimeMessage mm, String messageID) {
        String headerMessageID = null;
        try {
            headerMessageID = mm.getHeader("Canary-Message-ID", null);
            if (CCNullSafety.nullOrEmpty(headerMessageID)) {
                headerMessageID = mm.getHeader("X-Microsoft-Original-Message-ID", null);
            }
        }
        catch (Exception e) {
            CCLog.e("[MessageID]", "Error getting Outlook Message ID: " + e.getMessage());
        }
        if (CCNullSafety.nullOrEmpty(headerMessageID) && (!CCNullSafety.nullOrEmpty(messageID))) {
            headerMessageID = messageID;
        }
        if (!CCNullSafety.nullOrEmpty(headerMessageID)) {
            return trimMessageID(headerMessageID);
        }
        return getFallbackMessageId(mm);
    }
    /**
     * Adds angle brackets only when neither is present; a half-bracketed id is returned as it is.
     * A Message-ID header is required, because a null id would make startsWith throw.
     */
    public static String getPaddedMessageID(MimeMessage mm) {
        if (mm == null) {
            return null;
        }
        try {
            String tmpMessageID = mm.getMessageID();
            if (!tmpMessageID.startsWith("<") && !tmpMessageID.endsWith(">")) {
                tmpMessageID = "<" + tmpMessageID + ">";
            }
            return tmpMessageID;
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Entry point for every tree search in this class. A message is first replaced by its content.
     * Multipart content, or a body part that contains a multipart, is walked by fillParts. Any
     * other object, which may be a String or a stream, is tested by itself. Despite the declared
     * type, the list can hold Multiparts and Strings, so callers check with instanceof.
     */
    public static ArrayList<Part> getParts(Object obj, CCMimeConditionalBlock conditional) {
        ArrayList response = new ArrayList<>();
        try {
            if (obj instanceof MimeMessage) {
                MimeMessage mimeMessage = (MimeMessage) obj;
                obj = mimeMessage.getContent();
            }
            if (obj instanceof Multipart) {
                Multipart mimeMPart = (Multipart) obj;
                fillParts(mimeMPart, response, conditional);
            }
            else if (obj instanceof MimeBodyPart) {
                MimeBodyPart mbp = (MimeBodyPart) obj;
                Object bppart = mbp.getContent();
                if (bppart instanceof Multipart) {
                    Multipart mimeMPart = (Multipart) bppart;
                    fillParts(mimeMPart, response, conditional);
                }
                else {
                    if (conditional.call(obj)) {
                        response.add(obj);
                    }
                }
            }
            else {
                if (conditional.call(obj)) {
                    response.add(obj);
                }
            }
        } catch(IOException e) {
            e.printStackTrace();
        } catch (MessagingException ex) {
            ex.printStackTrace();
        }
        return response;
    }
    /**
     * Only a top-level text/plain part comes back as raw text; parts reached through multiparts go
     * through getText, which turns text/plain into HTML. In an alternative, the first child that
     * is not text/plain decides the result, even when getText returns null for it. Plain text is
     * used only when no such child exists.
     */
    public static String getPlainText(Part part) {
        try {
            if (part.isMimeType("text/plain")) {
                return (String) part.getContent();
            }
            else if (part.isMimeType("multipart/alternative")) {
                Multipart mp = (Multipart) part.getContent();
                String text = null;
                for (int i = 0; i < mp.getCount(); i++) {
                    Part bp = mp.getBodyPart(i);
                    if (bp.isMimeType("text/plain")) {
                        if (text == null) {
                            text = getText(bp);
                        }
                        continue;
                    }
                    else {
                        return getText(bp);
                    }
                }
                return text;
            }
            else if (part.isMimeType("multipart/*")) {
                Multipart mp = (Multipart) part.getContent();
                for (int i = 0; i < mp.getCount(); i++) {
                    Part bp = mp.getBodyPart(i);
                    String str = getText(bp);
                    if (str != null) {
                        return str;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Uses the received date the message reports, and falls back to the headers when that is null.
     */
    public static Date getReceivedDate(MimeMessage mm) {
        try {
            if (mm.getReceivedDate() != null) {
                return mm.getReceivedDate();
            }
            return getReceivedDateFromMime(mm);
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * The ReceivedTime header is tried first with the single Java date format. After it come the
     * Received headers, or the Date headers when there is no Received header. Each value is split
     * on ';', and each piece goes through parseMailDate, so in a Received trace the part after the
     * semicolon is what parses. The first date that parses wins.
     */
    public static Date getReceivedDateFromMime(MimeMessage mm) {
        try {
            String [] recTime = mm.getHeader("ReceivedTime");
            Date receivedDate = null;
            if (recTime != null) {
                receivedDate = CCUtilityManagerImplementation.getJavaDateFormat().parse(recTime[0]);
                return  receivedDate;
            }
            recTime = mm.getHeader("Received");
            if (recTime == null) {
                recTime = mm.getHeader("Date");
            }
            if (recTime != null) {
                for (String s : recTime) {
                    String[] recs = s.split(";");
                    for (String r : recs) {
                        receivedDate = parseMailDate(r);
                        if (receivedDate != null) {
                            return receivedDate;
                        }
                    }
                }
            }
        } catch (MessagingException | ParseException et) {
            et.printStackTrace();
        }
        // When nothing parses, or reading fails, the current time is returned, so this method
        // never returns null.
        return new Date();
    }
    public static ArrayList<Address> getRecipients(MimeMessage mm, Message.RecipientType type) {
        try {
            return new ArrayList<>(Arrays.asList(CCNullSafety.ifNullThenDefault(mm.getRecipients(type), new Address[0])));
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }
    /**
     * Splits References values on line breaks (and parentheses) only, keeping angle brackets and
     * spaces.
     */
    public static ArrayList<String> getReferences(MimeMessage mm) {
        ArrayList<String> refs = new ArrayList<>();
        try {
            String[] references = mm.getHeader("References");
            if (references != null) {
                for (String reference : references) {
                    String[] stable = reference.replaceAll("[\r\n(\r\n)]+", "\n").split("\n");
                    for (String s : stable) {
                        if (s.length() != 0) {
                            refs.add(s);
                        }
                    }
                }
            }
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return refs;
    }
    public static ArrayList<Address> getReplyTo(MimeMessage mm) {
        try {
            return new ArrayList<>(Arrays.asList(CCNullSafety.ifNullThenDefault(mm.getReplyTo(), new Address[0])));
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }
    /**
     * Returns null when the message body is not a multipart.
     */
    public static MimeMultipart getRoot(MimeMessage mm) {
        try {
            Object mimeContent = mm.getContent();
            if ((mimeContent != null) && (mimeContent instanceof MimeMultipart)) {
                return (MimeMultipart) mimeContent;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    public static Date getSentDate(MimeMessage mm) {
        try {
            return mm.getSentDate();
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * -1 stands for a read failure; JavaMail also reports -1 when the size is unknown.
     */
    public static int getSize(MimeMessage mm) {
        try {
            return mm.getSize();
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return -1;
    }
    public static String getSubject(MimeMessage mm) {
        try {
            return mm.getSubject();
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return null;
    }
    public static String getText(Part p) throws Exception {
        if (p.isMimeType("text/*") && !"attachment".equalsIgnoreCase(p.getDisposition())) {
            String str = null;
            try {
                Object obj = p.getContent();
                if (obj instanceof String) {
                    str = (String) obj;
                    // Base64 bodies are decoded again from getInputStream with the charset from
                    // detectEncoding, so its fallbacks (MS949 for ks_c_5601-1987, UTF-8 for
                    // unknown labels) replace JavaMail's own charset handling.
                    if ((p instanceof MimeBodyPart) && ((String) CCNullSafety.ifNullThenDefault(((MimeBodyPart) p).getEncoding(), "")).equalsIgnoreCase("base64")) {
                        try (InputStream is = p.getInputStream()) {
                            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                                byte[] buffer = new byte[4096];
                                int bytesRead;
                                while ((bytesRead = is.read(buffer)) != -1) {
                                    baos.write(buffer, 0, bytesRead);
                                }
                                String charset = detectEncoding(p);
                                str = baos.toString(charset);
                            }
                        }
                    }
                } else if (obj instanceof QPDecoderStream) {
                    QPDecoderStream qpdc = (QPDecoderStream) obj;
                    BufferedInputStream bis = new BufferedInputStream(qpdc);
                    ByteArrayOutputStream bot = new ByteArrayOutputStream();
                    int c;
                    while ((c = bis.read()) != -1) {
                        bot.write(c);
                    }
                    // Quoted-printable bytes read this way are decoded with the platform default
                    // charset.
                    str = new String(bot.toByteArray());
                    bis.close();
                    bot.close();
                }
            } catch (UnsupportedEncodingException e) {
                CCLog.d("[EncodeError]", e.getMessage());
                try (InputStream is = p.getInputStream();
                     ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = is.read(buffer)) != -1) {
                        baos.write(buffer, 0, bytesRead);
                    }
                    byte[] decodedBytes = baos.toByteArray();
                    String charset = detectEncoding(p);
                    str = decodeBytes(decodedBytes, charset);
                    is.close();
                    baos.close();
                }
            }
            // str is still null when the content was neither a String nor a quoted-printable
            // stream, and plainToHtml turns that into "".
            if (p.isMimeType("text/plain")) {
                str = CCMimeHelper.plainToHtml(str);
            }
            else if (p.isMimeType("text/rtf")) {
                str = CCMimeHelper.plainToHtml(CCMimeHelper.stripRtf(str));
            }
            return str;
        } else if (p.isMimeType("multipart/alternative")) {
            Multipart mp = (Multipart) p.getContent();
            String text = null;
            String rtf = null;
            for (int i = 0; i < mp.getCount(); i++) {
                Part bp = mp.getBodyPart(i);
                if (bp.isMimeType("text/plain")) {
                    if (text == null) {
                        text = getText(bp);
                    }
                    continue;
                } else if (bp.isMimeType("text/rtf")) {
                    // RTF is kept only while no plain text has been found, so a plain alternative
                    // always takes precedence over RTF.
                    if ((text == null && rtf == null)) {
                        rtf = getText(bp);
                    }
                    continue;
                } else if (bp.isMimeType("text/html")) {
                    String s = getText(bp);
                    if (s != null)
                        return s;
                } else if (bp.isMimeType("text/x-amp-html")) {
                    text = getText(bp);
                    continue;
                } else {
                    String s = getText(bp);
                    if (s != null)
                        return s;
                }
            }
            if (text != null) {
                return text;
            }
            return rtf;
        } else if (p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) p.getContent();
            StringBuilder tempContent = new StringBuilder();
            StringBuilder attachedEmails = new StringBuilder();
            for (int i = 0; i < mp.getCount(); i++) {
                Part bp = mp.getBodyPart(i);
                if (bp.isMimeType("message/rfc822")) {
                    if("attachment".equalsIgnoreCase(bp.getDisposition())){
                        continue;
                    }
                    // The content of a message/rfc822 part is a MimeMessage, which is a Part, so
                    // getText can recurse into it.
                    Part email = (Part) bp.getContent();
                    String emailString = getText(email);
                    if (emailString != null) {
                        attachedEmails.append("<br/><br/><div class=\"attachedEML\"><blockquote type=\"cite\">");
                        attachedEmails.append(extractHTMLBody(emailString));
                        attachedEmails.append("</blockquote></div><br/><br/>");
                    }
                } else {
                    String ms = getText(bp);
                    if (ms != null) {
                        tempContent.append(ms);
                    }
                }
            }
            tempContent.append(attachedEmails.toString());
            return tempContent.toString();
        }
        return null;
    }
    /**
     * The message must come from an IMAPFolder, because the cast below is not guarded; -1 stands
     * for a failed UID lookup.
     */
    public static long getUID(IMAPMessage mm) {
        IMAPFolder folder = (IMAPFolder)mm.getFolder();
        try {
            return folder.getUID(mm);
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return -1;
    }
    /**
     * A description that starts with kExchangePrefix carries the id after that prefix, so
     * kExchangePrefix followed by "42" gives "42". Otherwise the bracket-trimmed Content-ID is
     * used.
     */
    public static String getUniqueId(MimeBodyPart mbp) {
        try {
            if ((mbp.getDescription() != null) && (mbp.getDescription().startsWith(kExchangePrefix))) {
                return mbp.getDescription().substring(kExchangePrefix.length());
            }
            return getContentID(mbp);
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Keeps every List-Unsubscribe value exactly as received, one entry per header occurrence,
     * without splitting the comma-separated targets.
     */
    public static ArrayList<String> getUnsubscribe(MimeMessage mm) {
        ArrayList<String> result = new ArrayList<>();
        try {
            String[] headers = mm.getHeader("List-Unsubscribe");
            if (headers != null) {
                for (String header : headers) {
                    result.add(header);
                }
            }
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Decodes RFC 2047 encoded words and keeps the input when decoding fails. Non-breaking spaces
     * (U+00A0 and U+202F) are removed, not turned into ordinary spaces, so words they separated
     * are joined.
     */
    public static String handleFilenameEncoding(String fileName) {
        if (fileName == null) {
            return null;
        }
        try {
            fileName = MimeUtility.decodeText(fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        fileName = fileName.replace("\u00A0", "");
        fileName = fileName.replace("\u202F", "");
        return fileName;
    }
    /**
     * Each call walks the whole MIME tree; the extension is matched after a dot and ignoring case.
     */
    public static boolean hasPartForExtension(Object obj, String extension) {
        ArrayList<Part> parts = partsForExtension(obj, extension);
        return (parts.size() > 0);
    }
    /**
     * Matches by substring of the lowercased content type, as partsForMimeType does.
     */
    public static boolean hasPartForMimeType(Object obj, String mimeType) {
        ArrayList<Part> parts = partsForMimeType(obj, mimeType);
        return (parts.size() > 0);
    }
    /**
     * Counts a message as deleted when it is expunged or carries the DELETED flag; a null message
     * or a read failure counts as not deleted.
     */
    public static boolean isDeleted(Message message)
    {
        if (message != null) {
            try {
                if((message.isExpunged()) || (message.getFlags().contains(Flags.Flag.DELETED))) {
                    return true;
                }
            } catch (MessagingException ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }
    /**
     * The checks run from cheapest to costliest and stop at the first that succeeds: a PGP/MIME
     * part, then a .pgp file, and last a scan of every text body for an armored block.
     */
    public static boolean isEncrypted(MimeMessage mm) {
        return CCMimeHelper.hasPartForMimeType(mm, "application/pgp-encrypted")
                || CCMimeHelper.hasPartForExtension(mm, "pgp")
                || CCMimeHelper.checkForInlinePGPBlock(mm);
    }
    /**
     * Only the hidden attribute and inline styles are considered. Spaces are removed before
     * matching, so "display: none" matches too. Rules in stylesheets or classes are not seen.
     */
    private static boolean isVisuallyHidden(Element element) {
        if (element.hasAttr("hidden")) {
            return true;
        }
        String style = element.attr("style").toLowerCase().replace(" ", "");
        return style.contains("display:none") || style.contains("visibility:hidden");
    }
    /**
     * Builds a message without a Session whose only part is a multipart/alternative text/html part
     * that wraps the text in a div. The text is not HTML-escaped, so any markup in it is kept as
     * markup.
     */
    public static MimeMessage mimeMessageFromPlainText(String plainText) {
        MimeMessage message = new MimeMessage((Session)null);
        Multipart multipart = new MimeMultipart("alternative");

        MimeBodyPart htmlPart = new MimeBodyPart();
        try {
            plainText = "<div>" + plainText + "</div>";
            htmlPart.setContent(plainText, "text/html; charset=utf-8");
            multipart.addBodyPart(htmlPart);
        } catch (MessagingException e) {
            e.printStackTrace();
            // When the HTML part cannot be built, the message is returned without content.
            return message;
        }

        try {
            message.setContent(multipart); // Set the multipart as content
            // saveChanges updates the MIME-Version, Content-Type and Message-ID headers so that
            // the message can be written out.
            message.saveChanges(); // Save changes to the message
        } catch (MessagingException e) {
            e.printStackTrace();
        }

        return message;
    }
    /**
     * Folded header lines are joined by removing line breaks, and then each format from
     * getDateFormats is tried in order; the first one that parses wins. SimpleDateFormat.parse may
     * stop before the end of the text, so a trailing zone comment does not prevent a match. It
     * returns null for null input or when no format matches.
     */
    public static Date parseMailDate(String receivedS) {
        if (receivedS == null) {
            return null;
        }
        Date d = null;
        receivedS = receivedS.replace("\r\n", "\n").replace("\n", "").trim();
        for (SimpleDateFormat sdf : CCUtilityManagerImplementation.getDateFormats()) {
            try {
                d = sdf.parse(receivedS);
                return d;
            } catch (ParseException ex) {
                // Try the next format
            }
        }
        return null;
    }
    public static Part partForExtension(Object obj, String extension) {
        ArrayList<Part> parts = partsForExtension(obj, extension);
        // The first match is taken through CCNullSafety.getList, so the result follows the tree
        // walk order.
        return CCNullSafety.getList(parts, 0);
    }
    public static Part partForMimeType(Object obj, String mimeType) {
        ArrayList<Part> parts = partsForMimeType(obj, mimeType);
        return CCNullSafety.getList(parts, 0);
    }
    /**
     * Selects leaf parts whose file name ends with a dot and the extension, ignoring case.
     * Multiparts and body Strings never match.
     */
    public static ArrayList<Part> partsForExtension(Object obj, String extension) {
        return CCMimeHelper.getParts(obj, (o) -> {
            try {
                if (o instanceof Multipart) {
                    // Skip Multipart objects, they are not Parts themselves
                    return false;
                } else if (o instanceof Part) {
                    Part p = (Part)o;
                    if (p.getFileName() != null) {
                        return p.getFileName().toLowerCase().endsWith("." + extension.toLowerCase());
                    }
                }
            } catch (MessagingException ignored) {}
            return false;
        });
    }
    /**
     * Matches when the lowercased content type contains mimeType, so "text/" matches both
     * text/plain and text/html, and multiparts such as multipart/alternative can match too. Only
     * the header is lowercased, so mimeType must be given in lowercase. A bare body String matches
     * any query that contains "text/".
     */
    public static ArrayList<Part> partsForMimeType(Object obj, String mimeType) {
        return CCMimeHelper.getParts(obj, (o) -> {
            try {
                if (o instanceof Multipart) {
                    Multipart mp = (Multipart)o;
                    return (mp.getContentType() != null) && mp.getContentType().toLowerCase().contains(mimeType);
                } else if (o instanceof Part) {
                    Part p = (Part) o;
                    return (p.getContentType() != null) && p.getContentType().toLowerCase().contains(mimeType);
                } else if (o instanceof String) {
                    return (mimeType.toLowerCase().contains("text/"));
                }
            } catch (MessagingException ignored) {}
            return false;
        });
    }
    /**
     * Turns HTML into readable plain text. Script, style, head and title are removed, the body is
     * walked, runs of blank lines are capped and the result is trimmed. For example,
     * "<p>Hi</p><p>There<br>you</p>" becomes "Hi\nThere\nyou".
     */
    public static String plainTextFromHtml(String html) {
        Document doc = Jsoup.parse(html);
        doc.select("script, style, head, title").remove();

        StringBuilder stringBuilder = new StringBuilder();
        // Falls back to the document root when jsoup produced no body element.
        appendPlainText(doc.body() != null ? doc.body() : doc.root(), stringBuilder);

        return BLANK_LINES.matcher(stringBuilder.toString()).replaceAll("\n\n").trim();
    }
    /**
     * Escapes each line for HTML and ends it with <br/>. Leading quote markers (">" or "> ") set a
     * depth, and any change in depth opens or closes exactly one blockquote, however large the
     * change. For example, "hi", "> a", ">> b", "c" gives hi<br/><blockquote
     * type="cite">a<br/><blockquote type="cite">b<br/></blockquote>c<br/> followed by one more
     * closing tag. Null input yields "".
     */
    public static String plainToHtml(String plainText) {
        if (plainText == null) {
            return "";
        }
        StringBuilder s = new StringBuilder();
        plainText = plainText.replace("\r\n", "\n");
        // String.split drops trailing empty strings, so trailing newlines add no extra <br/>.
        List<String> lines = Arrays.asList(plainText.split("\n"));
        Iterator<String> it = lines.iterator();
        int lastQuote = 0;
        int op = 0;
        while (it.hasNext()) {
            String line = it.next();
            int depth = 0;
            // "> " removes two characters and ">" removes one, so "> >x" has depth 2 and the text
            // "x".
            while(line.startsWith(">")) {
                if (line.startsWith("> ")) {
                    if (line.length() > 2) {
                        line = line.substring(2);
                    }
                    else {
                        line = "";
                    }
                }
                else if (line.startsWith(">")) {
                    if (line.length() > 1) {
                        line = line.substring(1);
                    }
                    else {
                        line = "";
                    }
                }
                else {
                    break;
                }
                depth++;
            }
            if (depth > lastQuote) {
                op++;
                s.append("<blockquote type=\"cite\">");
                s.append(StringEscapeUtils.escapeHtml4(line));
            }
            else if (depth < lastQuote) {
                op--;
                s.append("</blockquote>");
                s.append(StringEscapeUtils.escapeHtml4(line));
            }
            else {
                s.append(StringEscapeUtils.escapeHtml4(line));
            }
            s.append("<br/>");
            lastQuote = depth;
        }
        // op counts the blockquotes still open, and each of them is closed here so that the output
        // is balanced at the end.
        if (op != 0) {
            while (op > 0) {
                s.append("</blockquote>");
                op--;
            }
        }
        return s.toString();
    }
    /**
     * Same parsing as getMimeMessage, with the byte stream closed through try-with-resources.
     */
    public static MimeMessage readMimeMessage(byte[] data) {
        if (data != null) {
            try (ByteArrayInputStream bais = new ByteArrayInputStream(data)) {
                return new MimeMessage(null, bais);
            } catch (MessagingException | IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    /**
     * Removes parts with an attachment disposition from the root multipart and then rebuilds the
     * headers. removeBodyPart acts only on direct children of that multipart, so attachments
     * nested in inner multiparts stay. Messages that are not multipart are left unchanged.
     */
    public static void removeAttachmentFromMessage(MimeMessage mm) throws MessagingException, IOException  {
        Object content = mm.getContent();
        if (content instanceof MimeMultipart) {
            MimeMultipart multipart = (MimeMultipart)content;
            ArrayList<Part> parts = getParts(mm, (o) -> o instanceof Part);
            for (Object obj : parts) {
                try {
                    if (obj instanceof BodyPart) {
                        if("attachment".equalsIgnoreCase(((Part)obj).getDisposition())){
                            multipart.removeBodyPart((BodyPart) obj);
                        }
                    }
                } catch (MessagingException ex) { ex.printStackTrace(); }
            }
            // setContent followed by saveChanges makes the edited multipart the content and
            // updates the headers.
            mm.setContent(multipart);
            mm.saveChanges();
        }
    }
    /**
     * Keeps only the first body part. It removes from the last index down to 1, so the indices of
     * the parts still to remove do not shift.
     */
    public static void removeExtraMimePart(Multipart m) {
        try {
            int count = m.getCount();
            if (count > 1) {
                for (int i = count - 1; i > 0; i--) {
                    m.removeBodyPart(i);
                }
            }
        } catch (MessagingException e) {
            e.printStackTrace();
        }
    }
    /**
     * Same scheme as removeAttachmentFromMessage for inline parts, keeping inline text/plain and
     * text/html bodies. An inline part without a content type is removed.
     */
    public static void removeInlineAttachmentFromMessage(MimeMessage mm) throws MessagingException, IOException  {
        Object content = mm.getContent();
        if (content instanceof MimeMultipart) {
            MimeMultipart multipart = (MimeMultipart)content;
            ArrayList<Part> parts = getParts(mm, (o) -> o instanceof Part);
            for (Object obj : parts) {
                try {
                    if (obj instanceof BodyPart) {
                        if("inline".equalsIgnoreCase(((Part)obj).getDisposition())){
                            String mimeType = getMimeType((Part)obj);
                            if (mimeType != null) {
                                if (!mimeType.equals("text/plain") && !mimeType.equals("text/html")) {
                                    multipart.removeBodyPart((BodyPart) obj);
                                }
                            }
                            else {
                                multipart.removeBodyPart((BodyPart) obj);
                            }
                        }
                    }
                } catch (MessagingException ex) { ex.printStackTrace(); }
            }
            mm.setContent(multipart);
            mm.saveChanges();
        }
    }
    public static void setHtmlInMimeMessage(MimeMessage mimeMessage, String newHTML) throws MessagingException, IOException {
        // The content is expected to be a multipart whose first part holds the alternatives
        Multipart mixedPart = (Multipart) mimeMessage.getContent();
        // Keep only the first part
        CCMimeHelper.removeExtraMimePart(mixedPart);
        // The first top-level part must itself contain a Multipart; any other structure throws
        // ClassCastException here.
        BodyPart alternativePartContainer = mixedPart.getBodyPart(0);
        Multipart alternativeBodyPart = (Multipart) alternativePartContainer.getContent();
        boolean htmlSet = false;
        for (int i = 0; i < alternativeBodyPart.getCount(); i++) {
            BodyPart part = alternativeBodyPart.getBodyPart(i);
            // Every HTML alternative receives the new HTML, and every plain alternative receives
            // the text derived from it, so both stay in step.
            if (part.isMimeType("text/html")) {
                part.setContent(newHTML, "text/html; charset=utf-8");
                htmlSet = true;
            }
            else if (part.isMimeType("text/plain")) {
                part.setContent(CCMimeHelper.plainTextFromHtml(newHTML), "text/plain; charset=utf-8");
            }
        }
        // Without an HTML alternative, the first alternative is overwritten with the HTML whatever
        // its type was.
        if (!htmlSet) {
            BodyPart part = alternativeBodyPart.getBodyPart(0);
            part.setContent(newHTML, "text/html; charset=utf-8");
        }
        mimeMessage.saveChanges();
    }
    /**
     * Extracts plain text from RTF with a single scan that tracks group depth. For example, {\rtf1
     * Hello\par {\*\gen x}World\'e9} becomes "Hello", a newline, then "World" followed by the
     * character U+00E9. Control words are dropped except par, line, sect and row, which become
     * newlines, and tab, which becomes a tab.
     */
    private static String stripRtf(String rtfText) {
        if (rtfText == null) {
            return null;
        }
        StringBuilder plainText = new StringBuilder();
        int depth = 0;
        // Integer.MAX_VALUE means no group is being skipped, so the test depth < skipDepth always
        // holds.
        int skipDepth = Integer.MAX_VALUE;

        for (int i = 0; i < rtfText.length(); i++) {
            char c = rtfText.charAt(i);

            // Enter a group
            if (c == '{') {
                depth++;
                // A group that starts with "{\*" is an ignorable destination; its depth is
                // recorded only when no skip is active, so starred groups nested inside are
                // covered by the outer one.
                if (i + 2 < rtfText.length() && rtfText.charAt(i + 1) == '\\' && rtfText.charAt(i + 2) == '*') {
                    if (skipDepth == Integer.MAX_VALUE) {
                        skipDepth = depth;
                    }
                }
                continue;
            }

            // Exit a group
            if (c == '}') {
                // Skipping ends only at the brace that closes the recorded group, not at the end
                // of an inner group.
                if (depth == skipDepth) {
                    skipDepth = Integer.MAX_VALUE;
                }
                depth--;
                continue;
            }

            // Control word or escaped literal
            if (c == '\\') {
                // A backslash at the very end of the input ends the scan.
                if (i + 1 >= rtfText.length()) {
                    break;
                }
                char next = rtfText.charAt(i + 1);
                if (next == '\\' || next == '{' || next == '}') {
                    if (depth < skipDepth) {
                        plainText.append(next);
                    }
                    i += 1;
                    continue;
                }
                if (next == '\n' || next == '\r') {
                    if (depth < skipDepth) {
                        plainText.append('\n');
                    }
                    i += 1;
                    continue;
                }
                if (next == '\'') {
                    if (i + 3 < rtfText.length()) {
                        try {
                            // The two hex digits are used directly as a char code, so the byte is
                            // read in the Latin-1 range without any code-page mapping.
                            int code = Integer.parseInt(rtfText.substring(i + 2, i + 4), 16);
                            if (depth < skipDepth) {
                                plainText.append((char) code);
                            }
                        } catch (NumberFormatException ignored) {
                            // Keep going with partial support for malformed escapes.
                        }
                        // Three characters are skipped even when the hex is malformed, so the bad
                        // escape is dropped as a whole.
                        i += 3;
                        continue;
                    }
                    i += 1;
                    continue;
                }
                if (!Character.isLetter(next)) {
                    // Other control symbols are skipped
                    i += 1;
                    continue;
                }

                // A control word is its letters, an optional signed number, and at most one
                // delimiting space, all of which are consumed.
                int j = i + 1;
                StringBuilder word = new StringBuilder();
                while (j < rtfText.length() && Character.isLetter(rtfText.charAt(j))) {
                    word.append(rtfText.charAt(j));
                    j++;
                }
                while (j < rtfText.length() && (rtfText.charAt(j) == '-' || Character.isDigit(rtfText.charAt(j)))) {
                    j++;
                }
                if (j < rtfText.length() && rtfText.charAt(j) == ' ') {
                    j++;
                }

                if (depth < skipDepth) {
                    String control = word.toString();
                    if ("par".equals(control) || "line".equals(control) || "sect".equals(control) || "row".equals(control)) {
                        plainText.append('\n');
                    } else if ("tab".equals(control)) {
                        plainText.append('\t');
                    }
                }
                // The loop's i++ moves to j, the first character after the control word.
                i = j - 1;
                continue;
            }

            if (depth < skipDepth) {
                plainText.append(c);
            }
        }

        return plainText.toString().trim();
    }
    /**
     * Trims whitespace, then removes the first and last characters when the id starts with "<", so
     * " <m1> " gives "m1". The last character is removed without checking that it is ">". Null
     * input gives null.
     */
    public static String trimMessageID(String messageID) {
        if (messageID != null) {
            messageID = messageID.trim();
        }
        if ((messageID != null) && (messageID.length() >= 2)) {
            if (messageID.startsWith("<")) {
                return messageID.substring(1, messageID.length() - 1);
            }
        }
        return messageID;
    }

    /**
     * Only ' ' characters are removed, so trailing newlines and tabs stay.
     */
    private static void trimTrailingSpaces(StringBuilder stringBuilder) {
        while (stringBuilder.length() > 0 && stringBuilder.charAt(stringBuilder.length() - 1) == ' ') {
            stringBuilder.setLength(stringBuilder.length() - 1);
        }
    }
    public static byte[] unencryptedData(MimeMessage mm) {
        return null;
    }
    /**
     * Descriptions that start with this prefix carry the unique id that getUniqueId returns.
     */
    final static String kExchangePrefix = "exxxxuid";
    /**
     * Maps each raw Outlook Message-ID to the id that getMessageID resolved for it.
     * ConcurrentHashMap lets concurrent callers share the map.
     */
    private static final Map<String,String > outlookIdCache = new ConcurrentHashMap<>();
}
