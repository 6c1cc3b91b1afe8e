/*
 * Posts form parameters to a render server and downloads the image at the URL it answers with into
 * a cache file, reporting progress and errors on the main thread. Callers run the Runnable from
 * selectServer to pick a server, which is handed to the subclass's onServerSelected.
 * uploadAndDownload then posts, asks parseResponseUrl for the image URL, calls onUploadDone and
 * starts an ImageDownloadTask on the main thread. The download task reports progress from 30 up to
 * 100 on the listener's 0–100 scale. Failures run the caller's error Runnable through
 * Utils.runOnMainThread with this poster's context.
 */
package com.obvotra.components.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.obvotra.components.cache.FileSaver;
import com.obvotra.components.dialogs.LogDialog;
import com.obvotra.components.net.HttpUtils;
import com.obvotra.components.net.NameValuePair;
import com.obvotra.components.net.ProgressListener;
import com.obvotra.components.net.Response;
import com.obvotra.components.net.ServerManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Posts parameters to a remote server, and downloads the resulting image.
 */
public abstract class RemoteImagePoster {

    /**
     * Used to post work to the main thread and handed to each new ImageDownloadTask, which keeps
     * its own reference, so detachContext does not reach a download that is already running.
     */
    protected Context context;
    /**
     * Static, so one table is shared by every poster, and cancelSharedTask() clears it for all of them.
     */
    protected static PrefixTable sharedPrefixTable = null;

    /**
     * Clears the shared table, if there is one.
     */
    public static void cancelSharedTask(){
        if (sharedPrefixTable != null){
            sharedPrefixTable.clearTable();
        }
    }

    public void detachContext() {
        context = null;
    }

    /**
     * Stops the poster: its callbacks no longer reach the context.
     */
    public void cancel() {
        detachContext();
    }

    /**
     * Nothing in this class assigns context except detachContext, so it stays null until code
     * outside the class sets it.
     */
    public RemoteImagePoster() {
    }

    /**
     * Returns the work as a Runnable so the caller chooses its thread; a run ends either in
     * onServerSelected with a URL or in serverError on the main thread, never both.
     */
    public Runnable selectServer(final Runnable serverError){
        return new Runnable() {
            @Override
            public void run() {
                String server_url;
                // "get_render" means look the server up; any other value of
                // AppConfig.renderLookupKey is used directly as the server URL, bypassing the
                // saved URL and ServerManager.
                if (AppConfig.renderLookupKey.equals("get_render")) {
                    server_url = getSavedRootUrl();
                    // The subclass's saved root URL wins; only a null or empty one falls back to
                    // ServerManager.getRenderServer, and a null from that aborts with serverError.
                    if (server_url == null || server_url.equals("")) {
                        server_url = ServerManager.getRenderServer(context);
                        if (server_url == null) {
                            Utils.runOnMainThread(context, serverError);
                            return;
                        }
                    }
                } else {
                    server_url = AppConfig.renderLookupKey;
                }

                onServerSelected(server_url);
            }
        };
    }

    protected abstract String getSavedRootUrl();

    protected abstract void onServerSelected(String server_url);

    /**
     * An empty return marks the post as failed and sends uploadAndDownload to its error callback;
     * a null return throws inside its try and ends in the same callback.
     */
    protected abstract String parseResponseUrl(Response response);

    protected abstract void onUploadDone();

