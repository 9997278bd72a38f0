/*
 * Applies a list of labels to a batch of UIDs in a source folder of the account found by username,
 * reporting through a completion block. runOperation strips "\\All" from a copy of the labels. It
 * rejects a missing source, an empty UID set or an empty label list with an error. Otherwise it
 * sends the store request over the IMAP connection. On success it syncs the account archive and
 * refreshes the mail selection view. Cancel and complete both deliver the block under a lock and
 * clear it.
 */
package managers.mailcorefolderoperations;

import classes.CCUidSet;

import java.util.ArrayList;

import managers.CanaryCoreAccountsManager;
import managers.mailcorefolderoperations.blocks.CCIMAPSetLabelsCompletionBlock;
import managers.views.CanaryCoreViewManager;

import objects.CCSession;

public class CCFolderSetLabelsOperation extends CCFolderBaseOperation
{
	CCIMAPSetLabelsCompletionBlock completion;
	CCUidSet uids;
	ArrayList labels;
	String username;
	String source;
	/**
	 * Set by the validation in runOperation or by the store callback, and read by
	 * completeOperation to derive the success flag.
	 */
	Exception error;

	public CCFolderSetLabelsOperation(CCUidSet uids, String username, String source, ArrayList labels, CCIMAPSetLabelsCompletionBlock completeBlock)
	{
		this.uids = uids;
		this.username = username;
		this.source = source;
		this.labels = labels;
		this.completion = completeBlock;
	}

	@Override
	public void cancelOperation()
	{
		super.cancelOperation();

		// Cancel reports (null, false); the block is cleared under the same lock that
		// completeOperation uses.
		synchronized (this)
		{
			if (this.completion != null)
			{
				this.completion.call(null, false);
				this.completion = null;
			}
		}
	}

	@Override
	public void completeOperation()
	{
		super.completeOperation();

		synchronized (this)
		{
			if (this.completion != null)
			{
				// Success is derived from the stored error, so a null error gives (null, true).
				this.completion.call(this.error, this.error == null);
				this.completion = null;
			}
		}
	}

	@Override
	public int priority()
	{
		return 9;
	}

	@Override
	public void runOperation()
	{
		super.runOperation();

		CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(this.username);
		// The copy keeps "\\All" in the caller's list and in toString. The emptiness check below
		// reads the original list, so a list holding only "\\All" passes with an empty copy.
		ArrayList newArray = (ArrayList) this.labels.clone();
		newArray.remove("\\All");

		if (this.source == null || this.uids.size() == 0 || this.labels.isEmpty())
		{
			this.error = new Exception("com.canary.labelsdescription" + "invalid data set for op");
			this.completeOperation();
			return;
		}

		CCIMAPSetLabelsCompletionBlock block = (error, success) ->
		{
			// On error the exception is kept in this.error so completeOperation reports it; only
			// the success path syncs the archive and refreshes the view.
			if (error != null)
			{
				this.error = error;
				if (this.completion != null)
				{
					this.completion.call(error, false);
				}

				error.printStackTrace();
			}
			else
			{
				if (this.completion != null)
				{
					this.completion.call(null, true);
				}

				sessionForOperation().archive().synchronizeServer();

				CanaryCoreViewManager.kViews().refreshMailSelectionView();
			}
			completeOperation();
		};
		session.imap().storeLabel(this.source, this.uids, newArray, block);
	}

	@Override
	public CCSession sessionForOperation()
	{
		return CanaryCoreAccountsManager.kAccounts().accountForUsername(this.username);
	}

	@Override
	public String toString()
	{
		return "Setting labels: " + this.labels;
	}
}
