/*
 * Base of the folder operations run by the sync manager, holding their run state and timing.
 * Construction registers the operation with the recorder, and runOperation marks it started and
 * stamps the start time. completeOperation, cancelOperation and mergedOperation each report the
 * operation to the recorder and the sync manager as finished. Complete and cancel also stamp the
 * end time. Subclasses override the query methods, which here return defaults, and must override
 * sessionForOperation, which otherwise throws.
 */
package managers.mailcorefolderoperations;

import objects.CCFolder;
import objects.CCSession;

import shared.CCTime;

public class CCFolderBaseOperation {


    public int                  numRemaining;
    public CCFolder             folder;
    public Integer              numConcurrentAllowed;
    public double               duration;
    public boolean              isConditionSatisfied;
    public boolean              isCancelled;
    public FolderOperationPriority    priority;
    public FolderOperationPriority    secondaryPriority;
    public boolean              runInBackground;
    public boolean              needsSMTPQueue;
    public boolean              needsDownloadQueue;
    /**
     * Timestamps from CCTime.kSystemTime; an endTime of 0 means the operation has not finished.
     */
    public double               startTime;
    public double               endTime;
    public boolean              shouldShowStatusMessage;
    public FolderOperationState state;

    public CCFolderBaseOperation() {
        CCFolderOperationsRecorder.kOpRecorder().recordOperationCreated(this);
    }
    public CCFolderBaseOperation(CCFolder f) {
        this.folder = f;
        CCFolderOperationsRecorder.kOpRecorder().recordOperationCreated(this);
    }

    /**
     * A cancelled operation is recorded and announced exactly like a completed one, so the sync
     * manager is told it has finished.
     */
    public void cancelOperation() {
        this.state = FolderOperationState.FOLDER_OPERATION_COMPLETED;
        CCFolderOperationsRecorder.kOpRecorder().recordOperationCompleted(this);
        CCFolderSynchronizationManager.kSync().notifyOperationCompleted(this);
        this.endTime = CCTime.kSystemTime();
    }

    public void cancelOperation(boolean overrideNumRemaining) {

        this.cancelOperation();
    }

    public void completeOperation() {
        this.state = FolderOperationState.FOLDER_OPERATION_COMPLETED;
        CCFolderOperationsRecorder.kOpRecorder().recordOperationCompleted(this);
        CCFolderSynchronizationManager.kSync().notifyOperationCompleted(this);
        this.endTime = CCTime.kSystemTime();
    }

    public double duration() {
        // While running, the current time is used: startTime 100, endTime 0 and now 103.5 give
        // 3.5; after completion the value stays fixed at endTime minus startTime.
        double stop = (endTime == 0) ? CCTime.kSystemTime() : endTime;
        return stop - startTime;
    }

    public CCFolder folder() {
        return folder;
    }


    public boolean isConditionSatisfied() {
        return true;
    }

    /* Marks this operation as merged into another one and reports it as completed */
    public void mergedOperation() {
        this.state = FolderOperationState.FOLDER_OPERATION_MERGED;
        CCFolderOperationsRecorder.kOpRecorder().recordOperationCompleted(this);
        CCFolderSynchronizationManager.kSync().notifyOperationCompleted(this);
    }

    public boolean needsDownloadQueue() {
        return false;
    }

    public boolean needsRenderQueue() {
        return false;
    }

    public boolean needsSMTPQueue() {
        return false;
    }

    //Subclasses can override this to change num concurrent
    public int numConcurrentAllowed() {
        return -1;
    }


    public int numRemaining() {
        return 0;
    }

    public int priority() {
        // Subclasses in this package return values between 3 and 10.
        return 5;
    }

    public boolean runInBackground() {
        return false;
    }

    public void runOperation() {
        this.state = FolderOperationState.FOLDER_OPERATION_STARTED;
        CCFolderOperationsRecorder.kOpRecorder().recordOperationStarted(this);
        this.startTime = CCTime.kSystemTime();
    }

    public int secondaryPriority() {
        return 5;
    }

    public CCSession sessionForOperation() throws MethodNotOverriddenException {

        // Every concrete operation must supply its account; reaching this base version raises an
        // error.
        throw new MethodNotOverriddenException("sessionForOperation");
    }

    public boolean shouldShowStatusMessage() {
        return false;
    }

    public String statusMessage() {
        return null;
    }

    @Override
    public String toString() {
        // The prefix shows in logs when a subclass has no description of its own.
        return "OVERRIDE: " + this.getClass().getName();
    }

    public void willDispatch() {

    }

}
