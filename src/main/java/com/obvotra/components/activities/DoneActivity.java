/*
 * Shows the result of an image effect, taking the image from one of three places: a file already
 * on disk (a gallery copy, a cached temporary copy, or one handed in for a local creation), a
 * download when imageUrl starts with "http", or server processing started through the uploader on
 * a background thread. Download progress and results come back through imageProgressListener and
 * imageCallback, which fill cachePath, cacheFileName and imageFile; when loading finishes,
 * doneRunnable decodes the file into the big image view and sets done. The flags saved, savedTemp
 * and done decide what getImagePath returns and whether saving to the gallery or sharing may run;
 * both ask for write permission first and resume through onRequestPermissionsResult. A subclass
 * supplies the views, the ads, the state hooks and resolveImageUrl, and must set appName (and
 * uploader, for the server path) before this onCreate runs, since getAppName throws while appName
 * is empty.
 */
package com.obvotra.components.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvotra.components.AppResources;
import com.obvotra.components.cache.FileSaver;
import com.obvotra.components.community.CommunityFragment;
import com.obvotra.components.dialogs.LogDialog;
import com.obvotra.components.home.SettingsFragment;
import com.obvotra.components.images.byakugallery.BigTouchImageView;
import com.obvotra.components.net.InternetUtils;
import com.obvotra.components.net.ProgressListener;
import com.obvotra.components.utils.AdManager;
import com.obvotra.components.utils.AnalyticsTracker;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.Listeners;
import com.obvotra.components.utils.PermissionUtils;
import com.obvotra.components.utils.RemoteImagePoster;
import com.obvotra.components.utils.Utils;
import com.obvotra.components.views.TouchImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

@SuppressLint("NewApi")
public abstract class DoneActivity extends MLActivity implements Listeners.ImageCallback {

    /**
     * Set by the subclass; onCreate throws IllegalStateException if it is still null when the
     * server branch is reached, and onDestroy detaches its context.
     */
    protected RemoteImagePoster uploader;
    /**
     * True between onStart and onStop; isActive returns it.
     */
    protected boolean visible = false;

    protected boolean processingOnServer = false;
    /**
     * True once saveToGallery has copied the image under path; getImagePath then prefers
     * path/fileName over the cache copy.
     */
    protected boolean saved = false;
    /**
     * Set by doneRunnable after the image is shown; saveImage and share do nothing until then, and
     * it keeps the done analytics from being sent twice.
     */
    protected boolean done = false;
    /**
     * The path where to save and shared the file
     */
    protected String path = "";
    /**
     * Empty until setAppName is called; getAppName throws while it is empty.
     */
    protected String appName = "";

    /**
     * Id sent in the analytics
     */
    public String effectId;

    protected String defaultText = "";

    /**
     * Passed to AdManager.registerAmazonAds in onCreate when Utils.isSpecialManufacturer is true.
     */
    protected String amazonAppKey = "";

    protected String extraText = "";

    /**
     * Interstitial unit loaded by saveImage.
     */
    protected String saveAdUnitId = "";

    /**
     * Interstitial unit loaded on every fifth opening counted in onCreate.
     */
    protected String interstitialAdUnitId = "";

    protected String bannerAdId = "", largeBannerAdId = "";

    /**
     * Read from the "localcreation" extra; when true the cache location comes from the extras, and
     * the PNG setting is honoured when saving and sharing.
     */
    public boolean isLocalCreation = false;

    /**
     * Taken from elapsedRealtime when a download or server job starts, so doneRunnable can report
     * how long loading took.
     */
    protected long startTime;

    /**
     * True while the image sits at cachePath/cacheFileName; onDestroy deletes that file when it is
     * set.
     */
    protected boolean savedTemp;
    /**
     * Gallery file name chosen by saveToGallery; it is kept across restarts through the saved
     * state.
     */
    protected String fileName;
    protected File imageFile;

    /**
     * Decides the start path in onCreate: a value starting with "http" is downloaded, anything
     * else leads to server processing.
     */
    protected String imageUrl;

