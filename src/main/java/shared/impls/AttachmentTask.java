/*
 * Coordinates the download of one attachment and fans its progress and result out to listeners. A
 * caller registers a progress block and a completion block through registerProgressBlock, which
 * then calls runTask. runTask returns at once while a fetch is running, completes immediately if
 * the attachment is already downloaded, and otherwise fetches it through the link manager for
 * CanaryCrypt attachments or through the folder synchronization manager for the rest. Progress
 * goes to every progress block without removing it, while completion pops every completion block,
 * clears the progress blocks, resets isFetching and synchronizes realm attachment changes. Each
 * state change is broadcast as an AttachmentDownloadUpdated notification.
 */
package shared.impls;

import caches.CanaryCoreAttachmentCache;
import caches.blocks.CCAttachmentCompletionBlock;
import caches.blocks.CCAttachmentProgressBlock;

import java.util.ArrayList;

import managers.CanaryCoreAlertDialogManager;
import managers.CanaryCoreLinkManager;
import managers.CanaryCoreNotificationService;
import managers.mailcorefolderoperations.CCFolderSynchronizationManager;

import objects.CCThreadSafeSet;
import objects.attachments.CCAttachment;

import org.json.JSONObject;

import resource.LocalStrings;

import shared.CCLocalizationManager;
import shared.CCRealm;

/**
 * One instance per attachment, keyed by the attachment's uniqueKey().
 */
class AttachmentTask {
    CCAttachment att;
    String key;
    /**
     * Set and read only under the instance lock; blocks a second concurrent fetch.
     */
    boolean isFetching;
    /**
     * Hold CCAttachmentProgressBlock and CCAttachmentCompletionBlock items as untyped objects,
     * cast back when notified.
     */
    CCThreadSafeSet attachmentProgressBlocks;
    CCThreadSafeSet attachmentCompletionBlocks;

    public AttachmentTask(CCAttachment att) {
        this.key = att.uniqueKey();
        this.att = att;
        attachmentProgressBlocks = new CCThreadSafeSet();
        attachmentCompletionBlocks = new CCThreadSafeSet();
    }

    // uniqueID format: <prefix>#_#<objID>#_#<objKey>#_#<username>
    public JSONObject getFileData() {
        // Splits the uniqueID on "#_#". For example, "p#_#42#_#k9#_#u1" gives objID "42", objKey
        // "k9" and username "u1".
        JSONObject ret = new JSONObject();
        String[] arr = att.uniqueID.split("#_#");
        // Any other part count leaves the object empty, so a later getString on it throws
        // JSONException.
        if (arr.length == 4) {
            ret.put("objID", arr[1]);
            ret.put("objKey", arr[2]);
            ret.put("username", arr[3]);
        }
        return ret;
    }

    /**
     * popAll empties the completion set, so each block fires once per fetch, while blocks added
     * later wait for the next completion.
     */
    public synchronized void notifyCompletionBlocks() {
        //we empty the completion blocks on each execution for multiple pushes
        for (Object item : attachmentCompletionBlocks.popAll()) {
            CCAttachmentCompletionBlock block = (CCAttachmentCompletionBlock) item;
            // Because && binds tighter than ||, status is true when the file is downloaded, or
            // when it is a CanaryCrypt attachment whose encrypted data is cached.
            boolean status = att.isDownloaded() || att.isCanaryCryptAttachment() && CanaryCoreAttachmentCache.kFiles().getEncyptedAttachmentDataForUniqueId(att.uniqueID) != null;
            block.call(att, status);
        }

        //we empty the progress blocks after completion but we don't do it with the completeion so that we can still update progress on existing message view listener
        attachmentProgressBlocks.clear();
        isFetching = false;
        // Runs after isFetching is reset, so every completion persists the attachment's state.
        CCRealm.kRealm().synchronizeAttachmentChanges();

    }

