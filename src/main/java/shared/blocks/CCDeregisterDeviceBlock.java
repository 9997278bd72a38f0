/*
 * Functional callback with no arguments and no result.
 */
package shared.blocks;

@FunctionalInterface
public interface CCDeregisterDeviceBlock {
    void call();
}
