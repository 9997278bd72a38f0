/*
 * Callback with no arguments and no result, run when a snooze completes.
 */
package managers.server.blocks;

@FunctionalInterface
public interface CCSnoozeCompletionBlock {
    void call();
}
