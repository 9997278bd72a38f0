package objects.exceptions;

/**
 * <h1>CCIMAPDisconnectedException</h1>
 * This exception is thrown when Canary Core has detected a disconnect
 */
public class CCIMAPDisconnectedException extends Exception {
    /**
     * Default message, used when no detail about the disconnect is given.
     */
    public CCIMAPDisconnectedException() { super("Connection is not alive"); }
    public CCIMAPDisconnectedException(String message) { super(message); }
}
