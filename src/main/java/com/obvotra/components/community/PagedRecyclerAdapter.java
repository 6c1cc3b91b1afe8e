/*
 * Pages a RecyclerView's items in from a subclass's loadPage. startLoading runs one page load on a
 * new thread, with loads serialised by a lock, and advances currentPage after each accepted page.
 * The new items are appended on the UI thread, and onFirstPageLoaded runs after page 1. After each
 * load, the UI thread shows the error task or the empty task when the list is still empty. When
 * blockAnyUser is set, it keeps loading the next page instead of showing the empty state. release
 * empties and drops the list, after which startLoading does nothing.
 */
package com.obvotra.components.community;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obvotra.components.net.InternetUtils;
import com.obvotra.components.utils.Utils;

import java.util.LinkedList;
import java.util.List;

public abstract class PagedRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    //list of items (e.g. creations, followers or likers)
    private List<Object> items;
    //activity that created the adapter (to interconnect with views)
    private Activity activity;
    //task to run when the list is empty (e.g. show "you have no following users")
    private Runnable emptyAdapter = null;
    //task to run when the page could not be loaded
    private Runnable errorAdapter = null;
    //page of items we are downloading atm
    private int currentPage = 1;
    //if the server still has more items for this query
    private boolean hasMorePages = true;
    //guards the loading of pages
    private final Object lock = new Object();
    //while set, the items of a loaded page are not added to the list
    //we set it to false when the page 1 is loaded
    private boolean resultsStale = false;

    /**
     * When set, an empty page does not end paging: the page number still advances, and loading
     * continues while the list is empty.
     */
    protected boolean blockAnyUser = false;
    /**
     * This view is hidden before the error or empty task runs.
     */
    protected View waitProgress;

    public PagedRecyclerAdapter(Activity act, Runnable empty_adapter, Runnable error_adapter, View wait_progress) {
        this.activity = act;
        this.items = new LinkedList<>();
        emptyAdapter = empty_adapter;
        errorAdapter = error_adapter;
        waitProgress = wait_progress;
    }

    //call this if you dismiss this fragment, so all its objects are released
    public void release() {
        // The list is cleared and then set to null. getItemCount reports 0 from then on, and
        // startLoading no longer starts threads.
        if (items != null) {
            items.clear();
        }
        items = null;
        activity = null;
        emptyAdapter = null;
        errorAdapter = null;
    }

    public boolean removeItem(Object obj) {
        // Removal is by equality. An int id passed here is boxed and matched by value, not used as
        // an index.
        boolean remove = items.remove(obj);
        if (items.isEmpty() && emptyAdapter != null) {
            emptyAdapter.run();
        }
        return remove;
    }

    @Override
    public int getItemCount() {
        // A released adapter has no list and reports zero rows.
        return items!=null?items.size():0;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever items shift.
        return position;
    }

    public Object getItem(int position) {
        return items.get(position);
    }


    //reloads the data
    public void refresh() {
        // Items are not cleared here, and loadTask accepts page 1 only while the list is empty.
        this.currentPage = 1;
        this.hasMorePages = true;
        startLoading();
    }



    Runnable loadTask = new Runnable() {
        @Override
        public void run() {
            try {
                // The lock lets only one page load run at a time, so two threads cannot fetch the
                // same currentPage or advance it twice.
                synchronized (lock) {
                    boolean parse_error = false;
                    boolean incorrect_page = false;
                    // Once paging has ended, a run only updates the empty and error states.
                    if (hasMorePages) {
                        final int curr_page = currentPage;
                        final List<Object> cl = loadPage(curr_page);
                        if (cl != null) {
                            if (!cl.isEmpty()) {
                                Utils.logDebug("ReciclerViewAdapterAbs", "creation list count:" + cl.size());

                                // A page is discarded if it does not fit the list. Examples are a
                                // released list, page 2 or later arriving into an empty list, or
                                // page 1 arriving into a list that already has items. currentPage
                                // then stays unchanged.
                                if (items == null || (curr_page > 1 && items.isEmpty()) || (curr_page == 1 && !items.isEmpty())) {
                                    incorrect_page = true;
                                } else {
                                    // Page 1 clears resultsStale, which addPage checks before
                                    // appending.
                                    if (curr_page == 1) {
                                        resultsStale = false;
                                    }

                                    Utils.logInfo("ReciclerViewAdapterAbs", "getting page " + currentPage + ", new current_page: " + curr_page);

                                    // The page number advances on this thread at once, while the
                                    // items themselves are appended later on the UI thread.
                                    currentPage = curr_page + 1;
                                    Utils.logInfo("ReciclerViewAdapterAbs", "getting page " + currentPage);
                                    addPage(curr_page, cl);
                                }
                            } else if (!blockAnyUser) {
                                // An empty page normally means the server has no more items, so
                                // paging stops.
                                hasMorePages = false;
                            } else {
                                // Under blockAnyUser, an empty page is skipped and the next page
                                // number is kept. For example, an empty page 2 leaves currentPage
                                // at 3.
                                currentPage = curr_page + 1;
                            }
                        } else {
                            // A null page counts as a failure. Paging stops and the error state
                            // may be shown.
                            hasMorePages = false;
                            parse_error = true;
                        }
                    }
                    final boolean parse_error_final = parse_error;
                    final boolean incorrect_page_final = incorrect_page;
                    //if the list is empty after this operation
                    //hide the wait progress
                    //show a description of the list being empty
                    Utils.logDebug("ReciclerViewAdapterAbs", "errorAdapter: " + String.valueOf(errorAdapter));
                    Utils.logDebug("ReciclerViewAdapterAbs", "emptyAdapter: " + String.valueOf(emptyAdapter));
                    Utils.logDebug("ReciclerViewAdapterAbs", "activity: " + String.valueOf(activity));
                    Utils.logDebug("ReciclerViewAdapterAbs", "block_any_user: " + String.valueOf(blockAnyUser));

                    // Without an activity there is no UI thread to post to, so the empty and error
                    // checks are skipped.
                    if (activity != null)
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.logDebug("ReciclerViewAdapterAbs", "objects: " + String.valueOf(items));

                                // The error task wins only while the list is empty and either the
                                // page failed or there is no connection, so existing items stay
                                // visible otherwise.
                                if ((parse_error_final && items != null && items.isEmpty()
                                        && errorAdapter != null) ||
                                        (!InternetUtils.isInternetConnected((Context) activity)
                                                && items != null
                                                && items.isEmpty() && errorAdapter != null)) {

                                    notifyDataSetChanged();
                                    hideWaitProgress.run();
                                    errorAdapter.run();
                                } else if (!incorrect_page_final && items != null && items.isEmpty() && emptyAdapter != null) {
                                    // With blockAnyUser set, an empty list triggers another load
                                    // of the next page instead of the empty message. It repeats
                                    // until items arrive or a page is discarded.
                                    if (!blockAnyUser) {
                                        hideWaitProgress.run();
                                        emptyAdapter.run();
                                    } else {
                                        // This call starts a new thread, so the loop never nests
                                        // inside the current load.
                                        startLoading();
                                    }
                                }
                            }
                        });
                }
            } catch (NullPointerException e) {
                // A NullPointerException during a load is only logged, and the list keeps whatever
                // it had.
                Utils.logException(e);
            }
        }
    };


    private Runnable hideWaitProgress = new Runnable() {
        @Override
        public void run() {
            if (waitProgress != null) {
                waitProgress.setVisibility(View.GONE);
            }
        }
    };


    /**
     * Each call starts its own thread, and the lock in loadTask makes overlapping calls run one
     * after another.
     */
    public synchronized void startLoading() {
        if (items!=null)
            new Thread(loadTask).start();
    }


    /**
     * Items are appended on the UI thread because the adapter's list and its notifications belong
     * to the RecyclerView.
     */
    private void addPage(final int curr_page, final List<Object> list_obj) {
        if (activity != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (Object obj : list_obj) {
                        // Each item is checked separately, so a list released while the post was
                        // pending is left untouched.
                        if (!resultsStale && items!=null) {
                            items.add(obj);
                            notifyDataSetChanged();
                        }
                    }

                    // The first-page hook runs after the items are appended, even if none were
                    // added.
                    if (curr_page == 1)
                        onFirstPageLoaded();

                }
            });
    }

    /**
     * Called on the loading thread. It returns the page's items, an empty list when there are no
     * more, or null on failure.
     */
    protected abstract List<Object> loadPage(int current_page);
    /**
     * Runs on the UI thread after page 1's items are appended.
     */
    protected abstract void onFirstPageLoaded();

}
