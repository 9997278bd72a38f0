/*
 * Holds a single value behind the instance lock, so threads read and replace it consistently. The
 * two-argument set also reports the old and new values to a callback.
 */
package objects;

import objects.blocks.CCReferenceUpdateBlock;

public class CCReference<T> {
    private T object;

    public synchronized T get() {
        return this.object;
    }

    public synchronized void set(T obj) {
        this.object = obj;
    }

    public synchronized void set(T obj, CCReferenceUpdateBlock<T> block) {
        T previousObject = this.object;
        this.object = obj;

        if (block != null) {
            block.call(previousObject, obj);
        }
    }
}
