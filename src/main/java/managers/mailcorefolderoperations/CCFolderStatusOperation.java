/*
 * Runs a sync of one folder's index as a queued operation and keeps the folder's status-sync flags
 * in step. The constructor marks the folder registered and willDispatch marks it running. Complete
 * and cancel both clear both flags and call the completion with true or false respectively.
 * Dispatch waits while the folder is moving threads. The operation reports it can merge with
 * another status operation for an equal folder and ranks active folders higher.
 */
package managers.mailcorefolderoperations;

import managers.mailcorefolderoperations.blocks.OperationCompletionBlock;

import objects.CCFolder;
import objects.CCSession;

public class CCFolderStatusOperation extends CCFolderBaseOperation implements CCMergeableOperation
{
	public OperationCompletionBlock completion;
	public CCFolderStatusOperation(CCFolder folder, OperationCompletionBlock completion)
	{
		super(folder);
		this.folder().isRegisteredForStatusSync.set(true);
		this.completion = completion;
	}

	@Override
	public int priority()
	{
		return 3;
	}

	@Override
	public boolean shouldShowStatusMessage()
	{
		return true;
	}

	@Override
	public String statusMessage()
	{
		return "Syncing";
	}


	@Override
	public boolean isConditionSatisfied()
	{
		return !this.folder().isMovingThreads;
	}

	@Override
	public void willDispatch()
	{
		this.folder().isRunningStatusSync.set(true);
	}

	@Override
	public void runOperation()
	{
		super.runOperation();

		try
		{
			// A successful sync marks the initial sync done, while a failed one still completes. A
			// thrown exception also completes, so the flags are cleared either way.
			this.folder().index.syncWithCompletionBlock((success) ->
			{
				if (success)
				{
					this.folder().setHasCompletedInitialSync(true);
				}

				this.completeOperation();
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
			this.completeOperation();
		}
	}

	@Override
	public void cancelOperation()
	{
		super.cancelOperation();
		// Stops the index sync in progress before clearing the flags and reporting false.
		this.folder().index.cancel();
		this.folder().isRegisteredForStatusSync.set(false);
		this.folder().isRunningStatusSync.set(false);
		if(this.completion != null) {this.completion.call(false);}
	}

	@Override
	public void completeOperation()
	{
		super.completeOperation();
		this.folder().isRegisteredForStatusSync.set(false);
		this.folder().isRunningStatusSync.set(false);
		// Unread counts are refreshed after every finished sync, successful or not.
		this.folder().refreshUnreadCounts();

		if(this.completion != null) {this.completion.call(true);}
	}

	@Override
	public boolean canMergeOp(Object object)
	{
		if (object instanceof CCFolderStatusOperation)
		{
			return ((CCFolderStatusOperation) object).folder().equals(this.folder());
		}
		return false;
	}

	@Override
	public void mergeWithOp(Object object)
	{
	}

	@Override
	public CCSession sessionForOperation()
	{
		return this.folder().session();
	}

	@Override
	public String toString()
	{
		return this.folder().index.syncStatus;
	}

	@Override
	public int secondaryPriority()
	{
		// Secondary ranking: 3 for the active folder, 1 otherwise.
		if(this.folder().isActive())
		{
			return 3;
		}
		return 1;
	}
}
