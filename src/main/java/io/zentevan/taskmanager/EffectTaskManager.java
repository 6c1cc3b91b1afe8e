/*
 * Drives the rendering of one photo effect: it holds the effect's settings, source photo, mask and
 * result paths, and turns them into EffectTask runs whose callbacks it receives as their
 * TaskCallback. addTask checks the source, then on a background thread builds a PhotoTask and a
 * DownloadTask, cancels the earlier tasks, appends a new EffectTask to the shared tasks list and
 * starts executeNextTask on another thread, which runs only the newest task and force-cancels the
 * older ones. Task callbacks remove their task from the list by id, update the invalidate flags,
 * result paths and failure count, and forward results to the listener on the main thread through
 * postToMainThread. The state is Parcelable, and detachContext and attachContext swap the context
 * and listener; while no context is attached, no listener callback is posted. Subclasses supply
 * prepareSource, online processing and preview support.
 */
package io.zentevan.taskmanager;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.WorkerThread;
import android.widget.Toast;

import com.obvotra.components.images.ImageDownloader;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.MaskManager;
import com.obvotra.components.utils.Utils;

import io.zentevan.ipvm.EffectListener;
import io.zentevan.ipvm.EffectsFile;
import io.zentevan.ipvm.Ipvm;
import io.zentevan.ipvm.TaskCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Being its own TaskCallback lets createTask pass this to each EffectTask, so every task reports
 * back to the manager that created it.
 */
public abstract class EffectTaskManager implements Parcelable, TaskCallback {

    /**
     * True after enableTaskCheck or disableTaskCheck, false after resetState; it is written to the
     * parcel.
     */
    public boolean ready;

    /**
     * Chosen by executeNextTask. It stays set after its task finishes, because the callbacks
     * remove tasks only from the list; isWorking and isComplete read it.
     */
    public EffectTask currentTask;
    /**
     * Not written to the parcel, so a manager rebuilt from a Parcel has no context until
     * attachContext; detachContext also nulls it, and postToMainThread then drops every callback.
     */
    protected Context context;

    /**
     * Null until setEffectConfig. updateResources returns early, downloadResources skips the
     * downloads and addTask queues nothing while it is null, but getGridSize reads it unguarded.
     */
    public OfflineEffect effectConfig;
    /**
     * A CopyOnWriteArrayList, so the loops in cancelTasks and removeTaskById can iterate while
     * callbacks on other threads add or remove tasks, without a ConcurrentModificationException.
     */
    public List<EffectTask> tasks;

    public String effectId;
    public String effectName;
    public String thumbMd;
    public String thumbLg;
    /**
     * The value "custom" makes setSourceImagePath look up a mask and makes addTask require one;
     * equals is called on it, so it must not be null.
     */
    public String area;
    /**
     * Replaced by the finished task's resources in notifyPathResult.
     */
    public Map<String, String> params;

    public String sourceImagePath;
    /**
     * Both start at 0.5 in resetState and are passed unchanged to each PhotoTask.
     */
    public float offsetX;
    public float offsetY;
    /**
     * -1 means no mask; hasMask and setMaskIndex test for that value.
     */
    public int maskIndex;
    public String sourceMaskPath;

    public boolean watermarkEnabled;
    /**
     * setQuality knows "md", "ld" and "xld", and setCustomResultSize uses "cd"; setDefaultPreview
     * branches on the same four strings.
     */
    public String quality;
    public boolean previewFull;

    /**
     * 700, 1024 or 1920 through setQuality, or any value through setCustomResultSize; it also
     * picks the resource size and feeds the grid estimate.
     */
    public int resultSize;
    public String abi;

    /**
     * Set to 1 by resetState and handed to each new EffectTask when it is created.
     */
    public int concurrency;

    public int previewWidth;
    public int previewHeight;

    /**
     * Raised by onError for some error codes and added to every getGridSize result; only
     * resetState sets it back to 0.
     */
    public int numFails;
    /**
     * Decides what isComplete checks: the current task's state when true, preview support when
     * false.
     */
    public boolean useTaskState;
    /**
     * Both invalidate flags are copied into each new EffectTask, are set again by any change of
     * source, size or resources, and are cleared only when a result arrives.
     */
    public boolean invalidateSources;
    public boolean invalidateResources;

    /**
     * The path the engine produced, while lastValidResultPath holds the watermarked copy;
     * getResultPath chooses between them by watermarkEnabled.
     */
    private String rawResultPath = "";
    private String lastValidResultPath = "";

    /**
     * The resource map picked for the current quality; updateResources compares it by reference,
     * not by content.
     */
    public Map<String, String> resources;

    public EffectListener listener;
    public boolean setupDone = false;
    public boolean resetDone = false;

    /**
     * Set once the effect is parsed: offline effects render on the device, the others online.
     * Until then the effect counts as offline, as the screen builds its options for one.
     */
    private boolean parsed = false;
    private boolean offline = true;
    /**
     * The screen's flags: a change of photo or param renders again only once they are set.
     */
    public boolean onlineAddEffect;
    public boolean offlineAddEffect;
    public boolean visible;
    public boolean restored;
    /**
     * When on, a subclass sets concurrency from getGridSize.
     */
    public boolean useGrid;

