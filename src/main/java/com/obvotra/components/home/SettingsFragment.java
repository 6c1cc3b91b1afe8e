/*
 * Builds a settings screen as a fragment. onCreate reads feature flags from the arguments bundle.
 * onCreateView inflates the layout, looks up every row, toggle, check box and spinner into fields,
 * and runs one setup method per setting. Most setup methods pick a row's visibility from those
 * flags, the package name or AppConfig.debugMode, load the stored value from the default
 * SharedPreferences into the control before attaching a listener, and have the listener write each
 * change back. Debug-only rows edit static AppConfig fields and server choices through
 * ServerManager, while static helpers such as loadDebugPrefs, readImageFormat and
 * areNotificationsEnabled read the same preference keys without the fragment.
 */
package com.obvotra.components.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.obvotra.components.AppResources;
import com.obvotra.components.community.EditProfileActivity;
import com.obvotra.components.dialogs.CustomDialog;
import com.obvotra.components.dialogs.PolicyDialog;
import com.obvotra.components.images.GlideImageLoader;
import com.obvotra.components.net.InternetUtils;
import com.obvotra.components.net.ServerManager;
import com.obvotra.components.notifications.NotificationRegistrar;
import com.obvotra.components.notificationsAmazon.AmazonNotificationRegistrar;
import com.obvotra.components.utils.AnalyticsTracker;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppInviteHelper;
import com.obvotra.components.utils.ShareHelper;
import com.obvotra.components.utils.Utils;

public class SettingsFragment extends BaseFragment {

    /**
     * Feature flags copied from the arguments bundle in readArguments. They must be set before
     * onCreateView, whose setup methods (setupHd, setupWatermark, setupImageFormat,
     * setupOfflineMode) and final full-version check read them.
     */
    private boolean fullVersion, subscribed, hdEnabled, imageFormatEnabled, offlineModeEnabled;

    /**
     * Comes from the "hasFbPage" argument and defaults to true. When false, setupLike hides the
     * like row and binds no click handler.
     */
    private boolean hasFbPage;

    /**
     * Default display captured in onCreateView and reused by onConfigurationChanged to recompute
     * the side padding. It is null until the view has been created.
     */
    private Display display;
    private ToggleButton savePhotoToggle, notificationsToggle, notifyWhenDoneToggle;
    private FrameLayout savePhotoLayout, notificationsLayout, notifyWhenDoneLayout, fullVersionLayout, clearCacheLayout, feedbackLayout, inviteLayout, likeLayout, rateLayout, policyLayout, helpVideoLayout, hdLayout, watermarkLayout, imageFormatLayout, offlineModeLayout, sendAppUsageLayout;
    private RelativeLayout changeThumbnailLayout;
    private TextView rateText;
    private View rootView;
    private ImageView defaultThumbnail;

    private CheckBox hdCheckBox, watermarkCheckBox, offlineModeCheckBox, sendAppUsageCheckBox;
    private Spinner imageFormatSpinner, thumbSizeSpinner, apiSpinner, renderSpinner, assetsSpinner, cdnSpinner, searchSpinner, notifSpinner, lbSpinner;

    /**
     * Starts as true, then is overwritten in readArguments from "show_watermark" (default true).
     * The watermark row needs both this and fullVersion.
     */
    private boolean showWatermark = true;

    /**
     * Dialog created by dialogUpdater when notifications are switched on without a connection, and
     * dismissed by onPause. The thumbnail picker keeps its own dialog reference and does not use
     * this field.
     */
    private CustomDialog dialog;

    /**
     * Seven thumbnail drawables offered by the picker for one package prefix. The position a user
     * taps is saved as the "thumbImage" preference and later used directly as an index here, so
     * index 0 (default_random) is what loadSavedThumbnail shows when nothing was saved.
     */
    private final int[] zalrotixThumbs = {
            AppResources.DrawableRes.default_random,
            AppResources.DrawableRes.default_girl,
            AppResources.DrawableRes.default_city,
            AppResources.DrawableRes.default_parrot,
            AppResources.DrawableRes.default_oldcar,
            AppResources.DrawableRes.default_fruit,
            AppResources.DrawableRes.default_rose,
    };

    /**
     * Same index rules as zalrotixThumbs. Used for packages starting with
     * io.zentevan.painnt.
     */
    private final int[] painntThumbs = {
            AppResources.DrawableRes.default_random,
            AppResources.DrawableRes.default_grapes,
            AppResources.DrawableRes.default_cat,
            AppResources.DrawableRes.default_dog,
            AppResources.DrawableRes.default_stare,
            AppResources.DrawableRes.default_flowers,
            AppResources.DrawableRes.default_goldengate,
    };

    /**
     * Arguments are read here, before onCreateView, because the setup methods there branch on the
     * flags that readArguments fills in.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readArguments();
    }

    /**
     * Dismisses the no-internet dialog if one was shown, so it is not left open while the fragment
     * is paused.
     */
    @Override
    public void onPause () {
        if (dialog != null)
            dialog.dismiss();
        super.onPause();
    }

