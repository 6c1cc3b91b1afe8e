/*
 * Shows one community creation, either a still image or an mp4 video, full screen with like,
 * comment, share, refilter, view-original and options actions. onCreate binds and reshapes the
 * views, reads the intent extras (which may start a thumbnail load early) and asks
 * CommunityFragment.getCreation for the creation, which comes back through onCreationLoaded.
 * authenticateAndShow may refresh the shared profile first; showCreation then picks image or
 * video, fills the views and wires the buttons. Later changes from likes, comments or the refilter
 * dialog reach the screen through refreshCreation, which rebinds from
 * CommunityFragment.creationCache, so the creation field, imageLoaded and extension are state
 * shared across these steps.
 */
package com.obvotra.components.community;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvotra.components.AppResources;
import com.obvotra.components.activities.MLActivity;
import com.obvotra.components.dialogs.AlertDialogs;
import com.obvotra.components.dialogs.CardDialog;
import com.obvotra.components.dialogs.RefilterDialog;
import com.obvotra.components.images.FileCallback;
import com.obvotra.components.images.GlideImageLoader;
import com.obvotra.components.images.SizeCallback;
import com.obvotra.components.utils.AnalyticsTracker;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.Utils;
import com.obvotra.components.views.TouchImageView;
import com.obvotra.components.views.VideoPlayer;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * Hosts the creation detail screen and receives the loaded creation as a
 * CommunityFragment.CreationListener.
 */
