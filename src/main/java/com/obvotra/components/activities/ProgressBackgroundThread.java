/*
 * Runs one upload-and-process job for a media file on a background thread and reports its progress
 * to an attached activity that implements ProgressBackgroundInterface. A single current thread is
 * held in a static field, and registering a new one kills the previous one. Subclasses do the work
 * in process(), which run() calls after an optional task, and they update the status and progress
 * fields. checkStatus() maps the shared static status to one callback on the attached activity.
 * cancel() marks the job cancelled, notifies the activity, kills the thread and, while the job is
 * processing, also posts a cancel request to the server on a separate thread.
 */
package com.obvotra.components.activities;

import android.app.Activity;
import android.content.Context;

import com.obvotra.components.net.HttpUtils;
import com.obvotra.components.net.NameValuePair;
import com.obvotra.components.net.Response;
import com.obvotra.components.net.XmlLoader;
import com.obvotra.components.utils.Utils;

import io.zentevan.opengl.ProgressBackgroundInterface;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import static com.obvotra.components.utils.Utils.logDebug;
import static com.obvotra.components.utils.Utils.logError;
import static com.obvotra.components.utils.Utils.logException;
import static com.obvotra.components.utils.Utils.logInfo;

/**
 * Background thread that does the generic processing for the upload and processing of a media.
 * The attached activity is notified through ProgressBackgroundInterface.
 */
public abstract class ProgressBackgroundThread extends Thread {

    // Instance of the thread
    private static ProgressBackgroundThread instance = null;

    //Attached activity
    private Activity activity;

    /**
     * Application context of the last non-null activity attached; detaching with null leaves it
     * unchanged.
     */
    private Context context;

    //file to process
    protected String filePath;

    //Current status
    public static ProgressBackgroundInterface.Status status = ProgressBackgroundInterface.Status.NULL;

    //base root url
    protected String rootUrl;

    //Current progress
    protected int progress;

    /**
     * Kills the previously registered thread before replacing it. Because status is static, that
     * kill also resets the status shared with the new thread to NULL.
     */
    public static void setInstance(ProgressBackgroundThread t) {
        if (instance != null) {
            instance.kill();
        }
        instance = t;
    }

    /**
     * Logs an error when nothing is registered but still returns null, so callers must check the
     * result.
     */
    public static ProgressBackgroundThread getInstance(){
        if ( instance == null){
            logError("ProgressBackgroundThread", "getInstance is null");
        }
        return instance;
    }

    /**
     * Destroy the thread
     */
    public void kill(){
        logDebug("ProgressBackgroundThread", "Kill");
        // Status is static, so resetting it here affects every thread instance, not just this one.
        status = ProgressBackgroundInterface.Status.NULL;
        // Detaches through attach(null), which canAttach always accepts.
        attach((Activity)null);
        if ( isAlive() ) {
            interrupt();
        }
    }

    // Runs at the start of the thread, before process()
    private Runnable task;

    /**
     * Null is allowed so that an activity can be detached; any other activity must implement
     * ProgressBackgroundInterface.
     */
    private boolean canAttach(Activity a){
        return a == null || a instanceof ProgressBackgroundInterface;
    }

