package com.obvotra.components.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.obvotra.components.AppResources;
import com.obvotra.components.net.ServerManager;
import com.obvotra.components.net.XmlLoader;
import com.obvotra.components.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fetches the news list from the API server and keeps only items aimed at this app on Android.
 * Each unread, unexpired item is shown as a dialog, and the highest id seen is stored under the
 * "lastReadedNew" preference.
 */
public class NewsManager
{

	private int lastReadNewsId;
	private Context context;
	private SharedPreferences.Editor prefsEditor;

	public void loadNews(Context context)
	{
		this.context = context;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());
		prefsEditor = prefs.edit();

		// The default of 0 means that, on first run, every item with a positive id counts as
		// unread.
		lastReadNewsId = prefs.getInt("lastReadedNew", 0);
		Utils.logDebug("News","last news id "+lastReadNewsId);

		String locale = Utils.getLanguageCode(context);
		String url = ServerManager.getApiServer(context)+"/json/news/1?lang="+locale;


		NewsLoadTask loader = new NewsLoadTask();
		loader.execute(new String[]{url});
	}

	private class NewsLoadTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] urls) {
			return fetchNews((String[]) urls);
		}

		@Override
		protected void onPostExecute(Object news) {
			showNews((List<NewsItem>) news);
		}

		protected List<NewsItem> fetchNews(String... urls) {
			List<NewsItem> news = new LinkedList<>();
			// One day in milliseconds: 1000 * 24 * 60 * 60 = 86,400,000.
			Long ttl = 1000 * 24 * 60 * 60L;
		    XmlLoader l = new XmlLoader(context);
			String response = l.loadXml(urls[0], ttl);
			// A null or empty response yields an empty list, so showNews stores nothing.
			if (response != null && !response.equals("")) {
				try {
					// convert to json array
					JSONArray thenews= Utils.parseJsonStrict(response).getJSONArray("data");
					for (int i=0;i<thenews.length();i++)
					{
						// A per-item catch skips only an item without "id", while the others are
						// kept. A failure on the top-level "data" array falls to the outer catch
						// and returns the empty list.
						try
						{
							String id = thenews.getJSONObject(i).getString("id");
							String creation = thenews.getJSONObject(i).optString("created_at");
							String type = thenews.getJSONObject(i).optString("type_message");
							String title = thenews.getJSONObject(i).optString("title");
							String message = thenews.getJSONObject(i).optString("message");
							String follow = thenews.getJSONObject(i).optString("follow_url");
							String target = thenews.getJSONObject(i).optString("target");
							String other =  thenews.getJSONObject(i).optString("other");

							if (isTargeted(target))
								news.add(new NewsItem(id,creation,type,title,message,follow,target,other));

						}
						catch(JSONException e)
						{
							Utils.logError("json","JSON ERROR");
							Utils.logException(e);
						}

					}
				} catch (JSONException e) {
					Utils.logError("OtherApps","JSONException");
					Utils.logException(e);
				}
			}
			return news;
		}

		/**
		 * Runs on the UI thread. Every fetched item's id counts toward the stored maximum, even if
		 * the item is expired or its update isn't newer. Each id must be a decimal integer string.
		 */
		protected void showNews(List<NewsItem> news) {
			int id_max_new_readed=0;

			for (NewsItem news_item: news)
			{
				id_max_new_readed = Math.max(Integer.parseInt(news_item.newsId),id_max_new_readed);
				dispatchItem(news_item);
			}

			// Only writes when the maximum advances, so an older or shorter list never lowers the
			// stored id.
			if (id_max_new_readed>lastReadNewsId)
			{
				prefsEditor.putInt("lastReadedNew", id_max_new_readed);
				prefsEditor.commit();
			}
		}

		/**
		 * Only items newer than the stored id are shown. "update" items need a higher version in
		 * "other". "info" gets OK and Cancel, and any other type gets one neutral button.
		 */
		private void dispatchItem(NewsItem news_item)
		{
			if (Integer.parseInt(news_item.newsId)>lastReadNewsId &&
				!isExpired(news_item.createdAt) &&
				isTargeted(news_item.target))
			{
				if (news_item.type.equals("update"))
				{
					if (isNewerVersion(news_item.other))
						showUpdateDialog(news_item.title, news_item.message, news_item.followUrl);
				}
				else if (news_item.type.equals("info"))
				{
					showInfoDialog(news_item.title, news_item.message, news_item.followUrl);
				}
				else
				{
					showMessageDialog(news_item.title, news_item.message, news_item.followUrl);
				}
			}
		}

		// News expire seven days after their creation date; unparsable dates count as expired
		private boolean isExpired(String creation_time)
		{
			try
			{
				// A parsed date is midnight of that day, so an item created on day D stays
				// unexpired until midnight starting day D+7. An empty "created_at" fails to parse
				// and counts as expired.
				SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yy", Locale.US);
				Date creation_date =dateformat.parse(creation_time);
				Date current_date = new Date();

				Calendar c = Calendar.getInstance();
				c.setTime(creation_date);
				c.add(Calendar.DATE, 7);
				Date expiration_date = c.getTime();

				if (expiration_date.compareTo(current_date)>=0)
					return false;
			}
			catch (ParseException e)
			{
				Utils.logException(e);
			}
			return true;
		}

		private boolean isTargeted(String targets)
		{
			// Targets are comma-separated and not trimmed, so "a, android" will not match "
			// android". A missing "target" (empty string) matches nothing.
			StringTokenizer st = new StringTokenizer(targets,",");

			String current_app = context.getString(AppResources.StringRes.package_name);

			// Keeps the last package segment, e.g. "x.y.photo" becomes "photo", which matches the
			// token "photo@android".
			current_app = current_app.substring(current_app.lastIndexOf('.') + 1);

			while (st.hasMoreElements())
			{
				String on_target = (String) st.nextElement();

				if (on_target.equals("all") || on_target.equals("android") || on_target.equals(current_app+"@android"))
					return true;
			}
			return false;
		}

		/**
		 * Versions compare as floats, so "2.10" parses as 2.1 and is lower than "2.9". Any parse
		 * failure or missing package sets both values to 0, which returns false.
		 */
		private boolean isNewerVersion(String version)
		{
			Float new_version = 0.0f;
			Float installed_version = 0.0f;

			try
			{
	        new_version  = Float.parseFloat(version);
		    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String versionName = pInfo.versionName;
		    installed_version = Float.parseFloat(versionName);
		    }
			catch (PackageManager.NameNotFoundException e1)
			{
			new_version = 0.0f;
			installed_version = 0.0f;
			Utils.logException(e1);
			}
			catch (NumberFormatException f2)
			{
			new_version = 0.0f;
			installed_version = 0.0f;
			Utils.logException(f2);
			}

	        return new_version > installed_version;
	    }

		private class NewsItem
		{
			String newsId,createdAt,type,title,message,followUrl, target, other;

			public NewsItem(String id, String creation, String type, String title, String message, String follow, String target, String other)
			{
				this.newsId = id;
				this.createdAt = creation;
				this.type = type;
				this.title = title;
				this.message = message;
				this.followUrl = follow;
				this.target = target;
				this.other = other;
			}
		}
	}

	private void showUpdateDialog(String title, String news, String follow)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setMessage(news);
		dialog.setPositiveButton("Google Play",new FollowClickListener(follow));
		dialog.setNegativeButton(context.getString(AppResources.StringRes.cancel), null);
		AlertDialog newsDialog = dialog.create();
		newsDialog.show();
	}

	private void showInfoDialog(String title, String news, String follow)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setMessage(news);
		dialog.setPositiveButton(context.getString(AppResources.StringRes.ok_normal),new FollowClickListener(follow));
		dialog.setNegativeButton(context.getString(AppResources.StringRes.cancel), null);
		AlertDialog newsDialog = dialog.create();
		newsDialog.show();

	}

	private void showMessageDialog(String title, String news, String follow)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setMessage(news);
		dialog.setNeutralButton(context.getString(AppResources.StringRes.ok_normal),new FollowClickListener(follow));
		AlertDialog newsDialog = dialog.create();
		newsDialog.show();
	}

	/**
	 * With a null or empty url, the button only closes the dialog.
	 */
	private class FollowClickListener implements DialogInterface.OnClickListener
	{
		String url;
		public FollowClickListener(String follow)
		{
			this.url = follow;
		} 
		@Override 
		public void onClick(DialogInterface dialog, int which) 
		{
			Intent viewLaunch = new Intent(Intent.ACTION_VIEW);
			if (url!=null && !url.equals(""))
			{
				Uri uri = Uri.parse(url);
				viewLaunch.setData(uri);
				context.startActivity(viewLaunch); 
			}
		}
	}

}
