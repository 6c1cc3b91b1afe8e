/*
 * Shows a paged, pull-to-refresh grid of effect thumbnails loaded from a server, with search,
 * pinch-to-resize thumbnails, banner ads and a status bar for a background video job. onCreate
 * reads the thumbnail size and category arguments. onCreateView wires the grid, picks the first
 * load from the launching intent, then calls updateScreen, which has the subclass fill urlBase and
 * urlParams, builds a new LazyGridAdapter and requests the first page through loadMore. The
 * adapter reports back through gotXmlCallback or noXmlCallback, which chain more page loads or
 * show the refresh and empty views. The static savedCategory and savedSubcatQuery hold the
 * category to return to when a search ends.
 */
package com.obvotra.components.home;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.ads.AdLayout;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvotra.components.AppResources.ColorRes;
import com.obvotra.components.AppResources.DrawableRes;
import com.obvotra.components.AppResources.IdRes;
import com.obvotra.components.AppResources.LayoutRes;
import com.obvotra.components.AppResources.StringRes;
import com.obvotra.components.activities.NavigationDrawerActivity;
import com.obvotra.components.activities.ProgressBackgroundThread;
import com.obvotra.components.adapters.DrawerItem;
import com.obvotra.components.adapters.LazyGridAdapter;
import com.obvotra.components.dialogs.CustomDialog;
import com.obvotra.components.effects.BaseEffect;
import com.obvotra.components.effects.PaintingEffect;
import com.obvotra.components.effects.PhotoMontageEffect;
import com.obvotra.components.effects.SliderLoop;
import com.obvotra.components.effects.SuperBannerEffect;
import com.obvotra.components.effects.ZalroTixEffect;
import com.obvotra.components.net.InternetUtils;
import com.obvotra.components.net.ServerManager;
import com.obvotra.components.utils.AdManager;
import com.obvotra.components.utils.AnalyticsTracker;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppIndexHelper;
import com.obvotra.components.utils.Listeners;
import com.obvotra.components.utils.FavoriteUtils;
import com.obvotra.components.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

/**
 * Abstract grid fragment that registers itself with swipeContainer in onCreateView, so a pull on
 * the grid arrives in onRefresh; subclasses supply URLs, ads, item parsing and selection handling
 * through the abstract methods.
 */
public abstract class LazyMenuFragment extends  BaseFragment implements SwipeRefreshLayout.OnRefreshListener {


    /**
     * Receives every touch on the grid from the touch listener in onCreateView; its return value
     * decides whether the swipe container may intercept the gesture.
     */
    private ScaleGestureDetector scaleDetector;
    /**
     * Running product of the pinch scale steps since the last ACTION_DOWN, which resets it to 1.
     * Example: three steps of 1.1 give 1.331, past the 1.3 threshold for a bigger size.
     */
    private float scaleFactor = 1.f;
    /**
     * Limits a pinch to one thumbnail size step; cleared again on the next ACTION_DOWN.
     */
    private boolean scaleChanged = false;
    /**
     * Text shown for the current subcategory; runSearch sets it to the raw query text.
     */
    protected String subcatName = "";
    /**
     * URL path segment for the current subcategory or URL-encoded search text; onCreate replaces a
     * missing argument with the empty string.
     */
    protected String subcatQuery = "";
    /**
     * Query from the arguments, searched in onCreateView only when searchMode is set.
     */
    private String searchQuery;
    /**
     * Set by onRefresh so the next adapter is told to force a fresh load; both result callbacks
     * set it back to false once loading stops.
     */
    protected Boolean isRefreshRequested = false;

    /**
     * Replaced by a new instance on each rebuildAdapter, and cleared and nulled in onDestroy, so
     * callers check it for null.
     */
    protected LazyGridAdapter adapter;
    /**
     * Last visible grid position, saved on pause
     */
    protected int lastVisiblePosition;
    /**
     * Current category code; while search results are shown it equals the search code handed to
     * setupSearchView.
     */
    protected int chosenCat = 0;
    /**
     * Read from the arguments with default 0 when the key is absent.
     */
    protected int chosenSubcatPosition = 0;
    /**
     * Base and parameter parts of the catalog URL; both must be non-null or rebuildAdapter builds
     * no adapter.
     */
    protected String urlBase;
    protected String urlParams;

    /**
     * Static, so the value written by the most recently constructed SearchQueryListener is seen by
     * every instance of this fragment.
     */
    private static int searchCategory;
    /**
     * Category and query to restore when a search is left; static, so they are shared by every
     * instance and written only by runSearch on entering search.
     */
    protected static int savedCategory;
    protected static String savedSubcatQuery;
    protected boolean searchMode;
    /**
     * When its action view is expanded, handleBackPressed consumes the back press.
     */
    protected MenuItem searchMenuItem;
    /**
     * thumbSize is in dp and goes through Utils.dpToPixels before use, screenWidth is in pixels;
     * thumbImage is read from preferences with default 0.
     */
    protected int thumbSize, thumbImage, screenWidth;
    /**
     * Filled by the subclass in updateTtl and passed into each new adapter.
     */
    protected Long ttl;
    /**
     * The host activity, cast in onAttach and set to null in onDetach, so pendingUpdateTask checks
     * it before notifying.
     */
    protected Listeners.Listener listener;

    /**
     * From the "started" argument; it chooses the intent-driven first load in onCreateView and
     * makes each new adapter force a fresh load.
     */
    protected boolean isStarted;

    /**
     * No-internet dialog from loadDialogTask, kept so onPause can dismiss it.
     */
    protected CustomDialog progressDialog;
    /**
     * Category kind from the "cat_type" argument, compared by isFreeCategory and
     * isPremiumCategory.
     */
    protected int categoryType;

    /**
     * Ad unit IDs and key read by showAds, which throws IllegalArgumentException if the one needed
     * for the current device is empty.
     */
    protected String googleAdId;
    protected String amazonAdId;
    protected String amazonKey;

    /**
     * Inflated layout; every view lookup in this class goes through it.
     */
    protected View rootView;
    protected SwipeRefreshLayout swipeContainer;

    /**
     * Empty-favorites layout, also reused with search texts by showRefreshIndicator and
     * hideRefresh.
     */
    protected RelativeLayout emptyLayout;
    protected GridView gridView;
    /**
     * Refresh button shown when nothing loaded; tapping it runs refreshTask on a new thread.
     */
    protected View refreshLayout;

    /**
     * Container the banner goes into; showAds passes it to AdManager.
     */
    protected LinearLayout adLayout;
    /**
     * Status bar for the background video job, driven by the process callbacks at the end of the
     * class.
     */
    protected RelativeLayout videoStatusLayout;
    protected ImageView cancelVideoButton;

    /**
     * Banner created by showAds: adView on the Google path, amazonAdLayout on the Amazon path;
     * attachAd passes adView to AdManager for clearing.
     */
    protected AdView adView;
    protected AdLayout amazonAdLayout;

