/*
 * Runs one effect through numbered states: 1 preparing, 2 running preview, 3 running LUA, 4
 * cancelled, 6 failed; isFinished tests 5. startPreview downloads resources, creates the photo,
 * builds a ParamList from its copied config and hands it to Ipvm.applyEffect. stop, abort, cancel
 * and forceCancel change status and report through the TaskCallback methods this class implements.
 * Each of those methods forwards unchanged to the callback given to the constructor. errorCode
 * uses 2 for aborted, 3 for a photo error and 4 for a download error.
 */
package io.zentevan.taskmanager;

import android.content.Context;
import android.graphics.Bitmap;

import com.obvotra.components.images.ImageDownloader;
import com.obvotra.components.utils.Utils;

import io.zentevan.ipvm.Ipvm;
import io.zentevan.ipvm.ParamList;
import io.zentevan.ipvm.TaskCallback;

import java.util.Map;

public class EffectTask implements TaskCallback {

    protected final PhotoTask photoTask;
    private final DownloadTask downloadTask;
    protected TaskCallback callback;
    protected OfflineEffect config;
    protected Context context;
    long ipvmTaskId;
    protected String quality;
    public int errorCode;
    protected int taskId;
    public int status;
    protected boolean invalidateSources;
    protected boolean invalidateResources;
    private boolean previewFull;
    private String area;
    private int grid;
    private String resultPath;
    protected String abi;


    public EffectTask(Context context, OfflineEffect cc, String area, String quality, boolean preview_full, int grid, boolean invalidate_sources, boolean invalidate_resources, PhotoTask photo_task, DownloadTask download_task, TaskCallback internalCallback, String abi) {

        // The task keeps what cc.copy() returns, not cc itself.
        this.config = cc.copy();
        this.quality = quality;
        this.previewFull = preview_full;
        this.area = area;
        this.grid = grid;
        this.invalidateSources = invalidate_sources;
        this.invalidateResources = invalidate_resources;
        this.callback = internalCallback;
        this.context = context;
        this.photoTask = photo_task;
        this.downloadTask = download_task;
        this.abi = abi;


        // Ids fall in 0–9999: a clock of 1700000012345 ms gives 2345. Tasks created when the clock
        // ends in the same four digits share an id and a result file name.
        this.taskId = (int) (System.currentTimeMillis() % 10000);
        this.status = 1; // preparing
        resultPath = buildResultPath(context, taskId);
    }

    /**
     * Produces "<results cache dir>/result<taskId>.jpg", or null when the cache directory lookup
     * returns null.
     */
    public static String buildResultPath(Context context, int taskId) {
        String result_name = "result" + taskId + ".jpg";
        String result_folder = resultsFolder(context);
        if (result_folder != null) {
            return result_folder + "/" + result_name;
        } else {
            return null;
        }
    }

    /**
     * Calls clearDirectory on the results cache folder, so results written there earlier are
     * removed.
     */
    protected static void ensureResultsFolder(Context context) {
        ImageDownloader.clearDirectory(resultsFolder(context));
    }

    protected static String resultsFolder(Context context) {
        return ImageDownloader.getCacheDirectory(context, "results");
    }

    public Map<String, String> getResources() {
        return config.getParamValues();
    }

    /**
     * Steps run in a fixed order: cancellation check, download, photo creation, putPhotoPaths into
     * config, then generateParams on that config. A second cancellation check follows, since
     * cancel() may run during the earlier steps. Returning true only means the script was
     * launched, not that it finished.
     */
    public boolean startPreview() {
        Utils.logDebug("EffectTask", "Started preview!");

        if (this.status == 4) { // cancelled
            Utils.logDebug("EffectTask", "Cancelled at start");
            return false;
        } else {
            this.status = 2; // running preview
        }
        if (shouldDownload()) {
            boolean ok_download = downloadTask.execute();
            if (!ok_download) {
                Utils.logError("EffectTask", "Error downloading resources!");
                this.status = 6; // failed
                errorCode = 4; // download error
                return false;
            }
        }
        if (shouldCreatePhoto()) {
            boolean ok_photo = photoTask.execute();
            if (!ok_photo) {
                Utils.logError("EffectTask", "Error creating photo!");
                this.status = 6; // failed
                errorCode = 3; // photo error
                return false;
            }
        }
        // Photo paths are put into config before generateParams reads from that config.
        photoTask.putPhotoPaths(config);
        ParamList pl = config.generateParams(quality, previewFull, area,
                photoTask.getPreviewSize(), grid);
        Utils.logDebug("EffectTask", "New task launched");

        if (this.status == 4) { // cancelled
            Utils.logDebug("EffectTask", "Cancelled before starting LUA");
            return false;
        } else {
            this.status = 3; // running LUA
        }

        launchIpvm(pl);

        return true;
    }

