package objects;

import classes.CCUidSet;

import com.sun.mail.iap.Argument;
import com.sun.mail.iap.BadCommandException;
import com.sun.mail.iap.ProtocolException;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.protocol.BASE64MailboxEncoder;
import com.sun.mail.imap.protocol.BODY;
import com.sun.mail.imap.protocol.FetchResponse;
import com.sun.mail.imap.protocol.IMAPProtocol;
import com.sun.mail.imap.protocol.IMAPResponse;
import com.sun.mail.imap.protocol.ListInfo;
import com.sun.mail.imap.protocol.Namespaces;
import com.sun.mail.imap.protocol.UID;

import imap.CCIMAPStore;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

import managers.mailcorefolderoperations.blocks.CCIMAPFetchDataBlock;
import managers.mailcorefolderoperations.blocks.CCIMAPFetchUidsBlock;
import managers.mailcorefolderoperations.blocks.CCIMAPNameSpaceCompletionBlock;
import managers.mailcorefolderoperations.blocks.CCIMAPRemoveLabelCompletionBlock;
import managers.mailcorefolderoperations.blocks.CCIMAPSetLabelsCompletionBlock;

import objects.blocks.CopyUIDsBlock;
import objects.blocks.SetFlagsBlock;
import objects.enumerations.NamespaceType;
import objects.search.CCSearchTerm;

import org.apache.commons.io.IOUtils;

/**
 * IMAP commands that JavaMail has no UID form for, sent on a protocol handed out by
 * IMAPFolder.doCommand: UID searches, UID flag and Gmail label stores, UID copy and raw fetches.
 * The folder the command is for must be selected on that protocol. Results and server refusals go
 * to the block; failures of the connection are thrown.
 */
public class CCIMAPProtocol {
    private static final Pattern COPYUID = Pattern.compile("\\[COPYUID \\d+ ([\\d:,]+) ([\\d:,]+)\\]", Pattern.CASE_INSENSITIVE);

    /**
     * Sends the command, hands the untagged responses that consumer leaves to the protocol's
     * handlers and throws for a NO, BAD or BYE.
     */
    private static Response[] run(IMAPProtocol protocol, String command, Argument args) throws ProtocolException {
        Response[] responses = protocol.command(command, args);
        Response result = responses[responses.length - 1];
        protocol.notifyResponseHandlers(responses);
        protocol.handleResult(result);
        return responses;
    }

    private static CCUidSet searchResult(Response[] responses) {
        CCUidSet uids = CCUidSet.newSet();
        for (Response response : responses) {
            if (response instanceof IMAPResponse && ((IMAPResponse) response).keyEquals("SEARCH")) {
                long uid;
                while ((uid = response.readLong()) != -1) {
                    uids.addIndex(uid);
                }
            }
        }
        return uids;
    }

    private static void search(IMAPProtocol protocol, String criteria, Argument args, CCIMAPFetchUidsBlock block) {
        try {
            block.call(null, searchResult(run(protocol, ("UID SEARCH " + criteria).trim(), args)));
        } catch (ProtocolException e) {
            block.call(e, null);
        }
    }

    public static void getAllUids(IMAPProtocol protocol, CCIMAPFetchUidsBlock block) {
        search(protocol, "ALL", null, block);
    }

    /**
     * iCloud is asked for the UID of every message with a FETCH instead of a SEARCH.
     */
    public static void getAllUidsForICloud(IMAPProtocol protocol, CCIMAPFetchUidsBlock block) {
        try {
            CCUidSet uids = CCUidSet.newSet();
            for (Response response : run(protocol, "UID FETCH 1:* (UID)", null)) {
                if (response instanceof FetchResponse) {
                    UID uid = ((FetchResponse) response).getItem(UID.class);
                    if (uid != null) {
                        uids.addIndex(uid.uid);
                    }
                }
            }
            block.call(null, uids);
        } catch (ProtocolException e) {
            block.call(e, null);
        }
    }

    public static void getFlaggedUids(IMAPProtocol protocol, CCIMAPFetchUidsBlock block) {
        search(protocol, "FLAGGED", null, block);
    }

    public static void getUnseenUids(IMAPProtocol protocol, CCIMAPFetchUidsBlock block) {
        search(protocol, "UNSEEN", null, block);
    }

    public static void getSearchedUids(IMAPProtocol protocol, CCSearchTerm searchTerm, CCIMAPFetchUidsBlock block) {
        search(protocol, searchTerm.toString(), null, block);
    }

