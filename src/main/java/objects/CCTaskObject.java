/*
 * Holds one row of the task list: a single folder operation, described by its folder, account,
 * description and state strings. CCTasksGenerator fills the fields, and CCTaskParentObject.sort
 * orders the rows with compareTo.
 */
package objects;

public class CCTaskObject {
    public String taskFolder;
    public String taskAccount;
    public String taskDescription;
    public String taskState;



    /**
     * Orders by state, then account, then folder, each by plain String comparison; the description
     * plays no part. For example, state "Completed" sorts before "Running" whatever the accounts
     * are. State, account and folder must be non-null on both sides.
     */
    public int compareTo(CCTaskObject taskObject) {
        int compare = taskState.compareTo(taskObject.taskState);

        if (compare != 0) {
            return compare;
        }
        else {
            compare = taskAccount.compareTo(taskObject.taskAccount);
            if (compare != 0) {
                return compare;
            }
            else {
                compare = taskFolder.compareTo(taskObject.taskFolder);
                if (compare != 0) {
                    return compare;
                }
            }
        }

        return 0;
    }

    /**
     * Equality uses description, account and folder, compared null-tolerantly; state is ignored,
     * so a queued row and a running row for the same operation are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof CCTaskObject)) {
            return false;
        }

        CCTaskObject taskObject = (CCTaskObject) obj;

        if (!CCNullSafety.nullSafeEquals(taskDescription, taskObject.taskDescription)) {
            return false;
        }
        else if (!CCNullSafety.nullSafeEquals(taskAccount, taskObject.taskAccount)) {
            return false;
        }
        else if (!CCNullSafety.nullSafeEquals(taskFolder, taskObject.taskFolder)) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * XORs the class-name hash with the hashes of the non-null fields that equals uses; since XOR
     * ignores order, swapping the account and folder values gives the same hash.
     */
    @Override
    public int hashCode() {
        int hashCode = getClass().toString().hashCode();
        if (taskDescription != null) {
            hashCode = hashCode ^ taskDescription.hashCode();
        }
        if (taskAccount != null) {
            hashCode = hashCode ^ taskAccount.hashCode();
        }
        if (taskFolder != null) {
            hashCode = hashCode ^ taskFolder.hashCode();
        }
        return hashCode;
    }


    @Override
    public String toString() {
        return taskDescription;
    }
}
