/*
 * Delegate told which CCThread objects the realm has just deleted.
 */
package managers.blocks;

import java.util.ArrayList;

import objects.CCThread;

public interface CCRealmThreadDelegate {

  public abstract void realmDidDeleteThreads(ArrayList<CCThread> threads);
}
