/*
 * Static helpers shared across the app. They cover display size and density, JSON parsing that
 * logs server error fields, locale and country codes, and title and logo setup on both the
 * platform and support action bars. They also cover cache and file paths, building and reading the
 * app's effect and community links, and sizing of drawers and thumbnails. Most helpers hold no
 * state; the exceptions are the logging switch and the camera image Uri and file, which are static
 * and shared by all callers. Several methods only call another helper here under a second name.
 */
package com.obvotra.components.utils;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;

import android.app.Notification;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotra.components.community.CommunityModels;
import com.obvotra.components.net.EffectLoader;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	  
	/**
	 * Calls Display.getSize(Point) through reflection so the code still runs where that method is
	 * missing. On any failure it falls back to the older getWidth and getHeight; either way the
	 * result is written into p.
	 */
	@SuppressLint("NewApi")
	public static void getSizeOverrided(Display d, Point p){
		     try {
		Class<Display> cls = Display.class;
	    Class<?> partypes[] = new Class[1];
	    partypes[0] = Class.forName("android.graphics.Point");
	    Method meth = cls.getMethod("getSize", partypes);
	    meth.invoke(d, p);
	     
	  }
	  catch (Exception e) {
		  p.x = d.getWidth();
		  p.y = d.getHeight();
	  }
	}
	
	public static int getWidthOverrided(Display d){
		Point p = new Point();
		getSizeOverrided(d, p);
		return p.x;
	}
	
	public static int getHeightOverrided(Display d){
		Point p = new Point();
		getSizeOverrided(d, p);
		return p.y;
	}
	
  /**
   * Returns null only when the text isn't a JSON object. An object carrying error fields is logged
   * and still returned, so callers must check those fields themselves. A reply with both
   * error_code and error_msg logs three lines: the pair, then each field alone.
   */
  public static JSONObject parseJSON(String jsonString) {
  	JSONObject json = null;
  	try {
      json = new JSONObject(jsonString);
      if(json.has("error")) {
      	JSONObject error = json.optJSONObject("error");
          Log.e("parseJSON", error != null ? error.optString("message") + " " + error.optString("type") : json.optString("error"));
      		}
      if((json.has("error_code"))&&(json.has("error_msg"))) {
    	    String error_msg = json.getString("error_msg");
            String error_code = json.getString("error_code");
            Log.e("parseJSON", error_msg+" "+error_code);
      	}
      if(json.has("error_code")) {
    	    String error_code = json.getString("error_code");
            Log.e("parseJSON", "request failed "+error_code);
      	}
      
      if(json.has("error_msg")) {
    	    String error_msg = json.getString("error_msg");
            Log.e("parseJSON", error_msg);
      	}
      
      if(json.has("error_reason")) {
    	    String error_msg = json.getString("error_reason");
            Log.e("parseJSON", error_msg);
      		}
      } catch (JSONException pe) {
      Log.e("parseJSON", "ERROR!!!");
      json = null;
      }
  	return json;
  }
  
  /**
   * Copies in 1 KB chunks until read returns -1. Neither stream is closed here. Any exception ends
   * the copy without notice, so a partial copy can't be told apart from a full one.
   */
  public static void CopyStream(InputStream is, OutputStream os)
  {
      try
      {
          byte[] buffer=new byte[1024];
          for (int len=is.read(buffer); len!=-1; len=is.read(buffer)) 
          { 
        	  os.write(buffer, 0, len);
          }
      } catch(Exception ex){}
  }
  
  /**
   * True when at least one activity answers the image capture intent, which detects a camera app
   * rather than the hardware itself.
   */
  public static boolean hasCamera(Context c){
	    PackageManager pm = c.getPackageManager();
	    Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 

	    List<ResolveInfo> list =
	    	        pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
	    	    return list.size() > 0;
	  }
  
  @SuppressWarnings("deprecation")
