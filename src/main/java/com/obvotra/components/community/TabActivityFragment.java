/*
 * Shows a paged, pull-to-refresh list of community activity entries (creations, refilters, likes,
 * comments and follows) fetched from a URL passed in the fragment arguments. onCreateView reads
 * the arguments, wires the swipe container and retry view, and builds an ActivityAdapter. The
 * adapter's loadPage fetches one page of JSON, resolves each entry's trackable, owner and
 * recipient through the shared CommunityFragment user and creation caches, and drops entries from
 * blocked users. Binding turns each entry into an avatar, an optional thumbnail and a sentence
 * with a clickable user name, and taps go through ActivityTouchListener to a profile or to
 * CreationImageActivity, whose result can trigger a refresh. In my-profile mode the first loaded
 * page is also compared with a saved timestamp to count new activities aimed at the signed-in
 * profile, and that count is reported to a listener.
 */
package com.obvotra.components.community;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvotra.components.AppResources;
import com.obvotra.components.images.GlideImageLoader;
import com.obvotra.components.net.InternetUtils;
import com.obvotra.components.net.ServerManager;
import com.obvotra.components.utils.AnalyticsTracker;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.Listeners;
import com.obvotra.components.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the swipe refresh callback and two CommunityModels callbacks: onComplete only redraws
 * the current adapter, and onSignedIn does nothing.
 */
