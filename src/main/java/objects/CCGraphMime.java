package objects;

import classes.CCMimeHelper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import org.apache.commons.io.IOUtils;

/**
 * Microsoft Graph message JSON to MIME and back, for CCMicrosoftGraph.
 */
final class CCGraphMime
{
    /**
     * Besides CCExchangeSession.kCanaryExtraHeaders, the headers CCMimeHelper.getMessageID prefers,
     * so a header message gets the same mid as the full MIME fetched later.
     */
    private static final List<String> MESSAGE_ID_HEADERS = Arrays.asList("Canary-Message-ID", "X-Microsoft-Original-Message-ID");

    private static final Pattern BRACKETED_ID = Pattern.compile("<([^<>\\s]+)>");

    private CCGraphMime()
    {
    }

    static MimeMessage parse(byte[] raw) throws MessagingException
    {
        return new MimeMessage((Session) null, new ByteArrayInputStream(raw));
    }

    static byte[] bytes(MimeMessage message) throws IOException, MessagingException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        return out.toByteArray();
    }

    /** A missing or non-primitive member reads as false. */
    static boolean bool(JsonObject json, String name)
    {
        JsonElement value = json != null ? json.get(name) : null;
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }

    /** The member as an array, or null when it is missing or not an array. */
    static JsonArray array(JsonObject json, String name)
    {
        JsonElement value = json != null ? json.get(name) : null;
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
    }

    /** A Graph DateTimeOffset such as "2024-05-01T08:30:00Z", or null when missing or unparsable. */
    static Date date(String value)
    {
        if(value == null) return null;
        try { return Date.from(OffsetDateTime.parse(value.trim()).toInstant()); }
        catch(DateTimeParseException e) { return null; }
    }

    static JsonObject property(String id, String value)
    {
        JsonObject property = new JsonObject();
        property.addProperty("id", id);
        property.addProperty("value", value);
        return property;
    }

    /**
     * The value of the extended property with the given MAPI tag. Ids are compared by their tag
     * number, so "Integer 0x0E07" and "Integer 0xe07" are the same property.
     */
    static String stringProperty(JsonArray properties, int tag)
    {
        if(properties == null) return null;
        for(JsonElement element : properties)
        {
            JsonObject property = element.isJsonObject() ? element.getAsJsonObject() : null;
            String id = CCGraphClient.string(property, "id");
            String[] words = id != null ? id.trim().split("\\s+") : new String[0];
            // Named properties ("String {guid} Name X") have no tag and never match.
            if(words.length != 2 || !words[1].toLowerCase().startsWith("0x")) continue;
            try
            {
                if(Integer.parseInt(words[1].substring(2), 16) == tag) return CCGraphClient.string(property, "value");
            }
            catch(NumberFormatException ignored) {}
        }
        return null;
    }

    /** Graph recipients, {"emailAddress": {"name", "address"}}, for JavaMail addresses. */
    static JsonArray recipients(Address[] addresses)
    {
        JsonArray recipients = new JsonArray();
        if(addresses != null) for(Address address : addresses)
        {
            JsonObject emailAddress = new JsonObject();
            if(address instanceof InternetAddress)
            {
                emailAddress.addProperty("address", ((InternetAddress) address).getAddress());
                String name = ((InternetAddress) address).getPersonal();
                if(name != null) emailAddress.addProperty("name", name);
            }
            else
            {
                emailAddress.addProperty("address", address.toString());
            }
            JsonObject recipient = new JsonObject();
            recipient.add("emailAddress", emailAddress);
            recipients.add(recipient);
        }
        return recipients;
    }

    /**
     * The ids of a Message-ID, In-Reply-To or References value, without brackets. A value with no
     * bracketed id is read as ids separated by spaces or commas.
     */
    static List<String> idsFrom(String header)
    {
        List<String> ids = new ArrayList<>();
        Matcher matcher = BRACKETED_ID.matcher(header);
        while(matcher.find()) ids.add(matcher.group(1));
        if(ids.isEmpty())
        {
            for(String id : header.trim().split("[\\s,]+")) if(!id.isEmpty()) ids.add(id);
        }
        return ids;
    }

    /** Ids in brackets, space separated, the form of the In-Reply-To and References properties. */
    static String joinIds(List<String> ids)
    {
        return joinIds(ids, " ");
    }

    private static String joinIds(List<String> ids, String separator)
    {
        StringBuilder joined = new StringBuilder();
        for(String id : ids)
        {
            if(joined.length() > 0) joined.append(separator);
            joined.append('<').append(id).append('>');
        }
        return joined.toString();
    }

    /** The Message-ID of raw MIME without brackets, or null. */
    static String messageId(byte[] raw) throws MessagingException
    {
        String header = parse(raw).getHeader("Message-ID", null);
        List<String> ids = header != null ? idsFrom(header) : Collections.emptyList();
        return ids.isEmpty() ? null : ids.get(0);
    }

    static String stripBrackets(String id)
    {
        if(id == null) return null;
        String stripped = id.trim();
        if(stripped.startsWith("<")) stripped = stripped.substring(1);
        if(stripped.endsWith(">")) stripped = stripped.substring(0, stripped.length() - 1);
        return stripped.trim();
    }

    /**
     * The PGP/MIME entity of a message, its Content-Type and Content-Transfer-Encoding lines, a
     * blank line and the body, as the wrapper attachment carries it; null for any other message.
     * signedOut[0] is set for multipart/encrypted, which is always sent in the signed wrapper. A
     * multipart/signed message leaves it false and is wrapped only where wrapsSignedPGP() says so.
     */
    static byte[] pgpStructure(byte[] raw, boolean[] signedOut) throws MessagingException, IOException
    {
        MimeMessage message = parse(raw);
        ContentType type;
        try { type = new ContentType(message.getContentType()); }
        catch(ParseException e) { return null; }
        boolean encrypted = type.match("multipart/encrypted");
        String protocol = type.getParameter("protocol");
        // The app's own PGP messages carry no protocol parameter; S/MIME ones name theirs.
        if(!encrypted && !type.match("multipart/signed") || protocol != null && !protocol.toLowerCase().contains("pgp")) return null;
        signedOut[0] = encrypted;
        ByteArrayOutputStream structure = new ByteArrayOutputStream();
        Enumeration<String> lines = message.getMatchingHeaderLines(new String[] { "Content-Type", "Content-Transfer-Encoding" });
        while(lines.hasMoreElements()) structure.write((lines.nextElement() + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        structure.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
        try(InputStream body = message.getRawInputStream()) { IOUtils.copy(body, structure); }
        return structure.toByteArray();
    }

    /**
     * A MIME skeleton of a Graph message for indexing, in the form of
     * CCExchangeSession.builderFromMessage: the envelope, threading and Canary headers, an empty
     * text part and one empty part per attachment. Each attachment part carries its name, type,
     * disposition, listed size and, in its description, the hash of its Graph id.
     */
    static MimeMessage headersMessage(JsonObject json, List<JsonObject> attachments, ToLongFunction<String> hashForEid) throws MessagingException
    {
        MimeMessage message = new MimeMessage((Session) null);
        InternetAddress from = address(json.get("from"));
        if(from == null) from = address(json.get("sender"));
        if(from != null) message.setFrom(from);
        message.setRecipients(Message.RecipientType.TO, addresses(array(json, "toRecipients")));
        message.setRecipients(Message.RecipientType.CC, addresses(array(json, "ccRecipients")));
        message.setRecipients(Message.RecipientType.BCC, addresses(array(json, "bccRecipients")));
        message.setReplyTo(addresses(array(json, "replyTo")));
        message.setSubject(CCGraphClient.string(json, "subject"), "UTF-8");
        String messageId = CCGraphClient.string(json, "internetMessageId");
        if(messageId != null) message.setHeader("Message-ID", "<" + stripBrackets(messageId) + ">");
        // One id a line, the way the index splits In-Reply-To and References.
        JsonArray properties = array(json, "singleValueExtendedProperties");
        String inReplyTo = stringProperty(properties, 0x1042);
        if(inReplyTo != null && !idsFrom(inReplyTo).isEmpty()) message.setHeader("In-Reply-To", joinIds(idsFrom(inReplyTo), "\r\n"));
        String references = stringProperty(properties, 0x1039);
        if(references != null && !idsFrom(references).isEmpty()) message.setHeader("References", joinIds(idsFrom(references), "\r\n"));
        Date received = date(CCGraphClient.string(json, "receivedDateTime"));
        // Read back by CCMimeHelper.getReceivedDateFromMime.
        if(received != null) message.setHeader("ReceivedTime", received.toString());
        message.setSentDate(date(CCGraphClient.string(json, "sentDateTime")));
        JsonArray headers = array(json, "internetMessageHeaders");
        if(headers != null) for(JsonElement element : headers)
        {
            JsonObject header = element.isJsonObject() ? element.getAsJsonObject() : null;
            String name = CCGraphClient.string(header, "name");
            String value = CCGraphClient.string(header, "value");
            if(name == null || value == null) continue;
            name = name.trim();
            if(CCExchangeSession.kCanaryExtraHeaders.contains(name) || MESSAGE_ID_HEADERS.contains(name)) message.setHeader(name, value);
        }

        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setContent("", "text/plain");
        multipart.addBodyPart(text);
        if(attachments != null) for(JsonObject item : attachments)
        {
            int size = item.has("size") && item.get("size").isJsonPrimitive() ? item.get("size").getAsInt() : -1;
            // The part has no content, so the size Graph lists stands in for it.
            MimeBodyPart part = new MimeBodyPart()
            {
                @Override
                public int getSize()
                {
                    return size;
                }
            };
            String name = CCGraphClient.string(item, "name");
            if(name != null) part.setFileName(name);
            String id = CCGraphClient.string(item, "id");
            if(id != null) part.setDescription("exxxxuid" + hashForEid.applyAsLong(id));
            String contentId = CCGraphClient.string(item, "contentId");
            if(contentId != null) part.setContentID(contentId);
            String contentType = CCGraphClient.string(item, "contentType");
            part.setHeader("Content-Type", contentType != null ? contentType : "application/octet-stream");
            part.setDisposition(bool(item, "isInline") ? Part.INLINE : Part.ATTACHMENT);
            multipart.addBodyPart(part);
        }
        message.setContent(multipart);
        return message;
    }

    /**
     * A message as Graph JSON, for creating it in a folder. A draft is left to Graph; any other
     * message gets PR_MESSAGE_FLAGS without the unsent bit and its dates, so it is saved as
     * delivered mail. With headers, the X- headers and the threading properties go along too;
     * without them Graph has nothing of the message's headers to refuse.
     */
    static GraphMessage graphMessage(MimeMessage message, boolean draft, boolean headers, boolean read) throws Exception
    {
        JsonObject json = new JsonObject();
        json.addProperty("subject", message.getSubject() != null ? message.getSubject() : "");
        JsonObject body = new JsonObject();
        String html = CCMimeHelper.getText(message);
        // getText turns plain text into HTML as well.
        body.addProperty("contentType", "html");
        body.addProperty("content", html != null ? html : "");
        json.add("body", body);
        json.add("toRecipients", recipients(message.getRecipients(Message.RecipientType.TO)));
        json.add("ccRecipients", recipients(message.getRecipients(Message.RecipientType.CC)));
        json.add("bccRecipients", recipients(message.getRecipients(Message.RecipientType.BCC)));
        // getReplyTo falls back to From, so Reply-To is only given when the header exists.
        if(message.getHeader("Reply-To") != null) json.add("replyTo", recipients(message.getReplyTo()));
        JsonArray from = recipients(message.getFrom());
        if(from.size() > 0) json.add("from", from.get(0));
        json.addProperty("isRead", read);

        JsonArray properties = new JsonArray();
        String messageId = message.getMessageID();
        if(messageId != null) properties.add(property("String 0x1035", "<" + stripBrackets(messageId) + ">"));
        if(!draft)
        {
            // MSGFLAG_READ or nothing; without this property Graph creates every message as a draft.
            properties.add(property("Integer 0x0E07", read ? "1" : "0"));
            Date sent = message.getSentDate();
            if(sent != null) properties.add(property("SystemTime 0x0039", sent.toInstant().toString()));
            Date received = CCMimeHelper.getReceivedDate(message);
            if(received != null) properties.add(property("SystemTime 0x0E06", received.toInstant().toString()));
        }
        if(headers)
        {
            String inReplyTo = message.getHeader("In-Reply-To", " ");
            if(inReplyTo != null && !idsFrom(inReplyTo).isEmpty()) properties.add(property("String 0x1042", joinIds(idsFrom(inReplyTo))));
            String references = message.getHeader("References", " ");
            if(references != null && !idsFrom(references).isEmpty()) properties.add(property("String 0x1039", joinIds(idsFrom(references))));
            // Graph takes only X- headers here.
            JsonArray internetHeaders = new JsonArray();
            Enumeration<Header> all = message.getAllHeaders();
            while(all.hasMoreElements())
            {
                Header header = all.nextElement();
                if(!header.getName().regionMatches(true, 0, "X-", 0, 2)) continue;
                JsonObject item = new JsonObject();
                item.addProperty("name", header.getName());
                item.addProperty("value", MimeUtility.unfold(header.getValue()).trim());
                internetHeaders.add(item);
            }
            if(internetHeaders.size() > 0) json.add("internetMessageHeaders", internetHeaders);
        }
        if(properties.size() > 0) json.add("singleValueExtendedProperties", properties);

        List<Attachment> attachments = new ArrayList<>();
        List<Part> parts = new ArrayList<>(CCMimeHelper.getAttachments(message));
        parts.addAll(CCMimeHelper.getInlineAttachments(message));
        for(Part part : parts) attachments.add(new Attachment(part));
        return new GraphMessage(json, attachments);
    }

    private static InternetAddress address(JsonElement recipient)
    {
        JsonElement emailAddress = recipient != null && recipient.isJsonObject() ? recipient.getAsJsonObject().get("emailAddress") : null;
        if(emailAddress == null || !emailAddress.isJsonObject()) return null;
        String address = CCGraphClient.string(emailAddress.getAsJsonObject(), "address");
        if(address == null || address.isEmpty()) return null;
        try
        {
            return new InternetAddress(address, CCGraphClient.string(emailAddress.getAsJsonObject(), "name"), "UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            // UTF-8 is always supported.
            return null;
        }
    }

    private static InternetAddress[] addresses(JsonArray recipients)
    {
        List<InternetAddress> addresses = new ArrayList<>();
        if(recipients != null) for(JsonElement recipient : recipients)
        {
            InternetAddress address = address(recipient);
            if(address != null) addresses.add(address);
        }
        return addresses.toArray(new InternetAddress[0]);
    }

    /** A message's JSON and the file attachments that go with it. */
    static final class GraphMessage
    {
        final JsonObject json;
        final List<Attachment> attachments;

        GraphMessage(JsonObject json, List<Attachment> attachments)
        {
            this.json = json;
            this.attachments = attachments;
        }

        long attachmentBytes()
        {
            long bytes = 0;
            for(Attachment attachment : attachments) bytes += attachment.data.length;
            return bytes;
        }

        /** A copy of the JSON with the attachments inline, for a single request. */
        JsonObject jsonWithAttachments()
        {
            JsonObject copy = json.deepCopy();
            if(attachments.isEmpty()) return copy;
            JsonArray items = new JsonArray();
            for(Attachment attachment : attachments) items.add(attachment.json());
            copy.add("attachments", items);
            return copy;
        }
    }

    /** A MIME part as a Graph file attachment. */
    static final class Attachment
    {
        final String name;
        final String contentType;
        final boolean isInline;
        final String contentId;
        final byte[] data;

        Attachment(Part part) throws MessagingException, IOException
        {
            String fileName = CCMimeHelper.handleFilenameEncoding(part.getFileName());
            this.name = fileName != null ? fileName : "attachment";
            String mimeType = CCMimeHelper.getMimeType(part);
            this.contentType = mimeType != null ? mimeType : "application/octet-stream";
            this.isInline = Part.INLINE.equalsIgnoreCase(part.getDisposition());
            this.contentId = part instanceof MimeBodyPart ? CCMimeHelper.getContentID((MimeBodyPart) part) : null;
            try(InputStream in = part.getInputStream()) { this.data = IOUtils.toByteArray(in); }
        }

        JsonObject json()
        {
            JsonObject json = new JsonObject();
            json.addProperty("@odata.type", "#microsoft.graph.fileAttachment");
            json.addProperty("name", name);
            json.addProperty("contentType", contentType);
            json.addProperty("isInline", isInline);
            if(contentId != null) json.addProperty("contentId", contentId);
            json.addProperty("contentBytes", Base64.getEncoder().encodeToString(data));
            return json;
        }
    }
}
