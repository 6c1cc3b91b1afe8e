package com.obvotra.components.images.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Helpers for manipulating bitmaps. Intended for internal use only.
 *
 * @hide
 */
public class BitmapUtils {

    /**
     * These options are shared and set once in the static block below, so any change affects every
     * decode that uses them.
     */
    private static final BitmapFactory.Options DECODE_OPTIONS = new BitmapFactory.Options();

    static {
        DECODE_OPTIONS.inDither = true;
        DECODE_OPTIONS.inPreferredConfig = Bitmap.Config.ARGB_8888;
        DECODE_OPTIONS.inScaled = true;

    }

    /**
     * The number of bytes needed to encode {@param bitmap} as per {@link Bitmap.Config}.
     * The size of the bitmap could be less if the bitmap contains trailing
     * per-line padding.
     */
    public static int byteCount(Bitmap bitmap) {
        // A null or recycled bitmap counts as 0 bytes. For example, 100 rows of 400 row bytes
        // gives 40000.
        return bitmap != null && !bitmap.isRecycled() ? bitmap.getRowBytes() * bitmap.getHeight() : 0;
    }

    public static boolean isValid(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }
}
