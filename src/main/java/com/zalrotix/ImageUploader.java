/*
 * Fills in the RemoteImagePoster hooks for one render. onServerSelected gets a server URL, checks
 * the photo file and hands the request from buildParams to uploadAndDownload. parseResponseUrl
 * turns the reply into the result URL and records the server for getSavedRootUrl. The cancelled
 * flag, set by cancel, stops onServerSelected before any upload.
 */
package com.zalrotix;

import android.content.Context;

import com.obvotra.components.net.NameValuePair;
import com.obvotra.components.net.ProgressListener;
import com.obvotra.components.net.Response;
import com.obvotra.components.utils.Listeners;
import com.obvotra.components.utils.RemoteImagePoster;
import com.obvotra.components.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Renders an online effect on the render server at full size, for Done. It posts the photo, the
 * mask and the OptionsBox parameters to {render}/main/process; like /main/upload, the server
 * answers "root_url&prefix" in the Content-Type header, and the result is downloaded from
 * root_url + "tmp/0_" + prefix + "_0.jpg" into the CacheTarget.
 */
public class ImageUploader extends RemoteImagePoster {

    protected final OptionsBox options;
    protected final String appName;
    protected final ProgressListener progressListener;
    protected final Listeners.CacheTarget cacheTarget;
    protected final Runnable genericError;
    /**
     * imageNotFound runs on the main thread when the photo file is missing; genericError is handed
     * to uploadAndDownload.
     */
    protected final Runnable imageNotFound;
    /** Whether the server renders at full size; the preview asks for it only when always-HD is on. */
    protected boolean fullSize = true;
    /**
     * Set by parseResponseUrl without a trailing slash; null until a reply has been parsed.
     */
    private String rootUrl;
    /**
     * volatile because cancel and onServerSelected may run on different threads, and the flag must
     * be seen across them.
     */
    private volatile boolean cancelled = false;

    public ImageUploader(Context context, OptionsBox options, String appName, ProgressListener progressListener,
                         Listeners.CacheTarget cacheTarget, Runnable genericError, Runnable imageNotFound) {
        // context is the base class's field; buildParams and onServerSelected use it.
        this.context = context;
        this.options = options;
        this.appName = appName;
        this.progressListener = progressListener;
        this.cacheTarget = cacheTarget;
        this.genericError = genericError;
        this.imageNotFound = imageNotFound;
    }

    /** No upload starts after this, and no callback of a running one reaches the context. */
    @Override
    public void cancel() {
        // The flag is set before the base cancel, so a server selected meanwhile already sees it.
        cancelled = true;
        super.cancel();
    }

    /** The server that answered the last render, so the next one goes to the same server. */
    @Override
    protected String getSavedRootUrl() {
        return rootUrl;
    }

    @Override
    protected void onServerSelected(String server_url) {
        if (cancelled)
            return;
        // A null path and a path that is not a regular file, whether missing or a folder, both
        // count as not found.
        if (options.photoPath == null || !new File(options.photoPath).isFile()) {
            Utils.logError("ImageUploader", "photo not found: " + options.photoPath);
            Utils.runOnMainThread(context, imageNotFound);
            return;
        }
        // The selected server is both the upload base and the prefix of the process endpoint.
        uploadAndDownload(appName, server_url, server_url + "/main/process", buildParams(),
                progressListener, cacheTarget, genericError);
    }

    protected List<NameValuePair> buildParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair("image", options.photoPath));
        String mask = options.getMaskPath(context);
        // The mask is sent only when getMaskPath gives a non-empty path.
        if (!mask.equals(""))
            params.add(new NameValuePair("mask", mask));
        params.add(new NameValuePair("effid", options.effectId));
        params.add(new NameValuePair("app", appName));
        params.add(new NameValuePair("mode", options.effectMode));
        params.add(new NameValuePair("blend", options.blendMode));
        params.add(new NameValuePair("alignment", options.alignment));
        params.add(new NameValuePair("mask_mode", options.maskMode));
        params.add(new NameValuePair("param", options.defaultParam));
        params.add(new NameValuePair("param_mode", options.paramMode));
        params.add(new NameValuePair("render_mode", options.renderMode));
        params.add(new NameValuePair("format", options.outputFormat));
        params.add(new NameValuePair("color1", options.color1));
        params.add(new NameValuePair("color2", options.color2));
        params.add(new NameValuePair("color3", options.color3));
        params.add(new NameValuePair("color4", options.color4));
        params.add(new NameValuePair("color5", options.color5));
        // ImageUploader always sends true; OnlineProcessor's false leaves only alwaysHd to decide.
        params.add(new NameValuePair("hd", Boolean.toString(fullSize || options.alwaysHd)));
        return params;
    }

    /** "" when the reply carries no "root_url&prefix", which makes uploadAndDownload report the error. */
    @Override
    protected String parseResponseUrl(Response response) {
        String reply = response.getContentType();
        Utils.logDebug("ImageUploader", "render reply " + reply);
        if (reply == null || !reply.contains("&"))
            return "";
        // Root runs up to the first '&' and prefix starts after the last one. Example: "srv/&p7"
        // gives root "srv/", prefix "p7" and rootUrl "srv", and the method returns
        // "srv/tmp/0_p7_0.jpg".
        String root = reply.substring(0, reply.indexOf("&"));
        String prefix = reply.substring(reply.lastIndexOf("&") + 1);
        rootUrl = root.endsWith("/") ? root.substring(0, root.length() - 1) : root;
        return root + "tmp/0_" + prefix + "_0.jpg";
    }

    @Override
    protected void onUploadDone() {
        Utils.logDebug("ImageUploader", "rendered on " + rootUrl);
    }
}
