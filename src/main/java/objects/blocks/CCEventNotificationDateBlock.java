/*
 * Functional supplier-style block that takes nothing and returns a Date.
 */
package objects.blocks;

import java.util.Date;

@FunctionalInterface
public interface CCEventNotificationDateBlock {

    Date call();
}
