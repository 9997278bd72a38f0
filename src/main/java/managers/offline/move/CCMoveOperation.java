package managers.offline.move;

import caches.CanaryCoreKeyCache;
import caches.CanaryCoreThreadCache;

import classes.CCAtomicCounter;

import java.util.ArrayList;
import java.util.Iterator;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreActiveManager;
import managers.CanaryCoreStatusManager;
import managers.CanaryCoreUtilitiesManager;
import managers.blocks.CCOperationBlock;
import managers.offline.CCMoveJournal;
import managers.offline.CCOperation;
import managers.offline.CCOperationDelegate;
import managers.offline.CanaryCoreMoveManager;
import managers.offline.warnings.CCBaseWarning;
import managers.offline.warnings.CCMoveSourceTargetWarning;
import managers.offline.warnings.CCMoveWarning;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCFolder;
import objects.CCHeader;
import objects.CCNullSafety;
import objects.CCSession;
import objects.CCThread;

import shared.CCLog;

public class CCMoveOperation extends CCOperation implements CCOperationDelegate  {
    private static final String TAG = "[MOVE]";
    private boolean canUndo;
    public Exception exception;
    ArrayList<CCBaseWarning> warnings;
    ArrayList subOperations;
    CCAtomicCounter counter;
    private ArrayList<String> journalIds;
    public boolean isShowingInSnackbar;
    Integer bgTask;

    public boolean canUndo() {
        return canUndo;
    }

    public void complete() {
        if (completion != null) {
            completion.call();
            completion = null;
        }
        if (exception != null) {
            delegate.operation(this, exception);
        } else {
            delegate.operationDidSucceed(this);
        }
    }

    public void forgetJournal() {
        if (journalIds != null && !journalIds.isEmpty()) {
            CCMoveJournal.kMoveJournal().forget(journalIds);
            journalIds = new ArrayList<>();
        }
    }

    public void operation(Object object, Exception errorMessage) {
        counter.decrementCounter();
        exception = errorMessage;
        validate();
    }

    public void operationDidSucceed(Object object) {
        counter.decrementCounter();
        validate();
    }

    public void run() {
        int targetType = 0;
        final String userAction;
        final String actionVerb;
        if (target != null) {
            targetType = target.type();
        } else {
            targetType = this.targetType;
        }
        if (targetType == 6) {
            userAction = "Trashed";
            actionVerb = "Deleting";
        } else if (targetType == 7) {
            userAction = "Archived";
            actionVerb = "Archiving";
        } else {
            userAction = null;
            actionVerb = null;
        }
        CCOperationBlock execute = () -> {
            if (this.canUndo()) {
                CanaryCoreMoveManager.kMover().addOpInMoving(this);
            }
            int numberOfOperations = subOperations.size();
            if (numberOfOperations == 0) {
                complete();
                return;
            }
            ArrayList ops = new ArrayList();
            for (Object obj : subOperations) {
                CCOperation op = (CCOperation) obj;
                ops.add(op);
            }
            for (int i = 0 ; i < ops.size() ; i++) {
                counter.incrementCounter();
            }
            for (Object obj : ops) {
                CCOperation op = (CCOperation) obj;
                op.run();
            }
        };

        double delay = 5.0 * CanaryCorePreferencesManager.kPreferences().intForKey(CanaryCorePreferencesManager.KEY_PREFS_UNDO_DELETE_TIME);
        if (!CanaryCoreUtilitiesManager.kUtils().isBackground() &&
                (userAction != null && actionVerb != null) &&
                this.canUndo() && delay != 0 &&
                !this.isRetry()) {
            CanaryCoreStatusManager.kStatus().requestPermission(actionVerb, delay, proceed -> {
                if (proceed) {
                    execute.call();
                } else {
                    this.forgetJournal();
                    CanaryCoreMoveManager.kMover().moving.remove(this);
                    this.unsetup();
                }
            });
            return;
        }
        execute.call();
    }

    public void setCanUndo(boolean undo) {
        canUndo = undo;
    }

    public void setup() {
        generateOperations();
        exception = null;
        if (warnings.size() > 0 && subOperations.size() == 0 && !this.isRetry()) {
            CCBaseWarning warn = warnings.get(0);
            warn.show();
        }
        for (CCBaseWarning warning : warnings) {
            CCLog.w(TAG+"[Warning]", warning.message());
        }
        for (Object obj : subOperations) {
            CCOperation op = (CCOperation)obj;
            op.setup();
        }
        if (journalIds == null) {
            journalIds = new ArrayList<>();
        }
        for (Object obj : subOperations) {
            if(obj instanceof CCMoveSubOperation) {
                CCMoveSubOperation op = (CCMoveSubOperation) obj;
                String journalId = op.journalId();
                if (journalId != null && !journalIds.contains(journalId)) {
                    journalIds.add(journalId);
                }
            }
        }
        counter = new CCAtomicCounter(null);
    }

