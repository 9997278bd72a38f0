/*
 * Integer folder type codes split by sign, with 0 for unassigned, positive values for physical
 * folders, negative values for virtual and other kinds, and -100 set far below the rest.
 */
package objects.enumerations;

public class FolderType {

    // Folder types
    public final static int FOLDER_TYPE_UNASSIGNED = 0;
    // Physical folders
    public final static int FOLDER_TYPE_INBOX = 1;
    /**
     * Physical codes run 1 to 7 without gaps after unassigned at 0.
     */
    public final static int FOLDER_TYPE_SENT = 2;
    public final static int FOLDER_TYPE_DRAFTS = 3;
    public final static int FOLDER_TYPE_STARRED = 4;
    public final static int FOLDER_TYPE_JUNK = 5;
    public final static int FOLDER_TYPE_TRASH = 6;
    public final static int FOLDER_TYPE_ARCHIVE = 7;
    // Virtual folders
    public final static int FOLDER_TYPE_LOCAL = -1;
    public final static int FOLDER_TYPE_LOCAL_STARRED = -2;
    public final static int FOLDER_TYPE_LOCAL_SEARCH = -3;
    public final static int FOLDER_TYPE_LOCAL_SMART = -4;
    public final static int FOLDER_TYPE_LOCAL_OUTBOX = -5;
    public final static int FOLDER_TYPE_LOCAL_SNOOZED = -6;
    /**
     * Virtual codes run from -1 down to -7 without gaps, and the shared-folder code continues the
     * run at -8.
     */
    public final static int FOLDER_TYPE_LOCAL_SCHEDULED = -7;
    // Miscellaneous
    public final static int FOLDER_TYPE_SHARED_FOLDER = -8;
    // Special
    public final static int FOLDER_TYPE_NEEDS_INITIALIZE = -100;

}
