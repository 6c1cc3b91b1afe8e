/*
 * Shows a list of other apps fetched from the API server and opens an app's follow URL when its
 * row is tapped. buildAppUrl assembles the request from the package-name suffix, display width,
 * manufacturer and language. The adapter created in onCreateView, and again on each configuration
 * change, starts a LoadAppsTask that loads the response through XmlLoader with a one-day TTL,
 * parses its "data" array through parseOtherApp and swaps the result into the adapter on the main
 * thread. A tap calls openMarket, which requests the stats URL on a new thread, logs analytics
 * events and starts a VIEW intent.
 */
package com.obvotra.components.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvotra.components.AppResources.DrawableRes;
import com.obvotra.components.AppResources.IdRes;
import com.obvotra.components.AppResources.LayoutRes;
import com.obvotra.components.AppResources.StringRes;
import com.obvotra.components.effects.BaseEffect;
import com.obvotra.components.images.GlideImageLoader;
import com.obvotra.components.net.HttpUtils;
import com.obvotra.components.net.ServerManager;
import com.obvotra.components.net.XmlLoader;
import com.obvotra.components.utils.AnalyticsTracker;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherAppsFragment extends BaseFragment {

	public static class OtherApp extends BaseEffect {

		/**
		 * followUrl is the URI that openMarket opens, and statsUrl is requested in the background
		 * just before that.
		 */
		String followUrl;
		String statsUrl;

		public OtherApp(String name, String thumbUrl, String follow, String stat, String description) {
			super(0, 0, name, description, thumbUrl, false, false);
			followUrl = follow;
			statsUrl = stat;
		}
	}

	/**
	 * The package suffix is the text after the last dot, or the whole name if there is no dot. For
	 * example, package "a.b.paint" on a display 800 wide, from a manufacturer other than the store
	 * one, with language "en", gives
	 * ".../json/other_apps/1?app=paint&platform=android&lang=en&device=tablet".
	 */
	public static String buildAppUrl(Activity context) {
		String current_app = context.getString(StringRes.package_name);
		current_app = current_app.substring(current_app.lastIndexOf('.') + 1);

		String url = ServerManager.getApiServer(context) + "/json/other_apps/1?app=" + current_app;
		String image_size = "";
		Display display = context.getWindowManager().getDefaultDisplay();
		// Only widths strictly above 700 add the tablet flag, so exactly 700 sends no device
		// parameter.
		if (Utils.getDisplayWidth(display) > 700)
			image_size = "&device=tablet";
		Locale defaultLocale = Locale.getDefault();
		String platform = Build.MANUFACTURER;
		String locale = Utils.getLanguageCode(context);
		// A manufacturer equal to AppConfig.amazonStoreName is sent lowercased in the default
		// locale; every other device reports the fixed platform "android".
		if (platform.equals(AppConfig.amazonStoreName)) {
			url += "&platform=" + platform.toLowerCase(defaultLocale) + "&lang=" + locale + image_size;
		}
		else {
			platform = "android";
			url += "&platform=" + platform + "&lang=" + locale + image_size;
		}
		return url;
	}

	public static void openMarket(Activity activity, OtherApp app) {
		Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
		// The stats request starts before the try block, so it is sent even when the market launch
		// below fails.
		new Thread(new ClickTrackRunnable(app.statsUrl)).start();
		try {
			FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

			Bundle bundle = new Bundle();
			bundle.putString("go_market", app.title);
			mFirebaseAnalytics.logEvent("Market", bundle);


			AnalyticsTracker.sendEvent("market", "go_market", app.title);
			Uri marketUri = Uri.parse(app.followUrl);
			marketLaunch.setData(marketUri);
			activity.startActivity(marketLaunch);
		} catch (Exception e) {
			// Any exception here is only logged, for example when no activity can handle the URI,
			// so a failed launch leaves the user where they were.
			Utils.logError("market", "Error launching market app otherapps");
		}
	}

	public static OtherAppsFragment newInstance() {
		return new OtherAppsFragment();
	}
	
	/**
	 * ListView where the apps are shown
	 */
	private ListView listView;
	
	/**
	 * Listview adapter
	 */
	private AppListAdapter listAdapter;
	
	/**
	 * Empty constructor as required by Fragment docs
	 */
	public OtherAppsFragment() {}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Utils.logDebug("OTHERAPPS", "onCONFIG " + newConfig.orientation);
		// The adapter is rebuilt so that it picks the row layout for the new orientation; the
		// rebuild also starts a new load of the app list.
		listAdapter = new AppListAdapter(getActivity(), newConfig.orientation);
		listView.setAdapter(listAdapter);
		listView.invalidate();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(LayoutRes.otherapps_fragment, null);
		Utils.logDebug("OTHERAPPS", "onCRATEVIEW");

		// Each row fades in over 250 ms while sliding down from one row height above over 200 ms.
		// The 0.5 delay starts each row half an animation later than the previous one.
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(250);
		set.addAnimation(animation);

		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(200);
		set.addAnimation(animation);

		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.5f);

		listView = (ListView) rootView.findViewById(IdRes.list_otherapps);

		// The row layout is chosen from the current orientation.
		listAdapter = new AppListAdapter(getActivity(), getResources().getConfiguration().orientation);
		listView.setAdapter(listAdapter);


		listView.setLayoutAnimation(controller);
		listView.setDividerHeight(0);
		listView.setSmoothScrollbarEnabled(true);

		return rootView;
	}
	
	/**
	 * Holds the activity only through a WeakReference. Its list stays empty, with a count of 0,
	 * until LoadAppsTask delivers the parsed apps.
	 */
	private static class AppListAdapter extends BaseAdapter {

		class ViewHolder {
			TextView nameView;
			ImageView iconView;
			TextView descriptionView;
		}

		/**
		 * The list is replaced as a whole by showApps, not filled in place.
		 */
		List<OtherApp> items = new LinkedList<OtherApp>();

		private WeakReference<Activity> activityRef;
		private LayoutInflater inflater;
		private int layoutRes;
		private String currentPackageSuffix;


		public AppListAdapter(Activity context, int orientation) {
			this.activityRef = new WeakReference<Activity>(context);
			this.inflater = LayoutInflater.from(context);
			// Only a tablet in landscape gets the landscape row layout; a phone in landscape keeps
			// the normal one.
			if (orientation == Configuration.ORIENTATION_LANDSCAPE && Utils.isTablet(context))
				layoutRes = LayoutRes.cat_other_app_land;
			else
				layoutRes = LayoutRes.cat_other_app;

			loadPackageSuffix(context);
			
			String url = buildAppUrl(context);
			// The load starts as soon as the adapter is constructed, so each new adapter makes its
			// own request.
			new LoadAppsTask().execute(new String[]{url});
		}

		private void loadPackageSuffix(Context context) {
			this.currentPackageSuffix = context.getString(StringRes.package_name);
			this.currentPackageSuffix = this.currentPackageSuffix.substring(currentPackageSuffix.lastIndexOf('.') + 1);
		}

		public int getCount() {
			return this.items.size();
		}

		public Object getItem(int position) {
			// This returns the position itself, not the OtherApp; callers needing the app must
			// index items.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			View v = convertView;
			final int listPosition = position;

			ViewHolder holder;

			// Inflate again when there is no view to reuse or it was made for the other orientation
			if ((v == null) || ((v.getId() == IdRes.cat_normal && layoutRes == LayoutRes.cat_other_app_land)
							||	(v.getId() == IdRes.cat_land && layoutRes == LayoutRes.cat_other_app))) {
				Utils.logDebug("OTHERAPPS", "INFLATE");
				v = this.inflater.inflate(layoutRes, parent, false);

				holder = new ViewHolder();
				holder.nameView = (TextView) v.findViewById(IdRes.appnameOtherApps);
				holder.iconView = (ImageView) v.findViewById(IdRes.imageOtherApps);
				holder.descriptionView = (TextView) v.findViewById(IdRes.descriptionOtherApps);

				// The holder is stored in the view's tag so that reused rows skip the findViewById
				// lookups.
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			OtherApp app = this.items.get(position);

			holder.nameView.setText(app.title);
			holder.descriptionView.setText(app.description);

			Activity activity = this.activityRef.get();
			GlideImageLoader.loadUrlWithPlaceholder(activity, app.thumbnailUrl, holder.iconView, DrawableRes.no_thumb);


			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The app is looked up at click time from the current items, using the
					// position captured when the row was bound.
					openMarket(AppListAdapter.this.activityRef.get(), AppListAdapter.this.items.get(listPosition));
				}
			});

			return v;
		}

		/**
		 * doInBackground runs fetchApps off the main thread. onPostExecute runs on the main
		 * thread, so items is replaced and notifyDataSetChanged is called there.
		 */
		private class LoadAppsTask extends AsyncTask<String, Integer, List<OtherApp>> {

			@Override
			protected List<OtherApp> doInBackground(String... urls) {
				return fetchApps(urls);
			}

			@Override
			protected void onPostExecute(List<OtherApp> result) {
				showApps(result);
			}

			@Override
			protected void onProgressUpdate(Integer... progress) {
				onProgress(progress);
			}

			protected List<OtherApp> fetchApps(String... urls) {
				List<OtherApp> otherapps = new LinkedList<OtherApp>();
				// 1000 × 60 × 60 × 24 = 86,400,000 ms, which is one day.
				Long ttl = 1000L * 60 * 60 * 24; // One day TTL


				Activity activity = AppListAdapter.this.activityRef.get();
				XmlLoader loader = new XmlLoader(activity);
				String response = loader.loadXml(urls[0], ttl);

				// A null or empty response returns an empty list, and the adapter then shows no
				// rows.
				if (response == null || response.equals("")) {
					return otherapps;
				}

				try {
					Utils.logInfo("OtherApps", "beggining parsing");
					JSONObject jsonObject = Utils.parseJsonStrict(response);
					JSONArray theapps = jsonObject.getJSONArray("data");
					for (int i = 0; i < theapps.length(); i++) {
						// Each entry has its own try block, so a malformed entry is skipped while
						// the rest are kept. The outer catch handles a response without a usable
						// "data" array, which also yields an empty list.
						try {
							JSONObject object = theapps.getJSONObject(i);
							OtherApp app = parseOtherApp(activity, object);
							if (app != null)
								otherapps.add(app);
						} catch (JSONException e) {
							Utils.logError("json", "JSON ERROR");
							Utils.logException(e);
						}
					}
				} catch (JSONException e) {
					Utils.logError("OtherApps", "JSONException");
					Utils.logException(e);
				}
				return otherapps;
			}

			protected void onProgress(Integer... progress) {
			}

			protected void showApps(List<OtherApp> otherapps) {
				AppListAdapter.this.items = otherapps;
				AppListAdapter.this.notifyDataSetChanged();
			}
		}


	}

	/**
	 * Returns null when any of "app", "image_url", "follow_url" or "stats_url" is missing, and
	 * also for the running app itself. For example, with package suffix "paintpro" an entry named
	 * "Paint" lowercases to "paint", which is a prefix, so it is dropped, while "Draw" is kept. A
	 * missing "description" becomes an empty string through optString.
	 */
	public static OtherApp parseOtherApp(Context context, JSONObject object) {

		String current_app = context.getString(StringRes.package_name);
		current_app = current_app.substring(current_app.lastIndexOf('.') + 1);
		try {
			String name = object.getString("app");
			String imageurl = object.getString("image_url");
			String follow_url = object.getString("follow_url");
			String stats_url = object.getString("stats_url");
			String description = object.optString("description");
			if (!current_app.startsWith(name.toLowerCase(Locale.US)))
			{
				return new OtherApp(name, imageurl, follow_url, stats_url, description);
			}
		} catch (JSONException e) {
			Utils.logError("CustomFragment", "Exception in read app info " + object);
		}
		return null;
	}

	/**
	 * Sends a GET to the stats URL and ignores the result; it is run on its own thread by
	 * openMarket.
	 */
	private static class ClickTrackRunnable implements Runnable {

		String url;

		public ClickTrackRunnable(String url) {
			this.url = url;
		}

		public void run() {
			HttpUtils.get(this.url);
		}
	}
	
}
