package objects;

import classes.CCUidSet;

import java.util.concurrent.atomic.AtomicReference;

import javax.mail.Flags;
import javax.mail.internet.MimeMessage;

import managers.mailcorefolderoperations.blocks.CCIMAPFetchFoldersBlock;
import managers.mailcorefolderoperations.blocks.CCIMAPFetchStatusBlock;
import managers.mailcorefolderoperations.blocks.CCIMAPFetchUidsBlock;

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

/**
 * Operations a mail backend offers for one account. Results come back through the listener or
 * completion block passed in, not as return values; only idleInbox declares a checked exception.
 */
public interface CCGraphProtocol {
    
    /**
     * Takes a new access token from the caller, since nothing in this interface fetches or
     * refreshes one itself.
     */
    public void updateAccessToken(String accessToken);
    
    /**
     * Disconnect from the server.
     */
    public void cancel();
    
    /**
     * Set if we should ignore certificate errors.
     *
     * @param ignore - whether certificate validation errors should be ignored
     */
    public void setIgnoreCertificates(boolean ignore);
    
    /**
     * Connect to the server, if we're not already connected.
     */
    public void connectIfNeeded();
    
    /**
     * Determines whether or not the certificate for this server is valid.
     *
     * @return whether or not the certificate is valid
     */
    public boolean isCertificateValid();
    
    /**
     * Fetch the status of a folder. Ex: the unread/total count of messages in said
     * folder.
     *
     * @param folder   - Example: Inbox or INBOX
     * @param listener - results
     */
    public void status(String folder, CCIMAPFetchStatusBlock listener);

    /**
     * Checks the account against the server and reports the outcome through the completion block
     * instead of a return value.
     */
    public void validateWithCompletion(CCExchangeValidationCompletionBlock completionBlock);
    
    /**
     * Fetch the uids of unread messages in a folder.
     *
     * @param folder   - Example: Inbox or INBOX
     * @param limit    - Maximum number of messages to return
     * @param listener - results
     */
    public void unseen(String folder, Integer limit, CCIMAPFetchUidsBlock listener);
    
    /**
     * Fetch the uids of all messages in a folder.
     *
     * @param folder   - Example: Inbox or INBOX
     * @param limit    - Maximum number of messages to return
     * @param listener - results
     */
    public void all(String folder, Integer limit, CCIMAPFetchUidsBlock listener);
    
    /**
     * Fetch the uids of recent messages in a folder.
     *
     * @param folder   - Example: Inbox or INBOX
     * @param limit    - Maximum number of messages to return
     * @param listener - results
     */
    public void recent(String folder, Integer limit, CCIMAPFetchUidsBlock listener);
    
    /**
     * Search messages in a folder by their internet message id.
     *
     * @param folder            - Example: Inbox or INBOX
     * @param internetMessageId - the internet message id of the message that the user wants to find.
     * @param listener          - results
     */
    public void searchInternetMessageId(String folder, String internetMessageId, CCExchangeFetchUidsBlock listener);
    
    /**
     * Search messages given some text string.
     *
     * @param folder   - Example: Inbox or INBOX
     * @param text     - search string query
     * @param listener - results
     */
    public void searchText(String folder, String text, CCExchangeFetchUidsBlock listener);
    
    /**
     * Fetch a message using the UID of that message.
     *
     * @param serverId - uid of that message
     * @param listener - results
     */
    public void fetch(CCUidSet serverId, CCExchangeFetchBlock listener);
    
    /**
     * Fetch a message quickly using the UID of that message. Note that quickly is different than fetch.
     *
     * @param serverId - uid of that message
     * @param listener - results
     */
    public void quick(CCUidSet serverId, CCExchangeQuickFetchBlock listener);

    /**
     * Takes a single numeric object id, unlike fetch and quick, which take a uid set. Whether
     * remote content may load is decided per call.
     */
    public void render(long objectId, boolean allowRemoteContent, CCExchangeRenderBlock listener);
    
