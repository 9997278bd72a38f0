/*
 * Supplies per-item offsets to a RecyclerView by checking each item's adapter position against
 * zero.
 */
package io.dallelin.android.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Shifts every item except the first by a fixed left offset.
 */
public class OverlapDecoration extends RecyclerView.ItemDecoration {

    private int leftOverlap;

    public OverlapDecoration(int leftOverlap) {
        this.leftOverlap = leftOverlap;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) == 0) {
            return;
        }
        // Only the left inset is set; the top, right and bottom insets stay zero.
        outRect.set(leftOverlap, 0, 0, 0);
    }
}
