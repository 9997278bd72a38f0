/*
 * Deletes the messages of a set of threads, plus an optional header, from one source folder. In
 * setup, the threads are marked as moving, and every valid key of their mids in that folder is
 * disabled while its UID is collected. run sends the UIDs to the sync manager, and its callback
 * stores any error and calls complete. On success, the threads are purged from the folder and
 * deleted from the thread cache; unsetup restores them and reactivates the keys.
 */
package managers.offline.move;

import caches.CanaryCoreKeyCache;
import caches.CanaryCoreThreadCache;

import classes.CCUidSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import managers.mailcorefolderoperations.CCFolderSynchronizationManager;
import managers.offline.CCOperation;

import objects.CCKey;
import objects.CCNullSafety;
import objects.CCThread;

public class CCRemoveSubOperation extends CCOperation
{
    Set<CCKey> disabledKeys;
    CCUidSet      purgeUids;
    Exception     error;

    int threadType;

    /**
     * Unlike the move path, temporary keys are not skipped; every valid key found is collected and
     * disabled.
     */
    private void disableKeysForMids(ArrayList<String> mids)
    {
        for (String mid : mids)
        {
            for (CCKey key : CanaryCoreKeyCache.kKeys().validKeysForFolder(source.path(), mid))
            {
                purgeUids.addIndex(key.uid);
                key.setIsActive(false);

                CanaryCoreKeyCache.kKeys().incrementModseqForMid(key.mid);

                disabledKeys.add(key);
            }
        }
    }

    @Override
    public void complete()
    {
        if (error != null)
        {
            delegate.operation(this, error);
            return;
        }

        // Threads are deleted from the cache only after the server removal succeeded; on error
        // they stay marked as moving until unsetup.
        for (CCThread thread : threads)
        {
            source.purgeMovingThread(thread);
            CanaryCoreThreadCache.kThreads().deleteThread(thread);
        }

        delegate.operationDidSucceed(this);
    }

    @Override
    public void run()
    {
        CCFolderSynchronizationManager.kSync().removeUids(purgeUids, source, error -> {
            this.error = error;
            complete();
        });
    }

    @Override
    public void setup()
    {
        disabledKeys = new HashSet<CCKey>();

        purgeUids = CCUidSet.newSet();

        for (CCThread thread : threads)
        {
            source.willBeMovingMessageThread(thread);
        }

        for (CCThread thread : threads)
        {
            disableKeysForMids(thread.iterableMids());
        }

        if (header != null)
        {
            disableKeysForMids(CCNullSafety.newList(new String[]{header.mid}));
        }
    }

    @Override
    public void unsetup()
    {
        for (CCThread thread : threads)
        {
            source.restoreMovingThread(thread);
        }

        // The null check lets unsetup run even if setup never created the set.
        if (disabledKeys != null)
        {
            for (CCKey key : disabledKeys)
            {
                key.setIsActive(true);
                CanaryCoreKeyCache.kKeys().incrementModseqForMid(key.mid);
            }
        }
    }
}
