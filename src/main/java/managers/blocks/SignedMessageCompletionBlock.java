/*
 * Functional callback receiving a message body and its signature as separate byte arrays.
 */
package managers.blocks;

@FunctionalInterface
public interface SignedMessageCompletionBlock {
  abstract public void call(byte[] body, byte[] signature);
}
