/*
 * Combines the community hub fragment with the static plumbing that all community screens share.
 * The hub builds a five-page ViewPager whose pages depend on whether TokenStore holds an access
 * token, and rebuilds it after sign-in or logout. The static part keeps process-wide caches
 * (users, creations, blocked ids, one pending like) and turns the stored token into an
 * Authorization header, refreshing it first when it has expired. Every request goes through
 * getAuthHeader and send, or through XmlLoader. Actions such as follow, like and the creation menu
 * items update the caches either at once or after the server reports success, then post their
 * callbacks to the main thread.
 */
package com.obvotra.components.community;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obvotra.components.AppResources;
import com.obvotra.components.activities.NavigationDrawerActivity;
import com.obvotra.components.community.CommunityModels.Creation;
import com.obvotra.components.community.CommunityModels.TextClickListener;
import com.obvotra.components.community.CommunityModels.User;
import com.obvotra.components.dialogs.AlertDialogs;
import com.obvotra.components.home.BaseFragment;
import com.obvotra.components.images.GlideImageLoader;
import com.obvotra.components.net.HttpUtils;
import com.obvotra.components.net.NameValuePair;
import com.obvotra.components.net.ProgressListener;
import com.obvotra.components.net.Response;
import com.obvotra.components.net.ServerManager;
import com.obvotra.components.net.XmlLoader;
import com.obvotra.components.notifications.NotificationRegistrar;
import com.obvotra.components.utils.Listeners;
import com.obvotra.components.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The community hub (tabs: 0 explore, 1 followed users' creations, 2 my activity, 3 followed
 * activity, 4 own profile) and the shared community helpers: caches, the signed-in user's token,
 * requests to the community server, URL builders, parsing and the creation actions. Network calls
 * block; callers run them off the main thread.
 */
public class CommunityFragment extends BaseFragment {

    private static final String TAG = "CommunityFragment";

    /**
     * TTLs are in milliseconds and go to XmlLoader. NO_TTL, which is zero, is also used when a
     * caller passes a null ttl.
     */
    public static final long NO_TTL = 0L;
    public static final long TEN_MINUTES_TTL = 10 * 60 * 1000L;
    public static final long ONE_HOUR_TTL = 60 * 60 * 1000L;
    /**
     * A boxed Long, for the fetchWithAccessToken overloads that take a Long ttl.
     */
    public static final Long CACHE_TTL = TEN_MINUTES_TTL;

    /** Users by id; -1 holds the signed-in user. */
    public static Map<Integer, User> userCache = Collections.synchronizedMap(new HashMap<Integer, User>());
    /**
     * Keyed by creation id. fetchCreation fills it, getCreation reads it first, and toggleLike
     * does nothing for a creation that is not here.
     */
    public static Map<Integer, Creation> creationCache = Collections.synchronizedMap(new HashMap<Integer, Creation>());
    /**
     * Wrapped as a synchronized list because load() calls loadBlockedUsers from worker threads
     * while the UI may call blockUser.
     */
    public static List<Integer> blockedUserIds = Collections.synchronizedList(new ArrayList<Integer>());
    /**
     * Set before the list is filled, so the preferences are read at most once per process. Later
     * additions live in the list and are written back by blockUser.
     */
    private static boolean blockedLoaded = false;

    public static long lastNewActivity = 0;
    /**
     * When above zero, setTabTitles appends it to the activity tab's title.
     */
    public static int activityCount = 0;
    /**
     * Set to true after each follow or unfollow that succeeds; nothing shown here resets it.
     */
    public static boolean followChanged = false;
    /**
     * The like request waiting in the handler's queue. At most one is pending at a time, and
     * pendingLikeId names its creation.
     */
    public static Runnable pendingLikeRunnable;
    private static int pendingLikeId;
    /**
     * The time sign-in was last launched, used to drop repeated requests that come within two
     * seconds.
     */
    private static long signInRequestedAt = 0;

    private static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    /**
     * getCreation calls this synchronously with a cached creation, or on the main thread once
     * fetchCreation has stored it.
     */
    public interface CreationListener {
        void onCreationLoaded(Creation creation);
    }

    // ===== The hub

