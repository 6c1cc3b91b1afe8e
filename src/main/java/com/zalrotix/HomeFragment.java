/*
 * Home screen fragment that gives the shared home base class its server URLs, featured count,
 * category list and premium state, and opens the effects the user picks. An EffectLoader made in
 * onCreate turns loaded effect JSON into an effect, records the view and asks the hosting Main
 * activity to show its card. startFromWeb passes the same loader to web intents. handleDeepLink
 * loads a photo shared from another app and stores its path in the OptionsBox singleton; it can
 * also save the path for refiltering and show the undo bar built in onCreateView. favsRunnable
 * toggles the favourite state and tells the activity, which must implement the favourites listener
 * cast in onAttach.
 */
package com.zalrotix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.obvotra.components.adapters.CategoryAdapter;
import com.obvotra.components.dialogs.ClipBoardBarController;
import com.obvotra.components.effects.BaseEffect;
import com.obvotra.components.effects.ZalroTixEffect;
import com.obvotra.components.home.AbstractHomeFragment;
import com.obvotra.components.images.GlideImageLoader;
import com.obvotra.components.images.PhotoUriLoader;
import com.obvotra.components.net.EffectLoader;
import com.obvotra.components.net.ServerManager;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.Listeners;
import com.obvotra.components.utils.AppIndexHelper;
import com.obvotra.components.utils.FavoriteUtils;
import com.obvotra.components.utils.Utils;
import com.valrotro.R;

import java.util.List;

import org.json.JSONObject;

public class HomeFragment extends AbstractHomeFragment implements ClipBoardBarController.ClipBoardBarListener {

    /**
     * Loader for a single effect. It is created in onCreate, so it is null before then, and
     * startFromWeb reuses it for web intents.
     */
    protected EffectLoader adapter;
    /**
     * The hosting activity seen as a favourites listener. It is set in onAttach and cleared in
     * onDetach, and it stays null if the cast fails in a non-debug build.
     */
    private Listeners.OnAddFavoritesListener favsListener;
    /**
     * Undo bar over the home layout. It stays null until onCreateView gets a non-null root view,
     * so every use checks it first.
     */
    private ClipBoardBarController undoBar;
    private View rootView;

    public HomeFragment(){
        Utils.logDebug("HomeFragment", "new HomeFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When an effect's JSON arrives, this subclass builds the effect with this fragment's
        // premium state. It then records the effect for app indexing and opens it as a card
        // anchored on the clicked view.
        adapter  = new EffectLoader(getActivity()){
            @Override
            public void onEffectLoaded(JSONObject o, View clicked_view) {
                BaseEffect effect = HomeFragment.this.buildAdapterObject(o, true);
                if (effect != null) {
                    AppIndexHelper.recordView(HomeFragment.this.getActivity(), effect.effectId, effect.title);
                    Utils.logDebug("HomeFragment", "Open effect item " + effect.effectId + " " + effect.title);
                    // The fragment may already be detached when loading finishes. Without this
                    // check, setupCard would be called on a null activity.
                    if (HomeFragment.this.getActivity() != null) {
                        ((Main) HomeFragment.this.getActivity()).setupCard(clicked_view, effect, true, false);
                    }
                } else {
                    Utils.logError("HomeFragment", "LazyAdapterObject was Null: Failed to construct LazyAdapterObject");
                }
            }

            @Override
            public void onLoadStart() {

            }
        };
    }

    @Override
    protected void prepareAds(){
        // Ad identifiers are filled in only for non-premium users. Premium users skip this block,
        // so the fields keep whatever values they already hold.
        if (!isPremiumUser()) {
            Utils.logDebug("HomeFragment", "SETS ADD IDS");
            googleAdId = "YOUR_ADMOB_UNIT_ID_1";
            amazonAdId = "YOUR_ADMOB_UNIT_ID_2";
            amazonKey = "YOUR_AMAZON_APP_KEY";
        }
    }

    @Override
    protected int getFeaturedCount(){
        return 14;
    }

    @Override
    protected String getThumbUrl(Context context, int effid, int number){
        // Example: effid 42 and number 3 give the CDN server followed by
        // /cdn/images/modify_previews/42_f3.jpg.
        return ServerManager.getCdnServer(context)+"/cdn/images/modify_previews/"+effid+"_f"+number+".jpg";
    }

    @Override
    public String getFeaturedUrl(Context context){
        // Featured list from the API server, with the feature and offline flags set in the query.
        return ServerManager.getApiServer(context) + "/json/modif/1?feature=true&offline=yes";
    }

    @Override
    public void onUndo(Parcelable token) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (rootView!=null){
            undoBar = new ClipBoardBarController(rootView.findViewById(R.id.undobar_home), null, rootView.findViewById(R.id.undobar_message_home), this);
        }

        return rootView;
    }

