/*
 * Named states for a folder operation; the enum defines no transitions between them.
 */
package managers.mailcorefolderoperations;

public enum FolderOperationState
{
    FOLDER_OPERATION_CREATED,
    FOLDER_OPERATION_PAUSED,
    FOLDER_OPERATION_STARTED,
    FOLDER_OPERATION_COMPLETED,
    FOLDER_OPERATION_MERGED
}