    /**
     * Re-applies the width-based side padding and relies on display and rootView set in
     * onCreateView. On phablets or in landscape, each side gets 10% of the display width: 1080 px
     * gives Math.round(108.0) = 108 px left and right. Otherwise the padding is reset to zero, so
     * an earlier landscape padding does not linger.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int ww = Utils.getDisplayWidth(display);
        if (Utils.isPhablet(getActivity()) || Utils.isLandscape(getActivity())) {
            int val = Math.round(ww * 0.1f);
            rootView.findViewById(AppResources.IdRes.settings_layout).setPadding(
                    val, 0, val, 0);
        }else{
            rootView.findViewById(AppResources.IdRes.settings_layout).setPadding(
                    0, 0, 0, 0);
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Inflate view and add listeners
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(
                AppResources.LayoutRes.settings, container, false);
        Context context = getActivity();

        // The display width drives the same 10% side padding as onConfigurationChanged. Here only
        // the phablet or landscape case sets padding, and otherwise the layout's own padding is
        // left as it is.
        display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int ww = Utils.getDisplayWidth(display);
        if (Utils.isPhablet(getActivity()) || Utils.isLandscape(getActivity())) {
            int val = Math.round(ww * 0.1f);
            rootView.findViewById(AppResources.IdRes.settings_layout).setPadding(
                    val, 0, val, 0);
        }

        // All views are looked up before any setup method runs, because each setup call
        // dereferences these fields directly. Moving a setup call above its lookup would throw a
        // NullPointerException.
        savePhotoToggle = (ToggleButton) rootView.findViewById(AppResources.IdRes.toggle_save_photo);
        savePhotoLayout = (FrameLayout) rootView.findViewById(AppResources.IdRes.setting_save_photo);

        notificationsToggle = (ToggleButton) rootView.findViewById(AppResources.IdRes.toggle_notifications);
        notificationsLayout = (FrameLayout) rootView.findViewById(AppResources.IdRes.setting_notifications);

        notifyWhenDoneToggle = (ToggleButton) rootView.findViewById(AppResources.IdRes.toggle_notifications_when_done);
        notifyWhenDoneLayout = (FrameLayout) rootView.findViewById(AppResources.IdRes.setting_notifications_when_done);

        fullVersionLayout = (FrameLayout) rootView.findViewById(AppResources.IdRes.setting_fullversion);

        clearCacheLayout = (FrameLayout) rootView.findViewById(AppResources.IdRes.setting_clearcache);

        feedbackLayout = (FrameLayout) rootView.findViewById(AppResources.IdRes.setting_sendfeedback);

        inviteLayout = (FrameLayout) rootView.findViewById(AppResources.IdRes.setting_invitefriends);

        likeLayout = (FrameLayout) rootView.findViewById(AppResources.IdRes.setting_likeus);

        rateText = (TextView) rootView.findViewById(AppResources.IdRes.text_rate);
        rateLayout = (FrameLayout) rootView.findViewById(AppResources.IdRes.setting_rate);

        policyLayout = (FrameLayout) rootView.findViewById(AppResources.IdRes.setting_policy);

        helpVideoLayout = (FrameLayout) rootView.findViewById(AppResources.IdRes.setting_helpvideo);

        changeThumbnailLayout = (RelativeLayout) rootView.findViewById(AppResources.IdRes.setting_changethumbnail);

        defaultThumbnail = (ImageView) rootView.findViewById(AppResources.IdRes.frame_default);

        hdLayout = (FrameLayout) rootView.findViewById(AppResources.IdRes.setting_hd);
        watermarkLayout =  (FrameLayout) rootView.findViewById(AppResources.IdRes.setting_watermark);
        imageFormatLayout = (FrameLayout) rootView.findViewById(AppResources.IdRes.setting_imageformat);
        offlineModeLayout = (FrameLayout) rootView.findViewById(AppResources.IdRes.setting_offline_mode);
        sendAppUsageLayout = (FrameLayout) rootView.findViewById(AppResources.IdRes.setting_send_app_usage);

        hdCheckBox = (CheckBox) rootView.findViewById(AppResources.IdRes.setting_checkbox_hd);
        watermarkCheckBox = (CheckBox) rootView.findViewById(AppResources.IdRes.setting_checkbox_watermark);
        offlineModeCheckBox = (CheckBox) rootView.findViewById(AppResources.IdRes.setting_checkbox_offline_mode);
        sendAppUsageCheckBox = (CheckBox) rootView.findViewById(AppResources.IdRes.setting_checkbox_send_app_usage);

        imageFormatSpinner = (Spinner) rootView.findViewById(AppResources.IdRes.spinner_imageformat);
        apiSpinner = (Spinner) rootView.findViewById(AppResources.IdRes.setting_spinner_api);
        lbSpinner = (Spinner) rootView.findViewById(AppResources.IdRes.setting_spinner_lb);
        assetsSpinner = (Spinner) rootView.findViewById(AppResources.IdRes.setting_spinner_assets);
        searchSpinner = (Spinner) rootView.findViewById(AppResources.IdRes.setting_spinner_search);
        renderSpinner = (Spinner) rootView.findViewById(AppResources.IdRes.setting_spinner_render);
        cdnSpinner = (Spinner) rootView.findViewById(AppResources.IdRes.setting_spinner_cdn);
        notifSpinner = (Spinner) rootView.findViewById(AppResources.IdRes.setting_spinner_notif);

        thumbSizeSpinner = (Spinner) rootView.findViewById(AppResources.IdRes.spinner_thumbSize);

        // The block after these calls runs last so that it can override the HD row visibility
        // chosen by setupHd.
        setupNotifications(getActivity());
        setupSavePhoto(getActivity());
        setupFeedback(getActivity());
        setupInvite(getActivity());
        setupRate(getActivity());
        setupLike();
        setupFullVersion(getActivity());
        setupPolicy(getActivity());
        setupClearCache(getActivity());
        setupHelpVideo(getActivity());
        setupThumbnailPicker(getActivity());

        //Apps that have alwaysHD option
        setupHd(getActivity());

        setupWatermark(getActivity());

        //Apps that select between JPG and PNG output
        setupImageFormat(getActivity());

        //Apps that have offline mode option
        setupOfflineMode (context);

        setupSendAppUsage (getActivity());

        setupLbServer (getActivity(), rootView);
        setupApiServer (getActivity(), rootView);
        setupNotifServer (getActivity(), rootView);
        setupCdnServer (getActivity(), rootView);
        setupAssetsServer (getActivity(), rootView);
        setupSearchServer (getActivity(), rootView);
        setupRenderServer (getActivity(), rootView);

        setupThumbSize(getActivity());

        setupDebugOptions();

        // The saved thumbnail is loaded only for the two package prefixes that
        // setupThumbnailPicker also recognises. Both arrays have seven entries, so a saved index
        // from 0 to 6 is valid for either one.
        if(getActivity().getPackageName().startsWith("com.zalrotix")){
            loadSavedThumbnail(getActivity(), zalrotixThumbs);
        } else if (getActivity().getPackageName().startsWith("io.zentevan.painnt")) {
            loadSavedThumbnail(getActivity(), painntThumbs);
        }

        // Paid or subscribed users never see the full-version row. Everyone else loses the HD row
        // here even when the "HD" argument made setupHd show it, so the HD option appears only
        // with fullVersion or subscribed.
        if (fullVersion || subscribed){
            hideFullVersion();
        }
        else{
            hideHdLayout();
        }

        return rootView;
    }

    /**
     * Shows the save-photo toggle only for the two lower-case app names tested below, which
     * Utils.getAppNameLower derives from the package name. Every other app hides the row and binds
     * no listener.
     */
    private void setupSavePhoto(final FragmentActivity context) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        final String app = Utils.getAppNameLower(context.getPackageName());
        if (!app.equals("superbanner") && !app.equals("pixanimator")) {
            savePhotoLayout.setVisibility(View.GONE);
        } else {
            savePhotoLayout.setVisibility(View.VISIBLE);

            // The toggle is set from the stored value before the listener is attached, so
            // restoring the state does not trigger a write. A missing key counts as off.
            boolean save_photo_always = prefs.getBoolean("save_photo_always", false);
            if (save_photo_always)
                savePhotoToggle.setChecked(true);

            // Each change stores the new boolean under "save_photo_always" with apply(), which
            // updates the in-memory preferences at once and writes to disk in the background.
            savePhotoToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("save_photo_always", true);
                        Utils.logDebug("SettingsFragment", "save_photo_always enabled");
                        editor.apply();
                    } else {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("save_photo_always", false);
                        Utils.logDebug("SettingsFragment", "save_photo_always disabled");
                        editor.apply();
                    }
                }
            });
        }
    }

    /**
     * Offers six thumbnail sizes and saves the choice as a pixel count under "thumbSize". The
     * localized labels and the internal names below are parallel arrays, so spinner position i
     * always maps to thumbOptions[i].
     */
    private void setupThumbSize(final FragmentActivity context) {

        final String[] thumbOptionsStrings = {
                getString(AppResources.StringRes.small),
                getString(AppResources.StringRes.medium),
                getString(AppResources.StringRes.normal),
                getString(AppResources.StringRes.large),
                getString(AppResources.StringRes.extra_large),
                getString(AppResources.StringRes.giant),
        };

        final String[] thumbOptions = {
                "SMALL",
                "MEDIUM",
                "NORMAL",
                "LARGE",
                "EXTRA_LARGE",
                "GIANT"
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context.getApplicationContext(), AppResources.LayoutRes.spinner, thumbOptionsStrings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        thumbSizeSpinner.setAdapter(adapter);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        // Maps the stored size back to a spinner position: 60→0, 80→1, 100→2, 160→3, 280→4, 360→5,
        // and -1 also shows NORMAL at position 2. With nothing stored, the default 100 selects
        // NORMAL. Any other stored number matches no case and leaves the selection where
        // setAdapter put it.
        int size = prefs.getInt("thumbSize", 100);
        switch (size){
            case -1:
                thumbSizeSpinner.setSelection(2);
                break;
            case 60:
                thumbSizeSpinner.setSelection(0);
                break;
            case 80:
                thumbSizeSpinner.setSelection(1);
                break;
            case 100:
                thumbSizeSpinner.setSelection(2);
                break;
            case 160:
                thumbSizeSpinner.setSelection(3);
                break;
            case 280:
                thumbSizeSpinner.setSelection(4);
                break;
            case 360:
                thumbSizeSpinner.setSelection(5);
                break;
        }

        thumbSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The name at the tapped position picks the pixel size. For example, the fourth
                // label (pos 3, "LARGE") stores 160. The size branches compare names rather than
                // indexes, so they stay correct as long as each branch follows its name.
                String size = thumbOptions[pos];
                int int_size;

                if (size.equals(thumbOptions[0])) {
                    int_size = 60;
                } else if (size.equals(thumbOptions[1])) {
                    int_size = 80;
                } else if (size.equals(thumbOptions[2])) {
                    int_size = 100;
                } else if (size.equals(thumbOptions[3])) {
                    int_size = 160;
                } else if (size.equals(thumbOptions[4])) {
                    int_size = 280;
                } else if (size.equals(thumbOptions[5])) {
                    int_size = 360;
                } else {
                    int_size = -1;
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("thumbSize", int_size);
                editor.apply();

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Shows and binds the debug rows only when AppConfig.debugMode is set; otherwise nothing here
     * runs. Each persisted flag follows one pattern. It reads its preference with the current
     * AppConfig value as the fallback, checks the box to match, and on change updates the static
     * AppConfig field at once and stores the new value.
     */
    private void setupDebugOptions () {

        if (AppConfig.debugMode) {

            final CheckBox checkboxDebugServer = (CheckBox) rootView
                    .findViewById(AppResources.IdRes.setting_checkbox_debug_server);
            rootView.findViewById(AppResources.IdRes.setting_debug_server).setVisibility(View.VISIBLE);
            // If this preference was never written, the box reflects whatever
            // AppConfig.debugServer currently holds.
            boolean server_enabled = readBooleanPref(getActivity(), "debug_server_pref",
                    AppConfig.debugServer);
            if (server_enabled) {
                checkboxDebugServer.setChecked(true);
            } else {
                checkboxDebugServer.setChecked(false);
            }
            checkboxDebugServer
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            // The static field and the stored preference are kept equal. The field
                            // takes effect at once in this process, and the preference lets
                            // loadDebugPrefs restore the flag after a restart.
                            AppConfig.debugServer = isChecked;
                            boolean server_enabled = isChecked;
                            writeBooleanPref(getActivity(), "debug_server_pref",
                                    server_enabled);
                        }
                    });

            final CheckBox checkboxDebugEffid = (CheckBox) rootView
                    .findViewById(AppResources.IdRes.setting_checkbox_debug_effid);
            rootView.findViewById(AppResources.IdRes.setting_debug_effid).setVisibility(View.VISIBLE);
            boolean effid_enabled = readBooleanPref(getActivity(), "debug_effid_pref",
                    AppConfig.debugEffid);
            if (effid_enabled) {
                checkboxDebugEffid.setChecked(true);
            } else {
                checkboxDebugEffid.setChecked(false);
            }
            checkboxDebugEffid
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            AppConfig.debugEffid = isChecked;
                            boolean effid_enabled = isChecked;
                            writeBooleanPref(getActivity(), "debug_effid_pref",
                                    effid_enabled);
                        }
                    });

            final CheckBox checkboxDebugNotif = (CheckBox) rootView
                    .findViewById(AppResources.IdRes.setting_checkbox_debug_notif);
            rootView.findViewById(AppResources.IdRes.setting_debug_notif).setVisibility(View.VISIBLE);
            boolean notif_enabled = readBooleanPref(getActivity(), "debug_notif_pref",
                    AppConfig.debugNotif);
            if (notif_enabled) {
                checkboxDebugNotif.setChecked(true);
            } else {
                checkboxDebugNotif.setChecked(false);
            }
            checkboxDebugNotif
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            AppConfig.debugNotif = isChecked;
                            boolean notif_enabled = isChecked;
                            writeBooleanPref(getActivity(), "debug_notif_pref",
                                    notif_enabled);
                        }
                    });

            final CheckBox checkboxDebugDialog = (CheckBox) rootView
                    .findViewById(AppResources.IdRes.setting_checkbox_debug_dialog);
            rootView.findViewById(AppResources.IdRes.setting_debug_dialog).setVisibility(View.VISIBLE);
            boolean dialog_enabled = readBooleanPref(getActivity(), "debug_dialog_pref",
                    AppConfig.debugDialog);
            if (dialog_enabled) {
                checkboxDebugDialog.setChecked(true);
            } else {
                checkboxDebugDialog.setChecked(false);
            }
            checkboxDebugDialog
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            AppConfig.debugDialog = isChecked;
                            boolean dialog_enabled = isChecked;
                            writeBooleanPref(getActivity(), "debug_dialog_pref",
                                    dialog_enabled);
                        }
                    });

            final CheckBox checkboxDebugOffline = (CheckBox) rootView
                    .findViewById(AppResources.IdRes.setting_checkbox_debug_offline);
            rootView.findViewById(AppResources.IdRes.setting_debug_offline).setVisibility(View.VISIBLE);
            boolean offline_enabled = readBooleanPref(getActivity(), "debug_offline_pref",
                    AppConfig.debugOffline);
            if (offline_enabled) {
                checkboxDebugOffline.setChecked(true);
            } else {
                checkboxDebugOffline.setChecked(false);
            }
            checkboxDebugOffline
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            AppConfig.debugOffline = isChecked;
                            boolean offline_enabled = isChecked;
                            writeBooleanPref(getActivity(), "debug_offline_pref",
                                    offline_enabled);
                        }
                    });

            // The logging box mirrors AppConfig.debugMode, which is true whenever this block runs,
            // so the box always starts checked. Unlike the other flags, it is not written to
            // preferences. Unchecking it only clears the in-memory debugMode, and on the next view
            // creation that hides every debug row and server spinner.
            final CheckBox checkboxDebugLog = (CheckBox) rootView
                    .findViewById(AppResources.IdRes.setting_checkbox_debug_log);
            rootView.findViewById(AppResources.IdRes.setting_debug_log).setVisibility(View.VISIBLE);
            if (AppConfig.debugMode) {
                checkboxDebugLog.setChecked(true);
            } else {
                checkboxDebugLog.setChecked(false);
            }
            checkboxDebugLog
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            AppConfig.debugMode = isChecked;
                        }
                    });

            final CheckBox checkboxDebugMem = (CheckBox) rootView
                    .findViewById(AppResources.IdRes.setting_checkbox_debug_mem);
            rootView.findViewById(AppResources.IdRes.setting_debug_mem).setVisibility(View.VISIBLE);
            boolean mem_enabled = readBooleanPref(getActivity(), "debug_mem_pref",
                    AppConfig.debugMem);
            if (mem_enabled) {
                checkboxDebugMem.setChecked(true);
            } else {
                checkboxDebugMem.setChecked(false);
            }
            checkboxDebugMem
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            AppConfig.debugMem = isChecked;
                            boolean mem_enabled = isChecked;
                            writeBooleanPref(getActivity(), "debug_mem_pref",
                                    mem_enabled);
                        }
                    });

            final CheckBox checkboxDebugLocalCommunity = (CheckBox) rootView
                    .findViewById(AppResources.IdRes.setting_checkbox_debug_local_community);
            rootView.findViewById(AppResources.IdRes.setting_debug_local_community).setVisibility(View.VISIBLE);
            // The local-community flag is stored under "debug_community_server_pref", a key whose
            // name differs from its AppConfig field.
            boolean community_enabled = readBooleanPref(getActivity(), "debug_community_server_pref",
                    AppConfig.debugLocalCommunity);
            if (community_enabled) {
                checkboxDebugLocalCommunity.setChecked(true);
            } else {
                checkboxDebugLocalCommunity.setChecked(false);
            }
            checkboxDebugLocalCommunity
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            AppConfig.debugLocalCommunity = isChecked;
                            boolean community_enabled = isChecked;
                            writeBooleanPref(getActivity(), "debug_community_server_pref",
                                    community_enabled);
                        }
                    });

            final CheckBox checkboxDebugVideo = (CheckBox) rootView
                    .findViewById(AppResources.IdRes.setting_checkbox_debug_video);
            rootView.findViewById(AppResources.IdRes.setting_debug_video).setVisibility(View.VISIBLE);
            boolean video_enabled = readBooleanPref(getActivity(), "debug_video_pref",
                    AppConfig.debugVideo);
            if (video_enabled) {
                checkboxDebugVideo.setChecked(true);
            } else {
                checkboxDebugVideo.setChecked(false);
            }
            checkboxDebugVideo
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            AppConfig.debugVideo = isChecked;
                            boolean video_enabled = isChecked;
                            writeBooleanPref(getActivity(), "debug_video_pref",
                                    video_enabled);
                        }
                    });



            // The debug country row shows the stored "country_code_debug" server preference. When
            // that is null or empty, it shows the device's own country code from
            // Utils.getCountryCode instead.
            View country_group = rootView.findViewById(AppResources.IdRes.setting_debug_country);
            final TextView country_textview = (TextView) rootView
                    .findViewById(AppResources.IdRes.setting_text_debug_country);
            String default_value = ServerManager.getPreferenceServer(getActivity(), "country_code_debug");
            if (default_value == null || default_value.equals("")) {
                default_value = Utils.getCountryCode (getContext());
            }
            country_textview.setText(default_value);

            // The click handler is bound only if the layout contains the country group. The text
            // view lookup above has no such check.
            if (country_group != null) {
                country_group.setVisibility(View.VISIBLE);
                country_group.setOnClickListener (new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens an edit dialog prefilled with the current text and using
                        // capital-letter input. The runnable reads the code back from
                        // country_textview, the view handed to the dialog, and saves it as
                        // "country_code_debug".
                        AlertDialog alertDialog = EditProfileActivity.showEditTextDialog (getActivity(), country_textview, getString(AppResources.StringRes.debug_country), country_textview.getText().toString(),
                                InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, new Runnable() {
                                    @Override
                                    public void run() {
                                        ServerManager.savePreferenceServer(getActivity(), "country_code_debug", country_textview.getText().toString());
                                    }
                                });
                        alertDialog.show();
                    }
                });

            }

        }

    }

    /**
     * Static so that loadDebugPrefs can use it without an instance. It returns default_value when
     * the key has never been written. Both preference helpers use the default SharedPreferences
     * file, the same one every setting in this class reads.
     */
    protected static boolean readBooleanPref(Context context, String preference, boolean default_value) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        boolean value = prefs
                .getBoolean(preference, default_value);
        return value;
    }

    /**
     * Writes with apply(), so the in-memory value changes at once and the disk write happens in
     * the background.
     */
    protected void writeBooleanPref(Context context, String preference, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putBoolean(preference, value);
        editor.apply();
    }

    /**
     * Called by onCreateView for users without full version or subscription, after setupHd has
     * already run.
     */
    private void hideHdLayout(){
        hdLayout.setVisibility(View.GONE);
    }

    /**
     * Each server setup method only bundles the values for one server kind and passes them to
     * setupServerSpinner: the ServerManager type tag, its spinner and parent row, AppConfig's
     * parallel label and URL arrays, the preference key and the sentinel default. loadDebugPrefs
     * passes the same key, tag and default to ServerManager.applyPreferredServer, so a change on
     * one side must be mirrored on the other.
     */
    private void setupRenderServer (final FragmentActivity context, final View view) {

        final String type = "RENDER";
        final Spinner spinner = renderSpinner;
        final View spinner_parent = view.findViewById(AppResources.IdRes.setting_server_render);
        final String[] serverStrings = AppConfig.renderLabels;
        final String[] servers = AppConfig.renderUrls;
        final String server_pref = "server_render_pref";
        final String default_pref = "get_render";

        setupServerSpinner(context, spinner_parent, spinner, type, serverStrings, servers, server_pref, default_pref);

    }

    /**
     * Search server: tag "SEARCH", key "server_search_pref", sentinel "get_search".
     */
    private void setupSearchServer (final FragmentActivity context, final View view) {

        final String type = "SEARCH";
        final Spinner spinner = searchSpinner;
        final View spinner_parent = view.findViewById(AppResources.IdRes.setting_server_search);
        final String[] serverStrings = AppConfig.searchLabels;
        final String[] servers = AppConfig.searchUrls;
        final String server_pref = "server_search_pref";
        final String default_pref = "get_search";

        setupServerSpinner(context, spinner_parent, spinner, type, serverStrings, servers, server_pref, default_pref);

    }

    /**
     * Assets server: tag "ASSETS", key "server_assets_pref", sentinel "get_assets".
     */
    private void setupAssetsServer (final FragmentActivity context, final View view) {

        final String type = "ASSETS";
        final Spinner spinner = assetsSpinner;
        final View spinner_parent = view.findViewById(AppResources.IdRes.setting_server_assets);
        final String[] serverStrings = AppConfig.assetsLabels;
        final String[] servers = AppConfig.assetsUrls;
        final String server_pref = "server_assets_pref";
        final String default_pref = "get_assets";

        setupServerSpinner(context, spinner_parent, spinner, type, serverStrings, servers, server_pref, default_pref);

    }

    /**
     * CDN server: tag "CDN", key "server_cdn_pref", sentinel "get_cdn".
     */
    private void setupCdnServer (final FragmentActivity context, final View view) {

        final String type = "CDN";
        final Spinner spinner = cdnSpinner;
        final View spinner_parent = view.findViewById(AppResources.IdRes.setting_server_CDN);
        final String[] serverStrings = AppConfig.cdnLabels;
        final String[] servers = AppConfig.cdnUrls;
        final String server_pref = "server_cdn_pref";
        final String default_pref = "get_cdn";

        setupServerSpinner(context, spinner_parent, spinner, type, serverStrings, servers, server_pref, default_pref);

    }

    /**
     * Notification server: tag "NOTIF", key "server_notif_pref", sentinel "get_notif".
     */
    private void setupNotifServer (final FragmentActivity context, final View view) {

        final String type = "NOTIF";
        final Spinner spinner = notifSpinner;
        final View spinner_parent = view.findViewById(AppResources.IdRes.setting_server_notif);
        final String[] serverStrings = AppConfig.notifLabels;
        final String[] servers = AppConfig.notifUrls;
        final String server_pref = "server_notif_pref";
        final String default_pref = "get_notif";

        setupServerSpinner(context, spinner_parent, spinner, type, serverStrings, servers, server_pref, default_pref);

    }

    /**
     * API server: tag "API", key "server_api_pref", sentinel "get_api". Its parent row uses the
     * setting_localAPI id.
     */
    private void setupApiServer (final FragmentActivity context, final View view) {

        final String type = "API";
        final Spinner spinner = apiSpinner;
        final View spinner_parent = view.findViewById(AppResources.IdRes.setting_localAPI);
        final String[] serverStrings = AppConfig.apiLabels;
        final String[] servers = AppConfig.apiUrls;
        final String server_pref = "server_api_pref";
        final String default_pref = "get_api";

        setupServerSpinner(context, spinner_parent, spinner, type, serverStrings, servers, server_pref, default_pref);

    }

    /**
     * Load-balancer server: tag "LB", key "server_lb_pref", sentinel "get_lb".
     */
    private void setupLbServer (final FragmentActivity context, final View view) {

        final String type = "LB";
        final Spinner spinner = lbSpinner;
        final View spinner_parent = view.findViewById(AppResources.IdRes.setting_server_lb);
        final String[] serverStrings = AppConfig.lbLabels;
        final String[] servers = AppConfig.lbUrls;
        final String server_pref = "server_lb_pref";
        final String default_pref = "get_lb";

        setupServerSpinner(context, spinner_parent, spinner, type, serverStrings, servers, server_pref, default_pref);

    }

    /**
     * Runs only in debug mode; otherwise the whole row is hidden and the spinner gets no adapter.
     * serverStrings and servers must have the same length and order, because the spinner position
     * taken from the labels indexes servers directly. A longer label array would make servers[pos]
     * throw.
     */
    private void setupServerSpinner (final Context context, final View spinner_parent, final Spinner spinner, final String type, final String[] serverStrings, final String[] servers, final String server_pref, final String default_pref) {

        if (AppConfig.debugMode) {

            spinner_parent.setVisibility(View.VISIBLE);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context.getApplicationContext(), AppResources.LayoutRes.spinner, serverStrings);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinner.setAdapter(adapter);

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

            // Restores the selection by scanning servers for the stored value, which is
            // default_pref when nothing was saved. If several entries match, the last match wins.
            // If none matches, the spinner stays on the first entry chosen by setAdapter.
            final String server = prefs.getString(server_pref, default_pref);
            for (int i = 0; i < servers.length; i++) {
                String option = servers[i];
                if (server.equals(option)) {
                    spinner.setSelection(i);
                }
            }

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // The sentinel default_pref is passed with false, and any other URL with true.
                    // For example, with AppConfig.renderUrls = {"get_render", X}, picking position
                    // 1 calls setServer(X, "RENDER", true) and stores X under
                    // "server_render_pref".
                    String server = servers[pos];
                    if (server.equals(default_pref)){
                        ServerManager.setServer(server, type,false);
                    }else{
                        ServerManager.setServer(server, type, true);
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(server_pref, server);
                    editor.apply();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

            });
        } else {
            spinner_parent.setVisibility(View.GONE);
        }
    }

    /**
     * Shown only when the "HD" argument is set. The stored "alwaysHD" preference (default off)
     * sets the box before its listener is attached, and each change is saved straight back.
     * onCreateView may still hide this row afterwards.
     */
    private void setupHd(final Context context){
        if (hdEnabled){
            hdLayout.setVisibility(View.VISIBLE);

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

            boolean hd_enabled = prefs.getBoolean("alwaysHD", false);
            if (hd_enabled){
                hdCheckBox.setChecked(true);
            }else{
                hdCheckBox.setChecked(false);
            }

            hdCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("alwaysHD", isChecked);
                    editor.apply();
                }

            });
        }else{
            hdLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The watermark row needs both fullVersion and showWatermark. The "watermark" preference
     * defaults to off, and each toggle is saved at once.
     */
    private void setupWatermark(final Context context){
        if (fullVersion && showWatermark){
            watermarkLayout.setVisibility(View.VISIBLE);

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

            boolean watermark_enabled = prefs.getBoolean("watermark", false);
            if (watermark_enabled){
                watermarkCheckBox.setChecked(true);
            }else{
                watermarkCheckBox.setChecked(false);
            }

            watermarkCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("watermark", isChecked);
                    editor.apply();
                }

            });
        }else{
            watermarkLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs only when the "selectImageFormat" argument is true. A stored "JPG" selects position 0,
     * and any other stored string selects PNG at position 1, so an unexpected value shows as PNG
     * until the user picks again.
     */
    private void setupImageFormat(final Context context){
        if(imageFormatEnabled){
            imageFormatLayout.setVisibility(View.VISIBLE);

            final String[] formats = {"JPG","PNG"};

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), AppResources.LayoutRes.spinner, formats);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            imageFormatSpinner.setAdapter(adapter);

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

            String selected = prefs.getString("imageFormat", "JPG");

            if(selected.equals("JPG")){
                imageFormatSpinner.setSelection(0);
            }else{
                imageFormatSpinner.setSelection(1);
            }

            imageFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Positions 0 and 1 map to the upper-case strings in formats, which are what
                    // readImageFormat then returns.
                    String format = formats [pos];
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("imageFormat", format);
                    editor.apply();
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }else{
            imageFormatLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Static accessor for the chosen output format. It returns "JPG" or "PNG" once the spinner has
     * saved a value, and lower-case "jpg" when nothing has been stored.
     */
    public static String readImageFormat (Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return prefs.getString("imageFormat", "jpg");
    }

    /**
     * Shown only when AnalyticsTracker has a tracker id for this application. The
     * "sendappusageoption" preference defaults to true, so the box starts checked.
     */
    public void setupSendAppUsage (Context context){
        if (AnalyticsTracker.trackerIdForPackage(getActivity().getApplication()) != null) {
            sendAppUsageLayout.setVisibility(View.VISIBLE);

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

            boolean sendappusage = prefs.getBoolean("sendappusageoption", true);
            if (sendappusage){
                sendAppUsageCheckBox.setChecked(true);
            }else{
                sendAppUsageCheckBox.setChecked(false);
            }

            sendAppUsageCheckBox.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor editor = prefs.edit();
                    // The analytics state is switched before the preference is saved: checking
                    // calls ensureAnalytics and unchecking calls optOutAnalytics.
                    if (isChecked){
                        AnalyticsTracker.ensureAnalytics(getActivity().getApplication());
                    } else{
                        AnalyticsTracker.optOutAnalytics(getActivity().getApplication());
                    }
                    editor.putBoolean("sendappusageoption", isChecked);
                    editor.apply();
                }

            });
        }else{
            sendAppUsageLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shown only when the "OfflineMode" argument is true. The stored "offline_mode" value defaults
     * to true, so the box starts checked until the user turns it off.
     */
    private void setupOfflineMode(Context context){
        if(offlineModeEnabled){
            offlineModeLayout.setVisibility(View.VISIBLE);
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            boolean offline_mode = prefs.getBoolean("offline_mode",true);
            if (offline_mode){
                offlineModeCheckBox.setChecked(true);
            }else{
                offlineModeCheckBox.setChecked(false);
            }
            offlineModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("offline_mode", isChecked);
                    editor.apply();
                }

            });
        }else{
            offlineModeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sizes a ListView to show all its rows at once. It measures each adapter view without
     * constraints and adds the dividers between rows; for example, 7 rows of 120 px with a 2 px
     * divider give 840 + 2 × 6 = 852 px. The list must already have layout params, because a view
     * without any returns null from getLayoutParams. bindThumbnailPicker sets them just before
     * calling this.
     */
    public static void fitListViewHeight(ListView myListView){
        ListAdapter myListAdapter = myListView.getAdapter();
        if (myListAdapter == null)
            return;
        //measure every item to get the total height
        int totalHeight = 0;
        // Each row is inflated fresh because the convert view is null, so the cost grows with the
        // item count.
        for (int size = 0; size < myListAdapter.getCount(); size++) {
            View listItem = myListAdapter.getView(size, null, myListView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        //setting height of the ListView
        ViewGroup.LayoutParams params = myListView.getLayoutParams();
        // count rows have count - 1 dividers between them.
        params.height = totalHeight + (myListView.getDividerHeight() * (myListAdapter.getCount() - 1));
        myListView.setLayoutParams(params);
        Log.i("height of listItem:", String.valueOf(totalHeight));
    }

    /**
     * Loads the drawable thumb_items[item] into the default thumbnail view, passing this fragment
     * to the image loader. An index outside the array throws ArrayIndexOutOfBoundsException.
     */
    private void loadThumbnail (int item, int[] thumb_items) {
        GlideImageLoader.loadResourceThumbForFragment(this, thumb_items[item], defaultThumbnail);
    }

    /**
     * Reads the saved "thumbImage" index, 0 when unset, and shows that entry of the given array.
     */
    private void loadSavedThumbnail (final Context context, int[] thumb_items) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        int item = prefs.getInt("thumbImage",0);
        loadThumbnail(item, thumb_items);
    }

    /**
     * Only the two package prefixes that have thumbnail arrays get a working picker; all other
     * apps hide the row. onCreateView loads a saved thumbnail for the same two prefixes only.
     */
    private void setupThumbnailPicker(final Activity activity) {
        if(activity.getPackageName().startsWith("com.zalrotix")){
            bindThumbnailPicker(activity, zalrotixThumbs);
        } else if (activity.getPackageName().startsWith("io.zentevan.painnt")) {
            bindThumbnailPicker(activity, painntThumbs);
        }  else {
            changeThumbnailLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Each tap builds a fresh adapter, list and dialog. A row tap updates the preview, stores the
     * position as "thumbImage" and closes the dialog. The listener's own dialog field, separate
     * from the fragment's, lets the inner row callback reach the dialog opened by the same tap.
     */
    private void bindThumbnailPicker(final Activity activity, final int[] thumb_items) {
        changeThumbnailLayout.setVisibility(View.VISIBLE);
        changeThumbnailLayout.setOnClickListener(new View.OnClickListener() {
            private CustomDialog dialog = null;
            @Override
            public void onClick(View v) {
                ThumbnailAdapter adapter = new ThumbnailAdapter(activity, thumb_items);
                ListView list_image_thumb = new ListView(activity);
                // This starting height of 250 dp is replaced by fitListViewHeight with the
                // measured height of all the rows.
                ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPixels(activity, 250));
                list_image_thumb.setLayoutParams(p);

                list_image_thumb.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position is saved as it is. Both thumbnail arrays share the same
                        // seven-slot layout, so it stays a valid index for loadSavedThumbnail.
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        loadThumbnail(position, thumb_items);
                        editor.putInt("thumbImage", position);
                        editor.apply();
                        // The reference is cleared after dismissing, so a closed dialog is not
                        // kept until the next tap.
                        if (dialog != null) {
                            dialog.dismiss();
                            dialog = null;
                        }
                    }
                });
                list_image_thumb.setAdapter(adapter);
                fitListViewHeight(list_image_thumb);
                dialog = new CustomDialog(activity, getString(AppResources.StringRes.thumb_default), list_image_thumb, null, null, null, 1, null, 0);

                dialog.show();
            }
        });
    }

    /**
     * The policy dialog is built on each tap from localized strings, and nothing is saved.
     */
    private void setupPolicy(final Activity activity) {
        policyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PolicyDialog policyDialog = new PolicyDialog();
                policyDialog.show(activity, getString(AppResources.StringRes.policy), getString(AppResources.StringRes.policy_msg1), getString(AppResources.StringRes.policy_msg2),
                        getString(AppResources.StringRes.policy_msg3), getString(AppResources.StringRes.apps_use_libs), getString(AppResources.StringRes.back));
            }
        });
    }

    /**
     * The help-video row exists only for one package prefix. It opens a fixed web address with
     * ACTION_VIEW and lets the system pick a handler. Unlike the market rows, it catches no
     * exception here.
     */
    private void setupHelpVideo(final Context context) {
        if (context.getPackageName().startsWith("com.photomontager")) {
            helpVideoLayout.setVisibility(View.VISIBLE);
            helpVideoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.youtube.com/watch?v=KWVhPfjGVpE")));
                }
            });
        } else {
            helpVideoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the launch flags from the arguments bundle into fields, with these defaults: full,
     * app_subscription, HD, selectImageFormat and OfflineMode off; show_watermark and hasFbPage
     * on. The fragment must be created with an arguments bundle, or b.getBoolean throws a
     * NullPointerException.
     */
    private void readArguments() {
        Bundle b = getArguments();

        fullVersion = b.getBoolean("full", false);
        showWatermark = b.getBoolean("show_watermark", true);
        subscribed = b.getBoolean("app_subscription", false);
        hdEnabled = b.getBoolean("HD", false);
        imageFormatEnabled = b.getBoolean("selectImageFormat",false);
        hasFbPage = b.getBoolean("hasFbPage", true);
        offlineModeEnabled = b.getBoolean("OfflineMode",false);
    }

    /**
     * Connects the notifications toggle and the hidden notify-when-done toggle to preferences and
     * to the push registrars. The "notification_disabled_time" timestamp links the two: turning
     * notifications off records it, and a view created within notification_timeout (3000 ms) of
     * that time starts with the controls disabled and schedules re-enabling.
     */
    private void setupNotifications(final Activity activity) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(activity.getApplicationContext());
        prefs.edit();
        long last_time_disabled = prefs.getLong("notification_disabled_time", 0L);
        int notification_timeout = 3000;
        // Example: notifications were turned off at t = 10,000 ms and the view is rebuilt at
        // 11,500 ms. Since 11,500 < 13,000, all four controls start disabled, and
        // enableNotificationsDelayed turns the main ones back on 3 s after this point. With no
        // timestamp stored, the sum is just 3000, which the current clock is already past.
        if (System.currentTimeMillis() < last_time_disabled + notification_timeout) {
            notificationsLayout.setEnabled(false);
            notificationsToggle.setEnabled(false);
            notifyWhenDoneLayout.setEnabled(false);
            notifyWhenDoneToggle.setEnabled(false);
            enableNotificationsDelayed();
        }

        // A missing key means enabled, the same default that areNotificationsEnabled uses.
        boolean notifications_enabled = prefs.getBoolean("notifications_enabled", true);
        if (notifications_enabled) {
            notificationsToggle.setChecked(true);
        }

        // The notify-when-done row is always hidden. Its toggle is still kept in step with the
        // stored value and with the main toggle.
        notifyWhenDoneLayout.setVisibility(View.GONE);

        boolean default_notif_wd = false;
        // Packages starting with io.zentevan.supervideo default notify-when-done to on when it
        // was never saved.
        if(activity.getPackageName().startsWith("io.zentevan.supervideo")){ //get package name starting with io.zentevan.supervideo (supervideo...)
            default_notif_wd = true;
        }

        // The toggle starts checked only if both the stored choice and notifications overall are
        // on.
        boolean notif_wd = prefs.getBoolean("notif_when_done", default_notif_wd);
        if (notif_wd && notifications_enabled)
            notifyWhenDoneToggle.setChecked(true);
        // Each change of notify-when-done is saved as it is and logged.
        notifyWhenDoneToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("notif_when_done", true);
                    Utils.logDebug("SettingsFragment", "notif_when_done enabled");
                    editor.apply();
                } else {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("notif_when_done", false);
                    Utils.logDebug("SettingsFragment", "notif_when_done disabled");
                    editor.apply();
                }
            }
        });

        notificationsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning notifications on needs a connection. With one, the device registers
                // through the alternative registrar when Utils.isSpecialManufacturer() holds, or
                // through NotificationRegistrar otherwise, then the flag is stored and
                // notify-when-done is enabled again. Without one, the no-internet dialog is posted
                // to the UI thread and the toggle is switched back off.
                if (isChecked) {
                    if(InternetUtils.isInternetConnected(getActivity())) {
                        if (Utils.isSpecialManufacturer()){
                            Utils.logInfo("SETTINGS", "registering in settings Amazon");
                            AmazonNotificationRegistrar.register(activity);
                        }else{
                        Utils.logInfo("SETTINGS", "registering in settings");
                        NotificationRegistrar.register(activity, null);
                        }
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("notifications_enabled", true);
                        notifyWhenDoneToggle.setEnabled(true);
                        notifyWhenDoneLayout.setEnabled(true);
                        Utils.logDebug("SettingsFragment", "Notifications enabled");
                        editor.apply();
                    }else{
                        getActivity().runOnUiThread(dialogUpdater);
                        buttonView.setChecked(false);
                    }
                } else {
                    // Turning notifications off unregisters both the community app entry and the
                    // device, clears both preference flags and records the time. All four controls
                    // are then disabled for three seconds. Together with the timestamp check at
                    // the top of this method, that pause also holds across a view rebuild.
                    NotificationRegistrar.unregisterCommunityAppInDevice(getActivity());
                    NotificationRegistrar.unregister(activity, null);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("notifications_enabled", false);
                    editor.putBoolean("notif_when_done", false);
                    Utils.logDebug("SettingsFragment", "Notifications disabled");
                    editor.putLong("notification_disabled_time", System.currentTimeMillis());
                    editor.apply();

                    notificationsToggle.setEnabled(false);
                    notificationsLayout.setEnabled(false);
                    notifyWhenDoneToggle.setEnabled(false);
                    notifyWhenDoneLayout.setEnabled(false);

                    // Unchecking notify-when-done fires its listener, which writes false again,
                    // the same value just stored.
                    notifyWhenDoneToggle.setChecked(false);
                    Toast.makeText(activity, AppResources.StringRes.unregistering_notifications, Toast.LENGTH_LONG).show();

                    enableNotificationsDelayed();
                }
            }

        });
    }


    /**
     * After 3000 ms, re-enables only the main notifications row and toggle, using a Handler bound
     * to the calling thread's looper. Notify-when-done stays disabled until notifications are
     * switched on again. Any exception from touching the views is logged rather than thrown.
     */
    private void enableNotificationsDelayed() {
        Handler enabling_handler = new Handler();
        enabling_handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    notificationsLayout.setEnabled(true);
                    notificationsToggle.setEnabled(true);
                } catch (Exception e1) {
                    Utils.logError("Settings", "Handler failed to activate notification button");
                }
            }
        }, 3000);
    }

    /**
     * Static check for other components. A preference that was never written counts as enabled,
     * matching setupNotifications.
     */
    public static boolean areNotificationsEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        boolean notifications_enabled = prefs.getBoolean("notifications_enabled", true);
        return notifications_enabled;
    }

    /**
     * Posted with runOnUiThread from the toggle listener. The null check skips the dialog if the
     * fragment is no longer attached. Keeping the result in dialog lets onPause dismiss it.
     */
    protected Runnable dialogUpdater = new Runnable() {

        public void run() {
            if (getActivity() != null) {

                dialog = InternetUtils.showNoInternetDialog(getActivity());
            }
        }
    };

    /**
     * A tap calls ShareHelper.sendFeedback with the localized feedback title, app name and
     * send_feedback text. The context captured here is the activity passed from onCreateView.
     */
    private void setupFeedback(final Context context) {
        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ShareHelper.sendFeedback(context,
                        context.getString(AppResources.StringRes.feedback),
                        context.getString(AppResources.StringRes.app_name),
                        context.getString(AppResources.StringRes.send_feedback));
            }
        });
    }

    /**
     * Visibility follows AppInviteHelper.isAppInviteSupported for the package, but the click
     * handler is attached either way, and a hidden row cannot be tapped.
     */
    private void setupInvite(final Activity activity) {
        if(AppInviteHelper.isAppInviteSupported(activity.getPackageName())){
            inviteLayout.setVisibility(View.VISIBLE);
        }else{
            inviteLayout.setVisibility(View.GONE);
        }

        inviteLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppInviteHelper.sendInvite(activity,
                        activity.getString(AppResources.StringRes.invite_friends),
                        activity.getString(AppResources.StringRes.invitation_text));
            }
        });
    }

    /**
     * The row label joins rate_verb, a space and app_name, for example "Rate" + " " + the app's
     * name. A tap opens AppConfig.marketDetailsBase followed by the package_name string. Any
     * failure, such as no activity to handle the intent, is only logged.
     */
    private void setupRate(final Context context) {
        String text = context.getString(AppResources.StringRes.rate_verb)
                + " " + context.getString(AppResources.StringRes.app_name);
        rateText.setText(text);
        rateLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent marketLaunch = new Intent(
                            Intent.ACTION_VIEW);
                    String market = AppConfig.marketDetailsBase;
                    marketLaunch.setData(Uri.parse(market
                            + context.getString(AppResources.StringRes.package_name)));
                    startActivity(marketLaunch);
                } catch (Exception e1) {
                    Utils.logError("market", "Error launching market app");
                }
            }
        });
    }

    /**
     * With hasFbPage false the row is hidden and gets no listener; otherwise a tap calls
     * ShareHelper.rateApp.
     */
    private void setupLike() {
        if(!hasFbPage){
            likeLayout.setVisibility(View.GONE);
        }else {
            likeLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ShareHelper.rateApp(getActivity());
                }
            });
        }
    }

    /**
     * Same launch as the rate row, but with "full" appended directly to package_name, so
     * "com.example.app" becomes "com.example.appfull". onCreateView hides this row for
     * full-version and subscribed users.
     */
    private void setupFullVersion(final Context context) {
        fullVersionLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                try {
                    Intent marketLaunch = new Intent(
                            Intent.ACTION_VIEW);
                    String market = AppConfig.marketDetailsBase;
                    marketLaunch.setData(Uri.parse(market
                            + context.getString(AppResources.StringRes.package_name) + "full"));
                    startActivity(marketLaunch);
                } catch (Exception e1) {
                    Utils.logError("market", "Error launching market app");
                }
            }
        });

    }

    private void hideFullVersion() {
        fullVersionLayout.setVisibility(View.GONE);
    }

    /**
     * A tap calls ShareHelper.clearCache, passing the localized cache_cleared string.
     */
    private void setupClearCache(final Activity activity) {
        clearCacheLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                ShareHelper.clearCache(activity,
                        activity.getString(AppResources.StringRes.cache_cleared));
            }
        });

    }

    /**
     * Restores saved debug state without a fragment instance, and only when AppConfig.debugMode is
     * already set. Seven boolean flags are read with their current AppConfig values as fallbacks.
     * The seven server kinds are then re-applied through ServerManager.applyPreferredServer with
     * the same keys, type tags and sentinels that the server spinners use.
     */
    public static void loadDebugPrefs(Context context) {
        if (AppConfig.debugMode) {

            AppConfig.debugServer = readBooleanPref(context, "debug_server_pref", AppConfig.debugServer);
            AppConfig.debugEffid = readBooleanPref(context, "debug_effid_pref", AppConfig.debugEffid);
            AppConfig.debugNotif = readBooleanPref(context, "debug_notif_pref", AppConfig.debugNotif);
            AppConfig.debugDialog = readBooleanPref(context, "debug_dialog_pref", AppConfig.debugDialog);
            AppConfig.debugOffline = readBooleanPref(context, "debug_offline_pref", AppConfig.debugOffline);
            AppConfig.debugVideo = readBooleanPref(context, "debug_video_pref", AppConfig.debugVideo);
            AppConfig.debugMem = readBooleanPref(context, "debug_mem_pref", AppConfig.debugMem);

            ServerManager.applyPreferredServer(context, "server_api_pref", "API", "get_api");
            ServerManager.applyPreferredServer(context, "server_assets_pref", "ASSETS", "get_assets");
            ServerManager.applyPreferredServer(context, "server_lb_pref", "LB", "get_lb");
            ServerManager.applyPreferredServer(context, "server_render_pref", "RENDER", "get_render");
            ServerManager.applyPreferredServer(context, "server_cdn_pref", "CDN", "get_cdn");
            ServerManager.applyPreferredServer(context, "server_search_pref", "SEARCH", "get_search");
            ServerManager.applyPreferredServer(context, "server_notif_pref", "NOTIF", "get_notif");
        }
    }

    /**
     * Inner, non-static adapter, so that getView can pass SettingsFragment.this to the image
     * loader. Each row shows one of the thumbs drawables, and both the item and the id are simply
     * the position.
     */
    class ThumbnailAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;
        private final int[] thumbs;

        /**
         * Caches the image view on each row through setTag, so recycled rows skip findViewById.
         */
        class ViewHolder {
            public ImageView thumbnail;
        }

        public ThumbnailAdapter(Activity activity, int[] items) {
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            thumbs = items;
        }

        public int getCount() {
            return thumbs.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A new row is inflated with its text hidden and its image center-cropped; a recycled row
         * reuses the tagged holder. In both cases the drawable for this position is loaded again,
         * because a recycled view may still show another position's image.
         */
        public View getView(final int position, View vi, ViewGroup parent) {
            View view;
            ViewHolder holder;
            if (vi == null) {
                view = inflater.inflate(AppResources.LayoutRes.settings_thumbitems, parent, false);
                holder = new ViewHolder();

                holder.thumbnail = (ImageView) view.findViewById(AppResources.IdRes.image);
                holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.findViewById(AppResources.IdRes.text).setVisibility(View.GONE);
                view.setTag(holder);
            } else {
                view = vi;
                holder = (ViewHolder) view.getTag();
            }

            GlideImageLoader.loadResourceThumbForFragment(SettingsFragment.this, thumbs[position], holder.thumbnail);

            return view;
        }
    }
}
