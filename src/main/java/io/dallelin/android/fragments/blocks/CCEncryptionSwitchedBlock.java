/*
 * Functional interface with one no-argument call, so a lambda can implement it.
 */
package io.dallelin.android.fragments.blocks;

@FunctionalInterface
public interface CCEncryptionSwitchedBlock {
    public abstract void call();
}
