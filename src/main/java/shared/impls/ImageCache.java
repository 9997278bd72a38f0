package shared.impls;

import objects.CCLruCache;

//This a simple image cache. It is sized by allocation in bytes.
class ImageCache  extends CCLruCache<String, byte[]> {

    public ImageCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, byte[] value) {
        // Each entry counts its byte length, so maxSize limits total bytes.
        return value.length;
    }
}