    /**
     * The post runs on the calling thread, since HttpUtils.post returns the Response directly, and
     * only the download step moves to the main thread. Each parameter is logged name by name
     * before sending.
     */
    protected void uploadAndDownload(final String appName, final String rootUrl, final String url, final List<NameValuePair> nameValuePairs, final ProgressListener progressListener, final Listeners.CacheTarget resultTarget, final Runnable error) {
        // 100 matches the scale ImageDownloadTask reports on, from 30 at its start to 100 when the
        // body has been read.
        progressListener.setMaxProgress(100);
        Response response;
        try {
                Utils.logDebug("post", "params: ");
                for (NameValuePair nvp : nameValuePairs) {
                    Utils.logDebug("post", " " + nvp.getName() + ":" + nvp.getValue());
                }
            response = HttpUtils.post(url, nameValuePairs,
                    progressListener);
            Utils.logDebug("post", "posted");
            final String imageUrl = parseResponseUrl(response);
            if (imageUrl.equals("")) {
                Utils.runOnMainThread(context, error);
            } else {
                Utils.logDebug("post", "imageUrl: " + imageUrl);
                LogDialog.appendLog("Image url " + imageUrl);
                // Runs on this thread as soon as a non-empty URL is known, before any download
                // starts, so it does not mean the image has arrived.
                onUploadDone();
                // Android requires AsyncTask.execute to be called on the main thread, which is why
                // the task is created inside this Runnable.
                Utils.runOnMainThread(context, new Runnable() {
                    @Override
                    public void run() {
                        Utils.logDebug("UpdatePhotoClassAbs", "getSavedRootUrl() " + getSavedRootUrl() + " root_url " + rootUrl + " server " + AppConfig.renderLookupKey);
                        if (AppConfig.showServerInfo) {
                            ServerManager.showServerToast(context, rootUrl, getSavedRootUrl());
                        }
                        // A new timestamp per call makes each download URL distinct, so a copy
                        // cached under the same address is not reused.
                        String cachebreaker = FileSaver.timestamp();
                        try {
                            Utils.logDebug("post", "async downloading: " + imageUrl + "?cachebreaker=" + cachebreaker);
                            new ImageDownloadTask(context, appName, progressListener,
                                    resultTarget, error).execute(imageUrl
                                    + "?cachebreaker=" + cachebreaker);
                        } catch (Exception e) {
                            Utils.logException(e);
                            Utils.runOnMainThread(context, error);
                        }

                    }
                });
            }
        } catch (Exception e) {
            // Catches any exception from posting or parsing; download failures are handled inside
            // ImageDownloadTask instead.
            Utils.runOnMainThread(context, error);
            Utils.logException(e);
        }
    }

    /**
     * Downloads one URL into a file, reporting progress from 30 at the start to 100 at the end of
     * the body. failed is set on error, and onPostExecute calls onFinished either way, so callers
     * check failed.
     */
    public static class ImageDownloadTask extends AsyncTask<String, Integer, Void> {

        /**
         * Set on the background thread and never reset; AsyncTask allows only one execute per
         * instance anyway.
         */
        public boolean failed = false;

        private Context context;
        private String appName;
        private ProgressListener progressListener;
        private Runnable errorCallback;
        /**
         * Byte count at which the next "changed in 10%" debug log fires. It starts at 5% of
         * contentLength, advances by 10% each time it is reached, and nothing else reads it.
         */
        private float progressStep;
        private Listeners.CacheTarget argsListener;
        /**
         * From HttpURLConnection.getContentLength, which is -1 when the server sends no length; it
         * is set in doInBackground before the first publishProgress.
         */
        private int contentLength;

        public ImageDownloadTask(Context context, String appName,
                                 ProgressListener progressListener, Listeners.CacheTarget argsListener, Runnable errorCallback) {
            this.context = context;
            this.appName = appName;
            this.progressListener = progressListener;
            this.errorCallback = errorCallback;
            this.argsListener = argsListener;

            if (this.appName == null) {
                this.appName = "";
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            int current = progress[0];
            // Progress 0 is published once before the body is read, giving the listener an
            // immediate 30.
            if (current == 0 && progressListener != null) {
                progressListener.onProgress(30, false);
            }

            if (current >= progressStep) {
                progressStep += contentLength / 10.f;
                Utils.logDebug("UpdatePhotoClassAbs", "Progress was changed in 10%");
            }
            // Maps bytes read onto 30..100: with contentLength 2000 and current 1000, round(0.5 ×
            // 70) + 30 = 65, and the last chunk gives 100.
            if (progressListener != null) {
                progressListener
                        .onProgress(
                                Math.round((float) current / contentLength * 70) + 30, false);
            }
            Utils.logInfo("progress", current + "/" + contentLength);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressListener != null) {
                progressListener.onFinished();
            }
        }

