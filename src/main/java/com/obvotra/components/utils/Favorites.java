/*
 * Keeps the user's favorites as one JSON text in the default shared preferences under
 * "favoritesJSON", shaped as {"data":[item, ...]}, where each item has an "effid". Adding a
 * favorite fetches the item from the server on a new thread and appends the first object of the
 * reply's "data" array. Removing a favorite rebuilds the array without that id. refreshFavorites
 * moves comma-separated id lists from two older preference stores into the same JSON in the same
 * way. Background writers lock Favorites.class, so their read and write steps never interleave.
 */
package com.obvotra.components.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.obvotra.components.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Favorites {
	  /**
	   * Filled by loadFavorites with one effid per stored item, in stored order, and null until
	   * then.
	   */
	  private static List<Integer> fav_ids = null;
	  
	  /**
	   * Reads the key "favorites" first from the private "favorites" file and then from the
	   * default preferences, each in its own try, so a failure in one still lets the other run.
	   * The runnable runs on the caller's thread, while each migration continues on its own
	   * thread. The activity is relaunched with its own intent without waiting for the migrations.
	   */
	  public static void refreshFavorites(final Activity activity, final String query){
		  Runnable runnable = new Runnable() {
			public void run() {
				try{
					SharedPreferences p_old1 = activity.getBaseContext().
							  getSharedPreferences( "favorites", Context.MODE_PRIVATE );
					  refreshFavoritesContext(activity, p_old1, query);
				} catch (Exception e){
					  Log.e("favs", "Error in loading very old favs");
				  }
				try{
					  SharedPreferences p_old2 = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
					  refreshFavoritesContext(activity, p_old2, query);
				  } catch (Exception e){
					  Log.e("favs", "Error in loading old favs");
				  }
				activity.startActivity(activity.getIntent());
				activity.finish();
		  };
		  };
		  runnable.run();
	  }
	  
	  private static void refreshFavoritesContext(final Activity activity, SharedPreferences shared_prefs, final String query){
		  final SharedPreferences old_prefs = shared_prefs;
		  // An empty string means the store has no old list, and then the current favorites are
		  // written back unchanged.
		  final String old_favs = old_prefs.getString("favorites", "");
		  old_prefs.edit();
		  
		  Runnable runnable = new Runnable() {
			public void run() {
			  // Migrations run one at a time, each reading the favorites the one before stored,
			  // and new entries are added to this copy.
			  synchronized (Favorites.class) {
				  final JSONObject json = getFavsDict(activity);
				  Log.i("FAVS_BACKUP", "old favs "+old_favs);
				  // All or nothing: if any id can't be fetched, nothing from this store is written
				  // and the current favorites stay as they were.
				  boolean add = true;
				  if (!old_favs.equals("")){
					  // Empty tokens are skipped, so "3,,5" yields "3" and then "5". Ids that are
					  // already stored are not fetched again.
					  StringTokenizer st = new StringTokenizer(old_favs, ",");
					  while (st.hasMoreTokens()){
						  String id = st.nextToken();
						  if ((id!=null)&&(!isFavorite(id, activity))) {
							  try {
								  JSONObject jsonObject = fav_getJSON(id, activity, query);
								  if (jsonObject!=null){
									  // accumulate appends to the existing "data" array rather
									  // than replacing it.
									  json.accumulate("data", jsonObject);
								  }
								  else{
									  add=false;
								  }
								  } catch (JSONException e) {
									  e.printStackTrace();
									  add=false;
								  } //end try/catch
								  }
						  }
				  }
				  if (add) {
					  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
					  Editor editor2 = prefs.edit();
					  editor2.putString("favoritesJSON", json.toString());
					  Log.i("FAVS_BACKUP", "new favs "+json.toString());
					  editor2.commit();
				  }
			  }
			}
			};
			new Thread(runnable).start();
	  }
	  
  	static void loadFavorites(Context context) 
  	{  	
  	  // Each stored item is turned back into text and parsed again so its effid can be read.
  	  fav_ids = new ArrayList<Integer>();
  	  JSONArray favs = getFavsArray(context);
  	  for (int i = 0; i < favs.length(); i++){
  		  fav_ids.add(getId(favs.optString(i)));
  	  }
  	}
  	
  	static void clearFavorites(Context context){
  		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
  		Editor editor = prefs.edit();
  		editor.remove("favoritesJSON");
  		editor.commit();
  	}
  	
  	/**
  	 * Returns null and logs when the item has no effid.
  	 */
  	private static Integer getId(String str) 
  	{
  	  Integer i = null;
  	  JSONObject json = Utils.parseJSON(str);
  	  try {
  		 i = (Integer) json.get("effid");
  		}
  	  catch (JSONException e) {
		Log.e("favs", "error parsing effid" + json.toString());
  		e.printStackTrace();
  		}
  		
  	   return i;
  	}
  	
  	/**
  	 * A linear scan. getString turns a numeric effid into its text, so the id "42" matches a
  	 * stored 42. An unreadable entry is logged and the scan goes on.
  	 */
  	public static boolean isFavorite(final String str, Context context) {	  
	  boolean ret = false;
	  JSONArray json_array = getFavsArray(context);	  
	  Log.i("json_array", "json_array "+json_array.toString());
	  	for (int i = 0; i<json_array.length();i++) 	  
		  try {
	  		if (str.equals(json_array.getJSONObject(i).getString("effid"))) {
	  			ret = true;
	  			break;
	  			}
	  		}
		  catch (JSONException e) {
			  Log.e("favs", "error parsing json array");
			  e.printStackTrace();
			  }
	  
  	  return ret;
  	}

  	/**
  	 * The duplicate check runs on the caller's thread. The network fetch and the write happen on a
  	 * new thread, and the favorites are read again just before the write.
  	 */
  	public static void addFavorite(final String id, final Context context, final String query){
  		if (!isFavorite(id, context)){
  			Log.i("favs", " id " + id);
  			Runnable runnable = new Runnable() {
			public void run() {		  							  
  				  // If the fetch fails, nothing is added.
  				  JSONObject item = fav_getJSON(id, context, query);
  				  synchronized (Favorites.class) {
  				  // The stored text is read inside the lock and after the slow fetch, so an item
  				  // that another thread wrote in the meantime is kept.
  				  final JSONObject json = getFavsDict(context);
  				  try {
  					if (item != null)
  						json.accumulate("data", item);
  					} catch (JSONException e) {
  						Log.e("favs", "Error in adding value with id "+id);
			            e.printStackTrace();
  						} //end try/catch
  				  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
  				  Editor editor = prefs.edit();
  				  editor.putString("favoritesJSON", json.toString());
  				  editor.commit();  				  					
  				  }
			  	}
  			};
  			new Thread(runnable).start();
  		}
  	}
  	
  	/**
  	 * Counts the stored items; isEmptyFavs is true when this count is zero.
  	 */
  	public static int lenghtFavorites(Context context){
  		return getFavsArray(context).length();
  	}
  	
  	public static boolean isEmptyFavs(Context context){
  		return (lenghtFavorites(context)==0);
  	}
  	
  	/**
  	 * Every item with this effid is dropped, duplicates included, and the rest keep their order.
  	 */
  	public static void rmFavorite(final String id, final Context context){  		
		  JSONArray json_array = getFavsArray(context);
		  JSONArray new_json_array = new JSONArray();
	  	  JSONObject json = null;
	  	  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

		  	for (int i = 0; i<json_array.length();i++) {
			  try {
		  		if ((json_array.getJSONObject(i)!=null)&&(!id.equals(json_array.getJSONObject(i).getString("effid"))))
		  			{
		  				new_json_array.put(json_array.getJSONObject(i));
		  			}
		  		// The wrapper is rebuilt on each pass. When the stored array is empty, the loop
		  		// never runs, json stays null and the empty default text is written instead.
		  		json = new JSONObject();
		  		json.put("data", new_json_array);
	  		 } 
			  catch (JSONException e) {
				  Log.e("favs", "error parsing json array");
				  e.printStackTrace();
				  }
	  	   }
		  	Editor editor = null;
		  	if (prefs!=null)
		  	{
		  	editor = prefs.edit();
	   		if (editor!=null)
	  		 {	   			
	   			editor.putString("favoritesJSON", json != null ? json.toString() : "{ \"data\":[ ] }");
	   			editor.commit();
	   			// Returning here skips the error log below, which is reached only when no editor
	   			// could be obtained.
	   			return;
	  		 }
		  	}
	  		Log.e("Favs", "Error deleting favorite! id:" + id + " prefs " + prefs + " editor " + editor);
  	}
  	
  	public static String getFavoritesJSON(Context context){
  		String ret = "";
  		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context.getApplicationContext());  
  		// When nothing is stored, the default text gives an object holding an empty "data" array.
  		String favs = prefs.getString("favoritesJSON", "{ \"data\":[ ] }");
  		ret = favs;
  		return ret;
  	}
  	
  	/**
  	 * Returns null when the stored object has no "data" array.
  	 */
  	public static JSONArray getFavsArray(Context context){
  		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	  	String favs = prefs.getString("favoritesJSON", "{ \"data\":[ ] }");
	  	JSONObject favjson = Utils.parseJSON(favs);
	  	JSONArray favs_array = null;
	    
	  	  try {
	  		  favs_array = favjson.getJSONArray("data");
	  		  }
	  		  catch (JSONException e) {
	  		  Log.e("favs", "Error in getting JSON "+favs.toString());
	  		  e.printStackTrace();
	  		  } 
	  	  return favs_array;
  	}
  	
  	/**
  	 * Returns the whole stored object, or null when parseJSON can't read the text.
  	 */
  	public static JSONObject getFavsDict(Context context){
  		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	  	String favs = prefs.getString("favoritesJSON", "{ \"data\":[ ] }");
	  	JSONObject json = Utils.parseJSON(favs);
	  	return json;
  	}
  	
  	/**
  	 * Blocks on the network, and both callers here run it on a background thread. Example: a query
  	 * ending in "/", the id "42" and an English locale give that query followed by "42?lang=en".
  	 * If the connection fails, the response stays empty, and getJSONObject then gets "" and
  	 * returns null.
  	 */
  	static JSONObject fav_getJSON(String id, Context context, String query){
  		String url = query+id + "?lang="+Utils.getLocale(context); 
  		
  		BufferedReader r = null;
        String response = "";    
	        try{
	        InputStream is = (InputStream)new URL(url).getContent();
	        r = new BufferedReader(new InputStreamReader(is)); 		
	        }
	        catch (Exception e){
	        	Log.e("favs", "Error getting xml for fav id "+id);
	        	e.printStackTrace();
	        }
	        Log.i("resp", "url "+url + " r "+ r);
	        if (r!=null)
	        {
	        StringBuilder total = new StringBuilder();
			String line;
			try {
			// Lines are joined without separators, which JSON parsing does not need.
			while ((line = r.readLine()) != null) {
			    Log.i("resp", "line "+line);
				total.append(line);
			}
			} catch (IOException e) {
				Log.e("favs", "Error in reading xml from fav id "+id);
			} finally {
				try {
					r.close();
				} catch (IOException e) {
					Log.e("favs", "Error in closing r");
				}
			}
        
			response = total.toString();
			Log.i("resp", "2response "+response);
	        }
	        Log.i("resp", "3response"+response);
			return getJSONObject(response);
  	}
  	
    /**
     * Returns the first object of the reply's "data" array, so {"data":[{"effid":42}]} gives
     * {"effid":42}. Returns null when the text can't be parsed (parseJSON gives null and the
     * NullPointerException is caught) or when the array is missing or empty.
     */
    public static JSONObject getJSONObject(String json_one) {
        Log.e("favs"," json "+json_one);
        JSONObject ret = null;
      	
        JSONObject json = Utils.parseJSON(json_one);
          
          try {
        	    JSONArray data_array = json.getJSONArray("data");
        	    ret = (JSONObject) data_array.get(0);
        	  	}
        	  	catch (JSONException e) {
        	  		Log.e("favs", "Error in getting JSON "+json_one.toString());
        	  		e.printStackTrace();
        	  		} //end try/catch
          	   catch (NullPointerException e) {
          	  		Log.e("favs", "Null pointer "+json_one.toString());
          	  		e.printStackTrace();
          	  		} //end try/catch
          	  	return ret;
          }
      
    public static void clearFavs_showDialogSure(final Activity act){
    	new AlertDialog.Builder(act)
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setTitle(act.getString(R.string.sure_confirm))
		    .setCancelable(true)
		    .setMessage(act.getString(R.string.sure_confirm2))
		    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	clearFavorites(act);
		        	Toast.makeText(act, R.string.favorites_cleared, Toast.LENGTH_SHORT).show();
		        	// The activity is finished and then started again with its own intent, which
		        	// reloads it with no favorites.
		        	act.finish();
		        	act.startActivity(act.getIntent());
		        }

		    })
		    .setNegativeButton(act.getString(R.string.no), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		            return;
		        }
		    })
		     .show();
    }
  	
}
