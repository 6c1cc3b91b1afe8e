/*
 * Shows one profile's followings or followers in the shared user list and fills each page from the
 * community server. Arguments read in onCreate choose the profile, its server and the mode. That
 * mode picks both the empty-list text and the URL that fetchUsers pages through. When the profile
 * screen returns, the list is patched: an unfollowed user is dropped from the viewer's own
 * followings, and the followers list is reloaded. A sign-in also triggers a reload.
 */
package com.obvotra.components.community;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvotra.components.AppResources;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.Utils;

//Lists the followings or the followers of a profile
public class FollowedFollowingFragment extends AbstractUserListFragment implements CommunityModels.SignInListener {

    //the id of the listed profile
    private int profileId;
    //the server url of the user's server
    private String profileServer;
    // the mode of this activity: 1 lists followings, 2 lists followers
    private int activityMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be read before onCreateView, because the mode and the server decide the
        // empty text and the first fetch.
        readArguments();
    }


    /**
     * Missing keys leave the defaults 0 and null. A null server later makes fetchUsers return
     * null, and any mode other than 1 is treated as the followers list.
     */
    public void readArguments() {
        Bundle extras = this.getArguments();
        if (extras != null){
            profileId = extras.getInt("profile_id");
            profileServer = extras.getString("profile_server");
            activityMode = extras.getInt("activity_mode");
            Utils.logDebug("FollowedFollowingFragment", "profile_id: " + profileId + ", profile_server: " + profileServer + ", activity_mode: " + activityMode);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Utils.logDebug("FollowedFollowingFragment", "onCreateView");
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Each list item is a user id, so a tap looks it up in the shared userCache and opens that
        // profile. Taps are ignored until the cache exists.
        list.addOnItemTouchListener(new TabActivityFragment.ActivityTouchListener(getActivity().getApplicationContext(), new TabActivityFragment.ActivityTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (adapter != null) {
                    if (CommunityFragment.userCache == null) {
                        return;
                    }
                    CommunityModels.User user = CommunityFragment.userCache.get(adapter.getItem(position));
                    CommunityFragment.openUserProfile(getActivity(), user.id, user.username);
                }
            }
        }));

        // The empty state keeps only the description, worded for followings in mode 1 and for
        // followers otherwise.
        if (view != null) {
            View adapter_empty_title = view.findViewById(AppResources.IdRes.adapter_empty_title);
            if (adapter_empty_title != null) {
                adapter_empty_title.setVisibility(View.GONE);
            }
            TextView adapter_empty_description = (TextView) view.findViewById(AppResources.IdRes.adapter_empty_description);
            if (activityMode == 1) {
                adapter_empty_description.setText(AppResources.StringRes.followings_adapter_description);
            } else {
                adapter_empty_description.setText(AppResources.StringRes.followers_adapter_description);
            }
        }

        // The first load starts only once the list, its touch listener and the empty texts are in
        // place.
        refreshData(true);

        return view;
    }


    @Override
    protected UserListAdapter createAdapter(boolean refresh) {
        // The adapter gets the fragment's empty and error tasks and the progress view, so it can
        // switch the screen between those states.
        return new UserListAdapter(getActivity(), emptyAdapterTask, errorAdapterTask, waitProgress, refresh);
    }



    @Override
    protected String fetchUsers(int current_page, long ttl) {
        // Without a server URL no request is made, and null goes back to the caller as the page
        // result.
        String response = null;
        if (profileServer==null || profileServer.equals(""))
            return response;


        // The replacement is stored in the field, so later pages of this fragment also go to the
        // local community server.
        if (AppConfig.useLocalCommunityServer) {
            profileServer = "http://192.168.0.28:4002";
        }



        // Both modes build the URL the same way, as list prefix plus page query. For example, page
        // 2 of mode 1 fetches the followings prefix followed by the query for page 2, with the
        // caller's ttl passed on.
        if (activityMode == 1) {
            String prefix_url = CommunityFragment.userFollowingsUrl(profileServer, profileId);
            String url = prefix_url + CommunityFragment.pageQuery(current_page);
            response = CommunityFragment.fetchWithAccessToken(getActivity(), null, url, ttl, false);
        } else {
            String prefix_url = CommunityFragment.userFollowersUrl(profileServer, profileId);
            String url = prefix_url + CommunityFragment.pageQuery(current_page);
            response = CommunityFragment.fetchWithAccessToken(getActivity(), null, url, ttl, false);
        }

        return response;


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful returns are handled, and RESULT_OK is what FragmentContainerActivity
        // sets on back navigation.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // profile activity
                case 110: {
                    Utils.logDebug("FollowedFollowingFragment", "onActivityResult PROFILE_ACTIVITY");
                    if (data != null && data.getExtras() != null) {
                        // The default of -1000 applies when the profile screen sent no id, and the
                        // id > 0 test below rejects it.
                        final int id = data.getExtras().getInt("id", -1000);
                        Utils.logDebug("FollowedFollowingFragment", "onActivityResult extras.id: " + id);
                        if (id > 0 && adapter != null) {



                            // The patch runs 300 ms later on this thread's looper rather than at
                            // once.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.logDebug("FollowedFollowingFragment", "onActivityResult postDelayed");
                                    //if you are listing your followings and you somehow
                                    //unfollowed someone, remove the unfollowered user from the list
                                    if(activityMode==1 &&
                                            !CommunityFragment.userCache.get(id).following &&
                                            ((ProfileFragment.sharedProfile!=null && ProfileFragment.sharedProfile.id == profileId) || profileId==-1)){
                                        // The adapter removes by value, so the boxed user id is
                                        // taken out of the list, not an index. A list that becomes
                                        // empty shows its empty state.
                                        adapter.removeItem(id);
                                        adapter.notifyDataSetChanged();
                                    }

                                    //if you are listing followers, refresh the list
                                    if(activityMode==2){
                                        // A followers list may have changed in ways a single
                                        // removal cannot show, so it reloads from page 1.
                                        onRefresh();
                                    }


                                }
                            }, 300L);

                        }
                    }

                    Utils.logDebug("FollowedFollowingFragment", "notifyAdapter adapter: " + adapter);
                    // Whatever the id, the adapter is redrawn, and an empty list starts loading
                    // again.
                    if (adapter != null) {
                        Utils.logDebug("FollowedFollowingFragment", "notifyAdapter");
                        adapter.notifyDataSetChanged();
                        int count = adapter.getItemCount();
                        if (count == 0) {
                            adapter.startLoading();
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Signing in can change what the server returns for this list, so the whole list is fetched
     * again.
     */
    @Override
    public void onSignedIn() {
        //ask the server for a refresh
        onRefresh();
    }



}
