package managers.blocks;

import java.util.ArrayList;

/**
 * Receives devices as an untyped list plus any exception.
 */
public interface DevicesWithCompletionBlock {
  public abstract void call (ArrayList devices, Exception exception);
}
