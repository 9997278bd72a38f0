/*
 * Callback that receives a downloaded drawable together with the URL it came from.
 */
package core.managers;

import android.graphics.drawable.Drawable;

public interface CCImageDownloadDelegate
{

    void didDownloadImage(Drawable image, String url );

}
