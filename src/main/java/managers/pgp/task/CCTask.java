/*
 * The base unit of work for the queue. Subclasses supply a Runnable from run and an identity from
 * key, and call complete when done, which invokes each registered block in registration order.
 */
package managers.pgp.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import managers.pgp.task.blocks.CCTaskCompletionBlock;

import shared.CCLog;

public class CCTask {
    List<CCTaskCompletionBlock> blocks = Collections.synchronizedList(new ArrayList<CCTaskCompletionBlock>());

    public void complete(boolean success, Exception e, Object data) {
        for (CCTaskCompletionBlock b : blocks) {
            b.call(data, success, e);
        }
    }

    public void dealloc() {
        CCLog.d("TDEBUG: [Dealloc]", this.getClass().getSimpleName());
    }

    /**
     * Subclasses that don't override this all share "Base", so the queue merges them into one
     * entry.
     */
    public String key() {
        return "Base";
    }

    public void registerCompletionBlock(CCTaskCompletionBlock block) {
        blocks.add(block);
    }

    public Runnable run() {
        return null;
    }
}
