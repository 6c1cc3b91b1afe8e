/*
 * Supplies the rows of a paged list of community creations, holding only creation ids and reading
 * each creation and its owner from the static caches in CommunityFragment. A background thread
 * runs pageLoader under a private lock and calls fetchPage to download and parse one page.
 * fetchPage drops blocked owners and ids already shown and updates the caches. pageLoader then
 * posts each new id to the UI thread, where it is appended and the list redrawn. getView asks for
 * the next page whenever the last row is drawn, binds the card, and hands the refilter, likes, app
 * icon and comment views to bindCreation. After release the activity, inflater and id list are
 * gone, and later loads and adds do nothing.
 */
package com.obvotra.components.community;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvotra.components.AppResources.ColorRes;
import com.obvotra.components.AppResources.DrawableRes;
import com.obvotra.components.AppResources.IdRes;
import com.obvotra.components.AppResources.LayoutRes;
import com.obvotra.components.AppResources.StringRes;
import com.obvotra.components.AppResources.StyleRes;
import com.obvotra.components.dialogs.AlertDialogs;
import com.obvotra.components.dialogs.RefilterDialog;
import com.obvotra.components.images.GlideImageLoader;
import com.obvotra.components.net.InternetUtils;
import com.obvotra.components.utils.AnalyticsTracker;
import com.obvotra.components.utils.EffectHelper;
import com.obvotra.components.utils.Utils;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import static com.obvotra.components.community.CommunityFragment.blockedUserIds;
import static com.obvotra.components.community.CommunityFragment.creationCache;
import static com.obvotra.components.community.CommunityFragment.userCache;
import static com.obvotra.components.utils.Constants.sdkVersion;

public class CreationListAdapter extends BaseAdapter {

    /**
     * The activity used for resources, dialogs and starting screens. setActivity swaps it and
     * release sets it to null, so loads and most row handlers check it before use.
     */
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Held for the whole of each pageLoader run. Fetches started by several loadNextPage calls
     * therefore run one at a time, and each reads the currentPage left by the one before.
     */
    private final Object lock = new Object();
    /**
     * Ids in display order; the creations themselves live in creationCache. Null after release,
     * when getCount reports zero rows.
     */
    private List<Integer> creationIds;
    /**
     * Base address of the feed; fetchPage appends the page query for the requested page number.
     */
    private String url;
    /**
     * When set, afterPageLoaded runs after each added id. emptyAdapter and errorAdapter are the
     * caller's handlers for an empty list and for a failed load while the list is empty.
     */
    private Runnable afterPageLoaded = null, emptyAdapter = null, errorAdapter = null;
    /**
     * Chooses the cache lifetime and forced fetching in fetchPage, whether a follow button can
     * show, when refilter is enabled, and what the ops menu offers.
     */
    private ListMode mode = ListMode.mode_explore;
    /**
     * The latest refilter dialog opened from a row, kept so pause and release can reach it.
     */
    private RefilterDialog refilterDialog;
    /**
     * Page number requested by the next load. It advances only after a page is accepted, or
     * skipped because blocked owners emptied it.
     */
    private int currentPage = 1;
    /**
     * Cleared when a fetch returns an empty page with no blocked owners, or when parsing fails;
     * reload sets it again.
     */
    private boolean hasMorePages = true;
    /**
     * Set in the constructor and cleared only when a page-1 result is accepted, or page 1 is
     * skipped because the blocked-user filter emptied it. While it is true, addCreationOnUiThread
     * drops every id it receives. Nothing resets it on reload.
     */
    private boolean suppressAdds = false;
    /**
     * When true, fetchPage uses no cache lifetime and overwrites cached creations and users with
     * the fetched copies.
     */
    private boolean refresh = false;
    /**
     * Progress indicator shown by the constructor and hidden by hideProgress once a row is drawn
     * or the empty or error handler runs.
     */
    private View progressView;
    /**
     * Set by fetchPage when the last fetched page held a creation from a blocked owner. An empty
     * result then means the page was filtered, not that the feed has ended.
     */
    private boolean blockAnyUser;
    /**
     * Passed to toggleLike for every row's like button.
     */
    private Handler likeHandler;
    /**
     * When set, a deleted creation is reported to it instead of being removed from the list here.
     */
    private CommunityModels.BooleanCallback pagingListener;

