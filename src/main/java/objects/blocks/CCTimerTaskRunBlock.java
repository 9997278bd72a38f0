/*
 * Single-method block with a no-argument run method returning nothing.
 */
package objects.blocks;

public interface CCTimerTaskRunBlock {

    void run();
}
