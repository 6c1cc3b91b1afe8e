/*
 * Hosts a two-page community search screen with users on the first page and tags on the second,
 * each tab carrying its own icon. Tab selection moves the pager and rebuilds the options menu.
 * Subclasses wire their search menu item through setupSearchView, using SearchQueryListener to
 * send submitted text to a page's SearchListener and SearchExpandListener to let the search view
 * open and close. Activity results are routed to the visible page through getFragment, with
 * special handling for two request codes before the general forwarding.
 */
package com.obvotra.components.community;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TabLayout.Tab;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.MenuItemCompat.OnActionExpandListener;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.SearchAutoComplete;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvotra.components.AppResources;
import com.obvotra.components.activities.MLActivity;
import com.obvotra.components.community.CommunityFragment.CommunityPagerAdapter;
import com.obvotra.components.community.CommunityModels.SearchListener;
import com.obvotra.components.community.CommunityModels.ResultListener;

import java.lang.reflect.Field;

import static com.obvotra.components.utils.Utils.initWindow;
import static com.obvotra.components.utils.Utils.logDebug;
import static com.obvotra.components.utils.Utils.logException;

/**
 * Activity to search community users and tags
 */
public abstract class CommunitySearchActivity extends MLActivity implements ResultListener {
    private static final String TAG = "SearchCommunity";

    protected ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must supply the viewpager and tabs ids used below; the tab bar is optional
        // and skipped when absent.
        setContentView(AppResources.LayoutRes.user_creation_layout_social);
        initWindow(this, "", 0);

        try {
            // getSupportActionBar may return null when the window has no action bar, so the NPE is
            // caught and logged instead of aborting setup.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setElevation(0);
        } catch (NullPointerException e) {logException(e);}

        pager = (ViewPager) findViewById(AppResources.IdRes.viewpager);
        // The pager gets its adapter before setupWithViewPager so the tab bar can build one tab
        // per page.
        setupViewPager(pager);

        TabLayout tabLayout = (TabLayout) findViewById(AppResources.IdRes.tabs);

