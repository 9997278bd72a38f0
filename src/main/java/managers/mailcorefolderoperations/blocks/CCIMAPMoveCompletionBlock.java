/*
 * Functional callback for a move that receives an Exception, a cancel flag and an untyped
 * ConcurrentHashMap of uids.
 */
package managers.mailcorefolderoperations.blocks;

import java.util.concurrent.ConcurrentHashMap;

@FunctionalInterface
public interface CCIMAPMoveCompletionBlock
{
    void call(Exception error, boolean cancel, ConcurrentHashMap uids);


}
