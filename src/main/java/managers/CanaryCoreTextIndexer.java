/*
 * Lazily fetches the text indexer from the factory under the key "kTextIndexer" and returns that
 * one instance from kTextIndexer(). The volatile field and the second null check inside the lock
 * stop concurrent first callers from creating two instances.
 */
package managers;

import shared.CCFactoryManager;
import shared.impls.CCTextIndexerImplementation;

public class CanaryCoreTextIndexer {

    private static volatile CCTextIndexerImplementation mTextIndexer;

    private static CCTextIndexerImplementation getInstance() {
        // Only allow one instance of text indexer to be created
        if (mTextIndexer == null) { // check 1
            synchronized (CCTextIndexerImplementation.class) {
                if (mTextIndexer == null) // check 2
                    mTextIndexer =
                            (CCTextIndexerImplementation) CCFactoryManager.kFactory().
                                    getInstance("kTextIndexer");
            }
        }
        return mTextIndexer;
    }

    public static CCTextIndexerImplementation kTextIndexer() {
        return getInstance();
    }

}
