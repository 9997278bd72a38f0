/*
 * Callback that receives a camera capture's error, content Uri and raw file.
 */
package core.classes.blocks;

import android.net.Uri;

import java.io.File;

public interface CCCameraCreationBlock
{
    void call(Exception error, Uri file, File rawFile);
}
