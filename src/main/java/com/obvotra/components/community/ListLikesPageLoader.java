/*
 * Loads one page of likers for ListLikesFragment and turns it into a list of user ids. Each liker
 * is also resolved into the shared userCache, which the fragment's click handler reads. Without a
 * forced reload, responses may be up to an hour old and only uncached users are fetched. With a
 * forced reload, everything is fetched fresh and replaces the cache entries.
 */
package com.obvotra.components.community;

import android.app.Activity;
import android.view.View;

import com.obvotra.components.utils.Utils;

import java.util.LinkedList;
import java.util.List;

class ListLikesPageLoader extends AbstractUserListFragment.UserListAdapter {

    final ListLikesFragment fragment;
    final boolean forceReload;


    ListLikesPageLoader(ListLikesFragment fragment, Activity activity, Runnable empty_adapter, Runnable error_adapter, View wait_progress, boolean refresh, boolean forceReload) {
        // UserListAdapter is an inner class of AbstractUserListFragment, so its constructor needs
        // the fragment as the enclosing instance.
        fragment.super(activity, empty_adapter, error_adapter, wait_progress, refresh);
        this.fragment = fragment;
        this.forceReload = forceReload;
    }
    @Override
    protected List<Object> loadPage(int current_page) {
        List<Object> list = null;
        if (fragment.getActivity() != null) {

            // A forced reload uses NO_TTL so it always gets fresh data, while a normal load
            // accepts responses up to an hour old.
            Long ttl = CommunityFragment.NO_TTL;
            if (!forceReload) {
                ttl = CommunityFragment.ONE_HOUR_TTL;
            }
            String response = fragment.fetchUsers(current_page, ttl);
            Utils.logDebug("ListLikesFragment", "response following user: " + response);
            // An unparseable response leaves user_list null, and the page then comes back as an
            // empty list. null is returned only when the fragment has no activity.
            List<CommunityModels.Liker> user_list = CommunityFragment.parseLikerList(response);
            list = new LinkedList<>();
            if (user_list != null) {
                // On a normal load, only likers missing from userCache cost a profile request.
                // Cached users are reused.
                if (!forceReload) {
                    for (int i = 0; i < user_list.size(); i++) {
                        CommunityModels.Liker like = user_list.get(i);
                        if (!CommunityFragment.userCache.containsKey(like.id)) {
                            String url = CommunityFragment.userProfileUrl(CommunityFragment.getServerUrl(fragment.getContext()), like.id);

                            CommunityModels.User user = CommunityFragment.parseUserResponse(CommunityFragment.fetchWithAccessToken(fragment.getActivity(), null, url, ttl, false));
                            if (user != null) {
                                // Signed out, a fetched user is never shown as followed, whatever
                                // the server says.
                                if (!CommunityFragment.isAuthenticated(fragment.getContext())) {
                                    user.following = false;
                                }
                                CommunityFragment.userCache.put(like.id, user);
                            }
                        } else {
                            // The same rule is applied to a user that is already cached, so an
                            // entry cached while signed in loses its following mark.
                            if (!CommunityFragment.isAuthenticated(fragment.getContext())) {
                                CommunityModels.User new_user = CommunityFragment.userCache.get(like.id);
                                new_user.following = false;
                                CommunityFragment.userCache.put(like.id, new_user);
                            }
                        }
                        list.add(like.id);
                    }
                } else {
                    // A forced reload refetches every liker's profile and replaces the cached
                    // user, even when one is present.
                    for (int i = 0; i < user_list.size(); i++) {
                        CommunityModels.Liker like = user_list.get(i);
                        if (like != null) {
                            // Without a userCache, no profiles are fetched, but the liker ids are
                            // still listed.
                            if (CommunityFragment.userCache != null) {
                                String url = CommunityFragment.userProfileUrl(CommunityFragment.getServerUrl(fragment.getContext()), like.id);

                                CommunityModels.User user = CommunityFragment.parseUserResponse(CommunityFragment.fetchWithAccessToken(fragment.getActivity(), null, url, ttl, false));
                                if (user != null) {
                                    CommunityFragment.userCache.remove(Integer.valueOf(like.id));
                                    CommunityFragment.userCache.put(like.id, user);
                                    // When the liker is the profile held in
                                    // ProfileFragment.sharedProfile, the fresh user is also stored
                                    // under key -1. Lookups by -1 then see the same data.
                                    if (ProfileFragment.sharedProfile!=null &&
                                            ProfileFragment.sharedProfile.id==like.id)
                                        CommunityFragment.userCache.put(-1, user);
                                }

                            }

                            // A liker whose profile fetch failed is still listed by id, and the
                            // click handler skips it while it has no cache entry.
                            list.add(like.id);
                        }
                    }
                }
            }
        }
        return list;
    }



}
