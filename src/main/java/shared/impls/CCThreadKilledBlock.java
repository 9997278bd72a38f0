package shared.impls;

/**
 * Small interface that is called when a thread is killed.
 */
public interface CCThreadKilledBlock {
    /**
     * Takes no arguments, so implementors must capture any state they need.
     */
    void call();
}
