/*
 * Serves avatar image bytes from a bounded in-memory LRU layer over PNG files on disk, and
 * downloads images by blocking on an asynchronous network request. Reads try memory, then disk,
 * and copy disk hits into memory. Writes always reach disk but fill memory only on Android. The
 * lazily created shared instance registers with the memory manager, which can trim its memory
 * layer.
 */
package managers.images;

import classes.CCImageSaver;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import managers.CanaryCoreNetworkManager;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCCallback;
import objects.CCLruCache;
import objects.CCPlatformType;

import okhttp3.Request;

import shared.impls.CCMemoryManagerImplementation;

public class CCImageCache {
    private static volatile CCImageCache mInstance = null;
    protected static String directory = "AvatarImage";

    /**
     * The capacity is 4 * 1024 * 1024 = 4,194,304, in whatever unit this cache sizes its entries
     * by.
     */
    protected CCLruCache<String, byte []> bytesLruCache = new CCLruCache<String, byte []>(4 * 1024 * 1024);

    public CCImageCache() {
        CCMemoryManagerImplementation.subscribeToMemoryEvent(this::freeCache);
    }

    public static CCImageCache getCache() {
        return getInstance();
    }

    public static CCImageCache getInstance() {
        if (mInstance == null) {           // Single Checked
            synchronized (CCImageCache.class) {
                if (mInstance == null) // Double checked
                    mInstance = new CCImageCache();
            }
        }
        return mInstance;
    }

    private byte[] loadImageFromDirectory(String element, String directoryName) {
        byte[] image = CCImageSaver.kImageSaver().getImageSaver()
                .setFileName(element + ".png")
                .setDirectoryName(directoryName)
                .load();

        return image;
    }

    private void saveImage(String element, String directoryName, byte [] data) {
        CCImageSaver.kImageSaver().getImageSaver()
                .setFileName(element + ".png")
                .setDirectoryName(directoryName)
                .save(data);
    }

    /***
     Fetches the image synchronously, make sure the call is made on background thread because its synchronous.
     @param   url String to be downloaded.
     */
    public byte[] fetch(String url) {
        try {
            AtomicReference<byte[]> ref = new AtomicReference<byte[]>();
            // A one-permit semaphore is taken here so that the second acquire below blocks until a
            // callback releases it.
            Semaphore mSemaphore = new Semaphore(1);
            mSemaphore.acquire();
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            // On success the body bytes are stored before the release; on failure only the release
            // happens, which leaves the result null.
            CCCallback callback = new CCCallback((call, rawResponse) -> {
                ref.set(rawResponse.body().bytes());
                mSemaphore.release();
            }, (call, e1) -> {
                mSemaphore.release();
            });
            CanaryCoreNetworkManager.kNetwork().add(request, callback);
            // Waits for either callback, then gives the permit back; an interrupt while waiting
            // returns null.
            mSemaphore.acquire();
            mSemaphore.release();
            return ref.get();
        } catch (InterruptedException e) {
            return null;
        }
    }

    public void freeCache(double percentToFree) {
        // A fraction of 1.0 empties the memory layer; any other fraction keeps the remainder, so
        // size 1,000,000 with 0.25 trims to 750,000.
        if (percentToFree == 1.0f) {
            // Trim
            bytesLruCache.evictAll();
        } else {
            double currentSize = (double) bytesLruCache.size();
            bytesLruCache.trimToSize((int) (currentSize - currentSize * percentToFree));
        }
    }

    public byte[] get(String key) {
        byte [] imageData = bytesLruCache.get(key);
        if (imageData != null) {
            return imageData;
        } else {
            // A memory miss falls back to disk, and a disk hit is cached in memory for the next
            // call; null means neither layer has it.
            imageData = loadImageFromDirectory(key, directory);
            if (imageData != null) {
                bytesLruCache.put(key, imageData);
                return imageData;
            } else {
                return null;
            }
        }
    }

    public void put(String key, byte[] image) {
        if (key == null || image == null) {
            return;
        }
        // Only Android fills the memory layer here; other platforms rely on the disk copy until a
        // get loads it.
        if (CCPlatformType.ANDROID == CanaryCorePreferencesManager.platformType) {
            bytesLruCache.put(key, image);
        }
        saveImage(key, directory, image);
    }
}
