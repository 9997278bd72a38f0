package objects.exceptions;

/**
 * <h1>CCMissingHostnameException</h1>
 * This exception is thrown when the hostname is required but missing
 */
public class CCMissingHostnameException extends Exception {
    /**
     * Fixed message; this exception carries no caller-supplied detail text.
     */
    public CCMissingHostnameException() { super ("Missing hostname"); }
}
