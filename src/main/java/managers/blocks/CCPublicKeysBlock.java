/*
 * Callback receiving a list of public key rings plus any exception raised.
 */
package managers.blocks;

import java.util.ArrayList;

import managers.pgp.objects.CCPGPKeyRing;

public interface CCPublicKeysBlock {
  public abstract void call(ArrayList<CCPGPKeyRing> keysrings, Exception exception);
}
