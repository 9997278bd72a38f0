/*
 * Contract for items that hold threads: add one, get one, list all.
 */
package Importance.blocks;

import java.util.ArrayList;

import objects.CCThread;

public interface CCImportantThreadProtocol {

    public void addThread(CCThread thread);
    public CCThread getThread();
    public ArrayList<CCThread> allThreads();
}