        if (tabLayout != null) {
            tabLayout.setupWithViewPager(pager);

            // Tab indexes follow the order fragments are added in setupViewPager, so tab 0 is
            // users and tab 1 is tags.
            Tab users_tab = tabLayout.getTabAt(0);
            if (users_tab != null)
                users_tab.setIcon(AppResources.DrawableRes.button_follow);

            Tab tags_tab = tabLayout.getTabAt(1);
            if (tags_tab != null)
                tags_tab.setIcon(AppResources.DrawableRes.button_tag);

            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(Tab tab) {
                    try {
                        int position = tab.getPosition();
                        logDebug(TAG, "position: " + position);
                        pager.setCurrentItem(position, true);
                        // The options menu is rebuilt on every tab change so a subclass can show
                        // menu items for the newly visible page.
                        invalidateOptionsMenu();
                    } catch (NullPointerException n) {logException(n);}
                }

                @Override
                public void onTabUnselected(Tab tab) {}

                @Override
                public void onTabReselected(Tab tab) {}
            });
        }
    }

    private void setupViewPager(ViewPager viewPager) {
        logDebug(TAG, "setupViewPager");
        // The adapter is built on the activity's support fragment manager, and getFragment later
        // reads pages back from it by position.
        CommunityPagerAdapter adapter_viewpager = new CommunityPagerAdapter(getSupportFragmentManager());

        // USERS
        adapter_viewpager.addFragment(new UserSearchFragment());
        // TAGS
        adapter_viewpager.addFragment(new TagSearchFragment());

        viewPager.setAdapter(adapter_viewpager);
        adapter_viewpager.notifyDataSetChanged();
        logDebug(TAG, "adapter_count: " + adapter_viewpager.getCount());
    }

    protected Fragment getFragment(int position) {
        // Assumes the pager adapter is the CommunityPagerAdapter set in setupViewPager; a page
        // that was never added makes getItem fail.
        return ((CommunityPagerAdapter) pager.getAdapter()).getItem(position);
    }

    protected void setupSearchView(MenuItem menuSearch, SearchView searchView,
                                   ImageView searchButtonView, SearchAutoComplete searchAutoComplete,
                                   View searchPlate, OnActionExpandListener searchListener,
                                   SearchView.OnQueryTextListener onSearchTextChangedListener) {
        logDebug(TAG, "searchview setup");

        searchButtonView.setImageResource(AppResources.DrawableRes.drawer_menu_search);
        searchPlate.setBackgroundResource(AppResources.DrawableRes.texfield_searchview_holo_light);
        searchAutoComplete.setHint("");
        searchAutoComplete.setHintTextColor(Color.WHITE);
        searchAutoComplete.setTextColor(Color.WHITE);

        try {
            // mCursorDrawableRes is a private TextView field; a resource of 0 makes the cursor
            // draw in the text color, white here. When the field is missing or not writable, the
            // exception is only logged and the default cursor stays.
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchAutoComplete, 0);
        }
        catch (Exception e) { logDebug(TAG, "Cursor not available"); }

        MenuItemCompat.setOnActionExpandListener(menuSearch, searchListener);
        searchView.setOnQueryTextListener(onSearchTextChangedListener);
    }

    @Override
    public void onActivityResult2(int requestCode, final int resultCode, final Intent data) {
        // Lets other components hand results to this activity so they take the same routing as its
        // own onActivityResult.
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 101: {
                    // After the authentication check passes, the Runnable re-sends the result to
                    // the visible page. The code is taken from the "request_code" extra, -100 when
                    // absent, so the page receives its own request code.
                    CommunityFragment.verifyAuthenticationResult(this,
                            new Runnable() {
                                @Override
                                public void run() {
                                    getFragment(pager.getCurrentItem()).onActivityResult(
                                            data.getIntExtra("request_code", -100),
                                            resultCode, data);
                                }
                            },
                            null,
                            data);
                    // Returning here keeps request 101 from being forwarded a second time by the
                    // general path below.
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                case 115: {
                    // Request 115 has no break, but it is the last case, so control continues to
                    // the general forwarding after this block. A "tab" extra of 4 returns
                    // go_profile=true to the caller and finishes this activity.
                    if (data != null && data.getIntExtra("tab", 0) == 4) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("go_profile", true);
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    }
                }
            }
        }

        // Every other result, including unsuccessful ones, goes to the currently visible page
        // before the base class sees it.
        getFragment(pager.getCurrentItem()).onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returning true from both callbacks allows the search action view to expand and collapse.
     */
    public static class SearchExpandListener implements OnActionExpandListener {
        @Override
        public boolean onMenuItemActionExpand(MenuItem arg0) {
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem arg0) {
            return true;
        }
    }

    public class SearchQueryListener implements SearchView.OnQueryTextListener  {
        private String lastQuery;
        private SearchListener listener;
        SearchAutoComplete autoCompleteView;

        public SearchQueryListener(SearchListener listener,
                                   SearchAutoComplete searchAutoComplete) {
            this.listener = listener;
            this.autoCompleteView = searchAutoComplete;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // onSearch is the listener's search entry, so a non-empty query starts a search.
            listener.onSearch(query);
            // The submitted query is kept in lastQuery, which onQueryTextChange also updates.
            lastQuery = query;

            InputMethodManager inputManager = (InputMethodManager) CommunitySearchActivity.this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            // The keyboard is hidden only when a view has focus, because its window token is
            // needed. HIDE_NOT_ALWAYS leaves a keyboard that the user opened explicitly.
            if (inputManager != null && CommunitySearchActivity.this.getCurrentFocus() != null)
                inputManager.hideSoftInputFromWindow(CommunitySearchActivity.this.getCurrentFocus()
                                .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            if (autoCompleteView != null)
                autoCompleteView.clearFocus();
            return true;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            lastQuery = query;
            boolean handled = false;

            // Only clearing the field reaches the listener while typing, with "" so the page can
            // return to its idle state. Non-empty changes return false and are left to the
            // SearchView default.
            if (query.equals("")) {
                listener.onSearch(query);
                handled = true;
            }

            return handled;
        }

    }

}
