/*
 * Removes one label from threads of a single account. In setup, the UIDs of every folder holding
 * each message are grouped by folder path, the label's own folder keys are disabled, and the
 * threads are marked as moving in that label folder. run sends the label removal to the sync
 * manager. On success, the moving threads are purged and the disabled keys deleted; unsetup
 * instead reactivates the keys and restores the threads.
 */
package managers.offline.move;

import caches.CanaryCoreKeyCache;

import classes.CCUidSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import managers.CanaryCoreAccountsManager;
import managers.mailcorefolderoperations.CCFolderSynchronizationManager;
import managers.offline.CCOperation;

import objects.CCFolder;
import objects.CCKey;
import objects.CCSession;
import objects.CCThread;

import shared.CCRealm;

public class CCRemoveLabelSubOperation extends CCOperation
{
    String                  labelToRemove;
    /**
     * Account username; setup and unsetup resolve folders and the account through it.
     */
    String                  session;
    /**
     * Label folder path mapped to the threads shown there. A thread is appended once per mid, so
     * it can appear more than once in its list.
     */
    Map<String, ArrayList<CCThread>> threadMap;
    /**
     * Folder path mapped to the UIDs of all valid keys of the threads' mids, across every folder,
     * not just the label folder.
     */
    ConcurrentHashMap<String, CCUidSet>   folderMap;
    Set<CCKey> disabledKeys;
    Set<String> disabledMids;
    Exception error;

    @Override
    public void complete()
    {
        if (error != null)
        {
            delegate.operation(this, error);
            return;
        }

        delegate.operationDidSucceed(this);
    }

    @Override
    public void run()
    {
        // The error, null or not, is stored before completion is called. Keys are removed and
        // realm changes synced only on success.
        CCFolderSynchronizationManager.kSync().removeLabel(labelToRemove, folderMap, session, error -> {
            if (error == null)
            {
                for (String path : threadMap.keySet())
                {
                    CCFolder f = CanaryCoreAccountsManager.kGetFolder(session, path);
                    for (CCThread thread : threadMap.get(path))
                    {
                        f.purgeMovingThread(thread);
                    }
                }
                // On success, the disabled keys and their mids are deleted outright rather than
                // reactivated.
                CanaryCoreKeyCache.kKeys().removeKeys(disabledKeys, disabledMids);
                CCRealm.kRealm().synchronizeKeyChangesSync();
            }
            this.error = error;
            completion.call();
        });
    }

    @Override
    public void setup()
    {
        disabledKeys = new HashSet<>();
        disabledMids = new HashSet<>();
        // This local CCSession shadows the username field of the same name.
        CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(this.session);
        ConcurrentHashMap<String, CCUidSet>          map = new ConcurrentHashMap<>();
        ConcurrentHashMap<String, ArrayList<CCThread>> tm  = new ConcurrentHashMap<>();

        for (CCThread t : threads)
        {
            for (String mid : t.iterableMids())
            {
                // For example, a mid with uid 7 in INBOX and uid 3 in the label folder adds 7
                // under INBOX and 3 under the label path.
                for (CCKey key : CanaryCoreKeyCache.kKeys().validKeysForMid(mid))
                {
                    if (map.get(key.folder) == null)
                    {
                        map.put(key.folder, CCUidSet.newSet());
                    }

                    map.get(key.folder).addIndex(key.uid);
                }
                // The label is fixed, so this path is the same for every mid; every thread ends up
                // under one key.
                String path = session.pathFromLabel(labelToRemove);
                if (tm.get(path) == null)
                {
                    tm.put(path, new ArrayList<>());
                }
                tm.get(path).add(t);

                ArrayList<CCKey> keys = CanaryCoreKeyCache.kKeys().disableKeysForFolder(path, mid);
                disabledKeys.addAll(keys);
                disabledMids.add(mid);
            }
        }

        folderMap = map;
        threadMap = tm;

        for (String path : tm.keySet())
        {
            CCFolder f = CanaryCoreAccountsManager.kGetFolder(this.session, path);
            for (CCThread t : threadMap.get(path))
            {
                f.willBeMovingMessageThread(t);
            }
        }
    }

    @Override
    public void unsetup()
    {
        for (CCKey key : disabledKeys)
        {
            key.setIsActive(true);
        }

        // Modseq is bumped once per mid, not once per reactivated key.
        for (String mid : disabledMids)
        {
            CanaryCoreKeyCache.kKeys().incrementModseqForMid(mid);
        }

        for (String path : threadMap.keySet())
        {
            CCFolder f = CanaryCoreAccountsManager.kGetFolder(this.session, path);
            for (CCThread t : threadMap.get(path))
            {
                f.restoreMovingThread(t);
            }
        }
    }
}
