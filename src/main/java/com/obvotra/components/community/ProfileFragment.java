/*
 * Shows a community user profile: the signed-in user's own profile when profileId is -1, otherwise
 * another user's profile chosen by the "id" argument. onCreate fixes profileId before onCreateView
 * builds the header, the follow or edit button, the avatar and a CreationListAdapter-backed list
 * of creations, then calls checkProfile. Profiles are loaded on background threads by
 * requestProfile and getInstanceProfile through fetchProfile, kept in the static sharedProfile and
 * in CommunityFragment.userCache, and drawn by updateProfile on the UI thread. Swipe, the refresh
 * button, sign-in and activity results all lead back to a profile request plus an adapter rebuild.
 */
package com.obvotra.components.community;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.obvotra.components.AppResources;
import com.obvotra.components.activities.NavigationDrawerActivity;
import com.obvotra.components.community.CommunityModels.User;
import com.obvotra.components.dialogs.CustomDialog;
import com.obvotra.components.images.GlideImageLoader;
import com.obvotra.components.images.ImageDownloader;
import com.obvotra.components.net.InternetUtils;
import com.obvotra.components.net.NameValuePair;
import com.obvotra.components.net.ServerManager;
import com.obvotra.components.utils.AnalyticsTracker;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.Utils;

/**
 * Community Profile fragment
 */
