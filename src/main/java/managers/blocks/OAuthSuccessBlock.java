/*
 * Callback receiving an OAuth token string and any exception raised.
 */
package managers.blocks;

public interface OAuthSuccessBlock {

  public abstract void call (String token, Exception exception);
}
