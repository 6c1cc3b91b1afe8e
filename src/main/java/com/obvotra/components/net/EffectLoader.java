/*
 * Fetches one effect description from a URL off the main thread and hands it to subclass
 * callbacks. load calls onLoadStart first, then an AsyncTask loads the JSON through XmlLoader with
 * a one-day TTL and takes the first element of its "data" array. Back on the main thread, it
 * passes that element with the clicked view to onEffectLoaded. If nothing was obtained and there
 * is no internet connection, it shows a toast instead.
 */
package com.obvotra.components.net;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.obvotra.components.AppResources.StringRes;
import com.obvotra.components.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class EffectLoader {

	Context context;
	protected static final Long cacheTtl = 1000L * 60 * 60 * 24; // One day TTL

	public EffectLoader(Context c) {
		this.context = c;
	}

	public abstract void onEffectLoaded(JSONObject effect, View clicked_view);

	public abstract void onLoadStart();

	public void load(final String get_effect_url, final View clicked_view) {
		onLoadStart();

		new AsyncTask<String, Void, JSONObject>() {

			@Override
			protected JSONObject doInBackground(String... params) {
				return fetchEffect(params);
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				handleResult(result);
			}

			protected JSONObject fetchEffect(String... params) {
				Utils.logDebug("effidParser", "url " + params[0]);
				JSONObject effect = null;
				XmlLoader loader = new XmlLoader(context);

				String json = loader.loadXml(params[0], cacheTtl);
				Utils.logDebug("effidParser", "json " + json);
				if (json != null && ! json.equals("")) {
					try {
						JSONArray array = new JSONObject(json)
								.getJSONArray("data");

						// An empty "data" array makes getJSONObject(0) throw, so the result stays
						// null, just as with a missing or unparseable response.
						effect = array.getJSONObject(0);
					} catch (JSONException e) {
						Utils.logException(e);
					}
				}
				return effect;
			}

			protected void handleResult(JSONObject result) {
				super.onPostExecute(result);
				// A null result while connected shows nothing and skips onEffectLoaded, so
				// subclasses get no completion callback after onLoadStart.
				if (result == null) {
					if (!InternetUtils.isInternetConnected(context))
						Toast.makeText(context, StringRes.ready2,
								Toast.LENGTH_LONG).show();
				} else
					onEffectLoaded(result, clicked_view);
			}
		}.execute(get_effect_url);
	}
}
