/*
 * Runs the photo preview dialog: it shows the chosen photo with crop and save actions, the cut-out
 * area thumbnail with edit and remove actions, six sample frames for the current effect, an
 * image/video choice and a favorite toggle. Its state lives in an OptionsBox instance that
 * ensureSettings fetches lazily and that the spinner, the mask helpers and onResult write to. The
 * full constructor fills the photo and area panels, prepareEffect fills the effect-specific parts,
 * and onInitialized wires the Go and Options buttons. Go ends in openNextScreen, which starts the
 * next activity, or starts FingerPaint with request code 3 when a custom effect has no mask;
 * onResult handles that code by applying the painted mask index.
 */
package com.zalrotix;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotra.components.dialogs.CustomDialog;
import com.obvotra.components.dialogs.CustomDialogs;
import com.obvotra.components.dialogs.PickPhotoDialogAbs;
import com.obvotra.components.community.CommunityFragment;
import com.obvotra.components.images.GlideImageLoader;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.EffectHelper;
import com.obvotra.components.utils.FavoriteUtils;
import com.obvotra.components.utils.MaskManager;
import com.obvotra.components.utils.Utils;
import com.valrotro.R;

import io.zentevan.ipvm.CropActivity;

import java.io.File;

/**
 * Preview select photo and area dialog
 * <p/>
 * Shows current selected photo and mask and provides access to edit them.
 * Shows a message if the current effect is for video.
 * Shows a large preview of the current effect if set.
 */
public class PickPhotoDialog extends PickPhotoDialogAbs {

    /**
     * Built on the first Go press when AppConfig.showGoDialog is set, then reused for later
     * presses.
     */
    private CustomDialog loadingDialog = null;
    /**
     * Assigned only in showDescriptionAndFrames.
     */
    private ScrollView scrollView;

    /**
     * Options for the current effect and photo; null until ensureSettings fills it, and methods
     * that read it call ensureSettings first.
     */
    private OptionsBox settings;
    /**
     * Sent to FingerPaint as the "searchMask" extra; getMaskUrl sets it to true and onPhotoReady
     * sets it to false.
     */
    private boolean searchMask = true;
    /**
     * Run after a favorite is removed and handed to FavoriteUtils.addFavorite when one is added;
     * the removal path runs it only if it is non-null.
     */
    private Runnable exitCallback = null;

    /**
     * Creates the dialog without a current photo
     */
    public PickPhotoDialog(Activity context) {
        // Only the settings are loaded here; the photo and area panels stay as the layout defines
        // them.
        super(context, null, R.style.PickPhotoDialogStyle);
        ensureSettings();
    }

    /**
     * Full constructor for preview dialog, with current photo
     */
    public PickPhotoDialog(Activity context, String photo_path, int mask_index, boolean show_mask, Runnable runExitRefilter) {
        super(context, runExitRefilter, R.style.PickPhotoDialogStyle);
        Utils.logDebug("PickPhotoDialog", "photo_path: " +  photo_path);

        // Assigned before showCurrentPhoto because the save button's enable check reads
        // selectedPhotoUrl.
        selectedPhotoUrl = photo_path;

        ensureSettings();
        // A null or empty path hides the current photo panel, so no thumbnail load or File is
        // built from it.
        showCurrentPhoto(photo_path != null && !photo_path.equals(""), photo_path);
        setupAreaPanel(photo_path, show_mask, mask_index);
    }

