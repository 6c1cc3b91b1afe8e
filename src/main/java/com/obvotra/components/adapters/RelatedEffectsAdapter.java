package com.obvotra.components.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotra.components.AppResources;
import com.obvotra.components.effects.BaseEffect;
import com.obvotra.components.net.ServerManager;
import com.obvotra.components.net.XmlLoader;
import com.obvotra.components.images.GlideImageLoader;
import com.obvotra.components.utils.EffectHelper;
import com.obvotra.components.utils.FavoriteUtils;
import com.obvotra.components.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Related effects adapter
 */
public class RelatedEffectsAdapter extends BaseAdapter {
	// Data sources
	private List<BaseEffect> effects = new ArrayList<>();

	//loading
	private boolean loaded = false;

	// Binds each view in the grid
	private RelatedViewHolder holder;

	// Associated activity
	private Activity activity;

	// Layout inflater
	private LayoutInflater inflater;

	// Device screen width
	private int screenWidth;

	// Size of the image (px)
	private int thumbDp;

	// Size of the small image thumbnails (px)
	private int defaultThumbDp;

	// Default thumbnail image to use if no image is available
	private Bitmap noThumbBitmap;

	//related effects url and app name
	private String url;
	private String appName;

	// Time to live for the cache
	private Long ttl;

	//whether the app icon is shown for effects from a different app
	private boolean useAppIcon;

	// Requested thumbnail size (dp)
	private int thumbSize;

	private XmlLoader apiClient;

	//callbacks, for a good/bad response
	private Runnable noXmlCallback;
	private Runnable gotXmlCallback;

	/**
	 * Constructs an adapter with the given context and effect id
	 * @param activity the activity from which the adapter is used
	 * @param effectId the effect id (used to build the url)
	 * @param screenWidth the screen width
	 * @param thumbSize the thumbnail size
	 * @param ttl the ttl for the cache
	 * @param appName the app name used to build the url
	 * @param useAppIcon whether the app icon should be shown for effects from other apps
	 */
	public RelatedEffectsAdapter(Activity activity, String effectId, int screenWidth, int thumbSize, Long ttl,
								 String appName, boolean useAppIcon, Runnable noXml, Runnable gotXml) {
		// Any missing argument makes the constructor return early. Activity, inflater and
		// apiClient then stay null, so load() must not be called on such an instance. With no
		// items loaded, getCount() returns 0.
		if(activity == null || effectId == null || effectId.equals("") || appName == null
				|| appName.equals("") || noXml == null || gotXml == null)
			return;
		this.activity = activity;
		this.inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		this.screenWidth = screenWidth;
		this.thumbSize = thumbSize;
		thumbDp = Utils.dpToPixels(activity, thumbSize);
		// Size of the six frame thumbnails in the 360 layout. Example: thumbDp 720 px gives 720/6
		// = 120 by integer division, minus 3 dp converted to pixels.
		this.defaultThumbDp = Math.round(thumbDp/6) - Utils.dpToPixels(activity, 3);

		noThumbBitmap = GlideImageLoader.decodeResource(activity, AppResources.DrawableRes.no_thumb);

		this.useAppIcon = useAppIcon;

		this.ttl = ttl;
		this.url = ServerManager.getApiServer(activity)+"/json/related/"+effectId+"?app="+appName;
		this.appName = appName;

		this.noXmlCallback = noXml;
		this.gotXmlCallback = gotXml;

		apiClient = new XmlLoader(activity.getBaseContext());
	}

	public int getCount() {
		return effects != null ? effects.size() : 0;
	}

	public Object getItem(int position) {
		return effects != null ? effects.get(position) : null;
	}

	public long getItemId(int position) {
		return (effects != null && position >= 0 && position < effects.size()) ?
				effects.get(position).effectId : 0;
	}

	/**
	 * Loads the effect thumbnail into the given image view from the given url
	 * @param url_image url for the thumbnail
	 * @param thumb_image image view to load the thumbnail into
	 */
	private void loadThumb(String url_image, ImageView thumb_image){
		GlideImageLoader.loadThumb(activity,
				url_image,
				thumb_image,
				AppResources.DrawableRes.no_thumb);
	}

