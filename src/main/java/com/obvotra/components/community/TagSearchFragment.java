/*
 * Shows community tags that match a query in a paged list that can be refreshed by swiping.
 * Tapping a tag opens ExploreActivity with that tag's creations. Nothing loads when the view is
 * created; loading starts only from onSearch, a swipe, or a tap on the retry view. Each of these
 * replaces the adapter, and the adapter's loadPage fetches one page of tags for tagQuery. The
 * adapter reports back through emptyRunnable and errorRunnable, which switch between the list, the
 * hint or no-results view, and the retry view. onSearch sets texts on views created in
 * onCreateView, so it needs the view to exist first.
 */
package com.obvotra.components.community;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import com.obvotra.components.AppResources;
import com.obvotra.components.community.TabActivityFragment.ActivityTouchListener;
import com.obvotra.components.community.CommunityModels.SearchListener;
import com.obvotra.components.community.CommunityModels.Tag;
import com.obvotra.components.dialogs.CustomDialog;
import com.obvotra.components.net.InternetUtils;

import java.util.LinkedList;
import java.util.List;

import static com.obvotra.components.community.CommunityFragment.NO_TTL;
import static com.obvotra.components.community.CommunityFragment.ONE_HOUR_TTL;
import static com.obvotra.components.community.CommunityFragment.fetchWithAccessToken;
import static com.obvotra.components.community.CommunityFragment.getServerUrl;
import static com.obvotra.components.community.CommunityFragment.pageQuery;
import static com.obvotra.components.community.CommunityFragment.parseTagList;
import static com.obvotra.components.community.CommunityFragment.searchCreationsUrl;
import static com.obvotra.components.community.CommunityFragment.searchTagsUrl;
import static com.obvotra.components.net.InternetUtils.isInternetConnected;
import static com.obvotra.components.net.ServerManager.ensureAssetsServer;
import static com.obvotra.components.utils.AnalyticsTracker.sendEvent;
import static com.obvotra.components.utils.Utils.logDebug;
import static com.obvotra.components.utils.Utils.logException;

/**
 * Lists tags matching a search; tapping one opens its creations
 */
public class TagSearchFragment extends Fragment implements OnRefreshListener, SearchListener {
    /**
     * Replaced on every refresh and null until the first one. The item-click handler and
     * emptyRunnable check for that null.
     */
    protected UserListAdapter adapter;
    protected RecyclerView recyclerView;

    /**
     * The last no-internet dialog shown, kept so onPause can dismiss it.
     */
    private CustomDialog dialog;

    /**
     * Each new adapter makes this visible, and binding a row hides it again.
     */
    private View waitProgress;

    /**
     * Empty until set from the "tag_query" argument or by onSearch. It is never null, because a
     * missing argument falls back to "".
     */
    private String tagQuery = "";

    /**
     * The tap-to-retry view. errorRunnable shows it and hideEmptyViews hides it.
     */
    private View refreshLayout;
    private View emptyView;
    private TextView emptyTitle;
    private TextView emptyDescription;

    /**
     * Set to null in onDestroy, which is why every use of it is null-checked.
     */
    private SwipeRefreshLayout swipeContainer;

