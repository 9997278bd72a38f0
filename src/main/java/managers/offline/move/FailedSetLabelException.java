/*
 * Error reported when a label change fails without an exception.
 */
package managers.offline.move;

public class FailedSetLabelException extends Exception {
    public FailedSetLabelException() {
        super("failed to set labels");
    }
}