        @Override
        protected Void doInBackground(String... args) {
            // With no context nothing is downloaded and no error callback runs, yet onPostExecute
            // still calls onFinished and failed stays false.
            if (context != null) {
                HttpURLConnection ucon = null;
                File file = null;
                try {
                    String imageUrl = args[0];
                    String dirpath = null;
                    String fileName = null;
                    // The cache target may supply the folder and file name. Whatever it leaves
                    // null defaults to the app cache folder and to FileSaver.getUniqueFileName
                    // with appName and "jpg". The chosen values are written back, so the target
                    // knows where the file goes before the download starts.
                    if (argsListener != null) {
                        dirpath = argsListener.getCachePath();
                        fileName = argsListener.getCacheFileName();
                    }

                    if (dirpath == null){
                        dirpath = Utils.getCacheFolder(context).getAbsolutePath();
                    }

                    if (fileName == null){
                        fileName = FileSaver.getUniqueFileName(context, dirpath, appName, "jpg");
                    }

                    if (argsListener != null) {
                        argsListener.setImageUrl(imageUrl);
                        argsListener.setCachePath(dirpath);
                        argsListener.setCacheFileName(fileName);
                    }

                    file = new File(dirpath, fileName);
                    URL url = new URL(imageUrl);
                    LogDialog.appendLog("Image url " + imageUrl);
                    LogDialog.appendLog("Image file download " + file.getAbsolutePath());
                    Utils.logInfo("download","saving tmp image " + imageUrl + " in "
                            + file.getAbsolutePath());

                    ucon = (HttpURLConnection) url.openConnection();
                    // Cache-Control: no-cache asks caches along the way not to answer with a
                    // stored copy; both timeouts are given in milliseconds.
                    ucon.setRequestProperty("Cache-Control", "no-cache");
                    ucon.setConnectTimeout(70000);// 70 sec
                    ucon.setReadTimeout(120000);// 120 sec

                    contentLength = ucon.getContentLength();
                    // First debug-log threshold at 5%: for 2000 bytes it fires at 100, then at
                    // 300, 500 and so on.
                    progressStep = Math.round(contentLength * 0.05f);

                    publishProgress(0);

                    /*
					 * Define InputStreams to read from the URLConnection.
					 */
                    InputStream is = ucon.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is);

					/*
					 * Read bytes into the file until there is nothing more to read(-1).
					 */
                    FileOutputStream fout = new FileOutputStream(file);
                    int current = 0;
                    byte[] buff = new byte[1024];
                    int read;

                    // Progress is published once per chunk of up to 1024 bytes, so a large file
                    // yields many main-thread updates.
                    while ((read = bis.read(buff)) != -1) {
                        current += read;
                        publishProgress(current);
                        fout.write(buff, 0, read);
                    }
                    fout.close();
                    Utils.logInfo("download","downloaded " + imageUrl + " in "
                            + file.getAbsolutePath());
                    // The target is marked saved only after the whole body is written and the file
                    // closed; a failure part-way leaves a partial file with these unset.
                    if (argsListener != null) {
                        argsListener.setSavedTemp(true);
                        argsListener.setImageFile(file);
                    }
                } catch (Exception e) {
                    // Sets failed and queues the error callback; onPostExecute still runs and
                    // calls onFinished as well.
                    Utils.logException(e);
                    failed = true;
                    if (errorCallback != null) {
                        Utils.runOnMainThread(context, errorCallback);
                    }
                    return null;
                } finally {
                    // Runs on success and failure alike, releasing the connection once reading is
                    // over.
                    if (ucon != null) {
                        ucon.disconnect();
                    }
                }

                if (file == null) {
                    failed = true;
                    if (errorCallback != null) {
                        Utils.runOnMainThread(context, errorCallback);
                    }
                }
            }
            return null;
        }
    }

}
