package objects;

/**
 * Called once an OAuth validation or token refresh has finished.
 */
@FunctionalInterface
public interface AuthenticationCompletionBlock {
    void call(boolean success);
}
