/*
 * Static helpers for image files. Sizes come from a bounds-only decode and orientation from EXIF.
 * The resize path reads both, picks a power-of-two sample size and decodes. It then rotates the
 * image upright, scales it to the target and compresses it into the target folder. Cache-folder
 * helpers sit under Utils.getCacheDirectory. download copies a URI into a file, and an
 * asynchronous variant reports success on the main thread. Several methods only forward to others.
 */
package com.obvotra.components.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;

import com.obvotra.components.net.HttpUtils;
import com.obvotra.components.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Image files on disk: sizes, EXIF orientation, scaled copies, the app's cache folders and the copy
 * of a picked photo's URI into a local file.
 */
public class ImageDownloader {

    private static final String TAG = "ImageDownloader";

    /** Width and height of an image file without decoding its pixels; null when it isn't one. */
    public static Point getImageSize(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options o = new BitmapFactory.Options();
        // inJustDecodeBounds fills outWidth and outHeight without allocating pixels; a file
        // BitmapFactory can't read leaves them non-positive, which gives null below.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        if (o.outWidth <= 0 || o.outHeight <= 0) {
            return null;
        }
        return new Point(o.outWidth, o.outHeight);
    }

    public static Point getImageSize(File file) {
        return getImageSize(file.getAbsolutePath());
    }

    public static boolean isPortrait(String path) {
        Point size = getImageSize(path);
        int orientation = getExifOrientation(path, true);
        boolean turned = orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270;
        // Compares the stored width and height, and a 90° or 270° EXIF turn flips the answer. For
        // example, 4000x3000 stored with ROTATE_90 counts as portrait. A missing file gives false.
        return size != null && (size.y > size.x) != turned;
    }

    /** The EXIF orientation (1..8), ORIENTATION_NORMAL when there is none or use_exif is false. */
    public static int getExifOrientation(String path, boolean use_exif) {
        if (!use_exif || path == null || !new File(path).isFile()) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
        try {
            // A missing tag gives ORIENTATION_NORMAL; flipped orientations come back as their own
            // values, and getRotationAngle turns those into 0.
            return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            Utils.logError(TAG, "Can't read EXIF of " + path);
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    public static int readExifOrientation(String path, boolean use_exif) {
        return getExifOrientation(path, use_exif);
    }

    /** Degrees to turn the image clockwise so that it shows upright. */
    public static int getRotationAngle(String path) {
        switch (getExifOrientation(path, true)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Produces log text such as "size 4000x3000 orientation 6", or "size none" for a file that is
     * not an image.
     */
    public static String getExifInfo(String path, boolean use_exif) {
        Point size = getImageSize(path);
        return "size " + (size == null ? "none" : size.x + "x" + size.y) + " orientation " + getExifOrientation(path, use_exif);
    }

    public static Bitmap applyExifRotation(Bitmap bitmap, String path) {
        int angle = getRotationAngle(path);
        if (bitmap == null || angle == 0) {
            return bitmap;
        }
        Matrix m = new Matrix();
        m.postRotate(angle);
        // filter true smooths the rotation; for 90° and 270° the result's width and height swap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    /** The power of two that brings the longer side of the file down to at most max_size. */
    public static int getSampleSize(File file, int max_size) {
        Point size = getImageSize(file.getAbsolutePath());
        int sample = 1;
        if (size != null && max_size > 0) {
            // Doubles the sample while halving again still leaves the long side at or above
            // max_size, so the decoded long side stays under 2 × max_size. For example, with 4000
            // px and max 1000: 2000 ≥ 1000 gives 2, 1000 ≥ 1000 gives 4, and 500 stops, so the
            // result is 4. An unreadable file or a max_size ≤ 0 gives 1.
            while (Math.max(size.x, size.y) / (sample * 2) >= max_size) {
                sample *= 2;
            }
        }
        return sample;
    }

    /** Turns a decoded bitmap of the file upright. */
    public static Bitmap postProcess(Bitmap bitmap, String path) {
        return applyExifRotation(bitmap, path);
    }

    public static Bitmap decodeFileToSize(File file, int max_size) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only sampled, not scaled, so the result's long side can be up to just under twice
        // max_size; it comes back rotated upright.
        o.inSampleSize = getSampleSize(file, max_size);
        return postProcess(BitmapFactory.decodeFile(file.getAbsolutePath(), o), file.getAbsolutePath());
    }

    /** Writes the image scaled to exactly width x height as dir/name (PNG for a .png name, else JPEG). */
    public static void resizeToSize(String in, File dir, String name, int width, int height) throws IOException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The sample is based on the larger target side, which doesn't depend on orientation, so
        // the stored size works here before rotation.
        o.inSampleSize = getSampleSize(new File(in), Math.max(width, height));
        Bitmap decoded = postProcess(BitmapFactory.decodeFile(in, o), in);
        // decodeFile returns null for a missing or unreadable file, and postProcess passes that
        // null through to this check.
        if (decoded == null) {
            throw new IOException("Can't decode " + in);
        }
        // Scales to exactly width × height, so the aspect ratio changes if the caller's numbers
        // don't match the image.
        save(Bitmap.createScaledBitmap(decoded, width, height, true), dir, name);
    }

    /** Writes the image, upright, with its longer side scaled to max_size, as dir/name. */
    public static void resizeToMaxSize(String in, File dir, String name, int max_size) {
        Point size = getImageSize(in);
        if (size == null) {
            Utils.logError(TAG, "Not an image: " + in);
            return;
        }
        // Width and height are swapped for a 90° or 270° turn so the target matches the upright
        // bitmap that resizeToSize produces.
        if (getRotationAngle(in) % 180 != 0) {
            size = new Point(size.y, size.x);
        }
        // For example, a 3000x4000 upright image with max 1000 gives scale 0.25 and a 750x1000
        // result; images smaller than max_size are scaled up.
        float scale = (float) max_size / Math.max(size.x, size.y);
        try {
            resizeToSize(in, dir, name, Math.round(size.x * scale), Math.round(size.y * scale));
        } catch (IOException e) {
            // Failures are only logged, so the caller can't tell whether the file was written.
            Utils.logErrorWithThrowable(TAG, "Resize of " + in + " failed", e);
        }
    }

    public static void scaleAndSave(String in, File dir, String name, int max_size) {
        resizeToMaxSize(in, dir, name, max_size);
    }

    private static void save(Bitmap bitmap, File dir, String name) throws IOException {
        // The mkdirs result is ignored; if the folder still doesn't exist, FileOutputStream
        // throws.
        dir.mkdirs();
        OutputStream os = new FileOutputStream(new File(dir, name));
        try {
            // Quality 95 only affects JPEG, since PNG is lossless. The ".png" test is
            // case-sensitive, so ".PNG" is written as JPEG.
            if (!bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, os))
                throw new IOException("Can't write " + name);
        } finally {
            // Closed in finally so the file handle is released even when compress fails.
            os.close();
        }
    }

    /** The folder sub of the app's cache, created when missing; null when it can't be. */
    public static String getCacheDirectory(Context context, String sub) {
        File dir = new File(Utils.getCacheDirectory(context), sub);
        // mkdirs returns false when the folder already exists, so isDirectory tells an existing
        // folder apart from a failed create.
        if (!dir.mkdirs() && !dir.isDirectory()) {
            Utils.logError(TAG, "Can't create " + dir);
            return null;
        }
        return dir.getAbsolutePath();
    }

    public static String getCacheDirectory(Context context) {
        return Utils.getCacheDirectory(context).getAbsolutePath();
    }

    /** Deletes the files in the folder and keeps the folder. */
    public static void clearDirectory(String path) {
        // listFiles gives null for a missing path or a non-folder; subfolders and their contents
        // are left alone.
        File[] files = path == null ? null : new File(path).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && !f.delete()) {
                    Utils.logError(TAG, "Can't delete " + f);
                }
            }
        }
    }

    /** A new file path in the cache's content folder, where picked photos are copied. */
    public static String getTempImagePath(Context context) {
        // The name uses the current milliseconds, so two calls in the same millisecond return the
        // same path.
        return getCacheDirectory(context, "content") + "/image_" + System.currentTimeMillis() + ".jpg";
    }

    public static String createTempImagePath(Context context) {
        return getTempImagePath(context);
    }

    public static void deleteContentFolder(Context context) {
        clearDirectory(getCacheDirectory(context, "content"));
    }

    /** Copies the image at the URI (content, file or http) to path; true when a non-empty file was written. */
    public static boolean download(Context context, String uri, String path) {
        // http and https go through HttpUtils; any other URI goes to the ContentResolver, which
        // opens content:, file: and android.resource: URIs.
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            return HttpUtils.downloadFile(uri, path);
        }
        try {
            InputStream is = context.getContentResolver().openInputStream(Uri.parse(uri));
            if (is == null) {
                return false;
            }
            OutputStream os = new FileOutputStream(path);
            try {
                Utils.copyStream(is, os);
            } finally {
                // Both streams are closed in finally even if the copy throws; the exception is
                // then caught below and gives false.
                is.close();
                os.close();
            }
        } catch (IOException | SecurityException e) {
            Utils.logErrorWithThrowable(TAG, "Can't copy " + uri, e);
            return false;
        }
        // An empty copy counts as a failure.
        return new File(path).length() > 0;
    }

    public static boolean downloadImage(Context context, String uri, String path) {
        return download(context, uri, path);
    }

    /** As downloadImage, off the calling thread; onDownloaded runs on the main thread once it is saved. */
    public static void downloadImage(final Context context, final String uri, final String path,
                                     final Runnable onDownloaded) {
        new Thread(new Runnable() {
            public void run() {
                // Each call starts a new thread; only success runs the callback, and a failure is
                // silent.
                if (download(context, uri, path))
                    Utils.runOnMainThread(context, onDownloaded);
            }
        }, "downloadImage").start();
    }
}
