/*
 * No-argument callback run when unlocking the PGP feature fails.
 */
package managers.blocks;

public interface PGPFeatureUnlockFailureBlock {
	abstract public void call();
}