public static Display getDefaultDisplay(Activity activity){
	  WindowManager w = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE));
		Display display = w.getDefaultDisplay();
		return display;

  }
  
  /**
   * Returns the language code, but Chinese is split by country: zh_TW and zh_HK give "zh", and any
   * other Chinese locale, such as zh_CN, gives "cn". Favorites sends this code as the lang
   * parameter of its requests.
   */
  public static String getLocale(Context context){
		String lang_locale = context.getResources().getConfiguration().locale.getLanguage();
		if (lang_locale.equals("zh")) {
			if ((context.getResources().getConfiguration().locale.getCountry().equals("TW"))||
			(context.getResources().getConfiguration().locale.getCountry().equals("HK"))) {
				   lang_locale = "zh";
				}
			else {
				   lang_locale = "cn";
				}
			}
		return lang_locale;
	}
  
  /**
   * Runs only on Honeycomb and later, where getActionBar exists. An empty title hides the title
   * instead of showing an empty one. A non-zero title_view_id hides the layout's own title view.
   */
  @SuppressLint("NewApi")
public static void setTitle(Activity a, String title, int title_view_id){
	  if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
		  if (title.equals(""))
		  	{
			  	a.getActionBar().setDisplayShowTitleEnabled(false);
		  	}
		  else{
			  	a.getActionBar().setTitle(title);
		  	}
		  if (title_view_id!=0){
			  a.findViewById(title_view_id).setVisibility(View.GONE);
		  }
		  }
	  }
  
  /**
   * With show_icon, the one-argument setDisplayOptions replaces all options with home and logo,
   * which hides the title. Without it, only the logo flag is turned on and the other options stay.
   */
  @SuppressLint("NewApi")
public static void setLogo(Activity a, int logo_id, boolean show_icon){
	  if ((Build.VERSION.SDK_INT>=14)&&(logo_id!=0)){
			a.getActionBar().setLogo(logo_id);
			if (show_icon)
			{
				a.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_USE_LOGO);
			}
			else{
				a.getActionBar().setDisplayUseLogoEnabled(true);
			}
	  }
  }

  /**
   * Switches the action bar to list navigation with the title hidden, then selects the entry at
   * position item.
   */
  @SuppressLint("NewApi")
