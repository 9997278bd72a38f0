/*
 * Completion callback that receives an image drawable and an exception value.
 */
package core.managers.blocks;

import android.graphics.drawable.Drawable;

public interface CCImagePopulateCompletionBlock {
    void call(Drawable image, Exception e);
}
