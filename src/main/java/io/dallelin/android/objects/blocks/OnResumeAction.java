/*
 * Functional callback with one no-argument method and no return value.
 */
package io.dallelin.android.objects.blocks;

@FunctionalInterface
public interface OnResumeAction {

    void call();
}
