/*
 * Runs the app's start-up housekeeping and a memory report that is logged only in debug builds.
 * initialize calls init, which logs memory stats the first time it gets a non-null context, and
 * then calls clearCache. clearCache adds up the sizes of the general cache directory and the image
 * loader's cache directory, and empties the general one when the total is too large.
 * deleteDirectory and directorySize walk directories recursively, and deleteDirectory is
 * package-visible so CacheManager.clear can reuse it. The only shared state is the plain static
 * initialized flag.
 */
package com.obvotra.components.cache;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.StatFs;

import com.obvotra.components.images.GlideImageLoader;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.Utils;

import java.io.File;

public class ComponentInitializer {

    /**
     * Builds a single multi-line string from the Debug, Runtime, ActivityManager and
     * Debug.MemoryInfo counters and logs it in one call. Byte counts go through formatMb, while
     * the Debug.MemoryInfo fields are appended unconverted.
     */
    public static void logMemoryStats(Context context) {

        if (context == null || !AppConfig.DEBUG)
            return;

        String s = "";
        s += "\nLoadedClassCount=" + Debug.getLoadedClassCount();

        s += "\nGlobalAllocSize=" + formatMb(Debug.getGlobalAllocSize());
        s += "\nGlobalFreedSize=" + formatMb(Debug.getGlobalFreedSize());

        s += "\nGlobalExternalAllocSize=" + formatMb(Debug.getGlobalExternalAllocSize());
        s += "\nGlobalExternalFreedSize=" + formatMb(Debug.getGlobalExternalFreedSize());

        s += "\nNativeHeapSize=" + formatMb(Debug.getNativeHeapSize());
        s += "\nNativeHeapFree=" + formatMb(Debug.getNativeHeapFreeSize());
        s += "\nNativeHeapAllocSize=" + formatMb(Debug.getNativeHeapAllocatedSize());

        s += "\nThreadAllocSize=" + formatMb(Debug.getThreadAllocSize());

        s += "\ntotalMemory()=" + formatMb(Runtime.getRuntime().totalMemory());
        s += "\nmaxMemory()=" + formatMb(Runtime.getRuntime().maxMemory());
        s += "\nfreeMemory()=" + formatMb(Runtime.getRuntime().freeMemory());

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        am.getMemoryInfo(mi);
        s += "\napp.mi.availMem=" + formatMb(mi.availMem);
        s += "\napp.mi.threshold=" + formatMb(mi.threshold);
        s += "\napp.mi.lowMemory=" + mi.lowMemory;

        Debug.MemoryInfo dbgMi = new Debug.MemoryInfo();
        Debug.getMemoryInfo(dbgMi);
        s += "\ndbg.mi.dalvikPrivateDirty=" + dbgMi.dalvikPrivateDirty;
        s += "\ndbg.mi.dalvikPss=" + dbgMi.dalvikPss;
        s += "\ndbg.mi.dalvikSharedDirty=" + dbgMi.dalvikSharedDirty;

        s += "\ndbg.mi.nativePrivateDirty=" + dbgMi.nativePrivateDirty;
        s += "\ndbg.mi.nativePss=" + dbgMi.nativePss;
        s += "\ndbg.mi.nativeSharedDirty=" + dbgMi.nativeSharedDirty;

        s += "\ndbg.mi.otherPrivateDirty=" + dbgMi.otherPrivateDirty;
        s += "\ndbg.mi.otherPss=" + dbgMi.otherPss;
        s += "\ndbg.mi.otherSharedDirty=" + dbgMi.otherSharedDirty;

        Utils.logIfDebug("MemUtils", "--------------    Memory Stats:    --------------" + s, AppConfig.DEBUG);
    }

    /**
     * Divides by 1024*1024 in float, so 3145728 bytes gives "3.0MB"; the int overload does the
     * same for counters that return int.
     */
    private static String formatMb(long b) {
        return b / (1024f * 1024f) + "MB";
    }

    private static String formatMb(int b) {
        return b / (1024f * 1024f) + "MB";
    }

    /**
     * Set before logging, so only the first init call with a non-null context logs; calls with a
     * null context leave it false.
     */
    private static boolean initialized = false;

    /**
     * Runs once per process, before the first image load: logs the memory stats in debug builds.
     */
    public static void init(Context context) {
        if (!initialized && context != null) {
            initialized = true;
            logMemoryStats(context);
        }
    }

    /**
     * The start-up housekeeping, run off the main thread: init, then the cache size check.
     */
    public static void initialize(Context context) {
        init(context);
        clearCache(context);
    }

