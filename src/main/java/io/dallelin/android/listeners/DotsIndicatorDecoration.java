/*
 * Lays a row of circles centred along the bottom of the list, computed in onDrawOver from the item
 * count, the dot radius and the spacing. The dot to highlight comes from the LinearLayoutManager's
 * first visible item. getItemOffsets reserves the strip the dots sit in.
 */
package io.dallelin.android.listeners;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws one dot per item under a horizontal list, the dot of the first visible item in the
 * active colour. The list gets indicatorHeight pixels of room below its items for the dots.
 */
public class DotsIndicatorDecoration extends RecyclerView.ItemDecoration {

    private final int radius;
    private final int padding;
    /**
     * Height in pixels of the strip under the items; the dots are centred vertically in it.
     */
    private final int indicatorHeight;
    private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DotsIndicatorDecoration(int radius, int padding, int indicatorHeight, int colorInactive, int colorActive) {
        this.radius = radius;
        this.padding = padding;
        this.indicatorHeight = indicatorHeight;
        inactivePaint.setColor(colorInactive);
        activePaint.setColor(colorActive);
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        RecyclerView.Adapter adapter = parent.getAdapter();
        // A single item needs no indicator.
        if (adapter == null || adapter.getItemCount() < 2) {
            return;
        }
        int count = adapter.getItemCount();
        // Total width of the dot row. Example: 3 items, radius 4 and padding 8 give 3*8 + 2*8 =
        // 40.
        float width = count * radius * 2 + (count - 1) * padding;
        // x is the centre of the first dot. With a 100-pixel list, (100 - 40) / 2 + 4 = 34, then
        // 50 and 66, so the row spans 30 to 70.
        float x = (parent.getWidth() - width) / 2f + radius;
        float y = parent.getHeight() - indicatorHeight / 2f;

        int active = RecyclerView.NO_POSITION;
        // Other layout managers leave active at NO_POSITION, so every dot is drawn inactive.
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager manager = (LinearLayoutManager) parent.getLayoutManager();
            // Falls back to the first partly visible item when no item fits whole on screen.
            active = manager.findFirstCompletelyVisibleItemPosition();
            if (active == RecyclerView.NO_POSITION) {
                active = manager.findFirstVisibleItemPosition();
            }
        }
        for (int i = 0; i < count; i++) {
            c.drawCircle(x, y, radius, i == active ? activePaint : inactivePaint);
            x += radius * 2 + padding;
        }
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Each item gets the strip below it, which makes room for the dots under the list's
        // contents.
        outRect.bottom = indicatorHeight;
    }
}
