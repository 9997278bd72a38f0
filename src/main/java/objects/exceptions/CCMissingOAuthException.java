package objects.exceptions;

/**
 * <h1>CCMissingOAuthException</h1>
 * This exception is thrown when the oauth is required but missing
 */
public class CCMissingOAuthException extends Exception {
    /**
     * Fixed message; this exception carries no caller-supplied detail text.
     */
    public CCMissingOAuthException() { super ("Missing oauth"); }
}
