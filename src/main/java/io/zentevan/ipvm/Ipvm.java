/*
 * Bridges Java to a native LuaJIT image engine over JNI. Callers first register named disk or
 * memory sources and destinations, then launch a short Lua snippet that loads a script file and
 * calls one of its functions; the launch returns a task id that is polled until ready. applyEffect
 * wraps this in an AsyncTask that prepares sources, launches, polls every 300 ms while reporting
 * progress, and finally hands a bitmap, an output path, a cancellation or an error code to a
 * callback. Two static flags are shared by every task and cleared once a task's result or
 * cancellation is handled. Watermarking, resize-and-trim and script validation reuse the same
 * launch-and-poll pattern.
 */
package io.zentevan.ipvm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.support.annotation.WorkerThread;

import com.obvotra.components.images.ImageDownloader;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.Utils;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class Ipvm {
    static {
        // luajit is loaded before jni_wrapper, and both load when the class initializes, before
        // any native method below is called.
        System.loadLibrary("luajit");
        System.loadLibrary("jni_wrapper");
    }

    /**
     * Process-wide state shared by all tasks: interrupted is set by interruptTask, and both flags
     * are read and cleared in applyEffect's completion callbacks, so concurrent tasks can see each
     * other's flags.
     */
    private static boolean interrupted = false, outOfMemory = false;

    /**
     * Parameters travel as three parallel value/name arrays (string, int, float), each with its
     * count; the return value is the id used by isReady, hasError and terminate.
     */
    private static native long execLua(String code_lua, String[] string_resources, String[] string_varnames, int string_count,
                                       int[] int_resources, String[] int_varnames, int int_count,
                                       float[] float_resources, String[] float_varnames, int float_count);

    /**
     * Chooses the script file and version: the bundled asset when AppConfig.useAssetLua is set,
     * otherwise the debug copy in debug builds, otherwise the current one. The version is only
     * logged.
     */
    private static long runScript(Context context, String code_lua, String[] string_resources,
                                  String[] string_varnames, int string_count, int[] int_resources,
                                  String[] int_varnames, int int_count, float[] float_resources,
                                  String[] float_varnames, int float_count) {
        String ml_lua_path = null;
        int ml_lua_version = 0;
        if (AppConfig.useAssetLua) {
            ml_lua_path = EffectsFile.getAssetLuaPath(context);
            ml_lua_version = EffectsFile.getAssetVersion(context);
        } else {
            if (AppConfig.debug) {
                ml_lua_path = EffectsFile.getDebugLuaPath(context);
                ml_lua_version = EffectsFile.getDebugVersion(context);
            } else {
                ml_lua_path = EffectsFile.getLuaPath(context);
                ml_lua_version = EffectsFile.getCurrentVersion(context);
            }
        }
        // Only the literal text ml.lua is replaced, so "f = loadfile('ml.lua') f() ml.watermark()"
        // gets the chosen path inside loadfile while the ml.watermark call stays as written.
        String ml_lua_call = code_lua.replace("ml.lua", ml_lua_path);
        long task_id = execLua(ml_lua_call, string_resources, string_varnames, string_count, int_resources, int_varnames, int_count, float_resources, float_varnames, float_count);
        Utils.logDebug("Ipvm", "Launched script: " + ml_lua_call + " task_id: " + task_id + " lua version " + ml_lua_version + ((AppConfig.debug) ? "-DEBUG" : ""));
        return task_id;
    }

    /**
     * Runs an effect script in the background, reporting launch, progress and
     * result (bitmap or output path) or errors to the given callback.
     *
     * @param tid id of task launched
     */
    public static void applyEffect(final Context context, final int tid, final String script, final boolean invalidated_sources,
                                   final boolean invalidated_resources, final String output_photo,
                                   final ParamList pl, final TaskCallback internalEffectCallback,
                                   final boolean save_to_disk, final boolean rotate_exif) {
        new AsyncTask<Void, Float, Bitmap>() {
            // Kept as a field so onCancelled, which runs later on the main thread, can query
            // hasError for the same task.
            public long task_id;

            @WorkerThread
            @Override
            protected Bitmap doInBackground(Void... params) {
                Utils.logDebug("Ipvm", "Apply effect " + script + " invalidated_sources " + invalidated_sources + " invalidated_resources " + invalidated_resources + " output " + output_photo + " save to disk " + save_to_disk + " pl " + pl);
                // Sources are prepared on every run; resources are registered again only when
                // invalidated_resources is set.
                prepareSources(pl);
                if (invalidated_resources) {
                    prepareResources(pl);
                }
                Bitmap render_bmp = null;
                // One-element arrays act as out-parameters that the native side fills with the
                // result size.
                int[] width = new int[1];
                int[] height = new int[1];
                if (save_to_disk) {
                    if (output_photo == null) {
                        Utils.logDebug("Ipvm", "Output_photo: " + output_photo);
                        // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute,
                        // so the callback gets an error code rather than a path.
                        this.cancel(true);
                        return render_bmp;
                    }
                    setDiskDst("result", output_photo, 1);
                } else {
                    Utils.logDebug("Ipvm", "setting mem dest ");
                    setMemDst("result", width, height, 1);
                }
                try {
                    task_id = runScript(context, script, pl.getStringValues(), pl.getStringNames(), pl.string_n,
                            pl.getIntValues(), pl.getIntNames(), pl.int_n,
                            pl.getFloatValues(), pl.getFloatNames(), pl.float_n);
                    Utils.logInfo("Ipvm", "Created script with task_id: " + task_id);
                } catch (Throwable t) {
                    Utils.logErrorWithThrowable("Ipvm", "task failed", t);
                    task_id = -1;
                }
                internalEffectCallback.onLaunched(tid, task_id);
                Utils.logInfo("Ipvm", "Launched script with task_id: " + task_id);
                // Polls every 300 ms. An InterruptedException is only logged, so the loop keeps
                // going until the native side reports ready. getProgress takes no task id, so the
                // value published is a global one.
                while (!isReady(task_id)) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        Utils.logDebug("Ipvm", "Interrupted task id " + task_id);
                    }
                    this.publishProgress(Ipvm.getProgress());
                }
                // Checked in order: native error, then the out-of-memory flag, then success; the
                // first two end in onCancelled.
                if (hasError(task_id)) {
                    Utils.logDebug("Ipvm", "Interrupted task id " + task_id);
                    this.cancel(true);
                } else if (Ipvm.outOfMemory) {
                    Utils.logDebug("Ipvm", "Out of memory task id " + task_id);
                    this.cancel(true);
                } else {
                    Utils.logDebug("Ipvm", "FINISHED interrupted " + interrupted + " error " + hasError(task_id) + " progress " + Ipvm.getProgress());
                    if (!save_to_disk) {
                        // The size is read again after the run because the native side sets the
                        // real output size only when the script finishes.
                        getWHDst("result", width, height);
                        Utils.logDebug("Ipvm", "width[0]=" + width[0] + " height[0]=" + height[0]);
                        // Four bytes per ARGB_8888 pixel, e.g. 1000x800 gives 3,200,000 bytes. The
                        // buffer is allocated and filled before the size check, so a zero size
                        // yields an empty buffer and then a cancel.
                        byte[] buf = new byte[width[0] * height[0] * 4];
                        Utils.logDebug("Ipvm", "buf " + buf + " length " + buf.length);
                        getBufDst("result", buf);
                        if (width[0] > 0 && height[0] > 0) {
                            // copyPixelsFromBuffer copies the raw bytes as they are, so the native
                            // output must already be in the bitmap's pixel layout.
                            render_bmp = Bitmap.createBitmap(width[0], height[0], Bitmap.Config.ARGB_8888);
                            render_bmp.copyPixelsFromBuffer(ByteBuffer.wrap(buf));
                        } else {
                            Utils.logDebug("Ipvm", "ERROR in bitmap!!!!!!!!!!!!!!!");
                            this.cancel(true);
                        }
                    }
                    // For disk output render_bmp is still null here, and the result is reported by
                    // path in onPostExecute.
                    return render_bmp;
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Float... values) {
                super.onProgressUpdate(values);
                // Each publishProgress call passes a single float, so values[0] is the whole
                // update.
                internalEffectCallback.onProgress(tid, values[0]);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                Utils.logDebug("Ipvm", "Post execute interrupted " + interrupted + " oom " + Ipvm.outOfMemory);
                // Both shared flags are reset before reporting, so the next task starts without
                // stale state.
                interrupted = false;
                Ipvm.outOfMemory = false;
                if (save_to_disk) {
                    // The reported path is the output_photo argument itself; the native task has
                    // written to it because setDiskDst was registered under "result".
                    internalEffectCallback.onPathResult(tid, output_photo);
                } else {
                    internalEffectCallback.onBitmapResult(tid, result);
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                Utils.logDebug("Ipvm", "cancelled task id " + task_id + " interrupted " + interrupted +
                        " oom " + Ipvm.outOfMemory + " hasError " + hasError(task_id));
                // Priority of outcomes: interrupted gives onCancelled; out-of-memory gives error
                // 2; a native error gives error 1; any other cancel, such as a null output path or
                // a zero-size bitmap, gives error 3.
                if (interrupted && hasError(task_id)) {
                    Utils.logError("Ipvm", "PROBLEM  ----------- INTERRUPTED and ERROR!!!!!!!!!!!!!!!!!!!!!!");
                }
                if (interrupted) {
                    Utils.logDebug("Ipvm", "INTERRUPT task id " + task_id);
                    internalEffectCallback.onCancelled(tid);
                    interrupted = false;
                } else if (Ipvm.outOfMemory) {
                    Utils.logDebug("Ipvm", "OOM ERROR task id " + task_id);
                    internalEffectCallback.onError(tid, 2);
                    Ipvm.outOfMemory = false;
                } else if (hasError(task_id)) {
                    Utils.logDebug("Ipvm", "ERROR task id " + task_id);
                    internalEffectCallback.onError(tid, 1);
                    Ipvm.outOfMemory = false;
                } else {
                    Utils.logDebug("Ipvm", "Unknown error " + task_id);
                    internalEffectCallback.onError(tid, 3);
                }
            }
        }.execute();
    }


    // applies a watermark and saves the result directly on disk
    public static void addWatermark(Context context, String src_path, String wm_path, String dest_path) {
        // Clears any cached entries under these names before registering new paths for them.
        clearSingleCache("userPhotoSrc");
        clearSingleCache("result");
        setDiskSrc("userPhotoSrc", src_path, 1);
        setDiskDst("result", dest_path, 1);
        // A bad extension is only logged; the watermark still runs.
        if (!(dest_path.endsWith("bmp") || dest_path.endsWith("png") || dest_path.endsWith("jpg"))) {
            Utils.logError("Ipvm", "output_path path extension not valid to opencv!!!");
        }
        // applyWatermark blocks the calling thread until the task is ready or reports an error.
        applyWatermark(context, wm_path);
    }

    private static void applyWatermark(Context context, String wm_path) {
        setDiskSrc("watermark", wm_path, 1);
        // The script relies on the sources userPhotoSrc and watermark and the destination result
        // being registered before launch.
        String code_lua = "f = loadfile('ml.lua') f() ml.watermark()";
        Utils.logDebug("Ipvm", "Watermark " + code_lua + " wm_path " + wm_path);
        String string_vals[] = {};
        String string_vars[] = {};
        int int_vals[] = {};
        String int_vars[] = {};
        float float_vals[] = {};
        String float_vars[] = {};
        // No parameters are passed, so all three arrays are empty with counts of zero.
        long task_id = runScript(context, code_lua, string_vals, string_vars, string_vals.length, int_vals, int_vars, int_vals.length, float_vals, float_vars, float_vals.length);
        waitForTask(task_id);
        Utils.logDebug("Ipvm", "Watermark applied");
    }


    /**
     * Registers only the first photo (index 0). Its name gets a Src suffix, and the mask, if any,
     * gets a Mask suffix: a name of user yields userSrc and userMask. A missing path, unreadable
     * size or non-positive size is logged and nothing is registered.
     */
    private static void prepareSources(ParamList pl) {
        int i = 0;
        String image_path = null;
        try {
            image_path = pl.userphoto_paths.get(i);
        } catch (IndexOutOfBoundsException ex) {
            Utils.logException(ex);
        }
        if (image_path == null) {
            Utils.logError("Ipvm", "Error obtaining image of " + pl.userphoto_paths + ", with index " + i);
        } else {
            Point imageSize = ImageDownloader.getImageSize(image_path);
            if (imageSize == null) {
                Utils.logError("Ipvm", "Error obtaining size of " + pl.userphoto_paths.get(i));
            } else {
                Utils.logDebug("Ipvm", "Source size " + imageSize.x + "x" + imageSize.y);
                if (imageSize.x <= 0 || imageSize.y <= 0) {
                    Utils.logError("Ipvm", "Error in image size of " + pl.userphoto_paths.get(i) + " size " + imageSize.x + "x" + imageSize.y);
                } else {
                    Utils.logDebug("Ipvm", "Adding source " + pl.userphoto_names.get(i) + "Src " + pl.userphoto_paths.get(i));
                    clearSingleCache(pl.userphoto_names.get(i) + "Src");
                    setDiskSrc(pl.userphoto_names.get(i) + "Src", pl.userphoto_paths.get(i), 1);
                    // An empty mask path means no mask. Unlike the photo source, the mask's cache
                    // entry is not cleared first.
                    if (!pl.userphoto_maskpaths.get(i).equals("")) {
                        Point maskSize = ImageDownloader.getImageSize(pl.userphoto_maskpaths.get(i));
                        if (maskSize == null) {
                            Utils.logError("Ipvm", "Error obtaining size of mask " + pl.userphoto_maskpaths.get(i));
                        } else {
                            Utils.logDebug("Ipvm", "Mask size " + maskSize.x + "x" + maskSize.y);
                            if (AppConfig.debug && (maskSize.x != imageSize.x || maskSize.y != imageSize.y)) {
                                // Thrown only in debug builds; it leaves doInBackground uncaught,
                                // so a mismatched mask ends the effect there.
                                throw new IllegalArgumentException("mask size is not equal to photo size m" + maskSize.x + "x" + maskSize.y + " p" + imageSize.x + "x" + imageSize.y);
                            }
                            Utils.logDebug("Ipvm", "Adding mask " + pl.userphoto_names.get(i) + "Mask " + pl.userphoto_maskpaths.get(i));
                            setDiskSrc(pl.userphoto_names.get(i) + "Mask", pl.userphoto_maskpaths.get(i), 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * res_varnames and res_paths are parallel lists; each path is registered as a disk source
     * under the name at the same index.
     */
    private static void prepareResources(ParamList pl) {
        Utils.logDebug("Ipvm", "pl.res_varnames.size(): " + pl.res_varnames.size());
        for (int j = 0; j < pl.res_varnames.size(); j++) {
            Utils.logDebug("Ipvm", "pl.res_paths.get(" + j + "): " + pl.res_paths.get(j));
            setDiskSrc(pl.res_varnames.get(j), pl.res_paths.get(j), 1);
        }
    }


    public static native void clearSingleCache(String name);

    private static native void clearCache();

    /**
     * width and height are one-element arrays that getWHDst later fills for the same name.
     */
    private static native void setMemDst(String name, int[] width, int[] height, int imread_flags);

    private static native void setDiskDst(String name, String dest, int imwrite_flags);

    private static native void setDiskSrc(String name, String dest, int imread_flags);

    private static native boolean isReady(long task_id);

    /**
     * Takes no task id and reports one progress value for the engine.
     */
    private static native float getProgress();

    private static native boolean hasError(long task_id);

    private static native void getWHDst(String name, int[] width, int[] height);

    /**
     * The caller sizes arr from the width and height returned by getWHDst.
     */
    private static native void getBufDst(String name, byte[] arr);

    private static native void terminate(long task_id);

    //helper method to interrupt the opencv task
    public static void interruptTask(long task_id) {
        // An id of 0 is treated as no task. The flag is set after terminating so that
        // applyEffect's onCancelled reports a cancellation instead of an error code.
        if (task_id != 0) {
            terminateTask(task_id);
            Utils.logDebug("Ipvm", "Interrupting task id " + task_id);
            interrupted = true;
        }
    }

    // helper method that blocks until the task is ready or reports an error
    public static void waitForTask(long task_id) {
        // Checks readiness before sleeping and errors after sleeping, and returns on whichever
        // comes first; an id of 0 returns at once.
        if (task_id != 0) {
            while (true) {
                if (Ipvm.isReady(task_id)) {
                    break;
                }
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Utils.logError("Ipvm", "Interrupt sleep of ipvm failed");
                }
                if (Ipvm.hasError(task_id)) {
                    Utils.logError("Ipvm", "ERROR found inside progress!!");
                    break;
                }
            }
        }
    }

    // helper method to signal the opencv task to stop, used by interruptTask
    private static void terminateTask(long task_id) {
        // Guarded separately, so the native terminate is never called with 0.
        if (task_id != 0) {
            Utils.logDebug("Ipvm", "Terminate task " + task_id);
            Ipvm.terminate(task_id);
        }
    }

    /**
     * Drops every entry the native side has cached, unlike clearSingleCache, which drops one name.
     */
    public static void clearIpvmCache() {
        Utils.logDebug("Ipvm", "clear Ipvm cache!");
        clearCache();
    }

    /**
     * Registers input and output, reads the rotation angle from the input file and launches
     * without waiting; callers pass the returned id to awaitResize. The registrations happen
     * before the extension check, so they stay in place if it throws.
     */
    @WorkerThread
    public static long resizeAndTrim(Context context, String input_path, String filepath, int width_resize, int height_resize,
                                     int newLeft, int top, int cropW, int cropH) {
        String code_lua = "f = loadfile('ml.lua') f() ml.resizeAndTrimFile()";
        setDiskSrc("input", input_path, 1);
        setDiskDst("output", filepath, 1);
        int angle = ImageDownloader.getRotationAngle(input_path);
        // The names and values are parallel, so the Lua side sees x = newLeft, y = top, width_crop
        // = cropW, and angle set to the file's rotation.
        String int_varnames[] = new String[]{"width_resize", "height_resize", "x", "y", "width_crop", "height_crop", "angle"};
        int int_vars[] = new int[]{width_resize, height_resize, newLeft, top, cropW, cropH, angle};

        if (!Utils.isImageFile(input_path) || !Utils.isImageFile(filepath)) {
            Utils.logError("Ipvm", "output_path path extension not valid to opencv!!!");
            throw new IllegalArgumentException("Error, extension must be of an image in the input " + input_path + " and output " + filepath);
        }
        Utils.logDebug("Ipvm", "Resize and trim " + code_lua + " input " + input_path + " output " + filepath + " int vars " + Arrays.toString(int_varnames) + Arrays.toString(int_vars));
        String string_vals[] = {};
        String string_vars[] = {};
        float float_vals[] = {};
        String float_vars[] = {};
        return runScript(context, code_lua, string_vals, string_vars, string_vals.length, int_vars, int_varnames, int_vars.length, float_vals, float_vars, float_vals.length);
    }

    @WorkerThread
    public static boolean awaitResize(long task_id) {
        boolean ret = true;
        while (!isReady(task_id)) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Utils.logDebug("Ipvm", "Interrupted resize task id " + task_id);
            }
            Utils.logDebug("Ipvm", "progress resize task id " + task_id + " = " + Ipvm.getProgress());
        }
        if (!hasError(task_id)) {
            Utils.logDebug("Ipvm", "FINISHED resize task id " + task_id);
        } else {
            ret = false;
            Utils.logDebug("Ipvm", "Error resize task id " + task_id);
        }
        return ret;
    }


    @WorkerThread
    public static boolean validateLua(String mllua_path) {
        boolean ret = true;
        String code_lua = "f = loadfile('ml.lua') f() ml.test()";
        code_lua = code_lua.replace("ml.lua", mllua_path);
        String string_vals[] = {};
        String string_vars[] = {};
        int int_vals[] = {};
        String int_vars[] = {};
        float float_vals[] = {};
        String float_vars[] = {};
        long task_id = execLua(code_lua, string_vals, string_vars, string_vals.length, int_vals, int_vars, int_vals.length, float_vals, float_vars, float_vals.length);
        // waitForTask can also return on an error before ready, so hasError is checked again to
        // set the result.
        waitForTask(task_id);
        if (hasError(task_id)) {
            ret = false;
            Utils.logDebug("Ipvm", "FINISHED error validating lua " + mllua_path);
        } else {
            Utils.logDebug("Ipvm", "FINISHED validated lua " + mllua_path);
        }
        return ret;
    }


}
