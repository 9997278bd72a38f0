/*
 * Coordinates the removal of threads, and optionally a single header, by splitting the work into
 * sub-operations and counting them until all have reported back. generateOperations sends each
 * Gmail label-folder thread to a label-removal sub-operation, one per label and account, and every
 * other thread to a folder removal sub-operation, one per source folder. setup builds and sets up
 * the sub-operations and creates the counter. run may first wait out an undo window and then runs
 * each sub-operation. Each sub-operation calls back into this class as its delegate, which lowers
 * the counter, and validate completes once the counter reaches zero.
 */
package managers.offline.move;

import caches.CanaryCoreKeyCache;

import classes.CCAtomicCounter;

import java.util.ArrayList;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreActiveManager;
import managers.CanaryCoreStatusManager;
import managers.CanaryCoreUtilitiesManager;
import managers.blocks.CCOperationBlock;
import managers.offline.CCOperation;
import managers.offline.CCOperationDelegate;
import managers.offline.CanaryCoreMoveManager;
import managers.offline.warnings.CCBaseWarning;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCFolder;
import objects.CCHeader;
import objects.CCNullSafety;
import objects.CCSession;
import objects.CCThread;
import objects.CCThreadSafeSet;

import shared.CCLog;

public class CCRemoveOperation extends CCOperation implements CCOperationDelegate
{
    /**
     * Count of sub-operations started and not yet reported; created in setup, so setup must run
     * before run.
     */
    CCAtomicCounter counter;
    public Exception       error;
    int             bgTask;
    ArrayList<CCBaseWarning> warnings;
    CCThreadSafeSet subOperations;
    public boolean isShowingInSnackbar;
    private boolean canUndo;

    public boolean canUndo()
    {
        return canUndo;
    }

    @Override
    public void complete()
    {
        // completion is cleared after its call, so a second complete does not call it again.
        if (completion != null)
        {
            completion.call();
            completion = null;
        }

        if (error != null)
        {
            delegate.operation(this, error);
            return;
        }

        delegate.operationDidSucceed(this);
    }

    public void generateOperations()
    {
        CCLog.d("[REMOVE]", "Start -----------");
        warnings = new ArrayList();
        subOperations = new CCThreadSafeSet();

        for (CCThread t : threads)
        {
            if (t == null)
            {
                continue;
            }

            // Threads whose account cannot be found are skipped instead of failing the whole
            // removal.
            CCSession s = CanaryCoreAccountsManager.kAccounts().accountForUsername(t.session);
            if (s == null)
            {
                CCLog.w("[REMOVE]", "Skipping thread for unknown account: " + t.session);
                continue;
            }

            // The type of the given source folder overrides sourceType.
            int tt = sourceType;
            if (source != null)
            {
                tt = source.folderType();
            }

            // On Gmail, folders below type 1 are labels: drop the label instead of deleting
            if (s.isGmail() && tt < 1)
            {
                CCFolder folder = source;
                if (folder == null)
                {
                    folder = s.folderForType(tt);
                }

                if (folder != null)
                {
                    String labelToRemove = s.labelFromPath(folder.path());
                    if (labelToRemove == null)
                    {
                        continue;
                    }
                    removeLabel(labelToRemove, t);
                }
                // Label threads go no further, so the active-thread reset below does not apply to
                // them.
                continue;
            }

            CCFolder src = source;
            if (src == null)
            {
                src = s.folderForType(sourceType);
            }
            // A thread is queued for a Gmail folder only if it has a valid key in that folder, and
            // for other accounts if it has any key there.
            boolean test1 = (s.isGmail() && tt >= 1);
            boolean test2 = test1 && CanaryCoreKeyCache.kKeys().validFoldersForThread(t).contains(src.path());

            boolean shouldCheckFolder = test1 && test2;
            shouldCheckFolder |= !s.isGmail() && src != null && CanaryCoreKeyCache.kKeys().foldersForThread(t).contains(src.path());

            if (shouldCheckFolder)
            {
                removeThread(t, src);
            }

            // Clears the active thread when it is the one being removed.
            if (CCNullSafety.nullSafeEquals(t, CanaryCoreActiveManager.kCore().getActiveThread()))
            {
                CanaryCoreActiveManager.kCore().setActiveThread(null);
            }
        }

        if (header != null)
        {
            removeHeader(header, source);
        }
    }

    @Override
    public void operation(Object owner, Exception error)
    {
        // The last error reported is kept; a later success does not clear it.
        counter.decrementCounter();
        this.error = error;
        validate();
    }

    @Override
    public void operationDidSucceed(Object owner)
    {
        counter.decrementCounter();
        validate();
    }

    /**
     * The header joins the sub-operation for its folder, so its UIDs go out in the same request as
     * that folder's threads. There is one header slot, so a later call replaces it.
     */
    public void removeHeader(CCHeader h, CCFolder folder)
    {
        if (folder == null)
        {
            return;
        }
        CCRemoveSubOperation sub = (CCRemoveSubOperation)removeThreadSubOperationForFolder(folder);
        sub.header = h;
    }

