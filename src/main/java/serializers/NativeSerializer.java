/*
 * Lazily creates one shared LambdaSerializer that pairs Java's built-in object serialization with
 * CCCrypto encryption.
 */
package serializers;

public class NativeSerializer {
    private static volatile LambdaSerializer mInstance;

    public static LambdaSerializer getInstance() {
        // Double-checked locking: once the volatile field is published, later calls skip the lock.
        if (mInstance == null) {
            synchronized (LambdaSerializer.class) {
                if (mInstance == null) {
                    mInstance = new LambdaSerializer(
                            LambdaSerializer::serializeNatively,
                            LambdaSerializer::deserializeNatively
                    );
                }
            }
        }

        return mInstance;
    }
}