    /**
     * Filled by imageCallback, by the extras for a local creation, or by the saved state;
     * onFinished then replaces it with the resolved directory.
     */
    protected String cachePath;
    protected String cacheFileName;

    /**
     * When true, onCreate starts neither a download nor an upload, and the retry button calls
     * retryProcessing instead of going to the network.
     */
    public boolean offlineEffect = false;

    protected String cacheUrl = null;

    /**
     * onFinished resolves the cache location off the main thread, then posts the UI update back.
     * cacheUrl keeps the unresolved location. The resolved url is split at its last '/', e.g.
     * "/data/cache/x.jpg" gives cachePath "/data/cache" and cacheFileName "x.jpg". A url with no
     * '/' makes substring(0, -1) throw.
     */
    protected ProgressListener imageProgressListener = new ProgressListener() {
        @Override
        public void onFinished() {
            // The cache fields are written on this worker thread and read later on the UI thread
            // by doneRunnable.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    cacheUrl = cachePath+"/"+cacheFileName;
                    String url = resolveImageUrl(cachePath+"/"+cacheFileName);
                    cachePath = url.substring(0, url.lastIndexOf("/"));
                    cacheFileName = url.substring(url.lastIndexOf("/") + 1);

                    imageFile = new File(cachePath, cacheFileName);

                    // Views may only be touched on the UI thread, so hiding the progress bar and
                    // running doneRunnable are posted back.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getProgressBar().setVisibility(View.GONE);

                            if (doneRunnable != null)
                                doneRunnable.run();
                        }
                    });
                }
            }).start();
        }

        @Override
        public void onProgress(float progress, boolean fromPost) {
            Utils.logDebug("onProgressUpdate", "progress: " + progress + ", fromPost: " + fromPost);
            // Progress from a post goes through updateProgress, which thins and scales it; any
            // other progress is set on the bar as is.
            if (fromPost) {
                updateProgress(Math.round(progress));
            } else {
                getProgressBar().setProgress(Math.round(progress));
                getProgressBar().invalidate();
            }
        }

        @Override
        public void setMaxProgress(int progress) {
            Utils.logDebug("setProgressMax", "progress: " + progress);
            getProgressBar().setMax(progress);
        }
    };

    /**
     * Receives where the download task put the image; both getters return null.
     */
    protected Listeners.CacheTarget imageCallback = new Listeners.CacheTarget() {
        @Override
        public void setImageUrl(String url) {
            imageUrl = url;
        }
        @Override
        public void setCachePath(String path) {
            cachePath = path;
        }
        @Override
        public void setCacheFileName(String fileName) {
            cacheFileName = fileName;
        }
        @Override
        public String getCachePath() {
            return null;
        }
        @Override
        public String getCacheFileName() {
            return null;
        }
        @Override
        public void setSavedTemp(boolean savedTemp) {
            DoneActivity.this.savedTemp = savedTemp;
        }
        @Override
        public void setImageFile(File imageFile) {
            DoneActivity.this.imageFile = imageFile;
        }
    };

    /**
     * Handed to uploader.selectServer; shows the server error dialog, then moves the screen into
     * the retry state.
     */
    protected Runnable serverProcessingRunnable = new Runnable() {
        public void run() {
            InternetUtils.showServerErrorDialog(DoneActivity.this);
            retryRunnable.run();
        }
    };

    /**
     * Shared failure state: error title, retry and close buttons shown, the subclass's showRetry
     * called; it is also handed to the download task.
     */
    protected Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            Utils.logError("DoneActivity", "Showing retry button");
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(AppResources.StringRes.error_short);

            getRetryButton().setVisibility(View.VISIBLE);
            getCloseButton().setVisibility(View.VISIBLE);

            // The bar is reset to 0 before it is hidden, so a later attempt starts from an empty
            // bar.
            getProgressBar().setProgress(0);
            getProgressBar().setVisibility(View.GONE);

            showRetry();
        }
    };

    protected Runnable imageNotFoundRunnable = new Runnable() {
        @Override
        public void run() {
            // The toast and the log dialog are shown directly; retryRunnable goes through
            // runOnUiThread, which runs it at once when already on the UI thread.
            Toast.makeText(DoneActivity.this, getString(AppResources.StringRes.error_short), Toast.LENGTH_SHORT).show();
            LogDialog.appendLog("ImageNotFound Error");
            LogDialog.showLog("Debug Error", DoneActivity.this);
            runOnUiThread(retryRunnable);
        }
    };

    protected Runnable genericErrorRunnable = new Runnable() {
        @Override
        public void run() {
            // Same as imageNotFoundRunnable, but it also reports "error_done" with effectId to
            // both analytics trackers.
            Toast.makeText(DoneActivity.this, getString(AppResources.StringRes.error_short), Toast.LENGTH_SHORT).show();
            LogDialog.appendLog("Generic Error");
            LogDialog.showLog("Debug Error", DoneActivity.this);
            Bundle bundle = new Bundle();
            bundle.putString("error", effectId);
            analytics.logEvent("error_done", bundle);
            AnalyticsTracker.sendEvent("image", "error", effectId);
            runOnUiThread(retryRunnable);
        }
    };

    protected Runnable doneRunnable = new Runnable() {
        @Override
        public void run() {
            // The title and showRetry are updated on every call; the analytics, decoding and
            // showResult happen only the first time a file exists, since done blocks repeats.
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(getString(AppResources.StringRes.nice_work));

            showRetry();

            LogDialog.showLog("Debug Work", DoneActivity.this);

            Utils.logDebug("DoneActivity" , "mImageFile " + imageFile + " done " + done);

            if (imageFile != null && !done) {
                // For example, startTime 10000 ms and now 14500 ms give 4500 ms, logged as 4.5s
                // and sent as the timing value.
                long elapsed_millis = SystemClock.elapsedRealtime() - startTime;
                Utils.logDebug("DoneActivity" , "elapsed time " + elapsed_millis / 1000.0f + "s");
                Bundle bundle = new Bundle();
                bundle.putString("done", effectId);
                analytics.logEvent("done", bundle);
                AnalyticsTracker.sendEvent("image", "done", effectId);
                AnalyticsTracker.sendTiming("item", elapsed_millis, "done", effectId);
                try {
                    BigTouchImageView btiv = getBigImageView();
                    try {
                        InputStream is = new FileInputStream(imageFile);
                        if (btiv != null)
                            btiv.setImageBitmap(android.graphics.BitmapFactory.decodeStream(is));
                    } catch (FileNotFoundException e) {
                        // A missing file is only logged; the view is still made visible and done
                        // is still set below.
                        Utils.logError("DoneActivity", "File not found " + imageFile.getAbsolutePath());
                    }

                    if (btiv != null)
                        btiv.setVisibility(View.VISIBLE);

                    done = true;
                    // Setting savedTemp here marks the cache copy for deletion in onDestroy.
                    savedTemp = true;
                    showResult();
                } catch (IllegalStateException e) {
                    Utils.logError("DoneActivity", "");
                }
            }
        }
    };
    /**
     * Replayed through onOptionsItemSelected after a successful authentication in
     * onActivityResult.
     */
    protected MenuItem selectedMenuItem;

    public abstract TextView getRetryButton();

    public abstract TextView getCloseButton();

    public abstract ProgressBar getProgressBar();
    public abstract TouchImageView getImageView();

    /**
     * When true, onCreate skips all ad setup, and saveImage and onConfigurationChanged skip their
     * ad work.
     */
    public abstract boolean isReady();

    public abstract void showAds();

    public abstract void hideAds();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set first so the views the subclass returns from its getters exist before
        // they are used below.
        setContentView(AppResources.LayoutRes.done);

        analytics = FirebaseAnalytics.getInstance(this);

        // getAppName throws here if the subclass has not set appName; the result is e.g.
        // ".../Pictures/MyApp".
        path = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                + "/" + getAppName();

        Utils.showMessage(this, getString(AppResources.StringRes.processing), Toast.LENGTH_SHORT);
        setupRetryAndCloseButtons();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(AppResources.StringRes.processing));
        }

        showProcessing();

        if (!isReady()) {
            initAds();

            if (Utils.isSpecialManufacturer())
                AdManager.registerAmazonAds(this, amazonAppKey);

            showAds();

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            int count = preferences.getInt("done_ads", 0);
            Utils.logDebug("Ads", "count: " + count);
            // count is the number of earlier openings, so stored values 5, 10, 15 load an
            // interstitial on the 6th, 11th and 16th opening; the first opening reads 0 and loads
            // none.
            if (count != 0 && count % 5 == 0) {
                AdManager.loadInterstitial(
                        this,
                        interstitialAdUnitId,
                        AdManager.createInterstitialListener(this));
            }

            count++;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("done_ads", count);
            editor.apply();
        }

        Bundle b = getIntent().getExtras();
        if (b != null) {
            effectId = b.getString("effid");
            isLocalCreation = b.getBoolean("localcreation", false);
        }

        Utils.logDebug("DoneActivity" , "Effid " + effectId);

        // Saved state is applied after the extras, so after a restart effid and the other stored
        // fields come from the bundle.
        restoreSavedState(savedInstanceState);

        // For a local creation the cache location from the extras replaces any restored one, and
        // savedTemp marks the file as present.
        if (isLocalCreation) {
            savedTemp = true;
            if (b != null) {
                cacheFileName = b.getString("cachefileName");
                cachePath = b.getString("cachepath");
            }

            Utils.logDebug("DoneActivity" , "Load local " + cachePath + "/" + cacheFileName);
        }

        // The image is already on disk, so nothing is downloaded or processed and doneRunnable
        // shows it at once.
        if (saved || savedTemp) {
            // getImagePath returns null only when both saved and savedTemp are false, which this
            // branch rules out.
            imageFile = new File(getImagePath());
            if (offlineEffect)
                imageUrl = getImagePath();

            doneRunnable.run();
            Utils.logDebug("DoneActivity" , "Loading image " + imageFile);
        } else {
            // For an offline effect nothing is started here; the retry button later calls
            // retryProcessing.
            if (offlineEffect) {
                Utils.logDebug("DoneActivity", "DoneActivity offline effect!!!");
            } else {
                startTime = SystemClock.elapsedRealtime();

                Utils.logDebug("DoneActivity" , "image_url: " + imageUrl);

                // At this point imageUrl holds whatever the saved state or the subclass put in it;
                // a null value takes the server branch.
                if (imageUrl != null && imageUrl.startsWith("http")) {
                    Utils.logDebug("DoneActivity" , "Downloading image " + imageUrl);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RemoteImagePoster.ImageDownloadTask task = new RemoteImagePoster.ImageDownloadTask(
                                    DoneActivity.this, getAppName(), imageProgressListener, imageCallback, retryRunnable);

                            task.execute(imageUrl);
                        }
                    });
                } else {
                    Utils.logDebug("DoneActivity", "Processing in server");
                    getSupportActionBar().setTitle(getString(AppResources.StringRes.processing));
                    showProcessing();
                    if (uploader == null) {
                        Utils.logError("DoneActivity" , "ERROR uploadPhoto not implemented");
                        throw new IllegalStateException();
                    } else {
                        processingOnServer = false;

                        // The thread is kept in uploadThread so onDestroy can interrupt it.
                        uploadThread = new Thread(null, uploader.selectServer(serverProcessingRunnable), "selectServerThread");
                        uploadThread.start();
                    }
                }
            }
        }
    }

    protected abstract String resolveImageUrl(String url);

    public abstract void initAds();

    /**
     * Keys must match the ones written in onSaveInstanceState; the subclass's restoreState runs
     * last so it can read the same bundle.
     */
    private void restoreSavedState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            imageUrl = savedInstanceState.getString("image_url");
            saved = savedInstanceState.getBoolean("saved", false);
            fileName = savedInstanceState.getString("fileName");
            // Replaces the gallery directory computed in onCreate with the stored one.
            path = savedInstanceState.getString("path");
            savedTemp = savedInstanceState.getBoolean("saved_temp", false);
            cacheFileName = savedInstanceState.getString("cachefileName");
            cachePath = savedInstanceState.getString("cachepath");
            effectId = savedInstanceState.getString("effid");

            restoreState(savedInstanceState);
        }
    }

    protected abstract void restoreState(Bundle savedInstanceState);

    /**
     * Writes the same keys restoreSavedState reads, then lets the subclass add its own before the
     * framework saves the view state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Utils.logDebug("onSaveInstanceState", "ENTRO");
        outState.putString("image_url", imageUrl);
        outState.putBoolean("saved", saved);
        outState.putString("fileName", fileName);
        outState.putString("path", path);
        outState.putBoolean("saved_temp", savedTemp);
        outState.putString("cachefileName", cacheFileName);
        outState.putString("cachepath", cachePath);
        outState.putString("effid", effectId);

        saveState(outState);

        super.onSaveInstanceState(outState);
    }

    protected abstract void saveState(Bundle outState);

    private Thread uploadThread;
    protected FirebaseAnalytics analytics;

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        if (appName.equals(""))
            throw new IllegalStateException("AppName not established!");

        return appName;
    }

    /**
     * Stored by share so doShare, which may run later from onRequestPermissionsResult, still has
     * it.
     */
    private String authority;

    /**
     * Retry either calls retryProcessing for offline effects or, when online, downloads imageUrl
     * again if it contains one of two host markers and otherwise restarts server selection; with
     * no connection it only shows a dialog and keeps the buttons.
     */
    private void setupRetryAndCloseButtons() {
        if (getRetryButton() != null)
            getRetryButton().setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (offlineEffect) {
                        getRetryButton().setVisibility(View.GONE);
                        getCloseButton().setVisibility(View.GONE);

                        showProcessing();

                        if (getSupportActionBar() != null)
                            getSupportActionBar().setTitle(getString(AppResources.StringRes.processing));

                        retryProcessing();
                    }
                    else {
                        if (!InternetUtils.isInternetConnected(DoneActivity.this))
                            InternetUtils.showNoInternetDialog(DoneActivity.this);
                        else {
                            getRetryButton().setVisibility(View.GONE);
                            getCloseButton().setVisibility(View.GONE);

                            showProcessing();

                            if (getSupportActionBar() != null)
                                getSupportActionBar().setTitle(getString(AppResources.StringRes.processing));

                            if (imageUrl != null && isLocalServerUrl(imageUrl)) {
                                RemoteImagePoster.ImageDownloadTask task = new RemoteImagePoster.ImageDownloadTask(
                                        DoneActivity.this, getAppName(), imageProgressListener, imageCallback, retryRunnable);

                                task.execute(imageUrl);
                            } else {
                                // This thread is not stored in uploadThread, so onDestroy does not
                                // interrupt it.
                                Thread t = new Thread(null, uploader.selectServer(serverProcessingRunnable), "selectServerThread");
                                t.start();
                            }
                        }
                    }
                }

                private boolean isLocalServerUrl(String image_url) {
                    return (image_url.contains("photoeditorhost") ||
                            image_url.contains("vendorhost"));
                }
            });

        if (getCloseButton() != null)
            getCloseButton().setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Ads are hidden and shown again 250 ms after the change, and only when isReady is false.
        View ads = findViewById(AppResources.IdRes.ad_done);
        if (ads != null)
            ads.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DoneActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isReady()) {
                                hideAds();

                                showAds();
                            }
                        }
                    });
                }
            }, 250);

        // The zoom is reset only once the image is in the cache, which is when savedTemp is set.
        if (savedTemp)
            getImageView().resetZoom();
    }

    protected abstract void showProcessing();

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops a server selection still running from onCreate.
        if (uploadThread != null)
            uploadThread.interrupt();

        if (uploader != null)
            uploader.detachContext();

        try {
            hideAds();
        } catch(Throwable t){
            Utils.logException(t);
        }

        // The cache copy is deleted whenever savedTemp is set, including files handed in for local
        // creations. A gallery copy made by saveToGallery lives under path and is kept. A null
        // cacheFileName makes File throw a NullPointerException, which is caught here.
        try {
            if (savedTemp) {
                File file = new File(cachePath, cacheFileName);
                file.delete();
                savedTemp = false;
            }
        } catch (NullPointerException e) {
            Utils.logError("go","Null pointer in delete savedtemp ??");
            Utils.logException(e);
        }
        visible = false;
    }

    protected abstract void showRetry();

    protected abstract void showResult();

    protected abstract void retryProcessing();

    /**
     * Picks the gallery copy when saved is set, otherwise the cache copy when savedTemp is set,
     * otherwise toasts and returns null; e.g. saved false, savedTemp true, cachePath "/c",
     * cacheFileName "a.jpg" give "/c/a.jpg".
     */
    public String getImagePath() {
        Utils.logDebug("DoneActivity", "Saved? "+saved+" - saved_temp? "+savedTemp);

        String tmp_path, tmp_fileName;
        if (!saved && savedTemp) {
            tmp_path = cachePath;
            tmp_fileName = cacheFileName;
        } else if (saved) {
            tmp_path = path;
            tmp_fileName = fileName;
        } else {
            Toast.makeText(this, "ERROR: NOT SAVED IMAGE", Toast.LENGTH_SHORT).show();
            Utils.logError("DoneActivity", "Returned getImagePath NULL!");
            return null;
        }

        Utils.logDebug("DoneActivity", "Returned getImagePath "+tmp_path+"/"+tmp_fileName);
        return tmp_path+"/"+tmp_fileName;
    }


    /**
     * Does nothing until the image is done. Request code 200 routes the permission result back to
     * saveToGallery.
     */
    public void saveImage() {
        if (done) {
            // The save interstitial is loaded even when the image was already saved.
            if (!isReady())
                AdManager.loadInterstitial(
                        this,
                        saveAdUnitId,
                        AdManager.createInterstitialListener(this));

            if (!saved) {
                if (PermissionUtils.hasWriteStoragePermission(this))
                    saveToGallery();
                else
                    PermissionUtils.requestWriteStoragePermission(this, 200);
            } else
                Toast.makeText(this, getString(AppResources.StringRes.already_saved), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * authority must name a FileProvider that can serve the chosen file, or
     * FileProvider.getUriForFile throws in doShare; request code 210 routes the permission result
     * to doShare.
     */
    public void share(@NonNull String authority) {
        this.authority = authority;
        if (done) {
            if (!(savedTemp || saved)) {
                // Neither flag is set here, so getImagePath returns null and the logged and shown
                // path reads "null".
                Utils.logError("save", "ERROR SHARE in saving " + getImagePath());
                Toast.makeText(this, "ERROR SHARE in saving " + getImagePath(), Toast.LENGTH_SHORT).show();
            } else if (PermissionUtils.hasWriteStoragePermission(this))
                doShare();
            else
                PermissionUtils.requestWriteStoragePermission(this, 210);
        }
    }

    private void saveToGallery() {
        Bundle bundle = new Bundle();
        bundle.putString("save", effectId);
        analytics.logEvent("save_done", bundle);
        AnalyticsTracker.sendEvent("image", "save", effectId);

        // PNG is used only when the setting is "PNG" and the image is a local creation; a
        // downloaded image with the PNG setting is still saved as "jpg".
        final String format = (SettingsFragment.readImageFormat(this).equals("PNG") && isLocalCreation)?"png":"jpg";
        // Builds a file name in path that does not clash with an existing one, using the app name
        // and the chosen format.
        fileName = FileSaver.buildUniqueFileName(this, path, getAppName(), format);
        // saved takes the result of the copy from the cache location, so getImagePath points to
        // the gallery copy only when the copy succeeded.
        saved = FileSaver.saveCachedFile(this, cachePath, cacheFileName, path, fileName, true);

        Utils.logInfo("save", "saved? " + saved + " path " + getImagePath());
    }

    private void doShare() {
        Bundle bundle = new Bundle();
        bundle.putString("share", effectId);
        analytics.logEvent("share_done",bundle);
        AnalyticsTracker.sendEvent("image", "share", effectId);

        Intent share = new Intent(Intent.ACTION_SEND);

        // The MIME type follows the same rule as the format chosen in saveToGallery.
        if (SettingsFragment.readImageFormat(this).equals("PNG") && isLocalCreation) {
            share.setType("image/png");
        }
        else
            share.setType("image/jpeg");

        // getImagePath chooses the gallery copy when saved is set, otherwise the cache copy.
        Uri uri = FileProvider.getUriForFile(getApplicationContext(), authority, new File(getImagePath()));
        Utils.logDebug("DoneActivity", "uri: " + uri);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the app chosen in the chooser read the content URI without storage permission of
        // its own.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share,
                getString(AppResources.StringRes.share)));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Utils.logDebug("DoneActivity", "requestCode: " + requestCode + ", permissions: " + permissions.toString() + ", grantResults: " + grantResults.toString());
        // A denial shows the rejected dialog whatever the request code.
        if (PermissionUtils.isWriteGranted(grantResults)) {
            switch (requestCode) {
                case 200:
                    saveToGallery();
                    break;
                case 210:
                    doShare();
                    break;
                default:
                    break;
            }
        }
        else
            PermissionUtils.showWriteRejectedDialog(this);
    }

    private int lastProgress;
    /**
     * Ignores odd values and values not above lastProgress, then scales by 0.3: 40 sets the bar to
     * 12 and lastProgress to 12, after which 41 is skipped and 42 sets 13.
     */
    protected void updateProgress(int progress) {
        if (progress > lastProgress && progress % 2 == 0) {
            progress = Math.round(progress * 0.3f);
            getProgressBar().setProgress(progress);
            lastProgress = progress;
            // postInvalidate can be called from any thread, unlike invalidate.
            getProgressBar().postInvalidate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        onPauseHook();
    }

    public abstract void onPauseHook();

    @Override
    protected void onResume() {
        super.onResume();

        onResumeHook();
    }

    public abstract void onResumeHook();

    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        visible = false;

    }

    @Override
    public boolean isActive() {
        return visible;
    }

    ProgressDialog progressDialog;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK)
            if (requestCode == 101) {
                // On API 21 and above the dialog uses the app's alert dialog theme.
                if (AppConfig.sdkVersion >= 21)
                    progressDialog = new ProgressDialog(DoneActivity.this, AppResources.StyleRes.Theme_AlertDialogStyle);
                else
                    progressDialog = new ProgressDialog(DoneActivity.this);
                progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                progressDialog.setMessage(getString(AppResources.StringRes.loading));
                progressDialog.show();

                CommunityFragment.verifyAuthenticationResult(DoneActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        if (selectedMenuItem != null)
                            onOptionsItemSelected(selectedMenuItem);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                    }
                }, data);

                super.onActivityResult(requestCode, resultCode, data);
            }
            else if (requestCode == 118) {
                Intent viewIntent =
                        new Intent("android.intent.action.VIEW", Uri.parse(Utils.buildCommunityUrl(Utils.getAppNameLower(getPackageName())) + "like=0"));
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                viewIntent.setPackage(this.getPackageName());
                startActivity(viewIntent);
                finish();
            }
    }

    /**
     * May return null; doneRunnable checks for null before decoding into it.
     */
    protected abstract BigTouchImageView getBigImageView();
}
