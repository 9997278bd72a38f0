// Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-core): the embeddings of one input, one per model head.
package com.google.mediapipe.tasks.components.containers;

import java.util.List;

public final class EmbeddingResult {
    private final List<Embedding> embeddings;

    private EmbeddingResult(List<Embedding> embeddings) {
        this.embeddings = embeddings;
    }

    public static EmbeddingResult create(List<Embedding> embeddings) {
        return new EmbeddingResult(embeddings);
    }

    public List<Embedding> embeddings() {
        return embeddings;
    }
}
