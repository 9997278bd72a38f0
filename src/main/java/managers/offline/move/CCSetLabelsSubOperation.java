/*
 * Changes the labels on the messages of threads that are leaving one source folder. setup makes
 * the change visible locally at once: it deactivates the source folder's keys, records the UIDs to
 * send, and registers temporary keys under each label's folder path. run then sends the label
 * change for those UIDs through the folder synchronization manager and reports the result to the
 * delegate. unsetup reverses the local changes when the operation is cancelled.
 */
package managers.offline.move;

import caches.CanaryCoreKeyCache;

import classes.CCUidSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import managers.CanaryCoreAccountsManager;
import managers.mailcorefolderoperations.CCFolderSynchronizationManager;
import managers.offline.CCOperation;
import managers.views.CanaryCoreViewManager;

import objects.CCKey;
import objects.CCSession;
import objects.CCThread;

import shared.CCRealm;

public class CCSetLabelsSubOperation extends CCOperation {

    /**
     * Source keys that were deactivated, kept so unsetup can reactivate them.
     */
    Set<CCKey> disabledKeys;
    /**
     * Keys created for label folders that did not hold the message yet, kept so unsetup can remove
     * them.
     */
    ArrayList<CCKey> temporaryKeys;
    /**
     * UIDs sent to the server; only keys of type 0 contribute.
     */
    CCUidSet moveUids;
    String username;
    ArrayList<String> labels;
    Exception error;

    @Override
    public void complete() {
        if(this.delegate == null) {
            return;
        }
        else if(this.error != null) {
            this.delegate.operation(this, this.error);
        }
        else {
            this.delegate.operationDidSucceed(this);
        }
    }

    /**
     * An empty UID set marks the sub-operation as invalid, and the parent operation then neither
     * runs it nor waits for it.
     */
    public boolean isOperationValid() {
        if(this.moveUids.size() == 0) {
            return false;
        }
        return true;
    }
    
    public void prepareToMove() {
        CCUidSet validUids = CCUidSet.newSet();
        this.disabledKeys = new HashSet<>();
        this.temporaryKeys = new ArrayList<>();

        Iterator<CCThread> i = this.threads.iterator();
        while (i.hasNext()) {
            CCThread thread = i.next();
            // Tells the source folder the thread is leaving, which unsetup later reverses with
            // restoreMovingThread.
            source.willBeMovingMessageThread(thread);
            
            Iterator<String> iter = thread.iterableMids().iterator();
            while (iter.hasNext()) {
                String mid = iter.next();

                // disable source keys
                ArrayList<CCKey> keysToDisable = CanaryCoreKeyCache.kKeys().keysForFolder(this.source.path(), mid);
                Iterator<CCKey> keysIter = keysToDisable.iterator();
                while (keysIter.hasNext()) {
                    CCKey key = keysIter.next();
                    key.setIsActive(false);
                    this.disabledKeys.add(key);

                    if(key.type == 0) {
                        validUids.addIndex(key.uid);
                    }

                    // Bumps the message's modseq after each change so observers of the key cache
                    // see it.
                    CanaryCoreKeyCache.kKeys().incrementModseqForMid(key.mid);
                }
            }
        }

        this.moveUids = validUids;

        CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(this.username);
        Iterator<String> iter = this.labels.iterator();
        while (iter.hasNext()) {
            String labelName = iter.next();
            // Resolves each label name to a folder path through the account; this needs an account
            // to exist for username.
            String labelPath = session.pathFromLabel(labelName);

            Iterator<CCThread> iterator = this.threads.iterator();
            while (iterator.hasNext()) {
                CCThread thread = iterator.next();

                Iterator<String> midIter = thread.iterableMids().iterator();
                while (midIter.hasNext()) {
                    String mid = midIter.next();

                    // Skips messages that already have a key in the label folder, so no duplicate
                    // temporary key is created.
                    CCKey key = CanaryCoreKeyCache.kKeys().highestKeyForFolder(labelPath, mid);
                    if(key != null) {
                        continue;
                    }

                    // Reuses the gid of an existing valid key for the message, or -1 when there is
                    // none.
                    CCKey successKey = CanaryCoreKeyCache.kKeys().validKeyForMid(mid);
                    long gid = -1;
                    if(successKey != null) {
                        gid = successKey.gid();
                    }
                    CCKey newKey = CanaryCoreKeyCache.kKeys().registerTemporaryKeyForFolder(labelPath, mid, thread.session, gid);
                    if(newKey != null) {
                        this.temporaryKeys.add(newKey);
                    }
                    
                    CanaryCoreKeyCache.kKeys().setKeyForFolderActive(labelPath, mid);
                    CanaryCoreKeyCache.kKeys().incrementModseqForMid(mid);
                }

                if(!labelName.equals("\\All") && thread.rootHeader != null && thread.rootHeader.isSelfSender()) {
                    
                }
            }
        }

        // Writes the key changes synchronously before the mail selection view is refreshed, so the
        // refresh reads the updated state.
        CCRealm.kRealm().synchronizeKeyChangesSync();
        CanaryCoreViewManager.kViews().refreshMailSelectionView();
    }

    @Override
    public void run() {
        // The callback holds only a weak reference, so a sub-operation that has already been
        // collected is silently dropped instead of completing.
        WeakReference<CCSetLabelsSubOperation> weakSelf = new WeakReference<>(this);
        CCFolderSynchronizationManager.kSync().setLabels(this.labels, this.moveUids, this.source.path(), this.username, (err, status) -> {
            CCSetLabelsSubOperation strongSelf = weakSelf.get();
            if(strongSelf == null) {
                return;
            }

            // A false status without an exception still counts as a failure and is recorded as a
            // FailedSetLabelException.
            if(err != null || status != true) {
                if(err == null) {
                    err = new FailedSetLabelException();
                }

                strongSelf.error = err;
            }

            strongSelf.complete();
        });
    }

    @Override
    public void setup() {
        this.prepareToMove();
    }

    @Override
    public void unsetup() {
        // Needs setup to have run first, since disabledKeys, temporaryKeys and threads are all
        // read here.
        Iterator<CCKey> i = this.disabledKeys.iterator();
        while (i.hasNext()) {
            CCKey key = i.next();
            key.setIsActive(true);

            CanaryCoreKeyCache.kKeys().incrementModseqForMid(key.mid);
        }

        i = this.temporaryKeys.iterator();
        while (i.hasNext()) {
            CCKey key = i.next();
            CanaryCoreKeyCache.kKeys().removeKey(key);
        }

        Iterator<CCThread> iter = this.threads.iterator();
        while (iter.hasNext()) {
            CCThread thread = iter.next();
            this.source.restoreMovingThread(thread);
        }
        CanaryCoreViewManager.kViews().refreshMailSelectionView();
    }
}
