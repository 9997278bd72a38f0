/*
 * Wraps a Runnable so it can be run later, on the caller's thread, through runOperation.
 */
package objects;

public class CCEnterpriseOperation {
    private final Runnable op;

    public CCEnterpriseOperation(final Runnable op) {
        this.op = op;
    }

    public void runOperation() {
        this.op.run();
    }
}
