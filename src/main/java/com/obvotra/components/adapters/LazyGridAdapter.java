/*
 * Shows effects as grid cells and fills the effect list page by page on background threads.
 * loadNextPage asks createPageTask for a page number, and a PageDownloader thread then loads JSON
 * either from the base URL plus that page or, for "Favorites" and "Purchases", from local stores.
 * It builds items through the LazyMenuFragment source and appends them only after the previous
 * page has been appended, then posts gotXMLRunnable or noXMLRunnable on the UI thread. On page 1
 * of non-search categories it marks the leading items with the "new" corner, using counters that
 * it reads from and writes to SharedPreferences. The adapter instance is the lock shared by clear,
 * loadNextPage and the append step.
 */
package com.obvotra.components.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotra.components.AppResources;
import com.obvotra.components.activities.NavigationDrawerActivity;
import com.obvotra.components.billing.PurchaseCache;
import com.obvotra.components.effects.BaseEffect;
import com.obvotra.components.home.LazyMenuFragment;
import com.obvotra.components.images.GlideImageLoader;
import com.obvotra.components.net.XmlLoader;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.FavoriteUtils;
import com.obvotra.components.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LazyGridAdapter extends BaseAdapter{

	/**
	 * When false, getView never touches the market icon, so the icon keeps whatever visibility the
	 * layout gives it.
	 */
	private boolean mShowMarketIcon= false;
	/**
	 * Starting value of each download's news_flag; preference counters are read only when this is
	 * true and the page is 1.
	 */
	private boolean mNews = false;
	/**
	 * Only decides whether a log line is written for non-free items in free categories; items are
	 * never filtered by it.
	 */
	private boolean mFreeStyle = false;
    // once true, no further page is requested
	private boolean mEndReached = false;
	/**
	 * Thumbnail size in dp; 360, 60 and 80 select their own layouts, loaders and binding steps in
	 * getView.
	 */
	private int mThumbSize = 0;
    /**
     * mThumbSize in pixels; at size 360 the first inflated cell caps it at the display width, and
     * every later cell uses the capped value.
     */
    private int mThumbdp = 0;
    /**
     * Highest page number handed out while count_max is still 0; it can run up to 5 pages ahead of
     * mLastPage.
     */
    private int mRequestedPages = 0;
    // last page whose items were appended to items
	private int mLastPage = 0;

	private Activity activity;
	private List<BaseEffect> items = null;
    private LayoutInflater inflater=null;

	/**
	 * Base URL: the page number and mUrlParams are appended to it as plain strings; "Favorites"
	 * and "Purchases" select local sources instead.
	 */
	private String url=null;
    private String mUrlParams=null;
    /**
     * Posted on the UI thread when a load yields nothing usable: null URL, empty first page, empty
     * response or a parse failure.
     */
    private Runnable noXMLRunnable = null;
    /**
     * Posted on the UI thread after a page is appended, and also after the wait loop ends whether
     * or not the page was appended.
     */
    private Runnable gotXMLRunnable = null;
    /**
     * Passed to fetcher.loadXml with each page URL.
     */
    private Long ttl;
    private XmlLoader fetcher = null;

    /**
     * Builds BaseEffect objects and reports category kinds; when it is null, a download only posts
     * noXMLRunnable.
     */
    private LazyMenuFragment source = null;

    /**
     * Counts createPageTask calls skipped while throttled; the third call in a row re-requests
     * mLastPage + 1.
     */
    private int mSkipcount = 0;

    /**
     * Last page known to have data, set when a later page returns an empty "data" array; 0 means
     * not known yet.
     */
    private int count_max = 0;

	public Object getItem(int position) { return getItemAt(position); }

    /**
     * With a null activity or URL the constructor returns before setting anything, so items stays
     * null, getCount reports 0 and any download posts no callback.
     */
    public LazyGridAdapter(Activity _a, LazyMenuFragment _source, int thumb,
                           Long _ttl, String _url, String urlParams, Runnable runnable,
                           Runnable runnable_, boolean newsflag, boolean show_market_icon, boolean free)
    {
        if (_a == null || _url ==null)
            return;

        inflater = (LayoutInflater)_a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        activity = _a;
        mThumbSize = thumb;
        // Converted once here; getView and bindFrames size views from this pixel value.
        mThumbdp = Utils.dpToPixels(activity, mThumbSize);
        mShowMarketIcon = show_market_icon;
        mNews = newsflag;
        source = _source;
        ttl = _ttl;
        gotXMLRunnable = runnable;
        noXMLRunnable = runnable_;
        url = _url;
        mUrlParams = urlParams;
        mFreeStyle = free;
        // Uses the activity's base context, so the fetcher does not refer to the activity itself.
        fetcher = new XmlLoader(activity.getBaseContext());
        items = new ArrayList<BaseEffect>();
    }

    /** Releases the activity reference. */
    public void detach() {
        // PageDownloader tests activity for null before posting callbacks and before its
        // first-page preference reads, so a detached adapter can still finish downloads quietly.
        activity = null;
    }

    /** Sets the activity used by this adapter. */
    public void attach(Activity _a) {
        activity = _a;
    }

	public int getCount() {
 		
		return items != null ? items.size() : 0 ;
	}

	public BaseEffect getItemAt(int position) {
 		return items != null ? items.get(position) : null;
	}

	public long getItemId(int position) {
		// Returns the effect's effectId as the row id, or 0 when the position is outside the list
		// or items is null.
		return items != null && position >= 0 && position < items.size() ? items.get(position).effectId : 0;
	}
	
    /**
     * Caches a cell's views in its tag so a recycled convertView is rebound without findViewById;
     * the six frame fields are set only by bindFrames.
     */
    private static class ViewHolder{
        public TextView description;
        public TextView name;
        public ImageView image;
        public ImageView marketIcon;
        public ImageView corner_new;
        public ImageView corner_fav;

        public LinearLayout button_card;

        public ImageView frame_rose;
        public ImageView frame_girl;
        public ImageView frame_city;
        public ImageView frame_parrot;
        public ImageView frame_oldcar;
        public ImageView frame_fruit;
    }

    private static class ThumbClickListener implements View.OnClickListener {

        /**
         * Held weakly so a listener attached to a cell does not keep the activity reachable.
         */
        private WeakReference<Activity> activityRef;
        private ImageView thumbImage;
        private String url;

        public ThumbClickListener(Activity activity, ImageView thumbImage, String url) {
            this.activityRef = new WeakReference<Activity>(activity);
            this.thumbImage = thumbImage;
            this.url = url;
        }

        @Override
        public void onClick(View v) {
            Utils.logDebug("LazyAdapterGridAdvanced", "loading large thumb for " + url);
            // String.replace changes every "md" in the URL, for example "a/md_7_1.jpg" becomes
            // "a/lg_7_1.jpg".
            String urlImageLg = url.replace("md","lg");
            GlideImageLoader.loadLargeThumb(activityRef.get(), url, urlImageLg, thumbImage, AppResources.DrawableRes.no_thumb, true);
        }
    }

    /**
     * The click loads the larger image into holder.image, the cell's main picture, not into the
     * small frame that was clicked.
     */
    private void loadThumbWithClick(String url_image, ImageView thumbImage, ViewHolder holder) {
        GlideImageLoader.loadThumb(activity, url_image, thumbImage, AppResources.DrawableRes.no_thumb);
        thumbImage.setOnClickListener(new ThumbClickListener(activity, holder.image, url_image));
    }

    /**
     * Size 360 loads the large version straight away; every other size gets a square load with a
     * fixed size argument of 260.
     */
    private void  loadThumb(String url_image, ImageView imageView) {
        if(mThumbSize == 360) {
            Utils.logDebug("LazyAdapterGridAdvanced", "set image gen loading large thumb for " + url_image);
            String urlImageLg = url_image.replace("md","lg");
            GlideImageLoader.loadLargeThumb(activity, url_image, urlImageLg, imageView, AppResources.DrawableRes.no_thumb,true);
        } else {
            GlideImageLoader.loadThumbSquare(activity, url_image, imageView, AppResources.DrawableRes.no_thumb,260);
        }
    }

    /** Inflates or reuses a grid cell and binds the effect at the given position. */
    @SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi=convertView;
        ViewHolder holder;
        // Layout and size setup happens only for newly inflated cells; a recycled cell keeps the
        // layout params it was given when it was created.
        if(convertView==null) {
            if(mThumbSize == 360) {
                int screenSize = Utils.getDisplayWidth(activity.getWindowManager().getDefaultDisplay());
                Utils.logDebug("LazyAdapterGridAdvanced", "screenSize: " + screenSize + ", mThumbdp: " + mThumbdp);
                // Caps the field itself, so a thumbnail wider than the screen shrinks for this
                // cell and for every later one.
                mThumbdp = mThumbdp > screenSize ? screenSize : mThumbdp;
                // Inflated with no parent, so the grid-level AbsListView params are set explicitly
                // on the frame below.
                vi=inflater.inflate(AppResources.LayoutRes.fbgrid_md_giant, null);
                vi.findViewById(AppResources.IdRes.image_frame).setLayoutParams(new AbsListView.LayoutParams(
                        mThumbdp, ViewGroup.LayoutParams.WRAP_CONTENT));
                vi.findViewById(AppResources.IdRes.image).setLayoutParams(new LinearLayout.LayoutParams(
                        mThumbdp - 5, mThumbdp - 5));
            }  else if(mThumbSize== 60||mThumbSize== 80){
    			vi=inflater.inflate(AppResources.LayoutRes.fbgrid, null);
                vi.findViewById(AppResources.IdRes.image_frame).setLayoutParams(new AbsListView.LayoutParams(
                        mThumbdp, mThumbdp));
    	        vi.findViewById(AppResources.IdRes.image).setLayoutParams(new FrameLayout.LayoutParams(mThumbdp, mThumbdp));
    		} else {
    			vi = inflater.inflate(AppResources.LayoutRes.fbgrid_md, null);
                vi.findViewById(AppResources.IdRes.image_frame).setLayoutParams(new AbsListView.LayoutParams(
                        mThumbdp, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Other sizes use a wrap-content frame, with the image 5 px smaller than mThumbdp
                // on each side.
                vi.findViewById(AppResources.IdRes.image).setLayoutParams(new LinearLayout.LayoutParams(
                        mThumbdp - 5, mThumbdp - 5));
    		}

            holder = new ViewHolder();
            holder.name = (TextView) vi.findViewById(AppResources.IdRes.effName);
            holder.image = (ImageView)vi.findViewById(AppResources.IdRes.image);
            holder.button_card = (LinearLayout) vi.findViewById(AppResources.IdRes.button_card);
            holder.marketIcon = (ImageView) vi.findViewById(AppResources.IdRes.icon_market);
            holder.corner_new = (ImageView) vi.findViewById(AppResources.IdRes.corner_new);
            holder.corner_fav = (ImageView) vi.findViewById(AppResources.IdRes.corner_fav);
            holder.description = (TextView) vi.findViewById(AppResources.IdRes.effDescription);

            // Frame views are looked up only for the packages accepted by isZalroTixApp; in all
            // other cases the frame fields stay null.
            if(isZalroTixApp()) {
                bindFrames(vi, holder);
            }

            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }
        BaseEffect item = getItemAt(position);

        if(holder.button_card!=null) {
            // Requires the hosting activity to be a NavigationDrawerActivity, because it is cast
            // unchecked here.
            View.OnClickListener ocl = (View.OnClickListener)
                    ((NavigationDrawerActivity) activity).createCardDialog(item);
            // The card button appears only for items without an app icon (appIconRes 0) whose
            // dialog listener is not null; every other case hides it.
            if ((item.appIconRes == 0) && (ocl != null)) {
                holder.button_card.setVisibility(View.VISIBLE);
                holder.button_card.setOnClickListener(ocl);
            } else {
                holder.button_card.setVisibility(View.GONE);
            }
        }

        // Descriptions and frames are bound only at size 360, which is the only layout set up for
        // them.
        if(mThumbSize == 360) {
            bindDescriptionAndFrames(item, holder);
        }

        loadThumb(item.thumbnailUrl, holder.image);

        if(mShowMarketIcon){
            // Show icon for Market apps
            Integer icon = item.appIconRes;
            if(icon!=0){
                holder.marketIcon.setImageResource(item.appIconRes);
                holder.marketIcon.setVisibility(View.VISIBLE);
            } else {
                holder.marketIcon.setVisibility(View.GONE);
            }
        }
        // cornerNews is set by applyPreferenceCount for the first stored-count items on page 1.
        if(item.cornerNews){
        	holder.corner_new.setVisibility(View.VISIBLE);
        } else {
        	holder.corner_new.setVisibility(View.GONE);
        }
        // Favorite status is looked up by the effectId as a string each time a cell is bound.
        if(FavoriteUtils.isFavorite(Integer.toString(item.effectId), activity)){
        	holder.corner_fav.setVisibility(View.VISIBLE);
        } else {
        	holder.corner_fav.setVisibility(View.GONE);
        }

        //set effect name in each image
        if(mThumbSize!=60 && mThumbSize!=80){
            if (item.title!=null && !item.title.equals("")){
                holder.name.setText(item.title);
                holder.name.setVisibility(View.VISIBLE);
            } else {
                holder.name.setVisibility(View.GONE);
            }
        }

        return vi;
    }

    /**
     * Every frame shares one LayoutParams object whose side is mThumbdp integer-divided by 6,
     * minus 3 dp in pixels. For example, 900 px at density 3 gives 150 − 9 = 141 px.
     */
    private void bindFrames(View vi, ViewHolder holder) {
        holder.frame_rose = (ImageView) vi.findViewById(AppResources.IdRes.frame_rose);
        holder.frame_girl = (ImageView) vi.findViewById(AppResources.IdRes.frame_girl);
        holder.frame_city = (ImageView) vi.findViewById(AppResources.IdRes.frame_city);
        holder.frame_parrot = (ImageView) vi.findViewById(AppResources.IdRes.frame_parrot);
        holder.frame_oldcar = (ImageView) vi.findViewById(AppResources.IdRes.frame_oldcar);
        holder.frame_fruit = (ImageView) vi.findViewById(AppResources.IdRes.frame_fruit);
        int defThumb_dp = Math.round(mThumbdp / 6);
        defThumb_dp = defThumb_dp - Utils.dpToPixels(activity, 3);
        Utils.logDebug("LazyAdapterGridAdvanced", "defThumb_dp: " + defThumb_dp);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(defThumb_dp, defThumb_dp);
        holder.frame_rose.setLayoutParams(lparams);
        holder.frame_girl.setLayoutParams(lparams);
        holder.frame_city.setLayoutParams(lparams);
        holder.frame_parrot.setLayoutParams(lparams);
        holder.frame_oldcar.setLayoutParams(lparams);
        holder.frame_fruit.setLayoutParams(lparams);
    }

    /**
     * True only when the package name matches one of the two listed names and the thumbnail size
     * is 360.
     */
    private boolean isZalroTixApp() {
        String package_name = activity.getPackageName();
        return ((package_name.equals("com.zalrotix") || package_name.equals("com.valrotro")) && mThumbSize == 360);
    }

    private void bindDescriptionAndFrames(BaseEffect item, ViewHolder holder) {
        if (item.description!=null && !item.description.equals("")){
            holder.description.setText(item.description);
            holder.description.setVisibility(View.VISIBLE);
        } else if(isZalroTixApp() && item.appIconRes == 0) { // Hide description but preserve space
            holder.description.setVisibility(View.INVISIBLE);
        } else {
            holder.description.setVisibility(View.GONE);
        }
        if(isZalroTixApp()) {
            // Rebuilds six frame URLs from the thumbnail's directory and the effectId. For
            // example, "a/b/x_locked.jpg" with effectId 7 gives "a/b/md_7_6_locked.jpg" for the
            // first frame.
            String[] thumb_path_arr = item.thumbnailUrl.split("/");
            String thumb_path = "";
            String locked = "";
            if(item.thumbnailUrl.contains("_locked")) {
                locked = "_locked";
            }
            // Joins every path segment except the last, keeping the trailing slash, so only the
            // file name is replaced.
            for(int i=0; i<thumb_path_arr.length-1; i++) {
                thumb_path = thumb_path + thumb_path_arr[i] + "/";
            }
            thumb_path = thumb_path + "md_" + item.effectId;
            // The first frame takes suffix _6, and the other five take _1 to _5 in order.
            loadThumbWithClick(thumb_path+"_6"+locked+".jpg", holder.frame_rose, holder);
            loadThumbWithClick(thumb_path+"_1"+locked+".jpg", holder.frame_girl, holder);
            loadThumbWithClick(thumb_path+"_2"+locked+".jpg", holder.frame_city, holder);
            loadThumbWithClick(thumb_path+"_3"+locked+".jpg", holder.frame_parrot, holder);
            loadThumbWithClick(thumb_path+"_4"+locked+".jpg", holder.frame_oldcar, holder);
            loadThumbWithClick(thumb_path+"_5"+locked+".jpg", holder.frame_fruit, holder);
        }
    }

	/**
	 * Holds the same adapter lock as the append step, so a page cannot be appended while the list
	 * is being cleared. mLastPage, mEndReached and count_max keep their values.
	 */
	public synchronized void clear(){
 		items.clear();
        mRequestedPages = 0;
    }

    public boolean isEndReached(){
        return mEndReached;
    }

    private void setEndReached(boolean end){
        mEndReached = end;
    }

    /**
     * Returns null when the call is throttled or the end is reached. With count_max known, it ends
     * once mLastPage equals it and otherwise re-requests mLastPage + 1 on every third call. With
     * count_max unknown and more than 5 pages outstanding (for example requested 8, appended 2),
     * the first two calls only raise mSkipcount and the third re-requests page 3. Otherwise it
     * hands out the next new page.
     */
    private PageDownloader createPageTask() {
        PageDownloader t = null;
        if (count_max != 0){
            if (mLastPage == count_max)
                setEndReached(true);
            else if(mSkipcount>1){
                mSkipcount=0;
                t = new PageDownloader(mLastPage + 1);
            } else {
                mSkipcount++;
            }
        } else {
            if((mRequestedPages - mLastPage) > 5){
                if(mSkipcount>1){
                    mSkipcount=0;
                    t = new PageDownloader(mLastPage+1);
                } else {
                    mSkipcount++;
                }
            } else {
                mRequestedPages++;
                t = new PageDownloader(mRequestedPages);
            }
        }
        return t;
    }

    /**
     * Synchronized on the adapter so the paging counters change under the same lock as the append;
     * each task runs on its own new thread.
     */
    public synchronized void loadNextPage() {
        if (!isEndReached()) {
            PageDownloader t = createPageTask();
            if (t != null){
                Thread thread = new Thread(null, t, "PageDownloader");
                thread.start();
            }
        }
    }
	
	private class PageDownloader implements Runnable{
        /**
         * Shared with loadNextPage and clear; run() itself locks only this PageDownloader, so
         * separate pages do not block each other.
         */
        private final Object lock = LazyGridAdapter.this;

        private int page;

		public PageDownloader(int _page) {
			page = _page;
		}

        @Override
		public synchronized void run() {
			
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			if(source!=null && items != null){
				String strResult=null;
				String full_url ="";
				List<BaseEffect> bitmaps = new ArrayList<BaseEffect>();
	            int news_count = 0;
	            // Local copy of mNews that updateNewsFlag turns off once the stored marker item is
	            // reached.
	            boolean news_flag = mNews;
	            int free_old_count = 0;
	            int free_news_effid = -1;
	            Long count_lastModified = 0L;
	            int premium_news_effid = -1;
	            int premium_old_count = 0;
	            Long premium_lastModified_count = 0L;

	            Long current = System.currentTimeMillis();
	            // One hour in milliseconds, the age after which persistCounts may reset a stored
	            // corner count.
	            Long newcorner_refresh_ttl = 3600000L;

				// Without this read, the old counts stay 0, the marker effids stay -1 and the
				// timestamps stay 0.
				if(activity!=null && news_flag && page == 1){
	                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
	                free_old_count = sharedPreferences.getInt("news_count", 0);
	                free_news_effid = sharedPreferences.getInt("news_effid", -1);
	                premium_old_count = sharedPreferences.getInt("premium_count", 0);
	                premium_news_effid = sharedPreferences.getInt("premium_effid", -1);
	                count_lastModified = sharedPreferences.getLong("count_lastModified", 0);
	                premium_lastModified_count = sharedPreferences.getLong("premium_count_lastModified", 0);
	            }

                Date resultdate = new Date(count_lastModified);
                Date resultdate2 = new Date(current);
                Utils.logDebug("LazyAdapterGridAdvanced", "last modified count: " + count_lastModified + ", current:"+current);
                Utils.logDebug("LazyAdapterGridAdvanced", "last modified count date: " + resultdate + ", current date:"+resultdate2);

    			Utils.logDebug("GET XML", "news_flag: "+news_flag+ ", news_count: "+news_count+ ", news_effid: "+free_news_effid+ ", count_lastModified: "+count_lastModified
                        +", old_count: "+free_old_count);

                if (url == null) {
                    Utils.logDebug("LazyAdapterGridAdvanced", "mUrl null here");
                    if (activity != null && noXMLRunnable != null) {
                        activity.runOnUiThread(noXMLRunnable);
                    }
                    return;
                } else if (url.equals("Favorites")) {
                    Utils.logDebug("LazyAdapterGridAdvanced", "favorites");
                    if(activity!=null){
                        strResult = FavoriteUtils.getFavoritesResponse(activity);
                    }
                    setEndReached(true);       //end of favorites list reached
                } else if (url.equals("Purchases")) {
                    Utils.logDebug("LazyAdapterGridAdvanced", "purchases");
                    if(activity!=null){
                        strResult = PurchaseCache.getPurchasesJson(activity);
                    }
                    setEndReached(true);       //end of purchases list reached
                } else {
                    // Plain concatenation: for example, base "list/", page 3 and params ".json"
                    // give "list/3.json".
                    full_url = url + page + mUrlParams;
                    Utils.logDebug("LazyAdapterGridAdvanced", "url " + full_url);
                    if (fetcher != null) {
                        strResult = fetcher.loadXml(full_url, ttl);
                    }
                }

				if(strResult != null && !strResult.equals("")) {
                    try {
                        Utils.logVerbose("LazyAdapterGridAdvanced", "Response: " + strResult);
                        // A missing "data" array throws here and is caught by the outer handler,
                        // which posts noXMLRunnable.
                        JSONObject jsonResponse = Utils.parseJsonStrict(strResult);
                        JSONArray jsonArray = jsonResponse.getJSONArray("data");

                        if (jsonArray.length() != 0) {

                            for (int i = 0; i < jsonArray.length(); i++) {
                                try {
                                    BaseEffect lazyAdapterObject = null;
                                    JSONObject item = jsonArray.getJSONObject(i);

                                    int effid = 0;

                                    // effid is parsed from "effid" only when "id" is empty and
                                    // otherwise stays 0; a non-numeric value throws
                                    // NumberFormatException and only that item is skipped.
                                    String id = item.optString("id");
                                    if (id.equals("")) {
                                        effid = Integer.parseInt(item.optString("effid"));
                                    }

                                    String ulocation = item.optString("ulocation");

                                    // Items whose ulocation is "u1" are left out of the page
                                    // entirely.
                                    if (!ulocation.equals("u1")) {
                                        if (source.isFreeCategory()) {
                                            String tag = item.optString("tag").toLowerCase(Locale.US);
                                            if (mFreeStyle && !source.isPremium() && !tag.contains("free")) {
                                                Utils.logDebug("LazyAdapterGridAdvanced", effid + ", not free!");
                                            }

                                            // Called before updateNewsFlag, so the marker item
                                            // itself still reaches saveNewsCount while the flag is
                                            // on.
                                            news_count = saveNewsCount(news_flag, page, news_count, free_news_effid, effid, free_old_count, newcorner_refresh_ttl, count_lastModified,
                                                    "news_count", "news_effid", "count_lastModified", false);

                                            news_flag = updateNewsFlag(news_flag, free_news_effid, effid);
                                        }

                                        if (source.isPremiumCategory() && !source.isSearchCategory()) {
                                            news_count = saveNewsCount(news_flag, page, news_count, premium_news_effid, effid, premium_old_count, newcorner_refresh_ttl,
                                                    premium_lastModified_count, "premium_count", "premium_effid", "premium_count_lastModified", true);

                                            news_flag = updateNewsFlag(news_flag, premium_news_effid, effid);
                                        }

                                        // The item is built from the same JSON object; a null
                                        // result is logged and dropped.
                                        lazyAdapterObject = source.buildItem(jsonArray.getJSONObject(i), false);
                                        if (lazyAdapterObject != null) {
                                            bitmaps.add(lazyAdapterObject);
                                        } else {
                                            Utils.logError("LazyAdapterGridAdvanced", "LazyAdapterObject was Null: Failed to construct LazyAdapterObject");
                                        }
                                    }
                                } catch (NumberFormatException e) {
                                    Utils.logError("LazyAdapterGridAdvanced", "Effid ERROR");
                                    Utils.logException(e);
                                } catch (JSONException e) {
                                    Utils.logError("LazyAdapterGridAdvanced", "JsonOBJECT ERROR");
                                    Utils.logException(e);
                                }
                            }
                            //free
                            if (source.isFreeCategory() && page == 1 && !source.isSearchCategory()) {
                                applyPreferenceCount(news_flag, 0, free_old_count, "news_count", 0L, bitmaps, false);
                            }
                            //premium
                            else if (source.isPremiumCategory() && page == 1 && !source.isSearchCategory()) {
                                applyPreferenceCount(news_flag, 0, premium_old_count, "premium_count", 0L, bitmaps, true);
                            }

                            //ordered pagination: wait until the previous page has been appended
                            for (int i = 0; i < 5; i++) {
                                Utils.logDebug("GET XML", "waiting lock");
                                synchronized (lock) {
                                    Utils.logDebug("GET XML", "last page " + mLastPage + " received page " + page);
                                    if (mLastPage == page - 1) {
                                        Utils.logDebug("LazyAdapterGridAdvanced", "bsize: " + bitmaps.size());
                                        for (int k = 0; k < bitmaps.size(); k++) {
                                            items.add(bitmaps.get(k));
                                        }
                                        mLastPage = page;
                                        if (activity != null && gotXMLRunnable != null) {
                                            Utils.logDebug("LazyAdapterGridAdvanced","size: "+items.size());
                                            activity.runOnUiThread(gotXMLRunnable);
                                        }
                                        break;
                                    } else if (page <= mLastPage) {
                                        Utils.logDebug("GET", "REPETIDO");
                                        break;
                                    } else if (isEndReached()) {
                                        break;
                                    }
                                }

                                try {
                                    Utils.logDebug("GET XML", "sleep 1000");
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    Utils.logException(e);
                                }
                            }
                            // Runs after every loop exit, so an appended page triggers
                            // gotXMLRunnable twice and a dropped page triggers it once.
                            if (activity != null && gotXMLRunnable != null) {
                                activity.runOnUiThread(gotXMLRunnable);
                            }
                        } else {
                            if (page == 1) {
                                Utils.logError("LazyAdapterGridAdvanced", "jsonArray Empty");
                                if (activity != null && noXMLRunnable != null) {
                                    activity.runOnUiThread(noXMLRunnable);
                                }
                            } else {
                                // Lowers or sets the last page with data. For example, with
                                // count_max 0 an empty page 6 gives 5, and a later empty page 4
                                // lowers it to 3; an empty page 7 leaves 5.
                                if (count_max == 0 || page <= count_max) {
                                    count_max = page - 1;
                                }

                                if (activity != null && gotXMLRunnable != null) {
                                    activity.runOnUiThread(gotXMLRunnable);
                                }
                            }
                        }
                    } catch (Exception e3){
                        Utils.logException(e3);
                        Utils.logError("FragmentMainLazy", "exception in parsing json response: "+strResult);
                        if (activity!=null && noXMLRunnable != null)
                            activity.runOnUiThread(noXMLRunnable);
                    }

				} else {
					Utils.logError("LazyAdapterGridAdvanced", "Response Null or Empty");
					// Drops the cached entry for this URL so the next request fetches it again
					// instead of reusing an empty result.
					if( fetcher!=null ) {
                        fetcher.deleteCachedXml(full_url);
                    }
					if (activity!=null && noXMLRunnable != null)
					    activity.runOnUiThread(noXMLRunnable);
				}
			} else if (activity!=null && noXMLRunnable != null)
			    activity.runOnUiThread(noXMLRunnable);
		}

        /**
         * On page 1 of a non-search category, counting stops at once when no marker is stored. In
         * any case it stops at the stored marker effid: with marker 42 and items 50, 47, 42, the
         * flag stays on for 50 and 47 and turns off at 42.
         */
        private boolean updateNewsFlag(boolean news_flag, int news_effid, int effid) {
            if(news_flag && page==1 && !source.isSearchCategory() && news_effid == -1){
                news_flag = false;
            } else if(news_effid == effid) {
                news_flag = false;
            }
            return news_flag;
        }

        /**
         * Reads preferences through activity, so the adapter must be attached. With no stored
         * marker, it records this effid as the marker, storing count 3 if L_NEWS_COUNT is set and
         * otherwise the current count, plus a timestamp. On reaching the marker it hands the count
         * to persistCounts; before that, each item adds one, up to 9. For example, marker 42 with
         * items 50, 47, 42 persists a count of 2.
         */
        private int saveNewsCount(boolean news_flag, int page, int news_count,
                                  int news_effid, int effid, int old_count, long newcorner_refresh_ttl, long count_lastModified, String pref_count, String pref_effid,
                                  String pref_lastmodified, boolean premium) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(news_flag && page==1 && !source.isSearchCategory()) {
                if (news_effid == -1) {
                    if (AppConfig.L_NEWS_COUNT) {
                        news_count = 3;
                    }
                    if (editor != null) {
                        editor.putInt(pref_count, news_count);
                        editor.putInt(pref_effid, effid);
                        editor.putLong(pref_lastmodified, System.currentTimeMillis());
                        editor.putBoolean("news_flag", false);
                        editor.apply();
                    }
                } else if (news_effid == effid) {
                    persistCounts(news_count, old_count, newcorner_refresh_ttl, count_lastModified, editor,premium);
                } else if (news_count < 9) {
                    news_count++;
                }
            }
            return news_count;
        }

        /**
         * When news_flag is still on, the marker was never reached; persistCounts then gets count
         * 0 with a timestamp and TTL of 0, so the stored count becomes 0 and the marker is
         * cleared. Afterwards, the stored count decides how many leading items get the new corner.
         * The return value is always false.
         */
        private boolean applyPreferenceCount(boolean news_flag, int news_count, int old_count,
                                             String pref_name, long count_lastModified, List<BaseEffect> bitmaps, boolean premium) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(news_flag) {
                persistCounts(news_count, old_count, 0L, count_lastModified, editor, premium);
            }
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
            int options_count = sharedPreferences.getInt(pref_name, 0);
            Utils.logDebug("LazyAdapterGridAdvanced", "Preference "+pref_name+": " + options_count);
            for(int m = 0; m < options_count && m < bitmaps.size(); m++) {
                BaseEffect oldBitmap = bitmaps.get(m);
                oldBitmap.setCornerNews(true);
                // Removing and re-adding at the same index leaves the order unchanged; the flag is
                // set on the same object.
                bitmaps.remove(m);
                bitmaps.add(m, oldBitmap);
            }
            editor.apply();
            return false;
        }

    }

    /**
     * Always clears "news_flag". A higher count is stored with a fresh timestamp. Otherwise, once
     * the stored timestamp plus the TTL has passed, it stores the count and resets the marker to
     * -1 so the next page-1 load records a new one. For example, with old 3, new 2 and a timestamp
     * two hours old under a one-hour TTL, it stores 2; within the hour it keeps 3.
     */
    private void persistCounts(int news_count, int old_count, Long newcorner_refresh_ttl, Long count_lastModified, SharedPreferences.Editor editor,boolean premium) {
        if(editor!=null){
            editor.putBoolean("news_flag", false);
            if (news_count > old_count) {
                Utils.logDebug("GET XML", "Agranda COUNT");
                if(premium){
                    editor.putLong("premium_count_lastModified", System.currentTimeMillis());
                    editor.putInt("premium_count", news_count);
                } else {
                    editor.putLong("count_lastModified", System.currentTimeMillis());
                    editor.putInt("news_count", news_count);
                }
            } else if ((count_lastModified + newcorner_refresh_ttl) < System.currentTimeMillis()) {
                Utils.logDebug("LazyAdapterGridAdvanced", "Setea EN -1");
                if(premium){
                    editor.putInt("premium_effid", -1);
                    editor.putLong("premium_count_lastModified", System.currentTimeMillis());
                    editor.putInt("premium_count", news_count);
                } else {
                    editor.putInt("news_effid", -1);
                    editor.putLong("count_lastModified", System.currentTimeMillis());
                    editor.putInt("news_count", news_count);
                }
            } else {
                Utils.logDebug("LazyAdapterGridAdvanced", "NO HACE NADAAAA");
            }
            // commit writes synchronously, which is allowed here because this runs on the download
            // thread.
            editor.commit();
        }
        Utils.logDebug("GET XML", "news_count: " + news_count + ", count_lastModified: " + count_lastModified);
    }
    
}
