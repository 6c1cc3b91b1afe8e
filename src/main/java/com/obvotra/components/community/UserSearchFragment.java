/*
 * Runs the user search page: the query comes from the "search_username" argument or from onSearch
 * and is kept in searchUsername. A non-empty query sets no-results text and calls onRefresh, after
 * which fetchUsers builds the paged search URL from the stored name and fetches it with the access
 * token. An empty query shows the search hint through the empty-state views. A tapped row is
 * looked up in userCache and opens that user's profile.
 */
package com.obvotra.components.community;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import com.obvotra.components.AppResources;
import com.obvotra.components.community.TabActivityFragment.ActivityTouchListener;
import com.obvotra.components.community.CommunityModels.SearchListener;
import com.obvotra.components.community.CommunityModels.User;

import static com.obvotra.components.community.CommunityFragment.fetchWithAccessToken;
import static com.obvotra.components.community.CommunityFragment.getServerUrl;
import static com.obvotra.components.community.CommunityFragment.openUserProfile;
import static com.obvotra.components.community.CommunityFragment.pageQuery;
import static com.obvotra.components.community.CommunityFragment.searchUsersUrl;
import static com.obvotra.components.community.CommunityFragment.userCache;
import static com.obvotra.components.utils.AnalyticsTracker.sendEvent;
import static com.obvotra.components.utils.Utils.logDebug;

/**
 * Search users
 */
public class UserSearchFragment extends AbstractUserListFragment implements SearchListener {
    private TextView emptyTitle;
    private TextView emptyDescription;

    /**
     * Empty until set from the "search_username" argument or by onSearch; fetchUsers puts it into
     * the search URL.
     */
    private String searchUsername = "";


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle extras = getArguments();
        if (extras != null) {
            // getString returns null when the key is absent, so the value is reset to "" to keep
            // the URL builder from receiving null.
            searchUsername = extras.getString("search_username");
            if (searchUsername == null) searchUsername = "";
        }
    }

    /*
       Searches for the given username, or shows the search hint when it is empty
     */
    @Override
    public void onSearch(String username) {
        if (username != null && !username.equals("")) {
            // Firebase Analytics
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            Bundle params = new Bundle();
            // The raw username is logged both to Firebase and to the app tracker under the
            // community category.
            params.putString("search_user", username);
            firebaseAnalytics.logEvent("Community", params);

            // Analytics
            sendEvent("community", "search_user", username);

            // The empty-state text is switched to the no-results wording before refreshing, so an
            // empty result shows the right message rather than the hint.
            if (emptyTitle != null) emptyTitle.setText(AppResources.StringRes.search_empty_title);
            if (emptyDescription != null) emptyDescription.setText(AppResources.StringRes.search_empty_description);
            if (this.searchUsername != null) this.searchUsername = username;
            // onRefresh reloads the list, which reads searchUsername through fetchUsers.
            onRefresh();
        }
        else {
            if (emptyTitle != null) emptyTitle.setText(AppResources.StringRes.search_adapter_title);
            if (emptyDescription != null) emptyDescription.setText(AppResources.StringRes.search_adapter_description);
            // A null or empty username loads nothing and runs emptyAdapterTask, which shows the
            // empty view with the hint text just set.
            if (emptyAdapterTask != null) emptyAdapterTask.run();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        logDebug("UserListSearchFragment", "onCreateView");

        View view = super.onCreateView(inflater, container, savedInstanceState);
        list.addOnItemTouchListener(new ActivityTouchListener(
                getActivity().getApplicationContext(),
                new ActivityTouchListener.ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        if ((adapter != null & userCache != null)) {
                            // The adapter item at the clicked position is the key into the shared
                            // userCache, and the cached User supplies the id and username for the
                            // profile screen.
                            User user = userCache.get(adapter.getItem(position));
                            openUserProfile(getActivity(), user.id, user.username );
                        }
                    }
                }
        ));

        if (view != null) {
            emptyTitle = (TextView) view.findViewById(AppResources.IdRes.adapter_empty_title);
            emptyDescription = (TextView) view.findViewById(AppResources.IdRes.adapter_empty_description);
            emptyTitle.setText(AppResources.StringRes.search_adapter_title);
            emptyDescription.setText(AppResources.StringRes.search_adapter_description);
            // The empty view starts visible with the hint text, so the page shows guidance before
            // any search has run.
            emptyView.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    protected UserListAdapter createAdapter(boolean refresh) {
        // The refresh flag passes straight through, and the base class tasks and progress view let
        // the adapter show empty, error or loading states.
        return new UserListAdapter(getActivity(), emptyAdapterTask,
                errorAdapterTask, waitProgress, refresh);
    }

    @Override
    protected String fetchUsers(int currentPage, long ttl) {
        // For example, page 2 produces searchUsersUrl(server, name) followed by pageQuery(2); an
        // empty name is passed as is.
        String prefix_url = searchUsersUrl(getServerUrl(getActivity()), searchUsername);
        String url = prefix_url + pageQuery(currentPage);
        // The ttl from the caller is forwarded with the URL, and the returned string is the raw
        // response that the base class parses.
        return fetchWithAccessToken(getActivity(), null, url, ttl, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 110: {
                    // Request 110 succeeding reloads the current search so the list reflects
                    // whatever the started screen changed.
                    onRefresh();
                    break;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

}
