/*
 * Base file manager whose support-path getter throws unless a subclass overrides it.
 */
package shared.impls;

public abstract class CCFileManagerImplementation {
  public String getApplicationSupportPath(){
    throw new RuntimeException("Stub!!");
  }
}
