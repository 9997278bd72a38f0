/*
 * Lambda-compatible callback reporting a refresh outcome as one boolean.
 */
package managers.firebase.blocks;

public interface CCRefreshCompletionBlock {
    void call(boolean status);
}
