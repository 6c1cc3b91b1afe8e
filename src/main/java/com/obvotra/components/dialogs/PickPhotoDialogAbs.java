/*
 * Shows a bottom-anchored dialog that lets the user pick a photo from the gallery, the camera or
 * the social photo screen. It previews the photo, with an optional mask overlay, then passes it on
 * to a crop activity and to subclass hooks. Each source is launched with startActivityForResult on
 * the owner activity, and its result is processed here when handed to handleActivityResult, or to
 * handlePermissionResult for permission prompts. The current photo path lives in selectedPhotoUrl,
 * while selectedImageUri, noPhotoSelected and mode are static and so shared by every instance.
 * Content URIs are copied to a temporary file by DownloadTask, and the downloading flag blocks
 * crop and save until that copy ends. The background-process callbacks drive a status strip and
 * re-run updateLayout on the UI thread.
 */
package com.obvotra.components.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvotra.components.AppResources;
import com.obvotra.components.activities.NavigationDrawerActivity;
import com.obvotra.components.activities.ProgressBackgroundThread;
import com.obvotra.components.cache.FileSaver;
import com.obvotra.components.community.CommunityFragment;
import com.obvotra.components.facebook.SocialPhotos;
import com.obvotra.components.images.GlideImageLoader;
import com.obvotra.components.images.ImageDownloader;
import com.obvotra.components.utils.AnalyticsTracker;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.MaskManager;
import com.obvotra.components.utils.PermissionUtils;
import com.obvotra.components.utils.Utils;
import com.obvotra.components.views.GreyableButton;

import io.zentevan.opengl.ProgressBackgroundInterface;

import java.io.File;

/**
 * Base class for the photo picker dialog (gallery, camera, social network)
 */

public abstract class PickPhotoDialogAbs extends Dialog implements ProgressBackgroundInterface {

	/**
	 * Request codes passed to startActivityForResult and dispatched on in handleActivityResult.
	 */
	public static final int RESULT_GALLERY = 0;
	public static final int RESULT_CAMERA = 1;
	public static final int RESULT_SOCIAL = 2;
    /**
     * RESULT_VIDEO is handled like RESULT_GALLERY, except that no crop follows it.
     */
    public static final int RESULT_VIDEO = 5;
	public static final int RESULT_CROP = 4;

	/**
	 * PREVIEW_MODE turns the description icon into a preview toggle, while DESCRIPTION_MODE makes
	 * it show the effect text as a toast.
	 */
	public static enum DisplayMode {PREVIEW_MODE, DESCRIPTION_MODE};

	/**
	 * Static, so it is shared by all dialogs; within this class it only ever changes to
	 * PREVIEW_MODE, in enterPreviewMode, and the progress callbacks read it to force previewShown.
	 */
	public static DisplayMode mode = DisplayMode.DESCRIPTION_MODE;

	/**
	 * Static and read by setupButtons when a dialog is built, so its value carries over to the
	 * next dialog; it turns false once a crop, camera or social photo is accepted or a copy
	 * starts, and true after a save or a gallery pick that needs no copy.
	 */
	private static boolean noPhotoSelected = true;

	/**
	 * Static URI of the last picked or captured image; openCamera sets it to the camera output
	 * target, and handleCameraResult falls back to Utils.getStaticImageUri when it is null.
	 */
	public static Uri selectedImageUri;


	/**
	 * True for exactly the five RESULT_ constants; for example 3 returns false and 4 (RESULT_CROP)
	 * returns true.
	 */
	public static boolean isValidRequestCode(int requestCode) {
		return (requestCode == RESULT_GALLERY) || (requestCode == RESULT_CAMERA)
				|| (requestCode == RESULT_SOCIAL) || (requestCode == RESULT_CROP)
                || (requestCode == RESULT_VIDEO);
	}

	/**
	 * True from the moment a content URI starts copying until DownloadTask finishes or cancels;
	 * while it is set, saveImage and startCrop only show a toast, and loadPreviewPhoto shows the
	 * spinner over a placeholder.
	 */
	public boolean downloading = false; //set to true during the download process

	/**
	 * Whether updateLayout currently picks the preview (scroll view) layout instead of the
	 * selection layout.
	 */
	protected boolean previewShown = false;
	/**
	 * Set when a preview is requested at setup; restorePreview applies it once and clears it.
	 */
	protected boolean previewPending = false;
	/**
	 * When true, restorePreview always hides the description icon.
	 */
	protected boolean previewLocked = false;

	/**
	 * Local file path of the current photo; "" means nothing is picked and makes updateLayout show
	 * the source buttons, while null takes the preview-panel branch instead.
	 */
	protected String selectedPhotoUrl;
	/**
	 * Stays null unless setup receives a non-empty id; show() uses it to decide whether to refresh
	 * the preview and attach the background process.
	 */
	protected String effectId;
	
	private GreyableButton saveButton;

	private View videoStatusView;

    /**
     * Text for the description toast; null or "" hides the description icon in description mode.
     */
    private String effectDescription = null;

	/**
	 * When set, each source button first calls CommunityFragment.confirmExitRefilterMode with both
	 * the action and this runnable; when null, the action runs at once.
	 */
	private Runnable refilterRunnable;

	/**
	 * The window is sized to its content and pinned to the bottom of the screen.
	 */
	public PickPhotoDialogAbs(Activity context,  Runnable runExitRefilter, int theme) {
		super(context, theme);

		setCancelable(true);

		android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.BOTTOM;
		getWindow().setAttributes(params);
		refilterRunnable = runExitRefilter;
		// With a null effect id, setup takes the branch without an effect: no preview, header
		// hidden, and selectedPhotoUrl set to "".
		setup(context, null, "", "", "", false, false);
	}
	
	/**
	 * If the owner is a NavigationDrawerActivity that is still processing a fragment, back closes
	 * both the dialog and the activity; super.onBackPressed runs afterwards in every case.
	 */
	@Override public void onBackPressed() {
		Utils.logDebug("PickPhotoDialogAbs", "back pressed");
		if (getOwnerActivity() instanceof NavigationDrawerActivity) {
			if (((NavigationDrawerActivity) getOwnerActivity()).isFragmentProcessing()) {
				Utils.logError("PickPhotoDialogAbs", "Starting from web BACK --> FINISH");
				dismiss();
				getOwnerActivity().finish();
			}
		}
		super.onBackPressed();
	}

