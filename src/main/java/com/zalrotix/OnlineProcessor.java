/*
 * A preview variant of ImageUploader: it sends the same request, turns full size off, and exposes
 * selectServer as a Runnable for a worker thread.
 */
package com.zalrotix;

import android.content.Context;

import com.obvotra.components.net.ProgressListener;
import com.obvotra.components.utils.Listeners;

/**
 * Renders the preview of an effect that has no offline script on the render server, for
 * EffectTaskManagerSP: the same request as ImageUploader, at preview size unless always-HD is on.
 */
public class OnlineProcessor extends ImageUploader {

    public OnlineProcessor(Context context, OptionsBox options, String appName, ProgressListener progressListener,
                           Listeners.CacheTarget cacheTarget, Runnable genericError, Runnable imageNotFound) {
        super(context, options, appName, progressListener, cacheTarget, genericError, imageNotFound);
        // Set after super, so buildParams sends hd as options.alwaysHd.
        fullSize = false;
    }

    /** The work to run on a worker thread; serverError runs when no render server is known. */
    public Runnable withErrorHandler(Runnable serverError) {
        // Delegates to selectServer from RemoteImagePoster.
        return selectServer(serverError);
    }
}
