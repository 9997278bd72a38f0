/*
 * Lets a queued operation report whether another operation can merge into it.
 */
package managers.mailcorefolderoperations;

public interface CCMergeableOperation
{
	public boolean canMergeOp(Object object);
	public void mergeWithOp(Object object);
}
