/*
 * Lists the users who liked one creation, paged eight at a time from the community server.
 * onCreate reads the creation id and server, then resolves the creation from the shared
 * creationCache or fetches it, and it closes the activity when the creation cannot be had. The
 * list uses ListLikesPageLoader, which calls fetchUsers for each page and resolves every liker
 * into the shared userCache.
 */
package com.obvotra.components.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvotra.components.AppResources;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.Utils;

//Lists the users that liked the given creation
public class ListLikesFragment extends AbstractUserListFragment {

    //the id of the parent creation
    private int creationId;
    //the server url of the user's server
    private String profileServer;
    //the parent creation
    private CommunityModels.Creation creation = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
        // The creation is resolved as soon as the arguments are known, before any view is created.
        loadCreation();
    }

    public void readArguments() {
        Bundle extras = this.getArguments();
        if (extras != null) {
            // getInt gives 0 for a missing creation_id, and loadCreation treats 0 as no creation.
            creationId = extras.getInt("creation_id");
            profileServer = extras.getString("profile_server");
        }

    }


    private void loadCreation() { //gets the parent creation

        // With no creation id there is nothing to list, so the hosting activity is closed.
        if (creationId == 0) {
            if (getActivity() != null)
                getActivity().finish();
            return;
        }


        // The shared cache is checked first, and only a cache miss costs a network request.
        if (CommunityFragment.creationCache != null) {
            creation = CommunityFragment.creationCache.get(creationId);
        }
        if (creation == null) {
            Runnable hide_layout = null;
            // The creation is fetched by id, and the callback then rereads the cache, which the
            // fetch is expected to fill. No layout-hiding task is passed.
            CommunityFragment.fetchCreation(getActivity(), creationId, new Runnable() {
                @Override
                public void run() {
                    // The callback checks both the key and the value, because either can be
                    // missing when the fetch fails.
                    if (CommunityFragment.creationCache != null && CommunityFragment.creationCache.containsKey(creationId)) {
                        creation = CommunityFragment.creationCache.get(creationId);
                        if (creation != null) {
                            onCreationLoaded();
                            return;
                        }
                    }
                    // If the creation still cannot be found, the screen closes instead of listing
                    // likes for an unknown creation.
                    Utils.logError("ListLikes", "all_creations == null or not contain key");
                    if (getActivity() != null)
                        getActivity().finish();
                }
            }, hide_layout);
        } else {
            onCreationLoaded();
        }
    }

    private void onCreationLoaded() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Utils.logDebug("ListLikesFragment", "onCreateView");
        View view = super.onCreateView(inflater, container, savedInstanceState);


        list.addOnItemTouchListener(new TabActivityFragment.ActivityTouchListener(getActivity().getApplicationContext(), new TabActivityFragment.ActivityTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (adapter != null) {
                    if (CommunityFragment.userCache == null) {
                        return;
                    }
                    // Items are liker ids, and an id that has no entry in userCache yet is skipped
                    // instead of opening a profile.
                    CommunityModels.User user = CommunityFragment.userCache.get(adapter.getItem(position));
                    if (user!=null){
                        CommunityFragment.openUserProfile(getActivity(), user.id, user.username);
                    }

                }
            }
        }));


        if (view != null) {
            View adapter_empty_title = view.findViewById(AppResources.IdRes.adapter_empty_title);
            if (adapter_empty_title != null) {
                adapter_empty_title.setVisibility(View.GONE);
            }
            TextView adapter_empty_description = (TextView) view.findViewById(AppResources.IdRes.adapter_empty_description);
            // The empty state shows a single description meant for creations without likes.
            adapter_empty_description.setText(AppResources.StringRes.likes_adapter_description);
        }

        // The first page is requested as soon as the view is set up.
        refreshData(true);

        return view;
    }

    @Override
    protected UserListAdapter createAdapter(boolean refresh) {
        // refresh is passed twice, both as the adapter's refresh flag and as forceReload, so a
        // refreshing adapter also skips the one-hour response cache.
        return new ListLikesPageLoader(this, getActivity(), emptyAdapterTask, errorAdapterTask, waitProgress, refresh, refresh);
    }

    @Override
    protected String fetchUsers(int current_page, long ttl) {
        String response = null;
        // A missing server yields null, and no request is made.
        if (profileServer==null || profileServer.equals(""))
            return response;


        if (AppConfig.useLocalCommunityServer) {
            profileServer = "http://192.168.0.28:4002";
        }

        String prefix_url = CommunityFragment.creationLikeUrl(profileServer, creationId);
        // Likes are requested eight per page. For example, page 3 asks for the likers of the
        // creation at page 3 with size 8.
        String url = prefix_url + CommunityFragment.pageQueryWithSize(current_page, 8);
        response = CommunityFragment.fetchWithAccessToken(getActivity(), null, url, ttl, false);

        return response;

    }





}