    @Override
    protected String getFreeUrl(Context context) {
        // The free and non-free lists differ only in the value passed to MainLazyFragment: -3 here
        // and -2 below. Each URL is the base, then the literal 1, then the parameters.
        String url_base = MainLazyFragment.buildUrlBase(context, -3, "");
        String url_params = MainLazyFragment.buildUrlParams(context, -3, "");

        return url_base + "1"+url_params;
    }

    @Override
    protected String getNonFreeUrl(Context context) {
        String url_base = MainLazyFragment.buildUrlBase(context, -2, "");
        String url_params = MainLazyFragment.buildUrlParams(context, -2, "");

        return url_base + "1"+url_params;
    }

    @Override
    protected void setCategories(List<CategoryAdapter.Category> listCategories, boolean refresh){

        // Ten categories are appended to the caller's list. They use group names 5 to 14 and
        // positions gridColumns + 5 to gridColumns + 14, so groupNames must hold at least 15
        // entries. Each server id matches the name OptionsBox.setCategory gives it; for example, 2
        // is filter and 13 is artistic.
        String[] groupNames = Main.getGroupNames(getContext(), Main.groupNameIds);
        int offset = Main.gridColumns;
        Activity activity = getActivity();
        // With no activity, nothing is added and the list is left as it was.
        if (activity != null) {
            listCategories.add(new CategoryAdapter.Category(activity, "filters", groupNames[5], getCategoryUrl(2), offset + 5, 0, isPremiumUser(), refresh));
            listCategories.add(new CategoryAdapter.Category(activity, "artistic", groupNames[6], getCategoryUrl(13), offset + 6, 0, isPremiumUser(), refresh));
            listCategories.add(new CategoryAdapter.Category(activity, "3d", groupNames[7], getCategoryUrl(3), offset + 7, 0, isPremiumUser(), refresh));
            listCategories.add(new CategoryAdapter.Category(activity, "brushes", groupNames[8], getCategoryUrl(10), offset + 8, 0, isPremiumUser(), refresh));
            listCategories.add(new CategoryAdapter.Category(activity, "cutouts", groupNames[9], getCategoryUrl(12), offset + 9, 0, isPremiumUser(), refresh));
            listCategories.add(new CategoryAdapter.Category(activity, "frames", groupNames[10], getCategoryUrl(1), offset + 10, 0, isPremiumUser(), refresh));
            listCategories.add(new CategoryAdapter.Category(activity, "combos", groupNames[11], getCategoryUrl(4), offset + 11, 0, isPremiumUser(), refresh));
            listCategories.add(new CategoryAdapter.Category(activity, "backgrounds", groupNames[12], getCategoryUrl(7), offset + 12, 0, isPremiumUser(), refresh));
            listCategories.add(new CategoryAdapter.Category(activity, "bokeh", groupNames[13], getCategoryUrl(6), offset + 13, 0, isPremiumUser(), refresh));
            listCategories.add(new CategoryAdapter.Category(activity, "patterns", groupNames[14], getCategoryUrl(9), offset + 14, 0, isPremiumUser(), refresh));
        }
    }

    /**
     * Builds the list URL for one server category id in the same form as the free and non-free
     * lists.
     */
    private String getCategoryUrl(int chosenCat) {
        String url_base = MainLazyFragment.buildUrlBase(getContext(), chosenCat, "");
        String url_params = MainLazyFragment.buildUrlParams(getContext(), chosenCat, "");

        return url_base + "1"+url_params;

    }

