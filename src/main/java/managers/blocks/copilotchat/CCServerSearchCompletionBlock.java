/*
 * No-argument callback, usable as a lambda, that carries no data.
 */
package managers.blocks.copilotchat;

@FunctionalInterface
public interface CCServerSearchCompletionBlock {
    void call();
}
