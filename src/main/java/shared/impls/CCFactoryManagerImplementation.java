package shared.impls;

/***
 * Factory class that will make different types of objects
 * between different platforms based on simple factory
 * functions
 */
public abstract class CCFactoryManagerImplementation {
  /**
   * Returns the instance registered
   * for the given name
   *
   * @param name
   * @return type
   */
  public Object getInstance(String name) {
    // The base throws for every name; a platform subclass must override it.
    throw new RuntimeException("Stub!!");
  }
}
