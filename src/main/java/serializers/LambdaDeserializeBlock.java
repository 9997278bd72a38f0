/*
 * Functional hook that turns a decoded byte array back into an object.
 */
package serializers;

@FunctionalInterface
public interface LambdaDeserializeBlock {
    Object deserialize(byte[] data);
}
