package core.objects;

import android.os.SystemClock;
import android.view.View;

import classes.blocks.CCCallbackBlock;

/**
 * Click listener that runs its block once and ignores further taps that come within
 * defaultInterval milliseconds of the last accepted one.
 */
public class CCSafeClickListener implements View.OnClickListener {

    private long defaultInterval = 2000;
    private long lastTimeClicked = 0;
    private CCCallbackBlock block;

    public CCSafeClickListener(CCCallbackBlock block) {
        this.block = block;
    }

    @Override
    public void onClick(View v) {
        if (SystemClock.elapsedRealtime() - lastTimeClicked < defaultInterval) {
            return;
        }
        lastTimeClicked = SystemClock.elapsedRealtime();
        block.call();
    }
}