    public synchronized void unsetup() {
        if (subOperations != null) {
            for (Object obj : subOperations) {
                CCOperation op = (CCOperation)obj;
                op.unsetup();
            }
            subOperations.clear();
            subOperations = null;
        }
    }

    private void addHeader(final CCHeader header, final CCFolder source, final CCFolder target) {
        if (source != null && (target != null && !CCNullSafety.nullSafeEquals(source,target))) {
            CCOperation op = subOperationFromSource(source,target);
            CCLog.d(TAG, "Using subop: " + op);
            op.header = header;
        }
    }

    private void addThread(CCThread thread, CCFolder source, CCFolder target) {
        if (source != null && (target != null && !CCNullSafety.nullSafeEquals(source,target))) {
            CCOperation op = subOperationFromSource(source, target);
            CCLog.d(TAG, "Using subop: " + op);
            op.threads.add(thread);
        } else {
            CCLog.d("[MOVE][E2]","Source/target error: " + thread);
            warnings.add(new CCMoveSourceTargetWarning(thread, source, target, 0));
        }
    }

    private void collapseRedundantServerMoves() {
        if (subOperations == null || subOperations.size() <= 1) {
            return;
        }
        ArrayList<CCMoveSubOperation> moves = new ArrayList();
        Iterator it = subOperations.iterator();
        while(it.hasNext()) {
            Object obj = it.next();
            if (!(obj instanceof CCMoveSubOperation)) return;
            moves.add((CCMoveSubOperation)obj);
        }

        CCFolder target = moves.get(0).target;
        CCSession session = null;

        if(target != null) {
            session = target.session();
        }

        if (!this.targetRemovesAllLabels(session,target)) {
            return;
        }
        it = moves.iterator();
        while(it.hasNext()) {
            CCMoveSubOperation moveOp = (CCMoveSubOperation)it.next();
            if (!CCNullSafety.nullSafeEquals(moveOp.target,target)) {
                return;
            }
        }

        CCMoveSubOperation preferred = preferredServerMove(session,moves);
        if (preferred == null) {
            return;
        }
        it = moves.iterator();
        while(it.hasNext()) {
            CCMoveSubOperation moveOp = (CCMoveSubOperation)it.next();
            if (moveOp != preferred) {
                moveOp.setSkipServerMove(true);
            }
        }
        CCFolder preferredSource = preferred.source;
        String preferredPath;
        if (preferredSource != null) {
            preferredPath = preferredSource.path();
        } else {
            preferredPath = "?";
        }

        CCLog.d(TAG,"Gmail exclusive target " + target.path() + ": keeping the move from [" + preferredPath + "], " + (moves.size() - 1) + " other source folder(s) will update locally only");
    }

    private ArrayList<String> deepMoveSourcePaths(CCSession session, CCThread thread, CCFolder target) {
        ArrayList<String> paths = null;

        if (session != null && session.isGmail() && target != null && target.type() >= 1) {
            paths = CanaryCoreKeyCache.kKeys().validFoldersForThread(thread);
        } else {
            paths = CanaryCoreKeyCache.kKeys().foldersForThread(thread);
        }

        return (paths != null) ? paths : new ArrayList<>();
    }

