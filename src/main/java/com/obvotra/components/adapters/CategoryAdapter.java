/*
 * Shows a vertical list of categories, each row holding a horizontal RecyclerView fed by that
 * category's own CategoryItemsAdapter. Building a Category starts a CategoryLoadTask on the thread
 * pool. The task fetches JSON off the main thread from favorites, purchases, community creations
 * or a cached URL, and parses the items into a private list. Back on the main thread it appends
 * them to the category's shared element list and notifies the item adapter. getView binds the
 * title, a click handler that reports pos and childPos, the item adapter, and a scroll listener
 * that toggles the outer swipe refresh.
 */
package com.obvotra.components.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvotra.components.AppResources;
import com.obvotra.components.community.CommunityFragment;
import com.obvotra.components.community.CommunityModels;
import com.obvotra.components.effects.BaseEffect;
import com.obvotra.components.home.LazyMenuFragment;
import com.obvotra.components.home.OtherAppsFragment;
import com.obvotra.components.net.XmlLoader;
import com.obvotra.components.utils.Listeners;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.FavoriteUtils;
import com.obvotra.components.utils.Utils;
import com.obvotra.components.billing.PurchaseCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryAdapter extends BaseAdapter {

	/**
	 * Held by reference, not copied, so changes the caller makes to this list show up on the next
	 * notifyDataSetChanged.
	 */
	List<Category> categories;
    private final LayoutInflater inflater;
    private final CategoryClickListener listener;
    private Listeners.RefreshListener swipeListener;

    public static class Category {
        public List<BaseEffect> elements;
        public final String name, id, jsonUrl;
        public final int pos, childPos;
        /**
         * Passed to every load of this category, so each startLoad bypasses the cache when it is
         * true.
         */
        private final boolean refresh;
        /**
         * Wraps the same elements instance that the load task appends to, so notifying it is
         * enough to show loaded items.
         */
        private final CategoryItemsAdapter adapter;

        /**
         * Starts loading at once; elements and adapter must exist before startLoad because the
         * task receives both.
         */
        public Category(Activity activity, String id, String name, String jsonUrl, int pos, int childPos, boolean isFullVersion, boolean refresh) {
            this.id = id;
            this.name = name;
            this.jsonUrl = jsonUrl;
            this.pos = pos;
            this.childPos = childPos;

            elements = new ArrayList<BaseEffect>();
            adapter = new CategoryItemsAdapter(activity, id, elements);
            this.refresh = refresh;
            startLoad(activity, isFullVersion);
        }

        public void startLoad(Activity activity, boolean isFullVersion) {
            // Cleared before a new task because the task only appends its own results, so a reload
            // does not duplicate items.
            elements.clear();
            // Below Honeycomb no task starts, and the category stays empty.
            if (AppConfig.sdkVersion >= Build.VERSION_CODES.HONEYCOMB)
                new CategoryLoadTask(activity, id, jsonUrl, isFullVersion, elements, adapter, refresh)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        public void notifyAdapterChanged() {
            adapter.notifyDataSetChanged();
        }
    }

    public static class CategoryLoadTask extends AsyncTask<Void,Void,Void> {

        private boolean isFull;
        private final List<BaseEffect> elements;
        /**
         * Filled on the background thread and merged into elements only in publishResult on the
         * main thread, so the list the adapter reads is never changed mid-parse.
         */
        private final List<BaseEffect> loaded = new ArrayList<BaseEffect>();

        /**
         * Held weakly so a running task does not keep the activity alive; get() may return null
         * once it is gone.
         */
        private final WeakReference<Context> contextRef;

        private final String categoryId, url;
        private final CategoryItemsAdapter adapter;
        private boolean refresh;

        public CategoryLoadTask(Context context, String id, String jsonUrl, boolean isFullAd,
                                List<BaseEffect> elements, CategoryItemsAdapter categoryAdapter, boolean refresh) {
            contextRef = new WeakReference<Context>(context);
            this.elements = elements;
            this.adapter = categoryAdapter;
            categoryId = id;
            url = jsonUrl;
            isFull=isFullAd;
            this.refresh = refresh;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String response = null;
            // The category id picks the source: "favs" and "purchased" read local JSON, and any
            // other id goes to the network with a cache.
            if (categoryId.equals("favs")) {
                response = FavoriteUtils.getFavoritesJson(contextRef.get());
                //fav
            } else if (categoryId.equals("purchased")) {
                response = PurchaseCache.getPurchasesJson(contextRef.get());
                //purchased
            } else {
                //default category
                // one day in milliseconds
                long cacheExpiration = 86400000L;

                // An expiration of 0 makes the loader ignore any cached copy; the flag is cleared
                // only on this task.
                if (refresh) {
                    cacheExpiration = 0;
                    refresh = false;
                }
                // Featured creation URLs go through the access-token fetch; all others go through
                // XmlLoader with the same expiration.
                if(url.contains("/featured/creations")){
                    response = CommunityFragment
                            .fetchWithAccessTokenContext(contextRef.get(), url, null,
                                    cacheExpiration,false);
                }else {
                    XmlLoader l = new XmlLoader(contextRef.get());
                    response = l.loadXml(url, cacheExpiration);
                }
            }
            Utils.logVerbose("HomeCategoriesAdapter", "id: " + categoryId + ", cat elements response " + response);

            // A null response leaves loaded empty; onPostExecute still runs and just notifies the
            // adapter.
            if (response == null) {
                Utils.logError("HomeCategoriesAdapter", "ERROR response is null url: " + url + " id:"+categoryId);
            } else {
                try {
                    JSONObject item = Utils.parseJsonStrict(response);

                    JSONArray jsonArray;

                    // Community responses keep items under "creations" and all others under
                    // "data"; a missing key throws and is caught below, leaving loaded empty.
                    if (categoryId.equals("community")) {
                        jsonArray = item.getJSONArray("creations");
                    }else {
                        jsonArray = item.getJSONArray("data");
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Per-element try, so one malformed entry is logged and skipped: if
                        // element 2 of 5 fails, four are still added.
                        try {
                            item = jsonArray.getJSONObject(i);
                            BaseEffect effect = parseElement(categoryId, item);
                            if (effect != null)
                                loaded.add(effect);

                        } catch (JSONException e) {
                            Utils.logErrorWithThrowable("HomeCategoriesAdapter", "Error parsing element json " + i, e);
                        }
                    }

                } catch (JSONException e) {
                    Utils.logErrorWithThrowable("HomeCategoriesAdapter", "Error parsing category url response json " + response, e);
                }
            }
            return null;
        }

        /**
         * Chooses the parser by category id; a null result is dropped by the caller.
         */
        private BaseEffect parseElement(String id, JSONObject json) {
            Utils.logVerbose("HomeCategoriesAdapter", "parse effect json " + json + " id " + id);
            BaseEffect effect;
            if (id.equals("other_apps"))
                effect = OtherAppsFragment.parseOtherApp(contextRef.get(), json);
            else if (id.equals("community"))
                effect = CommunityModels.Creation.fromJson(json);
            else
                effect = LazyMenuFragment.createItem(contextRef.get(), json, isFull);

            Utils.logVerbose("HomeCategoriesAdapter", "parsed effect " + effect);
            return effect;
        }

        @Override
        protected void onPostExecute(Void result) {
            publishResult(result);
        }

        /**
         * Runs on the main thread via onPostExecute, so appending to the adapter's list and
         * notifying here are done where the UI reads them.
         */
        protected void publishResult(Void result) {
            super.onPostExecute(result);
            elements.addAll(loaded);
            Utils.logDebug("HomeCategoriesAdapter", "elements: " + elements.toString());
            adapter.notifyDataSetChanged();
        }
    }

    public CategoryAdapter(Activity activity, List<Category> myList, CategoryClickListener listener, Listeners.RefreshListener enableSwipelistener) {
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.categories = myList;
        this.listener = listener;
        this.swipeListener = enableSwipelistener;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int index) {
        return categories.get(index);
    }

    @Override
    public long getItemId(int index) {
        // Derived from the id string's hash, so categories with equal ids get equal item ids.
        return categories.get(index).id.hashCode();
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        View vi=v;
        CategoryViewHolder holder;

        // Only new rows inflate and set up the horizontal layout manager; recycled rows reuse the
        // holder stored in the tag.
        if (v == null) {
            holder = new CategoryViewHolder();

            vi = inflater.inflate(AppResources.LayoutRes.home_category, null);
            holder.titleView = (TextView) vi.findViewById(AppResources.IdRes.category_name);
            holder.moreView = (TextView) vi.findViewById(AppResources.IdRes.category_more);
            holder.layout = vi.findViewById(AppResources.IdRes.category_layout);

            LinearLayoutManager horizontalLayoutManager
                    = new LinearLayoutManager(vi.getContext(), LinearLayoutManager.HORIZONTAL, false);

            holder.recyclerView = (RecyclerView) vi.findViewById(AppResources.IdRes.category_listview);
            // Tells RecyclerView that content changes do not change its own size, so it can skip
            // relayout of the row.
            holder.recyclerView.setHasFixedSize(true);
            holder.recyclerView.setLayoutManager(horizontalLayoutManager);

            vi.setTag(holder);
        } else {
            holder = (CategoryViewHolder)v.getTag();
        }

        final Category cat = categories.get(position);

        holder.titleView.setText(cat.name);
        // Rebound on every getView so a recycled row reports the category it now shows.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCategoryClicked(cat.pos, cat.childPos);
            }
        });

        Utils.logDebug("HomeCategoriesAdapter", "setting " + cat.elements.size()
                + " elements to simple adapter in cat " + cat.name);

        // Each category owns its adapter, so rebinding a recycled row swaps in that category's
        // items without reloading them.
        holder.recyclerView.setAdapter(cat.adapter);

        // Swipe refresh is off while the horizontal list drags or settles and back on at idle, so
        // horizontal scrolling does not trigger a refresh.
        holder.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                swipeListener.setSwipeEnabled(newState == RecyclerView.SCROLL_STATE_IDLE);
            }
        });

        return vi;
    }

    /**
     * Receives the clicked category's pos and childPos unchanged.
     */
    public interface CategoryClickListener {
        void onCategoryClicked(int catPos, int subCatPos);
    }

    private class CategoryViewHolder {
        public View layout;
        public TextView titleView;
        public TextView moreView;
        public RecyclerView recyclerView;
    }

}
