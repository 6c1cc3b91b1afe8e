/*
 * Static helpers that route image loads into Android views through Glide, and decode, crop and
 * scale bitmaps through BitmapProcessor. A typical load method calls ComponentInitializer.init,
 * then checks its Context, Activity or Fragment with isContextInvalid, isActivityInvalid or
 * isFragmentInvalid, and skips the request when that check fails. The RequestOptions each method
 * builds decide the cache strategy, priority, placeholder, target size and cache signature. File
 * loads use the file's lastModified time as the signature, so a rewritten file gets a new cache
 * key. downloadAndLoad chains a download-only request into loadFileMaximizedWithCallbacks, and
 * LOCK serializes the TouchImageView updates made by loadLargeThumbTouch.
 */
package com.obvotra.components.images;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.obvotra.components.cache.ComponentInitializer;
import com.obvotra.components.images.cache.BitmapProcessor;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.Utils;
import com.obvotra.components.views.TouchImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loader for images
 * Based on the Glide library
 * For different loads and display properties
 */
public class GlideImageLoader {

    /**
     * Monitor held only by the two SimpleTarget callbacks in loadLargeThumbTouch, so that
     * setImageDrawable and onImageLoaded run as one unit and never interleave with another
     * callback's pair.
     */
    private static final Object LOCK = new Object();

    /**
     * Loads a thumbnail URL into the view with Glide scoped to the activity, so the request
     * follows that activity's lifecycle. Logging and initialization happen first, and the load is
     * skipped when the activity is null, finishing or destroyed.
     */
    public static void loadThumb(Activity activity, String thumb_url, ImageView thumb_view,
                                 int no_thumb_resource) {
        Utils.logIfDebug("GlideHelper", "Loading thumb "+thumb_url+" into "+thumb_view+
                " with placeholder "+no_thumb_resource+" with activity "+activity,AppConfig.debugLogging);
        // Initialization runs before the validity check, so it happens even when the load is then
        // skipped.
        ComponentInitializer.init(activity);
        if (!isActivityInvalid(activity)) {
            GlideImageLoader.loadThumbWithRequest(Glide.with(activity), thumb_url,
                    thumb_view, no_thumb_resource);
        }
    }

    //load thumb resized to square_size x square_size
    public static void loadThumbSquare(Activity activity, String thumb_url, ImageView thumb_view,
                                       int no_thumb_resource, int square_size) {
        // Same flow as loadThumb, but the request is forced to a square_size by square_size target
        // instead of the view's measured size.
        Utils.logIfDebug("GlideHelper", "Loading thumb "+thumb_url+" into "+thumb_view+
                " with placeholder "+no_thumb_resource+" with activity "+activity,AppConfig.debugLogging);
        ComponentInitializer.init(activity);
        if (!isActivityInvalid(activity)) {
            GlideImageLoader.loadThumbWithSize(Glide.with(activity), thumb_url, thumb_view,
                    no_thumb_resource, square_size);
        }
    }

    /**
     * Variant of loadThumb for any Context. isContextInvalid rejects null and inspects lifecycle
     * state only when the context is an Activity, so application or service contexts always pass.
     */
    public static void loadThumbForContext(Context c, String thumb_url, ImageView thumb_view,
                                         int no_thumb_resource) {
        Utils.logIfDebug("GlideHelper", "Loading thumb "+thumb_url+" into "+thumb_view+
                " with placeholder "+no_thumb_resource+" with context "+c,AppConfig.debugLogging);
        ComponentInitializer.init(c);
        if (!isContextInvalid(c)) {
            GlideImageLoader.loadThumbWithRequest(Glide.with(c), thumb_url, thumb_view,
                    no_thumb_resource);
        }
    }

    /**
     * Like loadThumbForContext, but the request runs at Priority.HIGH and shows the placeholder
     * resource until the image arrives.
     */
    public static void loadThumbHighPriority(Context c, String thumb_url, ImageView thumb_view,
                                           int no_thumb_resource) {
        Utils.logIfDebug("GlideHelper", "Loading thumb "+thumb_url+" into "+thumb_view+
                " with placeholder "+no_thumb_resource+" with context "+c,AppConfig.debugLogging);
        ComponentInitializer.init(c);
        if (!isContextInvalid(c)) {
            loadThumbWithPriority(Glide.with(c), thumb_url, thumb_view, no_thumb_resource,
                    Priority.HIGH);
        }
    }

    /**
     * Builds options with the given priority, caches both the source data and the transformed
     * result (DiskCacheStrategy.ALL), and shows no_thumb_resource while loading.
     */
    private static void loadThumbWithPriority(RequestManager rm, String thumb_url,
                                              ImageView thumb_view, int no_thumb_resource,
                                              Priority priority) {
        RequestOptions requestOptions = RequestOptions.priorityOf(priority)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(no_thumb_resource);
        // A 1 ms cross-fade goes through Glide's transition path while making the swap from the
        // placeholder practically instant.
        DrawableTransitionOptions dto =DrawableTransitionOptions.withCrossFade(1);
        rm.load(thumb_url)
                .apply(requestOptions)
                .transition(dto)
                .into(thumb_view);
    }

