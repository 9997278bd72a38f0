/*
 * Single-method callback that receives a byte array and a cid string.
 */
package shared.impls.blocks;

public interface CCDecryptCompletionBlock {
    void call(byte[] data, String cid);
}
