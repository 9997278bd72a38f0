/*
 * Moves the messages of a set of threads, plus an optional single header, from the source folder
 * to the target folder, and shows the result locally before the server confirms it. setup
 * registers placeholder keys in the target, marks threads as moving in the source and in the
 * snoozed list, disables the source keys, lowers the server unread count and records the move in
 * the journal. run sends the collected UIDs to the sync manager. Its callback ends in
 * handleMapping on success or in handleError on failure, and both finish through complete. unsetup
 * undoes what setup did, so setup must run before run or unsetup.
 */
package managers.offline.move;

import caches.CanaryCoreKeyCache;
import caches.CanaryCoreThreadCache;

import classes.CCUidSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.Flags;

import managers.CanaryCoreIndexManager;
import managers.mailcorefolderoperations.CCFolderSynchronizationManager;
import managers.offline.CCMoveJournal;
import managers.offline.CCOperation;
import managers.server.CanaryCoreSnoozeManager;
import managers.views.CanaryCoreViewManager;

import objects.CCKey;
import objects.CCSession;
import objects.CCThread;

import shared.CCLog;
import shared.CCRealm;

public class CCMoveSubOperation extends CCOperation
{
    private static final String TAG = "[MOVE][SUBOP]";
    /**
     * Set only by handleError; complete uses it to choose between the failure and success
     * callbacks.
     */
    Exception exception;
    /**
     * Temporary target keys created by setupKeyHelper; unsetup removes them.
     */
    ArrayList<CCKey> tempKeys;
    /**
     * sourceKeys and disabledKeys get the same keys in prepareForMove: the first is used for UID
     * mapping and the second for reactivation in unsetup.
     */
    Set<CCKey>       sourceKeys;
    Set<CCKey>       disabledKeys;
    CCUidSet         moveUids;
    /**
     * The unread amount taken from the source in prepareForMove, and the modseq seen at that
     * moment; unsetup adds the amount back only if the modseq is unchanged.
     */
    int              unreadDecrement;
    int              unreadModseq;
    private String journalId;
    private boolean skipServerMove;
    /**
     * Threads that were still snoozed at setup; on success they are woken and purged from the
     * snoozed list, and on unsetup they are restored.
     */
    ArrayList<CCThread> unsnoozedThreads;

    /**
     * Keeps the exception and reports it through complete. No local state is rolled back here; the
     * moving markers, disabled keys and placeholders stay in place until unsetup.
     */
    private void handleError(Exception e)
    {
        CCSession s = source.session();

        if (s != null)
        {
            if (s.isYahoo())
            {
            }
            else if (s.isGmail())
            {
            }
        }

        CCLog.d(TAG, "Failed: " + e.getLocalizedMessage());
        exception = e;
        e.printStackTrace();
        complete();
    }

    /**
     * Success path. It is also called directly with a null map when the server move is skipped,
     * and in that case no UID remapping is done.
     */
    private void handleMapping(final ConcurrentHashMap map)
    {
        for (CCThread thread : threads)
        {
            source.purgeMovingThread(thread);
        }

        for (CCThread thread : unsnoozedThreads)
        {
            source.session().snoozed().purgeMovingThread(thread);
            CanaryCoreSnoozeManager.kSnooze().wakeThread(thread);
        }

        if (map != null)
        {
            // Lets the index give the source keys the UIDs the server assigned in the target
            // folder.
            CanaryCoreIndexManager.kIndex().mapUidsUsingDict(map, new ArrayList<>(sourceKeys), target);
        }

        // The move is done, so the journal entry recorded in setup is dropped.
        CCMoveJournal.kMoveJournal().forget(journalId);

        CCLog.d(TAG, "Succeeded");

        CanaryCoreThreadCache.getCache().persistThreads(threads);
        complete();
    }

