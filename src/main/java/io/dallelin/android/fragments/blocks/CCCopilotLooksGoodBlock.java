package io.dallelin.android.fragments.blocks;

import java.util.HashMap;

/**
 * Receives the generated text under "result" and the subject under "subject".
 */
public interface CCCopilotLooksGoodBlock {
    public abstract void call(HashMap<String, String> linked);
}
