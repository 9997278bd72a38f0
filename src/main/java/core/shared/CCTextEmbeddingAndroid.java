/*
 * Turns text into MediaPipe embeddings with a sentence-encoder model, converts between MediaPipe
 * Embedding and CCEmbedding, and compares two embeddings by cosine similarity.
 */
package core.shared;

import com.google.mediapipe.tasks.components.containers.Embedding;
import com.google.mediapipe.tasks.text.textembedder.TextEmbedder;

import core.managers.CanaryCoreContextManager;

import objects.CCEmbedding;

import shared.CCLog;
import shared.CCTime;
import shared.impls.CCTextEmbeddingImplementation;

/**
 * Wraps a MediaPipe TextEmbedder, made with the wrapper.
 */
public class CCTextEmbeddingAndroid extends CCTextEmbeddingImplementation {

	/**
	 * The model file is loaded through the application context when the instance is constructed.
	 */
	public TextEmbedder textEmbedder = TextEmbedder.createFromFile(CanaryCoreContextManager.kApplicationContext(), "universal_sentence_encoder.tflite");

	@Override
	public CCEmbedding createEmbedding(String text) {
		// Only the first embedding of the result is kept.
		Embedding e = textEmbedder.embed(text).embeddingResult().embeddings().get(0);
		return embeddingToCCEmbedding(e);
	}

	public Embedding embeddingFromCCEmbedding(CCEmbedding e) {
		Embedding embedding = Embedding.create(
			e.getFloatEmbedding(), e.getQuantizedEmbedding(), e.getHeadIndex(), e.getHeadName()
		);
		return embedding;
	}

	public CCEmbedding embeddingToCCEmbedding(Embedding e) {
		CCEmbedding embedding = new CCEmbedding(e.floatEmbedding(), e.quantizedEmbedding(), e.headIndex(), e.headName());
		return embedding;
	}

	@Override
	public CCEmbedding ensureEmbedding(String text, String sender) {
		// Embeddings are cached per sender, not per text. The text is encoded only when the sender
		// has no embedding yet. Creation time is totalled and logged after every 100th creation.
		if (text != null && sender != null && !text.isEmpty() && !sender.isEmpty()) {
			CCEmbedding embedding = getEmbedding(sender);
			if (embedding == null) {
				double t1 = CCTime.kSystemTime();
				embedding = createEmbedding(text);
				setEmbedding(embedding, sender);
				double t2 = CCTime.kSystemTime();
				this.creationTime += (t2 - t1);
				this.numCreated += 1;
				if ((this.numCreated % 100) == 0) {
					CCLog.d("[Embedding]", "Time: " + this.creationTime + ", Num: " + this.numCreated);
				}
			}
			return getEmbedding(sender);
		}

		return null;
	}

	@Override
	public boolean isVectorSimilar(CCEmbedding a, CCEmbedding b, float threshold) {
		// For example, a cosine of 0.82 with a threshold of 0.8 counts as similar.
		double cos = TextEmbedder.cosineSimilarity(embeddingFromCCEmbedding(a), embeddingFromCCEmbedding(b));
		return (cos >= threshold);
	}
}
