/*
 * Callback interface that receives one string key and its object value on each call.
 */
package blocks;

public interface KeyValueIteratorBlock {
    void call(String key, Object value);
}
