/*
 * Builds preview-sized copies of a user photo and, optionally, its mask in an "userphotos" folder
 * under the external cache, then hands the paths to an OfflineEffect through putPhotoPaths. The
 * constructor fixes both output paths from a hash of the source path plus the preview settings.
 * execute runs generatePreview, which reuses non-empty cached files or else makes them in one of
 * three ways: a plain resize (full mode), a crop to the preview's aspect ratio (area "all"), or a
 * smaller resize (any other area). It then produces a mask with the same pixel size as the image.
 * The state field moves from 1 to 3 while generating, then to 5 on success or 6 on any failure,
 * and AppConfig.debug turns size mismatches into IllegalArgumentException.
 */
package io.zentevan.taskmanager;

import android.content.Context;
import android.graphics.Point;
import android.media.ExifInterface;
import android.support.annotation.CheckResult;
import android.support.annotation.WorkerThread;

import com.obvotra.components.hashing.HashUtils;
import com.obvotra.components.images.ImageDownloader;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.Utils;

import io.zentevan.ipvm.Ipvm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class PhotoTask {
    /**
     * Crop position factors. resizeAndCrop multiplies the leftover width and height (scaled image
     * minus crop) by these, so 0 keeps the left or top edge and 0.5 centres the crop.
     */
    private final float offsetX;
    private final float offsetY;
    private final Context context;
    private String sourceImagePath;
    private String sourceMaskPath;
    private boolean maskSelected;
    private boolean previewFull;
    private int previewSize;
    private String quality;
    private String area;
    private int previewWidth;
    private int previewHeight;
    /**
     * Set to 1 by the constructor, 3 when generation starts, 6 on every failure return and 5 on
     * success.
     */
    private int state;
    private String abi;

    /**
     * Output paths are computed once in the constructor and used unchanged by generatePreview and
     * putPhotoPaths.
     */
    private String imagePath;
    private String maskPath;

    public PhotoTask(Context context, String sourceImage, String sourceMask, boolean maskSelected, boolean previewFull,
                     int previewSize, String quality, String area,
                     int widthPreview, int heightPreview, float offsetX, float offsetY,
                     String abi) {
        this.sourceImagePath = sourceImage;
        this.sourceMaskPath = sourceMask;
        this.maskSelected = maskSelected;
        this.previewFull = previewFull;
        this.previewSize = previewSize;
        this.quality = quality;
        this.area = area;
        this.previewWidth = widthPreview;
        this.previewHeight = heightPreview;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.context = context;
        this.abi = abi;

        // These calls must come after the field assignments above, because buildSuffix reads
        // previewFull, area, previewWidth, previewHeight and previewSize, and getPhotosCacheDir
        // reads context.
        imagePath = buildImagePath();
        maskPath = buildMaskPath();
        state = 1;
    }

    private String buildImagePath() {
        String hash = computeHash();
        // The image and mask names share the same hash and suffix and differ only in prefix and
        // extension, so a mask name always pairs with its image name.
        String imagename = getPhotosCacheDir(context) + "/image-" + hash + buildSuffix(".jpg");
        Utils.logDebug("PhotoTask", "generated image name " + imagename);
        return imagename;
    }

    public String computeHash() {
        // If HashUtils.hash returns null, the decimal String.hashCode of the path is used instead.
        // Either way, the same source path maps to the same name, which is what makes the cache
        // reuse in generatePreview work.
        String hash = HashUtils.hash(sourceImagePath);
        if (hash == null)
            hash = Integer.toString(sourceImagePath.hashCode());
        return hash;
    }

    private String buildMaskPath() {
        String hash = computeHash();
        String maskname = getPhotosCacheDir(context) + "/mask-" + hash + buildSuffix(".png");
        Utils.logDebug("PhotoTask", "generated mask name " + maskname);
        return maskname;
    }

    /**
     * Returns null when context is null or the folder is still not a directory after mkdirs.
     * Otherwise it returns the absolute path, creating the folder on demand.
     */
    public static String getPhotosCacheDir(Context context) {
        if (context == null)
            return null;
        File f = new File(context.getExternalCacheDir() + "/userphotos/");
        f.mkdirs();
        if (f.isDirectory()) {
            return f.getAbsolutePath();
        }
        Utils.logError("PhotoTask", "");
        return null;
    }

    /**
     * Removes the whole photo cache folder, so later tasks regenerate both images and masks.
     */
    public static void clearPhotosCache(Context context) {
        String photos_cache = getPhotosCacheDir(context);
        if (photos_cache != null)
            Utils.deleteAppDirectory(context, new File(photos_cache));
    }

    /**
     * Passes the "mask" filter to the deletion helper, which is meant to leave the image files in
     * place so only masks are regenerated.
     */
    public static void clearMaskCache(Context context) {
        String photos_cache = getPhotosCacheDir(context);
        if (photos_cache != null)
            Utils.deleteAppDirectoryFiltered(context, new File(photos_cache), "mask");
    }

    /**
     * Only the cropped quick preview carries the ratio. For example, an 800x600 preview gives
     * 1.3333334, cut to "1.33", then "-crop1_33". With previewSize 1024 the suffix is
     * "-1024-crop1_33.jpg". Partial-area previews carry "-area".
     */
    private String buildSuffix(String extension) {
        String crop_suffix = "";
        // area must be non-null. Any area other than "all" outside full mode yields "-area". Full
        // mode adds nothing, so its name is just "-<previewSize>" plus the extension.
        if (!previewFull && area.equals("all")) {
            String ratio = Float.toString((float)previewWidth / (float)previewHeight);
            Utils.logDebug("PhotoTask", "generate name ratio " + ratio);
            // Keeps at most four characters of the ratio text. For example, a 600x800 preview
            // gives "0.75", which becomes "0_75", so ratios that agree to two decimals share a
            // cache file.
            ratio = ratio.substring(0, Math.min(4, ratio.length())).replace('.', '_');
            crop_suffix = "-crop"+ratio;
        } else if (!previewFull) {
            crop_suffix = "-area";
        }
        Utils.logDebug("PhotoTask", "generated suffix:  -" + previewSize + crop_suffix + extension);
        return "-" + previewSize + crop_suffix + extension;
    }

    @CheckResult
    public boolean execute() {
        return generatePreview();
    }

    @CheckResult
    @WorkerThread
    private boolean generatePreview() {
        // Every early return below sets state to 6 first, so callers can read the outcome from
        // state as well as from the return value.
        state = 3;
        Utils.logDebug("PhotoTask", "Cache path " + imagePath);
        Utils.logDebug("PhotoTask", "source image exif " + ImageDownloader.getExifOrientation(sourceImagePath, !abi.equals("x86")));
        // Checks the source file before anything else, so a missing source fails fast and never
        // touches the cache.
        if (!new File(sourceImagePath).exists()) {
            Utils.logError("PhotoTask", "DON'T EXIST " + sourceImagePath);
            state = 6;
            return false;
        }

        // step 1 - resize the image
        File result_image_file = new File(imagePath);
        // An existing non-empty file with the same name is reused as is. The name depends on the
        // source path hash, previewSize, the mode and the crop ratio. A zero-length file is rebuilt.
        if (result_image_file.exists() && result_image_file.length() > 0) {
            Utils.logDebug("PhotoTask", "using cached image file " + imagePath + " size " + result_image_file.length());
        } else {
            // Fails the whole task if the image can't be produced. The mask step depends on
            // imagesize, which is read from this output.
            boolean ok = createPreviewImage(sourceImagePath, imagePath, previewFull, previewSize);
            if (!ok) {
                Utils.logError("PhotoTask", "Photo not created - CANCEL PREVIEW!!!!");
                state = 6;
                return false;
            }
        }

        // step 2 - read the size of the resized image
        Point imagesize = ImageDownloader.getImageSize(imagePath);
        if (imagesize == null) {
            Utils.logError("PhotoTask", "Error getting size of image " + imagePath);
            state = 6;
            return false;
        }

        // step 3 - validate size of resulting image
        validateResultSize(sourceImagePath, imagePath, previewFull, area, quality, previewSize);

        // step 4 - reuse or generate the mask, if necessary
        if (maskSelected) {
            // A cached mask is reused only if non-empty. Its name follows the image hash and
            // suffix, so it was made for the same image settings.
            File result_image_mask = new File(maskPath);
            if (result_image_mask.exists() && result_image_mask.length() > 0) {
                Utils.logDebug("PhotoTask", "using cached mask " + maskPath + " size " + result_image_mask.length());
            } else {
                boolean ok_mask = generateMask(imagesize, sourceMaskPath, maskPath, previewFull, previewSize);
                if (!ok_mask) {
                    Utils.logError("PhotoTask", "Mask not created! - CANCEL PREVIEW!!!!");
                    state = 6;
                    return false;
                }
            }
            // Runs even when the mask came from the cache. It throws only in debug builds when the
            // mask and image sizes differ.
            checkMaskSize(imagePath, maskPath);
        }

        Utils.logDebug("PhotoTask", "resized image exif " + ImageDownloader.getExifOrientation(imagePath, !abi.equals("x86")));
        Utils.logDebug("PhotoTask", "resized mask exif " + ImageDownloader.getExifOrientation(sourceMaskPath, !abi.equals("x86")));

        state = 5;
        return true;
    }

    private boolean generateMask(Point image_size, String in_mask_path, String out_mask_path, boolean full_size, int preview_size) {
        Utils.logDebug("PhotoTask", "Generating mask size " + image_size + " in_mask " + in_mask_path + " out " + out_mask_path +
                " full? " + full_size + " preview_size " + preview_size);
        // Full mode and area mode stretch the mask to exactly the image's size. Crop mode repeats
        // the image's scale and crop with the same previewSize and offsets, so the mask region
        // lines up pixel for pixel with the cropped photo.
        if (full_size || !area.equals("all")) {
            // Splits the output path at the last '/' into folder and file name, the form that
            // resizeToSize takes.
            String path = out_mask_path.substring(0, out_mask_path.lastIndexOf('/'));
            String mask_name = out_mask_path.substring(out_mask_path.lastIndexOf('/') + 1);
            try {
                ImageDownloader.resizeToSize(in_mask_path, new File(path), mask_name, image_size.x, image_size.y);
                return true;
            } catch (Exception e) {
                Utils.logErrorWithThrowable("PhotoTask", "Error creating mask!!! ", e);
            } catch (OutOfMemoryError oom) {
                Utils.logErrorWithThrowable("PhotoTask", "Out of memory creating mask!!! ", oom);
            }
        } else {
            Utils.logDebug("PhotoTask", "CROP mask to " + image_size.x + "x" + image_size.y);
            return resizeAndCrop(in_mask_path, out_mask_path, preview_size, offsetX, offsetY, image_size.x, image_size.y);
        }
        return false;
    }

    public void putPhotoPaths(OfflineEffect offlineEffect) {
        offlineEffect.setUserPhoto("userPhoto", imagePath);
        if (maskSelected)
            offlineEffect.addMask("userPhoto", maskPath);
        else
            offlineEffect.addMask("userPhoto", "");
    }

    public int getPreviewSize() {
        return previewSize;
    }

    private boolean createPreviewImage(String input_image_path, String output_image_path, boolean full_size, int preview_size) {
        // This call's only job is to fail early. The size is used only by the crop branch's
        // computeResultSize, which changes it in place.
        Point image_size = ImageDownloader.getImageSize(input_image_path);
        if (image_size == null) {
            Utils.logError("PhotoTask", "Error getting size of image " + input_image_path);
            return false;
        }

        if (full_size) {
            return createSourceImage(input_image_path, output_image_path, preview_size);
        }

        if (area.equals("all")) {
            // 500 caps the longest side of the crop. validateResultSize enforces the same 500
            // limit for crop previews.
            int crop_size = 500;
            Point result = computeResultSize(image_size, crop_size);
            int result_w = result.x;
            int result_h = result.y;

            Utils.logDebug("PhotoTask", "image size " + image_size.x + "x" + image_size.y);
            Utils.logDebug("PhotoTask", "preview " + previewWidth + "x" + previewHeight + " result " + result_w + "x" + result_h);
            Utils.logDebug("PhotoTask", "ratios preview " + ((float)previewWidth / (float)previewHeight) +
                    " result " + ((float)result_w / (float)result_h));

            // The 0.1 tolerance allows for rounding in computeResultSize. A larger gap means the
            // crop no longer has the preview's shape, which in debug builds is treated as an
            // error.
            if (AppConfig.debug && Math.abs((float)previewWidth / (float)previewHeight - (float)result_w / (float)result_h) > 0.1) {
                throw new IllegalArgumentException("Quick Preview Ratios error!!! ratios preview: " +
                        ((float)previewWidth / (float)previewHeight) +
                        " result " + ((float)result_w / (float)result_h));
            }

            if (AppConfig.debug && crop_size < Math.max(result_w, result_h)) {
                throw new IllegalArgumentException("ERROR in QUICK PREVIEW crop_size " + crop_size + " result_w " + result_w + " result_h " + result_h);
            }

            Utils.logDebug("PhotoTask", "crop " + input_image_path + " size "+ preview_size +
                    " to " + result_w + "x" + result_h + " offset " + offsetX + "," + offsetY);
            return resizeAndCrop(input_image_path, output_image_path, preview_size, offsetX, offsetY, result_w, result_h);

        } else {
            // In area mode the output is a whole-image resize one step below previewSize, chosen
            // by chooseSmallerSize, with no crop.
            int smaller_size = chooseSmallerSize(preview_size);
            return createSourceImage(input_image_path, output_image_path, smaller_size);
        }

    }

    /**
     * Fits a box with the preview's aspect ratio into crop_size, then shrinks it to fit the image
     * once scaled to previewSize. Example: an 800x600 preview with crop 500 gives 500x375. A
     * 4000x3000 image at previewSize 1024 scales to 1024x768, which fits, so the result is
     * 500x375. A 400x300 image stays 400x300, and since 500/400 = 1.25 is at least 375/300 = 1.25,
     * the result becomes 400x300. Note that this changes the caller's Point.
     */
    private Point computeResultSize(Point image_size, int crop_size) {
        int result_w;
        int result_h;
        // A square preview takes the else branch and gives crop_size by crop_size.
        if (previewWidth > previewHeight) {
            result_w = crop_size;
            result_h = Math.round((float) crop_size * ((float) previewHeight / (float) previewWidth));
        } else {
            result_w = Math.round((float) crop_size * ((float) previewWidth / (float) previewHeight));
            result_h = crop_size;
        }

        Utils.logDebug("PhotoTask", "image size orig " + image_size.x + "x" + image_size.y);
        Utils.logDebug("PhotoTask", "result orig " + result_w + "x" + result_h);

        // scale the image size down to the preview size
        if (previewSize < Math.max(image_size.x, image_size.y)) {
            if (image_size.x > image_size.y) {
                image_size.y = Math.round((float) image_size.y * ((float) previewSize / (float) image_size.x));
                image_size.x = previewSize;
            } else {
                image_size.x = Math.round((float) image_size.x * ((float) previewSize / (float) image_size.y));
                image_size.y = previewSize;
            }
        }

        // shrink the result so it fits inside the scaled image
        if (image_size.x < result_w || image_size.y < result_h) {
            // Shrinks along the side that overflows the most, keeping the aspect ratio, so both
            // sides end up within the scaled image.
            if ((float) result_w / (float)image_size.x >= (float) result_h / (float) image_size.y) {
                result_h = Math.round((float) result_h * ((float) image_size.x / (float) result_w));
                result_w = image_size.x;
            } else {
                result_w = Math.round((float) result_w * ((float) image_size.y / (float) result_h));
                result_h = image_size.y;
            }
        }

        return new Point(result_w, result_h);
    }

    private boolean resizeAndCrop(String input_path, String output_path, int size,
                                  float offset_x, float offset_y, int result_w, int result_h) {
        boolean resized;
        Point orig_size = ImageDownloader.getImageSize(input_path);
        if (orig_size != null) {
            int width = orig_size.x;
            int height = orig_size.y;

            // With a 90 or 270 degree EXIF rotation, the stored width and height are swapped so
            // that scaling and cropping use the size as displayed.
            int orientation = ImageDownloader.getExifOrientation(input_path, true);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                width = orig_size.y;
                height = orig_size.x;
            }

            // Scales the longest displayed side to size. Example: 4000x3000 at size 1024 gives
            // 1024x768.
            if (width > height) {
                height = Math.round((float) height * ((float) size / (float) width));
                width = size;
            } else {
                width = Math.round((float) width * ((float) size / (float) height));
                height = size;
            }

            // The crop origin is the leftover space times the offset. With 1024x768, a 500x375
            // crop and offsets 0.5, x = round(524*0.5) = 262 and y = round(393*0.5) = 197.
            int x = Math.round((float) (width - result_w) * offset_x);
            int y = Math.round((float) (height - result_h) * offset_y);

            // If a scaled side ends up exactly one pixel above the original, it is set back to the
            // original. The crop origin above has already been computed from the unclamped size.
            if (orig_size.x+1 == width)
                width = orig_size.x;
            if (orig_size.y+1 == height)
                height = orig_size.y;

            Utils.logDebug("PhotoTask",
                    "calling resize and crop of " + input_path + "("+orig_size.x+"x"+orig_size.y+") to " + output_path + " " + width + "x" + height + " crop to " + x + "," + y + " " + result_w + "x" + result_h);
            // Ipvm.resizeAndTrim returns a task id, and the boolean from Ipvm.awaitResize for that
            // id is the result.
            long photo_task_id = Ipvm.resizeAndTrim(context, input_path, output_path, width, height, x, y, result_w, result_h);
            resized = Ipvm.awaitResize(photo_task_id);


        } else
            resized = false;
        return resized;
    }

    /**
     * Steps previewSize down one tier: up to 700 gives 350, up to 1024 gives 700, and anything
     * larger gives 1024. For example, 2048 gives 1024.
     */
    private int chooseSmallerSize(int preview_size) {
        int smaller_size;
        if (preview_size <= 700)
            smaller_size = 350;
        else if (preview_size <= 1024)
            smaller_size = 700;
        else
            smaller_size = 1024;
        return smaller_size;
    }

    private boolean createSourceImage(String selected_photo_url, String image_path, int preview_size) {
        boolean ok = true;
        Utils.logDebug("PhotoTask", "Generating input source preview_size " + preview_size);
        Point orig_size = ImageDownloader.getImageSize(selected_photo_url);

        // If the source size can't be read, max_size stays 0, so any non-zero preview_size goes to
        // the resize branch.
        int max_size = 0;
        if (orig_size != null)
            max_size = Math.max(orig_size.x, orig_size.y);

        // When the longest side already equals preview_size, the bytes are copied unchanged, with
        // no re-encoding.
        if (preview_size == max_size) {
            Utils.logDebug("PhotoTask", "SIZE " + max_size + " == " + preview_size);
                // Only FileNotFoundException is caught here. Other failures thrown by copyStream
                // propagate to the caller.
                try {
                    Utils.copyStream(new FileInputStream(selected_photo_url), new FileOutputStream(image_path));
                } catch (FileNotFoundException e) {
                    Utils.logError("PhotoTask", "Error copying image file to ");
                    ok = false;
                }
        } else {
            Utils.logDebug("PhotoTask", "SIZE " + max_size + " != " + preview_size);
            try {
                // Splits image_path at the last '/' into folder and file name for resizeToMaxSize.
                // Only OutOfMemoryError is caught.
                ImageDownloader.resizeToMaxSize(selected_photo_url, new File(image_path.substring(0, image_path.lastIndexOf("/"))),
                        image_path.substring(image_path.lastIndexOf("/") + 1), preview_size);
            } catch (OutOfMemoryError e1) {
                Utils.logDebug("PhotoTask", "Error!!!... error OOM generating source image! preview_size " + preview_size);
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Logs and returns if either size can't be read. A size mismatch throws only in debug builds,
     * and otherwise the method has no effect.
     */
    public static void checkMaskSize(String photo_image, String mask_image) {
        Point photo = ImageDownloader.getImageSize(photo_image);
        if (photo == null) {
            Utils.logError("PhotoTask", "Error getting size of image " + photo_image);
            return;
        }
        Point mask = ImageDownloader.getImageSize(mask_image);
        if (mask == null) {
            Utils.logError("PhotoTask", "Error getting size of image " + mask_image);
            return;
        }

        if (AppConfig.debug && (photo.x != mask.x || photo.y != mask.y))
            throw new IllegalArgumentException("Image and mask invalid size photo " + photo.x+"x"+photo.y + " mask "+ mask.x+"x"+mask.y);
    }

    /**
     * Only a debug-time check, and only for area "all"; other areas are just logged. Each rule
     * applies only when the original's longest side reaches the expected size, since smaller
     * originals are never enlarged to it.
     */
    public static void validateResultSize(String original_image, String resized_image,
                                          boolean full_area_mode, String area, String quality, int preview_size) {
        Point orig = ImageDownloader.getImageSize(original_image);
        if (orig == null) {
            Utils.logError("PhotoTask", "Error getting size of image " + original_image);
            return;
        }

        Utils.logDebug("PhotoTask", "Original image size " + orig.x + "x" + orig.y);
        int ow = orig.x;
        int oh = orig.y;

        Point size = ImageDownloader.getImageSize(resized_image);
        if (size == null) {
            Utils.logError("PhotoTask", "Error getting size of image " + resized_image);
            return;
        }

        Utils.logDebug("PhotoTask", "Resized image size " + size.x + "x" + size.y);

        int rw = size.x;
        int rh = size.y;

        Utils.logDebug("PhotoTask", "resized_image " + resized_image + " full_area_mode " + full_area_mode +
                " area " + area + " quality " + quality + " preview_size " + preview_size);

        if (!area.equals("all")) {
            Utils.logDebug("PhotoTask", "area " + area + " ");
        } else if (AppConfig.debug) {

            // A crop preview must keep its longest side within the 500 used by createPreviewImage.
            // A 1024x768 result from a 4000x3000 original would throw.
            if (!full_area_mode && Math.max(rw, rh) > 500 && Math.max(ow, oh) >= 500)
                throw new IllegalArgumentException("Preview with invalid size " + size.x+"x"+size.y);

            // In full mode the quality string sets the expected longest side: "md" expects 700,
            // "ld" 1024, and "cd" the given preview_size. For example, with "md", a 1024x768
            // result from a 4000x3000 original throws.
            if (full_area_mode && quality.equals("md") && Math.max(rw, rh) != 700 && Math.max(ow, oh) >= 700)
                throw new IllegalArgumentException("Full with invalid size " + size.x+"x"+size.y + " quality " + quality);

            if (full_area_mode && quality.equals("ld") && Math.max(rw, rh) != 1024 && Math.max(ow, oh) >= 1024)
                throw new IllegalArgumentException("Full with invalid size " + size.x+"x"+size.y + " quality " + quality);

            if (full_area_mode && quality.equals("cd") && Math.max(rw, rh) != preview_size && Math.max(ow, oh) >= preview_size)
                throw new IllegalArgumentException("Full with invalid size " + size.x+"x"+size.y + " quality " + quality + " preview_size " + preview_size);
        }
    }

}