    /**
     * The null checks let this run before onCreateView has looked up the views.
     */
    private void hideEmptyViews() {
        if (refreshLayout != null) refreshLayout.setVisibility(View.GONE);
        if (emptyView != null) emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        // Dismisses the no-internet dialog so it is not left showing once the fragment pauses.
        if (dialog != null) dialog.dismiss();
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments at all, tagQuery keeps its initial "".
        final Bundle extras = getArguments();
        if (extras != null) {
            tagQuery = extras.getString("tag_query");
            if (tagQuery == null) tagQuery = "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        logDebug("UserListFragmentAbs", "onCreateView");

        // Every view field below is looked up in this inflated layout. Until then the fields are
        // null, which the null checks elsewhere allow for.
        View view = inflater.inflate(AppResources.LayoutRes.tab_activity, container, false);

        refreshLayout = view.findViewById(AppResources.IdRes.refresh_layout);
        refreshLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logDebug("UserListFragmentAbs", "REFRESH BUTTON");
                // loadRunnable expects a background thread; it posts its view changes back with
                // runOnUiThread.
                new Thread(loadRunnable).start();
            }
        });

        // get a reference to the SwipeRefreshLayout
        swipeContainer = (SwipeRefreshLayout)view.findViewById(AppResources.IdRes.swipe_container);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(this);
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(
                AppResources.ColorRes.refresh_color,
                AppResources.ColorRes.refresh_color_2,
                AppResources.ColorRes.refresh_color_3,
                AppResources.ColorRes.refresh_color_4);

        waitProgress = view.findViewById(AppResources.IdRes.wait_progress);
        emptyView = view.findViewById(AppResources.IdRes.adapter_empty);
        emptyTitle = (TextView) view.findViewById(AppResources.IdRes.adapter_empty_title);
        emptyDescription = (TextView) view.findViewById(AppResources.IdRes.adapter_empty_description);
        emptyTitle.setText(AppResources.StringRes.search_adapter_title);
        emptyDescription.setText(AppResources.StringRes.search_adapter_description);
        // Before any search, the empty view shows the hint texts.
        emptyView.setVisibility(View.VISIBLE);

        recyclerView = (RecyclerView)view.findViewById(AppResources.IdRes.list_activity);
        // The list's own size does not depend on its contents, so RecyclerView can skip a full
        // re-layout when items change.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The touch listener gets the application context rather than the activity.
        recyclerView.addOnItemTouchListener(new ActivityTouchListener(
                getActivity().getApplicationContext(),
                new ActivityTouchListener.ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        if (adapter != null) {
                            // Items are always Strings, since loadPage adds only tag names.
                            String tag = (String) adapter.getItem(position);
                            // For the tag "cats", ExploreActivity receives the creations-search
                            // URL for "cats" and the title "#cats".
                            Intent intent = new Intent(getActivity(), ExploreActivity.class);
                            intent.putExtra("url", searchCreationsUrl(getServerUrl(getActivity()), tag));
                            intent.putExtra("title", "#" + tag);
                            startActivity(intent);
                        }
                    }
                }
        ));

        return view;
    }

    @Override
    public void onRefresh() {
        logDebug("UserListFragmentAbs", "onRefresh");

        // Hides both the empty view and the retry view, then replaces the adapter so the list
        // starts again from the first page.
        hideEmptyViews();
        resetAdapter(true);
        // This path calls refresh on the new adapter, while loadRunnable calls startLoading on its
        // adapter instead.
        if (adapter != null) adapter.refresh();
    }

    private void resetAdapter(final boolean refresh) {
        logDebug("UserListFragmentAbs", "clearAdapter");

        // Stops the swipe spinner; the new adapter shows waitProgress instead.
        if (swipeContainer != null) swipeContainer.setRefreshing(false);

        // The old adapter is released before it is replaced.
        if (adapter != null) adapter.release();
        // Each adapter gets the same two callbacks and waitProgress. Its constructor makes
        // waitProgress visible.
        adapter = new UserListAdapter(getActivity(), emptyRunnable, errorRunnable, waitProgress, refresh);
        if (recyclerView != null) {
            // Before onCreateView, recyclerView is null: the adapter is still created but not
            // attached to any list.
            recyclerView.setAdapter(adapter);
            recyclerView.invalidate();
        }
    }

    @Override
    public void onDestroy() {
        // Releasing the adapter and clearing swipeContainer means later callbacks find no swipe
        // spinner to stop.
        if (adapter != null) adapter.release();
        swipeContainer = null;
        super.onDestroy();
    }

    /*
     Searches for the given tag, or shows the search hint when it is empty
     */
    @Override
    public void onSearch(String tag_query) {
        // onSearch is the search entry point. A non-empty query logs analytics, switches the empty
        // texts to the no-results wording and reloads. A null or empty query restores the hint.
        if (tag_query != null && !tag_query.equals("")) {
            // Firebase Analytics
            if (getContext() != null) {
                // The raw query is logged as the "search_tag" parameter of a "Community" event.
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                Bundle params = new Bundle();
                params.putString("search_tag", tag_query);
                firebaseAnalytics.logEvent("Community", params);
            }

            // Analytics
            sendEvent("community", "search_tag", tag_query);

            // The texts change before the reload, so an empty result shows the no-results wording
            // and not the search hint.
            emptyTitle.setText(AppResources.StringRes.search_empty_title);
            emptyDescription.setText(AppResources.StringRes.search_empty_description);
            // loadPage reads tagQuery for every page, so it has to be set before onRefresh builds
            // the new adapter.
            tagQuery = tag_query;
            onRefresh();
        } else {
            emptyTitle.setText(AppResources.StringRes.search_adapter_title);
            emptyDescription.setText(AppResources.StringRes.search_adapter_description);
            // Shows the empty view only if the list has no items.
            emptyRunnable.run();
        }
    }

    /**
     * The adapter for tag rows. loadPage supplies the items one page at a time, and each row shows
     * one tag name.
     */
    protected class UserListAdapter extends PagedRecyclerAdapter {
        private LayoutInflater inflater;

        /**
         * Chooses the cache time used by loadPage.
         */
        private boolean refresh;

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever creates UserViewHolders.
            bindHolder((UserViewHolder) holder, position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            return createHolder(viewGroup, position);
        }

        public UserListAdapter(Activity activity, Runnable emptyAdapter, Runnable errorAdapter,
                               View wait_progress, boolean refresh) {
            super(activity, emptyAdapter, errorAdapter, wait_progress);
            // The inflater is kept for createHolder and cleared by release.
            inflater = LayoutInflater.from(activity);
            this.refresh = refresh;
            // The wait indicator shows from creation until the first row is bound.
            if (wait_progress != null) wait_progress.setVisibility(View.VISIBLE);
        }

        @Override
        public void release() {
            // Drops this adapter's inflater before the base class releases its own state.
            inflater = null;
            super.release();
        }

        @Override
        protected void onFirstPageLoaded() {
        }

        public UserViewHolder createHolder(ViewGroup parent, int viewType) {
            // Each row reuses the activity-list row layout. Only its text view is filled in
            // bindHolder.
            View v = inflater.inflate(AppResources.LayoutRes.activitylistview, parent, false);
            UserViewHolder vh = new UserViewHolder(v);
            vh.avatar = (ImageView) v.findViewById(AppResources.IdRes.user_avatar);
            vh.activityText = (TextView) v.findViewById(AppResources.IdRes.text_activity);
            vh.recipientImage = (ImageView) v.findViewById(AppResources.IdRes.recipient_image);

            return vh;
        }

        public class UserViewHolder extends ViewHolder {
            ImageView avatar;
            ImageView recipientImage;
            TextView activityText;

            public UserViewHolder(View itemView) {
                super(itemView);
            }
        }

        public void bindHolder(UserViewHolder holder, int position) {
            // Binding the last row asks for the next page.
            if (position >= getItemCount() - 1) startLoading();
            // The wait indicator stays up until at least one row is on screen.
            if (waitProgress != null) waitProgress.setVisibility(View.GONE);

            String tag = (String) getItem(position);
            // A tag "cats" is shown as "#cats".
            String setTagToken = "#" + tag;
            holder.activityText.setText(setTagToken);
            // The row layout is the activity-list row, so its image views are hidden for tags.
            holder.avatar.setVisibility(View.GONE);
            holder.recipientImage.setVisibility(View.GONE);
        }

        @Override
        protected List<Object> loadPage(int currentPage) {
            List<Object> filter_users = null;

            // Returns null when the fragment is no longer attached. Otherwise it returns a list,
            // which is empty when the response has no usable tags.
            if (getActivity() != null) {
                Long ttl;
                // A refreshing adapter fetches with NO_TTL, otherwise with ONE_HOUR_TTL. Every
                // adapter made in this class is created with refresh set.
                if (refresh) ttl = NO_TTL;
                else ttl = ONE_HOUR_TTL;

                // The URL is the tag-search URL for the server and tagQuery, followed by pageQuery
                // for the requested page.
                String prefix_url = searchTagsUrl(getServerUrl(getActivity()), tagQuery);
                String url = prefix_url + pageQuery(currentPage);
                String response = fetchWithAccessToken(getActivity(), null, url, ttl, false);
                logDebug("UserListFragmentAbs", "response following user: " + response);

                // When the response cannot be parsed into tags, tag_list is null and the empty
                // list made below is returned.
                List<Tag> tag_list = parseTagList(response);
                // A list of Object, because loadPage has to return List<Object>.
                filter_users = new LinkedList<Object>();

                if (tag_list != null) {
                    for (int i=0; i < tag_list.size(); i++) {
                        String tag = tag_list.get(i).tag;
                        // Null or empty tag names are dropped, so every item is a non-empty
                        // String.
                        if (tag != null && !tag.equals("")) {
                            filter_users.add(tag);
                        }
                    }
                }
            }

            return filter_users;
        }

    }

    /**
     * Posted by loadRunnable when there is no connection. It stores the dialog so that onPause can
     * dismiss it.
     */
    private Runnable dialogRunnable =
            new Runnable() {

                @Override
                public void run() {
                    // Checked again because this runs later on the UI thread, by which time the
                    // fragment may be detached.
                    if (getActivity() != null)
                        dialog = InternetUtils.showNoInternetDialog(getActivity());
                }
            };

    /**
     * Started on a new thread by the retry view. ensureAssetsServer is called on that thread
     * before anything is posted to the UI.
     */
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            // getActivity() returns null if the fragment is detached while this thread runs. The
            // resulting NullPointerException is caught and logged, and the load is abandoned.
            try {
                ensureAssetsServer(getActivity());

                // show refreshing
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The adapter is replaced before loading starts, so the new page goes into
                        // the fresh list and not into the released one.
                        resetAdapter(true);

                        if (adapter != null) adapter.startLoading();

                        hideEmptyViews();
                    }
                });

                // The dialog is shown in addition to the load already posted, which still starts.
                if (!isInternetConnected(getActivity()))
                    getActivity().runOnUiThread(dialogRunnable);
            } catch (NullPointerException n) {
                logException(n);
            }
        }
    };

    /**
     * Each adapter's empty callback, also called directly by onSearch when the query is empty.
     */
    private Runnable emptyRunnable = new Runnable() {

        @Override
        public void run() {
            logDebug("UserListFragmentAbs", "emptyAdapter");
            if (swipeContainer != null) swipeContainer.setRefreshing(false);
            if (emptyView != null) {
                // The empty view is shown only when nothing was loaded; otherwise it is hidden.
                if (adapter == null || adapter.getItemCount() == 0) {
                    logDebug("UserListFragmentAbs", "showRefresh");
                    emptyView.setVisibility(View.VISIBLE);
                }
                else emptyView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Each adapter's error callback. It stops the spinner and shows the retry view but leaves the
     * empty view as it is.
     */
    private Runnable errorRunnable = new Runnable() {

        @Override
        public void run() {
            logDebug("UserListFragmentAbs", "errorAdapter");
            if (swipeContainer != null) swipeContainer.setRefreshing(false);
            // refreshLayout is the tap-to-retry view wired in onCreateView.
            if (refreshLayout != null) {
                logDebug("UserListFragmentAbs", "showRefresh");
                refreshLayout.setVisibility(View.VISIBLE);
            }
        }
    };

}
