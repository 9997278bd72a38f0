package io.dallelin.android.fragments.blocks;

import java.util.HashMap;

/**
 * The map is a raw HashMap, so the compiler does not check its key and value types.
 */
public interface CCCopilotLooksGoodBlock {
    public abstract void call(HashMap linked);
}
