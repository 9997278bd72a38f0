package core.classes;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import core.classes.blocks.CCCameraCreationBlock;

import java.io.File;
import java.io.IOException;

/**
 * Prepares the file a camera app writes a new photo into.
 */
public class CCCameraHelper {

    /**
     * Creates an empty JPEG file in the cache and hands it to the block with its FileProvider URI,
     * or hands on the error when the file can't be created.
     */
    public static void takePicture(Context context, CCCameraCreationBlock block) {
        try {
            File dir = new File(context.getCacheDir(), "camera");
            dir.mkdirs();
            File photo = File.createTempFile("IMG_" + System.currentTimeMillis(), ".jpg", dir);
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", photo);
            block.call(null, uri, photo);
        } catch (IOException | IllegalArgumentException e) {
            block.call(e, null, null);
        }
    }
}
