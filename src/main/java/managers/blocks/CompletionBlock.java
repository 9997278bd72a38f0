/*
 * Functional callback taking a boxed Boolean success, so null can also be passed.
 */
package managers.blocks;

@FunctionalInterface
public interface CompletionBlock {

	public abstract void call(Boolean success);
	
}
