/*
 * Routes Bitmap and BitmapFactory creation calls through one process-wide object, which
 * BitmapHelper extends. Only the keyed createBitmap keeps state: a map from each key to its last
 * bitmap, reused when the size and config match and replaced otherwise. All callers of one key
 * share a single bitmap, so a second request wipes what the first drew.
 */
package com.obvotra.components.images.cache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates and decodes the app's bitmaps in one place. A bitmap created under a key is kept, and a
 * later request for the same key, size and config gets it back cleared instead of a new one.
 */
public class BitmapProcessor {

    private static BitmapProcessor instance;

    /**
     * Read and written only inside the synchronized keyed createBitmap.
     */
    private final Map<String, Bitmap> keyed = new HashMap<>();

    /**
     * Synchronized so that two threads can't each create an instance.
     */
    public static synchronized BitmapProcessor getInstance() {
        if (instance == null) {
            instance = new BitmapProcessor();
        }
        return instance;
    }

    public Bitmap createBitmap(Bitmap source, int x, int y, int width, int height) {
        return Bitmap.createBitmap(source, x, y, width, height);
    }

    public Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter) {
        return Bitmap.createBitmap(source, x, y, width, height, m, filter);
    }

    public Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config);
    }

    public synchronized Bitmap createBitmap(int width, int height, Bitmap.Config config, String key) {
        Bitmap bmp = keyed.get(key);
        // Reuse needs the same width, height and config and an unrecycled bitmap. Asking for
        // 100x100 and then 200x100 under one key creates a new bitmap and drops the old one from
        // the map.
        if (bmp != null && !bmp.isRecycled() && bmp.getWidth() == width && bmp.getHeight() == height
                && bmp.getConfig() == config) {
            // eraseColor(0) makes every pixel fully transparent, so the caller starts from a blank
            // bitmap.
            bmp.eraseColor(0);
            return bmp;
        }
        bmp = createBitmap(width, height, config);
        // HashMap accepts a null key, so all null-key requests share one slot.
        keyed.put(key, bmp);
        return bmp;
    }

    public Bitmap createScaledBitmap(Bitmap source, int width, int height, boolean filter) {
        return Bitmap.createScaledBitmap(source, width, height, filter);
    }

    public Bitmap decodeStream(InputStream is, BitmapFactory.Options options) {
        return BitmapFactory.decodeStream(is, null, options);
    }

    public Bitmap decodeResource(Resources res, int id) {
        return BitmapFactory.decodeResource(res, id);
    }
}