public class CreationImageActivity extends MLActivity
implements CardDialog.DialogHost, CommunityFragment.CreationListener {

    private FrameLayout listViewRoot;
    private CardView cardView;
    private RelativeLayout creationFrame;
    private RelativeLayout usernameLayout;

    private FrameLayout imageFrame;
    private ImageView imageView;
    private TouchImageView touchImageView;
    private View videoRoot;
    private VideoView videoView;
    private View previewProgress;

    private RelativeLayout buttonSide;
    private Button commentButton, likeButton, shareButton, opsButton;
    private TextView likeNumber, likesPeople;
    private View likesFrame;
    private ImageView appIcon;
    private TextView createdWith;
    private LinearLayout commentsLayout;

    private Button refilterButton, viewOriginalButton;
    private LinearLayout refilterBack;
    private ImageView refilterOriginalThumb;
    private LinearLayout refilterArrayThumbs;
    private LinearLayout refilterArray;
    private TextView refilterNumber;
    private RefilterDialog refilterDialog;

    /**
     * Id read from the intent extras; 0 when the extra is missing, which makes refreshCreation do
     * nothing.
     */
    private int creationId;
    /**
     * Optional media URLs and file extension passed in the intent; extension is later overwritten
     * in showCreation from the chosen URL.
     */
    private String imageUrl, thumbUrl, extension;

    protected FirebaseAnalytics firebaseAnalytics;

    /**
     * Current creation, replaced by the cached copy on every successful refreshCreation; the click
     * listeners read this field when clicked, so they see the latest copy.
     */
    private CommunityModels.Creation creation = null;
    /**
     * imageLoaded records that the intent already started a thumbnail load, so showCreation does
     * not load the image a second time; isOwnCreation is set in authenticateAndShow by comparing
     * the shared profile id with the creation owner.
     */
    private boolean myProfileMode, dirty = false, imageLoaded, isOwnCreation;
    /**
     * Handler handed to the like toggle and used in onPause to run a pending like; it is set to
     * null in onDestroy.
     */
    private Handler handler = new Handler();

    /**
     * Chooses the thumbnail size passed to the loader: 520 when true, 260 otherwise.
     */
    private boolean sizeLarge = false;

    /********************************************************************************************
     * Load bundle extras
     ********************************************************************************************/

    public void loadIntentExtras() {
        // inspect the intent that started us
        Intent originIntent = getIntent();
        // getExtras can return null when the intent has no extras, in which case every field keeps
        // its default value.
        Bundle bundle = originIntent.getExtras();

        if (bundle != null) {
            creationId = bundle.getInt("creation_id");
            myProfileMode = bundle.getBoolean("mode_my_profile");

            imageUrl = bundle.getString("image");
            thumbUrl = bundle.getString("thumb");
            sizeLarge = bundle.getBoolean("size_large");
            extension = bundle.getString("extension");

            // The early load only happens for a still image with a thumbnail, a full URL and a
            // known extension; a video or any missing value leaves imageLoaded false so
            // showCreation decides later.
            if (thumbUrl != null && imageUrl != null && extension != null && !extension.equals("mp4")) {
                int size = 260;
                if (sizeLarge) size = 520;

                GlideImageLoader.loadLargeThumbTouch(this, thumbUrl, imageUrl, touchImageView, 0, size, 0, false);
                // Set right after starting the load, so a later showCreation skips both the
                // placeholder and the second image load.
                imageLoaded = true;
            }
        }
    }

    /********************************************************************************************
     * Initiate views
     ********************************************************************************************/

    public void bindViews() {
        listViewRoot = (FrameLayout) findViewById(AppResources.IdRes.creation_listview_root);
        cardView = (CardView) findViewById(AppResources.IdRes.creation_card_view);
        creationFrame = (RelativeLayout) findViewById(AppResources.IdRes.creation_frame);
        usernameLayout = (RelativeLayout) findViewById(AppResources.IdRes.creation_username_layout);

        imageFrame = (FrameLayout) findViewById(AppResources.IdRes.creation_image_frame);
        imageView = (ImageView) findViewById(AppResources.IdRes.creation_image);
        touchImageView = (TouchImageView) findViewById(AppResources.IdRes.creation_touchimage);
        videoRoot = findViewById(AppResources.IdRes.video_root);
        videoView = (VideoView) findViewById(AppResources.IdRes.video_view);
        previewProgress = findViewById(AppResources.IdRes.preview_progress);

        buttonSide = (RelativeLayout) findViewById(AppResources.IdRes.creation_button_side);
        commentButton = (Button) findViewById(AppResources.IdRes.button_comment);
        likeButton = (Button) findViewById(AppResources.IdRes.button_like);
        shareButton = (Button) findViewById(AppResources.IdRes.button_share);
        opsButton = (Button) findViewById(AppResources.IdRes.button_ops);
        likeNumber = (TextView) findViewById(AppResources.IdRes.creation_like_number);
        likesFrame = findViewById(AppResources.IdRes.likes_frame);
        likesPeople = (TextView) findViewById(AppResources.IdRes.likes_people);
        appIcon = (ImageView) findViewById(AppResources.IdRes.app_icon);
        createdWith = (TextView) findViewById(AppResources.IdRes.created_with);
        commentsLayout = (LinearLayout) findViewById(AppResources.IdRes.comments_layout);

        refilterButton = (Button) findViewById(AppResources.IdRes.button_refilter);
        viewOriginalButton = (Button) findViewById(AppResources.IdRes.button_view_original);
        refilterBack = (LinearLayout) findViewById(AppResources.IdRes.refilter_back);
        refilterOriginalThumb = (ImageView) findViewById(AppResources.IdRes.refilter_original_thumb);
        refilterArrayThumbs = (LinearLayout) findViewById(AppResources.IdRes.refilter_array_thumbs);
        refilterArray = (LinearLayout) findViewById(AppResources.IdRes.refilter_array);
        refilterNumber = (TextView) findViewById(AppResources.IdRes.refilter_number);

        // Stills are shown in touchImageView, so the plain imageView and the username row stay
        // hidden.
        usernameLayout.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);

        // Called from onCreate before loadIntentExtras, extension is still null there, so the
        // image branch below is taken; showCreation switches to the video views once the real
        // extension is known.
        Utils.logDebug("ViewImageActivity", "extension: " + extension);
        if (extension != null && extension.equals("mp4")) {
            videoRoot.setVisibility(View.VISIBLE);
            touchImageView.setVisibility(View.GONE);
        }
        else {
            videoRoot.setVisibility(View.GONE);
            touchImageView.setVisibility(View.VISIBLE);
        }
    }

    /********************************************************************************************
     * Apply layout params to layout
     ********************************************************************************************/

    public void applyLayoutParams() {
        // Padding is removed so the creation fills the whole screen.
        if (listViewRoot != null) {
            listViewRoot.setPadding(0, 0, 0, 0);
        }

        FrameLayout.LayoutParams cardview_lp, frame_lp;
        RelativeLayout.LayoutParams relative_lp;

        // The creation frame fills its parent and is centred.
        if (creationFrame != null) {
            cardview_lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            cardview_lp.gravity = Gravity.CENTER;
            creationFrame.setLayoutParams(cardview_lp);
        }

        // The button row is pinned to the bottom of the creation frame.
        if (buttonSide != null) {
            relative_lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            relative_lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            buttonSide.setLayoutParams(relative_lp);
        }

        // The media frame sits between the username row and the button row, so both views must
        // already have been found by bindViews for their ids.
        if (imageFrame != null) {
            relative_lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            relative_lp.addRule(RelativeLayout.BELOW, usernameLayout.getId());
            relative_lp.addRule(RelativeLayout.ABOVE, buttonSide.getId());
            imageFrame.setLayoutParams(relative_lp);
        }

        // One params object, filling the parent with no margins and centred, is given to the card
        // and to all three media views.
        frame_lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        frame_lp.setMargins(0, 0, 0, 0);
        frame_lp.gravity = Gravity.CENTER;

        if (cardView != null) {
            cardView.setLayoutParams(frame_lp);
            // Elevation 0 removes the card shadow so the card looks flat on the full screen.
            cardView.setCardElevation(0);
        }

        if (touchImageView != null) touchImageView.setLayoutParams(frame_lp);
        if (videoRoot != null) videoRoot.setLayoutParams(frame_lp);
        if (imageView != null) imageView.setLayoutParams(frame_lp);
    }

    /** Called when the activity is first created */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before bindViews, since every findViewById reads from it.
        setContentView(AppResources.LayoutRes.creationlistview);

        // bindViews runs before loadIntentExtras because the early thumbnail load draws into
        // touchImageView.
        bindViews();
        applyLayoutParams();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadIntentExtras();
        // The creation is fetched last, after views and extras are ready, because its callbacks
        // fill those views.
        fetchCreation();
    }

    private void authenticateAndShow(CommunityModels.Creation creation) {
        // Decides ownership and shows the creation, or closes the screen when no creation arrived.
        Runnable goViewImage = new Runnable() {
            @Override
            public void run() {
                isOwnCreation = false;

                if (creation != null) {
                    // The creation counts as own only when a shared profile is loaded and its id
                    // equals the creation's user id; this drives whether refilter is allowed.
                    isOwnCreation = ProfileFragment.sharedProfile != null
                            && ProfileFragment.sharedProfile.id == creation.userId;

                    showCreation();
                }

                else
                    finish();
            }
        };

        // Without authentication, or without a creation, no profile is needed, so the runnable
        // goes straight to the UI thread.
        if (!CommunityFragment.isAuthenticated(CreationImageActivity.this) || creation == null) {
            Utils.logDebug("CommunityFromWeb", "NO ESTA AUTENTICADO");
            CreationImageActivity.this.runOnUiThread(goViewImage);
        }

        else {
            Utils.logDebug("CommunityFromWeb", "ESTA AUTENTICADO");
            // goViewImage is passed as both callbacks, so the creation is shown however the
            // profile fetch ends; NO_TTL is the cache setting chosen by CommunityFragment.
            ProfileFragment.getInstanceProfile(CreationImageActivity.this, false, goViewImage, goViewImage, CommunityFragment.NO_TTL);
        }
    }

    @Override
    public void onCreationLoaded(CommunityModels.Creation creation) {
        // The field is stored before showing because showCreation and the click listeners read the
        // field, not the argument.
        this.creation = creation;
        authenticateAndShow(creation);
    }

    private void fetchCreation() {
        // This activity is the listener that gets the loaded creation; the extra Runnable closes
        // the activity when getCreation runs it.
        CommunityFragment.getCreation(CreationImageActivity.this, creationId, this, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    private void showCreation() {
        // With a known username the action bar shows a clickable custom title that opens that
        // user's profile; otherwise only the app name is shown as a toast.
        if (creation != null && creation.user != null && creation.user.username != null) {
            Utils.logDebug("ViewImageActivity", "username: " + creation.user.username);
            Utils.showToast(CreationImageActivity.this, creation.user.username, Toast.LENGTH_SHORT);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().setDisplayShowCustomEnabled(true);

                View customView = getLayoutInflater().inflate(AppResources.LayoutRes.actionbar_title, null);
                TextView customTitle = (TextView) customView.findViewById(AppResources.IdRes.actionbarTitle);
                customTitle.setText(creation.user.username);
                customTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommunityFragment.openUserProfile(
                                CreationImageActivity.this, creation.userId, creation.user.username
                        );
                    }
                });

                getSupportActionBar().setCustomView(customView);
            }
        }

        else
            Utils.showToast(this, this.getString(AppResources.StringRes.app_name), Toast.LENGTH_SHORT);

        // The intent's image URL wins over the creation's original thumbnail URL when both exist.
        String url = creation.thumbnails.original.url;
        if (imageUrl != null) url = imageUrl;

        Utils.logDebug("ViewImageActivity", "url: " + url);

        // An empty URL or the text None counts as no media; the placeholder is drawn only if the
        // intent did not already start a load.
        if (url == null || url.equals("") || url.equals("None")) {
            if (!imageLoaded)
                GlideImageLoader.loadResourceThumb(this, AppResources.DrawableRes.no_thumb, touchImageView);
        }

        else {
            // The extension is the text after the last dot: for clip.mp4 it is mp4; with no dot
            // lastIndexOf gives -1, so the whole URL becomes the extension.
            extension = url.substring(url.lastIndexOf(".")+1);
            Utils.logDebug("ViewImageActivity", "extension: " + extension);

            if (extension.equals("mp4")) {
                // A tap on the video toggles between pause and play; only ACTION_DOWN is consumed,
                // every other event returns false.
                videoView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        boolean result = false;
                        switch(event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                Utils.logDebug("ViewImageActivity", "video view onClick");
                                if (videoView.isPlaying())
                                    videoView.pause();

                                else
                                    videoView.start();

                                result = true;
                                break;
                        }

                        return result;
                    }
                });

                // The video views are made visible here because bindViews showed the image views
                // when extension was still unknown.
                videoRoot.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.VISIBLE);
                touchImageView.setVisibility(View.GONE);

                // The player shows previewProgress while the URL is prepared and then plays it.
                VideoPlayer vp = new VideoPlayer(videoView, previewProgress, null, url);
                vp.play();
            }

            else {
                if (!imageLoaded) {
                    // Without a thumbnail the full file is downloaded; the file callback is empty
                    // and only the size callback is used.
                    if (thumbUrl == null || thumbUrl.equals("")) {
                        GlideImageLoader.downloadAndLoad(this, url, new FileCallback() {
                            @Override
                            public void onFileReady(File file) {
                            }
                        }, null, new SizeCallback() {
                            @Override
                            public void onSizeChanged(int width, int height) {
                                // Passes the reported image size to measure on the touch image
                                // view.
                                touchImageView.measure(width, height);
                            }
                        }, touchImageView);
                    }

                    else {
                        String thumb_url = thumbUrl;
                        int size = 260;

                        // Same size rule as in loadIntentExtras: 520 for large, 260 otherwise.
                        if (sizeLarge) size = 520;

                        GlideImageLoader.loadLargeThumbTouch(this, thumb_url, url, touchImageView, 0, size, 0, false);
                    }
                }
            }
        }

        // Binds counts, comments and refilter data from the cache before the buttons are wired.
        refreshCreation();

        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The like is toggled through CommunityFragment with this activity's handler, and
                // the views are rebound from the cache when it reports back.
                CommunityFragment.toggleLike(CreationImageActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        refreshCreation();
                    }
                }, creation.id, handler);
            }
        });

        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commentRunnable.run();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares the creation's link together with the id from the intent.
                CommunityFragment.shareCreation(CreationImageActivity.this,
                        creation.link, Integer.toString(creationId));
            }
        });

        // Refilter is off when the creation is neither own nor publicly refilterable, and always
        // off for mp4 and 3gp files.
        if ((!isOwnCreation && !creation.allowRefilter)
                || creation.ext.equals("mp4") || creation.ext.equals("3gp")
                ) refilterButton.setEnabled(false);

        else refilterButton.setEnabled(true);

        refilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same test as above is repeated at click time, using the latest creation, to
                // show an explanation instead of the dialog.
                if ((!isOwnCreation && !creation.allowRefilter)
                        || creation.ext.equals("mp4") || creation.ext.equals("3gp")
                        ) {
                    // API 21 and up gets the themed alert style; older versions pass 0 for the
                    // default theme.
                    if (AppConfig.sdkVersion >= 21)
                        AlertDialogs.showInfoDialog(CreationImageActivity.this,
                                AppResources.StyleRes.Theme_AlertDialogStyle, "",
                                getString(AppResources.StringRes.refilter_disabled), true);

                    else
                        AlertDialogs.showInfoDialog(CreationImageActivity.this, 0, "",
                                getString(AppResources.StringRes.refilter_disabled), true);
                }

                else {
                    // authHeadersAsk runs on a worker thread; the dialog is only built back on the
                    // UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            LinkedHashMap<String, String> headers =
                                    CommunityFragment.authHeadersAsk(CreationImageActivity.this, null, null, -100, true, true);

                            // Null headers mean no authentication was obtained, and nothing
                            // further happens.
                            if (headers != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Refilter mode is left first, and only then is the new
                                        // dialog created and shown.
                                        CommunityFragment.exitRefilterModeThen(CreationImageActivity.this, new Runnable() {
                                            @Override
                                            public void run() {
                                                refilterDialog = new RefilterDialog(CreationImageActivity.this,
                                                        creation,
                                                        AppResources.StyleRes.PickPhotoDialogStyle);
                                                // Closing the dialog rebinds from the cache so
                                                // refilter counts and thumbnails update.
                                                refilterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        refreshCreation();
                                                    }
                                                });

                                                refilterDialog.show();
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        });

        // A missing original URL, or one containing the text (null), disables the button and sets
        // no listener.
        if (creation.originalUrl == null || creation.originalUrl.contains("(null)"))
            viewOriginalButton.setEnabled(false);

        else {
            viewOriginalButton.setEnabled(true);
            viewOriginalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The view-original tap is logged to Firebase and to AnalyticsTracker with the
                    // creation id before the viewer opens.
                    Bundle params = new Bundle();
                    params.putString("view_original", Integer.toString(creation.id));
                    firebaseAnalytics.logEvent("Community", params);

                    AnalyticsTracker.sendEvent("community", "view_original", Integer.toString(creation.id));

                    Utils.logDebug("ViewImageActivity", "image: " + creation.originalUrl);
                    Intent i = new Intent(CreationImageActivity.this, TouchImageViewActivity.class);
                    i.putExtra("image", creation.originalUrl);
                    // The viewer is started with request code 109, which onActivityResult does not
                    // handle, so its result is ignored.
                    startActivityForResult(i, 109);
                }
            });
        }

        // The options menu is built once here and again on each refreshCreation that finds a
        // cached copy.
        setupOptionsMenu();
    }

    /**
     * Builds the options items from the current creation and sets the dialog they make as the ops
     * button's click listener, replacing any earlier one.
     */
    private void setupOptionsMenu() {
        CommunityFragment.DeleteCreationItem item_delete = new CommunityFragment.DeleteCreationItem(this,
                getString(AppResources.StringRes.delete), creation.id,
                new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent();

                        // After a delete the creation is dropped from the cache so other lists do
                        // not show it.
                        if (CommunityFragment.creationCache != null)
                            CommunityFragment.creationCache.remove(creation.id);

                        if (CommunityFragment.userCache != null) {
                            CommunityModels.User user = CommunityFragment.userCache.get(creation.userId);
                            // The owner's creation count is lowered by one and the updated user is
                            // stored under both the owner's id and key -1.
                            user.creationCount--;
                            CommunityFragment.userCache.put(creation.userId, user);
                            CommunityFragment.userCache.put(-1, user);
                        }

                        // RESULT_OK tells the caller its list has changed.
                        setResult(RESULT_OK, i);
                        finish();
                    }
                }
        );

        CommunityFragment.BlockUserItem item_block_user = new CommunityFragment.BlockUserItem(this,
                getString(AppResources.StringRes.block_user), creation.userId,
                new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent();
                        // Blocking a user sets dirty to true in the result so the caller reloads.
                        i.putExtra("dirty", true);

                        setResult(RESULT_OK, i);
                        finish();
                    }
                }
        );

        String allow_refilter_name;
        // The label offers the opposite of the current setting: disallow when refilter is allowed,
        // allow otherwise.
        if (creation.allowRefilter) allow_refilter_name = getString(AppResources.StringRes.disallow_public_refilter);
        else allow_refilter_name = getString(AppResources.StringRes.allow_public_refilter);

        CommunityFragment.ReportInappropriateItem item_repport_innapropiate = new CommunityFragment.ReportInappropriateItem(this,
                getString(AppResources.StringRes.report_inappropriate), creation.id
        );

        CommunityFragment.PrivacyPolicyItem item_review_license = new CommunityFragment.PrivacyPolicyItem(this,
                getString(AppResources.StringRes.review_license)
        );

        CommunityFragment.AllowRefilterItem item_allow_refilter = new CommunityFragment.AllowRefilterItem(this,
                allow_refilter_name, creation);

        CreationListAdapter.ListMode mode;
        // My-profile mode comes from the intent and selects which actions the dialog offers.
        if (myProfileMode) mode = CreationListAdapter.ListMode.mode_my_profile;

        else mode = CreationListAdapter.ListMode.mode_follow;
        // user_id stays 0 if there is no creation; otherwise it is the owner's id.
        int user_id = 0;
        if (creation != null) user_id = creation.userId;

        // buildCreationActionsDialog returns an object that is cast to a click listener for the
        // ops button.
        View.OnClickListener ocl = (View.OnClickListener) CommunityFragment.buildCreationActionsDialog(
                this, item_delete, item_block_user, item_repport_innapropiate, item_review_license,
                item_allow_refilter, mode, user_id);
        opsButton.setOnClickListener(ocl);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Any queued copy of the pending like on this handler is removed and it is posted to run
        // at once, so the like is sent before the screen leaves the foreground.
        if (CommunityFragment.pendingLikeRunnable != null) {
            handler.removeCallbacks(CommunityFragment.pendingLikeRunnable);
            handler.post(CommunityFragment.pendingLikeRunnable);
        }

        // The refilter dialog is told to send any allow-refilter change it is still holding.
        if (refilterDialog != null)
            refilterDialog.flushPendingAllow();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The handler is dropped and the refilter dialog gives up its own handler when the
        // activity ends.
        handler = null;
        if (refilterDialog != null)
            refilterDialog.releaseHandler();
    }

    /********************************************************************************************
     * Fill views with creation data
     ********************************************************************************************/

    public void refreshCreation() {
        // creationId 0 means no id arrived in the intent, and nothing is refreshed. A missing
        // cache entry keeps the current creation and leaves the views unbound.
        if (creationId != 0) {
            // Reads the latest copy from the shared cache, which the like, comment and refilter
            // paths update.
            CommunityModels.Creation cached = null;
            if (CommunityFragment.creationCache != null)
                cached = CommunityFragment.creationCache.get(creationId);

            if (cached != null) {
                creation = cached;
                // The menu is rebuilt so its items point at the fresh cached object, not the old
                // one.
                setupOptionsMenu();

                // Fills refilter thumbnails, like counts and people, app credit and comments;
                // commentRunnable is handed over so comment taps open the same dialog as the
                // comment button.
                CreationListAdapter.bindCreation(CreationImageActivity.this,
                        creation, myProfileMode, refilterBack, refilterOriginalThumb,
                        refilterArray, refilterArrayThumbs,
                        refilterNumber, likeButton, likeNumber, likesPeople, likesFrame,
                        appIcon, createdWith, commentsLayout, commentRunnable);
            }
        }
    }

    /**
     * Field Runnable shared by the comment button and bindCreation; it opens the comment dialog
     * for the current creation and rebinds when that dialog closes.
     */
    Runnable commentRunnable = new Runnable() {
        @Override
        public void run() {
            CommunityFragment.showCommentDialog(CreationImageActivity.this, creation.id,
                    new Runnable() {
                        @Override
                        public void run() {
                            Utils.logDebug("ViewImageActivity", "dismiss CommentDialog run");
                            refreshCreation();
                        }
                    });
        }
    };

    @Override
    public void onBackPressed() {
        // The result always carries the dirty flag, so the caller can tell whether to reload.
        Intent i = new Intent();
        i.putExtra("dirty", dirty);

        setResult(RESULT_OK, i);
        super.onBackPressed();
    }

    /**
     * Handle menu items selection
     * @param item
     * @return true for correct action
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();

        // The toolbar home button goes through onBackPressed so the result intent is set there
        // too.
        if (id == android.R.id.home) {  //toolbar home button (back button)
            onBackPressed();
            result = true;
        }

        // Any other item falls through to the default handling.
        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    public void attach(Dialog dialog) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, and only for request 101, which checks the sign-in result
        // with two empty callbacks.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                case 101:
                    CommunityFragment.verifyAuthenticationResult(this, new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {

                        }
                    }, data);

                    // super is called only for request 101; every other request code, such as 109
                    // from the original viewer, is ignored.
                    super.onActivityResult(requestCode, resultCode, data);
                    break;

            }
        }
    }
}
