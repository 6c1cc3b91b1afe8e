/*
 * Shows one creation's comment thread in a full-screen dialog and lets the user post to it. init
 * wires the send button and then calls setupList, which builds a CommentAdapter from the cached
 * creation and starts its first background page load. The adapter fetches pages from newest to
 * oldest on a worker thread and posts every row change back to the owner activity's UI thread. It
 * keeps a header row for the creation itself and a tappable row that loads the next older page.
 * Posting a comment and fetching the newest page both cut the cached creation's comments down to
 * its last five entries.
 */
package com.obvotra.components.community;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotra.components.AppResources;
import com.obvotra.components.community.CommunityModels.Comment;
import com.obvotra.components.community.CommunityModels.TextClickListener;
import com.obvotra.components.community.CommunityModels.UserSummary;
import com.obvotra.components.net.NameValuePair;
import com.obvotra.components.images.GlideImageLoader;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.Utils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

/**
 * Full-screen dialog listing the comments of one creation and posting new ones. The creation must
 * already be in CommunityFragment.creationCache, or the dialog shows an error and dismisses itself.
 */
public class CommentDialog extends Dialog {

    /**
     * Rebuilt by createAdapter; setupList checks it for null before loading, which covers the case
     * where the creation was not cached.
     */
    private CommentAdapter adapter;
    private EditText commentEdit;
    private ListView commentList;
    /**
     * Shown while a page loads; the adapter's getView hides it whenever any row is bound.
     */
    private View waitProgress;
    /**
     * Run by every dismiss call before the dialog closes; dismiss calls it without a null check,
     * so the constructor must receive a non-null Runnable.
     */
    private Runnable dismissRunnable;

    /**
     * Builds the whole UI at once, so the first page request starts during construction, before
     * show() is called.
     */
    public CommentDialog(final Activity activity, final int creationId, Runnable dismissRunnable) {
        super(activity, AppResources.StyleRes.CommentDialogStyle);
        init(activity, creationId, dismissRunnable);
    }