    /**
     * Hook for subclasses to skip the download step. By default it always downloads.
     */
    protected boolean shouldDownload() {
        return true;
    }

    /**
     * Hook for subclasses to skip photo creation. By default it always creates the photo.
     */
    protected boolean shouldCreatePhoto() {
        return true;
    }

    /**
     * The final argument is false only when abi equals "x86". A null abi throws
     * NullPointerException here.
     */
    protected void launchIpvm(ParamList pl) {
        Ipvm.applyEffect(context, taskId, config.scriptLua,
                invalidateSources, invalidateResources, resultPath, pl, callback,
                true, !abi.equals("x86"));
    }

    /**
     * stop() has already reported onError with code 2, and this sets errorCode to the same value
     * again.
     */
    public void abort() {
        stop();
        errorCode = 2; // aborted
    }

    public void stop() {
        // The earlier status is saved before it is overwritten with 6, so the code can still tell
        // whether an ipvm task is running and must be interrupted and waited for.
        int old_status = status;
        status = 6; // failed
        errorCode = 2; // aborted
        if (old_status == 3) { // running LUA
            Ipvm.interruptTask(ipvmTaskId);
            Ipvm.waitForTask(ipvmTaskId);
        }
        Ipvm.clearIpvmCache();
        // After a stop, both invalidate flags are true, so any later launch of this task passes
        // true for sources and resources.
        invalidateResources = true;
        invalidateSources = true;

        onError(taskId, errorCode);
    }

    public void cancel() {
        // A task in state 3 ignores cancel(); forceCancel() or stop() ends it. Any other state,
        // even failed, becomes 4 and reports onCancelled, not onError.
        if (this.status == 3) { // running LUA
            Utils.logDebug("EffectTask",
                    "CONCURRENT_TASK sorry, " + taskId + " can't be cancelled yet");
        } else {
            this.status = 4; // cancelled
            onCancelled(taskId);
        }
    }

    /**
     * Unlike cancel(), this interrupts a running ipvm task and waits for it, then reports onCancelled.
     */
    public void forceCancel() {
        if (status == 3) { // running LUA
            Ipvm.interruptTask(ipvmTaskId);
            Ipvm.waitForTask(ipvmTaskId);
        }
        // Status becomes 4 and onCancelled fires whatever the earlier state was, including failed.
        this.status = 4; // cancelled
        onCancelled(taskId);
    }

    /**
     * Covers both preview preparation (2) and script execution (3).
     */
    public boolean isRunning() {
        return ((status == 2) ||
                (status == 3));
    }

    public boolean isFinished() {
        return (status == 5);
    }

    @Override
    public String toString() {
        // Formats the task as "taskId-ipvmTaskId-status", for example "2345-0-3".
        return taskId + "-" + ipvmTaskId + "-" + status;
    }

    @Override
    public void onLaunched(int task_id, long ipvm_task_id) {
        callback.onLaunched(task_id, ipvm_task_id);
    }

    @Override
    public void onProgress(int task_id, float progress) {
        callback.onProgress(task_id, progress);
    }

    @Override
    public void onCancelled(int task_id) {
        callback.onCancelled(task_id);
    }

    @Override
    public void onError(int task_id, int error_code) {
        callback.onError(task_id, error_code);
    }

    @Override
    public void onBitmapResult(int task_id, Bitmap result) {
        callback.onBitmapResult(task_id, result);
    }

    @Override
    public void onPathResult(int task_id, String output_image_path) {
        callback.onPathResult(task_id, output_image_path);
    }

}