    private ViewPager pager;
    private TabLayout tabLayout;
    private CommunityPagerAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the block list from the preferences before any tab loads; later calls return at
        // once.
        loadBlockedUsers(getContext());
        // Without this flag, the fragment's onCreateOptionsMenu and onOptionsItemSelected would
        // never be called.
        setHasOptionsMenu(true);
    }

    /** The action bar's search opens the host's community search. */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(AppResources.MenuRes.community, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled only when the host is a NavigationDrawerActivity; any other item or host goes to
        // the default handling.
        if (item.getItemId() == AppResources.IdRes.community_search && getActivity() instanceof NavigationDrawerActivity) {
            ((NavigationDrawerActivity) getActivity()).openSearch();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.LayoutRes.user_creation_layout_social, container, false);
        pager = (ViewPager) view.findViewById(AppResources.IdRes.viewpager);
        // With five pages and a limit of 4, every page stays alive, so switching tabs never
        // recreates a fragment.
        pager.setOffscreenPageLimit(4);
        loadTabs();
        tabLayout = (TabLayout) view.findViewById(AppResources.IdRes.tabs);
        tabLayout.setupWithViewPager(pager);
        // setupWithViewPager rebuilds the tabs from the adapter's page titles, and
        // CommunityPagerAdapter supplies none, so the titles are set again here.
        setTabTitles();
        // Selecting any tab but explore while signed out asks for sign-in with request code -100.
        // Because requestAccessCode throttles itself, a quick swipe across several tabs opens only
        // one sign-in screen.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Every tab but explore belongs to the signed-in user.
                if (position > 0 && !isAuthenticated(getContext())) requestAccessCode(getActivity(), -100, null);
            }
        });
        return view;
    }

    /**
     * (Re)builds the tabs for whoever is signed in, on the same tab. Signed out, the tabs that need
     * an account hold an empty page and load nothing (selecting one asks for sign-in), and the hub
     * shows explore.
     */
    private void loadTabs() {
        String base = getServerUrl(getContext());
        boolean signedIn = isAuthenticated(getContext());
        // Signed out, the hub goes back to page 0. Signed in, it keeps the current page; for
        // example, a sign-in started from page 2 rebuilds the tabs and stays on 2.
        int tab = signedIn ? pager.getCurrentItem() : 0;
        // A new adapter replaces the old one, so the pager recreates every page and each feed is
        // built against the current sign-in state.
        adapter = new CommunityPagerAdapter(getChildFragmentManager());
        adapter.addFragment(feed(creationsExploreUrl(base), 0, AppResources.StringRes.explore_adapter_title,
                AppResources.StringRes.explore_adapter_description));
        // Plain Fragment placeholders keep the count at five, so tab indices, titles and changeTab
        // stay valid when signed out.
        adapter.addFragment(signedIn ? feed(creationsFollowedUrl(base), 1, AppResources.StringRes.follow_adapter_title,
                AppResources.StringRes.follow_adapter_description) : new Fragment());
        adapter.addFragment(signedIn ? activities(activityUrl(base), true) : new Fragment());
        adapter.addFragment(signedIn ? activities(followedActivityUrl(base), false) : new Fragment());
        adapter.addFragment(signedIn ? new ProfileFragment() : new Fragment());
        // The cast relies on page 2 being the TabActivityFragment created just above. Its count
        // updates run setTabTitles again to refresh the "(n)" suffix.
        if (signedIn) ((TabActivityFragment) adapter.getItem(2)).setCountListener(new Listeners.RefreshListener() {
            @Override
            public void onUpdate() {
                setTabTitles();
            }

            @Override
            public void setSwipeEnabled(boolean enabled) {
            }
        });
        pager.setAdapter(adapter);
        // The false flag jumps to the page without the scroll animation.
        pager.setCurrentItem(tab, false);
        setTabTitles();
    }

    /**
     * Mode 0 is explore and mode 1 is the followed feed. The empty-state strings are resolved now
     * through getString, so the fragment must be attached when this runs.
     */
    private Fragment feed(String url, int mode, int title, int description) {
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putInt("mode", mode);
        args.putString("empty_title", getString(title));
        args.putString("empty_description", getString(description));
        Fragment f = new ExploreFragment();
        f.setArguments(args);
        return f;
    }

    private Fragment activities(String url, boolean mine) {
        Bundle args = new Bundle();
        args.putString("url", url);
        // Under the same "mode" key that feed uses for an int, this stores a boolean: true for the
        // user's own activity, false for followed users' activity.
        args.putBoolean("mode", mine);
        Fragment f = new TabActivityFragment();
        f.setArguments(args);
        return f;
    }

    private void setTabTitles() {
        // It can be called from the count listener after the view or context is gone, hence the
        // guards. The loop also stops at the real tab count.
        if (tabLayout == null || getContext() == null) return;
        int[] titles = {AppResources.StringRes.tab_explore, AppResources.StringRes.tab_following,
                AppResources.StringRes.tab_activity, AppResources.StringRes.tab_followed_activity,
                AppResources.StringRes.tab_profile};
        for (int i = 0; i < titles.length && i < tabLayout.getTabCount(); i++) {
            String title = getString(titles[i]);
            // For example, an activityCount of 3 turns the tab_activity text into that text
            // followed by " (3)".
            if (i == 2 && activityCount > 0) title += " (" + activityCount + ")";
            tabLayout.getTabAt(i).setText(title);
        }
    }

    public void selectTab(int tab) {
        // Goes through the TabLayout, which moves the pager too, while changeTab below sets the
        // pager directly without animation. Out-of-range indices are ignored by both.
        if (tabLayout != null && tab >= 0 && tab < tabLayout.getTabCount()) tabLayout.getTabAt(tab).select();
    }

    public void changeTab(int tab) {
        // adapter is never null while pager is set, since onCreateView calls loadTabs right after
        // assigning pager.
        if (pager != null && tab >= 0 && tab < adapter.getCount()) pager.setCurrentItem(tab, false);
    }

    /** The tab on show, once it is added; else null. */
    private Fragment currentTab() {
        if (pager == null) return null;
        // The adapter's list holds the instances made in loadTabs. isAdded filters out any that
        // the pager has not attached yet.
        Fragment f = adapter.getItem(pager.getCurrentItem());
        return f.isAdded() ? f : null;
    }

    public void refreshCurrentTab() {
        Fragment f = currentTab();
        // Only pages that implement OnRefreshListener refresh; placeholders and other fragments
        // are left alone.
        if (f instanceof SwipeRefreshLayout.OnRefreshListener)
            ((SwipeRefreshLayout.OnRefreshListener) f).onRefresh();
    }

    /** Sign-in succeeded: the tabs load again for the signed-in user. */
    public void handleActivityResult(int resultCode, Intent data) {
        // Before the view exists there are no tabs to rebuild, and onCreateView will build them
        // with the new sign-in state anyway.
        if (pager == null) return;
        loadTabs();
    }

    /**
     * A result the host hands on (a screen a tab started through the activity, such as the avatar
     * picker's gallery and crop) goes to the current tab; results of a tab's own requests (the
     * fragment's index above the low 16 bits) reach it directly. A sign-in left without an account
     * goes back to explore.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment tab = currentTab();
        // 101 is the sign-in request sent by requestAccessCode, and it is checked first. For other
        // codes, a request made by a child fragment carries its index in the upper 16 bits (for
        // example 0x00010065), so the mask is non-zero and it is not forwarded a second time. Only
        // codes with a zero upper half go to the current tab.
        if (requestCode == 101) onAuthCancelled();
        else if ((requestCode & 0xffff0000) == 0 && tab != null) tab.onActivityResult(requestCode, resultCode, data);
    }

    /** Permission answers (the avatar picker asks to read the gallery) go to the current tab too. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment tab = currentTab();
        if (tab != null) tab.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onAuthCancelled() {
        // Runs only when no token is stored, so a sign-in that succeeded leaves the current tab as
        // it is.
        if (!isAuthenticated(getContext())) changeTab(0);
    }

    /**
     * Serves the fixed list that loadTabs built, handing out the same instance for a position each
     * time rather than a new one. It supplies no page titles.
     */
    public static class CommunityPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> fragments = new ArrayList<Fragment>();

        public CommunityPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment) {
            fragments.add(fragment);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    // ===== Server, token and requests

    public static String getServerUrl(Context context) {
        return ServerManager.getCommunityServer(context);
    }

    public static boolean isAuthenticated(Context context) {
        // Both null and an empty string count as signed out.
        String token = TokenStore.getAccessToken(context);
        return token != null && !token.equals("");
    }

    /** The Authorization header of the signed-in user, or null; an expired token is refreshed first when refresh is set. */
    public static LinkedHashMap<String, String> getAuthHeader(Context context, Bundle extras, boolean refresh) {
        String token = TokenStore.getAccessToken(context);
        if (token == null || token.equals("")) return null;
        // expires_in is in seconds and the request time is in milliseconds. For example, a request
        // at 1,000,000 ms with expires_in 3600 expires at 4,600,000 ms.
        long expiresAt = TokenStore.getRequestTime(context) + TokenStore.getExpiresIn(context) * 1000L;
        // A zero or negative expires_in means the lifetime is unknown, so the token is used as it
        // is. The refresh is a blocking POST, so any caller passing refresh must be off the main
        // thread.
        if (refresh && TokenStore.getExpiresIn(context) > 0 && expiresAt < System.currentTimeMillis()) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new NameValuePair("grant_type", "refresh_token"));
            params.add(new NameValuePair("refresh_token", TokenStore.getRefreshToken(context)));
            Response r = HttpUtils.post(tokenUrl(getServerUrl(context)), params, null, null, false);
            CommunityModels.AuthToken fresh = r == null ? null : parseJson(CommunityModels.AuthToken.class, r.getContent());
            // A failed refresh returns null, as if signed out, and the old token stays stored.
            if (fresh == null || fresh.accessToken == null) return null;
            // The new token is saved before use, so later calls compute the expiry from it.
            TokenStore.saveToken(context, fresh);
            token = fresh.accessToken;
        }
        LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Authorization", "Bearer " + token);
        return headers;
    }

    /** As getAuthHeader; when there is no token and ask is set, the sign-in screen is opened. */
    public static LinkedHashMap<String, String> authHeadersAsk(Activity activity, Bundle extras, Runnable unused,
                                                              int requestCode, boolean ask, boolean refresh) {
        LinkedHashMap<String, String> headers = getAuthHeader(activity, extras, refresh);
        // If ask is set, a missing or unrefreshable token opens sign-in and the caller still
        // receives null.
        if (headers == null && ask) requestAccessCode(activity, requestCode, extras);
        return headers;
    }

    /** Opens the sign-in screen for result 101; it answers request_code and the given extras. */
    public static void requestAccessCode(final Activity activity, final int requestCode, final Bundle extras) {
        // Calls within 2 s of the previous one are dropped; for example, a tab swipe and a like
        // tapped in the same second open one sign-in screen. A null activity is ignored.
        if (activity == null || System.currentTimeMillis() - signInRequestedAt < 2000) return;
        signInRequestedAt = System.currentTimeMillis();
        // Posted to the UI thread so that worker threads, such as postForm or
        // fetchWithAccessToken, can also ask for sign-in.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(activity, SignInActivity.class);
                if (extras != null) i.putExtras(extras);
                i.putExtra("request_code", requestCode);
                // request_code travels inside the intent so the caller can tell which action asked
                // for sign-in. The activity result itself always arrives as 101, which
                // onActivityResult checks.
                activity.startActivityForResult(i, 101);
            }
        });
    }

    /** Keeps the token the sign-in screen returned, then runs ok (or err) on the main thread. */
    public static void verifyAuthenticationResult(final Activity activity, final Runnable ok, final Runnable err,
                                                  final Intent data) {
        // A null intent, or a token that fails to parse or lacks accessToken, leads to err and
        // stores nothing.
        final CommunityModels.AuthToken token = data == null ? null
                : parseJson(CommunityModels.AuthToken.class, data.getStringExtra("token"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean saved = token != null && token.accessToken != null;
                if (saved) {
                    TokenStore.saveToken(activity, token);
                    // -1 is the signed-in user's slot. Dropping it, together with the shared
                    // profile, makes screens load the new account instead of showing an earlier
                    // one.
                    userCache.remove(-1);
                    ProfileFragment.sharedProfile = null;
                }
                Runnable next = saved ? ok : err;
                if (next != null) activity.runOnUiThread(next);
            }
        }).start();
    }

    public static void logout(final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Unregistering runs before TokenStore is cleared, on the same worker thread, so
                // the two steps always happen in that order.
                NotificationRegistrar.unregisterCommunityAppInDevice(activity);
                TokenStore.clearAll(activity);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Once the token is gone, the caches, the host's header and the hub's tabs
                        // forget the user (tabs that reload earlier would find no token and ask to sign in).
                        userCache.clear();
                        creationCache.clear();
                        ProfileFragment.sharedProfile = null;
                        if (activity instanceof NavigationDrawerActivity) ((NavigationDrawerActivity) activity).onAuthChanged();
                        if (activity instanceof FragmentActivity)
                            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
                                if (f instanceof CommunityFragment && f.getView() != null) ((CommunityFragment) f).loadTabs();
                    }
                });
            }
        }).start();
        // Shown at once, before the worker has finished clearing the token.
        Toast.makeText(activity, AppResources.StringRes.signed_out, Toast.LENGTH_SHORT).show();
    }

    /**
     * Both shortcuts use request code -100. The second one never forces sign-in.
     */
    public static String fetchWithAccessToken(Activity activity, Bundle extras, String url, Long ttl, boolean force) {
        return fetchWithAccessToken(activity, url, extras, null, -100, ttl, force);
    }

    public static String fetchWithAccessToken(Activity activity, Bundle extras, String url, Long ttl) {
        return fetchWithAccessToken(activity, url, extras, null, -100, ttl, false);
    }

    /** GETs url with the user's token through the TTL cache; force requires a signed-in user (else sign-in opens, null). */
    public static String fetchWithAccessToken(Activity activity, String url, Bundle extras, Runnable unused,
                                              int requestCode, Long ttl, boolean force) {
        // A null activity returns null before any token is read.
        if (activity == null) return null;
        LinkedHashMap<String, String> headers = force ? authHeadersAsk(activity, extras, null, requestCode, true, true)
                : getAuthHeader(activity, extras, true);
        // Without force, a missing token does not stop the request: it goes out with no header, so
        // public feeds still load when signed out.
        if (force && headers == null) return null;
        return load(activity, url, headers, ttl == null ? NO_TTL : ttl);
    }

    /**
     * This variant takes a Context and cannot open sign-in, so force only chooses between
     * returning null and making an anonymous load.
     */
    public static String fetchWithAccessTokenContext(Context context, String url, Bundle extras, long ttl, boolean force) {
        LinkedHashMap<String, String> headers = getAuthHeader(context, extras, true);
        if (force && headers == null) return null;
        return load(context, url, headers, ttl);
    }

    private static String load(Context context, String url, LinkedHashMap<String, String> headers, long ttl) {
        // Makes sure blockedUserIds is in memory before any community response comes back.
        loadBlockedUsers(context);
        return new XmlLoader(context).loadXmlWithHeaders(url, headers, ttl);
    }

    /** POSTs a form with the user's token off the main thread; ok or err runs on the main thread. */
    public static void postForm(final Activity activity, final String url, final List<NameValuePair> params,
                                final Runnable ok, final Runnable err, final int requestCode, final Bundle extras) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // On a worker thread, so the token refresh may block. When authHeadersAsk returns
                // null it has already asked for sign-in, the POST is skipped and err runs.
                LinkedHashMap<String, String> headers = authHeadersAsk(activity, extras, null, requestCode, true, true);
                // Success means the body parses as a SuccessResponse with success true. Any other
                // answer, including a body that is not that JSON, counts as failure.
                boolean success = headers != null && isSuccess(HttpUtils.post(url, params, null, headers));
                Runnable next = success ? ok : err;
                if (next != null) activity.runOnUiThread(next);
            }
        }).start();
    }

    public static void postForm(Activity activity, String url, List<NameValuePair> params, Runnable ok) {
        postForm(activity, url, params, ok, null, -100, null);
    }

    /** Blocking: POSTs with the user's token and reports upload progress. */
    public static boolean postForm(Activity activity, String url, List<NameValuePair> params, ProgressListener listener) {
        // Must be called off the main thread, because both the refresh and the upload block.
        LinkedHashMap<String, String> headers = authHeadersAsk(activity, null, null, -100, true, true);
        return headers != null && isSuccess(HttpUtils.post(url, params, listener, headers));
    }

    /** The token is read at once (a sign-out may follow), the POST is sent off the main thread. */
    public static void postInBackground(final Context context, final String url, final List<NameValuePair> params) {
        // With refresh false, nothing blocks on the calling thread, and an expired token is sent
        // as it is.
        final LinkedHashMap<String, String> headers = getAuthHeader(context, null, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (headers != null) HttpUtils.post(url, params, null, headers);
            }
        }).start();
    }

    /**
     * Only "DELETE" gets special treatment; any other method string is sent as a POST. When signed
     * out it returns false without a request and never asks for sign-in.
     */
    private static boolean send(Context context, String method, String url, List<NameValuePair> params) {
        LinkedHashMap<String, String> headers = getAuthHeader(context, null, true);
        if (headers == null) return false;
        return isSuccess(method.equals("DELETE") ? HttpUtils.delete(url, params, headers)
                : HttpUtils.post(url, params, null, headers));
    }

    private static boolean isSuccess(Response r) {
        CommunityModels.SuccessResponse s = r == null ? null : parseJson(CommunityModels.SuccessResponse.class, r.getContent());
        return s != null && s.success;
    }

    // ===== URLs

    private static String api(String base) {
        // Every API path hangs off base + "/api/v1"; the token and featured URLs do not.
        return base + "/api/v1";
    }

    public static String tokenUrl(String base) { return base + "/oauth/token"; }
    public static String featuredFirstPageUrl(Context context) { return getServerUrl(context) + "/featured/creations"; }
    public static String creationsExploreUrl(String base) { return api(base) + "/creations"; }
    public static String creationsFollowedUrl(String base) { return api(base) + "/me/feed"; }
    public static String creationsUrl(String base) { return api(base) + "/me/creations"; }
    public static String userCreationsUrl(String base, int id) { return api(base) + "/users/" + id + "/creations"; }
    public static String creationUrl(String base, int id) { return api(base) + "/creations/" + id; }
    public static String creationRefiltersUrl(String base, int id) { return creationUrl(base, id) + "/refilters"; }
    public static String creationLikeUrl(String base, int id) { return creationUrl(base, id) + "/likes"; }
    public static String creationCommentUrl(String base, int id) { return creationUrl(base, id) + "/comments"; }
    public static String updateCreationUrl(String base, int id) { return creationUrl(base, id) + "/update"; }
    public static String reportCreationUrl(String base, int id) { return creationUrl(base, id) + "/report"; }
    public static String newCreationUrl(String base) { return api(base) + "/creations"; }
    public static String searchCreationsUrl(String base, String tag) { return api(base) + "/tags/" + Uri_encode(tag) + "/creations"; }
    public static String searchTagsUrl(String base, String q) { return api(base) + "/search/tags/" + Uri_encode(q); }
    public static String searchUsersUrl(String base, String q) { return api(base) + "/search/users/" + Uri_encode(q); }
    public static String userProfileUrl(String base, int id) { return api(base) + "/users/" + id; }
    public static String myProfileUrl(String base) { return api(base) + "/me"; }
    public static String userFollowingsUrl(String base, int id) { return userProfileUrl(base, id) + "/followings"; }
    public static String userFollowersUrl(String base, int id) { return userProfileUrl(base, id) + "/followers"; }
    public static String followUrl(String base, int id) { return userProfileUrl(base, id) + "/follow"; }
    public static String profileImageUrl(String base, int id) { return userProfileUrl(base, id) + "/image"; }
    public static String updateUserUrl(String base) { return myProfileUrl(base) + "/update"; }
    public static String updatePasswordUrl(String base) { return myProfileUrl(base) + "/password"; }
    public static String activityUrl(String base) { return api(base) + "/activities"; }
    public static String followedActivityUrl(String base) { return activityUrl(base) + "/following"; }
    public static String addDeviceUrl(String base) { return myProfileUrl(base) + "/devices"; }
    public static String removeDeviceUrl(String base) { return addDeviceUrl(base) + "/remove"; }

    /**
     * Pages are numbered. For example, pageQueryWithSize(2, 20) gives "?page=2&per_page=20", which
     * is appended to a path that has no query yet.
     */
    public static String pageQuery(int page) {
        return "?page=" + page;
    }

    public static String pageQueryWithSize(int page, int size) {
        return pageQuery(page) + "&per_page=" + size;
    }

    /**
     * A null value becomes an empty segment, so searchTagsUrl(base, null) ends in "/search/tags/".
     * A space is encoded as %20.
     */
    private static String Uri_encode(String s) {
        return android.net.Uri.encode(s == null ? "" : s);
    }

    // ===== Parsing

    /** Only @Expose fields are read (BaseEffect.title and Creation.title2 both map to "title"); null on error. */
    public static <T> T parseJson(Class<T> type, String json) {
        // Null or empty input returns null without calling Gson. Malformed JSON is logged and also
        // returns null, so callers treat both cases as failure.
        if (json == null || json.equals("")) return null;
        try {
            return gson.fromJson(json, type);
        } catch (RuntimeException e) {
            Utils.logErrorWithThrowable(TAG, "parse " + type.getSimpleName(), e);
            return null;
        }
    }

    /**
     * Like the other list parsers, it returns null both on a parse error and when success is
     * false. An empty list means the server answered but had nothing to return.
     */
    public static List<Creation> parseCreationList(String json) {
        CommunityModels.CreationsResponse r = parseJson(CommunityModels.CreationsResponse.class, json);
        return r != null && r.success ? r.creations : null;
    }

    public static List<User> parseUserList(String json) {
        CommunityModels.UsersResponse r = parseJson(CommunityModels.UsersResponse.class, json);
        return r != null && r.success ? r.users : null;
    }

    public static User parseUserResponse(String json) {
        CommunityModels.ProfileResponse r = parseJson(CommunityModels.ProfileResponse.class, json);
        return r != null && r.success ? r.profile : null;
    }

    public static List<CommunityModels.Tag> parseTagList(String json) {
        CommunityModels.TagsResponse r = parseJson(CommunityModels.TagsResponse.class, json);
        return r != null && r.success ? r.tags : null;
    }

    public static List<CommunityModels.Comment> parseCommentList(String json) {
        CommunityModels.CommentsResponse r = parseJson(CommunityModels.CommentsResponse.class, json);
        return r != null && r.success ? r.comments : null;
    }

    /** The likers of a creation. */
    public static List<CommunityModels.Liker> parseLikerList(String json) {
        CommunityModels.LikesResponse r = parseJson(CommunityModels.LikesResponse.class, json);
        return r != null && r.success ? r.likes : null;
    }

    // ===== Actions

    public static void followUser(Activity activity, int userId, Runnable ok, Runnable err) {
        changeFollow(activity, userId, true, ok, err);
    }

    /**
     * The unfollow goes ahead only after the user confirms; cancelling runs neither ok nor err.
     */
    public static void confirmUnfollow(final Activity activity, final int userId, final Runnable ok, final Runnable err) {
        new AlertDialog.Builder(activity)
                .setMessage(AppResources.StringRes.unfollow)
                .setPositiveButton(AppResources.StringRes.unfollow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changeFollow(activity, userId, false, ok, err);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static void changeFollow(final Activity activity, final int userId, final boolean follow,
                                     final Runnable ok, final Runnable err) {
        // When signed out, it opens sign-in and returns without calling ok or err.
        if (!isAuthenticated(activity)) {
            requestAccessCode(activity, -100, null);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The same URL serves both: POST follows and DELETE unfollows.
                boolean done = send(activity, follow ? "POST" : "DELETE", followUrl(getServerUrl(activity), userId), null);
                if (done) {
                    User user = userCache.get(userId);
                    // The cached user changes only when its flag differs, so a repeated follow
                    // does not count twice. For example, followerCount 10 with following false
                    // becomes following true and 11.
                    if (user != null && user.following != follow) {
                        user.following = follow;
                        user.followerCount += follow ? 1 : -1;
                    }
                    User me = userCache.get(-1);
                    if (me != null) me.followingCount += follow ? 1 : -1;
                    followChanged = true;
                }
                Runnable next = done ? ok : err;
                if (next != null) activity.runOnUiThread(next);
            }
        }).start();
    }

    /**
     * Flips the like at once in the cache and sends it after a second through pendingLikeRunnable,
     * so a quick second tap cancels the first without a request; a pending like of another creation
     * is sent straight away.
     */
    public static void toggleLike(final Activity activity, Runnable done, final int creationId, Handler handler) {
        final Creation creation = creationCache.get(creationId);
        // A creation that is not cached is ignored, so the caller must have loaded it first, for
        // example through getCreation.
        if (creation == null) return;
        if (!isAuthenticated(activity)) {
            requestAccessCode(activity, -100, null);
            return;
        }
        // The change is optimistic. For example, likeCount 7 while not liked becomes liked and 8,
        // before any request.
        creation.hasLiked = !creation.hasLiked;
        creation.likeCount += creation.hasLiked ? 1 : -1;
        User me = userCache.get(-1);
        if (me != null) {
            if (creation.likes == null) creation.likes = new ArrayList<CommunityModels.Liker>();
            // Walks backwards so that removing an entry does not skip the next one. Every entry
            // for the signed-in user goes, and one is added back at the end if the creation is now
            // liked.
            for (int i = creation.likes.size() - 1; i >= 0; i--)
                if (creation.likes.get(i).id == me.id) creation.likes.remove(i);
            if (creation.hasLiked) creation.likes.add(new CommunityModels.Liker(me.id, me.username, me.name, me.image));
        }
        // done runs before any request, so the screen shows the flip at once.
        if (done != null) done.run();
        if (pendingLikeRunnable != null) {
            handler.removeCallbacks(pendingLikeRunnable);
            Runnable previous = pendingLikeRunnable;
            pendingLikeRunnable = null;
            // A pending like for the same creation is cancelled and nothing new is queued: two
            // quick taps end in the starting state with no request. A pending like for another
            // creation is sent now, and this one is queued after it.
            if (pendingLikeId == creationId) return;
            previous.run();
        }
        // The state is captured now, so the delayed send posts or deletes according to this tap.
        final boolean liked = creation.hasLiked;
        pendingLikeId = creationId;
        pendingLikeRunnable = new Runnable() {
            @Override
            public void run() {
                // Clears the slot only while it still names this runnable. When it runs as
                // previous above, the slot has already been emptied or taken by the next like.
                if (pendingLikeRunnable == this) pendingLikeRunnable = null;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A creation whose user names a server is liked on that server; otherwise
                        // the configured community server is used.
                        String server = creation.user != null && creation.user.server != null ? creation.user.server : getServerUrl(activity);
                        if (!send(activity, liked ? "POST" : "DELETE", creationLikeUrl(server, creationId), null))
                            Utils.logError(TAG, "like not sent for " + creationId);
                    }
                }).start();
            }
        };
        // Runs on the handler's looper after one second, and the request itself goes out on a new
        // thread.
        handler.postDelayed(pendingLikeRunnable, 1000L);
    }

    public static void getCreation(final Activity activity, final int creationId, final CreationListener listener,
                                   final Runnable err) {
        final Creation cached = creationCache.get(creationId);
        // A cached creation is delivered synchronously on the caller's thread, and no request is
        // made.
        if (cached != null) {
            listener.onCreationLoaded(cached);
            return;
        }
        fetchCreation(activity, creationId, new Runnable() {
            @Override
            public void run() {
                listener.onCreationLoaded(creationCache.get(creationId));
            }
        }, err);
    }

    public static void fetchCreation(final Activity activity, final int creationId, final Runnable ok, final Runnable err) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Not forced, so when signed out the creation is fetched without a token rather
                // than asking for sign-in.
                String response = fetchWithAccessToken(activity, null, creationUrl(getServerUrl(activity), creationId), NO_TTL, false);
                CommunityModels.CreationResponse r = parseJson(CommunityModels.CreationResponse.class, response);
                boolean found = r != null && r.success && r.creation != null;
                if (found) {
                    creationCache.put(creationId, r.creation);
                    // The owner is cached too, so getCreationOwner can find it by id.
                    if (r.creation.user != null) userCache.put(r.creation.user.id, r.creation.user);
                }
                Runnable next = found ? ok : err;
                if (next != null) activity.runOnUiThread(next);
            }
        }).start();
    }

    public static void showCommentDialog(Activity activity, int creationId, Runnable onDismiss) {
        new CommentDialog(activity, creationId, onDismiss).show();
    }

    public static void shareCreation(Activity activity, String link, String id) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, link);
        // The link is sent as plain text through a chooser with no title.
        activity.startActivity(Intent.createChooser(share, null));
    }

    // ===== Refilter mode (prefs refilter_*)

    public static boolean isRefilterMode(Context context) {
        // Refilter mode is on while the refilter_type preference exists, whatever its value.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("refilter_type", null) != null;
    }

    /** A new photo is about to be picked: the photo of an earlier refilter is forgotten. */
    public static void preparePhotoPick(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("refilter_path").apply();
    }

    public static void exitRefilterModeThen(Activity activity, Runnable then) {
        // The four refilter keys are removed in one edit. apply() writes to disk later, but the
        // in-memory preferences change at once, so isRefilterMode is already false when then runs.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("refilter_type")
                .remove("refilter_original").remove("refilter_path").remove("refilter_id").apply();
        if (then != null) then.run();
    }

    /** In refilter mode, asks whether to leave it (then run) or stay (refilterRun); otherwise runs run. */
    public static void confirmExitRefilterMode(final Activity activity, final Runnable run, final Runnable refilterRun) {
        if (!isRefilterMode(activity)) {
            // Outside refilter mode, run is called directly and so must be non-null.
            run.run();
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(AppResources.StringRes.exit_refilter_mode)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitRefilterModeThen(activity, run);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel leaves the preferences as they are and runs refilterRun instead.
                        if (refilterRun != null) refilterRun.run();
                    }
                })
                .show();
    }

    // ===== UI helpers

    /** The part start..end of text is clickable and tells callback that part. */
    public static SpannableString createClickableSpan(final String text, final int start, final int end, boolean bold,
                                                      final boolean underline, final TextClickListener callback, final int color) {
        // start and end are indices into text. For example, text "bob hi" with 0 and 3 makes "bob"
        // clickable, and callback receives "bob". A color of 0 keeps the paint's own colour.
        SpannableString s = new SpannableString(text);
        s.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (callback != null) callback.onTextClicked(text.substring(start, end));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                if (color != 0) ds.setColor(color);
                ds.setUnderlineText(underline);
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (bold) s.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /** "username text": the name opens the profile, the text tells callback. */
    public static TextView createCommentView(final Activity activity, String text, final String username, final int userId,
                                             TextClickListener callback, int color) {
        int nameColor = color != 0 ? color : ContextCompat.getColor(activity, AppResources.ColorRes.primary_color);
        // The span covers the name but not the trailing space. With a null username the text is
        // "null " and the length 4 covers "null".
        SpannableString name = createClickableSpan(username + " ", 0, username == null ? 4 : username.length(), true, false,
                new TextClickListener() {
                    @Override
                    public void onTextClicked(String message) {
                        openUserProfile(activity, userId, username);
                    }
                }, nameColor);
        String body = text == null ? "" : text;
        TextView tv = new TextView(activity);
        // The body is a second clickable span in black. LinkMovementMethod is what makes both
        // spans react to taps.
        tv.setText(TextUtils.concat(name, createClickableSpan(body, 0, body.length(), false, false, callback,
                ContextCompat.getColor(activity, AppResources.ColorRes.black))));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        return tv;
    }

    /** prefix, then text in which each @name opens that user's search (or tells callback). */
    public static CharSequence buildCommentSpans(final Activity activity, SpannedString prefix, String text, TextClickListener callback) {
        SpannableStringBuilder b = new SpannableStringBuilder(prefix);
        // offset shifts match positions from text into the builder. For example, a prefix of
        // length 5 and "@ann" at 0 give a span from 5 to 9.
        int offset = b.length();
        b.append(text == null ? "" : text);
        // Null text or a null activity returns the prefix and text without any links.
        if (text == null || activity == null) return b;
        // A mention is @ followed by letters, digits, underscores or dots. The @ is dropped from
        // the name that is passed on.
        Matcher m = Pattern.compile("@[\\w.]+").matcher(text);
        while (m.find()) {
            final String mention = m.group().substring(1);
            final TextClickListener cb = callback;
            b.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (cb != null) cb.onTextClicked(mention);
                    else activity.startActivity(new Intent(activity, ExploreActivity.class)
                            .putExtra("url", searchCreationsUrl(getServerUrl(activity), mention))
                            .putExtra("title", "@" + mention));
                }
            }, offset + m.start(), offset + m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return b;
    }

    /** A comment's text as the server keeps it. */
    public static String escapeMentions(String text) {
        return text == null ? "" : text.trim();
    }

    public static CharSequence buildLikesText(final Activity activity, Creation creation) {
        SpannableStringBuilder b = new SpannableStringBuilder();
        // Without a likes list the result is empty.
        if (creation.likes == null) return b;
        int color = ContextCompat.getColor(activity, AppResources.ColorRes.primary_color);
        for (final CommunityModels.Liker liker : creation.likes) {
            if (b.length() > 0) b.append(", ");
            // Liker names are joined by ", " and each opens that user's profile; for example, ann
            // and bob give "ann, bob".
            b.append(createClickableSpan(liker.username, 0, liker.username.length(), true, false, new TextClickListener() {
                @Override
                public void onTextClicked(String message) {
                    openUserProfile(activity, liker.id, liker.username);
                }
            }, color));
        }
        return b;
    }

    public static void showCreatedWith(Activity activity, TextView view, String effname, String app, String effectInstanceId) {
        // A missing effect name hides the view entirely instead of leaving an empty line.
        if (effname == null || effname.equals("")) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(effname);
        }
    }

    public static User getCreationOwner(Creation creation) {
        // Falls back to the user cache, by userId, when the creation carries no embedded user; the
        // result may still be null.
        if (creation.user != null) return creation.user;
        return userCache.get(creation.userId);
    }

    public static void openUserProfile(Activity activity, int id, String username) {
        if (activity == null) return;
        Intent i = new Intent(activity, ProfileActivity.class);
        i.putExtra("id", id);
        i.putExtra("name", username);
        activity.startActivityForResult(i, 110);
    }

    public static void loadProfileAvatar(Context context, String url, String updatedAt, ImageView view, boolean continuity) {
        // "None" is treated the same as a missing image and shows default_profile.
        if (url == null || url.equals("") || url.equals("None")) {
            view.setImageResource(AppResources.DrawableRes.default_profile);
            return;
        }
        // The hash of updatedAt, or 0 without one, is passed as the signature, so a changed time
        // leads to a different signed load.
        GlideImageLoader.loadImageSigned(context, url, view, updatedAt == null ? 0 : updatedAt.hashCode(),
                ContextCompat.getDrawable(context, AppResources.DrawableRes.default_profile), continuity);
    }

    /** "5 minutes ago" for a yyyy-MM-dd'T'HH:mm:ss UTC time (any suffix ignored), or null. */
    public static String timeAgo(Context context, String time) {
        // A shorter string cannot hold the pattern. Only the first 19 characters, up to the
        // seconds, are parsed, so fractions and zone suffixes are cut off.
        if (time == null || time.length() < 19) return null;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // Relative to now, at a granularity of minutes.
            return DateUtils.getRelativeTimeSpanString(f.parse(time.substring(0, 19)).getTime(),
                    System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
        } catch (ParseException e) {
            return null;
        }
    }

    public static void startActivityWithSharedElements(Activity activity, Intent intent, int requestCode, View v1,
                                                       String name1, View v2, String name2) {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                Pair.create(v1, name1), Pair.create(v2, name2));
        ActivityCompat.startActivityForResult(activity, intent, requestCode, options.toBundle());
    }

    public static void startWithTransition(Activity activity, Intent intent, View view, String name) {
        ActivityCompat.startActivity(activity, intent,
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, name).toBundle());
    }

    /** A notification about a follow opens the follower's profile; any other opens the creation. */
    public static void startCreationFromNotification(Activity activity, CommunityModels.Ownership ownership, View view,
                                                     String name, String thumb) {
        // The constant comes first in each comparison, so a null type does not throw and falls
        // through to the creation branch, which opens recipientId.
        if ("follow".equalsIgnoreCase(ownership.type) || "user".equalsIgnoreCase(ownership.type)) {
            openUserProfile(activity, ownership.ownerId, null);
            return;
        }
        Intent i = new Intent(activity, CreationImageActivity.class);
        i.putExtra("creation_id", ownership.recipientId);
        i.putExtra("thumb", thumb);
        // With a view, a shared-element transition under name is used; without one, a plain start.
        if (view != null) startWithTransition(activity, i, view, name);
        else activity.startActivity(i);
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null)
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    public static void showInfoDialog(Activity activity, String title, String message) {
        AlertDialogs.showInfoDialog(activity, AppResources.StyleRes.Theme_AlertDialogStyle, title, message, true);
    }

    // ===== Blocked users (prefs block_users, comma separated)

    private static void loadBlockedUsers(Context context) {
        if (blockedLoaded || context == null) return;
        blockedLoaded = true;
        // For example, "3,17," gives 3 and 17, and the empty last piece is skipped. Each piece
        // goes through parseIntOrDefault with default 0.
        for (String s : PreferenceManager.getDefaultSharedPreferences(context).getString("block_users", "").split(",")) {
            if (!s.isEmpty()) blockedUserIds.add(Utils.parseIntOrDefault(s, 0));
        }
    }

    private static void blockUser(Context context, int userId) {
        loadBlockedUsers(context);
        // A duplicate id is not added again. The whole list is then written back joined by commas;
        // for example, [3, 17] becomes "3,17".
        if (!blockedUserIds.contains(userId)) blockedUserIds.add(userId);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("block_users", TextUtils.join(",", blockedUserIds)).apply();
    }

    // ===== The actions menu of a creation

    public abstract static class CreationActionItem {
        /**
         * name is the label shown in the actions list.
         */
        protected final Activity activity;
        public final String name;

        CreationActionItem(Activity activity, String name) {
            this.activity = activity;
            this.name = name;
        }

        public abstract void run();

        /** Runs a request off the main thread; then on the main thread ok, or a short error message. */
        void request(final String method, final String url, final List<NameValuePair> params, final Runnable ok) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // send never asks for sign-in, so being signed out counts as a failure and
                    // shows the error toast.
                    final boolean done = send(activity, method, url, params);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // ok runs only on success. A failure shows error_short whether or not
                            // an ok was given.
                            if (done && ok != null) ok.run();
                            else if (!done) Toast.makeText(activity, AppResources.StringRes.error_short, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }).start();
        }
    }

    public static class DeleteCreationItem extends CreationActionItem {
        private final int creationId;
        private final Runnable onDeleted;

        public DeleteCreationItem(Activity activity, String name, int creationId, Runnable onDeleted) {
            super(activity, name);
            this.creationId = creationId;
            this.onDeleted = onDeleted;
        }

        @Override
        public void run() {
            // onDeleted runs only after the server confirms the delete.
            request("DELETE", creationUrl(getServerUrl(activity), creationId), null, onDeleted);
        }
    }

    public static class BlockUserItem extends CreationActionItem {
        private final int userId;
        private final Runnable onBlocked;

        public BlockUserItem(Activity activity, String name, int userId, Runnable onBlocked) {
            super(activity, name);
            this.userId = userId;
            this.onBlocked = onBlocked;
        }

        @Override
        public void run() {
            // A local action only: the id is stored in the preferences and no request is sent.
            blockUser(activity, userId);
            if (onBlocked != null) onBlocked.run();
        }
    }

    public static class ReportInappropriateItem extends CreationActionItem {
        private final int creationId;

        public ReportInappropriateItem(Activity activity, String name, int creationId) {
            super(activity, name);
            this.creationId = creationId;
        }

        @Override
        public void run() {
            // Nothing follows a successful report; a failure shows the error toast.
            request("POST", reportCreationUrl(getServerUrl(activity), creationId), null, null);
        }
    }

    public static class PrivacyPolicyItem extends CreationActionItem {
        public PrivacyPolicyItem(Activity activity, String name) {
            super(activity, name);
        }

        @Override
        public void run() {
            showInfoDialog(activity, name, activity.getString(AppResources.StringRes.license_terms));
        }
    }

    public static class AllowRefilterItem extends CreationActionItem {
        private final Creation creation;

        public AllowRefilterItem(Activity activity, String name, Creation creation) {
            super(activity, name);
            this.creation = creation;
        }

        @Override
        public void run() {
            // The new value is the opposite of the current flag, and it is stored only after the
            // server confirms, so a failure leaves it unchanged. For example, allowRefilter false
            // sends "true".
            final boolean allow = !creation.allowRefilter;
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new NameValuePair("creation[allow_refilter]", Boolean.toString(allow)));
            request("POST", updateCreationUrl(getServerUrl(activity), creation.id), params, new Runnable() {
                @Override
                public void run() {
                    creation.allowRefilter = allow;
                }
            });
        }
    }

    /**
     * A click listener that lists the actions: the owner gets delete and the refilter switch,
     * others block and report; everyone the licence.
     */
    public static Object buildCreationActionsDialog(final Activity activity, DeleteCreationItem delete, BlockUserItem block,
                                                    ReportInappropriateItem report, PrivacyPolicyItem privacy,
                                                    AllowRefilterItem allowRefilter, CreationListAdapter.ListMode mode,
                                                    int ownerId) {
        User me = userCache.get(-1);
        // mode_my_profile counts as owned without comparing ids. Otherwise the cached signed-in
        // user must match ownerId, so with no user cached every creation is treated as someone
        // else's.
        boolean mine = mode == CreationListAdapter.ListMode.mode_my_profile || (me != null && me.id == ownerId);
        final List<CreationActionItem> items = new ArrayList<CreationActionItem>();
        if (mine) {
            // delete, report and privacy are added as given, while allowRefilter and block are
            // skipped when null.
            items.add(delete);
            if (allowRefilter != null) items.add(allowRefilter);
        } else {
            if (block != null) items.add(block);
            items.add(report);
        }
        items.add(privacy);
        final String[] names = new String[items.size()];
        // The names are taken once, here. The index the dialog returns maps straight back into
        // items.
        for (int i = 0; i < names.length; i++) names[i] = items.get(i).name;
        // Returned as Object, so callers cast it to View.OnClickListener before use.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(activity).setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        items.get(which).run();
                    }
                }).show();
            }
        };
    }
}