    /**
     * Shared by loadThumb and loadThumbForContext. It uses full disk caching and dontAnimate, so
     * the image appears without a transition. Only the cache strategy and dontAnimate are set
     * here.
     */
    private static void loadThumbWithRequest(RequestManager rm, String thumb_url,
                                             ImageView thumb_view, int no_thumb_resource) {
        RequestOptions requestOptions = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                .dontAnimate();
        rm.load(thumb_url)
                .apply(requestOptions)
                .into(thumb_view);
    }

    /**
     * Same as loadThumbWithRequest plus override. For example, square_size 128 makes Glide size
     * the decode for a 128x128 target whatever the view's layout size is.
     */
    private static void loadThumbWithSize(RequestManager rm, String thumb_url,
                                          ImageView thumb_view, int no_thumb_resource,
                                          int square_size) {
        RequestOptions requestOptions = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                .dontAnimate()
                .override(square_size, square_size);
        rm.load(thumb_url)
                .apply(requestOptions)
                .into(thumb_view);
    }

    /**
     * Shows url_small as a Glide thumbnail request while url_large loads into the same view. Both
     * requests cache only the original source data (DiskCacheStrategy.DATA). Unlike the thumb
     * methods, this one does not call ComponentInitializer.init.
     */
    public static void loadLargeThumb(Context c, String url_small, String url_large,
                                      ImageView big_thumb, int no_thumb_resource, boolean center_crop) {
        Utils.logIfDebug("GlideHelper", "Loading large thumb "+url_large+
                        " (small thumb "+url_small+") into "+big_thumb+
                        " with placeholder "+no_thumb_resource+" with context "+c,
                AppConfig.debugLogging);
        if (!isContextInvalid(c)) {
            RequestOptions requestOptions = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA)
                    .placeholder(no_thumb_resource);
            // center_crop affects only the large request. The small thumbnail uses dontTransform
            // and is shown as decoded.
            if (center_crop) { requestOptions = requestOptions.centerCrop(); }

            // Options for the thumbnail request. dontTransform keeps Glide from applying any
            // transformation to the small image.
            RequestOptions requestOptionsThumb = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA)
                    .dontTransform();

