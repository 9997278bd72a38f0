/*
 * Adapts a run block to a java.util.TimerTask so a Timer can schedule it, and sends any Exception
 * the block throws to Executor.onTaskException.
 */
package objects;

import async.Executor;

import java.util.TimerTask;

import objects.blocks.CCTimerTaskRunBlock;

public class CCTimerTask extends TimerTask {

    CCTimerTaskRunBlock block;

    public CCTimerTask(CCTimerTaskRunBlock block){
        this.block = block;
    }

    @Override
    public void run() {

        try {
            block.run();
        }
        catch (Exception e) {
            Executor.onTaskException(Thread.currentThread(), e);
        }
    }
}