    /**
     * Stores the effect's identity and listener, then resetState fills every working field with
     * its default. appContext must not be null, as getApplicationContext is called on it.
     */
    public EffectTaskManager(
            Context appContext,
            EffectListener listener,
            String effid,
            String effect_name,
            String thumb_md,
            String thumb_lg,
            String area,
            String abi,
            boolean watermark
    ) {
        setupDone = false;

        this.effectId = effid;
        this.effectName = effect_name;
        this.thumbMd = thumb_md;
        this.thumbLg = thumb_lg;
        this.area = area;
        Utils.logDebug("EffectTaskManager", "set appcontext " + appContext);
        // getApplicationContext returns the process-wide context, so the manager does not keep the
        // caller's context alive.
        this.context = appContext.getApplicationContext();
        this.listener = listener;
        this.setupDone = false;
        this.resetDone = false;
        this.abi = abi;
        this.watermarkEnabled = watermark;

        // resetState calls applyDefaults, so a subclass override runs here, before the subclass
        // constructor body has run.
        resetState();
    }

    // Restores the state written by writeToParcel, in the same order
    public EffectTaskManager(Parcel in) {
        Utils.logDebug("EffectTaskManager", "parcel in");
        effectId = in.readString();
        effectName = in.readString();
        thumbMd = in.readString();
        thumbLg = in.readString();
        area = in.readString();
        sourceImagePath = in.readString();
        offsetX = in.readFloat();
        offsetY = in.readFloat();
        maskIndex = in.readInt();
        sourceMaskPath = in.readString();
        previewFull = in.readByte() != 0;
        quality = in.readString();
        resultSize = in.readInt();
        concurrency = in.readInt();
        numFails = in.readInt();
        previewWidth = in.readInt();
        previewHeight = in.readInt();
        invalidateResources = in.readByte() != 0;
        invalidateSources = in.readByte() != 0;
        useTaskState = in.readByte() != 0;
        ready = in.readByte() != 0;
        lastValidResultPath = in.readString();
        rawResultPath = in.readString();
        abi = in.readString();
        watermarkEnabled = in.readByte() != 0;
        // Each map comes as a count followed by key and value pairs; a map that was null when
        // written arrives as an empty map, not null.
        int sizeParams = in.readInt();
        params = new HashMap<>();
        for (int i = 0; i < sizeParams; i++) {
            String key = in.readString();
            String value = in.readString();
            params.put(key, value);
        }
        int sizeResources = in.readInt();
        resources = new HashMap<>();
        for (int i = 0; i < sizeResources; i++) {
            String key = in.readString();
            String value = in.readString();
            resources.put(key, value);
        }
        // Tasks are not parcelled, so a restored manager starts with an empty list; effectConfig,
        // listener and currentTask also stay null, and parsed and offline keep their initial
        // values.
        tasks = new CopyOnWriteArrayList<>();
    }

    /**
     * The write order must match the Parcel constructor field for field; a new field has to be
     * added at the same position in both, or every later read gets the wrong value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(effectId);
        dest.writeString(effectName);
        dest.writeString(thumbMd);
        dest.writeString(thumbLg);
        dest.writeString(area);
        dest.writeString(sourceImagePath);
        dest.writeFloat(offsetX);
        dest.writeFloat(offsetY);
        dest.writeInt(maskIndex);
        dest.writeString(sourceMaskPath);
        // Booleans go out as one byte, 1 or 0, and the reader treats any non-zero byte as true.
        dest.writeByte((byte) (previewFull ? 1 : 0));
        dest.writeString(quality);
        dest.writeInt(resultSize);
        dest.writeInt(concurrency);
        dest.writeInt(numFails);
        dest.writeInt(previewWidth);
        dest.writeInt(previewHeight);
        dest.writeByte((byte) (invalidateResources ? 1 : 0));
        dest.writeByte((byte) (invalidateSources ? 1 : 0));
        dest.writeByte((byte) (useTaskState ? 1 : 0));
        dest.writeByte((byte) (ready ? 1 : 0));
        dest.writeString(lastValidResultPath);
        dest.writeString(rawResultPath);
        dest.writeString(abi);
        dest.writeByte((byte) (watermarkEnabled ? 1 : 0));
        // A null map is written as the count 0 with no pairs, which the reader turns into an empty
        // map.
        dest.writeInt(params == null ? 0 : params.size());
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeString(entry.getValue());
            }
        }
        dest.writeInt(resources == null ? 0 : resources.size());
        if (resources != null) {
            for (Map.Entry<String, String> entry : resources.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeString(entry.getValue());
            }
        }
        Utils.logDebug("EffectTaskManager", "parcel out");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public EffectTask getCurrentTask() {
        return currentTask;
    }

    /**
     * False when there is no current task; otherwise the task's own running state.
     */
    public boolean isWorking() {
        EffectTask task = getCurrentTask();
        boolean is_working = false;
        if (task != null) {
            Utils.logDebug("isWorking", "task.isWorking = " + task.isRunning());
            is_working = task.isRunning();
        } else
            Utils.logDebug("isWorking", "task = null");
        return is_working;
    }

    public abstract boolean isPreviewSupported();

    public abstract boolean hasOnlineImage();

    public abstract void processOnline(Context appContext);

    /**
     * Both setters mark the effect parsed, so isParsed turns true on the first call to either.
     */
    public void setOnline() {
        parsed = true;
        offline = false;
    }

