package core.shared;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import shared.impls.CCDrawableHelperImplementation;

/**
 * Cuts contact avatars to a circle.
 */
public class CCDrawableHelperAndroid extends CCDrawableHelperImplementation {

    /**
     * The largest centred circle of the image, as a PNG; null when the bytes aren't an image.
     */
    @Override
    public byte[] roundedImage(byte[] image) {
        Bitmap source = CCImageManagerAndroid.BitmapFromBytes(image, CCImageManagerAndroid.MAX_AVATAR_SIDE);
        if (source == null) {
            return null;
        }
        int side = Math.min(source.getWidth(), source.getHeight());
        Bitmap rounded = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // Moves the source so that its centre falls on the circle's centre.
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(source.getWidth() - side) / 2f, -(source.getHeight() - side) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        new Canvas(rounded).drawCircle(side / 2f, side / 2f, side / 2f, paint);
        return CCImageManagerAndroid.bytesFromBitmap(rounded);
    }
}
