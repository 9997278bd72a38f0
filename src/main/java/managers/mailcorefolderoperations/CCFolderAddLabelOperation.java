/*
 * Applies Gmail-style labels to a set of threads, updating the local key cache first and the
 * server later. The constructor marks each message as present in each label's folder, creating
 * temporary keys where none exist. It may also deactivate the message's keys in system folders,
 * then saves and redraws the mail view before any network call. runOperation groups the uids of
 * every valid key by folder and sends one IMAP addLabel request per folder. A failed request
 * reactivates the disabled keys, and cancelOperation undoes both local changes.
 */
package managers.mailcorefolderoperations;

import caches.CanaryCoreKeyCache;

import classes.CCUidSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import managers.CanaryCoreAccountsManager;
import managers.views.CanaryCoreViewManager;

import objects.CCFolder;
import objects.CCKey;
import objects.CCNullSafety;
import objects.CCSession;
import objects.CCThread;

import shared.CCRealm;

public class CCFolderAddLabelOperation extends CCFolderBaseOperation {

    CCUidSet      indices;
    /**
     * Keys deactivated by the constructor, kept so a cancel or a failed server call can make them
     * visible again.
     */
    Set<CCKey>    disabledKeys = new HashSet<>();
    String        username;
    ArrayList<String> labels;
    Set<CCThread>         threads;
    int           type;
    /**
     * Placeholder keys registered for messages not yet known in a label's folder; they are removed
     * from the cache after the server call or on cancel.
     */
    ArrayList<CCKey>  temporaryKeys;
    boolean       shouldSet;

    public CCFolderAddLabelOperation(String username, Set<CCThread> threads, ArrayList<String> labels, int type, boolean shouldSet) {

        this.username = username;
        this.labels = labels;
        this.threads = threads;
        this.type = type;
        this.temporaryKeys = new ArrayList<>();
        this.shouldSet = shouldSet;

        CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(username);
        // Collects the inbox, archive, trash and junk paths; it stays empty when the account is
        // not found.
        Set<String> folders = new HashSet<>();
        if(session != null) {
            folders = new HashSet<>();
            CCNullSafety.putSet(folders,session.inbox().path());
            CCNullSafety.putSet(folders,session.archive().path());
            CCNullSafety.putSet(folders,session.trash().path());
            CCNullSafety.putSet(folders,session.junk().path());
        }
        for (String label : labels) {

            // Each label is resolved to a folder path, and removing that path from the set marks
            // it as a target system folder whose keys must stay active.
            String path = CanaryCoreAccountsManager.kAccounts().accountForUsername(this.username).pathFromLabel(label);
            folders.remove(path);
            for (CCThread thread : threads) {
                for (String mid : thread.iterableMids()) {
                    // Only messages with no key in the target folder get a temporary one, so a
                    // message already carrying the label is left as it is.
                    if(CanaryCoreKeyCache.kKeys().highestKeyForFolder(path,mid) == null) {

                        CCKey current = CanaryCoreKeyCache.kKeys().validKeyForMid(mid);

                        CCKey cached = CanaryCoreKeyCache.kKeys().registerTemporaryKeyForFolder(path, mid, thread.session, current.gid);

                        if(cached != null) {
                            temporaryKeys.add(cached);
                        }

                        // Activating the key makes the message show in the label's folder at once,
                        // before the server confirms.
                        CanaryCoreKeyCache.kKeys().setKeyForFolderActive(path,mid);

                    }
                }
            }
        }

        // When every label is a plain label, all four system paths remain and nothing is hidden.
        // When a label resolves to, say, the trash path, only inbox, archive and junk remain and
        // their keys for these messages are deactivated, moving the threads out of view.
        if(folders.size() != 4) {
            for (String path : folders) {
                for (CCThread thread : threads) {
                    for (String mid : thread.iterableMids()) {
                        ArrayList<CCKey> keysForMid = CanaryCoreKeyCache.kKeys().keysForFolder(path, mid);
                        for (CCKey key : keysForMid) {
                            key.setIsActive(false);
                            disabledKeys.add(key);
                        }
                    }
                }
            }
        }

        // Persisting before the refresh makes the redrawn view show the optimistic state right
        // away.
        CCRealm.kRealm().synchronizeKeyChangesSync();
        CanaryCoreViewManager.kViews().refreshMailDisplayView();
    }

    public void cancelOperation() {
        super.cancelOperation();
        for(CCKey key : disabledKeys) {
            key.setIsActive(true);
        }

        for(CCKey key : temporaryKeys) {
            CanaryCoreKeyCache.kKeys().removeKey(key);
        }
    }

    @Override
    public CCFolder folder() {
        // The labels can span several folders, so no single folder is reported.
        return null;
    }

    public int priority() {
        return 9;
    }

    @Override
    public void runOperation() {
        super.runOperation();


        CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(username);

        // Maps folder path to the uids of the threads' messages there. For example, messages at
        // uid 5 in the inbox and uid 9 in the archive give two entries and therefore two addLabel
        // requests.
        final Map<String,CCUidSet> uids = new ConcurrentHashMap<>();


        for (CCThread thread : threads) {
            for (String mid : thread.iterableMids()) {
                ArrayList<CCKey> keys = CanaryCoreKeyCache.kKeys().validKeysForMid(mid);
                for (CCKey key : keys) {
                    if(uids.get(key.folder) == null) {
                        uids.put(key.folder,CCUidSet.newSet());
                    }
                    uids.get(key.folder).addIndex(key.uid);
                }
            }
        }

        for (String path : uids.keySet()) {

            // Each folder's callback runs the same cleanup and completion on its own when its
            // request returns.
            session.imap().addLabel(path, uids.get(path), labels,  (err, result) -> {
                if (err != null) {
                    err.printStackTrace();
                    // A server error restores the keys the constructor hid, so the threads
                    // reappear where they were.
                    for (CCKey key : disabledKeys) {
                        key.setIsActive(true);
                    }
                }
                else {
                    CanaryCoreViewManager.kViews().refreshMailSelectionView();
                }

                // Archive is resynced after either outcome so its contents match the server.
                sessionForOperation().archive().synchronizeServer();

                for(CCKey key : temporaryKeys) {
                    CanaryCoreKeyCache.kKeys().removeKey(key);
                }
                completeOperation();
            });
        }
    }

    @Override
    public CCSession sessionForOperation() {
        return CanaryCoreAccountsManager.kAccounts().accountForUsername(username);
    }

    @Override
    public String toString() {
        return "Adding labels: " + labels;
    }
}
