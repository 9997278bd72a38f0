/*
 * Functional hook that turns an object into bytes before LambdaSerializer encrypts them.
 */
package serializers;

@FunctionalInterface
public interface LambdaSerializeBlock {
    byte[] serialize(Object o);
}
