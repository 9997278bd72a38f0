/*
 * Represents one chat question and its streamed answer: the constructor starts a semantic search
 * straight away, and the search callbacks fill in the ray id, context and response. Listeners set
 * later through getBlock receive context updates, each partial response and the final response
 * with headers.
 */
package io.dallelin.android.objects;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import managers.CanaryCoreSemanticSearchManager;
import managers.blocks.CCChatMessageBlock;
import managers.blocks.CCSearchResponseCompletionBlock;

public class CCChatMessage {

    public String message;
    public String rayId;
    public String response;
    public String context;
    public int feedback;
    public ArrayList headers;
    public boolean isHeaderVisible;
    public CCChatMessageBlock contextBlock;
    public CCSearchResponseCompletionBlock responseBlock;

    //
    // MARK: Constructor
    //
    public CCChatMessage(String message, String scope) {
        // Fields start empty rather than null, so equals and the streamed concatenation work
        // before any callback arrives.
        this.message = message;
        this.response = "";
        this.context = "";
        this.rayId = "";
        this.feedback = 0;

        // 1) Search for the message ...
        CanaryCoreSemanticSearchManager.kSemanticSearch().searchResultsForTerm(message, scope, false,
                // a) Handle ray id ...
                (id, suggestions) -> {
                    // Until this callback arrives the ray id is empty, so two messages with the
                    // same text compare equal.
                    this.rayId = id;
                },

                // b) Handle context ...
                context -> {
            this.context = context;

            // 3) Handle on context ...
            if (this.contextBlock != null) {
                // The context block is only called if getBlock has already been called.
                this.contextBlock.call(context);
            }
                },

                // c) Handle text chunk ...
                (text, contexts) -> {
            // Chunks accumulate, so chunks "Hel" then "lo" hand the block "Hel" and then "Hello",
            // each with the completed flag false; chunks that arrive before getBlock are kept but
            // not forwarded.
            this.response = this.response + text;

            // 4) Handle on response ...
            if (this.responseBlock != null) {
                this.responseBlock.call(this.response, null, false);
            }
                },

                // d) Handle completion ...
                (response, headers, contexts, header, ray, pathways, suggestions, forEvaluation, thumbsVisible) -> {
            // The completion result replaces the accumulated text with the final response and
            // stores the headers, then calls the block with the completed flag true.
            this.response = response;
            this.headers = headers;

            // 5) Handle on completed response ...
            if (this.responseBlock != null) {
                this.responseBlock.call(response, headers, true);
            }
                });
    }

    //
    // MARK: Class
    //
    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof CCChatMessage)) {
            return false;
        }

        CCChatMessage message = (CCChatMessage) obj;
        // Equality uses the question text and ray id only; response, context and feedback are
        // ignored.
        return (message.message.equals(this.message)) && (message.rayId.equals(this.rayId));
    }

    public void getBlock(CCChatMessageBlock contextBlock,
                         CCSearchResponseCompletionBlock responseBlock) {
        // Sets the listeners used by the search callbacks from this point on; earlier updates are
        // not replayed.
        this.contextBlock = contextBlock;
        this.responseBlock = responseBlock;
    }

    //
    // MARK: Accessors
    //
    public String getContext() {
        return context;
    }

    public int getFeedback() {
        return feedback;
    }

    public ArrayList getHeaders() {
        return headers;
    }

    public String getMessage() {
        return message;
    }

    public String getRayId() {
        return rayId;
    }

    public String getResponse() {
        return response;
    }

    public boolean isHeaderVisible() {
        return isHeaderVisible;
    }
}