	/**
	 * Method to setup the PickPhoto Dialog with the passed params
	 * @param context the owner activity
	 * @param effectId the effectId
	 * @param effectName the effect name
	 * @param description the description
	 * @param selectedPhotoUrl the selected photo url
	 * @param preview preview displayed ?
	 * @param previewLocked preview locked ?
	 */
	private void setup(Activity context, String effectId, String effectName, String description, final String selectedPhotoUrl, boolean preview, boolean previewLocked) {
		// requestFeature has to come before setContentView, because Android rejects window
		// features once content has been added.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		setContentView(AppResources.LayoutRes.pickphotodialog);

		// Below API 16 the content area gets an opaque colour instead of the layout's own
		// background.
		if (AppConfig.sdkVersion < 16) {
			findViewById(AppResources.IdRes.LinearLayout02).
					setBackgroundColor(context.getResources().getColor(
							AppResources.ColorRes.pickphotodialog_content_without_transparency));
		}
		setOwnerActivity(context);

		this.selectedPhotoUrl = selectedPhotoUrl;
        this.effectDescription = description;
		Utils.logDebug("PickPhotoDialogAbs", "init selected_photo_url to " + selectedPhotoUrl);

		// A non-empty effect id fills in the header through setEffect; otherwise the header is
		// hidden, and preview mode is entered directly when requested.
		if (!(effectId == null) && !effectId.equals("")) {
			this.effectId = effectId;
            setEffect(effectId, effectName, this.effectDescription, preview, previewLocked);
		}
		else {
			if (preview) {
				Utils.logDebug("PickPhotoDialogAbs", "preview: true");
				previewShown = true;
				previewPending = true;
				enterPreviewMode();
			}

			hideHeader();
		}
		Utils.logDebug("PickPhotoDialogAbs", "preview: " + previewShown);
	    Utils.logInfo("PickPhotoDialogAbs", "selected_photo_url: " + selectedPhotoUrl + " effid: " + this.effectId);

		// Both steps look up views, so they must follow setContentView; onInitialized runs last,
		// after every listener is wired.
		setupVideoStatus();

		setupButtons();

		onInitialized();
	}

