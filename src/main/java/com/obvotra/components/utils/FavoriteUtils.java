/*
 * Keeps the app's favourite items as one JSON object whose "data" array is stored in the default
 * shared preferences, and gives the screens static calls on top of the Favorites base class.
 * Adding and refreshing run on their own threads. Each fetches items through fav_getJSON with the
 * caller's query, writes the whole object back with saveJson, and then hands the caller's done
 * callback to the main thread. Clearing and the backup result are shown in dialogs built with the
 * caller's style. The backup is a copy of the stored text kept as favorites.json in the app's
 * external files folder.
 */
package com.obvotra.components.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.Toast;

import com.obvotra.components.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The favourites as the screens ask for them; Favorites holds the store ("favoritesJSON").
 */
public class FavoriteUtils extends Favorites {

	/** The favourites row is hidden while there are none. */
	public static boolean isFavoritesHidden(Context context) {
		return hasNoFavorites(context);
	}

	public static boolean isFavorite(Context context) {
		return hasNoFavorites(context);
	}

	public static boolean hasNoFavorites(Context context) {
		return isEmptyFavs(context);
	}

	public static String getFavoritesJson(Context context) {
		return getFavoritesJSON(context);
	}

	public static String getFavoritesResponse(Context context) {
		return getFavoritesJSON(context);
	}

	public static void removeFavorite(String id, Context context) {
		rmFavorite(id, context);
	}

	/** As Favorites.addFavorite; then, unless the fetch failed, runs done on the main thread. */
	public static void addFavorite(final String id, final Context context, final String query, final Runnable done) {
		// An id already stored is not fetched again, but done still runs, so the caller sees
		// completion either way.
		if (isFavorite(id, context)) {
			runDone(context, done);
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				JSONObject item = fav_getJSON(id, context, query);
				// The read, the append and the write all happen under the Favorites class lock.
				// Without it, two adds finishing together could each read the old object and one
				// would overwrite the other's item.
				synchronized (Favorites.class) {
					JSONObject json = getFavsDict(context);
					try {
						if (item != null)
							json.accumulate("data", item);
					} catch (JSONException e) {
						Utils.logException(e);
					}
					// The object is written back even when the fetch returned null. In that case
					// it is stored unchanged and done is not run.
					saveJson(context, json);
				}
				if (item != null)
					runDone(context, done);
			}
		}).start();
	}

	/** Fetches every favourite again from query, keeps those that answer, then runs done. */
	public static void loadFavorites(final Activity activity, final String query, final Runnable done) {
		new Thread(new Runnable() {
			public void run() {
				// Runs on the worker thread because refetch makes one fetch per stored entry. done
				// runs only after the store has been rewritten.
				refetch(activity, getFavsArray(activity), query);
				runDone(activity, done);
			}
		}).start();
	}

	/** Asks, then empties the favourites and runs done. */
	public static void clearFavorites(final Activity activity, String query, final Runnable done, int style) {
		// Only the positive button clears the store; No just dismisses the dialog, and done is not
		// run.
		new AlertDialog.Builder(activity, style)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.sure_confirm)
				.setMessage(R.string.sure_confirm2)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						clearFavorites(activity);
						Toast.makeText(activity, R.string.favorites_cleared, Toast.LENGTH_SHORT).show();
						runDone(activity, done);
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}

	/** Copies the favourites to a file in the app's external files folder. */
	public static void saveFavorites(final Activity activity, String query, final Runnable done,
									 final SwipeRefreshLayout swipe, final int style) {
		// Unlike restore, this runs on the calling thread. The dialog and done follow whether or
		// not the write succeeded; a failed write shows error_short instead of saved.
		boolean saved = false;
		try {
			FileOutputStream out = new FileOutputStream(backupFile(activity));
			out.write(getFavoritesJSON(activity).getBytes(StandardCharsets.UTF_8));
			out.close();
			saved = true;
		} catch (IOException e) {
			Utils.logException(e);
		}
		showResult(activity, saved, R.string.saved, style);
		if (swipe != null)
			swipe.setRefreshing(false);
		runDone(activity, done);
	}

	/** Reads the favourites back from saveFavorites' file, fetching each again from query. */
	public static void restoreFavorites(final Activity activity, final String query, final Runnable done,
										final SwipeRefreshLayout swipe, final int style) {
		if (swipe != null)
			swipe.setRefreshing(true);
		new Thread(new Runnable() {
			public void run() {
				JSONArray saved = null;
				try {
					File f = backupFile(activity);
					// The buffer is sized from the file's length and filled by a single read. read
					// returns -1 for an empty file, and new String with length -1 would throw, so
					// Math.max turns that case into an empty string.
					byte[] data = new byte[(int) f.length()];
					FileInputStream in = new FileInputStream(f);
					int n = in.read(data);
					in.close();
					JSONObject json = Utils.parseJSON(new String(data, 0, Math.max(n, 0), StandardCharsets.UTF_8));
					// A missing file, unparseable text or a missing "data" array all leave saved
					// null. That skips refetch, keeps the stored favourites, and shows the error
					// message.
					if (json != null)
						saved = json.optJSONArray("data");
				} catch (IOException e) {
					Utils.logException(e);
				}
				if (saved != null)
					refetch(activity, saved, query);
				final boolean ok = saved != null;
				// The swipe view and dialog must be touched on the UI thread. done runs here
				// directly because this runnable is already on it.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (swipe != null)
							swipe.setRefreshing(false);
						showResult(activity, ok, R.string.restored, style);
						if (done != null)
							done.run();
					}
				});
			}
		}).start();
	}

	private static File backupFile(Context context) {
		// A fixed name in a fixed folder, so saveFavorites and restoreFavorites meet on the same
		// file.
		return new File(Utils.getExternalFilesDirectory(context), "favorites.json");
	}

	/** Stores the entries of favs fetched again from query; an entry that fails stays as it was. */
	private static void refetch(Context context, JSONArray favs, String query) {
		// Example: with three entries where the second is not a JSON object and the third's fetch
		// returns null, fresh holds the newly fetched first item and the old third, and the second
		// is dropped. The stored object is then replaced with {"data": fresh}.
		JSONArray fresh = new JSONArray();
		for (int i = 0; favs != null && i < favs.length(); i++) {
			JSONObject old = favs.optJSONObject(i);
			if (old == null)
				continue;
			// An entry with no "effid" is fetched with an empty id, since optString gives "" for a
			// missing key.
			JSONObject item = fav_getJSON(old.optString("effid"), context, query);
			fresh.put(item != null ? item : old);
		}
		JSONObject json = new JSONObject();
		try {
			json.put("data", fresh);
		} catch (JSONException e) {
			Utils.logException(e);
		}
		saveJson(context, json);
	}

	/**
	 * commit writes synchronously and its boolean result is not checked. Using the application
	 * context avoids holding on to an activity.
	 */
	private static void saveJson(Context context, JSONObject json) {
		PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
				.putString("favoritesJSON", json.toString()).commit();
	}

	private static void showResult(Activity activity, boolean ok, int message, int style) {
		new AlertDialog.Builder(activity, style)
				.setMessage(ok ? message : R.string.error_short)
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	/**
	 * A null callback is skipped; any other is handed to Utils.runOnMainThread.
	 */
	private static void runDone(Context context, Runnable done) {
		if (done != null)
			Utils.runOnMainThread(context, done);
	}
}
