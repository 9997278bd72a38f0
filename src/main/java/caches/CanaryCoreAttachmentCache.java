/*
 * Holds one process-wide attachment-cache implementation. It is created lazily by asking the
 * factory manager for the name "kFiles", using double-checked locking on a volatile field, and is
 * handed out through kFiles.
 */
package caches;

import shared.CCFactoryManager;
import shared.impls.CanaryCoreAttachmentCacheImplementation;

public class CanaryCoreAttachmentCache {
    private static volatile CanaryCoreAttachmentCacheImplementation mAttachmentCache;
    private static CanaryCoreAttachmentCacheImplementation getInstance() {
        if (mAttachmentCache == null) {
            synchronized (CanaryCoreAttachmentCacheImplementation.class) {
                if (mAttachmentCache == null) {
                    mAttachmentCache = (CanaryCoreAttachmentCacheImplementation) CCFactoryManager.kFactory().getInstance("kFiles");
                }
            }
        }
        return mAttachmentCache;
    }

    public static CanaryCoreAttachmentCacheImplementation kFiles() {
        return getInstance();
    }

    /**
     * Replaces the shared instance outright. Later kFiles calls return this object instead of
     * building one through the factory.
     */
    public static synchronized void setAttachmentCache(CanaryCoreAttachmentCacheImplementation obj){
        mAttachmentCache = obj;
    }
}
