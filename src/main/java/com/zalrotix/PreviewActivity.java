/*
 * Previews one photo effect on a picked photo and lets the user tune it before moving on to the
 * Done screen. onCreate either builds an EffectTaskManagerSP or restores one from the saved
 * bundle. It then has OfflineParser parse the effect option string asynchronously; onEffectLoaded
 * treats a null result as an online effect and anything else as an offline effect with a generated
 * parameter layout. Changes to the photo, mask, quality, custom size, preview mode and parameters
 * end in addTask on the shared manager. The manager reports back through onProgress, onResult,
 * onPath, onError and onCancelled, while settings live in the shared OptionsBox and delayed UI
 * work goes through one Handler.
 */
package com.zalrotix;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvotra.components.activities.MLActivity;
import com.obvotra.components.adapters.SpinnerLockAdapter;
import com.obvotra.components.community.CommunityFragment;
import com.obvotra.components.community.ProfileFragment;
import com.obvotra.components.images.GlideImageLoader;
import com.obvotra.components.images.ImageDownloader;
import com.obvotra.components.net.HttpUtils;
import com.obvotra.components.net.NameValuePair;
import com.obvotra.components.net.Response;
import com.obvotra.components.utils.AnalyticsTracker;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.FavoriteUtils;
import com.obvotra.components.utils.Utils;
import com.obvotra.components.views.ProgressWheel;
import com.obvotra.components.views.TouchImageView;
import com.valrotro.R;

import io.zentevan.ipvm.EffectListener;
import io.zentevan.ipvm.EffectsFile;
import io.zentevan.taskmanager.EffectTaskManager;
import io.zentevan.taskmanager.OfflineCallback;
import io.zentevan.taskmanager.OfflineEffect;
import io.zentevan.taskmanager.OfflineParser;
import io.zentevan.taskmanager.ParamLayoutHelper;
import io.zentevan.taskmanager.PhotoTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Acts both as the listener for effect processing and as the OfflineCallback for resource
 * downloads, so every result, progress and error arrives through the overrides near the end of the
 * class.
 */
public class PreviewActivity extends MLActivity implements EffectListener, OfflineCallback {

    /**
     * Runs the delayed show and hide runnables declared below; onDestroy removes each of them from
     * this handler.
     */
    private Handler handler;

    /**
     * Created lazily on several paths (permission result, photo result, cancelled mask editor);
     * openPhotoPicker always replaces it with a fresh dialog carrying the current photo path and
     * mask index.
     */
    private PickPhotoDialog pickPhotoDialog;
    /**
     * Holds the current photo, mask, quality, parameters and results; it is written as a
     * Parcelable in onSaveInstanceState and reattached to this activity in onCreate.
     */
    private EffectTaskManagerSP effectTaskManager;
    private ProgressWheel progressWheel;
    /**
     * Container whose visibility is animated; progressWheel inside it shows the fraction.
     */
    private View progressView;

    protected FirebaseAnalytics analytics;

    private OptionsBox settings;

    /**
     * Wall-clock time of the latest touch event on the preview, updated on down, move and up
     * alike; hidePreviewButtonDelayed compares against it.
     */
    private long lastTouchTime = 0;
    private ToggleButton configToggle;
    /**
     * Set when the photo, custom size or offline quality changes; the next result shown resets the
     * zoom once and clears the flag.
     */
    private boolean zoomReset = false;

    /**
     * True from a restore in onCreate until the offline branch of onEffectLoaded; while set, saved
     * parameter values win over parsed ones and createInputView keeps the content folder.
     */
    private boolean restoringState = false;

    /**
     * Set just before a new adapter is installed so that the spinner's first onItemSelected call
     * is ignored.
     */
    private boolean qualityReady;

    /**
     * Set on restore so that back finishes directly instead of running the shared-element exit.
     */
    private boolean finishOnBack;

    /**
     * Read from the "unlocked" intent extra; false hides the go menu item and, in the non-full
     * flavor, shows the lock text while no photo is set.
     */
    private boolean unlocked = false;

