/*
 * No-argument callback that extends Serializable, so implementations can be serialized.
 */
package managers.pgp.blocks;

import java.io.Serializable;

public interface CCPGPAddKeyCompletionBlock extends Serializable {
    void call();
}