    public void removeLabel(String label, CCThread t)
    {
        if (label.length() == 0)
        {
            return;
        }
        CCRemoveLabelSubOperation sub = (CCRemoveLabelSubOperation)removeLabelSubOperationForLabel(label, t);
        sub.threads.add(t);
    }

    /**
     * Reuses the sub-operation with the same label and account, or creates one that reports to
     * this operation.
     */
    public CCOperation removeLabelSubOperationForLabel(String label, CCThread t)
    {
        for (Object o : subOperations.iterableCopy())
        {
            if (o instanceof CCRemoveLabelSubOperation)
            {
                CCRemoveLabelSubOperation op = (CCRemoveLabelSubOperation)o;
                if (op.labelToRemove.equals(label) && op.session.equals(t.session))
                {
                    return op;
                }
            }
        }

        CCRemoveLabelSubOperation newOp = new CCRemoveLabelSubOperation();
        newOp.labelToRemove = label;
        newOp.session = t.session;
        newOp.threads = new ArrayList();
        newOp.threadType = this.threadType;
        newOp.delegate = this;

        subOperations.add(newOp);
        return newOp;
    }

    public void removeThread(CCThread t, CCFolder folder)
    {
        if (folder == null)
        {
            return;
        }

        CCRemoveSubOperation sub = (CCRemoveSubOperation)removeThreadSubOperationForFolder(folder);
        sub.threads.add(t);
    }

    /**
     * One sub-operation per source folder, matched by null-safe equality.
     */
    public CCOperation removeThreadSubOperationForFolder(CCFolder folder)
    {
        for (Object o : subOperations.iterableCopy())
        {
            if (o instanceof CCRemoveSubOperation)
            {
                CCRemoveSubOperation op = (CCRemoveSubOperation)o;
                if (CCNullSafety.nullSafeEquals(op.source, folder))
                {
                    return op;
                }
            }
        }

        CCRemoveSubOperation newOp = new CCRemoveSubOperation();
        newOp.source = folder;
        newOp.threads = new ArrayList();
        newOp.threadType = this.threadType;
        newOp.delegate = this;

        subOperations.add(newOp);
        return newOp;
    }

    @Override
    public void run()
    {
        CCOperationBlock op = () ->
        {
            if (canUndo)
            {
                CanaryCoreMoveManager.kMover().addOpInMoving(CCRemoveOperation.this);
            }

            if (subOperations.isEmpty())
            {
                complete();
                return;
            }

            // The counter is raised before each sub-operation runs, so its callback always has a
            // matching count to lower.
            for (CCOperation subOp : new ArrayList<CCOperation>(subOperations.iterableCopy()))
            {
                counter.incrementCounter();
                subOp.run();
            }
        };

        int time   = CanaryCorePreferencesManager.kPreferences().intForKey(CanaryCorePreferencesManager.KEY_PREFS_UNDO_DELETE_TIME);
        // Undo delay is the preference value times 5.0, so 3 gives 15.0. It is zero when the app
        // is in the background or undo is disabled.
        double delay = CanaryCoreUtilitiesManager.kUtils().isBackground() || !canUndo() ? 0 : time * 5.0;

        // A retry skips the undo window and runs at once.
        if (delay != 0 && !this.isRetry())
        {
            // Give the user the undo window before the removal actually runs
            CanaryCoreStatusManager.kStatus().requestPermission("Deleting", delay, b -> {
                if (b)
                {
                    op.call();
                }
                else
                {
                    // Declining cancels: the operation leaves the mover's list and unsetup rolls
                    // back every sub-operation's local changes.
                    CanaryCoreMoveManager.kMover().moving.remove(CCRemoveOperation.this);
                    unsetup();
                }
            });
        }
        else
        {
            op.call();
        }
    }

    public void setCanUndo(boolean enable)
    {
        canUndo = enable;
    }

    @Override
    public void setup()
    {
        generateOperations();

        error = null;

        // Only the first warning is shown, and only on the first attempt; every warning is logged.
        if (!warnings.isEmpty() && !this.isRetry())
        {
            warnings.get(0).show();
        }

        for (CCBaseWarning bw : warnings)
        {
            CCLog.w("[Remove][Warning]", bw.message());
        }

        for (CCOperation op : new ArrayList<CCOperation>(subOperations.iterableCopy()))
        {
            op.setup();
        }

        counter = new CCAtomicCounter(null);
    }

    @Override
    public void unsetup()
    {
        // popAll and the final null make a second unsetup do nothing.
        if (subOperations != null)
        {
            for (CCOperation op : new ArrayList<CCOperation>(subOperations.popAll()))
            {
                op.unsetup();
            }
            subOperations.clear();
            subOperations = null;
        }
    }

    /**
     * Completes only when no sub-operation is still outstanding.
     */
    public void validate()
    {
        if (counter.count() > 0)
        {
            return;
        }
        complete();
    }
}
