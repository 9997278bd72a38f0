package objects.exceptions;

/**
 * <h1>CCMissingUsernameException</h1>
 * This exception is thrown when the username is required but missing
 */
public class CCMissingUsernameException extends Exception {
    /**
     * Fixed message; this exception carries no caller-supplied detail text.
     */
    public CCMissingUsernameException() { super ("Missing username"); }
}
