/*
 * Downloads one attachment into a unique cached file and records the saved file name in the realm.
 * The constructor resolves the attachment's folder from the key cache so the operation is queued
 * against it. runOperation skips work for attachments already downloaded; otherwise it uses
 * Exchange or IMAP. IMAP first asks for the MIME part by partId and encoding, and falls back to a
 * message-level lookup by filename when there is no partId or that request fails. The completion
 * block is called at most once, with the attachment and its isDownloaded state, whether the
 * operation completes or is cancelled.
 */
package managers.mailcorefolderoperations;

import caches.CanaryCoreKeyCache;
import caches.blocks.CCAttachmentCompletionBlock;
import caches.blocks.CCAttachmentProgressBlock;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreUtilitiesManager;

import objects.CCFolder;
import objects.CCKey;
import objects.CCSession;
import objects.attachments.CCAttachment;

import org.apache.commons.io.FilenameUtils;

import shared.CCLog;
import shared.CCRealm;

public class CCAttachmentDownloadOperation extends CCFolderBaseOperation {
    CCAttachment attachment;
    CCAttachmentProgressBlock progressBlock;
    CCAttachmentCompletionBlock completionBlock;

    int currentProgress;
    int totalProgress;

    public CCAttachmentDownloadOperation(CCAttachment attachment, CCAttachmentProgressBlock progressBlock, CCAttachmentCompletionBlock completionBlock) {
        // The folder is looked up from the key cache entry for the attachment's mid and handed to
        // the base class, which sessionForOperation reads through this.folder.
        super(CanaryCoreAccountsManager.kAccounts().folder(CanaryCoreKeyCache.kKeys().validKeyForMid(attachment.mid).folder, CanaryCoreKeyCache.kKeys().validKeyForMid(attachment.mid).session));
        this.attachment = attachment;
        this.progressBlock = progressBlock;
        this.completionBlock = completionBlock;
    }

    @Override
    public boolean needsDownloadQueue() {
        return true;
    }

    @Override
    public int numConcurrentAllowed() {
        return 3;
    }

    @Override
    public int priority() {
        return 7;
    }

    @Override
    public void runOperation() {
        super.runOperation();

        // An already-downloaded attachment completes immediately, so the completion block receives
        // true without any network call.
        if (this.attachment.isDownloaded()) {
            completeOperation();
            return;
        }

        if (folder().session().useExchange) {
            fetchExchangeAttachment();
        }
        else {
            fetchAttachment();
        }
    }

    private void fetchExchangeAttachment() {
        if (folder() == null || folder().session() == null) {
            completeOperation();
            return;
        }

        folder().session().exchange().fetchAttachment(attachment, (exception, bytes) -> {
            if (exception == null && bytes != null) {
                // The name is sanitized first; a null cached path means no file is written and the
                // bytes are only logged as missing.
                String filename = localFileName(attachment.filename);
                if (CanaryCoreUtilitiesManager.kUtils().uniqueCachedPathForFile(filename) != null) {
                    String path = CanaryCoreUtilitiesManager.kUtils().uniqueCachedPathForFile(filename);
                    CanaryCoreUtilitiesManager.kUtils().writeData(bytes, path);
                    attachment.savedName = FilenameUtils.getName(path);
                    CCRealm.kRealm().saveAttachment(attachment);
                    CCRealm.kRealm().synchronizeAttachmentChangesSync();
                }
                else {
                    CCLog.d("DEV DEBUG", "Missing attachment path: " + attachment.path() + "|| + Att: " + attachment);
                }
            }
            else {
                CCLog.e("ERROR DOWNLOADING ATTACHMENT[" + folder().session() + "]", exception + " " + attachment.filename);
            }
            // Completes on success and failure alike; the completion block reports the outcome
            // through isDownloaded.
            completeOperation();
        });
    }

    private void fetchAttachmentFromMessage(CCFolder folder, CCKey key, String filename) {
        // The message-level lookup identifies the attachment by filename, uniqueID and mid, and
        // returns a MimeBodyPart that saveAttachment writes with saveFile.
        folder.session().downloadImap().fetchMessageAttachment(folder.path(), key.uid, filename, attachment.uniqueID, attachment.mid, (exception, part) -> {
            if (exception == null && part != null) {
                saveAttachment(part, null);
            }
            else {
                if (exception != null) {
                    exception.printStackTrace();
                }
                CCLog.e("fetchAttachment: ", "ERROR DOWNLOADING ATTACHMENT: " + attachment.filename + " withError: " + exception);
            }

            completeOperation();
        });
    }

