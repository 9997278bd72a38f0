/*
 * Success callback that receives a logo drawable.
 */
package core.managers.images;

import android.graphics.drawable.Drawable;

public interface CCImageHandlerSuccessBlock {
    void call(Drawable logo);
}
