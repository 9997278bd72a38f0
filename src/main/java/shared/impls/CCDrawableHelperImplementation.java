/*
 * Base image helper whose byte-array rounding method throws unless a subclass overrides it.
 */
package shared.impls;

public abstract class CCDrawableHelperImplementation {
  public byte[] roundedImage(byte[] image){
    throw new RuntimeException("Stub!!");
  }
}
