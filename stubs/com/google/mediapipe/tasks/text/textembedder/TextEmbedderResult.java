// Stand-in for MediaPipe text tasks (com.google.mediapipe:tasks-text): what TextEmbedder.embed returns.
package com.google.mediapipe.tasks.text.textembedder;

import com.google.mediapipe.tasks.components.containers.EmbeddingResult;

public final class TextEmbedderResult {
    private final EmbeddingResult embeddingResult;

    TextEmbedderResult(EmbeddingResult embeddingResult) {
        this.embeddingResult = embeddingResult;
    }

    public EmbeddingResult embeddingResult() {
        return embeddingResult;
    }
}
