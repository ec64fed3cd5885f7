/*
 * Static helpers that decode an image file at a reduced size and redraw it upright from its EXIF
 * orientation. Each sized decoder first reads only the bounds and picks an integer scale by its
 * own rule. It then reopens the file, decodes with sample size scale minus one when scale exceeds
 * 1, and passes the result to loadCorrectExifBitmap. An IOException is logged and becomes null,
 * while an OutOfMemoryError reaches the caller.
 */
package com.calnelio.framework.images.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class ImageUtils {
    private static final String TAG = "CALNELIO";

    private ImageUtils() {
    }

    public static Bitmap getOptimalBitmapFill(String fileName, int width, int height) throws OutOfMemoryError {
        int scale = 1;
        try {
            InputStream stream = new FileInputStream(fileName);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            // The loop stops at the first scale where either side fits its target, so the other
            // side may still overflow and is cropped below. For 4000×3000 into 1000×1000 it stops
            // at scale 3, because 3000/3 is 1000, and the decoder then gets inSampleSize 2.
            while (true) {
                if (options.outWidth / scale <= width || options.outHeight / scale <= height) {
                    break;
                }
                scale++;
            }
            Log.d(TAG, "scale = " + scale + ", orig-width: " + options.outWidth + ", orig-height: " + options.outHeight);
            stream = new FileInputStream(fileName);
            Bitmap b;
            if (scale > 1) {
                BitmapFactory.Options options2 = new BitmapFactory.Options();
                options2.inSampleSize = scale - 1;
                b = BitmapFactory.decodeStream(stream, null, options2);
            } else {
                b = BitmapFactory.decodeStream(stream);
            }
            stream.close();
            Log.d(TAG, "bitmap size - width: " + b.getWidth() + ", height: " + b.getHeight());
            // loadCorrectExifBitmap recycles b, so only the bitmap it returns is valid from here.
            Bitmap bitmap = loadCorrectExifBitmap(b, fileName);
            // The result is always exactly width×height in ARGB_8888, and any unpainted area stays
            // transparent.
            Bitmap b2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b2);
            // center the rotated image on the target-sized canvas
            c.drawBitmap(bitmap, -((bitmap.getWidth() - b2.getWidth()) / 2), -((bitmap.getHeight() - b2.getHeight()) / 2), new Paint());
            bitmap.recycle();
            return b2;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    public static Bitmap getOptimalBitmap(String fileName, int width, int height) throws OutOfMemoryError {
        int scale = 1;
        try {
            InputStream stream = new FileInputStream(fileName);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            while (true) {
                // Here both sides must fit: 4000×3000 into 1000×1000 runs on to scale 4, where the
                // quotients are 1000 and 750.
                if (options.outWidth / scale <= width && options.outHeight / scale <= height) {
                    break;
                }
                scale++;
            }
            Log.d(TAG, "scale = " + scale + ", orig-width: " + options.outWidth + ", orig-height: " + options.outHeight);
            stream = new FileInputStream(fileName);
            Bitmap b;
            if (scale > 1) {
                BitmapFactory.Options options2 = new BitmapFactory.Options();
                options2.inSampleSize = scale - 1;
                b = BitmapFactory.decodeStream(stream, null, options2);
            } else {
                b = BitmapFactory.decodeStream(stream);
            }
            stream.close();
            Log.d(TAG, "bitmap size - width: " + b.getWidth() + ", height: " + b.getHeight());
            return loadCorrectExifBitmap(b, fileName);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    public static Bitmap getOptimalBitmap(String fileName) throws OutOfMemoryError {
        int scale = 1;
        try {
            InputStream stream = new FileInputStream(fileName);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            // limit the decoded image to about 1.2 megapixels
            while (options.outWidth * options.outHeight * (1.0d / Math.pow(scale, 2.0d)) > 1200000.0d) {
                // For 4000×3000 (12,000,000 pixels) the quotient falls to 3,000,000 at scale 2,
                // about 1,333,333 at scale 3 and 750,000 at scale 4, where the loop stops.
                scale++;
            }
            Log.d(TAG, "scale = " + scale + ", orig-width: " + options.outWidth + ", orig-height: " + options.outHeight);
            stream = new FileInputStream(fileName);
            Bitmap b;
            if (scale > 1) {
                BitmapFactory.Options options2 = new BitmapFactory.Options();
                options2.inSampleSize = scale - 1;
                b = BitmapFactory.decodeStream(stream, null, options2);
                int bHeight = b.getHeight();
                int bWidth = b.getWidth();
                Log.d(TAG, "1th scale operation dimenions - width: " + bWidth + ", height: " + bHeight);
                // The sampled bitmap is then resized, up or down, to about 1,200,000 pixels at its
                // own aspect ratio: height is the square root of 1,200,000 over the ratio, and
                // width follows from it. A 4:3 bitmap gives 900,000 under the root, so about 948.7
                // high and 1264.9 wide, truncated to 1264×948.
                double aspectRatio = (double) bWidth / bHeight;
                double targetHeight = Math.sqrt(1200000.0d / aspectRatio);
                double targetWidth = targetHeight / bHeight * bWidth;
                Bitmap dstBitmap = Bitmap.createScaledBitmap(b, (int) targetWidth, (int) targetHeight, true);
                b.recycle();
                b = dstBitmap;
                System.gc();
            } else {
                // At scale 1 the image is already within the budget and is decoded as it is.
                b = BitmapFactory.decodeStream(stream);
            }
            stream.close();
            Log.d(TAG, "bitmap size - width: " + b.getWidth() + ", height: " + b.getHeight());
            return loadCorrectExifBitmap(b, fileName);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Reads the EXIF Orientation attribute through reflection. Any failure, or a file without the
     * attribute, returns "1", which takes the no-rotation path.
     */
    private static String getOrientationTag(String fileName) {
        try {
            Class<?> exifClass = Class.forName("android.media.ExifInterface");
            Constructor<?> con = exifClass.getConstructor(String.class);
            Object exif = con.newInstance(fileName);
            Method m = exifClass.getMethod("getAttribute", String.class);
            String tag = (String) m.invoke(exif, "Orientation");
            return tag != null ? tag : "1";
        } catch (Exception e) {
            Log.e("ImageUtils", e.getMessage(), e);
            return "1";
        }
    }

    public static final Bitmap loadCorrectExifBitmap(Bitmap source, String fileName) throws IOException, OutOfMemoryError {
        // Below ECLAIR the source is returned untouched. Otherwise it is always copied into a new
        // bitmap and recycled, even with no rotation, so callers must not use it afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            float rotation = 0.0f;
            int bitmapWidth = source.getWidth();
            int bitmapHeight = source.getHeight();
            String tag = getOrientationTag(fileName);
            // Tags 6 and 8 turn the image a quarter turn and swap the target's sides, tag 3 turns
            // it half way, and any other tag keeps rotation 0.
            if (tag.equals("6")) {
                bitmapWidth = source.getHeight();
                bitmapHeight = source.getWidth();
                rotation = 90.0f;
            } else if (tag.equals("3")) {
                rotation = 180.0f;
            } else if (tag.equals("8")) {
                bitmapWidth = source.getHeight();
                bitmapHeight = source.getWidth();
                rotation = -90.0f;
            }
            // RGB_565 has no alpha channel, so any transparency in the source is lost.
            Bitmap target = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(target);
            Paint paint = new Paint();
            Matrix m = new Matrix();
            // The source center moves to the origin, rotates there, then moves to the target
            // center. A 400×300 source with tag 6 shifts by (−200, −150), turns 90 degrees and
            // shifts by (150, 200) to fill a 300×400 target.
            m.postTranslate((-source.getWidth()) / 2, (-source.getHeight()) / 2);
            m.postRotate(rotation);
            m.postTranslate(bitmapWidth / 2, bitmapHeight / 2);
            canvas.drawBitmap(source, m, paint);
            source.recycle();
            return target;
        }
        return source;
    }

    public static final Bitmap loadCorrectExifBitmap(String fileName) throws IOException {
        // Decodes at full size, and the finally block closes the stream even if decoding throws.
        InputStream stream = new FileInputStream(fileName);
        Bitmap bmp;
        try {
            bmp = BitmapFactory.decodeStream(stream);
        } finally {
            stream.close();
        }
        return loadCorrectExifBitmap(bmp, fileName);
    }
}