	/**
	 * A tap on the icon either leaves the preview for the selection layout, keeping the icon
	 * visible and calling hideDescription, or shows the preview again and calls onPreviewShown.
	 */
	protected void enterPreviewMode() {
		mode = DisplayMode.PREVIEW_MODE;
		findViewById(AppResources.IdRes.effect_description).setVisibility(View.VISIBLE);
		findViewById(AppResources.IdRes.effect_description).setOnClickListener(
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    Utils.logDebug("PickPhotoDialogAbs", "ENTRO");

				if (previewShown) {
					previewShown = false;
					updateLayout(false);
					findViewById(AppResources.IdRes.effect_description).setVisibility(View.VISIBLE);
					hideDescription();
				}
				else {
				    Utils.logDebug("PickPhotoDialogAbs", "ENTRO");
					previewShown = true;
					updateLayout(true);
					onPreviewShown();
				}
			}
		});
	}

	/**
	 * Reconnects to a running background process so its status shows again; with no process,
	 * onCreateProcess(false) reaches onCancel, which hides the status strip.
	 */
	private void attachProcessThread() {
		ProgressBackgroundThread thread = ProgressBackgroundThread.getInstance();
		if (thread != null) {
			thread.attach(getOwnerActivity());
			thread.checkStatus();
		}
		else
			onCreateProcess(false);
	}
	
	/* configure the video status view and its cancel button */
	private void setupVideoStatus() {
	    // Tapping the strip calls onVideoStatusChanged(true); the cancel icon stops the running
	    // process and clears the singleton, so later attachProcessThread calls find none.
	    videoStatusView = findViewById(AppResources.IdRes.video_status_pickphoto);
		ImageView video_status_cancel_pickphoto = 
				(ImageView) findViewById(AppResources.IdRes.cancel_video_status_pickphoto);
		videoStatusView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onVideoStatusChanged(true);
			}
		});
		video_status_cancel_pickphoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProgressBackgroundThread thread = ProgressBackgroundThread.getInstance();
				if (thread != null) {
					thread.cancel();
					ProgressBackgroundThread.setInstance(null);
				}
			}
		});
	}

	/**
	 * With an effect, the preview is refreshed and the process status attached before the window
	 * appears; without one, the dialog is simply shown.
	 */
	@Override
	public void show() {
		Utils.logDebug("PickPhotoDialogAbs", "effid " + effectId);
		if (!(effectId == null) && !effectId.equals("")) {
			refreshPreview();
			attachProcessThread();
			super.show();
		}
		else {
			super.show();
		}
	}

	/**
	 * Applies a preview requested at setup once, then clears previewPending; a locked preview
	 * always passes false, so the icon is hidden. Example: previewLocked false and is_stopped true
	 * give updateLayout(true), which keeps the icon.
	 */
	private void restorePreview(boolean is_stopped) {
		if (previewPending) {
			previewShown = true;
			previewPending = false;
			updateLayout((previewLocked) ? false : is_stopped);
		}
	}
	
	/* setup the effect */
	public void setEffect(String effectId, String effectName, String description, boolean preview, boolean previewLocked) { 
		// The preview flags must be set before enterPreviewMode below, and prepareEffect runs
		// before getThumbUrl is asked for the thumbnail.
		if (preview) {
			Utils.logDebug("PickPhotoDialogAbs", "preview: true");
			previewShown = true;
			previewPending = true;
			this.previewLocked = previewLocked;
		}

		prepareEffect();

		String thumbUrl = getThumbUrl(effectId);
	
		/* set small thumbnail */
		ImageView smallThumb = (ImageView) findViewById(AppResources.IdRes.effect_thumb);
		GlideImageLoader.loadThumbHighPriority(getContext(), thumbUrl, 
				smallThumb, AppResources.DrawableRes.no_thumb);
		
		if (preview) {
			enterPreviewMode();
		}
		else {
			setupDescription();
		}
		
		/* set effect name */
		TextView title = (TextView) findViewById(AppResources.IdRes.effect_name);
		title.setText(effectName);
	}

	/**
	 * In description mode a non-empty description makes the icon show it as a long, centred toast;
	 * a null or empty one hides the icon.
	 */
	private void setupDescription() {
		if (effectDescription != null && !effectDescription.equals("")) {
			findViewById(AppResources.IdRes.effect_description).setVisibility(View.VISIBLE);
			findViewById(AppResources.IdRes.effect_description).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Utils.logDebug("PickPhotoDialogAbs", "ENTRO info");
							Toast t = Toast.makeText(getOwnerActivity(), effectDescription, Toast.LENGTH_LONG);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();
						}
					});
		} else {
			findViewById(AppResources.IdRes.effect_description).setVisibility(View.GONE);
		}
	}

	/**
	 * Makes the mask overlay translucent so the photo shows through: setImageAlpha(100) on the
	 * 0-255 scale is about 39%, matched by setAlpha(0.4f) on API 11-15, and older versions use the
	 * int setAlpha(100).
	 */
	@SuppressLint("NewApi")
	protected void showMaskArea(String path) {
		ImageView previewArea = (ImageView) findViewById(AppResources.IdRes.preview_mask);
		
		/* set translucency */
		if (AppConfig.sdkVersion >= 16) {
			previewArea.setImageAlpha(100);
		}
		else if (AppConfig.sdkVersion >= 11) {
			previewArea.setAlpha(0.4f);
		}
		else {
			previewArea.setAlpha(100);
		}
		
		Utils.logInfo("PickPhotoDialogAbs", "load area " + path);
		/* set preview larger than thumb (not necessarily) */
		if (previewArea != null && !previewArea.equals("")) {
			previewArea.setVisibility(View.VISIBLE);
		
			// The mask is loaded from a local file path over the preview photo.
			GlideImageLoader.loadSignedFile(getContext(), new File(path), previewArea);
		}
		else {
			previewArea.setVisibility(View.GONE);
		}
	}
	
	/* load the photo in preview mode */
	protected void loadPreviewPhoto(String path) {
		// Three cases: no path shows the placeholder; a copy in progress shows the placeholder
		// plus the spinner without touching the frame; otherwise the spinner is hidden and the
		// file is loaded at high priority.
		ImageView previewPhoto = (ImageView) findViewById(AppResources.IdRes.preview_photo);
		RelativeLayout previewFrame = (RelativeLayout) findViewById(AppResources.IdRes.preview_box);
		
		Utils.logInfo("PickPhotoDialogAbs", "load preview " + path);
		/* set preview larger than thumb (not necessarily) */
		if (path == null || path.equals("")) {
			previewFrame.setVisibility(View.VISIBLE);

			GlideImageLoader.loadResourceThumb(getContext(), AppResources.DrawableRes.no_thumb,
					previewPhoto);
		}
		else if (downloading) {
			GlideImageLoader.loadResourceThumb(getContext(), AppResources.DrawableRes.no_thumb, 
					previewPhoto);
			findViewById(AppResources.IdRes.preview_progress).setVisibility(View.VISIBLE);

			Utils.logDebug("PickPhotoDialogAbs", "Downloading....");
			
		}	
		else {  
			findViewById(AppResources.IdRes.preview_progress).setVisibility(View.GONE);
			previewFrame.setVisibility(View.VISIBLE);

			GlideImageLoader.loadSignedFileHighPriority(getContext(), new File(path), previewPhoto);
		}
	}
	
	/* toggle between preview mode and selection mode */
	protected void updateLayout(boolean force_icon_preview) {
		// Chooses among three panels. Outside the preview, the source buttons show only when no
		// copy is running and the path is exactly "", and any other state shows the preview panel.
		// In the preview, the scroll view shows and force_icon_preview decides the icon. Example:
		// path "/x/a.jpg" with previewShown false shows the preview panel and hides the buttons.
		Utils.logInfo("PickPhotoDialogAbs", "update " + this.selectedPhotoUrl + ", preview: " + previewShown);
		if (!previewShown) {
		    // This branch can only make the icon visible, so it keeps its earlier state when
		    // neither condition holds.
		    if ((!(this.effectDescription == null) && !this.effectDescription.equals("")) || mode == DisplayMode.PREVIEW_MODE)
		        findViewById(AppResources.IdRes.effect_description).setVisibility(View.VISIBLE);

			if ((!downloading && selectedPhotoUrl != null && selectedPhotoUrl.equals(""))) {
				findViewById(AppResources.IdRes.buttons_layout).setVisibility(View.VISIBLE);
				findViewById(AppResources.IdRes.pickphoto_scroll_view).setVisibility(View.GONE);
				findViewById(AppResources.IdRes.preview_panel).setVisibility(View.GONE);
			}
			else {
				findViewById(AppResources.IdRes.buttons_layout).setVisibility(View.GONE);
				findViewById(AppResources.IdRes.pickphoto_scroll_view).setVisibility(View.GONE);
				findViewById(AppResources.IdRes.preview_panel).setVisibility(View.VISIBLE);
			}
		}
		else {
			if (!force_icon_preview) {
                findViewById(AppResources.IdRes.effect_description).setVisibility(View.GONE);
                Utils.logDebug("PickPhotoDialogAbs", "preview: Gone");
            }
            else {
                findViewById(AppResources.IdRes.effect_description).setVisibility(View.VISIBLE);
                Utils.logDebug("PickPhotoDialogAbs", "preview: Visible");
            }
			findViewById(AppResources.IdRes.buttons_layout).setVisibility(View.GONE);
			findViewById(AppResources.IdRes.preview_panel).setVisibility(View.GONE);
			findViewById(AppResources.IdRes.pickphoto_scroll_view).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Returns to the source buttons with a placeholder photo; selectedPhotoUrl and the save button
	 * are left as they are.
	 */
	protected void resetPreview() {
		findViewById(AppResources.IdRes.buttons_layout).setVisibility(View.VISIBLE);
		findViewById(AppResources.IdRes.preview_panel).setVisibility(View.GONE);
		ImageView photoView = (ImageView) findViewById(AppResources.IdRes.preview_photo);
		GlideImageLoader.loadResourceThumb(getContext(), AppResources.DrawableRes.no_thumb, photoView);
	}
	
	/* READ INTENT AND SETUP UI FOR SOCIAL NETWORKS */
	protected Intent prepareFacebookIntent(Intent facebook) {
		// Hook; the default returns the intent unchanged, as do the gallery, camera and crop hooks
		// below.
		return facebook;
	}
	
	/* DEFINE all the buttons */
	
	private void setupButtons() {
		/* configure CHOOSE BUTTON */
		Button btnGallery = 
				(Button) findViewById(AppResources.IdRes.gallery);
		// The gallery needs read-storage permission; without it a request is made, and
		// handlePermissionResult opens the gallery once it is granted.
		btnGallery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (PermissionUtils.hasReadStoragePermission(getOwnerActivity()))
					openGallery();
				else
					PermissionUtils.requestReadStoragePermission((AppCompatActivity)getOwnerActivity());
			}
		});
		
		/* configure CAMERA BUTTON */
		Button btnCamera = 
				(Button) findViewById(AppResources.IdRes.camera);
		// The camera needs write-storage permission, because it writes its output to the static
		// image URI; once granted, handlePermissionResult opens it.
		btnCamera.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (PermissionUtils.hasWriteStoragePermission(getOwnerActivity()))
					openCamera();
				else
					PermissionUtils.requestWriteStoragePermission((AppCompatActivity)getOwnerActivity());
			}
		});
		
		/* configure FACEBOOK BUTTON */
		Button btnFacebook = 
				(Button) findViewById(AppResources.IdRes.facebook); 
		btnFacebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The social photo screen reports back under RESULT_SOCIAL, and
				// handleFacebookResult reads the "chosenPhoto" extra from its result.
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						Utils.logDebug("PickPhotoDialogAbs", "ENTRO FB");

						Intent myIntent = new Intent(getOwnerActivity(), SocialPhotos.class);
						myIntent = prepareFacebookIntent(myIntent);

						getOwnerActivity().startActivityForResult(myIntent, RESULT_SOCIAL);
					}
				};

				if (refilterRunnable != null) {
					CommunityFragment.confirmExitRefilterMode(getOwnerActivity(), runnable, refilterRunnable);
				} else {
					runnable.run();
				}
			}
		});
		
		/* configure TAP TO CHANGE */
		RelativeLayout btnTapToChange =
				(RelativeLayout) findViewById(AppResources.IdRes.preview_box); 
		// Tapping the preview box and tapping the re-choose button both return to the source
		// buttons through resetPreview.
		btnTapToChange.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.logDebug("PickPhotoDialogAbs", "ENTRO taptochange");
				resetPreview();
			}
		});
		
		GreyableButton rechooseButton = (GreyableButton) findViewById(AppResources.IdRes.pick_rechoose);
		rechooseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.logDebug("PickPhotoDialogAbs", "ENTRO choose");
				resetPreview();
			}
		});
		
		GreyableButton cropButton = (GreyableButton) findViewById(AppResources.IdRes.pick_crop);
		cropButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cropping with no bundle adds no goToNextActivity flag, so onContinue is not
				// triggered by this crop.
				startCrop((Bundle) null);
			}
		});
		
		saveButton = (GreyableButton) findViewById(AppResources.IdRes.pick_save);

		// The save button is hidden while no photo is picked, and always in refilter mode.
		if (noPhotoSelected || CommunityFragment.isRefilterMode(getContext())) {
			saveButton.setVisibility(View.GONE);
		} else {
			saveButton.setVisibility(View.VISIBLE);
		}

		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishWithResult();
			}
		});
	}

	/**
	 * Request code 4 is treated as the gallery's read request and 2 as the camera's write request;
	 * a grant reruns that action, and a refusal shows the matching rejection dialog.
	 */
	public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults){
		Utils.logDebug("PickPhotoDialogAbs", "handleRequestPermission requestCode: " + requestCode +
				", permissions: " + permissions.toString() + ", grantResults: " + grantResults.toString());

		/* read storage permission request */
		if (requestCode == 4) {
			if (PermissionUtils.handleReadResult((AppCompatActivity)getOwnerActivity(), requestCode, grantResults))
				openGallery();
			else{
				PermissionUtils.showReadRejectedDialog((AppCompatActivity)getOwnerActivity());
			}
		}

		/* write storage permission request */
		if (requestCode == 2) {
			if (PermissionUtils.handleWriteResult((AppCompatActivity)getOwnerActivity(), requestCode, grantResults))
				openCamera();
			  else PermissionUtils.showWriteRejectedDialog((AppCompatActivity)getOwnerActivity());
		}
	}

	/* OPENS GALLERY */
	protected Intent prepareGalleryIntent(Intent select_intent) {
		return select_intent;
	}
	
	/**
	 * The pick is wrapped in a runnable so the refilter confirmation can run it later instead of
	 * at once.
	 */
	private void openGallery() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Utils.logDebug("PickPhotoDialogAbs", "ENTRO AL BUTTOM GALLERY");
				Intent select_intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
				select_intent.setType("image/*");
				select_intent = prepareGalleryIntent(select_intent);

				try {
					/* opens gallery intent with identifier RESULT_GALLERY */
					getOwnerActivity().startActivityForResult(select_intent, RESULT_GALLERY);
				}
				/* if there is no known gallery app, show error */
				catch (ActivityNotFoundException anfe) {
					Utils.logErrorWithThrowable("PickPhotoDialogAbs", "ERROR", anfe);
					Toast.makeText(getContext(),
							getContext().getString(AppResources.StringRes.select_error) + " " + getContext().getString(AppResources.StringRes.no_gallery_detected), Toast.LENGTH_LONG)
							.show();
				}
			}
		};

		if (refilterRunnable != null) {
			CommunityFragment.confirmExitRefilterMode(getOwnerActivity(), runnable, refilterRunnable);
		} else {
			runnable.run();
		}
	}
	
	/* HOOK in cases we want to prepare the intent in a different way */
	protected Intent prepareCameraIntent(Intent camera) {
		return camera;
	}
	
	/* OPENS CAMERA AND SETS STATIC IMAGE URI */
	protected void openCamera() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					// The output URI is stored in the static field before launch, so
					// handleCameraResult can still find the file when the camera returns no intent
					// data.
					selectedImageUri = Utils.getStaticImageUri(getOwnerActivity());
					Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					camera = prepareCameraIntent(camera);
					if (selectedImageUri != null)
						camera.putExtra(MediaStore.EXTRA_OUTPUT, selectedImageUri);

					Utils.logDebug("PickPhotoDialogAbs", "CAMERA uri " + selectedImageUri + " intent " + camera);
					getOwnerActivity().startActivityForResult(camera, RESULT_CAMERA);
				}
				catch (Exception e) {
					// Any exception, from creating the URI or from launching the camera, is logged
					// and shown as a short error toast.
					Utils.logErrorWithThrowable("PickPhotoDialogAbs", "CAMERA error accesing camera", e);
					Toast.makeText(getOwnerActivity(), AppResources.StringRes.error_short, Toast.LENGTH_SHORT).show();
				}
			}
		};

		if (refilterRunnable != null) {
			CommunityFragment.confirmExitRefilterMode(getOwnerActivity(), runnable, refilterRunnable);
		} else {
			runnable.run();
		}
	}
	
	/* HOOK in cases we want to do something on save */
	public String saveImage() {
		// Copies the cached photo into the public Pictures folder, under a subfolder named after
		// the app, with a unique jpg name. It returns the new absolute path, or null while a copy
		// is running or when saving fails.
		Utils.logDebug("PickPhotoDialogAbs", "ENTRO save");
		String abs_path = null;
		if (downloading) {
			showDownloadingToast();
		}
		else {
			Utils.logDebug("PickPhotoDialogAbs", "select_photo_url: " + selectedPhotoUrl);

			String packageName = Utils.getAppNameFromPackage(getOwnerActivity().getPackageName());
			String path = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + packageName;
			String fileName =  FileSaver.buildUniqueFileName(getContext(), path, packageName, "jpg");

			Utils.logDebug("PickPhotoDialogAbs", "path: " + path);
			Utils.logDebug("PickPhotoDialogAbs", "fileName: " + fileName);

			// Splits at the last '/': "/data/cache/abc.jpg" gives directory "/data/cache/" and
			// name "abc.jpg", while a path with no '/' gives "" and the whole string.
			String cachePath = selectedPhotoUrl.substring(0, selectedPhotoUrl.lastIndexOf("/") + 1);
			String cacheFileName = selectedPhotoUrl.substring(selectedPhotoUrl.lastIndexOf("/") + 1);

			Utils.logDebug("PickPhotoDialogAbs", "cachepath: " + cachePath);
			Utils.logDebug("PickPhotoDialogAbs", "cachefileName: " + cacheFileName);

			boolean saved = FileSaver.saveCachedFile(getContext(), cachePath,
					cacheFileName, path, fileName, true);
			if (saved) {
				abs_path = path + "/" + fileName;
			}
		}
		return abs_path;
	}
	
	/**
	 * After a successful save the save button is disabled, and any mask stored for the old path is
	 * registered again for the saved file. The saved file is then passed through
	 * handleGalleryResult as a file URI, which makes it the current photo and hides the save
	 * button, without starting a crop.
	 */
	public void finishWithResult() {
		String abs_path = saveImage();
		Utils.logDebug("PickPhotoDialogAbs", "saved: " + abs_path);
		if (abs_path != null) {
			saveButton.setEnabled(false);
			noPhotoSelected = true;
			Intent data = new Intent();
			data.setData(Uri.fromFile(new File(abs_path)));

			MaskManager.Mask m = MaskManager.getInstance(getContext()).findMask(selectedPhotoUrl);

			Utils.logDebug("PickPhotoDialogAbs", "Mask m: " + m);
			if (m != null)
				MaskManager.getInstance(getContext()).addMask(m.index, abs_path, "", m.areaPath, m.minRect);

			handleGalleryResult(data);
		}
	}
	
	/* PREPARE AND START CROP */
	public void startCrop(Bundle bundle) {
		// Does nothing but toast while a copy runs, and a null intent from createCropIntent skips
		// the crop. Bundle extras are added before prepareCropIntent, and any data the hook sets
		// is replaced by the file URI of selectedPhotoUrl.
		Utils.logDebug("PickPhotoDialogAbs", "ENTRO CROP");
		if (isDownloading()) {
			showDownloadingToast();
		}
		else {
			Intent cropIntent = createCropIntent();
			if (cropIntent != null) {
				if (bundle != null) {
					cropIntent.putExtras(bundle);
				}
				cropIntent = prepareCropIntent(cropIntent);

				Utils.logDebug("PickPhotoDialogAbs", "CROP selected photo " + selectedPhotoUrl);

				cropIntent.setData(Uri.fromFile(new File(selectedPhotoUrl)));
				getOwnerActivity().startActivityForResult(cropIntent, RESULT_CROP);
			}
		}
	}
	
	/* HOOK in case we want to do something on the crop Intent */
	public Intent prepareCropIntent(Intent cropIntent) {
		return cropIntent;
	}

	/**
	 * The preview is reloaded from the current state each time the panel is prepared, and
	 * returning true lets the panel show.
	 */
	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		
		Utils.logDebug("PickPhotoDialogAbs", "PREPAREEEEEEE DIALOGGGG!!!");
		refreshPreview();
		return true;
	};
	
	/* HANDLES ALL THE INTENT THAT COME BACK FROM GALLERY, CAMERA, FACEBOOK and CROP */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Camera results are processed even when resultCode is not RESULT_OK, leaving
		// handleCameraResult's image-size check to decide. Gallery, camera and social picks chain
		// into startCrop with goToNextActivity set, and a crop result carrying that flag calls
		// onContinue. The method returns false for every pick, and true only after a crop result
		// or for another code while a copy runs.
		Utils.logDebug("PickPhotoDialogAbs", "pickphoto request code " + requestCode + 
				" result " + resultCode +
				" data " + data);

		if ((resultCode == Activity.RESULT_OK) || (requestCode == RESULT_CAMERA)) {
			Utils.logDebug("PickPhotoDialogAbs", "result ok");
            if (requestCode == RESULT_GALLERY || requestCode == RESULT_VIDEO) {
				try {
					// Only gallery (non-video) picks already on disk crop here; a content URI
					// returns false, and DownloadTask starts the crop once the copy ends.
					if (handleGalleryResult(data) && !Utils.isVideoFile(selectedPhotoUrl) && requestCode == RESULT_GALLERY) {
						Bundle bundle = new Bundle();
						bundle.putBoolean("goToNextActivity", true);
						startCrop(bundle);
					}
				}
				/* error handling to avoid crash when selecting from gallery */
				catch (Exception e) {
					// Any exception, including a null result intent reaching data.getData(), shows
					// an error, clears the path and closes the dialog.
					Toast.makeText(getContext(), 
							getContext().getString(AppResources.StringRes.select_error), Toast.LENGTH_SHORT)
						.show();
					selectedPhotoUrl = "";
					Utils.logDebug("PickPhotoDialogAbs", "Error setting selected_photo_url to " + selectedPhotoUrl);
					Utils.logException(e);  
					dismiss();
				}
				return false;
			}
			else if (requestCode == RESULT_CAMERA) {
				try {
					if (handleCameraResult(data)) {
						Bundle bundle = new Bundle();
						bundle.putBoolean("goToNextActivity", true);
						startCrop(bundle);
					}
				}
				/* error handling for the camera result */
				catch (Exception e) {
					  Toast.makeText(getContext(), "Error!", Toast.LENGTH_SHORT).show();
				      Utils.logException(e);
				      dismiss();
				}
				return false;
			}
			else if (requestCode == RESULT_SOCIAL)
			{
				if (handleFacebookResult(data)) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("goToNextActivity", true);
                    startCrop(bundle);
                }
				return false;
			}
			else if (requestCode == RESULT_CROP) {
				/* handle crop result */
				if (handleUriPick(data)) {
					if (data != null && data.getBooleanExtra("goToNextActivity", false)) {
						Utils.logDebug("PickPhotoDialogAbs", "ENTRO AL NEXT ACTIVITY");
						onContinue();
					}
				}
			}
			else {
				// Other request codes reach onResult only when no copy is running; otherwise the
				// method falls through and returns true.
				Utils.logDebug("PickPhotoDialogAbs", "pickphoto going back from GO or Options ");
				if (getOwnerActivity() != null) {
					if (getOwnerActivity() instanceof NavigationDrawerActivity) {
						Utils.logDebug("PickPhotoDialogAbs", "Starting from web false from pickphoto ");
						((NavigationDrawerActivity) getOwnerActivity()).notifyStarting(false);
					}
				}

				if (!downloading) {
					refreshPreview();
					onResult(requestCode, resultCode, data);
					return false;
				}
			}
		}
		else {
            refreshPreview();
			Utils.logDebug("PickPhotoDialogAbs", "end pickphoto handle result");
			return false;
		}
		return true;
	}
	
	/* HANDLE THE URI RETURNED BY THE CROP ACTIVITY */
	private boolean handleUriPick(Intent data) {
		
		// Takes the cropped image's URI, resolves it to a path and, for a non-video file, reports
		// it through onPhotoSelected and enables save. A null intent or URI returns false and
		// keeps the previous path; a video path clears it to "".
		boolean updated = false;
		if (data != null) {
			selectedImageUri = data.getData();
			Utils.logDebug("PickPhotoDialogAbs", "selected image " + selectedImageUri);
			if (selectedImageUri == null) {
				Utils.logError("PickPhotoDialogAbs", "Error data uri null");
			} else {
				selectedPhotoUrl =
						Utils.getImagePath(getContext(), selectedImageUri);
				Utils.logDebug("PickPhotoDialogAbs", "selected selected_photo_url " + selectedPhotoUrl);

                if (!Utils.isVideoFile(selectedPhotoUrl)) {
                    onPhotoSelected(selectedPhotoUrl);

                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                    Bundle bundle = new Bundle();
                    bundle.putString("pick_crop", selectedPhotoUrl);
                    mFirebaseAnalytics.logEvent("PickPhoto", bundle);
                    AnalyticsTracker.sendEvent("photo", "pick_crop",
                            selectedPhotoUrl);

					refreshPreview();
					updateLayout(false);
					saveButton.setVisibility(View.VISIBLE);
					saveButton.setEnabled(true);
					noPhotoSelected = false;
					updated = true;
				}
				else {
					Toast.makeText(getContext(),
							AppResources.StringRes.select_error, Toast.LENGTH_LONG).show();
					selectedPhotoUrl = "";
					Utils.logDebug("PickPhotoDialogAbs", "error selected_photo_url to " + selectedPhotoUrl);
					updateLayout(false);
				}
			}
		} else { 
			Utils.logError("PickPhotoDialogAbs", "Fb photo data null");
		}
		return updated;
	}

	/**
	 * Succeeds only when the resolved file has positive width and height; a null or non-positive
	 * size returns false and leaves selectedPhotoUrl unchanged. On success, the static camera URI
	 * in Utils is cleared.
	 */
	private boolean handleCameraResult(Intent data) {
		boolean updated = true;
		Utils.logDebug("PickPhotoDialogAbs", "data " + data);
		if (data != null) {
			selectedImageUri = data.getData();
		}
		if (selectedImageUri == null) {
			selectedImageUri = Utils.getStaticImageUri(getOwnerActivity());
		}
		Utils.logDebug("PickPhotoDialogAbs", "selectedImageUri " + selectedImageUri);
		String photoPath =
				Utils.getImagePath(getContext(), selectedImageUri);
		Point size = ImageDownloader.getImageSize(photoPath);
		Utils.logDebug("PickPhotoDialogAbs", "camera photo path " + photoPath);
		Utils.logDebug("PickPhotoDialogAbs", "getImageSize: " + size);
		if (size != null && (size.x > 0 && size.y > 0)) {
			selectedPhotoUrl = photoPath;

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            Bundle bundle = new Bundle();
            bundle.putString("pick_camera", selectedPhotoUrl);
            mFirebaseAnalytics.logEvent("PickPhoto", bundle);
            AnalyticsTracker.sendEvent("photo", "pick_camera",
                    selectedPhotoUrl);

            onPhotoReady();

            refreshPreview();

			if (saveButton != null) {
				saveButton.setVisibility(View.VISIBLE);
				saveButton.setEnabled(true);
			}

			noPhotoSelected = false;
			updateLayout(false);
			Utils.setStaticImageUri(null);
		}
		else {
			updated = false;
		}
		return updated;
	}

	/**
	 * Any non-null intent counts as success, with the path taken from the "chosenPhoto" extra; a
	 * null intent returns false.
	 */
	private boolean handleFacebookResult(Intent data) {
		boolean updated = true;
		if (data != null) {
			selectedPhotoUrl = data.getStringExtra("chosenPhoto");
			Utils.logDebug("PickPhotoDialogAbs", "FB setting selected_photo_url to " + selectedPhotoUrl);

			onPhotoReady();

			refreshPreview();

			saveButton.setVisibility(View.VISIBLE);
			saveButton.setEnabled(true);
			noPhotoSelected = false;
			updateLayout(false);
		}
		else {
			Utils.logError("PickPhotoDialogAbs", "Fb photo data null");
			updated = false;
		}
		return updated;
	}

	/**
	 * Resets downloading and the path first, so a failed lookup leaves "". Content URIs start a
	 * background copy to a temp file and return false; other URIs resolve directly to a path and
	 * return true, unless that path is a video.
	 */
	private boolean handleGalleryResult(Intent data){
		boolean updated = false;
		downloading = false;
		selectedPhotoUrl = "";
		selectedImageUri = data.getData();
		Utils.logDebug("PickPhotoDialogAbs", "selected image " + selectedImageUri);
		if (selectedImageUri == null) {
			Utils.logError("PickPhotoDialogAbs", "Error data null");
		}
		else {
			if (selectedImageUri.toString().startsWith("content://com.android.gallery3d.provider")) {
				selectedImageUri = Uri.parse(
						selectedImageUri.toString().replace("com.android.gallery3d",
								"com.google.android.gallery3d"));
			}

			String imageUriString = selectedImageUri.toString();
			Utils.logDebug("PickPhotoDialogAbs", "imageUriString: " + imageUriString);
			/* content:// URIs are copied to a temporary file in the background */
			if (imageUriString.startsWith("content://")) {
				findViewById(AppResources.IdRes.preview_progress).setVisibility(View.VISIBLE);
				selectedPhotoUrl = ImageDownloader.createTempImagePath(getContext());
				downloading = true;
				new DownloadTask(selectedImageUri, selectedPhotoUrl).execute();
				Utils.logDebug("PickPhotoDialogAbs", "Downloading to " + selectedPhotoUrl + " from " + selectedImageUri);
			}
			else {
				selectedPhotoUrl =
						Utils.getImagePath(getContext(), selectedImageUri);
				Utils.logDebug("PickPhotoDialogAbs", "gallery selected_photo_url to "
						+selectedPhotoUrl);
			}

            if (!Utils.isVideoFile(selectedPhotoUrl)) {

                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                Bundle bundle = new Bundle();
                bundle.putString("pick_gallery", selectedPhotoUrl);
                mFirebaseAnalytics.logEvent("PickPhoto", bundle);
                AnalyticsTracker.sendEvent("photo", "pick_gallery",
                        selectedPhotoUrl);

				refreshPreview();
				updateLayout(false);

				// A direct pick hides save and marks no photo, and handleUriPick shows save again
				// after the crop; a running copy shows an enabled save button, but saveImage
				// refuses until the copy ends.
				if (!downloading) {
					saveButton.setVisibility(View.GONE);
					noPhotoSelected = true;
					updated = true;
				} else {
					saveButton.setVisibility(View.VISIBLE);
					saveButton.setEnabled(true);
					noPhotoSelected = false;
				}
			}
			else {
				Toast.makeText(getContext(),
						AppResources.StringRes.select_error, Toast.LENGTH_LONG).show();
				selectedPhotoUrl = "";
				Utils.logDebug("PickPhotoDialogAbs", "error selected_photo_url to " + selectedPhotoUrl);
				updateLayout(false);
			}
		}
		return updated;
	}

	/**
	 * Kind 1 shows the mask image instead of the photo when getMaskUrl is not null, and kind 2
	 * overlays it on the photo. Kind 2 without a mask hides any overlay left over, and any kind
	 * other than 0-2 leaves the preview unchanged.
	 */
	public void refreshPreview() {
		/* pick kinds: 0 photo, 1 area, 2 photo with mask */
		if (getPickKind() == 0) {
			Utils.logInfo("PickPhotoDialogAbs", "KIND_PHOTO loading photo thumb");
			loadPreviewPhoto(selectedPhotoUrl);
		}
		else if (getPickKind() == 1) {
			String area_url = getMaskUrl();
			Utils.logInfo("PickPhotoDialogAbs", "area url: " + area_url);
			if (area_url != null) {
				Utils.logInfo("PickPhotoDialogAbs", "KIND_AREA loading photo mask");
				loadPreviewPhoto(area_url);
			}
			else {
				Utils.logInfo("PickPhotoDialogAbs", "KIND_AREA loading photo, no mask");
				loadPreviewPhoto(selectedPhotoUrl);
			}
		}
		else if (getPickKind() == 2) {
			String mask_url = getMaskUrl();
			Utils.logInfo("PickPhotoDialogAbs", "photo url " + selectedPhotoUrl + " mask url: " + mask_url);
			if (mask_url != null) {
				Utils.logInfo("PickPhotoDialogAbs", "KIND_PHOTO_WITH_MASK loading photo with mask");
				showPhotoWithMask(selectedPhotoUrl, mask_url);
			}
			else {
				Utils.logInfo("PickPhotoDialogAbs", "KIND_PHOTO_WITH_MASK loading photo without mask");
				loadPreviewPhoto(selectedPhotoUrl);
				ImageView previewArea = (ImageView) findViewById(AppResources.IdRes.preview_mask);
				if (previewArea != null) {
					previewArea.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Both loads read local files, so photoUrl and area_url must be paths rather than URIs.
	 */
	private void showPhotoWithMask(String photoUrl, String area_url) {
		loadPreviewPhoto(photoUrl);
		showMaskArea(area_url);
	}

	/**
	 * Hook run after a crop whose returned intent has goToNextActivity set; the default does
	 * nothing.
	 */
	protected void onContinue() {}

	public boolean isDownloading() {
		return downloading;
	}
	
	/* HIDES USELESS HEADER */
	public void hideHeader() {
		// The header is hidden whenever setup runs without an effect id.
		findViewById(AppResources.IdRes.pickphoto_header).setVisibility(View.GONE);
	}
	 
	protected void showDownloadingToast() {
		Toast.makeText(getContext(), getContext().getString(AppResources.StringRes.downloading) + " " +
				getContext().getString(AppResources.StringRes.please_wait), Toast.LENGTH_SHORT).show();
	}
	
	protected void showSelectPhotoFirstToast() {
		Toast.makeText(getContext(), getContext().getString(AppResources.StringRes.select_photo_first), 
				Toast.LENGTH_LONG).show();
	}
	
	/* ProgressBackgroundInterface callbacks */
	@Override
	public void onError(int code, String msg) {
		// Posted to the UI thread through the owner activity, and skipped when there is none. It
		// shows the strip with the error icon and text; in preview mode previewShown is forced
		// true before updateLayout and restorePreview run.
		if (getOwnerActivity() != null) {
			getOwnerActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					videoStatusView.setVisibility(View.VISIBLE);
					findViewById(AppResources.IdRes.progress_video_status_pickphoto).setVisibility(View.GONE);
					findViewById(AppResources.IdRes.ok_video_status_pickphoto).setBackgroundResource(AppResources.DrawableRes.delete);
					findViewById(AppResources.IdRes.ok_video_status_pickphoto).setVisibility(View.VISIBLE);
					((TextView) findViewById(AppResources.IdRes.text1_pickphoto)).setText(AppResources.StringRes.error_short);
					
					if (mode == DisplayMode.PREVIEW_MODE) {
						previewShown = true;
					}
					updateLayout(false);
					restorePreview(false);
				}
			});
		}
	}

	/**
	 * Both process-start callbacks only hide the status strip, through onCancel.
	 */
	@Override
	public void onCreateProcess(boolean is_retry_creation) {
		onCancel();
	}

	@Override
	public void onStartProcess() {
		onCancel();
	}

	/**
	 * An upload is reported as progress that is not processing, so the strip shows the uploading
	 * text.
	 */
	@Override
	public void onUploaded(String id, int total) {
		onProgress(false, total);
	}

	/**
	 * Shows the spinner, with the processing or uploading text chosen by is_processing; in preview
	 * mode the preview layout is kept.
	 */
	@Override
	public void onProgress(final boolean is_processing, final int total) {
		if (getOwnerActivity() != null) { 
			getOwnerActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					videoStatusView.setVisibility(View.VISIBLE);
					findViewById(AppResources.IdRes.progress_video_status_pickphoto).setVisibility(View.VISIBLE);
					findViewById(AppResources.IdRes.ok_video_status_pickphoto).setVisibility(View.GONE);
					
					if (is_processing) {
						((TextView) findViewById(AppResources.IdRes.text1_pickphoto)).setText(AppResources.StringRes.processing);
					}
					else {
						((TextView) findViewById(AppResources.IdRes.text1_pickphoto)).setText(AppResources.StringRes.uploading_state);
					}

					if (mode == DisplayMode.PREVIEW_MODE) {
						previewShown = true;
					}
					updateLayout(false);
					restorePreview(false);

					Utils.logDebug("PickPhotoDialogAbs", "PROGRES");
				}
			});
		}
	}

	/**
	 * Shows the strip with the success icon and done text; in preview mode the preview layout is
	 * kept.
	 */
	@Override
	public void onDone(String id, String image_id) {
		if (getOwnerActivity() != null) {
			getOwnerActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					videoStatusView.setVisibility(View.VISIBLE);
					findViewById(AppResources.IdRes.progress_video_status_pickphoto).setVisibility(View.GONE);
					findViewById(AppResources.IdRes.ok_video_status_pickphoto).setBackgroundResource(AppResources.DrawableRes.drawer_menu_go);
					findViewById(AppResources.IdRes.ok_video_status_pickphoto).setVisibility(View.VISIBLE);
					((TextView) findViewById(AppResources.IdRes.text1_pickphoto)).setText(AppResources.StringRes.done);

					if (mode == DisplayMode.PREVIEW_MODE) {
						previewShown = true;
					}
					updateLayout(false);
					restorePreview(false);

					Utils.logDebug("PickPhotoDialogAbs", "DONE");
				}
			});
		}
	}

	/**
	 * Hides the strip. In preview mode previewShown is cleared, so updateLayout(true) shows the
	 * selection layout, and restorePreview(true) may still apply a pending preview.
	 */
	@Override
	public void onCancel() {
		Utils.logDebug("PickPhotoDialogAbs", "CANCEL");
		if (getOwnerActivity() != null) {
			getOwnerActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					videoStatusView.setVisibility(View.GONE);

					if (mode == DisplayMode.PREVIEW_MODE) {
						previewShown = false;
					}
					updateLayout(true);
					restorePreview(true);

					Utils.logDebug("PickPhotoDialogAbs", "onCreateProcess");
				}
			});
		}
	}

	/* Class DownloadTask */
	public class DownloadTask extends AsyncTask<Void, Void, Void>{
		private Uri uri;
		private String filePath;

		/**
		 * Copies the picked content URI to filePath off the UI thread. On success the path becomes
		 * current and a crop starts; on failure the task cancels itself, and the path is reset.
		 */
		public DownloadTask(Uri uri, String path) {
			this.uri = uri;
			this.filePath = path;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			boolean downloaded = ImageDownloader.downloadImage(getContext(), uri.toString(), filePath);
			if (downloaded) {
				Utils.logDebug("PickPhotoDialogAbs", "Downloaded");
			}
			else {
				Utils.logDebug("PickPhotoDialogAbs", "Not downloaded");
				// Cancelling from inside doInBackground makes AsyncTask call onCancelled on the UI
				// thread instead of onPostExecute.
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onCancelled(Void result) {
			downloading = false;
			selectedPhotoUrl = "";
			Utils.logDebug("PickPhotoDialogAbs", "oncancelled selected_photo_url to " + selectedPhotoUrl);
			Toast.makeText(getContext(), getContext().getString(AppResources.StringRes.error_short), 
					Toast.LENGTH_SHORT).show();
			Utils.logDebug("PickPhotoDialogAbs", "Canceled");
			// The spinner is hidden here only while the preview panel is visible.
			if (findViewById(AppResources.IdRes.preview_panel).getVisibility() == View.VISIBLE) {
				findViewById(AppResources.IdRes.preview_progress).setVisibility(View.GONE);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			findViewById(AppResources.IdRes.preview_progress).setVisibility(View.GONE); 

			Utils.logDebug("PickPhotoDialogAbs", "Post");
			// The crop started here has no bundle, so onContinue does not follow it automatically.
			selectedPhotoUrl = filePath;
			Utils.logDebug("PickPhotoDialogAbs", "postexecute selected_photo_url to " + selectedPhotoUrl);
			downloading = false;
			if (!Utils.isVideoFile(selectedPhotoUrl)) {
				startCrop((Bundle) null);
			}
		}	
	}

	/* ====================== HOOKS ======================== */

	protected abstract void hideDescription();

	/**
	 * Receives results for request codes this class does not handle itself, and only while no copy
	 * is running.
	 */
	public abstract void onResult(int requestCode, int resultCode, Intent data);

	/**
	 * Called with the cropped photo's path when a crop result is not a video.
	 */
	public abstract void onPhotoSelected(String selectedPhotoUrl);

	/**
	 * Called with true when the status strip is tapped.
	 */
	protected abstract void onVideoStatusChanged(boolean add_new);

	/**
	 * Given the effect id passed to setEffect; the returned URL is loaded into the small
	 * thumbnail, with no_thumb as the fallback.
	 */
	public abstract String getThumbUrl(String id);

	/**
	 * Called when the preview toggle switches the preview back on.
	 */
	protected abstract void onPreviewShown();

	/**
	 * Called as the last step of setup, once all views and listeners are set.
	 */
	public abstract void onInitialized();

	/**
	 * Runs in setEffect before the thumbnail URL is requested.
	 */
	public abstract void prepareEffect();

	/**
	 * refreshPreview acts only on 0, 1 or 2.
	 */
	protected abstract int getPickKind();

	/**
	 * Called after a camera or social photo is accepted, before the preview is refreshed.
	 */
	public abstract void onPhotoReady();

	/**
	 * Null means no mask; otherwise it must be a local file path, since refreshPreview loads it as
	 * a file.
	 */
	public abstract String getMaskUrl();

	/**
	 * Returning null makes startCrop skip the crop entirely.
	 */
	protected abstract Intent createCropIntent();
}
