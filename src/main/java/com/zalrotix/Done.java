/*
 * Shows the output of a photo effect and offers save, share, square crop, community submission,
 * print order, wallpaper and hand-off actions on it. An offline effect runs on the device:
 * readIntentExtras takes the parcelled task manager and selected photo, startTask parses the
 * effect asynchronously, onEffectLoaded applies parameters and queues the task, onProgress drives
 * the bar, and onPath copies the output into the cache and runs doneRunnable. An online effect
 * instead gets an ImageUploader, created before super.onCreate. Most menu actions do nothing until
 * the inherited done flag is true, and showResult reveals the save and share items once a result
 * exists. When isReady is false, ads are shown and output images get a watermark by default.
 */
package com.zalrotix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.obvotra.components.activities.DoneActivity;
import com.obvotra.components.cache.FileSaver;
import com.obvotra.components.community.CommunityFragment;
import com.obvotra.components.community.NewCreationActivity;
import com.obvotra.components.dialogs.RelatedEffectsDialog;
import com.obvotra.components.images.FrameAnimator;
import com.obvotra.components.images.byakugallery.BigTouchImageView;
import com.obvotra.components.utils.AdManager;
import com.obvotra.components.utils.AnalyticsTracker;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.SendOrderToPrint;
import com.obvotra.components.utils.ShareHelper;
import com.obvotra.components.utils.Utils;
import com.obvotra.components.views.TouchImageView;
import com.valrotro.R;

import io.zentevan.ipvm.CropActivity;
import io.zentevan.ipvm.EffectListener;
import io.zentevan.ipvm.Ipvm;
import io.zentevan.taskmanager.OfflineCallback;
import io.zentevan.taskmanager.OfflineEffect;
import io.zentevan.taskmanager.OfflineParser;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parse callback (onEffectLoaded) and the task callbacks (progress, path, error, cancel) all
 * arrive here through the two interfaces and end in the base class's doneRunnable or
 * retryRunnable.
 */
