/*
 * Saves to the realm store, in one batch, only the folders whose serialized hash changed since
 * their last save or that were never persisted. The new hash is recorded before the save call.
 */
package managers.mailcorefolderoperations;

import java.util.ArrayList;

import objects.CCFolder;
import objects.CCSession;

import shared.CCLog;
import shared.CCRealm;

public class CCFoldersPersistOperation extends CCFolderBaseOperation
{
	ArrayList<CCFolder> folders;
	public CCFoldersPersistOperation(ArrayList folders)
	{
		this.folders = folders;
	}

	@Override
	public int priority()
	{
		return 1;
	}

	@Override
	public void runOperation()
	{
		super.runOperation();

		ArrayList toSave = new ArrayList();
		for (CCFolder folder : this.folders)
		{
			int currHash = folder.serializedHash();

			// For example, a persisted folder with hash 42 and last persisted hash 42 is skipped.
			if ((currHash != folder.lastPersistedHash()) || !folder.isPersisted)
			{
				folder.setLastPersistedHash(currHash);
				toSave.add(folder);
			}
		}


		if (toSave.size() > 0)
		{
			CCRealm.kRealm().saveFolders(toSave);
		}

		this.completeOperation();
	}

	@Override
	public CCSession sessionForOperation()
	{
		// Returns the first non-null folder session, logging once for each folder without one
		// before it; returns null if no folder has a session.
		for (CCFolder folder : this.folders)
		{
			if (folder.session() != null)
			{
				return folder.session();
			}

			CCLog.e("Sync", "This folder should not be null");
		}

		return null;
	}

	@Override
	public String toString()
	{
		return "Persisting folders";
	}
}
