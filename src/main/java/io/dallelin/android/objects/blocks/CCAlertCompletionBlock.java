/*
 * Single no-argument callback interface, usable as a lambda or method reference.
 */
package io.dallelin.android.objects.blocks;

@FunctionalInterface
public interface CCAlertCompletionBlock {

    void call();
}
