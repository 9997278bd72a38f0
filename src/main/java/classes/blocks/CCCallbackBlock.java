/*
 * No-argument void functional interface, so a Runnable-style lambda fits it.
 */
package classes.blocks;

@FunctionalInterface
public interface CCCallbackBlock {

    void call();
}
