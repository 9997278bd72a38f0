/*
 * Produces avatar image bytes for a mail address. If a stored PNG exists in the app-private
 * AvatarImage directory, it is loaded and re-encoded; otherwise a square tile showing the avatar
 * string's first letter on a random colour is drawn. getImageByteArrayFromMailbox drives this
 * path, with getImageFile supplying the location and initialsForContact the fallback.
 * BitmapFromBytes turns raw bytes back into a Bitmap.
 */
package core.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import core.managers.CanaryCoreContextManager;
import core.shared.CCImageManagerAndroid;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Random;

import shared.CCLog;

public class CCImageHelper {
    static int dpi;

    public static Bitmap BitmapFromBytes(byte[] imageArray) {
        if (imageArray != null) {
            // decodeStream returns null for bytes it cannot decode, so callers get null both for
            // null input and for unreadable data.
            return BitmapFactory.decodeStream(new ByteArrayInputStream(imageArray));
        }
        return null;
    }

    public static byte[] getImageByteArrayFromMailbox(String address, String avatar){
        String fileName = address + "_" + "Images.png" ;
        byte[] imageByteArray;
        try {
            File mFile= getImageFile(fileName);
            if (mFile.exists()) {
                Bitmap imageBitmap = CCImageManagerAndroid.BitmapFromFile(mFile, 1024);
                imageByteArray = CCImageManagerAndroid.bytesFromBitmap(imageBitmap);
            } else {
                // Draw image with avatar initials
                imageByteArray = initialsForContact(avatar,100);
            }
        } catch (Exception e){
            e.printStackTrace();
            // Any failure, including a null avatar string reaching initialsForContact, yields null
            // instead of an exception.
            return null;
        }
        return imageByteArray;
    }

    public static File getImageFile(String fileName) {
        File f = CanaryCoreContextManager.kApplicationContext().getDir("AvatarImage", Context.MODE_PRIVATE);

        // A failure to create the directory is only logged; the returned File still points inside
        // that directory.
        if (!f.exists() && !f.mkdirs()) {
            CCLog.e("ImageSaver", "Error creating directory " + f);
        }

        return new File(f, fileName);
    }

    public static byte[] initialsForContact(String name, double fontSize){
        byte[] initialsBytes;
        String initials = null;
        if(name.length() >= 1){
            initials = name.substring(0,1);
        }
        if (initials != null) {
            initials = initials.toUpperCase();
        }

        // fontSize is truncated and used as the pixel side of the square tile, e.g. 100 gives
        // 100x100. The background is a random ARGB int, so its colour and alpha change on every
        // call.
        Bitmap bitmap = Bitmap.createBitmap((int) fontSize, (int) fontSize, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(new Random().nextInt());

        Bitmap copyBitmap = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(copyBitmap);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        paint.setTextSize(43);

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        // The text height is approximated by the measured width of "yY" at size 43, and the
        // baseline is placed 20 pixels below that height.
        float height = paint.measureText("yY");
        float width = paint.measureText(initials);
        // The letter is centred horizontally: x = (tile width - letter width) / 2.
        canvas.drawText(initials, (bitmap.getWidth() - width)/2, height + 20f, paint);

        initialsBytes = CCImageManagerAndroid.bytesFromBitmap(copyBitmap);
        return initialsBytes;
    }

}
