/*
 * Declares a store keyed and valued by byte arrays. It has open, get, put, del, enumerate over a
 * LevelDBIteratorBlock callback, close, destroy by path, an absolute-path query and an enum-to-int
 * value migration. Every body in this abstract base throws RuntimeException, so a concrete
 * subclass must override each method it needs.
 */
package shared.impls;

import blocks.LevelDBIteratorBlock;

import serializers.LambdaSerializer;

public abstract class CCLevelDBImplementation {

    public void close() throws Exception {
        throw new RuntimeException("Stub!");
    }

    public void del(byte[] key) throws Exception {
        throw new RuntimeException("Stub!");
    }

    public void destroy(String path) throws Exception {
        throw new RuntimeException("Stub!");
    }

    public void enumerate(LevelDBIteratorBlock callback) throws Exception {
        throw new RuntimeException("Stub!");
    }

    public byte[] get(byte[] key) throws Exception {
        throw new RuntimeException("Stub!");
    }

    public String getAbsolutePath() {
        throw new RuntimeException("Stub!");
    }

    public Object migrateEnumToInt(String signature, Object value, LambdaSerializer serializer) {
        throw new RuntimeException("Stub!");
    }

    /**
     * Returns a store instance rather than void, so callers receive the opened object. Here it
     * throws before the path is used.
     */
    public CCLevelDBImplementation open(String path) throws Exception {
        throw new RuntimeException("Stub!");
    }

    public void put(byte[] key, byte[] value) throws Exception {
        throw new RuntimeException("Stub!");
    }
}
