package objects.exceptions;

/**
 * <h1>CCInvalidCredentialsException</h1>
 * This exception indicates that the client requested a re-login
 */
public class CCInvalidCredentialsException extends Exception {
    /**
     * Fixed message; this exception carries no caller-supplied detail text.
     */
    public CCInvalidCredentialsException() { super("Client requested re-login"); }
}
