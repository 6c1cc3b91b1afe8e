/*
 * Receives the events of an effect task, keyed by its int task id: launch, progress, cancellation,
 * error and the result bitmap or path.
 */
package io.zentevan.ipvm;

import android.graphics.Bitmap;

public interface TaskCallback {
    void onCancelled(int task_id);

    void onProgress(int task_id, float progress);

    void onError(int task_id, int error_code);

    void onLaunched(int task_id, long ipvm_task_id);

    void onBitmapResult(int task_id, Bitmap result);

    void onPathResult(int task_id, String output_image_path);
}