    public void fetchAttachment() {
        CCKey key = CanaryCoreKeyCache.kKeys().validKeyForMid(attachment.mid);

        // Without a key there is no UID to fetch by, so the operation ends and reports the
        // attachment as not downloaded.
        if (key == null) {
            CCLog.e("fetchAttachment: ", this.folder.session() + " Error downloading attachment: Key is null");
            completeOperation();
            return;
        }

        CCFolder folder = CanaryCoreAccountsManager.kAccounts().folder(key.folder, key.session);
        if (folder.path() == null) {
            CCLog.e("fetchAttachment: ", folder.session() + " Error downloading attachment: Folder path is null");
            completeOperation();
            return;
        }

        // Attachments without a partId cannot be fetched as a single part, so they go straight to
        // the message-level lookup.
        if (attachment.partId == null) {
            fetchAttachmentFromMessage(folder, key, attachment.filename);
            return;
        }

        folder.session().downloadImap().fetchAttachment(folder.path(), key.uid, attachment.partId, attachment.encoding, (exception, data) -> {
            if (exception == null && data != null) {
                saveAttachment(null, data);
            } else {
                CCLog.e("fetchAttachment: ", "Falling back to normal: " + attachment.filename + " withError: " + exception);
                if (exception != null) {
                    exception.printStackTrace();
                }
                fetchAttachmentFromMessage(folder, key, attachment.filename);
            }

            completeOperation();
        });
    }

    /**
     * Replaces forward and back slashes so the name cannot point into a subdirectory, for example
     * "a/b\c.pdf" becomes "a_b_c.pdf"; null stays null.
     */
    private static String localFileName(String filename) {
        if (filename == null) {
            return null;
        }
        return filename.replaceAll("[/\\\\]", "_");
    }

    /**
     * The part takes precedence over raw data. If both are null, no bytes are written but the mark
     * is applied and the name is still recorded.
     */
    public void saveAttachment(MimeBodyPart part, byte[] data) {
        String filename = localFileName(this.attachment.filename);
        String mPath = CanaryCoreUtilitiesManager.kUtils().uniqueCachedPathForFile(filename);
        if (mPath != null) {
            try {
                File f = new File(mPath);
                if (part != null) {
                    part.saveFile(f);
                }
                else if (data != null) {
                    BufferedOutputStream dataOut = new BufferedOutputStream(new FileOutputStream(f));
                    dataOut.write(data);
                    dataOut.close();
                }

                // The mark of the web is applied after the file is written and before the name is
                // stored.
                CanaryCoreUtilitiesManager.kUtils().applyMarkOfTheWeb(mPath);

                // Only the file name is stored, not the directory of the cached path.
                this.attachment.savedName = FilenameUtils.getName(mPath);
                CCRealm.kRealm().saveAttachment(this.attachment);

                CCRealm.kRealm().synchronizeAttachmentChangesSync();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (MessagingException e) {
                e.printStackTrace();
            }
        }
        else {
            CCLog.d("fetchAttachment: ", " Missing attachment path: " + this.attachment.path() + " || Att: " + this.attachment);
        }
    }

    @Override
    public void completeOperation() {
        super.completeOperation();

        // Calling and then clearing the block under the lock makes it fire once, even when both
        // complete and cancel run or complete runs twice.
        synchronized (this) {
            if (this.completionBlock != null) {
                this.completionBlock.call(this.attachment, this.attachment.isDownloaded());
            }
            this.completionBlock = null;
        }
    }

    @Override
    public void cancelOperation() {
        super.cancelOperation();

        synchronized (this) {
            if (this.completionBlock != null) {
                this.completionBlock.call(this.attachment, this.attachment.isDownloaded());
            }
            this.completionBlock = null;
        }
    }

    @Override
    public CCSession sessionForOperation() {
        // Returns null when no folder was resolved, rather than failing.
        if (this.folder != null) {
            return this.folder.session();
        }
        return null;
    }

    @Override
    public boolean shouldShowStatusMessage() {
        // Inline attachments download without a status message; only regular attachments show one.
        return !this.attachment.isInline;
    }

    @Override
    public String statusMessage() {
        return "Downloading Attachments";
    }

    @Override
    public String toString() {
        return "Downloading attachment (" + currentProgress + " / " + totalProgress + "): " + attachment.filename;
    }
}
