/*
 * Static helpers that build, show and clear Google banner and interstitial ads and Amazon banners;
 * the ones that create or clear ads do nothing when AppConfig.sdkVersion is 8 or lower.
 * Interstitials take two calls in order: createInterstitialListener builds a listener tied to a
 * loading spinner, then loadInterstitial stores a new InterstitialAd in the shared static field,
 * attaches that listener and starts the request. When the ad loads, the listener reads the same
 * field to show it. Every Google request goes through buildAdRequest, and a failed Amazon banner
 * falls back to a Google banner in the same layout.
 */
package com.obvotra.components.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.obvotra.components.AppResources.ColorRes;
import com.obvotra.components.AppResources.StringRes;
import com.obvotra.components.AppResources.StyleRes;
import com.obvotra.components.leakfixes.AdMobActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class AdManager {

	/**
	 * Holds only the most recent interstitial; each loadInterstitial call replaces it, and the
	 * listener's delayed show reads whatever it holds five seconds after loading.
	 */
	private static InterstitialAd interstitialAd;
    
    /**
     * Returns null when sdkVersion is 8 or lower, so callers must handle a null listener;
     * otherwise the spinner is created here but shown only once an ad has loaded.
     */
    public static AdListener createInterstitialListener(final Activity activity) {
        
        if (AppConfig.sdkVersion>8) {
        	ProgressDialog p_dialog;
        	
    		// From API 21 the spinner uses the app's alert dialog theme; older levels get the
    		// default dialog style.
    		if (AppConfig.sdkVersion >= 21) {
    			p_dialog = new ProgressDialog(activity,StyleRes.Theme_AlertDialogStyle);
    		} else {
    			p_dialog = new ProgressDialog(activity);
    		}        

            final ProgressDialog mSpinner = p_dialog;
            mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mSpinner.setMessage(activity.getString(StringRes.loading_ads));
            // Being cancelable lets the user dismiss the spinner while waiting for the five-second
            // show delay.
            mSpinner.setCancelable(true);

            
	        
            AdListener listener = new AdListener() {
            	
		    	@Override
		    	public void onAdLoaded() {
		    		final Activity ctx = activity;
		    		// The activity must implement Callbacks.ImageCallback or this cast throws;
		    		// isActive() stops the spinner and the ad from appearing over an activity that
		    		// is no longer active.
		    		if (activity !=null && ((Callbacks.ImageCallback)activity).isActive()) {
		        		if (mSpinner != null && !mSpinner.isShowing()) {
		        			mSpinner.show();	            					           						    	    
		    		    	// Safety timeout that dismisses the spinner after ten seconds if
		    		    	// neither the show step nor any other callback has already closed it.
		    		    	new Handler().postDelayed(new Runnable() {	            						           						    	    	 	    	 
		    	    	        public void run() {
		    	    	        	if (mSpinner != null && mSpinner.isShowing()) {
		    	    	        		if (ctx !=null)	    	            						      						    	        	    					
		    	    	        		mSpinner.dismiss();
		    			        	}
		    	    	        	
		    					 }}, 10000);
		        		}
	                    super.onAdLoaded();
	        			// The ad is shown five seconds after loading, so the spinner stays on
	        			// screen for that time; the isLoaded() check skips show() if the ad is no
	        			// longer ready.
	        			new Handler().postDelayed(new Runnable() {	            						           						    	    
	        	  	         public void run() {	
	        	  	        	Utils.logDebug("Ads","Loaded interstitial");
	        	  	        	if (interstitialAd.isLoaded()) {
	        	  	                interstitialAd.show();
	        	  	                if (mSpinner != null && mSpinner.isShowing()) {
	    	    	        		    if (ctx !=null)	    	            						      						    	        	                
	    	    	        		        mSpinner.dismiss();
	        	  	                }
	        	  	            }		        	  	        	              
				          }}, 5000);
		    		}            	  
		    	} 
		    	
		    	// Load failure, leaving the app and closing the ad all end the same way: the
		    	// spinner is dismissed so it never stays on screen.
		    	@Override
		    	public void onAdFailedToLoad(int errorCode) {
		    		super.onAdFailedToLoad(errorCode);
		    		Utils.logDebug("Ads","Load interstitial failed. Error Code:" + errorCode);
		    		if (mSpinner != null) {
	    	        		mSpinner.dismiss();
	    	        }
		    	}
		    	
		    	@Override
		    	public void onAdLeftApplication() {
		    		super.onAdLeftApplication();
		    		Utils.logDebug("Ads","Interstitial Ad left application");
		    		if (mSpinner != null) {
	    	        		mSpinner.dismiss();
	    	        }
		    	}
		    	
		    	@Override
		    	public void onAdClosed() {
		    		super.onAdClosed();
		    		Utils.logDebug("Ads","Interstitial Ad closed");
		    		if (mSpinner != null) {
	    	        		mSpinner.dismiss();
	    	        }

		    	}
		    };
		    return listener;
        }
		return null;
    }


    
    /**
     * The listener should come from createInterstitialListener; a null listener, returned on old
     * SDK levels, is never reached here because the same sdkVersion check guards this method.
     */
    public static void loadInterstitial(Activity activity, String interstitial_code, AdListener listener) {    
        
        if (AppConfig.sdkVersion>8) {
        	// The ad is built on the context returned by AdMobActivity.getInstance(), not on the
        	// activity passed in; the activity is used only to build the request.
        	interstitialAd = new InterstitialAd(AdMobActivity.getInstance());
            interstitialAd.setAdUnitId(interstitial_code);
            AdRequest adRequest = buildAdRequest(activity);
            interstitialAd.setAdListener(listener);
        	// A NullPointerException from loadAd is logged and swallowed, leaving the listener
        	// uncalled and the field holding an unloaded ad.
        	try {
        		interstitialAd.loadAd(adRequest);
	        } catch (NullPointerException npe) {
	            Utils.logErrorWithThrowable("Ads", "Interstitial failed to load NPE", npe);
            }
        }       
    }
    
    
    /**
     * Returns the MD5 of the string's bytes as 32 lowercase hex digits, or an empty string if the
     * MD5 algorithm is unavailable.
     */
    public final static String md5Hex (String message) {
    	String digest = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes());

            byte[] mb = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < mb.length; i++) {
                // Masking with 0xFF turns signed bytes into 0 to 255, so byte -1 becomes "ff"
                // rather than a negative number's hex.
                String hex = Integer.toHexString(0xFF & mb[i]);
                // Pads single-digit values to two characters, so byte 10 gives "0a", which keeps
                // every byte at a fixed width.
                while (hex.length() < 2)
                    hex = "0" + hex;
                hexString.append(hex);
            }
            digest = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
        	Utils.logErrorWithThrowable("Ads", "No such algorithm MD5", e);
            digest = "";
        }
        return digest;
    }
    

    /**
     * Every Google banner and interstitial request is built here, so test devices and color extras
     * apply to both.
     */
    private static AdRequest buildAdRequest(Context context){
    	AdRequest.Builder rb = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
				
		for (String device: AppConfig.emptyStringArray) {
			rb.addTestDevice(device);
		}
		// In debug mode the device itself is registered as a test device, identified by the
		// uppercased MD5 hex of its ANDROID_ID.
		if (AppConfig.debugMode) {
		    String android_id = Settings.Secure.getString(context.getContentResolver(),
		                                                  Settings.Secure.ANDROID_ID); 

			String deviceId = md5Hex(android_id).toUpperCase(Locale.US);
			rb.addTestDevice(deviceId);
		}
		
		
		Utils.logDebug("Ads", "color bg "+ Integer.toHexString(context.getResources().getColor(ColorRes.ad_bg)));
		Utils.logDebug("Ads", "color top "+ Integer.toHexString(context.getResources().getColor(ColorRes.ad_bg_top)));
		Utils.logDebug("Ads", "color border "+ Integer.toHexString(context.getResources().getColor(ColorRes.ad_border)));
		Utils.logDebug("Ads", "color text "+ Integer.toHexString(context.getResources().getColor(ColorRes.ad_text)));
		
		
    	// Colors are passed as Integer.toHexString of the ARGB int, so opaque white 0xFFFFFFFF
    	// gives "ffffffff"; an alpha of 0 drops the leading zeros.
    	Bundle bundle = new Bundle();
    	bundle.putString("color_bg", Integer.toHexString(context.getResources().getColor(ColorRes.ad_bg)));
    	bundle.putString("color_bg_top", Integer.toHexString(context.getResources().getColor(ColorRes.ad_bg_top)));
    	bundle.putString("color_border", Integer.toHexString(context.getResources().getColor(ColorRes.ad_border)));
    	bundle.putString("color_link", Integer.toHexString(context.getResources().getColor(ColorRes.ad_link)));
    	bundle.putString("color_text", Integer.toHexString(context.getResources().getColor(ColorRes.ad_text)));
    	bundle.putString("color_url", Integer.toHexString(context.getResources().getColor(ColorRes.ad_url)));
    	
    	AdMobExtras extras = new AdMobExtras(bundle);    	
    	rb.addNetworkExtras(extras);
    	
		AdRequest adRequest = rb.build();
		return adRequest;
	}
    
    /**
     * Empties the container before destroying the ad, so the view is detached before it is
     * released; both arguments may be null.
     */
    public static void clearAdLayout(View resource_layout, AdView ad) {    	
    	if (AppConfig.sdkVersion>8) {
	    	// The view must be a LinearLayout or this cast throws.
	    	LinearLayout layout = (LinearLayout) resource_layout;
	    	if (layout != null)
	    		layout.removeAllViews();
	        if (ad !=null )
	        	ad.destroy();
    	}       	
    } 
    
    public static void clearAdLayoutById(Activity activity, int resource_layout, AdView ad) {
    	LinearLayout layout = (LinearLayout) activity.findViewById(resource_layout);
    	clearAdLayout(layout,ad);
    }   
    
    /**
     * Shows a banner with the size chosen automatically inside showBannerSized.
     */
    public static AdView showBanner(
    		Activity activity, 
    		View view_resource, 
    		LinearLayout ad_layout, 
    		String banner_code) 
    {
    	return showBannerSized(activity, view_resource, ad_layout, banner_code, null);
    }
    
    public static AdView showBannerById(Activity activity, int view_resource, int ad_layout, String banner_code) {
    	return showBanner(activity,activity.findViewById(view_resource), (LinearLayout) activity.findViewById(ad_layout), banner_code);
    }
  
    /*
     * Google Mobile Ads
     */         	
	public static AdView showBannerSized(
			Activity activity, 
			View view_resource,
			LinearLayout ad_layout, 
			String banner_code,
			AdSize adsize) 
	{
		// Stays null and is returned as null when sdkVersion is 8 or lower.
		AdView outAvm = null;
        if (AppConfig.sdkVersion>8) {
        	
        	DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        	
        	int width = metrics.widthPixels;
        	// A view that has not been laid out yet reports width 0, so in that case the full
        	// screen width is used instead.
        	if (view_resource !=null && view_resource.getWidth()>0)
        		width = view_resource.getWidth();
        	LinearLayout.LayoutParams adViewParams = new LinearLayout.LayoutParams(width,LinearLayout.LayoutParams.FILL_PARENT);
        	Utils.logDebug("Show_ads", "width: "+width);
        	
        	// Prefers the context returned by AdMobActivity.getInstance() and falls back to the
        	// calling activity when that is null; the request below uses the same choice.
        	if (AdMobActivity.getInstance()!=null)
        		outAvm = new AdView(AdMobActivity.getInstance());
        	else
        		outAvm =  new AdView(activity);
        	
        	outAvm.setAdUnitId(banner_code);
        	outAvm.setLayoutParams(adViewParams);   	
        	// Since && binds tighter than ||, FULL_BANNER is used on any tablet, or on a landscape
        	// device from a special manufacturer; for example, a portrait tablet gets FULL_BANNER,
        	// while a landscape phone from another maker gets SMART_BANNER.
        	if (Utils.isLandscape(activity.getApplicationContext()) && Utils.isSpecialManufacturer() || Utils.isTablet(activity))
        		outAvm.setAdSize(AdSize.FULL_BANNER);
        	else
        		outAvm.setAdSize(AdSize.SMART_BANNER);
        	
        	// If loading throws, the view is never added to the layout, but the layout is still
        	// made visible and the unattached AdView is still returned.
        	try {
        		if (AdMobActivity.getInstance()!=null)
        			outAvm.loadAd(buildAdRequest(AdMobActivity.getInstance()));
           		else
        			outAvm.loadAd(buildAdRequest(activity));
        		ad_layout.addView(outAvm);
            } catch (Exception e1) {
            	Utils.logError("GoogleShowAd", "exception showing ad1");
            	Utils.logException(e1);
            } catch (NoClassDefFoundError e1) {
            	Utils.logError("GoogleShowAd", "new google admob error");
            	Utils.logException(e1);
            }
        	
        	ad_layout.setVisibility(View.VISIBLE);        
        }     
        return outAvm;
    }  
	
    /*
     * Amazon Mobile Ads
     */ 
	public static void registerAmazonAds(Activity activity, String adId) {
		// In debug mode, testing and logging are turned on before the app key is set and the app
		// is registered.
		if (AppConfig.sdkVersion>8) {
			Utils.logInfo("Amazon Mobile", "entering ad registration");
			
			if (AppConfig.debugMode) {
				AdRegistration.enableTesting(true);
				AdRegistration.enableLogging(true);
			}
			
			AdRegistration.setAppKey(adId);
			AdRegistration.registerApp(activity.getApplicationContext());
        } 
	}
	
	
    /**
     * Returns null when sdkVersion is 8 or lower; otherwise the Amazon view is added to ad_layout
     * and starts loading at once.
     */
    public static AdLayout showAmazonBanner (
    		final Activity act, 
    		final View view_res,
    		final LinearLayout ad_layout,
    		final String adId) 
    {
    	AdLayout adView = null;
        if (AppConfig.sdkVersion>8) {
	        // The 728x90 view is kept only in landscape; in portrait it is replaced by a 300x50
	        // view before anything is attached.
	        adView = new AdLayout(act, com.amazon.device.ads.AdSize.SIZE_728x90);	      	        
	        if (!Utils.isLandscape(act.getApplicationContext()))
	        	adView = new AdLayout(act, com.amazon.device.ads.AdSize.SIZE_300x50);
	        
	        // falls back to a Google banner when the Amazon ad fails to load
	        com.amazon.device.ads.AdListener addlistener = new com.amazon.device.ads.AdListener () {
				// Holds the Google fallback banner; inside the listener this name hides the outer
				// Amazon AdLayout variable.
				public AdView adView;

				@Override
				public void onAdCollapsed(AdLayout layout) {				
				}

				@Override
				public void onAdExpanded(AdLayout layout) {					
				}

				@Override
				public void onAdFailedToLoad(AdLayout layout, AdError error) {				
					// Clears the layout, removing the Amazon view, and destroys any Google banner
					// from an earlier failure before a new one is shown, so repeated failures do
					// not pile up banners.
					AdManager.clearAdLayout(ad_layout,adView);
					adView = AdManager.showBanner(act, view_res, ad_layout, adId);
				}

				@Override
				public void onAdLoaded(AdLayout layout, AdProperties properties) {				
				}	        	
	        };
	        
	        // The listener is attached before loadAd so a failure on the first load still triggers
	        // the fallback.
	        adView.setListener(addlistener);
	        ad_layout.setVisibility(View.VISIBLE);
	        ad_layout.addView(adView);
	        AdTargetingOptions options = new AdTargetingOptions();
	        adView.loadAd(options);
        }
        return adView;
    }
    
    public static AdLayout showAmazonBannerById(Activity act, int view_res, int ad_layout, String adId) {
    	return showAmazonBanner(act, act.findViewById(view_res), (LinearLayout) act.findViewById(ad_layout), adId);
    }
    
    
    /**
     * Pause and resume are null-safe, so they can be called from activity lifecycle methods even
     * when no banner was created.
     */
    public static void pauseAd(AdView adview) {    	
    	if (adview !=null) {
			adview.pause();
		}
    }
    
    public static void resumeAd(AdView adview) {
    	if (adview !=null) {
			adview.resume();
		}    	
    }    
}
