package objects.exceptions;

/**
 * <h1>IdleInterruptedException</h1>
 * This exception represents an idle interruption by the user
 */
public class IdleInterruptedException extends Exception {
    /**
     * Fixed message; this exception carries no caller-supplied detail text.
     */
    public IdleInterruptedException() { super("Idle Interrupted by User"); }
}
