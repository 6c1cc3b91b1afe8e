/*
 * Compares URLs with their scheme removed, reports whether the device has an active network
 * connection, and shows two one-button CustomDialogs. One is a retry prompt for when the device is
 * offline; the other is a server-error notice that appears only while online. Both dialogs build
 * the same vertical layout holding a fixed-width message, and both rely on isInternetConnected to
 * decide what happens.
 */
package com.obvotra.components.net;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotra.components.AppResources;
import com.obvotra.components.dialogs.CustomDialog;
import com.obvotra.components.utils.Utils;

public class InternetUtils {

	public static String stripScheme(String url) {
		if (url.startsWith("http://")) {
			url = url.substring(7);
		}
		else if (url.startsWith("https://")) {
			url = url.substring(8);
		}
		return url;
	}

	/*
		Controlled check if one url is a subset of another.
	 */
	public static boolean isUrlPrefixMatch(String url1, String url2) {
		String url1_remove = stripScheme(url1);
		String url2_remove = stripScheme(url2);
		return url1_remove.startsWith(url2_remove);
	}
	
	//method for creating a dialog when there is no internet connection
	public static CustomDialog showNoInternetDialog(final Activity activity) {
		String title = activity.getString(AppResources.string.no_internet_title);

		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);

		TextView tv = new TextView(activity);
		tv.setText(activity.getString(AppResources.string.no_internet));
		tv.setWidth(240);
		tv.setPadding(4, 0, 4, 10);
		content.addView(tv);

		String r_text = activity.getString(AppResources.string.retry);
		String r2_text = "";

		String r3_text= "";

		final CustomDialog dialog = new CustomDialog(activity, title, content, r_text,
				r2_text, r3_text, 1, null, 0);
		
		if (dialog != null) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			catch (Exception e) {
				Utils.logError("internetUtils", "error in dialog dismiss");
			}
		}
		
		// The retry action closes the dialog only if a connection exists when it runs; while the
		// device is still offline the dialog stays open.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (isInternetConnected(activity)) {
					dialog.dismiss();
				}
			}
		};

		dialog.setSendListener(r);

		// show() can fail when the activity can no longer host a window; the failure is only
		// logged, and the dialog is still returned.
		try {
			Utils.logDebug("InternetUtils", "Show dialog No internet");
			dialog.show();
		} catch(Exception e) {
			Utils.logDebug("InternetUtils", "Your internet is not connected and there is no activity to show dialog");
		}
		return dialog;
	}

	/**
	 * method to check whether status of internet is 'connected' or not.
	 *
	 * @param mContext
	 * @return boolean
	 */
	public static boolean isInternetConnected(Context mContext) {
		boolean connection = true;
		if (mContext != null) {
			ConnectivityManager cm = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnected()) {
				Utils.logDebug("InternetUtils", "Internet on!");
				connection = true;
			} else {
				Utils.logDebug("InternetUtils", "Internet off! PANIC");
				connection = false;
			}
		} else {
			// A null context can't be checked, so the device is reported as connected.
			Utils.logDebug("InternetUtils", "Internet on maybe! context null");
			connection = true;
		}

		return connection;
	}

	/**
	 * method for showing error communicating with our server
	 *
	 */
	public static void showServerErrorDialog(final Activity activity) {
			// Skipped entirely while offline, so a network outage is never reported as a server
			// fault.
			if (isInternetConnected(activity)) {

				String title = activity.getString(AppResources.string.server_error);

				LinearLayout content = new LinearLayout(activity);
				content.setOrientation(LinearLayout.VERTICAL);

				TextView tv = new TextView(activity);
				tv.setText(activity.getString(AppResources.string.server_error_text));
				tv.setWidth(240);
				tv.setPadding(4, 0, 4, 10);
				content.addView(tv);

				String r_text = activity.getString(AppResources.string.ok2);
				String r2_text = "";

				String r3_text= "";

				final CustomDialog dialog = new CustomDialog(activity, title, content, r_text,
							r2_text, r3_text, 1, null, 0);

				// Here the button only closes the dialog.
				Runnable r = new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
					}
				};

				dialog.setSendListener(r);

				try {
					dialog.show();
				} catch(Exception e) {
					Utils.logDebug("InternetUtils", "Failing to connect to our servers and there is not activity to show dialog");
				}
			}
	}
}
