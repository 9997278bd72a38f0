/*
 * Declares one no-argument method with no result, so lambdas can implement it.
 */
package io.dallelin.android.objects.blocks;

public interface CCIMAPRemoveHeader {
    void call();
}
