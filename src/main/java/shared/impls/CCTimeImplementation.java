package shared.impls;

/**
 * Provides the current time.
 */
public abstract class CCTimeImplementation {

    /**
     * Always throws here, so a subclass must override it to supply the time.
     */
    public double getTime()
    {
        throw new RuntimeException("Stub!");
    }
}
