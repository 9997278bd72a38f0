/*
 * Replaces a message in a folder: it finds existing copies by Message-ID, deletes them, then
 * appends new MIME data. runOperation rejects missing data and picks a chain by session type.
 * Exchange runs searchWithExchange, deleteWithExchange, then appendWithExchange. IMAP runs
 * searchWithIMAP, deleteWithIMAP, expungeWithIMAP, then appendWithIMAP. An empty search result
 * skips straight to the append. On error each step calls the failure block, when one is set, and
 * completes; on success the final append passes the new uid to the success block and resyncs the
 * folder.
 */
package managers.mailcorefolderoperations;

import classes.CCUidSet;

import javax.mail.Flags;
import javax.mail.internet.MimeMessage;

import managers.blocks.CCReplaceMessageFailureBlock;
import managers.blocks.CCReplaceMessageProgressBlock;
import managers.blocks.CCReplaceMessageSuccessBlock;

import objects.CCFolder;
import objects.CCSession;

public class CCReplaceMessageOperation extends CCFolderBaseOperation {

    MimeMessage messageData;
    /**
     * May be given with or without angle brackets; formattedMessageId adds them for the IMAP
     * search.
     */
    String messageID;
    CCReplaceMessageProgressBlock progressBlock;
    CCReplaceMessageSuccessBlock successBlock;
    CCReplaceMessageFailureBlock failureBlock;


    public CCReplaceMessageOperation(CCFolder folder, String messageID, MimeMessage messageData, CCReplaceMessageProgressBlock progressBlock, CCReplaceMessageSuccessBlock successBlock, CCReplaceMessageFailureBlock failureBlock){
        super(folder);
        this.messageData = messageData;
        this.messageID = messageID;
        this.progressBlock = progressBlock;
        this.successBlock = successBlock;
        this.failureBlock = failureBlock;
    }

    public void appendWithExchange(){
        if(folder() != null && folder().session() != null) {
            // The Exchange append passes no flags, while the IMAP path marks the new copy as draft
            // and seen.
            folder().session().exchange().append(this.messageData, folder().exchangeFolderId, (e, uid) -> {
                if (e != null) {
                    if (this.failureBlock != null) {
                        this.failureBlock.call(e);
                    }
                } else {
                    this.successBlock.call(uid);
                    folder().synchronizeServer();
                }

                // Completes after either callback, so the success block has already received the
                // uid by then.
                this.completeOperation();
            });
        } else {
            if(this.failureBlock != null) {
                this.failureBlock.call(new NullPointerException("Session is null"));
            }
            this.completeOperation();
        }
    }

    public void appendWithIMAP(){
        // The replacement is appended with DRAFT and SEEN set.
        Flags flags = new Flags();
        flags.add(Flags.Flag.DRAFT);
        flags.add(Flags.Flag.SEEN);

        this.folder.session().imap().appendMessageWithFolder(this.folder.path(), this.messageData, flags, (e, uid) -> {
            if(e != null) {


                if(this.failureBlock != null){
                    this.failureBlock.call(e);
                }

            } else {

                this.successBlock.call(uid);
                this.folder.synchronizeServer();
            }
            this.completeOperation();
        });

    }


    @Override
    public void cancelOperation(){
        // Cancellation is reported through the failure block with a null exception, which sets it
        // apart from real errors.
        super.cancelOperation();

        if(this.failureBlock != null) {
            this.failureBlock.call(null);
        }
    }

    public void deleteWithExchange(CCUidSet destSet){


        // An empty set means no existing copy was found, so the append runs without a delete.
        if(destSet.size() == 0){
            appendWithExchange();
        } else {
            if(folder() != null && folder().session() != null) {
                folder().session().exchange().remove(destSet, e -> {
                    if (e != null) {
                        if (this.failureBlock != null) {
                            this.failureBlock.call(e);
                        }

                        this.completeOperation();
                    } else {
                        appendWithExchange();
                    }
                });
            } else {
                if(this.failureBlock != null) {
                    this.failureBlock.call(new NullPointerException("Session is null"));
                }
                this.completeOperation();
            }
        }
    }

    public void deleteWithIMAP(CCUidSet destSet) {
        if (destSet.size() == 0) {
            appendWithIMAP();
        } else {
            // An IMAP delete is followed by an expunge before the append, so the old copy is
            // removed before the new one is written.
            this.folder.session().imap().deleteMessage(this.folder.path(), destSet, e -> {
                if (e != null) {
                    if (this.failureBlock != null) {
                        this.failureBlock.call(e);
                    }

                    this.completeOperation();
                } else {
                    expungeWithIMAP();
                }
            });
        }
    }

    public void expungeWithIMAP(){
        this.folder.session().imap().expungeOperation(this.folder.path(), e -> {
            if(e != null){
                if(this.failureBlock != null) {
                    this.failureBlock.call(e);
                }
                this.completeOperation();
            } else {
                appendWithIMAP();
            }
        });

    }

    /**
     * Example: abc@host becomes <abc@host>, while <abc@host> and null are returned unchanged.
     */
    public String formattedMessageId(){
        if(this.messageID != null && !this.messageID.startsWith("<")){
            return "<" + this.messageID + ">";
        } else {
            return this.messageID;
        }
    }

    @Override
    public int priority() {
        return 7;
    }

    @Override
    public void runOperation() {
        super.runOperation();

        // Without data there is nothing to append, so the run ends before any search.
        if(messageData == null){
            this.failureBlock.call(new Exception("com.canary: Cannot save message without data"));
            this.completeOperation();
            return;
        }

        if(this.folder.session().useExchange) {
            searchWithExchange();
        } else {
            searchWithIMAP();
        }
    }

    public void searchWithExchange(){
        if(folder() != null && folder().session() != null) {
            // The Exchange search takes messageID as stored, without the bracket formatting used
            // for IMAP.
            folder().session().exchange().searchInternetMessageId(folder().exchangeFolderId, this.messageID, (e, destSet) -> {
                if (e != null){
                    if (this.failureBlock != null) {
                        this.failureBlock.call(e);
                    }

                    this.completeOperation();
                } else {
                    deleteWithExchange(destSet);
                }
            });
        } else {
            if(this.failureBlock != null) {
                this.failureBlock.call(new NullPointerException("Session is null"));
            }
            this.completeOperation();
        }
    }


    public void searchWithIMAP(){

        // Searches with the bracketed Message-ID and passes the matching uids on to
        // deleteWithIMAP.
        this.folder.session().imap().fetchMessagesforMid(this.folder.path(), formattedMessageId(), (e, destSet) -> {

            if(e != null){
                if(this.failureBlock != null) {
                    this.failureBlock.call(e);
                }

                this.completeOperation();
            } else {
                deleteWithIMAP(destSet);
            }
        });
    }


    @Override
    public CCSession sessionForOperation() throws MethodNotOverriddenException {
        return this.folder.session();
    }

    @Override
    public String toString(){
        return  "Replacing message";
    }
}
