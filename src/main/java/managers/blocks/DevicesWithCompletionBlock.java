package managers.blocks;

import classes.CCDevice;

import java.util.ArrayList;

/**
 * Receives the devices plus any exception.
 */
public interface DevicesWithCompletionBlock {
  public abstract void call (ArrayList<CCDevice> devices, Exception exception);
}
