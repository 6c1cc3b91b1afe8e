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

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	  
	/**
	 * Calls Display.getSize(Point) through reflection so the code links on API levels that lack
	 * it. On any failure it falls back to the deprecated getWidth and getHeight.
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
   * Returns null only for text that is not a JSON object. Error fields returned by a server are
   * logged, and the object is still returned.
   */
  public static JSONObject parseJSON(String jsonString) {
  	JSONObject json = null;
  	try {
      json = new JSONObject(jsonString);
      if(json.has("error")) {
      	JSONObject error = json.getJSONObject("error");
          Log.e("parseJSON", error.getString("message") + " " + error.getString("type"));
      		}
      if((json.has("error_code"))&&(json.has("error_msg"))) {
    	    String error_msg = json.getString("error_msg");
            String error_code = json.getString("error_code");
            Log.e("parseJSON", error_msg+" "+error_code);
      	}
      // These checks are independent, so one response can log several lines.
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
   * Copies in 1024-byte chunks until end of stream. Exceptions are swallowed, and neither stream
   * is closed here.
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
   * True if any installed activity answers the image-capture intent.
   */
  public static boolean hasCamera(Context c){
	    PackageManager pm = c.getPackageManager();
	    Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 

	    List<ResolveInfo> list =
	    	        pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
	    	    return list.size() > 0;
	  }
  
  @SuppressWarnings("deprecation")
public static Display fullscreen(Activity activity){
	  WindowManager w = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE));
		Display display = w.getDefaultDisplay();
		return display;

  }
  
  public static String getLocale(Context context){
		String lang_locale = context.getResources().getConfiguration().locale.getLanguage();
		// Traditional Chinese locales (TW, HK) map to "zh", other Chinese locales map to "cn", and
		// all other languages pass through unchanged.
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
  
  @SuppressLint("NewApi")
public static void setLogo(Activity a, int logo_id, boolean show_icon){
	  // API level 14 or later. A logo_id of 0 leaves the action bar unchanged.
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

  @SuppressLint("NewApi")
public static void setSpinner(final Activity a, ArrayAdapter<String> drop_down_adapter, ActionBar.OnNavigationListener os_list, int item){
	  if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
		    a.getActionBar().setDisplayShowTitleEnabled(false);
		    a.getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		    
		    a.getActionBar().setListNavigationCallbacks(drop_down_adapter, os_list);
		    a.getActionBar().setSelectedNavigationItem(item);

			}
  }
  	
}