    /**
     * The messages whose Message-ID header contains mid, or with invertMatch those whose header
     * does not.
     */
    public static void searchByMessageId(IMAPProtocol protocol, String mid, boolean invertMatch, CCIMAPFetchUidsBlock block) {
        Argument args = new Argument();
        args.writeAtom("HEADER");
        args.writeString("Message-ID");
        args.writeString(mid);
        search(protocol, invertMatch ? "NOT" : "", args, block);
    }

    /**
     * The whole raw message, without setting \Seen, or null if the server has no message with
     * that uid.
     */
    public static byte[] fetchMessage(IMAPProtocol protocol, long uid) throws ProtocolException {
        for (Response response : run(protocol, "UID FETCH " + uid + " (BODY.PEEK[])", null)) {
            if (response instanceof FetchResponse) {
                BODY body = ((FetchResponse) response).getItem(BODY.class);
                if (body != null && body.getByteArray() != null) {
                    return body.getByteArray().getNewBytes();
                }
            }
        }
        return null;
    }

    /**
     * One body part of a message, by sequence number and part id (e.g. "1.2"), decoded from its
     * transfer encoding (e.g. "base64"); with no encoding the bytes are returned as sent.
     */
    public static void fetchAttachment(IMAPProtocol protocol, int messageNumber, String partId, String encoding, CCIMAPFetchDataBlock block) {
        try {
            BODY body = protocol.peekBody(messageNumber, partId);
            if (body == null || body.getByteArray() == null) {
                block.call(new MessagingException("No body part " + partId), null);
                return;
            }
            InputStream stream = body.getByteArrayInputStream();
            if (encoding != null && !encoding.isEmpty()) {
                stream = MimeUtility.decode(stream, encoding);
            }
            block.call(null, IOUtils.toByteArray(stream));
        } catch (Exception e) {
            block.call(e, null);
        }
    }

    private static String flagList(Flags flags) {
        StringBuilder list = new StringBuilder("(");
        for (Flags.Flag flag : flags.getSystemFlags()) {
            String name = null;
            if (flag == Flags.Flag.ANSWERED) name = "\\Answered";
            else if (flag == Flags.Flag.DELETED) name = "\\Deleted";
            else if (flag == Flags.Flag.DRAFT) name = "\\Draft";
            else if (flag == Flags.Flag.FLAGGED) name = "\\Flagged";
            else if (flag == Flags.Flag.SEEN) name = "\\Seen";
            if (name != null) {
                list.append(list.length() > 1 ? " " : "").append(name);
            }
        }
        for (String userFlag : flags.getUserFlags()) {
            list.append(list.length() > 1 ? " " : "").append(userFlag);
        }
        return list.append(")").toString();
    }

    private static void storeFlags(IMAPProtocol protocol, CCUidSet uids, Flags flags, String item, SetFlagsBlock block) {
        if (uids == null || uids.size() == 0) {
            block.call(null);
            return;
        }
        try {
            run(protocol, "UID STORE " + uids + " " + item + " " + flagList(flags), null);
            block.call(null);
        } catch (ProtocolException e) {
            block.call(e);
        }
    }

    /**
     * Sets the flags on the messages, keeping their other flags (JavaMail's setFlags(.., true)).
     */
    public static void setUidFlag(IMAPProtocol protocol, CCUidSet uids, Flags flags, SetFlagsBlock block) {
        storeFlags(protocol, uids, flags, "+FLAGS.SILENT", block);
    }

    public static void addUidFlags(IMAPProtocol protocol, CCUidSet uids, Flags flags, SetFlagsBlock block) {
        storeFlags(protocol, uids, flags, "+FLAGS.SILENT", block);
    }

    public static void removeUidFlag(IMAPProtocol protocol, CCUidSet uids, Flags flags, SetFlagsBlock block) {
        storeFlags(protocol, uids, flags, "-FLAGS.SILENT", block);
    }

    /**
     * Gmail system labels such as \Inbox go as atoms, every other label as a string.
     */
    private static Argument labelList(List<String> labels) {
        Argument list = new Argument();
        for (String label : labels) {
            if (label.startsWith("\\")) {
                list.writeAtom(label);
            } else {
                list.writeString(label);
            }
        }
        Argument args = new Argument();
        args.writeArgument(list);
        return args;
    }

    /**
     * A server without Gmail labels refuses the command with BAD, reported as unsupported.
     */
    private static void storeLabels(IMAPProtocol protocol, CCUidSet uids, String item, List<String> labels, CCIMAPSetLabelsCompletionBlock block) {
        if (uids == null || uids.size() == 0) {
            block.call(null, false);
            return;
        }
        try {
            run(protocol, "UID STORE " + uids + " " + item, labelList(labels));
            block.call(null, false);
        } catch (BadCommandException e) {
            block.call(e, true);
        } catch (ProtocolException e) {
            block.call(e, false);
        }
    }