    // Loads the next page in the background and reports the empty/error state on the UI thread.
    Runnable pageLoader = new Runnable() {
        public void run() {
                synchronized (lock) {
                    // The activity of this load, as onPause clears the field while a page is
                    // fetched; the page is still added. No load starts while paused.
                    final Activity activity = CreationListAdapter.this.activity;
                    if (activity == null)
                        return;
                    boolean parse_error = false;
                    boolean incorrect_page = false;

                    // Nothing is fetched once the feed is exhausted or the adapter is released,
                    // but the UI step below still runs, so the empty or error state can still be
                    // shown.
                    if (hasMorePages && creationIds != null) {
                        // The page number is read once, so an accepted result advances currentPage
                        // from exactly the page that was fetched.
                        int curr_page = currentPage;
                        List<Integer> cl = fetchPage(activity, curr_page);
                        if (cl != null) {
                            if (!cl.isEmpty()) {
                                Utils.logDebug("TabExploreAdapter", "creation list count:" + cl.size());
                                // A page-1 result that arrives while the list already holds ids,
                                // or a later page before page 1 was taken, is dropped. currentPage
                                // is left unchanged, so the next load asks for the same page
                                // number again.
                                if (creationIds == null || (curr_page > 1 && suppressAdds) || (curr_page == 1 && !creationIds.isEmpty())) {
                                    incorrect_page = true;
                                } else {
                                    if (curr_page == 1) {
                                        suppressAdds = false;
                                    }
                                    Utils.logInfo("TabExploreAdapter", "getting page " + currentPage + ", new current_page: " + curr_page);
                                    // Example: an accepted result for page 3 sets currentPage to
                                    // 4. The ids are then posted one by one, each as its own
                                    // UI-thread task.
                                    currentPage = curr_page + 1;
                                    Utils.logInfo("TabExploreAdapter", "getting page " + currentPage);
                                    // These tasks are queued ahead of the check posted below, so
                                    // when that check runs the list already holds this page's ids,
                                    // unless suppressAdds dropped them.
                                    for (Integer creationId : cl) {
                                        addCreationOnUiThread(activity, creationId);
                                    }
                                }

                            } else {
                                // An empty page with no blocked owner marks the end of the feed.
                                // If blocked owners were filtered out, the page still counts as
                                // read and the following page is tried.
                                if (!blockAnyUser)
                                    hasMorePages = false;
                                else {
                                    if (curr_page == 1) {
                                        suppressAdds = false;
                                    }
                                    currentPage = curr_page + 1;
                                }
                            }
                        } else {
                            // A null list means the response could not be parsed; paging stops.
                            parse_error = true;
                            hasMorePages = false;
                        }
                    }

                    Utils.logDebug("TabExploreAdapter", "activity: " + activity);
                    final boolean parse_error_final = parse_error;
                    final boolean incorrect_page_final = incorrect_page;
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Utils.logDebug("TabExploreAdapter", "block_any_user: " + blockAnyUser);
                                Utils.logDebug("TabExploreAdapter", "emptyAdapter: " + emptyAdapter);
                                Utils.logDebug("TabExploreAdapter", "errorAdapter: " + errorAdapter);
                                // The error handler runs only while the list is still empty and
                                // either the parse failed or the device reports no connection. A
                                // failure after rows are shown leaves them in place.
                                if ((parse_error_final && creationIds != null && creationIds.isEmpty() && errorAdapter != null)
                                        || (!InternetUtils.isInternetConnected(activity) && creationIds != null && creationIds.isEmpty() && errorAdapter != null)) {
                                    hideProgress.run();
                                    errorAdapter.run();
                                } else if (!incorrect_page_final && creationIds != null && creationIds.isEmpty() && emptyAdapter != null) {
                                    if (!blockAnyUser) {
                                        hideProgress.run();
                                        emptyAdapter.run();
                                    } else {
                                        loadNextPage();
                                    }
                                }
                            }
                        });
                    }

                    return;
                }
        }
    };
    /**
     * Runs for each drawn row and before the empty or error handler; hiding an already hidden view
     * changes nothing.
     */
    private Runnable hideProgress = new Runnable() {
        @Override
        public void run() {
            if (progressView != null)
                progressView.setVisibility(View.GONE);
        }
    };

    /**
     * Returns the boxed creation id at that position, not the creation object.
     */
    public Object getItem(int i) {
        return getCreationId(i);
    }

    /**
     * Profile modes keep cached pages ten minutes and the others an hour. mode_my_profile enables
     * refilter even when allowRefilter is false, except for videos.
     */
    public enum ListMode {
        mode_explore, mode_follow, mode_profile, mode_my_profile
    }

    /**
     * With a null activity nothing is set: creationIds stays null, so the adapter reports no rows
     * and pageLoader returns at once. The constructor starts no load itself.
     */
    public CreationListAdapter(Activity activity, CommunityModels.BooleanCallback pagingListener, String url, Runnable emptyAdapter,
                               Runnable errorAdapter, ListMode mode, View wait_progress, Handler like_handler, boolean refresh) {
        if (activity != null) {
            this.activity = activity;
            inflater = LayoutInflater.from(activity);
            creationIds = new LinkedList<>();
            this.emptyAdapter = emptyAdapter;
            this.errorAdapter = errorAdapter;
            this.url = url;
            // Adds stay blocked until a page-1 result is accepted.
            suppressAdds = true;
            this.refresh = refresh;
            this.mode = mode;
            this.progressView = wait_progress;
            this.likeHandler = like_handler;
            this.pagingListener = pagingListener;
            // The indicator stays visible until the first row is drawn or an empty or error
            // handler runs.
            if (wait_progress != null)
                wait_progress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Later loads and row handlers use the new activity; a load already running keeps the one it
     * captured.
     */
    public void setActivity (Activity newActivity) {
        this.activity = newActivity;
    }

    @Override
    public int getCount() {
        return creationIds != null ? creationIds.size() : 0;
    }

    /**
     * Throws if the position is out of range, or after release, when the list is null.
     */
    public Integer getCreationId(int position) {
        return creationIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so the ids shift when a creation is removed.
        return position;
    }

    /**
     * Binds the card parts that don't depend on adapter state: the link back to the refiltered
     * original, the strip of refilter thumbnails, the like button, like count and likers, the app
     * icon, the created-with text, and the title with the first comments. A null view parameter is
     * skipped, except refilter_array_thumbs, which is used unchecked whenever refilter_array is
     * given. A null creation binds nothing.
     */
    public static void bindCreation(final Activity activity, final CommunityModels.Creation creation, final boolean mode_my_profile,
                                    View refilter_back, ImageView refilter_original_thumb, View refilter_array,
                                    LinearLayout refilter_array_thumbs, TextView refilter_number,
                                    Button button_like, TextView likes_number, TextView likes_people, View likes_layout, ImageView app_icon,
                                    TextView created_with, LinearLayout comments_layout, final Runnable comments_run) {
        if (creation != null) {
            CommunityModels.User selected_user = CommunityFragment.getCreationOwner(creation);

            if (refilter_back != null) {
                // A positive refilterId means this creation is a refilter of another; the bar
                // links to that original.
                if (creation.refilterId > 0) {
                    refilter_back.setVisibility(View.VISIBLE);
                    refilter_back.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (activity != null) {
                                Utils.logDebug("TabExploreAdapter", "image: " + creation.originalUrl);
                                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
                                Bundle bundle = new Bundle();
                                bundle.putString("view", Integer.toString(creation.refilterId));
                                mFirebaseAnalytics.logEvent("Community", bundle);

                                AnalyticsTracker.sendEvent("community", "view", Integer.toString(creation.refilterId));

                                Intent i = new Intent(activity, CreationImageActivity.class);
                                // The original's id is opened, not this creation's; request code
                                // 109 is the same one the row image uses.
                                i.putExtra("creation_id", creation.refilterId);
                                i.putExtra("mode_my_profile", mode_my_profile);
                                activity.startActivityForResult(i, 109);
                            }
                        }
                    });

                    if (refilter_original_thumb != null && creation.thumbnails != null && creation.thumbnails.refilterOriginal != null) {
                        // An empty url or the literal None counts as missing, and the no_thumb
                        // drawable is shown instead.
                        if (creation.thumbnails.refilterOriginal.url != null && !creation.thumbnails.refilterOriginal.url.equals("") && !creation.thumbnails.refilterOriginal.url.equals("None")) {
                            GlideImageLoader.loadThumb(activity, creation.thumbnails.refilterOriginal.url,
                                    refilter_original_thumb, DrawableRes.no_thumb);
                        } else {
                            GlideImageLoader.loadResourceThumb(activity, DrawableRes.no_thumb, refilter_original_thumb);
                        }
                    }
                } else {
                    refilter_back.setVisibility(View.GONE);
                }
            }

            if (refilter_array != null) {
                // Needs a positive refilterCount and at least one entry in thumbnails.refilters;
                // otherwise both the strip and its container are hidden.
                if (activity != null && creation.refilterCount > 0 && creation.thumbnails.refilters.size() > 0) {
                    refilter_array.setVisibility(View.VISIBLE);
                    refilter_array_thumbs.setVisibility(View.VISIBLE);
                    if (refilter_number != null)
                        refilter_number.setText(Integer.toString(creation.refilterCount));
                    refilter_array.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (activity != null) {
                                Intent i = new Intent(activity, ExploreActivity.class);
                                // Opens a new explore list over this creation's refilters, its url
                                // built from the server url and the creation id.
                                i.putExtra("url", CommunityFragment.creationRefiltersUrl(CommunityFragment.getServerUrl(activity), creation.id));
                                i.putExtra("title", activity.getString(StringRes.creation_refilters));
                                activity.startActivity(i);
                            }
                        }
                    });

                    // Recycled rows still hold the previous creation's thumbnails, so the strip is
                    // emptied before it is refilled.
                    refilter_array_thumbs.removeAllViews();
                    for (CommunityModels.Thumbnails.Image elem: creation.thumbnails.refilters) {
                        ImageView iv = new ImageView(activity);

                        // Each thumbnail is a 20 dp square with a 3 dp gap on its left.
                        LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(Utils.dpToPixels(activity, 20), Utils.dpToPixels(activity, 20));
                        ll_params.setMargins(Utils.dpToPixels(activity, 3), 0, 0, 0);
                        iv.setLayoutParams(ll_params);
                        if (elem != null && elem.url != null && !elem.url.equals("") && !elem.url.equals("None")) {
                            GlideImageLoader.loadThumb(activity, elem.url, iv, DrawableRes.no_thumb);
                        } else {
                            GlideImageLoader.loadResourceThumb(activity, DrawableRes.no_thumb, iv);
                        }

                        refilter_array_thumbs.addView(iv);
                    }
                } else {
                    refilter_array.setVisibility(View.GONE);
                    refilter_array_thumbs.setVisibility(View.GONE);
                }
            }

            if (button_like != null) {
                // A filled heart marks a creation the current user has liked; otherwise the plain
                // like button is shown.
                if (creation.hasLiked) {
                    button_like.setBackgroundResource(DrawableRes.like_fill);
                } else {
                    button_like.setBackgroundResource(DrawableRes.btn_like);
                }
            }

            if (likes_number != null)
                likes_number.setText(Integer.toString(creation.likeCount));


            if (likes_people != null && likes_layout != null) {
                // LinkMovementMethod lets the clickable spans in the likers text respond to taps,
                // and the transparent highlight hides the tap flash.
                likes_people.setMovementMethod(LinkMovementMethod.getInstance());
                likes_people.setHighlightColor(Color.TRANSPARENT);
                // 0 likes hides both views, 1 to 5 likes list the likers by name, and more than 5
                // show only the tappable layout. Example: 3 likes show three names, while 12 likes
                // show the layout that opens ListLikesActivity.
                if (creation.likeCount == 0) {
                    likes_layout.setVisibility(View.GONE);
                    likes_people.setVisibility(View.GONE);
                } else if (creation.likeCount <= 5) {
                    CharSequence chain = CommunityFragment.buildLikesText(activity, creation);
                    likes_layout.setVisibility(View.GONE);
                    likes_people.setVisibility(View.VISIBLE);
                    likes_people.setText(chain);
                } else {
                    likes_layout.setVisibility(View.VISIBLE);
                    likes_layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (activity != null) {
                                Intent intent = new Intent(activity, ListLikesActivity.class);
                                intent.putExtra("creation_id", creation.id);
                                // The owner's server goes with the creation id to the likes
                                // screen.
                                intent.putExtra("profile_server", creation.user.server);
                                activity.startActivity(intent);
                            }
                        }
                    });
                    likes_people.setVisibility(View.GONE);
                }
            }

            int icon = 0;
            // Any exception here, such as from a null app name, is logged and leaves icon at 0,
            // which hides the icon.
            try {
                icon = EffectHelper.getIconForApp(creation.app.toLowerCase());
            } catch (Exception e1) {
                Utils.logException(e1);
            }
            if (app_icon != null) {
                if (icon > 0) {
                    GlideImageLoader.loadResourceThumb(activity, icon, app_icon);
                    app_icon.setVisibility(View.VISIBLE);
                } else {
                    app_icon.setVisibility(View.GONE);
                }
            }

            Utils.logDebug("TabExploreAdapter", "setCreatedWith efiid: " + creation.effectInstanceId);

            if (created_with != null) {
                CommunityFragment.showCreatedWith(activity, created_with, creation.effname, creation.app, creation.effectInstanceId);
            }

            if (comments_layout != null) {
                // Rebuilt on every bind because recycled rows keep their old comment views.
                comments_layout.removeAllViews();

                CommunityModels.TextClickListener commentsHyper_ocl = new CommunityModels.TextClickListener() {
                    @Override
                    public void onTextClicked(String text) {
                        if (comments_run != null)
                            comments_run.run();
                    }
                };

                View.OnClickListener comments_ocl = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (comments_run != null)
                            comments_run.run();
                    }
                };

                // Without an activity or a known owner, the comment area stays empty.
                if (activity != null && selected_user != null) {

                    // The title is shown as the owner's own comment. Each text view gets
                    // commentsHyper_ocl, which runs comments_run.
                    TextView title_tv = CommunityFragment.createCommentView(activity, creation.title2, selected_user.username, selected_user.id, commentsHyper_ocl, 0);
                    title_tv.setBackgroundResource(DrawableRes.button_selector_grid);
                    comments_layout.addView(title_tv);

                    FrameLayout margin = new FrameLayout(activity);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    // An empty spacer with 5 pixel top and bottom margins separates the title from
                    // the comments.
                    lp.setMargins(0, 5, 0, 5);
                    margin.setLayoutParams(lp);
                    comments_layout.addView(margin);

                    // With five or more comments, the show-comments link goes above them, exactly
                    // 5 included. Example: 7 comments give the link plus the first 5, while 4
                    // comments give only those 4.
                    if (creation.comments.size() >= 5) {
                        addShowCommentsButton(activity, comments_layout, comments_ocl);
                    }

                    for (int i = 0;  i < Math.min(5, creation.comments.size()); i++) {
                        CommunityModels.Comment comment = creation.comments.get(i);
                        // Comments without a user are skipped, so fewer than five comment rows may
                        // appear.
                        if (comment.user != null) {
                            TextView comment_tv = CommunityFragment.createCommentView(activity, comment.text, comment.user.username, comment.user.id, commentsHyper_ocl, 0);
                            comment_tv.setBackgroundResource(DrawableRes.button_selector_grid);
                            comments_layout.addView(comment_tv);
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends a tappable text that runs comments_ocl. It is colored as secondary grid text and
     * turns primary dark while pressed.
     */
    private static void addShowCommentsButton(final Activity activity, LinearLayout comments_layout, View.OnClickListener comments_ocl) {
        TextView show_comments = new TextView(activity);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 10, 0, 10);
        show_comments.setLayoutParams(lp);
        show_comments.setText(activity.getString(StringRes.show_comments));
        show_comments.setMaxLines(2);
        show_comments.setMinLines(1);
        show_comments.setGravity(Gravity.LEFT);
        show_comments.setTextSize(16);
        show_comments.setHighlightColor(Color.TRANSPARENT);
        show_comments.setScroller(null);
        show_comments.setEllipsize(null);
        show_comments.setHorizontallyScrolling(false);
        show_comments.setFocusable(false);
        show_comments.setFocusableInTouchMode(false);
        show_comments.setSingleLine(false);
        show_comments.setClickable(true);

        show_comments.setOnClickListener(comments_ocl);

        int default_color;
        // From Android M the theme-aware getColor overload is used; older versions only have the
        // one-argument form.
        if (sdkVersion >= Build.VERSION_CODES.M) {
            default_color = activity.getResources().getColor(ColorRes.grid_text_color_alpha, null);
        } else {
            default_color = activity.getResources().getColor(ColorRes.grid_text_color_alpha);
        }

        show_comments.setTextColor(default_color);
        show_comments.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The listener only recolors the text. Returning false leaves the event to normal
                // click handling, so comments_ocl still fires.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        int press_color;
                        if (sdkVersion >= Build.VERSION_CODES.M) {
                            press_color = activity.getResources().getColor(ColorRes.primary_color_dark, null);
                        } else {
                            press_color = activity.getResources().getColor(ColorRes.primary_color_dark);
                        }
                        ((TextView) view).setTextColor(press_color);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        int default_color;
                        if (sdkVersion >= Build.VERSION_CODES.M) {
                            default_color = activity.getResources().getColor(ColorRes.grid_text_color_alpha, null);
                        } else {
                            default_color = activity.getResources().getColor(ColorRes.grid_text_color_alpha);
                        }
                        ((TextView) view).setTextColor(default_color);
                        break;
                }
                return false;
            }
        });

        comments_layout.addView(show_comments);
    }

    /**
     * A recycled row's holder is taken from its tag, and the creation is looked up in
     * creationCache by id. Row buttons act on the creation captured at bind time. Likes, follows,
     * comments, refilters and deletes all redraw the list through notifyDataSetChanged.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
		   /*
		    * Load more data if we'll show next window.
		    */
        if (position >= getCount() - 1) {
            // Must do loading in new thread to avoid blocking.
            loadNextPage();
        }

        final CreationViewHolder holder;
        // View lookups run once per inflated row; recycled rows reuse the holder stored in the
        // tag.
        if (convertView == null) {
            holder = new CreationViewHolder();

            try {
                convertView = inflater.inflate(LayoutRes.creationlistview, parent, false);

                holder.cardView = (CardView) convertView.findViewById(IdRes.creation_card_view);
                holder.buttonSide = (RelativeLayout) convertView.findViewById(IdRes.creation_button_side);

                holder.createdWith = (TextView) convertView.findViewById(IdRes.created_with);
                holder.appIcon = (ImageView) convertView.findViewById(IdRes.app_icon);
                holder.username = (TextView) convertView.findViewById(IdRes.creation_username);
                holder.likeNumber = (TextView) convertView.findViewById(IdRes.creation_like_number);
                holder.likesPeople = (TextView) convertView.findViewById(IdRes.likes_people);
                holder.timeText = (TextView) convertView.findViewById(IdRes.time_text);
                holder.creationImage = (ImageView) convertView.findViewById(IdRes.creation_image);

                holder.commentButton = (Button) convertView.findViewById(IdRes.button_comment);
                holder.likeButton = (Button) convertView.findViewById(IdRes.button_like);
                holder.shareButton = (Button) convertView.findViewById(IdRes.button_share);
                holder.opsButton = (Button) convertView.findViewById(IdRes.button_ops);
                holder.refilterButton = (Button) convertView.findViewById(IdRes.button_refilter);
                holder.viewOriginalButton = (Button) convertView.findViewById(IdRes.button_view_original);

                holder.avatar = (ImageView) convertView.findViewById(IdRes.user_avatar);
                holder.followButton = (Button) convertView.findViewById(IdRes.button_follow);

                holder.usernameLayout = (RelativeLayout) convertView.findViewById(IdRes.creation_username_layout);
                holder.commentsLayout = (LinearLayout) convertView.findViewById(IdRes.comments_layout);

                holder.likesFrame = (LinearLayout) convertView.findViewById(IdRes.likes_frame);

                holder.refilterBack = (LinearLayout) convertView.findViewById(IdRes.refilter_back);
                holder.refilterArray = (LinearLayout) convertView.findViewById(IdRes.refilter_array);
                holder.refilterArrayThumbs = (LinearLayout) convertView.findViewById(IdRes.refilter_array_thumbs);
                holder.refilterOriginalThumb = (ImageView) convertView.findViewById(IdRes.refilter_original_thumb);
                holder.refilterNumber = (TextView) convertView.findViewById(IdRes.refilter_number);

            } catch (OutOfMemoryError e) {
                // When inflating runs out of memory, the current screen is backed out of, a short
                // message is shown, and null is returned for this row.
                Utils.logException(e);
                if (activity != null) {
                    activity.onBackPressed();
                    Toast.makeText(activity, StringRes.many_open_windows, Toast.LENGTH_SHORT).show();
                }
                return null;
            }
            convertView.setTag(holder);
        } else {
            holder = (CreationViewHolder) convertView.getTag();
        }

        // Drawing any row ends the initial wait; called from the UI thread, runOnUiThread runs the
        // task immediately.
        if (activity != null)
            activity.runOnUiThread(hideProgress);

        CommunityModels.Creation selected;
        // An id whose creation is missing from the cache gets a hidden card; the id itself stays
        // in the list.
        if (creationCache != null) {
            selected = creationCache.get(creationIds.get(position));
        } else {
            selected = null;
        }
        Utils.logDebug("like", "selected: " + selected);
        if (selected != null) {
            Utils.logDebug("like", "selected.title: " + selected.title2);
            Utils.logDebug("like", "selected.hasLiked: " + selected.hasLiked);

            holder.cardView.setVisibility(View.VISIBLE);

            final CommunityModels.User selected_user = CommunityFragment.userCache.get(selected.userId);

            Utils.logDebug("like", "position: " + position + ", object.get(position): " + creationIds.get(position));
            holder.usernameLayout.setVisibility(View.VISIBLE);
            if (selected_user != null) {
                holder.avatar.setVisibility(View.VISIBLE);

                // The default avatar shows until loadProfileAvatar supplies the real one.
                GlideImageLoader.loadResourceThumb(activity, DrawableRes.default_profile, holder.avatar);

                CommunityFragment.loadProfileAvatar(activity, selected_user.image, selected_user.updatedAt, holder.avatar, false);
                holder.username.setVisibility(View.VISIBLE);
                int color = Color.BLACK;
                if (activity != null) {
                    if (sdkVersion >= Build.VERSION_CODES.M) {
                        color = activity.getResources().getColor(ColorRes.primary_color_dark, null);
                    } else {
                        color = activity.getResources().getColor(ColorRes.primary_color_dark);
                    }
                }
                // The whole username becomes one clickable span in primary dark, or black with no
                // activity, that opens the owner's profile.
                SpannableString spannable_user = CommunityFragment.createClickableSpan(selected_user.username, 0, selected_user.username.length(),
                        true, false, new CommunityModels.TextClickListener() {
                    @Override
                    public void onTextClicked(String text) {
                        CommunityFragment.openUserProfile(activity, selected_user.id, selected_user.username);
                    }
                }, color);

                holder.username.setText(spannable_user);
                holder.username.setMovementMethod(LinkMovementMethod.getInstance());


                // Owners not yet followed get a follow button in place of the time in the explore
                // and follow lists; profile lists always show the time.
                if ((!selected_user.following && !mode.equals(ListMode.mode_profile) && !mode.equals(ListMode.mode_my_profile))) {
                    // Passed to followUser as both callbacks, so whichever one it runs redraws the
                    // list.
                    Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    };

                    holder.timeText.setVisibility(View.GONE);
                    holder.followButton.setVisibility(View.VISIBLE);
                    holder.followButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CommunityFragment.followUser(activity, selected_user.id, run, run);
                        }
                    });
                } else {
                    holder.followButton.setVisibility(View.GONE);
                    holder.timeText.setVisibility(View.VISIBLE);
                    // A null from timeAgo hides the time text.
                    String date = CommunityFragment.timeAgo(activity, selected.createdAt);
                    if (date != null)
                        holder.timeText.setText(date);
                    else
                        holder.timeText.setVisibility(View.GONE);
                }
            } else {
                holder.usernameLayout.setVisibility(View.GONE);
            }

            // The md thumbnail is loaded with the large one passed alongside; a missing md url
            // shows no_thumb.
            if (selected.thumbnails.md.url != null && !selected.thumbnails.md.url.equals("") && !selected.thumbnails.md.url.equals("None")) {
                GlideImageLoader.loadLargeThumb(convertView.getContext(), selected.thumbnails.md.url, selected.thumbnails.lg.url, holder.creationImage,
                        DrawableRes.no_thumb, true);
            } else {
                GlideImageLoader.loadResourceThumb(convertView.getContext(), DrawableRes.no_thumb, holder.creationImage);
            }
            // The image and the button side are the shared elements of the transition into
            // CreationImageActivity.
            View im = holder.creationImage;
            View bl = holder.buttonSide;
            final CommunityModels.Creation creation = selected;
            holder.creationImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity != null) {
                        Utils.logDebug("TabExploreAdapter", "image: " + creation.thumbnails.original.url);
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
                        Bundle bundle = new Bundle();
                        bundle.putString("view", Integer.toString(creation.id));
                        mFirebaseAnalytics.logEvent("Community", bundle);

                        AnalyticsTracker.sendEvent("community", "view", Integer.toString(creation.id));

                        Intent i = new Intent(activity, CreationImageActivity.class);
                        i.putExtra("creation_id", creation.id);
                        i.putExtra("mode_my_profile", (mode == ListMode.mode_my_profile));
                        i.putExtra("thumb", creation.thumbnails.md.url);
                        CommunityFragment.startActivityWithSharedElements(activity, i, 109, im,
                                activity.getString(StringRes.thumbnails), bl, activity.getString(StringRes.card));
                    }
                }
            });

            // Refilter is offered in the owner's own list or when the owner allows it, and never
            // for mp4 or 3gp videos. Example: an mp4 in mode_my_profile stays disabled.
            if ((mode == ListMode.mode_my_profile || selected.allowRefilter) && !selected.ext.equals("mp4") && !selected.ext.equals("3gp")) {
                holder.refilterButton.setEnabled(true);
            } else {
                holder.refilterButton.setEnabled(false);
            }

            holder.refilterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity != null) {
                        // The same rule as the enabled state is checked again at tap time, and an
                        // info dialog is shown when refilter is not allowed.
                        if ((mode != ListMode.mode_my_profile && !creation.allowRefilter) || creation.ext.equals("mp4") || creation.ext.equals("3gp")) {
                            // The dialog style is applied only from Lollipop on; older versions
                            // pass 0.
                            if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                                AlertDialogs.showInfoDialog(activity, StyleRes.Theme_AlertDialogStyle, "",
                                        activity.getString(StringRes.refilter_disabled), true);
                            } else {
                                AlertDialogs.showInfoDialog(activity, 0, "",
                                        activity.getString(StringRes.refilter_disabled), true);
                            }
                        } else {
                            // The auth header lookup runs off the UI thread, with the activity
                            // of the tap, as release() may clear the field meanwhile. With null
                            // headers the dialog never opens.
                            final Activity owner = activity;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LinkedHashMap<String, String> headers = CommunityFragment.authHeadersAsk(owner, null, null, -100,
                                            true, true);
                                    if (headers != null) {
                                        owner.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The refilter dialog opens only inside the runnable
                                                // given to exitRefilterModeThen, and dismissing it
                                                // redraws the list.
                                                CommunityFragment.exitRefilterModeThen(owner, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        refilterDialog = new RefilterDialog(owner, creation, StyleRes.PickPhotoDialogStyle);
                                                        refilterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                            @Override
                                                            public void onDismiss(DialogInterface dialog) {
                                                                notifyDataSetChanged();
                                                            }
                                                        });
                                                        refilterDialog.show();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }
                            }).start();
                        }
                    }
                }
            });

            // An original url containing the text (null) counts as missing and disables the
            // button.
            if (selected.originalUrl != null && !selected.originalUrl.contains("(null)")) {
                holder.viewOriginalButton.setEnabled(true);
                holder.viewOriginalButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activity != null) {
                            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
                            Bundle bundle = new Bundle();
                            bundle.putString("view_original", Integer.toString(creation.id));
                            mFirebaseAnalytics.logEvent("Community", bundle);

                            AnalyticsTracker.sendEvent("community", "view_original", Integer.toString(creation.id));

                            Utils.logDebug("TabExploreAdapter", "image: " + creation.originalUrl);
                            Intent i = new Intent(activity, TouchImageViewActivity.class);
                            i.putExtra("image", creation.originalUrl);
                            activity.startActivityForResult(i, 109);
                        }
                    }
                });
            } else {
                holder.viewOriginalButton.setEnabled(false);
            }

            // toggleLike gets the redraw callback, the creation id and the shared likeHandler.
            holder.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommunityFragment.toggleLike(activity, new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    }, creation.id, likeHandler);
                }
            });

            // Shared by the comment button and, through bindCreation, by the comment texts and the
            // show-comments link; closing the dialog redraws the list.
            final Runnable comments_run = new Runnable() {
                @Override
                public void run() {
                    CommunityFragment.showCommentDialog(activity, creation.id, new Runnable() {

                        @Override
                        public void run() {
                            Utils.logDebug("TabExploreAdapter", "dismiss CommentDialog run");
                            notifyDataSetChanged();
                        }
                    });
                }
            };

            holder.commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    comments_run.run();
                }
            });

            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommunityFragment.shareCreation(activity, creation.link, Integer.toString(creation.id));
                }
            });

            // Without an activity, the ops button gets no new listener on this bind.
            if (activity != null) {

                CommunityFragment.DeleteCreationItem item_delete = new CommunityFragment.DeleteCreationItem(activity,
                        activity.getString(StringRes.delete), selected.id, new Runnable() {
                    @Override
                    public void run() {
                        // Drops the creation from the cache and decrements its owner's
                        // creationCount. The owner is written back under its own id and under -1,
                        // the key fetchPage also uses for the shared profile's user.
                        if (creationCache != null)
                            creationCache.remove(Integer.valueOf(creation.id));
                        if (userCache != null) {
                            CommunityModels.User user = userCache.get(creation.userId);
                            user.creationCount--;
                            userCache.put(creation.userId, user);
                            userCache.put(-1, user);
                        }
                        // A paging listener is told to rebuild the list; otherwise the id is
                        // removed here. Integer.valueOf makes List.remove match by value rather
                        // than by index.
                        if (pagingListener != null)
                            pagingListener.onResult(true);
                        else {
                            if (creationIds != null)
                                creationIds.remove(Integer.valueOf(creation.id));
                            notifyDataSetChanged();
                        }
                    }
                });

                CommunityFragment.BlockUserItem item_block_user = null;
                if (selected_user != null) {
                    item_block_user = new CommunityFragment.BlockUserItem(activity,
                            activity.getString(StringRes.block_user), selected_user.id,
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (creationIds != null) {

                                        // Walks the whole list and drops every creation whose
                                        // owner is the blocked user.
                                        for (int i = 0; i < getCount(); i++) {
                                            CommunityModels.Creation creation = creationCache.get(creationIds.get(i));
                                            if (creation != null && creation.userId == selected_user.id) {
                                                // removeCreation takes an Object, so the int id is
                                                // boxed and removed by value.
                                                removeCreation(creation.id);
                                                // The next creation moved into this index.
                                                i--;
                                            }
                                        }

                                        notifyDataSetChanged();
                                    }
                                }
                            });
                }

                // The menu label offers the opposite of the creation's current allowRefilter
                // setting.
                String allow_refilter_name;
                if (selected.allowRefilter)
                    allow_refilter_name = activity.getString(StringRes.disallow_public_refilter);
                else
                    allow_refilter_name = activity.getString(StringRes.allow_public_refilter);

                CommunityFragment.ReportInappropriateItem item_repport_innapropiate = new CommunityFragment.ReportInappropriateItem(activity,
                        activity.getString(StringRes.report_inappropriate), selected.id);

                CommunityFragment.PrivacyPolicyItem item_review_license = new CommunityFragment.PrivacyPolicyItem(activity,
                        activity.getString(StringRes.review_license));

                CommunityFragment.AllowRefilterItem item_allow_refilter = new CommunityFragment.AllowRefilterItem(activity,
                        allow_refilter_name, selected);

                // Stays 0 when the owner is not in userCache.
                int user_id = 0;
                if (selected_user != null)
                    user_id = selected_user.id;


                View.OnClickListener ocl;
                // Videos get no allow-refilter entry, matching the refilter rule above that
                // excludes mp4 and 3gp.
                if (!selected.ext.equals("mp4") && !selected.ext.equals("3gp")) {
                    // The result of buildCreationActionsDialog is cast to a click listener and
                    // becomes the ops button's listener.
                    ocl = (View.OnClickListener) CommunityFragment.buildCreationActionsDialog(activity,
                            item_delete, item_block_user, item_repport_innapropiate, item_review_license, item_allow_refilter, mode, user_id);
                } else {
                    ocl = (View.OnClickListener) CommunityFragment.buildCreationActionsDialog(activity,
                            item_delete, item_block_user, item_repport_innapropiate, item_review_license, null, mode, user_id);
                }

                holder.opsButton.setOnClickListener(ocl);
            }

            // bindCreation finishes the card; the mode_my_profile flag is passed on for the
            // refilter-original screen.
            bindCreation(activity, selected, (mode == ListMode.mode_my_profile), holder.refilterBack,
                    holder.refilterOriginalThumb, holder.refilterArray, holder.refilterArrayThumbs,
                    holder.refilterNumber, holder.likeButton, holder.likeNumber, holder.likesPeople,
                    holder.likesFrame, holder.appIcon, holder.createdWith, holder.commentsLayout,
                    comments_run);
        } else
            holder.cardView.setVisibility(View.GONE);

        return convertView;
    }

    /**
     * Resets only the paging state: creationIds and suppressAdds are kept. While ids remain,
     * pageLoader drops the page-1 result as out of place, and currentPage stays 1.
     */
    public void reload() {
        currentPage = 1;
        hasMorePages = true;
        loadNextPage();
    }

    /**
     * Each call starts its own thread. The threads queue on lock inside pageLoader, so a second
     * call fetches with the currentPage left by the first. afterPageLoaded is cleared first.
     */
    public synchronized void loadNextPage() {
        afterPageLoaded = null;
        new Thread(pageLoader).start();
    }

    /**
     * Appends one id on the UI thread, where the list and notifyDataSetChanged are touched.
     * suppressAdds is read when the task runs, not when it is posted.
     */
    private void addCreationOnUiThread(Activity activity, final Integer creationId) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (!suppressAdds) {
                        addCreation(creationId);
                        notifyDataSetChanged();

                        if (afterPageLoaded != null) {
                            afterPageLoaded.run();
                        }
                    }
                }
            });
        }
    }

    /**
     * Appends without any duplicate check; fetchPage's isNewId filter decides which ids reach here
     * from a load.
     */
    public void addCreation(Integer creationId) {
        if (creationIds != null)
            creationIds.add(creationId);
    }

    /**
     * Takes an Object so a boxed id is removed by value; an Integer argument never selects an
     * index.
     */
    public void removeCreation(Object obj) {
        if (creationIds != null)
            creationIds.remove(obj);
    }

    /**
     * Whether a creation id is appended: always while the list is empty, otherwise only when
     * neither the list nor the ids already taken from this page hold it.
     */
    private boolean isNewId(int id, List<Integer> page_ids) {
        // Example: with ids 4 and 7 shown, a page of 7, 9, 9 yields just 9. With an empty list, a
        // page of 5, 5 yields both 5s.
        return creationIds != null && (creationIds.isEmpty()
                || !creationIds.contains(id) && !page_ids.contains(id));
    }

    /**
     * Downloads and parses one page and returns the ids to append, or null when the response did
     * not parse. Blocked owners are skipped and recorded in blockAnyUser, which is reset at the
     * start of each call. Creations and owners are written into the shared caches on the way, so
     * getView can find every returned id.
     */
    private List<Integer> fetchPage(Activity activity, int current_page) {
        blockAnyUser = false;
        Long ttl;
        // refresh bypasses caching; profile lists keep a response ten minutes, other lists an
        // hour.
        if (refresh) {
            ttl = CommunityFragment.NO_TTL;
        } else if (mode.equals(ListMode.mode_profile) || mode.equals(ListMode.mode_my_profile)) {
            ttl = CommunityFragment.TEN_MINUTES_TTL;
        } else {
            ttl = CommunityFragment.ONE_HOUR_TTL;
        }

		
		/*
		 * Load xml data for page.
		 */
        Utils.logInfo("getCreationList", "Xml Page: " + current_page);
        // Example: a request for page 3 appends pageQuery(3) to the base url.
        String pageUrl = url + CommunityFragment.pageQuery(current_page);
        boolean force = true;
        // Explore and profile lists are fetched with force false, and follow and my-profile lists
        // with force true.
        if (mode.equals(ListMode.mode_explore) || mode.equals(ListMode.mode_profile)) {
            force = false;
        }
        Utils.logDebug("getCreationList", "Force: " + force);
        Utils.logDebug("UsersCreationsFragment", "TAB EXPLORE ADAPTER");
        String response = CommunityFragment.fetchWithAccessToken(activity, null, pageUrl, ttl, force);
        Utils.logDebug("getCreationList", "response explorer: " + response);
        if (mode.equals(ListMode.mode_profile) || mode.equals(ListMode.mode_my_profile))
            Utils.logDebug("getCreationList", "response profile explorer: " + response);
        List<CommunityModels.Creation> creations;
        creations = CommunityFragment.parseCreationList(response);
        Utils.logDebug("getCreationList", "parser creations: " + creations);

        List<Integer> filter_creations = new LinkedList<>();
        if (creations != null) {
			/*
			 * Iterate over the parsed creations of this page.
			 */
            for (int i = 0; i < creations.size(); i++) {
                CommunityModels.Creation creation = creations.get(i);
                Utils.logDebug("getCreationList", "creation.title: " + creation.title2);
                Utils.logDebug("getCreationList", "creation.id: " + creation.id);
                // A creation from a blocked owner is dropped but marks the page as filtered.
                if (blockedUserIds != null && blockedUserIds.contains(creation.userId)) {
                    blockAnyUser = true;
                } else {
                    Utils.logDebug("getCreationList", "refresh: " + refresh);

                    if (!refresh) {
                        // For a creation already cached, the cached copy is kept and takes its
                        // user from userCache. If userCache lacks the owner, the parsed user is
                        // stored there, while the cached creation keeps the user it had.
                        if (creationCache != null && creationCache.containsKey(creation.id)) {
                            Utils.logDebug("getCreationList", "creation contain in all_creations");

                            // If we already have this creation, add it to the final temp list unless it is
                            // already shown, and skip rest.
                            CommunityModels.Creation new_creation = creationCache.get(creation.id);
                            if (userCache != null) {
                                if (userCache.containsKey(creation.userId)) {
                                    new_creation.user = userCache.get(creation.userId);
                                } else {
                                    userCache.put(creation.userId, creation.user);
                                }
                            }

                            if (isNewId(creation.id, filter_creations))
                                filter_creations.add(new_creation.id);
                        } else {
                            Utils.logDebug("getCreationList", "creation NOT contain in all_creations");

                            // A new creation takes the cached user if there is one, so creations
                            // of one owner share that user object. It is then stored in
                            // creationCache.
                            if (userCache != null) {
                                if (userCache.containsKey(creation.userId)) {
                                    creation.user = userCache.get(creation.userId);
                                } else {
                                    userCache.put(creation.userId, creation.user);
                                }
                            }

                            if (isNewId(creation.id, filter_creations))
                                filter_creations.add(creation.id);
                            if (creationCache != null)
                                creationCache.put(creation.id, creation);
                        }
                    } else {
                        // In refresh mode the fetched copies replace any cached creation and
                        // owner. When the owner is the shared profile, the -1 entry and
                        // ProfileFragment.sharedProfile are replaced too.
                        if (creation != null) {
                            if (creationCache != null) {
                                creationCache.remove(Integer.valueOf(creation.id));
                                creationCache.put(creation.id, creation);
                            }
                            if (userCache != null) {
                                userCache.remove(Integer.valueOf(creation.userId));
                                userCache.put(creation.userId, creation.user);
                                if (ProfileFragment.sharedProfile != null && ProfileFragment.sharedProfile.id == creation.userId) {
                                    userCache.put(-1, creation.user);
                                    ProfileFragment.sharedProfile = creation.user;
                                }
                            }
                            if (isNewId(creation.id, filter_creations))
                                filter_creations.add(creation.id);
                        }
                    }
                }
            }
            if (creations != null && !creations.isEmpty()) {
                CommunityModels.Creation creation = creations.get(0);
                if (creation != null) {
                    Utils.logDebug("getCreationList", "page: " + current_page + ", filter_creations[0]: " + creation.effectInstanceId);
                }
            }
        } else {
            // A failed parse returns null, which pageLoader treats as an error and stops paging.
            filter_creations = null;
        }
        return filter_creations;
    }

    /**
     * Lets the last refilter dialog flush its pending allow change; does nothing if no dialog was
     * opened.
     */
    public void pause() {
        if (refilterDialog != null) {
            refilterDialog.flushPendingAllow();
        }
    }

    /**
     * Afterwards getCount is 0, addCreation and pageLoader do nothing, and the last refilter
     * dialog releases its handler.
     */
    public void release() {
        url = null;
        inflater = null;
        activity = null;
        creationIds = null;
        likeHandler = null;

        if (refilterDialog != null)
           refilterDialog.releaseHandler();
    }

    /**
     * Views of one inflated row, looked up once in getView and kept as the row's tag.
     */
    class CreationViewHolder {
        CardView cardView;

        RelativeLayout buttonSide;
        TextView createdWith;
        TextView username;
        RelativeLayout usernameLayout;
        TextView likeNumber;
        TextView likesPeople;
        TextView timeText;
        ImageView creationImage;
        ImageView avatar;
        ImageView appIcon;
        Button commentButton;
        Button likeButton;
        Button shareButton;
        Button refilterButton;
        Button opsButton;
        Button followButton;
        Button viewOriginalButton;
        LinearLayout commentsLayout;
        LinearLayout likesFrame;

        LinearLayout refilterBack;
        LinearLayout refilterArray;
        LinearLayout refilterArrayThumbs;
        ImageView refilterOriginalThumb;
        TextView refilterNumber;
    }
}
