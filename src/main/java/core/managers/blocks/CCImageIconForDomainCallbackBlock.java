/*
 * Callback that receives an image URL and the icon drawable for it.
 */
package core.managers.blocks;

import android.graphics.drawable.Drawable;

public interface CCImageIconForDomainCallbackBlock {
    void call(String imageURL, Drawable icon);
}
