/*
 * Runs a search over a set of mail folders and reports its progress until it is complete or ten
 * seconds have passed. resume() collects the folders to search: the inbox, sent and archive of
 * each enabled session, plus the active folder or group when its session is among those searched.
 * It then starts one searchForDict call per folder and registers with the drawing timer. update()
 * calls validate() about once per accumulated second, and validate() tells the delegate about
 * progress changes and ends the task. The subtask counters are shared between resume() and the
 * search callbacks, so they change only through the synchronized helpers.
 */
package objects;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import managers.CCSearchTaskDelegate;
import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreActiveManager;
import managers.CanaryCoreDrawingManager;
import managers.mailcorefolderoperations.CCFolderSynchronizationManager;
import managers.render.CCUpdateDelegate;

import shared.CCTime;
import shared.impls.CCUtilityManagerImplementation;

public class CCSearchTask implements CCUpdateDelegate
{
    public CCSearchTaskDelegate delegate;
    public float progress;
    /**
     * kMD5 of a random UUID, passed to every searchForDict call so the results of the search are
     * tied to this task.
     */
    public String uid = CCUtilityManagerImplementation.kMD5(UUID.randomUUID().toString());

    /**
     * The same dictionary is handed to each folder search and read back by progressForSearchDict
     * in getProgress().
     */
    private ConcurrentHashMap<String,ArrayList<String>> searchDict;
    private CCSession session;

    private boolean hasFinished;

    private ArrayList<CCFolder> searchedFolders;
    private double accumDt, lastProgress, startDt;
    /**
     * uidSubtasks counts searches still pending and uidSubtasksTotal counts every search started;
     * being floats, they divide without truncation in getProgress().
     */
    private float uidSubtasks, uidSubtasksTotal;

    public CCSearchTask(ConcurrentHashMap<String,ArrayList<String>> searchDict_,
                        CCSession session_)
    {
        searchDict = searchDict_;
        session = session_;
        searchedFolders = new ArrayList<>();
        lastProgress = accumDt = 0;
    }

    private synchronized void decrementSubtasks()
    {
        uidSubtasks --;
    }

    private synchronized void incrementSubtasks()
    {
        uidSubtasks ++;
        uidSubtasksTotal ++;
    }

    /**
     * Returns the folder so the caller can record it in its list, and returns null without
     * starting a subtask when there is no folder.
     */
    private CCFolder searchFolder(CCFolder folder,
                                  WeakReference<CCSearchTask> weakSelf)
    {
        if (folder == null)
        {
            return null;
        }

        incrementSubtasks();

        CCFolderSynchronizationManager.kSync().searchForDict(searchDict,
                                                             uid,
                                                             folder,
                                                             (uids)->
        {
            // The callback holds only the weak reference, so a pending search does not keep this
            // task alive; if the task is gone, the decrement is skipped.
            if (weakSelf.get() != null)
            {
                weakSelf.get().decrementSubtasks();
            }
        });

        return folder;
    }

    /**
     * Takes the current getProgress() into the public progress field. The delegate hears of a
     * subtask only when it changed since the last check, so delegate must be set before resume.
     */
    private void validate()
    {
        progress = getProgress();

        /// Ensure progress updates
        if (((double)progress) != lastProgress)
        {
            lastProgress = (double)progress;

            // Skipped when the value is unchanged, so a stalled search does not send repeated
            // updates.
            delegate.taskDidFinishSubtask(this);
        }

        /// Terminate search in 10 seconds...
        if (progress >= 1 ||
            CCTime.kSystemTime()-startDt > 10)
        {
            /// Unregister timer...
            CanaryCoreDrawingManager.kTimer().unregisterUpdateDelegate(this);

            /// Done
            hasFinished = true;
            // hasFinished is set first, so the delegate reads 1 from getProgress() inside this
            // callback.
            delegate.taskDidFinish(this);
        }
    }

    /// MARK: - Progress

    public float getProgress()
    {
        /// Return 1 for finished items
        if (hasFinished)
        {
            return 1;
        }

        // Share of searches that have called back, e.g. 6 started with 2 pending gives (6-2)/6 ≈
        // 0.667; max(1, …) gives 0 rather than NaN before any search starts.
        float downloadProgress = (uidSubtasksTotal-uidSubtasks)/Math.max(1,uidSubtasksTotal);
        float searchProgress = 0;

        for(CCFolder folder : searchedFolders)
        {
            searchProgress += folder.index.searchIndex.progressForSearchDict(searchDict);
        }

        searchProgress /= Math.max(1,searchedFolders.size());

        // Equal weight to both halves, e.g. download 0.667 and search progress 0.5, 1 and 0 over
        // three folders averaging 0.5, so the result is (0.667+0.5)/2 ≈ 0.583.
        return (downloadProgress+searchProgress)/2;
    }

	/// MARK: - Resume


    public void resume()
	{
		ArrayList<CCFolder> searchFolders = new ArrayList<>();
		/// Enabled accounts
		ArrayList<CCSession> searchSessions;

		/// Search single session
		if (session != null)
		{
			// A session given to the constructor limits the search to that session; null means
			// every enabled account.
			searchSessions = CCNullSafety.newList(session);
		}
		else
		{
			searchSessions = CanaryCoreAccountsManager.kAccounts().enabledAccounts();
		}

		/// Weak reference for safety
		WeakReference<CCSearchTask> weakSelf = new WeakReference<>(this);

		/// Search the primary folders
		for (CCSession searchSession : searchSessions)
		{
			if (searchSession.isEnabled())
			{
				// Each enabled session adds up to three folders; a session that lacks one of them
				// adds no subtask for it.
				CCNullSafety.putList(searchFolders, searchFolder(searchSession.inbox(),
						weakSelf));
				CCNullSafety.putList(searchFolders, searchFolder(searchSession.sent(),
						weakSelf));
				CCNullSafety.putList(searchFolders, searchFolder(searchSession.archive(),
						weakSelf));
			}
		}

		/// Search your current unified or active folder
		CanaryCoreActiveManager.kCore().withActiveFolder((object)->
		{
			/// Skip folder types 1, 7 and 2
			if (object.type() != 1 &&
                object.type() != 7 &&
                    object.type() != 2)
            {
                // Any object that is not a CCFolder is cast to CCFolderGroup, so the active object
                // must be one of the two.
                if (object instanceof CCFolder)
                {
                    CCFolder folder = (CCFolder)object;

                    if (searchSessions.contains(folder.session()))
                    {
                        CCNullSafety.putList(searchFolders, searchFolder(folder,
                                                                         weakSelf));
                    }
                }
                else
                {
                    CCFolderGroup group = (CCFolderGroup)object;

                    for (CCFolder folder : group.outlineFoldersCopy())
                    {
                        /// Search for the users session
                        if (searchSessions.contains(folder.session()))
                        {
                            CCNullSafety.putList(searchFolders, searchFolder(folder,
                                                                             weakSelf));
                        }
                    }
                }
            }
		});

		/// Copy search folders
		searchedFolders = searchFolders;

		/// Start the timeout clock
        startDt = CCTime.kSystemTime();

		/// Register with the draw manager
		CanaryCoreDrawingManager.kTimer().registerUpdateDelegate(this);
	}

    /// MARK: - Update

    @Override
    public void update(double dt)
    {
        // accumDt adds up frame times, so validate() runs once the total passes 1 and then the
        // count starts from zero again.
        accumDt += dt;

        /// Validate progress and handle termination after 10 seconds
        if (accumDt > 1)
        {
            accumDt = 0;

            validate();
        }
    }
}