@SuppressLint("NewApi")
public class Done extends DoneActivity implements EffectListener,
	OfflineCallback {
	
	/**
	 *  The options for the current effect
	 */
	OptionsBox effectConfig;
	
	/**
	 * The runnable that shows the please wait toast
	 */
	private Runnable bigImageWaitToast = new Runnable() {
		// Posted with runOnUiThread from onEffectLoaded, so the Toast is built on the UI thread
		// whichever thread delivers that callback.
		public void run() {
			Toast.makeText(Done.this,
					R.string.big_image_please_wait,
					Toast.LENGTH_LONG).show();
		}
	};
	
	/**
	 * The taskmanager, used to run the effects
	 */
	private EffectTaskManagerSP taskManager;
	
	/**
	 * The selected photo (if offline effect)
	 */
	private String selectedPhoto = null;

	/**
	 * Whether the watermark is added to the output images
	 */
	private boolean watermark = !isReady();

	/**
	 * Both stay null until onCreateOptionsMenu runs, which is why showResult checks them before
	 * use.
	 */
	private MenuItem shareMenuItem;
	private MenuItem saveMenuItem;
	
	/**
	 * The dialog containing the related effects
	 */
	private RelatedEffectsDialog relatedEffectsDialog;

	/**
	 * Set only by showBannerById; it stays null in the full flavor and on the special-manufacturer
	 * branch, and it is what hideAds and the pause and resume hooks pass to AdManager.
	 */
	private AdView adView;

    private Button finishRefilterButton;
    /**
     * True when the default shared preferences hold any refilter_type value. It is read once in
     * onCreate and chooses the featured item's title and whether the finish button can appear.
     */
    private boolean refilterMode;

	@Override
	public void initAds() {
		// Fills the ad unit fields kept by the base class; the interstitial and save units get the
		// same value.
		bannerAdId = "ca-app-pub-0000000000000000/0000000001";
		largeBannerAdId = "ca-app-pub-0000000000000000/0000000002";
		interstitialAdUnitId = "ca-app-pub-0000000000000000/0000000003";
		saveAdUnitId = "ca-app-pub-0000000000000000/0000000003";
		amazonAppKey = "49c29e292f5939098e9f292217ebd406";
	}
	
	@Override
	public void onDestroy() {
		// Only online effects create an uploader, so it is null for offline effects and there is
		// nothing to cancel.
		if(uploader != null)
			uploader.cancel();
		super.onDestroy();
	}

	/**
	 * Copies the image into the cache with the watermark added, when a watermark is needed
	 */
	@Override
	protected String resolveImageUrl(String imageUrl) {
		String image_url;
		// With a watermark and a cache directory, a watermarked copy is written under a unique jpg
		// name in the cache and that path is returned. Otherwise the input path comes back
		// unchanged.
		if (watermark) {
			File dir = Utils.getCacheDirectory(this);
			if (dir != null) {
				String cachepath = Utils.getCacheDirectory(this).getAbsolutePath();
				String cachefileName = FileSaver.getUniqueFileName(this, cachepath, getAppName(), "jpg");
				image_url = cachepath + "/" + cachefileName;
				Utils.logDebug("DoneActivity", "image_url: " + image_url);
				Ipvm.addWatermark(this, imageUrl, Utils.getWatermarkPath(this), image_url);
				// imageUrl stays: cacheUrl names it as the copy without watermark (Instagram crop).
				return image_url;
			}
		}
		image_url = imageUrl;
		return image_url;
	}

    /**
     * Set by onConfigurationChanged; after a rotation, back presses finish directly instead of
     * running the exit transition.
     */
    private boolean configChanged = false;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Fetched first because the uploader below is built with it.
		effectConfig = OptionsBox.getInstance(this);
		
		// Set before readIntentExtras, which uses getAppName to name the cache copy of the preview
		// file.
		setAppName("ZalroTix");
		
		// Must run before the uploader check, since it sets offlineEffect, taskManager and
		// watermark from the intent.
		readIntentExtras();
		
		// Offline effects leave uploader null, and onDestroy relies on that check.
		if (!offlineEffect) {
			uploader = new ImageUploader(this, effectConfig, getAppName(), imageProgressListener,
					 imageCallback, genericErrorRunnable, imageNotFoundRunnable);
		}
		
		super.onCreate(savedInstanceState);

        finishRefilterButton = (Button) findViewById(R.id.button_finish_refilter);

        finishRefilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                params.putString("refilter_finish_button_press", effectId);
                analytics.logEvent("Refilter", params);
                AnalyticsTracker.sendEvent("refilter", "refilter_finish_button_press", effectId);

                // This reuses the share_to_featured handler through selectedMenuItem, which is assigned in
                // onCreateOptionsMenu, so it relies on the menu having been created before the
                // button is pressed.
                onOptionsItemSelected(selectedMenuItem);
            }
        });

        // Any stored refilter_type, even an empty string, turns refilter mode on; only a missing
        // key turns it off.
        refilterMode = PreferenceManager.getDefaultSharedPreferences(this).getString("refilter_type", null) != null;
        Utils.logDebug("DoneActivity", "refilter_mode: " + refilterMode);
		
		// Processing starts only when no copy exists yet. If readIntentExtras already copied an
		// output_file preview, savedTemp is true and the effect is not run again.
		if(offlineEffect && !savedTemp && !saved)
			startTask(selectedPhoto);
											
		if (AppConfig.sdkVersion >= 21)
			postponeEnterTransition();

        final View decor = getWindow().getDecorView();
        // The listener removes itself on the first pre-draw, so the postponed transition starts
        // once, when the window is about to draw; returning true lets that frame draw.
        decor.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                decor.getViewTreeObserver().removeOnPreDrawListener(this);
                if (AppConfig.sdkVersion >= 21)
                    startPostponedEnterTransition();
                return true;
            }

        });
	}
	
	/**
	 * Restarts the task for the selected photo
	 */
	@Override
	public void retryProcessing() {
		// Reruns the whole parse and task sequence with the same photo after a cancel or error.
		startTask(selectedPhoto);
	}

	/**
	 * Prepares the taskmanager and starts parsing the offline effect
	 */
	private void startTask(String photo_path) {

		// The context and listeners are attached before checks are enabled and parsing starts, so
		// every task callback lands on this activity.
		taskManager.attachContext(this, this);

		taskManager.enableTaskCheck();

		// The parse result comes back through onEffectLoaded, which queues the actual task.
		new OfflineParser().parseAsync(this, effectConfig.effectOption,  this);
	}
	
	/**
	 * Reads the extras from the intent
	 */
	private void readIntentExtras() {
		// Without extras nothing is read, so taskManager stays null and the offline path cannot
		// start.
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			
			offlineEffect = extras.getBoolean("offline_effect", false);
			selectedPhoto = extras.getString("selected_photo", null);
			// An explicit watermark extra overrides the flavor default; without it, a build where
			// isReady is false watermarks.
			watermark = extras.getBoolean("watermark", !isReady());

			Utils.logDebug("DoneActivity", "selected_photo: " + selectedPhoto);
			Utils.logDebug("DoneActivity", "offline_effect: " + offlineEffect);

			// startTask and onEffectLoaded use this directly, so an offline launch needs this
			// extra.
			taskManager = extras.getParcelable("effectTaskManager");

			imageUrl = extras.getString("output_link");
			Utils.logDebug("DoneActivity", "getIntentOption image_url: " + imageUrl);
			String preview_file = extras.getString("output_file");
			// The copy without watermark; the print order and the square crop prefer it over the
			// watermarked image.
			cacheUrl = extras.getString("output_file_ww");


			Utils.logDebug("DoneActivity", "preview_file " + preview_file);
			// The preview is copied under a unique cache name. savedTemp becomes true only when
			// the copy succeeds; after an IOException it stays false, and the add_effect, add_text
			// and merge_collage actions then show their error toasts.
			if (preview_file != null) {
				cachePath = Utils.getCacheDirectory(this).getAbsolutePath();
				cacheFileName = FileSaver.getUniqueFileName(this, cachePath, getAppName(), "jpg");
				try {
					FileSaver.copyFile(new File(preview_file), new File(cachePath, cacheFileName));
					Utils.logDebug("DoneActivity", "cachefilename " + cachePath + "/" + cacheFileName);

					savedTemp = true;
				} catch (IOException ex) {
					Utils.logErrorWithThrowable("DoneActivity", "IOexception copying " + preview_file + " to " + cachePath + "/" + cacheFileName, ex);
				}
			}
		}
	}

	@Override
	public void onEffectLoaded(OfflineEffect offline) {
		// A null effect means parsing failed. It is only logged, and no retry is started from
		// here.
		if (offline != null) {
			Utils.logDebug("DoneActivity", "parsed oe correctly " + offline);

			Map<String, String> params = taskManager.params;
			// Parameters carried in the task manager replace the effect's values only when there
			// is at least one; an empty or null map keeps the parsed defaults.
			if (params != null && params.size() > 0) {
				offline.setParamValues(params);
			}
			// The check is strict: a result size of 3000 shows the wait toast, while exactly 2500
			// does not.
			if (taskManager.getResultSize() > 2500) {
				runOnUiThread(bigImageWaitToast);
			}

			// The parsed effect must be set before addTask queues the work that will use it.
			taskManager.setEffectConfig(offline);

			taskManager.addTask();
		} else {
			Utils.logError("DoneActivity", "failed oe parsing!!");
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The save and share items follow done here, so before a result they stay hidden until
		// showResult makes them visible.
		getMenuInflater().inflate(R.menu.save, menu);
		
		menu.findItem(R.id.share_more).setTitle(R.string.share);

        menu.findItem(R.id.add_effect).setTitle(R.string.use_in_other);
		
		saveMenuItem = menu.findItem(R.id.save);
		shareMenuItem =  menu.findItem(R.id.menu_share);

        // Stored so the refilter finish button can trigger this same item through
        // onOptionsItemSelected.
        selectedMenuItem = menu.findItem(R.id.share_to_featured);
        if (refilterMode) {
            selectedMenuItem.setTitle(R.string.refilter_finish);
        } else {
            selectedMenuItem.setTitle(R.string.submit_public_community);
        }

		Utils.logDebug("DoneActivity", "Menusave: " + saveMenuItem + ", menushare: " + shareMenuItem);
		
		saveMenuItem.setVisible(done);
		shareMenuItem.setVisible(done);

        Utils.logDebug("DoneActivity", "refilter_mode: " + refilterMode);
        // The button shows only when a result exists and refilter mode is on.
        finishRefilterButton.setVisibility(done && refilterMode ? View.VISIBLE : View.GONE);

		Utils.logDebug("DoneActivity", "done: " + done);

		if (!Utils.isSpecialManufacturer()) {
			menu.findItem(R.id.menu_wallpaper).setVisible(true);
		}
		else {
			menu.findItem(R.id.menu_wallpaper).setVisible(false);
		}
		
		// When isReady is false, alwaysHd is forced off on effectConfig each time the menu is
		// built, whatever value it held.
		if(!isReady())
			effectConfig.alwaysHd=false;
		
		if(effectConfig.alwaysHd){
			Utils.logInfo("tag","el hd is enabled");
			
		}
		
		// Returning true lets the menu be shown.
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		configChanged = true;
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// After a configuration change the activity closes at once. Otherwise, on API 21+, the
		// shared-element exit runs before the normal back handling.
		if(configChanged){
			finish();
		}
		else{
			if (AppConfig.sdkVersion >= 21)
				supportFinishAfterTransition();
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Utils.logInfo("DoneActivity", "item selected " + item.getTitle());
		// Every branch falls through to returning true, so every item counts as handled, even ones
		// without a case or whose action was skipped because done is false.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.save:
			saveImage();
			break;
		case R.id.share_more:
			// Sharing is skipped without any message when no provider authority resolves.
			String authority = Utils.getShareProviderAuthority(this);
			if (authority != null)
				share(authority);
			break;
		case R.id.share_instagram:			
			try {
				// Requests a 1:1 crop copied to the clipboard. The result comes back in
				// onActivityResult under request code 1000.
				Intent intent = new Intent(this, CropActivity.class);
				Utils.logDebug("DoneActivity", "CROP selected photo " + getImagePath());

				// Offline runs crop the task manager's result path; otherwise the watermark-free
				// cacheUrl is used.
				if(taskManager!=null){
					intent.setData(Uri.fromFile(new File(taskManager.getResultPath())));
				}
				else {
					intent.setData(Uri.fromFile(new File(cacheUrl)));
				}
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("clipboard", true);

				startActivityForResult(intent, 1000);

			} catch (NullPointerException e) {
				Utils.logException(e);
			}
			break;
		case R.id.share_to_featured:
			if (done) {
				// authHeadersAsk runs off the UI thread. Only when it returns headers does the
				// code switch back to start NewCreationActivity with request code 118.
				new Thread(new Runnable() {

					@Override
					public void run() {
						LinkedHashMap<String, String> headers = CommunityFragment
								.authHeadersAsk(Done.this, null, null, -100, true, true);

						if (headers != null) {
							Done.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {

									// Clears the photo path in effectConfig before leaving for the
									// community screen.
									effectConfig.setPhotoPath("");

									Intent featured_intent = new Intent(Done.this,
											NewCreationActivity.class);

									// Offline results are local files flagged for upload. Online
									// results pass the remote imageUrl, which needs no upload.
									if (offlineEffect) {
										featured_intent.putExtra("upload", true);
										featured_intent.putExtra("image", getImagePath());
										featured_intent.putExtra("original_image", selectedPhoto);
										featured_intent.putExtra("effid", effectId);

									} else {
										Utils.logDebug("DoneActivity", "image_url: " + imageUrl);
										featured_intent.putExtra("image", imageUrl);

										featured_intent.putExtra("original_image", selectedPhoto);
										featured_intent.putExtra("effid", effectId);
									}

									startActivityForResult(featured_intent, 118);
								}
							});
						}
					}
				}).start();
			}
			break;
		case R.id.order:
			if (done) {
				Bundle params_order = new Bundle();
				params_order.putString("order_print", "");
				analytics.logEvent("Order", params_order);
				AnalyticsTracker.sendEvent("image", "order_print", "");

				Intent order_intent = new Intent(this, SendOrderToPrint.class);

				order_intent.putExtra("effid", effectId);

				if (offlineEffect) {
					order_intent.putExtra("upload", true);
					// Prefers the copy without watermark; a null or empty cacheUrl falls back to
					// getImagePath.
					if (cacheUrl != null && !cacheUrl.equals("")) {
						order_intent.putExtra("selected_work", cacheUrl);
					} else {
						order_intent.putExtra("selected_work", getImagePath());
					}
				} else {
					order_intent.putExtra("selected_work", imageUrl);
				}

				startActivity(order_intent);
			}
			break;
		case R.id.related_effects:
			// Created once and reused on later taps; onPause dismisses it.
			if(relatedEffectsDialog==null)
				relatedEffectsDialog = new RelatedEffectsDialog(Done.this,effectId, "zalrotix");
			relatedEffectsDialog.show();
			break;
		case R.id.menu_wallpaper:
			if(done) {
				// The toast and analytics depend on the boolean returned by setWallpaper.
				boolean ok = ShareHelper.setWallpaper(this, getImagePath());
				if (ok) {
					Bundle params = new Bundle();
					params.putString("set_wallpaper", "");
					analytics.logEvent("Wallpaper", params);
					AnalyticsTracker.sendEvent("image", "set_wallpaper", "");

					Toast.makeText(this, getString(R.string.wallpaper_set), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, getString(R.string.wallpaper_error), Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.add_effect:
			if(done) {
				// The hand-off needs a local copy, from either savedTemp or saved; without one,
				// only an error is logged and shown.
				if((!savedTemp && !saved)){
					Utils.logError("save", "ERROR in saving "+getImagePath());
					Toast.makeText(this, "ERROR in saving "+getImagePath(), Toast.LENGTH_SHORT).show();
				} else {
					ShareHelper.shareToZalroTix(this, getImagePath(), Utils.getShareProviderAuthority(this), false);
				}
			}
			break;
		case R.id.add_text:
			if(done) {
				// Same local-copy requirement as add_effect, for the text hand-off.
				if((!savedTemp && !saved)){
					Utils.logError("save", "ERROR TEXT in saving "+getImagePath());
					Toast.makeText(this, "ERROR TEXT in sending "+getImagePath(), Toast.LENGTH_SHORT).show();
				} else {
					ShareHelper.shareToSuperBanner(this, getImagePath(), Utils.getShareProviderAuthority(this), false);
				}
			}
			break;
		case R.id.merge_collage:
			if(done) {
				// Same local-copy requirement as add_effect, for the collage hand-off.
				if((!savedTemp && !saved)){
					Utils.logError("save", "ERROR COLLAGE in saving "+getImagePath());
					Toast.makeText(this, "ERROR COLLAGE in sending "+getImagePath(), Toast.LENGTH_SHORT).show();
				} else {
					ShareHelper.shareToPaintle(this, getImagePath(), Utils.getShareProviderAuthority(this), false);
				}
			}
			break;
		}

		return true;
	}
	
	/**
	 * Kept as a field so showRetry can stop the frame animation that showProcessing started.
	 */
	private FrameAnimator.FrameAnimation animator;

	
	@Override
	protected void showProcessing() {
		// Start the spinner above the overlay to show user that image is
		// processing
		ImageView animImg = (ImageView)findViewById(R.id.animation);
		// From API 10 the 22-frame animation runs over the overlay. Older versions show the static
		// progress_circle instead; both show the progress bar.
		if (AppConfig.sdkVersion >= 10){		
			if (animImg != null)
				animImg.setVisibility(View.VISIBLE);
			
			int[] frames = {R.drawable.f1, R.drawable.f2, R.drawable.f3,
	                R.drawable.f4, R.drawable.f5, R.drawable.f6,
	                R.drawable.f7, R.drawable.f8, R.drawable.f9,
	                R.drawable.f10, R.drawable.f11, R.drawable.f12,
	                R.drawable.f13, R.drawable.f14, R.drawable.f15,
	                R.drawable.f16, R.drawable.f17, R.drawable.f18,
	                R.drawable.f19, R.drawable.f20, R.drawable.f21,
	                R.drawable.f22};
			
			animator = FrameAnimator.getInstance().newAnimator(animImg, frames, 30);
			animator.start();

			getProgressBar().setVisibility(View.VISIBLE);
		} else {
			View progress_circle = findViewById(R.id.progress_circle);
			if (animImg != null)
				animImg.setVisibility(View.GONE);
			if (progress_circle != null)
				progress_circle.setVisibility(View.VISIBLE);
			getProgressBar().setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void showRetry() {
		// Undoes showProcessing for each API branch: the animation is stopped and hidden on API
		// 10+, and progress_circle is hidden on older versions.
		if (AppConfig.sdkVersion >= 10){
			if(animator != null)
				animator.stop();
			View animImg =findViewById(R.id.animation);
			if(animImg!=null)
				animImg.setVisibility(View.GONE);
			
			getProgressBar().setVisibility(View.GONE);
		} else {
			View progress_circle = findViewById(R.id.progress_circle);
			if (progress_circle != null)
				progress_circle.setVisibility(View.GONE);
		}
	}

	@Override
	public TextView getRetryButton() {
		return (TextView) findViewById(R.id.retry);
	}

	@Override
	public TextView getCloseButton() {
		return (TextView) findViewById(R.id.cancel);
	}
	
	@Override
	public ProgressBar getProgressBar() {
		return (ProgressBar) findViewById(R.id.progressbar);
	}

	@Override
	public TouchImageView getImageView() {
		return (TouchImageView) findViewById(R.id.finished_image);
	}
	
	@Override
	protected BigTouchImageView getBigImageView() {
		return (BigTouchImageView) findViewById(R.id.big_finished_image);
	}

	@Override
	public boolean isReady() {
		// False in the non-full flavor. This drives the watermark default, the ads, and alwaysHd
		// being forced off.
		return !BuildFlags.isNotFullFlavor;
	}
	@Override
	public void showAds() {
		if (!isReady()) {

			// On special manufacturers the alternate banner uses the large banner id and does not
			// set adView.
			if (!Utils.isSpecialManufacturer()) {
				adView = AdManager.showBannerById(this, R.id.fr, R.id.ad_done, bannerAdId);
			} else {
				AdManager.showAmazonBannerById(this, R.id.fr, R.id.ad_done, largeBannerAdId);
			}
		}
	}

	@Override
	public void hideAds() {
		if (!isReady()) {
			AdManager.clearAdLayoutById(this, R.id.ad_done, adView);
		}
	}
	
	@Override
	protected void showResult() {
		Utils.logDebug("DoneActivity", "Menusave: " + saveMenuItem + ", menushare: " + shareMenuItem);
		// The menu may not exist yet when the result arrives, so both items are checked first.
		// supportInvalidateOptionsMenu then rebuilds the menu, and onCreateOptionsMenu reapplies
		// visibility from done.
		if(saveMenuItem != null && shareMenuItem != null){
			saveMenuItem.setVisible(true);
			shareMenuItem.setVisible(true);
		}
		if(finishRefilterButton != null && refilterMode){
			finishRefilterButton.setVisibility(View.VISIBLE);
		}
		supportInvalidateOptionsMenu();
	}
	
	@Override
	protected void onPause() {
		// Dismissed so the dialog is not left showing while the activity is paused.
		if(relatedEffectsDialog != null){
			relatedEffectsDialog.dismiss();
		}
		super.onPause();
	}
	
	@Override
	public void onPauseHook() {
		if (!isReady()) {
			AdManager.pauseAd(this.adView);
		}
	}
	
	@Override
	public void onResumeHook() {
		if (!isReady()) {
			AdManager.resumeAd(this.adView);
		}
	}
	
	/**
	 * Nothing extra is saved; a recreated activity reads its values again from the intent in
	 * readIntentExtras.
	 */
	@Override
	protected void saveState(Bundle outState) {
	}

	@Override
	protected void restoreState(Bundle savedInstanceState) {
	}
	
	@Override
	public void onProgress(float progress) {
		// A fraction is scaled to percent, for example 0.437 becomes Math.round(43.7) = 44, which
		// is the value setProgress receives below.
		Utils.logDebug("DoneActivity", "update progress task_id progress " + Math.round(progress * 100.0F) + " max " + getProgressBar().getMax());
		if (AppConfig.debugMode) {
			// In debug mode only, logs the allocated native heap over the total native heap, both
			// in megabytes.
			Utils.logDebug("DoneActivity", "Memory after step: " + (float)android.os.Debug.getNativeHeapAllocatedSize() / 1024 / 1024 + "MB/" +
					(float)android.os.Debug.getNativeHeapSize() / 1024 / 1024 + "MB");
		}
		getProgressBar().setProgress(Math.round(progress * 100.0F));
	}
	
	@Override
	public void onCancelled() {
		Utils.logDebug("DoneActivity", "Canceled task");
		// Cancel and error both end in the base retryRunnable; onError also shows the error code
		// in a toast.
		retryRunnable.run();
	}
	
	@Override
	public void onError(int errorCode) {
		Utils.logDebug("DoneActivity", "ERROR task_id " + errorCode);
		
		Toast.makeText(this, getString(R.string.error_short) + " "+errorCode, Toast.LENGTH_SHORT).show();
		retryRunnable.run();					
	}

	@Override
	public void onResult(Bitmap result) {
		// The bitmap is only logged; the finished image is taken from the file path given to
		// onPath.
		Utils.logDebug("DoneActivity", "Finished bitmap " + result);
	}
	
	@Override
	public void onPath(String output_image_path) {
		Utils.logDebug("DoneActivity", "Finished photo " + output_image_path);
				
		// The task output is copied to a fresh unique cache file, and imageFile points at it for
		// later actions.
		this.cachePath = Utils.getCacheDirectory(this).getAbsolutePath();
		cacheFileName =  FileSaver.getUniqueFileName(this ,cachePath, getAppName() , "jpg");
		String tmp_result = new File(Utils.getCacheDirectory(this), cacheFileName).getAbsolutePath();
		Utils.logDebug("DoneActivity", "cache image path " + tmp_result);
		this.imageFile = new File(tmp_result);
		try {
			FileSaver.copyFile(new File(output_image_path), imageFile);
		} catch (IOException e) {
			Utils.logError("DoneActivity", "Error copying " + output_image_path + " to " + tmp_result);
		}
		// savedTemp is set and doneRunnable runs even when the copy failed, in which case only an
		// error is logged.
		savedTemp = true;
		doneRunnable.run();		
	}

	@Override
	public void onStopped() {
	}

	@Override
	public void onDone(boolean ok) {
	}

	@Override
	public void onDownloadStarted() {
		// Both download callbacks forward to onStopped and onDone, which are empty, so they have
		// no effect.
		onStopped();
	}

	@Override
	public void onDownloadFinished(boolean ok) {
		onDone(ok);
	}

	/**
	 * A missing mask gets no handling here.
	 */
	@Override
	public void onMaskMissing() {
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
				
		// Only a successful crop (request code 1000) is handled; the community result (118) gets
		// nothing beyond the base class.
		if (resultCode==Activity.RESULT_OK) {	
			if(requestCode==1000) {
				if (data != null) {
					final Uri uri = data.getData();
	
					if (uri != null) {
						new Thread(new Runnable() {
							public void run() {
								// The crop Uri is turned into a file path with a jpg extension off
								// the UI thread. When watermarking is on, the watermark is written
								// over that same file in place.
								String imagePath = Utils.getImagePath(Done.this, uri);	
								imagePath = Utils.ensureJpgExtension(imagePath);		
								final String image_path = imagePath;
								if(watermark) {
									String wm_path = Utils.getWatermarkPath(Done.this);
									Ipvm.addWatermark(Done.this, image_path, wm_path , image_path);	
								}
								
								runOnUiThread(new Runnable() {
									public void run() {
										Bundle params_instagram = new Bundle();
										params_instagram.putString("instagram", effectId);
										analytics.logEvent("Instagram", params_instagram);
										AnalyticsTracker.sendEvent("image", "instagram", effectId);	
										
										// Analytics are logged before this check, so a null or
										// empty path still counts an event but shares nothing.
										if (image_path != null && !image_path.equals("")) {
											ShareHelper.shareToInstagram(
													Done.this, 
													image_path, 
													Utils.getShareProviderAuthority(Done.this), 
													false, false);
										}	
									}
								});									
							}
						}).start();					
					}				
				}				
			}
		}
	}


}