public class ProfileFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, CommunityModels.Completable, CommunityModels.SignInListener,
        CommunityModels.BooleanCallback {

    /**
     * Log tag for every debug line in this class except those tagged "getInstanceProfile",
     * "requestProfile" or "ActivityCicle".
     */
    private static final String TAG = "TabProfile";

    //Profile variables
    private User userProfile = sharedProfile;
    /**
     * Static, so every instance shares it; it holds the signed-in user's profile and is written by
     * getInstanceProfile and by requestProfile when profileId is -1. The instance field above
     * copies it only once, at construction, and later changes reach that field only through
     * explicit assignments such as userProfile = sharedProfile.
     */
    public static User sharedProfile;
    /**
     * Saved in onPause and before a configuration change, then reapplied with setSelection when
     * the view is recreated or after rotation.
     */
    private int firstVisiblePosition = 0;

    /**
     * -1 means the signed-in user's own profile. That value turns on avatar upload and the edit
     * button and selects the own-creations URL in resetAdapter; any other value is a user id
     * passed to the server URLs.
     */
    private int profileId = -1;

    //UI elements
    private CircleImageView avatarView; //user avatar
    private SwipeRefreshLayout swipeContainer;
    private View rootView;
    private View emptyView;
    private View refreshLayout;
    private ListView creationsList;
    private CreationListAdapter adapter;
    private View waitProgressView;
    /**
     * Holds the no-internet dialog that refreshTask opens, so that onPause can dismiss it.
     */
    private CustomDialog loadingDialog;
    /**
     * Kept so that activity results and permission results can be forwarded to it and onDestroy
     * can dismiss it.
     */
    private CropOptionsDialog photoPickerDialog;
    /**
     * Shown while an avatar upload runs; each of the three completion paths of the upload
     * dismisses it.
     */
    private ProgressDialog uploadDialog;
    private View headerView;


    //Other
    private Handler handler = new Handler();

    /**
     * Given to the adapter as its empty callback. It stops the swipe spinner and shows the empty
     * view only when there is no adapter or it has no items; otherwise it hides the view.
     */
    private Runnable emptyAdapterCallback = new Runnable() {
        @Override
        public void run() {
            Utils.logDebug(TAG, "emptyAdapter");
            if (swipeContainer != null) swipeContainer.setRefreshing(false);
            if (emptyView != null) {
                if (adapter == null || adapter.isEmpty()) {
                    Utils.logDebug(TAG, "showRefresh");
                    emptyView.setVisibility(View.VISIBLE);
                }
                else emptyView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Given to the adapter as its error callback. It releases the adapter's data and redraws the
     * list empty, then shows refreshLayout, whose click listener starts refreshTask to retry.
     */
    private Runnable errorAdapterCallback = new Runnable() {
        @Override
        public void run() {
            Utils.logDebug(TAG, "errorAdapter");
            if (swipeContainer != null) swipeContainer.setRefreshing(false);
            if (adapter != null) {
                adapter.release();
                adapter.notifyDataSetChanged();
            }
            if (refreshLayout != null) {
                Utils.logDebug(TAG, "showRefresh");
                refreshLayout.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Posted to the UI thread by refreshTask when there is no connection; the returned dialog is
     * stored so that onPause can close it.
     */
    Runnable createDialogTask = new Runnable() {
        @Override
        public void run() {
            loadingDialog = InternetUtils.showNoInternetDialog(getActivity());
        }
    };

    /**
     * Called before each reload so that placeholders from a previous empty or failed load do not
     * stay on screen over new results.
     */
    private void hideEmptyViews() {
        if(refreshLayout != null) refreshLayout.setVisibility(View.GONE);
        if(emptyView != null) emptyView.setVisibility(View.GONE);
    }

    /**
     * Run on a new Thread from the refresh button. ensureAssetsServer runs on that worker thread,
     * while the adapter rebuild and the dialog are posted to the UI thread. getActivity() is
     * called several times, so the catch covers it turning null mid-run when the fragment
     * detaches.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (getActivity() != null) {
                    ServerManager.ensureAssetsServer(getActivity());
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideEmptyViews();
                            resetAdapter(true);
                            if (adapter != null) adapter.reload();
                        }
                    });
                    if (!InternetUtils.isInternetConnected(getActivity())) {
                        getActivity().runOnUiThread(createDialogTask);
                    }
                }
            }
            catch (NullPointerException ex) {
                Utils.logException(ex);
            }
        }
    };



    /**
     * The first visible row is read before super and restored 250 ms later on the UI thread. The
     * header follows the same rule as in onCreateView: shown on tablets or in any non-landscape
     * orientation, hidden on phones in landscape.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (creationsList != null) {
            firstVisiblePosition = creationsList.getFirstVisiblePosition();
            Utils.logDebug(TAG, "firstVisiblePosition before onConf: " + firstVisiblePosition);
        }
        super.onConfigurationChanged(newConfig);
        if (creationsList != null) {
            creationsList.clearFocus();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                creationsList.setSelection(firstVisiblePosition);
                                creationsList.invalidate();

                                Utils.logDebug(TAG, "firstVisiblePosition after onConf: " + firstVisiblePosition);
                            }
                        });
                    }
                }
            }, 250L);
        }

        if (headerView != null) {
            if (Utils.isTablet(getActivity()) || (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE)) {
                headerView.setVisibility(View.VISIBLE);
                headerView.invalidate();
            }

            else headerView.setVisibility(View.GONE);
        }


        // Rebinds the first visible row in place: i - firstVisiblePosition is always 0, so child 0
        // is passed to getView as the recycled view for position i. Example: first visible 5 and
        // last visible 9 gives getView(5, child 0, list).
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (creationsList != null) {
                    int i = firstVisiblePosition;
                    int j = creationsList.getLastVisiblePosition();
                    if (i <= j) {
                        View v = creationsList.getChildAt(i - firstVisiblePosition);
                        creationsList.getAdapter().getView(i, v, creationsList);
                    }
                }
            }
        }, 250L);
    }

    /**
     * Reads the profile id from the arguments, defaulting to -1. If the user is signed in and the
     * id equals sharedProfile.id, the id is folded into -1. Example: signed-in user 42 opens
     * profile 42, so profileId becomes -1 and the own-profile features appear.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            profileId = args.getInt("id", -1);
        }
        else {
            profileId = -1;
        }
        if (CommunityFragment.isAuthenticated(getContext()) && sharedProfile != null
                && sharedProfile.id == profileId) profileId = -1;
        Utils.logDebug(TAG, "args id: " + profileId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Utils.logDebug(TAG, "onCreateView");

        rootView = inflater.inflate(AppResources.LayoutRes.tab_profile, container, false);
        if (rootView != null) {
            headerView = rootView.findViewById(AppResources.IdRes.tabprofile_header);
            // Same visibility rule for the header as in onConfigurationChanged, applied to the
            // initial orientation.
            if (Utils.isTablet(getActivity()) || (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE))
                headerView.setVisibility(View.VISIBLE);

            else headerView.setVisibility(View.GONE);

            // Once the profile is loaded, opens the followers list (activity_mode 2) with request
            // code 114, which onActivityResult handles by re-requesting the profile. Before the
            // profile has loaded, a tap only starts a profile request.
            rootView.findViewById(AppResources.IdRes.followers_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (userProfile != null) {
                        FirebaseAnalytics mFirebaseAnalytics;
                        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                        Bundle bundle = new Bundle();
                        bundle.putString("go_users_followers", "");
                        mFirebaseAnalytics.logEvent("Community", bundle);

                        AnalyticsTracker.sendEvent("user", "go_users_followers", "");
                        Intent i = new Intent(getActivity(), FollowedFollowingActivity.class);
                        i.putExtra("profile_id", userProfile.id);
                        i.putExtra("profile_server", userProfile.server);
                        i.putExtra("activity_mode", 2);
                        startActivityForResult(i, 114);
                    } else requestProfile(false, CommunityFragment.ONE_HOUR_TTL);
                }
            });
            // Same flow as the followers tap, but with activity_mode 1 for the following list.
            rootView.findViewById(AppResources.IdRes.following_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (userProfile != null) {
                        FirebaseAnalytics mFirebaseAnalytics;
                        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                        Bundle bundle = new Bundle();
                        bundle.putString("go_users_following", "");
                        mFirebaseAnalytics.logEvent("Community", bundle);

                        AnalyticsTracker.sendEvent("community", "go_users_following", "");
                        Intent i = new Intent(getActivity(), FollowedFollowingActivity.class);
                        i.putExtra("profile_id", userProfile.id);
                        i.putExtra("profile_server", userProfile.server);
                        i.putExtra("activity_mode", 1);
                        startActivityForResult(i, 114);
                    } else requestProfile(false, CommunityFragment.ONE_HOUR_TTL);
                }
            });

            //set the swipe refresh
            swipeContainer = (SwipeRefreshLayout) rootView.findViewById(AppResources.IdRes.swipe_container);
            // The fragment itself receives swipe gestures, which go to onRefresh.
            swipeContainer.setOnRefreshListener(this);
            swipeContainer.setColorSchemeResources(
                    AppResources.ColorRes.refresh_color,
                    AppResources.ColorRes.refresh_color_2,
                    AppResources.ColorRes.refresh_color_3,
                    AppResources.ColorRes.refresh_color_4);

            waitProgressView = rootView.findViewById(AppResources.IdRes.wait_progress);

            //get the empty views
            emptyView = rootView.findViewById(AppResources.IdRes.adapter_empty);
            refreshLayout = rootView.findViewById(AppResources.IdRes.refresh_layout);
            // refreshTask starts on its own thread because it calls
            // ServerManager.ensureAssetsServer before moving to the UI thread.
            refreshLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.logDebug(TAG, "REFRESH BUTTON");
                    new Thread(refreshTask).start();
                }
            });


            //user's profile image
            avatarView = (CircleImageView) rootView.findViewById(AppResources.IdRes.profile_avatar);

            // Only on the own profile does the avatar open the photo picker; the chosen photo is
            // rescaled, posted to the user update URL, and the profile is then refetched.
            if (profileId == -1) {
                //own profile: tapping the avatar picks and uploads a new photo
                avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An anonymous CropOptionsDialog that fixes the crop settings and handles
                        // the selected file.
                        photoPickerDialog = new CropOptionsDialog(getActivity(), AppResources.StyleRes.PickPhotoDialogStyle) {

                            @Override
                            public Intent prepareCropIntent(Intent i) {
                                //set aspect ratio for crop camera
                                i.putExtra("aspectX", 1);
                                i.putExtra("aspectY", 1);
                                return i;
                            }

                            @Override
                            public void onPhotoSelected(String chosenPhoto) {
                                Utils.logDebug(TAG, "setNewImageInfo chosenPhoto: " + chosenPhoto);
                                Utils.logDebug(TAG, "setNewImageInfo chosenPhoto: " + (chosenPhoto != null && new File(chosenPhoto).exists()));
                                Utils.logDebug(TAG, "setNewImageInfo chosenPhoto: " + (chosenPhoto != null ? new File(chosenPhoto).length() : 0L));

                                // With no photo, or with no signed-in profile to get a server
                                // from, no upload happens and the avatar is reset to the default
                                // drawable.
                                if (chosenPhoto == null || sharedProfile == null) {
                                    GlideImageLoader.loadUrlWithPlaceholder(getActivity(), null, avatarView, AppResources.DrawableRes.default_profile);
                                }
                                else {
                                    // On API 21 and up the dialog uses the alert dialog theme; on
                                    // older versions it uses the default style.
                                    if (AppConfig.sdkVersion >= 21)
                                        uploadDialog = new ProgressDialog(getContext(), AppResources.StyleRes.Theme_AlertDialogStyle);
                                    else
                                        uploadDialog = new ProgressDialog(getContext());

                                    uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                    uploadDialog.setMessage(
                                            getString(AppResources.StringRes.loading));
                                    uploadDialog.show();

                                    // Splits at the last '/': "/a/b/c.jpg" gives path "/a/b/" and
                                    // filename "c.jpg". With no '/', lastIndexOf returns -1, so
                                    // path is "" and filename is the whole string.
                                    String path = chosenPhoto.substring(0, chosenPhoto.lastIndexOf("/") + 1);
                                    String filename = chosenPhoto.substring(
                                            chosenPhoto.lastIndexOf("/") + 1);
                                    Utils.logDebug(TAG, "path: " + path + ", filename: " + filename);

                                    // Called with the photo's own directory and file name, before
                                    // the form post below, which sends the file named by
                                    // chosenPhoto.
                                    ImageDownloader.scaleAndSave(chosenPhoto,
                                            new File(path), filename, 500);

                                    List<NameValuePair> parameters = new ArrayList<NameValuePair>();
                                    // The form field carries the local file path; postForm is what
                                    // turns it into the upload.
                                    parameters.add(new NameValuePair("user[image]", chosenPhoto));

                                    // On success the own profile is refetched with NO_TTL through
                                    // getInstanceProfile, then copied into userProfile and drawn,
                                    // and the list and the drawer header are refreshed. The
                                    // success path and both failure paths all dismiss
                                    // uploadDialog.
                                    CommunityFragment.postForm(getActivity(), CommunityFragment.updateUserUrl(sharedProfile.server), parameters, new Runnable() {
                                        @Override
                                        public void run() {
                                            // Updated profile and reload the view
                                            getInstanceProfile(getActivity(), true, new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            userProfile = sharedProfile;
                                                                            updateProfile();

                                                                            onComplete();
                                                                            Activity act = getActivity();
                                                                            if(act instanceof NavigationDrawerActivity)
                                                                                ((NavigationDrawerActivity) act).refreshHeader();
                                                                            if (uploadDialog != null) uploadDialog.dismiss();
                                                                        }
                                                                    },
                                                                    new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if (uploadDialog != null) uploadDialog.dismiss();
                                                                        }
                                                                    }, CommunityFragment.NO_TTL);
                                        }
                                    }, new Runnable() {
                                        @Override
                                        public void run() {
                                            if (uploadDialog != null) uploadDialog.dismiss();
                                        }
                                    }, -100, null);

                                }
                            }
                        };

                        photoPickerDialog.show();
                    }
                });
            } else {
                // Another user's avatar is not clickable, so its background is removed, along with
                // its foreground on API 23 and up, where View.setForeground exists.
                avatarView.setBackgroundResource(0);
                if (AppConfig.sdkVersion >= 23)
                    avatarView.setForeground(null);
            }

            // updateProfile applies the same test later, so the edit button also appears before
            // the profile has loaded.
            if (CommunityFragment.isAuthenticated(getContext()) && profileId == -1) {
                showEditButton();
            }

            Utils.logInfo(TAG, "firstVisiblePosition create: " + firstVisiblePosition);
            // access the listView from xml
            creationsList = (ListView) rootView.findViewById(AppResources.IdRes.listview_creations);
            if (creationsList != null) {
                // Padding clipping stays on for SDK 10 and below and is turned off for newer
                // versions.
                if (AppConfig.sdkVersion <= 10) creationsList.setClipToPadding(true);
                else creationsList.setClipToPadding(false);

                // Applies the position saved by onPause or onConfigurationChanged to the newly
                // inflated list.
                creationsList.setSelection(firstVisiblePosition);

                // The new adapter is built without the refresh flag and reloaded only when it is
                // empty, so a list that already has items is not fetched again.
                resetAdapter(false);
                if (adapter.isEmpty()) adapter.reload();
            } else {
                Utils.logInfo(TAG, "lv null");
            }

            // Draws or fetches the header profile once the views and the adapter exist.
            checkProfile();
        }
        return rootView;
    }

    /**
     * If the held profile's id equals profileId, it is drawn directly. For the own profile,
     * sharedProfile is used when present; otherwise it is fetched with NO_TTL and drawn in the
     * callback. Another user's profile goes through requestProfile with a one-hour TTL, which may
     * be served from userCache.
     */
    private void checkProfile() {
        Utils.logDebug(TAG, "checkProfile");
        Utils.logDebug(TAG, "checkProfile: id: " + profileId + ", user_profile: " + userProfile);
        Utils.logDebug(TAG, "checkProfile: profile: " + sharedProfile);
        if (userProfile != null) Utils.logDebug(TAG, "checkProfile: user_id: " + userProfile.id);
        if (userProfile != null && userProfile.id == profileId) updateProfile();
        else

            //if we're in the logged in profile
            if (profileId == -1) {
                //take the cached profile if it exists
                if (sharedProfile != null) {
                    userProfile = sharedProfile;
                    updateProfile();
                } else {
                    getInstanceProfile(getActivity(), true, new Runnable() {
                        @Override
                        public void run() {
                            userProfile = sharedProfile;
                            updateProfile();
                        }
                    }, null, CommunityFragment.NO_TTL);
                }
            } //if we're in someone else's profile
            else {
                requestProfile(false, CommunityFragment.ONE_HOUR_TTL);
            }
    }

    /**
     * Runs on a new thread. The cache is used when force_all_user is set or ttl is not NO_TTL, and
     * userCache holds profileId; otherwise fetchProfile goes to the server. Example: onRefresh
     * passes (false, NO_TTL), so the cache is skipped; the follow callback passes (true, NO_TTL)
     * and still takes a cached entry if one exists.
     */
    private void requestProfile(final boolean force_all_user, final Long ttl) {
        Utils.logDebug("requestProfile", "user_profile: " + userProfile + ", id: " + profileId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isLocal = false;
                if ((force_all_user || ttl != CommunityFragment.NO_TTL) && CommunityFragment.userCache != null
                        && CommunityFragment.userCache.containsKey(profileId)) {
                    Utils.logDebug(TAG, "request_profile: all_users");
                    userProfile = CommunityFragment.userCache.get(profileId);
                    isLocal = true;
                }

                if (!isLocal || userProfile == null) {
                    userProfile = fetchProfile(getActivity(), profileId, ttl);
                    Utils.logDebug(TAG, "request_profile: getProfile");
                }

                Utils.logDebug(TAG, "request_profile: user_profile: " + userProfile);
                if (userProfile != null) {
                    Utils.logDebug(TAG, "request_profile: user_id: " + userProfile.id);
                    Utils.logDebug(TAG, "request_profile: user_profile.following: " + userProfile.following);
                    // Each profile that loads is cached under profileId, and for the own profile
                    // it also becomes sharedProfile.
                    if (CommunityFragment.userCache != null) CommunityFragment.userCache.put(profileId, userProfile);

                    if (profileId == -1) sharedProfile = userProfile;

                    // A fetched profile whose id matches the signed-in user turns this fragment
                    // into the own-profile view from now on.
                    if (sharedProfile != null && profileId == sharedProfile.id) profileId = -1;

                    if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.logDebug(TAG, "request_profile: updateProfile");
                            updateProfile();
                        }
                    });
                } else if (getActivity() != null && profileId != -1) {
                    Utils.logDebug(TAG, "user_profile: " + userProfile + ", id: " + profileId + ", force: "
                            + force_all_user + ", ttl: " + ttl);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().onBackPressed();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Static, so it can be used without a fragment instance. Without force, an existing
     * sharedProfile makes it call run_ok at once on the calling thread. Otherwise a cached -1
     * entry with a nonzero ttl is used synchronously; else a worker thread fetches the profile,
     * caches it under its real id and under -1, and posts run_ok or run_error to the UI thread.
     * With a null activity no callback ever runs.
     */
    public static void getInstanceProfile(final Activity a, final boolean force, final Runnable run_ok,
                                          final Runnable run_error, final Long ttl) {
        Utils.logDebug("getInstanceProfile", "profile: " + sharedProfile);

        // Fallback used only when run_error is null and AppConfig.showSupportErrors is on.
        final Runnable run_error_support = new Runnable() {
            @Override
            public void run() {
                Utils.logDebug("getInstanceProfile", "error_support_profile");
                if (a != null)
                    Toast.makeText(a, AppResources.StringRes.error_profile, Toast.LENGTH_SHORT).show();
            }
        };
        Utils.logDebug("getInstanceProfile", "a: " + a);
        Utils.logDebug("getInstanceProfile", "force: " + force + ", ttl != 0L: " + (ttl != 0) + ", run: " + run_ok);
        Utils.logDebug("getInstanceProfile", "profile: " + sharedProfile);
        if (sharedProfile == null || force) {
            // A ttl of 0 always skips the cache. Note that on this path run_ok runs on the
            // caller's thread, not posted like the fetch path.
            if (CommunityFragment.userCache != null && CommunityFragment.userCache.containsKey(-1) && ttl != 0L) {
                sharedProfile = CommunityFragment.userCache.get(-1);
                if (run_ok != null) run_ok.run();
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sharedProfile = fetchProfile(a, -1, ttl);
                        Utils.logDebug("getInstanceProfile", "a: " + a + ", profile: " + sharedProfile + ", run: " + run_ok);
                        if (a != null) {
                            if (sharedProfile != null) {
                                if (CommunityFragment.userCache != null) {
                                    CommunityFragment.userCache.put(sharedProfile.id, sharedProfile);
                                    CommunityFragment.userCache.put(-1, sharedProfile);
                                }
                                if (run_ok != null)
                                    a.runOnUiThread(run_ok);
                            } else if (run_error != null) a.runOnUiThread(run_error);
                            else if (AppConfig.showSupportErrors)
                                a.runOnUiThread(run_error_support);
                        }
                    }
                }).start();
            }
        } else if (run_ok != null) run_ok.run();
    }

    /**
     * Blocking server call, so every caller here uses it from a worker thread. Id -1 asks the
     * own-profile URL, any other id asks that user's profile URL, each with its own extra
     * arguments. It returns null when the activity is null, the response is null, or parsing gives
     * null.
     */
    private static User fetchProfile(Activity a, int id, Long ttl) {
        User user = null;
        if (a != null) {
            Utils.logDebug("UsersCreationsFragment", "TAB PROFILE FRAGMENT");

            String response;
            if (id == -1)
                response = CommunityFragment.fetchWithAccessToken(a, CommunityFragment.myProfileUrl(CommunityFragment.getServerUrl((Context) a)), null, null, 108, ttl, true);
            else
                response = CommunityFragment.fetchWithAccessToken(a, CommunityFragment.userProfileUrl(CommunityFragment.getServerUrl((Context) a), id), null, null, -100, ttl, false);
            Utils.logDebug(TAG, "response profile: " + response);
            if (response != null) user = CommunityFragment.parseUserResponse(response);
        }
        return user;
    }

    /**
     * Reuses the edit_profile button as an edit button that opens EditProfileActivity with request
     * code 112. The analytics id is sharedProfile.id when present, else profileId.
     */
    private void showEditButton() {
        Button edit_profile = (Button) rootView.findViewById(AppResources.IdRes.edit_profile);
        edit_profile.setText(AppResources.StringRes.edit_profile);
        edit_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseAnalytics mFirebaseAnalytics;
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                Bundle bundle = new Bundle();
                bundle.putString("edit_profile", Integer.toString((sharedProfile != null) ? sharedProfile.id : profileId));
                mFirebaseAnalytics.logEvent("Community", bundle);

                AnalyticsTracker.sendEvent("user", "edit_profile", Integer.toString((sharedProfile != null) ? sharedProfile.id : profileId));
                Intent i = new Intent(getContext(), EditProfileActivity.class);
                startActivityForResult(i, 112);
            }
        });
    }

    /**
     * Does nothing until both a profile and the root view exist. It must run on the UI thread;
     * background callers reach it through runOnUiThread. It draws the avatar and counts, then sets
     * up the shared button either as edit (own profile, signed in) or as follow or unfollow.
     */
    private void updateProfile() {
        Utils.logDebug(TAG, "updateProfile");
        if (userProfile != null && rootView != null) {
            Activity act = getActivity();
            if(act != null && act instanceof NavigationDrawerActivity) ((NavigationDrawerActivity) act).refreshHeader();

            CommunityFragment.loadProfileAvatar(getActivity(), userProfile.image, userProfile.updatedAt, avatarView, true);

            ((TextView) rootView.findViewById(AppResources.IdRes.followers_number)).setText(Integer.toString(userProfile.followerCount));
            ((TextView) rootView.findViewById(AppResources.IdRes.following_number)).setText(Integer.toString(userProfile.followingCount));
            ((TextView) rootView.findViewById(AppResources.IdRes.post_number)).setText(Integer.toString(userProfile.creationCount));
            ((TextView) rootView.findViewById(AppResources.IdRes.username)).setText(userProfile.username);

            Utils.logDebug(TAG, "updateProfile id: " + profileId);
            if (CommunityFragment.isAuthenticated(getContext()) && profileId == -1) {
                showEditButton();
            } else {
                Button follow = (Button) rootView.findViewById(AppResources.IdRes.edit_profile);

                // Used as both the success and the failure callback of follow and unfollow, so the
                // profile is re-requested either way and the button and counts are redrawn.
                final Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        requestProfile(true, CommunityFragment.NO_TTL);
                    }
                };

                // Unfollow is offered only to a signed-in viewer whose loaded profile has the
                // following flag; everyone else sees follow.
                if (CommunityFragment.isAuthenticated(getContext()) && userProfile.following) {
                    follow.setText(AppResources.StringRes.unfollow);
                    follow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CommunityFragment.confirmUnfollow(getActivity(), profileId, run, run);
                        }
                    });
                } else {
                    follow.setText(AppResources.StringRes.follow);
                    follow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CommunityFragment.followUser(getActivity(), profileId, run, run);
                        }
                    });
                }
            }
        }
    }

    /**
     * Releases any current adapter and builds a new one for either the own-creations URL or the
     * user-creations URL, passing in the shared callbacks, progress view and handler. When the
     * activity is gone, the old adapter is released but left in the field.
     */
    private void resetAdapter(boolean refresh) {
        Utils.logDebug(TAG, "cleanAdapter");
        if (adapter != null) adapter.release();
        if (getActivity() != null) {
            if (profileId == -1) {
                adapter = new CreationListAdapter(getActivity(), this,
                        CommunityFragment.creationsUrl(CommunityFragment.getServerUrl(getContext())),
                        emptyAdapterCallback, errorAdapterCallback, CreationListAdapter.ListMode.mode_my_profile,
                        waitProgressView, handler, refresh);
            } else {
                adapter = new CreationListAdapter(getActivity(), this,
                        CommunityFragment.userCreationsUrl(CommunityFragment.getServerUrl(getContext()), profileId),
                        emptyAdapterCallback, errorAdapterCallback, CreationListAdapter.ListMode.mode_profile,
                        waitProgressView, handler, refresh);
            }
            if (creationsList != null) {
                creationsList.setAdapter(adapter);
                creationsList.invalidate();
            }
        }
    }

    /**
     * Results are acted on only with RESULT_OK, and the picker is closed first. Code 109 reloads
     * everything when the "dirty" extra is set, otherwise it only re-requests the profile. Code
     * 112 logs out on the "logout" extra, otherwise it redraws from sharedProfile. Code 114
     * re-requests the profile with the cache allowed. Other codes go to the photo picker.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utils.logDebug(TAG, "before onActivityResult requestCode: " + requestCode +
                ", resultCode: " + resultCode + ", data: " + data);
        super.onActivityResult(requestCode, resultCode, data);
        Utils.logDebug(TAG, "onActivityResult requestCode: " + requestCode +
                ", resultCode: " + resultCode + ", data: " + data);

        if (resultCode == Activity.RESULT_OK) {
            if (photoPickerDialog != null) photoPickerDialog.dismiss();

            switch (requestCode) {
                case 108:
                    onRefresh();
                    break;
                case 109:
                    //reload everything if the result is marked dirty
                    if (data != null && data.getBooleanExtra("dirty", false)) {
                        onRefresh();
                    }
                    else {
                        requestProfile(false, CommunityFragment.ONE_HOUR_TTL);
                        onComplete();
                    }
                    break;
                case 112:
                    Bundle extras =  data.getExtras();
                    if (extras!=null && extras.getBoolean("logout")) {
                        Utils.logDebug(TAG, "LOGOUT");
                        CommunityFragment.logout(getActivity());
                    }
                    else
                    {
                        userProfile = sharedProfile;
                        updateProfile();
                        onComplete();
                    }
                    break;
                case 114:
                    requestProfile(true, CommunityFragment.ONE_HOUR_TTL);
                    onComplete();
                    break;
                default:
                    if (photoPickerDialog != null) photoPickerDialog.handleActivityResult(requestCode, resultCode, data);
                    break;
            }
        }

        // Runs for every result, including canceled ones: if the wait indicator is still visible,
        // a full refresh is started.
        if (waitProgressView != null && waitProgressView.getVisibility() == View.VISIBLE) onRefresh();
    }


    /**
     * Stops the spinner at once and requests the profile with NO_TTL, which skips userCache. After
     * 150 ms it clears the placeholders and rebuilds and reloads the list adapter in refresh mode.
     */
    @Override
    public void onRefresh() {
        Utils.logDebug(TAG, "onRefresh");
        if (swipeContainer != null) swipeContainer.setRefreshing(false);
        requestProfile(false, CommunityFragment.NO_TTL);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideEmptyViews();
                resetAdapter(true);
                if (adapter != null) adapter.reload();
            }
        }, 150L);
    }

    /**
     * With shared creations already cached, the existing adapter only gets the activity back and
     * is redrawn; an empty cache triggers a full refresh.
     */
    @Override
    public void onResume() {
        Utils.logDebug("ActivityCicle", "onResume "+TAG);
        if (CommunityFragment.creationCache != null && !CommunityFragment.creationCache.isEmpty()) {

            if (adapter != null) {
                adapter.setActivity(getActivity());
                adapter.notifyDataSetChanged();
            }
        } else {
            onRefresh();
        }
        super.onResume();
    }

    /**
     * Saves the list position, pauses the adapter and detaches it from the activity, and closes
     * the no-internet dialog. A pending like task is removed from the handler queue and posted
     * again, so it still runs.
     */
    @Override
    public void onPause() {
        Utils.logDebug("ActivityCicle", "onPause "+TAG);
        Utils.logDebug(TAG, "firstVisiblePosition pause: " + firstVisiblePosition);
        if (creationsList != null) firstVisiblePosition = creationsList.getFirstVisiblePosition();

        if (adapter != null) {
            adapter.pause();
            adapter.setActivity(null);
        }
        if (loadingDialog != null) loadingDialog.dismiss();
        if (CommunityFragment.pendingLikeRunnable != null) {
            handler.removeCallbacks(CommunityFragment.pendingLikeRunnable);
            handler.post(CommunityFragment.pendingLikeRunnable);
        }
        super.onPause();
    }

    /**
     * Drops the profile, picker, adapter data, swipe view and handler.
     */
    @Override
    public void onDestroy() {
        userProfile = null;
        if (photoPickerDialog != null) {
            photoPickerDialog.dismiss();
            photoPickerDialog = null;
        }
        if (adapter != null) adapter.release();
        swipeContainer = null;
        handler = null;

        super.onDestroy();
    }

    /**
     * A sign-in reloads both the profile and the list.
     */
    @Override
    public void onSignedIn() {
        onRefresh();
    }

    /**
     * Always re-requests the profile with a one-hour TTL; the flag then chooses between a full
     * list reload and a simple redraw.
     */
    @Override
    public void onResult(boolean onRefresh) {
        requestProfile(false, CommunityFragment.ONE_HOUR_TTL);

        if (onRefresh) onRefresh();
        else onComplete();
    }

    /**
     * Only redraws the list from the adapter's current data; it does not fetch anything.
     */
    @Override
    public void onComplete() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Forwarded to the photo picker, which requests its own permissions and continues its flow
     * here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Utils.logDebug(TAG, "onRequestPermissionsResult");
        if (photoPickerDialog != null) photoPickerDialog.handlePermissionResult(requestCode, permissions, grantResults);
    }
}
