/*
 * Collects importance updates for one batch, guarding the list with the instance lock: addUpdate
 * and count each synchronize on this. getUpdates also reads the field under the lock but returns
 * the shared list itself, so callers see later additions and iterate without the lock.
 */
package Importance.objects;

import java.util.ArrayList;

public class CCImportanceBatchProvider {

    public ArrayList updates = new ArrayList<CCImportanceUpdate>();

    public void addUpdate(CCImportanceUpdate update) {
        synchronized (this) {

            updates.add(update);
        }
    }

    public int count() {
        int size = 0;
        synchronized (this) {

            size = updates.size();
        }
        return size;
    }

    public ArrayList getUpdates() {
        ArrayList updatesCopy;
        synchronized (this) {

            updatesCopy = updates;
        }
        return updatesCopy;
    }

}