    /**
     * Copy of previewFull taken in onStop and written back in onStart, also carried across
     * recreation as "lastPreviewType".
     */
    private boolean lastPreviewFull = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.preview_activity);

        analytics = FirebaseAnalytics.getInstance(this);

        // The effect id, name, thumbnails, photo type, mask index and option string read below all
        // come from this shared instance.
        settings= OptionsBox.getInstance(this);

        // Must run before the lock check at the end of onCreate and before onCreateOptionsMenu,
        // which both read unlocked.
        readUnlockExtra();

        final Activity activity = this;

        final String effid = settings.effectId;

        final String category = settings.categoryId;

        // Works on its own background threads, so setup continues without waiting for the network.
        sendEffectAnalytics(activity, effid, category);

        // Also calls initProgressViews, so progressView exists before anything starts a progress
        // display.
        applyPreviewLayout();

        Utils.setActivityTitle(this, settings.effectName, 0);

        Utils.setupActionBar(this, true);

        handler = new Handler();

        // A recreated activity takes its manager, effect option string and preview mode from the
        // keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            effectTaskManager = savedInstanceState.getParcelable("effectTaskManager");
            settings.effectOption = savedInstanceState.getString("offlineEffectString");
            lastPreviewFull = savedInstanceState.getBoolean("lastPreviewType");
            Utils.logDebug("PreviewActivity", "restore instance " + effectTaskManager);
            Utils.logDebug("PreviewActivity", "restore lastPreviewType " + lastPreviewFull);
            restoringState = true;
            finishOnBack = true;
        }
        Utils.logDebug("PreviewActivity", "etm: " + effectTaskManager);
        // A restored manager is reattached as context and listener, and its identity is copied
        // back into settings so that the title and option views match it. Both add-effect flags
        // start false; later code turns them true after a 300 ms delay, and the offline parameter
        // listener adds a task only while offlineAddEffect is true.
        if (effectTaskManager != null) {
            effectTaskManager.attachContext(this, this);
            effectTaskManager.visible = true;
            effectTaskManager.restored = true;
            effectTaskManager.onlineAddEffect = false;
            effectTaskManager.offlineAddEffect = false;
            settings.effectId = effectTaskManager.effectId;
            settings.effectName = effectTaskManager.effectName;
            settings.thumbnail = effectTaskManager.thumbMd;
            settings.thumbnailLarge = effectTaskManager.thumbLg;
            settings.photoType = effectTaskManager.area;
            settings.maskIndex = effectTaskManager.maskIndex;
            Utils.setActivityTitle(this, settings.effectName, 0);
        } else {
            // A fresh manager takes its identity from settings. The final argument is true exactly
            // in the non-full flavor, because isLocked() is the negation of isNotFullFlavor.
            effectTaskManager = new EffectTaskManagerSP(this, this, settings.effectId,
                    settings.effectName, settings.thumbnail, settings.thumbnailLarge, settings.photoType, "armv7", !isLocked());
            effectTaskManager.setSourceImagePath(settings.photoPath);
            effectTaskManager.setMaskIndex(settings.maskIndex);
        }

        // Needs effectTaskManager to be set, since it reads previewFull and the result or
        // thumbnail paths.
        setupPreviewControls();

        addIoOptions();

        addFavoriteOptions();

        Utils.logDebug("online_addEffect", "onCreate online_addEffect: "+ effectTaskManager.onlineAddEffect);

        // The result arrives later in onEffectLoaded, which is where online and offline handling
        // split.
        new OfflineParser().parseAsync(this, settings.effectOption, this);

        // If the manager has a path whose file no longer exists, the path is dropped and the photo
        // state is rebuilt empty. Otherwise the stored pref_quality is applied, with md as the
        // default.
        if (effectTaskManager.hasSourceImage()) {
            if (effectTaskManager.hasSourceFile()) {
                updateQuality(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
                        getString("pref_quality", "md"));
                showParamOptions();
            } else {
                effectTaskManager.clearSourceImage();
                settings.photoPath = "";
                setInstancePhoto(false);
            }
        } else {
            // With no photo, quality starts at md whatever the stored preference says.
            updateQuality("md");
        }


        // In the non-full flavor an entry that was not unlocked shows the lock text only while no
        // photo is set; in every other case the watermark view is hidden.
        if (BuildFlags.isNotFullFlavor && !unlocked) {
            if (!effectTaskManager.hasSourceImage()) {
                showLockText();
            }
        } else {
            View watermark = findViewById(R.id.lock_watermark);
            if (watermark != null) {
                watermark.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True exactly in the full flavor; onCreate passes its negation to the manager constructor.
     */
    private boolean isLocked() {
        return !BuildFlags.isNotFullFlavor;
    }

    /**
     * Callback from OfflineParser. A null effect means the option string described an online
     * effect. In that case quality is mapped to the online set, the generic online options are
     * built, and a task starts unless a custom-area mask is still missing. Otherwise the parsed
     * parameters drive a generated layout, restored values are reapplied, and resources download
     * on a worker thread before the first task is queued.
     */
    @Override
    @SuppressLint("SetTextI18n")
    public void onEffectLoaded(final OfflineEffect oe) {
        // Stored before the branch, so the manager holds the parse result even when it is null.
        effectTaskManager.setEffectConfig(oe);
        Utils.logDebug("onParse", "oe: " + oe);

        // When parsing is finished...
        if (oe == null) {
            // ONLINE EFFECT
            Utils.logDebug("PreviewActivity", "ONLINE EFFECT");
            effectTaskManager.setOnline();
            // The size was resolved before parsing, as for an offline effect.
            effectTaskManager.setQuality(resolveQuality(effectTaskManager.quality, false, false));
            // Rebuilt after setOnline so that the spinner offers only md and xld.
            setupQualitySpinner((Spinner) findViewById(R.id.param_quality_enum));
            loadOnlineOptions();
            Utils.logDebug("PreviewActivity", "thumb area " + effectTaskManager.area);
            if (effectTaskManager.hasSourceImage()) {
                // A custom-area effect cannot run without a painted mask, so the picker opens
                // instead of a task starting.
                if (effectTaskManager.area.equals("custom") && !effectTaskManager.hasMask()) {
                    if (showPickerRunnable != null) {
                        showPickerRunnable.run();
                    }
                } else {
                    startProgress();
                    effectTaskManager.addTask();
                    // The online add-effect flag is raised 300 ms after the task has been queued.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            effectTaskManager.onlineAddEffect = true;
                        }
                    }, 300);
                }
            } else {
                // No photo yet, so the picker opens straight away and the task waits for a photo.
                CommunityFragment.preparePhotoPick(getBaseContext());
                showPickerRunnable.run();
            }
            // For online effects the area thumbnail appears only when the region is something
            // other than "whole".
            if (!effectTaskManager.area.equals("whole")) {
                showAreaThumb();
            }

        } else {
            //OFFLINE EFFECT
            Utils.logDebug("PreviewActivity", "OFFLINE EFFECT");
            effectTaskManager.setOffline();

            // On restore, the manager's saved parameter values override the parsed defaults. A
            // fresh load cancels any running task and shows progress if a photo is already set.
            if (restoringState) {
                if (effectTaskManager.params.size() > 0) {
                    oe.setParamValues(effectTaskManager.params);
                }
            } else {
                stopEffectTask();
                if (effectTaskManager.hasSourceImage()) {
                    Utils.logDebug("PreviewActivity", "startProgress offline");
                    startProgress();
                }
            }

            // Pushes the preview view's current size into the manager before the parameter layout
            // is generated.
            updatePreviewSize();
            addParamOptions(oe);

            showAreaThumb();

            // Restore ends here. Until offlineAddEffect turns true 300 ms later, parameter changes
            // from the new layout add no task.
            if (restoringState) {
                restoringState = false;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        effectTaskManager.offlineAddEffect = true;
                    }
                }, 300);
            }


            // downloadResources runs off the UI thread. Everything after it that touches views is
            // posted back with runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Blocking download on this worker thread; download outcomes reach
                    // onDownloadStarted and onDownloadFinished, and a failure becomes error code
                    // 4.
                    effectTaskManager.downloadResources();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateDebugInfo(oe);

                            if (effectTaskManager.hasSourceImage()) {
                                if (!effectTaskManager.area.equals("custom")
                                        || effectTaskManager.hasMask()) {
                                    // A task is queued only when no result exists yet, so a
                                    // restored finished result is shown rather than computed
                                    // again.
                                    if ((effectTaskManager.getResultPath() == null) || effectTaskManager.getResultPath().equals("")) {
                                        Utils.logDebug("PreviewActivity", "added effect by photo selected:" + effectTaskManager.sourceImagePath);
                                        effectTaskManager.addTask();
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                effectTaskManager.offlineAddEffect = true;
                                            }
                                        }, 300);
                                    }
                                } else {
                                    if (!effectTaskManager.hasSourceImage()) {
                                        CommunityFragment.preparePhotoPick(getBaseContext());
                                    }
                                    // Photo set but custom area with no mask: the picker opens so
                                    // that a region can be chosen.
                                    if (showPickerRunnable != null) {
                                        showPickerRunnable.run();
                                    }
                                }
                            } else {
                                if (!effectTaskManager.hasSourceImage()) {
                                    CommunityFragment.preparePhotoPick(getBaseContext());
                                }
                                // No photo: the picker opens after resources are ready.
                                if (showPickerRunnable != null) {
                                    showPickerRunnable.run();
                                }
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Shows the installed script and native versions beside the versions the effect asks for, only
     * when AppConfig.flagUpperA is set. flagN switches to the debug script version with a "-DEBUG"
     * suffix, and a null effect (online) leaves the needed versions empty.
     */
    @SuppressLint("SetTextI18n")
    private void updateDebugInfo(OfflineEffect oe) {
        TextView debug = (TextView) findViewById(R.id.text_debug);
        if (debug != null) {
            if (AppConfig.flagUpperA) {
                String lua_version;
                if (AppConfig.flagN) {
                    lua_version = EffectsFile.getDebugVersion(this) + "-DEBUG";
                } else {
                    lua_version = EffectsFile.getCurrentVersion(this) + "";
                }
                String oe_lua_version = "";
                String oe_cv_version = "";
                if (oe != null) {
                    oe_lua_version = oe.luaVer;
                    oe_cv_version = oe.cvVer;
                }
                debug.setText("Current lua " + lua_version + " needed " + oe_lua_version + "\nCurrent cv " +
                        AppConfig.version + " needed " + oe_cv_version);
                debug.setVisibility(View.VISIBLE);
            } else {
                debug.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Permission results go to PickPhotoDialog, which is created here if needed so that the result
     * still reaches it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (pickPhotoDialog == null) {
            pickPhotoDialog = new PickPhotoDialog(this);
        }
        pickPhotoDialog.handlePermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Landscape gets a solid action bar and puts the 30 dp progress badge in the top-right corner.
     * Portrait gets a top-to-bottom fade from transpblack to transparent and puts the badge
     * bottom-left. Both use 10 dp margins.
     */
    private void applyPreviewLayout() {
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                Utils.dpToPixels(this, 30));
        int margin = Utils.dpToPixels(this, 10);
        flp.setMargins(margin, margin, margin, margin);

        if (Utils.isLandscape(this)) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.app_color)));
            }
            flp.gravity = Gravity.TOP | Gravity.RIGHT;
        } else {
            int[] colors = {getResources().getColor(R.color.transpblack),
                getResources().getColor(R.color.transparent)};
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        colors));
            }
            flp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        }
        // progressView has to be looked up before its layout params can be set.
        initProgressViews();
        progressView.setLayoutParams(flp);


        // Only in landscape is the online notice text moved to the top centre, with the same
        // height and margins as the badge.
        if (Utils.isLandscape(this)) {
            FrameLayout.LayoutParams flp_online_text = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    Utils.dpToPixels(this, 30));
            flp_online_text.setMargins(margin, margin, margin, margin);
            flp_online_text.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            View online_text = findViewById(R.id.text_no_preview_online);
            if (online_text != null) {
                online_text.setLayoutParams(flp_online_text);
            }
        }
    }

    /**
     * Only cancels; callers that want a new result call addTask afterwards.
     */
    private void stopEffectTask() {
        effectTaskManager.cancelTasks();
    }

    /**
     * Width and height are zero until the view has been laid out; they are passed on unchanged.
     */
    private void updatePreviewSize() {
        View preview = findViewById(R.id.preview_image);
        if (preview != null) {
            int preview_view_width = preview.getWidth();
            int preview_view_height = preview.getHeight();
            effectTaskManager.setPreviewSize(preview_view_width, preview_view_height);
        }
    }

    /**
     * Builds the option names for an online effect: intensity when effectMode is non-empty,
     * alignment for the "square" style, then the colours. The options panel width, zero if the
     * panel is missing or unmeasured, sizes the generated rows.
     */
    private void loadOnlineOptions() {
        Utils.logDebug("PreviewActivity", "loading all online options");

        List<String> params = new LinkedList<>();

        if (!settings.effectMode.equals("")) {
            params.add("intensity");
        }

        if (settings.effectStyle.equals("square")) {
            params.add("alignment");
        }

        addColorParams(params);

        View option_panel = findViewById(R.id.options_panel);

        int options_width = 0;

        if (option_panel != null) {
            options_width = option_panel.getWidth();
        }

        ParamsLayoutHelper.populateParams(this, (LinearLayout) findViewById(R.id.param_options),
                options_width, params, settings, effectTaskManager);
    }

    /**
     * Colours are added as an unbroken prefix, so colorN is considered only when colours 1 to N-1
     * are all non-empty. For example, color1 "a", color2 "" and color3 "b" yield just color1.
     */
    private void addColorParams(List<String> params) {
        Utils.logInfo("option", "color1 " + settings.color1);
        Utils.logInfo("option", "color2 " + settings.color2);
        Utils.logInfo("option", "color3 " + settings.color3);
        Utils.logInfo("option", "color4 " + settings.color4);
        Utils.logInfo("option", "color5 " + settings.color5);

        if (!settings.color1.equals("")) {
            params.add("color1");
            if (!settings.color2.equals("")) {
                params.add("color2");
                if (!settings.color3.equals("")) {
                    params.add("color3");
                    if (!settings.color4.equals("")) {
                        params.add("color4");
                        if (!settings.color5.equals("")) {
                            params.add("color5");
                        }
                    }
                }
            }
        }
    }

    /**
     * Reuses the online notice view for the lock message, with the circular reveal where showView
     * uses it.
     */
    private void showLockText() {
        TextView lock_text = (TextView) findViewById(R.id.text_no_preview_online);
        if (lock_text != null) {
            lock_text.setText(R.string.lock_effect);
            Utils.logDebug("PreviewActivity", "show lock text " + lock_text);
            showView(lock_text);
        }
    }

    private void hideLockText() {
        TextView lock_text = (TextView) findViewById(R.id.text_no_preview_online);
        if (lock_text != null) {
            lock_text.setVisibility(View.GONE);
        }
    }

    /**
     * Wires the full-preview toggle and the touch handling, then shows the current result if there
     * is one, otherwise the effect thumbnails.
     */
    private void setupPreviewControls() {
        if (configToggle == null) {
            configToggle = (ToggleButton) findViewById(R.id.preview_config);
        }
        if (configToggle != null) {
            // The listener is detached while setChecked runs, so syncing the state does not reach
            // checkedChangeListener and queue a task.
            configToggle.setOnCheckedChangeListener(null);
            configToggle.setChecked(effectTaskManager.previewFull);
            configToggle.setOnCheckedChangeListener(checkedChangeListener);
        }

        TouchImageView preview_image = (TouchImageView) findViewById(R.id.preview_image);
        if (preview_image != null) {
            preview_image.initialize();

            // Each touch is forwarded to TouchImageView for zoom and pan. Down shows the toggle
            // and up schedules a hide 5 s later; returning false leaves the event to the view.
            preview_image.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Utils.logDebug("PreviewActivity", "touch viewwww " + v + " event " + event);
                    TouchImageView.handleTouch((TouchImageView) v, event);

                    lastTouchTime = System.currentTimeMillis();

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            showPreviewButton();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_UP:
                            Utils.logDebug("PreviewActivity", "post delayed hide button");
                            handler.postDelayed(hideButtonRunnable, 5000);
                            break;
                    }
                    return false;
                }
            });
        }

        //load results
        if (effectTaskManager.hasSourceImage() && (effectTaskManager.getResultPath() != null) && !effectTaskManager.getResultPath().equals("")) {
            // A finished result on a set photo takes priority; thumbnails load only when thumbLg
            // is non-empty.
            Utils.logDebug("PreviewActivity", "Reload finished photo" + effectTaskManager.getResultPath());
            loadResultImage(effectTaskManager.getResultPath());
        } else if (effectTaskManager.thumbLg != null && !effectTaskManager.thumbLg.equals("")) {
            Utils.logDebug("PreviewActivity","etm.thumb_md: "+effectTaskManager.thumbMd+", etm.thumb_lg: "+effectTaskManager.thumbLg);
            loadThumbnails(effectTaskManager.thumbMd, effectTaskManager.thumbLg);
        }
    }

    /**
     * The toggle exists only for offline effects with a photo, and only after parsing. Its checked
     * state is synced without firing the listener, and it reappears 200 ms later if it was gone.
     */
    private void showPreviewButton() {
        Utils.logDebug("PreviewActivity", "showing preview button - offline: "+effectTaskManager.isOffline());
        if(!effectTaskManager.isParsed()){
            return;
        }
        if(effectTaskManager.isOffline() && effectTaskManager.hasSourceImage()){
            if(configToggle == null) {
                configToggle = (ToggleButton) findViewById(R.id.preview_config);
            }
            if(configToggle != null) {
                configToggle.setOnCheckedChangeListener(null);
                configToggle.setChecked(effectTaskManager.previewFull);
                configToggle.setOnCheckedChangeListener(checkedChangeListener);
                if(configToggle.getVisibility() == View.GONE) {
                    handler.postDelayed(showToggleRunnable, 200);
                }
            }
        }
    }

    private Runnable showToggleRunnable = new Runnable() {
        @Override
        public void run() {
            showView(configToggle);
        }
    };

    private Runnable hideButtonRunnable = new Runnable() {

        @Override
        public void run() {
            hidePreviewButtonDelayed();
        }
    };

    /**
     * hideButtonRunnable fires 5000 ms after a touch-up, and the 4950 ms threshold makes it skip
     * when a later touch occurred. For example, with touches ending at t=0 and t=3000, the first
     * run at t=5000 sees a threshold of 7950 and does nothing; the second run at t=8000 hides the
     * toggle.
     */
    private void hidePreviewButtonDelayed(){
        long time = System.currentTimeMillis();
        long threshold = lastTouchTime+4950;
        Utils.logDebug("PreviewActivity", "time "+time+" last touch "+lastTouchTime+" dif "+
                (lastTouchTime-time)+" last prev "+threshold+" return "+(time < threshold));
        if(time < threshold){
            Utils.logDebug("PreviewActivity", "not enough time passed!");
        }else {
            // Hiding applies only to offline effects, matching where showPreviewButton shows the
            // toggle.
            if (effectTaskManager.isOffline()) {
                if (configToggle == null) {
                    configToggle = (ToggleButton) findViewById(R.id.preview_config);
                }
                Utils.logDebug("PreviewActivity", "hiding button preview");
                hideView(configToggle);
            }
        }
    }

    /**
     * The unlock icon shows only in the non-full flavor; the go item is hidden whenever the intent
     * did not carry unlocked=true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.go, menu);
        if (BuildFlags.isNotFullFlavor) {
            menu.findItem(R.id.unlock_icon).setVisible(true);
        } else {
            menu.findItem(R.id.unlock_icon).setVisible(false);
        }
        if (!unlocked) {
            menu.findItem(R.id.menu_go).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A restored activity finishes plainly; otherwise API 21 and up start the shared-element exit
     * before the default back handling.
     */
    @Override
    public void onBackPressed() {
        if (finishOnBack) {
            finish();
        } else {
            if (AppConfig.sdkVersion >= 21) {
                supportFinishAfterTransition();
            }
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            case R.id.unlock_icon:
                LockedItems.showFullVersionDialog(this, effectTaskManager.thumbMd, effectTaskManager.effectName);
                result = true;
                break;
            case R.id.menu_go:
                openDoneScreen();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * The guards run in order: a photo must be set, then a mask for custom-area effects, then no
     * task may still be working. Each failed guard shows a toast and stays on this screen.
     */
    private void openDoneScreen() {
        if (!effectTaskManager.hasSourceImage()) {
            Utils.logDebug("PreviewActivity", "Photo not selected!");
            Toast.makeText(this, R.string.select_photo_first, Toast.LENGTH_LONG).show();
        } else if (!effectTaskManager.hasMask() && effectTaskManager.area.equals("custom")) {
            Utils.logDebug("PreviewActivity", "Mask not selected!");
            Toast.makeText(this, R.string.cutout_effect, Toast.LENGTH_LONG).show();
        } else if (effectTaskManager.isWorking()) {
            Utils.logDebug("PreviewActivity", "Wait to finish processing");
            Toast.makeText(this, R.string.please_wait, Toast.LENGTH_LONG).show();
        } else {
            ImageView preview_image = (ImageView) findViewById(R.id.preview_image);

            Intent goIntent = new Intent(this, Done.class);
            goIntent.putExtra("selected_photo", effectTaskManager.sourceImagePath);
            goIntent.putExtra("offline_effect", effectTaskManager.isOffline());
            goIntent.putExtra("watermark", effectTaskManager.watermarkEnabled);
            // Offline effects send the manager's effect id, online ones the id from settings.
            if (effectTaskManager.isOffline()) {
                goIntent.putExtra("effid", effectTaskManager.effectId);
            } else {
                goIntent.putExtra("effid", settings.effectId);
            }

            Utils.logDebug("GO", "last valid path: " + effectTaskManager.getResultPath());

            Utils.logDebug("GO", "preview full: " + effectTaskManager.previewFull + ", isFinished: "+effectTaskManager.isComplete());

            // A complete offline full-size result is handed over as its two file paths. Otherwise
            // the manager itself goes into the intent as a Parcelable.
            if (effectTaskManager.isOffline()) {
                if (effectTaskManager.previewFull && effectTaskManager.isComplete()) {
                    Utils.logDebug("PreviewActivity", "output_file " + effectTaskManager.getResultPath());
                    if (effectTaskManager.getResultPath() != null) {
                        Utils.logDebug("PreviewActivity", "adding finished effect image " + effectTaskManager.getResultPath());
                        goIntent.putExtra("output_file", effectTaskManager.getResultPath());
                        goIntent.putExtra("output_file_ww", effectTaskManager.getRawResultPath());
                    }
                } else {
                    goIntent.putExtra("effectTaskManager", effectTaskManager);
                }
                Utils.logDebug("PreviewActivity", "offline ob.hd: " + settings.alwaysHd);
            } else {
                // Online: any quality other than md sets alwaysHd and sends no output. md clears
                // it and sends the finished file and its online URL only once the task is
                // complete.
                if (!effectTaskManager.quality.equals("md")) {
                    settings.alwaysHd = true;
                } else {
                    settings.alwaysHd = false;
                    if (effectTaskManager.isComplete()) {
                        goIntent.putExtra("output_file", effectTaskManager.getResultPath());
                        goIntent.putExtra("output_link", effectTaskManager.getOnlineImageUrl());
                    }
                }

                Utils.logDebug("PreviewActivity", "online ob.hd: " + settings.alwaysHd);
            }

            Utils.logDebug("PreviewActivity", "preview_image_transition_name: " + preview_image);

            // A shared-element transition from the preview image is used from API 16 up.
            if (preview_image != null && AppConfig.sdkVersion >= 16) {
                CommunityFragment.startWithTransition(this, goIntent, preview_image, getResources().getString(R.string.thumbnails));
            } else {
                startActivity(goIntent);
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /**
     * Switching to the partial preview re-reads the preview view size into the manager.
     */
    private void setPreviewFull(boolean preview_full) {
        effectTaskManager.setPreviewFull(preview_full);
        if (!preview_full) {
            updatePreviewSize();
        }
    }

    private Runnable hideProgressRunnable = new Runnable() {
        @Override
        public void run() {
            hideProgress();
        }
    };

    /**
     * Posted with a 100 ms delay by startProgress.
     */
    private Runnable showProgressRunnable = new Runnable() {
        @Override
        public void run() {
            showView(progressView);
        }
    };

    /**
     * API 21 and up use a circular reveal; older versions just set VISIBLE.
     */
    private static void showView(View view) {
        if (AppConfig.sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            showAnimated(view);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Reveals from the centre, from radius 0 to half the larger side. An unmeasured view with
     * width 0 is treated as 100x100, giving a radius of 50. A null or already visible view is left
     * alone, and a detached view, for which createCircularReveal throws IllegalStateException, is
     * made visible without animation.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void showAnimated(final View view) {
        if (view == null || view.getVisibility() == View.VISIBLE) {
            Utils.logDebug("PreviewActivity", "ERROR show animated already VISIBLE!");
            return;
        }
        Utils.logDebug("PreviewActivity", "show animated " + view);
        int width = view.getWidth();
        int height = view.getHeight();
        if (width == 0) {
            width = 100;
            height = 100;
        }
        int cx = width / 2;
        int cy = height / 2;
        int finalRadius = Math.max(width, height) / 2;

        Utils.logDebug("PreviewActivity", "animator show " + view + " params "
                + width + "x" + height + " center " + cx + "x" + cy + " final " + finalRadius +
                " measured " + view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
        try {
            Animator anim =
                    ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, finalRadius);

            if (view.getVisibility() == View.VISIBLE) {
                Utils.logWarning("PreviewActivity", "WARNING view VISIBLE in show animation!!! " + view);
            }

            view.setVisibility(View.VISIBLE);

            anim.start();
        } catch (IllegalStateException e) {
            Utils.logWarning("PreviewActivity", view + " is a detached view to apply animation");
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same API split as showView; unlike showAnimated there is no null check before use.
     */
    @SuppressWarnings("deprecation")
    private static void hideView(final View view) {
        if (AppConfig.sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            hideAnimated(view);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Shrinks from half the width to 0 and sets GONE only in onAnimationEnd, so the view stays
     * VISIBLE during the animation. Width 0 falls back to 100, giving a starting radius of 50, and
     * a detached view is hidden at once.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void hideAnimated(final View view) {
        Utils.logDebug("PreviewActivity", "hiding animated " + view);
        int width = view.getWidth();
        int height = view.getHeight();
        if (width == 0) {
            width = 100;
            height = 100;
        }
        int cx = width / 2;
        int cy = height / 2;
        int initialRadius = width / 2;
        Utils.logDebug("PreviewActivity", "animator hide " + view + " params "
                + view.getWidth() + "x" + view.getHeight() + " center " + cx + "x" + cy + " initial "
                + initialRadius + " measured " + view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
        try {
            Animator anim =
                    ViewAnimationUtils.createCircularReveal(view, cx, cy, initialRadius, 0);

            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    Utils.logDebug("PreviewActivity", "animation end");
                    view.setVisibility(View.GONE);
                }
            });

            if (view.getVisibility() == View.GONE) {
                Utils.logWarning("PreviewActivity", "WARNING view GONE in hide animation!!! " + view);
            }

            anim.start();
        } catch (IllegalStateException e) {
            Utils.logWarning("PreviewActivity", "WARNING view not attached in hide animation!!! " + view);
            view.setVisibility(View.GONE);
        }
    }


    /**
     * Maps the requested quality through resolveQuality for the current mode and area, stores it,
     * rebuilds the spinner and the custom-size row, saves it as pref_quality, and cancels running
     * tasks. It queues no task itself; the spinner listener does that for offline effects.
     */
    private void updateQuality(String new_quality) {
        Utils.logDebug("PreviewActivity", "update quality value " + new_quality + " offline " + effectTaskManager.isOffline()
                + " area " + effectTaskManager.area);
        String s = resolveQuality(new_quality, effectTaskManager.isOffline(), effectTaskManager.area.equals("all"));
        Utils.logDebug("PreviewActivity", "setting quality " + s);
        effectTaskManager.setQuality(s);

        setupQualitySpinner((Spinner) findViewById(R.id.param_quality_enum));

        // Only md clears alwaysHd. cd builds the size seekbar for settings.photoPath, and ld and
        // xld hide it.
        switch (effectTaskManager.quality) {
            case "md":
                settings.alwaysHd = false;
                hideCustomResolution();
                break;
            case "cd":
                setupResolutionSeekbar(settings.photoPath);
                break;
            case "ld":
                hideCustomResolution();
                break;
            case "xld":
                hideCustomResolution();
                break;
            default:
                break;
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putString("pref_quality", effectTaskManager.quality).apply();

        stopEffectTask();

        showPreviewButton();
        handler.postDelayed(hideButtonRunnable, 5000);
    }

    /**
     * Keeps previewFull aside; onStart writes this value back into the manager.
     */
    @Override
    protected void onStop() {
        Utils.logDebug("PreviewActivity", "onStop");
        super.onStop();
        Utils.logDebug("PreviewActivity", "stop, saved last preview type: "+ effectTaskManager.previewFull);
        lastPreviewFull = effectTaskManager.previewFull;
    }

    /**
     * Marks the manager visible again and restores the preview mode saved in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Utils.logDebug("PreviewActivity", "start, restored last preview type, old: "+ effectTaskManager.previewFull+" new: "+lastPreviewFull);
        effectTaskManager.previewFull = lastPreviewFull;
        effectTaskManager.visible = true;
    }

    /**
     * Every change of the full/partial toggle updates the preview mode and queues a new task.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setPreviewFull(isChecked);
            Utils.logDebug("PreviewActivity", "added effect by preview mode full_area:" + isChecked);
            effectTaskManager.addTask();
        }
    };

    /**
     * Builds the custom-size seekbar from the photo's dimensions. The longest side, rounded down
     * to a multiple of 100, gives max; steps are 100 px from 200, and the top step stands for the
     * exact original size. For a 3024x4032 photo: max 4000, bar max 38, default min(4000, 1000) =
     * 1000 unless pref_saved_custom_size holds a value, ratio 0.75, so step 8 shows "750x1000".
     */
    @SuppressLint("SetTextI18n")
    private void setupResolutionSeekbar(String selected_photo) {
        final TextView resolution_text = (TextView) findViewById(R.id.resolution_text);
        final SeekBar seekbar = (SeekBar) findViewById(R.id.resolution_seekbar);
        if (seekbar == null) {
            Utils.logError("PreviewActivity", "ERROR custom seekbar null");
            return;
        }

        Utils.logDebug("PreviewActivity", "generate custom seekbar " + resolution_text + " "
                + seekbar + " photoSelected? " + effectTaskManager.hasSourceImage());
        if (effectTaskManager.hasSourceImage()) {
            showCustomResolution();

            // A null size leaves the row visible but with no listener or range set.
            final Point size = ImageDownloader.getImageSize(selected_photo);
            if (size == null) {
                Utils.logDebug("PreviewActivity", "ERROR custom image size invalid for seekbar");
                return;
            } else {
                final int max = Math.max(size.x, size.y) - (Math.max(size.x, size.y) % 100);
                final int inc = 100;
                int def = Math.min(max, 1000);

                int saved_custom_size = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(
                        "pref_saved_custom_size", -1);
                if (saved_custom_size != -1) {
                    def = saved_custom_size;
                }

                final float ratio = (float)Math.min(size.x, size.y) / Math.max(size.x, size.y);

                Utils.logDebug("PreviewActivity", "custom seekbar min 200 max " + max + " inc " + inc);
                seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Step at the start of a drag, so a touch that ends on the same step queues
                    // nothing.
                    int lastProgress;

                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (resolution_text != null) {

                            // Maps the step index to pixels: step 0 is 200 and each step adds 100.
                            int param_progress = progress * 100 + 200;

                            Utils.logDebug("PreviewActivity", "progress changed " + param_progress + " last item " + max);

                            // The top step shows and reports the photo's true size instead of the
                            // rounded value. Otherwise the longest side is param_progress and the
                            // other side is scaled by ratio. Every change, including programmatic
                            // ones, logs a Size event with the resulting height.
                            if (param_progress == max) {
                                resolution_text.setText(size.x + "x" + size.y);
                                Bundle params = new Bundle();
                                params.putString("size_custom_height", Integer.toString(size.y));
                                analytics.logEvent("Size", params);
                                AnalyticsTracker.sendEvent("image", "size_custom_height", Integer.toString(size.y));
                            } else {

                                if (size.x >= size.y) {
                                    resolution_text.setText(param_progress + "x" + Math.round(param_progress * ratio));
                                    Bundle params = new Bundle();
                                    params.putString("size_custom_height", Integer.toString(Math.round(param_progress * ratio)));
                                    analytics.logEvent("Size", params);
                                    AnalyticsTracker.sendEvent("image", "size_custom_height", Integer.toString(Math.round(param_progress * ratio)));
                                } else {
                                    resolution_text.setText(Math.round(param_progress * ratio) + "x" + param_progress);
                                    Bundle params = new Bundle();
                                    params.putString("size_custom_height", Integer.toString(param_progress));
                                    analytics.logEvent("Size", params);
                                    AnalyticsTracker.sendEvent("image", "size_custom_height", Integer.toString(param_progress));
                                }
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        lastProgress = seekBar.getProgress();
                        Utils.logDebug("PreviewActivity", "progress before " + lastProgress);
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        int after = seekBar.getProgress();

                        if (lastProgress != after) {
                            int param_progress = after * inc + 200;
                            Utils.logDebug("PreviewActivity", "Custom resolution changed " + param_progress);
                            // On the top step the exact longest side is used. The chosen size is
                            // saved to the preference, and zoom resets on the next result.
                            if (param_progress == max) {
                                effectTaskManager.setCustomResultSize(Math.max(size.x, size.y));
                            } else {
                                effectTaskManager.setCustomResultSize(param_progress);
                            }
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                    .edit().putInt("pref_saved_custom_size", effectTaskManager.getResultSize()).apply();
                            zoomReset = true;
                            Utils.logDebug("PreviewActivity", "added effect by onStopTrackingTouch " + param_progress + " max " + max);
                            effectTaskManager.addTask();
                        }
                    }
                });

                seekbar.setEnabled(true);
                // setMax runs before setProgress so that the stored step is not clamped to an
                // older max. setProgress also fires onProgressChanged, which updates the text and
                // logs the event.
                seekbar.setMax((max - 200) / inc);
                seekbar.setProgress((def - 200) / inc);
                // Writes the default into the manager and then back to the preference, so the
                // stored size matches the manager after setup.
                if(def == max){
                    effectTaskManager.setCustomResultSize(Math.max(size.x, size.y));
                }else{
                    effectTaskManager.setCustomResultSize(def);
                }

                PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .edit().putInt("pref_saved_custom_size", effectTaskManager.getResultSize()).apply();

                if (resolution_text != null) {
                    Utils.logDebug("PreviewActivity", "def "+def+" max "+max);
                    if (def == max) {
                        resolution_text.setText(size.x + "x" + size.y);
                    } else {
                        if (size.x >= size.y) {
                            resolution_text.setText(def + "x" + Math.round(def * ratio));
                        } else {
                            resolution_text.setText(Math.round(def * ratio) + "x" + def);
                        }

                    }
                }
            }
        } else {
            // Without a photo the bar is disabled and the text shows "-".
            if (resolution_text != null) {
                resolution_text.setText("-");
            }
            seekbar.setEnabled(false);
        }
    }

    public void showCustomResolution() {
        View seekbar = findViewById(R.id.custom_resolution_option);
        if (seekbar != null) {
            seekbar.setVisibility(View.VISIBLE);
        }
    }

    public void hideCustomResolution() {
        View seekbar = findViewById(R.id.custom_resolution_option);
        if (seekbar != null) {
            seekbar.setVisibility(View.GONE);
        }
    }


    /**
     * Drops the listeners and every handler runnable, and dismisses the photo dialog. It then
     * stops tasks and detaches the manager on a worker thread, so onDestroy does not wait for
     * them.
     */
    @Override
    protected void onDestroy() {

        checkedChangeListener = null;

        //removing all activity callbacks
        handler.removeCallbacks(showPickerRunnable);
        handler.removeCallbacks(hideButtonRunnable);
        handler.removeCallbacks(showToggleRunnable);
        handler.removeCallbacks(hideProgressRunnable);
        handler.removeCallbacks(showProgressRunnable);

        showPickerRunnable = null;
        hideButtonRunnable = null;
        showToggleRunnable = null;
        hideProgressRunnable = null;
        showProgressRunnable = null;

        if (configToggle != null) {
            configToggle.setOnCheckedChangeListener(null);
        }

        if (pickPhotoDialog != null) {
            try {
                // A NullPointerException here is caught and logged so that dismiss still runs.
                pickPhotoDialog.setOwnerActivity(null);
            } catch (NullPointerException e) {
                Utils.logError("PreviewActivity", "NPE setting activity to pickphoto");
            }
            pickPhotoDialog.dismiss();
            pickPhotoDialog = null;
        }

        //cleaning current task
        new Thread(new Runnable() {
            @Override
            public void run() {
                effectTaskManager.stopEffectTasks();
                effectTaskManager.detachContext();
            }
        }).start();
        Utils.logDebug("PreviewActivity", "onDestroy");
        super.onDestroy();
    }

    /**
     * Photo picker request codes go to handlePhotoResult; request 12 is the FingerPaint mask
     * editor started by openFingerPaint from setInstancePhoto.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Utils.logDebug("PreviewActivity", "activity result req " + requestCode + " res " + resultCode + " data " + data);

        // settings is fetched again if it is null before the branches read it.
        if (settings == null) {
            settings = OptionsBox.getInstance(this);
        }

        if (PickPhotoDialog.isValidRequestCode(requestCode)) {
            handlePhotoResult(requestCode, resultCode, data);

        } else if (requestCode == 12) {
            if (resultCode == RESULT_OK) {
                Bundle b = data.getExtras();
                // A painted result clears the cached mask and takes the new index. An unpainted
                // one clears the mask and sets index -1. Either way the area thumbnail reloads and
                // a task is queued.
                if (b.getBoolean("painted")) {
                    PhotoTask.clearMaskCache(this);
                    settings.maskIndex = b.getInt("index");
                    settings.selectedIndex = -1;
                    effectTaskManager.setMaskIndex(settings.maskIndex);
                    Utils.logInfo("PreviewActivity", "PAINTED mask index " + b.getInt("index"));
                    showParamOptions();
                } else {
                    settings.maskIndex = -1;
                    settings.selectedIndex = -1;
                    effectTaskManager.clearMask();
                    Utils.logInfo("PreviewActivity", "NOT PAINTED");
                }

                loadAreaThumb(effectTaskManager.maskIndex, (ImageView) findViewById(R.id.area_thumb));

                //getting result from masks

                Utils.logDebug("PreviewActivity", "added effect by area request " + effectTaskManager.maskIndex);
                effectTaskManager.addTask();

            } else if (effectTaskManager.area.equals("custom")) {

                // The editor was cancelled on a custom-area effect, so the picker is shown again,
                // reusing a dialog already held.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (pickPhotoDialog == null) {
                            pickPhotoDialog = new PickPhotoDialog(PreviewActivity.this, effectTaskManager.sourceImagePath, effectTaskManager.maskIndex, true, photoSelectedCallback);
                        }
                        if (!pickPhotoDialog.isShowing()) {
                            pickPhotoDialog.show();
                        }
                    }
                };
                if (!effectTaskManager.hasSourceImage()) {
                    CommunityFragment.preparePhotoPick(getBaseContext());
                }
                runnable.run();
            }
        }
    }

    /**
     * Hands the picker result to the dialog, which returns whether the photo changed. A changed
     * photo clears old result paths and the lock text. If the dialog is still downloading the
     * photo, placeholders and a spinner show until it is ready; otherwise setInstancePhoto runs at
     * once.
     */
    private void handlePhotoResult(int requestCode, int resultCode, Intent data) {
        if(pickPhotoDialog == null) {
            pickPhotoDialog = new PickPhotoDialog(this);
        }
        if(pickPhotoDialog.isShowing()){
            pickPhotoDialog.dismiss();
        }
        boolean photo_changed = pickPhotoDialog.handleActivityResult(requestCode, resultCode, data);

        Utils.logDebug("PreviewActivity", "Photo selected " + settings.photoPath);
        Utils.logDebug("PreviewActivity", "Photo changed " + photo_changed);

        if (photo_changed) {
            effectTaskManager.resetResultPaths();
            hideLockText();
            boolean downloading = pickPhotoDialog.downloading;

            Utils.logDebug("PreviewActivity", "downloading " + downloading);

            if (downloading) {

                final ImageView photo_thumb = (ImageView) findViewById(R.id.photo_thumb);
                if (photo_thumb != null) {
                    photo_thumb.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.no_thumb, null));
                }
                final ImageView area_thumb = (ImageView) findViewById(R.id.area_thumb);
                if (area_thumb != null) {
                    area_thumb.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.no_thumb, null));
                }

                Utils.logDebug("PreviewActivity", "downloading the photo to " + settings.photoPath);
                final View photo_progress = findViewById(R.id.photo_progress);
                if (photo_progress != null) {
                    photo_progress.setVisibility(View.VISIBLE);
                }

                // Polls every 500 ms until the dialog reports that the download is done, then
                // applies the photo on the UI thread. If onDestroy nulls pickPhotoDialog
                // meanwhile, the loop ends and nothing further runs.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while ((pickPhotoDialog != null) && pickPhotoDialog.isDownloading()) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                Utils.logError("PreviewActivity", "interrupted pickphoto download");
                            }
                        }
                        if (pickPhotoDialog != null) {
                            Utils.logDebug("PreviewActivity", "downloaded pickphoto");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (photo_progress != null) {
                                        photo_progress.setVisibility(View.GONE);
                                    }
                                    setInstancePhoto(false);
                                }
                            });
                        }
                    }
                }).start();


            } else {
                Utils.logDebug("PreviewActivity", "Setting photo instance");
                // Request code 5 keeps the current mask through updateSourceImage; every other
                // code goes through setSourceImagePath.
                setInstancePhoto(requestCode == 5);
            }
        }
    }

    /**
     * Index -1 means no mask: the thumbnail is cleared and maskMode becomes "Whole". Any other
     * index shows the manager's sourceMaskPath file, whatever index was passed.
     */
    private void loadAreaThumb(int mask_index, ImageView area_thumb) {
        if (mask_index == -1) {
            area_thumb.setImageDrawable(null);

            settings.maskMode = "Whole";
        } else {
            String mask_path = effectTaskManager.sourceMaskPath;

            Utils.logDebug("PreviewActivity", "load area " + mask_index + " path: " + mask_path);

            GlideImageLoader.loadSignedFile(this, new File(mask_path), area_thumb);

        }
    }

    /**
     * Applies settings.photoPath to the manager and clears the photo cache and the saved custom
     * size, so the seekbar default is recomputed for the new photo. It refreshes the thumbnails
     * and options, then either opens FingerPaint for a custom area without a mask or queues a
     * task. Both add-effect flags turn true 300 ms later.
     */
    private void setInstancePhoto(boolean keepMask) {
        Utils.logDebug("PreviewActivity", "Set instance photo " + settings.photoPath + " quality " + effectTaskManager.quality);
        EffectTaskManager.prepareResultsFolder(this);

        String saved_photo = settings.photoPath;

        if (keepMask) {
            effectTaskManager.updateSourceImage(saved_photo);
        } else {
            effectTaskManager.setSourceImagePath(saved_photo);
        }

        PhotoTask.clearPhotosCache(this);

        zoomReset = true;
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("pref_saved_custom_size", -1).apply();

        loadPhotoThumb(saved_photo, (ImageView) findViewById(R.id.photo_thumb));

        showParamOptions();

        if (effectTaskManager.quality.equals("cd")) {
            setupResolutionSeekbar(saved_photo);
        }

        loadAreaThumb(effectTaskManager.maskIndex, (ImageView) findViewById(R.id.area_thumb));

        // The area thumbnail shows after parsing for offline effects or for any photo type other
        // than "whole".
        if (effectTaskManager.isParsed() && (effectTaskManager.isOffline() || !settings.photoType.equals("whole"))) {
            showAreaThumb();
        } else {
            hideAreaThumb();
        }

        // a custom area effect needs a painted mask first
        if (!effectTaskManager.hasMask() && effectTaskManager.area.equals("custom")) {
            // The result returns in onActivityResult with request 12; the painted extra is true
            // when a mask index is already set.
            openFingerPaint(this, effectTaskManager.sourceImagePath, effectTaskManager.maskIndex,
                    effectTaskManager.maskIndex != -1, 12);
        } else {
            Utils.logDebug("PreviewActivity", "added effect by setInstancePhotoInfo: " + saved_photo);
            effectTaskManager.addTask();
            addFavoriteOptions();
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                effectTaskManager.onlineAddEffect = true;
                effectTaskManager.offlineAddEffect = true;
            }
        }, 300);
    }

    /**
     * Passed to PickPhotoDialog. It clears the photo and mask in both settings and the manager and
     * resets both thumbnails.
     */
    private Runnable photoSelectedCallback = new Runnable() {
        @Override
        public void run() {
            settings.photoPath = "";
            settings.maskIndex = -1;
            effectTaskManager.setSourceImagePath(settings.photoPath);
            effectTaskManager.setMaskIndex(settings.maskIndex);
            loadPhotoThumb(null, (ImageView) findViewById(R.id.photo_thumb));
            loadAreaThumb(effectTaskManager.maskIndex, (ImageView) findViewById(R.id.area_thumb));
        }
    };

    /**
     * Opens the picker and hides the parameter panel. An OutOfMemoryError is logged and the panel
     * is still hidden.
     */
    private Runnable showPickerRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                openPhotoPicker();
                hideParamOptions();
            } catch (OutOfMemoryError e) {
                Utils.logException(e);
                hideParamOptions();
            }
        }
    };

    @UiThread
    private void initProgressViews() {
        if (progressView == null) {
            progressView = findViewById(R.id.progressbar_view);
        }
        if (progressWheel == null) {
            progressWheel = (ProgressWheel) findViewById(R.id.progressbar_preview);
        }
    }

    /**
     * Shows the container after 100 ms if it is hidden, and resets the wheel to 0 right away.
     */
    @UiThread
    private void startProgress() {
        initProgressViews();

        if(progressView.getVisibility() != View.VISIBLE) {
            Utils.logDebug("PreviewActivity", "starting progress - was invisible");
            handler.postDelayed(showProgressRunnable, 100);
            Utils.logDebug("PreviewActivity", "showing progress - now is visible");
        }
        progressWheel.setProgress(0);
    }

    /**
     * Shows the container, animated only if it was hidden, and sets the wheel; onResult and onPath
     * pass 1 for completion.
     */
    @UiThread
    private void showProgress(final float progress) {
        initProgressViews();
        if(progressView.getVisibility() != View.VISIBLE) {

            Utils.logDebug("PreviewActivity", "showing progress " + progress + " was invisible");
            showView(progressView);
            Utils.logDebug("PreviewActivity", "showing progress " + progress + " now is visible");
        } else {
            progressView.setVisibility(View.VISIBLE);
        }
        progressWheel.setProgress(progress);
    }

    /**
     * Hides only if the container is currently VISIBLE, so repeated calls do not restart the
     * animation.
     */
    @UiThread
    private void hideProgress() {
        initProgressViews();
        Utils.logDebug("PreviewActivity", "hiding progress");
        if(progressView.getVisibility() == View.VISIBLE) {
            Utils.logDebug("PreviewActivity", "hiding progress - was visible "+progressView);
            hideView(progressView);
            Utils.logDebug("PreviewActivity", "hiding progress - now is not visible");
        }
    }

    public void showAreaThumb() {
        View area = findViewById(R.id.area_thumb);
        Utils.logDebug("PreviewActivity", "show area thumb " + area);
        if (area != null) {
            area.setVisibility(View.VISIBLE);
        }
    }

    public void hideAreaThumb() {
        View area = findViewById(R.id.area_thumb);
        Utils.logDebug("PreviewActivity", "hide area thumb " + area);
        if (area != null) {
            area.setVisibility(View.GONE);
        }
    }

    private void showParamOptions() {
        View param_options = findViewById(R.id.param_options);
        if (param_options != null) {
            param_options.setVisibility(View.VISIBLE);
        }
    }

    private void hideParamOptions() {
        View param_options = findViewById(R.id.param_options);
        if (param_options != null) {
            param_options.setVisibility(View.GONE);
        }
    }

    /**
     * Starts FingerPaint for a result under the given request code. The extras carry the photo
     * path, whether a mask already exists, and its index.
     */
    public static void openFingerPaint(Activity activity, String selected_photo, int mask_index,
                                       boolean painted, int request) {
        Intent customAreaIntent = new Intent(activity, FingerPaint.class);
        customAreaIntent.putExtra("chosenPhoto", selected_photo);
        customAreaIntent.putExtra("painted", painted);
        customAreaIntent.putExtra("searchMask", true);
        customAreaIntent.putExtra("index", mask_index);
        customAreaIntent.putExtra("finish", true);
        activity.startActivityForResult(customAreaIntent, request);
    }

    /**
     * Missing extras leave unlocked false.
     */
    private void readUnlockExtra() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            unlocked = bundle.getBoolean("unlocked", false);
        }
    }

    /**
     * Builds the input/output group: an untitled group layout from ParamLayoutHelper receives the
     * photo row and the output-size row. The group is added to io_options only if that view
     * exists.
     */
    private void addIoOptions() {
        ViewGroup io_group = (ViewGroup) findViewById(R.id.io_options);
        final ViewGroup view_group = ParamLayoutHelper.createGroupLayout(this, "", "", io_group);

        // Then add the input and output views to the group's params layout
        ViewGroup params_layout = (ViewGroup) view_group.findViewById(R.id.group_params_layout);
        final ViewGroup input_view = createInputView(io_group);
        final ViewGroup output_view = createOutputView(io_group);

        // Add the param layout views into the found layout
        params_layout.addView(input_view);
        params_layout.addView(output_view);

        // Add this group of params into the whole options layout
        if (io_group != null) {
            io_group.addView(view_group);
        }
    }

    /**
     * Generates the offline parameter controls into param_options, sized to the options panel
     * width.
     */
    private void addParamOptions(OfflineEffect oe) {
        Utils.logDebug("PreviewActivity", "effect layout options_panel " + findViewById(R.id.options_panel).getWidth() + "x" +
                findViewById(R.id.options_panel).getHeight());
        LinearLayout param_options = (LinearLayout) findViewById(R.id.param_options);
        // Each parameter change queues a task only while offlineAddEffect is true, which onCreate
        // and the restore path set false for the first 300 ms.
        ParamLayoutHelper.ParamChangeListener opvc = new ParamLayoutHelper.ParamChangeListener() {
            @Override
            public void onParamChanged(String param_name, String param_value) {
                Utils.logDebug("PreviewActivity", "added effect by param " + param_name + " change to " + param_value);
                Utils.logDebug("PreviewActivity", "etm.offline_addEffect: " + effectTaskManager.offlineAddEffect);
                if (effectTaskManager.offlineAddEffect) {
                    effectTaskManager.addTask();
                }
            }
        };

        int options_width = 0;
        int options_height = 0;
        View option_panel = findViewById(R.id.options_panel);
        if (option_panel != null) {
            options_width = option_panel.getWidth();
            options_height = option_panel.getHeight();
        }

        Utils.logDebug("PreviewActivity", "effect layout options_panel " + options_width + "x" + options_height);
        ParamLayoutHelper.generateEffectLayout(this, param_options, options_width, oe, opvc, R.style.Theme_Zalrotix);
    }

    /**
     * Builds the favorite/watermark group. Its int arrays hold parameter ids that
     * addFavoriteGroups defines: -222 is the watermark switch and -777 the favorite switch. The
     * watermark switch therefore appears only once a photo is set.
     */
    private void addFavoriteOptions() {
        Utils.logDebug("PreviewActivity", "addFavoriteOptions");

        int options_width = 0;
        View option_panel = findViewById(R.id.options_panel);
        if (option_panel != null) {
            options_width = option_panel.getWidth();
        }

        String effect_options = getString(R.string.effect_options);
        if (effect_options == null) {
            effect_options = "";
        }

        if (effectTaskManager.hasSourceImage()) {
            OfflineEffect.ParamGroup[] groups_fav = new OfflineEffect.ParamGroup[]{
                    new OfflineEffect.ParamGroup(effect_options, "", new int[]{-222, -777})
            };
            addFavoriteGroups(groups_fav, options_width);
        } else {
            OfflineEffect.ParamGroup[] groups_fav = new OfflineEffect.ParamGroup[]{
                    new OfflineEffect.ParamGroup(effect_options, "", new int[]{-777})
            };
            addFavoriteGroups(groups_fav, options_width);
        }
    }

    /**
     * Rebuilds fav_options from scratch on each call. Both switches are "bool" params whose
     * current value comes from a one-entry map keyed by their label. A synthetic OfflineEffect
     * holds only these groups and params, so ParamLayoutHelper lays them out like effect
     * parameters.
     */
    private void addFavoriteGroups(OfflineEffect.ParamGroup[] groups_fav, int width) {
        LinearLayout fav_options = (LinearLayout) findViewById(R.id.fav_options);

        if (fav_options != null) {
            fav_options.removeAllViews();

            // Possible effect options: favorite and watermark.
            final String favs_str = getResources().getString(R.string.favorite);
            final String water_str = getResources().getString(R.string.watermark);
            // Fill in details about the parameters
            Map<String, String> favs_map = new HashMap<>();

            Utils.logDebug("PreviewActivity", "etm.effectId: " +
                    effectTaskManager.effectId);
            if (FavoriteUtils.isFavorite(effectTaskManager.effectId, this)) {
                favs_map.put(favs_str, "1");
            } else {
                favs_map.put(favs_str, "0");
            }

            Map<String, String> water_map = new HashMap<>();
            if (effectTaskManager.watermarkEnabled) {
                water_map.put(water_str, "1");
            } else {
                water_map.put(water_str, "0");
            }

            // Parameter element arrays
            OfflineEffect.EffectParam[] param_fav = new OfflineEffect.EffectParam[]{
                    new OfflineEffect.EffectParam("-222", water_str, "bool", "", water_map, "", "",
                            new OfflineEffect.EffectParam.NumericRange("booloff", "0", "1", "1", "0")),
                    new OfflineEffect.EffectParam("-777", favs_str, "bool", "", favs_map, "", "",
                            new OfflineEffect.EffectParam.NumericRange("booloff", "0", "1", "1", "0"))
            };


            OfflineEffect oe_fav = new OfflineEffect(null, null, null, null, null, null, null, null, null, null, null, null, groups_fav, param_fav);

            ParamLayoutHelper.ParamChangeListener opvc_fav = new ParamLayoutHelper.ParamChangeListener() {
                @Override
                public void onParamChanged(String param_name, String param_value) {
                    Utils.logDebug("PreviewActivity", "onParamValueChanged param_name: " + param_name + ", param_value: " + param_value);
                    // The listener matches on the label, not the id. Favorite 0 removes and toasts
                    // at once; any other number adds and toasts from the add callback. Non-numeric
                    // values are logged and ignored.
                    if (param_name.equals(favs_str)) {
                        try {
                            if (Integer.parseInt(param_value) == 0) {
                                FavoriteUtils.removeFavorite(effectTaskManager.effectId, PreviewActivity.this);
                                Toast.makeText(PreviewActivity.this, getString(R.string.removed), Toast.LENGTH_SHORT).show();
                            } else {
                                FavoriteUtils.addFavorite(effectTaskManager.effectId, PreviewActivity.this, AppConfig.effectApiUrl,
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(PreviewActivity.this, getString(R.string.added), Toast.LENGTH_SHORT)
                                                        .show();
                                            }
                                        });
                            }
                        } catch (NumberFormatException e) {
                            Utils.logException(e);
                        }
                    } else if (param_name.equals(water_str)) {
                        // The watermark flag changes immediately. With full preview on, a missing
                        // result queues a task, while an existing result path is handed back
                        // through onPathResult on a worker thread instead.
                        try {
                            if (Integer.parseInt(param_value) == 0) {
                                effectTaskManager.watermarkEnabled = false;
                            } else {
                                effectTaskManager.watermarkEnabled = true;
                            }

                            if (effectTaskManager.previewFull) {
                                final String resultPath = effectTaskManager.getResultPath();
                                if (resultPath == null || resultPath.equals("")) {
                                    effectTaskManager.addTask();
                                } else {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            effectTaskManager.onPathResult(0, resultPath);
                                        }
                                    }).start();
                                }
                            }
                        } catch (NumberFormatException e) {
                            Utils.logException(e);
                        }
                    }
                }
            };
            ParamLayoutHelper.generateEffectLayout(this, fav_options, width, oe_fav, opvc_fav, R.style.Theme_Zalrotix);
        }
    }

    /**
     * Inflates the input row. With a photo it shows its thumbnail. Without one it clears the
     * content folder (unless restoring) and prepares the results folder. Tapping the row opens the
     * picker, and the area thumbnail loads only if a mask is set.
     */
    private ViewGroup createInputView(ViewGroup parent) {

        LayoutInflater input_inflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup select_photo = (ViewGroup) input_inflater.inflate(R.layout.input_photo_option, parent, false);
        ParamLayoutHelper.bindOptionTitle(select_photo, getString(R.string.input_image), "");

        ImageView image_thumb = (ImageView) select_photo.findViewById(R.id.photo_thumb);
        if (effectTaskManager.hasSourceImage()) {
            loadPhotoThumb(effectTaskManager.sourceImagePath, image_thumb);
        } else {
            Utils.logDebug("PreviewActivity", "deleteContentFolder");
            Utils.logDebug("PreviewActivity", "restore instance: " + restoringState);
            if (!restoringState) {
                ImageDownloader.deleteContentFolder(this);
            }
            EffectTaskManager.prepareResultsFolder(this);
        }

        Utils.logDebug("PreviewActivity", "setting image to image thumb");

        select_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.logDebug("PreviewActivity", "loading pickphoto");
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        openPhotoPicker();
                    }
                };
                if (!effectTaskManager.hasSourceImage()) {
                    CommunityFragment.preparePhotoPick(getBaseContext());
                }
                runnable.run();
            }
        });


        ImageView area_thumb = (ImageView) select_photo.findViewById(R.id.area_thumb);
        if (effectTaskManager.hasMask()) {
            loadAreaThumb(effectTaskManager.maskIndex, area_thumb);
            if (effectTaskManager.isParsed() && (effectTaskManager.isOffline() || !settings.photoType.equals("whole"))) {
                showAreaThumb();
            } else {
                hideAreaThumb();
            }
            Utils.logDebug("PreviewActivity", "setting mask to area thumb");
        }

        return select_photo;
    }

    /**
     * Opens a new picker unless the activity is finishing or destroyed or a picker is already
     * showing. The mask choice is offered for offline effects or any area other than "whole".
     */
    private void openPhotoPicker() {
        if (!isFinishing() && ((pickPhotoDialog == null) || !pickPhotoDialog.isShowing()) &&
                !Utils.isActivityDestroyed(this)) {
            Utils.logDebug("PreviewActivity", "select photo dialog path " + effectTaskManager.sourceImagePath + " mask " +
                    effectTaskManager.maskIndex + " areas " + effectTaskManager.area);
            boolean show_mask = !effectTaskManager.area.equals("whole") || effectTaskManager.isOffline();

            if (show_mask) {
                showAreaThumb();
            } else {
                hideAreaThumb();
            }

            pickPhotoDialog = new PickPhotoDialog(PreviewActivity.this, effectTaskManager.sourceImagePath, effectTaskManager.maskIndex,
                    show_mask, photoSelectedCallback);
            pickPhotoDialog.show();

            // The cutout hint appears only for a custom-area effect that still has no mask.
            boolean show_area_info = effectTaskManager.area.equals("custom") && !effectTaskManager.hasMask();
            if (show_area_info) {
                pickPhotoDialog.showCutoutMessage();
            } else {
                pickPhotoDialog.hideCutoutMessage();
            }
        }
    }

    /**
     * A null or empty path shows the default drawable instead of a file.
     */
    private void loadPhotoThumb(String selected_photo_url, final ImageView thumb) {
        if (selected_photo_url == null || selected_photo_url.equals("")) {
            thumb.setImageResource(R.drawable.drawer_menu_wallpaper);
        } else {
            File file_selected_photo = new File(selected_photo_url);

            GlideImageLoader.loadSignedFile(this, file_selected_photo, thumb);
        }
    }

    private ViewGroup createOutputView(ViewGroup parent) {
        ViewGroup param_view = ParamLayoutHelper.inflateLayout(this, R.layout.option_output, parent);
        ParamLayoutHelper.bindOptionTitle(param_view, getString(R.string.output_size), "");

        Spinner qualitySpinner = (Spinner) param_view.findViewById(R.id.param_quality_enum);
        setupQualitySpinner(qualitySpinner);

        return param_view;
    }

    /**
     * Fills the quality spinner for the current mode: online offers md and xld, offline offers md,
     * ld and xld, and offline area "all" offers md, ld and cd. In the non-full flavor, entries 1
     * and 2 are flagged locked for SpinnerLockAdapter. The current quality is preselected, and the
     * custom seekbar appears only for cd with a photo.
     */
    public void setupQualitySpinner(final Spinner qualitySpinner) {
        if (qualitySpinner != null) {

            final boolean[] qualities_adapter_boolean;
            final String[] qualities_adapter_values;
            final String[] qualities_adapter_strings;

            if (BuildFlags.isNotFullFlavor) {
                qualities_adapter_boolean = new boolean[]{false, true, true};
            } else {
                qualities_adapter_boolean = new boolean[]{false, false, false};
            }

            if (!effectTaskManager.isOffline()) {
                qualities_adapter_values = new String[]{"md", "xld"};
                qualities_adapter_strings = new String[]{getString(R.string.medium), getString(R.string.hd)};
            } else if (!effectTaskManager.area.equals("all")) {
                qualities_adapter_values = new String[]{"md", "ld", "xld"};
                qualities_adapter_strings = new String[]{getString(R.string.medium), getString(R.string.large),
                        getString(R.string.extra_large)};
            } else {
                qualities_adapter_values = new String[]{"md", "ld", "cd"};
                qualities_adapter_strings = new String[]{getString(R.string.medium), getString(R.string.large),
                        getString(R.string.custom)};
            }

            Utils.logDebug("PreviewActivity", "update av qualities " + Arrays.toString(qualities_adapter_values) +
                    " strings " + Arrays.toString(qualities_adapter_strings) +
                    " area " + effectTaskManager.area +
                    " current quality " + effectTaskManager.quality);
            Utils.logDebug("PreviewActivity", "quality spinner selected: " + qualitySpinner.getSelectedItemPosition());

            SpinnerLockAdapter adapter = new SpinnerLockAdapter(this.getApplicationContext(),
                    qualities_adapter_strings, qualities_adapter_boolean);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Set before setAdapter; the listener consumes it on its first call, which is the
            // selection the spinner reports for the new adapter.
            qualityReady = true;

            qualitySpinner.setAdapter(adapter);

            for (int i = 0; i < qualities_adapter_values.length; i++) {
                String item = qualities_adapter_values[i];
                Utils.logDebug("PreviewActivity", "item " + item + " quality " + effectTaskManager.quality);

                if (item.equals(effectTaskManager.quality)) {
                    Utils.logDebug("PreviewActivity", "set quality selection " + i + " " + item);
                    // If the current quality is not among the values, no entry is selected
                    // explicitly.
                    qualitySpinner.setSelection(i, false);
                    break;
                }
            }

            if (effectTaskManager.hasSourceImage() && effectTaskManager.quality.equals("cd")) {
                setupResolutionSeekbar(effectTaskManager.sourceImagePath);
            } else {
                hideCustomResolution();
            }

            qualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (qualityReady) {
                        qualityReady = false;
                    } else {
                        // Full flavor: the choice is logged, applied with updateQuality and, for
                        // offline effects with a photo, zoom resets and a task is queued. Online
                        // choices other than md only show a toast here, since openDoneScreen reads
                        // the quality later.
                        if (!BuildFlags.isNotFullFlavor) {
                            Bundle params = new Bundle();
                            params.putString("size" , qualities_adapter_values[pos]);
                            analytics.logEvent("Size", params);
                            AnalyticsTracker.sendEvent("image", "size", qualities_adapter_values[pos]);
                            updateQuality(qualities_adapter_values[pos]);
                            if (effectTaskManager.hasSourceImage()) {
                                Utils.logDebug("PreviewActivity", "added effect by quality adapter change to " +
                                        qualities_adapter_values[pos]);
                                if (effectTaskManager.isOffline()) {
                                    zoomReset = true;
                                    effectTaskManager.addTask();
                                } else if (!qualities_adapter_values[pos].equals("md")) {
                                    Toast.makeText(PreviewActivity.this, R.string.hd_online, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            // Non-full flavor: picking a locked entry snaps back to the first
                            // entry with a toast, and quality is never changed from this branch.
                            if (qualities_adapter_boolean[pos]) {
                                if (pos > 0) {
                                    qualitySpinner.setSelection(0);
                                    Toast.makeText(PreviewActivity.this, R.string.lock_fullversion, Toast
                                            .LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    /**
     * Normalises a quality for the effect kind. Online effects have no ld or cd, so both become
     * xld. Offline effects outside area "all" turn cd into xld, and offline area "all" turns xld
     * into cd. For example, "ld" online gives "xld", while "ld" offline passes through unchanged.
     */
    private String resolveQuality(String new_quality, boolean offline_effect, boolean area_all) {
        if (!offline_effect && (new_quality.equals("cd") || new_quality.equals("ld"))) {
            new_quality = "xld";
        } else if (offline_effect && !area_all && new_quality.equals("cd")) {
            new_quality = "xld";
        } else if (offline_effect && area_all && new_quality.equals("xld")) {
            new_quality = "cd";
        }
        return new_quality;
    }

    /**
     * The bitmap is set 200 ms later by ResultImageTask. A partial preview of area "all" resets
     * zoom and locks movement; otherwise zoom resets only when zoomReset is set, and panning stays
     * allowed.
     */
    private void showResultImage(final Bitmap result_image) {
        TouchImageView preview_image = (TouchImageView) findViewById(R.id.preview_image);
        if (preview_image != null) {
            Runnable r = new ResultImageTask(this, result_image, preview_image);
            handler.postDelayed(r, 200);
            if (!effectTaskManager.previewFull && effectTaskManager.area.equals("all")) {
                preview_image.resetZoom();
                preview_image.setMovement(false);
            } else {
                Utils.logDebug("PreviewActivity", "zoom invalid " + zoomReset);
                if (zoomReset) {
                    preview_image.resetZoom();
                    Utils.logDebug("PreviewActivity", "invalidating zoom ");
                    zoomReset = false;
                }
                preview_image.setMovement(true);
            }
        }
    }

    /**
     * Loads the result file into the preview immediately. Unlike showResultImage, the zoom rules
     * here depend only on previewFull.
     */
    private void loadResultImage(String output_image_path) {
        TouchImageView preview_image = (TouchImageView) findViewById(R.id.preview_image);
        if (preview_image != null) {
            Utils.logDebug("PreviewActivity", "loading image " + output_image_path);
            GlideImageLoader.loadSignedImage(this, output_image_path, preview_image);

            if (effectTaskManager.previewFull) {
                Utils.logDebug("PreviewActivity", "zoom invalid " + zoomReset);
                if (zoomReset) {
                    preview_image.resetZoom();
                    Utils.logDebug("PreviewActivity", "invalidating zoom ");
                    zoomReset = false;
                }
                preview_image.setMovement(true);
            } else {
                preview_image.resetZoom();
                preview_image.setMovement(false);
            }
        }
    }

    /**
     * A thumbSize preference of 360 loads thumbLg as a square; any other value, 100 by default,
     * loads the medium then the large thumbnail. Panning is off and zoom is reset.
     */
    private void loadThumbnails(String thumb_md, String thumb_lg) {
        TouchImageView preview_image = (TouchImageView) findViewById(R.id.preview_image);
        if (preview_image != null) {
            int thumbSize = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getInt("thumbSize", 100);
            Utils.logDebug("PreviewActivity", "thumbsize: " + thumbSize);
            if (thumbSize == 360) {
                GlideImageLoader.loadThumbSquare(this, thumb_lg, preview_image, 0, 520);
            } else {
                GlideImageLoader.loadLargeThumbTouch(this, thumb_md, thumb_lg, preview_image, 0, 260, 520, true);
            }

            preview_image.setMovement(false);
            preview_image.resetZoom();
        }
    }

    /**
     * Holds the bitmap and the activity weakly and reads them only when it runs, 200 ms after
     * posting. It then sets the bitmap and hides the progress view.
     */
    public static class ResultImageTask implements Runnable {

        WeakReference<Bitmap> bitmapRef;
        WeakReference<PreviewActivity> activityRef;
        ImageView previewImage;

        ResultImageTask(PreviewActivity activity, Bitmap bitmap, ImageView previewImage) {
            bitmapRef = new WeakReference<>(bitmap);
            this.activityRef = new WeakReference<>(activity);
            this.previewImage = previewImage;
        }

        @Override
        public void run() {
            Utils.logDebug("PreviewActivity", "Finished result " + bitmapRef.get());
            previewImage.setImageBitmap(bitmapRef.get());
            activityRef.get().hideProgress();
        }

    }

    /**
     * Public hook for changing the mask: it updates the manager, reloads the area thumbnail and
     * queues a task.
     */
    public void updateAreaMask(int mask_index) {
        effectTaskManager.setMaskIndex(mask_index);
        loadAreaThumb(effectTaskManager.maskIndex, (ImageView) findViewById(R.id.area_thumb));
        Utils.logDebug("PreviewActivity", "added effect by update area mask_index:" + mask_index);
        effectTaskManager.addTask();
    }

    /**
     * Reports the opened effect to the community server, only when an auth header exists. After
     * the profile is obtained (cached up to ONE_HOUR_TTL), a further thread posts app, platform,
     * effect id, category and user id to /api/v1/analytics/effects. The response is only logged.
     */
    private void sendEffectAnalytics(final Activity activity, final String effid, final String category) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final LinkedHashMap<String, String> header = CommunityFragment.getAuthHeader(activity, null, true);
                if (header != null) {
                    ProfileFragment.getInstanceProfile(activity, false, new Runnable() {
                        @Override
                        public void run() {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    List<NameValuePair> parameters = new ArrayList<>();
                                    parameters.add(new NameValuePair("app",
                                            Utils.getAppNameLower(activity.getPackageName())));
                                    parameters.add(new NameValuePair("platform", "android"));
                                    parameters.add(new NameValuePair("effid", effid));
                                    parameters.add(new NameValuePair("category", category));
                                    parameters.add(new NameValuePair("user_id", "" +
                                            ProfileFragment.sharedProfile.id));

                                    Utils.logDebug("sendUserAnalyticsEffect", "params: ");
                                    for (NameValuePair nvp : parameters) {
                                        Utils.logDebug("sendUserAnalyticsEffect", " " + nvp.getName()
                                                + ":" + nvp.getValue());
                                    }

                                    Response response =
                                            HttpUtils.post(CommunityFragment.getServerUrl(activity)
                                                            + "/api/v1/analytics/effects",
                                                    parameters, null, header);
                                    Utils.logDebug("sendUserAnalyticsEffect", "response: " +
                                            response.getContent());
                                }
                            }).start();
                        }
                    }, null, CommunityFragment.ONE_HOUR_TTL);
                }
            }
        }).start();
    }

    /**
     * Because && binds before ||, an update passes when flagUpperA is set, when it is 0, or when
     * it is not below the wheel's current value, so the wheel does not step backwards. Values of 1
     * or more are not drawn here; onResult and onPath show completion.
     */
    @Override
    public void onProgress(float progress) {
        Utils.logDebug("PreviewActivity", "onProgressUpdate");

        //progress update on preview
        if (AppConfig.flagUpperA || progress == 0 ||
                progressWheel != null && progress >= progressWheel.getProgress()) {
            if (progress < 1) {
                showProgress(progress);
            }
            Utils.logDebug("PreviewActivity", "progress update " + progress);
            if (AppConfig.flagUpperA) {
                Utils.logDebug("PreviewActivity", "Memory after step: " +
                        (float)Debug.getNativeHeapAllocatedSize()/(1024*1024)+"MB/"+
                        (float)Debug.getNativeHeapSize()/(1024*1024)+"MB");
            }
        }
    }

    /**
     * Hides progress; the toast appears only when flagN is set.
     */
    @Override
    public void onCancelled() {
        Utils.logDebug("PreviewActivity", "onCancel activityCallback");
        hideProgress();
        if (AppConfig.flagN) {
            Toast.makeText(this, R.string.action_canceled, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps codes to dialogs: 2 showMemoryError, 3 showPhotoError, 4 showDownloadError, 5
     * showLuaError, 7 showNoInternetError, 8 showImageNotFoundError; 6 and any other code get
     * showGenericError. Progress is hidden in every case.
     */
    @Override
    public void onError(int errorCode) {
        Utils.logDebug("PreviewActivity", "onError activityCallback... error code " + errorCode);

        if (errorCode == 5) {
            showLuaError();
        } else if (errorCode == 6) {
            showGenericError();
        } else if (errorCode == 3) {
            showPhotoError();
        } else if (errorCode == 4) {
            showDownloadError();
        } else if (errorCode == 2) {
            showMemoryError();
        } else if (errorCode == 7) {//There's no Internet connection available
            showNoInternetError();
        } else if (errorCode == 8) {
            showImageNotFoundError();
        } else {
            showGenericError();
        }

        hideProgress();
        if (AppConfig.flagN) {
            Toast.makeText(this, getString(R.string.error_short) + " " + errorCode, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Marks progress complete and hands the bitmap to showResultImage; ResultImageTask hides the
     * progress when it runs.
     */
    @Override
    public void onResult(Bitmap result) {
        showProgress(1);
        showResultImage(result);
    }

    /**
     * Loads the result file and hides progress straight away.
     */
    @Override
    public void onPath(String output_image_path) {
        showProgress(1);
        Utils.logDebug("PreviewActivity", "Finished result path " + output_image_path);
        loadResultImage(output_image_path);
        hideProgress();
    }

    /**
     * These keys must match the ones onCreate reads: effectTaskManager, offlineEffectString and
     * lastPreviewType.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utils.logDebug("PreviewActivity", "on save instance " + effectTaskManager);
        outState.putParcelable("effectTaskManager", effectTaskManager);
        outState.putString("offlineEffectString", settings.effectOption);
        outState.putBoolean("lastPreviewType", effectTaskManager.previewFull);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStopped() {
        Utils.logDebug("PreviewActivity", "Downloads started.");
    }

    /**
     * A failed download is reported as error code 4, which opens the download dialog.
     */
    @Override
    public void onDone(boolean ok) {
        Utils.logDebug("PreviewActivity", "Downloads finished. all_ok=" + ok);
        if (!ok) {
            onError(4);
        }
    }

    /**
     * Forwards to onStopped, which only logs.
     */
    @Override
    public void onDownloadStarted() {
        onStopped();
    }

    @Override
    public void onDownloadFinished(boolean ok) {
        onDone(ok);
    }

    /** The task manager dropped a custom mask whose file is gone, so the area thumb shows none. */
    @Override
    public void onMaskMissing() {
        ImageView area_thumb = (ImageView) findViewById(R.id.area_thumb);
        if (area_thumb != null) {
            loadAreaThumb(-1, area_thumb);
        }
    }

    /**
     * Logs an ErrorPreview event, then offers a retry that queues the task again.
     */
    public void showDownloadError() {

        Bundle params = new Bundle();
        params.putString("download_effect_resources","");
        analytics.logEvent("ErrorPreview", params);
        AnalyticsTracker.sendEvent("image", "download_effect_resources", "");

        showAlertDialog(this,
                getString(R.string.download_failed),
                getString(R.string.resources_failed_download),
                getString(R.string.retry),
                getString(R.string.cancel),
                new Runnable() {
                    @Override
                    public void run() {
                        effectTaskManager.addTask();
                    }
                }, R.style.Theme_Zalrotix_AlertDialogStyle);
    }

    /**
     * Same pattern as the download error, with a retry that queues the task again.
     */
    public void showPhotoError() {

        Bundle params = new Bundle();
        params.putString("photo_fail","");
        analytics.logEvent("ErrorPreview", params);
        AnalyticsTracker.sendEvent("image", "photo_fail", "");

        showAlertDialog(this,
                getString(R.string.photo_issue),
                getString(R.string.error_generating_image),
                getString(R.string.retry),
                getString(R.string.cancel),
                new Runnable() {
                    @Override
                    public void run() {
                        effectTaskManager.addTask();
                    }
                }, R.style.Theme_Zalrotix_AlertDialogStyle);
    }

    /**
     * Same pattern, with its own event name and a retry that queues the task again.
     */
    public void showLuaError() {

        Bundle params = new Bundle();
        params.putString("lua_missing","");
        analytics.logEvent("ErrorPreview", params);
        AnalyticsTracker.sendEvent("image", "lua_missing", "");

        showAlertDialog(this,
                getString(R.string.effect_error),
                getString(R.string.problem_down_effect),
                getString(R.string.retry),
                getString(R.string.cancel),
                new Runnable() {
                    @Override
                    public void run() {
                        effectTaskManager.addTask();
                    }
                }, R.style.Theme_Zalrotix_AlertDialogStyle);
    }

    public void showMemoryError() {

        Bundle params = new Bundle();
        params.putString("out_of_memory","");
        analytics.logEvent("ErrorPreview", params);
        AnalyticsTracker.sendEvent("image", "out_of_memory", "");

        // The memory dialog has only an OK button, which runs stopEffectTasks rather than
        // retrying.
        showAlertDialog(this,
                getString(R.string.memory_issue),
                getString(R.string.try_reducing_output),
                getString(R.string.ok_normal),
                "",
                new Runnable() {
                    @Override
                    public void run() {
                        effectTaskManager.stopEffectTasks();
                    }
                }, R.style.Theme_Zalrotix_AlertDialogStyle);
    }

    /**
     * OK button only; its runnable does nothing, so the dialog just closes.
     */
    public void showImageNotFoundError() {

        Bundle params = new Bundle();
        params.putString("image_not_found","");
        analytics.logEvent("ErrorPreview", params);
        AnalyticsTracker.sendEvent("image", "image_not_found", "");

        showAlertDialog(this,
                getString(R.string.error_short),
                getString(R.string.image_not_found),
                getString(R.string.ok2),
                "",
                new Runnable() {
                    @Override
                    public void run() {

                    }
                }, R.style.Theme_Zalrotix_AlertDialogStyle);
    }

    /**
     * OK button only; its runnable does nothing, so the dialog just closes.
     */
    public void showNoInternetError() {

        Bundle params = new Bundle();
        params.putString("no_internet","");
        analytics.logEvent("ErrorPreview", params);
        AnalyticsTracker.sendEvent("image", "no_internet", "");

        showAlertDialog(this,
                getString(R.string.error_short),
                getString(R.string.no_internet),
                getString(R.string.ok2),
                "",
                new Runnable() {
                    @Override
                    public void run() {

                    }
                }, R.style.Theme_Zalrotix_AlertDialogStyle);
    }


    /**
     * Used for code 6 and every unmapped code; retry queues the task again.
     */
    public void showGenericError() {

        Bundle params = new Bundle();
        params.putString("error","");
        analytics.logEvent("ErrorPreview", params);
        AnalyticsTracker.sendEvent("image", "error", "");

        showAlertDialog(this,
                getString(R.string.effect_failed),
                getString(R.string.internal_error_occurred),
                getString(R.string.retry),
                getString(R.string.cancel),
                new Runnable() {
                    @Override
                    public void run() {
                        effectTaskManager.addTask();
                    }
                }, R.style.Theme_Zalrotix_AlertDialogStyle);
    }

    /**
     * Builds a cancelable alert with the warning icon. The theme applies only when it is non-zero
     * and on API 21 or later.
     */
    @SuppressLint("NewApi")
    public static void showAlertDialog(final Activity activity,
                                       final String title,
                                       final String message,
                                       final String action,
                                       final String cancel,
                                       final Runnable action_runnable,
                                       int theme) {
        Utils.logVerbose("PreviewActivity", "clearFavs_showDialogSure");
        AlertDialog.Builder dialog;

        if (theme != 0 && AppConfig.sdkVersion >= 21) {
            dialog = new AlertDialog.Builder(activity, theme);
        } else {
            dialog = new AlertDialog.Builder(activity);
        }

        dialog.setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true);

        // An empty action label leaves the positive button out; when the label is present,
        // action_runnable runs on tap.
        if (!action.equals("")) {
            dialog.setPositiveButton(action,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            action_runnable.run();
                        }

                    });
        }

        // An empty cancel label leaves the negative button out; when present, it only closes the
        // dialog.
        if (!cancel.equals("")) {
            dialog.setNegativeButton(cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
        }

        dialog.show();
    }
}
