/*
 * Shows a dialog at the bottom of the screen for a community creation, offering two ways to start
 * a refilter. For the creation's owner it adds a switch that controls whether others may refilter
 * it. The constructor sizes the window and, given a creation, inflates the layout and calls
 * bindCreation, which wires the switch, loads both thumbnails and sets their click handlers.
 * Tapping a thumbnail downloads an image into the cache as refilter_src.jpg, records the refilter
 * source in default shared preferences and launches an activity on that file. Switch changes reach
 * the server through a Handler, with a delay on enabling; the pending post and its flag are static
 * and shared by every instance.
 */
package com.obvotra.components.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvotra.components.AppResources.DrawableRes;
import com.obvotra.components.AppResources.IdRes;
import com.obvotra.components.AppResources.LayoutRes;
import com.obvotra.components.AppResources.StringRes;
import com.obvotra.components.AppResources.StyleRes;
import com.obvotra.components.community.CommunityFragment;
import com.obvotra.components.community.ProfileFragment;
import com.obvotra.components.community.CommunityModels.Creation;
import com.obvotra.components.images.FileCallback;
import com.obvotra.components.images.GlideImageLoader;
import com.obvotra.components.images.ImageDownloader;
import com.obvotra.components.images.SizeCallback;
import com.obvotra.components.net.NameValuePair;
import com.obvotra.components.net.ProgressListener;
import com.obvotra.components.utils.AnalyticsTracker;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.Listeners.CacheTarget;
import com.obvotra.components.utils.RemoteImagePoster.ImageDownloadTask;
import com.obvotra.components.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RefilterDialog extends Dialog {

    private ImageView originalThumb ;
    private ImageView creationThumb ;
    private SwitchCompat allowSwitch;
    private String refilterImagePath;
    /**
     * Last runnable scheduled to send the switch state. It is static, so it is shared across
     * instances, and it is set back to null when it runs or is cancelled.
     */
    private static Runnable pendingAllowRunnable;

    /**
     * False only while an enabling post is waiting out its delay, and true otherwise. The off
     * branch of the switch listener uses it to decide between cancelling that post and sending a
     * disable.
     */
    private static boolean allowPostPending=true;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread creating the
     * dialog, which is where the switch listener also runs.
     */
    private Handler handler = new Handler();


    /**
     * The window wraps its content and is pinned to the bottom. With a null creation no layout is
     * set and the view fields stay null, so bindCreation must not be called on such a dialog.
     */
    public RefilterDialog (Activity activity, Creation creation, int theme) {
        super(activity, theme);

        setCancelable(true);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity=Gravity.BOTTOM;
        getWindow().setAttributes(params);

        setOwnerActivity(activity);

        if (creation!=null)
            initViews(creation);
    }


    private void initViews(final Creation creation) {
        // Color 0 is fully transparent, so only the layout's own background shows. Android
        // requires the title feature to be requested before setContentView.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setContentView(LayoutRes.refilter_dialog);

        allowSwitch = (SwitchCompat) findViewById(IdRes.switch_refilter);

        originalThumb = (ImageView) findViewById(IdRes.original_thumb);
        creationThumb = (ImageView) findViewById(IdRes.creation_thumb);

        bindCreation(creation);

        ImageView more_info = (ImageView) findViewById(IdRes.more_information);
        more_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the fixed help link through the owner activity, so it needs an owner set,
                // as the constructor does.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://bit.ly/28PPRSf"));
                getOwnerActivity().startActivity(i);

            }
        });
    }

    /**
     * Sends a waiting switch post now instead of after its delay. Removing it from the queue first
     * keeps it from running twice. Does nothing when no post is pending.
     */
    public void flushPendingAllow()
    {
        if (pendingAllowRunnable!=null)
        {
            handler.removeCallbacks(pendingAllowRunnable);
            handler.post(pendingAllowRunnable);
        }
    }

    /**
     * Every later use of handler, including flushPendingAllow and the switch listener,
     * dereferences null. Call this only once the dialog is done.
     */
    public void releaseHandler()
    {
        handler=null;
    }

    /**
     * Fills the views created by initViews from a creation. The allow option appears only when the
     * shared profile's id equals the creation's userId.
     */
    void bindCreation(final Creation creation) {
        if (ProfileFragment.sharedProfile != null && ProfileFragment.sharedProfile.id == creation.userId) {
            this.findViewById(IdRes.refilter_dialog_allow_option).setVisibility(View.VISIBLE);

            Utils.logDebug("RefilterDialog", "creation.allowRefilter: " + creation.allowRefilter);

            // The stored value is applied before the listener is attached, so showing it does not
            // send an update.
            if (creation.allowRefilter)
                allowSwitch.setChecked(true);
            else
                allowSwitch.setChecked(false);

            allowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    // The cached copy is updated at once, so readers of creationCache see the new
                    // value without waiting for the request.
                    creation.allowRefilter=isChecked;
                    CommunityFragment.creationCache.put(creation.id,creation);

                    // Captures isChecked at the moment of this change. When it runs, it sends
                    // creation[allow_refilter] on a new thread, which keeps the network call off
                    // the handler's thread.
                    Runnable allow_run = new Runnable() {
                        @Override
                        public void run() {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Cleared first, so flushPendingAllow and a later off toggle
                                    // no longer treat this post as waiting.
                                    pendingAllowRunnable=null;
                                    allowPostPending =true;

                                    List<NameValuePair> params = new ArrayList<NameValuePair>();

                                    params.add(new NameValuePair("creation[allow_refilter]", Boolean.toString(isChecked)));

                                    String server;
                                    // With useLocalCommunityServer set, a fixed local address replaces the
                                    // creator's server.
                                    if (AppConfig.useLocalCommunityServer == true) {
                                        server = "http://192.168.0.28:4002";
                                    } else {
                                        server = creation.user.server;
                                    }
                                    final ProgressListener progress_listener = null;
                                    // The form goes to the owner's server unless the local-server
                                    // config overrides it. No progress listener is passed and the
                                    // result is not checked.
                                    CommunityFragment.postForm(getOwnerActivity(),
                                            CommunityFragment.updateCreationUrl(server, creation.id), params, progress_listener);

                                }
                            }).start();

                        }
                    };

                    // Enabling is sent after a delay, so switching back off in time cancels it
                    if (!isChecked) {
                        // Example: turning on at 0 s schedules a send for 3 s. Turning off at 1 s
                        // finds allowPostPending false, removes the post, and sends nothing.
                        // Turning off at 4 s, after true went out at 3 s, takes the else branch
                        // and sends false right away.
                        if (!allowPostPending) {
                            Utils.logDebug("allow refilter","remove callback");
                            handler.removeCallbacks(pendingAllowRunnable);
                            pendingAllowRunnable=null;
                            allowPostPending =true;
                        }
                        else {
                            Utils.logDebug("allow refilter","post allow false");
                            // No enable is waiting, so the disable is posted without delay.
                            pendingAllowRunnable=allow_run;
                            handler.post(pendingAllowRunnable);
                        }
                    }
                    else {
                        Utils.logDebug("allow refilter","post allow");
                        pendingAllowRunnable = allow_run;
                        // Marks the enable as waiting, so an off toggle within the 3-second window
                        // can cancel it.
                        allowPostPending =false;

                        handler.postDelayed(pendingAllowRunnable,3*1000);
                    }


                }
            });
        } else
            this.findViewById(IdRes.refilter_dialog_allow_option).setVisibility(View.GONE);

        Utils.logDebug("RefilterDialog", "creation.effid: " + creation.effectId);
        Utils.logDebug("RefilterDialog", "creation.originalURL: " + creation.originalUrl);

        // A URL containing the text (null) is treated like a missing one, so either case hides the
        // original thumbnail and its refilter option.
        if (creation.originalUrl!=null && !creation.originalUrl.contains("(null)")) {
            originalThumb.setVisibility(View.VISIBLE);

            // Falls back to the placeholder drawable when the thumbnails, the original entry or
            // its url is null.
            if (creation.thumbnails != null && creation.thumbnails.original!=null && creation.thumbnails.original.url!=null)
                GlideImageLoader.downloadAndLoad(getContext(), creation.thumbnails.original.url, new FileCallback() {
                    @Override
                    public void onFileReady(File f) {

                    }
                }, null,new SizeCallback() {

                    @Override
                    public void onSizeChanged(int width, int height) {
                        // Remeasures the thumbnail view to the image size once the loader reports
                        // it.
                        originalThumb.measure(width,height);
                    }
                },originalThumb);
            else
                GlideImageLoader.loadResourceThumb(getContext(), DrawableRes.no_thumb, originalThumb);

            originalThumb.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {


                    // Downloads the full original URL, not a thumbnail, into the cache directory
                    // as refilter_src.jpg. The creation-thumb handler uses the same file name, so
                    // each download overwrites the last one.
                    final ImageDownloadTask task = new ImageDownloadTask(getContext(),
                            null, new ProgressListener() {
                                ProgressDialog progressDialog;

                                @Override
                                public void onFinished() {
                                    //Dismiss the previous progressDialog
                                    try {
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                        // The refilter start is logged to both Firebase Analytics
                                        // and the app's tracker, keyed by creation id.
                                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                                        Bundle params = new Bundle();
                                        params.putString("refilter_started", Integer.toString(creation.id));
                                        firebaseAnalytics.logEvent("Refilter", params);
                                        AnalyticsTracker.sendEvent("refilter","refilter_started",Integer.toString(creation.id));
                                        Utils.logDebug("RefilterDialog", "path: " + refilterImagePath);

                                        // The activity is launched only if setImageFile has
                                        // already set refilterImagePath.
                                        if (refilterImagePath!=null) {
                                            // These keys tell the launched screen that the
                                            // refilter starts from the original image and which
                                            // creation it came from. commit writes them
                                            // synchronously, so they are stored before the
                                            // activity starts.
                                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("refilter_type", "original");
                                            editor.putString("refilter_original", creation.originalUrl);
                                            editor.putBoolean("refilter",true);
                                            editor.putInt("refilter_id",creation.id);
                                            editor.commit();

                                            Utils.launchPackageActivity(getOwnerActivity(), refilterImagePath, Utils.getShareProviderAuthority(getContext()), getContext().getPackageName(), true);
                                        }
                                    } catch (NullPointerException e) {
                                        // A NullPointerException anywhere in this block is logged
                                        // rather than thrown out of the callback.
                                        Utils.logException(e);
                                    }
                                }

                                @Override
                                public void setMaxProgress(int logSize) {
                                }

                                @Override
                                public void onProgress(float percent, boolean log) {

                                    // The progress dialog is created on the first progress report,
                                    // so a download that never reports progress shows none. Later
                                    // calls only reshow it if it was hidden.
                                    if (progressDialog == null) {
                                        // On Lollipop and newer the app's alert dialog style is
                                        // applied; older versions use the default theme.
                                        if(AppConfig.sdkVersion >= Build.VERSION_CODES.LOLLIPOP)
                                            progressDialog = new ProgressDialog(getContext(), StyleRes.Theme_AlertDialogStyle);
                                        else
                                            progressDialog = new ProgressDialog(getContext());

                                        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        progressDialog.setMessage(getOwnerActivity().getString(StringRes.loading));
                                        progressDialog.show();
                                    }
                                    if (!progressDialog.isShowing())
                                        progressDialog.show();
                                }
                            }, new CacheTarget() {

                        @Override
                        public void setImageUrl(String blurredImageUrl) {

                        }

                        @Override
                        public void setCachePath(String cachePath) {

                        }

                        @Override
                        public void setCacheFileName(String cacheFilename) {

                        }

                        @Override
                        public String getCachePath() {
                            // This path and the file name below decide where the task writes the
                            // image. setImageFile then reports the written file.
                            return ImageDownloader.getCacheDirectory(getContext());
                        }

                        @Override
                        public String getCacheFileName() {
                            return "refilter_src.jpg";
                        }

                        @Override
                        public void setSavedTemp(boolean isTempSaved) {

                        }

                        @Override
                        public void setImageFile(File photoFile) {
                            // Set by the download task. onFinished reads it to decide whether to
                            // launch, and what file to open.
                            refilterImagePath = photoFile.getPath();
                        }
                    }, null);

                    task.execute(creation.originalUrl);

                    // The dialog closes right away; the download and its callbacks carry on after
                    // it is dismissed.
                    RefilterDialog.this.dismiss();
                }
            });
        } else
            originalThumb.setVisibility(View.GONE);

        creationThumb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Follows the same flow as the original thumbnail, but downloads the filtered
                // creation's large thumbnail and records a filter-type refilter.
                final ImageDownloadTask task = new ImageDownloadTask(getContext(),
                        null, new ProgressListener() {
                    ProgressDialog progressDialog;

                    @Override
                    public void onFinished() {
                        try {
                            //Dismiss the previous progressDialog
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }

                            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                            Bundle params = new Bundle();
                            params.putString("refilter_started", Integer.toString(creation.id));
                            firebaseAnalytics.logEvent("Refilter", params);
                            AnalyticsTracker.sendEvent("refilter","refilter_started",Integer.toString(creation.id));
                            Utils.logDebug("RefilterDialog", "path: " + refilterImagePath);

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor editor = prefs.edit();
                            // Unlike the original-image branch, the source stored here is the
                            // large thumbnail URL.
                            editor.putString("refilter_type", "filter");
                            editor.putString("refilter_original", creation.thumbnails.lg.url);
                            editor.putBoolean("refilter", true);
                            editor.putInt("refilter_id", creation.id);
                            editor.commit();

                            Utils.launchPackageActivity(getOwnerActivity(), refilterImagePath, Utils.getShareProviderAuthority(getContext()), getContext().getPackageName(), true);
                        } catch (NullPointerException e) {
                            Utils.logException(e);
                        }
                    }

                    @Override
                    public void setMaxProgress(int retries) {
                    }

                    @Override
                    public void onProgress(float percent, boolean log) {

                        if (progressDialog == null) {
                            if(AppConfig.sdkVersion >= Build.VERSION_CODES.LOLLIPOP)
                                progressDialog = new ProgressDialog(getContext(), StyleRes.Theme_AlertDialogStyle);
                            else
                                progressDialog = new ProgressDialog(getContext());

                            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            progressDialog.setMessage(getOwnerActivity().getString(StringRes.loading));
                            progressDialog.show();
                        }
                        if (!progressDialog.isShowing())
                            progressDialog.show();
                    }
                }, new CacheTarget() {

                    @Override
                    public void setImageUrl(String blurredImageUrl) {

                    }

                    @Override
                    public void setCachePath(String cachePath) {

                    }

                    @Override
                    public void setCacheFileName(String cacheFilename) {

                    }

                    @Override
                    public String getCachePath() {
                        return ImageDownloader.getCacheDirectory(getContext());
                    }

                    @Override
                    public String getCacheFileName() {
                        return "refilter_src.jpg";
                    }

                    @Override
                    public void setSavedTemp(boolean isTempSaved) {

                    }

                    @Override
                    public void setImageFile(File photoFile) {
                        refilterImagePath = photoFile.getPath();
                    }
                }, null);

                // Without a large thumbnail no download starts, but the dialog is still dismissed.
                if (creation.thumbnails!=null && creation.thumbnails.lg!=null)
                    task.execute(creation.thumbnails.lg.url);
                RefilterDialog.this.dismiss();
            }
        });
        // The dialog displays the medium thumbnail and falls back to the placeholder when any part
        // of it is null.
        if(creation.thumbnails!=null && creation.thumbnails.md!=null && creation.thumbnails.md.url!=null)
            GlideImageLoader.downloadAndLoad(getContext(), creation.thumbnails.md.url, new FileCallback() {
                @Override
                public void onFileReady(File f) {

                }
            }, null,new SizeCallback() {

                @Override
                public void onSizeChanged(int width, int height) {
                    creationThumb.measure(width,height);
                }
            },creationThumb);
        else
            GlideImageLoader.loadResourceThumb(getContext(),DrawableRes.no_thumb, creationThumb);
    }
}
