/*
 * Callback interface that receives one raw byte-array key and its byte-array value on each call.
 */
package blocks;

public interface LevelDBIteratorBlock {
    void call(byte[] key, byte[] value);
}
