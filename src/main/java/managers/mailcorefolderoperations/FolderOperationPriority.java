/*
 * Integer priority levels rising from 1 for very low through 3, 5, 7 and 9 to 10 for highest; the
 * sent-message check reports 9.
 */
package managers.mailcorefolderoperations;

public class FolderOperationPriority
{
    public static final int FOLDER_OPERATION_PRIORITY_VERY_LOW = 1;
    public static final int FOLDER_OPERATION_PRIORITY_LOW = 3;
    public static final int FOLDER_OPERATION_PRIORITY_NORMAL = 5;
    public static final int FOLDER_OPERATION_PRIORITY_HIGH = 7;
    public static final int FOLDER_OPERATION_PRIORITY_VERY_HIGH = 9;
    public static final int FOLDER_OPERATION_PRIORITY_HIGHEST = 10;


}