	/**
	 * Synchronized because the holder field is shared by every call.
	 */
	public synchronized View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (vi == null) {
			Utils.logDebug("RelatedAdapter", "mScreenWidth: " + screenWidth + ", mThumbdp: " + thumbDp);

			// Clamps the field itself on first inflation, so every later row also uses the clamped
			// width. defaultThumbDp was computed earlier and is not recomputed.
			if(thumbDp > screenWidth) {
				thumbDp = screenWidth;
			}

			// The layout depends on thumbSize. 360 uses the giant layout with frame thumbnails, 60
			// and 80 use a square frame with no title handling, and other sizes use the medium
			// layout.
			if(thumbSize == 360) {
				vi = inflater.inflate(AppResources.LayoutRes.fbgrid_md_giant, null);
				vi.findViewById(AppResources.IdRes.image_frame)
						.setLayoutParams(new AbsListView.LayoutParams(thumbDp, ViewGroup.LayoutParams.WRAP_CONTENT));
				// Leaves a 5 px margin around the image inside its frame.
				vi.findViewById(AppResources.IdRes.image)
						.setLayoutParams(new LinearLayout.LayoutParams(thumbDp - 5, thumbDp -5));
			} else if (thumbSize == 60 || thumbSize == 80) {
				vi = inflater.inflate(AppResources.LayoutRes.fbgrid, null);
				vi.findViewById(AppResources.IdRes.image_frame)
						.setLayoutParams(new AbsListView.LayoutParams(thumbDp, thumbDp));
			} else {
				vi = inflater.inflate(AppResources.LayoutRes.fbgrid_md, null);
				vi.findViewById(AppResources.IdRes.image_frame)
						.setLayoutParams(new AbsListView.LayoutParams(thumbDp, ViewGroup.LayoutParams.WRAP_CONTENT));
				vi.findViewById(AppResources.IdRes.image)
						.setLayoutParams(new LinearLayout.LayoutParams(thumbDp - 5, thumbDp - 5));
			}

			holder = new RelatedViewHolder();
			holder.name = (TextView) vi.findViewById(AppResources.IdRes.effName);
			holder.thumb = (ImageView) vi.findViewById(AppResources.IdRes.image);
			holder.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.buttonCard = (LinearLayout) vi.findViewById(AppResources.IdRes.button_card);
			holder.marketIcon = (ImageView) vi.findViewById(AppResources.IdRes.icon_market);
			holder.cornerNew = (ImageView) vi.findViewById(AppResources.IdRes.corner_new);
			holder.cornerFav = (ImageView) vi.findViewById(AppResources.IdRes.corner_fav);

			if(thumbSize == 360) {
				Utils.logDebug("RelatedAdapter", "mDefaultThumb_dp: " + defaultThumbDp);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(defaultThumbDp, defaultThumbDp);

				holder.frameRose = (ImageView) vi.findViewById(AppResources.IdRes.frame_rose);
				holder.frameGirl = (ImageView) vi.findViewById(AppResources.IdRes.frame_girl);
				holder.frameCity = (ImageView) vi.findViewById(AppResources.IdRes.frame_city);
				holder.frameParrot = (ImageView) vi.findViewById(AppResources.IdRes.frame_parrot);
				holder.frameOldcar = (ImageView) vi.findViewById(AppResources.IdRes.frame_oldcar);
				holder.frameFruit = (ImageView) vi.findViewById(AppResources.IdRes.frame_fruit);
				holder.description = (TextView) vi.findViewById(AppResources.IdRes.effDescription);

				holder.frameRose.setLayoutParams(params);
				holder.frameGirl.setLayoutParams(params);
				holder.frameCity.setLayoutParams(params);
				holder.frameParrot.setLayoutParams(params);
				holder.frameOldcar.setLayoutParams(params);
				holder.frameFruit.setLayoutParams(params);
			}

			// Recycled views reuse this holder. That works because thumbSize, and so the layout,
			// is fixed for the adapter's lifetime.
			vi.setTag(holder);
		} else {
			holder = (RelatedViewHolder) vi.getTag();
		}