public class TabActivityFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener,
        CommunityModels.Completable,
        CommunityModels.SignInListener {

    /**
     * Base endpoint for activity pages, taken from the "url" argument; loadPage appends the page
     * query and "&with_refilter=true" to it.
     */
    private String url;
    /**
     * Current adapter, replaced on every clearAndRebuildAdapter, so callbacks read this field each
     * time instead of keeping their own reference.
     */
    private ActivityAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private View waitProgress;
    private View emptyView;
    private View refreshLayout;

    /**
     * When true, analytics log tab_activity_me and onFirstPageLoaded counts new activities.
     * readArguments overwrites it from the "mode" argument, which reads as false when an argument
     * Bundle exists but lacks that key.
     */
    private boolean myProfileMode = true;

    /**
     * Notified after onFirstPageLoaded stores a new activity count; while it is null the count is
     * neither saved nor published.
     */
    private Listeners.RefreshListener countListener;

    @Override
    public void onComplete() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Maps an entry's type and key to the verb resource: "Creation" gives has_refiltered when the
     * key is "creation.refilter" and has_published otherwise, while "Like", "Follower" and
     * "Comment" each have their own verb. Any other type yields an empty verb, which leaves two
     * spaces in the sentence.
     */
    private String getActivityVerb(String trackable_type, String activity_key) {
        return trackable_type.equals("Creation") ?
                activity_key.equals("creation.refilter") ?
                        getResources().getString(AppResources.StringRes.has_refiltered) :
                        getResources().getString(AppResources.StringRes.has_published) :
                trackable_type.equals("Like") ?
                    getResources().getString(AppResources.StringRes.has_liked) :
                        trackable_type.equals("Follower") ?
                        getResources().getString(AppResources.StringRes.has_followed) :
                        trackable_type.equals("Comment") ?
                        getResources().getString(AppResources.StringRes.has_commented) :
                        "";
    }

    /**
     * Builds "<user> <verb> <destiny>." with only the user name turned into a clickable span
     * coloured primary_color. For example owner u1, the has_liked text and destiny "\"Sunset\""
     * give u1, a space, the verb, a space, then "Sunset" in quotes and a full stop. Without a
     * context the name stays plain text.
     */
    private CharSequence buildSpannableText(Context context, String user, String destiny, String activity_verb) {
        SpannableString spannableUser;
        if (context != null) {
            int color;

            // The theme-aware getColor overload exists only from API 23, so older devices use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) color = context.getResources().getColor(AppResources.ColorRes.primary_color, null);
            else color = context.getResources().getColor(AppResources.ColorRes.primary_color);

            spannableUser = CommunityFragment.createClickableSpan(user,0, user.length(), false, false, null, color);
        } else spannableUser = new SpannableString(user);
        String middle = " " + activity_verb + " ";
        return TextUtils.concat(spannableUser, middle + destiny + ".");
    }

    /**
     * Follow entries name the followed user by looking up destiny_userId in the user cache. When
     * no cached user with a username exists for that id, which includes the -100 default left by a
     * failed cast in bindViewHolder, the sentence uses the "unknown" string.
     */
    private CharSequence buildFollowerText(String trackable_type, String activity_key, String owner_username, int destiny_userId) {
        CharSequence spannable_chain;
        CommunityModels.User destiny_user = CommunityFragment.userCache.get(destiny_userId);
        if (destiny_user != null && destiny_user.username != null) {
            spannable_chain = buildSpannableText(getContext(), owner_username, destiny_user.username, getActivityVerb(trackable_type, activity_key));
        }
        else {
            spannable_chain = buildSpannableText(getContext(), owner_username, getResources().getString(AppResources.StringRes.unknown), getActivityVerb(trackable_type, activity_key));
        }
        return spannable_chain;
    }

    /**
     * Used for creation, like and comment entries: the destination text is wrapped in double
     * quotes after its backslashes are removed.
     */
    private CharSequence buildQuotedText(String trackable_type, String activity_key, String owner_username, String destiny_string) {
        CharSequence spannable_chain;
        spannable_chain = buildSpannableText(getContext(), owner_username, "\"" + stripEscapes(destiny_string) + "\"", getActivityVerb(trackable_type, activity_key));
        return spannable_chain;
    }

    /**
     * Removes every backslash, so say \"hi\" becomes say "hi"; a null string would throw here.
     */
    private String stripEscapes(String string) {
        return string.replace("\\", "");
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs at the start of onCreateView, before any adapter is built, because each adapter
     * captures url at construction. Without arguments, url stays null and myProfileMode keeps its
     * default of true.
     */
    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            url = args.getString("url");
            myProfileMode = args.getBoolean("mode");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(AppResources.LayoutRes.tab_activity, container, false);

        readArguments();

        swipeRefresh = (SwipeRefreshLayout) v.findViewById(AppResources.IdRes.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(AppResources.ColorRes.refresh_color, AppResources.ColorRes.refresh_color_2,
                AppResources.ColorRes.refresh_color_3, AppResources.ColorRes.refresh_color_4);
        emptyView  = v.findViewById(AppResources.IdRes.adapter_empty);
        waitProgress = v.findViewById(AppResources.IdRes.wait_progress);
        refreshLayout = v.findViewById(AppResources.IdRes.refresh_layout);

        // The retry view runs loadRunnable on a new thread because loadRunnable calls
        // ServerManager.ensureAssetsServer before it switches to the UI thread itself.
        refreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.logDebug(TAG, "REFRESH BUTTON");
                new Thread(loadRunnable).start();
            }
        });

        // This first adapter uses the cache (refresh false) and exists only until the
        // refreshActivities call below releases it and builds a new one.
        adapter = new ActivityAdapter(getActivity(),url, emptyAdapterRunnable, errorAdapterRunnable, waitProgress, false);

        // Logs which tab variant was opened, both to Firebase and to AnalyticsTracker, once per
        // view creation.
        if (myProfileMode) {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

            Bundle bundle = new Bundle();
            bundle.putString("tab_activity_me", "");
            mFirebaseAnalytics.logEvent("Community", bundle);

            AnalyticsTracker.sendEvent("community", "tab_activity_me", "");

        } else {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

            Bundle bundle = new Bundle();
            bundle.putString("tab_activity_followed", "");
            mFirebaseAnalytics.logEvent("Community", bundle);

            AnalyticsTracker.sendEvent("community", "tab_activity_followed", "");
        }

        // At this point recyclerView is still null, so the adapter built here starts loading but
        // is not attached to the list.
        refreshActivities(false);

        hideEmptyViews();

        recyclerView = (RecyclerView) v.findViewById(AppResources.IdRes.list_activity);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        // Row taps open the target of the entry; avatar taps are handled separately in
        // bindViewHolder and cancel this row click.
        recyclerView.addOnItemTouchListener(new ActivityTouchListener(getContext(), new ActivityTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (adapter != null) {
                    final CommunityModels.Activity act = (CommunityModels.Activity) adapter.getItem(position);
                    // Entries whose recipient is a user, such as follows, open that user's
                    // profile; the cast assumes the recipient was parsed as a CommunityModels.User
                    // in loadPage.
                    if (act.recipientType.equals("User")) {
                        CommunityFragment.openUserProfile(getActivity(), ((CommunityModels.User) act.recipient).id, ((CommunityModels.User) act.recipient).username);
                    }
                    else if (getActivity() != null) {
                        // For every other entry the creation screen opens only after
                        // ProfileFragment.getInstanceProfile runs this callback, passing
                        // CommunityFragment.ONE_HOUR_TTL.
                        ProfileFragment.getInstanceProfile(getActivity(), false, new Runnable() {
                            @Override
                            public void run() {
                                CommunityModels.Creation go_creation;
                                // A creation entry carries the creation as its trackable, while
                                // like and comment entries carry it as their recipient.
                                if (act.trackableType.equals("Creation")) {
                                    go_creation = (CommunityModels.Creation) act.trackable;
                                } else {
                                    go_creation = (CommunityModels.Creation) act.recipient;
                                }
                                Utils.logDebug(TAG, "image: " + go_creation.thumbnails.md.url);

                                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                                Bundle bundle = new Bundle();
                                bundle.putString("view", Integer.toString(go_creation.id));
                                mFirebaseAnalytics.logEvent("Community", bundle);

                                AnalyticsTracker.sendEvent("community", "view", Integer.toString(go_creation.id));

                                Intent intent = new Intent(getActivity(), CreationImageActivity.class);
                                intent.putExtra("creation_id", go_creation.id);
                                intent.putExtra("mode_my_profile", false);
                                // Comment entries ask CreationImageActivity to open on its comment
                                // input.
                                if (act.trackableType.equals("Comment"))
                                    intent.putExtra("startComment", true);
                                // Request code 109 comes back to onActivityResult, which refreshes
                                // the list when the result carries a true "dirty" extra.
                                startActivityForResult(intent, 109);
                            }
                        }, null, CommunityFragment.ONE_HOUR_TTL);
                    }
                }

            }}));

        // Loads the saved newest-activity time (0 if it was never stored) so onFirstPageLoaded has
        // a baseline to compare against.
        if (getContext() != null) {
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            CommunityFragment.lastNewActivity = mPrefs.getLong("last_new_activity", 0);
            Utils.logDebug("ActivityCount", "onCreateView lastNewActivity: " + CommunityFragment.lastNewActivity);
        }

        // This second rebuild happens after recyclerView exists, so the adapter it creates is the
        // one attached to the list.
        refreshActivities(false);

        return v;
    }

    /**
     * Hides both the retry view and the empty view; loading paths call this so stale messages
     * vanish before new data arrives.
     */
    private void hideEmptyViews() {
        if (refreshLayout != null) refreshLayout.setVisibility(View.GONE);
        if (emptyView != null) emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onSignedIn() {

    }

    /**
     * Manual retry: makes sure the assets server is ready, then on the UI thread rebuilds the
     * adapter with caching bypassed and starts loading.
     */
    protected Runnable loadRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                if (getActivity() != null) {
                    ServerManager.ensureAssetsServer(getActivity());
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            clearAndRebuildAdapter(true);
                            adapter.startLoading();
                            hideEmptyViews();
                        }
                    });
                    // The connectivity check runs after loading has been started, so the
                    // no-internet dialog appears alongside the reload attempt rather than instead
                    // of it.
                    if (!InternetUtils.isInternetConnected(getActivity()))
                        getActivity().runOnUiThread(noConnectionRunnable);
                }
            }
            catch (NullPointerException n) {
                // getActivity() is called several times, and once the fragment detaches it can
                // return null between calls; the resulting exception is logged instead of crashing
                // the worker thread.
                Utils.logException(n);
            }
        }
    };


    /**
     * Kept as a Runnable so the worker thread in loadRunnable can post the dialog to the UI
     * thread.
     */
    protected Runnable noConnectionRunnable = new Runnable() {

        @Override
        public void run() {
            InternetUtils.showNoInternetDialog(getActivity());
        }
    };

    /**
     * Handed to each ActivityAdapter as its empty-result callback: it stops the swipe spinner and
     * shows the empty view only when no adapter exists or the adapter has zero items.
     */
    private Runnable emptyAdapterRunnable = new Runnable() {

        @Override
        public void run() {
            Utils.logDebug(TAG, "emptyAdapter");
            if (swipeRefresh != null)
                swipeRefresh.setRefreshing(false);

            if (emptyView != null) {
                if (adapter == null || adapter.getItemCount() == 0) {

                    Utils.logDebug(TAG, "showRefresh");
                    emptyView.setVisibility(View.VISIBLE);
                }
                else emptyView.setVisibility(View.GONE);
            }


        }
    };

    /**
     * Handed to each ActivityAdapter as its error callback: it stops the spinner, releases the
     * adapter and redraws it, then shows the retry view.
     */
    private Runnable errorAdapterRunnable = new Runnable() {
        @Override
        public void run() {
            Utils.logDebug(TAG, "errorAdapter");
            if (swipeRefresh != null)
                swipeRefresh.setRefreshing(false);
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
     * One adapter instance serves one load cycle: the refresh flag fixed at construction decides
     * for every page whether caches are bypassed, so changing caching means building a new
     * adapter.
     */
    private class ActivityAdapter extends PagedRecyclerAdapter {

        private LayoutInflater inflater;
        private String url;
        private boolean refresh;

        /**
         * When activity is null, inflater, url and refresh stay unset and the wait indicator is
         * not shown.
         */
        public ActivityAdapter(Activity activity,String ur, Runnable emptyAdapter, Runnable errorAdapter, View waitProgress, boolean refresh) {
            super(activity, emptyAdapter, errorAdapter, waitProgress);

            if (activity != null) {
                inflater = LayoutInflater.from(activity);
                this.url = ur;
                this.refresh = refresh;

                if (waitProgress != null) waitProgress.setVisibility(View.VISIBLE);
            }
        }

        public class ActivityViewHolder extends RecyclerView.ViewHolder {
            ImageView avatar;
            TextView text;
            ImageView recipientImage;

            public ActivityViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Drops the inflater before the base class releases its own state; buildViewHolder cannot
         * run on a released adapter.
         */
        @Override
        public void release() {
            inflater = null;
            super.release();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return buildViewHolder(parent, viewType);
        }

        /**
         * Inflates one activity row and caches its avatar, text and thumbnail views in the holder
         * so binding does no lookups.
         */
        public ActivityViewHolder buildViewHolder(ViewGroup parent, int viewType) {
            View v =  inflater.inflate(AppResources.LayoutRes.activitylistview, parent, false);
            ActivityViewHolder vh = new ActivityViewHolder(v);
            vh.avatar = (ImageView)v.findViewById(AppResources.IdRes.user_avatar);
            vh.text = (TextView)v.findViewById(AppResources.IdRes.text_activity);
            vh.recipientImage = (ImageView)v.findViewById(AppResources.IdRes.recipient_image);

            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((ActivityViewHolder)holder, position);
        }

        public void bindViewHolder(ActivityViewHolder holder, int position) {

            // Binding the last row requests the next page, so with 20 items bound, position 19
            // starts a load.
            if (position >= getItemCount() - 1) {
                startLoading();
            }

            // Any bound row means data has arrived, so the wait indicator is hidden.
            if (waitProgress != null) waitProgress.setVisibility(View.GONE);

            final CommunityModels.Activity act = (CommunityModels.Activity) getItem(position);

            Utils.logDebug(TAG, "onBindViewHolder owner_type: " + act.ownerType);
            Utils.logDebug(TAG, "onBindViewHolder trackable_type: " + act.trackableType);


            // The name and avatar come from the user cache keyed by ownerId, which loadPage fills,
            // rather than from act.owner.
            final CommunityModels.User owner_user = CommunityFragment.userCache.get(act.ownerId);

            String owner_username = getResources().getString(AppResources.StringRes.unknown);
            String perfil_image = null;
            CharSequence string_text = "";
            String updatedAt = "";

            // Without a cached owner the row shows the "unknown" string and a null image for the
            // avatar loader.
            if (owner_user != null) {
                owner_username = owner_user.username;
                perfil_image = owner_user.image;
                updatedAt = owner_user.updatedAt;
            }
            CommunityFragment.loadProfileAvatar(getActivity(), perfil_image, updatedAt, holder.avatar, false);
            holder.avatar.setVisibility(View.VISIBLE);
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asking the RecyclerView not to intercept reaches
                    // ActivityTouchListener.onRequestDisallowInterceptTouchEvent, which sets
                    // disallowIntercept and cancels the delayed row click, so only the owner
                    // profile opens.
                    recyclerView.requestDisallowInterceptTouchEvent(true);
                    CommunityFragment.openUserProfile(getActivity(), ((CommunityModels.User) act.owner).id, ((CommunityModels.User) act.owner).username);
                }
            });

            String string_destiny = "";
            // Stays -100 unless a follow entry's recipient casts to a User; buildFollowerText then
            // looks up this id.
            int destiny_userId = -100;

            // Holders are recycled, so the thumbnail is hidden first and each branch shows it
            // again only when it applies.
            holder.recipientImage.setVisibility(View.GONE);
            // Creation entries show the creation thumbnail and quote its title2, both taken from
            // the trackable.
            if (act.trackableType.equals("Creation")) {
                try {
                    holder.recipientImage.setVisibility(View.VISIBLE);
                    GlideImageLoader.loadThumb(getActivity(),((CommunityModels.Creation) act.trackable).thumbnails.sm.url, holder.recipientImage, AppResources.DrawableRes.no_thumb);
                    string_destiny = ((CommunityModels.Creation) act.trackable).title2;

                } catch (ClassCastException e) {
                    Utils.logException(e);
                    holder.recipientImage.setVisibility(View.GONE);
                }

                string_text = buildQuotedText(act.trackableType, act.key, owner_username, string_destiny);
            } else if (act.trackableType.equals("Like")) {
                try {
                    holder.recipientImage.setVisibility(View.VISIBLE);
                    GlideImageLoader.loadThumb(getActivity(), ((CommunityModels.Creation) act.recipient).thumbnails.sm.url, holder.recipientImage, AppResources.DrawableRes.no_thumb);

                    string_destiny = ((CommunityModels.Creation) act.recipient).title2;

                } catch (ClassCastException e) {
                    Utils.logException(e);
                    holder.recipientImage.setVisibility(View.GONE);
                }
                string_text = buildQuotedText(act.trackableType, act.key, owner_username, string_destiny);
            } else if (act.trackableType.equals("Comment")) {
                try {
                    holder.recipientImage.setVisibility(View.VISIBLE);
                    GlideImageLoader.loadThumb(getActivity(), ((CommunityModels.Creation) act.recipient).thumbnails.sm.url, holder.recipientImage, AppResources.DrawableRes.no_thumb);

                    string_destiny = ((CommunityModels.Comment) act.trackable).text;

                } catch (ClassCastException e) {
                    Utils.logException(e);
                    holder.recipientImage.setVisibility(View.GONE);
                }
                string_text = buildQuotedText(act.trackableType, act.key, owner_username, string_destiny);
            } else if (act.trackableType.equals("Follower")) {
                holder.recipientImage.setVisibility(View.GONE);
                try {
                    destiny_userId = ((CommunityModels.User) act.recipient).id;
                } catch (ClassCastException e) {
                    Utils.logException(e);
                }
                string_text = buildFollowerText(act.trackableType, act.key, owner_username, destiny_userId);
            }
            // Without LinkMovementMethod the clickable span on the user name would not react to
            // taps.
            holder.text.setMovementMethod(LinkMovementMethod.getInstance());
            holder.text.setText(string_text);
        }

        /**
         * Fetches one page and turns its JSON into CommunityModels.Activity items, returning null
         * on a missing response, a false "success" flag or any exception, and a list, possibly
         * empty, otherwise.
         */
        @Override
        protected List<Object> loadPage(int page) {
            // blockAnyUser is reset per page and set when an entry is skipped because its owner is
            // blocked.
            blockAnyUser = false;
            // A refresh adapter or a global cache switch passes ttl 0 to fetchWithAccessToken;
            // otherwise the ttl is 300000.
            Long ttl = refresh ? 0L : (AppConfig.disableCache ? 0L : 300000L);
            Utils.logDebug("UsersCreationsFragment", "TAB ACTIVITY FRAGMENT");


            // For example page 2 gives url + CommunityFragment.pageQuery(2) +
            // "&with_refilter=true", so the query string from pageQuery must already begin the
            // parameters.
            String newUrl = url  + CommunityFragment.pageQuery(page) + "&with_refilter=true";

            String response = CommunityFragment.fetchWithAccessToken(getActivity(), null, newUrl, ttl, true);

            Utils.logDebug("TabActivity", "response activity: " + response);

            if (response != null) {
                try {

                    JSONObject json = Utils.parseJsonStrict(response);


                    Utils.logDebug("TabActivity", "json: " + json);

                    boolean success = json.getBoolean("success");

                    if (success) {

                        JSONArray activities = json.getJSONArray("activities");
                        Utils.logDebug("TabActivity", "activities: " + activities);
                        List<Object> list_act = new LinkedList<>();

                        for (int i = 0; i < activities.length(); i++) {
                            JSONObject j = activities.getJSONObject(i);

                            int id              = j.optInt("id");
                            int trackable_id    = j.optInt("trackable_id");
                            int recipient_id    = j.optInt("recipient_id");
                            int owner_id        = j.optInt("owner_id");
                            int recipient_owner_id = j.optInt("recipient_owner_id");

                            String trackable_type = j.optString("trackable_type");
                            String recipient_type = j.optString("recipient_type");
                            String owner_type     = j.optString("owner_type");

                            String key          = j.optString("key");

                            String created_at   = j.optString("created_at");
                            String updated_at   = j.optString("updated_at");

                            // get throws when a key is missing, and that exception ends the whole
                            // page with null instead of skipping one entry.
                            Object track      = j.get("trackable");
                            Object own          = j.get("owner");
                            Object rec         = j.get("recipient");

                            Utils.logDebug(TAG, "trackable obj: " + track.toString());
                            Utils.logDebug(TAG, "trackable_type: " + trackable_type);
                            Utils.logDebug(TAG, "recipient_type: " + recipient_type);
                            Utils.logDebug(TAG, "owner_type: " + owner_type);
                            Utils.logDebug(TAG, "owner_id: " + owner_id);

                            Object trackable = null;

                            // Each known trackable type is parsed into its model class; any other
                            // type leaves trackable null, and the entry is then dropped by the
                            // final check.
                            if (trackable_type.equals("Like")) {
                                trackable = CommunityFragment.parseJson(CommunityModels.Liker.class, track.toString());
                                Utils.logDebug(TAG, "trackable: " + trackable);
                            }
                            else if (trackable_type.equals("Comment")) {
                                trackable = CommunityFragment.parseJson(CommunityModels.Comment.class, track.toString());
                                Utils.logDebug(TAG, "trackable: " + trackable);
                            }
                            else if (trackable_type.equals("Follower")) {
                                trackable = CommunityFragment.parseJson(CommunityModels.EmptyBody.class, track.toString());
                                Utils.logDebug(TAG, "trackable: " + trackable);
                            }
                            else if (trackable_type.equals("Creation")) {
                                // Unless this adapter refreshes, an already cached creation is
                                // reused and the JSON copy is ignored.
                                if (CommunityFragment.creationCache.containsKey(trackable_id) && !refresh)
                                    trackable = CommunityFragment.creationCache.get(trackable_id);
                                else {
                                    trackable = CommunityFragment.parseJson(CommunityModels.Creation.class, track.toString());
                                    if (trackable != null) {
                                        CommunityFragment.creationCache.put(trackable_id, (CommunityModels.Creation)trackable);
                                        // A freshly parsed creation also stores its author in the
                                        // user cache, which bindViewHolder and buildFollowerText
                                        // later read.
                                        CommunityFragment.userCache.put(((CommunityModels.Creation)trackable).userId, ((CommunityModels.Creation)trackable).user);

                                        // The signed-in profile's user is also kept under key -1,
                                        // so the current user can be found without knowing its id.
                                        if (ProfileFragment.sharedProfile != null &&  ProfileFragment.sharedProfile.id == ((CommunityModels.Creation)trackable).userId)
                                            CommunityFragment.userCache.put(-1, ((CommunityModels.Creation)trackable).user);

                                        Utils.logDebug(TAG, "trackable: " + trackable);
                                    }
                                    else continue;
                                }
                            }

                            Object owner= null;

                            // Owners are cached by owner_id the same way; an owner that fails to
                            // parse skips the entry, and a non-User owner leaves owner null so the
                            // entry is dropped.
                            if (owner_type.equals("User"))  {
                                if (CommunityFragment.userCache.containsKey(owner_id) && !refresh)
                                    owner = CommunityFragment.userCache.get(owner_id);
                                else {
                                    owner = CommunityFragment.parseJson(CommunityModels.User.class, own.toString());
                                    if (owner != null) {
                                        CommunityFragment.userCache.put(owner_id, (CommunityModels.User)owner);
                                        if (ProfileFragment.sharedProfile != null &&  ProfileFragment.sharedProfile.id == owner_id)
                                            CommunityFragment.userCache.put(-1, (CommunityModels.User)owner);

                                        Utils.logDebug(TAG, "owner: " + owner);
                                    }
                                    else continue;
                                }
                            }

                            Object recipient = null;

                            // Recipients can be users or creations; other recipient types leave
                            // recipient null without skipping the entry.
                            if (recipient_type.equals("User"))  {
                                if (CommunityFragment.userCache.containsKey(recipient_id) && !refresh)
                                    recipient = CommunityFragment.userCache.get(recipient_id);
                                else {
                                    recipient = CommunityFragment.parseJson(CommunityModels.User.class, rec.toString());
                                    // A recipient user that fails to parse skips the entry before
                                    // anything is cached.
                                    if (recipient == null) continue;
                                    CommunityFragment.userCache.put(recipient_id, (CommunityModels.User)recipient);
                                    if (ProfileFragment.sharedProfile != null &&  ProfileFragment.sharedProfile.id == recipient_id)
                                        CommunityFragment.userCache.put(-1, (CommunityModels.User)recipient);

                                    Utils.logDebug(TAG, "recipient: " + recipient);
                                }
                            }
                            else if (recipient_type.equals("Creation"))  {
                                if (CommunityFragment.creationCache.containsKey(recipient_id) && !refresh)
                                    recipient = CommunityFragment.creationCache.get(recipient_id);
                                else {
                                    recipient = CommunityFragment.parseJson(CommunityModels.Creation.class, rec.toString());

                                    if (recipient != null) {
                                        CommunityFragment.creationCache.put(recipient_id, (CommunityModels.Creation) recipient);
                                        CommunityFragment.userCache.put(((CommunityModels.Creation)recipient).userId, ((CommunityModels.Creation)recipient).user);

                                        if (ProfileFragment.sharedProfile != null && ProfileFragment.sharedProfile.id == ((CommunityModels.Creation)recipient).userId)
                                            CommunityFragment.userCache.put(-1, ((CommunityModels.Creation)recipient).user);
                                    }
                                    else if (!trackable_type.equals("Creation")) continue;

                                    Utils.logDebug(TAG, "recipient: " +recipient);
                                }
                            }
                            // Only entries with a parsed trackable and a User owner are kept. The
                            // else belongs to the blocked check, so a blocked owner's entry is
                            // left out and blockAnyUser becomes true.
                            if (owner != null && trackable != null && owner_type.equals("User"))
                                if (!CommunityFragment.blockedUserIds.contains(owner_id))
                                    list_act.add(new CommunityModels.Activity(id, trackable_id, trackable_type, owner_id, owner_type, recipient_id, recipient_type, recipient_owner_id, key, created_at, updated_at, trackable, owner, recipient));
                                else
                                    blockAnyUser = true;
                        }

                        // Returning an empty list still counts as a successful page.
                        return list_act;
                    }

                } catch (JSONException e) {
                    Utils.logException(e);
                } catch (Exception e) {
                    Utils.logException(e);
                }
            }

            return null;
        }

        /**
         * In my-profile mode, counts the new activities aimed at the signed-in profile in the
         * loaded items and stores that count.
         */
        @Override
        public void onFirstPageLoaded() {
            int counter = 0;
            if (myProfileMode) {
                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor edit = mPrefs.edit();
                if (adapter != null) {

                    Utils.logDebug("ActivityCount", "adapter.getItemCount(): " + adapter.getItemCount());

                    // Items are compared in adapter order with the saved time; the loop stops at
                    // the first item that is not newer, so only the leading run of newer items is
                    // counted.
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        final CommunityModels.Activity act = (CommunityModels.Activity) adapter.getItem(i);
                        long time = 0;

                        // createdAt is read as a UTC timestamp without fractional seconds; when
                        // parsing fails, time stays 0, which is never newer, so the loop stops
                        // there.
                        TimeZone tz = TimeZone.getTimeZone("UTC");
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        df.setTimeZone(tz);

                        try {
                            Date d = df.parse(act.createdAt);
                            time = d.getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // With no saved baseline (0), the first item's time becomes the baseline,
                        // is persisted, and the count stays 0.
                        if (i == 0 && CommunityFragment.lastNewActivity == 0) {
                            CommunityFragment.lastNewActivity = time;
                            edit.putLong("last_new_activity", CommunityFragment.lastNewActivity);
                            edit.apply();
                            break;
                        }
                        // For example a baseline of 1000 with item times 3000, 2000 and 500 checks
                        // the first two items and stops at the third.
                        if (time > CommunityFragment.lastNewActivity) {

                           Utils.logDebug("ActivityCount", "TabProfileFragment.act.recipient_owner_id: " + act.recipientOwnerId);
                           Utils.logDebug("ActivityCount", "TabProfileFragment.profile: " + ProfileFragment.sharedProfile);

                           if (ProfileFragment.sharedProfile != null)
                               Utils.logDebug("ActivityCount", "TabProfileFragment.profile.id: " + ProfileFragment.sharedProfile.id);

                            // An entry counts when it targets the profile: for follows the
                            // followed user id must equal the profile id, and for all other types
                            // the recipient's owner id must equal it.
                            if (ProfileFragment.sharedProfile != null &&
                                    ((act.recipientOwnerId == ProfileFragment.sharedProfile.id &&
                                    !act.trackableType.equals("Follower")) ||
                                    (act.trackableType.equals("Follower") &&
                                    act.recipientId == ProfileFragment.sharedProfile.id)
                                    ))
                            {
                                Utils.logDebug("ActivityCount", "act.recipient_owner_id: " + act.recipientOwnerId);
                                counter++;
                            }
                        }
                        else break;
                    }

                    // The count is saved and published only when a listener is set and the adapter
                    // holds at least one item, so an empty page keeps the previous count.
                    if (countListener != null) {
                        if (adapter.getItemCount() != 0) {
                            edit.putInt("activity_count", counter);
                            edit.apply();
                            CommunityFragment.activityCount = counter;
                            countListener.onUpdate();
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns single taps on RecyclerView rows into delayed item clicks that a child can cancel by
     * requesting no intercept.
     */
    public static class ActivityTouchListener implements RecyclerView.OnItemTouchListener {

        GestureDetector gestureDetector;
        private ItemClickListener listener;
        private boolean disallowIntercept = false;

        public interface ItemClickListener {
            void onItemClick(View view, int position);
        }

        public ActivityTouchListener(Context context, ItemClickListener list) {
            listener = list;
            // The detector reports true only for a single tap up, so scrolls and long presses
            // never trigger a click.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(final RecyclerView view, final MotionEvent e) {

            // Each new touch event clears any earlier cancellation before the tap is checked.
            disallowIntercept = false;

            final View childView = view.findChildViewUnder(e.getX(), e.getY());

            if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
                Utils.logDebug("TabActivity", "recycler onIntercep");
                // The click runs 100 later so a child that handles the same tap, such as the
                // avatar, can first set disallowIntercept and cancel it.
                childView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!disallowIntercept) {
                            listener.onItemClick(childView, view.getChildAdapterPosition(childView));
                        }
                    }
                }, 100);
            }

            // Returning false keeps the touch stream with the child views, so their own click
            // listeners still run.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
            Utils.logDebug("TabActivity", "recycler Touch");
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            Utils.logDebug("TabActivity", "recycler REQUEST DISALLOW: " + disallowIntercept);
            // Records the request so the pending delayed click in onInterceptTouchEvent is
            // skipped.
            this.disallowIntercept = disallowIntercept;
        }
    }

    /**
     * A swipe refresh rebuilds the adapter with caching bypassed.
     */
    @Override
    public synchronized void onRefresh() {
        refreshActivities(true);
    }

    /**
     * Stops the spinner at once, hides the empty and retry views, rebuilds the adapter and starts
     * loading; doNotCache becomes the new adapter's refresh flag.
     */
    public void refreshActivities(boolean doNotCache) {
        Utils.logDebug(TAG,"onRefresh");

        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(false);

        hideEmptyViews();

        clearAndRebuildAdapter(doNotCache);

        if (adapter != null) adapter.startLoading();
    }

    /**
     * The old adapter is released before replacement. Without an activity no new adapter is built,
     * and the released one stays in the field.
     */
    private void clearAndRebuildAdapter(boolean doNotCache) {
        Utils.logDebug(TAG, "clearAdapter");
        if (adapter != null) adapter.release();
        if (getActivity() != null) {
            adapter = new ActivityAdapter(getActivity(), url, emptyAdapterRunnable, errorAdapterRunnable, waitProgress, doNotCache);

            // Before onCreateView finds the list, recyclerView is null and the new adapter loads
            // unattached.
            if (recyclerView != null) this.recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Releases the adapter and clears swipeRefresh; the empty and error callbacks null-check
     * swipeRefresh, so later callbacks skip the spinner.
     */
    @Override
    public void onDestroy() {
        if (adapter != null)
            adapter.release();
        swipeRefresh = null;
        super.onDestroy();
    }

     /**
      * Redraws rows on return so cache changes made elsewhere, such as updated user names, show
      * up.
      */
     @Override
     public void onResume() {
        Utils.logDebug("ActivityCicle", "onResume TabActivity");
         if (adapter != null)
             adapter.notifyDataSetChanged();
         super.onResume();
     }

    @Override
    public void onPause() {
        Utils.logDebug("ActivityCicle", "onPause TabActivity");
        super.onPause();
    }

    /**
     * Set by the host to receive activity count updates from onFirstPageLoaded.
     */
    public void setCountListener(Listeners.RefreshListener countListener) {
        Utils.logDebug("ActivityCount", "setCountListener");
        this.countListener = countListener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Utils.logDebug(TAG, "onActivityResult requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);

        if(resultCode == Activity.RESULT_OK){
            switch(requestCode) {
                // Code 110: refresh when the cached user with the returned id is no longer
                // followed and the returned owner is the signed-in profile or -1; an id below 0 is
                // ignored.
                case 110:
                    if (data != null) {
                        int owner_id = data.getIntExtra("owner_id", -1);
                        int id = data.getIntExtra("id", -1);
                        Utils.logDebug(TAG, "PA: owner_id: " + owner_id);
                        Utils.logDebug(TAG, "PA: id: " + id);
                        if (id >= 0) {
                            CommunityModels.User user = CommunityFragment.userCache.get(id);
                            if ((owner_id == ProfileFragment.sharedProfile.id || owner_id == -1) && user != null && !user.following) {
                                onRefresh();
                            }
                        }
                    }
                    break;
                // Code 109 comes from the creation screen opened by a row tap; a "dirty" result
                // means the creation changed, so the list reloads without cache.
                case 109:
                    if (data != null) {
                        if (data.getBooleanExtra("dirty", false)) {
                            onRefresh();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Log tag shared by this fragment's debug messages and the nested adapter.
     */
    private static final String TAG = "TabActivity";
}
