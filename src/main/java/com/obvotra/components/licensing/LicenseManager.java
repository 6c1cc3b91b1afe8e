package com.obvotra.components.licensing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.WindowManager;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.obvotra.components.AppResources.StringRes;
import com.obvotra.components.net.InternetUtils;
import com.obvotra.components.utils.Utils;

import java.util.Random;

/**
 * Runs one Play licensing check for a LicensedActivity. The result arrives either as onLicensed or
 * as a dialog the user cannot dismiss.
 */
public class LicenseManager {
	
	// Salt for the license obfuscator, filled with random bytes on construction.
		private static byte[] salt = new byte[20];
	
	public Class<?> activityClass = null;
	public LicensedActivity activity = null;
	
	public String url = "";
	
	public Intent lastCheckIntent = null;
	
	private LicenseManager instance = null;


	private LicenseCallback callback;
	private ProgressDialog progressDialog;
	private LicenseChecker checker;
	
	/**
	 * Refills the shared static salt, so every new manager overwrites the salt earlier ones used.
	 * Values outside byte range wrap on the cast. For example, nextInt -5000 gives -5, then -133,
	 * which wraps to 123.
	 */
	private LicenseManager() {
		Random r = new Random();
		for(int i = 0; i < 20; i++)
			salt[i] = (byte) ((r.nextInt() / 1000) % 256 - 128);
	}
	
	
	/**
	 * When flag is false no check runs and onLicensed is called at once.
	 */
	public static void check(LicensedActivity act, boolean flag) {
		if(flag) {
			
			LicenseManager la = LicenseManager.create();
			la.activity = act;
			la.checkLicense();
		}
		else {
			act.onLicensed();
		}
			
	}
	
	
	public static LicenseManager create() {
		LicenseManager la = new LicenseManager();
		return la;
	}
	
	
	public void checkLicense() {
		
        // If the activity's window is gone, show throws BadTokenException. That is logged and the
        // check still starts, with no progress dialog.
        try {
        	progressDialog = ProgressDialog.show(activity, null,
                    activity.getString(StringRes.testing_license), true, false);
        } catch (WindowManager.BadTokenException e) {
            Utils.logError("license", "Bad token: is your activity running?? " + activity);
        }

        // Try to use more data here. ANDROID_ID is a single point of attack.
        String deviceId = android.provider.Settings.Secure.getString(
                activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        // Library calls this when it's done.
        callback = new LicenseCallback();
        // Construct the LicenseChecker with a Policy.
        checker = new LicenseChecker(activity, new ServerManagedPolicy(activity,
            new EffectConfig(salt, activity.getString(StringRes.app_name), deviceId)),
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuLE7cyWwrqbEW44h6OMYsZqqUpMkDt/clXBF9vtzmo1LMOS6OZ3ukjrIaIyOB5NeFYhrS4SJcxOLRgC8S3RvhxxQEv2gAX+UxD2Ux/bnEVxsRUVV3hmpfesNbAAOQKGvbnxtOr8yDeMApaWrSrCbNjrNDEJieOfQb3YcUv6Xwi1ZmiSw0uvqK2kY7KmK93NMUlAhJ8HYSoG/3Zd1wqxVGVTg6yBxVJo75a/RTEADcyKgXJL0d7Yo66KhuljArY1Pe6WN0rz1HdrXe9EGU38VxHfn034q+d2cRrNVMi2uN1bbi5JH+UjG4vrOxexJpY3+LLtVdDgxr9SoC43g9Fzb3wIDAQAB");
        
        // The callback dismisses the progress dialog opened above once checkAccess reports a
        // result.
        activity.setProgressBarIndeterminateVisibility(true);
        checker.checkAccess(callback);
	}

	/**
	 * Paths that end the check set activity to null, so nothing may use it after them.
	 */
	private class LicenseCallback implements LicenseCheckerCallback {

        /**
         * The dialog cannot be cancelled. Exit finishes the activity. Retry reruns checkLicense,
         * which needs activity to still be set.
         */
        public void showErrorDialog(String returnResult){

            AlertDialog .Builder builder = new AlertDialog.Builder(activity);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(StringRes.license_check);
            builder.setCancelable(false);
            builder.setMessage(returnResult);

            builder.setPositiveButton(StringRes.exit, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                        	activity.finish();
                        	activity = null;
        					instance = null;
                        }
                    });

            builder.setNeutralButton(StringRes.retry, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                        	checkLicense();
                        }
                    });
            builder.show();
        }


        @Override
        public void allow(int reason) {
        	if (activity.isFinishing()) {
                // Don't update UI if Activity is finishing.
                activity = null;
				instance = null;
        		return;
            }
            // Should allow user access.
            if (reason == Policy.LICENSED || reason == Policy.RETRY) {

            	// Only LICENSED and RETRY grant access. Any other reason clears activity without
            	// calling onLicensed. onLicensed runs before activity is cleared.
            	activity.onLicensed();
            	activity = null;
       		 	instance = null;
            	progressDialog.dismiss();
            }
            
            activity = null;
        }

        @Override
        public void dontAllow(int reason) {
        	progressDialog.dismiss();
            if (activity.isFinishing()) {
                // Don't update UI if Activity is finishing.
                activity = null;
				instance = null;
        		return;
            }

            // RETRY shows the retry dialog and, when offline, the no-internet dialog too. Other
            // reasons apart from NOT_LICENSED show nothing.
            if (reason == Policy.RETRY) {

                // If the reason received from the policy is RETRY, it was probably
                // due to a loss of connection with the service, so we should give the
                // user a chance to retry. Show a dialog to retry.

                showErrorDialog(activity.getString(StringRes.license_check_retry));

                if(!InternetUtils.isInternetConnected(activity)){

                    InternetUtils.showNoInternetDialog(activity);

                }
                
            }else if (reason == Policy.NOT_LICENSED) {

            	// l_c holds the encoded url and l_t the time of the failed check in epoch
            	// milliseconds.
            	lastCheckIntent = new Intent();
            	lastCheckIntent.putExtra("l_c", LicenseCodec.encode(url));
            	lastCheckIntent.putExtra("l_t", System.currentTimeMillis());
            	
            	showErrorDialog(activity.getString(StringRes.license_check_error));

            }

        }

        @Override
        public void applicationError(int errorCode) {
            // This is a polite way of saying the developer made a mistake
            // while setting up or calling the license checker library.
        	progressDialog.dismiss();
            // Unlike allow and dontAllow, this path leaves activity set when finishing.
            if (activity.isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            String result = activity.getString(StringRes.license_error);

            showErrorDialog(result);

        }
    }
	
	
}
