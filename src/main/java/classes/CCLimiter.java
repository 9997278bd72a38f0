/*
 * Throttles runs of a LimiterUpdateBlock: update() records a request, and validate starts the
 * block only when a request is pending and no run is in progress. The start is delayed until
 * minDuration has passed since the last run finished. setFinishedUpdate ends a run, stamps its
 * time and lets any pending request start.
 */
package classes;

import async.DelayedExecutor;

import classes.blocks.LimiterUpdateBlock;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import shared.CCTime;

public class CCLimiter
{
    public boolean isUpdating;
    public double lastUpdateTime;
    public double minDuration;
    public boolean needsUpdate;
    LimiterUpdateBlock updateBlock;
    
    public CCLimiter(final LimiterUpdateBlock aUpdateBlock, final double aMinDuration) {
        updateBlock = aUpdateBlock;
        minDuration = aMinDuration;
    }
    
    /**
     * Zeroing the stamp lets the next run start without delay, and a run is then requested.
     */
    public void reset() {
        synchronized (this) {
            lastUpdateTime = 0.0;
        }
        this.update();
    }
    
    /**
     * Must be called when the block's work ends; otherwise isUpdating stays true and no later
     * update runs. A request made meanwhile runs next.
     */
    public void setFinishedUpdate() {
        lastUpdateTime = CCTime.kSystemTime();
        this.setIsUpdating(false);
    }
    
    public void setIsUpdating(final boolean aValue) {
        synchronized (this) {
            isUpdating = aValue;
        }
        this.validate();
    }
    
    public void setNeedsUpdate(final boolean aValue) {
        synchronized (this) {
            needsUpdate = aValue;
        }
        this.validate();
    }
    
    public void update() {
        this.setNeedsUpdate(true);
    }
    
    public synchronized void validate() {
        if (needsUpdate && !isUpdating) {
            // Both flags change before scheduling and under this lock, so a request that arrives
            // meanwhile is recorded as pending rather than starting a second run.
            needsUpdate = false;
            isUpdating = true;
            // The gap is treated as seconds, like minDuration; with minDuration 0.5 and 0.2
            // elapsed, the run is delayed by 300000000 nanoseconds.
            final double timeSinceLastUpdate = CCTime.kSystemTime() - lastUpdateTime;
            if (timeSinceLastUpdate < minDuration) {
                // The delayed task reaches the limiter through a weak reference rather than
                // holding it directly.
                final WeakReference aThis = new WeakReference<>(this);
                final Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        ((CCLimiter)aThis.get()).updateBlock.call();
                    }
                };
                DelayedExecutor.getInstance().executeDelayed(run, (long)((minDuration - timeSinceLastUpdate) * 1000000000.0), TimeUnit.NANOSECONDS);
            }
            else {
                DelayedExecutor.getInstance().executeDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateBlock.call();
                    }
                }, 0L, TimeUnit.SECONDS);
            }
        }
    }
}
