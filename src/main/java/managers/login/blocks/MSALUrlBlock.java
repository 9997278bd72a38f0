/*
 * Single-method callback that delivers a URL string to its caller.
 */
package managers.login.blocks;

public interface MSALUrlBlock {
  public void call(String url);
}