    /**
     * Collects every non-temporary valid source key for every mid of the threads and the header,
     * into one UID set. Each key is disabled and its modseq bumped, and every key whose mid lacks
     * the SEEN flag counts toward the unread decrement. Temporary keys are left out of the UID set
     * and stay active.
     */
    private void prepareForMove()
    {
        CCUidSet         uidSet       = CCUidSet.newSet();
        // These locals shadow the fields; the fields are assigned only after both loops finish.
        Set<CCKey> sourceKeys   = new HashSet<CCKey>();
        Set<CCKey> disabledKeys = new HashSet<CCKey>();

        int             unreadDecr = 0;

        for (CCThread t : threads)
        {
            for (String mid : t.iterableMids())
            {
                for (CCKey key : CanaryCoreKeyCache.kKeys().validKeysForFolder(source.path(), mid))
                {
                    if (key.isTemporary())
                    {
                        continue;
                    }
                    uidSet.addIndex(key.uid);

                    sourceKeys.add(key);
                    disabledKeys.add(key);

                    key.setIsActive(false);
                    CanaryCoreKeyCache.kKeys().incrementModseqForMid(key.mid);

                    if (!CanaryCoreKeyCache.kKeys().flagsForMid(key.mid).contains(Flags.Flag.SEEN))
                    {
                        unreadDecr++;
                    }
                }
            }

            if (t.rootHeader != null)
            {
                t.rootHeader.isSelfSender();
            }
        }

        if (header != null)
        {
            String mid = header.mid;
            for (CCKey key : CanaryCoreKeyCache.kKeys().validKeysForFolder(source.path(), mid))
            {
                if (key.isTemporary())
                {
                    continue;
                }
                uidSet.addIndex(key.uid);

                sourceKeys.add(key);
                disabledKeys.add(key);

                key.setIsActive(false);
                CanaryCoreKeyCache.kKeys().incrementModseqForMid(key.mid);

                if (!CanaryCoreKeyCache.kKeys().flagsForMid(key.mid).contains(Flags.Flag.SEEN))
                {
                    unreadDecr++;
                }
            }
        }

        // Clamps so the server count never drops below zero. For example, 3 unseen keys against a
        // server count of 2 gives a decrement of 2.
        unreadDecr = Math.min(unreadDecr, source.serverUnreadEmails());

        moveUids = uidSet;
        this.sourceKeys = sourceKeys;
        this.disabledKeys = disabledKeys;

        // Snapshot compared in unsetup to decide whether restoring the unread count is still
        // valid.
        this.unreadModseq = Math.toIntExact(source.getHighestModSeq());
        this.unreadDecrement = unreadDecr;
        source.decrementServerUnreadEmails(unreadDecr);

        CanaryCoreViewManager.kViews().refreshBadgeCounts();
    }

    /**
     * Records only real server moves with at least one UID and both folders known. Exchange
     * accounts are not journaled.
     */
    private void recordInJournal()
    {
        if (skipServerMove)
        { return; }

        if (moveUids != null && moveUids.size() != 0 && source != null && target != null)
        {
            CCSession s = source.session();
            if (s != null && !s.useExchange)
            {
                journalId = CCMoveJournal.kMoveJournal()
                .record(s.username(), source.path(), target.path(), source.getUidValidity(), moveUids.asArray());
            }
        }
    }

    /**
     * Only when the target has no key for the mid, registers a temporary key carrying the Gmail id
     * of the mid's current valid key, or -1 when there is none. The key is kept in tempKeys for
     * removal on undo, and the mid is marked active in the target.
     */
    private void setupKeyHelper(String mid, String sessName)
    {
        String       tar  = target.path();

        if (CanaryCoreKeyCache.kKeys().keysForFolder(tar, mid).size() == 0)
        {
            CCKey key         = CanaryCoreKeyCache.kKeys().validKeyForMid(mid);
            long sourceGmailUid = key != null ? key.gid : -1;
            CCKey tk          = CanaryCoreKeyCache.kKeys().registerTemporaryKeyForFolder(tar, mid, sessName, sourceGmailUid);

            if (tk != null)
            {
                tempKeys.add(tk);
            }

            CanaryCoreKeyCache.kKeys().setKeyForFolderActive(tar, mid);
        }
    }

