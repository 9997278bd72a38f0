package objects.exceptions;

/**
 * <h1>TransportNotFoundException</h1>
 * This exception is thrown when a transport can not be found
 */
public class TransportNotFoundException extends Exception {
    /**
     * Fixed message; this exception carries no caller-supplied detail text.
     */
    public TransportNotFoundException() { super("Transport not found"); }
}