    /**
     * Iterates a copy, so blocks registered during notification don't disturb the loop.
     */
    public synchronized void notifyProgressBlocksWithCur(int cur, int total) {
        //we don't empty the progress blocks here because we still need to receive percentage events if this fetch continues
        for (CCAttachmentProgressBlock block : (ArrayList<CCAttachmentProgressBlock>) attachmentProgressBlocks.iterableCopy()) {
            block.call(cur, total);
        }
    }

    /**
     * Registers the blocks under the lock, then calls runTask outside it; runTask takes the same
     * lock itself.
     */
    public void registerProgressBlock(CCAttachmentProgressBlock progressBlock, CCAttachmentCompletionBlock completionBlock) {
        synchronized (this) {

            attachmentProgressBlocks.add(progressBlock);
            attachmentCompletionBlocks.add(completionBlock);
        }
        runTask();
    }

    public void runTask() {
        synchronized (this) {
            // A second registration during a fetch only adds its blocks, which the running fetch's
            // completion will pop and notify.
            if (isFetching) return;
            isFetching = true;

            // An already downloaded attachment completes synchronously, without a fetch and
            // without setting isDownloading.
            if (att.isDownloaded()) {
                notifyCompletionBlocks();
                isFetching = false;
                return;
            }

            // Set before either asynchronous branch starts; every callback path below sets it back
            // to false.
            att.isDownloading = true;

            if (att.isCanaryCryptAttachment()) {
                JSONObject info = getFileData();
                String user = info.getString("username");
                String objID = info.getString("objID");
                String objKey = info.getString("objKey");
                // The access check is asynchronous, so runTask returns while isFetching stays true
                // until a callback calls notifyCompletionBlocks.
                CanaryCoreLinkManager.kLinks().hasAccess(user, objID, (s, response, error) -> {
                    if (s) {
                        // When access is granted and the encrypted data is already cached, the
                        // task completes without fetching the file.
                        if (CanaryCoreAttachmentCache.kFiles().getEncyptedAttachmentDataForUniqueId(this.att.uniqueID) != null) {
                            notifyCompletionBlocks();
                            this.att.isDownloading = false;
                            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.AttachmentDownloadUpdated, this.att);
                            return;
                        }

                        // Caches the fetched encrypted data under uniqueID before notifying, so
                        // the status check in notifyCompletionBlocks sees it.
                        CanaryCoreLinkManager.kLinks().fetchFile(user, objID, objKey, (fileBytes, encryptedData, userEmailFile, finished, response1) -> {
                            CanaryCoreAttachmentCache.kFiles().addEncyptedAttachmentData(encryptedData, this.att.uniqueID);
                            this.att.isDownloading = false;
                            this.notifyCompletionBlocks();
                            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.AttachmentDownloadUpdated, this.att);
                        });
                    } else {
                        // Access denied: the cached encrypted data is removed, so completion
                        // blocks get status false unless the file is downloaded, and a localized
                        // warning dialog follows.
                        this.att.isDownloading = false;
                        CanaryCoreAttachmentCache.kFiles().removeEncryptedAttachmentForUniqueId(this.att.uniqueID);
                        this.notifyCompletionBlocks();
                        CanaryCoreAlertDialogManager.kDialog().warning( CCLocalizationManager.STR(LocalStrings.Error) , CCLocalizationManager.STR(LocalStrings.Canary_does_not_have_access_to_this_file));
                        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.AttachmentDownloadUpdated, this.att);
                    }
                });
            } else {
                // Posted before the fetch starts, so observers see isDownloading already true.
                CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.AttachmentDownloadUpdated, this.att);
                CCFolderSynchronizationManager.kSync().fetchAttachment(this.att, (cur, total) -> {
                    // Percentage as an integer. For example, cur 512 of total 2048 gives 51200 /
                    // 2048 = 25, and Math.max stops total 0 from dividing by zero.
                    this.att.downloadProgress = (int) (cur * 100 / Math.max(1, total));
                    this.notifyProgressBlocksWithCur(cur, total);
                    CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.AttachmentDownloadUpdated, this.att);
                }, (att, status) -> {
                    this.att.isDownloading = false;
                    this.notifyCompletionBlocks();
                    CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.AttachmentDownloadUpdated, this.att);
                });
            }
        }
    }
}
