/*
 * Defines fixed integer request codes, 1001 to 1009 plus 9999, as shared constants that other code
 * refers to by name.
 */
package core;

public class CCIntentHelper {
    public static final int GET_FILE_REQUEST_CODE = 1001;
    public static final int GET_AUTH_REQUEST_CODE = 1002 ;
    public static final int GET_PHOTO_FROM_LIBRARY_REQUEST_CODE = 1003 ;
    public static final int GET_PHOTO_FROM_CAMERA_REQUEST_CODE = 1004 ;
    public static final int GET_CAMERA_REQUEST_CODE = 1005;
    public static final int APP_UPDATE_REQUEST_CODE = 1006;
    public static final int APP_ACTION_SAVE_QR_REQUEST_CODE = 1008;
    public static final int APP_ACTION_EXPORT_KEY_CODE = 1009;
    public static final int APP_ACTION_SAVE_ATTACHMENT_REQUEST_CODE = 9999;

    /**
     * This code is neither final nor a constant, so any code can reassign it; its starting value
     * of 1007 fills the gap between 1006 and 1008.
     */
    public static int BioAuthRequestCode = 1007;
}
