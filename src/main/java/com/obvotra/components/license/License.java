/*
 * Runs a Google Play licensing check for an activity through one shared instance. Callers set
 * activity, and optionally string_l, before calling check_license, which shows a blocking progress
 * dialog and starts the check. The inner callback then enables the activity, offers retry or exit,
 * or stores a timestamped denial in i, which is_checked and started_checking read. destroy
 * releases the checker.
 */
package com.obvotra.components.license;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.WindowManager.BadTokenException;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.obvotra.components.R;
import com.obvotra.components.licensing.EffectConfig;
import com.obvotra.components.net.InternetUtils;

import java.security.SecureRandom;

/**
 * To validate all the options for using the license control of Google Play Store
 */
public class License {

	// filled with random values in the constructor
	private static byte[] SALT = new byte[20];
	
	private static final String BASE64_PUBLIC_KEY =	"YOUR_BASE64_PUBLIC_KEY";
	
	private static License license = null;
	
	private MLLicenseCheckerCallback mlLicenseCheckerCallback;
    
    private LicenseChecker mlChecker;
    
    public Class<?> next_class = null;
    
    public Licenser activity = null;
    
    public Intent i = null;  
    
    public String string_l = "";
    
    private ProgressDialog pd;
    
    /**
     * Creates the instance lazily; the constructor is private, so every caller shares activity, i
     * and the checker.
     */
    public static License getInstance() {
    	if (license == null) {
    		license = new License();
    	}
    	return license;
    }
    
    /**
     * True only when i holds an "l_t" time newer than 24 hours ago (86,400,000 ms); a missing
     * extra reads as 0, which always fails the test.
     */
    public boolean is_checked() {
    	//check if the license has been checked within the last day
    	if (i != null && i.getLongExtra("l_t", 0) > (System.currentTimeMillis() - (1000*60*60*24)))
        	return true;
    	else
    		return false;
    }
    
    /**
     * Within this class i is assigned only when the check returns NOT_LICENSED, so this reports
     * whether a denial has been recorded.
     */
    public boolean started_checking() {
    	//check if a license check result has been stored
    	if (i != null)
        	return true;
    	else
    		return false;
    }
	
    /**
     * Releases the license checker
     */
    public void destroy() {
		if (mlChecker != null) {
			mlChecker.onDestroy();
		}
	}
    
    /**
     * To check if the license is valid
     */
    public void check_license() {
    	try{
	    	// The dialog cannot be cancelled, so the user waits for a callback. If the activity's
	    	// window is not attached, showing it throws BadTokenException, which is only logged.
	    	pd = ProgressDialog.show(activity, null, activity.getString(
        			R.string.testing_license), true);
    		pd.setCancelable(false);
    	} catch (BadTokenException e) {
    		Log.i("license","Bad token: is your activity running?? " + activity);
    	}
    	
        String deviceId = Secure.getString(activity.getContentResolver(), Secure.ANDROID_ID);
        
        mlLicenseCheckerCallback = new MLLicenseCheckerCallback();
        
		// A new checker and callback are built on every call, including retries from the result
		// dialog; the policy's stored responses go through an EffectConfig built from SALT, the
		// app name and the device ID.
		mlChecker = new LicenseChecker(
				activity, new ServerManagedPolicy(activity,
						new EffectConfig(SALT, activity.getString(R.string.app_name), deviceId)),
						BASE64_PUBLIC_KEY
	    );

		activity.setProgressBarIndeterminateVisibility(true);
		
		mlChecker.checkAccess(mlLicenseCheckerCallback);
    }
    
    private License() {
		SecureRandom r = new SecureRandom();
		// SALT is static and the constructor runs once per process, so each process draws fresh
		// random bytes.
		r.nextBytes(SALT);
	}
    
    /**
     *  Impelementation of the LicenseCheckerCallback
     * 
     */
    private class MLLicenseCheckerCallback implements LicenseCheckerCallback {
    
        /**
         * displays an AlertDialog with a message for the license response
         * @param result - a message to display in the alert dialog
         */
		public void displayResult(final String result) {
			//start alert dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    		// The dialog cannot be cancelled, so the user must pick Exit, which finishes the
    		// activity, or Retry, which runs check_license again.
    		builder.setIcon(android.R.drawable.ic_dialog_alert);
    		builder.setTitle(R.string.license_check);
    		builder.setCancelable(false);
    		builder.setMessage(result);
    		builder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				activity.finish();
    			}
    		});
    		builder.setNeutralButton(R.string.retry, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				check_license();
    			}
    		});
    		builder.show();
		}
		
		@Override
		public void allow(int reason) {
			//do nothing if the activity is finishing
			if (activity.isFinishing()) {
				return;
			}
			// Only LICENSED or RETRY enable the activity and close the progress dialog; any other
			// reason leaves the dialog showing.
			if (reason == Policy.LICENSED || reason == Policy.RETRY) {
				activity.enableActivity();
	    		pd.dismiss();
			}
		}

		public void dontAllow(int reason) {
			pd.dismiss();
			//do nothing more if the activity is finishing
			if (activity.isFinishing()) {
				return;
			}
			// RETRY shows the retry dialog and, if no connection is found, the no-internet dialog
			// as well.
			if (reason == Policy.RETRY) {
				displayResult(activity.getString(R.string.license_check_retry));	
				if(!InternetUtils.isInternetConnected(activity)){
		    		InternetUtils.showNoInternetDialog(activity);	    			
	    		}
			} else if (reason == Policy.NOT_LICENSED) {
				// Records the denial: "l_c" holds what Security.sha1Hash returns for string_l, and
				// "l_t" holds the time that is_checked compares.
				i = new Intent();
				i.putExtra("l_c", Security.sha1Hash(string_l));
				i.putExtra("l_t", System.currentTimeMillis());
				displayResult(activity.getString(R.string.license_check_error));
			}
		}

        public void applicationError(int errorCode) {
        	pd.dismiss();
        	//do nothing more if the activity is finishing
        	if (activity.isFinishing()) {
        		return;
        	}

        	// The numeric error code is substituted into the license_error format string and shown
        	// with the retry and exit choices.
        	String result = String.format(activity.getString(R.string.license_error), errorCode);
        	displayResult(result);
        }
	}
}
