/*
 * Builds the flat task list from the folder operation recorder. Operations are grouped into parent
 * entries by a display name, and each operation becomes a child row. Idle tasks are added as one
 * more group. The result lists each parent followed by its sorted children, so it mixes
 * CCTaskParentObject and CCTaskObject entries.
 */
package objects;

import classes.CCFolderIdle;

import java.util.ArrayList;
import java.util.HashMap;

import managers.mailcorefolderoperations.CCFolderBaseOperation;
import managers.mailcorefolderoperations.CCFolderOperationsRecorder;
import managers.mailcorefolderoperations.FolderOperationState;

public class CCTasksGenerator {
    public static ArrayList<CCTaskParentObject> fetchTasks() {
        HashMap<String, CCTaskParentObject> taskMappings = new HashMap<String, CCTaskParentObject>();

        // The recorder is asked for its count on every pass, and null slots are skipped.
        for (int i = 0; i < CCFolderOperationsRecorder.kOpRecorder().numOperations(); i++) {
            CCFolderBaseOperation operation = CCFolderOperationsRecorder.kOpRecorder().operationAtIndex(i);
            if (operation == null) {
                continue;
            }


            // The group key is picked through nested ifNullThenDefault calls over the status
            // message, then the operation's string form, then its class name; operations that
            // share the key share one parent.
            String taskName = CCNullSafety.ifNullThenDefault(
                CCNullSafety.ifNullThenDefault(
                    operation.statusMessage(),
                    operation.toString()
                ),
                operation.getClass().toString() // Fallback to class name if none of the above is available.
            );
            CCTaskParentObject parentTask = taskMappings.get(taskName);
            // The first operation seen for a key creates the parent, so numRemaining comes from
            // that operation alone.
            if (parentTask == null) {
                parentTask = new CCTaskParentObject();
                parentTask.taskName = taskName;
                parentTask.numRemaining = operation.numRemaining;
                taskMappings.put(taskName, parentTask);
            }

            CCTaskObject child = new CCTaskObject();
            child.taskDescription = CCNullSafety.ifNullThenDefault(
                operation.toString(),
                CCNullSafety.ifNullThenDefault(
                    operation.getClass().toString(),
                    "(None)"
                )
            );

            // The account comes from the folder session's name, else its username, else the
            // operation's own session username; the folder prefers the localized path. With no
            // folder, both stay null and become "N/A" below.
            if (operation.folder() != null) {
                if (operation.folder().session() != null) {
                    if (operation.folder().session().sessionName() != null) {
                        child.taskAccount = operation.folder().session().sessionName();
                    }
                    else if (operation.folder().session().username() != null) {
                        child.taskAccount = operation.folder().session().username();
                    }
                }
                // Fall back to the operation's own session when the folder's session gives no account name
                if (child.taskAccount == null && operation.sessionForOperation() != null) {
                    child.taskAccount = operation.sessionForOperation().username();
                }
                child.taskFolder = CCNullSafety.ifNullThenDefault(
                    operation.folder().localizedPath(),
                    operation.folder().path()
                );
            }
            if (child.taskAccount == null) {
                child.taskAccount = "N/A";
            }
            if (child.taskFolder == null) {
                child.taskFolder = "N/A";
            }
            child.taskState = folderState(operation.state);


            parentTask.tasks.add(child);
        }

        // Add the idle tasks
        CCTaskParentObject idleTasks = CCFolderIdle.tasks();
        // Stored under the key "Idle", replacing any operation group that had that name.
        if (idleTasks != null) {
            taskMappings.put("Idle", idleTasks);
        }


        // Create the array list
        ArrayList<CCTaskParentObject> parentTasks = new ArrayList<>(taskMappings.values());
        // Parents are ordered by name with String.compareTo, which compares chars, so uppercase
        // names sort before lowercase ones.
        parentTasks.sort((o1, o2) -> o1.taskName.compareTo(o2.taskName));

        // Add all within the single array list.
        ArrayList all = new ArrayList<>();
        for (CCTaskParentObject task : parentTasks) {
            all.add(task);
            // Each parent's children are sorted just before they are appended, so the list reads
            // heading, its rows, then the next heading.
            task.sort();
            all.addAll(task.tasks);
        }


        return all;
    }


    /**
     * Maps an operation state to a display label; any other state, including null, gives "N/A".
     */
    private static String folderState(FolderOperationState state) {
        if (state == FolderOperationState.FOLDER_OPERATION_CREATED) {
            return "Queued";
        }
        else if (state == FolderOperationState.FOLDER_OPERATION_STARTED) {
            return "Running";
        }
        else if (state == FolderOperationState.FOLDER_OPERATION_PAUSED) {
            return "Paused";
        }
        else if (state == FolderOperationState.FOLDER_OPERATION_COMPLETED) {
            return "Completed";
        }

        return "N/A";
    }
}
