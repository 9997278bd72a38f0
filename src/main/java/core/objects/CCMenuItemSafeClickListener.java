package core.objects;

import android.os.SystemClock;
import android.view.MenuItem;

import java.util.function.BooleanSupplier;

/**
 * Menu item listener that runs its block once and treats further taps within defaultInterval
 * milliseconds of the last accepted one as handled, without running the block.
 */
public class CCMenuItemSafeClickListener implements MenuItem.OnMenuItemClickListener {

    private long defaultInterval = 2000;
    private long lastTimeClicked = 0;
    private BooleanSupplier block;

    public CCMenuItemSafeClickListener(BooleanSupplier block) {
        this.block = block;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (SystemClock.elapsedRealtime() - lastTimeClicked < defaultInterval) {
            return true;
        }
        lastTimeClicked = SystemClock.elapsedRealtime();
        return block.getAsBoolean();
    }
}
