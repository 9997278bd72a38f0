// Stand-in for MediaPipe text tasks (com.google.mediapipe:tasks-text): instead of an on-device model, the text's
// words (or, with none, its characters) are hashed into a fixed-size vector of counts, normalised to length 1,
// so that texts sharing words come out similar.
package com.google.mediapipe.tasks.text.textembedder;

import android.content.Context;

import com.google.mediapipe.tasks.components.containers.Embedding;
import com.google.mediapipe.tasks.components.containers.EmbeddingResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

public class TextEmbedder {
    private static final int DIMENSIONS = 100;

    private TextEmbedder() {
    }

    /** The model file is not read: the stand-in computes its vectors without one. */
    public static TextEmbedder createFromFile(Context context, String modelPath) {
        return new TextEmbedder();
    }

    public TextEmbedderResult embed(String text) {
        List<String> tokens = new ArrayList<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                tokens.add(word);
            }
        }
        if (tokens.isEmpty()) {
            text.codePoints().forEach(c -> tokens.add(new String(Character.toChars(c))));
        }
        float[] vector = new float[DIMENSIONS];
        for (String token : tokens) {
            vector[Math.floorMod(token.hashCode() * 0x9E3779B1, DIMENSIONS)] += 1;
        }
        double norm = 0;
        for (float value : vector) {
            norm += value * value;
        }
        for (int i = 0; norm > 0 && i < DIMENSIONS; i++) {
            vector[i] /= (float) Math.sqrt(norm);
        }
        Embedding embedding = Embedding.create(vector, new byte[0], 0, Optional.empty());
        return new TextEmbedderResult(EmbeddingResult.create(Collections.singletonList(embedding)));
    }

    /** The cosine of the angle between two float embeddings of the same size; 0 when either is all zeros. */
    public static double cosineSimilarity(Embedding u, Embedding v) {
        float[] a = u.floatEmbedding();
        float[] b = v.floatEmbedding();
        if (a.length != b.length) {
            throw new IllegalArgumentException("Cannot compute cosine similarity between embeddings of different sizes");
        }
        double dot = 0;
        double normA = 0;
        double normB = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            normA += a[i] * a[i];
            normB += b[i] * b[i];
        }
        return normA == 0 || normB == 0 ? 0 : dot / Math.sqrt(normA * normB);
    }
}