    /**
     * Fetch a single attachment of a message.
     *
     * @param attachment - attachment object in a message
     * @param listener   - results
     */
    public void fetchAttachment(CCAttachment attachment, CCExchangeFetchAttachmentBlock listener);
    
    /**
     * Fetch the flags of messages by their UIDs.
     *
     * @param folder   - Example: Inbox or INBOX
     * @param serverId - uids of the messages
     * @param listener - results
     */
    public void flags(String folder, CCUidSet serverId, CCExchangeFetchFlagsBlock listener);
    
    /**
     * Add a flag to a message.
     *
     * @param flags    - flags to add
     * @param serverId - uid of the message
     * @param listener - results
     */
    public void addFlag(Flags flags, CCUidSet serverId, CCExchangeCompletionBlock listener);
    
    /**
     * Remove a flag from a message.
     *
     * @param flags    - flags to remove
     * @param serverId - uid of the message
     * @param listener - results
     */
    public void removeFlag(Flags flags, CCUidSet serverId, CCExchangeCompletionBlock listener);

    /**
     * Remove one or more messages by using their UIDs.
     *
     * @param serverId - uids of the messages
     * @param listener - results
     */
    public void remove(CCUidSet serverId, CCExchangeCompletionBlock listener);

    /**
     * Move one or more messages by using their UIDs.
     *
     * @param serverId - uids of the messages
     * @param folder   - folder we want to place a message in
     * @param listener - results
     */
    public void move(CCUidSet serverId, CCFolder folder, CCExchangeCompletionBlock listener);

    /**
     * Send a single message.
     *
     * @param message  - message object we want to send to some recipients
     * @param listener - results
     */
    public void send(MimeMessage message, CCExchangeCompletionBlock listener);

    /**
     * Append a message to a folder. By default the extra flag is ignored.
     *
     * @param message  - message to append
     * @param folder   - Example: Inbox or INBOX
     * @param listener - results
     */
    default void append(MimeMessage message, String folder, boolean appendForceToNeverBeRead, CCExchangeAppendBlock listener) {
        // The default drops appendForceToNeverBeRead and delegates to the three-argument overload.
        // An implementation that honours the flag must override this method itself.
        this.append(message, folder, listener);
    }
    
    /**
     * Append a message to a folder.
     *
     * @param message  - message to append
     * @param folder   - Example: Inbox or INBOX
     * @param listener - results
     */
    void append(MimeMessage message, String folder, CCExchangeAppendBlock listener);
    
    /**
     * Trigger creation of a folder on the server.
     *
     * @param parentPath - parent folder if necessary
     * @param path       - child folder, if necessary
     * @param listener   - results
     */
    public void createFolder(String parentPath, String path, CCExchangeCompletionBlock listener);

    /**
     * Delivers the folder list through the same block type the IMAP folder operations use, so
     * results arrive in that shape.
     */
    public void fetchFoldersWithCompletion(CCIMAPFetchFoldersBlock completionBlock);
    
    /**
     * Trigger deletion of a folder from the server.
     *
     * @param path       - folder to delete from the server
     * @param listener   - results
     */
    public void deleteFolder(String path, CCExchangeCompletionBlock listener);

    /**
     * Idle on the inbox for new incoming messages.
     *
     * @param maximumIdle         - maximum time to idle
     * @param oneshot             - idle until 1st new message or not
     * @param listener            - results during the idle
     * @throws Exception 
     */
    public void idleInbox(AtomicReference<Double> maximumIdle, boolean oneshot, CCMailIdleBlock listener) throws Exception;
    
    /**
     * Cancel an idle.
     */
    public void stopIdle();

    /**
     * Attach attachment data to an already synchronized message.
     * @param messageObjectId
     * @param original
     */
    public void insertAttachmentDataForMessage(long messageObjectId, MimeMessage original);
    
}
