/*
 * Declares the callbacks through which a background media processing task reports its life:
 * creation or retry, start, upload result, progress, completion with a file path and root URL,
 * cancellation, and errors with a code and detail.
 */
package io.zentevan.opengl;

/**
 * Receives the progress of a background media processing (ProgressBackgroundThread): the
 * attached activity, and through it the current fragment.
 */
public interface ProgressBackgroundInterface {

    /** States of the processing, in the order they are reached. */
    enum Status {
        NULL, INITIALIZED, UPLOADING, PROCESSING, READY, FINISH, ERROR, CANCEL
    }

    void onError(int errorCode, String detail);

    void onCreateProcess(boolean isRetryCreation);

    void onStartProcess();

    void onUploaded(String url, int result);

    void onProgress(boolean isProcessing, int progress);

    void onDone(String filePath, String rootUrl);

    void onCancel();
}
