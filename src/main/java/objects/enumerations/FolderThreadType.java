/*
 * Integer codes for folder thread sets, numbered without gaps from all threads at 0 through
 * scheduled at 7.
 */
package objects.enumerations;

public class FolderThreadType {

    // Folder thread types
    public final static int FOLDER_THREAD_TYPE_ALL = 0;
    public final static int FOLDER_THREAD_TYPE_VALID = 1;
    public final static int FOLDER_THREAD_TYPE_TRASH = 2;
    public final static int FOLDER_THREAD_TYPE_SNOOZED = 3;
    public final static int FOLDER_THREAD_TYPE_ARCHIVE = 4;
    public final static int FOLDER_THREAD_TYPE_OUTBOX = 5;
    public final static int FOLDER_THREAD_TYPE_SEARCHED = 6;
    public final static int FOLDER_THREAD_TYPE_SCHEDULED = 7;

}
