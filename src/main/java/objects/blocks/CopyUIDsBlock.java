/*
 * Functional callback receiving a List of Long uids followed by an Exception.
 */
package objects.blocks;

import java.util.List;

@FunctionalInterface
public interface CopyUIDsBlock {

    void call(List<Long> uids, Exception error);
}
