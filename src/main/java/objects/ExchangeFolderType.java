/*
 * Folder type names; ExchangeFolderTypeIdentifier returns one of these, and CUSTOM for any folder
 * it cannot match.
 */
package objects;

/**
 * Names of the different types of Exchange folders.
 */
public class ExchangeFolderType {
    public static final String INBOX = "INBOX";
    public static final String SENT = "SENT";
    public static final String DRAFTS = "DRAFTS";
    public static final String ARCHIVE = "ARCHIVE";
    public static final String DELETED_ITEMS = "DELETED_ITEMS";
    public static final String JUNK = "JUNK";
    public static final String CUSTOM = "CUSTOM";
}
