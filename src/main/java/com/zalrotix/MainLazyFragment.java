/*
 * Shows the effect list for the category code held in chosenCat: -3 and -2 are custom lists, -1 is
 * favorites, 100 is keyword search, and other values are numeric catalog categories. The code
 * builds the request base and query for that category, sets cache lifetimes and menu visibility
 * from it, and opens a chosen effect. A chosen effect is either blocked by the upgrade dialog,
 * launched through EffectHelper, or stored in the shared OptionsBox before PreviewActivity starts
 * with request code 50. Favorites save and restore wait for write-storage permission and use
 * request codes 2 and 1. Photo-processing callbacks are passed on to pickPhotoDialog whenever it
 * is set.
 */
package com.zalrotix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obvotra.components.dialogs.UndoBar;
import com.obvotra.components.effects.BaseEffect;
import com.obvotra.components.effects.ZalroTixEffect;
import com.obvotra.components.home.LazyMenuFragment;
import com.obvotra.components.net.EffectLoader;
import com.obvotra.components.net.ServerManager;
import com.obvotra.components.utils.AdManager;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppIndexHelper;
import com.obvotra.components.utils.Listeners;
import com.obvotra.components.utils.EffectHelper;
import com.obvotra.components.utils.FavoriteUtils;
import com.obvotra.components.utils.PermissionUtils;
import com.obvotra.components.utils.PrefixTable;
import com.obvotra.components.utils.Utils;
import com.obvotra.components.images.GlideImageLoader;
import com.obvotra.components.images.PhotoUriLoader;
import com.valrotro.R;

import org.json.JSONObject;

/**
 * Fragment used to display the main menu
 */
public class MainLazyFragment extends LazyMenuFragment implements UndoBar.Listener {

    /**
     * Shared instance that receives the chosen effect and the picked photo path; it is fetched in
     * onAttach, onCreate or onActivityCreated, whichever has an activity.
     */
    private OptionsBox optionsBox;
    /**
     * Set only in onCreate when an activity is attached, otherwise it stays null; read by
     * trackPhotoPick.
     */
    private PrefixTable tracker;
    /**
     * Loader whose onEffectLoaded turns a fetched JSON item into an effect and opens it; it is
     * handed to launchApp, handleWebIntent and loadEffect so their results come back through it.
     */
    protected EffectLoader lazyAdapter;
    /**
     * When non-null, this dialog gets configuration changes, owner-activity updates and every
     * processing callback this fragment overrides.
     */
    public PickPhotoDialog pickPhotoDialog = null;

    /**
     * Set in onCreateOptionsMenu, cleared in onDestroy; searchFor checks it for null because it
     * may not exist yet.
     */
    private SearchView searchView;
    private SearchView.SearchAutoComplete searchText;

