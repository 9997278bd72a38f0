/*
 * No-argument functional interface whose single method returns a boolean.
 */
package classes.blocks;

@FunctionalInterface
public interface CCUidSetStopEnumerationBlock {
    public boolean call();
}