    /**
     * Shows the current photo panel
     */
    private void showCurrentPhoto(boolean show_photo, final String photo_path) {
        if (show_photo) {
            findViewById(R.id.current_input_view).setVisibility(View.VISIBLE);

            ImageView thumb = (ImageView) findViewById(R.id.pickphoto_thumb_photo);
            GlideImageLoader.loadSignedFile(getContext(), new File(photo_path), thumb);

            View button_crop = findViewById(R.id.pickphoto_crop_photo);
            button_crop.setEnabled(true);
            button_crop.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    startCrop(null);
                }
            });

            View button_download = findViewById(R.id.pickphoto_save_photo);
            boolean internal_cache, external_cache;
            boolean save_visible = false;
            // Saving is offered only when the photo lies under the app's internal or external
            // cache directory. With no owner activity, or no external cache directory, that check
            // fails and the button stays disabled.
            if (getOwnerActivity() != null) {
                internal_cache = selectedPhotoUrl.startsWith(getOwnerActivity().getCacheDir().getAbsolutePath());
                File extcachepath = getOwnerActivity().getExternalCacheDir();
                external_cache = extcachepath != null && selectedPhotoUrl.startsWith(extcachepath.getAbsolutePath());
                save_visible = internal_cache || external_cache;
            }

            // Refilter mode disables saving even for a cached photo.
            boolean isRefilterMode = CommunityFragment.isRefilterMode(getContext());
            button_download.setEnabled(save_visible && !isRefilterMode);
            button_download.setClickable(save_visible && !isRefilterMode);

            button_download.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // A null path means nothing was saved, so nothing changes and the dialog stays
                    // open.
                    String abs_path = saveImage();
                    if (abs_path != null) {
                        ensureSettings();
                        // Both selectedPhotoUrl and settings.photoPath are moved to the saved
                        // file, and the button is disabled so the same photo cannot be saved
                        // twice.
                        selectedPhotoUrl = abs_path;
                        settings.photoPath = selectedPhotoUrl;
                        arg0.setEnabled(false);
                        arg0.setClickable(false);
                        // The saved file is passed to the owner's onActivityResult with request
                        // code 5 as if a picker had returned it, so the owner must be a
                        // PreviewActivity.
                        Intent intent = new Intent();
                        intent.setData(Uri.fromFile(new File(abs_path)));
                        ((PreviewActivity)getOwnerActivity()).onActivityResult(5, Activity.RESULT_OK, intent);
                        PickPhotoDialog.this.dismiss();
                    }
                }
            });
        } else {
            findViewById(R.id.current_input_view).setVisibility(View.GONE);
        }
    }

    /**
     * Setups the area panel
     */
    private void setupAreaPanel(final String photo_path, boolean show_mask, final int mask_index) {
        if (show_mask) {
            ensureSettings();

            findViewById(R.id.pickphoto_area_option).setVisibility(View.VISIBLE);

            ImageView thumb = (ImageView) findViewById(R.id.pickphoto_thumb_area);
            View edit_area = findViewById(R.id.pickphoto_edit_area);
            View button_remove = findViewById(R.id.pickphoto_remove_area);

            // An index of -1 means the photo has no mask, so no area thumbnail is loaded.
            boolean no_mask = mask_index == -1;
            if (!no_mask) {
                GlideImageLoader.loadSignedFile(getContext(), MaskManager.getInstance(getContext()).getMaskFile(mask_index), thumb);
            }

            // Custom effects need a mask, so remove stays disabled for them even when a mask
            // exists.
            if (no_mask || settings.photoType.equals("custom")) {
                button_remove.setEnabled(false);
                button_remove.setClickable(false);
            } else {
                button_remove.setEnabled(true);
                button_remove.setClickable(true);
            }

            edit_area.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Opens the painter with request code 12, passing whether an existing mask is
                    // being edited (index other than -1).
                    PreviewActivity.openFingerPaint(getOwnerActivity(), photo_path,
                            mask_index, mask_index != -1, 12);
                    PickPhotoDialog.this.dismiss();
                }
            });

            button_remove.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Index -1 clears the area thumbnail, disables remove and tells
                    // PreviewActivity there is no mask.
                    applyMaskIndex(-1);
                    PickPhotoDialog.this.dismiss();
                }
            });
        } else {
            findViewById(R.id.pickphoto_area_option).setVisibility(View.GONE);
        }

    }

    /**
     * Prepare the dialog
     */
    @Override
    public void prepareEffect() {
        // Loads the settings, then builds the spinner, the favorite toggle and the frames, all of
        // which read them.
        ensureSettings();
        setupVideoSpinner();
        setupFavoriteToggle();
        showDescriptionAndFrames();
    }

    private void ensureSettings() {
        if (settings == null) {
            // Fetched once and then cached in the field, so later calls return the same object.
            settings = OptionsBox.getInstance(getOwnerActivity());
        }
    }

    /**
     * Shows the effect description and loads the sample frame previews
     */
    public void showDescriptionAndFrames() {
        scrollView = (ScrollView)findViewById(R.id.pickphoto_scroll_view);

        // Stays empty if the folder lookup throws, and the frame urls then start directly with
        // "md_".
        String previewFolder = "";
        try {
            previewFolder = EffectHelper.getPreviewFolder(getContext(),Main.appCode);
        } catch (Exception e) {
            Utils.logException(e);
        }

        ensureSettings();
        // A null label leaves the description's visibility as the layout set it, and an empty one
        // hides it.
        if (settings.effectLabel != null) {
            if (!settings.effectLabel.equals("")) {
                findViewById(R.id.description).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.description)).setText(settings.effectLabel);
            } else {
                findViewById(R.id.description).setVisibility(View.GONE);
            }
        }

        // Without an effect id the frames get neither listeners nor images.
        if (effectId != null) {
            ImageView rose = ((ImageView) findViewById(R.id.frame_rose));
            // Each url is folder + "md_" + id + "_" + sample number; for folder "F/" and id "7"
            // the rose url is "F/md_7_6.jpg".
            String rose_url_md = previewFolder + "md_" + effectId + "_6.jpg";
            rose.setOnClickListener(new FrameClickListener(rose, rose_url_md));
            // The listener is attached first, so this click selects the rose frame by default: it
            // highlights the frame and fills the big preview.
            rose.performClick();
            ImageView girl = ((ImageView) findViewById(R.id.frame_girl));
            String girl_url_md = previewFolder + "md_" + effectId + "_1.jpg";
            girl.setOnClickListener(new FrameClickListener(girl, girl_url_md));
            ImageView city = ((ImageView) findViewById(R.id.frame_city));
            String city_url_md = previewFolder + "md_" + effectId + "_2.jpg";
            city.setOnClickListener(new FrameClickListener(city, city_url_md));
            ImageView parrot = ((ImageView) findViewById(R.id.frame_parrot));
            String parrot_url_md = previewFolder + "md_" + effectId + "_3.jpg";
            parrot.setOnClickListener(new FrameClickListener(parrot, parrot_url_md));
            ImageView oldcar = ((ImageView) findViewById(R.id.frame_oldcar));
            String oldcar_url_md = previewFolder + "md_" + effectId + "_4.jpg";
            oldcar.setOnClickListener(new FrameClickListener(oldcar, oldcar_url_md));
            ImageView fruit = ((ImageView) findViewById(R.id.frame_fruit));
            String fruit_url_md = previewFolder + "md_" + effectId + "_5.jpg";
            fruit.setOnClickListener(new FrameClickListener(fruit, fruit_url_md));

            //Loads the images in low-res
            GlideImageLoader.loadSignedImage(getContext(), rose_url_md, rose);
            GlideImageLoader.loadSignedImage(getContext(), girl_url_md, girl);
            GlideImageLoader.loadSignedImage(getContext(), city_url_md, city);
            GlideImageLoader.loadSignedImage(getContext(), parrot_url_md, parrot);
            GlideImageLoader.loadSignedImage(getContext(), oldcar_url_md, oldcar);
            GlideImageLoader.loadSignedImage(getContext(), fruit_url_md, fruit);
        }
    }

    /**
     * Shows the cutout message
     */
    public void showCutoutMessage() {
        findViewById(R.id.area_message).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the cutout message
     */
    public void hideCutoutMessage() {
        findViewById(R.id.area_message).setVisibility(View.GONE);
    }

    @Override
    public Intent prepareCropIntent(Intent intent) {
        ensureSettings();
        // Square effects force a 1:1 crop through the aspectX and aspectY extras. A null intent,
        // which createCropIntent returns without a context, passes through unchanged.
        if (settings.effectStyle != null && settings.effectStyle.equals("square") && intent != null) {
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);

        }
        return intent;
    }

    /**
     * Sets up the favorite toggle for the current effect
     */
    private void setupFavoriteToggle() {
        ensureSettings();
        Button favs = (CheckBox) findViewById(R.id.favorite_icon);
        // A locked preview hides the toggle and attaches no listener to it.
        if (!previewLocked) {
            favs.setVisibility(View.VISIBLE);
            findViewById(R.id.favorite_icon).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Utils.logDebug("onclickFavorites", "ENTRO");
                    Button favs = (CheckBox) findViewById(R.id.favorite_icon);

                    // Flips the effect's favorite state and matches the checkbox to it, reading
                    // the current state from FavoriteUtils rather than from the checkbox.
                    if (FavoriteUtils.isFavorite(settings.effectId, getOwnerActivity())) {
                        FavoriteUtils.removeFavorite(settings.effectId, getOwnerActivity());
                        Toast.makeText(getOwnerActivity(), getOwnerActivity().getString(R.string.removed), Toast.LENGTH_SHORT).show();
                        ((CheckBox) favs).setChecked(false);

                        // On removal the callback runs here; on adding it is handed to
                        // addFavorite, which decides when to run it.
                        if (exitCallback != null) {
                            exitCallback.run();
                        }
                    } else {
                        FavoriteUtils.addFavorite(settings.effectId, getOwnerActivity(), AppConfig.effectApiUrl, exitCallback);

                        Toast.makeText(getOwnerActivity(), getOwnerActivity().getString(R.string.added), Toast.LENGTH_SHORT).show();
                        ((CheckBox) favs).setChecked(true);
                    }
                }
            });

            // Sets the initial check state from the stored favorites so the toggle reflects them
            // when the dialog opens.
            if (settings != null) {
                // Reflects whether the effect is a favorite
                if (FavoriteUtils.isFavorite(settings.effectId, getOwnerActivity())) {
                    ((CheckBox) favs).setChecked(true);
                } else {
                    ((CheckBox) favs).setChecked(false);
                }
            } else {
                dismiss();
            }
        } else {
            favs.setVisibility(View.GONE);
        }
    }

    /**
     * Setups the options spinner for creating an image or a video;
     * Also hides the audio button when an image is selected
     */
    private void setupVideoSpinner() {
        Spinner picOrVideoSpinner;
        picOrVideoSpinner = (Spinner) findViewById(R.id.spinner_enabled_video);

        // Spinner position maps to the video flag: 0 is "create image" (false) and 1 is "create
        // video" (true).
        final boolean[] picOrVideoOptions = new boolean[] {false, true};
        String[] picOrVideoOptionsStrings = new String[] { getOwnerActivity().getString(R.string.create_image),
                getOwnerActivity().getString(R.string.create_video) };

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getOwnerActivity().getApplicationContext(), R.layout.spinner_custom, picOrVideoOptionsStrings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        picOrVideoSpinner.setAdapter(adapter);
        ensureSettings();
        // Opens on the row that matches settings.isVideo, so a stored true selects row 1.
        if (settings.isVideo == picOrVideoOptions[0]) {
            picOrVideoSpinner.setSelection(0);
        } else if (settings.isVideo == picOrVideoOptions[1]) {
            picOrVideoSpinner.setSelection(1);
        }

        picOrVideoSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1,
                                               int arg2, long arg3) {

                        ensureSettings();
                        // settings.isVideo holds the video flag. The audio button is shown only
                        // for video.
                        settings.isVideo = picOrVideoOptions[arg2];
                        // Choosing row 1 sets isVideo to true and shows the audio button; row 0
                        // hides it.
                        if (settings.isVideo) {
                            findViewById(R.id.preview_audio).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.preview_audio).setVisibility(View.GONE);
                        }

                        Utils.logDebug("SPINNER", ""+settings.isVideo);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }

                });
    }

    @Override
    public String getThumbUrl(String effid) {
        // Returns the thumbnail stored in settings, whatever effid is passed.
        ensureSettings();
        return settings.thumbnail;
    }

    @Override
    protected Intent createCropIntent() {
        // Returns null when there is no context; prepareCropIntent accepts that null.
        return getContext() != null ? new Intent(getContext(), CropActivity.class) : null;
    }

    private void onOptionsClicked() {
        // Only shows a warning: the downloading toast, or a prompt when no photo is chosen yet.
        if (isDownloading()) {
            showDownloadingToast();
        } else {
            ensureSettings();
            if (settings.photoPath == null || settings.photoPath.equals("")) {
                Toast.makeText(getContext(), getContext().getString(R.string.select_photo_first), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Opens the next screen, or the cut-out painter when a custom effect has no mask yet
     */
    private void openNextScreen(Class<?> next) {
        ensureSettings();
        // The next screen needs a photo, so with none chosen only a toast is shown.
        if (settings.photoPath == null || settings.photoPath.equals("")) {
            Toast.makeText(getContext(), getContext().getString(R.string.select_photo_first), Toast.LENGTH_LONG).show();
        } else {
            Utils.logDebug("PickPhotoDialog", "index in go "
                    + settings.maskIndex);
            // A custom effect with mask index -1 goes to FingerPaint first with request code 3;
            // onResult case 3 then applies the painted index.
            if (settings.photoType.equals("custom")
                    && settings.maskIndex == -1) {
                Intent fingerpaintIntent = new Intent(getContext(),
                        FingerPaint.class);
                fingerpaintIntent
                        .putExtra("chosenPhoto", settings.photoPath);
                fingerpaintIntent.putExtra("searchMask", searchMask);
                Toast.makeText(getContext(), getContext().getString(R.string.cutout_effect), Toast.LENGTH_LONG).show();
                getOwnerActivity().startActivityForResult(fingerpaintIntent, 3);
            } else {
                // Every other case starts the given screen with request code 21.
                Intent goIntent = new Intent(getContext(), next);
                getOwnerActivity().startActivityForResult(goIntent, 21);
            }
        }
    }

    @Override
    public void onInitialized() {
        // Shows the Go and Options buttons and wires them; both stay hidden until this runs.
        Button btnGo = (Button)findViewById(R.id.preview_go);
        btnGo.setVisibility(View.VISIBLE);
        btnGo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.logDebug("onclickGO", "ENTRO");
                if (AppConfig.showGoDialog) {
                    // With showGoDialog set, proceedToResult is passed as the dialog's callback
                    // rather than called here.
                    if (loadingDialog == null) {
                        loadingDialog = CustomDialogs.create(getOwnerActivity(), new Runnable() {

                            @Override
                            public void run() {
                                proceedToResult();
                            }
                        });
                    }
                    loadingDialog.show();
                } else {
                    proceedToResult();
                }
            }
        });

        Button btnOptions = (Button)findViewById(R.id.preview_options);
        btnOptions.setVisibility(View.VISIBLE);
        btnOptions.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.logDebug("onclickOPTIONS", "ENTRO");
                onOptionsClicked();
            }
        });
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        ensureSettings();
        // Codes 0 to 2 only warn when no photo is set; 3 handles the painter's result and 22
        // stores an audio choice.
        switch(requestCode) {
            case 0:
            case 1:
            case 2:
                if (settings.photoPath == null || settings.photoPath.equals("")) {
                    showSelectPhotoFirstToast();
                }
                break;
            case 3:
                // The painter's result must carry extras; without them getExtras returns null and
                // the next line throws.
                Bundle extras = data.getExtras();
                if (extras.getBoolean("painted")) {
                    Utils.logDebug("PickPhotoDialog", "pickphoto request index " + settings.maskIndex);
                    applyMaskIndex(extras.getInt("index"));
                    dismiss();
                }
                break;
            case 22:

                extras = data.getExtras();
                // The selected name goes to paramMode and the selected id to defaultParam.
                settings.paramMode = extras.getString("selected_name");
                settings.defaultParam = extras.getString("selected_id");
                Utils.logDebug("PickPhotoDialog", "selected audio " + settings.paramMode + " id " + settings.defaultParam);
                if (settings.defaultParam.equals("")) {
                    settings.defaultParam = "";
                }
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Utils.logDebug("PickPhotoDialog", "touch");
        return super.onTouchEvent(event);
    }

    @Override
    public void onPhotoSelected(String path) {
        ensureSettings();
        Utils.logInfo("PickPhotoDialog", "path " + path);
        // Stored through setPhotoPath rather than by writing the field directly.
        settings.setPhotoPath(path);
    }

    @Override
    public String getMaskUrl() {
        ensureSettings();
        // Marks that a mask is being searched for; the flag reaches FingerPaint if the painter
        // opens later.
        searchMask = true;

        // load mask for the photo
        MaskManager.Mask mask = MaskManager.getInstance(getContext()).findMask(settings.photoPath);
        Utils.logInfo("PickPhotoDialog", "laod mask: " + mask);

        // Stays null when no mask is stored for the photo, and then the current mask index is left
        // unchanged.
        String maskPath = null;
        if (mask != null) {
            Utils.logInfo("PickPhotoDialog", "mask image: " + mask.imagePath);
            Utils.logInfo("PickPhotoDialog", "mask index: " + mask.index);
            Utils.logInfo("PickPhotoDialog", "mask path: " + mask.maskPath);

            // apply mask to the project
            applyMaskIndex(mask.index);
            maskPath = mask.maskPath;
        }

        // return mask url
        return maskPath;
    }

    /**
     * Stores the mask index, resets selectedIndex to -1, updates the area thumbnail and remove
     * button, and reports the index to PreviewActivity.
     */
    private void applyMaskIndex(int index) {
        ensureSettings();
        settings.maskIndex = index;
        settings.selectedIndex = -1;

        ImageView area_thumb = (ImageView) findViewById(R.id.pickphoto_thumb_area);
        View button_remove = findViewById(R.id.pickphoto_remove_area);

        if (index != -1) {
            GlideImageLoader.loadSignedFile(getContext(), MaskManager.getInstance(getContext()).getMaskFile(index), area_thumb);
            button_remove.setEnabled(true);
            button_remove.setClickable(true);
        } else {
            area_thumb.setImageDrawable(null);
            button_remove.setEnabled(false);
            button_remove.setClickable(false);
        }

        // Casts the owner, so this method works only when the dialog belongs to a PreviewActivity.
        PreviewActivity previewActivity = (PreviewActivity) getOwnerActivity();
        previewActivity.updateAreaMask(settings.maskIndex);
    }

    @Override
    public void onPhotoReady() {
        // A new photo starts with no mask and no mask search, so both indices go back to -1.
        ensureSettings();
        searchMask = false;
        settings.maskIndex = -1;
        settings.selectedIndex = -1;
    }

    @Override
    protected void onVideoStatusChanged(boolean force_video) {
        // While a download runs, only a toast is shown; otherwise AppConfig.openPreviewNext
        // chooses between PreviewActivity and Done.
        if (isDownloading()) {
            showDownloadingToast();
        } else if (AppConfig.openPreviewNext){
            openNextScreen(PreviewActivity.class);
        } else {
            openNextScreen(com.zalrotix.Done.class);
        }
    }

    private void proceedToResult() {
        // Go always passes false here.
        onVideoStatusChanged(false);
    }

    /**
     * Configuration changes are ignored.
     */
    public void onConfigChanged(Configuration newconfig){}

    @Override
    protected void hideDescription() {
        // scrollView is assigned in showDescriptionAndFrames, so this and onPreviewShown require that
        // method to have run.
        scrollView.setVisibility(View.GONE);
    }

    @Override
    protected void onPreviewShown() {
        // Needs showDescriptionAndFrames to have assigned scrollView.
        scrollView.setVisibility(View.VISIBLE);
    }

    @Override
    protected int getPickKind() {
        ensureSettings();
        // Returns 2 when maskMode is "Custom" (a case-sensitive match) and 0 in all other cases,
        // including a null mode.
        return settings != null && settings.maskMode != null && settings.maskMode.equals("Custom")
                ? 2
                : 0;
    }

    /**
     * Selects one sample frame: it highlights it and shows that sample in the big preview.
     */
    private class FrameClickListener implements View.OnClickListener {
        private ImageView owner;
        private String urlMd;
        private String urlLg;

        public FrameClickListener(ImageView owner, String url_md) {
            this.owner = owner;
            this.urlMd = url_md;
            // The large url is the medium one with "md_" replaced by "lg_", so "F/md_7_6.jpg"
            // becomes "F/lg_7_6.jpg".
            this.urlLg = url_md.replace("md_", "lg_");
        }

        @Override
        public void onClick(View v) {
            // Clearing all six backgrounds first leaves only the clicked frame highlighted.
            findViewById(R.id.frame_rose).setBackgroundColor(Color.TRANSPARENT);
            findViewById(R.id.frame_girl).setBackgroundColor(Color.TRANSPARENT);
            findViewById(R.id.frame_city).setBackgroundColor(Color.TRANSPARENT);
            findViewById(R.id.frame_oldcar).setBackgroundColor(Color.TRANSPARENT);
            findViewById(R.id.frame_parrot).setBackgroundColor(Color.TRANSPARENT);
            findViewById(R.id.frame_fruit).setBackgroundColor(Color.TRANSPARENT);

            // From API level M on, getColor takes a theme argument; older levels use the
            // one-argument form.
            if (AppConfig.sdkVersion >= android.os.Build.VERSION_CODES.M) {
                owner.setBackgroundColor(getContext().getResources().getColor(R.color.app_color,null));
            }else{
                owner.setBackgroundColor(getContext().getResources().getColor(R.color.app_color));
            }

            // Reloads the medium image into the clicked view.
            GlideImageLoader.loadSignedImage(getContext(), urlMd, (ImageView) v);

            ImageView big_thumb = (ImageView) findViewById(R.id.big_thumb);
            big_thumb.setVisibility(View.VISIBLE);
            // The big preview gets both the medium and large urls, with no_thumb as the fallback
            // drawable.
            GlideImageLoader.loadLargeThumb(getContext(), urlMd, urlLg, big_thumb, R.drawable.no_thumb, true);
        }
    }
}
