/*
 * Functional callback receiving one String, passed as theme, returning nothing.
 */
package io.dallelin.android.objects.blocks;

@FunctionalInterface
public interface CCUpdateTemplateBlock {

    void call(String theme);
}
