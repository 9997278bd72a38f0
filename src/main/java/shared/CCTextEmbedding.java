package shared;

import shared.impls.CCTextEmbeddingImplementation;

// CCTextEmbedding gives access to the platform's text embedder
public class CCTextEmbedding {
    static volatile CCTextEmbeddingImplementation mInstance;

    /**
     * Resolved once from the factory under "kEmbeddings". Throws through kFactory if no factory has
     * been set yet.
     */
    private static CCTextEmbeddingImplementation getInstance() {
        if (mInstance == null) {
            synchronized (CCTextEmbeddingImplementation.class) {
                if (mInstance == null) {
                    // mInstance is created by the platform's factory
                    mInstance =
                            (CCTextEmbeddingImplementation) CCFactoryManager
                                    .kFactory()
                                    .getInstance("kEmbeddings");
                }
            }
        }

        return mInstance;
    }

    public static CCTextEmbeddingImplementation kEmbeddings() {
        return getInstance();
    }
}