            Glide.with(c)
                    .load(url_large)
                    .apply(requestOptions)
                    .thumbnail(Glide.with(c).load(url_small)
                            .apply(requestOptionsThumb))
                    .into(big_thumb);
        }
    }

    /**
     * Runs two independent requests. The small image goes straight into big_thumb. The large image
     * is requested 800 ms later into a SimpleTarget, which sets the drawable and calls
     * onImageLoaded under LOCK. A size of 0 for either image means no override. The large image's
     * placeholder replaces the small thumb when its request starts.
     */
    public static void loadLargeThumbTouch(final Context c, final String url_small,
                                           final String url_large, final TouchImageView big_thumb,
                                           int no_thumb_resource, int square_size_small,
                                           final int square_size, boolean centercrop) {
        Utils.logIfDebug("GlideHelper", "Loading large thumb "+url_large+
                " (small thumb "+url_small+") into "+big_thumb+
                " with placeholder "+no_thumb_resource+" with context "+c,
                AppConfig.debugLogging);
        if (!isContextInvalid(c)) {
            final RequestOptions requestOptionsThumb;
            // square_size_small 0 keeps the natural size. Any other value, for example 200,
            // overrides the small request to 200x200.
            if (square_size_small == 0)
                requestOptionsThumb = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA).dontTransform();
            else  requestOptionsThumb = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA)
                    .override(square_size_small, square_size_small)
                    .dontTransform();
            // The small request goes through Glide's ImageView target, so it is bound to big_thumb
            // like any plain load.
            Glide.with(c)
                .load(url_small)
                .apply(requestOptionsThumb)
                .into(big_thumb);

            RequestOptions requestOptions;
            // With square_size 0 the centercrop flag decides cropping. Any non-zero size always
            // center-crops and overrides to that square, and centercrop is ignored.
            if (square_size == 0) {
                requestOptions = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA)
                    .placeholder(no_thumb_resource);
                if (centercrop) { requestOptions = requestOptions.centerCrop(); }
            }
            else requestOptions = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA)
                    .placeholder(no_thumb_resource)
                    .centerCrop()
                    .override(square_size, square_size);
            // A final copy is needed because the anonymous Runnable below can capture only final
            // locals.
            final RequestOptions ro = requestOptions;
            // The no-argument Handler binds to the calling thread's Looper, so this method must
            // run on a thread that has one, such as the main thread. Otherwise the constructor
            // throws.
            Handler h = new Handler();
            // the large image is requested after a short delay, once the small thumb is shown
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Any exception thrown while starting the delayed large request is logged here
                    // instead of reaching the Looper.
                    try {
                        if (c != null) {
                            // With no override, the SimpleTarget's default size asks for the image
                            // at its original dimensions.
                            if (square_size == 0) {
                                Glide.with(c)
                                    .load(url_large)
                                    .apply(ro)
                                    .into(new SimpleTarget<Drawable>() {
                                        @Override
                                        public void onResourceReady(Drawable resource,
                                                      Transition<? super Drawable> transition) {
                                            // The drawable set and the onImageLoaded notification
                                            // stay together under the shared lock.
                                            synchronized (LOCK) {
                                                big_thumb.setImageDrawable(resource);
                                                big_thumb.onImageLoaded();
                                            }
                                        }
                                    });


                            } else {
                                // The target size matches the override in ro, so the requested and
                                // delivered sizes agree.
                                Glide.with(c)
                                    .load(url_large)
                                    .apply(ro)
                                    .into(new SimpleTarget<Drawable>(square_size,
                                            square_size) {
                                        @Override
                                        public void onResourceReady(Drawable resource,
                                                      Transition<? super Drawable> transition) {
                                            synchronized (LOCK) {
                                                big_thumb.setImageDrawable(resource);
                                                big_thumb.onImageLoaded();
                                            }
                                        }
                                    });
                            }
                        }
                    } catch (Exception e) { Utils.logException(e);}
                }
            }, 800);
        }
    }

    /**
     * Loads a drawable resource. image_view must be non-null because the log line reads its size
     * before any check. Above SDK level 8 Glide loads the resource; otherwise the drawable is
     * fetched synchronously from Resources and set directly.
     */
    public static void loadResourceThumb(Context c, int resource, ImageView image_view) {
        Utils.logIfDebug("GlideHelper", "Loading resource thumb "+resource+" into "+image_view+
                        " ("+image_view.getWidth()+"x"+image_view.getHeight()+")"+
                        " with context "+c,
                AppConfig.debugLogging);
        ComponentInitializer.init(c);
        if (!isContextInvalid(c)) {
            // sdkVersion comes from AppConfig. A value of 8 or lower takes the direct Resources
            // path.
            if (AppConfig.sdkVersion > 8) {
                Glide.with(c)
                        .load(resource) //load resource image
                        .into(image_view);
            }
            else image_view.setImageDrawable(c.getResources().getDrawable(resource));
        }
    }

    /**
     * Fragment version of loadResourceThumb. Glide.with(f) ties the request to the fragment's
     * lifecycle. f must be non-null, because f.getActivity() is called for initialization before
     * isFragmentInvalid runs.
     */
    public static void loadResourceThumbForFragment(Fragment f, int resource,
                                                    ImageView image_view) {
        Utils.logIfDebug("GlideHelper", "Loading resource thumb "+resource+" into "+image_view+
                        " ("+image_view.getWidth()+"x"+image_view.getHeight()+")"+
                        " with fragment "+f,
                AppConfig.debugLogging);
        ComponentInitializer.init(f.getActivity());
        if (!isFragmentInvalid(f)) {
            if (AppConfig.sdkVersion > 8) {
                Glide.with(f)
                        .load(resource) //load resource image
                        .into(image_view);
            }
            else image_view.setImageDrawable(f.getActivity().getResources()
                    .getDrawable(resource));
        }
    }

    /**
     * Loads an image file by path with its lastModified time as the cache signature. A null path
     * skips everything, logging and initialization included.
     */
    public static void loadSignedImage(Context c, String image_path, ImageView image_view) {
        if (image_path != null) {
            File f = new File(image_path);
            // File.lastModified returns 0 for a missing file, so every missing path gets the
            // signature "0".
            String s = Long.toString(f.lastModified());

            ComponentInitializer.init(c);
            Utils.logIfDebug("GlideHelper","Loading image signed file "+image_path+
                            " into "+image_view+" with context "+c,
                    AppConfig.debugLogging);
            if (!isContextInvalid(c)) {
                RequestOptions ro = RequestOptions
                        .signatureOf(new ObjectKey(s));
                Glide.with(c)
                        .load(image_path)
                        .apply(ro)
                        .into(image_view);
            }
        }
    }

    /**
     * Builds a BitmapDrawable around a new Bitmap copied with the original's config and
     * mutability. The view's current bitmap and the returned placeholder therefore do not share
     * pixels. A BitmapDrawable that holds no bitmap also yields null.
     */
    private static Drawable copyDrawable(Context c, Drawable drawable) {
        // Only a BitmapDrawable is copied; any other drawable gives null.
        Bitmap oldBitmap = null;
        if (drawable instanceof BitmapDrawable) {
            oldBitmap = ((BitmapDrawable) drawable).getBitmap();
        }
        if (oldBitmap != null) {
            Bitmap bitmap = oldBitmap.copy(oldBitmap.getConfig(), oldBitmap.isMutable());
            return new BitmapDrawable(c.getResources(), bitmap);
        }
        return null;
    }
    /**
     * Loads a File with its lastModified value as the cache signature. For example, a file last
     * modified at 1000 ms gets key "1000", and writing to it changes the key, so Glide decodes it
     * again. image_file must be non-null, because lastModified is read before any check.
     */
    public static void loadSignedFile(Context c, File image_file, ImageView thumb_view) {
        String s = Long.toString(image_file.lastModified());

        ComponentInitializer.init(c);
        Utils.logIfDebug("GlideHelper","Loading small image signed file "+image_file+
                        " into "+thumb_view+" with context "+c,
                AppConfig.debugLogging);
        if (!isContextInvalid(c)) {
            RequestOptions ro = RequestOptions
                    .signatureOf(new ObjectKey(s));
            // An IllegalArgumentException raised while building or starting the request is logged,
            // and the load is dropped instead of crashing the caller.
            try {
                Glide.with(c)
                        .load(image_file)
                        .apply(ro)
                        .into(thumb_view);
            } catch (IllegalArgumentException e) {
                Utils.logError("GlideHelper", "Error loading image "+image_file+" into "+thumb_view+
                        " with context "+c);
            }
        }
    }

    /**
     * Same as loadSignedFile with Priority.HIGH. Here the debug log is written only after the
     * context passes the validity check.
     */
    public static void loadSignedFileHighPriority(Context c, File image_file,
                                                  ImageView thumb_view) {
        String s = Long.toString(image_file.lastModified());

        ComponentInitializer.init(c);
        if (!isContextInvalid(c)) {
            Utils.logIfDebug("GlideHelper","Loading small image signed file "+image_file+
                            " into "+thumb_view+" with context "+c,
                    AppConfig.debugLogging);
            RequestOptions ro = RequestOptions
                    .signatureOf(new ObjectKey(s)).priority(Priority.HIGH);
            try {
                Glide.with(c)
                        .load(image_file)
                        .apply(ro)
                        .into(thumb_view);
            } catch (IllegalArgumentException e) {
                Utils.logError("GlideHelper", "Error loading image "+image_file+" into "+thumb_view+
                        " with context "+c);
            }
        }
    }

    /**
     * Treats null as invalid and delegates Activity contexts to isActivityInvalid. Every other
     * non-null context counts as valid. Errors are logged at each failing check.
     */
    private static boolean isContextInvalid(Context c) {
        boolean invalid;
        if (c == null) {
            Utils.logError("GlideHelper", "Context c is invalid "+c);
            invalid = true;
        } else {
            if (c instanceof Activity)
                invalid = isActivityInvalid((Activity) c);
            else invalid = false;
        }
        return invalid;
    }

    /**
     * Activity.isDestroyed exists only from API 17, so it is called only when AppConfig reports
     * SDK 17 or later, and SuppressLint silences the lint warning about it. The || chain
     * short-circuits, so a null activity never reaches isFinishing.
     */
    @SuppressLint("NewApi")
    private static boolean isActivityInvalid(Activity a) {
        boolean invalid;
        if (null == a || a.isFinishing()
                || (AppConfig.sdkVersion >= 17 && a.isDestroyed())) {
            Utils.logError("GlideHelper", "Activity a is invalid "+a);
            invalid = true;
        } else {
            invalid = false;
        }
        return invalid;
    }

    /**
     * A null or removing fragment is invalid. Otherwise the host activity decides, and a detached
     * fragment whose getActivity() is null fails the null check in isActivityInvalid.
     */
    private static boolean isFragmentInvalid(Fragment f) {
        boolean invalid;
        if (f == null || f.isRemoving()) {
            Utils.logError("GlideHelper", "Fragment f is invalid "+f);
            invalid = true;
        } else {
            invalid = isActivityInvalid(f.getActivity());
        }
        return invalid;
    }

    /**
     * Wraps the path in a File and delegates. photo_path must be non-null, because the File
     * constructor throws on null.
     */
    public static void loadFromPath(Activity activity, String photo_path, ImageView image_view) {
        GlideImageLoader.loadFileMaximized(activity, new File(photo_path), image_view);
    }

    /**
     * Loads a local file fit-centered and decoded as ARGB_8888 for full colour. encodeQuality 100
     * applies when Glide re-encodes the transformed image into its disk cache. The lastModified
     * signature invalidates the cache when the file changes. image_view must be non-null for the
     * log line.
     */
    @SuppressLint("NewApi")
    public static void loadFileMaximized(Activity activity, final File photo_file, final ImageView image_view) {
        ComponentInitializer.init(activity);
        Utils.logIfDebug("GlideHelper", "Loading image file maximazing "+photo_file+
                        " into "+image_view+" ("+image_view.getWidth()+"x"+image_view.getHeight()+")"+
                        " with activity "+activity,
                AppConfig.debugLogging);
        if (!isActivityInvalid(activity)) {
            String s = Long.toString(photo_file.lastModified());
            RequestOptions ro = RequestOptions
                    .fitCenterTransform()
                    .encodeQuality(100)
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .signature(new ObjectKey(s));
            Glide.with(activity)
                    .load(photo_file)
                    .apply(ro)
                    .into(image_view);

        }
    }

    /**
     * Same options as loadFileMaximized, but delivered through a DrawableImageViewTarget subclass,
     * so the caller hears about success or failure. Both Runnables are optional. downloadAndLoad
     * uses this method for its display step.
     */
    public static void loadFileMaximizedWithCallbacks(final Context context, final File photo_file,
                                                      final ImageView image_view,
                                                      final Runnable after_load,
                                                      final Runnable load_failed) {
        ComponentInitializer.init(context);
        Utils.logIfDebug("GlideHelper", "Loading image file maximazing "+photo_file+
                        " into "+image_view+" ("+image_view.getWidth()+"x"+image_view.getHeight()+")"+
                        " with context "+context,
                AppConfig.debugLogging);
        if (!isContextInvalid(context)) {
            String s = Long.toString(photo_file.lastModified());
            RequestOptions ro = RequestOptions
                    .fitCenterTransform()
                    .encodeQuality(100)
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .signature(new ObjectKey(s));

            Glide.with(context)
                    .load(photo_file)
                    .apply(ro)
                    .into(new DrawableImageViewTarget(image_view) {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            // super runs first, so the drawable is already in the view when
                            // after_load runs.
                            super.onResourceReady(resource, transition);
                            Utils.logIfDebug("GlideHelper","Loaded "+photo_file+
                                    " into "+image_view+
                                    " with after_load: "+after_load,
                                    AppConfig.debugLogging);
                            if (after_load != null)
                            { after_load.run(); }
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            // super first lets the target show any error drawable before
                            // load_failed runs.
                            super.onLoadFailed(errorDrawable);
                            Utils.logError("GlideHelper","ERROR loading "+photo_file+
                                    " into "+image_view+
                                    " with after_load: "+after_load);
                            if (load_failed != null)
                            { load_failed.run(); }
                        }
                    });

        }
    }

    /**
     * Loads a URL fit-centered at full quality with no signature, so the URL alone is the cache
     * key. Nothing is requested unless the URL check passes and both image_view and activity are
     * non-null. Otherwise one error line is logged.
     */
    public static void loadUrlMaximized(Activity activity, String url, ImageView image_view) {
        ComponentInitializer.init(activity);
        // "".equals(url) is false for null, so a null URL is rejected only when
        // AppConfig.checkNullUrl is true. With checkNullUrl false, url null gives (true || …) and
        // !false, so the null is passed on to Glide. An empty string is rejected in both cases.
        if ((!AppConfig.checkNullUrl || url != null) && !"".equals(url)
                && image_view != null && activity != null) {
            Utils.logIfDebug("GlideHelper", "Loading image url maximazing "+url+
                            " into "+image_view+" ("+image_view.getWidth()+"x"+image_view.getHeight()+")"+
                            " with activity "+activity,
                    AppConfig.debugLogging);
            if (!isActivityInvalid(activity)) {
                RequestOptions ro = RequestOptions
                        .fitCenterTransform()
                        .encodeQuality(100)
                        .format(DecodeFormat.PREFER_ARGB_8888);
                Glide.with(activity)
                        .load(url)
                        .apply(ro)
                        .into(image_view);

            }
        }
        else Utils.logError("GlideHelper","Error glide url "+url+
                " image_view "+image_view+
                (image_view != null ? " ("+image_view.getWidth()+"x"+image_view.getHeight()+")" : "")+
                " activity "+activity);
    }

    /*
    * Downloads and loads an image on to a image view and calls back the listeners at the appropiate times.
    * */
    public static void downloadAndLoad(final Context context, final String image_url,
                                       final FileCallback onLoadFile, final Runnable onDownloadFailed,
                                       final SizeCallback onSizeAfterLoad, final ImageView image_view) {
        // image_view must be non-null, because the log reads its size first. A null URL or an
        // invalid context starts nothing and calls no callback. onLoadFile and onSizeAfterLoad are
        // called without null checks, so they must be supplied. onDownloadFailed is optional and
        // also serves as the display-failure callback.
        Utils.logIfDebug("GlideHelper", "Download and load image "+image_url+" into "+image_view+
                        " ("+image_view.getWidth()+"x"+image_view.getHeight()+") " +
                        "with context "+context,
                AppConfig.debugLogging);
        if (!isContextInvalid(context) && image_url != null) {
            // Anything starting with "http", https included, is downloaded. Any other string is
            // treated as a local file path.
            if (image_url.startsWith("http")) {
                // downloadOnly fetches the source into Glide's disk cache and hands back that
                // cached File. Integer.MIN_VALUE is Glide's original-size marker, so no resizing
                // is asked for.
                Glide.with(context)
                        .downloadOnly()
                        .load(image_url)
                        .into((new SimpleTarget<File>(Integer.MIN_VALUE,
                                Integer.MIN_VALUE) {
                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                Utils.logDebug("GlideHelper","Failed download of "+image_url+
                                        " fail listener: "+onDownloadFailed);
                                if (onDownloadFailed != null) {
                                    onDownloadFailed.run();
                                }
                            }

                            @Override
                            public void onResourceReady(final File image_file,Transition<? super File> t) {
                                Utils.logDebug("GlideHelper","Resource ready "+image_url+
                                        " onloadfile listener: "+onLoadFile+", file: "+image_file);
                                // The caller receives the cached file before display starts, so it
                                // can act on the file even if the later load fails.
                                onLoadFile.onFileReady(image_file);

                                // The dimensions come from the file itself, so onSizeAfterLoad
                                // reports the image's own pixel size, not the view's.
                                final Point image_size = ImageDownloader.getImageSize(image_file.getAbsolutePath());
                                loadFileMaximizedWithCallbacks(
                                        context,
                                        image_file,
                                        image_view,
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                onSizeAfterLoad.onSizeChanged(image_size.x, image_size.y);
                                            }
                                        },
                                        onDownloadFailed
                                );
                            }
                        }));
            }
            else {
                // Local-path branch. It follows the same sequence as the download callback, but
                // runs synchronously on the caller's thread.
                final File image_file = new File(image_url);
                onLoadFile.onFileReady(image_file);

                final Point image_size = ImageDownloader.getImageSize(image_url);
                loadFileMaximizedWithCallbacks(
                        context,
                        image_file,
                        image_view,
                        new Runnable() {
                            @Override
                            public void run() {
                                onSizeAfterLoad.onSizeChanged(image_size.x, image_size.y);
                            }
                        },
                        onDownloadFailed
                );
            }
        }
    }

    /**
     * Loads a URL with only a placeholder resource set. Cache strategy and sizing stay at Glide's
     * defaults, and no signature is added. image_view must be non-null for the log line.
     */
    public static void loadUrlWithPlaceholder(Context context, String image_url, ImageView image_view,
                                                int placeholder) {
        ComponentInitializer.init(context);
        Utils.logIfDebug("GlideHelper", "Loading image url maximazing "+image_url+
                        " into "+image_view+" ("+image_view.getWidth()+"x"+image_view.getHeight()+")"+
                        " with context "+context+" and placeholder "+placeholder,
                AppConfig.debugLogging);
        if (!isContextInvalid(context)) {
            RequestOptions ro = RequestOptions
                    .placeholderOf(placeholder);
            Glide.with(context)
                    .load(image_url)
                    .apply(ro)
                    .into(image_view);

        }
    }

    /**
     * Loads a URL whose cache key also includes cacheBreaker. Passing a new value, for example a
     * timestamp, forces a fresh fetch, and repeating a value reuses the cache. With
     * isContinuityPlaceholder set and an image already shown, a copy of that image becomes the
     * placeholder, so the old picture stays until the new one arrives. Otherwise the given
     * placeholder Drawable is used.
     */
    public static void loadImageSigned(Context context, String image_url, ImageView image_view, long cacheBreaker,
                                       Drawable placeholder,
                                       boolean isContinuityPlaceholder) {
        ComponentInitializer.init(context);
        Utils.logIfDebug("GlideHelper", "Loading image url maximazing "+image_url+
                        " into "+image_view+" ("+image_view.getWidth()+"x"+image_view.getHeight()+")"+
                        " with context "+context,
                AppConfig.debugLogging);
        if (!isContextInvalid(context)) {

            Utils.logDebug("loadImageSigned", "image_url: " +image_url);

            // The copy is made before the view's drawable is checked, so it exists even when it is
            // not used.
            Drawable continuityPlaceholder = copyDrawable(context, image_view.getDrawable());
            Utils.logDebug("loadImageSigned", "drawable: " +continuityPlaceholder);
            RequestOptions ro;
            // Both conditions must hold. If the current drawable is not a BitmapDrawable, the copy
            // is null and the request has no placeholder image.
            if (image_view.getDrawable() != null && isContinuityPlaceholder) {
                Utils.logDebug("loadImageSigned", "continuityPlaceholder");
                ro = RequestOptions
                        .signatureOf(new ObjectKey(cacheBreaker)).placeholder(continuityPlaceholder);
            }
            else {
                Utils.logDebug("loadImageSigned", "placeholder");
                ro = RequestOptions
                        .signatureOf(new ObjectKey(cacheBreaker)).placeholder(placeholder);
             }
            Glide.with(context)
                    .load(image_url)
                    .apply(ro)
                    .into(image_view);
        }
    }

    /**
     * Loads a URL with a placeholder resource and runs success_runnable after super has put the
     * image into the view. success_runnable must be non-null. Failures have no callback, and this
     * method does not call ComponentInitializer.init.
     */
    public static void loadUrlWithCallback(Context c, String imageurl, ImageView image_view, int default_resource, final Runnable success_runnable) {
        if (!isContextInvalid(c)) {
            RequestOptions ro = RequestOptions
                    .placeholderOf(default_resource);
            Glide.with(c)
            .load(imageurl)
            .apply(ro)
            .into(new DrawableImageViewTarget(image_view) {
                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    super.onResourceReady(resource, transition);
                    success_runnable.run();
                }
            });
        }
    }

    /**
     * Uses the application context to reach the Glide singleton. Clearing happens only above SDK
     * level 8 and for a valid context.
     */
    public static void clearMemCache(Context context) {
        Utils.logDebug("GlideHelper","Clear glide mem cache with context "+context);
        if (!isContextInvalid(context)) {
            if (AppConfig.sdkVersion > 8) {
                Glide.get(context.getApplicationContext()).clearMemory();
            }
        }
    }

    /**
     * Delegates to clearGlideDiskCache. Glide requires clearDiskCache to run off the main thread,
     * so callers must use a background thread.
     */
    static public void clearDiskCache(Context context) {
        Utils.logDebug("GlideHelper","Clear glide disk cache with context "+context);
        if (!isContextInvalid(context)) {
             clearGlideDiskCache(context);
        }
    }

    /**
     * Returns Glide's photo cache directory above SDK 10. Otherwise it returns an "image_cache"
     * folder under the external cache dir, and null for an invalid context.
     */
    public static File getCacheFile(Context c) {
        if (!isContextInvalid(c)) {
             return AppConfig.sdkVersion > 10 ? Glide.getPhotoCacheDir(c) :
                    new File(c.getExternalCacheDir(), "image_cache");
        }
        return null;
    }

    /**
     * Clears the disk cache only above SDK level 8. The validity check runs again even when
     * clearDiskCache has already checked the context.
     */
    public static void clearGlideDiskCache(Context context) {

        if (!isContextInvalid(context)) {
            if (AppConfig.sdkVersion > 8) {
                Glide.get(context).clearDiskCache();
            }
        }
    }

    /**
     * Trim glide memory cache
     */
    public static void trimMemory(Context applicationContext, int level) {
        // level is passed unchanged to Glide, which trims its memory caches by how severe the
        // level is.
        if (!isContextInvalid(applicationContext)) {
            Glide.get(applicationContext).trimMemory(level);
        }
    }

    /**
     * Cropping and the related bitmap operations below all delegate to the shared BitmapProcessor
     * instance. x, y, width and height select the source region.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, int x, int y, int width, int height) {
        return BitmapProcessor.getInstance().createBitmap(bitmap, x, y, width, height);
    }

    public static Bitmap cropBitmapWithMatrix(Bitmap bitmap, int x, int y, int width, int height,
                                              Matrix m, boolean filter) {
        return BitmapProcessor.getInstance().createBitmap(bitmap, x, y, width, height, m, filter);
    }

    /**
     * Initializes components before asking BitmapProcessor for a blank bitmap of the given size
     * and config.
     */
    public static Bitmap createBitmap(Context c, int width, int height, Bitmap.Config config) {
        ComponentInitializer.init(c);
        return BitmapProcessor.getInstance().createBitmap(width, height, config);
    }

    /**
     * Same as createBitmap, but passes key through to BitmapProcessor.
     */
    public static Bitmap createBitmapWithKey(Context c, int width, int height, Bitmap.Config config,
                                             String key) {
        ComponentInitializer.init(c);
        Bitmap bmp = null;
        if (bmp == null) {
            bmp = BitmapProcessor.getInstance().createBitmap(width, height, config, key);
        }
        return bmp;
    }

    /**
     * c is not used. Scaling is done entirely by BitmapProcessor, and filter chooses filtered
     * sampling.
     */
    public static Bitmap scaleBitmap(Context c, Bitmap bmp_to_scale, int img_width, int img_height,
                                     boolean filter) {
        return BitmapProcessor.getInstance().createScaledBitmap(bmp_to_scale, img_width, img_height, filter);
    }

    /**
     * Returns null unless final_size is at least the image's longer side. The file is decoded at
     * its native size. If the longer side already equals final_size, that bitmap is returned.
     * Otherwise it is drawn into a new ARGB_8888 bitmap whose longer side is final_size, keeping
     * the aspect ratio. For example, 400x300 with final_size 800 gives 800x600.
     */
    public static Bitmap decodeUpscaled(File image_file, int final_size) {
        Bitmap upscaled_bitmap;
        Point size = ImageDownloader.getImageSize(image_file);
        // A missing size or a smaller target ends here. For example, a 1000x500 image with
        // final_size 800 logs an error and returns null.
        if (size != null && final_size >= Math.max(size.x, size.y)) {
            Utils.logDebug("GlideHelper", "decode file upscale "+image_file.getAbsolutePath());
            Utils.logDebug("GlideHelper", "from "+ size.x+"x"+ size.y);
            Utils.logDebug("GlideHelper", "to "+ final_size);
            Bitmap bmp = GlideImageLoader.decodeFile(image_file, Math.max(size.x, size.y));
            if (Math.max(bmp.getWidth(), bmp.getHeight()) == final_size) {
                upscaled_bitmap = bmp;
            }
            else {
                int final_width = final_size;
                int final_height = final_size;
                if (size.y <= size.x) {
                    // Landscape or square: the width becomes final_size and the height scales. For
                    // example, (int)(800*(300/400f)) = 600.
                    final_height = (int)(final_size*(size.y/(float)size.x));
                }
                else {
                    // Portrait: the height becomes final_size and the width scales. For example,
                    // 300x400 with final_size 800 gives width 600.
                    final_width = (int)(final_size*(size.x/(float)size.y));
                }

                upscaled_bitmap = GlideImageLoader.createBitmap(null, final_width, final_height,
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(upscaled_bitmap);
                Utils.logDebug("GlideHelper", "upscaled bitmap "+upscaled_bitmap);
                Rect dest = new Rect(0, 0, final_width, final_height);
                Utils.logDebug("GlideHelper", "upscale rect dest "+dest);
                // A null source rect draws the whole decoded bitmap stretched into dest, which
                // does the upscale.
                canvas.drawBitmap(bmp, null, dest, null);
            }

        }
        else  { upscaled_bitmap = null;
            Utils.logError("GlideHelper","Error decoding file upscale file "+
                    image_file+" image size "+size+" final size "+final_size);
        }
        return upscaled_bitmap;
    }

    public static Bitmap decodeFile(File image_file, int max_size) {
        return GlideImageLoader.decodeFileWithOptions(image_file, max_size, false);
    }

    /**
     * Decodes with an inSampleSize taken from ImageDownloader for max_size, then passes the result
     * through ImageDownloader.postProcess with the file path. A missing file logs an error and
     * returns null.
     */
    public static Bitmap decodeFileWithOptions(File image_file, int max_size, boolean force_load) {
        BufferedInputStream bis;
        try {
            bis = new BufferedInputStream(new FileInputStream(image_file));
        } catch (FileNotFoundException e1) {
            Utils.logError("GlideHelper", "FileNotFound " + image_file.getAbsolutePath());
            return null;
        }
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = ImageDownloader
                .getSampleSize(image_file, max_size);
        final Bitmap bmp;
        try {
            bmp = BitmapProcessor.getInstance().decodeStream(bis, o);
        } finally {
            // The finally block closes the stream even when decoding throws.
            closeStream(bis);
        }
        Utils.logDebug("GlideHelper","decoding file "+image_file+" max_size "+max_size+" bmp "+bmp);
        return ImageDownloader.postProcess(bmp, image_file.getAbsolutePath());
    }

    /**
     * Decodes with a caller-chosen inSampleSize and no post-processing. BitmapFactory rounds the
     * value down to a power of two, so 4 on a 4000x3000 file gives about 1000x750. A missing file
     * is logged and yields null.
     */
    public static Bitmap decodeFileSampled(File image_file, int inSampleSize) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = inSampleSize;
        Bitmap b = null;
        try {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(image_file));
            try {
                b = BitmapProcessor.getInstance()
                        .decodeStream(bis, o);
            } finally {
                closeStream(bis);
            }
        } catch (FileNotFoundException e) {
            Utils.logError("GlideHelper", "error getting bitmap " + image_file.getAbsolutePath() +
                    " id " + image_file.getAbsolutePath() + " scale " + inSampleSize);
            Utils.logException(e);
        }
        return b;
    }

    /**
     * Close failures are logged, not thrown, so they never hide a decode result or an earlier
     * exception.
     */
    private static void closeStream(InputStream is) {
        try {
            is.close();
        } catch (IOException e) {
            Utils.logException(e);
        }
    }

    /**
     * Same BitmapProcessor call as cropBitmapWithMatrix. The matrix is applied to the selected
     * region, so a rotation matrix rotates it.
     */
    public static Bitmap rotateBitmap(Bitmap bmp, int x, int y, int width, int height,
                                      Matrix rotation_matrix, boolean filter) {
        return BitmapProcessor.getInstance().createBitmap(bmp, x, y, width, height, rotation_matrix, filter);
    }

    /**
     * Initializes components first, then decodes the resource through BitmapProcessor using the
     * context's Resources.
     */
    public static Bitmap decodeResource(Context c, int resource) {
        ComponentInitializer.init(c);
        return BitmapProcessor.getInstance().decodeResource(c.getResources(), resource);
    }
}