    /**
     * Runs the favourites toggle directly. The field is public and can be replaced, which is why
     * it is checked for null.
     */
    public void refreshFavorites(){
        if (favsRunnable != null)
            favsRunnable.run();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Utils.logDebug("HomeFragment", "onActivityResult: requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
        // Request code 50 runs the favourites toggle again; other codes are only logged.
        switch(requestCode) {
            case 50:
                Utils.logDebug("HomeFragment", "onActivityResult: onRefresh");
                refreshFavorites();
                break;
        }
    }

    /**
     * Builds the effect from JSON with the current premium state. onEffectLoaded treats a null
     * result as a failure.
     */
    public BaseEffect buildAdapterObject(JSONObject o, boolean askTT){
        return ZalroTixEffect.fromJson(getContext(), o, isPremiumUser());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Debug builds throw if the activity lacks OnAddFavoritesListener. Other builds log the
        // error and leave favsListener null, so favsRunnable skips the notification.
        try {
            favsListener = (Listeners.OnAddFavoritesListener) getActivity();
        } catch (ClassCastException e) {
            if (AppConfig.DEBUG)
                throw new ClassCastException(getActivity().toString()
                    + " must implement OnAddFavoritesListener");
            Utils.logError("ClassCastException", getActivity().toString()
                    + " must implement OnAddFavoritesListener");
            Utils.logException(e);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so that a detached fragment does not notify it.
        favsListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected boolean isPremiumUser(){
        // Premium is true exactly when BuildFlags.isNotFullFlavor is false. This value controls
        // the ad setup and effect building, and it is passed to every category.
        return !BuildFlags.isNotFullFlavor;
    }

    /** Handle the option menu click **/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The unlock icon shows the full-version prompt and consumes the click. Other items go
            // to the base class.
            case R.id.unlock_icon:
                LockedItems.showFullVersionPrompt(getActivity());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void handleVoiceSearch(String query) {
        startSearch(query);
    }

    @Override
    protected void startFromWeb(){
        Utils.logDebug("HomeFragment", "StartingFromWeb");
        // Passes the activity's launch intent, the effect API URL and the shared loader, so an
        // effect requested from the web opens as a card. This needs an attached activity.
        Utils.handleWebIntent(getActivity(), getActivity().getIntent(), getEffectApiUrl(), adapter);
    }

    protected String getEffectApiUrl(){
        return AppConfig.effectApiUrl;
    }

    @Override
    protected void handleDeepLink() {
        Utils.logDebug("HomeFragment", "startingFromGallery");

        // The shared image comes from the EXTRA_STREAM extra of the launch intent and may be null.
        // The local path after loading comes back through ondownload.
        Uri imageUri = getActivity().getIntent().getParcelableExtra(Intent.EXTRA_STREAM);

        Utils.logInfo("FROMOUTSIDE", "imageUri: " + imageUri);

        Listeners.DownloadCallback ondownload = new Listeners.DownloadCallback() {
            @Override
            public void onDownloaded(String photo_local_url) {
                Utils.logInfo("FROMOUTSIDE", "photo_local_url: "+photo_local_url);
                // A null path or a detached fragment skips all the work. A null path with a live
                // context shows an error toast instead.
                if (photo_local_url !=null && getContext()!=null){
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                    Boolean changeUrlRefilter;
                    changeUrlRefilter=prefs.getBoolean("refilter", false);
                    Utils.logDebug("REFILTER", "refilter: " + changeUrlRefilter);

                    // With the refilter flag set, the new path is saved and the flag is cleared,
                    // so only this one download is used. The undo bar then shows the photo's
                    // thumbnail with the refilter message.
                    if (changeUrlRefilter) {
                        SharedPreferences.Editor edit=prefs.edit();
                        edit.putString("refilter_path", photo_local_url);
                        edit.putBoolean("refilter", false);
                        edit.apply();
                        if (rootView !=null){
                            ImageView thumb = (ImageView) rootView.findViewById(R.id.thumb_undo_home);
                            GlideImageLoader.loadUrlWithPlaceholder(getContext(), photo_local_url, thumb, R.drawable.no_thumb);
                        }
                        if (undoBar!=null){
                            undoBar.showUndoBar(false, getString(R.string.refilter_state), null);
                        }
                    }

                    // setPhotoPath resets the mask, selection and render state for the new photo.
                    // loadPreferences then rereads the HD preference and clears the effect fields,
                    // so no earlier effect stays tied to this photo.
                    OptionsBox ob = OptionsBox.getInstance(getContext());
                    ob.setPhotoPath(photo_local_url);
                    ob.loadPreferences(getActivity());

                    Utils.logInfo("FROMOUTSIDE","chosenPhoto "+ob.photoPath);
                }else if (getContext()!=null){
                    Toast.makeText(getContext(), R.string.unexpected_error, Toast.LENGTH_SHORT).show();
                }
            }};

        // The instance is not stored; results arrive only through ondownload.
        new PhotoUriLoader(getActivity(), imageUri, ondownload,null, true);
    }

    /**
     * Removes or adds the favourite according to FavoriteUtils, then notifies the activity
     * listener if one is attached. refreshFavorites runs it after request code 50.
     */
    public Runnable favsRunnable = new Runnable() {
        @Override
        public void run() {
            Utils.logDebug("HomeFragment", "ohhh favs!!! crazy you");
            if (FavoriteUtils.isFavorite(getContext())) {
                removeFavorites();
            } else {
                addFavorites();
            }

            if (favsListener != null)
                favsListener.onAddFavorites();
        }
    };
}
