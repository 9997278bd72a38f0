package shared.impls;

/**
 * Describes a class that handles end background task.
 */
public class CanaryCoreBackgroundManagerImplementation {

    /**
     * Both methods do nothing here, and subclasses may override them.
     */
    public void beginTaskWithExpirationHandler(String identifier) {

    }

    public void endBackgroundTaskWithIdentifier() {

    }

}