    public static void addLabels(IMAPProtocol protocol, ArrayList<String> labels, CCUidSet uids, CCIMAPSetLabelsCompletionBlock block) {
        storeLabels(protocol, uids, "+X-GM-LABELS.SILENT", labels, block);
    }

    /**
     * Replaces the messages' labels with labels.
     */
    public static void storeLabels(IMAPProtocol protocol, ArrayList<String> labels, CCUidSet uids, CCIMAPSetLabelsCompletionBlock block) {
        storeLabels(protocol, uids, "X-GM-LABELS.SILENT", labels, block);
    }

    public static void removeLabel(IMAPProtocol protocol, String label, CCUidSet uids, CCIMAPRemoveLabelCompletionBlock block) {
        ArrayList<String> labels = new ArrayList<>();
        labels.add(label);
        storeLabels(protocol, uids, "-X-GM-LABELS.SILENT", labels, (error, unsupported) -> block.call(error));
    }

    private static ArrayList<Long> expand(String set) {
        ArrayList<Long> values = new ArrayList<>();
        for (String part : set.split(",")) {
            String[] bounds = part.split(":");
            long first = Long.parseLong(bounds[0]);
            long last = Long.parseLong(bounds[bounds.length - 1]);
            long step = first <= last ? 1 : -1;
            for (long value = first; value != last + step; value += step) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * Copies the messages to the folder named destination. The block gets the new uids in the
     * order of uids.asArray(), from the server's COPYUID answer; a server without UIDPLUS answers
     * none, and the list is empty.
     */
    public static void copyUIDMessages(IMAPProtocol protocol, CCUidSet uids, String destination, CopyUIDsBlock block) {
        try {
            Argument args = new Argument();
            args.writeString(BASE64MailboxEncoder.encode(destination));
            Response[] responses = run(protocol, "UID COPY " + uids, args);
            ArrayList<Long> copied = new ArrayList<>();
            Matcher matcher = COPYUID.matcher(responses[responses.length - 1].toString());
            if (matcher.find()) {
                ArrayList<Long> sources = expand(matcher.group(1));
                ArrayList<Long> targets = expand(matcher.group(2));
                HashMap<Long, Long> map = new HashMap<>();
                for (int i = 0; i < sources.size() && i < targets.size(); i++) {
                    map.put(sources.get(i), targets.get(i));
                }
                for (long uid : uids.asArray()) {
                    if (map.containsKey(uid)) {
                        copied.add(map.get(uid));
                    }
                }
            }
            block.call(copied, null);
        } catch (ProtocolException e) {
            block.call(null, e);
        }
    }

    /**
     * The server's first personal namespace. A server without NAMESPACE gives an error.
     */
    public static void getNameSpace(IMAPProtocol protocol, CCIMAPNameSpaceCompletionBlock block) {
        try {
            Namespaces namespaces = protocol.namespace();
            if (namespaces == null || namespaces.personal == null || namespaces.personal.length == 0) {
                block.call(null, null);
                return;
            }
            Namespaces.Namespace personal = namespaces.personal[0];
            String delimiter = personal.delimiter != 0 ? String.valueOf(personal.delimiter) : "";
            block.call(null, new IMAPNamespace(personal.prefix, delimiter, NamespaceType.PERSONAL));
        } catch (ProtocolException e) {
            block.call(e, null);
        }
    }

    /**
     * Every folder below root, in one LIST; null when the server refuses it.
     */
    public static ListInfo[] list(IMAPFolder root) {
        try {
            String prefix = root.getFullName().isEmpty() ? "" : root.getFullName() + root.getSeparator();
            return (ListInfo[]) root.doCommand(protocol -> protocol.list("", prefix + "*"));
        } catch (MessagingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The folders for a LIST answer, leaving out root itself.
     */
    public static Folder[] listFolders(ListInfo[] infos, CCIMAPStore store, IMAPFolder root) {
        ArrayList<Folder> folders = new ArrayList<>();
        for (ListInfo info : infos) {
            if (info.name.isEmpty() || info.name.equals(root.getFullName()) || info.name.equals(root.getFullName() + info.separator)) {
                continue;
            }
            folders.add(store.newIMAPFolder(info));
        }
        return folders.toArray(new Folder[0]);
    }
}
