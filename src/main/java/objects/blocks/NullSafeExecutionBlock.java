/*
 * Callback type whose single method receives one String value.
 */
package objects.blocks;

public interface NullSafeExecutionBlock {

    void call(String value);
}