    public void setOffline() {
        parsed = true;
        offline = true;
    }

    public boolean isOffline() {
        return offline;
    }

    public boolean isParsed() {
        return parsed;
    }

    /**
     * Protected so a subclass can choose other start values; it runs from the constructor through
     * resetState.
     */
    protected void applyDefaults() {
        this.quality = "md";
        previewFull = true;
        resultSize = 700;
    }

    /**
     * Sets every working field to its start value: no source or mask, empty tasks and params, a
     * 500×500 preview, both invalidate flags on, and the task check enabled but not ready.
     */
    private void resetState() {
        applyDefaults();
        concurrency = 1;
        numFails = 0;
        previewWidth = 500;
        previewHeight = 500;
        useTaskState = true;
        ready = false;
        invalidateSources = true;
        invalidateResources = true;

        sourceImagePath = "";
        sourceMaskPath = "";
        maskIndex = -1;
        tasks = new CopyOnWriteArrayList<>();
        params = new HashMap<>();
        lastValidResultPath = "";
        rawResultPath = "";
        offsetX = 0.5f;
        offsetY = 0.5f;
    }

    /**
     * A zero in either dimension replaces both with 500, so (0, 800) becomes 500×500; any other
     * pair, including negative values, is stored as given.
     */
    public void setPreviewSize(int preview_view_width, int preview_view_height) {
        if (
                preview_view_width == 0
                        || preview_view_height == 0) {
            Utils.logError("EffectTaskManager", "preview view error!");
            preview_view_width = 500;
            preview_view_height = 500;
        }
        this.previewWidth = preview_view_width;
        this.previewHeight = preview_view_height;
    }

    /**
     * Marks the sources invalid and derives the mask from the photo: for the "custom" area
     * MaskManager looks up a mask for the path, any other area gets -1. setMaskIndex then either
     * clears the mask or sets its file path, which marks the sources invalid again.
     */
    public void setSourceImagePath(String sourceImagePath) {
        Utils.logDebug("EffectTaskManager", "setSourceImagePath " + sourceImagePath);
        this.sourceImagePath = sourceImagePath;
        invalidateSources = true;
        if (area.equals("custom")) {
            maskIndex = findMaskIndex(sourceImagePath);
        } else {
            maskIndex = -1;
        }
        setMaskIndex(maskIndex);
    }

    /**
     * Unlike setSourceImagePath, this leaves maskIndex and sourceMaskPath as they are.
     */
    public void updateSourceImage(String image_path) {
        sourceImagePath = image_path;
        invalidateSources = true;
    }

    /**
     * Returns -1 when MaskManager finds no mask for the photo, the same value hasMask treats as no
     * mask.
     */
    public int findMaskIndex(String selected_photo) {
        MaskManager.Mask mask = MaskManager.getInstance(context).findMask(selected_photo);
        Utils.logInfo("EffectTaskManager", "mask: " + mask);
        return (mask != null
                ? mask.index
                : -1);
    }

    public void setSourceMaskPath(String sourceMaskPath) {
        this.sourceMaskPath = sourceMaskPath;
        invalidateSources = true;
    }

    /**
     * -1 clears both the index and the path; any other index takes its file path from MaskManager,
     * so a valid index always comes with a mask path.
     */
    public void setMaskIndex(int maskIndex) {
        if (maskIndex == -1) {
            clearMask();
        } else {
            this.maskIndex = maskIndex;
            setSourceMaskPath(
                    MaskManager.getInstance(context)
                            .getMaskFile(maskIndex)
                            .getAbsolutePath());
        }
    }

    /**
     * Goes through setSourceImagePath, so the mask is derived again from the empty path.
     */
    public void clearSourceImage() {
        setSourceImagePath("");
    }

    public void clearMask() {
        maskIndex = -1;
        setSourceMaskPath("");
    }

    /**
     * Any quality other than the three listed, "cd" included, gives a result size of 0.
     * setCustomResultSize(1500) therefore first sets the size to 0 and then to 1500, and each
     * change marks the sources invalid and picks the resources again.
     */
    public void setQuality(String quality) {
        this.quality = quality;
        int result_size = 0;
        if (quality.equals("md")) {
            result_size = 700;
        } else if (quality.equals("ld")) {
            result_size = 1024;
        } else if (quality.equals("xld")) {
            result_size = 1920;
        }
        setResultSize(result_size);
    }

    public void setCustomResultSize(int result_size) {
        setQuality("cd");
        setResultSize(result_size);
    }

    /**
     * Acts only on a change: setting "md" twice leaves the size at 700 the second time, with no
     * invalidation and no new resources.
     */
    protected void setResultSize(int result_size) {
        if (resultSize != result_size) {
            this.resultSize = result_size;
            invalidateSources = true;
            updateResources(false);
        }
    }

    /**
     * Picks the resource set for quality, area, size and full preview, where force_full overrides
     * a false previewFull. Because the comparison is by reference, a different map instance with
     * the same entries still marks the resources invalid; a null result is stored as well.
     */
    public void updateResources(boolean force_full) {
        if (this.effectConfig == null) {
            return;
        }
        Map<String, String> resources = effectConfig.getResourcesBySize(
                effectConfig.selectResourceSize(quality, area, force_full || previewFull, resultSize));
        if (resources == null) {
            Utils.logError("EffectTaskManager", "Error getting resources for this quality: " + quality);
        }

        if (this.resources != resources) {
            this.resources = resources;
            invalidateResources = true;
        }
    }

