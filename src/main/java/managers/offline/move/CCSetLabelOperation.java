/*
 * Applies a label change to a set of threads by splitting the work into one sub-operation per
 * distinct (source folder, target folder) pair and running them together. The call order is setup,
 * then run. setup builds the sub-operations from the inherited thread list and creates a fresh
 * counter. run either starts them at once or first waits for user permission during an undo
 * window. Each sub-operation reports back through the delegate methods here, which decrement the
 * shared counter. When the counter reaches zero, the outcome is forwarded to this operation's own
 * delegate.
 */
package managers.offline.move;

import caches.CanaryCoreKeyCache;

import classes.CCAtomicCounter;

import java.util.ArrayList;
import java.util.Iterator;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreStatusManager;
import managers.CanaryCoreUtilitiesManager;
import managers.blocks.CCOperationBlock;
import managers.offline.CCOperation;
import managers.offline.CCOperationDelegate;
import managers.offline.CanaryCoreMoveManager;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCFolder;
import objects.CCNullSafety;
import objects.CCSession;
import objects.CCThread;

/**
 * Acts as the delegate of its own sub-operations, so completion flows sub-operation →
 * operation/operationDidSucceed → validate → complete.
 */
public class CCSetLabelOperation extends CCOperation implements CCOperationDelegate {

    public Exception error;
    public boolean isShowingInSnackbar;
    public String username;
    public ArrayList<String> labels;
    /**
     * Counts sub-operations still running; it is created in setup, so run, operation and
     * operationDidSucceed need setup to have been called first.
     */
    CCAtomicCounter counter;
    /**
     * Holds one entry per distinct source/target folder pair, filled by generateOperations and set
     * to null again by unsetup.
     */
    ArrayList<CCSetLabelsSubOperation> subOperations;
    private boolean canUndo;

    
    /**
     * Ignores threads whose source or target folder is missing or whose two folders are equal; any
     * other thread joins the sub-operation for its folder pair.
     */
    public void addThread(CCThread thread, CCFolder source, CCFolder target) {
        if(source == null || target == null || CCNullSafety.nullSafeEquals(source, target)) {
            return;
        }

        CCSetLabelsSubOperation subOp = subOperationFromSource(source, target);
        subOp.threads.add(thread);
    }
    
    public boolean canUndo() {
        return this.canUndo;
    }

    @Override
    public void complete() {
        if(delegate == null) {
            return;
        }
        else if(error != null){
            delegate.operation(this, error);
            return;
        }
        delegate.operationDidSucceed(this);
    }

    /**
     * Rebuilds the sub-operation list from scratch, so a repeated setup does not pile duplicates
     * onto the old list. A thread that sits in two folders is added to two sub-operations, one per
     * source folder.
     */
    public void generateOperations() {
        this.subOperations = new ArrayList<>();

        for(CCThread thread : this.threads) {
            ArrayList<String> folderOrigins;

            CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(thread.session);
            if(session.isGmail()) {
                // For Gmail accounts, a target type of 1 or more narrows the sources to
                // validFoldersForThread; a lower type uses every folder of the thread.
                if(this.target.type() >= 1) {
                    folderOrigins = CanaryCoreKeyCache.kKeys().validFoldersForThread(thread);
                }
                else {
                    folderOrigins = CanaryCoreKeyCache.kKeys().foldersForThread(thread);
                }
            }
            else {
                folderOrigins = CanaryCoreKeyCache.kKeys().foldersForThread(thread);
            }

            for(String path : folderOrigins) {
                CCFolder source = CanaryCoreAccountsManager.kAccounts().folder(path , thread.session);
                this.addThread(thread, source, target);
            }
        }
    }

    @Override
    public void operation(Object opArg, Exception operationError) {
        // Only the latest failure is kept, and a later success does not clear it, so one failed
        // sub-operation is enough to make the whole operation report an error.
        this.error = operationError;
        this.counter.decrementCounter();
        this.validate();
    }

    @Override
    public void operationDidSucceed(Object op) {
        this.counter.decrementCounter();
        this.validate();
    }

