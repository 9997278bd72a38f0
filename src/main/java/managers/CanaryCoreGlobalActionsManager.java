/*
 * Applies flag changes and folder moves to lists of threads by forwarding them to one shared mail
 * table data source, which must be assigned before any of these calls.
 */
package managers;

import classes.CCMailTableDataSource;

import java.util.ArrayList;

import javax.mail.Flags;

import objects.CCThread;

public class CanaryCoreGlobalActionsManager {
    private static volatile CanaryCoreGlobalActionsManager mInstance = null;
    public CCMailTableDataSource dataSource;

    public static CanaryCoreGlobalActionsManager getInstance() {
        if (mInstance == null) {
            synchronized (CanaryCoreGlobalActionsManager.class) {
                if (mInstance == null) {
                    mInstance = new CanaryCoreGlobalActionsManager();
                }
            }
        }

        return mInstance;
    }

    public static CanaryCoreGlobalActionsManager kActions() {
        return getInstance();
    }

    public void addFlag(Flags flag, ArrayList threads) {
        dataSource.addFlag(flag, threads);
    }

    public boolean hasFlag(Flags flag, ArrayList<CCThread> threadList) {
        // An empty list returns true, so toggleFlag on an empty list takes the remove branch.
        for(CCThread thread: threadList) {
            if(!thread.flags().contains(flag))
                return false;
        }
        return true;
    }

    public void moveThreads(ArrayList<CCThread> list, int i) {
        dataSource.moveThreads(list, i);
    }

    public void removeFlag(Flags flag, ArrayList arrayList) {
        dataSource.removeFlag(flag, arrayList);
    }

    public void toggleFlag(Flags flag, ArrayList threadList) {
        // Decides for the whole list at once: the flag is removed only if every thread has it,
        // otherwise the whole list goes to addFlag. For example, one flagged and one unflagged
        // thread together take the add path.
        if (hasFlag(flag, threadList)) {
            removeFlag(flag, threadList);
        } else {
            addFlag(flag, threadList);
        }
    }
}