		BaseEffect effect = effects.get(position);

		if(holder.buttonCard != null) {
			View.OnClickListener ocl = null;

			if(effect.appIconRes == 0 && ocl != null) {
				holder.buttonCard.setVisibility(View.VISIBLE);
				holder.buttonCard.setOnClickListener(ocl);
			} else
				holder.buttonCard.setVisibility(View.GONE);
		}

		vi.setVisibility(View.VISIBLE);
		loadThumb(effect.thumbnailUrl, holder.thumb);

		if(useAppIcon) {
			// If the icon lookup throws, icon_app keeps the effect's own icon, so the market icon
			// below stays hidden.
			int icon_app = effect.appIconRes;
			try{
				icon_app = EffectHelper.getIconForApp(appName);
			} catch(Exception e){
				Utils.logException(e);
			}

			Utils.logDebug("RelatedAdapter", "mAPP: "+appName+", icon_mAPP: "+icon_app
					+", icon: "+effect.appIconRes);
			Utils.logDebug("RelatedAdapter", "icon == mAPP: "+(icon_app == effect.appIconRes));

			// The market icon appears only for effects whose icon differs from this app's icon,
			// i.e. effects from another app.
			if(effect.appIconRes != 0 && icon_app != effect.appIconRes){
				holder.marketIcon.setImageResource(effect.appIconRes);
				holder.marketIcon.setVisibility(View.VISIBLE);
			} else
				holder.marketIcon.setVisibility(View.GONE);
		}

		if(effect.cornerNews)
			holder.cornerNew.setVisibility(View.VISIBLE);
		else
			holder.cornerNew.setVisibility(View.GONE);

		if(FavoriteUtils.isFavorite(Integer.toString(effect.effectId), activity))
			holder.cornerFav.setVisibility(View.VISIBLE);
		else
			holder.cornerFav.setVisibility(View.GONE);

