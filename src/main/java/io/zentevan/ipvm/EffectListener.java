/*
 * Callbacks an effect run reports through: progress, completion, error code, result bitmap or
 * path, cancellation, downloads and missing masks.
 */
package io.zentevan.ipvm;

import android.graphics.Bitmap;

public interface EffectListener {
	void onProgress(float progress);
	void onDone(boolean ok);
    void onError(int error);
    void onResult(Bitmap result);
    void onCancelled();
    void onStopped();
    void onPath(String output_path);
    void onDownloadStarted();
    void onDownloadFinished(boolean ok);
    void onMaskMissing();
}
