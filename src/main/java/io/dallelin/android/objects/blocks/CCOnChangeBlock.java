package io.dallelin.android.objects.blocks;

/**
 * Single-method callback, so it can be passed as a lambda.
 */
@FunctionalInterface
public interface CCOnChangeBlock {

    /**
     * @param identifier the identifier of the change
     */
    void call(String identifier);
}