    /**
     * Locks the navigation drawer while the search field is open and, on close, brings the grid
     * back from search results. It holds the fragment through a WeakReference so the menu item
     * does not keep it reachable; searchCode is the category code that marks search results.
     */
    public static class SearchExpandListener implements MenuItemCompat.OnActionExpandListener {

        WeakReference<LazyMenuFragment> activityRef = null;
        int searchCode;

        public SearchExpandListener(LazyMenuFragment fragment, int code) {
            activityRef = new WeakReference<LazyMenuFragment>(fragment);
            searchCode = code;
        }

        @Override
        public boolean onMenuItemActionExpand(MenuItem arg0) {
            // Only a NavigationDrawerActivity host has a drawer to lock; other hosts are left
            // alone.
            Activity main = activityRef.get().getActivity();
            if ((main!=null)&&(main instanceof NavigationDrawerActivity)){
                ((NavigationDrawerActivity) main).lockDrawer(activityRef.get().getActivity());
            }
            // Returning true lets the action view expand.
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem arg0) {
            final LazyMenuFragment lma  = activityRef.get();
            Activity main = lma.getActivity();

            if ((main!=null)&&(main instanceof NavigationDrawerActivity)){
                ((NavigationDrawerActivity) main).unlockDrawer();
            }

            // Only when search results are showing: the category saved by runSearch comes back.
            // Example: category 3 was active, runSearch saved 3 and switched to the search code,
            // and collapsing sets chosenCat back to 3 with its old query.
            if (lma.chosenCat == searchCode) {
                lma.hideRefresh();
                lma.chosenCat = savedCategory;
                lma.subcatQuery = savedSubcatQuery;

                // A favorites category with no favorites shows the empty layout instead of an
                // empty grid.
                if (lma.isFavoritesCategory()) {
                    if (FavoriteUtils.hasNoFavorites(lma.getActivity())) {
                        lma.emptyLayout.setVisibility(View.VISIBLE);
                        lma.gridView.setVisibility(View.GONE);
                    }
                }

                // Rebuilds the adapter for the restored category and loads its first page.
                lma.updateScreen();
            }
            // A fragment opened directly in search mode has no category to fall back to, so the
            // drawer activity is asked to select item (1, 0) and searchMode is turned off.
            if (activityRef.get().searchMode) {
                if ((main!=null)&&(main instanceof NavigationDrawerActivity)) {
                    activityRef.get().searchMode = false;
                    ((NavigationDrawerActivity) main).selectItem(1, 0);
                }
            }

            // Menu items are refreshed 10 ms later on a later pass of the main looper, outside the
            // collapse callback itself.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    lma.updateMenuItems();
                }
            }, 10);

            // Returning true lets the action view collapse.
            return true;
        }

    }

    /**
     * Submitting logs the query to Firebase Analytics and AnalyticsTracker, then runs the search;
     * clearing the text while results are showing returns to the saved category without waiting
     * for collapse.
     */
    public static class SearchQueryListener implements SearchView.OnQueryTextListener {

        private WeakReference<LazyMenuFragment> fragmentRef;
        SearchView.SearchAutoComplete autoComplete = null;

        public SearchQueryListener(LazyMenuFragment fragment, int search, SearchView.SearchAutoComplete sac) {
            fragmentRef = new WeakReference<LazyMenuFragment>(fragment);
            // Writes the static searchCategory, so every fragment instance sees this code.
            searchCategory = search;
            autoComplete = sac;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(fragmentRef.get().getActivity());
            Bundle params = new Bundle();
            params.putString("search", query);
            firebaseAnalytics.logEvent("Search", params);
            AnalyticsTracker.sendEvent("item", "search", query);

            // runSearch returns false for an empty query and true otherwise; true tells the
            // SearchView the submit was handled.
            return fragmentRef.get().runSearch(query, searchCategory, autoComplete);
        }

        @Override
        public boolean onQueryTextChange(String query) {
            // Typed text is not searched live; only a change to empty text while results are
            // showing is handled here, so any other change returns false.
            boolean handled = false;
            LazyMenuFragment fragment = fragmentRef.get();
            if (fragment.chosenCat == searchCategory) {
                // Same restore as in SearchExpandListener.onMenuItemActionCollapse: back to the
                // saved category and query, with the empty layout for a favorites category that
                // has no favorites.
                if (query.equals("")) {
                    fragment.hideRefresh();
                    fragment.chosenCat = savedCategory;
                    fragment.subcatQuery = savedSubcatQuery;

                    if (fragment.isFavoritesCategory()) {
                        if (FavoriteUtils.hasNoFavorites(fragment.getActivity())) {
                            fragment.emptyLayout.setVisibility(View.VISIBLE);
                            fragment.gridView.setVisibility(View.GONE);
                        }
                    }
                    fragment.updateScreen();
                    handled = true;
                }
            }
            return handled;
        }
    }


    /**
     * Starts the activity for a result, with a scene transition from the clicked thumbnail when
     * one is found. The image is looked up first by IdRes.image, then by the view-pager image id;
     * a null clicked_view or no image found means a plain start.
     */
    @TargetApi(16)
    public static void startWithSharedElement(Activity activity, Intent intent, int request_code, View clicked_view) {
        if(clicked_view == null) {
            activity.startActivityForResult(intent, request_code);

        } else {
            ImageView shared_view = (ImageView) clicked_view.findViewById(IdRes.image);

            if(shared_view == null) {
                shared_view = (ImageView) clicked_view.findViewById(IdRes.viewpager_image_imageview);
            }

            if(shared_view != null) {

                // The transition name comes from StringRes.thumbnails; the target activity has to
                // use the same name on its shared view for the images to be matched.
                ActivityOptionsCompat options =
                        ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                                shared_view, activity.getString(StringRes.thumbnails));

                activity.startActivityForResult(intent, request_code, options.toBundle());
            } else {
                activity.startActivityForResult(intent, request_code);
            }
        }
    }

    /**
     * Grid position saved before layout changes (rotation, thumbnail size change, pause);
     * computeGridPadding and the posted selection in changeThumbSize scroll back to it.
     */
    protected int firstVisiblePos = 0;

    
    /**
     * Subclass hooks. isFavoritesCategory switches the grid between server paging and the local
     * favorites list, with an empty layout when there are none.
     */
    protected abstract Boolean isFavoritesCategory();

    public abstract void resumeAd();
    public abstract void pauseAd();
    public abstract boolean isPremium();
    public abstract void updateMenuItems();

    protected abstract void initAds();

    protected abstract boolean isPagedMode();
    
    public abstract Boolean isSearchCategory();

    /**
     * buildCatalogUrls has to set urlBase and urlParams; rebuildAdapter calls it and then
     * updateTtl, before the adapter is built from those fields.
     */
    protected abstract void buildCatalogUrls();
    protected abstract void loadFromWeb();
    protected abstract void loadFromLink();
    protected abstract void loadDefault();
    
    /**
     * Parses one effect from server JSON; createItem below is a shared helper that picks the
     * effect class by app name.
     */
    public abstract BaseEffect buildItem(JSONObject json, boolean isFull);
    protected abstract void updateTtl();
  
    protected abstract String getEffectApiUrl();

    /**
     * Runs pendingUpdateTask synchronously on the calling thread; it touches views, so calls
     * belong on the UI thread.
     */
    public void runPendingUpdate() {
        if (pendingUpdateTask != null) {
            pendingUpdateTask.run();
        }
    }

    /**
     * Subclass hook that runs a search for the given text; called for a search intent and for
     * searchMode in onCreateView.
     */
    protected abstract void searchFor(String query);
    
    /**
     * Called by the grid click listener with both flags false.
     */
    protected abstract void onItemSelected(View view, BaseEffect effect, 
    		boolean isDownloadedLocally, boolean isProOnly);

    /**
     * Callback when screen is rotated. Fix grid size and number of columns/rows 
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	// Records the first visible item before the layout changes so the padding pass can scroll
    	// back to it.
    	Utils.logDebug("onConfigurationChanged", "LazyMenuAbs");
    	firstVisiblePos = gridView.getFirstVisiblePosition();
    	Utils.logDebug("LazyMenuAbs","fvp: "+firstVisiblePos);
    	
    	// After 250 ms the old banner is cleared and a new one shown for the new orientation;
    	// premium users get none, and a failure in showAds is only logged.
    	rootView.findViewById(IdRes.ad_fml).postDelayed(new Runnable() {

    		@Override
    		public void run() {
    			getActivity().runOnUiThread(new Runnable() {

    				@Override
    				public void run() {
    					if (!isPremium()) {
    						attachAd();
    						try {
    							showAds();
    						} catch (Exception e) {
    							Utils.logException(e);
    						}
    					}
    				}
    			});


    		}
    	}, 250);
    	
    	// Grid width before the new configuration lays out; reduceThumbSize compares it with the
    	// width 300 ms later to detect a real size change.
    	final int width_size = rootView.findViewById(IdRes.gridview_fml).getWidth();
    	
    	super.onConfigurationChanged(newConfig);
        // Re-applies the column width for the new screen width: the thumbnail width in pixels, or
        // the whole screen when it is narrower. Example: 160 dp at density 2 is 320 px, so a 1080
        // px screen gets 320 px columns and a 300 px screen gets 300 px.
        final Runnable setNewLeftPadding = new Runnable(){
			@Override
			public void run(){
				Utils.logDebug("LazyMenuAbs","fvp: "+firstVisiblePos);
				if (getActivity()!=null && isAdded()){
					screenWidth = Utils.getDisplayWidth(getActivity().getWindowManager().getDefaultDisplay());
					if(screenWidth > Utils.dpToPixels(getActivity(), thumbSize)) {
						gridView.setColumnWidth(Utils.dpToPixels(getActivity(), thumbSize));
						Utils.logDebug("setColumnWidth","Column: "+Utils.dpToPixels(getActivity(), thumbSize));
					}
					else {
						gridView.setColumnWidth(screenWidth);
						Utils.logDebug("setColumnWidth","Column: "+screenWidth);
					}
				}
				setGlobalListLeftPadding(IdRes.gridview_fml);
			}

			};

        // When the width changed, shrinks thumbnails one step at a time until at least two columns
        // fit. Example: 600 px width, density 2, size 360 dp (720 px): 600 < 1440 so 280, then 160
        // (600 < 640), then 100 (600 ≥ 400) stops. The loop also stops once the size cannot shrink
        // further.
        Runnable reduceThumbSize = new Runnable(){
			@Override
			public void run(){
				int width_size_new = rootView.findViewById(IdRes.gridview_fml).getWidth();
				Utils.logDebug("LazyMenuAbs","width_size_new: "+width_size_new);
				
				if (width_size!=width_size_new){
					boolean skip = true;
					while(width_size_new < 2*Utils.dpToPixels(getActivity(), thumbSize)){
						skip = false;
						int previousSize = thumbSize;
						changeThumbSize(1);
						if (thumbSize == previousSize) {
							break;
						}
					}
					
					// skip stays true when no shrink was needed; each changeThumbSize already sets
					// column width and padding, so only the untouched case needs
					// setNewLeftPadding.
					if (skip){
						setNewLeftPadding.run();
					}
					
					// Layout has already happened after 300 ms, so the padding is set directly
					// instead of waiting for a global layout.
					setListLeftPadding(IdRes.gridview_fml);
				}
			}
			};
        gridView.postDelayed(reduceThumbSize, 300);
    }

    /**
     * A pinch out to 1.3 times gives the next bigger thumbnail, a pinch in to 0.8 the next smaller
     * one. Example: steps of 0.9 and 0.88 give 0.792, which is at most 0.8, so smaller. Only one
     * step per gesture, via scaleChanged.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector){
			 scaleFactor *= detector.getScaleFactor();
			 if (!scaleChanged){
				 if (scaleFactor>=1.3f){
			        	changeThumbSize(2);
			        	scaleChanged = true;
				 }
				 else if (scaleFactor<=0.8f){
			        	changeThumbSize(1);
			        	scaleChanged = true;
				 }
			 }
			 return true;
		 }
		
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // An adapter kept from an earlier attachment is handed the new activity.
        if (adapter!=null){
        	adapter.attach(activity);
        }
        try {
            // The host activity must implement Listeners.Listener; any other host fails here
            // with a ClassCastException.
            listener = (Listeners.Listener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement OnAddFavoritesListener");
        }
    }

    @Override
    public void onDetach() {
    	// Undoes onAttach: the adapter drops its activity and the listener reference is released.
    	super.onDetach();

    	if (adapter != null) {
    		adapter.detach();
    	}

    	listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Utils.logDebug("onCreate", "LazyMenuAbs");
        // The detector must exist before onCreateView installs the touch listener that feeds it.
        scaleDetector = new ScaleGestureDetector(getActivity().getBaseContext(), new ScaleListener());

        if (getActivity() == null) {
            Utils.logError("LazyMenuAbs", "ERROR getActivity == null setCacheDir failed");
        }

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getApplicationContext());

        // Loaded under the same "thumbSize" key that changeThumbSize writes, so a resize survives
        // restarts.
        thumbSize = Utils.loadThumbSize(getActivity(), prefs, "thumbSize");
        thumbImage = prefs.getInt("thumbImage", 0);

        // Lets the fragment take part in the options menu, which holds the search item.
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null) {
            Utils.logDebug("LazyMenuAbs", "I have bundle " + args);

            // Absent integer arguments read as 0.
            chosenCat = args.getInt("chosenCat");
            isStarted = args.getBoolean("started", false);
            // -30 is the default when no type is given, so neither isFreeCategory (-10) nor
            // isPremiumCategory (-20) is true.
            categoryType = args.getInt("cat_type", -30);
            chosenSubcatPosition = args.getInt("chosenSubcatPosition");
            subcatQuery = args.getString("chosenSubcatQuery");

            if (subcatQuery == null)
                subcatQuery = "";

            subcatName = args.getString("chosenSubcatName");

            if (subcatName == null)
                subcatName = "";

            searchMode = args.getBoolean("search_mode", false);
            searchQuery = args.getString("search_query");

            // The selected effect and photo arguments are only logged here.
            int effid = args.getInt("effid");
            if (effid != 0) {
                Utils.logDebug("LazyMenuAbs", "Selected effect " + effid);
                String selectedPhoto = args.getString("selected_photo");
                if (selectedPhoto != null) {
                    Utils.logDebug("LazyMenuAbs", "Selected photo " + selectedPhoto);
                }
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Utils.logDebug("LazyMenuAbs", "onCreateView");

        // Inflated without attaching; the fragment manager adds the view to the container itself.
        rootView = inflater.inflate(LayoutRes.fragment_mainlazy, container,
                false);

        adLayout = (LinearLayout) rootView.findViewById(IdRes.ad_fml);
        
        videoStatusLayout = (RelativeLayout) rootView.findViewById(IdRes.video_status_fml);
        cancelVideoButton = (ImageView) rootView.findViewById(IdRes.cancel_video_status);

        swipeContainer = ((SwipeRefreshLayout) rootView.findViewById(IdRes.swipe_container));
        swipeContainer.setOnRefreshListener(this);
        swipeContainer.setColorSchemeResources(ColorRes.refresh_color,
                ColorRes.refresh_color_2,
                ColorRes.refresh_color_3,
                ColorRes.refresh_color_4
        );

        refreshLayout = rootView.findViewById(IdRes.refresh_layout);
        // refreshTask calls into ServerManager and InternetUtils, so it runs on a new thread and
        // posts its view work back to the UI thread.
        refreshLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.logDebug("LazyMenuAbs", "REFRESH BUTTON");
				new Thread(refreshTask).start();
			}
		});

        gridView = (GridView) rootView.findViewById(IdRes.gridview_fml);

        emptyLayout = (RelativeLayout) rootView.findViewById(IdRes.favorites_empty);

        // On first start the launching intent picks the first load, in this order: a view action
        // loads from the web, a share-media intent loads from a link, a search intent searches its
        // "query" extra, else the default load. Only the first match runs.
        if (isStarted) {
            if (Utils.isViewAction(getActivity().getIntent())) {
                Utils.logDebug("LazyMenuAbs", "Starting from web ---> true");
                setStartingFromWeb(true);
                loadFromWeb();
            } else if (Utils.isShareMediaIntent(getActivity().getIntent())) {
                loadFromLink();
            } else if (Utils.isSearchIntent(getActivity().getIntent())) {
                String query = (String) getActivity().getIntent().getStringExtra("query");

                Utils.logDebug("LazyMenuAbs", "Enter Voice Search with query: " + query);
                searchFor(query);
            } else {
                loadDefault();
            }
        }

        // A fragment created in search mode searches the query from its arguments.
        if (searchMode) {
            searchFor(searchQuery);
        }

        if (isFavoritesCategory()) {
            if (FavoriteUtils.hasNoFavorites(getActivity())) {
                emptyLayout.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
            }
        } else {
            gridView.setVisibility(View.VISIBLE);
        }

        // On SDK 10 and below the grid clips drawing to its padding; on newer versions items may
        // scroll through the top padding area.
        if (AppConfig.sdkVersion <= 10) {
            gridView.setClipToPadding(true);
        } else {
            gridView.setClipToPadding(false);
        }

        // Columns take the thumbnail width, or the whole screen width when the screen is narrower.
        screenWidth = Utils.getDisplayWidth(getActivity().getWindowManager().getDefaultDisplay());

        if (screenWidth > Utils.dpToPixels(getActivity(), thumbSize))
            gridView.setColumnWidth(Utils.dpToPixels(getActivity(), thumbSize));
        else
            gridView.setColumnWidth(screenWidth);

        // AUTO_FIT with NO_STRETCH keeps columns at the fixed width; setGlobalListLeftPadding then
        // spreads the leftover width as padding and spacing.
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setStretchMode(GridView.NO_STRETCH);

        setGlobalListLeftPadding(IdRes.gridview_fml);

        gridView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                int eventaction = event.getAction();

                // Each event goes to the scale detector first, and its result tells the swipe
                // container whether it may intercept.
                swipeContainer.requestDisallowInterceptTouchEvent(scaleDetector.onTouchEvent(event));

                switch (eventaction) {

                    // A touch near the end of the loaded items asks for the next page, or stops
                    // the spinner once the server reported the end; every touch down also starts a
                    // new pinch.
                    case MotionEvent.ACTION_DOWN:

                        // Check if we click in the last page to search more items
                        if (adapter != null && isNearEnd(adapter.getCount()))
                        {
                            Utils.logDebug("LazyMenuAbs", "last page visible AdapterCount: " + gridView.getCount());
                            Utils.logDebug("LazyMenuAbs", "last page end: " + adapter.isEndReached());
                            if (!adapter.isEndReached()) {
                                loadMore();
                            } else {
                            	swipeContainer.setRefreshing(false);
                            }
                        }
                        scaleFactor = 1.f;
                        scaleChanged = false;
                        break;

                    default:
                        break;
                }

                // Returning false leaves scrolling and item clicks to the grid.
                return false;
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Utils.logDebug("LazyMenuAbs", "onItemClick");

                // Maps the clicked position to its effect, records the view for app indexing and
                // analytics, then hands it to onItemSelected.
                BaseEffect effect = adapter.getItemAt(position);

                if (AppConfig.debug) {
                    Utils.logDebug("LazyMenuAbs", "Effid selected " + effect.effectId);
                    Toast.makeText(getActivity(), "Effid " + effect.effectId, Toast.LENGTH_SHORT).show();
                }

                AppIndexHelper.recordView(getActivity(), effect.effectId, effect.title);

                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                Bundle params = new Bundle();
                params.putString("view", Integer.toString(effect.effectId));
                firebaseAnalytics.logEvent("list_onClick", params);
                AnalyticsTracker.sendEvent("item", "view", Integer.toString(effect.effectId));

                LazyMenuFragment.this.onItemSelected(view, effect, false, false);
            }
        });

        // Premium users get no ad setup; a failure in showAds is logged rather than ending view
        // creation.
        if (!isPremium()) {
            initAds();
            try {
                showAds();
            } catch (Exception e) {
                Utils.logException(e);
            }
        }
        
        // A non-empty adapter is kept, and no new load starts.
        if (adapter==null || adapter.isEmpty())
        	updateScreen();

        return rootView;
    }

    /**
     * Builds an effect from JSON with the class picked by the prefix of the lower-cased app name
     * from the package. Returns null when context is null or no prefix matches.
     */
    public static BaseEffect createItem(Context context, JSONObject json, boolean isFull) {
        BaseEffect item = null;

        if(context != null) {
            String app = Utils.getAppNameLower(context.getPackageName());

            if (app.startsWith("zalrotix")) {
                item = ZalroTixEffect.fromJson(context, json, isFull);
            } else if (app.startsWith("superbanner")) {
                item = SuperBannerEffect.fromJson(context, json, isFull, 100);
            } else if (app.startsWith("pixslider")) {
                item = SliderLoop.fromJson(context, json);
            } else if (app.startsWith("photomontager")) {
                item = PhotoMontageEffect.fromJson(context, json, true, isFull, 100);
            } else if (app.startsWith("painnt")) {
                item = PaintingEffect.fromJson(context, json, isFull);
            }
        }

        return item;
    }

    protected void setupSearchView(SearchView searchView, ImageView searchButtonView, SearchView.SearchAutoComplete searchAutoComplete, View searchplate, MenuItem menuSearch, int SEARCH) {
        Utils.logDebug("LazyMenuAbs", "searchview setup");

        // Sets the search icon and field background, a single-space hint, and white hint and text
        // colors.
        searchButtonView.setImageResource(DrawableRes.drawer_menu_search);
        searchplate.setBackgroundResource(DrawableRes.texfield_searchview_holo_light);

        searchAutoComplete.setHint(" ");
        searchAutoComplete.setHintTextColor(0xFFFFFFFF);
        searchAutoComplete.setTextColor(0xFFFFFFFF);

        //Change the cursor color below (this need field reflection)
        try {
        	// Reads a private TextView field by name through reflection; where it is absent or not
        	// accessible the exception is only logged and the default cursor stays.
        	Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
        	mCursorDrawableRes.setAccessible(true);
        	mCursorDrawableRes.set(searchAutoComplete, 0);

        } catch (Exception e) {
        	Utils.logDebug("LazyMenuAbs","Cursor not available");
        }
        // Both listeners get the same SEARCH code, so expand, collapse, submit and clear all agree
        // on which category means search results.
        MenuItemCompat.setOnActionExpandListener(menuSearch, new SearchExpandListener(this, SEARCH));

        searchView.setOnQueryTextListener(new SearchQueryListener(this, SEARCH, searchAutoComplete));
    }

    /**
     * Switches the fragment to search results for the query. Returns false for an empty query,
     * true otherwise.
     */
    public boolean runSearch(String query, int SEARCH, SearchView.SearchAutoComplete searchAutoComplete) {
        boolean result = false;

        try {

            // The category is saved only when entering search, so a second search keeps the first
            // saved category. Example: category 3, search "cat" saves 3; a following search "dog"
            // leaves 3 saved.
            if (chosenCat != SEARCH) {
                savedCategory = chosenCat;
                savedSubcatQuery = subcatQuery;
                chosenCat = SEARCH;
            }

            // An empty query has already switched chosenCat to the search code, but returns
            // without reloading the grid.
            if(query.equals("")) {
                return result;
            } else {
                // The query becomes a URL path segment. Example: "red car" encodes to "red+car".
                subcatQuery = URLEncoder.encode(query, "utf-8");
                subcatName = query;

                // Hide the keyboard.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);

                if (imm != null) {
                    imm.hideSoftInputFromWindow(rootView.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }

                if (searchAutoComplete != null) {
                    searchAutoComplete.clearFocus();
                }
            }

        } catch (UnsupportedEncodingException e) {
            Utils.logException(e);
        }

        // Search results always use the grid, even when the empty layout was showing for
        // favorites.
        emptyLayout.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);

        updateScreen();

        return true;
    }

    @Override
    public void onStop()
    {
        // Ends the app-index view recorded by the grid click listener.
        AppIndexHelper.recordViewEnd(getActivity());
        super.onStop();
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        // Null before onCreateView has created the grid, hence the check.
        if (gridView != null) {
            gridView.setEnabled(isEnabled);
        }
    }

        /**
         * Steps the stored thumbnail size through 60, 80, 100, 160, 280, 360 dp. Action 0 cycles
         * and wraps from 360 to 60, 1 goes one size smaller and stops at 60, 2 goes one bigger and
         * stops at 360; any other action returns unchanged. The size is read from preferences with
         * default 100, and a value not in the list falls to 60.
         */
        protected void changeThumbSize(int action) {
                boolean dont_change = false;

                SharedPreferences prefs = PreferenceManager
                                .getDefaultSharedPreferences(getActivity().getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();

                thumbSize = prefs.getInt("thumbSize", 100);
                // Values below 60 become -1, which matches no step, so each action turns it into
                // 60.
                if(thumbSize < 60) {
                        thumbSize = -1;
                }

                switch(action) {
                        case 0:
                                if(thumbSize == 60) {
                                        thumbSize = 80;
                                } else if(thumbSize == 80) {
                                        thumbSize = 100;
                                } else if(thumbSize == 100) {
                                        thumbSize = 160;
                                } else if(thumbSize == 160) {
                                        thumbSize = 280;
                                } else if(thumbSize == 280) {
                                        thumbSize = 360;
                                } else if (thumbSize == 360) {
                                        thumbSize = 60;
                                } else {
                                        thumbSize = 60;
                                }
                                break;
                        case 1: //Smaller
                                if(thumbSize == 60) {
                                        dont_change = true;
                                } else if(thumbSize == 80) {
                                        thumbSize = 60;
                                } else if(thumbSize == 100) {
                                    thumbSize = 80;
                                } else if(thumbSize == 160) {
                                    thumbSize = 100;
                                } else if(thumbSize == 280) {
                                    thumbSize = 160;
                                } else if (thumbSize == 360) {
                                    thumbSize = 280;
                                } else {
                                    thumbSize = 60;
                                }
                                break;
                        case 2: //Bigger
                                if(thumbSize == 60) {
                                        thumbSize = 80;
                                } else if(thumbSize == 80) {
                                        thumbSize = 100;
                                } else if(thumbSize == 100) {
                                        thumbSize = 160;
                                } else if(thumbSize == 160) {
                                        thumbSize = 280;
                                } else if(thumbSize == 280) {
                                        thumbSize = 360;
                                } else if (thumbSize == 360) {
                                        dont_change = true;
                                } else {
                                        thumbSize = 60;
                                }
                                break;
						default:
								return;
                }

            //Reinitialize gridview
                if(!dont_change) {

                    editor.putInt("thumbSize", thumbSize);
                    // apply writes the preference asynchronously; the new value is already in
                    // thumbSize.
                    editor.apply();

                    firstVisiblePos = gridView.getFirstVisiblePosition();
                    Utils.logDebug("ScaledGesture", "fvp: " + firstVisiblePos);

                    if(screenWidth > Utils.dpToPixels(getActivity(), thumbSize)) {
                        gridView.setColumnWidth(Utils.dpToPixels(getActivity(), thumbSize));
                    } else {
                        gridView.setColumnWidth(screenWidth);
                    }

                    setGlobalListLeftPadding(IdRes.gridview_fml);
                    updateScreen();
                    final Runnable setSelection = new Runnable() {
                        @Override
                        public void run() {
                            gridView.setSelection(firstVisiblePos);
                            Utils.logDebug("ScaledGesture", "set fvp: " + firstVisiblePos);
                        }
                    };
                    if(action!=0)
                    	gridView.post(setSelection);
                }
        }

    /**
     * Puts the computed padding on the left and at most 20 dp on top; right and bottom stay 0.
     * Example: padding 60 px at density 2 gives a top of min(30, 40) = 30 px.
     */
    public void setListLeftPadding(int view_resource) {
        if(getActivity() != null) {
            Utils.logDebug("setListLeftPadding", "ENTRO GET ACTIVITY ALIVE");
            int lrp = computeGridPadding(view_resource);
            Utils.logDebug("setListLeftPadding", "lrp:" + lrp + ", lrp/2: " + Math.min(lrp / 2, Utils.dpToPixels(getActivity(), 20)));
            gridView.setPadding(lrp,
                    Math.min(lrp / 2, Utils.dpToPixels(getActivity(), 20)), 0, 0);
        }


    }

    /**
     * The width is only known after layout, so the padding is set from a one-shot global layout
     * listener, which removes itself on its first call.
     */
    protected void setGlobalListLeftPadding(final int view_resource) {
        Utils.logDebug("LazyMenuAbs", "setGlobalListLeftPadding");
        final View myView = (View) rootView.findViewById(view_resource);
        final ViewTreeObserver vto = myView.getViewTreeObserver();

        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                setListLeftPadding(view_resource);
                Utils.logDebug("LazyMenuAbs", "entering onGlobalLayout!!");
                // Below API 16 the removal method has its older name; if the captured observer is
                // no longer alive the view's current observer is used instead.
                if (AppConfig.sdkVersion < 16)
                {
                	if (vto.isAlive())
                		vto.removeGlobalOnLayoutListener(this);
                        else
                		myView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                else
                {
                	if (vto.isAlive())
                        vto.removeOnGlobalLayoutListener(this);
                	else
                		myView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * Splits the view width into left padding and item spacing via Utils.computeThumbPadding.
     * Index 0 is returned as padding, index 1 is the horizontal spacing, and vertical spacing is
     * half of it. It also scrolls back to firstVisiblePos, since changing spacing can move the
     * grid.
     */
    protected int computeGridPadding(int view_resource) {
        int dw = rootView.findViewById(view_resource).getWidth();
        Utils.logDebug("LazyMenuAbs","dw: "+dw);
        int[] padding = Utils.computeThumbPadding(dw,
                Utils.dpToPixels(getActivity(), thumbSize));
        gridView.setHorizontalSpacing(padding[1]);
        gridView.setVerticalSpacing(padding[1] / 2);
        gridView.setSelection(firstVisiblePos);
        gridView.invalidate();
        return padding[0];
    }

    public Boolean isNearEnd(int total)
    {
        // True once the last visible item is within 18 of the last loaded one. Example: 50 items
        // loaded and item 31 visible gives 31 ≥ 49 - 18 = 31, so true.
        return gridView.getLastVisiblePosition() >= (total-1) - 18;
    }

    /**
     * Picks the ad network by device: Amazon banners on devices where Utils.isSpecialManufacturer
     * holds, Google banners elsewhere. An empty ID throws before any banner is made, and premium
     * users return at once.
     */
    public void showAds() throws IllegalArgumentException {

        Utils.logDebug("LazyMenuAbs", "SHOW ADD FIRST STAGE");
        
        if (isPremium())
        	return;
        
        Utils.logDebug("LazyMenuAbs", "SHOW ADD SECOND STAGE");

        //Amazon
        if (Utils.isSpecialManufacturer()) {
        	
            if (amazonKey.equals("") || amazonAdId.equals("")) {
                throw new IllegalArgumentException("AMAZON_KEY or AD_ID_AMAZON is empty");
            }

            AdManager.registerAmazonAds(getActivity(), amazonKey);
            amazonAdLayout = AdManager.showAmazonBanner(getActivity(), gridView, adLayout, amazonAdId);
            Utils.logDebug("LazyMenuAbs", "Entro en showads");

            //Google
        } else {
        	
            if (googleAdId.equals("")) {
                throw new IllegalArgumentException("AD_ID_GOOGLE is empty");
            }

            adView = AdManager.showBanner(getActivity(), gridView, adLayout, googleAdId);
            Utils.logDebug("LazyMenuAbs", "Entro en showads");
        }
    }

    //Avoid memory leaks, free resources when activity is paused/removed by system/user
    protected void attachAd() {
        // Hands the ad container id and the current adView to AdManager.clearAdLayoutById.
        AdManager.clearAdLayoutById(getActivity(), IdRes.ad_fml, adView);
    }

    // Show refresh layout if grid view are empty
    protected void showRefreshIndicator() {
        // Does nothing before onCreateView has inflated rootView.
        if(rootView != null) {
            Utils.logDebug("LazyMenuAbs", "showRefresh");
            // The refresh button appears only when there is nothing to show. When isSearchCategory()
            // holds, the favorites empty layout is reused with search texts.
            if((adapter!=null && !adapter.isEmpty()) || isFavoritesCategory() || isSearchCategory()) {
                refreshLayout.setVisibility(View.GONE);
                if(isSearchCategory()) {
                	rootView.findViewById(IdRes.favorites_empty).setVisibility(View.VISIBLE);
                    ((TextView)rootView.findViewById(IdRes.favorites_empty_title)).setText(StringRes.search_empty_title);
                    ((TextView)rootView.findViewById(IdRes.favorites_empty_description)).setText(StringRes.search_empty_description);
                } 
            } else {
                Utils.logDebug("showRefresh","fragment");
                refreshLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    // Hide refresh layout and restore the empty favorites message texts
    protected void hideRefresh() {
        Utils.logDebug("LazyMenuAbs", "hideRefresh");
        // Safe to call when the indicator is already hidden; callers use it before restoring a
        // category.
        refreshLayout.setVisibility(View.GONE);
        if (isSearchCategory()) {
        	rootView.findViewById(IdRes.favorites_empty).setVisibility(View.GONE);
            ((TextView)rootView.findViewById(IdRes.favorites_empty_title)).setText(StringRes.no_fav1);
            ((TextView)rootView.findViewById(IdRes.favorites_empty_description)).setText(StringRes.empty_favs);
        }
    }

    /**
     * Shows the server error dialog; refreshTask posts it when the API server check fails.
     */
    protected Runnable dismissProgressTask = new Runnable() {
        public void run() {
            if(getActivity() != null) {
                InternetUtils.showServerErrorDialog(getActivity());
            }
        }
    };

    /**
     * Check the internet connection in a background thread and show 
     * a dialog to troubleshoot the network if not connected.
     */
    protected Runnable refreshTask = new Runnable() {
    	
		// Runs off the UI thread: checks the API server, shows the server error dialog when that
		// fails, reloads the grid in every case, and shows the no-internet dialog when offline.
		public void run() {
			try{
			if (getActivity()!=null)
			{
				boolean ok = ServerManager.ensureApiServer(getActivity());
				
				if (!ok)
					getActivity().runOnUiThread(dismissProgressTask);
				
				getActivity().runOnUiThread(updateScreenTask);
				if (!InternetUtils.isInternetConnected(getActivity()))
					getActivity().runOnUiThread(loadDialogTask);
			}
			}
			catch(NullPointerException npe)
			{
				// A NullPointerException, for example from getActivity() returning null between
				// calls after the fragment detached, is only logged.
				Utils.logException(npe);
			}
		};
	};
	
	/**
	 * Called by the adapter when no items were loaded
	 */
	private Runnable noXmlCallback = new Runnable() {
		
		// Runs when a load brought no items: stops the spinner and the forced refresh, then shows
		// the refresh button or empty message. If earlier pages are still in the adapter, the
		// indicator is hidden again and the grid redrawn.
		public void run()
		{
			Utils.logDebug("LazyMenuAbs", "NO_XML");
			swipeContainer.setRefreshing(false);
			isRefreshRequested = false;
			showRefreshIndicator();
			if (adapter!=null && !adapter.isEmpty()){
				hideRefresh();
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	private Runnable gotXmlCallback = new Runnable() {
		
		public void run()
		{
			// count stays -1 without an adapter, so that case takes the no-items path.
			Utils.logDebug("LazyMenuAbs", "GOT_XML");
			int count = -1;
			boolean end = true;
			if (adapter!=null)
			{
				count = adapter.getCount();
				Utils.logDebug("LazyMenuAbs", "adapter.getCount(): "+adapter.getCount());
				end = adapter.isEndReached();
				adapter.notifyDataSetChanged();
			}
			
			if (count<=0)
	        	noXmlCallback.run();
	        else
	        {
				hideRefresh();
				// Right after a page arrives, the next page is requested while the loaded items
				// still don't reach 18 past the visible area. This chains page loads until the
				// screen is filled or the server reports the end. When isFavoritesCategory() holds,
				// this chaining never happens.
				if ((isNearEnd(count))&&(!end)&&(!isFavoritesCategory())){
					loadMore();
				}
				else
				{
					Utils.logDebug("LazyMenuAbs", "GOT_XML swype_refresh_false");
					swipeContainer.setRefreshing(false);
					isRefreshRequested = false;
				}
			}
		}
	};
	
	protected Runnable setRefreshingTask = new Runnable() {

        @Override
        public void run() {
            Utils.logDebug("LazyMenuAbs", "updateGridInProgress");

            // Guarded so a running spinner is not restarted; loadMore posts this to the UI thread.
            if (!swipeContainer.isRefreshing())
                swipeContainer.setRefreshing(true);
        }
    };
	
	protected Runnable loadDialogTask = new Runnable() {
		
		@Override
		public void run() {
			
			//Make sure the progress dialog shows when internet not connected
			if (getActivity()!=null)
				progressDialog = InternetUtils.showNoInternetDialog(getActivity());
		}
	};

    public Runnable pendingUpdateTask = new Runnable() {
        // Brings the grid in line after favorites change. In a favorites category it shows the
        // empty layout when none are left, otherwise reloads; in every category the adapter and
        // layout are refreshed and the listener is told.
        public void run() {

            if (isFavoritesCategory()) {
                if (FavoriteUtils.hasNoFavorites(getActivity())) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    gridView.setVisibility(View.GONE);
                    swipeContainer.setRefreshing(false);
                }
                else
                {
                    emptyLayout.setVisibility(View.GONE);
                    gridView.setVisibility(View.VISIBLE);
                    updateScreen();
                }
            }
            
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            gridView.requestLayout();

            if (listener != null) {
                listener.onFavoritesUpdated();
            }
        }
    };
    
/**
 * Wraps updateScreen so it can be posted with runOnUiThread or passed as a completion callback to
 * FavoriteUtils.loadFavorites.
 */
public Runnable updateScreenTask = new Runnable() {
        
        public void run() {
        	updateScreen();
        }
    };
    
    /**
     * Order matters: rebuildAdapter replaces the adapter before loadMore asks it for the first
     * page; without an adapter loadMore only stops the spinner.
     */
    protected void updateScreen() {
        Utils.logDebug("LazyMenuAbs", "updateScreen");
        updateMenuItems();
        
        rebuildAdapter();
        
        loadMore();
    }
    
    /**
     * Builds a new adapter from the current URLs, ttl and thumbSize and sets it on the grid. When
     * urlBase or urlParams is null the old adapter stays and only an error is logged.
     */
    protected void rebuildAdapter()
    {
    	Utils.logDebug("LazyMenuAbs", "clearAdapter");
        buildCatalogUrls();
        updateTtl();
    	Utils.logDebug("LazyMenuAbs", "ttl: "+ttl);
    	
    	if (	(gotXmlCallback!=null)
    		 &&	(noXmlCallback!=null)
    		 &&	(urlBase != null)
    		 &&	(urlParams != null)
    	   )
    	{
	    	// A new adapter is only built once a subclass has set urlBase and urlParams. The
	    	// adapter is told to force a fresh load on first start or after a pull-to-refresh.
	    	adapter = new LazyGridAdapter(getActivity(), this,
		        			thumbSize, ttl, urlBase, urlParams, 
		        			gotXmlCallback, noXmlCallback, 
		        			(isStarted || isRefreshRequested), true,
		        			isPagedMode());
				
	        if (adapter != null) {
	            gridView.setAdapter(adapter);
	            adapter.notifyDataSetChanged();
	        }
    	}
    	else
    	{
            Utils.logError("LazyMenuAbs", "Adapter has not been created");
    	}
    }

    /**
     * Shows the spinner and asks the adapter for its next page; results arrive through
     * gotXmlCallback or noXmlCallback. Synchronized because the touch listener, the callbacks and
     * updateScreen can all call it.
     */
    protected synchronized void loadMore() {
        Utils.logDebug("LazyMenuAbs", "bringMore");

        if(getActivity() != null) {
            getActivity().runOnUiThread(setRefreshingTask);
        }

        if (adapter != null) {
            adapter.loadNextPage();

            if(adapter.isEndReached()) {
                Utils.logDebug("LazyMenuAbs", "bringMore swype_refresh_false");
                swipeContainer.setRefreshing(false);
            }
        } else {
            Utils.logDebug("LazyMenuAbs", "bringMore swype_refresh_false");
            swipeContainer.setRefreshing(false);
        }
    }

    /**
     * Returns the search URL in two parts: urls[0] ends in "?page=" and urls[1] holds the
     * parameters. Example: app "x" and query "red+car" give server +
     * "/json/search/x/red+car?page=" and "&lang=" + language + "&platform=android&offline=true".
     * One app name gets no offline parameter, and the debug server adds port 4004 and
     * "&debug=true".
     */
    public static String[] buildUrls(Context context, String chosenSubcatQuery, String appName) {
        String[] urls = new String[2];
        String locale = Utils.getLanguageCode(context);
        String url_base = ServerManager.getSearchServer(context) + "/json/search/" + appName + "/";

        if (appName.equals("supervideo"))
        	urls[1] = "&lang="+locale+"&platform=android";
        else
        	urls[1] = "&lang="+locale+"&platform=android&offline=true";
        
        if (AppConfig.debugServer) {
            url_base = ServerManager.getSearchServer(context) + ":4004/json/search/" + appName + "/";
            urls[1] += "&debug=true";
        }

        urls[0] = url_base + chosenSubcatQuery + "?page=";

        Utils.logDebug("LazyMenuAbs", "search_url: " + urls[0] + urls[1]);

        return urls;
    }

    @Override
    public boolean isFreeCategory() {
        return categoryType == -10;
    }

    @Override
    public boolean isPremiumCategory() {
        return categoryType == -20;
    }

    @Override
    public void onRefresh() {
        // Waits 2 s, then does nothing if detached. Favorites are reloaded from the server with
        // updateScreenTask as the completion callback; any other category forces a fresh first
        // page.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(getActivity() != null) {
                    if(isFavoritesCategory()) {
                        FavoriteUtils.loadFavorites(getActivity(), getEffectApiUrl(), updateScreenTask);
                    } else {
                        isRefreshRequested = true;
                        updateScreen();
                    }
                }
            }
        }, 2000); //Delay in 2 seconds

    }

    @Override
    public void onResume() {
        Utils.logDebug("LazyMenuAbs", "onResume");

        resumeAd();
        // A running background job is reattached to this activity and its status re-reported
        // through the callbacks below; without one, onCreateProcess(false) hides the status bar.
        ProgressBackgroundThread thread = ProgressBackgroundThread.getInstance();

        if (thread!=null){
        	thread.attach(getActivity());
        	// retrieve process status
        	thread.checkStatus();
        }else
        	onCreateProcess(false);

        Utils.logDebug("LazyMenuAbs", "Resume: list = " + gridView + ", firstVisiblePos: "+ firstVisiblePos);

        super.onResume();
    }

    @Override
    public void onPause() {
        Utils.logDebug("LazyMenuAbs", "onPause");
        pauseAd();
        // Positions are saved before the view pauses so the grid can return to them.
        firstVisiblePos = gridView.getFirstVisiblePosition();
        lastVisiblePosition = gridView.getLastVisiblePosition();
        super.onPause();

        final ProgressBackgroundThread thread = ProgressBackgroundThread.getInstance();
        // Detaches the background job from the activity while paused; onResume attaches it again.
        if (thread!=null && thread.getActivity()!=null)
            thread.attach((Activity)null);
        if (progressDialog!=null)
            progressDialog.dismiss();
    }

    @Override
    public void onDestroy() {
        Utils.logDebug("LazyMenuAbs", "onDestroy");

        // Same detach as onPause, in case the fragment is destroyed without resuming.
        final ProgressBackgroundThread thread = ProgressBackgroundThread.getInstance();
        if (thread!=null && thread.getActivity()!=null)
            thread.attach((Activity)null);

        Utils.logDebug("onDestroy", "LazyMenuAbs" );

        // Clearing the banner must not stop the rest of the teardown, so any Throwable is only
        // logged.
        try {
        	 attachAd();
        } catch (Throwable t) {
        	Utils.logException(t);
        }

        if (swipeContainer != null)
            swipeContainer.setOnRefreshListener(null);

        AppIndexHelper.recordViewEnd(getActivity());

        // The adapter is cleared and dropped; updateScreen builds a new one if the fragment is
        // reused.
        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }

        super.onDestroy();
    }

    @Override
    public void onCreateProcess(boolean is_retry_creation) {
        // Both process-start callbacks only hide the status bar.
        onCancel();
    }

    @Override
    public void onStartProcess() {
        onCancel();
    }

    @Override
    public void onError(int code, String message) {
    	// Callbacks may arrive from other threads, so every status change runs on the UI thread
    	// and is skipped once detached.
    	if (getActivity()!=null)
    		getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Error state: spinner hidden, the delete icon shown in the OK slot and a
					// short error text.
					videoStatusLayout.setVisibility(View.VISIBLE);
					rootView.findViewById(IdRes.progress_video_status).setVisibility(View.GONE);
					rootView.findViewById(IdRes.ok_video_status).setBackgroundResource(DrawableRes.delete);
					rootView.findViewById(IdRes.ok_video_status).setVisibility(View.VISIBLE);
					((TextView)rootView.findViewById(IdRes.text1)).setText(StringRes.error_short);
				}
			});
    }

    @Override
    public void onUploaded(String video_url, int progress) {
        // Upload progress is shown through the same path as processing, in the uploading state.
        this.onProgress(false, progress);
    }

    @Override
    public void onProgress(final boolean isProcessingOrUploading, int progress) {
    	if (getActivity()!=null)
    		getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The text picks processing or uploading; the spinner is shown and the OK icon
					// hidden.
					if (isProcessingOrUploading)
						((TextView)rootView.findViewById(IdRes.text1)).setText(StringRes.processing);
					else
						((TextView)rootView.findViewById(IdRes.text1)).setText(StringRes.uploading_state);
					videoStatusLayout.setVisibility(View.VISIBLE);
					rootView.findViewById(IdRes.progress_video_status).setVisibility(View.VISIBLE);
					rootView.findViewById(IdRes.ok_video_status).setVisibility(View.GONE);
				}
			});
    }

    @Override
    public void onCancel() {
    	if (getActivity()!=null)
    		getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					videoStatusLayout.setVisibility(View.GONE);
				}
			});
    }

    @Override
    public void onDone(String video_url, String root_url)
    {
    	if (getActivity()!=null)
    		getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Done state: spinner hidden and the go icon shown with the done text.
					videoStatusLayout.setVisibility(View.VISIBLE);
					rootView.findViewById(IdRes.progress_video_status).setVisibility(View.GONE);
					rootView.findViewById(IdRes.ok_video_status).setBackgroundResource(DrawableRes.drawer_menu_go);
					rootView.findViewById(IdRes.ok_video_status).setVisibility(View.VISIBLE);
					((TextView)rootView.findViewById(IdRes.text1)).setText(StringRes.done);
				}
			});
    }

    @Override
    public boolean handleBackPressed(List<DrawerItem> drawerList) {

        Utils.logDebug("LazyMenuAbs", "searchMode " + searchMode);

        // While search results or the open search field are showing, back runs onPrepare and is
        // consumed; otherwise the base class handles it.
        if ((isSearchCategory() || (searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem)))) {
            onPrepare();
            return true;
        }
        return super.handleBackPressed(drawerList);
    }
}
