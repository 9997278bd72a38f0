/*
 * Holds one embedding as a float vector, a byte-quantized copy, and the index and optional name of
 * its head, and converts it to and from a map keyed "fe", "qe", "hi" and "hn". fromDict and
 * serializableDict use the same four keys, so a map written by one can be read back by the other.
 * Equality is checked field by field in isEqual rather than through equals.
 */
package objects;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class CCEmbedding {
    private float[] floatEmbedding;
    private byte[] quantizedEmbedding;
    private int headIndex;
    private Optional<String> headName;
    /**
     * Cached plain form of the head name; the String constructor sets it, otherwise the first
     * getHeadNameStr call fills it.
     */
    private String headNameStr;

    public CCEmbedding(float[] floatEmbedding, byte[] quantizedEmbedding, int headIndex, String headName) {
        // headName must not be null here, because Optional.of rejects null with a
        // NullPointerException.
        this(floatEmbedding, quantizedEmbedding, headIndex, Optional.of(headName));
        this.headNameStr = headName;
    }

    public CCEmbedding(float[] floatEmbedding, byte[] quantizedEmbedding, int headIndex, Optional<String> headName) {
        this.floatEmbedding = floatEmbedding;
        this.quantizedEmbedding = quantizedEmbedding;
        this.headIndex = headIndex;
        this.headName = headName;
    }

    public static CCEmbedding fromDict(Map objDict) {
        float[] floatEmbedding = (float[]) CCNullSafety.getMap(objDict, "fe");
        byte[] quantizedEmbedding = (byte[]) CCNullSafety.getMap(objDict, "qe");
        // The cast unboxes to int, so the map must hold a non-null Integer under "hi".
        int headIndex = (Integer) CCNullSafety.getMap(objDict, "hi");
        String headName = (String) CCNullSafety.getMap(objDict, "hn");
        return new CCEmbedding(floatEmbedding, quantizedEmbedding, headIndex, headName);
    }

    public float[] getFloatEmbedding() {
        return floatEmbedding;
    }

    public int getHeadIndex() {
        return headIndex;
    }

    public Optional<String> getHeadName() {
        return headName;
    }

    public String getHeadNameStr() {
        if (headNameStr == null) {
            // Fills the cache from the Optional on first use; an empty Optional makes get throw
            // NoSuchElementException.
            headNameStr = getHeadName().get();
        }
        return headNameStr;
    }

    public byte[] getQuantizedEmbedding() {
        return quantizedEmbedding;
    }

    public boolean isEqual(Object object) {
        if (!(object instanceof CCEmbedding)) {
            return false;
        }
        CCEmbedding other = (CCEmbedding) object;
        boolean sameFloatEmbedding = CCNullSafety.nullOrEquals(this.floatEmbedding, other.floatEmbedding);
        boolean sameQuantizedEmbedding = CCNullSafety.nullOrEquals(this.quantizedEmbedding, other.quantizedEmbedding);
        // headIndex is boxed to Integer for this comparison.
        boolean sameHeadIndex = CCNullSafety.nullOrEquals(this.headIndex, other.headIndex);
        boolean sameHeadName = CCNullSafety.nullOrEquals(this.headName, other.headName);
        return sameFloatEmbedding && sameQuantizedEmbedding && sameHeadIndex && sameHeadName;
    }

    public ConcurrentHashMap serializableDict() {
        final ConcurrentHashMap objDict = new ConcurrentHashMap();
        CCNullSafety.putMap(objDict, "fe", this.getFloatEmbedding());
        CCNullSafety.putMap(objDict, "qe", this.getQuantizedEmbedding());
        CCNullSafety.putMap(objDict, "hi", this.getHeadIndex());
        // Writes the plain string, not the Optional, so fromDict can cast "hn" back to String.
        CCNullSafety.putMap(objDict, "hn", this.getHeadNameStr());
        return objDict;
    }
}
