package objects;

/**
 * Implemented by loaders that can start and stop animating on request.
 */
public interface CCStatusLoader
{
    /// Start animating
    void startAnimation();
    /// Stop animating
    void stopAnimation();
}