    /**
     * These four menu items stay null until onCreateOptionsMenu runs, which is why updateMenuItems
     * checks each one.
     */
    private MenuItem changeSizeMenuItem;
    private MenuItem unlockMenuItem;
    private MenuItem favsMenuItem;
    private MenuItem searchMenuItem2;
    /**
     * Exists only when the base class returned a view; loadFromLink uses it to announce the
     * refilter state.
     */
    private UndoBar undoBar;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Lets an open photo dialog adapt to the new configuration.
        if (pickPhotoDialog != null) {
            pickPhotoDialog.onConfigChanged(newConfig);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        Utils.logDebug("FragmentMainLazy", "onResume");
        Utils.logDebug("FragmentMainLazy", "pickphoto " + pickPhotoDialog +
                " mainactivity " + getActivity());
        // Points the dialog at the activity now hosting the fragment, which can be a new instance
        // after recreation; this happens before super.onResume.
        if (pickPhotoDialog != null && (getActivity() != null)) {
            Utils.logDebug("FragmentMainLazy", "pickphoto activity " + pickPhotoDialog.getOwnerActivity());
            pickPhotoDialog.setOwnerActivity(getActivity());
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        Utils.logDebug("FragmentMainLazy", "onPause");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Utils.logDebug("FragmentMainLazy", "onDestroy");

        searchView = null;

        // Dismisses a visible dialog so it does not stay on screen after the fragment is
        // destroyed.
        if (pickPhotoDialog != null && pickPhotoDialog.isShowing())
            pickPhotoDialog.dismiss();

        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Utils.logDebug("FragmentMainLazy", "onCreate");

        // Both shared instances need an activity. If none is attached, optionsBox is filled later
        // in onActivityCreated, but tracker stays null.
        if (getActivity() != null) {
            this.optionsBox = OptionsBox.getInstance(getActivity());
            this.tracker = PrefixTable.getInstance(getActivity());
        }

        super.onCreate(savedInstanceState);

        if (getActivity() != null) {
            // Items arriving here open with isEffidParser true, so category 100 goes to the
            // preview path rather than launchApp. A null build is only logged.
            lazyAdapter = new EffectLoader(getActivity()) {
                @Override
                public void onEffectLoaded(JSONObject item, View clicked_view) {
                    BaseEffect eff = buildItem(item, true);
                    if (eff != null) {
                        AppIndexHelper.recordView(getActivity(), eff.effectId, eff.title);
                        onItemSelected(clicked_view, eff, true, false);
                    }
                    else
                        Utils.logError("FragmentMainLazy", "LazyAdapterObject was Null: Failed to construct LazyAdapterObject");
                }

                // Nothing is shown while a load starts.
                @Override
                public void onLoadStart()
                {

                }
            };
        }

        // isFavoritesCategory is true only for the favorites category (-1), so the version check runs
        // only there.
        if (isFavoritesCategory()) {
            checkAppVersion();
        }
    }

    /**
     * Refreshes the list once per installed version code. The stored default is Integer.MIN_VALUE,
     * so a first run counts as a change. For example, stored 41 and current 42 trigger a refresh,
     * and 42 is then saved.
     */
    private void checkAppVersion() {
        if (getContext() == null)
            return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        int registeredVersion = prefs.getInt("RefreshVersionPreference", Integer.MIN_VALUE);
        int currentVersion = Utils.getVersionCode(getContext());

        if (registeredVersion != currentVersion) {
            Utils.logInfo("FragmentMainLazy", "App version changed.");

            // The refresh runs before the new version is saved; if the app dies in between, the
            // next start refreshes again.
            onRefresh();
            prefs.edit().putInt("RefreshVersionPreference", currentVersion).apply();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Utils.logDebug("FragmentMainLazy", "onCreateView");
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Builds the undo bar from three views of the base layout, with this fragment as its
        // listener.
        if (v != null) {
            undoBar = new UndoBar(v.findViewById(R.id.undobar),
                    v.findViewById(R.id.undobar_button),
                    v.findViewById(R.id.undobar_message),
                    this);
        }

        return v;
    }

    @Override
    protected void onItemSelected(View clicked_view, BaseEffect eff, boolean isEffidParser, boolean isSavedEffectChosen) {

        Utils.logDebug("FragmentMainLazy", "onGridItemClick");

        if (getActivity() != null) {
            Intent i_description = new Intent(getActivity(), PreviewActivity.class);

            // Non-premium builds stop at the upgrade dialog for locked effects, passing the
            // thumbnail and title.
            if (!isPremium() && eff.locked)
                LockedItems.showFullVersionDialog(getActivity(), eff.thumbnailUrl, eff.title);

            else {
                // Reached only for premium builds or unlocked effects.
                i_description.putExtra("unlocked", true);
                // A grid tap in the search category launches through EffectHelper; any exception
                // it throws is logged and swallowed.
                if (chosenCat == 100 && !isEffidParser) {
                    try {
                        EffectHelper.launchApp(eff.appIconRes, getActivity(), getEffectApiUrl(), Integer.toString(eff.effectId), lazyAdapter, clicked_view);
                    } catch (Exception e) {
                        Utils.logException(e);
                    }
                } else {
                    // Reloads preferences before storing the effect. The cast assumes eff came
                    // from buildItem, which produces ZalroTixEffect.
                    if (optionsBox != null) {
                        optionsBox.loadPreferences(getActivity());
                        optionsBox.setEffect((ZalroTixEffect) eff);
                    }

                    // Only this branch uses request code 50, so only it leads to runPendingUpdate
                    // in onActivityResult. The plain startActivity call returns no result.
                    if (AppConfig.sdkVersion >= 16 && clicked_view != null) {
                        startWithSharedElement(getActivity(), i_description, 50, clicked_view);
                    } else
                        startActivity(i_description);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Utils.logDebug("FragmentMainLazy", "onCreateOptionsMenu");
        //first, load the menu
        inflater.inflate(R.menu.fml_menu, menu);

        //now, just save the important buttons
        changeSizeMenuItem = menu.findItem(R.id.change_size);

        unlockMenuItem = menu.findItem(R.id.unlock_icon);

        favsMenuItem = menu.findItem(R.id.menu_favs);

        //search for the submenu for the search button
        searchMenuItem2 = menu.findItem(R.id.action_search);
        // Assumes the search item's action view is a SearchView containing the search_button,
        // search_src_text and search_plate ids looked up below.
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem2);

        Utils.logDebug("FragmentMainLazy", "searchView: " + searchView);

        //save the important elements of the searchview
        ImageView searchButtonView = (ImageView) searchView.findViewById(R.id.search_button);

        searchText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);

        View searchplate = searchView.findViewById(R.id.search_plate);

        //configure the search items
        setupSearchView(searchView, searchButtonView, searchText, searchplate, searchMenuItem2, 100);

        // Binds the search box to this activity's searchable configuration, so submitted queries
        // come back to the same component.
        if (getActivity() != null) {
            // Get the SearchView and set the searchable configuration
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

            // Assumes current activity is the searchable activity
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }

        // Applies initial visibility now that the item references exist.
        updateMenuItems();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Utils.logDebug("FragmentMainLazy", "onOptionsItemSelected");

        switch (item.getItemId()) {
            case R.id.change_size:
                // Argument 0 is passed as is to the base size toggle.
                changeThumbSize(0);
                return true;

            case R.id.unlock_icon:
                // Opens the upgrade dialog with no thumbnail or effect id.
                LockedItems.showFullVersionPrompt(getActivity());
                return true;

            case R.id.action_search:
                // Expanding the search hides the other actions; updateMenuItems is what makes
                // them visible again.
                changeSizeMenuItem.setVisible(false);
                // These fields are set in onCreateOptionsMenu, which runs before any item can be
                // selected.
                unlockMenuItem.setVisible(false);
                favsMenuItem.setVisible(false);
                return true;

            // Save uses request code 2 and restore uses 1; onRequestPermissionsResult maps the
            // same codes back to the same actions.
            case R.id.save_favs:
                if (getActivity() != null) {
                    if (PermissionUtils.hasWriteStoragePermission(getContext())) {
                        Utils.logDebug("FragmentMainLazy", "permission already given, perform save");

                        saveFavorites();

                    } else {
                        Utils.logDebug("FragmentMainLazy", "request permission to save");
                        PermissionUtils.requestWriteStoragePermission((AppCompatActivity)getActivity(), 2);
                    }
                }

                return true;

            case R.id.restore_favs:
                if (getActivity() != null) {
                    if (PermissionUtils.hasWriteStoragePermission(getActivity())) {
                        Utils.logDebug("FragmentMainLazy", "permission already given, perform restore");

                        restoreFavorites();

                    } else {
                        Utils.logDebug("FragmentMainLazy", "request permission to restore");
                        PermissionUtils.requestWriteStoragePermission((AppCompatActivity)getActivity(), 1);
                    }
                }

                return true;

            case R.id.clear_favs:
                // The dialog theme is applied only from API 21 up; 0 is passed below that.
                if (AppConfig.sdkVersion >= 21)
                    FavoriteUtils.clearFavorites(getActivity(), getEffectApiUrl(), pendingUpdateTask, R.style.Theme_Zalrotix_AlertDialogStyle);
                else
                    FavoriteUtils.clearFavorites(getActivity(), getEffectApiUrl(), pendingUpdateTask, 0);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Same API-21 theme rule as clear; swipeContainer is passed along with the pending update
     * task.
     */
    private void saveFavorites() {
        if (AppConfig.sdkVersion >= 21)
            FavoriteUtils.saveFavorites(getActivity(), getEffectApiUrl(), pendingUpdateTask, swipeContainer, R.style.Theme_Zalrotix_AlertDialogStyle);
        else
            FavoriteUtils.saveFavorites(getActivity(), getEffectApiUrl(), pendingUpdateTask, swipeContainer, 0);
    }

    private void restoreFavorites() {
        if (AppConfig.sdkVersion >= 21)
            FavoriteUtils.restoreFavorites(getActivity(), getEffectApiUrl(), pendingUpdateTask, swipeContainer, R.style.Theme_Zalrotix_AlertDialogStyle);
        else
            FavoriteUtils.restoreFavorites(getActivity(), getEffectApiUrl(), pendingUpdateTask, swipeContainer, 0);
    }

    /**
     * A grant runs save for code 2 or restore for code 1 and ignores any other code. A denial
     * shows the rejection dialog whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        Utils.logDebug("FragmentMainLazy", "requestCode: " + requestCode + ", permissions: " + permissions.toString() +
                ", grantResults: " + grantResults.toString());

        if (PermissionUtils.isWriteGranted(grantResults)) {
            switch (requestCode) {
                case 2:
                    Utils.logDebug("FragmentMainLazy", "requestpermission perform save");

                    saveFavorites();
                    break;

                case 1:
                    Utils.logDebug("FragmentMainLazy", "requestpermission perform restore");

                    restoreFavorites();
                    break;
            }
        } else
            PermissionUtils.showWriteRejectedDialog((AppCompatActivity)getActivity());
    }

    /**
     * Deliberately empty; visibility is handled in updateMenuItems instead.
     */
    @Override
    public void updateMenu(Menu menu, boolean isOpen) {
    }

    /**
     * Hides all three actions while search is expanded or searchMode is on. Otherwise change-size
     * shows only for premium builds, unlock only for non-premium ones, and favorites only in
     * category -1. For example, a non-premium build in category 5 shows only unlock.
     */
    @SuppressLint("NewApi")
    @Override
    public void updateMenuItems() {
        Utils.logDebug("FragmentMainLazy", "updateMenu");

        if ((searchMenuItem2 != null && searchMenuItem2.isActionViewExpanded()) || searchMode) {
            if (changeSizeMenuItem != null) changeSizeMenuItem.setVisible(false);
            if (unlockMenuItem != null) unlockMenuItem.setVisible(false);
            if (favsMenuItem != null) favsMenuItem.setVisible(false);
        } else {
            if (changeSizeMenuItem != null) changeSizeMenuItem.setVisible(isPremium());
            if (unlockMenuItem != null) unlockMenuItem.setVisible(!isPremium());
            if (favsMenuItem != null) {
                if (chosenCat == -1)
                    favsMenuItem.setVisible(true);
                else
                    favsMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Cache lifetime in milliseconds: 0 forces a reload on request, 3,600,000 for the custom lists
     * -3 and -2, and 86,400,000 for everything else.
     */
    @Override
    protected void updateTtl() {
        if (isRefreshRequested)
            ttl = 0L;

        else if (chosenCat == -3 || chosenCat == -2) ttl = 1000L * 60 * 60;
            //time to live 1 hour for the custom lists
        else
            ttl = 1000L * 60 * 60 * 24; //if not 1 day
    }

    @Override
    protected String getEffectApiUrl() {
        return AppConfig.effectApiUrl;
    }

    @Override
    protected void buildCatalogUrls() {
        if (getActivity() != null) {
            // urlBase and urlParams come from the same chosenCat and subcatQuery and must be
            // rebuilt together, or base and params describe different lists.
            urlBase = buildUrlBase(getActivity(), chosenCat, subcatQuery);

            urlParams = buildUrlParams(getActivity(), chosenCat, subcatQuery);
        }
    }

    /**
     * Returns the query string for a category. Only -3 and -2 send country; -3 asks for free items
     * only and -2 for non-free. For example, category 7 with language "en" and debug off gives
     * "?cat=7&lang=en&offline=yes". Favorites get an empty string.
     */
    public static String buildUrlParams(Context context, int chosenCat, String chosenSubcatQuery) {
        String url_params;
        String locale = Utils.getLanguageCode(context);
        String country = "&country=" + Utils.getCountryCode(context);

        Utils.logDebug("FragmentMainLazy", "chosenCat " + chosenCat + " subcatquery " + chosenSubcatQuery);
        if (chosenCat == -3)
        {
            url_params = "?new=all&custom=true&lang=" + locale + country + "&onlyfree=true";
            if (AppConfig.debug) url_params += "&debug=true";
            url_params += "&offline=yes";
        }
        else if (chosenCat == -2)
        {
            url_params = "?new=all&custom=true&lang=" + locale + country + "&onlynonfree=true";
            if (AppConfig.debug) url_params += "&debug=true";
            url_params += "&offline=yes";
        }
        else if (chosenCat == -1) // if favorites
        {
            url_params = "";
        }
        else if (chosenCat == 100) // if search keywords
        {
            // Search takes its parameters from the second element of buildUrls; buildUrlBase takes
            // the first element of the same call.
            String effidOrCat = Main.appName + "_offline";
            String[] urls = buildUrls(context, chosenSubcatQuery, effidOrCat);
            url_params = urls[1];
        }
        else
        {
            url_params = "?cat=" + Integer.toString(chosenCat) + "&lang=" + locale;
            if (AppConfig.debug) url_params += "&debug=true";
            url_params += "&offline=yes";
        }

        return url_params;
    }

    /**
     * Every server category shares the "/json/modif/" path; debug builds insert port 4000, so
     * server S becomes "S:4000/json/modif/". Favorites return the literal "Favorites" instead of a
     * URL.
     */
    public static String buildUrlBase(Context context, int chosenCat, String chosenSubcatQuery) {
        String url_base;

        if (chosenCat == -3) {
            url_base = ServerManager.getApiServer(context) + "/json/modif/";
            if (AppConfig.debug)
                url_base = ServerManager.getApiServer(context) + ":4000/json/modif/";
        } else if (chosenCat == -2) {
            url_base = ServerManager.getApiServer(context) + "/json/modif/";

            if (AppConfig.debug)
                url_base = ServerManager.getApiServer(context) + ":4000/json/modif/";
        } else if (chosenCat == -1) // if favorites
        {
            url_base = "Favorites";
        } else if (chosenCat == 100) // if search keywords
        {
            String effidOrCat = Main.appName + "_offline";
            String[] urls = buildUrls(context, chosenSubcatQuery, effidOrCat);
            url_base = urls[0];
        } else {
            url_base = ServerManager.getApiServer(context) + "/json/modif/";
            if (AppConfig.debug)
                url_base = ServerManager.getApiServer(context) + ":4000/json/modif/";
        }

        return url_base;
    }

    @Override
    public BaseEffect buildItem(JSONObject item, boolean askTT) {

        // askTT is not used; locking depends on the premium flag passed to fromJson.
        return ZalroTixEffect.fromJson(getContext(), item, isPremium());
    }

    @Override
    public boolean isPremium() {
        // Premium means the build is not the limited flavor.
        return !BuildFlags.isNotFullFlavor;
    }

    @Override
    public void onAttach(Activity activity) {


        // onAttach runs before onCreate, so optionsBox is usually first set here; the dialog also
        // gets the new activity as its owner.
        super.onAttach(activity);

        if (optionsBox == null) {
            optionsBox = OptionsBox.getInstance(activity);
        }

        if (pickPhotoDialog != null)
            pickPhotoDialog.setOwnerActivity(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fallback for the case where onCreate had no activity to fetch optionsBox from.
        if (optionsBox == null && getActivity() != null) {
            optionsBox = OptionsBox.getInstance(getActivity());
        }

        if (getActivity() != null && pickPhotoDialog != null)
            pickPhotoDialog.setOwnerActivity(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Utils.logDebug("FragmentMainLazy", "onActivityResult: requestCode: " + requestCode + ", resultCode: " + resultCode +
                ", data: " + data);

        switch (requestCode) {
            // Code 50 comes back from the preview started in onItemSelected; any other code is
            // handled only by super.
            case 50:
                Utils.logDebug("FragmentMainLazy", "onActivityResult: onRefresh");
                runPendingUpdate();
                break;
        }
    }

    @Override
    protected boolean isPagedMode() {
        // This list always loads in pages.
        return true;
    }

    @Override
    protected Boolean isFavoritesCategory() {
        return chosenCat == -1;
    }

    @Override
    protected void searchFor(final String query)
    {
        // Runs later on the UI thread through the grid's queue. query must not be null, since
        // equals is called on it.
        gridView.post(new Runnable() {
            @Override
            public void run() {
                if (searchMenuItem2 != null)
                    searchMenuItem2.expandActionView();

                // Focus is cleared only for a non-empty query.
                if (searchView != null && !query.equals("")) {
                    Utils.logDebug("FragmentMainLazy", "searchview expanded");
                    searchView.clearFocus();
                }

                if (searchText != null) {
                    // append adds to any text already there, so "ab" plus query "cd" reads "abcd".
                    searchText.append(query);
                }

                Utils.logDebug("FragmentMainLazy", "searchview query " + query);

                // 100 is the keyword search category, the same one checked in onItemSelected and
                // isSearchCategory.
                runSearch(query, 100, searchText);
            }
        });
    }

    @Override
    protected void loadFromWeb() {

        Utils.logDebug("FragmentMainLazy", "StartingFromWeb");
        if (getActivity() != null) {
            // The effect the web intent points to loads through lazyAdapter and opens via
            // onEffectLoaded.
            Utils.handleWebIntent(getActivity(), getActivity().getIntent(), getEffectApiUrl(), lazyAdapter);
        }
    }

    @Override
    protected void loadFromLink() {
            Utils.logDebug("FragmentMainLazy", "startingFromGallery");

            if (getActivity() != null)
            {
                // The shared image arrives as EXTRA_STREAM; PhotoUriLoader downloads it and calls
                // ondownload with a local path.
                final Uri imageUri = getActivity().getIntent().getParcelableExtra(Intent.EXTRA_STREAM);

                Listeners.DownloadCallback ondownload = new Listeners.DownloadCallback() {

                    @Override
                    public void onDownloaded(String photo_local_url) {

                        Utils.logInfo("FROMOUTSIDE", "imageUri " + String.valueOf(imageUri));
                        if (imageUri != null) {
                            if (getContext() != null) {

                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

                                // "refilter" is a one-shot flag. When set, the path is saved as
                                // refilter_path, the flag is cleared, and the undo thumbnail and
                                // bar are updated.
                                Boolean changeUrlRefilter = prefs.getBoolean("refilter", false);

                                Utils.logDebug("REFILTER", "refilter: " + changeUrlRefilter);

                                if (changeUrlRefilter) {
                                    SharedPreferences.Editor edit = prefs.edit();
                                    edit.putString("refilter_path", photo_local_url);
                                    edit.putBoolean("refilter", false);
                                    edit.apply();

                                    //change the view locally
                                    if (rootView != null) {
                                        ImageView thumb = (ImageView) rootView.findViewById(R.id.thumb_undo);
                                        GlideImageLoader.loadUrlWithPlaceholder(getContext(), photo_local_url, thumb, R.drawable.no_thumb);
                                    }

                                    if (undoBar != null)
                                        undoBar.show(false, getString(R.string.refilter_state), null);
                                }
                            }

                            // Must come before trackPhotoPick, which reads optionsBox.photoPath.
                            // Both this call and trackPhotoPick assume optionsBox and tracker were
                            // set.
                            optionsBox.setPhotoPath(photo_local_url);

                            trackPhotoPick();

                            optionsBox.loadPreferences(getActivity());

                            Utils.logInfo("FROMOUTSIDE", "chosenPhoto " + optionsBox.photoPath);
                        }

                        // Clears the dialog's downloading flag on every callback, even when
                        // imageUri was null.
                        if (pickPhotoDialog != null) {
                            pickPhotoDialog.downloading = false;

                            if (pickPhotoDialog.isShowing())
                                pickPhotoDialog.refreshPreview();
                        }
                    }
                };

                //try to download the photo from the link
                new PhotoUriLoader(getActivity(), imageUri, ondownload, null, true);
            }
    }

    @Override
    protected void loadDefault() {

    }

    @Override
    protected void initAds() {
        // Ad ids are assigned only in non-premium builds; premium builds leave the inherited
        // values untouched.
        if (!isPremium()) {
            Utils.logDebug("FragmentMainLazy", "SETS ADD IDS");
            googleAdId = "YOUR_AD_UNIT_ID_1";
            amazonAdId = "YOUR_AD_UNIT_ID_2";
            amazonKey = "YOUR_AD_APP_KEY";
        }
    }

    private void trackPhotoPick() {
        // Passes the current photo path with "0" and the HD preference.
        tracker.loadPrefix(optionsBox.photoPath, "0", optionsBox.alwaysHd);
    }

    @Override
    public void onTokenReceived(Parcelable token) {

    }

    @Override
    public Boolean isSearchCategory() {
        return chosenCat == 100;
    }

    @Override
    public void onEffectChanged(Context context, String effid) {
        // The effect comes back through lazyAdapter's onEffectLoaded, which opens it as if it had
        // been chosen.
        Utils.loadEffect(context, getEffectApiUrl(), effid, lazyAdapter, null);
    }

    @Override
    public void onPrepare() {
        // Collapses search, which calls for the other actions to be shown again by
        // updateMenuItems.
        if (searchMenuItem2 != null)
            MenuItemCompat.collapseActionView(searchMenuItem2);
    }

    @Override
    public void onError(int error, String err_text)
    {
        // This and the following callbacks call super first, then forward the same arguments to
        // the photo dialog if one is set.
        super.onError(error, err_text);
        if (pickPhotoDialog!=null)
            pickPhotoDialog.onError(error, err_text);
    }

    @Override
    public void onCreateProcess(boolean processing){
        super.onCreateProcess(processing);
        if (pickPhotoDialog!=null)
            pickPhotoDialog.onCreateProcess(processing);
    }

    @Override
    public void onStartProcess() {
        super.onStartProcess();
        if (pickPhotoDialog!=null)
            pickPhotoDialog.onStartProcess();
    }

    @Override
    public void onUploaded(String text, int i)
    {
        super.onUploaded(text, i);
        if (pickPhotoDialog!=null)
            pickPhotoDialog.onUploaded(text, i);
    }

    @Override
    public void onProgress(final boolean processing, final int progress)
    {
        super.onProgress(processing, progress);
        if (pickPhotoDialog!=null)
            pickPhotoDialog.onProgress(processing, progress);
    }

    @Override
    public void onDone(String text, String path)
    {
        // The dialog gets the finished text and path only after the base class has handled them.
        super.onDone(text, path);
        if (pickPhotoDialog!=null) {
            pickPhotoDialog.onDone(text, path);
        }
    }

    @Override
    public void onCancel() {
        // Cancellation reaches the dialog as well, so it can leave its processing state.
        super.onCancel();

        if (pickPhotoDialog != null)
            pickPhotoDialog.onCancel();
    }

    @Override
    public void pauseAd() {
        // Premium builds never pause or resume adView here.
        if (!isPremium())
            AdManager.pauseAd(adView);
    }

    @Override
    public void resumeAd() {
        if (!isPremium())
            AdManager.resumeAd(adView);
    }
}
