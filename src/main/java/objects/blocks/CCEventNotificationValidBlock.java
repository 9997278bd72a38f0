/*
 * Functional supplier-style block that takes no arguments and returns a boolean.
 */
package objects.blocks;

@FunctionalInterface
public interface CCEventNotificationValidBlock {

    boolean call();
}