    private void init(final Activity activity, final int creationId, Runnable dismissRunnable) {
        // requestFeature has to come before setContentView, or Android throws when the feature is
        // requested after content was added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(AppResources.LayoutRes.comment_layout);

        // A dialog window wraps its content by default, so width and height are forced to fill the
        // screen here.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Utils.logDebug("CommentActivity", "open comment, inside creation.id: "+creationId);

        // The owner activity is read later by clearInput, the profile lookup and the adapter's
        // UI-thread hops, so it is set before setupList runs.
        setOwnerActivity(activity);
        this.dismissRunnable = dismissRunnable;

        commentEdit = (EditText) findViewById(AppResources.IdRes.comment_edit);
        waitProgress = findViewById(AppResources.IdRes.wait_progress);

        findViewById(AppResources.IdRes.send_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The text is checked before any request. Empty text or the literal string "null"
                // gets one warning and text over 250 characters gets another, so only 1 to 250
                // characters are sent.
                final String title = commentEdit.getText().toString();

                if (title.equals("") || title.equals("null")) {
                    Toast.makeText(getContext(), AppResources.StringRes.no_message_warning, Toast.LENGTH_SHORT).show();
                } else if (title.length() > 250) {
                    Toast.makeText(getContext(), AppResources.StringRes.char_limit_warning, Toast.LENGTH_SHORT).show();
                } else {
                    // Input is cleared and the keyboard hidden before the request starts, so the
                    // typed text survives only in title.
                    clearInput();

                    List<NameValuePair> parameters = new LinkedList<NameValuePair>();
                    parameters.add(new NameValuePair("text", title));

                    // The URL is built from the server URL that getServerUrl returns and the
                    // creation id; postForm is handed the callback below and decides when it runs.
                    String url = CommunityFragment.creationCommentUrl(CommunityFragment.getServerUrl(activity), creationId);

                    CommunityFragment.postForm(activity, url, parameters, new Runnable() {
                        @Override
                        public void run() {
                            // The profile lookup with CACHE_TTL provides sharedProfile, whose
                            // fields become the author of the locally built comment.
                            ProfileFragment.getInstanceProfile(getOwnerActivity(), false, new Runnable() {
                                @Override
                                public void run() {

                                    // SimpleDateFormat formats in the device's default zone unless
                                    // told otherwise, so the zone is set on the formatter as well
                                    // as on the calendar to get UTC.
                                    TimeZone tz = TimeZone.getTimeZone("UTC");
                                    Calendar c = Calendar.getInstance(tz);
                                    Date d = c.getTime();
                                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                    df.setTimeZone(tz);
                                    String createdAt = df.format(d);

                                    CommunityModels.UserSummary user = new CommunityModels.UserSummary(ProfileFragment.sharedProfile.id,
                                            ProfileFragment.sharedProfile.createdAt, ProfileFragment.sharedProfile.updatedAt,
                                            ProfileFragment.sharedProfile.username, ProfileFragment.sharedProfile.name,
                                            ProfileFragment.sharedProfile.image);

                                    // Both the stored and the displayed text use the
                                    // mention-escaped form, not the raw input.
                                    String text = CommunityFragment.escapeMentions(title);

                                    // Id 0 is neither the header id (-1) nor the load-more id
                                    // (-2), so getView draws this row as an ordinary comment.
                                    CommunityModels.Comment comment = new CommunityModels.Comment(0, text, creationId,
                                            ProfileFragment.sharedProfile.id, createdAt, createdAt, user);

                                    // The cached preview keeps at most the last five comments.
                                    // With 5 cached plus the new one, size 6 gives start 1 and the
                                    // oldest entry drops off; with 2 cached, start -2 is clamped
                                    // to 0.
                                    if (CommunityFragment.creationCache != null && CommunityFragment.creationCache.containsKey(creationId)) {
                                        CommunityModels.Creation creation = CommunityFragment.creationCache.get(creationId);
                                        List<CommunityModels.Comment> listComment = new ArrayList<CommunityModels.Comment>(creation.comments);
                                        listComment.add(comment);
                                        int start = listComment.size() - 5;
                                        if (start < 0) {
                                            start = 0;
                                        }
                                        creation.comments = listComment.subList(start, listComment.size());
                                        CommunityFragment.creationCache.put(creationId, creation);
                                    }

                                    // Appended at the end because it is the newest comment; the
                                    // scroll is delayed 200 ms so that it follows the data change.
                                    adapter.insertComment(false, comment);
                                    adapter.notifyDataSetChanged();

                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollToBottom();
                                        }
                                    }, 200);
                                }
                            }, null, CommunityFragment.CACHE_TTL);
                        }
                    });
                }
            }
        });
        setupList(creationId);
    }

    @Override
    public void dismiss() {
        Utils.logDebug("CommentActivity", "dismissComment");
        dismissRunnable.run();
        super.dismiss();
    }

    public void clearInput() {
        CommunityFragment.hideKeyboard(getOwnerActivity());
        commentEdit.setText("");
    }

    /**
     * Without the list view it shows an error toast and dismisses. Otherwise it creates the
     * adapter, loads the newest page appended at the end, and scrolls to the bottom after a fixed
     * one-second wait, not when the page actually arrives.
     */
    private void setupList(final int creationId) {
        commentList = (ListView) findViewById(AppResources.IdRes.comment_listview);

        if (commentList != null) {
            // On SDK 10 and lower, children are clipped to the padding; on newer versions rows may
            // draw into the padding area while scrolling.
            if (AppConfig.sdkVersion <= 10) {
                commentList.setClipToPadding(true);
            } else {
                commentList.setClipToPadding(false);
            }

            createAdapter(creationId);
            if (adapter == null) {
                // createAdapter has already shown the error and dismissed in this case.
                return;
            }
            adapter.loadMore(false);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollToBottom();
                }
            }, 1000);
        } else {
            Utils.logInfo("CommentActivity", "lv null");
            Toast.makeText(getOwnerActivity(), AppResources.StringRes.error_short, Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }

    /**
     * Posting to the list view runs setSelection after the pending layout pass; the target is the
     * last index, getCount() - 1.
     */
    private void scrollToBottom() {
        commentList.post(new Runnable() {
            @Override
            public void run() {
                commentList.setSelection(adapter.getCount() - 1);
            }
        });
    }

    /**
     * Releases any previous adapter, then attaches a new one built from the cached creation. If no
     * creation is cached, it toasts and dismisses and leaves the field unchanged.
     */
    private void createAdapter(int creationId) {
        Utils.logDebug("CommentActivity", "clearAdapter");

        if (adapter != null)
            adapter.release();

        CommunityModels.Creation creation = CommunityFragment.creationCache.get(creationId);
        if (creation != null) {
            adapter = new CommentAdapter(getOwnerActivity(), this, creation, waitProgress);

            if (commentList != null) {
                commentList.setAdapter(adapter);
                commentList.invalidate();
            }
        } else {
            Utils.logInfo("CommentActivity", "creation null");
            Toast.makeText(getOwnerActivity(), AppResources.StringRes.error_short, Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home action behaves like Back, which cancels the dialog when it is cancelable
            // and so ends in dismiss.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lets the host drop the adapter's references to the dialog and context; the dialog still
     * keeps its adapter field.
     */
    public void releaseAdapter() {
        if (adapter != null) {
            adapter.release();
        }
    }

    /**
     * Rows are ordered as follows: the header built from the creation (id -1), then the load-more
     * row (id -2) when more than one page exists, then comments from oldest to newest. The list
     * changes only on the UI thread, while currentPage and hasMore change on the worker thread
     * under lock.
     */
    private static class CommentAdapter extends BaseAdapter {

        private List<Comment> comments;
        private Context context;
        /**
         * Weak so the adapter does not keep a dismissed dialog alive; every use checks get() for
         * null.
         */
        private WeakReference<CommentDialog> dialogRef;
        private int creationId;
        /**
         * Base server URL taken from the creation's author, used to build the page URLs.
         */
        private String creationKey;
        private LayoutInflater inflater;
        private View progressView;
        /**
         * Guards the page state between loadMore and the worker. It is held for the whole fetch,
         * so overlapping loads run one after another.
         */
        private final Object lock = new Object();

        /**
         * Run on the UI thread after each inserted row when it is set; loadMore clears it.
         */
        private Runnable pendingAction = null;

        /**
         * Direction of the load in progress: true inserts an older page above the existing
         * comments, false appends to the end.
         */
        private boolean loadAtBegin = false;

        /**
         * Becomes false once a fetched page is null or empty; after that loadTask makes no more
         * requests.
         */
        private boolean hasMore = true;
        /**
         * The next page to fetch, counting down from lastPage; fetchComments lowers it after each
         * request.
         */
        private int currentPage = 1;
        private int lastPage = currentPage;

        /**
         * The load-more row with id -2; loadTask adds and removes this same instance.
         */
        private Comment userComment;

        @Override
        public Object getItem(int i) {
            return getComment(i);
        }

        public CommentAdapter(Context context, CommentDialog dialog, CommunityModels.Creation creation, View waitProgress) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
            comments = new LinkedList<Comment>();
            creationId = creation.id;
            creationKey = creation.user.server;
            dialogRef = new WeakReference<>(dialog);

            progressView = waitProgress;

            if (progressView != null) {
                progressView.setVisibility(View.VISIBLE);
            }

            // Pages hold 20 comments, so 40 comments give lastPage 2 and 45 give 3. Zero comments
            // give 1, because 0 / 20 is not above 0. Loading starts at lastPage so the newest
            // comments come first.
            if (creation.commentCount % 20 == 0 && creation.commentCount / 20 > 0) {
                lastPage = creation.commentCount / 20;
            } else {
                lastPage = (creation.commentCount / 20) + 1;
            }
            currentPage = lastPage;

            UserSummary commentUser = new UserSummary(creation.user.id, creation.user.createdAt, creation.user.updatedAt,
                    creation.user.username, creation.user.name, creation.user.image);

            // The header row shows the creation's title2 under its author, using id -1 so getView
            // can draw the separator beneath it.
            Comment userCommentValue = new Comment(-1, creation.title2, creation.id, creation.userId,
                    creation.createdAt, creation.updatedAt, commentUser);

            // Only the id matters for this row; getView draws it as the load-more image.
            userComment = new Comment(-2, null, 0, 0, null, null, null);

            // Goes through runOnUiThread, which inserts at once when called on the UI thread, so
            // the header comes ahead of any fetched page.
            addCommentOnUi(false, userCommentValue);
        }

        @Override
        public int getCount() {
            return comments.size();
        }

        public Comment getComment(int position) {
            return comments.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CommentViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(AppResources.LayoutRes.comment_listview, parent, false);
                holder = new CommentViewHolder();
                holder.bodyText = (TextView) convertView.findViewById(AppResources.IdRes.comment);
                holder.avatar = (ImageView) convertView.findViewById(AppResources.IdRes.avatar);
                holder.addCommentImage = (ImageView) convertView.findViewById(AppResources.IdRes.add_comment_image);
                holder.dateText = (TextView) convertView.findViewById(AppResources.IdRes.date);
                holder.bottomLine = (LinearLayout) convertView.findViewById(AppResources.IdRes.line_bottom);

                holder.cardLayout = (LinearLayout) convertView.findViewById(AppResources.IdRes.cardview);

                convertView.setTag(holder);
            } else {
                holder = (CommentViewHolder) convertView.getTag();
            }

            final Comment comment = getComment(position);
            Utils.logDebug("CommentAdapter", "getview, item.id: " + comment.id);
            Utils.logDebug("CommentAdapter", "getview, item.text: " + comment.text);

            // A bound row means data has arrived, so the progress view is hidden here rather than
            // in loadTask.
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }

            // The separator under the header appears only when at least one other row follows it.
            if (comment.id == -1 && getCount() > 1) {
                holder.bottomLine.setVisibility(View.VISIBLE);
            } else {
                holder.bottomLine.setVisibility(View.GONE);
            }

            // Tapping the load-more row fetches the next older page and inserts it at index 2,
            // below the header and this row.
            if (comment.id == -2) {
                holder.addCommentImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadMore(true);
                    }
                });
                holder.addCommentImage.setVisibility(View.VISIBLE);
                holder.cardLayout.setVisibility(View.GONE);
            } else {
                holder.addCommentImage.setVisibility(View.GONE);
                holder.cardLayout.setVisibility(View.VISIBLE);

                if (comment.user != null) {
                    CommunityFragment.loadProfileAvatar(context, comment.user.image, comment.user.updatedAt, holder.avatar, false);
                } else {
                    GlideImageLoader.loadResourceThumb(context, AppResources.DrawableRes.default_profile, holder.avatar);
                }

                // Falls back to black when release has cleared the context. API 23 and later use
                // the theme-aware getColor overload; older versions use the single-argument one.
                int colorPrimary = Color.BLACK;

                if (context != null) {
                    if (AppConfig.sdkVersion > 22) {
                        colorPrimary = context.getResources().getColor(AppResources.ColorRes.primary_color_dark, null);
                    } else {
                        colorPrimary = context.getResources().getColor(AppResources.ColorRes.primary_color_dark);
                    }
                }

                SpannedString commentChain = new SpannedString("");
                final String username = comment.user != null ? comment.user.username : "";
                // The username plus a space becomes a clickable span over the name only. A tap
                // opens that user's profile and dismisses the dialog, which also runs
                // dismissRunnable.
                SpannableString spannableUsername = CommunityFragment.createClickableSpan(username + " ", 0, username.length(), true, false,
                        new TextClickListener() {
                            @Override
                            public void onTextClicked(String message) {
                                if (dialogRef != null && dialogRef.get() != null && dialogRef.get().getContext() != null) {
                                    CommunityFragment.openUserProfile(dialogRef.get().getOwnerActivity(), comment.userId, username);
                                    dialogRef.get().dismiss();
                                }
                            }
                        }, colorPrimary);

                Activity activity = null;
                if (dialogRef != null && dialogRef.get() != null && dialogRef.get().getContext() != null) {
                    activity = dialogRef.get().getOwnerActivity();
                }
                // TextUtils.concat returns a SpannedString when any argument is Spanned, which is
                // what makes this cast hold.
                SpannedString fullChain = (SpannedString) TextUtils.concat(spannableUsername, commentChain);

                holder.bodyText.setText(CommunityFragment.buildCommentSpans(activity, fullChain, comment.text, null));
                // LinkMovementMethod delivers taps to the clickable spans; without it the username
                // and links do not react.
                holder.bodyText.setMovementMethod(LinkMovementMethod.getInstance());

                // A null result from timeAgo hides the date view.
                String date = CommunityFragment.timeAgo(context, comment.createdAt);
                Utils.logDebug("CommentAdapter", "comment comment.createdAt: " + comment.createdAt);
                Utils.logDebug("CommentAdapter", "comment date: " + date);

                if (date != null) {
                    holder.dateText.setText(date);
                } else {
                    holder.dateText.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        /**
         * Holds the lock only to set up the run. The fetch happens on a new thread that takes the
         * same lock, so a second request waits until the first page has finished.
         */
        public void loadMore(boolean loadAtBegin) {
            synchronized (lock) {
                progressView.setVisibility(View.VISIBLE);
                pendingAction = null;
                this.loadAtBegin = loadAtBegin;

                new Thread(loadTask).start();
            }
        }

        /**
         * The order of the posted UI actions matters. After the newest page is fetched, the
         * load-more row is posted before that page's comments, so it lands at index 1 and later
         * pages go in at index 2. An older page such as [a, b, c] is inserted c, then b, then a,
         * each at index 2, so it ends up in order a, b, c.
         */
        Runnable loadTask = new Runnable() {

            @Override
            public void run() {
                synchronized (lock) {
                    if (hasMore) {
                        final List<Comment> cl = fetchComments((Activity) context);

                        // currentPage + 1 == lastPage holds just after the newest page was
                        // fetched; with a single page there is nothing older, so no load-more row
                        // is added.
                        if (currentPage + 1 == lastPage && lastPage > 1 && dialogRef != null && dialogRef.get() != null && dialogRef.get().getOwnerActivity() != null) {
                            dialogRef.get().getOwnerActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    addCommentOnUi(false, userComment);
                                }
                            });
                        }

                        if (cl != null && !cl.isEmpty()) {

                            if (loadAtBegin) {
                                for (int i = cl.size() - 1; i >= 0; i--) {
                                    addCommentOnUi(loadAtBegin, cl.get(i));
                                }
                            } else {
                                for (Comment c : cl) {
                                    addCommentOnUi(loadAtBegin, c);
                                }
                            }
                        } else {
                            // A null or empty page ends paging.
                            hasMore = false;
                        }
                    }

                    // The load-more row is removed once paging has ended or page 1 has been
                    // fetched (currentPage 0); when it was never added, the removal finds nothing.
                    if (!hasMore || currentPage == 0) {
                        if (dialogRef != null && dialogRef.get() != null && dialogRef.get().getOwnerActivity() != null) {
                            dialogRef.get().getOwnerActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    removeComment(userComment);
                                }
                            });
                        }
                    }
                }
            }
        };

        /**
         * Runs on the worker thread under lock and fetches page currentPage with ttl 0. It then
         * moves currentPage one page older whatever the response. When the page just fetched is
         * the newest one, its last five comments replace the cached creation's preview; for
         * example, 20 comments give start 15 and keep items 15 to 19.
         */
        private List<CommunityModels.Comment> fetchComments(Activity activity) {

            long ttl = 0;

            Utils.logInfo("CommentAdapter", "getting data xml page " + currentPage);

            // When the local-server flag is set, the page base URL is replaced by a fixed
            // development server.
            if (AppConfig.useLocalCommunityServer) {
                creationKey = "http://192.168.0.28:4002";
            }

            String url = CommunityFragment.creationCommentUrl(creationKey, creationId) + CommunityFragment.pageQuery(currentPage);
            String response = CommunityFragment.fetchWithAccessToken(activity, null, url, Long.valueOf(ttl));

            Utils.logDebug("CommentAdapter", "response = " + response);

            currentPage--;

            List<CommunityModels.Comment> listComment = CommunityFragment.parseCommentList(response);

            Utils.logDebug("CommentAdapter", "getCreationList currentPage = " + currentPage);
            Utils.logDebug("CommentAdapter", "getCreationList last_page = " + lastPage);

            if (listComment != null && ttl == 0 && currentPage + 1 == lastPage && CommunityFragment.creationCache != null && CommunityFragment.creationCache.containsKey(creationId)) {
                CommunityModels.Creation creation = CommunityFragment.creationCache.get(creationId);
                int start = listComment.size() - 5;
                if (start < 0) {
                    start = 0;
                }
                creation.comments = listComment.subList(start, listComment.size());
                CommunityFragment.creationCache.put(creationId, creation);
            }

            return listComment;
        }

        /**
         * Callable from any thread. The insert, the change notification and pendingAction run on
         * the UI thread, and nothing happens when the dialog or owner activity is gone.
         */
        private void addCommentOnUi(final boolean atBegin, final CommunityModels.Comment comment) {
            if (dialogRef != null && dialogRef.get() != null && dialogRef.get().getOwnerActivity() != null) {
                dialogRef.get().getOwnerActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        insertComment(atBegin, comment);
                        notifyDataSetChanged();

                        if (pendingAction != null) {
                            pendingAction.run();
                        }
                    }
                });
            }
        }

        /**
         * Index 2 is the slot after the header and load-more rows. LinkedList.add throws
         * IndexOutOfBoundsException with fewer than two rows, so atBegin is only valid once the
         * load-more row exists, which is where loadMore(true) comes from.
         */
        public void insertComment(boolean atBegin, Comment comment) {
            if (atBegin) {
                comments.add(2, comment);
            } else {
                comments.add(comment);
            }
        }

        public void removeComment(Comment comment) {
            comments.remove(comment);
            notifyDataSetChanged();
        }

        /**
         * Call only after the adapter is detached from the list, because comments and inflater
         * become null and getCount or getView would then fail.
         */
        public void release() {
            if (dialogRef != null) {
                dialogRef.clear();
            }
            dialogRef = null;
            comments = null;
            context = null;
            inflater = null;
        }

        class CommentViewHolder {
            TextView bodyText;
            ImageView avatar;
            ImageView addCommentImage;
            TextView dateText;
            LinearLayout bottomLine;
            LinearLayout cardLayout;
        }
    }
}
