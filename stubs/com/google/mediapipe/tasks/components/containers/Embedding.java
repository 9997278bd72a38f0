// Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-core): one embedding vector and the head it came from.
package com.google.mediapipe.tasks.components.containers;

import java.util.Optional;

/**
 * Keeps the given arrays themselves and does no checks on them.
 */
public final class Embedding {
    private final float[] floatEmbedding;
    private final byte[] quantizedEmbedding;
    private final int headIndex;
    private final Optional<String> headName;

    private Embedding(float[] floatEmbedding, byte[] quantizedEmbedding, int headIndex, Optional<String> headName) {
        this.floatEmbedding = floatEmbedding;
        this.quantizedEmbedding = quantizedEmbedding;
        this.headIndex = headIndex;
        this.headName = headName;
    }

    public static Embedding create(float[] floatEmbedding, byte[] quantizedEmbedding, int headIndex, Optional<String> headName) {
        return new Embedding(floatEmbedding, quantizedEmbedding, headIndex, headName);
    }

    public float[] floatEmbedding() {
        return floatEmbedding;
    }

    public byte[] quantizedEmbedding() {
        return quantizedEmbedding;
    }

    public int headIndex() {
        return headIndex;
    }

    public Optional<String> headName() {
        return headName;
    }
}
