package shared.impls;

/**
 * Platform hook; both methods throw until a subclass overrides them.
 */
public abstract class CCDeviceImplementation {
  public String getUniquePsuedoID() {
    throw new RuntimeException("Stub!!");
  }

  /**
   * Should return the device's human readable name
   */
  public String getDeviceName() {
    throw new RuntimeException("Stub!!");
  }
}