    public boolean attach(Activity a){
        if ( canAttach(a) ) {
            this.activity = a;
            if (a != null) {
                this.context = a.getApplicationContext();
            }
            logDebug("ProgressBackgroundThread","PBT Activity: "+this.activity);
            return true;
        }
        else {
            return false;
        }
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * The cast holds because attach only stores activities that implement the interface.
     */
    public ProgressBackgroundInterface getProgressInterface() {
        return getActivity() != null ? (ProgressBackgroundInterface) getActivity() : null;
    }

    @Override
    public void run() {
        logDebug("ProgressBackgroundThread", "START THREAD");
        // task, if set, runs on this thread ahead of process().
        if (task != null) {
            task.run();
        }
        logDebug("ProgressBackgroundThread", "root_url: "+rootUrl);
        process();
    }

    /**
     * Does the processing of the media.
     * This method runs in background.
     */
    public abstract void process();

    /**
     * Notifies the attached activity of the current status of the processing.
     */
    public void checkStatus(){
        logDebug("ProgressBackgroundThread", "checkStatus: "+status);
        if ( getProgressInterface() != null ) {
            // CANCEL has no case here, so a cancelled job triggers no callback from this method.
            switch (status) {
                case NULL:
                    getProgressInterface().onCreateProcess(false);
                    break;
                case INITIALIZED:
                    getProgressInterface().onStartProcess();
                    break;
                case UPLOADING:
                    getProgressInterface().onProgress(false,progress);
                    break;
                case PROCESSING:
                    getProgressInterface().onProgress(true,progress);
                    break;
                case READY:
                    getProgressInterface().onDone(filePath, rootUrl);
                    break;
                case FINISH:
                    getProgressInterface().onCancel();
                    break;
                case ERROR:
                    // The error code is fixed at -1 with no detail, because the status alone
                    // carries no error information.
                    getProgressInterface().onError(-1,null);
                    break;
            }
        }
    }

    /**
     * Cancel the processing of the effect
     * While processing, a cancel request is also posted to the server
     */
    public void cancel() {

        // Moving UPLOADING to CANCEL means the PROCESSING check below cannot match, so only a job
        // that is already processing posts a cancel request to the server.
        if ( status == ProgressBackgroundInterface.Status.UPLOADING ){
            logInfo("ProgressBackgroundThread","Cancel Upload");
            status = ProgressBackgroundInterface.Status.CANCEL;
        }
        if ( status == ProgressBackgroundInterface.Status.PROCESSING ) {
            logInfo("ProgressBackgroundThread", "Cancel Progress");
            status = ProgressBackgroundInterface.Status.CANCEL;

            // A null prefix from the subclass skips the server request, and the local cancel below
            // still runs.
            final String prefix = getPrefix(filePath);
            if (prefix != null) {

                // The network calls run on their own thread, so cancel() returns without waiting
                // for the server.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            boolean canceled = postCancel(prefix);
                            if (canceled) {
                                // For example, "host/clip.mp4" gives ".mp4", and the status
                                // resource requested below is "host/clip.status".
                                String ext = filePath.substring(filePath.lastIndexOf("."));
                                logDebug("ProgressBackgroundThread", "ext: " + ext);
                                String video_status = filePath.replace(ext, ".status");
                                String response = new XmlLoader().requestUrlWithHeaders(video_status,null);
                                logDebug("ProgressBackgroundThread","status: "+response);
                                if (response.contains("cancelled")) {
                                    logDebug("ProgressBackgroundThread", "cancelled: ok");
                                    if ( getProgressInterface() != null ) {
                                        getProgressInterface().onCancel();
                                    }
                                    // Kills this thread only if it is still the registered
                                    // instance, so a newer job started in the meantime is left
                                    // alone.
                                    if (instance == ProgressBackgroundThread.this) {
                                        kill();
                                    }
                                } else {
                                    Utils.logError("ProgressBackgroundThread", "Not cancelled");
                                }
                            } else {
                                Utils.logError("ProgressBackgroundThread", "Not cancelled");
                            }
                        } catch (UnsupportedEncodingException e) {
                            logException(e);
                        }
                    }
                });

                thread.start();
            }
        }

        // Every path ends here: the activity is notified at once, and kill() then resets status to
        // NULL.
        status = ProgressBackgroundInterface.Status.CANCEL;
        if ( getProgressInterface() != null ) {
            getProgressInterface().onCancel();
        }
        kill();
    }

    protected abstract String getPrefix(String filePath);

    /**
     * Sends the prefix as a form field to the cancel endpoint under rootUrl. It returns true after
     * the post, and the response body is only logged.
     */
    public boolean postCancel(String prefix) throws UnsupportedEncodingException {
        String url = rootUrl+"/main/cancel_supervideo";
        List<NameValuePair> mlNameValuePairs = new ArrayList<>(1);

        mlNameValuePairs.add(new NameValuePair("prefix", prefix));

        logDebug("ProgressBackgroundThread", "Posting cancel to "+url+" prefix "+prefix);
        Response response = HttpUtils.post(url, mlNameValuePairs);
        String responseString = response.getContent();
        logDebug("ProgressBackgroundThread", "responseStr: "+responseString);
        return true;
    }
}
