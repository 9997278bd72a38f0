/*
 * Callback that receives a single double value.
 */
package shared.blocks;

public interface MemoryEventBlock {
    void call(double response);
}
