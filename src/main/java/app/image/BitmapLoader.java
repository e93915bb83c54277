/*
 * Decodes stored image bytes at a bounded size, renders drawable resources into bitmaps of a fixed
 * size, and produces a content fingerprint for an image.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.BitmapFactory;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Decodes stored images and fingerprints them.
 */
public class BitmapLoader {
    /**
     * Decodes the image so that its longer side is at most maxSize pixels.
     */
    public static Bitmap decodeScaled(byte[] data, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the image's dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int longer = Math.max(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // inSampleSize stays a power of two and doubles while the halved result still reaches
        // maxSize. For a 4000 px side and a maxSize of 1000, it stops at 4 (1000 px). For 3000 px
        // it stops at 2 (1500 px).
        while (longer / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // An image that cannot be decoded yields null. A result already within maxSize is returned
        // without a second scaling pass.
        if (bitmap == null || Math.max(bitmap.getWidth(), bitmap.getHeight()) <= maxSize) {
            return bitmap;
        }
        // Scales the longer side exactly to maxSize and keeps the aspect ratio. A 1500×900 image
        // with a maxSize of 1000 becomes 1000×600.
        float scale = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    /**
     * Draws the drawable resource into a bitmap of the given size.
     */
    public static Bitmap load(Context context, int drawableRes, int width, int height) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The drawable is stretched to fill the whole bitmap, whatever its own aspect ratio.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The fingerprint of an encoded image (SHA-256, base64), kept as the side's hash so that a new
     * capture can be told from the one before.
     */
    public static String getFormat(byte[] data) {
        try {
            // Every Java platform must support SHA-256, so the catch only turns the checked
            // exception into an unchecked one.
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(data), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
