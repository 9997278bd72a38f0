/*
 * Groups task rows under one heading: tasks holds the children, and taskName is both the heading
 * and the identity. CCTasksGenerator copies numRemaining from the first operation it puts in the
 * group.
 */
package objects;

import java.util.ArrayList;

public class CCTaskParentObject {
    public ArrayList<CCTaskObject> tasks = new ArrayList<CCTaskObject>();
    public String taskName;
    public int numRemaining;



    /**
     * Two groups are equal when their names match; children and counts are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof CCTaskParentObject)) {
            return false;
        }

        CCTaskParentObject taskParentObject = (CCTaskParentObject) obj;
        if (!CCNullSafety.nullSafeEquals(taskName, taskParentObject.taskName)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return getClass().toString().hashCode() ^
                taskName.hashCode()
                ;
    }

    /**
     * Sorts the children in place with CCTaskObject.compareTo.
     */
    public void sort() {
        tasks.sort((o1, o2) -> o1.compareTo(o2));
    }


    @Override
    public String toString() {
        return taskName;
    }
}
