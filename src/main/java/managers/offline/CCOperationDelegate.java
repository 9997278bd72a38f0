/*
 * Callbacks reporting an operation's failure with its exception, or its success.
 */
package managers.offline;

public interface CCOperationDelegate {
    void operation(Object sender, Exception e);
    void operationDidSucceed(Object sender);
}