    @Override
    public void run() {
        String statusString = null;
        String canonicalNounString = null;

        int type = this.targetType;
        if(this.target != null) {
            type = this.target.type();
        }

        // 6: trash, 7: archive
        if(type == 6) {
            statusString = "Trashed";
            canonicalNounString = "Deleting";
        }
        else if(type == 7) {
            statusString = "Archived";
            canonicalNounString = "Archiving";
        }

        CCOperationBlock runBlock = () -> {
            // Registers with the move manager only when undo is possible; the denied-permission
            // path removes the operation from that same list.
            if(this.canUndo) {
                CanaryCoreMoveManager.kMover().addOpInMoving(this);
            }
            
            if(this.subOperations == null || this.subOperations.isEmpty()) {
                this.complete();
                return;
            }

            // Sub-operations that found no UIDs to change are never run and never counted.
            ArrayList<CCSetLabelsSubOperation> validOperations = new ArrayList<>();
            Iterator<CCSetLabelsSubOperation> i = this.subOperations.iterator();
            while (i.hasNext()) {
                CCSetLabelsSubOperation subOp = i.next();
                if(subOp.isOperationValid()) {
                    validOperations.add(subOp);
                }
            }

            // Raises the counter once per valid sub-operation before any of them starts, so a
            // sub-operation that finishes early cannot bring the count to zero while others are
            // still pending.
            for(int index=0;index<validOperations.size();index++) {
                this.counter.incrementCounter();
            }

            i = validOperations.iterator();
            while (i.hasNext()) {
                CCSetLabelsSubOperation subOp = i.next();
                subOp.run();
            }
        };

        // Scales the stored preference by 5; for example, a stored value of 2 gives a delay of 10
        // passed to requestPermission.
        double undoDeleteTime = CanaryCorePreferencesManager.kPreferences().intForKey(CanaryCorePreferencesManager.KEY_PREFS_UNDO_DELETE_TIME);
        undoDeleteTime *= 5;

        // Skips the undo prompt when the app is in the background, the target is neither trash nor
        // archive, undo is disabled, the delay is zero, or this is a retry.
        if(CanaryCoreUtilitiesManager.kUtils().isBackground() || statusString == null || canonicalNounString == null || this.canUndo() == false || undoDeleteTime == 0 || this.isRetry()) {
            runBlock.call();
            return;
        }

        CanaryCoreStatusManager.kStatus().requestPermission(canonicalNounString, undoDeleteTime, (permitted) -> {
            if(permitted) {
                runBlock.call();
            }
            else {
                // On denial, leaves the moving list and calls unsetup to restore the keys and
                // threads that the sub-operations' setup changed locally.
                CanaryCoreMoveManager.kMover().moving.remove(this);
                this.unsetup();
            }
        });
    }

    public void setCanUndo(boolean undo) {
        this.canUndo = undo;
    }

    @Override
    public void setup() {
        this.error = null;
        this.generateOperations();

        for(CCSetLabelsSubOperation subOp : this.subOperations) {
            subOp.setup();
        }
        // Made after the sub-operations are set up, so the count starts at zero until run raises
        // it.
        this.counter = new CCAtomicCounter(null);
    }
    
    /**
     * Finds a sub-operation by a linear search on null-safe equality of both folders, creating and
     * appending one when none matches. A new sub-operation shares this operation's username and
     * labels list rather than copying them.
     */
    public CCSetLabelsSubOperation subOperationFromSource(CCFolder source, CCFolder target) {
        Iterator<CCSetLabelsSubOperation> i = this.subOperations.iterator();
        while (i.hasNext()) {
            CCSetLabelsSubOperation subOp = i.next();
            if(CCNullSafety.nullSafeEquals(subOp.source, source) && CCNullSafety.nullSafeEquals(subOp.target, target)) {
                return subOp;
            }
        }

        CCSetLabelsSubOperation subOp = new CCSetLabelsSubOperation();
        subOp.source = source;
        subOp.target = target;
        subOp.threads = new ArrayList<CCThread>();
        subOp.delegate = this;
        subOp.username = this.username;
        subOp.labels = this.labels;

        this.subOperations.add(subOp);
        return subOp;
    }

    @Override
    public void unsetup() {
        if(this.subOperations != null) {
            Iterator<CCSetLabelsSubOperation> i = this.subOperations.iterator();
            while (i.hasNext()) {
                CCSetLabelsSubOperation subOp = i.next();
                subOp.unsetup();
            }
            this.subOperations.clear();
        }

        this.subOperations = null;
    }

    /**
     * Completes only once every counted sub-operation has reported back.
     */
    public void validate() {
        if(this.counter.count() > 0) {
            return;
        }

        this.complete();
    }
}
