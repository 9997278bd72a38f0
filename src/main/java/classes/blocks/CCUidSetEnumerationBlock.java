/*
 * Consumer of one primitive long uid per call, returning nothing.
 */
package classes.blocks;

@FunctionalInterface
public interface CCUidSetEnumerationBlock {
    public void call(long uid);
}
