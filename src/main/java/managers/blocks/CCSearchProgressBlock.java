/*
 * Progress callback given a stage name and the results gathered so far.
 */
package managers.blocks;

import java.util.ArrayList;

public interface CCSearchProgressBlock {
  public abstract void progress (String stage, ArrayList results);
}
