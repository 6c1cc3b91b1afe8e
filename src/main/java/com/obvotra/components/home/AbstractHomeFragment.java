/*
 * Drives a screen made of a list of categories topped by a header image pager that advances itself
 * every five seconds, with pull-to-refresh and banner ads for users who are not premium.
 * onCreateView builds the pager through setupPager and the category rows through setupCategories.
 * setupPager starts a DownloadFeaturedTask, which fetches a JSON list of featured effects off the
 * main thread and hands the result back to setPagerElements. The header view, the items list and
 * favoritesItem are shared state: refreshes and configuration changes rebuild the pager and the
 * rows from them. The old header must leave the list before a new one is added. Subclasses supply
 * the URLs, ad setup, premium status and intent handlers.
 */
package com.obvotra.components.home;

import android.app.SearchManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.amazon.device.ads.AdLayout;
import com.google.android.gms.ads.AdView;
import com.obvotra.components.AppResources;
import com.obvotra.components.activities.NavigationDrawerActivity;
import com.obvotra.components.adapters.CategoryAdapter;
import com.obvotra.components.adapters.ImagePagerAdapter;
import com.obvotra.components.community.CommunityFragment;
import com.obvotra.components.dialogs.AppRater;
import com.obvotra.components.effects.BaseEffect;
import com.obvotra.components.net.XmlLoader;
import com.obvotra.components.utils.AdManager;
import com.obvotra.components.utils.Listeners;
import com.obvotra.components.utils.FavoriteUtils;
import com.obvotra.components.utils.Utils;
import com.obvotra.components.views.MarginMultiViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractHomeFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener, Listeners.RefreshListener {
    private static final String TAG = "HomeFragmentAbs";

    /**
     * Read from the "started" argument in onCreate; handleIntent acts on the activity intent only
     * when this is true.
     */
    protected boolean started;

    protected View homeView;
    protected ListView categoriesList;

    /**
     * Replaced on every setupPager call, which first stops the animation and releases the previous
     * adapter.
     */
    private MarginMultiViewPager imagePager;

    private LinearLayout adContainer;

    /**
     * Checked in loadAds, which throws when the one needed for the device is empty; they must be
     * non-null by then, and onCreateView calls prepareAds just before its first loadAds.
     */
    protected String googleAdId, amazonAdId, amazonKey;
    protected AdView adView;
    protected AdLayout amazonAdLayout;

    /**
     * Kept apart from items so addFavorites can put the same object back at the top after
     * removeFavorites took it out, and can load it on its own.
     */
    private CategoryAdapter.Category favoritesItem;

    private SwipeRefreshLayout swipeRefresh;

    /**
     * Added to categoriesList as a list header in setupCategories; onRefresh removes it and
     * inflates a new one before setting the categories up again, so the list never carries two
     * headers.
     */
    private View headerView;

    /**
     * Kept from onCreateView so onRefresh can inflate a new header later.
     */
    private LayoutInflater inflater;

    /**
     * Found in onCreateOptionsMenu; choosing the search action hides both this and unlockItem.
     */
    private MenuItem changeSizeItem;

    private MenuItem unlockItem;

    // Restarts the self animation of the pager.
    private Runnable resumeAnimationTask = new Runnable() {
        @Override
        public void run() {
            // Only queues animateTask after the delay in startAnimation; it does not move the
            // pager itself.
            startAnimation();
        }
    };

    // Stops the self animation of the pager.
    private Runnable stopAnimationTask = new Runnable() {
        @Override
        public void run() {
            stopAnimation();
        }
    };

    /**
     * Rebuilt as a new list by each setupCategories call, which then gives it to a new
     * CategoryAdapter; addFavorites and removeFavorites change it in place and notify that
     * adapter.
     */
    protected List<CategoryAdapter.Category> items = new ArrayList<>();

    // Handler to implement the self animation of photo pager
    private Handler animationHandler = new Handler();

    // Runnable that advances the pager to the next page
    private Runnable animateTask = new Runnable() {
        @Override
        public void run() {

            // Skips the step when the pager is gone or empty, which also ends the loop because
            // nothing is rescheduled. The modulo wraps the last page to the first, e.g. with 4
            // pages, page 3 goes to (3 + 1) % 4 = 0.
            if (imagePager != null && imagePager.getAdapter().getCount() > 0) {
                imagePager.setCurrentItem(
                        (imagePager.getCurrentItem() + 1) % imagePager.getAdapter().getCount(),
                        true);

                Utils.logDebug(TAG, "animate page " + imagePager.getCurrentItem() + " to " +
                        (imagePager.getCurrentItem() + 1) % imagePager.getAdapter().getCount());

                // Schedule the next step of the animation
                resumeAnimationTask.run();

            }
        }
    };

    /**
     * DownloadFeaturedTask appends "&lang=" and "&country=" to this URL, so it must already carry
     * a query string.
     */
    protected abstract String getFeaturedUrl(Context context);

    /**
     * buildRandomNumbers shuffles 1 up to this value; zero or less gives no numbers, so
     * getThumbUrl then receives 0 for every entry.
     */
    protected abstract int getFeaturedCount();

    protected abstract boolean isPremiumUser();

    protected abstract String getNonFreeUrl(Context context);

    /**
     * Called before the first loadAds in onCreateView, and only for users who are not premium.
     */
    protected abstract void prepareAds();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.logDebug(TAG, "onCreate");
        setHasOptionsMenu(true);

        Bundle bundle = getArguments();
        if (bundle != null) {
            Utils.logDebug(TAG, "I have bundle " + bundle);
            // A missing key gives false, which makes handleIntent do nothing.
            started = bundle.getBoolean("started", false);

            // The effect id and selected photo are only logged here and not used further.
            int effid = bundle.getInt("effid");
            if (effid != 0) {
                Utils.logDebug(TAG, "Selected effect " + effid);

                String selected_photo = bundle.getString("selected_photo");
                if (selected_photo != null)
                    Utils.logDebug(TAG, "Selected photo " + selected_photo);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.inflater = inflater;

        homeView = inflater.inflate(AppResources.LayoutRes.home_fragment, null);

        categoriesList = (ListView) homeView.findViewById(AppResources.IdRes.home_listview_categories);

        // Inflated with the list as parent but not attached, so it gets the list's layout params
        // and can be added later with addHeaderView.
        headerView = inflater.inflate(AppResources.LayoutRes.viewpager_home_header, categoriesList, false);

        adContainer = (LinearLayout) homeView.findViewById(AppResources.IdRes.ad_home);

        swipeRefresh = (SwipeRefreshLayout) homeView.findViewById(AppResources.IdRes.home_swipedown_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(
                AppResources.ColorRes.refresh_color,
                AppResources.ColorRes.refresh_color_2,
                AppResources.ColorRes.refresh_color_3,
                AppResources.ColorRes.refresh_color_4
        );

        // A first load with refresh false, so the loader gets cacheTtl and the pager starts on its
        // middle page.
        loadFeatured(false);

        setupCategories(false);

        // Delays intent handling by 300 ms so it runs after this view is returned; handleIntent
        // returns early if the fragment has lost its activity by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                handleIntent();
            }
        }, 300);

        // Ad failures, including the IllegalArgumentException loadAds throws for an empty id, are
        // only logged so the screen still shows.
        if (!isPremiumUser()) {
            prepareAds();
            try {
                loadAds();
            } catch (Exception e) {
                Utils.logException(e);
            }
        }

        return homeView;
    }

    /**
     * Checks the intent kinds in a fixed order and handles only the first that matches: a view
     * action, then shared media, then a search.
     */
    private void handleIntent() {
        if (started) {
            if (getActivity() == null)
                return;
            if (Utils.isViewAction(getActivity().getIntent())) {
                Utils.logDebug(TAG, "Starting from web ---> true");
                setStartingFromWeb(true);
                startFromWeb();
            } else if (Utils.isShareMediaIntent(getActivity().getIntent())) {
                handleDeepLink();
            } else if (Utils.isSearchIntent(getActivity().getIntent())) {
                String query = getActivity().getIntent().getStringExtra(SearchManager.QUERY);
                Utils.logDebug(TAG, "Enter Voice Search with query: " + query);
                handleVoiceSearch(query);
                // Clearing the action keeps isSearchIntent from matching the same intent again
                // later.
                getActivity().getIntent().setAction(null);
            }
        }
    }

    /**
     * Uses Amazon banners when Utils.isSpecialManufacturer is true and Google banners otherwise,
     * placing them in adContainer beside the category list. It throws IllegalArgumentException
     * when a needed id or key is empty, so callers wrap it in try/catch.
     */
    public void loadAds() {
        if (!isPremiumUser()) {
            if (Utils.isSpecialManufacturer()) {

                if (amazonKey.equals("") || amazonAdId.equals(""))
                    throw new IllegalArgumentException("AMAZON_KEY or AD_ID_AMAZON is empty");

                AdManager.registerAmazonAds(getActivity(), amazonKey);
                amazonAdLayout = AdManager.showAmazonBanner(getActivity(), categoriesList, adContainer, amazonAdId);
            } else {
                if (googleAdId.equals("")) {
                    throw new IllegalArgumentException("AD_ID_GOOGLE is empty");
                } else {
                    adView = AdManager.showBanner(getActivity(), categoriesList,
                            adContainer, googleAdId);
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        Utils.logDebug(TAG, "onRefresh");
        // Waits two seconds before reloading, then stops the spinner; refresh true makes the
        // loader get 0 instead of cacheTtl and puts the pager on page 0.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Replace the header view with a freshly inflated one before reloading.
                categoriesList.removeHeaderView(headerView);
                headerView = inflater.inflate(AppResources.LayoutRes.viewpager_home_header, categoriesList, false);
                loadFeatured(true);
                setupCategories(true);
                swipeRefresh.setRefreshing(false);
            }
        }, 2000);

    }

    /**
     * Always passes item 0, which setPagerElements turns into the middle page only when refresh is
     * false.
     */
    private void loadFeatured(boolean refresh) {
        setupPager(refresh, 0);
    }

    /**
     * Sets up the image pager from the header view and starts loading its images.
     */
    @SuppressWarnings("unchecked")
    private void setupPager(boolean refresh, int new_current_item) {

        // Stops the self animation and releases the adapter.
        if (this.imagePager != null) {
            // Stops the pending auto-advance and releases the old adapter before a new adapter
            // takes over the pager.
            stopAnimation();
            ImagePagerAdapter i_adapter = (ImagePagerAdapter) this.imagePager.getAdapter();
            if (i_adapter != null) {
                i_adapter.release();
            }

            this.imagePager = null;
        }

        Utils.logDebug(TAG, "header: " + headerView.toString());

        // Initialize the pager.
        this.imagePager = (MarginMultiViewPager) headerView.findViewById(AppResources.IdRes.home_image_pager);
        // An empty adapter is installed at once and replaced by setPagerElements when
        // DownloadFeaturedTask finishes; it receives the resume and stop runnables.
        this.imagePager.setAdapter(
                new ImagePagerAdapter(getContext(), new ArrayList<ImagePagerAdapter.PagerImage>(),
                        resumeAnimationTask, stopAnimationTask));
        this.imagePager.setPageMargin(Utils.dpToPixels(getContext(), 10));

        Utils.logDebug(TAG, "setMatchChildWidth: " + ((ImagePagerAdapter) this.imagePager.getAdapter()).getImageViewId());
        this.imagePager.setMatchChildWidth(
                ((ImagePagerAdapter) this.imagePager.getAdapter()).getImageViewId());
        this.imagePager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        this.imagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Do nothing
            }

            @Override
            public void onPageSelected(int position) {
                // Do nothing
            }

                /*
                * We want to disable the PullToRefresh when the user is scrolling pages.
                * This is implemented here by calling the setEnabled() with the state of the scroller.
                */

            @Override
            public void onPageScrollStateChanged(int state) {
                // State 0 is ViewPager.SCROLL_STATE_IDLE, so pull-to-refresh is off while a page
                // is dragged or settling and comes back when it stops.
                AbstractHomeFragment.this.setEnabled(state == 0);
            }
        });

        // Load remote info for the imagePager pictures.
        new DownloadFeaturedTask(this, refresh, new_current_item).execute();
    }

    /**
     * Enables or disables the swipe refresh.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Called with false during page scrolls and with true when they end; setSwipeEnabled
        // routes the category rows here too.
        swipeRefresh.setEnabled(enabled);
    }

    /**
     * The category rows allow pull-to-refresh only while they are idle.
     */
    @Override
    public void setSwipeEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    /**
     * The home shows no counts that change with the community activity.
     */
    @Override
    public void onUpdate() {
    }

    /**
     * Once the images loaded for the pager, this method sets the the adapter with them
     */
    @SuppressWarnings("unchecked")
    private void setPagerElements(List<ImagePagerAdapter.PagerImage> list_elements, int new_current_item, boolean refresh) {
        if (imagePager != null) {
            // Always installs a new adapter, even for a null or empty list, and only then
            // positions the pager.
            this.imagePager.setAdapter(new ImagePagerAdapter(getContext(), list_elements,
                    resumeAnimationTask, stopAnimationTask));

            // Start in the middle on a first load, otherwise restore the given item
            if (list_elements != null && list_elements.size() > 0) {
                Utils.logDebug(TAG, "new_current_item: " + new_current_item + ", refresh: " + refresh);
                // A first load with item 0 starts in the middle, e.g. 7 images give page 7 / 2 =
                // 3; on a refresh the given item is kept as is, so onRefresh lands on page 0.
                if (!refresh && new_current_item == 0) {
                    imagePager.setCurrentItem(list_elements.size() / 2);
                } else
                    imagePager.setCurrentItem(new_current_item);
            }
        }
    }

    /**
     * Adds the Favorites category to the list items if missing and reloads it.
     */
    protected void addFavorites() {

        // The list adapter is a HeaderViewListAdapter because setupCategories adds the header
        // before setting the adapter; the CategoryAdapter is the wrapped one.
        HeaderViewListAdapter adapterwrap = (HeaderViewListAdapter) categoriesList.getAdapter();
        BaseAdapter adapter = (BaseAdapter) (adapterwrap.getWrappedAdapter());

        // Reads item 0, so the list must not be empty; inserting only when the first item is not
        // "favs" keeps a second copy out.
        if (!items.get(0).id.equals("favs")) {
            Utils.logDebug(TAG, "list favorites added! " + favoritesItem);
            items.add(0, favoritesItem);
            adapter.notifyDataSetChanged();
        }

        // The Favorites item is loaded by itself.
        favoritesItem.startLoad(getActivity(), isPremiumUser());

        // The other rows are only told their adapter changed; they are not loaded again.
        for (CategoryAdapter.Category item : items) {
            if (item != favoritesItem)
                item.notifyAdapterChanged();
        }
    }

    /**
     * Removes the Favorites category from the list items.
     */
    protected void removeFavorites() {

        // Removes only the first "favs" item and returns; favoritesItem stays in its field for a
        // later addFavorites.
        if (this.items == null)
            return;

        HeaderViewListAdapter adapterwrap = (HeaderViewListAdapter) categoriesList.getAdapter();
        BaseAdapter adapter = (BaseAdapter) (adapterwrap.getWrappedAdapter());

        for (int i = 0; i < this.items.size(); i++) {
            CategoryAdapter.Category item = this.items.get(i);
            if (item.id.equals("favs")) {
                Utils.logDebug(TAG, "list favorites removed! " + favoritesItem);
                this.items.remove(i);
                adapter.notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Sets the categories (free apps and nonfree apps) again and refresh the info depending if
     * we are on aPremiumUser or not.
     */
    private void setupCategories(boolean refresh) {

        // With no activity the list stays empty and no header or adapter is set, but setCategories
        // still runs with that empty list.
        NavigationDrawerActivity activity = (NavigationDrawerActivity) getActivity();

        items = new ArrayList<>();

        if (activity != null) {

            favoritesItem = new CategoryAdapter.Category(activity, "favs", activity.getString(AppResources.StringRes.favorites),
                    "favs", activity.favsGroupIndex(), 0, isPremiumUser(), refresh);
            items.add(favoritesItem);

            items.add(new CategoryAdapter.Category(activity, "free", getFreeLabel(getContext()),
                    getFreeUrl(getContext()), activity.freeGroupIndex(), 0, isPremiumUser(), refresh));
            // The premium row is added only when the activity gives a group index other than -1.
            if (activity.nonFreeGroupIndex() != -1) {
                items.add(new CategoryAdapter.Category(activity, "nonfree", getPremiumLabel(getContext()),
                        getNonFreeUrl(getContext()), activity.nonFreeGroupIndex(), 0, isPremiumUser(), refresh));
            }

            items.add(new CategoryAdapter.Category(activity, "community",
                    getContext().getString(AppResources.StringRes.community),
                    getCommunityText(), activity.communityGroupIndex(), 0, isPremiumUser(), refresh));

            items.add(new CategoryAdapter.Category(activity, "other_apps",
                    getContext().getString(AppResources.StringRes.try_our_apps),
                    getOtherAppsHint(), activity.otherAppsGroupIndex(), 0, isPremiumUser(), refresh));
        }

        // Passes the list to the subclass before any adapter shows it.
        setCategories(items, refresh);

        // Looked up again from homeView. addHeaderView runs before setAdapter, which makes the
        // ListView wrap the adapter in the HeaderViewListAdapter that addFavorites and
        // removeFavorites cast to.
        categoriesList = (ListView) homeView.findViewById(AppResources.IdRes.home_listview_categories);

        if (categoriesList != null && activity != null) {
            categoriesList.addHeaderView(headerView);
            categoriesList.setAdapter(new CategoryAdapter(getActivity(), items,
                    (NavigationDrawerActivity) getActivity(), this));
        }

        // Runs after the adapter is set, since removeFavorites notifies that adapter.
        if (FavoriteUtils.isFavoritesHidden(getContext()))
            removeFavorites();
    }

    protected abstract void setCategories(List<CategoryAdapter.Category> items, boolean refresh);

    protected abstract String getFreeUrl(Context context);

    protected abstract void handleDeepLink();

    protected abstract void handleVoiceSearch(String query);

    public String getPremiumLabel(Context context) {
        return context.getString(AppResources.StringRes.premium);
    }

    public String getFreeLabel(Context context) {
        return context.getString(AppResources.StringRes.free);
    }

    private String getOtherAppsHint() {
        return OtherAppsFragment.buildAppUrl(getActivity());
    }

    protected abstract void startFromWeb();

    private String getCommunityText() {
        return CommunityFragment.featuredFirstPageUrl(getContext());
    }

    /**
     * Method to initialize the action items of the app bar
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Utils.logDebug(TAG, "onCreateOptionsMenu");

        inflater.inflate(AppResources.MenuRes.fml_menu, menu);

        changeSizeItem = menu.findItem(AppResources.IdRes.change_size);
        unlockItem = menu.findItem(AppResources.IdRes.unlock_icon);

        // The size action is always hidden here; the unlock action is shown only to users who are
        // not premium and otherwise keeps its state from the menu resource.
        changeSizeItem.setVisible(false);
        if (!isPremiumUser())
            unlockItem.setVisible(true);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The search action hides both extra items and hands an empty query to the activity; the
        // item still goes on to the superclass.
        if (item.getItemId() == AppResources.IdRes.action_search) {
            changeSizeItem.setVisible(false);
            unlockItem.setVisible(false);
            startSearch("");
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Calls to search the effects depending on the query passed.
     */
    public void startSearch(String query) {

        // The fragment must be attached to a NavigationDrawerActivity, as the cast requires.
        NavigationDrawerActivity main = (NavigationDrawerActivity) getActivity();
        main.search(query);
    }

    /**
     * Stops the self animation if is there.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Stops the auto-advance while the fragment is paused; onResume starts it again.
        stopAnimation();
    }

    /**
     * Restart the ImagePager when the configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Keeps the current page, or 0 when there is no pager, so the rebuilt pager can return to
        // it.
        int currentViewPagerItem = 0;

        if (imagePager != null) {
            stopAnimation();
            currentViewPagerItem = imagePager.getCurrentItem();
        }

        super.onConfigurationChanged(newConfig);

        // Recreate the ads after a short delay.
        adContainer.findViewById(AppResources.IdRes.ad_home).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (!isPremiumUser()) {
                            attachAds();
                            try {
                                loadAds();
                            } catch (Exception e) {
                                Utils.logException(e);
                            }
                        }
                    }
                });
            }
        }, 250);

        Utils.logDebug(TAG, "onConfChanges refresh: " + true);
        // Rebuilds with refresh true, so the loader gets 0 instead of cacheTtl and the saved page
        // is restored instead of the middle one.
        setupPager(true, currentViewPagerItem);

        // We call this runnable to resume the self animation after instantiating the new pager.
        resumeAnimationTask.run();
    }

    protected void attachAds() {
        // Passes adView to AdManager to clear the ad_home layout before loadAds adds a banner
        // again.
        AdManager.clearAdLayoutById(getActivity(), AppResources.IdRes.ad_home, adView);
    }

    /**
     * Restarts the self animation of the image pager if is there.
     */
    @Override
    public void onResume() {
        super.onResume();
        startAnimation();
    }

    /**
     * Queues one animateTask after 5000 ms; each run of animateTask calls this again through
     * resumeAnimationTask, which keeps the loop going.
     */
    private void startAnimation() {
        Utils.logDebug(TAG, "resume animation pager");
        if (animationHandler != null)
            // Starting the self animation with an interval of 5 seconds.
            animationHandler.postDelayed(animateTask, 5000);
    }

    /**
     * removeCallbacks drops every pending animateTask, ending the loop until startAnimation runs
     * again.
     */
    private void stopAnimation() {
        if (animationHandler != null) {
            Utils.logDebug(TAG, "stop animation pager");
            animationHandler.removeCallbacks(animateTask);
        }
    }

    /**
     * Gets an effect id and a variant number from getNumberAt, which is 0 when there are no
     * numbers.
     */
    protected abstract String getThumbUrl(Context context, int id, int number);

    // Task to download the elements for the ImagePager.
    private static class DownloadFeaturedTask extends AsyncTask<String, Object, List<ImagePagerAdapter.PagerImage>> {

        /**
         * Cache age given to XmlLoader on normal loads; refresh loads pass 0 instead.
         */
        private static final Long cacheTtl = 432000000L;

        /**
         * A weak reference keeps the task from holding the fragment alive; each use checks for or
         * catches a cleared reference.
         */
        private WeakReference<AbstractHomeFragment> homeRef;

        private boolean refresh;

        private int newCurrentItem;

        public DownloadFeaturedTask(AbstractHomeFragment home, boolean refresh) {
            this.homeRef = new WeakReference<>(home);
            this.refresh = refresh;
        }

        /**
         * With the two-argument constructor newCurrentItem stays 0, which means the middle page on
         * a first load.
         */
        public DownloadFeaturedTask(AbstractHomeFragment home, boolean refresh, int new_current_item) {
            this(home, refresh);
            this.newCurrentItem = new_current_item;
            Utils.logDebug(TAG, "DownloadFeaturedElements refresh: " + refresh);
        }

        /**
         * Returns 1 up to getFeaturedCount in an order shuffled by a Random seeded with
         * AppRater.getLaunchCount, so the order is the same for the same launch count and changes
         * when it grows; e.g. a count of 3 gives some order of 1, 2, 3. Returns null without a
         * context, a fragment or a positive count.
         */
        private List<Integer> buildRandomNumbers(Context context) {

            AbstractHomeFragment home = homeRef.get();
            if (context == null || home == null || home.getFeaturedCount() <= 0)
                return null;

            List<Integer> result = new ArrayList<>(home.getFeaturedCount());
            for (int i = 1; i <= home.getFeaturedCount(); i++) {
                result.add(i);
            }

            Random rnd = new Random(AppRater.getLaunchCount(context));
            Collections.shuffle(result, rnd);

            return (result);
        }

        /**
         * Cycles through the numbers by index, e.g. with [2, 3, 1] index 4 gives numbers.get(4 %
         * 3) = numbers.get(1) = 3; a null list or a negative index gives 0.
         */
        private int getNumberAt(List<Integer> numbers, int index) {

            if (numbers == null || index < 0)
                return 0;

            return numbers.get(index % numbers.size());
        }

        @Override
        protected List<ImagePagerAdapter.PagerImage> doInBackground(String... params) {

            List<ImagePagerAdapter.PagerImage> elements = new ArrayList<>();

            Context context = null;
            AbstractHomeFragment home = null;

            // homeRef.get() is null once the fragment is collected; the NullPointerException is
            // caught and leaves both values null.
            try {
                context = homeRef.get().getContext();
                home = homeRef.get();
            } catch (NullPointerException e) {
                Utils.logError(TAG, "Error, context null");
            }

            if (context != null && home != null) {

                String ln = Utils.getLanguageCode(context);
                String co = Utils.getCountryCode(context);

                // The featured URL gets the language and country codes appended; refresh loads
                // pass 0 as the cache age.
                String response = new XmlLoader(context).loadXml(home.getFeaturedUrl(context)
                        + "&lang=" + ln + "&country=" + co, refresh ? 0L : cacheTtl);

                Utils.logDebug(TAG, "Features JSON response: " + response);

                // A null response returns null to onPostExecute without parsing.
                if (response == null) {
                    elements = null;
                    return elements;
                }

                // Built once per load, so each entry i takes getNumberAt(numbers, i) from the same
                // shuffled order.
                List<Integer> numbers = buildRandomNumbers(context);
                try {
                    JSONObject jObject = new JSONObject(response);
                    JSONArray json_effects = jObject.getJSONArray("data");
                    // Any exception inside, such as a missing key, stops the loop and keeps the
                    // entries added so far, so one bad entry cuts the list short there.
                    for (int i = 0; i < json_effects.length(); i++) {

                        JSONObject json_effect = json_effects.getJSONObject(i);

                        int eid = Utils.parseIntOrDefault(json_effect.getString("effid"), 0);

                        String name = json_effect.getString("title");

                        String thumb_url = home.getThumbUrl(context, eid, getNumberAt(numbers, i));

                        BaseEffect effect = LazyMenuFragment.createItem(context, json_effect, false);

                        Utils.logDebug(TAG, "name " + name + " url " + thumb_url);

                        // Entries whose effid parses to 0 or for which createItem returns null are
                        // skipped, so the pager can hold fewer pages than the array has entries.
                        if (eid != 0 && effect != null) {
                            BaseEffect item = effect;
                            item.thumbnailUrl = thumb_url;
                            elements.add(new ImagePagerAdapter.PagerImage(name, eid, thumb_url, item));
                        }
                    }

                } catch (Exception e) {
                    Utils.logDebug(TAG, "Failed to parse JSON " + response);
                }

            } else {
                // A cancelled AsyncTask does not call onPostExecute, so the pager keeps its empty
                // adapter.
                cancel(true);
                elements = null;
            }

            return elements;
        }

        @Override
        protected void onPostExecute(List<ImagePagerAdapter.PagerImage> pagerImages) {
            super.onPostExecute(pagerImages);

            // Only updates a fragment that still exists; the list passed on may be null or empty.
            if (homeRef.get() != null)
                homeRef.get().setPagerElements(pagerImages, newCurrentItem, refresh);

            refresh = false;
        }
    }

}
