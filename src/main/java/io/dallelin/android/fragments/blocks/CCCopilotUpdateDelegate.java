/*
 * Extends the adjust delegate with generation callbacks. These cover registering a completion
 * block, receiving a CCCopilotResult, try-again, suggestion, reply-option and looks-good presses,
 * fragment dismissal, and a fragment update request carrying a string.
 */
package io.dallelin.android.fragments.blocks;

import java.util.HashMap;

import objects.CCCopilotResult;

public interface CCCopilotUpdateDelegate extends CCCopilotAdjustDelegate {
    public abstract void onGenerateComplete(CCCopilotGenerateCompleteBlock block);
    public abstract void didGenerateTryAgain();
    public abstract void didPressSuggestion(String suggestion);
    public abstract void didPressReplyOption(int opt);
    /**
     * Takes a raw HashMap, so the key and value types are not checked at compile time.
     */
    public abstract void didPressLooksGood(HashMap link);
    public abstract void dismissFragment();
    public abstract void needToUpdateFragment(String string);
    public abstract void didGenerateComplete(CCCopilotResult result);
}