    /**
     * Blocks while downloading, so it belongs off the main thread; the listener calls are posted
     * to the main thread. A missing cv or lua version counts as 1: the cv version must not exceed
     * AppConfig.version, and in debug mode the lua check always passes.
     */
    public void downloadResources() {
        String cvVersion = "";
        String luaVersion = "";
        if (effectConfig != null) {
            cvVersion = effectConfig.cvVer;
            luaVersion = effectConfig.luaVer;
        }
        int cvVersionNeeded = Utils.parseIntOrDefault(cvVersion, 1);
        boolean cvCompatible = cvVersionNeeded <= AppConfig.version;
        Utils.logDebug("EffectTaskManager", "cv needed " + cvVersionNeeded + " current " + AppConfig.version);
        int luaVersionNeeded = Utils.parseIntOrDefault(luaVersion, 1);
        // Without a context nothing is checked or downloaded, and the listener gets no callback.
        if (context == null) {
            Utils.logDebug("EffectTaskManager", "app context null");
        } else {
            boolean luaCompatible = AppConfig.debug || EffectsFile.ensureLuaVersion(context, luaVersionNeeded);
            String luaCurrentVersion = "" + EffectsFile.getCurrentVersion(context);
            if (AppConfig.debug) {
                luaCurrentVersion = EffectsFile.getDebugVersion(context) + "-debug";
                if (EffectsFile.getDebugVersion(context) == 0) {
                    EffectsFile.downloadDebugLua(context);
                }
            }
            Utils.logDebug("EffectTaskManager", "lua needed " + luaVersionNeeded + " current " + luaCurrentVersion);
            boolean compatible = cvCompatible && luaCompatible;
            if (!compatible) {
                Utils.logError("EffectTaskManager", "incompatible effect cv " + cvCompatible + " lua " + luaCompatible);
                if (!cvCompatible) {
                    // Reported with task id 0 through onError. With code 6 none of the code
                    // branches in onError match, but the lua download is still retried when the
                    // installed version is 0; code 5 always retries it. The listener then gets
                    // onError with the code.
                    onError(0, 6);
                } else {
                    onError(0, 5);
                }
                return;
            }
            Utils.logDebug("EffectTaskManager", "Starting download");
            if (effectConfig != null) {
                // The effect's shared resources come first, and a failure ends the method before
                // the sized set is tried.
                if (effectConfig.resources.size() > 0) {
                    postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onDownloadStarted();
                            }
                        }
                    });
                    boolean ok = DownloadTask.downloadResources(effectConfig.effectFolder, effectConfig.resources);
                    if (!ok) {
                        Utils.logError("EffectTaskManager", "failed to download resources");
                        postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onDownloadFinished(false);
                                }
                            }
                        });
                        return;
                    }
                }
                // The sized set is chosen as in updateResources but without force_full, and it
                // replaces the resources field without setting invalidateResources.
                String resourceSize = effectConfig.selectResourceSize(quality, area, previewFull, resultSize);
                Utils.logError("EffectTaskManager", "resource size " + resourceSize);
                resources = effectConfig.getResourcesBySize(resourceSize);
                Utils.logError("EffectTaskManager", "resources " + resources);
                // A non-empty map, or null, goes to DownloadTask; an empty map skips straight to
                // the success callback.
                if (resources == null || resources.size() > 0) {
                    postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onDownloadStarted();
                            }
                        }
                    });
                    boolean ok = DownloadTask.downloadResources(effectConfig.effectFolder, resources);
                    if (!ok) {
                        Utils.logError("EffectTaskManager", "failed to download sized resources");
                        postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onDownloadFinished(false);
                                }
                            }
                        });
                        return;
                    }
                }
                // Posted once both steps pass, including when neither needed a download.
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onDownloadFinished(true);
                        }
                    }
                });
                Utils.logDebug("EffectTaskManager", "Ending download ok");
            }
        }
    }

    public static void prepareResultsFolder(Context appContext) {
        EffectTask.ensureResultsFolder(appContext);
    }

    /**
     * With watermarking on this is the watermarked copy, which onPathResult makes only when
     * previewFull is set; otherwise the path stays "".
     */
    public String getResultPath() {
        return watermarkEnabled ? lastValidResultPath : rawResultPath;
    }

    public String getRawResultPath() {
        return rawResultPath;
    }

    /**
     * createTask calls this before every new task, so a result from an earlier task is not
     * returned for the new one.
     */
    public void resetResultPaths() {
        lastValidResultPath = "";
        rawResultPath = "";
    }

    /**
     * Both this and disableTaskCheck mark the manager ready; they differ only in what isComplete
     * will check.
     */
    public void enableTaskCheck() {
        ready = true;
        useTaskState = true;
    }

    public void disableTaskCheck() {
        ready = true;
        useTaskState = false;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isTaskCheckEnabled() {
        return useTaskState;
    }

    public int getResultSize() {
        return resultSize;
    }

    public void setPreviewFull(boolean preview_full) {
        this.previewFull = preview_full;
        invalidateSources = true;
    }

    /**
     * "md" always gets a full preview and "ld" and "xld" never do; "cd" gets one only up to 700,
     * so 700 gives true and 701 false. Any other quality leaves previewFull unchanged, and unlike
     * setPreviewFull this does not mark the sources invalid.
     */
    public void setDefaultPreview() {
        if (quality.equals("md")) {
            previewFull = true;
        } else if (quality.equals("ld") || quality.equals("xld")) {
            previewFull = false;
        } else if (quality.equals("cd")) {
            previewFull = resultSize > 700 ? false : true;
        }
        Utils.logDebug("EffectTaskManager", "set default preview: preview_full " + previewFull);
    }

    public boolean hasSourceFile() {
        return new File(sourceImagePath).exists();
    }

    public boolean hasSourceMaskFile() {
        return new File(sourceMaskPath).exists();
    }

    /**
     * A null or empty path both count as no image.
     */
    public boolean hasSourceImage() {
        return this.sourceImagePath != null
                && !this.sourceImagePath.equals("");
    }

    public boolean hasMask() {
        return maskIndex != -1;
    }

    /**
     * With the task check on, complete means the current task exists and has finished; with it
     * off, preview support alone decides.
     */
    public boolean isComplete() {
        EffectTask task = getCurrentTask();
        return (useTaskState
                ? (task != null && task.isFinished())
                : isPreviewSupported());
    }

    /**
     * Force-cancels and empties the task list before clearing the Ipvm cache.
     */
    @WorkerThread
    public void stopEffectTasks() {
        Utils.logDebug("EffectTaskManager", "stopEffectTasks");
        forceCancelAllTasks();
        Ipvm.clearIpvmCache();
    }

    /**
     * Each call starts a new thread, so several executeNextTask runs can overlap.
     */
    public void runTaskInThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                executeNextTask();
            }
        }).start();
    }

    /**
     * Runs the newest task of a snapshot and force-cancels the older ones. When startPreview
     * fails, the task's status picks the callback: the value onError assigns leads to onError with
     * the task's error code, the value onCancelled assigns to onCancelled, and any other status
     * gets no callback.
     */
    public void executeNextTask() {
        // A snapshot, because task callbacks on other threads, and the forceCancel calls of
        // cancelOlderTasks, remove tasks from the shared list.
        List<EffectTask> tasks = new ArrayList<>(this.tasks);
        if (tasks.size() > 0) {
            EffectTask task;
            if (tasks.size() == 1) {
                task = tasks.get(0);
            } else {
                // addTask appends, so the last entry is the newest request.
                int index = tasks.size() - 1;
                if (index < 0 || index > tasks.size() - 1) {
                    Utils.logError("EffectTaskManager", "TASK to execute not found!");
                    postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onCancelled();
                            }
                        }
                    });
                    return;
                }
                task = tasks.get(index);
                // The cancelled tasks are taken from the snapshot; they leave the shared list when
                // their own callbacks reach removeTaskById.
                cancelOlderTasks(tasks);
            }
            currentTask = task;
            Utils.logDebug("EffectTaskManager", "TASK_CONCURRENCY Executing task " + task);
            Utils.logDebug("EffectTaskManager", "Task list size " + tasks.size());
            try {
                // Every start waits one second; an interrupt is only printed and the task still
                // starts.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            boolean ok = task.startPreview();
            if (!ok) {
                Utils.logError(
                        "EffectTaskManager",
                        "Error executing task " + task.taskId
                                + " status " + task.status + " errorcode " + task.errorCode
                );
                if (task.status == 6) {
                    onError(task.taskId, task.errorCode);
                } else if (task.status == 4) {
                    onCancelled(task.taskId);
                }
            }
        } else {
            // An empty list is reported through onCancelled, the same callback used for cancelled or
            // rejected tasks.
            Utils.logDebug("EffectTaskManager", "no new task to execute!");
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onCancelled();
                    }
                }
            });
        }

    }

    /**
     * The runnable runs later on the main looper, which is why every posted runnable checks the
     * listener again: it may have been detached in the meantime.
     */
    public void postToMainThread(Runnable runnable) {
        // Runs only while an app context is attached
        if (context != null) {
            Handler h = new Handler(context.getMainLooper());
            h.post(runnable);
        }
    }

    /**
     * Progress 0 is posted before any check, so the listener sees it even when the request is then
     * turned down with onCancelled. A request needs a context, an existing source file and, for
     * the "custom" area, a mask with an existing file.
     */
    public void addTask() {
        this.postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onProgress(0.0f);
                }
            }
        });
        if (context == null
                || !hasSourceImage()
                || !hasSourceFile()
                || (area.equals("custom")
                && (!hasMask()
                || !hasSourceMaskFile()))
                ) {
            Utils.logError(
                    "EffectTaskManager",
                    "ERROR adding task!!! oe " + effectConfig + " appcontext " + context
                            + "area " + area + " photo selected? " + hasSourceImage()
                            + " mask selected " + hasMask()
            );
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onCancelled();
                    }
                }
            });
        } else if (!new File(sourceImagePath).exists()) {
            Utils.logError("EffectTaskManager", "source image doesn't exist " + sourceImagePath);
            // Clearing the path makes hasSourceImage false, so later requests are turned down
            // until a new source is set.
            sourceImagePath = "";
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onCancelled();
                    }
                }
            });
        } else {
            // The task is built on a background thread at priority 4, one below
            // Thread.NORM_PRIORITY.
            Thread startTask = new Thread(new Runnable() {
                @Override
                public void run() {
                    // prepareSource runs before the PhotoTask is built from the fields, so any
                    // change it makes to the source fields is picked up.
                    prepareSource();
                    // Without an effect config nothing is queued, and no callback follows the
                    // progress 0 already posted.
                    if (effectConfig != null) {
                       Utils.logDebug("EffectTaskManager", "add effect appcontext " + context);
                       Utils.logDebug("EffectTaskManager", "source " + sourceImagePath
                                + " mask? " + hasMask()
                                + " " + sourceMaskPath + " preview " + previewFull);
                       PhotoTask photoTask = new PhotoTask(
                                context,
                                sourceImagePath,
                                sourceMaskPath,
                                hasMask(),
                                previewFull,
                                resultSize,
                                quality,
                                area,
                                previewWidth,
                                previewHeight,
                                offsetX,
                                offsetY,
                                abi
                        );
                       // Refreshed first, so the DownloadTask gets the resource set for the
                       // current quality and size.
                       updateResources(false);
                       DownloadTask downloadTask = new DownloadTask(
                                effectConfig.effectFolder,
                                effectConfig.resources,
                                resources
                        );
                       Utils.logDebug("EffectTaskManager", "invalidate source "
                                + invalidateSources + " res " + invalidateResources);
                       // The task copies the invalidate flags as they stand now; they stay set for
                       // later tasks until a result arrives.
                       EffectTask task = createTask(photoTask, downloadTask);
                       // Every queued task is cancelled before the new one is added, so the new
                       // task is not cancelled with them.
                       cancelTasks();
                       tasks.add(task);
                       Utils.logDebug(
                                "EffectTaskManager",
                                "TASK_CONCURRENCY Added " + task + " List " + tasks
                        );
                       runTaskInThread();
                    }
                }
            });
            startTask.setPriority(4);
            startTask.start();
        }
    }

    protected abstract void prepareSource();

    // Subclasses may override to create their own EffectTask
    protected EffectTask createTask(
            PhotoTask photo_task,
            DownloadTask download_task) {
        resetResultPaths();
        return new EffectTask(
                context,
                effectConfig,
                area,
                quality,
                previewFull,
                concurrency,
                invalidateSources,
                invalidateResources,
                photo_task,
                download_task,
                this,
                abi
        );
    }

    /**
     * Posts onCancelled to the listener without touching any task.
     */
    public void notifyCancel(Context appContext) {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCancelled();
                }
            }
        });
    }

    /**
     * Without space and time estimates the grid is resultSize / 2001 + 1 + numFails: 700 gives 1,
     * 4500 gives 3, and 4500 after one counted failure gives 4. effectConfig must not be null
     * here.
     */
    public int getGridSize() {
        int gridsize = 0;
        if (effectConfig.estimation != null
                && effectConfig.estimation.space != null
                && effectConfig.estimation.time != null) {
            int estimated = estimateGrid(context, effectConfig, resultSize);
            gridsize = estimated + numFails;
            Utils.logDebug(
                    "EffectTaskManager",
                    "estimated grid " + estimated + " + numfails " + numFails + " = grid " + gridsize
            );
            if (AppConfig.debug) {
                final int gridSizeValue = gridsize;
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "grid " + gridSizeValue, Toast.LENGTH_SHORT).show();
                    }
                });
            }

        } else {
            gridsize = resultSize / 2001 + 1 + numFails;
            Utils.logDebug("EffectTaskManager", "simple estimated grid to " + gridsize);
        }
        return gridsize;
    }

    /**
     * gs is (size / 1000)² × (1024 / total MB) × space. At size 1920 with 2048 MB and space 1, gs
     * is about 1.84, giving grid 1; at size 8000 with 1024 MB, gs is 64, giving grid 2.
     */
    private static int estimateGrid(Context context, OfflineEffect effect, int size) {
        String space = "1f";
        String time = "1f";
        if (effect != null) {
            space = effect.estimation.space;
            time = effect.estimation.time;
        }
        float o_space = Utils.parseFloatOrDefault(space, 1.0f);
        float o_time = Utils.parseFloatOrDefault(time, 1.0f);
        // MemoryInfo.totalMem exists only from API 16, so older devices are assumed to have 512
        // MB.
        long totalMemory = 512;
        if (Build.VERSION.SDK_INT >= 16) {
            ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);
            // totalMem is in bytes, so this divides it down to whole megabytes.
            totalMemory = memInfo.totalMem / (1024 * 1024);
        }

        Utils.logDebug("EffectTaskManager", "estimating grid size os " + o_space
                + " ot " + o_time + " total mem " + totalMemory);
        double gs = (size / 1000.0) * (size / 1000.0) * (1024.0 / totalMemory) * o_space;

        int grid;

        if (gs < 60) {
            grid = 1;
        } else if (gs < 150) {
            grid = 2;
        } else if (gs < 300) {
            grid = 3;
        } else {
            grid = 4;
        }

        Utils.logDebug("EffectTaskManager", "estimated grid gs " + gs);

        return grid;
    }

    /**
     * A soft cancel: the list is left as it is, and each task leaves it when its own callback
     * reaches removeTaskById.
     */
    public void cancelTasks() {
        Utils.logDebug("EffectTaskManager", "cancel all tasks in " + tasks);
        for (EffectTask effectTask : tasks) {
            effectTask.cancel();
        }
    }

    /**
     * Unlike cancelTasks this empties the list at once, so later callbacks from these tasks find
     * nothing to remove.
     */
    private void forceCancelAllTasks() {
        Utils.logDebug("EffectTaskManager", "cancel all tasks in " + tasks);
        for (EffectTask effectTask : tasks) {
            Utils.logDebug("EffectTaskManager", "cancel task " + effectTask);
            effectTask.forceCancel();
        }
        // Always clear tasks
        tasks.clear();
    }

    /**
     * Force-cancels every task of executeNextTask's snapshot except the last one, the task it runs.
     */
    private void cancelOlderTasks(List<EffectTask> tasks) {
        // Stops one short of the end, which leaves the newest task running.
        for (int i = 0; i < tasks.size() - 1; i++) {
            EffectTask effectTask = tasks.get(i);
            Utils.logDebug(
                    "EffectTaskManager",
                    "TASK_CONCURRENCY cancel task "
                            + effectTask.taskId + " status " + effectTask.status
            );
            effectTask.forceCancel();
        }
    }

    /**
     * Runs on every progress callback. Above 1 GiB of allocated native heap, the task is taken off
     * the list and aborted on a new thread, unless it already has the status onError sets; a tid
     * that is not in the list, such as -1, leads to nothing.
     */
    public void checkMemory(int tid) {
        long memory = Debug.getNativeHeapAllocatedSize();
        // Native heap hard limit: 1 GiB
        long memLimit = 1024L * 1024L * 1024L;
        if (memory > memLimit) {
            Utils.logError("EffectTaskManager", "Memory hard limit " + memLimit);
            final EffectTask task = removeTaskById(tid);
            if (task != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (task.status != 6) {
                            task.abort();
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Also gives the config its folder, made from effectId, which needs the context to be
     * attached.
     */
    public void setEffectConfig(OfflineEffect effectConfig) {
        this.effectConfig = effectConfig;
        if (effectConfig != null) {
            this.effectConfig.effectFolder = OfflineEffect.createEffectFolder(context, effectId);
        }
    }

    /**
     * After this, posted callbacks are dropped until attachContext supplies a new context and
     * listener.
     */
    public void detachContext()
    {
        Utils.logDebug("EffectTaskManager", "remove appcontext");
        context = null;
        listener = null;
    }

    public void attachContext(Context newContext, EffectListener newListener) {
        Utils.logDebug("EffectTaskManager", "set new appcontext " + newContext);
        this.context = newContext;
        this.listener = newListener;
    }

    /**
     * Only the current task records its Ipvm id; launch reports from any other task are logged and
     * ignored.
     */
    @Override
    public void onLaunched(int tid, long ipvm_task_id) {
        Utils.logDebug(
                "EffectTaskManager",
                "task created " + tid + " ipvm_task_id " + ipvm_task_id + " current task " + currentTask
        );
        if (tid == currentTask.taskId) {
            currentTask.ipvmTaskId = ipvm_task_id;
        }
    }

    /**
     * Id -1 matches no task, so checkMemory cannot remove or abort anything for this report.
     */
    public void reportProgress(float progress) {
        onProgress(-1, progress);
    }

    @Override
    public void onProgress(int tid, final float progress) {
        Utils.logDebug("EffectTaskManager", "progress update " + tid + " prog " + progress);
        // check memory
        checkMemory(tid);
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onProgress(progress);
                } else {
                    Utils.logDebug("EffectTaskManager", "onProgressUpdate callback activity null");
                }
            }
        });
    }

    /**
     * The task is taken off the list and marked with the cancelled status; the listener is told
     * even when no task matched.
     */
    @Override
    public void onCancelled(int tid) {
        Utils.logDebug("EffectTaskManager", "cancelled task " + tid);
        final EffectTask task = removeTaskById(tid);
        if (task != null) {
            task.status = 4;
        }

        postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCancelled();
                } else {
                    Utils.logDebug("EffectTaskManager", "onCancel callback activity null");
                }
            }
        });

        Utils.logDebug("EffectTaskManager", "TASK_CONCURRENCY canceled task " + task);
    }

    /**
     * The branches are checked in order and at most one runs. Code 2, or code 1 when resultSize is
     * above 2000, adds a failure, so the next grid is one step finer: size 2500 with code 1 raises
     * numFails from 0 to 1. While the installed lua version is 0, the branches for codes 4 and 3
     * are never reached. The listener always gets the code.
     */
    @Override
    public void onError(int tid, final int errorCode) {
        Utils.logDebug("EffectTaskManager", "Error task " + tid + " error code " + errorCode);
        final EffectTask task = removeTaskById(tid);
        if (task != null) {
            task.status = 6;
        }

        if (errorCode == 2
                || (resultSize > 2000 && errorCode == 1)
                ) {

            numFails++;
        } else if (errorCode == 5
                || EffectsFile.getCurrentVersion(context) == 0) {

            retryLuaDownload();
        } else if (errorCode == 4) {
            // Marks the resources invalid and deletes the effect folder, so the next task
            // downloads them again.
            invalidateResources = true;
            if (effectConfig != null) {
                Utils.deleteAppDirectory(context, effectConfig.effectFolder);
            } else {
                Utils.deleteAppDirectory(context, null);
            }
        } else if (errorCode == 3) {
            // Retries the lua download, marks the sources invalid and clears the photo cache, so
            // the next task prepares the photo from scratch.
            retryLuaDownload();
            invalidateSources = true;
            PhotoTask.clearPhotosCache(context);
        }

        postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(errorCode);
                } else {
                    Utils.logDebug("EffectTaskManager", "onError callback activity null");
                }
            }
        });

        Utils.logDebug("EffectTaskManager", "TASK_CONCURRENCY errgor task " + task);
    }

    /**
     * Runs on its own thread and only logs the outcome; the listener hears nothing of it. A
     * missing lua version counts as 1.
     */
    private void retryLuaDownload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String luaVersion = "";
                if (effectConfig != null) {

                    luaVersion = effectConfig.luaVer;
                }
                int luaVersionNeeded = Utils.parseIntOrDefault(luaVersion, 1);
                boolean ok = EffectsFile.ensureLuaVersion(context, luaVersionNeeded);
                String luaCurrentVersion = "" + EffectsFile.getCurrentVersion(context);
                if (AppConfig.debug) {
                    EffectsFile.downloadDebugLua(context);
                }
                Utils.logDebug(
                        "EffectTaskManager",
                        "retried to download ml.lua - ok? " + ok + " - now current is "
                                + luaCurrentVersion + " needed " + luaVersionNeeded
                );
            }
        }).start();
    }

    /**
     * Hands the bitmap to the listener, clears both invalidate flags so the next task may reuse
     * the prepared sources and resources, and marks the task finished.
     */
    @Override
    public void onBitmapResult(int tid, final Bitmap result) {
        Utils.logDebug("EffectTaskManager", "Finished!!!!!! task " + tid + " bmp " + result);
        if (watermarkEnabled) {
            Utils.logError("EffectTaskManager", "Not implemented!");
        }
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onResult(result);
                }
            }
        });
        invalidateResources = false;
        invalidateSources = false;
        final EffectTask task = removeTaskById(tid);
        if (task != null) {
            task.status = 5;
            Utils.logDebug("EffectTaskManager", "TASK_CONCURRENCY finished bmp task " + task);
        }
    }

    /**
     * Always records the raw path. A watermarked copy is made only when both previewFull and
     * watermarking are on; with watermarking on but no context attached, notifyPathResult is not
     * called, so the task stays in the list and no callback follows.
     */
    @Override
    public void onPathResult(int tid, final String output_image_path) {
        Utils.logDebug("EffectTaskManager", "Finished!!!!!! task " + tid + " out_path " + output_image_path);
        Utils.logDebug(
                "EffectTaskManager",
                "result image exif " + ImageDownloader.getExifInfo(output_image_path, !this.abi.equals("x86"))
        );
        rawResultPath = output_image_path;

        String result = rawResultPath;

        if (previewFull) {
            if (watermarkEnabled) {
                if (context != null) {
                    File dir = new File(EffectTask.resultsFolder(context));
                    if (dir != null) {
                        String cachepath = dir.getAbsolutePath();
                        // A name stamped with the current time in milliseconds gives each
                        // watermarked result its own file in the results folder.
                        String cachefileName = "resultw" + System.currentTimeMillis() + ".jpg";
                        lastValidResultPath = cachepath + "/" + cachefileName;
                        Utils.logDebug(
                                "EffectTaskManager",
                                "lastValidResultPath: " + lastValidResultPath
                        );
                        // The watermarked copy is written to lastValidResultPath, and that path,
                        // not the raw one, is what the listener receives.
                        Ipvm.addWatermark(
                                context,
                                rawResultPath,
                                Utils.getWatermarkPath(context),
                                lastValidResultPath
                        );
                        result = lastValidResultPath;
                    }
                    notifyPathResult(tid, result);
                }
            } else {
                notifyPathResult(tid, result);
            }
        } else {
            notifyPathResult(tid, result);
        }
    }

    /**
     * Besides posting the path, clears both invalidate flags, marks the task finished and keeps
     * the task's resources in params.
     */
    public void notifyPathResult(
            int tid,
            final String output_image_path) {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPath(output_image_path);
                }
            }
        });

        invalidateResources = false;
        invalidateSources = false;
        final EffectTask task = removeTaskById(tid);
        if (task != null) {
            params = task.getResources();
            task.status = 5;
            Utils.logDebug("EffectTaskManager", "TASK_CONCURRENCY finished file task " + task);
        }
    }

    /**
     * If several tasks share an id, the last one found is the one removed and returned; null means
     * no task matched.
     */
    private EffectTask removeTaskById(int tid) {
        EffectTask the_task = null;
        for (EffectTask task : tasks) {
            if (task.taskId == tid)
                the_task = task;
        }
        if (the_task != null) {
            tasks.remove(the_task);
            Utils.logDebug(
                    "EffectTaskManager",
                    "TASK_CONCURRENCY remove task " + the_task + " status " + the_task.status
            );
        }
        return the_task;
    }

    // No-op by default
    public void onReset() {
    }

}