		// The 60 and 80 layouts leave the title as inflated.
		if(thumbSize != 60 && thumbSize != 80) {
			if(effect.title != null && !effect.title.equals("")) {
				holder.name.setText(effect.title);
				holder.name.setVisibility(View.VISIBLE);
				vi.findViewById(AppResources.IdRes.effName_frame).setVisibility(View.VISIBLE);
			} else {
				holder.name.setVisibility(View.GONE);
				vi.findViewById(AppResources.IdRes.effName_frame).setVisibility(View.GONE);
			}
		}
		return vi;
	}

	public void clear() {
		effects.clear();
	}

	/**
	 * Returns whether the adapter is loaded or not
	 * @return true once the related effects have been loaded and false otherwise
	 */
	public boolean isLoaded() {
		return loaded;
	}

	private void setLoaded(boolean end) {
		loaded = end;
	}


	private static class RelatedViewHolder {
		public TextView name;
		public ImageView thumb, marketIcon, cornerNew, cornerFav;
		public LinearLayout buttonCard;
		public TextView description;
		public ImageView frameRose, frameGirl, frameCity, frameParrot, frameOldcar, frameFruit;
	}

	/**
	 * Parses the given json object as represented by the backend and builds an associated effect
	 * @param context the context used in the constructed effect
	 * @param json the json object to parse
	 * @return the effect constructed using the given json
	 */
	private BaseEffect parseEffect(Context context, JSONObject json) {
		int effid;
		try {
			// A missing "effid" yields "", which throws NumberFormatException. That entry, like
			// one with id 0, is skipped by the caller.
			effid = Integer.parseInt(json.optString("effid"));
			if (effid == 0)
				return null;
		} catch (NumberFormatException n) {
			return null;
		}

		String name = json.optString("title");

		String app_name;
		try {
			// Entries without "app" are treated as belonging to this adapter's app.
			app_name = json.getString("app");
		} catch (JSONException j) {
			app_name = appName;
		}

		// Icon stays 0 and folder stays "" when their lookups fail. The effect is still built from
		// those values.
		int appicon_res = 0;
		try {
			appicon_res = EffectHelper.getIconForApp(app_name);
		} catch (Exception e) {
			Utils.logException(e);
		}

		String folder = "";
		try {
			folder = EffectHelper.getPreviewFolder(context, app_name);
		} catch (Exception e) {
			Utils.logException(e);
		}

		String thumbnail_url =
				EffectHelper.buildEffectImageUrl(app_name, folder, Integer.toString(effid), "", 0);
		BaseEffect effect =
				new BaseEffect(appicon_res, effid, name, null, thumbnail_url, false, false);
		return effect;
	}

	/**
	 * Loads the list of related effects
	 */
	public synchronized void load() {
		// Only starts a loader while nothing has been loaded. Each call may start another thread.
		if (!isLoaded()) {
			Thread thread = new Thread(null, new RelatedLoader(), "PageDownloader");
			thread.start();
		}
	}

	/**
	 * Loader used to load related effects
	 */
	private class RelatedLoader implements Runnable {


		public synchronized void run() {
			// Runs off the UI thread at background priority, because loadXml performs network or
			// cache I/O.
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

			final List<BaseEffect> listLazyAdapterObject = new ArrayList<BaseEffect>();

			Utils.logDebug("RelatedAdapter", "url "+url);

			// ttl controls how long a cached response may be reused.
			String response = apiClient.loadXml(url, ttl);

			// A failed or empty response leaves loaded false, so a later load() can try again. The
			// callback is posted to the UI thread.
			if(response == null || response.equals("")) {
				Utils.logError("RelatedAdapter", "Response Null or Empty");
				if (activity != null)
					activity.runOnUiThread(noXmlCallback);

				return;
			}

			try {
				Utils.logDebug("RelatedAdapter", "Response: "+response);
				// The response must be a JSON object with a "data" array. Any parse failure falls
				// to the outer catch and reports noXml.
				JSONArray jsonArray = Utils.parseJsonStrict(response).getJSONArray("data");
				// An empty array is reported as a failure, not as an empty result.
				if (jsonArray.length() == 0) {
					Utils.logError("RelatedAdapter", "jsonArray Empty");
					if (activity != null)
						activity.runOnUiThread(noXmlCallback);

					return;
				}

				for(int i=0; i < jsonArray.length(); i++) {
					// A malformed entry skips only that entry.
					try {
						BaseEffect effect = parseEffect(activity, jsonArray.getJSONObject(i));
						if (effect != null)
							listLazyAdapterObject.add(effect);
						else
							Utils.logError("RelatedAdapter", "LazyAdapterObject was Null: " +
									"Failed to construct LazyAdapterObject");
					} catch(JSONException e) {
						Utils.logError("RelatedAdapter", "JsonOBJECT ERROR");
						Utils.logException(e);
					}
				}

				Utils.logDebug("GET XML", "waiting lock");
				synchronized (RelatedEffectsAdapter.this) {
					// A loader that finishes after another has already set loaded discards its
					// results, so entries are not added twice.
					if (isLoaded())
						return;

					// Set even if every entry failed to parse. In that case gotXml fires with an
					// empty list.
					setLoaded(true);

					// Effects are filled on the UI thread, and gotXml runs only after that.
					if (activity != null)
						activity.runOnUiThread(new Runnable() {
							public void run() {
								for(int i=0; i < listLazyAdapterObject.size(); i++)
									effects.add(listLazyAdapterObject.get(i));
								gotXmlCallback.run();
							}
						});

					return;
				}
			} catch (Exception e) {
				Utils.logException(e);
				Utils.logError("FragmentMainLazy", "exception in parsing json response: "+response);
				//manage no xml
				if (activity != null)
					activity.runOnUiThread(noXmlCallback);

				return;
			}
		}
	}
}
