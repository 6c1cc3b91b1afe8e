/*
 * Builds modal AlertDialogs: show offers to open a given activity class when the user confirms,
 * and alert displays a message with a single neutral button.
 */
package com.obvotra.components.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.obvotra.components.R;

public class SubscriptionDialog {

	/**
	 * method to display a subscription dialog
	 * @param context : The context where to show the dialog
	 * @param nextActivity : The Class of the activity which needs subscription
	 */	
	public static void show(final Context context, final Class<?> nextActivity) {
		AlertDialog.Builder bld = new AlertDialog.Builder(context);
		bld.setIcon(android.R.drawable.ic_dialog_alert);
		bld.setTitle(context.getString(R.string.subscribed_users_only));
		// Cancelable, so the back key closes it the same way declining does.
		bld.setCancelable(true);
		bld.setMessage(context.getString(R.string.subscription_only));
		
		// Confirming starts nextActivity from the caller's context; AlertDialog dismisses itself
		// after either button.
		bld.setPositiveButton(context.getString(R.string.ok2), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {	    
				Intent myIntent = new Intent(context, nextActivity);
				context.startActivity(myIntent);
			}
		});

		
		// Declining only closes the dialog, and nothing is started.
		bld.setNegativeButton(context.getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
				
		bld.create().show();
	}
	
	public static void alert(String title,String message,Context context) {
		AlertDialog.Builder bld = new AlertDialog.Builder(context);
		// An empty title skips setTitle, and a null title throws NullPointerException.
		if (!title.equals(""))
			bld.setTitle(title);
		bld.setMessage(message);
		bld.setNeutralButton(context.getString(R.string.ok2), null);
		Log.d("INVENTORY", "Showing alert dialog: " + message);
		bld.create().show();
	}
}