    @Override
    public void complete()
    {
        if (exception != null)
        {
            delegate.operation(this, exception);
            return;
        }

        delegate.operationDidSucceed(this);
    }

    String journalId()
    {
        return journalId;
    }

    @Override
    public void run()
    {
        // Another sub-operation moves these UIDs on the server, so only the local success steps
        // run.
        if (skipServerMove)
        {
            CCLog.d(TAG, "Local only, another sub operation moves this on the server: " + (source != null ? source.path() : "?"));
            handleMapping(null);
            return;
        }

        // The callback holds only a weak reference, so it does not keep the operation alive; if
        // the operation has been collected, the result is dropped.
        WeakReference ref = new WeakReference(this);
        CCFolderSynchronizationManager.kSync().moveUids(moveUids, source, target, (error, ok, mappings) -> {
            CCMoveSubOperation op = (CCMoveSubOperation)ref.get();
            if (op == null) { return; }

            if (error != null || !ok)
            {
                // A failure with no error object still gets an exception, so handleError and the
                // delegate always receive a non-null one.
                if (error == null)
                {
                    error = new Exception("com.canary.move : failed to move uids");
                }

                op.handleError(error);
            }
            else
            {
                op.handleMapping(mappings);
            }
        });
    }

    public void setSkipServerMove(boolean skipMove)
    {
        skipServerMove = skipMove;
    }

    /**
     * The order matters: the lists are created first, placeholders and moving markers come before
     * prepareForMove, and recordInJournal needs the moveUids that prepareForMove sets. The key
     * changes are then written to the realm before the view refreshes.
     */
    @Override
    public void setup()
    {
        tempKeys = new ArrayList();
        unsnoozedThreads = new ArrayList<>();

        CCLog.d(TAG+"["+source+"]["+target+"]", "setup: ");
        for (CCThread t : threads)
        {
            CCLog.d(TAG+"[Thread]", "setup: "+t);
            source.willBeMovingMessageThread(t);

            for (String mid : t.visibleMids())
            {
                setupKeyHelper(mid, t.session);
            }

            // A wake time still in the future means the thread is snoozed, so it must also be
            // hidden from the snoozed list while it moves.
            if (t.wakeTime() > CanaryCoreSnoozeManager.kCurrTime())
            {
                source.session().snoozed().willBeMovingMessageThread(t);
                unsnoozedThreads.add(t);
            }
        }

        if (header != null)
        {
            setupKeyHelper(header.mid, header.session);
        }

        prepareForMove();
        recordInJournal();

        CCRealm.kRealm().synchronizeKeyChangesSync();
        CanaryCoreViewManager.kViews().refreshMailSelectionView();
    }

    @Override
    public void unsetup()
    {
        for (CCKey key : tempKeys)
        {
            CanaryCoreKeyCache.kKeys().removeKey(key);
        }
        // Writes the removal of the placeholder keys to the realm before the source keys are
        // reactivated.
        CCRealm.kRealm().synchronizeKeyChangesSync();

        for (CCKey key : disabledKeys)
        {
            key.setIsActive(true);
            CanaryCoreKeyCache.kKeys().incrementModseqForMid(key.mid);
        }

        for (CCThread thread : threads)
        {
            source.restoreMovingThread(thread);
        }

        for (CCThread thread : unsnoozedThreads)
        {
            source.session().snoozed().restoreMovingThread(thread);
        }

        // If the folder's highest modseq changed after prepareForMove, the unread count is left as
        // it is instead of having the decrement added back.
        if (source.getHighestModSeq() == unreadModseq)
        {
            source.incrementServerUnreadEmails(unreadDecrement);
        }

        CanaryCoreViewManager.kViews().refreshMailSelectionView();
    }
}
