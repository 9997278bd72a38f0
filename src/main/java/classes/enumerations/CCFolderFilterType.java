package classes.enumerations;

/*
 * Class defining the types of filters for IMAP folders
 */

public class CCFolderFilterType {

    // unknown types / no filter
    public static final int kFolderFilterTypeGeneral = 0;

    // GMail basic filters
    public static final int kFolderFilterTypeGmail = 1;

    // Microsoft Focus Filtering
    public static final int kFolderFilterTypeFocus = 2;

}
