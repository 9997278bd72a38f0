/*
 * Functional callback taking one arbitrary Object argument and returning nothing.
 */
package io.dallelin.android.objects.blocks;

@FunctionalInterface
public interface CCSnippetObjectBlock {

    void call(Object object);
}
