package objects.exceptions;

/**
 * <h1>StoreNotFoundException</h1>
 * This exception is thrown when a store can not be found
 */
public class StoreNotFoundException extends Exception {
    /**
     * Fixed message; this exception carries no caller-supplied detail text.
     */
    public StoreNotFoundException() { super("Store not found"); }
}
