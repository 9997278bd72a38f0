/*
 * Reads and writes one image file whose location comes from the inherited external, directoryName
 * and fileName fields, all resolved by createFile, so those fields must be set before load or save
 * is called. save decodes the given bytes and writes them back as PNG, replacing any file already
 * there. load reads the image bounds first, picks a power-of-two sample size against the image
 * manager's avatar size, decodes the file again at that scale and returns it re-encoded as PNG
 * bytes, or null when the file is missing or cannot be read.
 */
package core.shared;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import core.managers.CanaryCoreContextManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import managers.CanaryCoreImageManager;

import shared.CCImageSaverImplementation;
import shared.CCLog;

public class CCImageSaverAndroid extends CCImageSaverImplementation {

    @Override
    public CCImageSaverImplementation getImageSaver () {
        return new CCImageSaverAndroid();
    }

    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    private File getAlbumStorageDir(String albumName) {
        return new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), albumName);
    }

    // This will return the file where the image is stored
    @Override
    public File createFile() {
        // Both load and save go through here, so changing the location rules moves every stored
        // image.
        File directory;

        // External storage puts the file under a named folder in the shared Pictures directory;
        // otherwise it goes in an app-private directory named directoryName.
        if (external) {
            directory = getAlbumStorageDir(directoryName);
        } else
        {
            directory = CanaryCoreContextManager.kApplicationContext().getDir(directoryName, Context.MODE_PRIVATE);
        }

        // Create the storage directory if it does not exist
        if (!directory.exists() && !directory.mkdirs()){
            // A failed mkdirs is only logged and the File is still returned, so the failure shows
            // up later as an exception in load or save, where it is caught and printed.
            CCLog.e("ImageSaver", "Error creating directory " + directory);
        }

        return new File(directory, fileName);
    }

    /**
     * Reads only the bounds from the stream, which uses it up, and returns a power-of-two sample
     * size. For example, at 480 dpi the avatar size is 480 / 160 * 48 = 144; a 2000x1500 image
     * then doubles the size from 1 to 8 (halves 750/4 and 1000/4 are still at least 144, 750/8 is
     * not), and 2000 / 8 = 250 is within the 1024 cap, so 8 is returned.
     */
    private int shouldResizeBitmap(InputStream is) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        ((CCImageManagerAndroid) CanaryCoreImageManager.kImages()).getBitmapInfo(is, options);

        return CCImageManagerAndroid.calculateInSampleSize(options, ((CCImageManagerAndroid) CanaryCoreImageManager.kImages()).getAvatarSize());
    }

    @Override
    public byte[] load() {
        InputStream resizeInputStream = null;
        InputStream fullInputStream = null;

        try {
            File file = createFile();
            if (!file.exists()) {
                return null;
            }

            byte[] content;
            // This stream is used up by the bounds pass, so a second stream is opened below for
            // the real decode.
            resizeInputStream = new FileInputStream(file);
            int shouldResize = shouldResizeBitmap(resizeInputStream);

            //Open a fresh stream for the actual decoding
            fullInputStream = new FileInputStream(file);

            // A sample size of 1 means the image is already small enough and is decoded at full
            // size.
            if (shouldResize <= 1) {
                Bitmap resultBitmap = BitmapFactory.decodeStream(fullInputStream);
                // bytesFromBitmap re-encodes as PNG and recycles the bitmap, and it gives null
                // when decoding failed.
                content = CCImageManagerAndroid.bytesFromBitmap(resultBitmap);
                fullInputStream.close();
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = shouldResize;
                Bitmap resultBitmap = BitmapFactory.decodeStream(fullInputStream, null, options);
                content = CCImageManagerAndroid.bytesFromBitmap(resultBitmap);
                fullInputStream.close();
            }

            return content;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Closing a stream that is already closed does nothing, so closing again here is
            // harmless, and it covers the early return and exception paths.
            try {
                if (fullInputStream != null) {
                    fullInputStream.close();
                }

                if (resizeInputStream != null) {
                    resizeInputStream.close();
                }
            }
            catch (IOException exx) {
                exx.printStackTrace();
            }
        }

        return null;
    }

    @Override
    public void save(byte[] data) {

        // Bytes that do not decode as an image give null, and then nothing is written and any
        // existing file is left as it was.
        final Bitmap b = CCImageManagerAndroid.BitmapFromBytes(data);
        if(b != null) {
            FileOutputStream fos = null;

            try {
                fos = new FileOutputStream(createFile());

                // PNG is lossless, so the quality value of 100 has no effect on the output.
                b.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if(fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

    }
}
