package core.shared;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Random;

import managers.images.CCImageCache;

import objects.CCContact;
import objects.enumerations.LoginType;

import shared.impls.CCImageManagerImplementation;

public class CCImageManagerAndroid extends CCImageManagerImplementation {
    //This is the maximum side, in pixels, of the decoded and cached bitmaps
    public static final int MAX_AVATAR_SIDE = 1024;
    private int dpi;

    @Override
    public Object getImageIDForProvider (LoginType loginType) {
        if (loginType == LoginType.LOGIN_GMAIL) {
            return R.drawable.a_google;
        } else if (loginType == LoginType.LOGIN_EXCHANGE) {
            return R.drawable.a_exchange;
        } else if (loginType == LoginType.LOGIN_OFFICE365) {
            return R.drawable.a_office365;
        } else {
            return R.drawable.a_icloud;
        }
    }

    @Override
    public synchronized byte[] initialsForText(CCContact contact, double size) {
        return initialsForContact(contact, size, contact.displayName());
    }

    @Override
    public synchronized byte[] initialsForContact (CCContact contact, double size) {
        return initialsForContact(contact, size, null);
    }

    /**
     * Gets the avatar size in pixels
     *
     * @return the avatar size
     */
    public int getAvatarSize() {
        int density = getDpi();
        if (density > 0) {
            return ((density / DisplayMetrics.DENSITY_DEFAULT) * 48);
        } else return 144;
    }

    private int getDpi() {
        if (dpi == 0) {
            CanaryCorePanesManager.kPanes().withCurrentActivity((ac) -> {
                DisplayMetrics metrics = ac.getResources().getDisplayMetrics();
                dpi = metrics.densityDpi;
            });
        }

        return dpi;
    }

    /*
      Prevents the cache system to store images that are too big, we'll use
      MAX_AVATAR_SIDE as max
     */
    @Override
    protected byte[] bytesForCache(byte[] data) {
        //Let's warm up it
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;

        //Let's check if the image is bigger than we want to
        BitmapFactory.decodeByteArray(data, 0, data.length, o);
        int longerSide = Math.max(o.outWidth, o.outHeight);

        if(longerSide <= MAX_AVATAR_SIDE) return data;

        try {
            Bitmap bitmap = BitmapFromBytes(data, MAX_AVATAR_SIDE);
            byte[] result = bytesFromBitmap(bitmap);

            if (result == null || result.length <= 0) return data;
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return data;
    }

    /*
      retrieves the bitmap bounds from the input stream
     */
    public void getBitmapInfo(InputStream is, BitmapFactory.Options o) {
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, o);
    }

    /*
        Calculates a power of 2 sample size for decoding the bitmap
        @param options BitmapFactory options holding the raw bounds
        @param sideSize requested side size to scale the bitmap
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int sideSize) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > sideSize || width > sideSize) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= sideSize
                    && (halfWidth / inSampleSize) >= sideSize) {
                inSampleSize *= 2;
            }
        }
        // Keep the input size minor than max if needed
        // (input size is power of 2 to display the content correctly)
        final int maxSize = Math.max(width, height);
        while (maxSize / inSampleSize > MAX_AVATAR_SIDE) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    public static Bitmap BitmapFromBytes(byte[] bytes) {
        if (bytes != null) {
            ByteArrayInputStream imageStream = new ByteArrayInputStream(bytes);
            return BitmapFactory.decodeStream(imageStream);
        } else return null;
    }

    public static Drawable bytesToDrawableConverter(byte[] bytes, Context context) {
        final Bitmap bitmap = BitmapFromBytes(bytes, MAX_AVATAR_SIDE);
        if (bitmap != null) {
            return new BitmapDrawable(context.getResources(), bitmap);
        } else {
            return null;
        }
    }

    private Drawable bitmapToDrawableConverter(final Bitmap bitmap, Context context) {
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /*
        Creates a bitmap from bytes and resizes it if necessary
     */
    public static Bitmap BitmapFromBytes(byte[] bytes, int sideSize) {
        if (bytes == null) return null;

        //Let's warm up it
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        options.inSampleSize = calculateInSampleSize(options, sideSize);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /*
        Creates a bitmap from file and limits its size
     */
    public static Bitmap BitmapFromFile(File file, int imageSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = calculateInSampleSize(options, imageSide);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    public void setImageForSession(Drawable image, String session, Context context) {
        final Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
        final byte[] imageBytes = bytesFromBitmap(bitmap);
        CCImageCache.getCache().put(SESSIM_KEY(session), imageBytes);
    }

    public static byte[] bytesFromBitmap (Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            //0 - Smallest ... 100 - Largest
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            bitmap.recycle();
            return byteArray;
        }

        return null;
    }

    public  Drawable imageForSession(String session, Context context) {
        final byte[] imageBytes = CCImageCache.getCache().get(SESSIM_KEY(session));
        final Bitmap bitmap = BitmapFromBytes(imageBytes, MAX_AVATAR_SIDE);

        return bitmapToDrawableConverter(bitmap, context);
    }

    /*
        Draws the contact initials (or the custom text) on top of a random colour
        background, or of the separator colour when a custom text is given
     */
    public synchronized byte[] initialsForContact (CCContact contact, double size, String customText) {
        if (contact == null) return null;

        String key = customText != null ? customText : getKey(contact.cid, size);
        if (initialsMap.get(key) != null) return initialsMap.get(key);

        //This is the text we wanna display as an avatar
        String text = customText != null ? customText : contact.displayInitials();
        if (text == null) {
            String name = contact.displayName() != null ? contact.displayName() : contact.mailbox();
            text = ((name.length() < 2) ? (name.length() < 1) ? null : name.substring(0, 1) : name.substring(0, 2));

            if (text != null) {
                text = text.toUpperCase();
            }
        }

        Bitmap src = Bitmap.createBitmap((int)size, (int)size, Bitmap.Config.ARGB_8888);
        if (customText == null) {
            // Generate a random color for the empty bitmap if we don't have a custom text
            int colour = new Random().nextInt();
            src.eraseColor(colour);
        }

        int color = Color.WHITE;

        Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);

        // your paint propertie for text
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(2);
        paint.setTextSize(43);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        if (customText != null) {
            canvas.drawColor(CanaryCoreContextManager.kApplicationContext().getColor(R.color.separator));
        }

        canvas.drawBitmap(src, 0f, 0f, null);
        float baseline = paint.measureText("yY");
        float textWidth = paint.measureText(text);

        canvas.drawText(text, (src.getWidth() - textWidth) / 2f, baseline + 20, paint);

        byte[] rawBitmap = bytesFromBitmap(dest);
        initialsMap.put(key, rawBitmap);

        return rawBitmap;
    }
}