public static void setSpinner(final Activity a, ArrayAdapter<String> drop_down_adapter, ActionBar.OnNavigationListener os_list, int item){
	  if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
		    a.getActionBar().setDisplayShowTitleEnabled(false);
		    a.getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		    
		    a.getActionBar().setListNavigationCallbacks(drop_down_adapter, os_list);
		    a.getActionBar().setSelectedNavigationItem(item);

			}
  }

  // ---- logging ----

  private static boolean loggingEnabled = true;

  /** Turns the log calls below on or off; callers pass a condition that should hold. */
  public static void setLoggingEnabled(boolean enabled) {
	  loggingEnabled = enabled;
  }

  /**
   * The "" + msg turns a null message into the text "null", because Log rejects a null message.
   */
  public static void logDebug(String tag, String msg) {
	  if (loggingEnabled) Log.d(tag, "" + msg);
  }

  public static void logInfo(String tag, String msg) {
	  if (loggingEnabled) Log.i(tag, "" + msg);
  }

  public static void logVerbose(String tag, String msg) {
	  if (loggingEnabled) Log.v(tag, "" + msg);
  }

  public static void logWarning(String tag, String msg) {
	  if (loggingEnabled) Log.w(tag, "" + msg);
  }

  public static void logError(String tag, String msg) {
	  if (loggingEnabled) Log.e(tag, "" + msg);
  }

  public static void logErrorWithThrowable(String tag, String msg, Throwable t) {
	  if (loggingEnabled) Log.e(tag, "" + msg, t);
  }

  /**
   * Uses the throwable's toString as the message, under the tag "Exception".
   */
  public static void logException(Throwable t) {
	  logErrorWithThrowable("Exception", String.valueOf(t), t);
  }

  /**
   * Logs only when both debug and the global switch are on.
   */
  public static void logIfDebug(String tag, String msg, boolean debug) {
	  if (debug) logDebug(tag, msg);
  }

  // ---- display and device ----

  public static int dpToPixels(Context c, int dp) {
	  // Rounds rather than truncates: 56 dp at density 2.625 gives 147 px.
	  return Math.round(dp * c.getResources().getDisplayMetrics().density);
  }

  public static int getDisplayWidth(Display d) {
	  return getWidthOverrided(d);
  }

  public static int getDisplayHeight(Display d) {
	  return getHeightOverrided(d);
  }

  /**
   * Screens whose smallest width is at least 600 dp. isPhablet covers 480 to 599, so no screen is
   * both.
   */
  public static boolean isTablet(Context c) {
	  return c.getResources().getConfiguration().smallestScreenWidthDp >= 600;
  }

  public static boolean isPhablet(Context c) {
	  int sw = c.getResources().getConfiguration().smallestScreenWidthDp;
	  return sw >= 480 && sw < 600;
  }

  public static boolean isLandscape(Context c) {
	  return c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  /** Amazon devices, which get Amazon's ads and stores in place of Google's. */
  public static boolean isSpecialManufacturer() {
	  return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
  }

  public static boolean isActivityDestroyed(Activity a) {
	  // Null counts as destroyed, so an activity that may already be gone can be tested before it
	  // is used.
	  return a == null || a.isFinishing() || a.isDestroyed();
  }

  // ---- app identity and locale ----

  /**
   * The app's name in lower case from its package: "com.zalrotix" gives "zalrotix". A full
   * version's package ("com.paintlefull", and "com.valrotro" for ZalroTix) gives the app's name.
   */
  public static String getAppNameLower(String packageName) {
	  // Example: "com.example.myapp" gives "myapp". Only the part after the last dot is used, and
	  // a trailing "full" is cut by its four letters.
	  String name = packageName.substring(packageName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
	  if (name.equals("valrotro"))
		  return "zalrotix";
	  return name.endsWith("full") ? name.substring(0, name.length() - 4) : name;
  }

  /** The app's name for folders and files: "com.zalrotix" gives "Zalrotix". */
  public static String getAppNameFromPackage(String packageName) {
	  String name = getAppNameLower(packageName);
	  // The empty check keeps substring from failing on a package name that ends in a dot.
	  return name.isEmpty() ? name : name.substring(0, 1).toUpperCase(Locale.US) + name.substring(1);
  }

  public static String getLanguageCode(Context context) {
	  return getLocale(context);
  }

  /** The country saved by fetchCountryAsync, else the locale's. */
  public static String getCountryCode(Context context) {
	  // An empty saved value counts as unsaved, so the locale's country is used in lower case, for
	  // example "us" for en_US.
	  String country = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
			  .getString("country_code_pref", null);
	  if (country == null || country.equals(""))
		  country = context.getResources().getConfiguration().locale.getCountry().toLowerCase(Locale.US);
	  return country;
  }

  /** Saves the network's country (else the locale's) as "country_code_pref", off the UI thread. */
  public static void fetchCountryAsync(final Context context) {
	  final Context app = context.getApplicationContext();
	  new Thread(new Runnable() {
		  public void run() {
			  String country = null;
			  // The network's country is preferred over the locale's. Nothing is saved when both
			  // are empty, so getCountryCode keeps falling back to the locale.
			  android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager)
					  app.getSystemService(Context.TELEPHONY_SERVICE);
			  if (tm != null)
				  country = tm.getNetworkCountryIso();
			  if (country == null || country.equals(""))
				  country = app.getResources().getConfiguration().locale.getCountry();
			  if (country != null && !country.equals(""))
				  PreferenceManager.getDefaultSharedPreferences(app).edit()
						  .putString("country_code_pref", country.toLowerCase(Locale.US)).apply();
		  }
	  }, "fetchCountry").start();
  }

  @SuppressWarnings("deprecation")
  public static int getVersionCode(Context context) {
	  try {
		  return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	  } catch (PackageManager.NameNotFoundException e) {
		  logException(e);
		  return 0;
	  }
  }

  // ---- files and paths ----

  /** The external cache directory when there is one, else the internal one. */
  public static File getCacheDirectory(Context context) {
	  // getExternalCacheDir returns null when external storage isn't available, hence the internal
	  // fallback.
	  File dir = context.getExternalCacheDir();
	  if (dir == null)
		  dir = context.getCacheDir();
	  return dir;
  }

  public static File getCacheFolder(Context context) {
	  return getCacheDirectory(context);
  }

  public static File getExternalFilesDirectory(Context context) {
	  File dir = context.getExternalFilesDir(null);
	  if (dir == null)
		  dir = context.getFilesDir();
	  return dir;
  }

  /**
   * These files have fixed names in internal files storage and may not exist yet.
   */
  public static File getMlLuaFile(Context context) {
	  return new File(context.getFilesDir(), "ml.lua");
  }

  public static File getMlLuaDebugFile(Context context) {
	  return new File(context.getFilesDir(), "ml_debug.lua");
  }

  public static File getMlLuaAssetFile(Context context) {
	  return new File(context.getFilesDir(), "ml_asset.lua");
  }

  public static File getMlLuaBcpFile(Context context) {
	  return new File(context.getFilesDir(), "ml.lua.bcp");
  }

  public static String getWatermarkPath(Context context) {
	  return new File(getCacheDirectory(context), "watermark.png").getAbsolutePath();
  }

  /**
   * Shared by getStaticImageUri, setStaticImageUri and getImagePath: the Uri handed to the camera
   * and the file behind it. Keeping the file lets its path be found without a content query.
   */
  private static Uri staticImageUri;
  private static File staticImageFile;

  /** The Uri that the camera writes to, made once in the cache directory. */
  public static Uri getStaticImageUri(Activity a) {
	  // Made only once: later calls return the same Uri until setStaticImageUri(null) clears it,
	  // and a null activity with nothing made yet returns null. The timestamp keeps each new file
	  // name distinct. The authority is the package name plus ".fileprovider", which must match
	  // the app's declared FileProvider.
	  if (staticImageUri == null && a != null) {
		  staticImageFile = new File(getCacheDirectory(a), "camera_" + System.currentTimeMillis() + ".jpg");
		  staticImageUri = FileProvider.getUriForFile(a, getShareProviderAuthority(a), staticImageFile);
	  }
	  return staticImageUri;
  }

  public static void setStaticImageUri(Uri uri) {
	  // Passing null forgets both the Uri and the file, so the next getStaticImageUri makes a
	  // fresh file.
	  staticImageUri = uri;
	  if (uri == null)
		  staticImageFile = null;
  }

  /** The file path of an image Uri: a file Uri, the camera's Uri, or a media store entry. */
  public static String getImagePath(Context context, Uri uri) {
	  // Checked in order. A file Uri gives its path directly, the camera Uri gives the file made
	  // for it, and anything else is looked up in the media store's DATA column. Returns null when
	  // the query finds nothing or fails.
	  if (uri == null)
		  return null;
	  if ("file".equals(uri.getScheme()))
		  return uri.getPath();
	  if (uri.equals(staticImageUri) && staticImageFile != null)
		  return staticImageFile.getAbsolutePath();
	  String path = null;
	  Cursor cursor = null;
	  try {
		  cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
		  if (cursor != null && cursor.moveToFirst())
			  path = cursor.getString(0);
	  } catch (RuntimeException e) {
		  logException(e);
	  } finally {
		  if (cursor != null)
			  cursor.close();
	  }
	  return path;
  }

  public static String ensureJpgExtension(String path) {
	  if (path == null)
		  return null;
	  String lower = path.toLowerCase(Locale.US);
	  // Example: "a.JPEG" is kept and "a.png" becomes "a.png.jpg". The check ignores case, and the
	  // result keeps the caller's case.
	  return (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) ? path : path + ".jpg";
  }

  public static boolean isVideoFile(String path) {
	  // Matches by extension only and ignores case, so "clip.MP4" counts as a video.
	  return path != null && path.toLowerCase(Locale.US).matches(".*\\.(mp4|3gp|webm|mkv|mov)$");
  }

  public static boolean isImageFile(String path) {
	  return path != null && path.toLowerCase(Locale.US).matches(".*\\.(jpg|jpeg|png|webp|gif|bmp)$");
  }

  public static void copyStream(InputStream is, OutputStream os) {
	  CopyStream(is, os);
  }

  /** Deletes a directory of the app and what it holds; null means the whole cache directory. */
  public static void deleteAppDirectory(Context context, File dir) {
	  deleteAppDirectoryFiltered(context, dir, null);
  }

  /** As deleteAppDirectory, but only the files whose names hold the filter (null: all). */
  public static void deleteAppDirectoryFiltered(Context context, File dir, String filter) {
	  // With a filter, folders are walked but kept, and only matching files are deleted. Without
	  // one, every file and folder is removed depth first, dir last. Example: the filter "camera_"
	  // deletes camera_123.jpg and keeps watermark.png.
	  if (dir == null)
		  dir = getCacheDirectory(context);
	  File[] files = dir.listFiles();
	  if (files != null) {
		  for (File f : files) {
			  if (f.isDirectory())
				  deleteAppDirectoryFiltered(context, f, filter);
			  else if (filter == null || f.getName().contains(filter))
				  f.delete();
		  }
	  }
	  if (filter == null)
		  dir.delete();
  }

  /** Empties the cache directory. */
  public static void clearCache(Context context) {
	  // Deletes each entry but keeps the cache directory itself, so paths built on it stay valid.
	  File dir = getCacheDirectory(context);
	  File[] files = dir.listFiles();
	  if (files != null) {
		  for (File f : files)
			  deleteAppDirectory(context, f);
	  }
  }

  public static String getShareProviderAuthority(Context context) {
	  return context.getPackageName() + ".fileprovider";
  }

  /** Hands an image to an app's own activities, as ShareHelper.sendImageIntent does. */
  public static void launchPackageActivity(Activity a, String path, String authority, String packageName, boolean cleanStack) {
	  if (a == null)
		  return;
	  // The file is served through FileProvider under the given authority, so the receiving app
	  // gets a content Uri rather than a file path.
	  Uri uri = FileProvider.getUriForFile(a.getApplicationContext(), authority, new File(path));
	  ShareHelper.sendImageIntent(a, packageName, uri, "image/*", cleanStack);
  }

  // ---- parsing ----

  public static JSONObject parseJsonStrict(String json) throws JSONException {
	  return new JSONObject(json);
  }

  public static JSONObject parseJsonResponse(String json) {
	  // A null input returns null without any parsing.
	  return json == null ? null : parseJSON(json);
  }

  public static JSONArray parseJsonArray(String json) {
	  try {
		  return new JSONArray(json);
	  } catch (JSONException e) {
		  logException(e);
		  return null;
	  }
  }

  public static String getJsonString(JSONObject json, String key, String def) {
	  return json.optString(key, def);
  }

  public static int parseIntOrDefault(String s, int def) {
	  try {
		  // Catching RuntimeException covers both text that isn't a number and a null s. Example:
		  // " 12 " gives 12, and "12a" gives def.
		  return Integer.parseInt(s.trim());
	  } catch (RuntimeException e) {
		  return def;
	  }
  }

  public static float parseFloatOrDefault(String s, float def) {
	  try {
		  return Float.parseFloat(s.trim());
	  } catch (RuntimeException e) {
		  return def;
	  }
  }

  /** "#rrggbb", "rrggbb" or a colour name; black when it can't be read. */
  public static int parseColor(String color) {
	  try {
		  // Six or eight hex digits without "#" get one added; other text, such as "red" or
		  // "#00ff00", goes to Color.parseColor as it is. Example: "ff0000" gives red, and
		  // unreadable text gives black.
		  return Color.parseColor(color.matches("[0-9a-fA-F]{6}([0-9a-fA-F]{2})?") ? "#" + color : color);
	  } catch (RuntimeException e) {
		  return Color.BLACK;
	  }
  }

  public static String colorToHex(int color) {
	  // Drops the alpha byte, so 0x80112233 gives "#112233".
	  return String.format("#%06x", color & 0xFFFFFF);
  }

  // ---- intents and urls ----

  /** An effect link: com.zentevan.<app>://effid=<id>. */
  public static String buildEffectUrl(String app, String effid) {
	  return "com.zentevan." + app + "://effid=" + effid;
  }

  /** A community link; the caller appends "<type>=<id>", e.g. "like=0". */
  public static String buildCommunityUrl(String app) {
	  return "com.zentevan." + app + "://community?";
  }

  /** A community link for a notification's activity ("<type>=<id>"). */
  public static String buildActivityUrl(String app, String activity) {
	  return buildCommunityUrl(app) + activity;
  }

  private static String getIntentData(Intent intent) {
	  // Only VIEW intents that carry data count. Any other intent gives null, which every link
	  // test below treats as no match.
	  return (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null)
			  ? intent.getData().toString() : null;
  }

  /** An effect link opened from outside (buildEffectUrl). */
  public static boolean isViewAction(Intent intent) {
	  String data = getIntentData(intent);
	  return data != null && data.contains("effid=");
  }

  /** A community link (buildCommunityUrl). */
  public static boolean isCommunityViewIntent(Intent intent) {
	  String data = getIntentData(intent);
	  return data != null && data.contains("://community?");
  }

  public static boolean isSearchIntent(Intent intent) {
	  // Accepts both the platform search action and the Google Play services search action.
	  return intent != null && (Intent.ACTION_SEARCH.equals(intent.getAction())
			  || "com.google.android.gms.actions.SEARCH_ACTION".equals(intent.getAction()));
  }

  /** An image or a video shared to the app. */
  public static boolean isShareMediaIntent(Intent intent) {
	  return intent != null && Intent.ACTION_SEND.equals(intent.getAction()) && intent.getType() != null
			  && (intent.getType().startsWith("image/") || intent.getType().startsWith("video/"));
  }

  /** Opened from the system's notification settings of the app. */
  public static boolean isNotificationPrefsIntent(Intent intent) {
	  return intent != null && intent.hasCategory(Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES);
  }

  /** The effid of an effect link, or null. */
  private static String getEffidFromIntent(Intent intent) {
	  String data = getIntentData(intent);
	  if (data == null || !data.contains("effid="))
		  return null;
	  // 6 is the length of "effid=", and everything after it is taken, so "...://effid=42" gives
	  // "42".
	  return data.substring(data.indexOf("effid=") + 6);
  }

  /** Loads the effect of an effect link (buildEffectUrl) through the loader. */
  public static void handleWebIntent(FragmentActivity activity, Intent intent, String query, EffectLoader loader) {
	  String effid = getEffidFromIntent(intent);
	  // A link with no effid, or an empty one, loads nothing.
	  if (effid != null && !effid.equals(""))
		  loadEffect(activity, query, effid, loader, null);
  }

  /** Loads one effect: the query URL followed by the effid. */
  public static void loadEffect(Context context, String query, String effid, EffectLoader loader, View view) {
	  // The query must be a prefix that the effid can be appended to, like the query constants
	  // that end in a slash.
	  loader.load(query + effid, view);
  }

  public static void openSearchResult(Activity activity, String key, String effid, EffectLoader loader, View view) {
	  loadEffect(activity, key, effid, loader, view);
  }

  /** The "<type>=<id>" of a community link (buildCommunityUrl), or null. */
  public static CommunityModels.Ownership parseCommunityIntent(Intent intent) {
	  String data = getIntentData(intent);
	  if (data == null || !data.contains("://community?"))
		  return null;
	  // Example: "...://community?like=7" splits into "like" and "7" and gives an Ownership of
	  // ("like", 7, 0). A split limit of 2 keeps any further "=" in the id part, which then parses
	  // as 0.
	  String[] pair = data.substring(data.indexOf('?') + 1).split("=", 2);
	  if (pair.length < 2 || pair[0].equals(""))
		  return null;
	  return new CommunityModels.Ownership(pair[0], parseIntOrDefault(pair[1], 0), 0);
  }

  // ---- UI ----

  public static void runOnMainThread(Context context, Runnable r) {
	  // Always posts, so r runs later even when this is called on the main thread.
	  new Handler(context.getMainLooper()).post(r);
  }

  public static void showToast(Context context, String text, int duration) {
	  Toast.makeText(context, text, duration).show();
  }

  public static void showMessage(Context context, String text, int duration) {
	  showToast(context, text, duration);
  }

  /** Writes the title into the layout's header view and the window title. */
  public static void setupHeader(Activity a, String title, int viewId) {
	  View header = a.findViewById(viewId);
	  // Only a TextView header gets the text; the window title is set either way.
	  if (header instanceof TextView)
		  ((TextView) header).setText(title);
	  a.setTitle(title);
  }

  /** As setTitle, for the support action bar when the activity has one. */
  public static void setActivityTitle(Activity a, String title, int titleViewId) {
	  // The support bar is used when present, otherwise the platform bar through setTitle; with
	  // neither, nothing changes.
	  if (a instanceof AppCompatActivity && ((AppCompatActivity) a).getSupportActionBar() != null) {
		  android.support.v7.app.ActionBar bar = ((AppCompatActivity) a).getSupportActionBar();
		  if (title.equals(""))
			  bar.setDisplayShowTitleEnabled(false);
		  else {
			  // the title shows, and a logo shown before goes
			  bar.setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_TITLE, android.support.v7.app.ActionBar.DISPLAY_SHOW_TITLE | android.support.v7.app.ActionBar.DISPLAY_SHOW_HOME);
			  bar.setTitle(title);
		  }
		  if (titleViewId != 0)
			  a.findViewById(titleViewId).setVisibility(View.GONE);
	  } else if (a.getActionBar() != null) {
		  setTitle(a, title, titleViewId);
	  }
  }

  public static void initWindow(Activity a, String title, int titleViewId) {
	  setActivityTitle(a, title, titleViewId);
  }

  public static void setActionBarTitle(AppCompatActivity a, String title, int titleViewId) {
	  setActivityTitle(a, title, titleViewId);
  }

  /** As setLogo, for the support action bar: the logo shows instead of the title. */
  public static void setActionBarLogo(AppCompatActivity a, int logoId, boolean showIcon) {
	  // The one-argument setDisplayOptions replaces every display option, which also clears
	  // home-as-up and custom views. The two-argument form touches only home, logo and title, and
	  // turns the title off.
	  android.support.v7.app.ActionBar bar = a.getSupportActionBar();
	  if (bar != null && logoId != 0) {
		  bar.setLogo(logoId);
		  if (showIcon)
			  bar.setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_HOME | android.support.v7.app.ActionBar.DISPLAY_USE_LOGO);
		  else
			  bar.setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_HOME | android.support.v7.app.ActionBar.DISPLAY_USE_LOGO,
					  android.support.v7.app.ActionBar.DISPLAY_SHOW_HOME | android.support.v7.app.ActionBar.DISPLAY_USE_LOGO | android.support.v7.app.ActionBar.DISPLAY_SHOW_TITLE);
	  }
  }

  public static void setupActionBar(AppCompatActivity a, String title, int titleViewId) {
	  setActivityTitle(a, title, titleViewId);
	  // Sets the title first, then enables the up arrow.
	  setupActionBar(a, true);
  }

  public static void setupActionBar(AppCompatActivity a, boolean homeAsUp) {
	  if (a.getSupportActionBar() != null)
		  a.getSupportActionBar().setDisplayHomeAsUpEnabled(homeAsUp);
  }

  /** Lets the content draw under the status bar (API 21 and later). */
  public static void setupStatusBar(Activity a, View content) {
	  if (content != null)
		  content.setFitsSystemWindows(true);
  }

  /** Before API 21: the same on the window's decor content. */
  public static void addDrawerToDecor(Activity a) {
	  setupStatusBar(a, a.findViewById(android.R.id.content));
  }

  /** Sizes the drawers: the screen width less 56dp, at most 320dp. */
  public static void setupLeftDrawer(DrawerLayout drawerLayout, Activity a) {
	  if (drawerLayout == null)
		  return;
	  // Children from index 1 on are sized as drawers, and child 0 is left alone. Example: 1080 px
	  // wide at density 3 gives min(1080 - 168, 960) = 912 px.
	  int width = Math.min(a.getResources().getDisplayMetrics().widthPixels - dpToPixels(a, 56), dpToPixels(a, 320));
	  for (int i = 1; i < drawerLayout.getChildCount(); i++) {
		  View drawer = drawerLayout.getChildAt(i);
		  drawer.getLayoutParams().width = width;
		  drawer.requestLayout();
	  }
  }

  /** The thumbnail size in dp from the preference key, 100 unless set (150 on tablets). */
  public static int loadThumbSize(Context context, SharedPreferences prefs, String key) {
	  // The screen picks only the default; a stored value is used as it is on any screen.
	  return prefs.getInt(key, isTablet(context) ? 150 : 100);
  }

  /** {left padding, spacing} that spread as many thumbs as fit evenly over the width. */
  public static int[] computeThumbPadding(int width, int thumbPixels) {
	  // Example: width 1000 with 300-pixel thumbs gives 3 columns and (1000 - 900) / 4 = 25
	  // spacing, returned as {25, 25}. The Math.max guards stop a zero thumb size from dividing by
	  // zero, and a width below one thumb gives spacing 0 instead of a negative value.
	  int columns = Math.max(1, width / Math.max(1, thumbPixels));
	  int spacing = Math.max(0, (width - columns * thumbPixels) / (columns + 1));
	  return new int[]{spacing, spacing};
  }
}