    @SuppressLint("NewApi")
    public static void clearCache(Context context) {

        // dir is the general cache root, and dir2 is the image loader's cache. Both must be
        // existing, readable directories, or nothing is measured or deleted.
        File dir = Utils.getCacheDirectory(context);
        File dir2 = GlideImageLoader.getCacheFile(context);

        if (dir == null || !dir.exists() || !dir.isDirectory() || !dir.canRead()) {
            Utils.logError("MemUtils", "Cache dir " + dir + " invalid");
            return;
        }

        if (dir2 == null || !dir2.exists() || !dir2.isDirectory() || !dir2.canRead()) {
            Utils.logError("MemUtils", "Cache dir " + dir + " invalid");
            return;
        }

        // Sizes are computed recursively, and only regular files count toward the total.
        long space1 = directorySize(dir);
        long space2 = directorySize(dir2);

        long space = space1 + space2;

        Utils.logInfo("MemUtils", "Cache size total " + formatMb(space) + " = internal " + formatMb(space2) + " + external " + formatMb(space1));

        try {
            // Free space is measured on the filesystem holding dir, with one of three APIs chosen
            // by sdkVersion. Below 9 the block count is cast to long before multiplying, so the
            // int product cannot overflow.
            StatFs stat = new StatFs(dir.getAbsolutePath());
            long freeSpace;

            if (AppConfig.sdkVersion >= 18) {

                freeSpace = stat.getAvailableBytes();
                Utils.logDebug("MemUtils", "Available space " + freeSpace);

            } else if (AppConfig.sdkVersion >= 9) {
                freeSpace = dir.getFreeSpace(); /* API 9 */
                Utils.logDebug("MemUtils", "Available space: " + freeSpace + " with getFreeSpace");
            } else {
                freeSpace = (long) stat.getAvailableBlocks() * stat.getBlockSize();
                Utils.logDebug("MemUtils", "Available space: " + freeSpace + " with getFreeSpace");
            }

            Utils.logDebug("MemUtils", "Available space " + freeSpace / 1048576f);

            // Combined size over 100 MB and free space under 300 MB triggers a clear. For example,
            // 150 MB cached with 200 MB free clears, but the same cache with 500 MB free does not.
            // Only dir is passed to deleteDirectory.
            if ((space > 100 * 1024 * 1024) && (freeSpace < 300 * 1024 * 1024)) {
                Utils.logWarning("MemUtils", "Clearing cache");
                deleteDirectory(dir);
            }
        } catch (IllegalArgumentException e) {
            // A StatFs failure skips the free-space rule, but the 400 MB rule below still applies.
            Utils.logErrorWithThrowable("filecache", "Error checking available space", e);
        }
        //if cache is bigger then 400 MB
        if (space > 400 * 1024 * 1024) {
            // If both rules fire, deleteDirectory runs twice, and the second pass returns at once
            // on the emptied directory.
            Utils.logWarning("MemUtils", "Clearing cache");
            deleteDirectory(dir);
        }
    }

    /**
     * Deletes everything inside path but leaves path itself in place. Nested directories are
     * emptied first so their own delete can succeed.
     */
    static void deleteDirectory(File path) {

        if (path == null)
            return;

        File[] files = path.listFiles();
        if (files == null || files.length <= 0) {
            // A null or empty listing returns without logging the "cleared" warning.
            return;
        }

        for (int i = 0; i < files.length; i++) {
            File tmp = files[i];
            // The first entry that is unreadable or unwritable stops the loop, so the entries
            // after it stay in place. The "cleared" warning is still logged.
            if (tmp == null || !tmp.canRead() || !tmp.canWrite()) {
                Utils.logError("FileCache", "Cache File not deleted " + tmp + " maybe in use");
                break;
            }
            if (tmp.isDirectory())
                deleteDirectory(tmp);
            boolean deleted = tmp.delete();
            // A failed delete is only logged, and the loop moves on to the next entry.
            if (!deleted) {
                Utils.logError("FileCache", "Cache File not deleted " + tmp.getName());
            }
        }
        Utils.logWarning("MemUtils", "Cleared cache dir " + path.getAbsolutePath());

    }

    /**
     * A missing or unlistable directory counts as 0 bytes, so clearCache still gets a total.
     */
    private static long directorySize(File dir) {
        long dirSize = 0;
        if (!dir.exists() || dir.listFiles() == null) {
            Utils.logWarning("MemUtils", "Dir invalid " + dir.getAbsolutePath());
            return dirSize;
        }
        File[] fileList = dir.listFiles();

        if (fileList != null) {
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    dirSize += directorySize(fileList[i]);
                } else {
                    dirSize += fileList[i].length();
                }
            }
        }

        return dirSize;
    }

}