    private void generateOperations() {
        CCLog.d(TAG,"Start ---------");
        warnings = new ArrayList<>();
        subOperations = new ArrayList<>();

        Iterator it = threads.iterator();
        while(it.hasNext()) {
            CCThread thread = (CCThread)it.next();
            CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(thread.session);
            if (session == null) {
                CCLog.w(TAG,"Skipping thread for unknown account: " + thread.session);
                continue;
            }


            CCFolder source = null;
            if (!CanaryCoreActiveManager.kCore().isSearching()) {
                if (this.source != null) {
                    source = this.source;
                } else {
                    source = CanaryCoreUtilitiesManager.kUtils().activeFolderForThread(thread);
                }
            }

            CCFolder target = null;
            if (this.target != null) {
                target = this.target;
            } else if (session != null) {
                target = session.folderForType(this.targetType);
            }

            if (target == null) {
                CCLog.d("[MOVE][E1]","Failed to add: " + thread);
                warnings.add(new CCMoveWarning(thread,source,null,this.targetType));
            } else if (source != null && !this.needsDeepForSource(source,target) && !source.isSearchFolder) {
                this.addThread(thread,source,target);
            } else {
                CCLog.d(TAG,"Deep Needed");
                ArrayList<String> srcFolderNames = this.deepMoveSourcePaths(session,thread,target);
                Iterator pathIt = srcFolderNames.iterator();
                while(pathIt.hasNext()) {
                    String path = (String)pathIt.next();
                    CCFolder folder = CanaryCoreAccountsManager.kAccounts().folder(path,thread.session);
                    this.addThread(thread,folder,target);
                }
            }
        }
        if (header != null) {
            generateOperationsForHeader(header);
        }
        collapseRedundantServerMoves();
    }

    private void generateOperationsForHeader(CCHeader header) {
        CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(header.session);
        Iterator it = null;

        CCThread thread = CanaryCoreThreadCache.kThreads().threadForMid(header.mid);

        if (this.source != null && !this.needsDeepForSource(this.source,target) && !this.source.isSearchFolder) {
            this.addHeader(header,this.source,target);
        } else {
            CCLog.d(TAG,"Deep Needed");
            ArrayList<String> srcFolderNames = this.deepMoveSourcePaths(session,thread,target);
            it = srcFolderNames.iterator();
            while(it.hasNext()) {
                String path = (String)it.next();
                CCFolder folder = CanaryCoreAccountsManager.kAccounts().folder(path,thread.session);
                addHeader(header,folder,target);
            }
        }
        CanaryCoreKeyCache.kKeys().incrementModseqForMid(header.mid);
    }

    private boolean needsDeepForSource(CCFolder source, CCFolder target) {
        if (!CCNullSafety.nullSafeEquals(source.session(),target.session())) {
            return false;
        }
        if (target.isSharedFolder()) {
            return false;
        }
        if (source.session() != null && source.session().isProtonmail()) {
            return false;
        }
        if (source.isSearchFolder) {
            return true;
        }
        if (source.type() == 3) {
            return false;
        }
        if (target.type() == 5 || target.type() == 6 ||
                CanaryCorePreferencesManager.kPreferences().boolForKey
                        (CanaryCorePreferencesManager.KEY_PREFS_MOVE_ALL_MESSAGES)) {
            return true;
        }
        return false;
    }

    private CCMoveSubOperation preferredServerMove(CCSession session, ArrayList<CCMoveSubOperation> moves) {
        String archivePath = null;
        CCFolder archiveFolder = session.archive();
        if (archiveFolder != null) {
            archivePath = archiveFolder.path();
        }

        if (archivePath != null) {
            Iterator it = moves.iterator();
            while (it.hasNext()) {
                CCMoveSubOperation op = (CCMoveSubOperation)it.next();
                if (op.source != null && archivePath.equals(op.source.path())) {
                    return op;
                }
            }
        }
        Iterator it = moves.iterator();
        while (it.hasNext()) {
            CCMoveSubOperation op = (CCMoveSubOperation)it.next();
            if (op.source != null) {
                return op;
            }
        }
        return null;
    }

    private CCOperation subOperationFromSource(CCFolder source, CCFolder target) {
            Iterator it = subOperations.iterator();
            CCOperation op = null;
            while (it.hasNext()) {
                op = (CCOperation)it.next();
                if (CCNullSafety.nullSafeEquals(op.source,source) && CCNullSafety.nullSafeEquals(op.target,target)) {
                    return op;
                }
            }
            if (source.session() != null && target.session() != null && !CCNullSafety.nullSafeEquals(source.session(),target.session())) {
                op = new CCMigrateSubOperation();
            } else if (target.isSharedFolder()) {
                op = new CCMigrateSubOperation();
            } else {
                op = new CCMoveSubOperation();
            }
            op.source = source;
            op.target = target;
            op.threads = new ArrayList<>();
            op.delegate = this;
            subOperations.add(op);
            return op;
    }

    private boolean targetRemovesAllLabels(CCSession session,CCFolder target) {
          if (session == null || target == null || !session.isGmail()) {
            return false;
          }

          int type = target.type();
          if (type == 6 || type == 5) {
            return true;
          }

          return false;
    }

    private void validate() {
        if (counter.count() > 0) {
            return;
        }
        this.complete();
    }

}
